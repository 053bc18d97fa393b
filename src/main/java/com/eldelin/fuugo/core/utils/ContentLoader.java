package com.eldelin.fuugo.core.utils;

import com.eldelin.fuugo.data.loader.BackgroundLoader;
import com.eldelin.fuugo.callback.ItemObserver;
import com.eldelin.fuugo.callback.PlaybackObserver;
import com.eldelin.fuugo.model.items.Item;
import com.eldelin.fuugo.model.items.ItemContainer;
import com.eldelin.fuugo.model.sections.Page;
import com.eldelin.fuugo.model.sections.Section;

import java.util.Vector;

/**
 * Resolves a DataAddress against the loaded pages into a section or item and reports the result
 * through listener. It also registers itself with loader to hear when playable items finish
 * loading.
 */
@Deprecated
public final class ContentLoader implements ItemObserver
{
    public interface ContentListener
	{
		void onError(String message);
		void onContent(Section section);
		void onContent(Item item);
		void onContentReady(Item item);
	}
	
	//- Public attributes --------------------------------------------
	public Vector<Page> sections = null;
    public ContentListener listener;
	/**
	 * When true, containers are expanded during resolution and collapsed again in onItemChanged.
	 */
	public boolean preload = false;

    //- Private attributes -------------------------------------------
	private PlaybackObserver loader = new BackgroundLoader();
	
	//- Public methods -----------------------------------------------
	public final boolean hasSections()
    {
    	return sections != null;
    }
    
    public final void stop()
    {
    	loader.removeListener(this);
    	loader.onStarted();
    }

    /**
     * sections must be non-null here, since the for-each throws on null. Returns the first page
     * with the address's page id, or null.
     */
    public final Page findItem(final DataAddress addr)
    {
    	for (Page p : sections)
    	{
    		if (p.getId() == addr.page)
    		{
    			return p;
    		}
    	}

    	return null;
    }

    public final Section findSection(final DataAddress addr)
    {
    	return findSection(addr.page, addr.section);
    }
    
    //- Private Functions --------------------------------------------
    private Section findSection(final int pageId, final int sectionId )
    {
        // find the section from the sections vector.
        // It's a simple linear search working on the list-of-lists.
        if (sections != null)
        {
            // Returns the first section with matching page and section ids that is a Section.
            // A matching section of another type is passed over, so null can come back even when
            // the ids exist.
            for (Page page: sections)
            {
               if (page.getId() == pageId)
               {
            	   for (Section section: page.sections)
            	   {
            		   if (section.getId() == sectionId)
            		   {
        				   if (section instanceof Section)
        				   {
        					   return section;
        				   }
            		   }
            	   }
               }
            }

            new StringBuilder("findSection() - WARNING - unable to find Section: ").append(pageId).append(", ").append(sectionId);
        }

        return null;
    }
	    
    public final void resolveContent( DataAddress addr )
    {
    	new StringBuilder("resolveContent() - ").append(addr);
        // Kind 0 resolves nothing and calls no listener, kind 1 resolves a whole section, and any
        // other value, including the default 2, resolves a single item.
        switch(addr.kind)
        {
            case 0: // PAGE Content (?)
            	break;

            case 1:	// SECTION CONTENT
                resolveBySection(addr);
                break;

            default:	// MEDIA ITEM
                final Section section = findSection(addr.page, addr.section);
                final Item pItem;

                if (section != null)
                {
                    // content is the item key within the section.
                    pItem = section.getItem(addr.content);
                }
                else
                {
                    new StringBuilder("findMediaItem() - WARNING - unable to find Section: ").append(addr.page).append(", ").append(addr.section);
                    pItem = null;
                }

    			new StringBuilder("resolveByItem() - ").append(pItem);

    			if (pItem != null)
    			{
    				if (this.preload)
    				{
    					if (pItem instanceof ItemContainer)
    					{
    						((ItemContainer) pItem).setExpanded(true);
    					}
    				}

        			// A playable item goes to the loader. If the loader already holds a property
        			// for it, that property is cleared and onContent fires; otherwise nothing is
        			// reported from here. A non-playable item is reported ready at once.
        			if (pItem.isPlayable())
    	    		{
    					new StringBuilder("... needs to be loaded first: ").append(pItem);
    					// we need to fill in the pItem, which means we use the library to obtain
    					// the data for the pItem....
    					loader.addListener(this);

    					if (loader.hasProperty(pItem))
    					{
    						// there is already something pending...
    						loader.clearProperty(pItem);
    						this.listener.onContent(pItem);
    					}
    	    		}
    	    		else
    	    		{
    	    			// item is already loaded
    	    			this.listener.onContentReady(pItem);
    	    		}
    			}
    			else
    			{
    				// this is KINDA strange! so at least tell somebody!
    				this.listener.onError("INTERNAL ERROR: unable to find content: " + addr);
    			}
        }
    }


	//- Private Functions --------------------------------------------
    private void resolveBySection(DataAddress addr)
	{

		Section section = findSection(addr.page, addr.section);

		new StringBuilder("resolveBySection() - ").append(section);

		if (section != null)
		{
			boolean itemLoaded = false;
			Vector<Item> items = section.getItems();

			// Registered before the scan, so load events for any item in the section reach
			// onItemChanged.
			loader.addListener(this);

			// for every item what is a container we put on the auto-expand!
			for (final Item pItem : items)
			{
				if (this.preload)
				{
					if (pItem instanceof ItemContainer)
					{
						((ItemContainer) pItem).setExpanded(true);
					}
				}

				if (pItem.isPlayable())
				{
					if (loader.hasProperty(pItem))
					{
						itemLoaded = true;
						new StringBuilder("... needs to be loaded first: ").append(pItem);
						loader.clearProperty(pItem);
					}
				}
			}

			// If any playable item had a pending property, the section's first item is reported,
			// whichever item was pending. Otherwise the section itself is reported, or an error
			// when it has no items.
			if (itemLoaded)
			{
				this.listener.onContent(items.firstElement());
			}
			else if (items.size() > 0)
			{
				this.listener.onContent(section);
			}
			else
			{
				this.listener.onError("INTERNAL ERROR: section contains no data!");
			}
		}
		else
		{
			this.listener.onError("INTERNAL ERROR: unable to find section!");
		}
	}

	@Override
	public final void onItemChanged(ItemObserver o, Item item, boolean isValid)
	{
		new StringBuilder("onLoaded() - ").append(item);

		// Undoes the expansion done during resolution when preload is set.
		if (preload)
		{
			if (item instanceof ItemContainer)
			{
				((ItemContainer) item).setExpanded(false);
			}
		}

		// the item associated with the event is now propagated to the
		// listener. It's playable after all, right!?
		if (isValid)
		{
			this.listener.onContentReady(item);
		}
		else
		{
			// An invalid result is reported as an error carrying the item's title.
			this.listener.onError("INTERNAL ERROR: search failed: " + item.getMetadata(Item.MetadataKey.TITLE));
		}
	}
};
