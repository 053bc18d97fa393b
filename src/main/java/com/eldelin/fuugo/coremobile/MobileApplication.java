/*
 * Extends the core application with Chromecast support and deep-link navigation. A receiver
 * registered at startup listens for playback-interruption broadcasts. When the reported
 * authorization status denies the content, it stops cast playback and may post a notification.
 * readConfiguration sets the cast app id and enables the clickable EPG from resource flags.
 * getCastManager lazily builds a single shared VideoCastManager with that id. playContent opens
 * the first page of the active home screen, or, for an "octoshape" URI, stores the item in a
 * cached deep-link page and opens the player.
 */
package com.eldelin.fuugo.coremobile;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.UiModeManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;

import com.eldelin.fuugo.auth.AuthorizationResult;
import com.eldelin.fuugo.model.items.Item;
import com.eldelin.fuugo.model.sections.Page;
import com.eldelin.fuugo.model.sections.Section;
import com.eldelin.fuugo.core.CoreApplication;
import com.eldelin.fuugo.core.utils.DataAddress;
import com.eldelin.fuugo.coremobile.ui.adapters.EpgAdapter;
import com.eldelin.fuugo.d.factory.MediaItemFactory;
import com.google.android.gms.cast.MediaStatus;
import com.google.sample.castcompanionlibrary.cast.VideoCastManager;
import com.google.sample.castcompanionlibrary.cast.exceptions.CastException;
import com.google.sample.castcompanionlibrary.cast.exceptions.NoConnectionException;
import com.google.sample.castcompanionlibrary.cast.exceptions.TransientNetworkDisconnectionException;
import com.google.sample.castcompanionlibrary.utils.Utils;

import java.util.Vector;

@SuppressWarnings("deprecation")
public class MobileApplication extends CoreApplication {

    private static String castAppId;

    private static VideoCastManager castManager = null;

    @Deprecated
    private static int uiMode = UiModeType.MOBILE;

