package com.eldelin.fuugo.core;

import android.app.ActivityManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Pair;

import com.eldelin.fuugo.session.Session;
import com.eldelin.fuugo.auth.AccountStore;
import com.eldelin.fuugo.auth.AuthorizationResult;
import com.eldelin.fuugo.core.auth.ActivationChecker;
import com.eldelin.fuugo.core.auth.NetworkAuthorizer;
import com.eldelin.fuugo.core.auth.TokenAuthorizer;
import com.eldelin.fuugo.core.account.Account;
import com.eldelin.fuugo.core.account.AgeVerificationCallback;
import com.eldelin.fuugo.core.account.AgeVerifier;
import com.eldelin.fuugo.core.account.AuthManager;
import com.eldelin.fuugo.core.account.CsmRequest;
import com.eldelin.fuugo.core.account.LoginKey;
import com.eldelin.fuugo.core.account.MessageSource;
import com.eldelin.fuugo.core.account.PlayTracker;
import com.eldelin.fuugo.core.account.PlaylistLoader;
import com.eldelin.fuugo.core.account.SimplePushMessage;
import com.eldelin.fuugo.core.ui.metric.CellStyleFactory;
import com.eldelin.fuugo.core.ui.metric.DefaultMetricFactory;
import com.eldelin.fuugo.core.utils.EmptyUrlBuilder;
import com.eldelin.fuugo.core.utils.FreeAccountStore;
import com.eldelin.fuugo.core.utils.NoAgeVerifier;
import com.eldelin.fuugo.core.utils.NullMessageSource;
import com.eldelin.fuugo.core.utils.HomescreenPrefs;
import com.eldelin.fuugo.player.source.SourceProvider;
import com.eldelin.fuugo.model.items.Item;
import com.eldelin.fuugo.homescreen.loader.HomeScreenLoader;
import com.eldelin.fuugo.callback.ItemObserver;
import com.eldelin.fuugo.callback.PlaybackObserver;
import com.eldelin.fuugo.model.sections.AsyncSection;
import com.eldelin.fuugo.model.sections.HomeScreen;
import com.eldelin.fuugo.model.sections.HomeScreenLoadQueue;
import com.eldelin.fuugo.model.sections.Page;
import com.eldelin.fuugo.model.sections.Section;
import com.eldelin.fuugo.data.model.sections.remote.RemoteSection;
import com.eldelin.fuugo.d.factory.CatalogParser;
import com.eldelin.fuugo.d.factory.FeedJsonParser;
import com.eldelin.fuugo.d.factory.MediaItemFactory;
import com.eldelin.fuugo.impl.factory.xml.LocalDataSource;
import com.eldelin.fuugo.filter.GeoFilter;
import com.eldelin.fuugo.filter.SubscriptionFilter;
import com.eldelin.fuugo.impl.loader.DefaultStreamLoader;
import com.eldelin.fuugo.player.model.MediaResolver;
import com.eldelin.fuugo.player.model.PlaybackListener;
import com.eldelin.fuugo.player.model.PlaybackSession;
import com.eldelin.fuugo.player.model.UrlBuilder;
import com.eldelin.fuugo.player.model.Video;
import com.eldelin.fuugo.player.model.VideoItem;
import com.eldelin.fuugo.model.Resource;
import com.eldelin.fuugo.plugin.api.secondary.Plugin;
import com.eldelin.fuugo.utils.CrashReporter;
import com.eldelin.fuugo.utils.Error;
import com.eldelin.fuugo.utils.FileStore;
import com.eldelin.fuugo.utils.Hashing;
import com.eldelin.fuugo.utils.IdGenerator;
import com.eldelin.fuugo.utils.TimeFormat;
import com.eldelin.fuugo.utils.network.ConnectivityChecker;
import com.eldelin.fuugo.utils.http.HttpRequest;
import com.eldelin.fuugo.utils.http.HttpResponse;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

/**
 * Core application class.
 */
public abstract class CoreApplication extends Application implements HomeScreenLoader.LoaderListener {

    /**
     * Gates storeLocalHomescreenXml; it starts true and no line in this class changes it, so each
     * store call writes whenever there is content.
     */
    private static boolean storeLocalHomescreen = true;

    /**
     * Keys of the trackers map; readConfiguration only ever stores APP_TRACKER, so getTracker
     * returns null for the other two keys.
     */
    public enum TrackerKey {
        APP_TRACKER, GLOBAL_TRACKER, ECOMMERCE_TRACKER
    }
    /**
     * Both paths are derived in onCreate before the process check, so they are set in every
     * process of the app, even the one that skips the rest of the setup.
     */
    private static java.lang.String storageRootDir;
    private static java.lang.String crashReportDir;
    /**
     * Wall-clock start of the last online beginSession; onResumed subtracts it to log how long
     * startup took, and it stays 0 until beginSession runs online.
     */
    private static long startTime = 0L;
    /** Whether the last beginSession found no network (the splash begins the session again once it has one) */
    private boolean sessionOffline = false;
    public static boolean debugFlagL = false;
    public static boolean debugFlagM = false;

    /** authorizes playback */
    public AccountStore authorizer;
    /**
     * Playback sessions iterated in insertion order by the credential, lookup and lifecycle
     * methods. When it is empty, onStarted falls back to a fixed delay and onStopped releases the
     * loader at once instead of waiting for session callbacks.
     */
    public Vector<PlaybackSession> videoFrontEnds = new Vector<>();

    /**
     * Replaced by the Account in initCsmAuth or by the hard-coded builder in readConfiguration;
     * scheduleUserUpdate and the update receiver call it for the media being refreshed.
     */
    public UrlBuilder streamKeyProvider = new EmptyUrlBuilder();
    /**
     * Created only in onCreate for the main process, so in the skipped process it stays null and
     * initStreams and the other loader calls need the main process.
     */
    HomeScreenLoader streamManager;

    /**
     * Null unless cfg_authorizator names one of the two authorizators matched in
     * readConfiguration.
     */
    public TokenAuthorizer tokenAuthorizer = null;

    /**
     * Replaced on every loadHomeScreens and by setActiveHomeScreen; while null, getHomeScreenItems
     * throws and the content lookups return null.
     */
    public HomeScreen activeHomeScreen = null;

    /**
     * True from continueStartup until the homescreen load finishes or fails, or until the smart
     * memory answer arrives; canStartUpdate refuses while it is set.
     */
    boolean isUpdating = false;

    /**
     * Both parts come from the homescreen_url resource; with an empty resource they stay null and
     * applyInitialHomescreen throws.
     */
    public java.lang.String initialHomescreenBaseUrl = null;
    public java.lang.String initialHomescreenId = null;

    /**
     * Holds the normalized development base URL; a non-empty value is registered after the initial
     * homescreen URL in applyInitialHomescreen.
     */
    public java.lang.String baseUrl = "";

    /**
     * Only read under a null check; while it is null, findPluginById returns null and the
     * notifyPlugins methods skip their loops.
     */
    private Vector<Resource> pluginList = null;

