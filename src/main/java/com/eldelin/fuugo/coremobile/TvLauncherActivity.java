/*
 * Shows a TV-style launcher: a row of buttons built from the application's home-screen pages, plus
 * a settings button, above a PageLayout and a background image. When a type-0 page button gets
 * focus or a click, that page's sections load inline. Clicking a button for any other page type
 * routes away through ActivityRouter.openPage, while focusing it only swaps the background image.
 * On resume it asks UpdateChecker whether an update is due. While that check runs, the updating
 * flag blocks rebuilding the buttons, and the listener rebuilds them when the check ends.
 * currentPage stops a page from reloading when it is already shown, and pageButtons is the list
 * used to clear and set each button's activated state.
 */
package com.eldelin.fuugo.coremobile;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.eldelin.fuugo.core.ui.FontButton;
import com.eldelin.fuugo.core.utils.DataAddress;
import com.eldelin.fuugo.core.utils.ErrorLocalizer;
import com.eldelin.fuugo.core.utils.PlayerConfig;
import com.eldelin.fuugo.core.utils.UpdateChecker;
import com.eldelin.fuugo.coremobile.ui.sections.PageLayout;
import com.eldelin.fuugo.model.items.Item;
import com.eldelin.fuugo.homescreen.loader.HomeScreenLoader;
import com.eldelin.fuugo.model.sections.HomeScreen;
import com.eldelin.fuugo.model.sections.Page;
import com.eldelin.fuugo.utils.IdGenerator;
import com.eldelin.fuugo.utils.Error;
import com.squareup.picasso.Picasso;

import java.util.Vector;

@Deprecated
public class TvLauncherActivity extends BaseActivity
{
    // UI ELEMENTS
    Context context;
    /**
     * Holds the fading background picture that non-home pages load from their legacy name.
     */
    ImageView backgroundView;
    private ViewGroup buttonPanel;

    // DATA
    boolean updating = false;
    /**
     * Holds the page buttons in the order they were added to the panel. It does not include the
     * settings button.
     */
    Vector<Button> pageButtons = new Vector<>();
    /**
     * This view is visible only while a type-0 page is shown.
     */
    View promoView = null;
    PageLayout pageLayout = null;
    /**
     * This is compared by reference in showPage. It is set back to null when the settings button
     * gets focus, so that refocusing the same page reloads it.
     */
    Page currentPage = null;

    /**
     * Looks up the views and connects the page layout's events to this activity's navigation
     * methods.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        this.context = this;

        setContentView(R.layout.activity_tv_launcher);

        backgroundView = (ImageView) findViewById(R.id.tv_launcher_background);
        buttonPanel = (ViewGroup) findViewById(R.id.tv_launcher_button_panel);

        promoView = findViewById(R.id.tv_launcher_promo_root);

        pageLayout = (PageLayout) findViewById(R.id.section_root);
        // Play, open, launch, show, link and playlist events are forwarded to this activity's
        // methods. openProduct and openPage do nothing here, and getPages returns null.
        pageLayout.setEventListener(new PageLayout.PageEventListener()
        {
            @Override
            public void playItem(PlayerConfig config, DataAddress address)
            {
                TvLauncherActivity.this.openPlayer(config, address);
            }

            @Override
            public void openItem(DataAddress address)
            {
                TvLauncherActivity.this.openMovie(address, null);
            }

            @Override
            public void launchApplication(Item item)
            {
                TvLauncherActivity.this.launchApplication(item);
            }

            @Override
            public void openShow(DataAddress address)
            {
                TvLauncherActivity.this.openShow(address, null);
            }

            @Override
            public void openExternalLink(Item item)
            {
                TvLauncherActivity.this.openExternalLink(item);
            }

            @Override
            public void openPlaylist(DataAddress address)
            {
                TvLauncherActivity.this.openPlaylist(address);
            }

            @Override
            public void openProduct(DataAddress address)
            {
            }

            @Override
            public void openPage(int id)
            {
            }

            @Override
            public Vector<Page> getPages()
            {
                return null;
            }
        });

        // The buttons are built here only when the app is already ready at creation time.
        if (isAppReady())
        {
            onStartupComplete();
        }
    }

    /**
     * Rebuilds the whole button panel from the current home-screen pages. The old buttons are
     * cleared first, so the update listener can call this again without duplicating them.
     */
    @Override
    protected final void onStartupComplete()
    {
        super.onStartupComplete();

        // While an update check is running, nothing is built. Both update callbacks clear the flag
        // and call this method again.
        if (updating)
        {
            return;
        }

        try
        {
            MobileApplication mobileApplication = (MobileApplication) getApplication();
            Vector<Page> pages = mobileApplication.getHomeScreenItems();
            pageButtons.clear();
            buttonPanel.removeAllViews();
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The same params object, with weight 1 and the small-spacer left margin, is shared by
            // every page button.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, 1);

            int margin = getResources().getDimensionPixelSize(R.dimen.spacer_small);

            // Spacing between the panel buttons
            params.leftMargin = margin;

            for (final Page page : pages)
            {
                // Inflated with no parent, so the layout params come only from the setLayoutParams
                // call.
                final Button button = (Button) inflater.inflate(R.layout.badge_page, null);

                button.setLayoutParams(params);
                button.setText(page.name);
                // Each button gets a generated id so that showPage can pass it to the layout as
                // the navigate-up focus target.
                button.setId(IdGenerator.generateId());
                button.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        highlightButton(button);

                        // Only type-0 pages are shown inside this launcher. Any other type opens
                        // its own activity, and openPage finishes this one.
                        if (page.type == 0)
                        {
                            showPage(page, view.getId());
                        } else
                        {
                            ActivityRouter.openPage(TvLauncherActivity.this, page);
                        }
                    }
                });

