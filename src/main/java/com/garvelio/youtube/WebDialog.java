/*
 * Runs an OAuth sign-in inside a full-screen WebView hosted by a Dialog. The constructor stores
 * the start URL and listener. onCreate builds the WebView, installs a client that inspects every
 * navigation for the redirect prefix, and then loads the URL. Each result path notifies the
 * listener before it calls dismiss.
 */
package com.garvelio.youtube;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.garvelio.utils.Log;

/**
 * Shows the Google sign-in page. The redirect to REDIRECT_URI carries either the authorization
 * code, reported as onSuccess(KEY_INIT_ACCESSTOKEN, code), or an error, reported as onError; a
 * page that fails to load is reported as onError too. The dialog closes after reporting.
 */
public class WebDialog extends Dialog {

	private String url;
	private OnCompleteListener listener;

	public WebDialog(Context context, String url, int theme, OnCompleteListener listener) {
		super(context, theme);
		this.url = url;
		this.listener = listener;
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView webView = new WebView(getContext());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// A plain prefix test on the raw string, so REDIRECT_URI followed by a query such
				// as ?code=abc still matches.
				if (url.startsWith(GoogleConstants.REDIRECT_URI)) {
					Uri uri = Uri.parse(url);
					String code = uri.getQueryParameter(GoogleConstants.QS_Success);
					// With no code parameter the flow counts as failed. The QS_CANCEL parameter's
					// value, which may be null, becomes the exception message.
					if (code != null) {
						listener.onSuccess(YoutubeMethods.KEY_INIT_ACCESSTOKEN, code);
					} else {
						listener.onError(YoutubeMethods.KEY_INIT_ACCESSTOKEN,
								new YTException(uri.getQueryParameter(GoogleConstants.QS_CANCEL)));
					}
					dismiss();
					// Returning true keeps the WebView from loading the redirect target itself.
					return true;
				}
				// Every other URL loads in this WebView as usual.
				return false;
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				Log.d("WebDialog", "page load error = " + description);
				// Any page load error, not only one on the redirect, ends the flow with onError
				// under the same key and closes the dialog.
				listener.onError(YoutubeMethods.KEY_INIT_ACCESSTOKEN, new YTException(description, errorCode, failingUrl));
				dismiss();
			}
		});
		setContentView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		webView.loadUrl(url);
	}
}
