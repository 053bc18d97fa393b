/*
 * Translates type strings from the feed JSON into the app's page codes and enum values, and parses
 * numbers without throwing. Each mapper compares the whole string with equals, so a difference in
 * case or extra text falls through to the fallback. A null argument to any of the four mappers
 * throws a NullPointerException from the first comparison.
 */
package com.eldelin.fuugo.filter.mapper;

import com.eldelin.fuugo.model.items.Item;
import com.eldelin.fuugo.model.sections.Section.SectionLayout;

public final class ContentTypeMapper {

    /**
     * Gives 0 for generic, 1 for live, 2 for live2 and 3 for catalog pages. Landing pages and any
     * unknown type share -1, so callers cannot tell them apart by this result.
     */
    public static int toPageType(final String type) {
        int valid;

        if (type.equals("page:generic")) {
            valid = 0;
        } else if (type.equals("page:live")) {
            valid = 1;
        } else if (type.equals("page:live2")) {
            valid = 2;
        } else if (type.equals("page:catalog")) {
            valid = 3;
        } else if (type.equals("page:landing")) {
            valid = -1;
        } else {
            valid = -1;
        }

        return valid;
    }

    /**
     * Several strings fold into one value: content:clip and bare clip map to CLIP, all four
     * advertisement variants map to ADVERTISEMENT, and content:product and event map to PRODUCT.
     * Anything else returns INVALID rather than null, so callers need to check for INVALID.
     */
    public static Item.ItemType toContentType(final String type) {
        Item.ItemType contentType;

        if (type.equals("content:playlist")) {
            contentType = Item.ItemType.PLAYLIST;
        } else if (type.equals("content:clip") || type.equals("clip")) {
            contentType = Item.ItemType.CLIP;
        } else if (type.equals("content:movie")) {
            contentType = Item.ItemType.MOVIE;
        } else if (type.equals("content:show")) {
            contentType = Item.ItemType.SHOW;
        } else if (type.equals("content:livestream")) {
            contentType = Item.ItemType.LIVESTREAM;
        } else if (type.equals("content:search")) {
            contentType = Item.ItemType.SEARCH;
        } else if (type.equals("content:application")) {
            contentType = Item.ItemType.APPLICATION;
        } else if (type.equals("content:advertisement")) {
            contentType = Item.ItemType.ADVERTISEMENT;
        } else if (type.equals("content:advertisement:admob")) {
            contentType = Item.ItemType.ADVERTISEMENT;
        } else if (type.equals("content:advertisement:html")) {
            contentType = Item.ItemType.ADVERTISEMENT;
        } else if (type.equals("content:advertisement:image")) {
            contentType = Item.ItemType.ADVERTISEMENT;
        } else if (type.equals("web")) {
            contentType = Item.ItemType.RELATED_WEB;
        } else if (type.equals("stats")) {
            contentType = Item.ItemType.RELATED_STATS;
        } else if (type.equals("rss")) {
            contentType = Item.ItemType.RELATED_RSS;
        } else if (type.equals("content:product") || type.equals("event")) {
            contentType = Item.ItemType.PRODUCT;
        } else if (type.equals("content:mixed")) {
            contentType = Item.ItemType.MIXED;
        } else {
            contentType = Item.ItemType.INVALID;
        }

        return contentType;
    }

    /**
     * Only poster selects the small 2:3 card; generic_v3 and every other string get the medium
     * 16:9 layout.
     */
    public static SectionLayout.CardLayout toImageSize(final String type) {
        SectionLayout.CardLayout layout;

        if (type.equals("generic_v3")) {
            layout = SectionLayout.CardLayout.MEDIUM_16_TO_9_L1;
        } else if (type.equals("poster")) {
            layout = SectionLayout.CardLayout.SMALL_2_TO_3_L2;
        } else {
            layout = SectionLayout.CardLayout.MEDIUM_16_TO_9_L1;
        }

        return layout;
    }

    /**
     * Widescreen is treated as a plain thumbnail, and an unlisted type returns INVALID.
     */
    public static Item.ImageType toImageType(final String type) {
        Item.ImageType imageType;

        if (type.equals("thumbnail")) {
            imageType = Item.ImageType.THUMBNAIL;
        } else if (type.equals("widescreen")) {
            imageType = Item.ImageType.THUMBNAIL;
        } else if (type.equals("preview")) {
            imageType = Item.ImageType.PREVIEW;
        } else if (type.equals("preview:wide")) {
            imageType = Item.ImageType.PREVIEW_WIDE;
        } else if (type.equals("preview:large")) {
            imageType = Item.ImageType.PREVIEW_LARGE;
        } else if (type.equals("poster")) {
            imageType = Item.ImageType.POSTER;
        } else if (type.equals("poster:large")) {
            imageType = Item.ImageType.POSTER_LARGE;
        } else if (type.equals("icon")) {
            imageType = Item.ImageType.ICON;
        } else if (type.equals("category")) {
            imageType = Item.ImageType.CATEGORY;
        } else if (type.equals("background")) {
            imageType = Item.ImageType.BACKGROUND;
        } else if (type.equals("panorama")) {
            imageType = Item.ImageType.PANORAMA;
        } else {
            imageType = Item.ImageType.INVALID;
        }

        return imageType;
    }

    /**
     * Returns -1 for null, empty, non-numeric or out-of-range text, since Long.parseLong throws
     * NumberFormatException for all of these. A real -1 in the text gives the same result.
     */
    public static long parseLong(final String text) {
        long value = -1L;

        try {
            value = Long.parseLong(text);
        } catch (final NumberFormatException exception) {
            // keep the default
        }

        return value;
    }

    /**
     * Same rule for int: text beyond the int range, such as 3000000000, also gives -1.
     */
    public static int parseInt(final String text) {
        int value = -1;

        try {
            value = Integer.parseInt(text);
        } catch (final NumberFormatException exception) {
            // keep the default
        }

        return value;
    }
}
