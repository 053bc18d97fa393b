/*
 * Lets the user pick one entry of a search section and browse its items in a grid. The data
 * address names a section of type SEARCH, whose items fill the genre list. Startup preselects the
 * entry whose id equals address.content, or the first one, and sizes the grid from the section's
 * pickerLayout. Selection goes through selectSection and search to onItemChanged, which fills
 * results on the UI thread, reconfigures the grid and routes clicks by item type. searchManager is
 * created only at startup, so resume and search depend on startup having run first.
 */
package com.eldelin.fuugo.coremobile;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.GridLayoutAnimationController;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;

import com.eldelin.fuugo.core.ui.metric.CellStyleFactory;
import com.eldelin.fuugo.core.ui.metric.Metric;
import com.eldelin.fuugo.core.utils.DataAddress;
import com.eldelin.fuugo.coremobile.ui.adapters.EpisodeAdapter;
import com.eldelin.fuugo.callback.ItemObserver;
import com.eldelin.fuugo.callback.PlaybackObserver;
import com.eldelin.fuugo.model.items.Item;
import com.eldelin.fuugo.model.items.Item.ItemType;
import com.eldelin.fuugo.model.items.Item.MetadataKey;
import com.eldelin.fuugo.model.items.ItemContainer;
import com.eldelin.fuugo.model.items.TypedItemContainer;
import com.eldelin.fuugo.model.sections.Section;
import com.eldelin.fuugo.model.sections.Section.SectionLayout;
import com.eldelin.fuugo.model.sections.Section.CardLayout;
import com.eldelin.fuugo.data.loader.BackgroundLoader;
import com.eldelin.fuugo.utils.Error;

import java.util.Vector;

@SuppressLint("Registered")
public class ContentPickerActivity extends BaseActivity implements ItemObserver {
	/**
	 * Stays null until onStartupComplete. onResumeComplete and search dereference it, so startup
	 * must have run before them; onStop skips it while it is null.
	 */
	private PlaybackObserver searchManager = null;
	/**
	 * Items of the search section. They back genreAdapter, so list positions index this vector.
	 */
	private Vector<Item> searchItems = new Vector<Item>();

	private ListView searchList;
	private GridView resultGrid;
	private EpisodeAdapter genreAdapter;
	private EpisodeAdapter resultAdapter;
	/** The data address of the search section */
	DataAddress address;
	/**
	 * This is the selected genre ({@link TypedItemContainer}) from the search
	 * section.
	 */
	TypedItemContainer selectedSection = null;
	/**
	 * This is the collection of results of the selected genre section item.
	 */
	Vector<Item> results = new Vector<Item>();

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		validateIntentAddress();

		setContentView(R.layout.activity_catalog);

