/*
 * A section table that fills itself with advertisement views. Each item whose PLATFORM metadata
 * equals its own PLATFORM_ANDROID metadata is looked up by advertisement type in the static view
 * registry. When a factory is found, it creates a view that is added to the table. start requires
 * a section and fills only an empty table; reset empties the recorded factory list.
 */
package com.eldelin.fuugo.coremobile.ui.sections;

import android.content.Context;
import android.util.AttributeSet;

import com.eldelin.fuugo.ads.ViewRegistry;
import com.eldelin.fuugo.ads.ViewRegistry.ViewFactory;
import com.eldelin.fuugo.model.items.Item;
import com.eldelin.fuugo.model.items.Item.MetadataKey;

import java.util.Vector;

public class AdSectionTable extends MediaItemSectionTable {

    private ViewRegistry adLoader = new ViewRegistry();
    /**
     * Holds each factory that produced a view, in the order the views were added.
     */
    private Vector<ViewFactory> loadedAds = new Vector<ViewFactory>();
    private Context context = null;
    
    public AdSectionTable(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        
        this.context = context;
    }
    
    //-------------------------------------------------------------------------
    // SectionTable overrides
    //-------------------------------------------------------------------------

    @Override
    public String toString() {
        return this.section != null ? 
                "AdSectionTable@section=" + this.section.getMetadata(MetadataKey.TITLE) :
                "AdSectionTable@section=INVALID";
    }
    
    private void populateTable(final Vector<Item> mediaItems) {
        new StringBuilder("populateTable() - ").append(this);
        
        for (final Item mediaItem : mediaItems) {
            final String adPlatform = mediaItem.getMetadata(MetadataKey.PLATFORM);
            // Compares the item's PLATFORM value with its own PLATFORM_ANDROID value; a null
            // PLATFORM value makes equals throw.
            final boolean isAndroidAd = adPlatform.equals(mediaItem.getMetadata(MetadataKey.PLATFORM_ANDROID));
            
            if (isAndroidAd) {
                final String adType = mediaItem.getMetadata(MetadataKey.ADVERTISEMENT_TYPE);
                // Static lookup by advertisement type; an unregistered type yields null, and the
                // item is skipped.
                final ViewFactory viewFactory = ViewRegistry.getView(adType);
                
                if (viewFactory != null) {
                    // create view
                    final String adId = mediaItem.getMetadata(MetadataKey.ADVERTISEMENT_ID);
                    
                    this.loadedAds.add(viewFactory);
                    this.table.addView(viewFactory.createView());
                }
            }
        }
    }

    @Override
    public final void start() {
        // setSection data must be set before start.
        if (this.section == null) {
            throw new IllegalStateException("set section data first!");
        }
        
        new StringBuilder("start() - ").append(this);
        
        final Vector<Item> mediaItems = this.section.getMediaItems();
        
        // Repeated start calls add no duplicates, because filling happens only into an empty
        // table.
        if (this.table.getChildCount() == 0) {
            this.populateTable(mediaItems);
        }
    }
    
    @Override
    public final void reset() {
        for (final ViewFactory loadedAd : this.loadedAds) {
        }
        
        // Only the factory list is emptied; views already added stay in the table, so a later
        // start adds nothing while the table still has children.
        this.loadedAds.clear();
    }

}
