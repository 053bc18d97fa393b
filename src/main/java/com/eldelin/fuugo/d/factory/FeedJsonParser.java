/*
 * Turns a home-feed JSON document into the pages and sections of a HomeScreen. A caller first
 * passes the raw text to isValid, which parses it and keeps the parsed object in the json field.
 * accept then reads that stored object, clears the screen's pages and refills them page by page
 * through parsePage. parsePage maps each section's contype to an Item.ItemType, derives flags and
 * layout from sectype, navigate and image_ratio, and asks createMediaItems for the section's
 * items. createMediaItems keeps only content entries that pass both GeoFilter and
 * SubscriptionFilter and whose type fits the section, handing each one to a CatalogParser method.
 */
package com.eldelin.fuugo.d.factory;

import android.widget.ImageView;

import com.eldelin.fuugo.content.model.home.sections.LiveStreamSection;
import com.eldelin.fuugo.filter.JsonHelper;
import com.eldelin.fuugo.filter.SubscriptionFilter;
import com.eldelin.fuugo.filter.GeoFilter;
import com.eldelin.fuugo.filter.parser.PageTypeParser;
import com.eldelin.fuugo.model.items.Channel;
import com.eldelin.fuugo.model.items.Item;
import com.eldelin.fuugo.model.sections.AsyncSection;
import com.eldelin.fuugo.model.sections.HomeScreen;
import com.eldelin.fuugo.model.sections.HomeScreenValidator;
import com.eldelin.fuugo.model.sections.Page;
import com.eldelin.fuugo.model.sections.Section;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds state between calls: one instance keeps the last document that parsed, so isValid must
 * come before accept for each feed text. Interleaved calls for different texts make accept read
 * whichever document isValid parsed last.
 */
public final class FeedJsonParser implements HomeScreenValidator {

    /**
     * Set only by a successful isValid and null until then; accept reads it without checking.
     */
    private JSONObject json = null;

    /**
     * Validation and loading are one step: a true result also stores the parsed document that the
     * next accept will use.
     */
    @Override
    public final boolean isValid(String text) {

        try {
            // The JSONObject constructor throws before the assignment happens, so on bad text the
            // field keeps the previously parsed document rather than becoming null.
            json = new JSONObject(text);
        } catch (JSONException e) {
            e.printStackTrace();
            // After false, accept must not be called for this text, since it would rebuild the
            // screen from the earlier document.
            return false;
        }

        return true;
    }

    /**
     * Rebuilds the whole screen from the stored document, metadata first and then pages. It does
     * not re-check json, so it depends on isValid having returned true for the same text.
     */
    @Override
    public final void accept(HomeScreen screen) {

        // debug
        {
            new StringBuilder()
                    .append("... generated: ")
                    .append(JsonHelper.getString(json, "generated"));
            new StringBuilder()
                    .append("... refreshInterval: ")
                    .append(JsonHelper.getString(json, "update_interval"));
        }

        // parse data
        JSONObject root = json;
        // Clearing first means the screen ends up with only this feed's pages; nothing from an
        // earlier accept is merged.
        screen.pages.removeAllElements();
        screen.lastModified = JsonHelper.getString(root, "generated");

        // set cache duration (seconds to milliseconds)
        long cacheDurationInSeconds = PageTypeParser.parseLong(JsonHelper.getString(root, "update_interval"));
        // update_interval is in seconds, so 300 becomes 300000 ms; the 1000L literal makes the
        // multiplication use long arithmetic.
        screen.setCacheDuration(cacheDurationInSeconds * 1000L);

        // read content sections
        JSONArray pages = JsonHelper.getArray(root, "pages");
        final int pcount = pages.length();
        // Pages keep the feed's order. A page whose type PageTypeParser maps to -1 is dropped
        // without error, while an exception from parsing an accepted page leaves the screen with
        // the pages added before it.
        for (int ii = 0; ii < pcount; ++ii) {
            JSONObject page = JsonHelper.getObjectAt(pages, ii);

            // select valid pages
            if (PageTypeParser.toPageType(JsonHelper.getString(page, "type")) != -1) {

                // make screen
                Page parsed = FeedJsonParser.parsePage(page);
                screen.addPage(parsed);

            }
        }
    }