                // Set the Event Listener for the Buttons
                button.setOnFocusChangeListener(new View.OnFocusChangeListener()
                {

                    @Override
                    public void onFocusChange(View view, boolean hasFocus)
                    {
                        // Losing focus does nothing. Only a gain of focus clears the other
                        // buttons' activated state and shows the page.
                        if (hasFocus)
                        {
                            // Clear other Activated Buttons
                            if (getCurrentFocus() instanceof FontButton)
                            {
                                for (Button button : pageButtons)
                                {
                                    button.setActivated(false);
                                }
                            }

                            showPage(page, view.getId());
                        }
                    }

                });

                // Add the Button to the View
                buttonPanel.addView(button);

                // If this is the first button in touch mode, we'll set the button as activated initially
                if ((pageLayout.isInTouchMode()) && (page == pages.firstElement()))
                {
                    button.setActivated(true);

                    showPage(page, button.getId());
                }

                // With the action bar hidden and only one page, show that page right away
                if ((findViewById(R.id.tv_launcher_action_bar).getVisibility() == View.GONE) && (pages.size() == 1))
                {
                    showPage(page, button.getId());
                }


                // The button joins the list after its listeners are set. Those listeners read the
                // list only when an event fires, by which time the list holds every button.
                pageButtons.add(button);
            }

            // Add a Settings Button
            ImageButton settingsButton = (ImageButton) inflater.inflate(R.layout.button_settings, null);

            // Set a custom button style based on tv styling
            settingsButton.setBackgroundResource(R.drawable.selector_tv_text);

            // Setup the Layout Params for the Settings Button
            LinearLayout.LayoutParams settingsButtonLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            settingsButtonLayoutParams.leftMargin = margin;
            settingsButtonLayoutParams.rightMargin = 0;

            // Assign the Layout Params
            settingsButton.setLayoutParams(settingsButtonLayoutParams);
            // When the settings button gets focus, the shown page is cleared and the promo is
            // hidden. Clearing currentPage makes the next page focus load that page again.
            settingsButton.setOnFocusChangeListener(new View.OnFocusChangeListener()
            {
                @Override
                public void onFocusChange(View view, boolean hasFocus)
                {
                    if (hasFocus)
                    {
                        currentPage = null;
                        pageLayout.resetAll();
                        promoView.setVisibility(View.GONE);


                        // Clear other Activated Buttons
                        if (getCurrentFocus() instanceof FontButton)
                        {
                            for (Button button : pageButtons)
                            {
                                button.setActivated(false);
                            }
                        }
                    }
                }
            });

            // Add the Button to the View
            buttonPanel.addView(settingsButton);

        } catch (HomeScreenLoader.LoaderException e)
        {
            e.printStackTrace();
            showErrorDialogWithError(new Error(getResources().getString(R.string.failed_to_load_data), 3022));
        }
    }

    /**
     * Runs the update check only when the app is ready and an update is due, and shows a progress
     * message while it runs.
     */
    @Override
    protected final void onResumeComplete()
    {
        super.onResumeComplete();

        if (isAppReady())
        {
            // Check for updates
            MobileApplication mobileApplication = (MobileApplication) getApplication();
            UpdateChecker checker = new UpdateChecker(mobileApplication.activeHomeScreen);
            if (checker.isUpdateDue())
            {
                showProgressMessage(R.string.updating);
                updating = true;
                checker.checkForUpdate(new UpdateChecker.UpdateListener()
                {
                    @Override
                    public void onUpdateAvailable(HomeScreen homeScreen)
                    {
                        // The front ends are polled before the new home screen is made active.
                        // After that the buttons are rebuilt and the resume check runs again.
                        MobileApplication mobileApplication = (MobileApplication) getApplication();
                        mobileApplication.pollFrontEnds();
                        mobileApplication = (MobileApplication) getApplication();
                        mobileApplication.setActiveHomeScreen(homeScreen);

                        updating = false;
                        if (isAppReady())
                        {
                            onStartupComplete();
                            onResumeComplete();
                        }
                    }

                    @Override
                    public void onUpdateFailed(Error error)
                    {
                        // If the update fails, the buttons are still rebuilt from the current data
                        // before the localized error appears.
                        updating = false;
                        if (isAppReady())
                        {
                            onStartupComplete();
                            onResumeComplete();
                        }

                        showErrorDialogWithError(ErrorLocalizer.localize(TvLauncherActivity.this, error));
                    }
                });
            }
        }
    }

    /**
     * Back exits the app instead of returning to an earlier activity.
     */
    @Override
    public void onBackPressed()
    {
        exitApp();
    }

    /**
     * Does nothing when the same page instance is already shown. A type-0 page fills the page
     * layout and receives the button id as its navigate-up focus target. Any other page empties
     * the layout and fades out the background.
     */
    private void showPage(final Page page, int startId)
    {
        if (currentPage != page)
        {
            new StringBuilder("changeContent() - ").append(page);
            currentPage = page;

            if (page.type == 0)
            {
                backgroundView.setImageDrawable(null);
                promoView.setVisibility(View.VISIBLE);
                pageLayout.setPage(page);
                pageLayout.setNavigateUpFocusId(startId);
                pageLayout.startVisibleSections();
            } else
            {
                pageLayout.resetAll();
                promoView.setVisibility(View.GONE);

                final Animation animation = AnimationUtils.loadAnimation(this, R.anim.fade_out);
                animation.setAnimationListener(new Animation.AnimationListener()
                {
                    public void onAnimationEnd(Animation animation)
                    {

                        new StringBuilder("setBackgroundImage() - ").append(page.getLegacyName());
                        // An empty legacy name loads no image. Otherwise Picasso loads it into the
                        // background, skipping the memory cache and falling back to the default
                        // background if loading fails.
                        if (page.getLegacyName().length() > 0)
                        {
                            Picasso.with(context).load(page.getLegacyName()).skipMemoryCache().error(R.drawable.default_background).into(backgroundView);
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation)
                    {

                    }

                    @Override
                    public void onAnimationStart(Animation animation)
                    {

                    }
                });
                backgroundView.startAnimation(animation);
            }
        }
    }

    public void onShowSettingsClick(View view)
    {
        TvLauncherActivity.this.openSettings();
    }

    /**
     * Resets the page layout each time the activity stops, and stops analytics reporting.
     */
    @Override
    public void onStop()
    {
        super.onStop();
        pageLayout.resetAll();

        stopAnalyticsReporting();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        pageLayout.destroySections();
    }

    /**
     * MENU is consumed without calling the base handler. Other keys go to the base handler first,
     * but its result is ignored.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {

        boolean result = false;
        switch(keyCode)
        {
            case KeyEvent.KEYCODE_MENU:

                // MENU key is consumed here
                result = true;
                break;

            default:

                super.onKeyDown(keyCode, event);
                switch(keyCode)
                {
                    case KeyEvent.KEYCODE_BACK:

                        // BACK key is consumed here and handled on key up
                        result = true;
                        break;
                    // If the focused view is a page button, it stays activated as focus moves down
                    // into the sections.
                    case KeyEvent.KEYCODE_DPAD_DOWN:

                        // DOWN KEY transitions to a page section, so we'll make sure our top carousel buttons are activated appropriately.
                        highlightButton(getCurrentFocus());
                        break;
                    default:

                        // Do nothing by default
                        break;
                }
                break;
        }

        // Return the result
        return result;
    }

    /**
     * Deactivates every page button, then activates the one that matches. A view that is not a
     * FontButton changes nothing, and a FontButton outside pageButtons leaves every page button
     * deactivated.
     */
    private void highlightButton(View button)
    {
        if (button instanceof FontButton)
        {
            for (Button b : pageButtons)
            {
                // Force all buttons unactivated
                b.setActivated(false);

                // Activate the button if it's the current button
                if (b == button)
                {
                     b.setActivated(true);
                }
            }
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        boolean result = false;

        // Determine what to do based on the KeyCode
        switch(keyCode)
        {
            case KeyEvent.KEYCODE_BACK:

                // Back KEY Exits the App from the launcher page. super.onKeyUp is not called for
                // it: it would call onBackPressed a second time.
                TvLauncherActivity.this.onBackPressed();
                result = true;
                break;

            // Returns false for these keys whatever the base handler returns.
            default:

                // Other keys get the default key-up handling
                super.onKeyUp(keyCode, event);
                break;
        }

        return result;
    }
}
