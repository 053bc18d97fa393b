/*
 * Shows one Section's items in a horizontal Gallery, picking a promo or episode adapter from the
 * section's card layout and sizing the content area from its cell metric. Inflation finds the
 * gallery and its empty view. setSection then builds the adapter, decoration, height and title.
 * start fills the adapter, or registers this view as listener on a PlaybackObserver or
 * BackgroundLoader so that onItemChanged can fill it later. When there is nothing to show, a
 * single background image item takes the items' place. Click and focus callbacks map gallery
 * positions back to the section's own item vector, so setSection must run before start,
 * updateItems or any callback.
 */
package com.eldelin.fuugo.coremobile.ui.sections;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.eldelin.fuugo.core.ui.metric.CellStyleFactory;
import com.eldelin.fuugo.core.ui.metric.Metric;
import com.eldelin.fuugo.coremobile.R;
import com.eldelin.fuugo.coremobile.ui.LoadMoreListener;
import com.eldelin.fuugo.coremobile.ui.player.MediaSectionView;
import com.eldelin.fuugo.coremobile.ui.MediaItemViews;
import com.eldelin.fuugo.coremobile.ui.adapters.EpisodeAdapter;
import com.eldelin.fuugo.coremobile.ui.adapters.PromoItemAdapter;
import com.eldelin.fuugo.callback.ItemObserver;
import com.eldelin.fuugo.callback.PlaybackObserver;
import com.eldelin.fuugo.data.loader.BackgroundLoader;
import com.eldelin.fuugo.d.factory.MediaItemFactory;
import com.eldelin.fuugo.model.items.Item;
import com.eldelin.fuugo.model.items.ItemContainer;
import com.eldelin.fuugo.model.sections.AsyncSection;
import com.eldelin.fuugo.model.sections.Section;
import com.eldelin.fuugo.utils.AspectRatio;

import java.util.Vector;

/**
 * The layout for the gallery, supports updates etc.
 */
public class GallerySectionLayout extends LinearLayout implements SectionView, MediaSectionView, ItemObserver {
	private Section section = null;
	private EpisodeAdapter adapter;
	/**
	 * Read by centerSelection; when false, filling the adapter leaves the gallery's selection
	 * where it was.
	 */
	private boolean focusToCenter = false;
	private Gallery gallery;
	private ImageView emptyImage;
	private LoadMoreListener loadMoreListener = null;
	/**
	 * Set only from the supportsDecorations layout attribute; when true, setSection puts the
	 * section's decoration over the gallery.
	 */
	private boolean supportsDecorations = false;
	/**
	 * Kept so that a disableSelection call made before setSection still reaches the adapter
	 * created there.
	 */
	private boolean selectable = true;
	private boolean activeOnSelection = false;

