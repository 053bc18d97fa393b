/*
 * Shows one section's items as a grid of table rows, with each cell's image loaded through Picasso
 * and refreshed by callbacks from a shared loader. setSection() must run before start(). start()
 * fills the table with a placeholder view, a no-data row or item rows, registers with the loader
 * and starts the per-cell work; reset() unregisters it and drops only the placeholder view.
 * onItemChanged() refreshes a single cell, or swaps in a loaded container's children and rebuilds
 * the rows. The rows vector links each item to its image and title views, and optional left/right
 * buttons page through the visible items one row-width at a time.
 */
package com.eldelin.fuugo.coremobile.ui.sections;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;

import com.eldelin.fuugo.core.ui.metric.CellStyleFactory;
import com.eldelin.fuugo.core.ui.metric.Metric;
import com.eldelin.fuugo.coremobile.R;
import com.eldelin.fuugo.coremobile.ui.MediaItemViews;
import com.eldelin.fuugo.coremobile.ui.sections.MediaTableRows.ItemViews;
import com.eldelin.fuugo.coremobile.ui.sections.MediaTableRows.RowHolder;
import com.eldelin.fuugo.d.factory.MediaItemFactory;
import com.eldelin.fuugo.callback.ItemObserver;
import com.eldelin.fuugo.callback.PlaybackObserver;
import com.eldelin.fuugo.model.items.Item;
import com.eldelin.fuugo.model.items.Item.ImageType;
import com.eldelin.fuugo.model.items.Item.MetadataKey;
import com.eldelin.fuugo.model.items.ItemContainer;
import com.eldelin.fuugo.model.sections.Section;
import com.eldelin.fuugo.utils.AspectRatio;
import com.squareup.picasso.Picasso;

import java.util.Vector;

public class MediaItemSectionTable extends SectionTable implements ItemObserver {
    private ImageView emptySectionImage;
    protected Section section = null;
    private Metric style = null;
    /**
     * Row holders built by MediaTableRows. Empty means the table is not populated, and
     * populateTable() only builds when it is empty, so any rebuild must call clearRows() first.
     */
    private Vector<RowHolder> rows = new Vector<RowHolder>();
    private SectionView.MediaItemSelectionListener selectionListener = null;
    private PlaybackObserver mediaItemLoader = null;
    /**
     * Set to true only by setEmptyView(); reset() uses it to decide whether the table's views must
     * be removed.
     */
    private boolean emptyViewShown = false;

    @Deprecated private boolean dpadNavigationEnabled = false;
    @Deprecated private ImageView navLeftButton = null;
    @Deprecated private ImageView navRightButton = null;
    /**
     * navOffset and navEnd bound the half-open range [navOffset, navEnd) of visible items shown
     * while paging.
     */
    @Deprecated private int navOffset = 0;
    @Deprecated private int navEnd = 0;
    /**
     * -1 means no focus-up target has been set.
     */
    @Deprecated private int navigateUpFocusId = -1;

    public MediaItemSectionTable(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }



    
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // The buttons are only wired here if paging was enabled before inflation finished;
        // otherwise start() creates them lazily.
        if (dpadNavigationEnabled) {
            initNavButtons();
        }

