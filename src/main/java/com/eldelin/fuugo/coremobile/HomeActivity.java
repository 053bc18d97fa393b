/*
 * Shows one Page from the home-screen items through a PageLayout. Once the app is ready and no
 * update is in progress, onStartupComplete picks the page that matches the intent's data address,
 * or the first page if none matches. It then routes the layout's events to this activity's
 * navigation methods. onStart and onResumeComplete start the visible sections, onStop resets them
 * and stops analytics, and onDestroy destroys them.
 */
package com.eldelin.fuugo.coremobile;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.eldelin.fuugo.model.items.Item;
import com.eldelin.fuugo.homescreen.loader.HomeScreenLoader;
import com.eldelin.fuugo.model.sections.Page;
import com.eldelin.fuugo.core.utils.DataAddress;
import com.eldelin.fuugo.core.utils.PlayerConfig;
import com.eldelin.fuugo.coremobile.ui.sections.PageLayout;
import com.eldelin.fuugo.utils.Error;

import java.util.Vector;

/**
 * This activity represents a Page.
 */

@SuppressLint("Registered")
public class HomeActivity extends BaseHomeActivity {

	// ##########################################################################################

	private Page		page		= null;
	private PageLayout	pageLayout	= null;

	// ##########################################################################################

	@Override
	public String toString() {
		// Before onStartupComplete has set a page, the string reports INVALID.
		return page != null ? "HomeActivity@Page=" + page.name : "HomeActivity@Page=INVALID";
	}

	// ##########################################################################################

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_home);

		pageLayout = (PageLayout) findViewById(R.id.section_root);

		// --------------------------------------------------------------------------------
		// CAST...

		if (isAppReady())
			onStartupComplete();

		// Set up mini-controller items
		setupMiniController();
	}

	// --------------------------------------------------------------------------------
	// Preparation

	@Override
	protected final void onStartupComplete() {
		super.onStartupComplete();

		// While updating is set, the page is neither loaded nor bound.
		if (!updating) {
			// ----------------------------------------------------------------------------------
			// Initialise HomeScreen attributes

			try {
				MobileApplication app = (MobileApplication) getApplication();
				Vector<Page> pages = app.getHomeScreenItems();

				page = findSectionItem(getDataAddress());
				if (page == null) {
					// If the page list is empty, firstElement throws NoSuchElementException.
					page = pages.firstElement();
				}
				pageLayout.setPage(page);
				pageLayout.setEventListener(new PageLayout.PageEventListener() {

					@Override
					public void playItem(PlayerConfig config, DataAddress address) {
						HomeActivity.this.openPlayer(config, address);
					}

					@Override
					public void openItem(DataAddress address) {
						HomeActivity.this.openMovie(address, null);
					}

					@Override
					public void launchApplication(Item item) {
						HomeActivity.this.launchApplication(item);
					}

					@Override
					public void openShow(DataAddress address) {
						HomeActivity.this.openShow(address, null);
					}

					@Override
					public void openExternalLink(Item item) {
						HomeActivity.this.openExternalLink(item);
					}

					@Override
					public void openPlaylist(DataAddress address) {
						HomeActivity.this.openPlaylist(address);
					}

					@Override
					public void openProduct(DataAddress address) {
						HomeActivity.this.openProduct(address);
					}

					@Override
					public void openPage(int index) {
						// The index is a position in the home-screen page list.
						startNewActivity(index);
					}

					@Override
					public Vector<Page> getPages() {
						// If loading fails, an empty Vector is returned, so callers never receive
						// null.
						Vector<Page> pages = null;
						try {
							pages = ((MobileApplication) getApplication()).getHomeScreenItems();

						} catch (HomeScreenLoader.LoaderException e) {
							e.printStackTrace();
							pages = new Vector<Page>();
						}

						return pages;
					}
				});

				// The page is still shown when it has no sections; the dialog tells the user there
				// is no content.
				if (page.sections.isEmpty()) {
					showSimpleDialogRes(R.string.info_nocontent);
				}

			} catch (HomeScreenLoader.LoaderException e) {
				e.printStackTrace();
				showErrorDialogWithError(new Error(
						getResources().getString(R.string.failed_to_load_data),
						3022));
			}
		}
	}

	// ##########################################################################################
	// ACTIVITY CREATION

	/**
	 * Opens the page at the given index in a new activity.
	 */
	private void startNewActivity(int index) {
		try {
			// An index outside the page list throws from get.
			Page page = ((MobileApplication) getApplication()).getHomeScreenItems().get(index);
			Intent intent = ActivityRouter.createIntent((Context) this, page);
			// The new activity is marked as not being the home page and is given the page name as
			// its title.
			intent.putExtra("com.eldelin.fuugo.coremobile.is.home", false);
			intent.putExtra("com.eldelin.fuugo.coremobile.title", page.name);
			startActivity(intent);

		} catch (HomeScreenLoader.LoaderException e) {
			e.printStackTrace();
		}
	}

	// ##########################################################################################

	@Override
	public void onStart() {
		super.onStart();

		if (isAppReady())
			onResumeComplete();

		startAnalyticsReporting();
	}

	@Override
	protected final void onResumeComplete() {
		super.onResumeComplete();

		// Sections are started only when no update is in progress, the same rule onStartupComplete
		// follows.
		if (!updating) {
			pageLayout.startVisibleSections();
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		// ------------------------------------------------

		pageLayout.resetAll();
		stopAnalyticsReporting();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		pageLayout.destroySections();
	}

	// ##########################################################################################
}
