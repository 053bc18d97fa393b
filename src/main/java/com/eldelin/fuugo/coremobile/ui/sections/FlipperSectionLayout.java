/*
 * Pages are built by layoutTables, which onMeasure calls while no tables exist and setSection
 * calls once the view has a measured height. It reads rows, columns and presentation style from
 * the default shared preferences and registers a LIVEPAGE_VIDEO_SELECTOR cell metric if none
 * exists. It then reports the page count to the FlipperSectionListener and creates one table per
 * page. The ready and started flags let the first table start exactly once, whichever of start()
 * or table creation happens last. onPageChanged resets the previous table and starts the one the
 * flipper now shows. It also switches the flipper's gravity depending on whether that page is
 * full.
 */
package com.eldelin.fuugo.coremobile.ui.sections;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ViewFlipper;

import com.eldelin.fuugo.coremobile.R;
import com.eldelin.fuugo.core.ui.metric.CellStyleFactory;
import com.eldelin.fuugo.core.ui.metric.Metric;
import com.eldelin.fuugo.callback.PlaybackObserver;
import com.eldelin.fuugo.model.items.Item;
import com.eldelin.fuugo.model.items.Item.ImageType;
import com.eldelin.fuugo.model.items.Item.ItemType;
import com.eldelin.fuugo.model.sections.Section;
import com.eldelin.fuugo.model.sections.Section.CardLayout;
import com.eldelin.fuugo.model.sections.Section.CardVariant;
import com.eldelin.fuugo.data.loader.BackgroundLoader;

import java.util.Vector;

/**
 * Splits a section's items into pages of rows × columns, one MediaItemSectionTable per page inside
 * the ViewFlipper. The first page starts once start has been called and a table exists.
 */
public class FlipperSectionLayout extends LinearLayout implements SectionView {
    
    /**
     * Looked up after inflation; it must exist before buildTables or onPageChanged runs, because
     * both use it directly.
     */
    public ViewFlipper viewFlipper = null;
    
    private Section section = null;
    /**
     * This single loader is handed to every page table; reset calls its onStarted.
     */
    private PlaybackObserver mediaItemLoader = new BackgroundLoader();
    
    /**
     * Kept in the order the tables were added to viewFlipper.
     */
    private Vector<MediaItemSectionTable> tables = new Vector<MediaItemSectionTable>();
    /**
     * The page started last; onPageChanged resets it before switching to the page now shown.
     */
    private MediaItemSectionTable currentTable = null;
    
    private SectionView.MediaItemSelectionListener mediaItemSelectionListener = null;
    private FlipperSectionListener flipperListener = null;
    
    /**
     * ready is set by start(); started stops startIfReady from starting a table more than once.
     */
    private boolean ready = false;
    private boolean started = false;
    /**
     * Items on a full page (rows × columns); pages holding fewer are aligned to the top.
     */
    private int itemsPerPage = 0;
    
