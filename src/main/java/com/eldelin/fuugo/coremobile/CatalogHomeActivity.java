/*
 * Runs a two-pane catalog screen: a list of genres taken from the first section of the page at the
 * activity's data address, and a grid of the chosen genre's items. Startup fills the genre list
 * and selects the first genre. Every selection, by click or by list selection, goes through
 * selectSection, which empties the grid and calls search. search hands a genre that already holds
 * items straight to onItemChanged; for an empty genre it calls clearProperty on searchManager.
 * onItemChanged copies the items into results on the UI thread and wires grid clicks that open
 * content by item type.
 */
package com.eldelin.fuugo.coremobile;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.GridLayoutAnimationController;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;

import com.eldelin.fuugo.core.ui.metric.CellStyleFactory;
import com.eldelin.fuugo.core.ui.metric.Metric;
import com.eldelin.fuugo.core.utils.DataAddress;
import com.eldelin.fuugo.coremobile.ui.EndlessScrollListener;
import com.eldelin.fuugo.coremobile.ui.LoadMoreListener;
import com.eldelin.fuugo.coremobile.ui.adapters.EpisodeAdapter;
import com.eldelin.fuugo.callback.ItemObserver;
import com.eldelin.fuugo.callback.PlaybackObserver;
import com.eldelin.fuugo.model.items.Item;
import com.eldelin.fuugo.model.items.Item.ItemType;
import com.eldelin.fuugo.model.items.Item.MetadataKey;
import com.eldelin.fuugo.model.items.ItemContainer;
import com.eldelin.fuugo.model.items.TypedItemContainer;
import com.eldelin.fuugo.homescreen.loader.HomeScreenLoader;
import com.eldelin.fuugo.model.sections.Page;
import com.eldelin.fuugo.model.sections.Section;
import com.eldelin.fuugo.model.sections.Section.SectionLayout;
import com.eldelin.fuugo.model.sections.Section.CardLayout;
import com.eldelin.fuugo.data.loader.BackgroundLoader;
import com.eldelin.fuugo.utils.Error;

import java.util.Vector;

@SuppressLint("Registered")
public class CatalogHomeActivity extends BaseHomeActivity implements ItemObserver {
	/**
	 * Created with the activity, so it is never null here; onResumeComplete registers this
	 * activity with it and onStop removes it without a null check.
	 */
	private final PlaybackObserver searchManager = new BackgroundLoader();