    // private

    private static String readTitle(JSONObject sourceObject) {

        JSONArray txt = JsonHelper.getArray(sourceObject, "txt");
        // Only the first element of the txt array is consulted for the title.
        String value = JsonHelper.getStringFromFirst(txt, "title");

        return value;
    }

    private static Page parsePage(JSONObject page) {

        // page attributes
        String title = FeedJsonParser.readTitle(page);
        String type = JsonHelper.getString(page, "type");
        String pageId = JsonHelper.getString(page, "uid");
        // accept has already checked this type string, so pageType is not -1 when accept is the
        // caller.
        int pageType = PageTypeParser.toPageType(type);

        Page parsedPage = new Page(title, pageType, pageId);
        // label gets the same string that was passed to the constructor as the title.
        parsedPage.label = title;

        JSONArray sections = JsonHelper.getArray(page, "sections");

        final int lcount = sections.length();
        for (int mm = 0; mm < lcount; ++mm) {

            JSONObject section = JsonHelper.getObjectAt(sections, mm);

            // filter out "informer" sections
            if (JsonHelper.getString(section, "sectype").equals("informer")) {
                continue;
            }

            // make all sections

            // section & content types
            String sectionType = JsonHelper.getString(section, "sectype");
            // The section id keeps only the digits of uid, in order: "sec-4a2" gives "42" and so
            // 42. A uid with no digits leaves an empty string, and too many digits exceed the int
            // range; Integer.parseInt throws NumberFormatException in both cases, ending the whole
            // accept call.
            String contentType = JsonHelper.getString(section, "contype");

            // section metadata
            int sectionId = Integer.parseInt(
                    JsonHelper.getString(section, "uid")
                            .replaceAll("[\\D]", ""));
            // Reusing title does not affect the page, which was already built with the page title.
            title = FeedJsonParser.readTitle(section);

            // media type
            Item.ItemType itemType;
            // Matching is exact and case-sensitive. The four advertisement contypes and
            // content:banner all collapse to ADVERTISEMENT, and web, stats and rss are matched
            // without any content: prefix.
            if (contentType.equals("content:playlist")) {
                itemType = Item.ItemType.PLAYLIST;
            } else if (contentType.equals("content:clip")) {
                itemType = Item.ItemType.CLIP;
            } else if (contentType.equals("content:movie")) {
                itemType = Item.ItemType.MOVIE;
            } else if (contentType.equals("content:show")) {
                itemType = Item.ItemType.SHOW;
            } else if (contentType.equals("content:livestream")) {
                itemType = Item.ItemType.LIVESTREAM;
            } else if (contentType.equals("content:search")) {
                itemType = Item.ItemType.SEARCH;
            } else if (contentType.equals("content:application")) {
                itemType = Item.ItemType.APPLICATION;
            } else if (contentType.equals("content:advertisement")) {
                itemType = Item.ItemType.ADVERTISEMENT;
            } else if (contentType.equals("content:advertisement:admob")) {
                itemType = Item.ItemType.ADVERTISEMENT;
            } else if (contentType.equals("content:advertisement:html")) {
                itemType = Item.ItemType.ADVERTISEMENT;
            } else if (contentType.equals("content:advertisement:image")) {
                itemType = Item.ItemType.ADVERTISEMENT;
            } else if (contentType.equals("content:banner")) {
                itemType = Item.ItemType.ADVERTISEMENT;
            } else if (contentType.equals("web")) {
                itemType = Item.ItemType.RELATED_WEB;
            } else if (contentType.equals("stats")) {
                itemType = Item.ItemType.RELATED_STATS;
            } else if (contentType.equals("rss")) {
                itemType = Item.ItemType.RELATED_RSS;
            } else if (contentType.equals("content:product")) {
                itemType = Item.ItemType.PRODUCT;
            } else if (contentType.equals("content:mixed")) {
                itemType = Item.ItemType.MIXED;
            } else if (contentType.equals("content:snippet")) {
                itemType = Item.ItemType.INFO;
            } else {
                // Any unrecognised contype ends up here. createMediaItems throws for INVALID,
                // which aborts the whole accept call.
                itemType = Item.ItemType.INVALID;
            }
            new StringBuilder()
                    .append("... media-type: ")
                    .append(itemType);

            // media content
            Vector<Item> data = createMediaItems(section, itemType);
            new StringBuilder()
                    .append("... data: ")
                    .append(data.size());

            // make section; a livestream section offers the guide when a channel carries one (epg_url)
            Section parsedSection;
            // hasEpg is OR-ed over every channel, so one channel with the guide flag turns it on
            // for the whole section; with no items it keeps the value LiveStreamSection starts
            // with.
            if (itemType == Item.ItemType.LIVESTREAM) {
                LiveStreamSection live = new LiveStreamSection(itemType, sectionId, title, data);
                for (Item item : data) {
                    // The cast relies on createMediaItems adding only parseLivestream results to a
                    // LIVESTREAM section's vector.
                    live.hasEpg |= ((Channel) item).hasEpgFlag();
                }
                // The guide starts out enabled exactly when some channel in the section supports
                // it.
                live.epgEnabled = live.hasEpg;
                parsedSection = live;
            } else if (itemType == Item.ItemType.MIXED) {
                // a mixed section's items come from its url (the smart memory), as an AsyncSection
                parsedSection = new AsyncSection(itemType, sectionId, title, JsonHelper.getString(section, "url"));
            } else {
                // Every type other than LIVESTREAM and MIXED becomes a plain Section holding the
                // returned items. This includes the types for which createMediaItems returns an
                // empty vector.
                parsedSection = new Section(itemType, sectionId, title, data);
            }

            // using extended attributes: banner style (0 images, 1 now & next, 2 default), navigation (1 direct play, 0 open)
            Section.SectionFlags sectionFlags = new Section.SectionFlags(
                    sectionType.equals("promo_v1") || sectionType.equals("promo")
                            ? 0
                            : sectionType.equals("promo_epg")
                            ? 1
                            : 2,
                    section.has("navigate")
                            && JsonHelper.getString(section, "navigate").equals("directPlay")
                    ? 1
                    : 0
            );
            // Worked examples: sectype promo_epg with navigate directPlay gives flags (1, 1);
            // sectype grid without a navigate key gives (2, 0), because has() is checked before
            // the value is read.
            parsedSection.flags = sectionFlags;

            // visual attributes: ratio (2 panorama, 3 poster, 0 icon, 1 landscape), style (0 pager, 2 summary, 9 list, 6 banner)
            String imageRatio = JsonHelper.getString(section, "image_ratio");
            // Examples: image_ratio poster with sectype promo gives (3, CENTER_CROP, 0). A missing
            // or unknown image_ratio falls back to 1. A non-promo PLAYLIST section gets style 9
            // and every other non-promo type gets 6. The scale type is CENTER_CROP for every
            // section.
            Section.SectionLayout sectionLayout = new Section.SectionLayout(
                    imageRatio.equals("panorama")
                    ? 2
                    : imageRatio.equals("poster")
                    ? 3
                    : imageRatio.equals("icon")
                    ? 0
                    : 1,
                    ImageView.ScaleType.CENTER_CROP,
                    sectionType.equals("promo_v1") || sectionType.equals("promo")
                    ? 0
                    : sectionType.equals("promo_epg") || sectionType.equals("promo")
                    ? 2
                    : (itemType == Item.ItemType.PLAYLIST)
                    ? 9 : 6
            );
            parsedSection.layout = sectionLayout;
            // the section type names the view PageLayout shows the section with
            parsedSection.style = sectionType;
            // A pager sectype overrides the card layout with a fixed 16:9 medium pager; every
            // other sectype takes catalogLayout from the layout built just above.
            parsedSection.cardLayout = sectionType.equals("pager") ? Section.CardLayout.MEDIUM_PAGER_16_TO_9_L1 : sectionLayout.catalogLayout;

            // pages
            parsedPage.addSection(parsedSection);
        }

        // Sections appear in feed order, minus the informer sections; an empty sections array
        // yields a page with no sections.
        return parsedPage;
    }

