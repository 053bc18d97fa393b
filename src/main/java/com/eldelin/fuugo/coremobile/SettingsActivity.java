/*
 * Builds the app's settings screen from the settings preference XML and wires each entry to home
 * screen, account, shop and build-info actions. onCreate attaches listeners and then removes
 * categories and entries that boolean config resources switch off; later helpers return early when
 * their category is gone. Adding or selecting a production home screen ID, and the developer
 * refresh entry, go through loadHomeScreen. It shows a blocking progress dialog, loads through a
 * HomeScreenLoadQueue, and posts the outcome to the handler for the UI to update. The
 * settingsChanged flag, set by loads and by certain preference keys, decides whether onBackPressed
 * returns RESULT_OK or RESULT_CANCELED. The logout entry's title tracks login state, and a
 * successful login result retitles it.
 */
package com.eldelin.fuugo.coremobile;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.widget.Toast;

import com.eldelin.fuugo.core.CoreApplication;
import com.eldelin.fuugo.core.account.AuthManager.AuthType;
import com.eldelin.fuugo.core.account.CsmRequest.AccountCreationCallback;
import com.eldelin.fuugo.core.ui.metric.CellStyleFactory;
import com.eldelin.fuugo.core.utils.ErrorLocalizer;
import com.eldelin.fuugo.core.utils.HomescreenPrefs;
import com.eldelin.fuugo.d.factory.FeedJsonParser;
import com.eldelin.fuugo.impl.factory.xml.LocalDataSource;
import com.eldelin.fuugo.model.sections.HomeScreen;
import com.eldelin.fuugo.model.sections.HomeScreenLoadQueue;
import com.eldelin.fuugo.model.sections.HomeScreenLoadQueue.QueueListener;
import com.eldelin.fuugo.utils.AspectRatio;
import com.eldelin.fuugo.utils.Error;
import com.eldelin.fuugo.utils.network.ConnectivityChecker;

import java.io.File;
import java.util.Vector;

public class SettingsActivity extends PreferenceActivity {
    
    /**
     * Replaced by a fresh instance in every onStart, so onStop always unregisters the instance
     * from the latest start.
     */
    private BroadcastReceiver adobePassReceiver;
    /**
     * Set by a successful home screen load and by changes to the presentation, player display mode
     * or decoding mode keys; never reset while the activity lives, so one change makes the back
     * press report RESULT_OK.
     */
    private boolean settingsChanged = false;
    /**
     * Non-null exactly while a home screen load is in flight: loadHomeScreen assigns it and both
     * queue callbacks dismiss and clear it. onBackPressed reads it as a busy flag.
     */
    private ProgressDialog progressDialog = null;
    /**
     * Built during activity construction on the main thread, so runnables posted here run on the
     * UI thread where dialogs and preferences may be touched.
     */
    private Handler handler = new Handler();