	private ListView searchList;
	private GridView resultGrid;
	/**
	 * genreAdapter feeds searchList with the genre containers; resultAdapter feeds resultGrid with
	 * the current genre's items.
	 */
	private EpisodeAdapter genreAdapter;
	private EpisodeAdapter resultAdapter;
	/** The data address of the catalog page */
	DataAddress address;
	/** The id of the first section of the page, which holds the genres */
	int sectionId;
	/**
	 * This is the selected genre ({@link TypedItemContainer}) from the first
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
			// The genre list uses a fixed card layout that does not depend on page data, so it can
			// be built before startup has run.
			final CardLayout layout = CardLayout.SMALL_3_TO_1_L4;
			final Metric metric = CellStyleFactory.getInstance().create(this, layout, null);

			genreAdapter = new EpisodeAdapter(this);
			genreAdapter.underlined =
					getResources().getBoolean(R.bool.cfg_catalog_underline_genre_selector_text);
			// The activation colour is optional: if the resource is missing, the adapter keeps its
			// own default.
			try {
				genreAdapter.activationColor =
						getResources().getColor(R.color.catalog_genre_selector_text_activation_color);
			} catch (final Resources.NotFoundException e) {
				// keep the adapter's default color
			}
			// If the drawable resolves, its resource id is looked up by name and passed on; a null
			// drawable or a missing resource both give 0.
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

			// Both a click and a list selection change lead to selectSection, so either kind of
			// input picks a genre.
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

			// onLoadMore is empty, so reaching the end of the grid loads nothing more; the grid
			// shows only what onItemChanged delivered.
			resultGrid.setOnScrollListener(
					new EndlessScrollListener(resultGrid, new LoadMoreListener() {
						@Override
						public final void onLoadMore() {
							// further results are not loaded
						}
					}));

			// The grid shows this view whenever resultAdapter has no items, for example right
			// after selectSection has emptied it.
			final View emptyView = findViewById(R.id.empty_view);
			resultGrid.setEmptyView(emptyView);

			final GridLayoutAnimationController controller = new GridLayoutAnimationController(
					AnimationUtils.loadAnimation(this, R.anim.fade_in));
			resultGrid.setLayoutAnimation(controller);
		}

		// Startup work runs from onCreate only when the app is already ready.
		if (isAppReady()) {
			onStartupComplete();
		}

		setupMiniController();
	}

	/**
	 * Reads the data address and looks up its page. It fills the genre list from the first
	 * section's TypedItemContainer items, selects the first genre, and sizes the grid from that
	 * section's catalogLayout. If the page is not found, the EPG mini dialog is shown, with error
	 * 3018 if that throws. Nothing happens while updating is set.
	 */
	@Override
	protected final void onStartupComplete() {
		super.onStartupComplete();

		// Initialization of address
		address = getDataAddress();

		if (!updating) {
			final Page page = findSectionItem(address);
			if (page != null) {
				final Vector<Section> sections = page.sections;
				final Vector<Item> categories = new Vector<Item>();
				// A page with no sections leaves categories empty, so genreAdapter is not filled
				// and no genre is selected.
				if (sections.size() > 0) {
					final Section section = sections.firstElement();
					sectionId = section.getId();
					for (final Item item : section.getItems()) {
						// Only TypedItemContainer items become genres. Other items of the section
						// are dropped, so list positions need not match section positions.
						if (item instanceof TypedItemContainer) {
							categories.add(item);
						}
					}
					genreAdapter.setItems(categories);
				}

				// select the first category automatically
				if (categories.size() > 0) {
					selectedSection = (TypedItemContainer) categories.get(0);
					selectSection(selectedSection);
					// The layout comes from the first section, addressed by page and sectionId;
					// findSection must find it here.
					final CardLayout layout =
							findSection(DataAddress.forSection(address.page, sectionId)).layout
									.catalogLayout;
					new StringBuilder("configureResultGrid() - ").append(layout);
					final Metric metric = CellStyleFactory.getInstance().create(this, layout);
					// One column fewer than the metric gives. Example: columnCount 5, columnWidth
					// 200, spacing 10 gives 4 columns and a frame width of 4*200 + 4*10 = 840.
					final int numColumns = metric.columnCount - 1;
					resultGrid.setNumColumns(numColumns);
					resultGrid.setColumnWidth(metric.columnWidth);
					resultAdapter.setMetric(metric);

					final View resultFrame = findViewById(R.id.result_frame);
					final int frameWidth =
							metric.columnWidth * numColumns
									+ numColumns * CellStyleFactory.getInstance().spacing;
					resultFrame.getLayoutParams().width = frameWidth;
				}
			} else {
				try {
					showEpgMiniDialog();
				} catch (final HomeScreenLoader.LoaderException e) {
					showErrorDialogWithError(
							new Error("Unable to find page: ", address.toString(), 3018));
				}
			}
		}
	}

	/**
	 * Anything that is not a TypedItemContainer is ignored. The grid is emptied before the search,
	 * but results keeps the previous genre's items until new ones arrive.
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

		// Resume work runs here only when the app is ready; analytics reporting starts here and
		// stops in onStop.
		if (isAppReady()) {
			onResumeComplete();
		}

		startAnalyticsReporting();
	}

	/**
	 * Registers for loader callbacks, restarts the result adapter and redraws it. If no results
	 * have arrived yet, it searches the selected genre again.
	 */
	@Override
	protected final void onResumeComplete() {
		super.onResumeComplete();
		if (!updating) {
			searchManager.addListener(this);

			resultAdapter.resume();
			resultAdapter.notifyDataSetChanged();
			if (results.isEmpty() && selectedSection != null) {
				search(selectedSection);
			}
		}
	}

