package com.eldelin.fuugo.coremobile.ui.sections;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.eldelin.fuugo.coremobile.ActivityRouter;
import com.eldelin.fuugo.coremobile.R;
import com.eldelin.fuugo.coremobile.MobileApplication;
import com.eldelin.fuugo.core.ui.style.CellStyle;
import com.eldelin.fuugo.core.ui.metric.CellStyleFactory;
import com.eldelin.fuugo.core.utils.DataAddress;
import com.eldelin.fuugo.core.utils.PlayerConfig;
import com.eldelin.fuugo.data.loader.BackgroundLoader;
import com.eldelin.fuugo.callback.PlaybackObserver;
import com.eldelin.fuugo.model.items.Item;
import com.eldelin.fuugo.model.items.Item.ItemType;
import com.eldelin.fuugo.model.items.Item.MetadataKey;
import com.eldelin.fuugo.model.items.TypedItemContainer;
import com.eldelin.fuugo.model.sections.AsyncSection;
import com.eldelin.fuugo.model.sections.Page;
import com.eldelin.fuugo.model.sections.Section;

import java.util.Vector;

/**
 * @brief layout builds up and manages the layout for a single page
 */
public class PageLayout extends LinearLayout {
    
    // media item loader
    private PlaybackObserver mediaItemLoader = new BackgroundLoader();
    
    // reference to the model
    private Page page = null;
    
    // holds the section layouts
    private Vector<SectionView> sections = new Vector<SectionView>();
    
    // optional event listener for page event delegation
    public interface PageEventListener {
        /**
         * Page callbacks, all called from a selection dispatch.
         */
        public void openItem(DataAddress address);
        public void playItem(PlayerConfig playerConfig, DataAddress address);
        public void launchApplication(Item item);
        public void openShow(DataAddress address);
        public void openPage(int pageIndex);
        public void openPlaylist(DataAddress address);
        public void openProduct(DataAddress address);
        public void openExternalLink(Item item);
        public Vector<Page> getPages();
    }
    
    // the event listener implementation
    private PageEventListener eventListener = null;
    
    public PageLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    @Override
    protected void onFinishInflate() {
        // calling the super method is mandatory!
        super.onFinishInflate();
       }

    /**
     * initializes the page layout for the given model
     * @param page the page data
     */
    public void setPage(Page page) {
        
        new StringBuilder().append("setPage() - ").append(page).toString();
        
        this.page = page;
        // The old section views are reset while still in the list; after clear() they could no
        // longer be reached.
        this.resetSections();
        this.sections.clear();
        // Starts from an empty layout; views are then appended in the model's section order.
        this.removeAllViews();

        // page must not be null, since the build reads its sections list directly.
        this.buildSectionLayouts();
        
    }

    /**
     * sets a listener which will get informed about page events
     * @param eventListener
     */
    public void setEventListener(PageEventListener eventListener){
        this.eventListener = eventListener;
    }

    /**
     * assigns the selection listener to the section views showing the given section
     */
    public void setSelectionListenerTo(
            Section section, SectionView.MediaItemSelectionListener selectionListener) {

        // do a linear search
        for(SectionView sectionView : this.sections){
            // Matches by id, so every view whose section has the same id gets the listener.
            // setActive below matches by reference instead, and stops at the first match.
            if(sectionView.getSection().getId() == section.getId()){
                sectionView.setMediaItemSelectionListener(selectionListener);
            }
        }
    }

    /**
     * starts all active section views
     */
    public final void startVisibleSections() {
        // conditionally start each section view instance
        for(SectionView section : this.sections){
            // Only views whose isActiveSection() is true are started. A view hidden with GONE is
            // skipped.
            if(section.isActiveSection()){
                section.start();
            }
        }
    }
    
    /**
     * resets all section views and notifies the media item loader
     */
    public final void resetAll() {
        this.resetSections();
        
        // Besides resetting the sections, this notifies the one loader that every media table on
        // this page shares.
        this.mediaItemLoader.onStarted();
    }

    
    /**
     * resets all section views
     */
    private void resetSections(){
        for(SectionView sectionView : this.sections){
            sectionView.reset();
        }
    }