    /**
     * Assigned in onCreate and registered only from onResume to onPause, so preference writes are
     * tracked only while the screen is in the foreground.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = null;
    
    @SuppressLint("StringFormatInvalid")
    @Override
    @SuppressWarnings("deprecation")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        new StringBuilder("onCreate() - ").append(this);
        // Passing the same flag as value and mask turns only fullscreen on and leaves other window
        // flags untouched.
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
        );

        // Every findPreference lookup below depends on this inflation running first; a key missing
        // from the XML yields null, which is why most lookups are checked.
        addPreferencesFromResource(R.xml.settings);
        
        // When this flag is off the whole development category is removed, and
        // populateDevelUrlList, populateDevelIdList and updateSummaries then return early because
        // they test for that category key.
        if (getResources().getBoolean(R.bool.cfg_show_development_homescreen_category)) {
            /** URL/ID lists */
            Preference preference = findPreference("select_homescreen_url_devel");
            if (null != preference) {
                preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        // Choosing a developer URL only makes it the active base URL, with no
                        // load; returning true lets the list keep the chosen value, and the
                        // summaries are refreshed because the file path includes the URL.
                        String url = (String) newValue;
                        HomescreenPrefs.setActiveUrl(SettingsActivity.this, url);
                        updateSummaries();
                        return true;
                    }
                });
            }
            
            // Filled after the listener is attached so the list shows the stored URLs with the
            // active one preselected.
            populateDevelUrlList();
            preference = findPreference("add_homescreen_url_devel");
            if (null != preference) {
                preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        String url = (String) newValue;
                        // The duplicate check compares the text as typed, before the scheme and
                        // trailing slash are added below.
                        if (!HomescreenPrefs.getAllUrls(SettingsActivity.this).contains(url)) {
                            if (!url.startsWith("http://") && !url.startsWith("https://"))
                                url = "http://" + url;
                            if (URLUtil.isValidUrl(url)) {
                                // The trailing slash matters because getHomeScreenFilePath appends
                                // the ID directly after the URL.
                                if (url.lastIndexOf("/") < url.length() - 1)
                                    url = url + "/";
                                
                                HomescreenPrefs.addHomescreenUrl(SettingsActivity.this, url);
                                populateDevelUrlList();
                                Toast.makeText(SettingsActivity.this, "URL added", Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(SettingsActivity.this, "Invalid url!", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            showAlreadyAddedDialog();
                        }
                        // Returning false stops the edit preference from keeping the typed text;
                        // the URL is kept only through HomescreenPrefs and shown in the select
                        // list.
                        return false;
                    }
                });
            }
            
            preference = findPreference("add_homescreen_id_devel");
            if (null != preference) {
                preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        String id = (String) newValue;
                        // Developer IDs are stored at once without a load; both the developer and
                        // production ID lists are refreshed because both read the same stored ID
                        // set.
                        if (!HomescreenPrefs.getAllIds(SettingsActivity.this).contains(id)) {
                            // An empty ID shows the generic error toast instead of being stored.
                            if (isNotEmpty(id)) {
                                HomescreenPrefs.addHomescreenId(SettingsActivity.this, id);
                                populateDevelIdList();
                                populateHomeScreenIds();
                                Toast.makeText(SettingsActivity.this, "ID ADDED", Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(SettingsActivity.this, getString(R.string.notification_error), Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            showAlreadyAddedDialog();
                        }
                        return false;
                    }
                });
            }
            
            populateDevelIdList();
            preference = findPreference("select_homescreen_id_devel");
            if (null != preference) {
                preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        String id = (String) newValue;
                        // Only sets the active ID; nothing is loaded until refresh is pressed.
                        HomescreenPrefs.setActiveId(SettingsActivity.this, id);
                        updateSummaries();
                        return true;
                    }
                });
            }
            
            preference = findPreference("refresh");
            if (null != preference) {
                preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // Refresh reloads whatever URL and ID are active, with setActive false so
                        // the active URL is not rewritten after the load.
                        String baseUrl = HomescreenPrefs.getActiveUrl(SettingsActivity.this);
                        String id = HomescreenPrefs.getActiveId(SettingsActivity.this);
                        loadHomeScreen(baseUrl, id, false);
                        return false;
                    }
                });
                // Sets the refresh and open-in-browser summaries to the current file path when the
                // screen opens.
                updateSummaries();
            }
            
            preference = findPreference("open_in_browser");
            preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Opens the same homescreen.xml path that the summaries show, letting the user
                    // pick the browser.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getHomeScreenFilePath()));
                    startActivity(Intent.createChooser(intent, "Choose browser"));
                    return false;
                }
            });
        } else {
            // Removing the category itself hides every developer entry at once.
            Preference devel = findPreference("homescreen_category_development");
            if (null != devel)
                getPreferenceScreen().removePreference(devel);
        }
        
        if (getResources().getBoolean(R.bool.cfg_show_homescreen_id_category)) {
            /** URL/ID lists */
            Preference preference = findPreference("add_homescreen_id");
            if (null != preference) {
                preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        String id = (String) newValue;
                        // Unlike the developer add, the ID is not stored here; onAllLoaded stores
                        // it only after the load succeeds, so an ID that fails to load never
                        // reaches the list.
                        if (!HomescreenPrefs.getAllIds(SettingsActivity.this).contains(id)) {
                            if (isNotEmpty(id)) {
                                HomescreenPrefs.getActiveUrl(SettingsActivity.this);
                                // The base URL comes from resolveHomeScreen, and setActive true
                                // makes it the active URL once loading finishes.
                                loadHomeScreen(resolveHomeScreen(id), id, true);
                            } else {
                                Toast.makeText(SettingsActivity.this, getString(R.string.notification_error), Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            showAlreadyAddedDialog();
                        }
                        return false;
                    }
                });
            }
            
            populateHomeScreenIds();
            preference = findPreference("select_homescreen_id");
            if (null != preference) {
                preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        String baseUrl = HomescreenPrefs.getActiveUrl(SettingsActivity.this);
                        String id = (String) newValue;
                        // The base URL is recomputed from the chosen ID; the value read just above
                        // is replaced before use.
                        baseUrl = resolveHomeScreen(id);
                        loadHomeScreen(baseUrl, id, true);
                        // Returning true makes the list show the new ID immediately, before the
                        // load result arrives.
                        return true;
                    }
                });
            }
        } else {
            Preference weirdo = findPreference("homescreen_category_production");
            if (null != weirdo)
                getPreferenceScreen().removePreference(weirdo);
        }
        
        Preference preference = findPreference("user_management");
        if (null != preference) {
            preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    preference.getTitle().toString();
                    String csmUrl = ((MobileApplication) getApplication()).authConfig.loginKey.baseUrl;
                    String url = !csmUrl.startsWith("https://") && !csmUrl.startsWith("http://") ? "http://" + csmUrl : csmUrl;
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    return true;
                }
            });
        }

        preference = findPreference("launch_shop");
        if (null != preference) {
            preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = new Intent(SettingsActivity.this, ShopActivity.class);
                    // When auth is not configured the shop still gets both extras, as an empty
                    // string and an empty Vector, so the extras are never missing.
                    intent.putExtra("com.eldelin.fuugo.core.extras.id.public.key", ((MobileApplication) getApplication()).authConfig.isConfigured() ? ((MobileApplication) getApplication()).authConfig.provider.getAuthenticationId() : "");
                    intent.putExtra("com.eldelin.fuugo.core.extras.id.product.data", ((MobileApplication) getApplication()).authConfig.isConfigured() ? ((MobileApplication) getApplication()).authConfig.provider.getProductList() : new Vector<String>());
                    startActivity(intent);
                    return true;
                }
            });
        }

        preference = findPreference("logout");
        if (null != preference) {
            preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    String title = preference.getTitle().toString();
                    // The title doubles as state: equal to the login string means the user is
                    // logged out, so the click starts a login; any other title runs the logout
                    // branch. updateLogoutPreference and onActivityResult set this title.
                    if (title.compareTo(getString(R.string.settings_login)) == 0) {
                        if (ConnectivityChecker.isOnline(SettingsActivity.this)) {
                            Intent intent;
                            // A chooser activity is shown when secondary plugins exist; otherwise
                            // the login screen opens directly. Both receive the configured login
                            // key.
                            if (((MobileApplication) getApplication()).hasSecondaryPlugins()) {
                                intent = new Intent(SettingsActivity.this, LoginChooserActivity.class);
                            } else {
                                intent = new Intent(SettingsActivity.this, LoginActivity.class);
                            }
                            intent.putExtra("com.eldelin.fuugo.core.extras.id.login.key", ((MobileApplication) getApplication()).authConfig.loginKey);
                            // The result returns to onActivityResult under the same request code,
                            // where RESULT_OK retitles the entry and enables the shop.
                            startActivityForResult(intent, 23);
                        } else {
                            showMessageDialog(getResources().getString(R.string.no_internet_connection));
                        }
                    } else {
                        AuthType type = ((MobileApplication) getApplication()).authConfig.authType;
                        // For ADOBE_PASS the branch only refreshes the summary. Paywall types call
                        // authConfig.initialize and redraw the logout entry. Any other type also
                        // calls initialize, then sets restartOnDispose and refreshes streams.
                        if (type == AuthType.ADOBE_PASS) {
                            getApplication();
                            updateLoggedInSummary();
                        } else {
                            if (type == AuthType.PAYWALL || type == AuthType.OCTOSHAPE_PAYWALL) {
                                ((MobileApplication) getApplication()).authConfig.initialize(SettingsActivity.this);
                                updateLogoutPreference();
                            } else {
                                ((MobileApplication) getApplication()).authConfig.initialize(SettingsActivity.this);
                                CoreApplication application = (MobileApplication) getApplication();
                                application.restartOnDispose = true;
                                application.refreshStreams();
                            }
                        }
                    }
                    return true;
                }
            });
        }
        
        preference = findPreference("show_build");
        if (null != preference) {
            preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    StringBuilder sb = new StringBuilder();
                    // Builds one text block of device and build facts; each line ends with a
                    // newline so the message dialog shows them as rows.
                    sb.append("Android version: ").append((Build.VERSION.RELEASE)).append(" (API level " + Build.VERSION.SDK_INT + ")").append("\n");
                    sb.append("Model: ").append(Build.MODEL).append("\n");
                    CellStyleFactory styleFactory = CellStyleFactory.getDefault();
                    // Shows the style factory's width and height followed by the aspect ratio from
                    // getScreenSize, for example "Screen: 1080/1920 (9x16)" if those are the
                    // values returned.
                    sb.append("Screen: ").append(styleFactory.width).append("/").append(styleFactory.height());
                    AspectRatio aspectRatio = CellStyleFactory.getScreenSize(SettingsActivity.this);
                    sb.append(" (" + aspectRatio.width + "x" + aspectRatio.height + ")").append("\n");
                    sb.append("Config: ").append(styleFactory.config).append("\n");
                    try {
                        // When the package lookup fails the UI version line is left out and the
                        // dialog still shows.
                        PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                        sb.append("UI version: ").append(packageInfo.versionName).append("\n");
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                    
                    // Front-end IDs are listed only with the verbose flag on and at least one ID
                    // present, each on its own tab-indented line.
                    if (getResources().getBoolean(R.bool.cfg_verbose_build_info)) {
                        Vector<String> frontIds = ((MobileApplication) getApplication()).getFrontEndIds();
                        if (!frontIds.isEmpty()) {
                            sb.append("Streamline uses:").append("\n");
                            for (String id : frontIds)
                                sb.append("\t").append(id).append("\n");
                        }
                    }
                    
                    showMessageDialog(sb.toString());
                    return true;
                }
            });
        }
        
        // The lookup is assigned inside the condition so the shared preference variable holds the
        // disclaimer entry for the block.
        if (null != (preference = findPreference("show_disclaimer"))) {
            preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    showMessageDialog(getResources().getString(R.string.disclaimer_body));
                    return true;
                }
            });
        }
        
        // Sets the logout title, summary and shop state before any category removal; ADOBE_PASS
        // then also overwrites the summary from its own provider.
        updateLogoutPreference();
        if (((MobileApplication) getApplication()).authConfig.authType == AuthType.ADOBE_PASS)
            updateLoggedInSummary();
                
        preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                // Presentation and player display mode changes clear the shared style cache so
                // cells are restyled with the new settings, then mark settings changed.
                if (key.equals("live_selector_presentation")) {
                    CellStyleFactory.getDefault().styleCache.clear();
                    settingsChanged = true;
                } else if (key.equals("player_display_mode")) {
                    CellStyleFactory.getDefault().styleCache.clear();
                    settingsChanged = true;
                } else if (!key.equals("bitmap_quality") && key.equals("akamai_decoding_mode")) {
                    settingsChanged = true;
                }
            }
        };
        
        AuthType authType = ((MobileApplication) getApplication()).authConfig.authType;
        // The account category stays only when the config does not ask to remove it and an auth
        // type is set; with AuthType.NONE it is always removed.
        boolean keepAccountCategory = !getResources().getBoolean(R.bool.cfg_remove_account_category) && authType != AuthType.NONE;
        if (!keepAccountCategory) {
            preference = findPreference("account_category");
            if (null != preference)
                getPreferenceScreen().removePreference(preference);
        }

        // The browser account-management entry is hidden when its flag is off and always for
        // ADOBE_PASS.
        boolean showCSM = getResources().getBoolean(R.bool.cfg_show_csm_in_browser_option) && authType != AuthType.ADOBE_PASS;
        if (!showCSM)
            removePreferenceFromCategory("user_management", "account_category");

        if (!getResources().getBoolean(R.bool.cfg_shop_enabled))
            removePreferenceFromCategory("launch_shop", "account_category");

        if (!getResources().getBoolean(R.bool.cfg_show_disclaimer))
            removePreferenceFromCategory("show_disclaimer", "about_category");
    }

    @SuppressWarnings("deprecation")
    private void removePreferenceFromCategory(String preferenceKey, String categoryKey) {
        // Works for any category despite the variable name. The entry is removed from its category
        // rather than from the screen because it is nested inside it; nothing happens if either
        // key is missing.
        PreferenceCategory accountCat = (PreferenceCategory) findPreference(categoryKey);
        Preference pref = findPreference(preferenceKey);
        if (accountCat != null && pref != null) {
            accountCat.removePreference(pref);
        }
    }
    
    /**
     * A null argument throws NullPointerException rather than returning false; only the empty
     * string counts as empty.
     */
    private static boolean isNotEmpty(String strValue) {
    	return (strValue.length() > 0);
    }

    /**
     * Shows an indeterminate progress dialog that cannot be cancelled, then queues a single
     * HomeScreen built from the URL, the ID and the configured file name. The JSON config flag
     * picks FeedJsonParser or LocalDataSource; the two listeners do the same work.
     */
    final void loadHomeScreen(final String url, final String id, final boolean setActive) {
        progressDialog = ProgressDialog.show(this, "", getResources().getString(R.string.please_wait), true, false);

        final HomeScreen homeScreen = new HomeScreen(url, id, getString(R.string.homescreen_file));
        if (getResources().getBoolean(R.bool.cfg_use_homescreen_json)) {
            homeScreen.loaded = true;
            
            QueueListener listener = new QueueListener() {

                @SuppressLint("StringFormatInvalid")
                @Override
                public void onAllLoaded(Vector<HomeScreen> successes) {
                    new StringBuilder("onAllHomeScreensLoaded() - ").append(successes.size());
                    // The outcome is posted to the handler so dialog dismissal and preference
                    // updates run on the UI thread.
                    handler.post(new Runnable() {
                        
                        @Override
                        public void run() {
                            // Clearing the field after dismissal lets onBackPressed work again.
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                                progressDialog = null;
                            }
                            
                            // Only production add and select pass true; the developer refresh
                            // leaves the active URL as it was.
                            if (setActive) 
                                HomescreenPrefs.setActiveUrl(SettingsActivity.this, url);
                            
                            ((MobileApplication) getApplication()).pollFrontEnds();
                            getApplication();
                            ((MobileApplication) getApplication()).setActiveHomeScreen(homeScreen);
                            HomescreenPrefs.addHomescreenId(SettingsActivity.this, id);
                            populateHomeScreenIds();
                            populateDevelIdList();
                            populateDevelUrlList();
                            updateSummaries();
                            // Marks the change so leaving with back reports RESULT_OK.
                            settingsChanged = true;
                            
                            // The success string is formatted with the loaded ID.
                            String content = String.format(getResources().getString(R.string.message_success), id);
                            showMessageDialog(content);
                        }
                    });
                }

                @Override
                public void onLoadFailed(final Error error, HomeScreen failed) {
                    new StringBuilder("onError() - ").append(error).append(", ").append(failed);
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                                progressDialog = null;
                            }
                            
                            // The error is localized, then shown as title and message on separate
                            // lines after the progress dialog is gone.
                            Error errorToShow = ErrorLocalizer.localize(SettingsActivity.this, error);
                            showMessageDialog(errorToShow.title + "\n" + errorToShow.message);
                        }
                    });
                }
            };
            // The queue's third argument is true on this JSON path and false on the local-data
            // path below.
            HomeScreenLoadQueue queue = new HomeScreenLoadQueue(new FeedJsonParser(), listener, true);
            queue.enqueue(homeScreen);
            queue.startLoading();

        } else {
        
            // Same result handling as the JSON branch; only the data source and the queue flag
            // differ.
            QueueListener listener = new QueueListener() {

                @SuppressLint("StringFormatInvalid")
                @Override
                public void onAllLoaded(Vector<HomeScreen> successes) {
                    new StringBuilder("onAllHomeScreensLoaded() - ").append(successes.size());
                    handler.post(new Runnable() {
                        
                        @Override
                        public void run() {
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                                progressDialog = null;
                            }
                            
                            if (setActive) 
                                HomescreenPrefs.setActiveUrl(SettingsActivity.this, url);
                            
                            ((MobileApplication) getApplication()).pollFrontEnds();
                            getApplication();
                            ((MobileApplication) getApplication()).setActiveHomeScreen(homeScreen);
                            HomescreenPrefs.addHomescreenId(SettingsActivity.this, id);
                            populateHomeScreenIds();
                            populateDevelIdList();
                            populateDevelUrlList();
                            updateSummaries();
                            settingsChanged = true;
                            
                            String content = String.format(getResources().getString(R.string.message_success), id);
                            showMessageDialog(content);
                        }
                    });
                }

                @Override
                public void onLoadFailed(final Error error, HomeScreen failed) {
                    new StringBuilder("onError() - ").append(error).append(", ").append(failed);
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                                progressDialog = null;
                            }
                            
                            Error errorToShow = ErrorLocalizer.localize(SettingsActivity.this, error);
                            showMessageDialog(errorToShow.title + "\n" + errorToShow.message);
                        }
                    });
                }
            };
            // LocalDataSource serves the load when JSON home screens are off.
            HomeScreenLoadQueue queue = new HomeScreenLoadQueue(new LocalDataSource(), listener, false);
            queue.enqueue(homeScreen);
            queue.startLoading();
        }
    }

    /**
     * Picks the base URL for an ID. Example: initial ID "A" with initial base "P/", active URL
     * "P/", app base "B/": resolving "A" gives "P/", resolving "X" gives "B/" (or "P/" if the app
     * base is empty). When the active URL is not "P/", any ID other than "A" gets the active URL.
     */
    final String resolveHomeScreen(String id) {
        CoreApplication app = (MobileApplication) getApplication();
        String activeUrl = HomescreenPrefs.getActiveUrl(this);
        
        if (id.equals(app.initialHomescreenId))
            return app.initialHomescreenBaseUrl;
        
        if (activeUrl.equals(app.initialHomescreenBaseUrl))
            return app.baseUrl.isEmpty() ? app.initialHomescreenBaseUrl : app.baseUrl;
            
        return activeUrl;
    }

    /**
     * Returns early when the production category was removed. Labels and values are the same raw
     * IDs, and the active ID is preselected.
     */
    final void populateHomeScreenIds() {
    	ListPreference listPreference = (ListPreference) findPreference("select_homescreen_id");
        if (listPreference == null)
            return;

        Vector<String> data = HomescreenPrefs.toVector(HomescreenPrefs.getAllIds(this));
        String[] keys = new String[data.size()];
        String[] values = new String[data.size()];
        
        for (int i = 0; i < data.size(); i++) {
            keys[i] = values[i] = data.get(i);
            new StringBuilder("... ").append(values[i]);
        }
        
        listPreference.setEntries(values);
        listPreference.setEntryValues(keys);
        listPreference.setValue(HomescreenPrefs.getActiveId(this));
    }
    
    @Override
    public void onStart() {
        // Registering only for ADOBE_PASS matches the auth type that also drives
        // updateLoggedInSummary.
        super.onStart();
        // A new receiver is created on every start. It is registered only for ADOBE_PASS, which is
        // why onStop tolerates unregistering one that was never registered.
        adobePassReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equals("com.eldelin.fuugo.adobepass.api.action.mvpd.login")) {
                    intent.getStringExtra("com.eldelin.fuugo.adobepass.api.extras.id.mvpd.login.url");
                    getApplication();
                }
            }
        };
        if (((MobileApplication) getApplication()).authConfig.authType == AuthType.ADOBE_PASS)
            registerReceiver(adobePassReceiver, new IntentFilter("com.eldelin.fuugo.adobepass.api.action.mvpd.login"));
    }

    @Override
    protected void onResume() {
        super.onResume();
        new StringBuilder("onResume() - ").append(this);
        // Registered here and unregistered in onPause so the listener never outlives the visible
        // screen.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(preferenceListener);
    }
    
    @Override
    public void onPause() {
    	super.onPause();
    	new StringBuilder("onPause() - ").append(this);
    	getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(preferenceListener);
    }

    @Override
    public void onStop() {
        super.onStop();
        try {
			unregisterReceiver(adobePassReceiver);
		} catch (IllegalArgumentException e) {
			// the receiver is only registered for Adobe Pass
		}
    }

    @Override
    protected void onDestroy() {
    	// This drops any load result that was posted but has not run yet, so the result's
    	// dialog and preference updates are skipped once the screen is gone.
    	handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
    
    final void showAlreadyAddedDialog() {
        // Not cancelable, so only the OK button closes it.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getResources().getString(R.string.homescreen_already_added))
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }
    
    final void showMessageDialog(String content) {
        // Shared by build info, disclaimer, offline notice and load results; not cancelable, so
        // the user must press OK.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(content)
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }
    
    /** Ignored while a home screen is loading; reports whether settings changed */
    @Override
    public void onBackPressed() {
        new StringBuilder("onBackPressed() - invalidate: ").append(settingsChanged);
        // The back press is swallowed while a load is running, so the activity cannot finish with
        // a dialog and a posted result pending.
        if (progressDialog != null)
            return;
        
        Intent resultIntent = new Intent();
        if (settingsChanged)
            setResult(RESULT_OK, resultIntent);
        else 
            setResult(RESULT_CANCELED, resultIntent);
        finish();
    }
    
    /**
     * Returns early without the development category. Labels mark the initial base URL with "
     * (production)" while values stay raw so the saved selection still matches: "P/" shows as "P/
     * (production)" but stores "P/".
     */
    final void populateDevelUrlList() {
        if (null == findPreference("homescreen_category_development"))
            return;

        ListPreference listPreference = (ListPreference) findPreference("select_homescreen_url_devel");
        Vector<String> data = HomescreenPrefs.toVector(HomescreenPrefs.getAllUrls(this));
        String[] keys = new String[data.size()];
        String[] values = new String[data.size()];
        String initial = ((MobileApplication) getApplication()).initialHomescreenBaseUrl;
        for (int i = 0; i < data.size(); i++) {
            String value = data.get(i);
            if (value.equals(initial)) {
                values[i] = value + " (production)";
            } else {
                values[i] = value;
            }
            
            keys[i] = data.get(i);
            new StringBuilder("... ").append(values[i]);
        }
        listPreference.setEntries(values);
        listPreference.setEntryValues(keys);
        listPreference.setValue(HomescreenPrefs.getActiveUrl(this));
    }
    
    /**
     * Same scheme as the URL list, marking the initial home screen ID as production in the label
     * only.
     */
    final void populateDevelIdList() {
        if (null == findPreference("homescreen_category_development"))
            return;

        ListPreference listPreference = (ListPreference) findPreference("select_homescreen_id_devel");
        Vector<String> data = HomescreenPrefs.toVector(HomescreenPrefs.getAllIds(this));
        String[] keys = new String[data.size()];
        String[] values = new String[data.size()];
        String production = ((MobileApplication) getApplication()).initialHomescreenId;
        for (int i = 0; i < data.size(); i++) {
            String value = data.get(i);
            if (value.equals(production)) { 
                values[i] = value + " (production)";
            } else {
                values[i] = value;
            }
            
            keys[i] = data.get(i);
            new StringBuilder("... ").append(values[i]);
        }
        listPreference.setEntries(values);
        listPreference.setEntryValues(keys);
        listPreference.setValue(HomescreenPrefs.getActiveId(this));
    }

    /**
     * Both summaries show the full file path so the developer sees exactly which file refresh
     * loads and the browser opens.
     */
    final void updateSummaries() {
        if (null == findPreference("homescreen_category_development"))
            return;
        
        Preference preference = findPreference("refresh");
        preference.setSummary(getHomeScreenFilePath());
        
        preference = findPreference("open_in_browser");
        preference.setSummary(getHomeScreenFilePath());
    }

    final String getHomeScreenFilePath() {
        return HomescreenPrefs.getActiveUrl(this) + HomescreenPrefs.getActiveId(this) 
                + File.separator + "homescreen.xml";
    }

    /**
     * Removes the logout entry when auth is not configured. Otherwise the shop is disabled first
     * and re-enabled only when a session is active or a PAYWALL authenticate call succeeds.
     * OCTOSHAPE_PAYWALL enables the entry only while logged in and keeps its title when logged
     * out.
     */
    final void updateLogoutPreference() {
        final Preference logoutPreference = findPreference("logout");
        if (logoutPreference == null) {
            return;
        }

        if (((MobileApplication)getApplication()).authConfig.isConfigured()) {
            boolean isLoggedIn = ((MobileApplication) getApplication()).authConfig.provider.isLoggedIn();
            if (((MobileApplication) getApplication()).authConfig.authType == AuthType.OCTOSHAPE_PAYWALL) {
                logoutPreference.setEnabled(isLoggedIn);
            }

            setShopEnabled(false);
            if (isLoggedIn) {
                logoutPreference.setTitle(getString(R.string.settings_logout));
                if (((MobileApplication)getApplication()).authConfig.provider.hasActiveSession()) {
                    setLoggedInSummary(logoutPreference);
                    setShopEnabled(true);
                } else if (((MobileApplication) getApplication()).authConfig.authType == AuthType.PAYWALL) {
                    ((MobileApplication) getApplication()).authenticate(new AccountCreationCallback() {

                        @Override
                        public void onError(Error error) {
                        }

                        @Override
                        public void onSuccess() {
                            setLoggedInSummary(logoutPreference);
                            setShopEnabled(true);
                        }
                    });
                }
            } else {
                if (((MobileApplication) getApplication()).authConfig.authType != AuthType.OCTOSHAPE_PAYWALL) {
                    logoutPreference.setTitle(getString(R.string.settings_login));
                }

                // A logged-out user gets an empty summary in every branch.
                logoutPreference.setSummary("");
            }
        } else {
            getPreferenceScreen().removePreference(logoutPreference);
        }
    }

    /**
     * Missing shop entry, removed by the config check in onCreate, is skipped.
     */
    private void setShopEnabled(boolean flag) {
        Preference shopPreference = findPreference("launch_shop");
        if (shopPreference != null) {
            shopPreference.setEnabled(flag);
        }
    }

    /**
     * Uses the Adobe Pass provider rather than authConfig. A logged-out user disables the entry,
     * but the summary is left as it was.
     */
    final void updateLoggedInSummary() {
        Preference preference = findPreference("logout");
        if (null == preference)
            return;
        
        boolean isLoggedIn = ((MobileApplication) getApplication()).adobePassProvider.isLoggedIn();
        preference.setEnabled(isLoggedIn);
        if (isLoggedIn)
            preference.setSummary(String.format(getString(R.string.logged_in_as_text),
                    (((MobileApplication) getApplication()).adobePassProvider.getUserId())));
    }
    
    /**
     * The summary shows the configured provider's name in the logged-in text.
     */
    private void setLoggedInSummary(Preference logoutPreference) {
        logoutPreference.setSummary(String.format(getString(R.string.logged_in_as_text),
        		((MobileApplication) getApplication()).authConfig.provider.getName()));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only the login request code is handled; any other result, or a login not ending in
        // RESULT_OK, changes nothing.
        if (requestCode == 30) {
            
        } else if (requestCode == 23) {
            // A successful login retitles the entry to logout, which makes its next click take the
            // logout branch, and enables the shop.
            if (resultCode == RESULT_OK) {
                Preference logoutPreference = findPreference("logout");
                if (logoutPreference != null) {
                    logoutPreference.setTitle(getString(R.string.settings_logout));
                    setLoggedInSummary(logoutPreference);
                }
                
                setShopEnabled(true);
            } 
        }
    }
}