    /**
     * The readConfiguration branches replace this instance, so code must read the field each time
     * rather than keep a reference from before configuration. Its authType selects the branches of
     * beginSession, onResumed and the update receiver.
     */
    public AuthManager authConfig = new AuthManager();
    /**
     * Replaced by the Account in initCsmAuth; the update receiver's age check calls it.
     */
    public AgeVerifier sessionHandler = new NoAgeVerifier();
    /**
     * Created during field initialization, so it posts to the looper of the thread that constructs
     * the application; beginSession posts through it for one auth type.
     */
    private Handler mainHandler = new Handler();
    /**
     * Accessed only through the synchronized getTracker and getAppTracker, after readConfiguration
     * fills it.
     */
    private HashMap<TrackerKey, Tracker> trackers = new HashMap<>();
    /**
     * Set only when the resource flag is true and Google Play services report SUCCESS.
     */
    public boolean googleTrackerEnabled = false;
    /**
     * Read by onResumed for the matching auth type, whose credentials then become the authorizer;
     * it must be set before that callback runs.
     */
    public Session adobePassProvider = null;
    /**
     * hasSecondaryPlugins only tests this for null, so an empty vector still counts as having
     * plugins.
     */
    public Vector<Plugin> secondaryPlugins = null;
    /**
     * Chosen in onResumed. For the two wall types it is only assigned when the provider is a
     * MessageSource; otherwise it keeps its earlier value, which is null on the first run. The
     * version check passes server messages to it.
     */
    public MessageSource pushNotifier = null;
    /**
     * When true, onReleased launches the app's launch activity before killing the process.
     */
    public boolean restartOnDispose = false;
    /**
     * Each provider's source is appended as a page to the active homescreen after every successful
     * load, once the local copy has been stored.
     */
    ArrayList<SourceProvider> homeScreenExtensions = new ArrayList<>();

    /**
     * Looks up this process's name by pid and treats any name without the marker as the main
     * process; a pid missing from the running list yields an empty name, so it also counts as
     * main.
     */
    protected final boolean isNotOctoProcess() {
        boolean result = true;
        java.lang.String processName = findProcessName(android.os.Process.myPid());

        if (processName.contains("OctoProc")) {
            result = false;
        }
        return result;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // For example, an external storage root "<root>" gives "<root>/<package>" here and crash
        // reports under "<root>/<package>/crash_reports/".
        storageRootDir = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + getPackageName();
        crashReportDir = storageRootDir + "/crash_reports/";

        // skips the initialization inside the Octoshape process
        if (isNotOctoProcess()) {
            new StringBuilder("onCreate() - ").append(this);
            new StringBuilder("... ").append(new Date().toString());
            new StringBuilder("... Android version: ").append(Build.VERSION.RELEASE);
            new StringBuilder("... device model: ").append(Build.MODEL);
            new StringBuilder("... process name: ").append(findProcessName(android.os.Process.myPid()));
            new StringBuilder("... package name: ").append(fetchPackageName());
            new StringBuilder("... version: ").append(fetchVersionName());
            new StringBuilder("... error report dir: ").append(crashReportDir);

            // The directory is created only when missing; a failed mkdirs is not reported and
            // setup continues.
            final File rootDir = new File(storageRootDir);
            if (!rootDir.exists() && rootDir.mkdirs()) {
                new StringBuilder("createDirectoriesIfNotPresent() - created external storage root directory: ")
                        .append(storageRootDir);
            }

            // The crash reporter gets the directory and is enabled only when
            // IdGenerator.isDebuggable() returns true; otherwise its existing settings are left
            // alone.
            if (IdGenerator.isDebuggable()) {
                CrashReporter.getInstance().reportDir = crashReportDir;
                CrashReporter.getInstance().enabled = true;
            }

            // initialize cell style factory
            CellStyleFactory.init(this);
            // CellStyleFactory.init runs with this context before getInstance, and the shared
            // instance then receives a fresh DefaultMetricFactory.
            final CellStyleFactory cellStyleFactory = CellStyleFactory.getInstance();
            final DefaultMetricFactory metricFactory = new DefaultMetricFactory();
            new StringBuilder("setMetricFactory() - ").append(metricFactory);
            cellStyleFactory.metricFactory = metricFactory;
            // The listener is set before anything can start the loader, so its callbacks reach
            // this class. Because readConfiguration runs before updateReceiver is registered,
            // scheduler broadcasts only arrive once configuration is done.
            streamManager = new DefaultStreamLoader();
            streamManager.setListener(this);
            readConfiguration();
            registerReceiver(updateReceiver, SchedulerService.createActionFilter());
        }
    }

