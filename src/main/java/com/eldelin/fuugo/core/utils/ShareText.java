/*
 * Builds the text and link used to share an Item, choosing the form by a resource flag and by
 * whether the item's content provider mentions "youtube". getShareText always goes through the
 * fixed default formatter. getShareLink returns the item's own URL only for YouTube items, and the
 * app domain URL otherwise, including for a null item.
 */
package com.eldelin.fuugo.core.utils;

import android.content.Context;

import com.eldelin.fuugo.core.R;
import com.eldelin.fuugo.model.items.Item;

public final class ShareText {

    /**
     * Formats the text used to share an item.
     */
    public interface ShareTextFormatter {

        /**
         * @param item item whose metadata is used to populate the text
         */
        String formatShareText(Context c, Item item);
    }

    /**
     * Fills shareable_text_template positionally with the title, the app name and a link: the app
     * domain URL for other items, or the item's own URL plus a trailing newline for YouTube items.
     */
    private static ShareTextFormatter defaultFormatter = new ShareTextFormatter() {
        @Override
        public String formatShareText(Context c, Item item) {
            String shareTxt = c.getResources().getString(R.string.shareable_text_template);

            // The flag is checked first, so when it is set the item's metadata is never read and
            // the whole template is replaced by url_to_share.
            if (c.getResources().getBoolean(R.bool.cfg_only_share_url)) {
                shareTxt = c.getResources().getString(R.string.url_to_share);
            }
            else if (isNotYoutube(item)) {
                shareTxt = String.format(shareTxt
                        , item.getMetadata(Item.MetadataKey.TITLE)
                        , c.getResources().getString(R.string.app_name)
                        , c.getResources().getString(R.string.app_domain_url));
            }
            else {
                StringBuffer linkHtml = new StringBuffer();
                String url = item.getMetadata(Item.MetadataKey.URL);
                linkHtml.append(String.format(shareTxt, item.getMetadata(Item.MetadataKey.TITLE), c.getResources().getString(R.string.app_name), url));
                linkHtml.append("\n");
                shareTxt = linkHtml.toString();
            }
            return shareTxt;
        }
    };


    public static String getShareText(Context c, Item item) {
        return defaultFormatter.formatShareText(c, item);
    }

    public static String getShareLink(Context c, Item item) {
        if (item != null) {
            return isNotYoutube(item) ?
                c.getResources().getString(R.string.app_domain_url) : item.getMetadata(Item.MetadataKey.URL);
        }
        else {
            return c.getResources().getString(R.string.app_domain_url);
        }
    }

    public static boolean isNotYoutube(Item item) {
        // String.contains is case-sensitive, so a provider value of "YouTube" counts as not
        // YouTube.
        return !item.getMetadata(Item.MetadataKey.CONTENT_PROVIDER).contains("youtube");
    }

}
