/*
 * Robolectric tests of the Google and YouTube account boxes on ActivityHome's settings screen, run
 * with ServerTestBase's server. The Google box registers the device's first Google account. The
 * YouTube box opens a WebDialog, and the tests drive it by getting a redirect location from signIn
 * and feeding it to the dialog's WebViewClient. The tests cover success and logout. They also
 * cover refusal before registration, for a different email, and for a missing channel. Finally,
 * they cover an error redirect and a code the server never issued.
 */
package com.garvelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;

import com.garvelio.youtube.JsonBuilder;
import com.garvelio.youtube.TokenCareTaker;
import com.garvelio.youtube.WebDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class AccountRegistrationTest extends ServerTestBase {

	/**
	 * Passes R.id.btn_settings as WHICH_SCREEN so ActivityHome opens straight on settings. setup
	 * takes it through create, start and resume.
	 */
	private ActivityHome openSettings() {
		return Robolectric.buildActivity(ActivityHome.class,
				new Intent(app(), ActivityHome.class).putExtra("WHICH_SCREEN", R.id.btn_settings)).setup().get();
	}

	/**
	 * Depth-first search of the dialog's view tree for the first WebView, since WebDialog builds
	 * it in code without an id.
	 */
	private static WebView findWebView(View view) {
		if (view instanceof WebView) {
			return (WebView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				WebView found = findWebView(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Clicks the YouTube box and signs in on the page the app's sign-in dialog shows. */
	private CheckBox signInFromSettings(ActivityHome home, String email) throws Exception {
		CheckBox youtube = home.findViewById(R.id.btn_youtube);
		youtube.performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof WebDialog);
		WebView webView = findWebView(dialog.getWindow().getDecorView());
		// getLastLoadedUrl gives the sign-in URL the dialog loaded. signIn turns it and the email
		// into the redirect location checked next.
		String location = signIn(shadowOf(webView).getLastLoadedUrl(), email);
		assertTrue(location, location.startsWith("http://localhost?code="));
		// Robolectric's WebView does not navigate, so the redirect is handed to the client
		// directly, as a real WebView would do when following it.
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, location);
		// The dismissal shows that the location matched the redirect prefix and reached the
		// listener.
		assertFalse(dialog.isShowing());
		return youtube;
	}

	private static String waitForAlert() throws Exception {
		// Polls because the alert appears only after background work. It must be the latest dialog
		// and still showing.
		waitUntil("the alert", 5, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
		return alertMessage();
	}

	@Test
	public void googleBoxRegistersTheFirstGoogleAccount() throws Exception {
		// Two Google accounts, so the test shows that the first one, DRIVER, is the one
		// registered.
		shadowOf(AccountManager.get(app())).addAccount(new Account(DRIVER, "com.google"));
		shadowOf(AccountManager.get(app())).addAccount(new Account("second@example.com", "com.google"));
		ActivityHome home = openSettings();
		CheckBox google = home.findViewById(R.id.btn_google);
		// Starts unticked so the click ticks it.
		google.setChecked(false);

		google.performClick();
		waitUntil("registration", 5, () -> "Your Account Registration is Successful!".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(google.isChecked());
		assertEquals("1", Settings.getInstanceOf(app()).getUserId(true));
		assertEquals(DRIVER, Settings.getInstanceOf(app()).getGoogleAccount());
	}

	@Test
	public void googleBoxWithoutAGoogleAccountSaysSo() {
		ActivityHome home = openSettings();
		home.findViewById(R.id.btn_google).performClick();
		// With no Google account, the toast appears at once without any polling, and no user id is
		// stored.
		assertEquals(home.getString(R.string.your_account_is_not_registered), ShadowToast.getTextOfLatestToast());
		assertNull(Settings.getInstanceOf(app()).getUserId(true));
	}

	@Test
	public void youTubeLoginWithTheRegisteredAccountTicksTheBoxAndLogoutClearsIt() throws Exception {
		registerUser(DRIVER);
		ActivityHome home = openSettings();
		CheckBox youtube = signInFromSettings(home, DRIVER);
		// The box ticks only after the token exchange and account checks finish, so the test
		// polls.
		waitUntil("the ticked box", 5, youtube::isChecked);
		assertTrue(TokenCareTaker.getInstanceOf().isCredendialAvail());
		assertEquals("yt", Settings.getInstanceOf(app()).getYoutubeAccount());

		// Clicking a ticked box asks for confirmation, and the positive button logs out.
		youtube.performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the logout work posted from the button click before the checks.
		idle();
		assertFalse(youtube.isChecked());
		assertFalse(TokenCareTaker.getInstanceOf().isCredendialAvail());
		assertNull(Settings.getInstanceOf(app()).getYoutubeAccount());
	}

	@Test
	public void youTubeLoginIsRefusedForAnotherAccountForAMissingChannelAndBeforeRegistration() throws Exception {
		ActivityHome home = openSettings();
		// Before any user is registered, the alert asks the user to register first.
		home.findViewById(R.id.btn_youtube).performClick();
		assertEquals("Please register with the navcam. And then login using that email id", waitForAlert());

		registerUser(DRIVER);
		// the user's details may hold the email alone
		assertTrue(JsonBuilder.checkForLogedInUser("email=" + DRIVER, app()));
		// A different email gets through sign-in but is refused against the registered one, and no
		// credential is kept.
		CheckBox youtube = signInFromSettings(home, "someone.else@example.com");
		assertEquals("Please login with the gmail account you register with the navcam.", waitForAlert());
		assertFalse(youtube.isChecked());
		assertFalse(TokenCareTaker.getInstanceOf().isCredendialAvail());

		// With the channel removed, even the registered email is refused, this time with the
		// create-a-channel alert.
		server.removeChannel(DRIVER);
		signInFromSettings(home, DRIVER);
		assertEquals(home.getString(R.string.it_seems_like_you_have_not_created_a_channel_please_create_a_channel_first_and_login_again), waitForAlert());
		assertFalse(TokenCareTaker.getInstanceOf().isCredendialAvail());
	}

	@Test
	public void signInErrorAndRefusedCodeLeaveTheBoxUnticked() throws Exception {
		registerUser(DRIVER);
		ActivityHome home = openSettings();
		CheckBox youtube = home.findViewById(R.id.btn_youtube);
		youtube.performClick();
		WebDialog dialog = (WebDialog) ShadowDialog.getLatestDialog();
		WebView webView = findWebView(dialog.getWindow().getDecorView());
		// An error redirect carries no code, so onError fires and the dialog closes while the box
		// stays unticked.
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "http://localhost?error=access_denied");
		assertFalse(dialog.isShowing());
		idle();
		assertFalse(youtube.isChecked());

		youtube.performClick();
		dialog = (WebDialog) ShadowDialog.getLatestDialog();
		webView = findWebView(dialog.getWindow().getDecorView());
		// A code the server never issued gets through the dialog but must fail later, during the
		// exchange.
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "http://localhost?code=made-up");
		// The sleep and then idle give the background exchange time to fail and post its result
		// before the checks.
		Thread.sleep(500);
		idle();
		assertFalse(youtube.isChecked());
		assertFalse(TokenCareTaker.getInstanceOf().isCredendialAvail());
	}
}