    /**
     * Builds one section's item list from its content array, keeping the array's order. Every
     * entry must pass both GeoFilter and SubscriptionFilter, and in all branches except
     * ADVERTISEMENT its own type value must also match. Entries that fail either test are skipped
     * silently.
     */
    private static Vector<Item> createMediaItems(JSONObject section, Item.ItemType contentType) {

        new StringBuilder()
                .append("... createMediaItems() - ")
                .append(contentType);

        Vector<Item> data = new Vector<Item>();

        // Read before the type dispatch, so the array is fetched even for types whose branch never
        // uses it.
        JSONArray content = JsonHelper.getArray(section, "content");

        // add items by specified type
        if (contentType == Item.ItemType.PLAYLIST) {

            final int dcount = content.length();
            for (int kk = 0; kk < dcount; ++kk) {
                JSONObject mediaItem = JsonHelper.getObjectAt(content, kk);
                // The subscription check runs only for entries the geo check allows, because &&
                // short-circuits.
                if (GeoFilter.isAllowed(mediaItem) && SubscriptionFilter.isAllowed(mediaItem)) {
                    if (JsonHelper.getString(mediaItem, "type")
                            .equals("playlist")) {
                        // In a PLAYLIST section, playlist entries go to parsePlaylist; a CLIP
                        // section sends the same entry type to parseCollection instead.
                        Item item = CatalogParser.parsePlaylist(mediaItem);
                        data.add(item);
                    }
                }
            }

        } else if (contentType == Item.ItemType.CLIP) {

            final int dcount = content.length();
            for (int kk = 0; kk < dcount; ++kk) {
                JSONObject mediaItem = JsonHelper.getObjectAt(content, kk);
                if (GeoFilter.isAllowed(mediaItem) && SubscriptionFilter.isAllowed(mediaItem)) {
                    String mediaType = JsonHelper.getString(mediaItem, "type");
                    // A clip section mixes two entry types: playlist entries become collections
                    // and clip entries become clips; any other type is dropped.
                    if (mediaType.equals("playlist")) {
                        Item item = CatalogParser.parseCollection(mediaItem);
                        data.add(item);
                    } else if (mediaType.equals("clip")) {
                        Item item = CatalogParser.parseClip(mediaItem);
                        data.add(item);
                    }
                }
            }

        } else if (contentType == Item.ItemType.MOVIE) {

            final int dcount = content.length();
            for (int kk = 0; kk < dcount; ++kk) {
                JSONObject mediaItem = JsonHelper.getObjectAt(content, kk);
                if (GeoFilter.isAllowed(mediaItem) && SubscriptionFilter.isAllowed(mediaItem)) {
                    if (JsonHelper.getString(mediaItem, "type")
                            .equals("movie")) {
                        Item item = CatalogParser.parseMovie(mediaItem);
                        data.add(item);
                    }
                }
            }

        } else if (contentType == Item.ItemType.SHOW) {

            final int dcount = content.length();
            for (int kk = 0; kk < dcount; ++kk) {
                JSONObject mediaItem = JsonHelper.getObjectAt(content, kk);
                if (GeoFilter.isAllowed(mediaItem) && SubscriptionFilter.isAllowed(mediaItem)) {
                    if (JsonHelper.getString(mediaItem, "type")
                            .equals("show")) {
                        Item item = CatalogParser.parseShow(mediaItem);
                        data.add(item);
                    }
                }
            }

        } else if (contentType == Item.ItemType.LIVESTREAM) {

            final int dcount = content.length();
            for (int kk = 0; kk < dcount; ++kk) {
                JSONObject mediaItem = JsonHelper.getObjectAt(content, kk);
                if (GeoFilter.isAllowed(mediaItem) && SubscriptionFilter.isAllowed(mediaItem)) {
                    if (JsonHelper.getString(mediaItem, "type")
                            .equals("livestream")) {
                        Item item = CatalogParser.parseLivestream(mediaItem);
                        data.add(item);
                    }
                }
            }

        } else if (contentType == Item.ItemType.APPLICATION) {

            final int dcount = content.length();
            for (int kk = 0; kk < dcount; ++kk) {
                JSONObject mediaItem = JsonHelper.getObjectAt(content, kk);
                if (GeoFilter.isAllowed(mediaItem) && SubscriptionFilter.isAllowed(mediaItem)) {
                    if (JsonHelper.getString(mediaItem, "type")
                            .equals("application")) {
                        String platform = JsonHelper.getString(mediaItem, "platform");
                        // Applications need one more match: only entries whose platform is exactly
                        // android are kept, even when both filters allow the others.
                        if (platform.equals("android")) {
                            Item item = CatalogParser.parseApplication(mediaItem);
                            data.add(item);
                        }
                    }
                }
            }

        } else if (contentType == Item.ItemType.SEARCH) {

            final int dcount = content.length();
            for (int kk = 0; kk < dcount; ++kk) {
                JSONObject mediaItem = JsonHelper.getObjectAt(content, kk);
                if (GeoFilter.isAllowed(mediaItem) && SubscriptionFilter.isAllowed(mediaItem)) {
                    String mediaType = JsonHelper.getString(mediaItem, "type");
                    if (mediaType.equals("search")) {
                        String searchType = JsonHelper.getString(mediaItem, "searchType");
                        // fill and link entries go to different parsers; a search entry with any
                        // other searchType is dropped.
                        if (searchType.equals("fill")) {
                            Item item = CatalogParser.parseSearch(mediaItem);
                            data.add(item);
                        } else if (searchType.equals("link")) {
                            Item item = CatalogParser.parseSearchItem(mediaItem);
                            data.add(item);
                        }
                    }
                }
            }

        } else if (contentType == Item.ItemType.ADVERTISEMENT) {

            final int dcount = content.length();
            for (int kk = 0; kk < dcount; ++kk) {
                JSONObject mediaItem = JsonHelper.getObjectAt(content, kk);
                if (GeoFilter.isAllowed(mediaItem) && SubscriptionFilter.isAllowed(mediaItem)) {
                    // Every entry that passes the filters is parsed as an advertisement, whatever
                    // its type value.
                    Item item = CatalogParser.parseAdvertisement(mediaItem);
                    data.add(item);
                }
            }

        } else if (contentType == Item.ItemType.PRODUCT) {

            final int dcount = content.length();
            for (int kk = 0; kk < dcount; ++kk) {
                JSONObject mediaItem = JsonHelper.getObjectAt(content, kk);
                if (GeoFilter.isAllowed(mediaItem) && SubscriptionFilter.isAllowed(mediaItem)) {
                    // Product sections accept search entries, handled exactly as in the SEARCH
                    // branch, as well as product entries; the type value is read once for each
                    // test.
                    if (JsonHelper.getString(mediaItem, "type")
                            .equals("search")) {
                        String search_type = JsonHelper.getString(mediaItem, "searchType");
                        if (search_type.equals("fill")) {
                            Item item = CatalogParser.parseSearch(mediaItem);
                            data.add(item);
                        } else if (search_type.equals("link")) {
                            Item item = CatalogParser.parseSearchItem(mediaItem);
                            data.add(item);
                        }
                    } else if (JsonHelper.getString(mediaItem, "type")
                            .equals("product")) {
                        Item item = CatalogParser.parseProduct(mediaItem);
                        data.add(item);
                    }
                }
            }

        } else if (contentType == Item.ItemType.INVALID) {
            // An unknown contype fails the whole feed instead of producing an empty section;
            // mixed, snippet and related (web, stats, rss) sections stay empty.
            throw new IllegalArgumentException("Unsupported content type: " + contentType);
        }

        // debug
        for (Item item : data) {
            new StringBuilder()
                    .append("... ... ")
                    .append(item);
        }

        // Each call returns a new vector. It is empty when nothing in content passed the filters
        // and type tests, or when the type has no branch here.
        return data;
    }
}