	/**
	 * Search for the contents of the given genre.
	 * @param genre
	 *          the category entry whose contents should be shown.
	 */
	private void search(final Item genre) {
		new StringBuilder("search() - ").append(selectedSection);
		// The checks use selectedSection while the loader calls use genre; every caller passes
		// selectedSection. The instanceof test is also false when nothing is selected.
		if (selectedSection instanceof TypedItemContainer) {
			if (selectedSection.getItems().isEmpty()) {
				if (searchManager.hasProperty(genre)) {
					searchManager.clearProperty(genre);
				}
			} else {
				onItemChanged(this, selectedSection, true);
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		// Unregistering here means callbacks do not reach the activity while it is stopped; the
		// result adapter is paused until onResumeComplete resumes it.
		searchManager.removeListener(this);
		searchManager.onStarted();
		resultAdapter.pause();

		stopAnalyticsReporting();
	}

	/**
	 * An effective callback for the selected container fills the grid. An effective callback for
	 * another id is ignored, and one carrying a non-container only builds a warning string. A
	 * non-effective callback shows the no-content message with the item's title. A genre must
	 * already be selected, since its id is read.
	 */
	@Override
	public final void onItemChanged(
			final ItemObserver sender, final Item item, final boolean effective) {
		if (effective) {
			if (item instanceof ItemContainer) {
				final ItemContainer container = (ItemContainer) item;
				if (selectedSection.getId() == item.getId()) {
					new StringBuilder("onLoaded() - ").append(container);
					// The grid is updated inside runOnUiThread; when already on the UI thread, as
					// when called from search, the runnable runs at once.
					runOnUiThread(new Runnable() {
						@Override
						public final void run() {
							final Vector<Item> items = container.getItems();
							if (items.size() > 0) {
								resultAdapter.pause();
								resultAdapter.resume();

								// The same results vector is refilled and given to the adapter, so
								// a click position indexes the same list the grid shows.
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
												DataAddress.forContentItem(address.page, sectionId, item.getId());
										final ItemType type = item.getItemType();
										// PLAYLIST opens the item address (page, sectionId, item).
										// LIVESTREAM and CLIP open a content address that also
										// carries the selected genre's id. MOVIE and SHOW pass the
										// item address and the genre title. Any other type opens
										// nothing.
										if (type == ItemType.PLAYLIST) {
											openPlayer(ActivityRouter.selectPlayerConfig(item), itemAddress);
										} else if (type == ItemType.LIVESTREAM) {
											DataAddress cardDataAddress =
													DataAddress.forContent(address.page, sectionId, selectedSection.getId(),
															item.getId());
											openPlayer(ActivityRouter.selectPlayerConfig(item), cardDataAddress);
										} else if (type == ItemType.MOVIE) {
											openMovie(itemAddress, selectedSection.getMetadata(MetadataKey.TITLE));
										} else if (type == ItemType.SHOW) {
											openShow(itemAddress, selectedSection.getMetadata(MetadataKey.TITLE));
										} else if (type == ItemType.CLIP) {
											openPlayer(ActivityRouter.selectPlayerConfig(item),
													DataAddress.forContent(address.page, sectionId,
															selectedSection.getId(), item.getId()));
										} else {
											new StringBuilder(
													"goToNextActivity() - WARNING - unsupported result type: ")
															.append(type);
										}
									}
								});
								// Each new result set starts at the top and fades in.
								resultGrid.scrollTo(0, 0);
								resultGrid.startAnimation(
										AnimationUtils.loadAnimation(CatalogHomeActivity.this, R.anim.fade_in));
							} else {
								// A genre whose container has no items shows the no-content
								// message, formatted with the genre's title.
								final String message = String.format(
										getResources().getString(R.string.no_content_available_for),
										selectedSection.getMetadata(MetadataKey.TITLE));
								showErrorMessage(message);
							}
						}
					});
				} // else this is a leftover from a previous load operation
			} else {
				new StringBuilder("onLoaded() - WARNING - unsupported data: ").append(item);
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
}
