/*
 * Holds the splash screen while authentication, stream setup and home-screen loading run, then
 * passes the launch intent's data to the application's playContent. Two signals must meet first:
 * dataLoaded, set by the fanfare or delay (or at once when offline or before login), and onReady
 * from BaseActivity. Whichever comes last calls proceedToApp, and errorOccurred blocks both paths.
 * BaseActivity callbacks drive the flow: a token authorizer runs first when present, unregistered
 * users are sent to a login screen, and errors or lost connectivity show dialogs.
 */
package com.eldelin.fuugo.coremobile;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

import com.eldelin.fuugo.core.NativeLoginActivity;
import com.eldelin.fuugo.core.auth.AuthCallback;
import com.eldelin.fuugo.core.account.AuthManager;
import com.eldelin.fuugo.core.utils.sound.SoundPlayer;
import com.eldelin.fuugo.utils.AssetUtils;
import com.eldelin.fuugo.utils.Error;
import com.eldelin.fuugo.utils.network.ConnectivityChecker;

@SuppressLint("Registered")
public class SplashActivity extends BaseActivity {

    private static final String TAG = "SplashActivity";

    /** True once the fanfare or the splash delay has finished, or the device is offline. */
    boolean dataLoaded = false;

    /** Handler for delayed tasks. */
    private Handler handler = new Handler();

    /** True if an error occurred. */
    boolean errorOccurred = false;

    /** Plays the fanfare sound. */
    private SoundPlayer fanfarePlayer = null;

    /** True once a failed result has been handled; the login screen is then not started. */
    private boolean hasResult = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (BuildConfig.DEBUG) {
            Log.d(TAG, "onCreate() - " + this);
        }

