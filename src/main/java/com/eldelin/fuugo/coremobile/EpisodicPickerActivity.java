/*
 * Shows one show's cover, title and description beside a list of its seasons and a grid of the
 * selected season's episodes, and opens the player when a clip episode is clicked. When the app is
 * ready, onStartupComplete creates a BackgroundLoader as the playback observer and a
 * ContentLoader, and asks the loader to resolve the intent's data address. onContentReady hands an
 * ItemContainer to prepareSeasons. That method lists each season at once unless it is playable and
 * the observer has a property for it; those seasons are passed to clearProperty and come back
 * later through onItemChanged. addSeason selects the first season that gets listed. onStop pauses
 * the adapters and detaches the observer, and onResumeComplete reattaches it and passes unlisted
 * seasons to it again.
 */
package com.eldelin.fuugo.coremobile;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.eldelin.fuugo.callback.ItemObserver;
import com.eldelin.fuugo.callback.PlaybackObserver;
import com.eldelin.fuugo.model.items.Item;
import com.eldelin.fuugo.model.items.ItemContainer;
import com.eldelin.fuugo.homescreen.loader.HomeScreenLoader;
import com.eldelin.fuugo.model.sections.Section;
import com.eldelin.fuugo.core.ui.metric.CellStyleFactory;
import com.eldelin.fuugo.core.ui.metric.Metric;
import com.eldelin.fuugo.core.utils.ContentLoader;
import com.eldelin.fuugo.core.utils.DataAddress;
import com.eldelin.fuugo.coremobile.ui.adapters.EpisodeAdapter;
import com.eldelin.fuugo.data.loader.BackgroundLoader;
import com.eldelin.fuugo.utils.Error;
import com.squareup.picasso.Picasso;

import java.util.Vector;

//==========================================================================================

/**
 * Presents multiple episodes from any number of seasons.
 */
