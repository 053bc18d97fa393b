package com.eldelin.fuugo.coremobile.ui.sections;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.eldelin.fuugo.d.factory.MediaItemFactory;
import com.eldelin.fuugo.data.loader.BackgroundLoader;
import com.eldelin.fuugo.core.ui.metric.BoxMetric;
import com.eldelin.fuugo.core.ui.metric.CellStyleFactory;
import com.eldelin.fuugo.core.ui.metric.GridMetric;
import com.eldelin.fuugo.core.ui.metric.Metric;
import com.eldelin.fuugo.core.utils.DummyMediaItemLoader;
import com.eldelin.fuugo.coremobile.R;
import com.eldelin.fuugo.coremobile.ui.MediaItemViews;
import com.eldelin.fuugo.coremobile.ui.host.FragmentHelper;
import com.eldelin.fuugo.callback.ItemObserver;
import com.eldelin.fuugo.callback.PlaybackObserver;
import com.eldelin.fuugo.model.items.Item;
import com.eldelin.fuugo.model.items.ItemContainer;
import com.eldelin.fuugo.model.sections.AsyncSection;
import com.eldelin.fuugo.model.sections.Section;
import com.eldelin.fuugo.utils.AspectRatio;
import com.eldelin.fuugo.utils.IdGenerator;
import com.squareup.picasso.Picasso;

import java.util.Vector;

/**
 * Class designed to be a bridge between {@link Section} data and
 * {@link ViewPager} visualizing those data. It allows pagination
 * through grid pages, each of them shown by a {@link GridPageFragment}.
 *
 * Pages are created for each "bunch" of items. The size of a "bunch" is
 * the row count times the page size, both read from the section's {@link Metric}.
 *
 * This class also implements {@link SectionView} interface so it can
 * be used as a section visualizing graphical component in other classes.
 */
