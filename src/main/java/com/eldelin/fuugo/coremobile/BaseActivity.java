package com.eldelin.fuugo.coremobile;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.PixelFormat;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.Pair;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.eldelin.fuugo.auth.Authorizable;
import com.eldelin.fuugo.auth.AuthorizationCallback;
import com.eldelin.fuugo.auth.AuthorizationResult;
import com.eldelin.fuugo.model.items.Item;
import com.eldelin.fuugo.model.items.ItemContainer;
import com.eldelin.fuugo.homescreen.loader.HomeScreenLoader;
import com.eldelin.fuugo.model.sections.Page;
import com.eldelin.fuugo.content.model.pages.PageComponent;
import com.eldelin.fuugo.model.sections.Section;
import com.eldelin.fuugo.core.account.AuthManager;
import com.eldelin.fuugo.core.account.CsmRequest;
import com.eldelin.fuugo.core.account.LoginKey;
import com.eldelin.fuugo.core.account.MessageSource;
import com.eldelin.fuugo.core.account.ProductProvider;
import com.eldelin.fuugo.core.account.SimplePushMessage;
import com.eldelin.fuugo.core.account.Subscription;
import com.eldelin.fuugo.core.ui.FontSpan;
import com.eldelin.fuugo.core.ui.FontTextView;
import com.eldelin.fuugo.core.ui.dialogs.AlertDialogListener;
import com.eldelin.fuugo.core.ui.dialogs.ErrorDialog;
import com.eldelin.fuugo.core.ui.dialogs.InputDialog;
import com.eldelin.fuugo.core.ui.dialogs.InputDialog.InputOptions;
import com.eldelin.fuugo.core.ui.dialogs.SimpleDialog;
import com.eldelin.fuugo.core.ui.dialogs.SimpleDialog.SimpleOptions;
import com.eldelin.fuugo.core.ui.metric.CellStyleFactory;
import com.eldelin.fuugo.core.utils.DataAddress;
import com.eldelin.fuugo.core.utils.ErrorLocalizer;
import com.eldelin.fuugo.core.utils.GcmHelper;
import com.eldelin.fuugo.core.utils.PlayerConfig;
import com.eldelin.fuugo.core.utils.ShareText;
import com.eldelin.fuugo.coremobile.ui.channelselector.ChannelSelectorDialog;
import com.eldelin.fuugo.coremobile.ui.player.tv.ChannelJumpingBadgeFragment;
import com.eldelin.fuugo.coremobile.ui.host.ChannelSelectorHost;
import com.eldelin.fuugo.coremobile.ui.host.FragmentHelper;
import com.eldelin.fuugo.coremobile.ui.host.Messenger;
import com.eldelin.fuugo.player.model.Video;
import com.eldelin.fuugo.model.Resource;
import com.eldelin.fuugo.utils.CrashReporter;
import com.eldelin.fuugo.utils.Error;
import com.eldelin.fuugo.utils.PendingTask;
import com.eldelin.fuugo.utils.network.ConnectivityChecker;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.List;
import java.util.Vector;

/**
 * The base Activity shared by the mobile screens.
 */