@SuppressLint("Registered")
public class EpisodicPickerActivity extends CastPlayerActivity
		implements ContentLoader.ContentListener, ItemObserver {

	// ##########################################################################################

	private ImageView			coverView					= null;

	/**
	 * The show pair and the episode pair share one area; setShowInfoVisible always makes exactly
	 * one pair visible.
	 */
	private TextView			showTitleView				= null;
	private TextView			showDescriptionView			= null;
	private TextView			episodeTitleView			= null;
	private TextView			episodeDescriptionView		= null;

	/**
	 * Positions in this list index straight into listedSeasons, because the adapter is given that
	 * same Vector.
	 */
	private ListView			seasonList					= null;
	private EpisodeAdapter		seasonAdapter				= null;

	/**
	 * This adapter receives items only from selectSeason, so the grid stays empty until a season
	 * is selected.
	 */
	private EpisodeAdapter		episodeAdapter				= null;
	private GridView			episodeGrid					= null;

	private ContentLoader		contentLoader				= null;
	/**
	 * This is the Vector the season adapter renders, so callers add to it first and then call
	 * addSeason to notify. The contains checks on it keep a season from being listed twice.
	 */
	private Vector<Item>		listedSeasons				= new Vector<Item>();
	/**
	 * Stays null until the first season is listed. The episode click handler reads its id to build
	 * the player address.
	 */
	private Item				selectedSeason				= null;
	/**
	 * Stays null until onStartupComplete runs, which is why onStop and onResumeComplete check it.
	 */
	private PlaybackObserver	playbackObserver			= null;
	/**
	 * The show whose seasons prepareSeasons went through; onResumeComplete asks again for the
	 * seasons whose loading onStop dropped.
	 */
	private ItemContainer		show						= null;
	/**
	 * Set by the first ItemContainer season that reaches applySeasonLayout, even one with no
	 * episodes, so only that season decides the episode card shape.
	 */
	private boolean				layoutApplied				= false;

	// ##########################################################################################

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		validateIntentAddress();

		setContentView(R.layout.activity_episodic_picker);

		// --------------------------------------------------------------------------------
		// Variables

		coverView = (ImageView) findViewById(R.id.show_cover);

		showTitleView = (TextView) findViewById(R.id.show_title);
		showDescriptionView = (TextView) findViewById(R.id.show_description);
		episodeTitleView = (TextView) findViewById(R.id.episode_title);
		episodeDescriptionView = (TextView) findViewById(R.id.episode_description);

		// --------------------------------------------------------------------------------
		// Season List

		seasonList = (ListView) findViewById(R.id.season_list);
		// The empty view shows while listedSeasons has no entries, for example while seasons are
		// still loading.
		seasonList.setEmptyView(findViewById(R.id.season_list_empty_view));

		Metric seasonMetric = CellStyleFactory.getInstance().create(this,
				Section.CardLayout.SMALL_3_TO_1_L4,
				null);

		seasonAdapter = new EpisodeAdapter(this);
		seasonAdapter.setMetric(seasonMetric);
		seasonAdapter.setItems(listedSeasons);
		seasonList.setAdapter(seasonAdapter);

		// A touch click and a selection move both lead to selectSeason for the season at that
		// position.
		seasonList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				Item season = listedSeasons.get(position);
				selectSeason(season);
			}
		});

		seasonList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent,
					View view,
					int position,
					long id) {
				Item season = listedSeasons.get(position);
				selectSeason(season);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parentView) {
				// With no season selected, the show's own title and description are shown again.
				setShowInfoVisible(true);
			}
		});

		// --------------------------------------------------------------------------------
		// Episode Grid

		episodeGrid = (GridView) findViewById(R.id.episode_grid);
		episodeGrid.setEmptyView(findViewById(R.id.empty_view));

		episodeAdapter = new EpisodeAdapter(this);

		Metric episodeMetric = CellStyleFactory.getInstance().create(this,
				Section.CardLayout.MEDIUM_16_TO_9_L1,
				null);

		// Landscape cards are the default; applySeasonLayout may swap them for portrait cards once
		// the first season is known.
		episodeAdapter.setMetric(episodeMetric);

		episodeGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int index, long id) {
				Item episode = episodeAdapter.getItemAt(index);
				new StringBuilder("goToNextActivity() - ").append(episode);

				DataAddress address = getDataAddress();
				Item.ItemType type = episode.getItemType();

				// Only CLIP episodes are opened. The content address keeps the page and section of
				// this activity's address and adds the selected season's id and the episode's id.
				// Other item types open nothing.
				if (type == Item.ItemType.CLIP) {
					openPlayer(ActivityRouter.selectPlayerConfig(episode), DataAddress.forContent(
							address.page,
							address.section,
							selectedSeason.getId(),
							episode.getId()));
				} else {
					new StringBuilder("... - ERROR - invalid content type: ").append(type);
				}
			}

		});

		episodeGrid.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent,
					View view,
					int position,
					long id) {
				// The focus check means a selection change while the grid is unfocused leaves the
				// show info in place.
				if (episodeGrid.hasFocus()) {
					Item episode = episodeAdapter.getItemAt(position);
					setShowInfoVisible(false);
					episodeTitleView.setText(episode.getMetadata(Item.MetadataKey.TITLE));
					episodeDescriptionView.setText(episode.getMetadata(Item.MetadataKey.DESCRIPTION));
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parentView) {
				setShowInfoVisible(true);
			}
		});

		episodeGrid.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// On gaining focus, the first episode's details are shown even before any
				// selection event. On losing focus, the show info returns. If the grid is empty,
				// the view is left as it is.
				if (hasFocus) {
					if (episodeAdapter.getCount() > 0) {
						Item episode = episodeAdapter.getItemAt(0);
						setShowInfoVisible(false);
						episodeTitleView.setText(episode.getMetadata(Item.MetadataKey.TITLE));
						episodeDescriptionView.setText(episode.getMetadata(Item.MetadataKey.DESCRIPTION));
					}
				} else {
					setShowInfoVisible(true);
				}
			}
		});

		// Columns and frame width are set before the adapter is attached.
		applyEpisodeMetric(episodeMetric);

		episodeGrid.setAdapter(episodeAdapter);

		// --------------------------------------------------------------------------------
		// CAST...

		if (isAppReady())
			onStartupComplete();

		// Set up mini-controller items
		setupMiniController();

		// --------------------------------------------------------------------------------
		// Toolbar

		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setDisplayUseLogoEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeAsUpIndicator(R.drawable.icon_back);
	}

	// TOOLBAR -----------------------------------------------------------------------------

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		// The home button finishes the activity; any other item goes to the superclass.
		boolean consumed = false;
		switch (menuItem.getItemId()) {
		case android.R.id.home:
			finish();
			consumed = true;
			break;

		}

		if (!consumed)
			consumed = super.onOptionsItemSelected(menuItem);

		return consumed;
	}

	// ##########################################################################################

	private void applyEpisodeMetric(Metric episodeMetric) {
		// The grid uses one column fewer than the metric's columnCount, and the result frame is
		// sized to fit exactly those columns with one spacing each. For example, columnCount 4,
		// cellWidth 300 and cellSpacing 10 give 3 columns, so the width is 3*300 + 3*10 = 930.
		final int numColumns = episodeMetric.columnCount - 1;
		episodeGrid.setNumColumns(numColumns);
		episodeGrid.setColumnWidth(episodeMetric.cellWidth);

		// ------------------------------------------------

		View resultFrame = findViewById(R.id.result_frame);

		final CellStyleFactory csf = CellStyleFactory.getInstance();

		final int cellsWidth = numColumns * episodeMetric.cellWidth;
		final int spaceWidth = (numColumns) * csf.cellSpacing;
		final int totalWidth = cellsWidth + spaceWidth;

		// The width is written into the frame's existing layout params.
		resultFrame.getLayoutParams().width = totalWidth;
	}

	// ##########################################################################################

	private void setShowInfoVisible(boolean visible) {
		if (visible) {
			showTitleView.setVisibility(View.VISIBLE);
			showDescriptionView.setVisibility(View.VISIBLE);
			episodeTitleView.setVisibility(View.GONE);
			episodeDescriptionView.setVisibility(View.GONE);
		} else {
			showTitleView.setVisibility(View.GONE);
			showDescriptionView.setVisibility(View.GONE);
			episodeTitleView.setVisibility(View.VISIBLE);
			episodeDescriptionView.setVisibility(View.VISIBLE);
		}
	}

	// ==========================================================================================
	// MENU

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_player, menu);
		configureOptionsMenu(menu);
		return true;
	}

	// --------------------------------------------------------------------------------
	// Preparation

	@Override
	protected final void onStartupComplete() {
		super.onStartupComplete();

		// Each startup creates a fresh observer and clears show, so a rerun does not reuse the
		// earlier show.
		playbackObserver = new BackgroundLoader();
		show = null;
		playbackObserver.addListener(this);

		contentLoader = new ContentLoader();
		contentLoader.listener = this;

		// ----------------------------------------------------------------------------------
		// Initialise HomeScreen attributes

		try {
			MobileApplication app = (MobileApplication) getApplication();
			// If the home-screen items fail to load, the error dialog is shown, but content
			// resolution below still runs.
			contentLoader.sections = app.getHomeScreenItems();
		} catch (HomeScreenLoader.LoaderException e) {
			e.printStackTrace();
			showErrorDialogWithError(new Error(
					getResources().getString(R.string.failed_to_load_data),
					3027));
		}

		// ----------------------------------------------------------------------------------
		// Request the actual content

		contentLoader.preload = true;

		// A failed request is shown as error 3027, as a failed load; results come through
		// onContentReady.
		try {
			DataAddress address = getDataAddress();
			contentLoader.resolveContent(address);
		} catch (Exception e) {
			new StringBuilder("resolveContent() -  WARNING - unable to resolve content: ").append(
					getIntent()).append(", ").append(getIntent().getExtras());
			e.printStackTrace();
			showErrorDialogWithError(new Error(
					getResources().getString(R.string.failed_to_load_data),
					3027));
		}
	}

	// ==========================================================================================

	@Override
	public final void onContentReady(Item container) {
		new StringBuilder("onDataAvailable() - ").append(container);

		// Content that is not an ItemContainer is ignored, so no seasons appear.
		if (container instanceof ItemContainer) {
			prepareSeasons((ItemContainer) container);
		}
	}

	/**
	 * These ContentListener callbacks deliberately do nothing here.
	 */
	@Override
	public final void onContent(Item data) {
	}

	@Override
	public final void onError(String reason) {
	}

	@Override
	public final void onContent(Section section) {
		new StringBuilder("onDataAvailable() - ").append(section);
	}

	// ==========================================================================================

	private void prepareSeasons(ItemContainer data) {
		// Saved so that onResumeComplete can go over the same seasons again.
		show = data;
		Vector<Item> seasons = data.getItems();

		new StringBuilder("prepareSeasons() - ").append(data).append(" has ").append(
				seasons.size()).append(" seasons");

		String url = data.getImageUrl(Item.ImageType.THUMBNAIL);
		// An empty URL shows the default background directly. Picasso skips its memory cache and
		// falls back to the same default background if loading fails.
		if (url.length() > 0) {
			Picasso.with(this).load(url).skipMemoryCache().error(R.drawable.default_background)
					.into(coverView);
		} else {
			coverView.setImageResource(R.drawable.default_background);
		}

		showTitleView.setText(data.getMetadata(Item.MetadataKey.TITLE));
		showDescriptionView.setText(data.getMetadata(Item.MetadataKey.DESCRIPTION));

		for (Item season : seasons) {
			// A playable season that the observer still has a property for is handed to
			// clearProperty and is not listed yet; it is expected back through onItemChanged.
			// Every other season is listed right away.
			if (season.isPlayable() && playbackObserver.hasProperty(season)) {
				new StringBuilder("... loading: ").append(season);
				playbackObserver.clearProperty(season);
			} else {
				new StringBuilder("... already loaded: ").append(season);
				listedSeasons.add(season);

				if (!layoutApplied)
					applySeasonLayout(season);

				addSeason(season);
			}
		}
	}

	private void addSeason(Item season) {
		new StringBuilder("addSeason() - ").append(season);

		// Callers have already added the season to listedSeasons, so only a refresh is needed
		// here.
		seasonAdapter.notifyDataSetChanged();

		// Only the first season added gets selected and takes focus; later seasons leave the
		// current selection alone.
		if (selectedSeason == null) {
			selectSeason(season);
			seasonList.requestFocus();
		}
	}

	// ==========================================================================================
	// ItemObserver

	@Override
	public final void onItemChanged(ItemObserver subscription, Item item, boolean success) {
		new StringBuilder("onLoaded() - ").append(item);

		// The layout check runs even for a season that is already listed, as long as no container
		// season has set the flag yet.
		if (!layoutApplied)
			applySeasonLayout(item);

		// Seasons already listed by prepareSeasons or an earlier callback are skipped, because
		// contains compares them with equals.
		if (!listedSeasons.contains(item)) {
			listedSeasons.add(item);
			addSeason(item);
		}
	}

	// ==========================================================================================

	private void applySeasonLayout(Item season) {
		// A non-container season does not set the flag, so a later container season can still
		// choose the layout.
		if (season instanceof ItemContainer) {
			layoutApplied = true;

			ItemContainer container = (ItemContainer) season;

			// With no episodes, the flag stays set and the landscape metric from onCreate is kept.
			if (!container.getItems().isEmpty()) {
				Item episode = container.getItems().firstElement();

				boolean hasThumbnail = episode.hasImage(Item.ImageType.THUMBNAIL);
				boolean hasPoster = episode.hasImage(Item.ImageType.POSTER);

				// Poster-only episodes get a portrait card layout
				if (!hasThumbnail && hasPoster) {
					Metric metric = CellStyleFactory.getInstance().create(this,
							Section.CardLayout.SMALL_2_TO_3_L1,
							null);

					// The portrait metric replaces the adapter's metric, and applyEpisodeMetric
					// recomputes the columns and the frame width from it.
					episodeAdapter.setMetric(metric);
					applyEpisodeMetric(metric);
				}
			}
		}
	}

	// ------------------------------------------------------------------------------------------

	@Override
	public void onStart() {
		super.onStart();

		// If the app is not ready yet, onResumeComplete is not called from here.
		if (isAppReady())
			onResumeComplete();
	}

	@Override
	protected final void onResumeComplete() {
		super.onResumeComplete();

		// These calls pair with the pause calls in onStop.
		seasonAdapter.resume();
		episodeAdapter.resume();

		if (playbackObserver != null) {
			// Removing before adding keeps this activity registered only once if onResumeComplete
			// runs more than once.
			playbackObserver.removeListener(this);
			playbackObserver.addListener(this);

			// onStop dropped the seasons still loading; those not listed yet are asked for again.
			if (show != null) {
				for (Item season : show.getItems()) {
					// Only seasons that are still unlisted, playable and have an observer property
					// are passed to clearProperty again. Seasons that are already listed are left
					// alone.
					if (!listedSeasons.contains(season) && season.isPlayable() && playbackObserver.hasProperty(season))
						playbackObserver.clearProperty(season);
				}
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		// The content loader is null if startup never completed.
		if (contentLoader != null)
			contentLoader.stop();

		seasonAdapter.pause();
		episodeAdapter.pause();

		// The observer listener is added again, and the dropped seasons asked for again, in
		// onResumeComplete.
		if (playbackObserver != null) {
			playbackObserver.onStarted();
			// With the listener detached, onItemChanged is not called while the activity is
			// stopped.
			playbackObserver.removeListener(this);
		}
	}

	// ##########################################################################################

	private void selectSeason(Item season) {
		// Only an ItemContainer season can be selected; other seasons are ignored.
		if (!(season instanceof ItemContainer))
			return;
		// The season is highlighted in the list, its episodes replace the grid's items, and the
		// show info is shown again.
		selectedSeason = season;
		seasonAdapter.setActiveItem(season);
		Vector<Item> episodes = ((ItemContainer) season).getItems();
		new StringBuilder("selectSeason() - ").append(season).append(", episodes: ").append(
				episodes.size());

		episodeAdapter.setItems(episodes);
		setShowInfoVisible(true);
	}

	// ##########################################################################################
}
