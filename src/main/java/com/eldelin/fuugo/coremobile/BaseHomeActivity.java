/*
 * Runs either a top-level home screen or an inner screen of the home screen structure, chosen by
 * an intent extra that defaults to home. After startup, home mode switches the action bar to tabs,
 * one per page. Inner mode shows the intent's title with an up arrow and hides the settings item.
 * Either mode may then show a subscription dialog. On each resume in home mode with local
 * playback, an UpdateChecker decides whether the active home screen is stale. If it is, the screen
 * is reloaded and installed on MobileApplication, and onStartupComplete and onResumeComplete run
 * again to rebuild the UI. Back exits the app from home and behaves normally from inner screens.
 */
package com.eldelin.fuugo.coremobile;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;

import com.eldelin.fuugo.core.CoreApplication;
import com.eldelin.fuugo.core.ui.dialogs.SimpleDialog;
import com.eldelin.fuugo.core.utils.DataAddress;
import com.eldelin.fuugo.core.utils.ErrorLocalizer;
import com.eldelin.fuugo.core.utils.UpdateChecker;
import com.eldelin.fuugo.homescreen.loader.HomeScreenLoader.LoaderException;
import com.eldelin.fuugo.model.sections.HomeScreen;
import com.eldelin.fuugo.model.sections.Page;
import com.eldelin.fuugo.model.sections.Section;
import com.eldelin.fuugo.player.api.cast.ChromeCaster;
import com.eldelin.fuugo.utils.Error;

import java.util.Vector;

/**
 * Skeleton implementation of a activity that displays the "home screen structure".
 */
public abstract class BaseHomeActivity extends CastPlayerActivity {

    /** Switches between top-level and inner screen modes. */
    private boolean isHome = true;

    /** Activity state: asynchronously updating the home screen data. */
    boolean updating = false;

    /**
     * Remembers a page and the id of the page that was current when the tabs were built; selecting
     * a tab opens its page unless it is that current page, and unselect and reselect do nothing.
     */
    private final class PageTabListener implements ActionBar.TabListener {

        private final Page page;
        private final int pageId;

        PageTabListener(Page page, int pageId) {
            this.page = page;
            this.pageId = pageId;
        }

        @Override
        public final String toString() {
            return "PageTabListener@Page="+ page;
        }

        @Override
        public final void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
            // Example: tabs built while page 2 is current; selecting page 2's tab does nothing,
            // while selecting page 5's tab opens page 5 through ActivityRouter.
            if (page.getId() != pageId) {
                new StringBuilder("onTabSelected() - ").append(this);
                ActivityRouter.openPage(BaseHomeActivity.this, page);
            }
        }

        @Override
        public final void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {

        }