		searchList = (ListView) findViewById(R.id.search_list);
		{
			// Fixed genre card layout, independent of the section, so the list can be built in
			// onCreate.
			final CardLayout layout = CardLayout.SMALL_3_TO_1_L4;
			final Metric metric = CellStyleFactory.getInstance().create(this, layout, null);

			genreAdapter = new EpisodeAdapter(this);

			genreAdapter.underlined =
					getResources().getBoolean(R.bool.cfg_catalog_underline_genre_selector_text);
			// If the activation colour resource is missing, the adapter keeps its default colour.
			try {
				genreAdapter.activationColor =
						getResources().getColor(R.color.catalog_genre_selector_text_activation_color);
			} catch (final Resources.NotFoundException e) {
				// keep the adapter's default color
			}

			// The background resource id is looked up by name only when the drawable resolves;
			// otherwise, or on a missing resource, 0 is passed.
			try {
				genreAdapter.setBackgroundRes(
						getResources()
								.getDrawable(R.drawable.catalog_genre_selector_background_drawable) != null
										? getResources().getIdentifier(
								"catalog_genre_selector_background_drawable", "drawable",
								getPackageName())
										: 0);
			} catch (final Resources.NotFoundException e) {
				genreAdapter.setBackgroundRes(0);
			}
			genreAdapter.setMetric(metric);
			genreAdapter.setSelectable(false);
			searchList.setAdapter(genreAdapter);

			// Clicks and list selection changes both go to selectSection.
			searchList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public final void onItemClick(
						final AdapterView<?> parent, final View view, final int position, final long id) {
					selectSection(genreAdapter.getItemAt(position));
				}
			});

			searchList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				public final void onItemSelected(
						final AdapterView<?> parent, final View view, final int position, final long id) {
					selectSection(genreAdapter.getItemAt(position));
				}

				public final void onNothingSelected(final AdapterView<?> parent) {
					// no action required
				}
			});
		}

		resultGrid = (GridView) findViewById(R.id.result_grid);
		{
			resultAdapter = new EpisodeAdapter(this);
			resultGrid.setAdapter(resultAdapter);

			final View emptyView = findViewById(R.id.empty_view);
			resultGrid.setEmptyView(emptyView);

			final GridLayoutAnimationController controller = new GridLayoutAnimationController(
					AnimationUtils.loadAnimation(this, R.anim.fade_in));
			resultGrid.setLayoutAnimation(controller);

		}

		// Startup runs from onCreate only when the app is already ready.
		if (isAppReady()) {
			onStartupComplete();
		}

	}

	@Override
	protected final void onStartupComplete() {
		super.onStartupComplete();

		// A new loader is created on every call.
		searchManager = new BackgroundLoader();

		// Initialization of address
		address = getDataAddress();
		final Section searchSection = findSection(address);
		if (searchSection != null) {
			// A section of another type only builds a warning string; searchItems stays unfilled,
			// which leads to the "No content" error below.
			if (searchSection.getItemType() == ItemType.SEARCH) {
				searchItems.addAll(searchSection.getItems());

				genreAdapter.setItems(searchItems);
			} else {
				new StringBuilder("... - WARNING - unexpected content type: ").append(searchSection);
			}
			// preselect the item whose id matches the address content, else the first one
			int searchIndex = 0;
			// Example: ids 7, 9 and 12 with address.content 9 give searchIndex 1; with content 4
			// no id matches and index 0 is kept.
			for (int i = 0; i < searchItems.size(); i++) {
				if (searchItems.get(i).getId() == address.content) {
					searchIndex = i;
					break;
				}
			}
			if (!searchItems.isEmpty()) {
				// Every search item must be a TypedItemContainer for this cast to succeed.
				selectedSection = (TypedItemContainer) searchItems.get(searchIndex);
				selectSection(selectedSection);
				configureResultGrid(getPickerLayout());
			} else {
				// Error 3019 names the section title and points at section ids.
				showErrorDialogWithError(
						new Error("No content: " + searchSection.getMetadata(MetadataKey.TITLE),
								"Verify that your section ids are unique!", 3019));
			}
		} else {
			// Shown when no section exists at the address, with error 3020.
			showErrorDialogWithError(
					new Error("Unable to find page: ", address.toString(), 3020));
		}

	}

	/**
	 * Non-container items are ignored. The grid is emptied at once, while results keeps the old
	 * items until new ones arrive.
	 */
	private void selectSection(final Item categoryItem) {
		new StringBuilder("onSelected() - ").append(categoryItem);
		if (categoryItem instanceof TypedItemContainer) {
			resultAdapter.setItems(new Vector<Item>());

			selectedSection = (TypedItemContainer) categoryItem;

			genreAdapter.setActiveItem(selectedSection);

			search(selectedSection);
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		// Resume work runs here only when the app is ready.
		if (isAppReady()) {
			onResumeComplete();
		}
	}

	/**
	 * Registers with the loader, restarts and redraws the result adapter, and repeats the search
	 * when no results have arrived yet.
	 */
	@Override
	protected final void onResumeComplete() {
		super.onResumeComplete();
		searchManager.addListener(this);

		resultAdapter.resume();
		resultAdapter.notifyDataSetChanged();

		if (results.isEmpty() && selectedSection != null) {
			search(selectedSection);
		}
	}

	/**
	 * Search for the contents of the given genre.
	 * @param genre
	 *          the category entry whose contents should be shown.
	 */
	private void search(final Item genre) {
		new StringBuilder("search() - ").append(selectedSection);
		// A genre must be selected; a genre with no items goes to the loader, and one with items
		// is delivered at once as effective.
		if (selectedSection.getItems().isEmpty()) {
			if (searchManager.hasProperty(genre)) {
				searchManager.clearProperty(genre);
			}
		} else {
			onItemChanged(this, selectedSection, true);
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		// The null check covers a stop before startup created the loader; the adapter is paused in
		// either case.
		if (searchManager != null) {
			searchManager.removeListener(this);
			searchManager.onStarted();
		}
		resultAdapter.pause();
	}

	/**
	 * Only an effective callback for the selected container fills the grid; other effective
	 * callbacks are ignored. A non-effective callback shows the no-content message with the item's
	 * title.
	 */
	@Override
	public final void onItemChanged(
			final ItemObserver sender, final Item item, final boolean effective) {
		if (effective) {
			if (item instanceof ItemContainer) {
				final ItemContainer container = (ItemContainer) item;
				if (selectedSection.getId() == item.getId()) {
					new StringBuilder("onLoaded() - ").append(container);
					runOnUiThread(new Runnable() {
						@Override
						public final void run() {
							final Vector<Item> items = container.getItems();
							if (items.size() > 0) {
								resultAdapter.pause();
								// The grid is re-sized from pickerLayout on every delivery, while
								// the adapter is paused.
								configureResultGrid(getPickerLayout());
								resultAdapter.resume();

								results.clear();
								results.addAll(items);
								resultAdapter.setItems(results);
								resultGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
									@Override
									public final void onItemClick(
											final AdapterView<?> parent, final View view, final int position,
											final long id) {
										final Item item = results.get(position);
										final DataAddress itemAddress =
												DataAddress.forContentItem(address.page, address.section, item.getId());
										final ItemType type = item.getItemType();
										// Addresses use address.section. PLAYLIST uses the item
										// address; LIVESTREAM and CLIP add the selected genre's
										// id; MOVIE and SHOW pass the genre title. Any other type
										// opens nothing.
										if (type == ItemType.PLAYLIST) {
											openPlayer(ActivityRouter.selectPlayerConfig(item), itemAddress);
										} else if (type == ItemType.LIVESTREAM) {
											DataAddress cardDataAddress =
													DataAddress.forContent(address.page, address.section, selectedSection.getId(),
															item.getId());
											openPlayer(ActivityRouter.selectPlayerConfig(item), cardDataAddress);
										} else if (type == ItemType.MOVIE) {
											openMovie(itemAddress, selectedSection.getMetadata(MetadataKey.TITLE));
										} else if (type == ItemType.SHOW) {
											openShow(itemAddress, selectedSection.getMetadata(MetadataKey.TITLE));
										} else if (type == ItemType.CLIP) {
											openPlayer(ActivityRouter.selectPlayerConfig(item),
													DataAddress.forContent(address.page, address.section,
															selectedSection.getId(), item.getId()));
										} else {
											new StringBuilder(
													"goToNextActivity() - WARNING - unsupported result type: ")
															.append(type);
										}
									}
								});
								resultGrid.scrollTo(0, 0);

								// The fade-in runs unless the "use_eye_candy" preference is false;
								// an unset preference counts as true.
								if (PreferenceManager.getDefaultSharedPreferences(ContentPickerActivity.this)
										.getBoolean("use_eye_candy", true)) {
									resultGrid.startAnimation(
											AnimationUtils.loadAnimation(ContentPickerActivity.this, R.anim.fade_in));
								}
							} else {
								final String message = String.format(
										getResources().getString(R.string.no_content_available_for),
										selectedSection.getMetadata(MetadataKey.TITLE));
								showErrorMessage(message);
							}
						}
					});
				} // else this is a leftover from a previous load operation
			}
		} else {
			runOnUiThread(new Runnable() {
				@Override
				public final void run() {
					showErrorMessage(String.format(
							getResources().getString(R.string.no_content_available_for),
							item.getMetadata(MetadataKey.TITLE)));
				}
			});
		}
	}

	/**
	 * Takes the clicked View, the signature that layout onClick handlers use, and behaves like the
	 * back key.
	 */
	public void onBackClick(final View backButton) {
		onBackPressed();
	}

	/**
	 * Sizes the result grid and its frame for the given card layout.
	 * @param layout
	 *          the card layout of the results
	 */
	private void configureResultGrid(final CardLayout layout) {
		new StringBuilder("configureResultGrid() ").append(layout);

		final Metric metric = CellStyleFactory.getInstance().create(this, layout);
		final int numColumns = metric.columnCount - 1;
		resultGrid.setNumColumns(numColumns);
		resultGrid.setColumnWidth(metric.columnWidth);
		resultAdapter.setMetric(metric);

		final View resultFrame = findViewById(R.id.result_frame);
		final int width =
				metric.columnWidth * numColumns + numColumns * CellStyleFactory.getInstance().spacing;
		resultFrame.getLayoutParams().width = width;
	}

	/**
	 * Result cards use the pickerLayout of the section at address.
	 */
	private CardLayout getPickerLayout() {
		// The section at address must exist and have a SectionLayout, or this fails.
		final SectionLayout section = findSection(address).layout;
		return section.pickerLayout;
	}
}
