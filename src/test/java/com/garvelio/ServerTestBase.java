/*
 * Base for tests whose app talks to a StandInServer: a fresh server for each test, whose base URL
 * the app reads from the garvelio.base.url system property. Helpers add the Google account to the
 * device and register it with the app, walk the server's sign-in page to get an authorization
 * code, and exchange that code through TokenCareTaker so later YouTube calls have a token.
 */
package com.garvelio;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;

import com.garvelio.youtube.OnCompleteListener;
import com.garvelio.youtube.RequiredListQueryForPost;
import com.garvelio.youtube.Store;
import com.garvelio.youtube.TokenCareTaker;
import com.garvelio.youtube.YTException;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;

import server.StandInServer;

/** Tests whose app talks to the stand-in server, started on a free port and set in the property. */
public abstract class ServerTestBase extends AppTestBase {

	protected static final String DRIVER = "driver@example.com";
	protected StandInServer server;

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick a free port, so parallel or repeated runs do not collide.
		server = new StandInServer(0);
		System.setProperty("garvelio.base.url", server.baseUrl());
	}

	@After
	public void stopServer() throws Exception {
		// The property is cleared before the server closes, so nothing started later reads a dead
		// address.
		System.clearProperty("garvelio.base.url");
		server.close();
	}

	/** The device has the Google account, and the app registers it with its server. */
	protected String registerUser(String email) {
		shadowOf(AccountManager.get(app())).addAccount(new Account(email, "com.google"));
		// setUserId registers the account just added; the id it produces is returned to the test.
		Settings.getInstanceOf(app()).setUserId();
		return Settings.getInstanceOf(app()).getUserId(true);
	}

	/** The user signs in on the sign-in page of the given URL; returns where it redirects. */
	protected String signIn(String authUrl, String email) throws Exception {
		URI uri = URI.create(authUrl);
		// Fetches the sign-in page on the test server with the auth URL's path and query, ignoring
		// the URL's own host.
		HttpURLConnection page = (HttpURLConnection) new URL(server.baseUrl() + uri.getRawPath() + "?" + uri.getRawQuery()).openConnection();
		if (page.getResponseCode() != 200) {
			throw new IllegalStateException("no sign-in page");
		}
		HttpURLConnection post = (HttpURLConnection) new URL(server.baseUrl() + uri.getRawPath()).openConnection();
		// Redirects are not followed, so the Location header, which carries the code, can be read.
		post.setInstanceFollowRedirects(false);
		post.setDoOutput(true);
		try (OutputStream out = post.getOutputStream()) {
			out.write(("redirect_uri=" + URLEncoder.encode("http://localhost", StandardCharsets.UTF_8)
					+ "&email=" + URLEncoder.encode(email, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8));
		}
		// getResponseCode sends the POST and waits for the reply before the header is read.
		post.getResponseCode();
		return post.getHeaderField("Location");
	}

	/** Signs the user in to YouTube through the app's token exchange. */
	protected void loginYouTube(String email) throws Exception {
		// Sets up the token store before the exchange writes tokens into it.
		Store.newInstance(app(), "TOKEN_FILE");
		String code = android.net.Uri.parse(signIn("http://localhost/o/oauth2/auth?redirect_uri=http://localhost", email)).getQueryParameter("code");
		// The listener does nothing, so success is judged only by the returned boolean; a failed
		// exchange throws.
		boolean ok = TokenCareTaker.getInstanceOf().requestForToken(RequiredListQueryForPost.PostRequestType.AccessToken,
				new OnCompleteListener() {
					@Override
					public void onSuccess(int requestCode, Object object) {
					}

					@Override
					public void onError(int errorCode, YTException exception) {
					}
				}, code, 1, app());
		if (!ok) {
			throw new IllegalStateException("YouTube login failed");
		}
	}
}