    /**
     * Stops cast playback only when three conditions hold: the status is one of the listed denial
     * results, a cast manager exists, and it reports PLAYER_STATE_PLAYING. A missing status extra
     * yields null, which matches none of the results, so playback continues.
     */
    private BroadcastReceiver interruptReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals("com.eldelin.fuugo.core.event.interrupt.playback")) {

                int videoId = intent.getIntExtra("com.eldelin.fuugo.core.video.id", -1);
                AuthorizationResult status = (AuthorizationResult) intent.getSerializableExtra("com.eldelin.fuugo.core.video.status");
                new StringBuilder("onPlaybackInterruption() - ").append(videoId).append(", ").append(status);

                // stop the remote playback when the user has no rights to the content
                if ((status == AuthorizationResult.TRIAL_PERIOD_HAS_EXPIRED
                        || status == AuthorizationResult.SUBSCRIPTION_REQUIRED
                        || status == AuthorizationResult.INVALID_USER
                        || status == AuthorizationResult.ERROR
                        || status == AuthorizationResult.AGE_VERIFICATION_REQUIRED
                        || status == AuthorizationResult.AGE_VERIFICATION_BLOCKED
                        || status == AuthorizationResult.AGE_VERIFICATION_RESTRICTED
                        || status == AuthorizationResult.AGE_VERIFICATION_UNKNOWN_AGE)
                        && castManager != null
                        && castManager.getPlaybackStatus() == MediaStatus.PLAYER_STATE_PLAYING) {
                    try {
                        new StringBuilder("stopRemotePlaybackIfNeeded() -  stopping playback due to insufficient rights: ").append(status);
                        castManager.stop();

                        // The notification is posted only if showStopNotification is set and the
                        // device runs above API 18. It always uses id 0, so a new notice replaces
                        // the previous one.
                        if (showStopNotification ) {
                            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
                                final NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                                final Notification notification = new Notification.Builder(MobileApplication.this)
                                        .setContentTitle(getString(R.string.content_age_limited))
                                        .setContentText(getString(R.string.chromecast_was_stopped))
                                        .setSmallIcon(R.drawable.icon_stat_default)
                                        .setWhen(System.currentTimeMillis()).build();
                                // Default sound and vibration are added on top of what the builder
                                // set.
                                notification.defaults |= Notification.DEFAULT_SOUND;
                                notification.defaults |= Notification.DEFAULT_VIBRATE;
                                notificationManager.notify(0, notification);
                            }
                        }
                    } catch (CastException e) {
                        // Cast errors raised while stopping are printed, and these three exception
                        // types do not leave the receiver.
                        e.printStackTrace();
                    } catch (TransientNetworkDisconnectionException e) {
                        e.printStackTrace();
                    } catch (NoConnectionException e) {
                        e.printStackTrace();
                    }
                }


            }
        }
    };

    boolean cancelled = false;

    protected int state = 1;

    boolean showStopNotification = false;

    @Override
    public void onCreate() {

        super.onCreate();

        // The receiver is registered only when isNotOctoProcess() returns true.
        if (isNotOctoProcess()) {
            // listen to playback interruption events
            registerReceiver(interruptReceiver, new IntentFilter("com.eldelin.fuugo.core.event.interrupt.playback"));
        }
    }

    @Override
    public final void readConfiguration() {

        super.readConfiguration();

        // castAppId is assigned only when cfg_chromecast_enabled is true; otherwise it keeps its
        // earlier value. The volume step of 0.05 is saved to preferences under "volume-increment".
        final boolean castEnabled = getResources().getBoolean(R.bool.cfg_chromecast_enabled);
        if (castEnabled) {
            castAppId = "CC1AD845";
            Utils.saveFloatToPreference(getApplicationContext(), "volume-increment", 0.05f);
        }

        if (getResources().getBoolean(R.bool.cfg_clickable_epg_enabled)) {
            EpgAdapter.enableClickableEpg();
        }
    }

    /**
     * The first call builds the shared manager with whatever castAppId holds at that moment, so
     * readConfiguration must run earlier for the id to take effect. Later calls return the same
     * instance, rebind it to the given context and reapply stop-on-disconnect false.
     */
    public static VideoCastManager getCastManager(Context ctx) {
        if (null == castManager) {
            castManager = VideoCastManager.initialize(ctx, castAppId, null, null);
            castManager.enableFeatures(VideoCastManager.FEATURE_NOTIFICATION |
                    VideoCastManager.FEATURE_LOCKSCREEN |
                    VideoCastManager.FEATURE_DEBUGGING);
        }

        castManager.setContext(ctx);

        // keep the remote playback running when the sender disconnects
        castManager.setStopOnDisconnect(false);

        return castManager;
    }

    /**
     * The answer comes from the static uiMode field compared with UiModeType.TV.
     */
    @Deprecated
    public static boolean isTvMode(final Context context) {
        final UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        uiModeManager.getCurrentModeType();
        return uiMode == UiModeType.TV;
    }

    // try to navigate to first page from available home screen
    public final void playContent(final Activity activity, final Uri uri) {
        // The vector starts empty, so without an active home screen pages stays empty and nothing
        // is opened.
        Vector<Page> pages = new Vector<Page>();

        if (activeHomeScreen != null) {
            pages = activeHomeScreen.pages;
        }

        if (!pages.isEmpty()) {
            // On TV, a home screen with exactly one page of type 2 opens that page directly. A
            // single page of any other type, or more than one page, opens the TV launcher.
            if (isTvMode(this)) {
                if (pages.size() == 1) {
                    if (pages.firstElement().type == 2) {
                        ActivityRouter.openPage(activity, pages.firstElement());
                    } else {
                        ActivityRouter.openTvLauncher(activity);
                    }
                } else {
                    ActivityRouter.openTvLauncher(activity);
                }
            } else {
                // A non-empty pages can only come from activeHomeScreen, so activeHomeScreen is
                // non-null inside this branch.
                if (uri != null && uri.toString().contains("octoshape")) {
                    // create page, with only one section, with one item
                    if (activeHomeScreen.findPage(-3) == null) {
                        Page page = new Page("deeplink-cache", -2, "-3");
                        page.addSection(new Section(-3, "deeplink-cache"));

                        // update current home screen
                        activeHomeScreen.addPage(page);
                    }

                    Item item = MediaItemFactory.fromUrl(uri.toString());
                    Page page = activeHomeScreen.findPage(-3);
                    if (page != null) {
                        Section section = page.findSection(-3);
                        section.addItem(item);
                    }

                    // The address points at page -3, section -3 and the new item's id. The first
                    // home-screen page is passed to the player as well.
                    DataAddress address = DataAddress.forContentItem(-3, -3, item.getId());
                    ActivityRouter.openPlayerDeeplink(activity, item, address, pages.firstElement());

                    return;
                }

                // Any other URI, including null, opens the first page of the home screen.
                ActivityRouter.openPage(activity, pages.firstElement());
            }
        }
    }

    /**
     * Mode constants compared against the static uiMode in isTvMode.
     */
    @Deprecated
    public static final class UiModeType {
        public final static int MOBILE = 1;
        public final static int TV = 2;
    }
}