public class ViewPagerSectionLayout extends LinearLayout implements
        View.OnClickListener, SectionView, ItemObserver {

    // adapter class
    private ViewPagerSectionLayout.SectionPagerAdapter pagerAdapter;  // items' source for the ViewPager

    // data structures
    private Section section = null;  // bound to this UI element
    private Item selectedMediaItem = null;  // currently selected item
    private PlaybackObserver loader = null;  // async data loader
    private Vector<View> indicatorViews = new Vector<>();  // used by PageChangeListener

    // layout references
    private ViewPager pager;
    private View emptyView;
    private ImageView emptyImage;

    // layout & listeners'
    private MediaItemSelectionListener mediaItemSelectionListener;
    private boolean autoScaling = true;
    private RowCountPolicy rowCountPolicy = RowCountPolicy.CONFIG_DEFINED;
    private int maxRows = 1;
    private int pageSize = 5;
    private boolean metricsApplied = false;  // has layout been measured?
    private boolean started = false;  // set by the "start" method...
    private boolean startPending = false;  // ...and run once metrics are applied
    private boolean showIndicators = true;
    private boolean infiniteLoopingEnabled = false;
    /**
     * Static, so one call to setMaxPageCount caps the page count of every instance; pages past the
     * cap are dropped together with their items.
     */
    private static int maxPageCount = -1;  // max count of pages. Unlimited when -1


    public ViewPagerSectionLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The inflating context must be an ActionBarActivity, otherwise this cast throws
        // ClassCastException; its support FragmentManager hosts all page fragments.
        FragmentManager manager = ((ActionBarActivity)context).getSupportFragmentManager();
        this.pagerAdapter = new ViewPagerSectionLayout.SectionPagerAdapter(manager);
        // Every page built by the adapter routes item clicks back to onClick of this layout.
        this.pagerAdapter.clickListener = this;
    }

    public static void setMaxPageCount(int pageCount) {
        ViewPagerSectionLayout.maxPageCount = pageCount;
    }

    @Override
    public String toString() {
        return "ViewPagerSectionLayout@" + "Section=" + this.section;
    }

    // ==========================================================
    //                      HELPER CLASSES
    // ==========================================================

    /**
     * Holder of a single page's data.
     */
    private static final class PageData {

        /** Contents for the page. */
        final Vector<Item> items;

        private PageData(Vector<Item> items) {
            this.items = items;
        }

        @Override
        public String toString() {
            return "Data@" + "size=" + this.items.size();
        }
    }


    /**
     * Supplies {@link GridPageFragment} pages to the {@link ViewPager}.
     */
    private static final class SectionPagerAdapter extends FragmentStatePagerAdapter {

        private Metric metric;
        private View.OnClickListener clickListener;
        private int rowCount;
        private int columnCount;
        Vector<PageData> pages = new Vector<>();
        private String name = "";
        /**
         * Copied into each page when getItem builds it, so pages created before onMeasure sets
         * these are sized with 0.
         */
        int pagerWidth = 0;  // set after initial layout measurement
        int pagerHeight = 0;  // set after initial layout measurement
        boolean autoScaling = true;  // true by default
        RowCountPolicy rowCountPolicy = RowCountPolicy.CONFIG_DEFINED;
        /**
         * Once true, getItemPosition reports POSITION_NONE for every page, so each
         * notifyDataSetChanged rebuilds all fragments.
         */
        boolean invalidatePages = false;
        boolean infiniteLooping = false;

        public SectionPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Rows are the row count and columns are the per-row page size; read again by every page
         * created after the call.
         */
        public final void setGridSize(int rowCount, int columnCount) {
            this.rowCount = rowCount;
            this.columnCount = columnCount;
        }

        @Override
        public final int getCount() {

            // standard fixed size
            if(!this.infiniteLooping) {
                return this.pages.size();
            }

            // if infinite looping has been enabled
            return this.pages.size() * 1000;  // 1000 is just an arbitrary number
        }

        @Override
        public final Fragment getItem(int position) {

            // use modulo to recalculate position for infinite looping
            if(this.infiniteLooping) {
                position = this.toRealPosition(position);
            }

            // The page index passed on is the real one, and the fragment keeps this page's item
            // vector itself, not a copy.
            return GridPageFragment.newInstance(
                    this.name, position, this.pages.get(position).items,
                    this.metric, this.clickListener, this.pagerWidth, this.pagerHeight,
                    this.autoScaling, this.rowCountPolicy, this.rowCount, this.columnCount);

        }

        /**
         * Transforms passed-in dynamic position to that one referencing
         * source {@link #pages} data vector.
         *
         * @param dynamicPosition position from getItem() method
         * @return source, real position
         */
        public final int toRealPosition(int dynamicPosition) {
            // Divides by the page count, so this must only run while at least one page exists.
            // Example: 3 pages, position 7 gives page 1.
            return dynamicPosition % this.pages.size();
        }

        /**
         * Forces all pages to be recreated when {@link #invalidatePages} is set.
         */
        @Override
        public final int getItemPosition(Object object) {
            return this.invalidatePages ? POSITION_NONE : super.getItemPosition(object);
        }
    }


    /**
     * Holds the views of a single item in the {@link Section}.
     */
    private static final class ItemViewHolder {
        View view;
        ImageView image;
        TextView primaryText;
        TextView secondaryText;
        TextView tertiaryText;
        Item item;
    }

    /**
     * A single grid page of the pager.
     */
    public final static class GridPageFragment extends Fragment implements ItemObserver {

        private Vector<Item> items;
        private Metric metric;
        private View.OnClickListener clickListener;
        private String name;
        private int page;  // synchronizing viewPager position
        private int rowCount;
        private int columnCount;
        private FragmentHelper helper = null;
        private PlaybackObserver loader = null;
        private boolean dummyLoader = false;
        private Vector<ItemViewHolder> itemViews = new Vector<>();
        private int width = 0;
        private int height = 0;
        private boolean autoFit = true;
        private RowCountPolicy rowCountPolicy = RowCountPolicy.CONFIG_DEFINED;

        /**
         * Creates a new page.
         *
         * @param name section name, for logging purposes
         * @param page section page number, for logging purposes
         * @param items MediaItem list bound to this page
         * @param metric Metric to define layout behaviour
         * @param clickListener listener for clicking MediaItems
         */
        static GridPageFragment newInstance(String name,
                                            int page,
                                            Vector<Item> items,
                                            Metric metric,
                                            View.OnClickListener clickListener,
                                            int width,
                                            int height,
                                            boolean autoFit,
                                            RowCountPolicy rowCountPolicy,
                                            int rowCount,
                                            int columnCount) {

            GridPageFragment df = new GridPageFragment();
            df.items = items;
            df.metric = metric;
            df.clickListener = clickListener;
            df.name = name;
            df.page = page;
            df.width = width;
            df.height = height;
            df.autoFit = autoFit;
            df.rowCountPolicy = rowCountPolicy;
            df.rowCount = rowCount;
            df.columnCount = columnCount;

            return df;
        }

        @Override
        public final String toString() {
            return "GridLayoutFragment@name=" + this.name + ", page=" + this.page;
        }

        @Override
        public final void onAttach(Activity activity) {
            super.onAttach(activity);

            try {
                // onAttach runs before onCreate, so helper is set by the time onCreate reads it.
                this.helper = (FragmentHelper)activity;

            } catch(ClassCastException e) {
                throw new ClassCastException(activity.toString() +
                        " must implement FragmentHelper");
            }
        }

        @Override
        public final void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // to avoid nullpointers...
            if(this.helper.isNativeAvailable()) {
                this.loader = new BackgroundLoader();

            } else {
                this.loader = new DummyMediaItemLoader();
                // Remembered so onResume can swap in a BackgroundLoader once native support
                // becomes available.
                this.dummyLoader = true;
            }
        }

        @Override
        public final View onCreateView(
                LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            // base variables
            GridLayout layout = null;

            // Without a metric no grid is built and onCreateView returns null.
            if(this.metric != null) {

                // variables for margin calculations
                int h = 0;  // top and bottom margin
                int w = 0;  // left and right margin

                // extract layout root
                layout = (GridLayout) inflater.inflate(
                    R.layout.fragment_grid_layout, container, false);
                // rowCount and columnCount must be above 0; the cell size calculation divides by
                // both.
                layout.setColumnCount(this.columnCount);
                layout.setRowCount(this.rowCount);

                // GridLayout would extend margins equally so we must
                // adjust it by hand to get constant spacing
                int pm = this.getResources().getDimensionPixelSize(R.dimen.spacer_pager);
                // Each gap between neighbours gets pm from both cells. Example: 5 columns, pm 4
                // give 4 * 4 * 2 = 32 px.
                int hmax = (this.columnCount - 1) * pm * 2;  // horizontal spacing
                int vmax = (this.rowCount - 1) * pm * 2;  // vertical spacing

                AspectRatio aspect = MediaItemViews.getAspectRatio(this.getActivity(), this.metric);
                int wfull = getWidthFactor(this.metric);
                int hfull = getHeightFactor(this.metric);

                // size of a single item view
                int itemWidth;
                int itemHeight;

                // fit the items into the page
                if(this.autoFit) {

                    // get basic cell size (to fill layout)
                    int _layoutH = (this.height - vmax) / this.rowCount;
                    int _layoutW = (this.width - hmax) / this.columnCount;
                    int _mediaItemW = aspect.width;
                    int _mediaItemH = aspect.height;

                    // difference between item and cell size
                    int dw = _mediaItemW - _layoutW;
                    int dh = _mediaItemH - _layoutH;

                    // (1) item wider than the cell, same height
                    if(dw > 0 && dh == 0) {
                        // Keeps the item's aspect by shrinking the height with the width. Example:
                        // cell 100x128, item 160x128 give 128 * 100 / 160 = 80.
                        _layoutH = _layoutH * _layoutW / _mediaItemW;
                    }

                    // (2) item wider and lower
                    else if(dw > 0 && dh < 0) {
                        _layoutH = _mediaItemH * _layoutW / _mediaItemW;
                    }

                    // (3) item wider and taller
                    else if(dw > 0 && dh > 0) {

                        // decide which dimension to keep
                        if(AspectRatio.preferWidth(_layoutW, _layoutH, _mediaItemW, _mediaItemH)) {
                            // Width is kept and the height follows the item's ratio; integer
                            // division rounds down.
                            _layoutH = _mediaItemH * _layoutW / _mediaItemW;

                        } else {
                            _layoutW = _mediaItemW * _layoutH / _mediaItemH;
                        }
                    }

                    // (4) same width, item taller
                    else if(dw == 0 && dh > 0) {
                        // Same as case 1 with the roles swapped: the width shrinks by cell height
                        // over item height.
                        _layoutW = _layoutW * _layoutH / _mediaItemH;
                    }

                    // (5) item narrower and lower
                    else if(dw < 0 && dh < 0) {

                        // decide which dimension to keep
                        if(AspectRatio.preferWidth(_layoutW, _layoutH, _mediaItemW, _mediaItemH)) {
                            _layoutH = _mediaItemH * _layoutW / _mediaItemW;

                        } else {
                            _layoutW = _mediaItemW * _layoutH / _mediaItemH;
                        }
                    }

                    // (6) item narrower and taller
                    else if(dw < 0 && dh > 0) {
                        // The cell is wide enough, so only the width is narrowed to the item's
                        // ratio at the cell's height.
                        _layoutW = _mediaItemW * _layoutH / _mediaItemH;
                    }

                    AspectRatio boxFit = new AspectRatio(_layoutW, _layoutH);

                    // item width follows the fitted height
                    int heightDelta = aspect.height - hfull;
                    // Example: aspect height 130, hfull 90, wfull 160, fitted height 130 give
                    // ceil((130 - 40) / 90 * 160) = 160. Computed in double so nothing is
                    // truncated before ceil.
                    itemWidth = (int) Math.ceil((double) (boxFit.height - heightDelta) / hfull * wfull);
                    itemHeight = boxFit.height;

                    // get new margins
                    boolean fits = this.rowCount * itemHeight + vmax < this.height;
                    // Outside AUTO_ADJUST an overflowing grid gets no outer vertical margin. Under
                    // AUTO_ADJUST the leftover is halved even when negative, so h can be below 0.
                    h = this.rowCountPolicy != RowCountPolicy.AUTO_ADJUST && !fits ? 0
                            : ((this.height - vmax) - (this.rowCount * itemHeight)) / 2;  // margin
                    w = ((this.width - hmax) - (this.columnCount * itemWidth)) / 2;  // margin
                }

                // 'no scale' policy
                else {
                    // No scaling: the metric's item size is used as is, h stays 0 and only the
                    // width is centred.
                    itemWidth = aspect.width;
                    itemHeight = aspect.height;
                    w = ((this.width - hmax) - (this.columnCount * itemWidth)) / 2;  // margin
                }

                GridLayout.Spec[] layoutRows = createSpecs(this.rowCount);
                GridLayout.Spec[] layoutColumns = createSpecs(this.columnCount);
                int currentRow = 0;
                int currentColumn = 0;

                // loop through all items of the page
                for(int j = 0; j < this.items.size(); j++) {

                    Item item = this.items.get(j);

                    // container to hold basic MediaItem views
                    ItemViewHolder holder = new ItemViewHolder();
                    holder.view = MediaItemViews.createItemView(inflater, this.metric);
                    holder.primaryText = (TextView) holder.view.findViewById(R.id.adapter_media_item_primary_text);
                    holder.secondaryText = (TextView) holder.view.findViewById(R.id.adapter_media_item_secondary_text);
                    holder.tertiaryText = (TextView) holder.view.findViewById(R.id.adapter_media_item_tertiary_text);
                    holder.image = (ImageView) holder.view.findViewById(R.id.adapter_media_item_imageview);

                    // texts are hidden until the item is loaded
                    if(holder.primaryText != null) holder.primaryText.setVisibility(View.GONE);
                    if(holder.secondaryText != null) holder.secondaryText.setVisibility(View.GONE);
                    if(holder.tertiaryText != null) holder.tertiaryText.setVisibility(View.GONE);

                    // using touch listener to change background only while pressed
                    holder.view.setTag(item);
                    holder.view.setFocusable(true);
                    holder.view.setBackgroundResource(R.drawable.shape_media_item_idle);
                    holder.view.setOnTouchListener(new GridItemTouchListener(holder.view));
                    holder.view.setOnFocusChangeListener(new GridItemFocusListener(holder.view));
                    this.itemViews.add(holder);

                    // bind the item so its texts can be populated later
                    holder.item = item;
                    holder.view.setOnClickListener(clickListener);

                    // setting layout parameters
                    GridLayout.LayoutParams params = new GridLayout.LayoutParams(
                        layoutRows[currentRow], layoutColumns[currentColumn]);
                    params.width = itemWidth;
                    params.height = itemHeight;

                    // margins are equal by default, outer edges get the calculated ones
                    int layoutB = layoutRows.length;  // size of the grid (col/row)
                    int layoutL = layoutColumns.length;
                    params.topMargin = pm;
                    params.bottomMargin = pm;
                    params.leftMargin = pm;
                    params.rightMargin = pm;

                    // outer margins
                    if(j < layoutL)
                        params.topMargin = h;  // first row
                    // On a partly filled page the last items get bottom margin h only if they sit
                    // in the grid's final row.
                    if(j >= (layoutB * layoutL) - layoutL)
                        params.bottomMargin = h;  // last row
                    if(j % layoutL == 0)
                        params.leftMargin = w;  // first column...
                    if(j % layoutL == layoutL - 1)
                        params.rightMargin = w;  // ...and last

                    // Wraps back to row 0 once the row index reaches rowCount.
                    if(currentRow % this.rowCount == 0) currentRow = 0;
                    currentColumn++;

                    // end of row - move to the next one
                    if(currentColumn % this.columnCount == 0) {
                        currentColumn = 0;
                        currentRow++;
                    }

                    layout.addView(holder.view, params);
                }
            }

            return layout;
        }

        /**
         * Creates {@link GridLayout.Spec} array for
         * {@link #onCreateView} method.
         *
         * @param elementCount number of elements for the grid
         * @return GridLayout.Spec array
         */
        private static GridLayout.Spec[] createSpecs(int elementCount) {

            GridLayout.Spec[] specs = new GridLayout.Spec[elementCount];
            for(int i = 0; i < elementCount; i++)
                specs[i] = GridLayout.spec(i);
            return specs;
        }

        @Override
        public final void onStart() {
            super.onStart();

            // register for loader callbacks
            this.loader.addListener(this);
        }

        @Override
        public final void onResume() {
            super.onResume();

            // if native initialization was done after creating this
            // fragment, replace the dummy loader with a functional one
            if(this.dummyLoader) {

                if(this.helper.isNativeAvailable()) {
                    this.loader.removeListener(this);
                    this.loader = new BackgroundLoader();
                    this.loader.addListener(this);
                    this.dummyLoader = false;
                }
            }

            // Runs on every resume: items already loaded are drawn at once, the rest wait for
            // onItemChanged.
            this.loadContent(this.items);
        }

        /**
         * Loads content for all underlying MediaItems.
         */
        private void loadContent(final Vector<Item> mediaItems) {

            // null check
            if(mediaItems == null) return;

            // each MediaItem starts a new load session
            for(Item item : mediaItems) {

                // ...only if the Item needs loading
                if(item.needsLoading()) {

                    // start asynchronous loading operation, skip duplicates
                    if(this.loader.hasProperty(item)) {
                        this.loader.clearProperty(item);  // start the loading
                    }
                }

                else this.loadItem(item);
            }
        }

        /**
         * Loads single MediaItem.
         */
        private void loadItem(Item item) {

            // find the view holder bound to the item
            ItemViewHolder holder = null;
            // Items that are not bound to this page leave holder null and are ignored.
            for(ItemViewHolder _holder : this.itemViews) {
                if(_holder.item == item) {
                    holder = _holder;
                    break;
                }
            }

            if(holder != null) {

                // [primary text]
                String text = item.getMetadata(Item.MetadataKey.TITLE);
                if(holder.primaryText != null) {
                    if(text.length() > 0) {
                        holder.primaryText.setText(Html.fromHtml(text));
                        holder.primaryText.setVisibility(View.VISIBLE);
                    } else holder.primaryText.setVisibility(View.GONE);
                }

                // [secondary text]
                if(holder.secondaryText != null) {
                    // Unlike the title and description, a null URL is accepted here and hides the
                    // view.
                    text = item.getLegacyUrl();
                    if(text != null && text.length() > 0) {
                        holder.secondaryText.setText(text);
                        holder.secondaryText.setVisibility(View.VISIBLE);
                    } else holder.secondaryText.setVisibility(View.GONE);
                }

                // [tertiary text]
                if(holder.tertiaryText != null) {
                    text = item.getMetadata(Item.MetadataKey.DESCRIPTION);
                    if(text.length() > 0) {
                        holder.tertiaryText.setText(text);
                        holder.tertiaryText.setVisibility(View.VISIBLE);
                    } else holder.tertiaryText.setVisibility(View.GONE);
                }

                // [background]
                holder.image.setImageResource(R.drawable.default_background);
                text = item.getImageUrl(this.metric.imageKey);
                if(text.length() > 0) {

                    // resize to the metric's size and skip the memory cache
                    Picasso.with(this.getActivity())
                        .load(text)
                        .resize(this.metric.widthFactor, this.metric.heightFactor)
                        .centerCrop()
                        .skipMemoryCache()
                        .error(R.drawable.default_background)
                        .into(holder.image);
                }
            }
        }

        @Override
        public final void onItemChanged(ItemObserver caller, Item item, boolean success) {
            // The success flag is ignored; the item is redrawn with whatever data it now holds.
            this.loadItem(item);
        }

        @Override
        public final void onStop() {
            super.onStop();

            // unregister from the loader
            this.loader.removeListener(this);
            this.loader.onStarted();
        }

    }

    /**
     * Only grid and box metrics carry factors; setSection already rejects every other type.
     */
    private static int getWidthFactor(Metric metric) {

        // check metric type
        if(metric instanceof GridMetric) {
            return ((GridMetric)metric).widthFactor;

        } else if(metric instanceof BoxMetric) {
            return ((BoxMetric)metric).widthFactor;

        } else {
            throw new IllegalArgumentException("invalid Metric: " + metric);
        }
    }

    private static int getHeightFactor(Metric metric) {

        // check metric type
        if(metric instanceof GridMetric) {
            return ((GridMetric)metric).heightFactor;

        } else if(metric instanceof BoxMetric) {
            return ((BoxMetric)metric).heightFactor;

        } else {
            throw new IllegalArgumentException("invalid Metric: " + metric);
        }
    }

    // ==========================================================
    //                     BASIC FUNCTIONS
    // ==========================================================

    /**
     * Binds the layout references after inflation.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // init layout
        this.pager = (ViewPager) this.findViewById(R.id.pager);
        this.pager.setAdapter(this.pagerAdapter);
        // The adapter adds its fragments to the container by view id, so several of these layouts
        // inflated from one XML file each need a distinct id.
        this.pager.setId(IdGenerator.next());

        // pass scroll data to update indicators status
        this.pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            // Marks the indicator whose index equals i, mapped back to a real page when looping is
            // on; all others are unmarked.
            @Override
            public final void onPageSelected(int i) {

                // convert scrolled position when infinite looping has been enabled
                if(ViewPagerSectionLayout.this.infiniteLoopingEnabled) {
                    i = ViewPagerSectionLayout.this.pagerAdapter.toRealPosition(i);
                }

                // mark the indicator of the current page
                for(View view : ViewPagerSectionLayout.this.indicatorViews) {
                    int index = ViewPagerSectionLayout.this.indicatorViews.indexOf(view);
                    if(index == i) {
                        view.setBackgroundResource(R.drawable.shape_indicator_marked);
                    } else {
                        view.setBackgroundResource(R.drawable.shape_indicator_unmarked);
                    }
                }
            }

            @Override
            public final void onPageScrolled(int position, float offset, int offsetPixels) {
            }

            @Override
            public final void onPageScrollStateChanged(int state) {
            }
        });

        // other layout's references
        this.emptyView = this.findViewById(R.id.empty_view);
        this.emptyImage = (ImageView) this.findViewById(R.id.empty_section_image);
    }

    /**
     * Applies the pager size once the layout has been measured.
     * @param widthMeasureSpec passed to the super class
     * @param heightMeasureSpec passed to the super class
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // define real layout sizes
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);
        this.setMeasuredDimension(w, h);
        // Applied only once, after a section is bound and a non-zero size is known; later size
        // changes don't update the pager size.
        if(this.section == null || w == 0 || h == 0 ||
            this.metricsApplied) return;

        // apply pager and section metrics
        this.metricsApplied = true;  // applied!
        Metric metric = CellStyleFactory.getInstance().getMetric(
            this.getContext(), this.section.cardLayout, this.section.cellVariant);

        // scale it!
        this.pagerAdapter.pagerWidth = this.pager.getMeasuredWidth();
        this.pagerAdapter.pagerHeight = this.pager.getMeasuredHeight();

        // run the start that waited for the metrics
        if(this.started && this.startPending) {
            this.startPending = false;
            this.start();
        }
    }

    /**
     * When disabled, the pager is resized to the items' size.
     */
    public void setAutoScaling(boolean mode) {
        // Must be set before setSection, which resizes the pager only when this is false; the
        // adapter copy applies to pages created later.
        this.autoScaling = mode;
        this.pagerAdapter.autoScaling = mode;
    }

    /** Apply 'row count' policy for this ViewPager. */
    public void setRowCountPolicy(RowCountPolicy policy) {
        this.rowCountPolicy = policy;
        this.pagerAdapter.rowCountPolicy = policy;
    }

    /** Enables user to set max rows when RowCountPolicy is USER_DEFINED_MAX_ROWS. */
    public void setMaxRows(int maxRows) {

        // The policy must be set first, and before setSection, which otherwise replaces maxRows
        // with the metric default.
        if(this.rowCountPolicy != RowCountPolicy.USER_DEFINED_MAX_ROWS) {
            throw new IllegalStateException("You must set RowCountPolicy to " +
                "USER_DEFINED_MAX_ROWS first!");
        }
        this.maxRows = maxRows;
    }

    /**
     * Binds the Section to this layout and applies its metric:
     * grid size, pager size and title.
     */
    @Override
    public void setSection(Section section) {
        this.section = section;

        Metric metric = CellStyleFactory.getInstance().getMetric(
            this.getContext(), this.section.cardLayout, this.section.cellVariant);

        // only grid and box metrics are supported
        if(!(metric instanceof GridMetric) && !(metric instanceof BoxMetric)) {
            throw new IllegalArgumentException(
                "ViewPagerSectionLayout accepts only GridMetric or BoxMetric: " + metric);
        }

        this.pagerAdapter.metric = metric;
        this.pagerAdapter.name = this.section.getMetadata(Item.MetadataKey.TITLE);

        // determine expected row count
        // if user didn't set max rows
        if(this.rowCountPolicy != RowCountPolicy.USER_DEFINED_MAX_ROWS) {

            int rc;
            if(metric instanceof GridMetric) {
                rc = ((GridMetric)metric).defaultRows;

            } else if(metric instanceof BoxMetric) {
                rc = ((BoxMetric)metric).defaultRows;
            }

            else {
                throw new IllegalArgumentException("invalid Metric: " + metric);
            }
            // Reset on each call, so AUTO_ADJUST below yields defaultRows + 1 however often
            // setSection runs.
            this.maxRows = rc;
        }

        // 'AUTO_ADJUST policy?
        if(this.rowCountPolicy == RowCountPolicy.AUTO_ADJUST) {
            this.maxRows++;
        }

        // pageSize
        int ps;
        if(metric instanceof GridMetric) {
            ps = ((GridMetric)metric).pageSize;

        } else if(metric instanceof BoxMetric) {
            ps = ((BoxMetric)metric).pageSize;
        }

        else {
            throw new IllegalArgumentException("invalid Metric: " + metric);
        }
        this.pageSize = ps;

        // Grid rows come from maxRows and columns from pageSize, the item count of a single row.
        this.pagerAdapter.setGridSize(this.maxRows, this.pageSize);

        // resize pager
        if(!this.autoScaling) this.resizePager();

        // populate section Text
        if(this.section != null) {

            TextView title = (TextView) this.findViewById(R.id.textView);
            if(title != null) {
                String text = this.section.getMetadata(Item.MetadataKey.TITLE);

                // A title already hidden stays hidden for every section bound later.
                if(!text.isEmpty() && title.getVisibility() != View.GONE) {

                    title.setText(text);
                    title.setVisibility(View.VISIBLE);
                } else {
                    title.setVisibility(View.GONE);
                }
            }
        }

        // pages of an AsyncSection are recreated on every data change
        if(this.section instanceof AsyncSection) {
            // Only ever set to true, so every later notifyDataSetChanged rebuilds all pages.
            this.pagerAdapter.invalidatePages = true;
        }
    }

    /**
     * Recalculates the height of the pager and of this layout
     * from the item size and the row count.
     */
    private void resizePager() {

        // get new geometry
        Metric metric = CellStyleFactory.getInstance().getMetric(
            this.getContext(), this.section.cardLayout, this.section.cellVariant);
        AspectRatio aspect = MediaItemViews.getAspectRatio(this.getContext(), metric);

        // new layout params
        int padding = this.getResources().getDimensionPixelSize(R.dimen.spacer_pager) * this.maxRows * 2;
        int height = aspect.height * this.maxRows + padding;
        // The pager's parent must be a FrameLayout for these params.
        this.pager.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));

        // room for the page indicators
        if(this.showIndicators) height += this.getResources().getDimensionPixelSize(R.dimen.indicator_height);

        // room for the title
        TextView title = (TextView)this.findViewById(R.id.textView);
        if(title != null && title.getParent() == this) {

            // Measured with unspecified specs to get the title's natural height; counted only when
            // it is a direct child.
            title.measure(0, 0);
            height += title.getMeasuredHeight();
        }

        // default margin
        LayoutParams lp = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        lp.setMargins(0, 0, 0, this.getContext().getResources().getDimensionPixelSize(R.dimen.spacer_section_vertical));
        this.setLayoutParams(lp);
    }

    /**
     * Get page from list
     * @param page current page
     * @param items whole dataset
     * @param itemCount number of rows on a page
     * @param pageSize number of items in a row
     * @return items for single grid page
     */
    private static Vector<Item> pageItems(
            int page, Vector<Item> items, int itemCount, int pageSize) {

        // init
        int delta = itemCount * pageSize;
        int rangeLow = delta * page;
        int rangeHigh = rangeLow + delta;
        Vector<Item> _items = new Vector<>();

        for(Item item : items) {
            // indexOf returns the first equal element, so an item listed twice is placed by its
            // first position both times.
            int index = items.indexOf(item);
            if(index >= rangeLow && index < rangeHigh) {
                _items.add(item);
            }
        }
        return _items;
    }

    /**
     * Returns the Section bound to this UI element.
     */
    @Override
    public Section getSection() { return this.section; }

    /**
     * Start all tasks for this section. Runs again once the
     * layout has been measured.
     */
    @Override
    public final void start() {
        // Both flags are set even when returning early, so onMeasure can replay the call.
        this.started = true;
        this.startPending = true;

        // come back later
        if(!this.metricsApplied) return;

        if(this.section instanceof AsyncSection) {
            AsyncSection section = (AsyncSection)this.section;

            // load the section's content asynchronously
            if(section.needsLoading()) {
                // The empty view stays up until onItemChanged delivers the section's items.
                this.emptyView.setVisibility(View.VISIBLE);
                PlaybackObserver observer = section.playbackObserver;

                if(observer != null) {
                    observer.addListener(this);
                    observer.clearProperty(section);
                }
            }

            // ...or not
            else {

                // need to update?
                if(!section.getItems().isEmpty()) {
                    this.updateAdapterData(section.getItems());
                }

                // display placeholder
                else {
                    this.showBackgroundPlaceholder();
                }
            }
        }

        else {

            // a single container which still has to be loaded
            Vector<Item> items = this.section.getItems();
            // True only for exactly one item that is a non-empty ItemContainer; its content is
            // loaded here and replaces the section's items in onItemChanged.
            boolean singleValidNode = (items.size() == 1 && items.firstElement() instanceof ItemContainer) ?
                !((ItemContainer)items.firstElement()).isEmpty() : false;

            // load the container, showing the empty view until it is ready
            if(singleValidNode) {

                // prepare view for logo
                this.emptyView.setVisibility(View.VISIBLE);
                this.emptyImage.setVisibility(View.GONE);

                // Created once and kept until reset, which nulls it so the next start builds a
                // fresh one.
                if(this.loader == null) {
                    this.loader = new BackgroundLoader();
                    this.loader.addListener(this);
                }
                Item item = this.section.getItems().firstElement();
                if(item.needsLoading()) {

                    // if already in queue - skip
                    if(this.loader.hasProperty(item)) {
                        loader.clearProperty(item);
                    }
                }
            }

            else if(this.pagerAdapter.pages.isEmpty()) {
                this.updateAdapterData(this.section.getItems());
            }
        }
    }

    /**
     * Creates and populates underlying {@link GridPageFragment} based on
     * passed-in {@link Metric} and data set.
     *
     * @param items data set into Fragments
     */
    private void updateAdapterData(final Vector<Item> items) {

        // clean emptyView
        this.emptyView.setVisibility(View.GONE);

        // localize data
        int gridXSize = this.maxRows;
        int pageSize = this.pageSize;

        // generates dynamic number of pages bind to this section
        int pageCount = (int) Math.ceil((double) items.size() / (gridXSize * pageSize));

        // limit the count of pages, -1 is unlimited
        if(maxPageCount != -1) {
            if(pageCount > maxPageCount) {
                pageCount = maxPageCount;
            }
        }

        // creates a set amount of indicators based on data set
        this.addIndicators(pageCount);

        // split the data into pages
        Vector<PageData> data = new Vector<>();
        for(int page = 0; page < pageCount; page++) {

            // get items for single page
            Vector<Item> segment = pageItems(page, items, gridXSize, pageSize);
            data.add(new PageData(segment));
        }

        // The whole page list is replaced before the pager is notified.
        this.pagerAdapter.pages = data;
        this.pagerAdapter.notifyDataSetChanged();

        // minor layout fixes
        boolean resizePending = false;

        // one page only - no indicators
        if(pageCount == 1) {
            // Also removes the indicator height from the next resizePager calculation.
            this.showIndicators = false;
            ((LinearLayout) this.findViewById(R.id.indicator_panel)).setVisibility(View.GONE);
            resizePending = true;
        }

        // all items fit into a single row
        boolean requiredRowCount = this.section.getItems().size() <= this.pageSize;
        if(requiredRowCount && !this.autoScaling) {
            this.showIndicators = false;
            this.maxRows = 1;
            this.pagerAdapter.setGridSize(this.maxRows, this.pageSize);
            resizePending = true;
        }

        // lower the row count to what the data set needs
        if(this.rowCountPolicy == RowCountPolicy.USER_DEFINED_MAX_ROWS) {

            // need to lower max rows count?
            int reqMaxRows = (int) Math.ceil((double) this.section.getItems().size() / this.pageSize);
            reqMaxRows = reqMaxRows == 0 ? 1 : reqMaxRows;
            if(reqMaxRows < this.maxRows) {

                this.maxRows = reqMaxRows;
                this.pagerAdapter.setGridSize(this.maxRows, this.pageSize);
                resizePending = true;
            }
        }

        // apply the changed layout
        if(resizePending && this.rowCountPolicy != RowCountPolicy.AUTO_ADJUST) {
            this.resizePager();
        }
    }

    private void addIndicators(int pageCount) {

        // set page indicators dynamically
        int size = this.getContext().getResources().getDimensionPixelSize(
                R.dimen.indicator_height);
        // Square indicators, one per page, with equal side spacing.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
        params.rightMargin = params.leftMargin = this.getContext().getResources().getDimensionPixelSize(
                R.dimen.spacer_small);

        LinearLayout indicatorPanel = (LinearLayout) this.findViewById(
                R.id.indicator_panel);
        indicatorPanel.removeAllViews();
        this.indicatorViews.clear();
        for(int i = 0; i < pageCount; i++) {
            View view = new View(this.getContext());
            view.setLayoutParams(params);

            // set first indicator as active by default
            if(i == 0) {
                view.setBackgroundResource(R.drawable.shape_indicator_marked);
            } else {
                view.setBackgroundResource(R.drawable.shape_indicator_unmarked);
            }

            // add to layout
            indicatorPanel.addView(view);
            this.indicatorViews.add(view);
        }
    }

    /**
     * Called when an item has finished loading.
     */
    @Override
    public final void onItemChanged(ItemObserver caller, Item item, boolean success) {
        // Failed loads are ignored, leaving the empty view as it is.
        if(success) {

            // [Async]
            if(item instanceof AsyncSection) {
                AsyncSection data = (AsyncSection)item;

                // update adapter with new content (if any)
                if(!data.getItems().isEmpty()) {
                    this.updateAdapterData(data.getItems());
                }

                // show background logo
                else {
                    this.showBackgroundPlaceholder();
                }
                // Set after the pages are built.
                data.loaded = true;  // finish the loading process
            }

            // [Direct]
            else if(item instanceof ItemContainer) {
                ItemContainer data = (ItemContainer)item;

                if(!data.isEmpty()) {

                    // update adapter's data only if items aren't empty
                    if(!data.getItems().isEmpty()) {
                        // The section keeps the container's items, so later item counts and starts
                        // see the loaded data.
                        this.section.items = data.getItems();
                        this.updateAdapterData(this.section.getItems());
                    }

                    // show local drawable
                    else {
                        this.showBackgroundPlaceholder();
                    }
                }
            }
        }
    }

    /**
     * Shows a single placeholder item made from the section's
     * background image.
     */
    private void showBackgroundPlaceholder() {
        Vector<Item> items = new Vector<>();
        // A single item built from the section's background image, so it gets one page and no
        // indicators.
        items.add(MediaItemFactory.create(this.section.getImageUrl(Item.ImageType.BACKGROUND)));
        this.updateAdapterData(items);
    }

    @Override
    public final void reset() {
        // Clearing both flags stops a start still waiting for measurement from running.
        this.started = false;
        this.startPending = false;

        // clean Async loader
        if(this.loader != null) {
            this.loader.onStarted();
            this.loader.removeListener(this);
            this.loader = null;
        }

        // detach from the async section's observer
        if(this.section instanceof AsyncSection &&
            ((AsyncSection)this.section).playbackObserver != null) {
            ((AsyncSection)this.section).playbackObserver.removeListener(this);
        }
    }

    @Override
    public final void destroy() {
    }

    /**
     * Single function represents basic touch logic for the MediaItems
     * placed in this Section.
     *
     * @param view clicked item view
     */
    @Override
    public void onClick(View view) {

        Object tag = view.getTag();
        if(tag instanceof Item) {

            if(this.selectedMediaItem != null) {
                // Found only while the page holding the previous item has its views; otherwise
                // nothing is reset.
                View prevView = this.pager.findViewWithTag(this.selectedMediaItem);
                if(prevView != null) {
                    prevView.setBackgroundResource(R.drawable.shape_media_item_idle);
                }
            }

            this.selectedMediaItem = (Item) tag;

            if(this.mediaItemSelectionListener != null) {
                this.mediaItemSelectionListener.onItemSelected(this.selectedMediaItem);
            }
        }
    }

    /** Listener notified when a MediaItem is selected. */
    @Override
    public void setMediaItemSelectionListener(MediaItemSelectionListener listener) {
        this.mediaItemSelectionListener = listener;
    }

    /** Focus listener is not supported. */
    public void setMediaItemFocusListener(MediaItemFocusListener listener) {
    }

    /** Set layout status to visible or to hidden. */
    @Override
    public void setActive(boolean visible) {

        if(visible) {
            this.setVisibility(View.VISIBLE);

        } else {
            this.setVisibility(View.GONE);
        }
    }

    @Override
    public final boolean isActiveSection() {
        // Only GONE counts as inactive; an INVISIBLE layout still reports as active.
        return this.getVisibility() == View.GONE ? false : true;
    }

    /**
     * Focusses pager to {@link Item} instead of indicated
     * {@link ViewPagerSectionLayout} index.
     */
    public void setFocusToItem(Item item) {

        // pager data may be empty
        if(this.section == null) return;

        // find Item page in pages
        int page = -1;
        for(PageData data : this.pagerAdapter.pages) {
            // Uses equals through indexOf; the first page containing the item wins.
            if(data.items.indexOf(item) != -1) {
                page = this.pagerAdapter.pages.indexOf(data);
                break;
            }
        }

        // item not found
        if(page == -1) return;

        // (1) focus to page...
        this.pager.setCurrentItem(page);

        // (2) ...focus to MediaItem (if view has been spawned)
        View mediaView = this.pager.findViewWithTag(item);
        if(mediaView != null) {
            mediaView.setBackgroundResource(R.drawable.shape_media_item_focused);
        }
        this.selectedMediaItem = item;  // override latest item
    }

    public Item getSelectedMediaItem() {
        return this.selectedMediaItem;
    }

    public void setInfiniteLoopingEnabled(boolean enable) {
        this.infiniteLoopingEnabled = enable;
        // The adapter copy changes getCount and getItem; the page-change callback reads the outer
        // flag.
        this.pagerAdapter.infiniteLooping = enable;
    }

    public enum RowCountPolicy {

        /** Takes the row count from the section's metric. */
        CONFIG_DEFINED,

        /** Takes the metric's row count plus one; the pager is not resized. */
        AUTO_ADJUST,

        /**
         * Takes the row count set by setMaxRows, lowered when the data
         * needs fewer rows.
         */
        USER_DEFINED_MAX_ROWS;
    }

}