public class BaseActivity extends ActionBarActivity implements FragmentHelper, Messenger, ChannelSelectorHost,
		ChannelJumpingBadgeFragment.ChannelJumper, DialogInterface.OnDismissListener {
	//
	// Constants.
	// 
	
	private final static String DIALOG_TAG = "com.eldelin.fuugo.core.tag.simple.dialog";
	private final static String FATAL_ERROR_DIALOG_TAG = "com.eldelin.fuugo.core.tag.fatal.error.dialog";
	private final static long DOUBLE_BACK_EXIT_MILLIS = 2000;

	//
	// Members.
	//
	
	// Generic UI elements.
	private ProgressDialog progressDialog = null;	// generic progress dialog
	private ProgressDialog progressMessage = null;	// progress of an update, until the screen is rebuilt

	// Convenience flags.
	static boolean screenOn = true;				// whether the screen is turned on/off
	boolean started = false;					// whether we are in the active life-cycle state
	Boolean networkConnected;					// cached network connectivity flag
	boolean showOptionsMenu = false;			// whether to show the options menu
	
	// Pending operations.
	Vector<PendingTask> pendingTasks = new Vector<PendingTask>();
	private long lastBackPressTime = 0;			// timestamp to check double-back press intervals

	// System monitor.
	private BroadcastReceiver systemMonitorReceiver;
	
	// Adobe Pass authorization.
	private BroadcastReceiver adobePassRequiredReceiver = null;
	BroadcastReceiver adobePassCheckReceiver = null;
	AuthorizationCallback pendingAuthCallback = null;
	
	
	//
	// Overrides.
	//
	
	@Override
	public void onCreate(final Bundle savedInstanceState) {		
		// required call
		super.onCreate(savedInstanceState);
		
		// make sure the application is set up
		setupIfNecessary();
				
		CrashReporter crashHandler = CrashReporter.getInstance();
		// catches exceptions from all instances of this class.
		crashHandler.activity = this;		
		// save the current handler before replacing the default.
		if ( crashHandler.enabled ) {
			if ( crashHandler.defaultHandler == null ) {
				crashHandler.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
			}
			Thread.setDefaultUncaughtExceptionHandler( crashHandler );
		}
		
		// initialize the system broadcast receiver
		initSystemMonitor();
		
		// show in full screen
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		// hide the action bar on phones
		if (!CellStyleFactory.isTablet(this)) {
			ActionBar mainBar = getSupportActionBar();
			if (mainBar != null) mainBar.hide();
		}
		
		// register for push notifications
		if (this.getResources().getBoolean(R.bool.cfg_push_notifications_enabled)) {
			GcmHelper notificationHelper = new GcmHelper();
			String senderId = getString(R.string.push_notification_sender_id);
			LoginKey loginKey = ((MobileApplication) getApplication()).authConfig.loginKey;
			notificationHelper.senderId = senderId;
			notificationHelper.context = this;
			notificationHelper.loginKey = loginKey;
			if (GcmHelper.checkPlayServices(this)) {
				notificationHelper.gcm = GoogleCloudMessaging.getInstance(this);
				// read the stored registration id, it is invalid after an app update
				Context applicationContext = getApplicationContext();
				SharedPreferences gcmPrefs = applicationContext.getSharedPreferences("gcm_prefs", Context.MODE_PRIVATE);
				String registrationId = gcmPrefs.getString("registration_id", "");
				if (registrationId.isEmpty()) {
					registrationId = "";
				} else if (gcmPrefs.getInt("appVersion", Integer.MIN_VALUE) != GcmHelper.getAppVersion(applicationContext)) {
					registrationId = "";
				}
				notificationHelper.registrationId = registrationId;
				if (notificationHelper.registrationId.isEmpty()) {
					notificationHelper.new RegisterTask().execute(new Void[]{null, null, null});
				}
			}
		}
		
		// set the connectivity flag
		networkConnected = null;
	}
	
	// Protect against race condition between Activities and CoreApplication.
	protected void setupIfNecessary() {
		MobileApplication app = (MobileApplication) getApplication();
		if (!app.canStartUpdate()) {
			// show a progress dialog while the application is set up
			doShowProgressDialog( R.string.loading, R.string.please_wait);
			app.initStreams();
		}
	}
	
	@Override
	public final boolean isAppReady() {
		return ((MobileApplication) getApplication()).canStartUpdate();
	}
	
	// Called whenever the core application has completed a major work item.
	protected void onReady() {
		// get rid of the wheel
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		// only notify while started
		if (started) {
			onStartupComplete();
			onResumeComplete();
		}
	}
	
	protected void onHomescreenFailed() {}
	
	protected void onVideoFrontendsStarted() {}
	
	protected void onVideoFrontendFailed(Error error) {}
	
	protected void onUserNotRegistered() {}
	
	protected void onAuthenticationFailed(Error error) {}
	
	protected void onUserAuthenticated() {
		if (!this.getResources().getBoolean( R.bool.cfg_geolocation_enabled)) {
			// no geo-location mode (standard)
			((MobileApplication) getApplication()).getLoadedSmartMemory();
		}
	}
	
	protected void onTrialCheckRequired() {}

	protected void onIdentifyRequestorFailed(Error error) {}
	
	// Called after critical updates have completed.
	@Deprecated
	protected void onStartupComplete() {
		// the update that showed a progress message has ended, with or without new data
		if (progressMessage != null) {
			progressMessage.dismiss();
			progressMessage = null;
		}
	}
	
	// Called after optional updates have completed.
	@Deprecated
	protected void onResumeComplete() {}
	
	// Called whenever network connectivity has been restored.
	protected void onConnectionRestored() {}
	
	// Called whenever network connectivity has been lost.
	protected void onConnectionLost() {
		// Notify the user, usually this is the only thing that can be done...
		showSimpleDialogRes( R.string.no_internet_connection);
	}
	
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
	    Window window = getWindow();
	    window.setFormat(PixelFormat.RGBA_8888);
	    window.addFlags(WindowManager.LayoutParams.FLAG_DITHER);
	}
	
	@Override
	public void onStart() {
		// set default state
		started = true;
		// required call
		super.onStart();
		
		((MobileApplication) getApplication()).notifyPluginsPaused();

		// configure the broadcast filters
		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_BATTERY_LOW);
		filter.addAction("com.eldelin.fuugo.core.error.failed.to.load.homescreen");
		// video frontend broadcasts
		filter.addAction("com.eldelin.fuugo.core.event.video.frontends.started");
		filter.addAction("com.eldelin.fuugo.core.error.video.frontend.failed.to.start");
		// register user broadcasts
		filter.addAction("com.eldelin.fuugo.core.event.setup.user.not.registered");
		filter.addAction("com.eldelin.fuugo.core.error.setup.user.authentication.failed");
		filter.addAction("com.eldelin.fuugo.core.event.setup.user.authenticated");
		filter.addAction("com.eldelin.fuugo.core.event.ready");
		// specific to trial subscriptions
		filter.addAction("com.eldelin.fuugo.core.event.trial.check.required");
		filter.addAction("com.eldelin.fuugo.core.event.interrupt.playback");
		// update required broadcast
		filter.addAction("com.eldelin.fuugo.core.event.update.required");
		// register Adobe Pass broadcasts if needed
		if (((MobileApplication) this.getApplication()).authConfig.authType == AuthManager.AuthType.ADOBE_PASS) {
			filter.addAction("com.eldelin.fuugo.adobepass.api.error.setup.failed.to.identify.requestor");
			filter.addAction("com.eldelin.fuugo.adobepass.api.event.startup.completed");
			filter.addAction("com.eldelin.fuugo.adobepass.api.event.select.mvpd");
			filter.addAction("com.eldelin.fuugo.adobepass.api.event.authn.completed");
		}
		// replace the initial registration so that all filters are registered at once
		this.unregisterReceiverSafely(systemMonitorReceiver);
		registerReceiver(systemMonitorReceiver, filter);
		
		// register Adobe Pass broadcasts if needed
		if (((MobileApplication) this.getApplication()).authConfig.authType == AuthManager.AuthType.ADOBE_PASS) {
			adobePassRequiredReceiver = new BroadcastReceiver() {
				public String toString() { return "AdobeAuthNRequiredReceiver@" + BaseActivity.this; }
				@Override
				public void onReceive(Context context, Intent intent) {
					SimpleOptions options = new SimpleOptions();
					options.header = getString( R.string.authorization_required_title);
					options.body = getString( R.string.authorization_required_msg);
					options.enableRejectButton = true;
					options.acceptButtonText = getString( R.string.settings_login);
					options.rejectButtonText = getString( R.string.button_cancel);
					options.size = 1;
					final SimpleDialog dialog = options.createDialog();
					dialog.setListener(new AlertDialogListener() {
						@Override public void onNegative() {
							dialog.dismiss();
						}
						@Override public void onPositive() {
							dialog.dismiss();
							// register for MVPD results
							unregisterReceiverSafely(adobePassCheckReceiver);
							adobePassCheckReceiver = new BroadcastReceiver() {
								public String toString() { return "AdobeAuthNCheckReceiver@" + BaseActivity.this; }
								@Override
								public void onReceive(Context context, Intent intent) {
									if (intent.getAction().equals("com.eldelin.fuugo.adobepass.api.action.navigate.to")
											&& intent.hasExtra("com.eldelin.fuugo.adobepass.api.extras.id.mvpd.login.url")) {
										intent.getStringExtra("com.eldelin.fuugo.adobepass.api.extras.id.mvpd.login.url");
										BaseActivity.this.getApplication();
									}
								}
							};
							registerReceiver(adobePassCheckReceiver, new IntentFilter("com.eldelin.fuugo.adobepass.api.action.navigate.to"));
							BaseActivity.this.getApplication();
						}
					});
					dialog.show(getSupportFragmentManager(), "com.eldelin.fuugo.core.tag.simple.dialog");
				}
			};
			registerReceiver(adobePassRequiredReceiver, new IntentFilter("com.eldelin.fuugo.adobepass.api.event.authn.required"));
		}
	}
	
	@Override
	public void onStop() {
		((MobileApplication) getApplication()).notifyPluginsStopped();
		// shutdown Adobe Pass receivers if needed
		if (((MobileApplication) this.getApplication()).authConfig.authType == AuthManager.AuthType.ADOBE_PASS) {
			this.unregisterReceiverSafely(adobePassRequiredReceiver);
			this.unregisterReceiverSafely(adobePassCheckReceiver);
		}
		// shutdown broadcast receiver
		this.unregisterReceiverSafely(systemMonitorReceiver);
		// required call
		super.onStop();
		// set default state
		started = false;
	}
	
	@Override
	public void onResume() {
		// required call
		super.onResume();
		
		((MobileApplication) getApplication()).notifyPluginsResumed();

		// check Google Play services
		if (this.getResources().getBoolean(R.bool.cfg_push_notifications_enabled)) {
			GcmHelper.checkPlayServices(this);
		}
		
        ((MobileApplication) getApplication()).showStopNotification = false;
	}	
	
	@Override
	public void onPause() { 
		// required call
		super.onPause();
		// clear any in-progress network operations
		this.clearPendingTasks();
        ((MobileApplication) getApplication()).showStopNotification = true;
	}
	
	protected final void clearPendingTasks() {
		if (pendingTasks.size() > 0) {
			for (PendingTask task : pendingTasks) {
				task.cancel();
			}
			pendingTasks.clear();
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	//
	// Protected implementation.
	//
	
	/**
	 * Creates and shows a basic dialog popup.
	 * @param message the message to be shown.
	 */
	public final void showErrorMessage(final String message) {
		if (started) {
			SimpleOptions options = new SimpleOptions();
			options.body = message;
			options.size = 1;
			SimpleDialog dialog = options.createDialog();
			dialog.show(getSupportFragmentManager(), DIALOG_TAG);
		}
	}	
	
	protected final void showSimpleDialogRes(final int resId) {
		if (started) {
			SimpleOptions options = new SimpleOptions();
			options.body = this.getResources().getString(resId);
			options.size = 1;
			SimpleDialog dialog = options.createDialog();
			dialog.show(getSupportFragmentManager(), DIALOG_TAG);
		}
	}
	
	protected final void showSimpleDialog(final String header, final String body) {
		if (started) {
			SimpleOptions options = new SimpleOptions();
			options.header = header;
			options.body = body;
			options.size = 1;
			SimpleDialog dialog = options.createDialog();
			dialog.show( getSupportFragmentManager(), DIALOG_TAG);
		}
	}
	
	@Override
	public final void showErrorDialog(final String title, final String text, final Vector<Error> errors) {
		if (started) {
			ErrorDialog.newErrorsDialog(title, text, errors).show( getSupportFragmentManager(), "com.eldelin.fuugo.core.tag.error.dialog");
		}
	}
	
	protected final void showErrorDialogWithError(final Error error) {
		if (started) {
			ErrorDialog.newErrorDialog(error).show( getSupportFragmentManager(), "com.eldelin.fuugo.core.tag.error.dialog");
		}
	}
	
	/**
	 * Called when the user selects the back-button on the main content activity.
	 */
	protected final void exitApp() {
		final int rule = this.getResources().getInteger( R.integer.cfg_exit_policy);
		
		if (rule == this.getResources().getInteger( R.integer.arg_quick)) {
			doShowProgressDialog(R.string.saving, R.string.please_wait);
			((MobileApplication) this.getApplication()).refreshStreams();
		} else if (rule == this.getResources().getInteger( R.integer.arg_dialog)) {
			SimpleOptions options = new SimpleOptions();
			options.header = getString(R.string.messages_exit);
			options.body = getString(R.string.messages_doyouwanttoexit);
			options.enableRejectButton = true;
			options.iconResId = R.drawable.icon_back;
			final SimpleDialog dialog = options.createDialog();
			dialog.setListener(new AlertDialogListener() {
				@Override public void onPositive() { 
					dialog.dismiss();
					doShowProgressDialog(R.string.saving, R.string.please_wait);
					((MobileApplication) BaseActivity.this.getApplication()).refreshStreams();
				}
				@Override public void onNegative() { }
			});
			dialog.show(getSupportFragmentManager(), "com.eldelin.fuugo.core.tag.exit");
		} else {
			// all other rules default to 'double_back'
			if (lastBackPressTime + DOUBLE_BACK_EXIT_MILLIS > System.currentTimeMillis()) {
				doShowProgressDialog(R.string.saving, R.string.please_wait);
				((MobileApplication) BaseActivity.this.getApplication()).refreshStreams();
			} else {
				showToastRes(R.string.double_back_to_exit);
			}
			lastBackPressTime = System.currentTimeMillis();
		}
	}
	
	protected final void showFatalError(Error error) {
		if (this.getSupportFragmentManager().findFragmentByTag(FATAL_ERROR_DIALOG_TAG) == null) {
			Error localized = ErrorLocalizer.localize(this, error);
			String body = String.format(getResources().getString(R.string.force_exit), localized.message);
			final Error forced = new Error(localized.title, body, localized.code, error.details);
			final ErrorDialog dialog = ErrorDialog.newErrorDialog(forced);
			dialog.setCancelable(false);
			dialog.listener = new AlertDialogListener() {
				@Override
				public void onPositive() {
					dialog.dismiss();
					BaseActivity.this.finish();
					((MobileApplication) BaseActivity.this.getApplication()).refreshStreams();
				}
				@Override public void onNegative() {}
			};
			dialog.show(getSupportFragmentManager(), FATAL_ERROR_DIALOG_TAG);
		}
	}
	
	/**
	 * Presents a dialog to interact with network settings.
	 */
	protected final void showNetworkErrorDialog() {
		if (started && this.getSupportFragmentManager().findFragmentByTag(DIALOG_TAG) == null) {
			SimpleOptions options = new SimpleOptions();
			options.header = getString(R.string.network_error);
			options.body = getString(R.string.no_internet_connection);
			options.enableRejectButton = true;
			options.acceptButtonText = getString(R.string.button_settings);
			options.rejectButtonText = getString(R.string.messages_exit);
			options.size = 1;
			final SimpleDialog dialog = options.createDialog();
			dialog.setCancelable(false);
			dialog.setListener(new AlertDialogListener() {
				@Override public void onPositive() { 
					dialog.dismiss();
					startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
				}
				@Override public void onNegative() { 
					BaseActivity.this.finish();
					((MobileApplication) BaseActivity.this.getApplication()).refreshStreams();
				}
			});
			dialog.show(getSupportFragmentManager(), DIALOG_TAG);
		}
	}
	
	/**
	 * Creates and shows a dialog with an "OK" button, which returns the user to the previous activity.
	 * @param resId String message resource identifier.
	 */
	protected final void showBackDialogRes(final int resId) {
		showBackDialog(this.getResources().getString(resId));
	}
	
	/**
	 * Creates and shows a dialog with an "OK" button, which returns the user to the previous activity.
	 * @param message the message to be shown.
	 */
	protected final void showBackDialog(final String message) {
		SimpleOptions options = new SimpleOptions();
		options.body = message;
		final SimpleDialog dialog = options.createDialog();
		dialog.setListener(new AlertDialogListener() {
			@Override public void onPositive() {
				dialog.dismiss();
				BaseActivity.this.onBackPressed();
			}
			@Override public void onNegative() {}
		});
		dialog.show(getSupportFragmentManager(), DIALOG_TAG);
	}
	
	/**
	 * Creates and shows a dialog which allows the user to launch an application market from their mobile device.
	 * @param title the dialog title.
	 * @param message the dialog message.
	 * @param market String name of the application package name to search for.
	 */
	private void showMarketDialog(final String title, final String message, final String market) {
		if (this.getSupportFragmentManager().findFragmentByTag(DIALOG_TAG) == null) {			
			SimpleOptions options = new SimpleOptions();
			options.header = title;
			options.body = message;
			options.enableRejectButton = true;
			options.acceptButtonText = getString(R.string.button_next);
			final SimpleDialog dialog = options.createDialog(); 
			dialog.setListener(new AlertDialogListener() {
				@Override public void onPositive() {
					dialog.dismiss();
					try {
						Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://details?id=" + market));
						startActivity(intent);
					} catch (Exception e) {}
				}
				@Override public void onNegative() {
					dialog.dismiss();
				}
			});
			dialog.show(getSupportFragmentManager(), DIALOG_TAG);
		}
	}
	
	/**
	 * Creates and shows the EPG mini dialog.
	 */
	@Override
	public void openEpg() {
		if (this.getSupportFragmentManager().findFragmentByTag("com.eldelin.fuugo.core.tag.epg.mini") == null) {
			ChannelSelectorDialog dialog = ChannelSelectorDialog.newInstance();
			dialog.show(this.getSupportFragmentManager(), "com.eldelin.fuugo.core.tag.epg.mini");
		}
	}
	
	@Deprecated
	protected void onAddressChanged(DataAddress address) {}
	
	private void showSubscriptionRequiredDialog(final DataAddress address, String subject, String formatted) {
		// check if this application supports in-app purchases
		if (this.getResources().getBoolean(R.bool.cfg_shop_enabled)) {
			String next = this.getResources().getString(R.string.button_next);
			String cancel = this.getResources().getString(R.string.button_cancel);
			SimpleOptions options = new SimpleOptions();
			options.header = subject;
			options.body = formatted;
			options.enableRejectButton = true;
			options.size = 1;
			options.acceptButtonText = next;
			options.rejectButtonText = cancel;
			final SimpleDialog dialog = options.createDialog();
			dialog.setListener(new AlertDialogListener() {
				@Override
				public void onPositive() {
					dialog.dismiss();
					openShop(address);
				}
				@Override
				public void onNegative() {
					dialog.dismiss();
				}
			});
			dialog.show(getSupportFragmentManager(), DIALOG_TAG);
		} else {
			// the app shop is not enabled, so we don't have many options...
			AuthManager.AuthType type = ((MobileApplication) getApplication()).authConfig.authType;
			if (type == AuthManager.AuthType.LOGINWALL || type == AuthManager.AuthType.PAYWALL) {
				// check the type of requirements needed to renew the subscription 
				String subscription = getString(R.string.cfg_subscription_renewal);
				if (subscription.equals(getString( R.string.arg_identified))) {
					// the user needs to be logged-in to renew the subscription
					String title = this.getResources().getString(R.string.invalid_subscription);
					String message = this.getResources().getString(R.string.how_to_subscribe_identified);
					String next = this.getResources().getString(R.string.button_next);
					String cancel = this.getResources().getString(R.string.button_cancel);
					SimpleOptions options = new SimpleOptions();
					options.header = title;
					options.body = message;
					options.enableRejectButton = true;
					options.acceptButtonText = next;
					options.rejectButtonText = cancel;
					final SimpleDialog dialog = options.createDialog();
					dialog.setListener(new AlertDialogListener() {
						@Override public void onPositive() {
							dialog.dismiss();
							Intent intent = new Intent(BaseActivity.this, SubscriptionRenewalActivity.class);
							intent.putExtra("com.eldelin.fuugo.core.extras.id.login.key",
									((MobileApplication) BaseActivity.this.getApplication()).authConfig.loginKey);
							BaseActivity.this.startActivityForResult(intent, 27);
						}
						@Override public void onNegative() {
							dialog.dismiss();
						}
					});
					dialog.show(getSupportFragmentManager(), DIALOG_TAG);
				} else {
					// the user doesn't need to be logged in to renew the subscription
					showAnonymousSubscriptionDialog();
				}
			} else if (type == AuthManager.AuthType.OCTOSHAPE_PAYWALL) {
				// re-open the streaming paywall
				openOctoPaywall(address);
			} else if (type == AuthManager.AuthType.ADOBE_PASS) {
				showAnonymousSubscriptionDialog();
			} else {
				showMessage("Error: Subscriptions not supported!");
			}
		}
	}
	
	private void unregisterReceiverSafely(BroadcastReceiver receiver) {
		if (receiver != null) {
			try {
				unregisterReceiver(receiver);
			} catch (IllegalArgumentException e) {
				// no-op
			}
		}
	}
	
	private void showAnonymousSubscriptionDialog() {
		String title = this.getResources().getString(R.string.invalid_subscription);
		String message = this.getResources().getString(R.string.how_to_subscribe_anonymous);
		SimpleOptions options = new SimpleOptions();
		options.header = title;
		options.body = message;
		SimpleDialog dialog = options.createDialog();
		dialog.show(getSupportFragmentManager(), DIALOG_TAG);
	}
	
	/**
	 * Presents a paywall dialog.
	 */
	protected final void showPaywallDialog(DataAddress address) {
		// check if we have a CSM subscription message
		Item item = findMediaItem(address);
		if (((MobileApplication) getApplication()).pushNotifier.hasMessageFor(item)) {
			// show remote content about this item time the trial period has ended
			SimplePushMessage message = ((MobileApplication) getApplication()).pushNotifier.createMessage(item);
			showSimpleDialog(message.title, message.body);
		} else {
			// show the default message about subscription requirements
			String title = this.getResources().getString(R.string.trial_period_has_ended);
			String message = this.getResources().getString(R.string.please_subscribe);
			SimpleOptions options = new SimpleOptions();
			options.header = title;
			options.body = message;
			SimpleDialog dialog = options.createDialog();
			dialog.show(getSupportFragmentManager(), DIALOG_TAG);
		}
	}
	
	protected final void showAgeLimitedDialog() {
		int header = R.string.content_age_limited;
		int body = R.string.content_age_reverify;
		this.showAgeVerificationDialog(header, body);
	}
	
	protected final void showAgeVerifyDialog() {
		int header = R.string.content_age_pin_title;
		int body = R.string.content_age_verify;
		this.showAgeVerificationDialog(header, body);
	}
	
	private void showAgeVerificationDialog(final int header, final int body) {
		String url = getString(R.string.age_verification_url);
		String bodyFormat = getString(body);
		String formatted = String.format(bodyFormat, url);		
		SimpleOptions options = new SimpleOptions();
		options.header = getString(header);
		options.body = formatted;
		options.size = 0;
		SimpleDialog dialog = options.createDialog();
		dialog.show(this.getSupportFragmentManager(), DIALOG_TAG);
	}
	
	@Override
	public final void showMessage(final String message) {
		if (started) {
			Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
	}
	
	@Override
	public void showToast(final String message) {
		showMessage(message);
	}
	
	@Override
	public final void showError(final String message) {
		showErrorMessage(message);
	}
	
	@Override
	public final void showErrors(final String title, final String text, final Vector<Error> errors) {
		showErrorDialog(title, text, errors);
	}
	
	/**
	 * Creates and shows a simple toast, centered on the screen.
	 * @param resId the String message resource identifier.
	 */
	protected final void showToastRes(final int resId) {
		if (started) {
			Toast toast = Toast.makeText(this, resId, Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
	}
	
	/**
	 * Creates and shows a simple progress dialog.
	 * @param titleId resource identifier for the popup title text.
	 * @param messageId resource identifier for the popup message text.
	 */
	protected final void doShowProgressDialog(final int titleId, final int messageId) {
		String titleString = this.getResources().getString(titleId);
		String messageString = this.getResources().getString(messageId);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			progressDialog = new ProgressDialog(BaseActivity.this, ProgressDialog.THEME_HOLO_DARK);
		} else {
			progressDialog = new ProgressDialog(BaseActivity.this);
		}
		progressDialog.setTitle(titleString);
		progressDialog.setMessage(messageString);
		progressDialog.setCancelable(false);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.show();
   	}
	
	/**
	 * Shows a progress dialog until the screen is next rebuilt (onStartupComplete).
	 * @param titleId resource identifier for the popup title text.
	 */
	protected final void showProgressMessage(final int titleId) {
		doShowProgressDialog(titleId, R.string.please_wait);
		progressMessage = progressDialog;
	}
	
	//
	// Options Menu.
	//
	
	/**
	 * Create and configure the options menu for this Activity.
	 * @param menu to be created.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate( R.menu.menu_homescreen, menu);
		configureOptionsMenu(menu);
		return showOptionsMenu;
	}
	
	/**
	 * Configures the options menu for this Activity.
	 * @param menu to be configured.
	 */
	protected void configureOptionsMenu(Menu menu) {
		// find the EPG item, so we can override behavior
		MenuItem epgItem = menu.findItem( R.id.action_program_guide);
		if (epgItem != null) {
			FontTextView epgView = (FontTextView) this.getLayoutInflater().inflate( R.layout.ab_actionview_text, null);
			epgView.setText(epgItem.getTitle());
			epgView.setClickable(true);
			epgView.setBackgroundResource(R.drawable.selector_button_action_bar);
			epgView.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					BaseActivity.this.openEpg();
				}
			});
			epgItem.setActionView(epgView);
		}
				
		// check if this application uses Chromecast
		if (!this.getResources().getBoolean(R.bool.cfg_chromecast_enabled)) {
			MenuItem miMediaRoute = menu.findItem(R.id.media_route_menu_item);
			if (miMediaRoute != null) miMediaRoute.setVisible(false);
		}
		
		// check if this application uses search
		if (!this.getResources().getBoolean(R.bool.cfg_search_enabled)) {
			MenuItem search = menu.findItem(R.id.action_search);
			if (search != null) search.setVisible(false);
		}
	}
	
	/**
	 * Handles action bar item clicks.
	 * @param item that was clicked.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// handle the options menu item (based on ID).
		boolean eventConsumed = false;
		int id = item.getItemId();
		if (id == R.id.action_settings) {
			this.openSettings();
			eventConsumed = true;
		} else if (id == R.id.action_program_guide) {
			this.openEpg();
			eventConsumed = true;
		} else if (id == R.id.action_search) {
			Intent intent = new Intent(this, SearchActivity.class);
			LoginKey key = ((MobileApplication) this.getApplication()).authConfig.loginKey;
			intent.putExtra("search-url", key.searchUrl);
			intent.putExtra("search-types", "clip, event");
			intent.putExtra("search-start", "0");
			startActivity(intent);
			eventConsumed = true;
        } else {
			// handle events we don't define
			eventConsumed = super.onOptionsItemSelected(item);
		}
		return eventConsumed;
	}
	
	//
	// Activities, Dialogs.
	//

	@Override
	public final void openSettings() {
		this.startActivityForResult(new Intent(this, ActivityRouter.getSettingsClass()), 26);
	}

	@Override
	public void onAppStateChanged() {}
	
	@Override
	public boolean isNativeAvailable() {
		return isAppReady();
	}
	
	@Override
	public void onTagSelected(String tag) {
		removeFragment(tag);
	}
	
	@Override
	public void onDialogCancelled(String tag) {
		removeFragment(tag);
	}
	
	@Override
	public void shareProgram() {
		shareText(getString(R.string.sharing_default_subject), ShareText.getShareText(this, getCurrentItem()));
	}
	
	/**
	 * Starts the video player activity, with CoreMobile specific Intent data.
	 * @param pc {@link PlayerConfig} for the {@link PlayerActivity}.
	 * @param address {@link DataAddress} of the {@link Item} to play.
	 */
	public final void openPlayer(final PlayerConfig pc, final DataAddress address) {
		Intent intent;
		int state = ((MobileApplication) getApplication()).state;
		if (state == 2 || MobileApplication.isTvMode(this)) {
			intent = new Intent(this, PlayerActivity2.class);
		} else if (state == 3) {
			intent = new Intent(this, PlayerActivity3.class);
			intent.putExtra("com.eldelin.fuugo.coremobile.is.home", false);
		} else {
			intent = new Intent(this, PlayerActivity.class);
		}
		intent.putExtra("com.eldelin.fuugo.core.extras.id.player.config", pc);
		intent.putExtra("com.eldelin.fuugo.core.extras.id.data.address", address);
		startActivityForResult(intent, 21);
	}
	
	/**
	 * Starts a movie detail activity.
	 * @param address {@link DataAddress} pointing to a Movie for details.
	 * @param title A title for the header view.
	 */
	public final void openMovie(DataAddress address, String title) {
		Intent intent = new Intent(this, MovieActivity.class);
		intent.putExtra("com.eldelin.fuugo.core.extras.id.data.address", address);
		intent.putExtra("com.eldelin.fuugo.core.extras.id.header.text", title);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		this.startActivityIfNeeded(intent, -1);
	}

	/**
	 * Starts an episode detail picker activity.
	 * @param address {@link DataAddress} pointing to an Episode for details.
	 * @param title A title for the header view.
	 */
	public final void openShow(DataAddress address, String title) {
		Intent intent = new Intent(this, EpisodicPickerActivity.class);
		intent.putExtra("com.eldelin.fuugo.core.extras.id.data.address", address);
		intent.putExtra("com.eldelin.fuugo.core.extras.id.header.text", title);
		this.startActivityIfNeeded(intent, -1);
	}
	
	/**
	 * Starts a content picker activity, which will present detail, selection, or application activity.
	 * @param address {@link DataAddress} pointing to a {@link Section} for details.
	 */
	protected final void openPlaylist(DataAddress address) {
		Intent intent = new Intent(this, ContentPickerActivity.class);
		intent.putExtra("com.eldelin.fuugo.core.extras.id.data.address", address);
		this.startActivityIfNeeded(intent, -1);
	}
	
	/** 
	 * Launches an Android application using Intents.
	 * @param item {@link Item} to launch.
	 */
	protected final void launchApplication(Item item) {
		String url = item.getMetadata(Item.MetadataKey.LINK);
		String[] urls = url.split("id=", 2);
		if (urls.length > 1) {
			PackageManager packageManager = getPackageManager();
			Intent intent = packageManager.getLaunchIntentForPackage(urls[1]);
			if (intent != null) {
				intent.setAction(Intent.ACTION_MAIN);
				intent.addCategory(Intent.CATEGORY_LAUNCHER);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				this.startActivity(intent);
			} else {
				try {
					Intent newIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + urls[1]));
					this.startActivity(newIntent);
				} catch (ActivityNotFoundException anfe) {
					Intent newIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					this.startActivity(newIntent);
				}
			}
		}
	}
	
	protected final void openExternalLink(Item item) {
		Intent intent = new Intent(this, SimpleWebViewActivity.class);
		String url = item.getMetadata(Item.MetadataKey.LINK);
		intent.putExtra("url", url);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		this.startActivity(intent);
	}
	
	@Override
	public final void openWebUrl(final String url) {
		Intent intent = new Intent(this, SimpleWebViewActivity.class);
		intent.putExtra("url", url);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		this.startActivity(intent);
	}
	
	/**
	 * Starts the authentication {@link AuthActivity}.
	 * @param resource {@link Resource} to authorize.
	 */
	protected final void openAuth(Resource resource) {
		Intent intent = new Intent(this, AuthActivity.class);
		intent.putExtra("com.eldelin.fuugo.core.authactivity.some_id", resource.getDescription());
		this.startActivityForResult(intent, 20);
	}
	
	protected final void openLogin() {
		Intent intent;
		if (((MobileApplication) getApplication()).hasSecondaryPlugins()) {
			intent = new Intent(this, LoginChooserActivity.class);
		} else {
			intent = new Intent(this, LoginActivity.class);
		}
		intent.putExtra("com.eldelin.fuugo.core.extras.id.login.key", ((MobileApplication) getApplication()).authConfig.loginKey);
		this.startActivityForResult(intent, 23);
	}
	
	private void openOctoPaywall(DataAddress address) {
		Item item = findMediaItem(address);
		if (item != null) {
			String url = item.getMetadata(Item.MetadataKey.OCTOSHAPE_PAYWALL_URL);
			if (!url.isEmpty()) {
				// format the login-key for authentication
				LoginKey loginKey = ((MobileApplication) getApplication()).authConfig.getLoginKey(this, url);
				((MobileApplication) getApplication()).authConfig.loginKey = loginKey;
				// start the login as an activity for result
				Intent  intent = new Intent(this, LoginActivity.class);
				intent.putExtra("com.eldelin.fuugo.core.extras.id.login.key", loginKey);
				intent.putExtra("com.eldelin.fuugo.core.extras.id.data.address.roundtrip", address);
				this.startActivityForResult(intent, 23);
			} else {
				showMessage("Error: invalid paywall url!");
			}
		}
	}
	
	/**
	 * Starts the shop activity.
	 * @param address {@link DataAddress} for results.
	 */
	protected final void openShop(DataAddress address) {
		Intent intent = new Intent(this, ShopActivity.class);
		intent.putExtra("com.eldelin.fuugo.core.extras.id.public.key",
				((MobileApplication) getApplication()).authConfig.isConfigured()
						? ((MobileApplication) getApplication()).authConfig.provider.getAuthenticationId() : "");
		Item item = findMediaItem(address);
		intent.putExtra("com.eldelin.fuugo.core.extras.id.product.data",
				((MobileApplication) getApplication()).authConfig.isConfigured()
						? ((MobileApplication) getApplication()).authConfig.provider.getProductsFor(item) : new Vector());
		intent.putExtra("com.eldelin.fuugo.core.extras.id.data.address.ref", address);
		this.startActivityForResult(intent, 24);
	}
	
	/**
	 * Starts a product detail activity.
	 * @param address {@link DataAddress} pointing to a Product for details.
	 */
	protected final void openProduct(DataAddress address) {
		Intent intent = new Intent(this, ProductActivity.class);
		intent.putExtra("com.eldelin.fuugo.core.extras.id.data.address", address);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		this.startActivityIfNeeded(intent, -1);
	}
	
	//
	// Dialog results.
	//

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		MobileApplication app = (MobileApplication) getApplication();
		
		if (requestCode == 20) {
			// handle the result code
			if (resultCode == RESULT_OK) {
				if (data.hasExtra("com.eldelin.fuugo.core.authactivity.some_id")) {
					String key = data.getExtras().getString("com.eldelin.fuugo.core.authactivity.some_id");
					app.findPluginById(key);
					onAuthSucceeded();
				}
			} else if (resultCode == RESULT_CANCELED) {
				onAuthCancelled();
			}
		} else if (requestCode == 21) {
			// we just came back from the player (or TV mode)
			if (resultCode == RESULT_OK) {
				onPlayerClosed();
			}
		} else if (requestCode == 22) {
			if (resultCode == RESULT_OK) {
				if (data.hasExtra("com.eldelin.fuugo.core.extras.id.data.address.roundtrip")) {
					DataAddress address = (DataAddress) data.getExtras().getParcelable("com.eldelin.fuugo.core.extras.id.data.address.roundtrip");
					Item item = findMediaItem(address);
					seekToItemPosition(item, 0);
				} else {
					onDefaultLoginResult();
				}
			} else {
				handleFailedResult(data);
			}
		} else if (requestCode == 23) {
			if (resultCode == RESULT_OK) {
				if (data.hasExtra("com.eldelin.fuugo.core.extras.id.data.address.roundtrip")) {
					DataAddress address = (DataAddress) data.getExtras().getParcelable("com.eldelin.fuugo.core.extras.id.data.address.roundtrip");
					Item item = findMediaItem(address);
					seekToItemPosition(item, 0);
				} else {
					onLoginSucceeded();
				}
			} else if (data != null && data.hasExtra("com.eldelin.fuugo.core.LoginActivity.error.login")) {
				final Error error = (Error) data.getExtras().getParcelable("com.eldelin.fuugo.core.LoginActivity.error.login");
				new Handler().post(new Runnable() {
					@Override
					public void run() {
						showErrorDialogWithError(error);
					}
				});
				onLoginCancelled();
			} else {
				onLoginCancelled();
			}
		} else if (requestCode == 24) {
			if (resultCode == RESULT_OK) {
				if (data.hasExtra("com.eldelin.fuugo.core.extras.id.data.address.ref")) {
					DataAddress address = (DataAddress) data.getExtras().getParcelable("com.eldelin.fuugo.core.extras.id.data.address.ref");
					Item item = findMediaItem(address);
					seekToItemPosition(item, 0);
				}
			}
		} else if (requestCode == 26) {
			if (resultCode == RESULT_OK) {
				// the preferences changed, so just  force reload the default content
				refreshAfterSettings();
			}
		} else if (requestCode == 290 && resultCode == RESULT_CANCELED) {
			getApplication();
		}
	}
	
	// Called after AuthActivity has succeeded.
	protected void onAuthSucceeded() { }
	
	// Called after AuthActivity has been cancelled.
	protected void onAuthCancelled() { }
	
	// Called after PlayerActivity has closed.
	protected void onPlayerClosed() { }
	
	// Applies the initial homescreen.
	protected void onDefaultLoginResult() {
		((MobileApplication) this.getApplication()).applyInitialHomescreen();
	}
	
	protected void onLoginSucceeded() { }
	
	protected void onLoginCancelled() { }
	
	protected void handleFailedResult(final Intent data) {
		if (data != null) {
			// login failed, so we have no choice but to quit
			if (data.hasExtra("com.eldelin.fuugo.core.LoginActivity.error.login")) {
				final Error error = (Error) data.getExtras().getParcelable("com.eldelin.fuugo.core.LoginActivity.error.login");
				new Handler().post(new Runnable() {
					@Override
					public void run() {
						showFatalError(error);
					}
				});
			} else {
				new Handler().post(new Runnable() {
					@Override
					public void run() {
						BaseActivity.this.finish();
						((MobileApplication) BaseActivity.this.getApplication()).refreshStreams();
					}
				});
			}
		}
	}
	
	protected void onMvpdSelected() {}
	
	protected void seekToItemPosition(Item item, long pos) { 
		// child classes should override this
	}
	
	/**
	 * Called after preferences have changed.
	 * Forces reload of the top-level content using default content sources.
	 */
	protected final void refreshAfterSettings() {
		((MobileApplication) this.getApplication()).playContent(this, null);
	}
	
	@Override
	public void removeFragment(String key) {
		Fragment frag = this.getSupportFragmentManager().findFragmentByTag(key);
		if (frag != null) {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.hide( frag);
			ft.remove( frag);
			ft.commit();
		}
	}
	
	// Finds a Page by ID using DataAddress.
	@Deprecated
	protected final Page findSectionItem(DataAddress address) {
		// default result
		Page result = null;
		// attempt to find the existing ID
		int findId = address.page;
		try {
			for (Page item : ((MobileApplication) getApplication()).getHomeScreenItems()) {
				if (item.getId() == findId) {
					result = item;
					break;
				}
			}
		} catch (HomeScreenLoader.LoaderException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	// Finds a Section by ID using DataAddress.
	@Deprecated
	protected final Section findSection(DataAddress address) {
		int findId = address.section;
		int findPageId = address.page;
		try {
			for (Page page : ((MobileApplication) getApplication()).getHomeScreenItems()) {
				if (page.getId() == findPageId) {
					for (PageComponent item : page.sections) {
						if (item.getId() == findId) {
							return (Section) item;
						}
					}
				}
			}
			return null;
		} catch (HomeScreenLoader.LoaderException e) {
			e.printStackTrace();
		}
		return null;
	}

	// Finds a MediaItem by ID using DataAddress.
	@Deprecated
	protected final Item findMediaItem(DataAddress address) {
		Item result = null;
		Section section = findSection(address);
		if (section == null) {
			return null;
		}
		boolean isEpisode = (address.index != 0);
		if (!isEpisode) {
			int findId = address.content;
			result = section.findItem(findId);
		} else {
			// read the episode ID
			int findId = address.content;
			Item container = section.findItem(findId);
			if (container instanceof ItemContainer) {
				int episodeId = address.getSelectedOrContent();
				for (Item item : ((ItemContainer) container).getItems()) {
					if (item.getId() == episodeId) {
						return item;
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * Attempts to find a MediaItem from the internal content store.
	 * @param id of the MediaItem to locate.
	 * @return a MediaItem or null if no such MediaItem could be found.
	 */
	@Override
	public final Item findItemById(final int id) {
		return ((MobileApplication) this.getApplication()).findContentById(id);
	}
	
	@Deprecated
	protected void validateIntentAddress() {
		DataAddress address = getDataAddress();
		if (address == null) {
			throw new IllegalArgumentException("Missing mandatory Intent parameter. You must specify where to find content using DataAddress");
		}
	}

	@Deprecated
	protected final DataAddress getDataAddress() {
		Bundle extras = getIntent().getExtras();
		extras.setClassLoader(DataAddress.class.getClassLoader());
		return (DataAddress) extras.getParcelable("com.eldelin.fuugo.core.extras.id.data.address");
	}
	
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	protected final void hideNavigationBar() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
			boolean enabled = sharedPref.getBoolean("auto_hide_navigation_bar", false);
			if (enabled) {
				getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
			}
		}
	}

	// Handles saving simple preferences to the activity's key-value store.
	protected final void savePreference(String key, String value) {
		SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();	
		editor.putString(key, value);
		editor.commit();
	}
	
	//
	// Synchronization callbacks.
	//
	
	@Override
	public void onDataRefreshed() { }

	//
	// In-app sharing.
	//
	
	protected final void shareText(String subject, String bodyText) {
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		sendIntent.putExtra(Intent.EXTRA_TEXT, bodyText);
		String info = this.getResources().getString(R.string.share_via);
		Intent chooser = Intent.createChooser(sendIntent, info);
		startActivity(chooser);
	}
	
	/**
	 * Check for an installed version of the Twitter application for sharing an item.
	 * @param subject of the item to share.
	 * @param message to encode on share.
	 */
	protected final void shareTwitter(String subject, String message) {
		String packageName = "com.twitter";
		String marketPackage = "com.twitter.android";
		String marketNameString = "Twitter";
		shareViaPackage(subject, message, packageName, marketPackage, marketNameString);
	}
	
	/**
	 * Check for an installed version of the Facebook application for sharing an item.
	 * @param subject of the item to share.
	 * @param message to encode on share.
	 */
	protected final void shareFacebook(String subject, String message) {
		String packageName = "com.facebook";
		String marketPackage = "com.facebook.katana";
		String marketNameString = "Facebook";
		shareViaPackage(subject, message, packageName, marketPackage, marketNameString);
	}
	
	private void shareViaPackage(String subject, String message, String packageName, String marketPackage,
			String marketNameString) {
		// Create an Intent to find suitable activities that can share the content.
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		sendIntent.putExtra(Intent.EXTRA_TEXT, message);
		final PackageManager pm = getPackageManager();
		List<ResolveInfo> matches = pm.queryIntentActivities(sendIntent, 0);
		// Loop through available activities and look for the correct one.
		boolean success = false;
		for (final ResolveInfo info : matches) {
			if (info.activityInfo.name.contains(packageName)) {
				// Launch the activity using supplied share intent.
				final ActivityInfo activity = info.activityInfo;
				final ComponentName componentName = new ComponentName(activity.applicationInfo.packageName, activity.name);
				sendIntent.addCategory(Intent.CATEGORY_LAUNCHER);
				sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				sendIntent.setComponent(componentName);
				startActivity(sendIntent);
				success = true;
				break;
			}
		}
		if (!success) {
			String bodyString = String.format(this.getResources().getString(R.string.verify_installation), marketNameString);
			String cancelString = this.getResources().getString(R.string.missing_package);
			showMarketDialog(cancelString, bodyString, marketPackage);
		}
	}

	/**
	 * Sets the Action Bar title with full support for application fonts.
	 * @param title the {@link String} title for the {@link ActionBar}
	 */
	protected final void setActionBarTitle(final String title) {
		ActionBar actionBar = this.getSupportActionBar();
		String fontName = getString(R.string.font_primary);
		if (!fontName.isEmpty()) {
			SpannableString titleText = new SpannableString(title);
			titleText.setSpan(new FontSpan(this, fontName), 0, titleText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			actionBar.setTitle(titleText);		
		} else {
			actionBar.setTitle(title);
		}
	}
	
	protected final void openTwitterUser(final long twitterUserId) {
		Intent intent;
		try {
			getPackageManager().getPackageInfo("com.twitter.android", 0);
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse("twitter://user?user_id=" + twitterUserId));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		} catch (Exception e) {
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/intent/user?user_id=" + twitterUserId));
		}
		startActivity(intent);
	}
		
	@Override
	public final Resource getResource(final String id) {
		return ((MobileApplication) this.getApplication()).findPluginById(id);
	}
	
	@Override
	public final Vector<Page> getSections() {
		Vector<Page> result;
		try {
			result = ((MobileApplication) this.getApplication()).getHomeScreenItems();
		} catch (HomeScreenLoader.LoaderException e) {
			e.printStackTrace();
			result = new Vector<Page>();
		}
		return result;
	}
	
	public Item getCurrentItem() { return null; }
	
	//
	// Channel selector and EPG dialogs: the channels are those of the section at the data address.
	//
	
	@Override
	public Section getSection() {
		DataAddress address = getIntent().getParcelableExtra("com.eldelin.fuugo.core.extras.id.data.address");
		return address != null ? findSection(address) : null;
	}
	
	@Override
	public String getAddress() {
		return getDataAddress().toString();
	}
	
	@Override
	public Item getFocusItem() {
		return getCurrentItem();
	}
	
	@Override
	public void notifyDataLoaded() {}
	
	@Override
	public void onDismiss(DialogInterface dialog) {}
	
	// Plays the channel with this logical number from the section, like a selection at that address;
	// the badge that took the number goes (from the dialog that shows it), so the next digit starts anew.
	@Override
	public void jumpToChannel(int number) {
		Section section = getSection();
		if (section != null) {
			DataAddress address = getDataAddress();
			for (Item item : section.getItems()) {
				if (String.valueOf(number).equals(item.getMetadata(Item.MetadataKey.LOGICAL_NUMBER))) {
					onAddressChanged(DataAddress.forContentItem(address.page, address.section, item.getId()));
				}
			}
		}
		List<Fragment> dialogs = getSupportFragmentManager().getFragments();
		for (int i = 0; dialogs != null && i < dialogs.size(); i++) {
			Fragment badge = dialogs.get(i) != null && dialogs.get(i).isAdded() ? dialogs.get(i).getChildFragmentManager()
					.findFragmentByTag("com.eldelin.fuugo.core.tag.channel.jumping.badge") : null;
			if (badge != null) {
				badge.getFragmentManager().beginTransaction().remove(badge).commit();
			}
		}
	}
	
	//
	// Refactored methods for standard authorization.
	//

	/**
	 * Methods to check if a User has permission to perform an action against a resource.
	 * @param item {@link Item} to validate against.
	 * @param callback {@link AuthorizationCallback} to respond to authorizations events.
	 */
	public final void authorize(Item item, AuthorizationCallback callback) {
		if (item == null) {
			callback.onResult(AuthorizationResult.ERROR);
			return;
		}
		// get the authorization type for quick-reference
		AuthManager.AuthType type = ((MobileApplication) this.getApplication()).authConfig.authType;
		if (!item.isProtected()) {
			if (type == AuthManager.AuthType.ADOBE_PASS) {
				callback.onResult( AuthorizationResult.FREE);
			} else {
				MobileApplication application = (MobileApplication) this.getApplication();
				application.authorizer.authorize( item, callback);
			}
		} else if (type == AuthManager.AuthType.PAYWALL) {
			authorizeAgainstPayWall(item, callback);
		} else if (type == AuthManager.AuthType.LOGINWALL) {
			authorizeAgainstLoginWall(item, callback);
		} else if (type == AuthManager.AuthType.OCTOSHAPE_PAYWALL) {
			authorizeAgainstOctoshapePayWall(item, callback);
		} else if (type == AuthManager.AuthType.ADOBE_PASS) {
			pendingAuthCallback = callback;
			getApplication();
		} else {
			MobileApplication application = (MobileApplication) this.getApplication();
			application.authorizer.authorize(item, callback);
		}
	}
	
	public void onAuthorizationResult(int itemId, AuthorizationResult result) {}
	
	private void authorizeAgainstPayWall(final Item item, final AuthorizationCallback callback) {
		MobileApplication application = (MobileApplication) this.getApplication();
		if (!application.authConfig.provider.isLoggedIn()) {
			// look for a logged-in user
			openLogin();
		} else {
			if (application.authConfig.provider.isReady()) {
				String url = CsmRequest.buildAuthUrl(application.authConfig, application.getCredentials());
				final CsmRequest request = new CsmRequest();
				pendingTasks.add(request);
				request.execute(application, application.authConfig, url, new CsmRequest.AccountCreationCallback() {
					@Override
					public void onSuccess() {
						BaseActivity.this.pendingTasks.remove(request);
						MobileApplication application = (MobileApplication) BaseActivity.this.getApplication();
						application.authorizer.authorize(item, callback);
					}
					@Override
					public void onError(Error error) {
						BaseActivity.this.pendingTasks.remove(request);
						callback.onResult(AuthorizationResult.ERROR);
					}
				});
			} else {
				callback.onResult(AuthorizationResult.ERROR);
			}
		}
	}
	
	/**
	 * Checks authorization against a login-wall.
	 * @param item {@link Item} to validate against.
	 */
	private void authorizeAgainstLoginWall(Item item, AuthorizationCallback callback) {
		MobileApplication application = (MobileApplication) this.getApplication();
		application.authorizer.authorize(item, callback);
	}
	
	private void authorizeAgainstOctoshapePayWall(final Item item, final AuthorizationCallback callback) {
		MobileApplication application = (MobileApplication) this.getApplication();
		if (!application.authConfig.provider.isLoggedIn()) {
			DataAddress address = createAddressForIndex(item.getId());
			openOctoPaywall(address);
		} else {
			if (application.authConfig.provider.isReady()) {
				application.authorizer.authorize(item, callback);
			} else {	
				// check for local login
				String url = item.getMetadata(Item.MetadataKey.OCTOSHAPE_PAYWALL_URL);
				if (!url.isEmpty()) {
					LoginKey loginKey = ((MobileApplication) getApplication()).authConfig.getLoginKey(application, url);
					application.authConfig.loginKey = loginKey;
					// launch the login handler
					application = (MobileApplication) this.getApplication();
					CsmRequest.AccountCreationCallback requestCallback = new CsmRequest.AccountCreationCallback() {
						@Override
						public void onSuccess() {
							MobileApplication application = (MobileApplication) BaseActivity.this.getApplication();
							application.authorizer.authorize(item, callback);
						}
						@Override
						public void onError(Error error) {
							BaseActivity.this.openLogin();
						}
					};
					String loginUrl = CsmRequest.buildLoginUrl(application.authConfig, loginKey, application.getCredentials());
					new CsmRequest().execute(application, application.authConfig, loginUrl, requestCallback);
				} else {
					showMessage("Error: invalid paywall url!");
				}
			}
		}
	}
	
	protected DataAddress createAddressForIndex(int id) {
		return null;
	}
	
	/**
	 * Responds to authorization events, including the results of in-app purchases.
	 * @param result The resulting {@link AuthorizationResult} value.
	 * @param address The original {@link DataAddress} of the item to authorize.
	 * @param userdata Any associated userdata, e.g. seek position.
	 */
	public final void onPostAuthorization(AuthorizationResult result, final DataAddress address, final long userdata) {
		if (!this.started) {
			return;
		}
		if (result == AuthorizationResult.SUBSCRIPTION_REQUIRED) {
			Item item = findMediaItem(address);
			AuthManager.AuthType type = ((MobileApplication) this.getApplication()).authConfig.authType;
			if (type != AuthManager.AuthType.ADOBE_PASS) {
				// check if we have a CSM subscription message
				MessageSource notifier = ((MobileApplication) this.getApplication()).pushNotifier;
				if (notifier.hasMessageFor(item)) {
					// show remote content about why the subscription is invalid
					SimplePushMessage message = notifier.createMessage(item);
					showSubscriptionRequiredDialog(address, message.title, message.body);
				} else {
					// show the default message about why the subscription is invalid
					String header = this.getResources().getString(R.string.invalid_subscription);
					String body = this.getResources().getString(R.string.how_to_subscribe_identified);
					showSubscriptionRequiredDialog(address, header, body);
				}
			}
		} else if (result == AuthorizationResult.INVALID_USER) {
			// re-authenticate the user
			String url = CsmRequest.buildReauthUrl(
					((MobileApplication) getApplication()).authConfig, 
					((MobileApplication) getApplication()).getCredentials());
			final CsmRequest request = new CsmRequest();
			this.pendingTasks.add(request);
			request.execute(this, ((MobileApplication) this.getApplication()).authConfig,
					url, new CsmRequest.AccountCreationCallback() {
				@Override public void onSuccess() {
					BaseActivity.this.pendingTasks.remove(request);
					BaseActivity.this.onAddressChanged(address);
				}
				@Override public void onError(Error error) {
					BaseActivity.this.pendingTasks.remove(request);
					BaseActivity.this.showErrorDialogWithError(error);
				}
			});
		} else if (result == AuthorizationResult.TRIAL_PERIOD_HAS_EXPIRED) {
			showPaywallDialog(address);
		} else if (result == AuthorizationResult.AGE_VERIFICATION_REQUIRED) {
			final Item item = findMediaItem(address);
			InputOptions options = new InputOptions();
			options.header = getString(R.string.content_age_pin_title);
			options.body = getString(R.string.content_age_pin_message);
			options.enableRejectButton = true;
			options.size = 0;
			options.isPassword = true;
			final InputDialog inputDialog = InputDialog.newInputDialog(options);
			inputDialog.setListener(new AlertDialogListener() {
				@Override public void onPositive() {
					inputDialog.dismiss();
					String pin = inputDialog.getInputText();
					boolean success = ((MobileApplication) BaseActivity.this.getApplication()).sessionHandler.verifyPin(item, pin, (int) userdata);
					if (success) {
						seekToItemPosition( item, userdata);
					} else {
						showToastRes( R.string.content_age_pin_invalid);
					}
				}
				@Override public void onNegative() {
					inputDialog.dismiss();
				}
			});
			inputDialog.setCancelable(false);
			inputDialog.show(this.getSupportFragmentManager(), "com.eldelin.fuugo.core.tag.input.dialog");
		} else if (result == AuthorizationResult.AGE_VERIFICATION_BLOCKED) {
			SimpleOptions options = new SimpleOptions();
			options.header = getString(R.string.content_age_pin_invalid_limit);
			options.body = getString(R.string.content_age_pin_invalid_cooling_period);
			options.enableRejectButton = false;
			options.size = 0;
			SimpleDialog dialog = options.createDialog();
			dialog.show(this.getSupportFragmentManager(), DIALOG_TAG);
		} else if (result == AuthorizationResult.AGE_VERIFICATION_RESTRICTED) {
			showAgeLimitedDialog();
		} else if (result == AuthorizationResult.AGE_VERIFICATION_UNKNOWN_AGE) {
			showAgeVerifyDialog();
		} else if (result == AuthorizationResult.GEO_BLOCKED) {
			MessageSource notifier = ((MobileApplication) this.getApplication()).pushNotifier;
			if (notifier.hasMessage()) {
				SimplePushMessage message = notifier.getCurrentMessage();
				showSimpleDialog(message.title, message.body);
			} else if (notifier.hasMessageFor(findMediaItem(address))) {
				SimplePushMessage message = notifier.createMessage(findMediaItem(address));
				showSimpleDialog(message.title, message.body);
			}
		} else if (result == AuthorizationResult.APP_UPDATE_REQUIRED) {
			MessageSource notifier = ((MobileApplication) this.getApplication()).pushNotifier;
			SimplePushMessage message = notifier.getNextMessage();
			if (message == null) {
				message = notifier.getCurrentMessage();
			}
			if (message != null) {
				showMarketDialog(message.title, message.body, ((MobileApplication) this.getApplication()).getPackageName());
			}
		}
	}
	
	//
	// Google Analytics reporting.
	//

	/**
	 * Reports that this Activity has started for Google Analytics.
	 */
	protected final void startAnalyticsReporting() {
		boolean isEnabled = ((MobileApplication) this.getApplication()).googleTrackerEnabled;
		if (isEnabled) {
			GoogleAnalytics.getInstance(this).reportActivityStart(this);
		}
	}
	
	/**
	 * Reports that this Activity has stopped for Google Analytics.
	 */
	protected final void stopAnalyticsReporting() {
		boolean isEnabled = ((MobileApplication) this.getApplication()).googleTrackerEnabled;
		if (isEnabled) {
			GoogleAnalytics.getInstance(this).reportActivityStop(this);
		}
	}

	/**
	 * Reports that the Video Player has started. 
	 */
	protected final void trackVideoPlay(Video video) {
		boolean isEnabled = ((MobileApplication) this.getApplication()).googleTrackerEnabled;
		if (isEnabled && video != null) {
			Item item = ((MobileApplication) this.getApplication()).findContentById(video.getId());
			if (item != null) {
				StringBuffer buf = new StringBuffer();
				buf.append(item.getMetadata(Item.MetadataKey.TEXTUAL_ID));
				buf.append("?url=");
				buf.append(video.getSource().url);
				ProductProvider provider = ((MobileApplication) this.getApplication()).authConfig.provider;
				if (provider != null && item.isProtected()) {
					Subscription subscription = provider.getProduct(item.getMetadata(Item.MetadataKey.SUBSCRIPTION_ID_TABLE));
					buf.append("&subscription_id=");
					buf.append(subscription.id);
				}
				Tracker tracker = ((MobileApplication) this.getApplication()).getAppTracker();
				tracker.send(new HitBuilders.EventBuilder()
						.setCategory(getString(R.string.app_tracker_category_videos))
						.setAction(getString(R.string.app_tracker_action_play))
						.setLabel(buf.toString()) 
						.build());
				tracker.send(new HitBuilders.EventBuilder()
						.setCategory(getString(R.string.app_tracker_category_videos_android))
						.setAction(getString(R.string.app_tracker_action_play))
						.setLabel(buf.toString()) 
						.build());
			}
		}
	}
	
	/**
	 * Reports that an Octoshape error has occured.
	 * @param video {@link Video} attempting to play.
	 * @param err Octoshape error code.
	 * @param msg error message.
	 */
	protected final void trackOctoshapeError(Video video, int err, String msg) {
		boolean isEnabled = ((MobileApplication) this.getApplication()).googleTrackerEnabled;
		
		if (isEnabled && video != null) {
			if (err > 0) {
				Tracker tracker = ((MobileApplication) this.getApplication()).getAppTracker();
				tracker.send(new HitBuilders.EventBuilder()
					.setCategory(getString(R.string.app_tracker_category_octoshape_error))
					.setAction(String.valueOf(err))
					.setLabel(msg)	// this will let us filter by source
					.build());
			}
		}
	}
	
	//
	// Event listeners.
	//
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// consume the hardware menu key
		return keyCode == KeyEvent.KEYCODE_MENU? true : super.onKeyDown(keyCode, event);
	}
	
	//
	// System monitor.
	// 
	
	//
	// Registers the system monitor receiver to listen for broadcast messages.
	// 
	private void initSystemMonitor() {
		// initialize the broadcast receiver
		systemMonitorReceiver = new BroadcastReceiver() {
			public String toString() { return "SystemMonitor@" + BaseActivity.this; }
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (action.equals(Intent.ACTION_SCREEN_OFF)) {
					screenOn = false;
					if (started) {
					}
				} else if (action.equals(Intent.ACTION_SCREEN_ON)) {
					screenOn = true;
					if (started) {
					}
				} else if (action.equals(Intent.ACTION_BATTERY_LOW)) {
					// ignored
				} else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
					if (BaseActivity.this.networkConnected == null || 
							ConnectivityChecker.isConnected(BaseActivity.this) != networkConnected) {
						if (ConnectivityChecker.isConnected(BaseActivity.this)) {
							BaseActivity.this.networkConnected = true;
							BaseActivity.this.onConnectionRestored();
						} else {
							BaseActivity.this.networkConnected = false;
							BaseActivity.this.onConnectionLost();
						}
					}
				} else if (action.equals("com.eldelin.fuugo.core.event.ready")) {
					BaseActivity.this.onReady();
				} else if (action.equals("com.eldelin.fuugo.core.event.video.frontends.started")) {
					BaseActivity.this.onVideoFrontendsStarted();
				} else if (action.equals("com.eldelin.fuugo.core.error.video.frontend.failed.to.start")) {
					Error error = (Error) intent.getExtras().getParcelable("com.eldelin.fuugo.extras.id.startup.error");
					BaseActivity.this.onVideoFrontendFailed(error);
				} else if (action.equals("com.eldelin.fuugo.core.error.failed.to.load.homescreen")) {
					intent.getExtras().getParcelable("com.eldelin.fuugo.extras.id.startup.error");
					BaseActivity.this.onHomescreenFailed();					
				} else if (action.equals("com.eldelin.fuugo.core.event.setup.user.not.registered")) {
					BaseActivity.this.onUserNotRegistered();
				} else if (action.equals("com.eldelin.fuugo.core.error.setup.user.authentication.failed")) {
					Error error = (Error) intent.getExtras().getParcelable("com.eldelin.fuugo.extras.id.startup.error");
					BaseActivity.this.onAuthenticationFailed(error);
				} else if (action.equals("com.eldelin.fuugo.core.event.setup.user.authenticated")) {
					BaseActivity.this.onUserAuthenticated();
				} else if (action.equals("com.eldelin.fuugo.core.event.trial.check.required")) {
					BaseActivity.this.onTrialCheckRequired();
				} else if (action.equals("com.eldelin.fuugo.adobepass.api.error.setup.failed.to.identify.requestor")) {
					Error error = (Error) intent.getExtras().getParcelable("com.eldelin.fuugo.extras.id.startup.error");
					BaseActivity.this.onIdentifyRequestorFailed(error);
				} else if (action.equals("com.eldelin.fuugo.adobepass.api.event.startup.completed")) {
					BaseActivity.this.onDefaultLoginResult();
				} else if (action.equals("com.eldelin.fuugo.adobepass.api.event.select.mvpd")) {
					intent.getBundleExtra("com.eldelin.fuugo.adobepass.api.extras.id.mvpds");
					BaseActivity.this.onMvpdSelected();
					BaseActivity.this.getApplication();
				} else if (action.equals("com.eldelin.fuugo.adobepass.api.event.authn.completed")) {
					MobileApplication app = (MobileApplication) BaseActivity.this.getApplication();
					if (!app.adobePassProvider.isLoggedIn()) {
						return;
					}
					Item item = BaseActivity.this.getCurrentItem();
					if (item != null) {
						String rid = item.getMetadata(Item.MetadataKey.ADOBE_PASS_RESOURCE_ID);
						// the last stored credential names the MVPD
						String mvpd = "";
						for (Pair credential : app.getCredentials()) {
							mvpd = (String) credential.second;
						}
						Authorizable adobeAuthorizable = new Authorizable(rid, mvpd);
						app.authorizer.authorize( adobeAuthorizable, BaseActivity.this.pendingAuthCallback);
					}
				} else if (action.equals("com.eldelin.fuugo.core.event.interrupt.playback")) {
					int itemId = intent.getIntExtra("com.eldelin.fuugo.core.video.id", -1);
					AuthorizationResult authResult = (AuthorizationResult) intent.getSerializableExtra("com.eldelin.fuugo.core.video.status");
					BaseActivity.this.onAuthorizationResult(itemId, authResult);
				} else if (action.equals("com.eldelin.fuugo.core.event.update.required")) {
					if (started) {
						Error forced = new Error(getString(R.string.dialog_update_required_title), 
								getString(R.string.dialog_update_required_body));
						String positive = getString(R.string.dialog_update_required_positive_button_label);
						String negative = getString(R.string.dialog_update_required_negative_button_label);
						final ErrorDialog dialog = ErrorDialog.newErrorDialogWithButtons(forced, positive, negative);
						dialog.setCancelable(false);
						dialog.listener = new AlertDialogListener() {
							@Override public void onPositive() {
								try {
									String packageName = ((MobileApplication) BaseActivity.this.getApplication()).getPackageName();
									Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://details?id=" + packageName));
									startActivity(intent);
								} catch (Exception e) {}
								// the dialog is gone once closed, so the screen ends as on Cancel; the next start checks again
								BaseActivity.this.finish();
							}
							@Override public void onNegative() {
								BaseActivity.this.finish();
							}
						};
						dialog.show( getSupportFragmentManager(), "com.eldelin.fuugo.core.tag.error.dialog");
					}
				}
			}
		};
		
		// initial filters
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.eldelin.fuugo.core.error.failed.to.load.homescreen");
		this.registerReceiver(systemMonitorReceiver, filter);
	}

}