    /**
     * builds the section views using the model
     */
    private void buildSectionLayouts() {
        
// log sections
        new StringBuilder().append("buildSectionLayouts() - ").append(this.page).toString();
        
        Vector<Section> sections = page.sections;
        
        // builds a view for each section
        for (Section section : sections) {
// log section
        new StringBuilder().append("... ").append(section).toString();

        // only layout sections get a view
        if(!(section instanceof com.eldelin.fuugo.model.sections.Section)){
            // Sections that are not layout sections get no view, so view order follows the layout
            // sections only.
            continue;
        }
        
        com.eldelin.fuugo.model.sections.Section layoutSection = section;
        
        String layoutStyle = layoutSection.style;
        
        // In TV mode every known style becomes a table with d-pad navigation on. "flipper" has no
        // TV branch and gets no view.
        if(MobileApplication.isTvMode(this.getContext())){

            // for tv-mode, every supported style is shown as a table section
            if(layoutStyle.equals("gallery_promo")){
                this.addTableSection(
                    layoutSection, true);
            }
            else if(layoutStyle.equals("table")){
                this.addTableSection(layoutSection, true);
            }
            else if(layoutStyle.equals("gallery")){
                this.addTableSection(layoutSection, true);
            }
            else if(layoutStyle.equals("webview")){
                this.addTableSection(layoutSection, true);
            }
            else if(layoutStyle.equals("pager")){
                this.addTableSection(layoutSection, true);
            }
            else{
    
                // log unsupported section style
                new StringBuilder().append("... - WARNING - unsupported layout type: ")
                .append(layoutSection).append(", ").append(layoutStyle);
            }
            
            // tv-section processed
            continue;
        }
            

            // Phone mode gives each style its own layout resource. Unknown styles are skipped and
            // get no view.
            if(layoutStyle.equals("gallery_promo")){
                
                LayoutInflater inflater = 
                    (LayoutInflater)this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                
                GallerySectionLayout galleryLayout = 
                    (GallerySectionLayout)inflater.inflate(R.layout.section_gallery, null);
                
                // assign the data
                    galleryLayout.setSection(layoutSection);

                    // the "promo" type keeps the focus at the center
                    galleryLayout.setFocusToCenter(true);
                    // Promo galleries dispatch selections to the page listener. Plain galleries
                    // and flippers get a no-op listener, so their selections send no event.
                    galleryLayout.setMediaItemSelectionListener(
                            this.createSelectionListener(layoutSection));

                    this.applySectionPadding(galleryLayout);

                    // The section list and the child views are kept in the same order.
                    // setNavigateUpFocusId relies on the first list entry being the top view.
                    this.sections.add(galleryLayout);
                    this.addView(galleryLayout);
            }
            
            else if(layoutStyle.equals("table")){
                this.addTableSection(layoutSection, false);
            }
            else if(layoutStyle.equals("gallery")){
                
                LayoutInflater inflater = 
                    (LayoutInflater)this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                
                GallerySectionLayout galleryLayout = 
                    (GallerySectionLayout)inflater.inflate(R.layout.section_gallery, null);
                
                // assign the data
                    galleryLayout.setSection(layoutSection);

                    // inject custom handling, disable event dispatching
                    galleryLayout.setMediaItemSelectionListener(
                            new SectionView.MediaItemSelectionListener() {
                                
                                // Does nothing, so selections in this gallery never reach the page
                                // listener.
                                @Override
                                public void onItemSelected(Item item) {
                                }
                            });
                    

                    this.applySectionPadding(galleryLayout);

                    this.sections.add(galleryLayout);
                    this.addView(galleryLayout);
            }
            else if(layoutStyle.equals("flipper")){
                
                LayoutInflater inflater = 
                    (LayoutInflater)this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                
                FlipperSectionLayout flipperLayout = 
                    (FlipperSectionLayout)inflater.inflate(R.layout.section_flipper, null);
                
                // assign the data
                flipperLayout.setSection(layoutSection);

                // inject custom handling, disable event dispatching
                flipperLayout.setMediaItemSelectionListener(new SectionView.MediaItemSelectionListener() {
                    
                    // Does nothing, so flipper selections never reach the page listener.
                    @Override
                    public void onItemSelected(Item item) {
                    }
                });

                this.applySectionPadding(flipperLayout);

                this.sections.add(flipperLayout);
                this.addView(flipperLayout);
            }
            else if(layoutStyle.equals("webview")){
                
                LayoutInflater inflater = 
                    (LayoutInflater)this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                
                WebViewSectionLayout webViewSectionLayout = 
                    (WebViewSectionLayout)inflater.inflate(R.layout.section_webview, null);
                
                
                // assign the data
                webViewSectionLayout.setSection(layoutSection);
                this.applySectionPadding(webViewSectionLayout);

                this.sections.add(webViewSectionLayout);
                this.addView(webViewSectionLayout);
            }
            else if(layoutStyle.equals("pager")){
                
                LayoutInflater inflater = 
                    (LayoutInflater)this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                

                // The pager is the only style here that gets no section padding or margins.
                ViewPagerSectionLayout pager = 
                    (ViewPagerSectionLayout)inflater.inflate(R.layout.section_view_pager, null);
                
                // forcing non-auto-scaling here
                pager.setAutoScaling(false);
                pager.setRowCountPolicy(ViewPagerSectionLayout.RowCountPolicy.USER_DEFINED_MAX_ROWS);
                
                // assign the data
                pager.setSection(layoutSection);
                pager.setMediaItemSelectionListener(this.createSelectionListener(layoutSection));

                this.sections.add(pager);
                this.addView(pager);
            }
            else{
    
                // for now, log unsupported section style
                new StringBuilder().append("... - WARNING - unknown layout type: ")
                .append(layoutSection).append(", ").append(layoutStyle);
            }
        }
 
    }
    
