/*
 * Tests of the terms screen that a splash button opens while the terms are not yet accepted. The
 * WebViewClient callbacks are called directly through the WebView shadow to mimic a page start,
 * finish or error. Acceptance is read back from Settings. The id of the button first clicked
 * travels through ActivityTerms to ActivityHome as WHICH_SCREEN.
 */
package com.garvelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class TermsGateTest extends AppTestBase {

	/**
	 * Clicks the button on a fresh splash screen, checks that the started intent targets
	 * ActivityTerms and starts that activity with the same intent, so the button's id comes along.
	 */
	private ActivityTerms openTermsFrom(int buttonId) {
		ActivitySplashScreen splash = Robolectric.buildActivity(ActivitySplashScreen.class).setup().get();
		splash.findViewById(buttonId).performClick();
		Intent intent = shadowOf(splash).getNextStartedActivity();
		assertEquals(ActivityTerms.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(ActivityTerms.class, intent).setup().get();
	}

	private WebViewClient client(ActivityTerms terms) {
		return shadowOf((WebView) terms.findViewById(R.id.webView1)).getWebViewClient();
	}

	@Test
	public void continueWithoutTickAsksForAcceptanceThenTickCarriesOutTheFirstButton() {
		ActivityTerms terms = openTermsFrom(R.id.btn_local_video);
		WebView webView = terms.findViewById(R.id.webView1);
		assertEquals("file:///android_asset/terms.html", shadowOf(webView).getLastLoadedUrl());

		// Page start shows a progress dialog, page finish hides it, and the accept checkbox stays
		// enabled.
		client(terms).onPageStarted(webView, "file:///android_asset/terms.html", null);
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		client(terms).onPageFinished(webView, "file:///android_asset/terms.html");
		assertFalse(progress.isShowing());
		CheckBox accept = terms.findViewById(R.id.acceptTerms);
		assertTrue(accept.isEnabled());

		// Continue without the tick shows the acceptance alert, stores nothing and starts no
		// activity.
		terms.findViewById(R.id.continues).performClick();
		assertEquals(terms.getString(R.string.msg_ask_for_acceptence), alertMessage());
		assertFalse(Settings.getInstanceOf(terms).isTermsAndConditionAccepted());
		assertNull(shadowOf(terms).getNextStartedActivity());

		accept.setChecked(true);
		terms.findViewById(R.id.continues).performClick();
		assertTrue(Settings.getInstanceOf(terms).isTermsAndConditionAccepted());
		Intent home = shadowOf(terms).getNextStartedActivity();
		assertEquals(ActivityHome.class.getName(), home.getComponent().getClassName());
		// Home opens on the screen of the button that led to the terms.
		assertEquals(R.id.btn_local_video, home.getIntExtra("WHICH_SCREEN", 0));
	}

	@Test
	public void loadErrorDisablesTheTickAndContinueShowsNoInternetThenCloses() {
		ActivityTerms terms = openTermsFrom(R.id.btn_settings);
		WebView webView = terms.findViewById(R.id.webView1);
		// A load error disables the tick, so the terms cannot be accepted.
		client(terms).onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "offline", "file:///android_asset/terms.html");
		assertFalse(terms.findViewById(R.id.acceptTerms).isEnabled());

		terms.findViewById(R.id.continues).performClick();
		assertEquals(terms.getString(R.string.msg_no_internet_connection), alertMessage());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idles the main looper so the finish posted after the alert's button has run.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(terms.isFinishing());
		assertFalse(Settings.getInstanceOf(terms).isTermsAndConditionAccepted());
	}
}