	public GallerySectionLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The TypedArray must be recycled after reading, which is done two lines below.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SectionLayout);
		supportsDecorations = a.getBoolean(R.styleable.SectionLayout_supportsDecorations, false);
		a.recycle();
	}

    /**
     * Reloads the adapter with the section's current items.
     */
    @Override
    public final void updateItems() {
        // Requires setSection to have run first; both adapter and section are null until then.
        adapter.setItems(this.section.getItems());
    }

    public String toString() {
        return "GallerySectionLayout@" + this.section;
    }

    @Override
    public final void setVisible(final boolean visible) {
        setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public final void playAnimation(final Animation animation) {
        startAnimation(animation);
    }

    /** Hides the gallery of the section; the view itself stays. */
    @Override
    public final void hideSection() {
        // INVISIBLE keeps the gallery's space in the layout, so the section's height does not
        // collapse.
        gallery.setVisibility(View.INVISIBLE);
    }

    @Override
    public final void showSection() {
        gallery.setVisibility(View.VISIBLE);
    }

    @Override
    public final void resetFocus() {
        gallery.clearFocus();
    }


    public void setUnselectedAlpha(float unselectedAlpha) {
		gallery.setUnselectedAlpha(unselectedAlpha);
	}

	public void setActiveOnSelection(boolean activeOnSelection) {
		this.activeOnSelection = activeOnSelection;
	}

	@Override
	public void onFinishInflate() {
		super.onFinishInflate();
		gallery = (Gallery) findViewById(R.id.section_gallery);
        final View emptyView = findViewById(R.id.gallery_empty_view);
		gallery.setEmptyView(emptyView);
        // applyAdapter needs both the gallery and the adapter, so whichever of onFinishInflate and
        // setSection runs second attaches the adapter.
        applyAdapter();
		// Gaps between cells are twice the shared item spacing.
		gallery.setSpacing(CellStyleFactory.getInstance().itemSpacing * 2);
		emptyImage = (ImageView) findViewById(R.id.empty_section_image);
	}

	@Override
	public void setSection(Section section) {
		this.section = section;

        // The two promo layouts get PromoItemAdapter, a subtype of EpisodeAdapter; every other
        // layout gets a plain EpisodeAdapter.
        if (this.section.cardLayout == Section.CardLayout.ENORMOUS_PROMO_PRODUCT
                || this.section.cardLayout == Section.CardLayout.LARGE_PROMO_PRODUCT_L15) {
            adapter = new PromoItemAdapter(getContext());
        } else {
            adapter = new EpisodeAdapter(getContext());
        }

		adapter.setSelector(R.drawable.selector_media_item_gallery);
		// This view is the adapter's observer.
		adapter.setObserver(this);
		adapter.setSelectable(selectable);
        applyAdapter();

		if(supportsDecorations) {
			initDecoration();
		}

		// updateHeight passes the metric to the adapter, so it must run after the adapter is
		// created.
		updateHeight();
		updateTitle();
	}

	private void applyAdapter() {
		if(gallery != null && this.adapter != null)	gallery.setAdapter(adapter);
	}

	public final void hideTitle() {
		final TextView title = (TextView) findViewById(R.id.textView);
		if (title != null) title.setVisibility(View.GONE);
	}

	/**
	 * Shows the section title, unless it is empty or the title view is already hidden.
	 */
	private void updateTitle() {
		if (this.section != null) {
			final TextView title = (TextView) findViewById(R.id.textView);
			if (title != null) {
				final String text = this.section.getMetadata(Item.MetadataKey.TITLE);
				// Once the title is GONE, for example after hideTitle, later updates keep it
				// hidden even when text exists.
				if (!text.isEmpty() && title.getVisibility() != View.GONE) {
					title.setText(text);
					title.setVisibility(View.VISIBLE);
				} else {
					title.setVisibility(View.GONE);
				}
			}
		}
	}

	private void initDecoration() {
		if (this.section != null && this.section.hasDecoration()) {
            new StringBuilder("initDecoration() - ")
                    .append(this.section.decorationResId).append(", ")
                    .append(this.toString());

            FrameLayout contentRoot = (FrameLayout) findViewById(R.id.section_gallery_content_root);
            // The decoration drawable is set as the frame's foreground, so it is drawn on top of
            // the gallery cells.
            contentRoot.setForeground(this.getResources().getDrawable(this.section.decorationResId));
		}
	}

	@Override
	public Section getSection() {
		return section;
	}

	/**
	 * Reports clicked items, looked up in the section's items.
	 * @param listener the listener to inform
	 */
	@Override
	public void setMediaItemSelectionListener(final MediaItemSelectionListener listener) {
		gallery.setOnItemClickListener(new Gallery.OnItemClickListener() {
            @Override
            public final void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                //the section's items are used instead of the elements in the view
                if (section != null) {
                    // Positions index the section's vector directly, so they are assumed to match
                    // the adapter's order.
                    Vector<Item> items = section.getItems();
                    if (!items.isEmpty()) {
                        Item item = items.elementAt(position);
						listener.onItemSelected(item);
						if (activeOnSelection) {
							// With activeOnSelection, the clicked item is also marked active in
							// the adapter.
							adapter.setActiveItem(item);
						}
                    }
                }
            }
        });
	}

	/**
	 * Reports focused items and informs the load more listener when the last item is focused.
	 * @param listener the listener to inform
	 */
	public void setMediaItemFocusListener(final MediaItemFocusListener listener) {
		gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public final void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
				if (section != null) {
					//the section's items are used instead of the elements in the view
					Vector<Item> items = section.getItems();
                    // With no items, the focus listener is not informed.
                    if (items.isEmpty()) return;
                    Item item = items.elementAt(position);
                    listener.onItemFocused(item);

					// call listener to load more items when
					// - a load more listener is set
					// - last item
					if(loadMoreListener != null && item == items.lastElement()) {
						loadMoreListener.onLoadMore();
					}
				}
			}
			public final void onNothingSelected(AdapterView<?> arg0) {
			}
		});
	}

	@Deprecated
	public void setLoadMoreListener(LoadMoreListener loadMoreListener) {
		this.loadMoreListener = loadMoreListener;
	}

	private void updateHeight() {
        if (this.section != null) {
            final CellStyleFactory cellStyleFactory = CellStyleFactory.getInstance();
            final Metric metric = cellStyleFactory.getMetric(this.getContext(), this.section.cardLayout, this.section.cellVariant);
            new StringBuilder("updateHeight() - ").append(metric);
            adapter.setMetric(metric);
            //the height of the content root is set manually
            ViewGroup.LayoutParams params = findViewById(R.id.section_gallery_content_root).getLayoutParams();
            final AspectRatio aspectRatio = MediaItemViews.getAspectRatio(getContext(), metric);
            params.height = aspectRatio.height;
        }
	}

    /**
     * Fills the adapter with the section's items, or requests them if they still need to be loaded.
     */
    @Override
    public final void start() {
        new StringBuilder("start() - ").append(this);
        if (this.section != null) {
            // The empty-section image is hidden before any content is shown.
            emptyImage.setVisibility(View.GONE);
            if (this.section instanceof AsyncSection) {
                final AsyncSection asyncSection = (AsyncSection) this.section;
                // For a section still needing data, this view registers on the section's observer
                // and then calls clearProperty with the section; the result arrives in
                // onItemChanged. Without an observer, the adapter keeps its current items.
                if (asyncSection.needsLoading()) {
                    // listen to the observer for the update
                    // and request the section.
                    final PlaybackObserver playbackObserver = asyncSection.playbackObserver;
                    if (playbackObserver != null) {
                        playbackObserver.addListener(this);
                        playbackObserver.clearProperty(asyncSection);

                    }
                } else if (!asyncSection.getItems().isEmpty()) {
                    adapter.setItems(asyncSection.getItems());
                    // Loaded items are shown at once, and the selection is centred if enabled.
                    centerSelection();
                } else  {
	                showBackground();
                }
            } else {
	            final Vector<Item> items = this.section.getItems();

	            // show background while a single expandable item container is loaded.
	            boolean showBackground = false;
	            // A section whose only item is an expanded ItemContainer is treated as still
	            // loading its children.
	            if (items.size() == 1) {
		            final Item item = items.firstElement();
		            if (item instanceof ItemContainer && !(((ItemContainer) item).isCollapsed())) {
			            showBackground = true;
		            }
	            }

	            if (showBackground) {
		            // An empty item list lets the gallery show its empty view while the
		            // BackgroundLoader works; its result returns through onItemChanged.
		            adapter.setItems(new Vector<Item>());

		            BackgroundLoader backgroundLoader = new BackgroundLoader();
                    backgroundLoader.addListener(this);
                    backgroundLoader.clearProperty(items.firstElement());

	            } else {
		            adapter.setItems(items);
		            centerSelection();
	            }
            }

            // Runs after every branch, including the ones that only registered a listener.
            adapter.refresh();
        }
    }

	/**
	 * Selects the middle of what fits on screen. Example: with 5 visible items, 3 items select
	 * index 1 and 8 items select index 2.
	 */
	private void centerSelection() {
		if (focusToCenter && this.section != null) {
			final CellStyleFactory cellStyleFactory = CellStyleFactory.getInstance();
			final Metric metric = cellStyleFactory.getMetric(this.getContext(), this.section.cardLayout, this.section.cellVariant);
			final int visibleItems = metric.visibleItems;
			final int total = this.section.items.size();

			if (this.section.items.size() < visibleItems ) {
				gallery.setSelection(total / 2);
			} else {
				gallery.setSelection(visibleItems / 2);
			}
		}
	}

	@Override
	public final void reset() {
		// Detaches this view so the observer stops reporting to a reset section.
		if (section instanceof AsyncSection && ((AsyncSection) section).playbackObserver != null) {
			((AsyncSection) section).playbackObserver.removeListener(this);
		}
	}

	/**
	 * This method is part of the observer
	 */
    @Override
	public final void onItemChanged(final ItemObserver itemObserver, final Item item, boolean success) {
        // Notifications addressed to other observers are ignored.
        if (itemObserver == this) {
            new StringBuilder("onLoaded() - ").append(item).append(", success: ").append(success);
            if (item instanceof AsyncSection) {
                final AsyncSection asyncSection = (AsyncSection) item;
                if (!asyncSection.getItems().isEmpty()) {
                    adapter.setItems(asyncSection.getItems());

                } else {
	                showBackground();
                }
                // The section is marked loaded whether items arrived or the background was shown.
                asyncSection.loaded = true;

            } else {
                boolean handled = false;

                // expanded item container
                if (item instanceof ItemContainer && ((ItemContainer)item).getId() == item.getId()) {
                    final ItemContainer ic = (ItemContainer)item;

                    // A collapsed container is still counted as handled but changes nothing.
                    if (!ic.isCollapsed()) {
                        if (!ic.getItems().isEmpty()) {
                            // The section's items are replaced by the container's children, so
                            // click and focus lookups index the same list as the adapter.
                            section.items = ic.getItems();
                            adapter.setItems(ic.getItems());
						    if (focusToCenter) centerSelection();
                        } else {
	                        showBackground();
                        }
                    }
                    handled = true;
                }

                // single item with asset loaded.
                if (!handled) {
                    // Any other item counts only if its id matches one of the section's items;
                    // then the adapter redraws so the loaded asset appears.
                    boolean updateAsset = false;
                    final Vector<Item> originalItems = section.getItems();
                    for (final Item i : originalItems) {
                        if (i.getId() == item.getId()) {
                            updateAsset = true;
                            break;
                        }
                    }

                    if (updateAsset) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
	}

	/**
	 * The adapter holds one image item built from the section's background image, while the
	 * section's own items stay unchanged.
	 */
	private void showBackground() {
		final Vector<Item> backgrounds = new Vector<Item>();
		final Item bg = MediaItemFactory.createImageItem(section.getImage(Item.ImageType.BACKGROUND));
		backgrounds.add(bg);
		adapter.setItems(backgrounds);
	}

    /**
     * Whether the selection is moved to the center when items are shown.
     * @param focusToCenter true to center the selection
     */
    public void setFocusToCenter(final boolean focusToCenter) {
        this.focusToCenter = focusToCenter;
    }

	public void setFocusToItem(Item item) {
		if (section != null) {
			// A negative index is ignored by setFocusToIndex, so only the active-item marking
			// takes effect then.
			final int index = section.indexOf(item);

			if (activeOnSelection) {
				adapter.setActiveItem(item);
			}
			setFocusToIndex(index);
		}
	}

	/**
     * Selects the item at the given index.
     * @param selectedIndex the index to focus on.
     */
    public void setFocusToIndex(final int selectedIndex) {
        if (selectedIndex >= 0) {
            // Posting runs the selection on the UI thread after work already queued there, such as
            // a layout caused by new adapter data. Passing false selects without animation.
            gallery.post(new Runnable() {
                public final void run() {
                    gallery.setSelection(selectedIndex, false);
                }
            });
        }
    }

    /**
     * Shows or hides the gallery.
     * @param activeSection true to show the gallery
     */
    @Override
    public void setActive(final boolean activeSection) {
        if (activeSection) {
            setVisibility(View.VISIBLE);
        } else {
            setVisibility(View.GONE);
        }
    }

    @Override
    public final boolean isActiveSection() {
        // An INVISIBLE layout still counts as active; only GONE does not.
        return getVisibility() != View.GONE;
    }

    /**
     * Whether selection callbacks are sent while the gallery is flinging.
     * @param onTouch true to send callbacks during a fling
     */
    public void setCallbackDuringFling(boolean onTouch) {
        gallery.setCallbackDuringFling(onTouch);
    }

    public Item getSelectedMediaItem() {
        // Returns the adapter's object at the selected position cast to Item, which may be the
        // background image item, or null when nothing is selected.
        return (Item) gallery.getSelectedItem();
    }

	@Override
	public final void destroy() {
	}

	/**
	 * Works both before and after setSection, through the selectable field and, if an adapter
	 * exists, through the adapter directly.
	 */
	public final void disableSelection() {
		this.selectable = false;
		if(this.adapter != null) {
			this.adapter.setSelectable(false);
		}
	}
}