    /**
     * @return extracted package name
     */
    private java.lang.String fetchPackageName() {
        // Returns an empty string when the package lookup fails; the value only feeds a log line.
        java.lang.String packageName = "";
        try {
            packageName = getPackageManager().getPackageInfo(getPackageName(), 0).packageName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return packageName;
    }

    /**
     * @return extracted version name
     */
    private java.lang.String fetchVersionName() {
        // Same lookup as fetchPackageName, returning versionName, or an empty string on failure.
        java.lang.String version = "";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

    /**
     * Linear scan of the running processes; returns an empty string when no entry has this pid.
     */
    private java.lang.String findProcessName(final int pid) {
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        java.lang.String processName = "";
        for (ActivityManager.RunningAppProcessInfo processInfo : activityManager.getRunningAppProcesses()) {
            if (processInfo.pid == pid) {
                processName = processInfo.processName;
                break;
            }
        }
        return processName;
    }

    /**
     * Order matters here. The auth branch must run before the authorizator choice, which reads
     * authConfig.loginKey, and before the push check, which reads authConfig.authType. onCreate
     * calls this once in the main process, and subclasses may override it.
     */
    protected void readConfiguration() {

        final java.lang.String homescreenUrl = getString(R.string.homescreen_url);
        if (!homescreenUrl.isEmpty()) {
            java.lang.String updatedUrl = homescreenUrl;
            if (!(updatedUrl.startsWith("http://") || updatedUrl.startsWith("https://"))) {
                updatedUrl = "http://" + updatedUrl;
            }
            final int start = updatedUrl.lastIndexOf(File.separator);
            final int index = updatedUrl.substring(0, start).lastIndexOf(File.separator) + 1;
            initialHomescreenBaseUrl = updatedUrl.substring(0, index);
            initialHomescreenId = updatedUrl.substring(index, start);
        }

        final java.lang.String baseUrl = getString(R.string.development_homescreen_base_url);
        // The check runs on the raw resource, before a separator is appended, and the exception
        // aborts onCreate.
        if (baseUrl.endsWith("/homescreen.xml")) {
            throw new IllegalArgumentException("Invalid base url! Url musn't end with /homescreen.xml");
        }
        // A non-empty base always ends in the separator after this line. An empty resource value
        // stays empty.
        this.baseUrl = (!baseUrl.isEmpty() && !baseUrl.endsWith(File.separator)) ? (baseUrl + File.separator) : baseUrl;

        final java.lang.String authTypeString = getString(R.string.cfg_authentication);

        // Each wall branch builds a fresh AuthManager before calling initCsmAuth, so the Account
        // is attached to the new instance; a value matching none of the three wall arguments keeps
        // the AuthManager from the field.
        if (authTypeString.equals(getString(R.string.arg_loginwall))) {
            authConfig = new AuthManager();
            authConfig.authType = AuthManager.AuthType.LOGINWALL;
            authConfig.loginKey = LoginKey.createDefault(this);

            initCsmAuth();

        } else if (authTypeString.equals(getString(R.string.arg_paywall))) {
            authConfig = new AuthManager();
            authConfig.authType = AuthManager.AuthType.PAYWALL;
            authConfig.loginKey = LoginKey.createDefault(this);

            initCsmAuth();

            // octo paywall auth
        } else if (authTypeString.equals(getString(R.string.arg_octoshape_paywall))) {
            // Unlike the two branches above, this one sets no loginKey of its own.
            authConfig = new AuthManager();
            authConfig.authType = AuthManager.AuthType.OCTOSHAPE_PAYWALL;

            initCsmAuth();
        } else if (authTypeString.equals(getString(R.string.arg_hardcoded))) {
            // Used for the hard-coded auth type: buildUrl returns an empty string, and
            // createMessage hashes the stream_password resource with the second element of a
            // session's headers pair.
            UrlBuilder streamKeyProvider = new UrlBuilder() {
                @Override
                public java.lang.String toString() {
                    final StringBuilder sb = new StringBuilder("StreamKey");
                    sb.append("@Special");
                    return sb.toString();
                }

                @Override
                public java.lang.String buildUrl(VideoItem item) {
                    return "";
                }

                @Override
                public java.lang.String createMessage(VideoItem item) {
                    java.lang.String token = "";
                    // Tries the sessions in order and stops at the first hash that succeeds;
                    // password "p" with second value "d" gives Hashing.hash("p,d,"). If hashing
                    // throws, the next session is tried, and with no sessions the token stays
                    // empty.
                    for (Pair<java.lang.String, java.lang.String> requiredPair : getCredentials()) {
                        final java.lang.String password = getString(R.string.stream_password);
                        final java.lang.String deviceId = requiredPair.second;
                        try {
                            token = Hashing.hash(password + "," + deviceId + ",");
                            break;
                        } catch (NoSuchAlgorithmException e) {
                            e.printStackTrace();
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                    return token;
                }
            };
            new StringBuilder("setCustomStreamKey() - ").append(streamKeyProvider);
            this.streamKeyProvider = streamKeyProvider;
        }

        // if google tracker is enabled and google play service is available
        if (getResources().getBoolean(R.bool.cfg_google_tracker_enabled) && GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS) {
            // Unless both conditions hold, the map stays empty and getAppTracker returns null.
            final Tracker tracker = GoogleAnalytics.getInstance(this).newTracker(R.xml.app_tracker);
            trackers.put(TrackerKey.APP_TRACKER, tracker);
            googleTrackerEnabled = true;
        }

        // selects the configured authorizator
        final java.lang.String authorizatorType = getString(R.string.cfg_authorizator);
        // The activation-code authorizer reads authConfig.loginKey, which in readConfiguration
        // only the loginwall and paywall branches set; any other value leaves tokenAuthorizer
        // null.
        if (authorizatorType.equals(getString(R.string.arg_mac_authorizator))) {
            tokenAuthorizer = new NetworkAuthorizer(
                    getString(R.string.arg_mac_authorizator_server),
                    getString(R.string.arg_mac_authorizator_access_token),
                    getString(R.string.arg_mac_authorizator_restricted_token));
        } else if (authorizatorType.equals(getString(R.string.arg_activation_code_authorizator))) {
            tokenAuthorizer = new ActivationChecker(authConfig.loginKey.deviceValidatorUrl);
        }

        // Enabling push notifications with an auth type outside the allowed set throws and aborts
        // onCreate. The allowed types need no further setup here, because pushNotifier is chosen
        // in onResumed.
        if (getResources().getBoolean(R.bool.cfg_push_notifications_enabled)) {
            final AuthManager.AuthType type = authConfig.authType;
            if (type != AuthManager.AuthType.ADOBE_PASS && type != AuthManager.AuthType.OCTOSHAPE_PAYWALL && type != AuthManager.AuthType.NONE) {
                new StringBuilder("enablePushNotifications() - ").append(getString(R.string.push_notification_sender_id));
            } else {
                throw new IllegalStateException("Push Notifications requires CSM!");
            }
        }

        // Thread violations are only logged, but the VM policy adds penaltyDeath, so a leaked
        // SQLite or closable object ends the process.
        if (getResources().getBoolean(R.bool.cfg_strict_mode_enabled)) {
            // setups StrictMode DEVELOPER feature for debugging
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
                    .detectDiskReads()
                    .detectDiskWrites()
                    .detectNetwork()   // or .detectAll() for all detectable problems
                    .penaltyLog()
                    .build());
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
                    .detectLeakedSqlLiteObjects()
                    .detectLeakedClosableObjects()
                    .penaltyLog()
                    .penaltyDeath()
                    .build());
        }

        // Both are global switches on the factories; loadHomeScreens reads cfg_use_homescreen_json
        // again to pick the JSON or XML parser.
        if (getResources().getBoolean(R.bool.cfg_smart_memory_enabled)) {
            MediaItemFactory.enableSmartMemory();
        }

        if (getResources().getBoolean(R.bool.cfg_use_homescreen_json)) {
            CatalogParser.enableCache();
        }
    }

    /**
     * This function must start the loading process
     */
    public final void initStreams() {
        // streamManager exists only after onCreate has run in the main process; the loader's
        // callbacks then drive the rest of startup.
        streamManager.start();
    }

    /**
     * Broadcasts that video playback can begin.
     *
     * @param loader loader instance
     */
    @Override
    public final void onStarted(HomeScreenLoader loader) {
        // Without sessions, the started broadcast and beginSession run after a fixed 1000 ms; with
        // sessions, they wait for every prepared callback.
        new StringBuilder("onCreated() - ").append(loader);

        if (videoFrontEnds.isEmpty()) {
            // new Handler() binds to the calling thread's looper, so this callback must arrive on
            // a thread that has one.
            new Handler().postDelayed(new Runnable() {
                @Override
                public final void run() {
                    sendBroadcast(new Intent("com.eldelin.fuugo.core.event.video.frontends.started"));
                    beginSession();
                }
            }, 1000);
        } else {
            startVideoFrontEnds(new PlaybackListener() {
                // The counter belongs to this listener, so each onStarted call counts from zero;
                // with three sessions, only the third onPrepared reaches the broadcast.
                private int preparedCount = 0;

                @Override
                public final void onPrepared(PlaybackSession playbackSession) {
                    new StringBuilder("onStarted() - ").append(playbackSession).append(", auth id changed: false");
                    // checkFrontEnds always returns true. The started broadcast and
                    // beginSession run once, after the last frontend is prepared.
                    if (checkFrontEnds() && ++preparedCount == videoFrontEnds.size()) {
                        new StringBuilder("... credentials: ").append(playbackSession.getHeaders().first).append(", ").append(playbackSession.getHeaders().second);
                        sendBroadcast(new Intent("com.eldelin.fuugo.core.event.video.frontends.started"));
                        beginSession();
                    }
                }

                @Override
                public final void onReleased(PlaybackSession playbackSession) {
                }
            });
        }
    }

    /**
     * Notifies the listener for each video frontend after a short delay.
     *
     * @param listener video frontend listener
     */
    private void startVideoFrontEnds(final PlaybackListener listener) {
        // Posts one onPrepared per session, each 500 ms from now on the calling thread's looper,
        // so they arrive close together and in list order.
        for (final PlaybackSession playbackSession : videoFrontEnds) {
            new StringBuilder("startVideoFrontEnds() - WARNING - VideoFrontEnd is already started: ").append(playbackSession);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    listener.onPrepared(playbackSession);
                }
            }, 500);
        }
    }

    /**
     * Checks the video frontends.
     *
     * @return always true
     */
    final boolean checkFrontEnds() {
        for (PlaybackSession playbackSession : videoFrontEnds) {
        }
        return true;
    }

    /**
     * One headers pair per session in list order; with no sessions the vector is empty, and the
     * authentication URLs and the hard-coded key builder receive it that way.
     */
    public final Vector<Pair<java.lang.String, java.lang.String>> getCredentials() {
        final Vector<Pair<java.lang.String, java.lang.String>> credentials = new Vector<>();
        for (PlaybackSession videoFrontEnd : videoFrontEnds) {
            credentials.add(videoFrontEnd.getHeaders());
        }
        return credentials;
    }

    /**
     * Offline, only the flag is set. Online, the auth type decides whether to authenticate first,
     * stop, or go straight to applyInitialHomescreen.
     */
    public final void beginSession() {
        sessionOffline = !ConnectivityChecker.isOnline(this);
        if (ConnectivityChecker.isOnline(this)) {
            checkFrontEnds();
            startTime = System.currentTimeMillis();
            final AuthManager.AuthType type = authConfig.authType;
            // A loginwall user who is not logged in only gets the not-registered broadcast, and
            // startup stops there without applying a homescreen.
            if (type == AuthManager.AuthType.LOGINWALL) {
                // provider is the Account set by initCsmAuth for both wall types.
                if (authConfig.provider.isLoggedIn()) {
                    authenticate(new CsmRequest.AccountCreationCallback() {
                        @Override
                        public final void onSuccess() {
                            Intent intent = new Intent("com.eldelin.fuugo.core.event.setup.user.authenticated");
                            sendBroadcast(intent);
                            applyInitialHomescreen();
                            // Subscription channels are set from the provider's product ids only
                            // after the homescreen has been applied, and only for the loginwall
                            // type.
                            if (getResources().getBoolean(R.bool.cfg_subscription_block_enabled)) {
                                SubscriptionFilter.setChannels(authConfig.provider.getProductIds());
                            }
                        }

                        @Override
                        public final void onError(Error e) {
                            new StringBuilder("onError() -  failed to create user. Start over: ").append(e);
                            Intent intent = new Intent("com.eldelin.fuugo.core.error.setup.user.authentication.failed");
                            intent.putExtra("com.eldelin.fuugo.extras.id.startup.error", e);
                            sendBroadcast(intent);
                        }
                    });
                } else {
                    sendBroadcast(new Intent("com.eldelin.fuugo.core.event.setup.user.not.registered"));
                }
            } else if (type == AuthManager.AuthType.PAYWALL) {
                // Unlike the loginwall, a paywall user who is not logged in still gets the
                // homescreen applied without authentication.
                if (authConfig.provider.isLoggedIn()) {
                    authenticate(new CsmRequest.AccountCreationCallback() {
                        @Override
                        public final void onSuccess() {
                            Intent intent = new Intent("com.eldelin.fuugo.core.event.setup.user.authenticated");
                            sendBroadcast(intent);
                            applyInitialHomescreen();
                        }

                        @Override
                        public final void onError(Error e) {
                            new StringBuilder("onError() -  failed to create user.").append(e);
                            Intent intent = new Intent("com.eldelin.fuugo.core.error.setup.user.authentication.failed");
                            intent.putExtra("com.eldelin.fuugo.extras.id.startup.error", e);
                            sendBroadcast(intent);
                        }
                    });
                } else {
                    applyInitialHomescreen();
                }
            } else if (authConfig.authType == AuthManager.AuthType.ADOBE_PASS) {
                mainHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        getApplicationContext();
                    }
                });
            } else {
                // Every remaining auth type goes straight to the homescreen.
                applyInitialHomescreen();
            }
        }

    }

    /**
     * The splash screen has a connection, at its start or restored: a session that began offline
     * begins again; otherwise the loader's start (initStreams) begins it, once.
     */
    public final void onSplashCompleted() {
        // Does nothing when the last beginSession was online, so a session is not begun twice.
        if (sessionOffline) {
            beginSession();
        }
    }

    /**
     * Builds the auth URL from authConfig and every session's credentials and sends it as a
     * CsmRequest; the callback then gets onSuccess or onError.
     */
    public final void authenticate(final CsmRequest.AccountCreationCallback callback) {
        java.lang.String url = CsmRequest.buildAuthUrl(authConfig, getCredentials());
        new CsmRequest().send(this, authConfig, url, callback);
    }

    /**
     * Requires readConfiguration to have parsed a non-empty homescreen_url; otherwise the static
     * HomescreenPrefs values are null and this throws.
     */
    public final void applyInitialHomescreen() {
        HomescreenPrefs.defaultHomescreenUrl = initialHomescreenBaseUrl;
        HomescreenPrefs.defaultHomescreenId = initialHomescreenId;
        if (HomescreenPrefs.defaultHomescreenUrl == null) {
            throw new IllegalStateException("you must call setInitialHomescreenUrl() first!");
        }
        if (HomescreenPrefs.defaultHomescreenId == null) {
            throw new IllegalStateException("you must call setInitialHomescreenId() first!");
        }

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        boolean differentFrontEnd = false;
        //detect if the initial homescreen has been changed
        final java.lang.String appUrl = prefs.getString("settings.homescreen.initial.url", "");
        final java.lang.String appId = prefs.getString("settings.homescreen.initial.id", "");

        final SharedPreferences.Editor editor = prefs.edit();
        // The new initial values are committed before the comparison, which uses the copies read
        // above.
        editor.putString("settings.homescreen.initial.url", HomescreenPrefs.defaultHomescreenUrl);
        editor.putString("settings.homescreen.initial.id", HomescreenPrefs.defaultHomescreenId);
        editor.commit();

        if ((appUrl.compareTo(HomescreenPrefs.defaultHomescreenUrl) != 0) || (appId.compareTo(HomescreenPrefs.defaultHomescreenId) != 0)) {
            differentFrontEnd = true;
        }

        if (differentFrontEnd) {
            // clears previous active homescreen
            final SharedPreferences.Editor editorActive = PreferenceManager.getDefaultSharedPreferences(this).edit();
            editorActive.remove("settings.homescreen.active.url");
            editorActive.remove("settings.homescreen.active.id");
            editorActive.commit();
        }

        if (initialHomescreenBaseUrl != null && initialHomescreenId != null) {
            // Registers the initial URL and id; a non-empty baseUrl is registered after them.
            HomescreenPrefs.addHomescreenUrl(this, initialHomescreenBaseUrl);
            HomescreenPrefs.addHomescreenId(this, initialHomescreenId);
        }

        // overrides initial, for developmental and non-csm use cases
        if (!baseUrl.isEmpty()) {
            HomescreenPrefs.addHomescreenUrl(this, baseUrl);
        }

        Settings.Secure.getString(getContentResolver(), "android_id");
        // Pausing the loader hands control to onPaused, which resumes it, and the rest of startup
        // continues in onResumed.
        streamManager.pause();
    }

    @Override
    public final void onPaused(HomeScreenLoader loader) {
        new StringBuilder("onInitialized() - ").append(loader);
        // Resumes at once, so pause and resume form a single step between applyInitialHomescreen
        // and onResumed.
        streamManager.resume();
    }

    @Override
    public final void onResumed(HomeScreenLoader loader) {
        new StringBuilder("onStarted() - ").append(loader).append(", took: ").append(System.currentTimeMillis() - startTime).append(" ms");
        final AuthManager.AuthType type = authConfig.authType;
        // Auth types other than the two walls get a NullMessageSource, so the version check always
        // has a notifier for them.
        if (type == AuthManager.AuthType.LOGINWALL || type == AuthManager.AuthType.PAYWALL) {
            if (authConfig.provider instanceof MessageSource) {
                pushNotifier = (MessageSource) authConfig.provider;
            }
        } else {
            pushNotifier = new NullMessageSource();
        }
        new StringBuilder("... SimplePushNotifier is: ").append(pushNotifier);

        // NONE gets a FreeAccountStore; the remaining types use the provider when it is an
        // AccountStore, and otherwise the previous authorizer stays.
        final AuthManager.AuthType authType = authConfig.authType;
        if (authType == AuthManager.AuthType.ADOBE_PASS) {
            authorizer = adobePassProvider.getCredentials();
        } else if (authType == AuthManager.AuthType.NONE) {
            authorizer = new FreeAccountStore();
        } else if (authConfig.provider instanceof AccountStore) {
            authorizer = (AccountStore) authConfig.provider;
        }
        new StringBuilder("... Authorizer is: ").append(authorizer);

        // configures tracker only if LoginWall or PayWall is enabled!
        if (PlayTracker.isEnabled()) {
            if (type == AuthManager.AuthType.LOGINWALL || type == AuthManager.AuthType.PAYWALL) {
                PlayTracker tracker = PlayTracker.getInstance();
                tracker.deviceId = Build.MODEL;
                tracker.authenticationId = authConfig.provider.getDeviceId();
                tracker.username = authConfig.provider.getName();

                // A non-positive interval keeps the tracker's own eventLimit, while getLimit
                // always goes to setCommitInterval.
                final int interval = authConfig.provider.getInterval();
                if (interval > 0) {
                    tracker.eventLimit = interval;
                }

                tracker.setCommitInterval(authConfig.provider.getLimit());

                tracker.prefs = getSharedPreferences("tracker", MODE_PRIVATE);
                tracker.endpoint = authConfig.loginKey.trackerInputUrl;
                new StringBuilder("configureTracker() - ").append(tracker);
            } else {
                throw new IllegalStateException("Tracker is available only with LoginWall or PayWall!");
            }
        }

        // checks the version before continuing the startup
        if (authConfig.loginKey != null) {
            // Without a loginKey the version check is skipped and startup continues directly.
            new HttpRequest(CsmRequest.buildVersionUrl(this, authConfig)).execute(new HttpResponse.RequestListener() {
                @Override
                public final void onFinished(HttpResponse response, boolean wasSuccessful) {
                    // continueStartup runs unless the body is an "update required" error. A failed
                    // request, malformed JSON or a missing status also continue the startup.
                    // Other error types are still passed to
                    // pushNotifier before continuing.
                    if (wasSuccessful) {
                        try {
                            JSONObject json = new JSONObject(response.body);
                            if (json.has("status")) {
                                if (json.getString("status").equals("error")) {
                                    // A response such as
                                    // {"status":"error","message":{"type":...,"title":...,"body":...}}
                                    // becomes a SimplePushMessage. A missing message, title or
                                    // body throws JSONException, which also continues the startup.
                                    final JSONObject message = json.getJSONObject("message");

                                    //create simple message
                                    final java.lang.String type = message.getString("type");
                                    final SimplePushMessage pushMessage = new SimplePushMessage(type, message.getString("title"), message.getString("body"));
                                    // Every error message reaches pushNotifier, including the
                                    // update-required one, before the branch below.
                                    pushNotifier.onMessage(pushMessage);

                                    //handle simple message
                                    if (type.equals(getString(R.string.csm_message_type_update_required))) {
                                        // This is the only path that leaves continueStartup
                                        // uncalled, so no homescreen is loaded and "ready" is not
                                        // sent.
                                        sendBroadcast(new Intent("com.eldelin.fuugo.core.event.update.required"));
                                    } else {
                                        continueStartup();
                                    }
                                } else {
                                    continueStartup();
                                }
                            } else {
                                continueStartup();
                            }
                        } catch (JSONException e) {
                            new StringBuilder("checkVersion() - ERROR - invalid response: ").append(response.body);
                            continueStartup();
                        }
                    } else {
                        new StringBuilder("checkVersion() - ERROR - version check failed: ").append(response.error);
                        continueStartup();
                    }
                }
            });
        } else {
            continueStartup();
        }
    }

    void continueStartup() {
        // Set first, so canStartUpdate refuses while the geolocation and homescreen requests are
        // running.
        isUpdating = true;
        // only if geoFiltering is enabled
        if (getResources().getBoolean(R.bool.cfg_geolocation_enabled) && authConfig.loginKey != null) {
            new HttpRequest(CsmRequest.buildGeoUrl(authConfig)).execute(new HttpResponse.RequestListener() {
                @Override
                public final void onFinished(HttpResponse response, boolean wasSuccessful) {
                    if (wasSuccessful) {
                        java.lang.String countryCode = response.body;
                        // Only a two-character body is used as the country, such as "DE"; "DEU",
                        // or a body with a trailing newline, is ignored, and loading continues
                        // either way.
                        if (countryCode.length() == 2) {
                            GeoFilter.setCountry(countryCode);
                        }
                    } else {
                        new StringBuilder("checkGeolocationAndContinue() - ERROR: ").append(response.error);
                    }
                    loadHomeScreens();
                }
            });
        } else {
            loadHomeScreens();
        }
    }

    /**
     * Builds the homescreen from the active URL and id in preferences plus a file name; a
     * non-empty active_dataset_url preference replaces the homescreen_file resource.
     */
    private void loadHomeScreens() {
        final java.lang.String url = HomescreenPrefs.getActiveUrl(this);
        final java.lang.String id = HomescreenPrefs.getActiveId(this);
        java.lang.String file = getString(R.string.homescreen_file);
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        final java.lang.String source = pref.getString("active_dataset_url", "");
        // an active dataset url overrides the configured file
        if (!source.equals("")) file = source;
        activeHomeScreen = new HomeScreen(url, id, file);

        // Holds the previously stored local homescreen content; storeLocalHomescreenXml writes it
        // back and clears it once the load succeeds.
        activeHomeScreen.lastSourceUrl = FileStore.read(this, "local_homescreen.xml");

        // Both branches share the same listener logic. The JSON branch marks the homescreen loaded
        // up front and uses FeedJsonParser with true; the XML branch uses LocalDataSource with
        // false.
        if (getResources().getBoolean(R.bool.cfg_use_homescreen_json)) {
            activeHomeScreen.loaded = true;
            final HomeScreenLoadQueue queue = new HomeScreenLoadQueue(new FeedJsonParser(), new HomeScreenLoadQueue.QueueListener() {
                @Override
                public final void onAllLoaded(Vector<HomeScreen> homeScreens) {
                    new StringBuilder("onAllHomeScreensLoaded() - homeScreens: ").append(homeScreens.size());

                    // Only the active id is saved here; the active URL is written by
                    // setActiveHomeScreen.
                    HomescreenPrefs.setActiveId(CoreApplication.this, activeHomeScreen.subDir);

                    storeLocalHomescreenXml(CoreApplication.this, activeHomeScreen);

                    for (SourceProvider extension : homeScreenExtensions) {
                        activeHomeScreen.addPage(extension.getSource());
                    }

                    // registers for playback events if smart memory is configured
                    final AsyncSection section = getLoadedSmartMemory();
                    if (getResources().getBoolean(R.bool.cfg_smart_memory_enabled) && section != null) {
                        final PlaybackObserver observer = section.playbackObserver;
                        // With smart memory on, "ready" and the isUpdating reset come only from
                        // this callback, so isUpdating stays true until the loader answers.
                        observer.addListener(new ItemObserver() {
                            @Override
                            public final void onItemChanged(ItemObserver instance, Item item, boolean success) {
                                section.loaded = true;
                                isUpdating = false;
                                sendBroadcast(new Intent("com.eldelin.fuugo.core.event.ready"));
                            }
                        });
                        observer.removeListener(section);
                        // fills the section from its url; its answer sends "ready"
                        observer.clearProperty(section);
                    } else {
                        if (section != null) {
                            section.loaded = true;
                        }
                        isUpdating = false;
                        sendBroadcast(new Intent("com.eldelin.fuugo.core.event.ready"));
                    }
                }

                @Override
                public final void onLoadFailed(Error result, HomeScreen homeScreen) {
                    // After a failure the homescreen still gets one page built from an empty
                    // string. The error broadcast carries the Error, and "ready" is still sent
                    // with isUpdating cleared.
                    homeScreen.addPage(new Page(""));
                    Intent intent = new Intent("com.eldelin.fuugo.core.error.failed.to.load.homescreen");
                    intent.putExtra("com.eldelin.fuugo.extras.id.startup.error", result);
                    sendBroadcast(intent);
                    isUpdating = false;
                    sendBroadcast(new Intent("com.eldelin.fuugo.core.event.ready"));
                }
            }, true);

            // The timeout comes in milliseconds from the integer resource, and the active
            // homescreen is the only entry queued.
            queue.timeout = getResources().getInteger(R.integer.homescreen_load_timeout_in_ms);
            queue.enqueue(activeHomeScreen);
            queue.startLoading();
        } else {
            // Mirrors the JSON branch except for the data source, the false flag and not marking
            // the homescreen loaded beforehand.
            final HomeScreenLoadQueue queue = new HomeScreenLoadQueue(new LocalDataSource(), new HomeScreenLoadQueue.QueueListener() {
                @Override
                public final void onAllLoaded(Vector<HomeScreen> homeScreens) {
                    new StringBuilder("onAllHomeScreensLoaded() - homeScreens: ").append(homeScreens.size());

                    HomescreenPrefs.setActiveId(CoreApplication.this, activeHomeScreen.subDir);

                    storeLocalHomescreenXml(CoreApplication.this, activeHomeScreen);

                    for (SourceProvider extension : homeScreenExtensions) {
                        activeHomeScreen.addPage(extension.getSource());
                    }

                    // registers for playback events if smart memory is configured
                    final AsyncSection section = getLoadedSmartMemory();
                    if (getResources().getBoolean(R.bool.cfg_smart_memory_enabled) && section != null) {
                        final PlaybackObserver observer = section.playbackObserver;
                        observer.addListener(new ItemObserver() {
                            @Override
                            public final void onItemChanged(ItemObserver instance, Item item, boolean success) {
                                section.loaded = true;
                                isUpdating = false;
                                sendBroadcast(new Intent("com.eldelin.fuugo.core.event.ready"));
                            }
                        });
                        observer.removeListener(section);
                        // fills the section from its url; its answer sends "ready"
                        observer.clearProperty(section);
                    } else {
                        if (section != null) {
                            section.loaded = true;
                        }
                        isUpdating = false;
                        sendBroadcast(new Intent("com.eldelin.fuugo.core.event.ready"));
                    }
                }

                @Override
                public final void onLoadFailed(Error result, HomeScreen homeScreen) {
                    homeScreen.addPage(new Page(""));
                    Intent intent = new Intent("com.eldelin.fuugo.core.error.failed.to.load.homescreen");
                    intent.putExtra("com.eldelin.fuugo.extras.id.startup.error", result);
                    sendBroadcast(intent);
                    isUpdating = false;
                    sendBroadcast(new Intent("com.eldelin.fuugo.core.event.ready"));
                }
            }, false);

            queue.timeout = getResources().getInteger(R.integer.homescreen_load_timeout_in_ms);
            queue.enqueue(activeHomeScreen);
            queue.startLoading();
        }
    }

    /**
     * Writes the pending content asynchronously to local_homescreen.xml and clears it, so a second
     * call for the same homescreen writes nothing; null or empty content is skipped.
     */
    static void storeLocalHomescreenXml(Context ctx, HomeScreen homeScreen) {
        if (storeLocalHomescreen) {
            final java.lang.String content = homeScreen.lastSourceUrl;
            if (content != null && !content.isEmpty()) {
                new StringBuilder("storeLocalHomescreenXml() - ").append(homeScreen);
                new FileStore.WriteTask().execute(new FileStore.WriteParams(ctx, content, "local_homescreen.xml"));
                homeScreen.lastSourceUrl = null;
            }
        }
    }

    @Override
    public final void onStopped(HomeScreenLoader loader) {
        new StringBuilder("onStopped() - ").append(loader);
        // Without sessions the loader is released at once. Otherwise release happens in each
        // session's onReleased, once per session that reports release.
        if (videoFrontEnds.isEmpty()) {
            streamManager.release();
        } else {
            stopVideoFrontEnds(new PlaybackListener() {
                @Override
                public final void onPrepared(PlaybackSession playbackSession) {
                }

                @Override
                public final void onReleased(PlaybackSession playbackSession) {
                    new StringBuilder("onStopped() - ").append(playbackSession);
                    streamManager.release();
                }
            });
        }
    }

    @Override
    public final void onReleased(HomeScreenLoader loader) {
        new StringBuilder("onDisposed() - ").append(loader);
        new StringBuilder("... application: ").append(this);
        new StringBuilder("... kill process now: ").append(findProcessName(android.os.Process.myPid()));
        // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from the application context, and
        // CLEAR_TASK drops the existing task; the launch is requested before the process is killed
        // below.
        if (restartOnDispose) {
            // restarts application
            Intent mStartActivity = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
            mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            mStartActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(mStartActivity);
        }

        // Ends this process unconditionally, so a restart only happens through the activity
        // launched above.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    public final void refreshStreams() {
        // Pending play events are committed before the loader stops, because stopping leads
        // through onStopped and onReleased to the process being killed.
        if (PlayTracker.isEnabled()) {
            PlayTracker.getInstance().commitEvents(new PlayTracker.CommitListener() {
                @Override
                public final void onComplete() {
                    streamManager.stop();
                }
            });
        } else {
            streamManager.stop();
        }
    }

    /**
     * Sets and stores the active homescreen.
     *
     * @param homeScreen the active homescreen
     */
    public final void setActiveHomeScreen(HomeScreen homeScreen) {
        // Saves the homescreen's root and sub directory as the active URL and id, swaps it in, and
        // writes its pending local content.
        HomescreenPrefs.setActiveUrl(this, homeScreen.rootDir);
        HomescreenPrefs.setActiveId(this, homeScreen.subDir);
        activeHomeScreen = homeScreen;

        storeLocalHomescreenXml(this, activeHomeScreen);
    }

    /**
     * Returns the active homescreen's own pages vector; it throws when there is no homescreen or
     * it has no pages, which findContentById turns into null.
     */
    public final Vector<Page> getHomeScreenItems() throws HomeScreenLoader.LoaderException {
        if (activeHomeScreen == null) {
            throw new HomeScreenLoader.LoaderException("No active HomeScreen! Load failed?");
        } else if (activeHomeScreen.pages.size() == 0) {
            throw new HomeScreenLoader.LoaderException("HomeScreen available, but it doesn't have any content: " + activeHomeScreen);
        }
        return activeHomeScreen.pages;
    }

    public final void pollFrontEnds() {
        for (PlaybackSession playbackSession : videoFrontEnds) {
        }
    }

    /**
     * Collects each session's getLegacyUrl, while findFrontEnd matches on getUrl.
     */
    public final Vector<java.lang.String> getFrontEndIds() {
        final Vector<java.lang.String> urls = new Vector<>();
        for (PlaybackSession playbackSession : videoFrontEnds) {
            urls.add(playbackSession.getLegacyUrl());
        }
        return urls;
    }

    /**
     * Returns true only when no update is running; it does not set isUpdating itself.
     */
    public final boolean canStartUpdate() {
        boolean result = false;

        if (!isUpdating) {
            checkFrontEnds();
            result = true;
        } else {
            new StringBuilder("... Video FrontEnds started: ").append(checkFrontEnds());
            new StringBuilder("... is updating: ").append(isUpdating);
        }

        return result;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    private void stopVideoFrontEnds(final PlaybackListener listener) {
        for (PlaybackSession videoFrontEnd : videoFrontEnds) {
            // Each session receives the listener through setSeekType, and onStopped relies on its
            // onReleased callback to release the loader.
            videoFrontEnd.setSeekType(listener);
        }
    }

    /**
     * Returns the resolver of the first session whose getUrl equals the id, or null when none
     * matches.
     */
    public final MediaResolver findFrontEnd(java.lang.String id) {
        for (PlaybackSession playbackSession : videoFrontEnds) {
            if (playbackSession.getUrl().equals(id)) {
                return playbackSession.getResolver();
            }
        }
        return null;
    }

    public java.lang.String getOctoFrontEndId() {
        return "com.eldelin.fuugo.frontend.id.octo";
    }

    /**
     * A non-empty license or certificate URL picks the DRM frontend id whatever the CDN, so an
     * empty license with a certificate URL still counts. Without DRM, only the first CDN host
     * substring maps to an id; every other host returns null.
     */
    public final MediaResolver selectFrontEnd(Video media) {

        MediaResolver resolver = null;

        if (!media.getDrmInfo().getLicenseUrl().equals("") || !media.getDrmInfo().getCertificateUrl().equals("")) {
            resolver = findFrontEnd("com.eldelin.fuugo.frontend.id.glomex");

        } else {

            final java.lang.String cdnHost = media.getCdn().host;

            // selects front end by media
            if (cdnHost.contains("octoshape")) {

                resolver = findFrontEnd("com.eldelin.fuugo.frontend.id.octo");

            } else if (cdnHost.contains("akamai") && media instanceof VideoItem) {
            }
        }

        return resolver;
    }

    /**
     * One Account serves as auth provider, stream key builder and age verifier, so all three roles
     * act on the same object.
     */
    private void initCsmAuth() {
        final Account provider = new Account(this);
        authConfig.provider = provider;
        streamKeyProvider = provider;
        sessionHandler = provider;
    }

    /**
     * Merges every session's media into a HashSet, so equal items collapse and order is lost.
     */
    public final Set<Video> getAllItems() {
        final Set<Video> media = new HashSet<>();
        for (PlaybackSession videoFrontEnd : videoFrontEnds) {
            media.addAll(videoFrontEnd.getMedia());
        }
        return media;
    }

    /**
     * Matches plugins by getDescription and returns the first hit.
     */
    public final Resource findPluginById(java.lang.String id) {
        if (pluginList != null) {
            for (Resource res : pluginList) {
                if (res.getDescription().equals(id)) {
                    return res;
                }
            }
        }
        return null;
    }

    /**
     * Synchronized, like getAppTracker; a key without a stored tracker gives null.
     */
    private synchronized Tracker getTracker(TrackerKey trackerId) {
        trackers.containsKey(trackerId);
        return trackers.get(trackerId);
    }

    public final synchronized Tracker getAppTracker() {
        return getTracker(TrackerKey.APP_TRACKER);
    }

    /**
     * The local startTime shadows the static field. Because hardExpire is 0 for every session,
     * startTime stays -1 and the interval comes from the provider's getPriority when authConfig is
     * configured; a priority of 0 schedules nothing.
     */
    public final void scheduleUserUpdate(final VideoItem media) {

        streamKeyProvider.buildUrl(media);
        long startTime = -1;
        final Iterator<PlaybackSession> iterator = CoreApplication.this.videoFrontEnds.iterator();
        while (iterator.hasNext()) {
            iterator.next();
            // the video frontends provide no hard expire
            final long hardExpire = 0L;
            if (hardExpire > 0L) {
                startTime = hardExpire;
                break;
            }
        }

        boolean schedule = false;

        int interval = 0;
        // if hard expire was set, calculate update interval
        if (startTime > 0) {

            final long currentTimeMillis = System.currentTimeMillis();
            final long expiresMillis = startTime;

            final Calendar now = Calendar.getInstance();
            now.setTimeInMillis(currentTimeMillis);

            final Calendar expires = Calendar.getInstance();
            expires.setTimeInMillis(expiresMillis);

            final StringBuilder sb = new StringBuilder("printHardExpire() - expires: ");
            sb.append(expires.getTime());
            sb.append(", valid for: ");
            sb.append(TimeFormat.formatDuration(expiresMillis - currentTimeMillis));

            // Defines interval of update task for 15 seconds earlier than lifetime.
            final long tokenInterval = expiresMillis - System.currentTimeMillis() - 15 * 1000;
            // An expiry 60 000 ms away gives an interval of 45 000 ms; one 10 000 ms away gives -5
            // 000, which is clamped to 0.
            interval = (int) tokenInterval;
            if (interval <= 0) {
                interval = 0;
            }
            schedule = true;
        } else {
            if (authConfig.isConfigured()) {
                final int priority = authConfig.provider.getPriority();
                if (priority != 0) {
                    interval = priority;
                    schedule = true;
                }
            }
        }

        if (schedule) {

            // The interval is added to the millisecond clock, so a priority of 300 000 targets
            // five minutes from now; the service receives the interval itself along with the task
            // and video ids.
            long nextTimeUpdate = System.currentTimeMillis() + interval;

            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(nextTimeUpdate);

            final Intent intent = new Intent(this, SchedulerService.class);
            intent.putExtra("com.eldelin.fuugo.core.task.id", "com.eldelin.fuugo.core.task.update.user");
            intent.putExtra("com.eldelin.fuugo.core.next.update.interval", interval);
            intent.putExtra("com.eldelin.fuugo.core.video.id", media.getId());
            startService(intent);
        }
    }

    public final void cancelUpdateTask() {
        // Asks SchedulerService to cancel, using a dedicated task id; no video id is sent.
        final Intent intent = new Intent(this, SchedulerService.class);
        intent.putExtra("com.eldelin.fuugo.core.task.id", "com.eldelin.fuugo.core.task.cancel");
        startService(intent);
    }

    /**
     * Updates the user or verifies the age when the scheduler asks for it.
     */
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            final java.lang.String action = intent.getAction();
            // The video id defaults to -1 when the extra is missing, so the lookups below only
            // match an item whose id is -1.
            final int videoId = intent.getIntExtra("com.eldelin.fuugo.core.video.id", -1);

            // Refreshes the user's authorization, then on success rebuilds the video's stream key
            // and schedules the next refresh, so the cycle continues only while each request
            // succeeds.
            if (action.equals("com.eldelin.fuugo.core.update.user.now")) {
                new StringBuilder("updateUser() - ").append(Calendar.getInstance().getTime());

                java.lang.String url;
                // One paywall type uses its own URL builder; all others use buildAuthUrl, as
                // authenticate does.
                if (authConfig.authType == AuthManager.AuthType.OCTOSHAPE_PAYWALL) {
                    url = CsmRequest.buildOctoAuthUrl(authConfig,getCredentials());
                } else {
                    url = CsmRequest.buildAuthUrl(authConfig,getCredentials());
                }

                final CsmRequest request = new CsmRequest();

                request.send(CoreApplication.this, authConfig, url, new CsmRequest.AccountCreationCallback() {

                    @Override
                    public final void onSuccess() {
                        final Video item = findItemById(videoId);

                        // Only VideoItem media get their key rebuilt and a new schedule; an id
                        // that matches nothing returns null and skips this block.
                        if (item instanceof VideoItem) {
                            final VideoItem media = (VideoItem) item;
                            new StringBuilder("updateVideoAuthorizationToken() - ").append(media);
                            streamKeyProvider.buildUrl(media);
                            streamKeyProvider.createMessage(media);
                            for (PlaybackSession playbackSession : CoreApplication.this.videoFrontEnds) {
                            }

                            // re-schedules self
                            scheduleUserUpdate(media);
                        }
                        // gets new limit after update
                        if (PlayTracker.isEnabled()) {
                            // After each update, the tracker's authentication id and commit
                            // interval are refreshed from the provider and a trial check is
                            // requested.
                            PlayTracker tracker = PlayTracker.getInstance();
                            tracker.authenticationId = authConfig.provider.getDeviceId();
                            tracker.setCommitInterval(authConfig.provider.getLimit());
                            sendBroadcast(new Intent("com.eldelin.fuugo.core.event.trial.check.required"));
                        }
                    }

                    @Override
                    public final void onError(Error e) {
                        // A failed update is only logged and nothing is rescheduled.
                        new StringBuilder("onError() - ").append("updateUser() failed to create user:" + e);
                    }
                });
            } else if (action.equals("com.eldelin.fuugo.core.verify.age.now")) {
                // Looks the id up in the homescreen content; a missing item or absent homescreen
                // skips the age check.
                final Item content = findContentById(videoId);
                if (content != null) {
                    new StringBuilder("verifyAge() - ").append(content);
                    sessionHandler.verifyAge(content, new AgeVerificationCallback() {
                        @Override
                        public final void onResult(AuthorizationResult status) {
                            // Any result other than a pass interrupts playback, sending the item
                            // id and status; a pass schedules the program monitor.
                            if (status != AuthorizationResult.AGE_VERIFICATION_PASS) {
                                Intent intent = new Intent("com.eldelin.fuugo.core.event.interrupt.playback");
                                intent.putExtra("com.eldelin.fuugo.core.video.id", content.getId());
                                intent.putExtra("com.eldelin.fuugo.core.video.status", status);
                                sendBroadcast(intent);
                            } else {
                                scheduleProgramMonitor(content);
                            }
                        }
                    });
                }
            }
        }
    };

    /**
     * Searches each session's media in order and returns the first item with the id, or null.
     */
    public final Video findItemById(int id) {
        for (PlaybackSession videoFrontEnd : videoFrontEnds) {
            for (Video item : videoFrontEnd.getMedia()) {
                if (item.getId() == id) {
                    return item;
                }
            }
        }
        return null;
    }

    /**
     * Sends the program monitor task with the item id to SchedulerService; the age check calls
     * this after a pass.
     */
    public final void scheduleProgramMonitor(final Item item) {

        final Intent intent = new Intent(this, SchedulerService.class);
        intent.putExtra("com.eldelin.fuugo.core.task.id", "com.eldelin.fuugo.core.task.program.monitor");
        intent.putExtra("com.eldelin.fuugo.core.video.id", item.getId());
        startService(intent);
    }


    /**
     * Walks pages, then sections, in order and returns the first match; a LoaderException from a
     * missing or empty homescreen becomes null.
     */
    public final Item findContentById(int id) {
        try {
            for (Page page : getHomeScreenItems()) {
                for (Section section : page.sections) {
                    final Item item = section.findItem(id);
                    if (item != null) {
                        return item;
                    }
                }
            }
            return null;
        } catch (HomeScreenLoader.LoaderException e) {
        }
        return null;
    }


    public final void notifyPluginsStarted() {
        if (pluginList != null) {
            for (Resource plugin : pluginList) {
            }
        }
    }

    public final void notifyPluginsStopped() {
        if (pluginList != null) {
            for (Resource plugin : pluginList) {
            }
        }
    }

    public final void notifyPluginsPaused() {
        if (pluginList != null) {
            for (Resource plugin : pluginList) {
            }
        }
    }

    public final void notifyPluginsResumed() {
        if (pluginList != null) {
            for (Resource plugin : pluginList) {
            }
        }
    }

    public final boolean hasSecondaryPlugins() {
        return secondaryPlugins != null;
    }

    /**
     * Each call replaces the first section's playbackObserver with a new PlaylistLoader built from
     * authConfig and the section URL, so listeners on an earlier loader are no longer attached to
     * the section.
     */
    public final AsyncSection getLoadedSmartMemory() {
        AsyncSection asyncSection = null;
        final Section section = getCurrentHomeScreen();

        if (section instanceof AsyncSection) {

            asyncSection = (AsyncSection) section;
            asyncSection.playbackObserver = new PlaylistLoader(authConfig, asyncSection.url);
        }
        return asyncSection;
    }

    /**
     * Returns the first section of the active homescreen, not the homescreen itself, or null when
     * none is active.
     */
    public final Section getCurrentHomeScreen() {
        HomeScreen homeScreen;
        try {
            homeScreen = activeHomeScreen;
        } catch (Exception e) {
            e.printStackTrace();
            homeScreen = null;
        }
        return homeScreen != null ? activeHomeScreen.findFirstSection() : null;
    }


    /**
     * Set smart memory items locally.
     */
    public final void updateLocalSmartMemory(Item item) {
        // Keeps the newest item at index 0. An item already present goes through
        // removeSmartMemoryItem and is reinserted; a new one first evicts the last element once
        // the list has reached smartMemoryLimit. With limit 3 and [A, B, C], adding D hands C to
        // removeSmartMemoryItem and inserts D first; with limit 0 and an empty list, the item is
        // still inserted.
        new StringBuilder("updateLocalSmartMemory() - ").append(item);
        final Section section = getCurrentHomeScreen();
        if (section instanceof AsyncSection) {
            final AsyncSection asyncSection = (AsyncSection) section;
            if (asyncSection.smartMemory.contains(item)) {
                asyncSection.removeSmartMemoryItem(item);
            } else {
                boolean available = asyncSection.getSmartMemory().size() < asyncSection.smartMemoryLimit;
                if (!available) {
                    if (!asyncSection.getSmartMemory().isEmpty()) {
                        asyncSection.removeSmartMemoryItem(asyncSection.getSmartMemory().lastElement());
                    }
                }
            }
            asyncSection.smartMemory.insertElementAt(item, 0);
        }
    }

    /**
     * Sets smart memory items remotely.
     */
    public final void updateRemoteSmartMemory(final Item item) {

        // The first section must be a RemoteSection or null, because the cast throws for any other
        // section type; authConfig.provider must also be set to supply the authentication id.
        new StringBuilder("updateRemoteSmartMemory() - ").append(item);
        new StringBuilder("... unique id: ").append(item.getMetadata(Item.MetadataKey.UNIQUE_ID));
        new StringBuilder("... progress: ").append(item.getMetadata(Item.MetadataKey.PROGRESS));
        new StringBuilder("... duration: ").append(item.getMetadata(Item.MetadataKey.DURATION));

        final RemoteSection section = (RemoteSection) getCurrentHomeScreen();
        if (section != null) {

            final HttpRequest request = new HttpRequest(section.url);

            // Sends type=set with the device id, content id, progress and duration; playlist_id is
            // added only when the item holds a non-empty value for it.
            request.addParam("type", "set");
            request.addParam("authentication_id", authConfig.provider.getDeviceId());
            request.addParam("content_id", item.getMetadata(Item.MetadataKey.UNIQUE_ID));
            request.addParam("timems", item.getMetadata(Item.MetadataKey.PROGRESS));
            request.addParam("durationms", item.getMetadata(Item.MetadataKey.DURATION));

            if (item.isInContainer(Item.MetadataKey.PLAYLIST_ID)) {
                if (!item.getMetadata(Item.MetadataKey.PLAYLIST_ID).equals("")) {
                    new StringBuilder("... playlist id: ").append(item.getMetadata(Item.MetadataKey.PLAYLIST_ID));
                    request.addParam("playlist_id", item.getMetadata(Item.MetadataKey.PLAYLIST_ID));
                }
            }

            // The result is only logged, and a failure is not retried.
            request.execute(new HttpResponse.RequestListener() {
                @Override
                public final void onFinished(HttpResponse response, boolean wasSuccessful) {
                    if (wasSuccessful) {
                        new StringBuilder("updateRemoteSmartMemory() - SUCCESS: ").append(response.body);
                    } else {
                        new StringBuilder("updateRemoteSmartMemory() - FAILED: ").append(response.error);
                    }
                }
            });
        }
    }
}