    /**
     * adds a mediaItem table section that binds to the given model
     * @param layoutSection the section data
     */
    private void addTableSection(
            com.eldelin.fuugo.model.sections.Section layoutSection, boolean tvMode) {

        // depending on Type of Section, use different Layouts
        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        SectionTable tableLayout;

        // Ad sections use the ad table. They get neither the shared media item loader nor d-pad
        // navigation.
        if (layoutSection.getItemType() == ItemType.ADVERTISEMENT) {
            AdSectionTable adLayout;
            adLayout = (AdSectionTable) inflater.inflate(
                    R.layout.section_ad_table, null);
            tableLayout = adLayout;
        } else {
            MediaItemSectionTable mediaTableLayout;
            mediaTableLayout = (MediaItemSectionTable) inflater.inflate(
                    R.layout.section_media_item_table, null);
            mediaTableLayout.setMediaItemLoader(this.mediaItemLoader);
            
            tableLayout = (SectionTable) mediaTableLayout;

            ((MediaItemSectionTable)tableLayout).setDpadNavigationEnabled(tvMode);
        }


        // assign the data
        tableLayout.setSection(layoutSection);

        CellStyleFactory cellStyleFactory = CellStyleFactory.getInstance();
        CellStyle cellStyle = cellStyleFactory.createStyle(
                getContext(), layoutSection.cellType, layoutSection.cellSize);
        // The column count comes from the cell style for this section's style and size.
        // SectionTable divides by it when fixed column widths are on, so it must not be zero.
        tableLayout.setNroOfColumns(cellStyle.columnCount);

        // inject custom handling
        tableLayout.setMediaItemSelectionListener(createSelectionListener(layoutSection));

        this.applySectionPadding(tableLayout);

        this.sections.add(tableLayout);
        this.addView(tableLayout);
    }

    /**
     * Gives a section full width, wrapped height, a bottom spacer margin and symmetric padding.
     * The view's layout params are replaced.
     */
    private void applySectionPadding(View table) {
        // apply layout spacing
        LinearLayout.LayoutParams sectionLayoutParams = 
            new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 
                    LinearLayout.LayoutParams.WRAP_CONTENT);
        
        // Sections are spaced by a bottom margin only; top, left and right margins stay 0.
        sectionLayoutParams.setMargins(0, 0, 0, 
            getContext().getResources().getDimensionPixelSize(
                R.dimen.spacer_section_vertical));

        int padVert = getContext().getResources().getDimensionPixelSize(
                R.dimen.padding_section_vertical);
        int padHoriz = getContext().getResources().getDimensionPixelSize(
                R.dimen.padding_section_horizontal);
        