    public FlipperSectionLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }
    
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        
        this.viewFlipper = (ViewFlipper) this.findViewById(R.id.section_flipper);
    }
    
    @Override
    public String toString() {
        return "FlipperSectionLayout@section=" + this.section;
    }
    
    //-------------------------------------------------------------------------
    // Layout
    //-------------------------------------------------------------------------

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        
        final int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
        final int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);
        
        // Takes the full size offered by the specs, so the cell sizes in layoutTables come from
        // the space available, not from the content.
        this.setMeasuredDimension(measuredWidth, measuredHeight);

        // After the first build the list is non-empty, so later measure passes skip building; a
        // zero width or height, or a missing section, also defers it.
        if (this.tables.isEmpty()) {
            if (measuredWidth != 0 && measuredHeight != 0) {
                if (this.section != null) {
                    new StringBuilder("onMeasure() - ")
                        .append(measuredWidth).append(", ").append(measuredHeight);
                    this.layoutTables();
                }
            }
        }
    }
    
    @Override
    public void setSection(final Section section) {
        this.section = section;
        // Needs both items and a measured height; otherwise the first onMeasure with a non-zero
        // size builds the tables.
        if (this.section.items.size() > 0) {
            if (this.getMeasuredHeight() > 0) {
                this.layoutTables();
            }
        }
    }
    
    private void layoutTables() {
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
        // The first branch runs only for the stored value "image plus text". The default
        // value therefore selects the image plus text branch.
        final boolean textPresent = pref.getString("live_selector_presentation", "image plus text").equals("image plus text");

        if (textPresent) {
            final int measuredHeight = this.getMeasuredHeight();
            final int padding = this.getPaddingTop();
            
            // Left padding is subtracted twice from the width, and top padding three times from
            // the height.
            final int measuredWidth = this.getMeasuredWidth() - 2 * this.getPaddingLeft();
            final int availableHeight = measuredHeight - 3 * padding;
            final int selectorWidth = measuredWidth;
            
            final CellStyleFactory factory = CellStyleFactory.getInstance();
            final int rows = this.getMaxRows();
            final int columns = this.getMaxColumns();
            final int hSpacer = this.getResources().getDimensionPixelSize(R.dimen.spacer_media_item_horizontal);
            // Example: height 500 with top padding 10 gives availableHeight 470. With 2 rows and a
            // spacer of 5, vSpacer is 470 - 20 = 450, so each cell is 225 high. Width 600 with
            // left padding 10 gives 580, and with 3 columns each cell is (580 - 30) / 3 = 183 by
            // integer division.
            final int vSpacer = availableHeight - rows*hSpacer*2;
            final int height = vSpacer/rows;
            final int width = (selectorWidth - hSpacer*columns*2) / columns;
            
            // create metric for section
            if (!factory.hasMetric(CardLayout.LIVEPAGE_VIDEO_SELECTOR)) {
                final Metric videoSelectorMetric = new Metric(CardLayout.LIVEPAGE_VIDEO_SELECTOR, 
                        CardVariant.IMAGE_PLUS_TEXT, 0, width, height, ImageType.THUMBNAIL);
                
                factory.addMetric(videoSelectorMetric);
            }
            
            final int rowsPerPage = rows * columns;
            // Example: 14 items at 2 × 3 = 6 per page gives ceil(14 / 6) = 3 pages, the last
            // holding 2. With no items, pageCount is 0 and no tables are built.
            final int pageCount = 
                    (int) Math.ceil((double) this.section.items.size() / (double) rowsPerPage);
            
            if (this.flipperListener != null) {
                this.flipperListener.onPageCountChanged(pageCount);
            }
            
            this.buildTables(pageCount, rowsPerPage, columns);
            this.startIfReady();
        } 
        else {
            final int measuredHeight = this.getMeasuredHeight();
            final int padding = this.getPaddingTop();
            
            final int availableHeight = measuredHeight - 3 * padding;
            final CellStyleFactory factory = CellStyleFactory.getInstance();
            final int rows = this.getMaxRows();
            final int hSpacer = this.getResources().getDimensionPixelSize(R.dimen.spacer_media_item_horizontal);
            final int vSpacer = availableHeight - rows*hSpacer*2;
            // Icon cells are square: the side is the per-row height, and no width is derived from
            // the column count.
            final int thumbnailSize = vSpacer/rows;
            
            // create metric for section
            if (!factory.hasMetric(CardLayout.LIVEPAGE_VIDEO_SELECTOR)) {
                final Metric videoSelectorMetric = new Metric(CardLayout.LIVEPAGE_VIDEO_SELECTOR,
                        CardVariant.ICON, 0, thumbnailSize, thumbnailSize, ImageType.ICON);
                
                factory.addMetric(videoSelectorMetric);
            }
            
            final int columns = this.getMaxColumns();
            final int rowsPerPage = rows * columns;
            final int pageCount = 
                    (int) Math.ceil((double) this.section.items.size() / (double) rowsPerPage);
            
            if (this.flipperListener != null) {
                this.flipperListener.onPageCountChanged(pageCount);
            }
            
            this.buildTables(pageCount, rowsPerPage, columns);
            this.startIfReady();
        }
    }
    
    private int getMaxRows() {
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
        final String defaultRows = this.getResources().getString(R.string.nro_of_rows_in_live_selector);
        final String rows = pref.getString("live_selector_rows", defaultRows);
        
        // The stored value, or the resource default, must parse as an integer; otherwise a
        // NumberFormatException reaches the caller of layoutTables.
        return Integer.parseInt(rows);
    }
    
    private int getMaxColumns() {
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
        final String defaultColumns = this.getResources().getString(R.string.nro_of_columns_in_live_selector);
        final String columns = pref.getString("live_selector_columns", defaultColumns);
        
        return Integer.parseInt(columns);
    }
    
    private void startIfReady() {
        new StringBuilder("startIfReady() - ").append(this.ready).append(", ").append(this.started).append(", ").append(this.currentTable);
        // Whichever of start() and buildTables completes second triggers the start; started then
        // blocks any repeat.
        if (this.ready && !this.started && this.currentTable != null) {
            this.currentTable.start();
            this.started = true;
        }
    }
    
    @Override
    public Section getSection() {
        return this.section;
    }

    @Override
    public void setMediaItemSelectionListener(final SectionView.MediaItemSelectionListener listener) {
        this.mediaItemSelectionListener = listener;
        
        // Tables already built get the listener now, and tables built later receive it in
        // buildTables, so the order of the two calls doesn't matter.
        for (final MediaItemSectionTable table : this.tables) {
            table.setMediaItemSelectionListener(listener);
        }
    }

    public void setMediaItemFocusListener(final SectionView.MediaItemFocusListener listener) { }
    
    public void setFlipperSectionListener(final FlipperSectionListener listener) {
        this.flipperListener = listener;
    }

    @Override
    public final void start() {
        this.ready = true;
        this.startIfReady();
    }    
    
    private void buildTables(final int pageCount,
                             final int rowsPerPage, 
                             final int columns) {
        this.itemsPerPage = rowsPerPage;
        
        // copy the items so they can be consumed
        final Vector<Item> remainingItems = new Vector<Item>();
        remainingItems.addAll(this.section.getMediaItems());
        
        final Vector<Section> sections = new Vector<Section>();
        
        for (int p = 0; p < pageCount; p++) {
            int n = 0;
            
            // move the required number of items to a new section
            final Vector<Item> pageItems = new Vector<Item>();
            
            for (int r = 0; r < rowsPerPage; r++) {
                // Takes up to rowsPerPage items from the front, so only the last page can hold
                // fewer.
                if (remainingItems.size() > 0 && n < rowsPerPage) {
                    pageItems.add(remainingItems.firstElement());
                    remainingItems.remove(remainingItems.firstElement());
                    
                    n++;
                }
            }
            
            // Each page gets a title with its page number, the parent's style and the
            // LIVEPAGE_VIDEO_SELECTOR layout.
            final Section section = 
                new Section(ItemType.LIVESTREAM, 0, "flipper-section-" + p, pageItems);
            section.style = this.section.style;
            section.cardLayout = CardLayout.LIVEPAGE_VIDEO_SELECTOR;
            
            sections.add(section);
        }
        
        // A single short page is pinned to the top with wrap-content height; onPageChanged applies
        // the same rule for each page when flipping.
        if (pageCount == 1 && this.section.getMediaItems().size() < this.itemsPerPage) {
            final LinearLayout.LayoutParams params = 
                    new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, 
                            ViewGroup.LayoutParams.WRAP_CONTENT
                            );
            params.gravity = Gravity.TOP;
            this.viewFlipper.setLayoutParams(params);
        }
        
        for (final Section section : sections) {
            final LayoutInflater inflater = 
                (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final MediaItemSectionTable table = 
                (MediaItemSectionTable) inflater.inflate(R.layout.section_media_item_table, null);
                
            // Inflated without a parent, so the table gets its layout params only when it is added
            // to the flipper.
            table.hideTitle();
            table.setSection(section);
            table.setMediaItemLoader(mediaItemLoader);
            table.setMediaItemSelectionListener(this.mediaItemSelectionListener);
            table.setNroOfColumns(columns);
            table.fixedColumnWidths = true;
            
            this.tables.add(table);
            this.viewFlipper.addView(table);
        }

        if (!this.tables.isEmpty()) {
            // The first page becomes current. With no pages, currentTable stays null and
            // startIfReady does nothing.
            this.currentTable = this.tables.firstElement();
        }
    }

    @Override
    public void setActive(boolean active) {
        if (active) {
            FlipperSectionLayout.this.setVisibility(View.VISIBLE);
        }
        else {
            FlipperSectionLayout.this.setVisibility(View.GONE);
        }
    }
    
    @Override
    public final boolean isActiveSection() {
        // Only GONE counts as inactive; an INVISIBLE section still reports itself active.
        return FlipperSectionLayout.this.getVisibility() != View.GONE;
    }

    @Override
    public final void reset() {
        // Resets every page, not only the current one, after calling onStarted on the shared
        // loader.
        this.mediaItemLoader.onStarted();
        
        for (final MediaItemSectionTable table : this.tables) {
            table.reset();
        }
    }
    
    public final void onPageChanged() {
        final View currentChild = this.viewFlipper.getCurrentView();
        
        int tableIndex = -1;
        
        // Matches the shown child by identity; a child that is not one of the tables leaves
        // tableIndex at -1, and nothing changes.
        for (int i = 0; i < this.tables.size(); i++) {
            final MediaItemSectionTable table = this.tables.get(i);
            
            if (table == currentChild) {
                tableIndex = i;
                break;
            }
        }
        
        if (tableIndex != -1) {
            // currentTable is non-null here because a match means tables is non-empty, and
            // buildTables sets currentTable whenever tables exist.
            this.currentTable.reset();
            this.currentTable = this.tables.get(tableIndex);
            this.currentTable.start();
            
            final int itemsPresent = this.currentTable.getSection().getMediaItems().size();
            final LinearLayout.LayoutParams params =
                        new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, 
                            ViewGroup.LayoutParams.WRAP_CONTENT
                            );
            // Example: with 6 items per page, a last page holding 2 items is aligned to the top,
            // while a full page of 6 is centred vertically.
            if (itemsPresent < this.itemsPerPage) {
                params.gravity = Gravity.TOP;
            }
            else {
                params.gravity = Gravity.CENTER_VERTICAL;
            }
            
            this.viewFlipper.setLayoutParams(params);
        }
    }
    
    @Override
    public final void destroy() {
        
    }
    
    public interface FlipperSectionListener {
        
        /**
         * Called by layoutTables with the computed count before that call's tables are created.
         */
        public void onPageCountChanged(final int pageCount);
    }

}