        @Override
        public final void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra means home mode.
        isHome = getIntent().getBooleanExtra("com.eldelin.fuugo.coremobile.is.home", true);
        showOptionsMenu = true;
    }

    @Override
    protected void onStartupComplete() {
        super.onStartupComplete();

        if (isHome) {
            // dial in the settings
            validateIntentAddress();

            // tab navigation setup
            ActionBar dlBar = getSupportActionBar();
            if (dlBar != null) {
                dlBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
            }
            try {
                // A load failure is shown as a failed_to_load_data error dialog instead of
                // propagating out of startup.
                refreshTabs();
            } catch (LoaderException e) {
                e.printStackTrace();
                showErrorDialogWithError(new Error(getResources().getString(R.string.failed_to_load_data), 3021));
            }
        }
        else {
            // inner layer - show the title in action bar
            String title = getIntent().getStringExtra("com.eldelin.fuugo.coremobile.title");
            // The action bar is changed only when a non-empty title was passed; otherwise it is
            // left as it is.
            if (title != null && !title.isEmpty()) {
                getSupportActionBar().setDisplayShowTitleEnabled(true);
                getSupportActionBar().setTitle(title);
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setDisplayUseLogoEnabled(false);
                getSupportActionBar().setHomeAsUpIndicator(R.drawable.icon_back);
            }
        } // -- inner layout

        // The dialog appears only when the feature flag is on, auth is configured and the provider
        // reports no subscription; it can appear again on each replay of this method after an
        // update.
        if (getResources().getBoolean(R.bool.cfg_subscription_block_enabled)) {
            // inject the dialog
            CoreApplication coreApp = (CoreApplication) getApplication();
            if (coreApp.authConfig.isConfigured()) {
                if (!coreApp.authConfig.provider.isSubscribed()) {
                    String header = getResources().getString(R.string.invalid_subscription);
                    String body = getResources().getString(R.string.no_active_subscriptions);
                    SimpleDialog.SimpleOptions options = new SimpleDialog.SimpleOptions();
                    options.header = header;
                    options.body = body;
                    options.createDialog().show(getSupportFragmentManager(), "com.eldelin.fuugo.core.tag.simple.dialog");
                }
            }
        } // --
    }

    @Override
    protected final void configureOptionsMenu(Menu menu) {
        super.configureOptionsMenu(menu);
        // Inner screens hide the settings item; home screens keep it.
        if (!isHome) {
            MenuItem settings = menu.findItem(R.id.action_settings);
            if (settings != null) {
                settings.setVisible(false);
            }
        }
    }

    @Override
    protected void onResumeComplete() {
        super.onResumeComplete();

        // dial in the settings
        if (isHome && isAppReady() && (playbackLocation == ChromeCaster.CastMode.LOCAL)) {
            HomeScreen homeScreen = null;
            try {
                homeScreen = ((MobileApplication) getApplication()).activeHomeScreen;
            }
            catch(Exception e) {
                // leaves homeScreen null, so no update check is done
            }
            // A new checker is made on every resume, but due status comes from its shared static
            // check time, so this does not restart the interval.
            UpdateChecker updateChecker = homeScreen != null ? new UpdateChecker(homeScreen) : null;
            if ((updateChecker != null) && updateChecker.isUpdateDue()) {
                showProgressMessage(R.string.updating);

                updating = true;
                // Captured before loading starts so the section current before the update can be
                // passed to replaceSection afterwards.
                final Section currentSection = ((MobileApplication)getApplication()).getCurrentHomeScreen();
                updateChecker.checkForUpdate(new UpdateChecker.UpdateListener() {
                    @Override
                    public final void onUpdateAvailable(HomeScreen updatedHomeScreen) {
                        new StringBuilder("onUpdateAvailable() - ").append(updatedHomeScreen);
                        ((MobileApplication) getApplication()).pollFrontEnds();
                        getApplication();

                        // point UI back to same "page" as before the update
                        Section newCurrentSection = updatedHomeScreen.findFirstSection();
                        if ((currentSection != null) && (newCurrentSection != null)) {
                            updatedHomeScreen.replaceSection(newCurrentSection, currentSection);
                        } // --

                        // "make the refresh official"
                        ((MobileApplication)getApplication()).setActiveHomeScreen(updatedHomeScreen);
                        updating = false;

                        // The replay runs only if the app is still ready; the nested resume
                        // normally finds no update due, since the check time was reset when
                        // loading began. For example, a reload taking 2000 ms against a 60000 ms
                        // cacheDuration gives 2000 < 60000, so there is no second reload.
                        if (isAppReady()) {
                            onStartupComplete();
                            onResumeComplete();
                        }
                    }

                    @Override
                    public final void onUpdateFailed(Error e) {
                        // On failure the flag is cleared and the UI is rebuilt with the old data
                        // before the localized error dialog is shown.
                        updating = false;
                        if (isAppReady()) {
                            onStartupComplete();
                            onResumeComplete();
                        }
                        showErrorDialogWithError(ErrorLocalizer.localize(BaseHomeActivity.this, e));
                    }
                });
            }
        } // --
    } // --

    @Override
    public void onBackPressed() {
        if (isHome) {
            exitApp();
        }
        else {
            super.onBackPressed();
        }
    }

    /** Triggers a refresh if the home screen has pages. */
    protected final void showEpgMiniDialog() throws LoaderException {
        Vector<Page> pages = ((MobileApplication) getApplication()).getHomeScreenItems();

        // With no pages, nothing is refreshed.
        if (!pages.isEmpty()) {
            refreshAfterSettings();
        }
    } // --


    /** Sets up one action bar tab per page of the home screen. */
    private void refreshTabs() throws LoaderException {
        if (isAppReady()) {
            ActionBar aBar = getSupportActionBar();
            if (aBar != null) {
                Vector<Page> allPages = ((MobileApplication) getApplication()).getHomeScreenItems();
                DataAddress addr = getDataAddress();
                // Tabs are rebuilt only when there is more than one page and a data address; with
                // a single page, the existing tabs are left untouched because removeAllTabs is
                // never reached.
                if ((allPages.size() > 1) && (addr != null)) {
                    int currentPageId = addr.page;
                    aBar.removeAllTabs();

                    for (Page p: allPages) {
                        // Skipped pages still count toward the size check above, so pages [A, B]
                        // with B of type -2 pass that check yet produce only tab A.
                        if (p.type != -2) {
                            ActionBar.Tab tab = aBar.newTab().setText(p.name);
                            tab.setTabListener(new PageTabListener(p,  currentPageId));
                            // The tab for the page in the current data address is added as the
                            // selected one.
                            if (p.getId() == currentPageId) {
                                aBar.addTab(tab, true);
                            }
                            else {
                                aBar.addTab(tab, false);
                            }
                        }

                    } // -- for tabs
                } // --
            }
        } // --
    } // -- refreshTabs

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up arrow finishes this activity instead of navigating to a parent.
                finish(); // go back
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }


}