        table.setPadding(padHoriz, padVert, padHoriz, padVert);
        table.setLayoutParams(sectionLayoutParams);
    }


    /**
     * sets the active state for the section view that holds the given section
     */
    public void setActive(
            com.eldelin.fuugo.model.sections.Section section, boolean active) {
        // Matches by reference, not id, and changes only the first matching view. If none matches,
        // nothing changes.
        for(SectionView sectionView : this.sections){
            if(sectionView.getSection() == section){
                sectionView.setActive(active);
                return;
            }
        }
        
        new StringBuilder().append("setActive() - unable to find Section: ").append(section);
    }
    
    /**
     * @return onSelected() event handler for the table section elements
     */
	private SectionView.MediaItemSelectionListener createSelectionListener(
            final com.eldelin.fuugo.model.sections.Section layoutSection){

        // Captures the layout section, so the dispatch knows which section the item came from.
        return new SectionView.MediaItemSelectionListener() {
            
            @Override
            public void onItemSelected(Item item) {
                
                // guard clause - return if no listener is present
                if(PageLayout.this.eventListener == null){
                    // Without a page listener, selections are dropped.
                    return;
                }
                // log
                new StringBuilder().append("onSelected() - ")
                .append(item);
                
                PageLayout.this.dispatchSelection(PageLayout.this.page, layoutSection, item);
            }
        };
    }
    

    /**
     * Routes a selected item to the event listener by its item type. The listener is not
     * null-checked here. The only caller checks it first, and the recursive call for advertisement
     * links runs inside that same call.
     */
    private void dispatchSelection(Page page, Section section, Item item) {
        

        // Default address of the content item. A CLIP from a non-async section and a LIVESTREAM
        // replace it with a selected-section address.
        DataAddress address = DataAddress.forContentItem(
                page.getId(), section.getId(), item.getId());

        
        final ItemType contentType = item.getItemType();

        if (contentType == ItemType.SEARCH) {
            TypedItemContainer itemContainer = 
                (TypedItemContainer)item;

            if(!itemContainer.isEmpty()){
                return;
            }

            
            // A playlist or show container opens that listing; any other container type is played
            // directly.
            final ItemType containerType = itemContainer.getContainerType();
            if(containerType == ItemType.PLAYLIST) {
                this.eventListener.openPlaylist(address);
            }
            else if(containerType == ItemType.SHOW) {
                this.eventListener.openShow(address);
            }
            else {
                PlayerConfig selectedConfig =
                                    ActivityRouter.selectPlayerConfig(item);
                            DataAddress itemAddress = 
                                    DataAddress.forContentItem(page.getId(), 
                                            section.getId(), item.getId());
                            
                            this.eventListener.playItem(selectedConfig, itemAddress);
                }
        }
        // react on click depending on MediaItem Type
        else if (contentType == ItemType.MOVIE) {

            // first, select player config
            PlayerConfig selectedConfig =
                ActivityRouter.selectPlayerConfig(item);
            
            // Async sections play a movie straight away; other sections open the item instead.
            if(section instanceof AsyncSection){
                
                // delegate to the event listener to play the item
                this.eventListener.playItem(selectedConfig, address);
            }
            else{
                // delegate to the event listener to open the item
                this.eventListener.openItem(address);
            }

        } 
        else if (contentType == ItemType.APPLICATION) {
            this.eventListener.launchApplication(item);
        } 
        else if (contentType == ItemType.SHOW) {
            this.eventListener.openShow(address);
        } 
        else if (contentType == ItemType.PLAYLIST) {

            // first, select player config
            PlayerConfig selectedConfig =
                ActivityRouter.selectPlayerConfig(item);

            // delegate to the event listener
            this.eventListener.playItem(selectedConfig, address);
        } 
        else if (contentType == ItemType.CLIP) {

            // first, select player config
            PlayerConfig selectedConfig =
                ActivityRouter.selectPlayerConfig(item);
            
            // handle the async/nonasync cases
            if(section instanceof AsyncSection){

                // delegate to the event listener
                this.eventListener.playItem(selectedConfig, address);
            }
            else{

                // A clip from a non-async section is played with the address of the selected
                // section, not of the content item.
                address = DataAddress.forSelectedSection(page.getId(), 
                            section.getId(), item.getId());
                
                // delegate to the event listener
                this.eventListener.playItem(selectedConfig, address);
            }
        } 
        else if (contentType == ItemType.ADVERTISEMENT) {
            
            // extract the uri
            String uri = item.getMetadata(MetadataKey.LINK);
            
            // uri example: internal://0/1/0
            if(uri.startsWith("internal://")){
                String indices = uri.substring(uri.indexOf("://") + 3);
                String[] pathSegments = indices.split("/");
                if(pathSegments.length == 1){
                    // assuming we're pointing to a page
                    try {
                        // A non-numeric segment is only printed, and no event is sent.
                        final int pageIndex = Integer.valueOf(pathSegments[0]);
                        
                        // delegate to the event listener to handle the selection event
                        this.eventListener.openPage(pageIndex);
                        
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
                else if(pathSegments.length == 3){
                    try {

                        // deliver the event
                        int pageIndex = Integer.valueOf(pathSegments[0]);
                        int sectionIndex = Integer.valueOf(pathSegments[1]);
                        int itemIndex = Integer.valueOf(pathSegments[2]);
                        
                        // get a reference to the pages
                        Vector<Page> pages = this.eventListener.getPages();
                        
                        // A page index past the end of the list sends no event at all; the same
                        // holds for a section index past the end below.
                        if(pageIndex < pages.size()){
                            
                            // get a reference to the page
                            Page advPage = pages.get(pageIndex);
                            
// log page
                new StringBuilder().append("... page: ").append(advPage);

                            Vector<Section> advSections = advPage.sections;
                            
                            if(sectionIndex < advSections.size()){
                                
                                // get a reference to the section
                                Section advSection = advSections.get(sectionIndex);
                                
// log section
                new StringBuilder().append("... section: ").append(advSection);

                                Vector<Item> advItems = advSection.getItems();
                                
                                // An item index past the end of the linked section falls back to
                                // opening the linked page.
                                if(itemIndex < advItems.size()){
                                    
                                    // get a reference to the item
                                    Item advItem = advItems.get(itemIndex);
                                    
                                    // Skips a link that points back at the selected item itself;
                                    // dispatching it again would recurse without end.
                                    if(advItem != item){

                                        // special case - only handle open mode for shows
                                        if(advItem.getItemType() == ItemType.SHOW){
                                            // A linked show opens its page, not the show itself.
                                            this.eventListener.openPage(pageIndex);
                                        }
                                        else{
// log item
                new StringBuilder().append("... item: ").append(advItem);
                                            
                                            // Dispatches again with the target's own page and
                                            // section, so the address and the async check come
                                            // from the linked location, not from this section.
                                            PageLayout.this.
                                                dispatchSelection(advPage, 
                                                advSection, advItem);
                                        }
                                    }
                                }
                                else{
// log items
                                    for(Item aItem : advItems){
// log item
                new StringBuilder().append("... ... ").append(aItem);
                                    }

                                    // most likely, we're pointing to a page...
                                    this.eventListener.openPage(pageIndex);
                                }
                            }
                        }
                        
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                    
                }
                
            }
            else{
                // A link that does not start with "internal://" goes out as an external link, with
                // the whole item passed along.
                this.eventListener.openExternalLink(item);
            }
            
        } 
        else if(contentType == ItemType.LIVESTREAM) {
                // first, select player config
                PlayerConfig selectedConfig =
                ActivityRouter.selectPlayerConfig(item);
                // delegate to the event listener
                address = DataAddress.forSelectedSection(page.getId(), 
                        section.getId(), item.getId());
                this.eventListener.playItem(selectedConfig, address);
        } 
        else if(contentType == ItemType.PRODUCT) {
            // first, select player config
                PlayerConfig selectedConfig =
                ActivityRouter.selectPlayerConfig(item);
                this.eventListener.openProduct(address);
        } 
        else{
            // Unknown types are dropped without any event.
            new StringBuilder().append("doSelection() - WARNING - unsupported content type: ").append(item);
        }
        
    }
    
    /**
     * (internally) forces all section views to clean up
     */
    public final void destroySections(){

        // Each view releases its own resources; a web view section also destroys its web view and
        // drops the reference.
        for(SectionView section : this.sections){
            section.destroy();
        }
    }

    /**
     * passes the navigate-up focus id to the first section if it is a media item table
     * @param resId the id of the view to be focused when navigating up
     */
    @Deprecated
    public void setNavigateUpFocusId(final int resId){
        for(SectionView section : this.sections){
            if(section instanceof MediaItemSectionTable){
                // Only the first section is considered, and only when it is a media item table; in
                // every other case nothing is set.
                if(section == this.sections.firstElement()){
                    ((MediaItemSectionTable)section).setNavigateUpFocusId(resId);
                    break;
                }
            }
        }
    }
    
        
}
