/*
 * Drives each sign-in screen under Robolectric against a local stub backend and checks where its
 * result lands. The helpers stand in for the WebView: open fetches a page over HTTP itself, offers
 * each 302 redirect to the activity's WebViewClient and reports the last page finished, while page
 * waits for the URL the activity asked its view to load and session reads that URL's session_id.
 * Most tests switch the app to the login wall through loginWall before the splash starts, hand the
 * finished sign-in activity's result back with returnResult, and expect the home activity to start
 * next through opensFirstPage.
 */
package com.eldelin.fuugo.coremobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;

import com.eldelin.fuugo.core.NativeLoginActivity;
import com.eldelin.fuugo.core.account.AuthManager;
import com.eldelin.fuugo.core.ui.dialogs.ErrorDialog;
import com.eldelin.fuugo.core.ui.dialogs.LoginDialog;
import com.eldelin.fuugo.plugin.api.secondary.Plugin;
import com.eldelin.fuugo.utils.Error;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.backend.Backend;

/** Sign-in: the CSM web login, the native login, the login chooser with a plugin's Facebook login, and registration. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LoginTest {
	/**
	 * Intent extra that carries the auth config's login key to sign-in activities this test starts
	 * itself, as the plugin button and the registration test do.
	 */
	static final String KEY = "com.eldelin.fuugo.core.extras.id.login.key";

	/** What the WebView does with a page: fetches it (posting form, if any), follows redirects through its client, reports it finished */
	static void open(Activity activity, String url, String form) throws Exception {
		WebView view = (WebView) activity.findViewById(R.id.webview);
		WebViewClient client = shadowOf(view).getWebViewClient();
		// The page is fetched with a real HTTP connection because the shadowed WebView only
		// records which URLs it was asked to load.
		HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
		// Redirects are followed by hand so that each hop is first offered to the client's
		// shouldOverrideUrlLoading, as a real WebView would offer it.
		page.setInstanceFollowRedirects(false);
		if (form != null) {
			// Enabling output and writing a body turns the request into a POST of the form fields;
			// with a null form the page is fetched by GET.
			page.setDoOutput(true);
			try (OutputStream out = page.getOutputStream()) {
				out.write(form.getBytes(StandardCharsets.UTF_8));
			}
		}
		if (page.getResponseCode() == 302) {
			// The Location header is taken as a path and prefixed with the backend base, so a
			// Location of /csm/login_success?session_id=x becomes BASE followed by that path.
			String next = Backend.BASE + page.getHeaderField("Location");
			// The client must claim every redirect, since that is where the activity reacts to
			// pages such as the login success; the recursive call then fetches the target without
			// a form.
			assertTrue(client.shouldOverrideUrlLoading(view, next));
			open(activity, next, null);
		} else {
			// Only the final page of a redirect chain is reported finished.
			client.onPageFinished(view, url);
		}
	}

	/** The page the activity's WebView was asked to load, once its session arrived */
	static String page(Activity activity) {
		WebView view = (WebView) activity.findViewById(R.id.webview);
		// The URL only appears once the activity has its session from the backend, so this polls
		// for it instead of reading it once.
		AppRun.runUntil(() -> shadowOf(view).getLastLoadedUrl() != null);
		return shadowOf(view).getLastLoadedUrl();
	}

	static String session(String page) {
		// Returns null when the URL has no session_id parameter.
		return Uri.parse(page).getQueryParameter("session_id");
	}

	static MobileApplication loginWall() throws Exception {
		// The stub backend is started before the splash is built, and the auth type is set before
		// any activity reads it.
		Backend.start();
		MobileApplication app = (MobileApplication) RuntimeEnvironment.getApplication();
		app.authConfig.authType = AuthManager.AuthType.LOGINWALL;
		return app;
	}

	/** Hands the finished activity's result to the one that started it */
	static void returnResult(Activity from, Activity to) {
		// Result code and intent are only final once the activity is finishing, so this waits for
		// that first.
		AppRun.runUntil(from::isFinishing);
		// Robolectric does not pass results between activities by itself; receiveResult calls the
		// starter's onActivityResult, matching the request by the intent that started the finished
		// activity.
		shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
	}

	/** The app goes on to its first page */
	static void opensFirstPage() {
		Intent[] next = new Intent[1];
		// A one-element array lets the lambda store the started intent; the loop polls until any
		// start is recorded, and only that first one is checked.
		AppRun.runUntil(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		assertEquals(HomeActivity.class.getName(), next[0].getComponent().getClassName());
	}

	@Test
	public void unregisteredUserSignsInOnTheWebPage() throws Exception {
		MobileApplication app = loginWall();
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		LoginActivity login = AppRun.next(LoginActivity.class);
		String page = page(login);
		assertTrue(page.startsWith(Backend.BASE + "/csm/login_form?"));
		AppRun.screenshot(login, "login-web");
		// The form page is opened first so the activity sees it finish, then the credentials are
		// posted with that page's session, and the redirect chain from the post ends the activity.
		open(login, page, null);
		open(login, Backend.BASE + "/csm/login", "session_id=" + session(page) + "&username=anna&password=secret1");
		AppRun.runUntil(login::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		assertTrue(shadowOf(login).getResultIntent().getBooleanExtra("LoginOK", false));
		// The auth provider now carries the posted username, showing the sign-in reached the
		// account layer and not just the web page.
		assertEquals("anna", app.authConfig.provider.getName());
		returnResult(login, splash);
		opensFirstPage();
	}

	@Test
	public void nativeLoginFromTheSplash() throws Exception {
		MobileApplication app = loginWall();
		// With the cancelled flag set the splash goes to the native login screen, as the next
		// expected activity shows.
		app.cancelled = true;
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		NativeLoginActivity login = AppRun.next(NativeLoginActivity.class);
		// The login button becomes enabled some time after the screen starts, so the fields are
		// filled and clicked only after that.
		AppRun.runUntil(() -> login.findViewById(R.id.native_login_loginButton).isEnabled());
		AppRun.screenshot(login, "login-native");
		((EditText) login.findViewById(R.id.native_login_username)).setText("ben");
		((EditText) login.findViewById(R.id.native_login_password)).setText("secret2");
		login.findViewById(R.id.native_login_loginButton).performClick();
		returnResult(login, splash);
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		opensFirstPage();
	}

	@Test
	public void failedSignInReturnsItsErrorToThePage() throws Exception {
		// Starts on an ordinary page, not behind the login wall, and opens the login from it, so
		// the error goes back to that page.
		BaseActivity page = (BaseActivity) AppRun.start();
		page.openLogin();
		LoginActivity login = AppRun.next(LoginActivity.class);
		String form = page(login);
		// a wrong password keeps the form; the success page of a session nobody signed in creates no user
		open(login, Backend.BASE + "/csm/login", "session_id=" + session(form) + "&username=anna&password=guess");
		assertFalse(login.isFinishing());
		open(login, Backend.BASE + "/csm/login_success?session_id=" + session(form), null);
		// the page, stopped while the login covered it, starts again before it takes the result
		AppRun.runUntil(login::isFinishing);
		androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnStart(page);
		returnResult(login, page);
		// The error travels back in the result intent as a parcelable under this extra, and the
		// page shows it in the dialog tagged below.
		Error error = (Error) shadowOf(login).getResultIntent().getParcelableExtra("com.eldelin.fuugo.core.LoginActivity.error.login");
		assertEquals(3009, error.code);
		AppRun.runUntil(() -> page.getSupportFragmentManager().findFragmentByTag("com.eldelin.fuugo.core.tag.error.dialog") != null);
		AppRun.screenshot(page, "login-failed");
	}

	/** A secondary sign-in plugin as a host adds one: a button that signs in with a Facebook token */
	public static class FacebookButton extends Fragment {
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
			// The button is built in code; its click starts the plugin's login activity for a
			// result owned by this fragment, passing the app's login key and a fixed access token
			// that the test later finds in the loaded URL.
			Button button = new Button(getActivity());
			button.setText("Facebook");
			button.setOnClickListener(v -> startActivityForResult(new Intent(getActivity(), FacebookLoginActivity.class)
					.putExtra(KEY, ((MobileApplication) getActivity().getApplication()).authConfig.loginKey).putExtra("fbAccessToken", "fb-anna"), 1));
			return button;
		}
	}

	@Test
	public void chooserDocksThePluginsAndTakesTheirLogin() throws Exception {
		MobileApplication app = loginWall();
		app.secondaryPlugins = new Vector<Plugin>();
		// The plugin list is replaced by one entry built from the button fragment's constructor.
		app.secondaryPlugins.add(FacebookButton::new);
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		LoginChooserActivity chooser = AppRun.next(LoginChooserActivity.class);
		android.support.v4.app.DialogFragment dialog = (android.support.v4.app.DialogFragment) chooser.getSupportFragmentManager()
				.findFragmentByTag("com.eldelin.fuugo.core.tag.login.dialog");
		// The dialog's view is created later than the fragment, so the condition checks it for
		// null before counting the dock's children.
		AppRun.runUntil(() -> dialog.getView() != null && ((ViewGroup) dialog.getView().findViewById(R.id.login_chooser_dock)).getChildCount() == 1);
		AppRun.screenshot(chooser, "login-chooser");
		ViewGroup dock = (ViewGroup) dialog.getView().findViewById(R.id.login_chooser_dock);
		dock.getChildAt(0).performClick();
		FacebookLoginActivity facebook = AppRun.next(FacebookLoginActivity.class);
		String page = page(facebook);
		// The token given by the button is passed on as the access_token of the page the activity
		// loads.
		assertEquals("fb-anna", Uri.parse(page).getQueryParameter("access_token"));
		open(facebook, page, null);
		// Two results are chained: the plugin's login returns to the chooser, then the chooser's
		// own OK result returns to the splash.
		returnResult(facebook, chooser);
		assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
		assertEquals("anna", app.authConfig.provider.getName());
		returnResult(chooser, splash);
		opensFirstPage();
	}

	@Test
	public void turnedChooserKeepsOneDialogThatCancels() throws Exception {
		MobileApplication app = loginWall();
		app.secondaryPlugins = new Vector<Plugin>();
		app.secondaryPlugins.add(FacebookButton::new);
		Robolectric.buildActivity(SplashActivity.class).setup();
		Intent[] started = new Intent[1];
		AppRun.runUntil(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
		// The chooser is built by hand from the intent the splash started, instead of AppRun.next,
		// so that its controller is at hand for recreate.
		ActivityController<LoginChooserActivity> controller = Robolectric.buildActivity(LoginChooserActivity.class, started[0]).setup();
		AppRun.runUntil(() -> docked(controller.get()) == 1);
		// the phone turned: the chooser is made again with its saved state
		controller.recreate();
		LoginChooserActivity chooser = controller.get();
		// Waiting for at least one docked child rather than exactly one lets a double dock show up
		// as a count of two at the assertion below.
		AppRun.runUntil(() -> docked(chooser) >= 1);
		// Exactly one login dialog fragment after recreation means the restored dialog was not
		// added a second time.
		assertEquals(1, chooser.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof LoginDialog).count());
		assertEquals(1, docked(chooser));
		// back on the dialog cancels the sign-in
		((DialogFragment) chooser.getSupportFragmentManager().findFragmentByTag("com.eldelin.fuugo.core.tag.login.dialog")).getDialog().onBackPressed();
		AppRun.runUntil(chooser::isFinishing);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(chooser).getResultCode());
	}

	/** How many plugin buttons the chooser's login dialog docks (-1 before its view exists) */
	private static int docked(FragmentActivity chooser) {
		DialogFragment dialog = (DialogFragment) chooser.getSupportFragmentManager().findFragmentByTag("com.eldelin.fuugo.core.tag.login.dialog");
		// Returns -1 both when no fragment has the tag and when the dialog has no view yet, so a 0
		// means an empty dock.
		return dialog == null || dialog.getView() == null ? -1 : ((ViewGroup) dialog.getView().findViewById(R.id.login_chooser_dock)).getChildCount();
	}

	@Test
	public void registrationSignsUpAndSignsIn() throws Exception {
		MobileApplication app = loginWall();
		// Registration is started directly with the login key, without the splash or the login
		// wall flow.
		Intent intent = new Intent(app, RegistrationActivity.class).putExtra(KEY, app.authConfig.loginKey);
		RegistrationActivity registration = Robolectric.buildActivity(RegistrationActivity.class, intent).setup().get();
		String page = page(registration);
		assertTrue(page.startsWith(Backend.BASE + "/csm/signup?"));
		open(registration, page, null);
		// The sign-up form is posted with the session taken from the signup page's URL.
		open(registration, Backend.BASE + "/csm/signup", "session_id=" + session(page) + "&username=dora&password=pw&age=20");
		// the registration page again: for the signed-up session it goes on to the login success page
		open(registration, page(registration), null);
		AppRun.runUntil(registration::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(registration).getResultCode());
		assertEquals("dora", app.authConfig.provider.getName());
	}
}
