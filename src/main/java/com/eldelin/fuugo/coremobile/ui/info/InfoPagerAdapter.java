package com.eldelin.fuugo.coremobile.ui.info;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.eldelin.fuugo.model.items.Item;

import java.util.Vector;

/**
 * The info pager of the player: one page per PageItem (the item's info, its EPG, a related web
 * page or comments), titled by the item.
 */
public class InfoPagerAdapter extends FragmentStatePagerAdapter {

    public enum PageType { VIDEO_INFO, RELATED, EPG }

    /** One page: what it shows, of which item, under which title. */
    public static class PageItem {
        public final PageType type;
        public Item item;
        public final String title;

        public PageItem(PageType type, Item item, String title) {
            this.type = type;
            this.item = item;
            this.title = title;
        }
    }

    /** A page of comments on the item from the plugin with the given id. */
    public static final class CommentsPageItem extends PageItem {
        public final String pluginId;

        public CommentsPageItem(String pluginId, String name, Item item) {
            super(null, item, name);
            this.pluginId = pluginId;
        }
    }

    private Vector<PageItem> pages = new Vector<PageItem>();

    public InfoPagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    public void setPages(Vector<PageItem> pages) {
        this.pages = pages;
        notifyDataSetChanged();
    }

    /** The info and EPG pages follow the selected item. */
    public void selectItem(Item item) {
        for (PageItem page : pages) {
            if (page.type == PageType.VIDEO_INFO || page.type == PageType.EPG) {
                page.item = item;
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public Fragment getItem(int position) {
        return SectionFragmentFactory.create(pages.get(position));
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return pages.get(position).title;
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