        setContentView(R.layout.activity_splash);
        startAuthentication();
        MobileApplication app = (MobileApplication) getApplication();
        app.notifyPluginsStarted();
    }

    private void startAuthentication() {
        MobileApplication mobileApp = (MobileApplication) getApplication();
        // The token flow runs only when the application has a tokenAuthorizer; otherwise streams
        // are initialized at once.
        boolean isTokenAuthFlow = mobileApp.tokenAuthorizer != null;
        if (isTokenAuthFlow) {
            final MobileApplication app = (MobileApplication) getApplication();
            app.tokenAuthorizer.authenticate(this, new AuthCallback() {

                @Override
                public void onResult(boolean success) {
                    if (success) {
                        app.initStreams();
                    } else {
                        // A failed token result starts authentication again, with no limit on
                        // attempts.
                        startAuthentication();
                    }
                }

                @Override
                public void onCancelled() {
                    // Cancelling ends the splash and then refreshes the streams.
                    SplashActivity.this.finish();
                    ((MobileApplication)getApplication()).refreshStreams();
                }

                @Override
                public void onNetworkError() {
                    // A network error from the token flow shows an error dialog but does not set
                    // errorOccurred.
                    showErrorDialogWithError(new Error(SplashActivity.this.getResources()
                            .getString(R.string.activation_network_error),
                            3034));
                }
            });
        } else {
            mobileApp.initStreams();
        }
    }

    @Override
    protected final void setupIfNecessary() {
        super.setupIfNecessary();
        // Runs after the base setup, so each setup pass starts one fanfare or one 2000 ms delay.
        playFanfareThenProceed();
    }

    @Override
    protected final void handleFailedResult(Intent data) {
        super.handleFailedResult(data);
        // Recorded after the base handling, so a later onUserNotRegistered skips opening the login
        // screen again.
        hasResult = true;
    }

    /**
     * Marks dataLoaded when the fanfare asset finishes playing, or after 2000 ms if the asset is
     * absent. If canStartUpdate is false then, onReady proceeds later. Each call starts its own
     * playback or timer.
     */
    private void playFanfareThenProceed() {
        if (AssetUtils.exists(this, "audio/fanfare.mp3")) {
            fanfarePlayer = new SoundPlayer(SplashActivity.this, "audio/fanfare.mp3");
            // Playback runs in SoundPlayer's PlayTask, and its onFinished sets dataLoaded in the
            // same way as the delayed Runnable below.
            fanfarePlayer.new PlayTask().execute(new SoundPlayer.PlaybackListener() {

                @Override
                public void onFinished() {
                    dataLoaded = true;
                    if (((MobileApplication) getApplication()).canStartUpdate() && !errorOccurred) {
                        proceedToApp();
                    }
                }
            });

        } else {
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    dataLoaded = true;
                    if (((MobileApplication) getApplication()).canStartUpdate() && !errorOccurred) {
                        proceedToApp();
                    }
                }
            }, 2000L);
        }
    }

    // Nothing to do on the splash screen.
    protected final void onLoadingStarted() {
    }

    @Override
    protected final void onConnectionRestored() {
        // Cancels every pending delayed task, including a scheduled network-error dialog and the
        // splash delay, before dismissing the dialog fragment and reporting the splash as
        // completed.
        handler.removeCallbacksAndMessages(null);
        removeFragment("com.eldelin.fuugo.core.tag.simple.dialog");
        final MobileApplication app = (MobileApplication) getApplication();
        app.onSplashCompleted();
    }

    @Override
    public final void removeFragment(String tag) {
        // Does nothing when no fragment has the tag. Otherwise the fragment is hidden and removed
        // in one transaction, which commit schedules rather than runs at once.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
        if (fragment != null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.hide(fragment);
            ft.remove(fragment);
            ft.commit();
        }
    }

    @Override
    protected final void onConnectionLost() {
        // A positive configured delay postpones the dialog, so a connection restored in time
        // cancels it through onConnectionRestored. Zero or a negative value shows the dialog
        // immediately.
        int delay = getResources().getInteger(R.integer.cfg_no_internet_connection_dialog_delay_in_ms);
        if (delay > 0) {
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    showNetworkErrorDialog();
                }
            }, delay);
        } else {
            showNetworkErrorDialog();
        }
    }

    @Override
    public void onBackPressed() {
    }

    final void proceedToApp() {
        // Skipped once the activity is finishing, for example after the token flow was cancelled.
        if (!isFinishing()) {
            Intent intent = getIntent();
            Uri intentData = intent.getData();
            ((MobileApplication) getApplication()).playContent(SplashActivity.this, intentData);
        }
    }

    @Override
    protected final void onReady() {
        // Whichever of onReady and the fanfare or delay finishes last moves on to the app.
        if (!errorOccurred && dataLoaded) {
            proceedToApp();
        }
    }

    @Override
    protected final void onHomescreenFailed() {
        showSimpleDialogRes(R.string.failed_to_load_data);
    }

    @Override
    protected final void onVideoFrontendsStarted() {
        // When offline, dataLoaded is set without the fanfare so onReady can proceed.
        if (!ConnectivityChecker.isOnline(this)) {
            dataLoaded = true;
            return;
        }
        MobileApplication app = (MobileApplication) getApplication();
        AuthManager.AuthType authType = app.authConfig.authType;
        // LOGINWALL gives false, so the fanfare waits for onUserAuthenticated. PAYWALL is valid
        // when no subscription is required or the user is subscribed. Any other type is valid. For
        // example, a paywall needing a subscription the user lacks starts no fanfare here.
        boolean validAuthorization = authType == AuthManager.AuthType.LOGINWALL ? false :
            authType == AuthManager.AuthType.PAYWALL ? !app.authConfig.provider.isSubscriptionRequired() || app.authConfig.provider.isSubscribed() : true;
        if (validAuthorization) {
            playFanfareThenProceed();
        }
    }

    @Override
    protected final void onVideoFrontendFailed(Error error) {
        // Setting errorOccurred stops the fanfare, delay and onReady paths from proceeding to the
        // app.
        errorOccurred = true;
        showErrorDialogWithError(error);
    }

    @Override
    protected final void onUserNotRegistered() {
        // Pending delayed tasks, the splash delay among them, are cancelled before leaving for
        // login; the login screen stands for that wait, so onReady proceeds after the login.
        handler.removeCallbacksAndMessages(null);
        dataLoaded = true;
        Intent intent;
        // Login opens only if no failed result was handled. A chooser opens when secondary plugins
        // exist, the native login when the application's cancelled flag is set, and the default
        // login otherwise. The result returns under request code 22.
        if (!hasResult) {
            if (((MobileApplication) getApplication()).hasSecondaryPlugins()) {
                intent = new Intent(this, LoginChooserActivity.class);
            } else {
                if (((MobileApplication) getApplication()).cancelled) {
                    intent = new Intent(this, NativeLoginActivity.class);
                } else {
                    intent = new Intent(this, LoginActivity.class);
                }
            }
            intent.putExtra("com.eldelin.fuugo.core.extras.id.login.key", ((MobileApplication) getApplication()).authConfig.loginKey);
            startActivityForResult(intent, 22);
        }
    }

    @Override
    protected final void onAuthenticationFailed(Error error) {
        super.onAuthenticationFailed(error);
        showError(error);
    }

    private void showError(Error error) {
        // Blocks proceedToApp on the fanfare, delay and onReady paths.
        errorOccurred = true;
        showErrorDialogWithError(error);
    }

    @Override
    protected final void onUserAuthenticated() {
        super.onUserAuthenticated();
        AuthManager.AuthType authType = ((MobileApplication) getApplication()).authConfig.authType;
        // Under login or paywall authorization the fanfare starts after authentication. With
        // LOGINWALL this is the only place it starts after a successful login.
        if (authType == AuthManager.AuthType.LOGINWALL || authType == AuthManager.AuthType.PAYWALL) {
            playFanfareThenProceed();
        }
    }

    @Override
    protected final void onIdentifyRequestorFailed(Error error) {
        showError(error);
    }
}