        // start() dereferences this view, so the inflated layout must contain this id.
        emptySectionImage = (ImageView) findViewById(R.id.empty_section_image);
    }

    private void initNavButtons() {
            navLeftButton = (ImageButton) findViewById(R.id.tableLayout_nav_left_button);
            navLeftButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new StringBuilder("navigateLeft() - ").append(nroOfColumns).append(", ").append(navOffset)
                            .append(", ").append(navEnd);
                    // Steps back one row-width and clamps at zero. With 4 columns and offset 2,
                    // the offset becomes -2, is clamped to 0, and navEnd becomes 4.
                    if (navOffset > 0) {
                        navOffset = navOffset - nroOfColumns;
                        if (navOffset < 0) {
                            navOffset = 0;
                        }
                        navEnd = navOffset + nroOfColumns;
                        animateNavigation(R.anim.transition_out_from_left);
                        updateNavButtons();
                    }
                }
            });
            
            navRightButton = (ImageButton) findViewById(R.id.tableLayout_nav_right_button);
            navRightButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int max = section.getVisibleItems().size();
                    new StringBuilder("navigateRight() - ").append(nroOfColumns).append(", ").append(navOffset)
                            .append(", ").append(navEnd).append(", max: ").append(max);
                    // A full next page that still ends before max shifts both bounds; otherwise
                    // navEnd is clamped to max. With 4 columns, offset 0, end 4 and max 10, the
                    // window moves to 4..8; the next click gives 12 >= 10, so it becomes 8..10.
                    if (navEnd + nroOfColumns < max) {
                        navOffset = navOffset + nroOfColumns;
                        navEnd = navEnd + nroOfColumns;
                        animateNavigation(R.anim.transition_out_from_right);
                        updateNavButtons();
                    }
                    else {
                        navOffset = navOffset + nroOfColumns;
                        navEnd = max;
                        animateNavigation(R.anim.transition_out_from_right);
                        updateNavButtons();
                    }
                }
            });
    }

    @Override
    public String toString() {
        if (section != null)
            return "MediaItemSectionTable@section=" + section.getMetadata(MetadataKey.TITLE);
        else
            return "MediaItemSectionTable@section=" + "INVALID";
    }

    @Override
    public void setSection(Section section) {
        // The section is stored before the style lookup because the lookup reads its card layout
        // and cell size. A null section fails at that field access.
        this.section = section;
        // The cell style depends on the section's card layout and cell size, so it must be set before any
        // rows or images are created.
        style = CellStyleFactory.getInstance().getStyle(getContext(), this.section.cardLayout, this.section.cellSize);
    }

    @Override
    public Section getSection() {
        return section;
    }

    @Deprecated
    public void setDpadNavigationEnabled(boolean enabled) {
        new StringBuilder("setDpadNavigationEnabled() - ").append(this).append(", ").append(enabled);
        dpadNavigationEnabled = enabled;
    }

    public void setMediaItemLoader(PlaybackObserver mediaItemLoader) {
        this.mediaItemLoader = mediaItemLoader;
    }

    @Override
    public void setMediaItemSelectionListener(final SectionView.MediaItemSelectionListener listener) {
        this.selectionListener = listener;
    }

    public void setMediaItemFocusListener(final SectionView.MediaItemFocusListener listener) {
        // not implemented in this class
    }

    @Override
    public void start() {
        // Enforces the required call order: setSection() must come before start().
        if (section == null) {
            throw new IllegalStateException("set section data first!");
        }

        new StringBuilder("start() - ").append(this);
        setTitleAndDescription(section);
        // getMetadata(TITLE) is dereferenced here, so it must return a non-null string.
        if (section.getMetadata(MetadataKey.TITLE).isEmpty()) {
            hideTitle();
        }

        final Vector<Item> items = section.getVisibleItems();
        if (dpadNavigationEnabled && section.items.size() > items.size()) {
            /* Only show navigation buttons (left, right arrows) if the section holds more items
             * than are shown.
             */

            // first row...
            navEnd = nroOfColumns;

            // Covers the case where paging was enabled after onFinishInflate() had already run.
            if (navLeftButton == null) {
                initNavButtons();
            }
            navLeftButton.setVisibility(View.VISIBLE);
            navRightButton.setVisibility(View.VISIBLE);
            updateNavButtons();
        }

        emptySectionImage.setVisibility(View.GONE);

        // A single non-empty container gets the placeholder view instead of item rows.
        if (hasOnlyPlaceholder(items)) {
            setEmptyView(style);
        }
        else {
            populateTable(items);
        }

        // This table is registered as a listener before the per-item work starts; reset() removes
        // it again.
        mediaItemLoader.addListener(this);
        loadCellContent(items);

        // The decoration is drawn as the foreground of the decoration layer, on top of the table.
        if (supportsDecorations && section != null && section.hasDecoration()) {
            FrameLayout decoLayer = (FrameLayout) findViewById(R.id.decoration_layer);
            decoLayer.setForeground(getResources().getDrawable(section.decorationResId));
        }
    }

    /**
     * True only when the list holds exactly one item and that item is an ItemContainer whose
     * isEmpty() is false. A list holding one container with 3 children gives true; an empty list
     * or a single plain item gives false.
     */
    private static boolean hasOnlyPlaceholder(final Vector<Item> items) {
        if (items.size() == 1) {
            final Item onlyItem = items.firstElement();
            if (onlyItem instanceof ItemContainer && !(((ItemContainer) onlyItem).isEmpty())) {
                return true;
            }
        }
        return false;
    }

    private void populateTable(final Vector<Item> items) {
        new StringBuilder("populateTable() - ").append(this);
        // A second call is a no-op while rows exist, which lets start() run again after reset()
        // without rebuilding.
        if (rows.size() == 0) {
            if (items.size() > 0) {
                new StringBuilder("... create rows now, items: ").append(items.size());
                rows = MediaTableRows.createTableRows(getContext(), items, nroOfColumns,
                        selectionListener, style);

                for (RowHolder rh : rows) {
                    table.addView(rh.row);
                    // for the individual selection listeners see createTableRows()
                }
                emptyViewShown = false;

                // Reapplies a stored focus-up target to the first row of the newly built rows.
                if (navigateUpFocusId != -1) {
                    setNavigateUpFocusId(navigateUpFocusId);
                }
            }
            else {
                /* Empty section: create a table row with one cell only (no data image).
                 */
                new StringBuilder("... has no data: ").append(section);
                showNoDataRow();
            }
        }
        else {
            new StringBuilder("... already populated: ").append(section);
        }
    }

    /**
     * Builds a synthetic item from the section's background image URL and lays it out like a
     * normal cell, so setImage() can find its view through rows.
     */
    private void showNoDataRow() {
        final Vector<Item> items = new Vector<Item>();
        Item noDataItem = MediaItemFactory.createNoDataItem(section.getImageUrl(ImageType.BACKGROUND));
        items.add(noDataItem);
        rows = MediaTableRows.createTableRows(getContext(), items, nroOfColumns, selectionListener, style);
        for (RowHolder rh : rows) {
            table.addView(rh.row);
            // for the individual selection listeners see createTableRows()
        }
        emptyViewShown = false;
        setImage(noDataItem);
    }

    /**
     * Playable items go through the loader: if the loader reports a property for the item, that
     * property is cleared, and nothing else is done here. Every other item has its image set
     * directly.
     */
    private void loadCellContent(final Vector<Item> items) {
        new StringBuilder("loadContentForEachCell() - ").append(this);
        for (Item i : items) {
            if (i.isPlayable()) {
                if (mediaItemLoader.hasProperty(i)) {
                    mediaItemLoader.clearProperty(i);
                }
                else {
                    new StringBuilder("... already in download queue: ").append(i.getMetadata(MetadataKey.TITLE));
                }
            }
            else {
                setImage(i);
            }
        }
    }

    /**
     * The URL depends on style.imageType, so setSection() must have run first. An empty URL falls
     * back to the default background. The image is resized to the style's dimensions,
     * center-cropped and not taken from the memory cache, and the default drawable is used on
     * error.
     */
    private void setImage(final Item item) {
        final String imageUrl = item.getImageUrl(style.imageType);
        if (imageUrl.length() > 0) {
            // If no cell in rows holds this exact item, nothing is loaded.
            ImageView iv = findImageView(item);
            if (iv != null) {
                Picasso.with(getContext())
                .load(imageUrl)
                .resize(style.imageWidth, style.imageHeight)
                .centerCrop()
                .skipMemoryCache()
                .error(R.drawable.default_background)
                .into(iv);
            }
        }
        else {
            setDefaultBackgroundImage(item);
            new StringBuilder("setImage() - WARNING - no thumbnail available: ").append(item);
        }
    }

    /**
     * Compares by reference, so only the exact Item instance placed in rows matches;
     * findTextView() matches by id instead.
     */
    private ImageView findImageView(final Item item) {
        for (final RowHolder rh: rows) {
            for (final ItemViews iv: rh.items) {
                if (iv.item == item) {
                    return iv.image;
                }
            }
        }
        return null;
    }

    @Override
    public void reset() {
        new StringBuilder("stop() - ").append(this);
        mediaItemLoader.removeListener(this);
        // A null token removes every pending callback and message on the handler.
        handler.removeCallbacksAndMessages(null);

        // Only the empty view is removed here; regular rows stay in the table and rows, so the
        // next start() reuses them without rebuilding.
        if (emptyViewShown) {
            // Regular item rows stay in place; only the placeholder view is torn down.
            table.removeAllViews();
            emptyViewShown = false;
        }
    }

    @Override
    public final void onItemChanged(final ItemObserver observer, final Item item, final boolean success) {
        // Callbacks meant for another observer, or for items not in this section, are ignored.
        if ((observer != this) || (section.indexOf(item) == -1)) {
            /* Our observer might be registered for other sections as well.
             */
            return;
        }

        new StringBuilder("onLoaded() - ").append(this).append(", ").append(item);
        final Vector<Item> items = section.getVisibleItems();
        // Matches by id. The body runs once for each visible item with that id and always acts on
        // the item that was passed in.
        for (final Item i: items) {
            if (i.getId() != item.getId()) {
                continue;
            }

            if (success) {
                // A loaded non-empty container replaces the section's items with its children.
                // clearRows() must come first because populateTable() skips when rows exist; if no
                // children are visible, the no-data row is shown instead.
                if (item instanceof ItemContainer) {
                    ItemContainer ic = (ItemContainer) item;
                    if (!ic.isEmpty()) {
                        // replace the section items with the loaded ones
                        section.items = ic.getItems();
                        final Vector<Item> visibleItems = section.getVisibleItems();
                        if (!visibleItems.isEmpty()) {
                            clearRows();
                            populateTable(visibleItems);
                            loadCellContent(visibleItems);
                        } else {
                            clearRows();
                            showNoDataRow();
                        }
                    } else {
                        setImage(item);
                    }
                } else {
                    setImage(item);
                }
            }
            else {
                // A failed load shows the default background in place of the item's image.
                setDefaultBackgroundImage(item);
            }
            // The title is rendered from HTML. After a rebuild, the id is searched for in the new
            // rows, so the lookup can find no view.
            TextView tv = findTextView(item.getId());
            if (tv != null) {
                tv.setText(Html.fromHtml(item.getMetadata(MetadataKey.TITLE)));
            }
            else {
                new StringBuilder("updatePrimaryText() - WARNING - can't find TextView for: ").append(item);
            }
        }
    }

    private void clearRows() {
        rows.clear();
        table.removeAllViews();
    }

    private void setDefaultBackgroundImage(final Item item) {
        final ImageView iv = findImageView(item);
        if (iv != null) {
            iv.setImageResource(R.drawable.default_background);
        }
        else {
            new StringBuilder("setDefaultBackgroundImage() - WARNING - can't find ImageView for: ").append(this)
                    .append(", ").append(item);
        }
    }

    /**
     * Returns the title view of the first cell whose item has this id, or null if there is none.
     */
    private TextView findTextView(final int itemId) {
        for (final RowHolder rh: rows) {
            for (final ItemViews iv: rh.items) {
                if (iv.item.getId() == itemId) {
                    return iv.title;
                }
            }
        }
        return null;
    }

    @Override
    public void setActive(boolean active) {
        // Only VISIBLE and GONE are used; isActiveSection() checks only for GONE, so an INVISIBLE
        // table still counts as active.
        if (active)
            setVisibility(View.VISIBLE);
        else
            setVisibility(View.GONE);
    }

    @Override
    public final void destroy() {
    }

    @Override
    public final boolean isActiveSection() {
        if (getVisibility() == View.GONE)
            return false;
        else
            return true;
    }

    /**
     * The single placeholder cell spans the full row: its width is the column count times the cell
     * width, plus two margins per column. With a width of 200, 3 columns and a margin of 8, that
     * is 600 + 48 = 648. Its height is the cell height.
     */
    private void setEmptyView(Metric style) {
        TableRow row = new TableRow(getContext());
        AspectRatio ar = MediaItemViews.getAspectRatio(getContext(), style);
        CellStyleFactory csf = CellStyleFactory.getInstance();
        int h = ar.height;
        int w = (ar.width * nroOfColumns + (nroOfColumns * 2 * csf.cellMargin));
        TableRow.LayoutParams tlp = new TableRow.LayoutParams(w, h);
        tlp.span = 1;
        tlp.setMargins(csf.cellMargin, 0, csf.cellMargin, csf.cellMargin);
        LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View emptyView = li.inflate(R.layout.tablerow_empty_view, null);
        row.addView(emptyView, tlp);
        table.addView(row);
        // Marks the view so reset() removes it.
        emptyViewShown = true;
    }


    // --------------------------------------- DPAD navigation --------------------------------


    /* The layout supports D-Pad navigation left/right within a section if that section contains
     * more items than are shown at one time.
     */

    @Deprecated
    private void animateNavigation(final int animRes) {
        new StringBuilder("navigate() - ").append(nroOfColumns).append(", ").append(navOffset).append(", ")
                .append(navEnd);
        
        // Copies the visible items in [navOffset, navEnd); Vector.get throws if navEnd exceeds the
        // visible count.
        final Vector<Item> items = section.getVisibleItems();
        final Vector<Item> visible = new Vector<Item>();
        for (int i = navOffset; i < navEnd; i++) {
            visible.add(items.get(i));
        }

        for (Item i : items) {
            new StringBuilder("... ").append(i);
        }
        for (Item i : visible) {
            new StringBuilder("... ").append(i);
        }

        // The table animates out with its old rows, and the rows are replaced in onAnimationEnd,
        // so the new page appears only after the animation has finished.
        table.clearAnimation();
        Animation anim = AnimationUtils.loadAnimation(getContext(), animRes);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation anim) {
            }
            @Override
            public void onAnimationRepeat(Animation anim) {
                // not used
            }
            @Override
            public void onAnimationEnd(Animation anim) {
                clearRows();
                if (hasOnlyPlaceholder(visible)) {
                    setEmptyView(style);
                }
                else {
                    populateTable(visible);
                }
                loadCellContent(visible);
            };
        });
        table.startAnimation(anim);
    }

    @Deprecated
    private void updateNavButtons() {
        new StringBuilder("updateNavButtons() - ").append(navOffset).append(", ").append(navEnd);

        // The left button is disabled at offset 0, and the right button is disabled once navEnd
        // reaches the visible count.
        if (navOffset == 0) {
            navLeftButton.setEnabled(false);
        }
        else {
            navLeftButton.setEnabled(true);
        }
        int max = section.getVisibleItems().size();
        if (navEnd == max) {
            navRightButton.setEnabled(false);
        }
        else {
            navRightButton.setEnabled(true);
        }
    }

    /* Sets the target view id for focus up navigation on all cells of the first
     * populated table row and on the navigation buttons.
     */
    @Deprecated
    public void setNavigateUpFocusId(final int id) {
        // The id is stored so rows created later by populateTable() get the same target.
        this.navigateUpFocusId = id;

        // Only the first row's cells are updated; while rows is empty, the id is only stored for
        // later.
        if (rows.size() > 0) {
            final RowHolder rh = rows.firstElement();
            final TableRow row = rh.row;
            for (int i = 0; i < row.getChildCount(); i++) {
                final View cell = row.getChildAt(i);
                cell.setNextFocusUpId(id);
            }
        }

        // Both buttons get the same target, but only once both exist.
        if (navLeftButton != null && navRightButton != null) {
            navLeftButton.setNextFocusUpId(id);
            navRightButton.setNextFocusUpId(id);
        }

    }



}
