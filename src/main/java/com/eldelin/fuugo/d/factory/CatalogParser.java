/*
 * Turns catalog JSON objects into in-memory items: each public parse method builds one item kind
 * and applies fillBasics, fillImages and fillMetadata, then resolvePlayer for most kinds and
 * fillParentalRating for several, in that order, because the player choice reads the provider that
 * metadata filling sets. Once enableCache has been called, playlists, livestreams, clips and
 * movies are looked up in and stored to a static uid-keyed cache, so parsing the same uid again
 * returns the same object. Shows and collections reuse parsePlaylist for their seasons and
 * contents. The nested item classes hold the parsed fields and answer the item, container,
 * channel, schedule and timed interfaces from them, with getMetadata returning an empty string for
 * any key never stored.
 */
package com.eldelin.fuugo.d.factory;

import android.util.Pair;

import com.eldelin.fuugo.filter.JsonHelper;
import com.eldelin.fuugo.filter.mapper.ContentTypeMapper;
import com.eldelin.fuugo.model.items.AdvertisingInfo;
import com.eldelin.fuugo.model.items.Channel;
import com.eldelin.fuugo.model.items.IdGenerator;
import com.eldelin.fuugo.model.items.Item;
import com.eldelin.fuugo.model.items.Item.ImageType;
import com.eldelin.fuugo.model.items.Item.ItemType;
import com.eldelin.fuugo.model.items.Item.MetadataKey;
import com.eldelin.fuugo.model.items.ItemContainer;
import com.eldelin.fuugo.model.items.ParentalRating;
import com.eldelin.fuugo.model.items.ParentalRatingSystem;
import com.eldelin.fuugo.model.items.ScheduleUtils;
import com.eldelin.fuugo.model.items.ScheduledItem;
import com.eldelin.fuugo.model.items.TimedItem;
import com.eldelin.fuugo.model.items.TypedItemContainer;
import com.eldelin.fuugo.video.SourceType;
import com.eldelin.fuugo.utils.TimeFormat;
import com.eldelin.fuugo.utils.TimeUtils;

import java.net.URI;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Parses catalog JSON objects into items.
 */
public final class CatalogParser extends IdGenerator {

    /**
     * Paywall entries matched in fillMetadata: first is compared with the item's authentication
     * "use" value, and second becomes OCTOSHAPE_PAYWALL_URL. While this is null the paywall step
     * is skipped.
     */
    private static Vector<Pair<String, String>> octoshapePaywalls;
    /**
     * Known rating systems, searched by name in fillParentalRating; LiveContainer and ProgramItem
     * fall back to the first element when an item has no rating of its own. While null, parsing
     * attaches no rating.
     */
    private static Vector<ParentalRatingSystem> parentalRatings;
    private static Vector<AdvertisingInfo> entitlements;

    /**
     * Player that resolvePlayer assigns when the item's content provider is neither the youtube
     * nor the octoshape tag.
     */
    private static SourceType defaultPlayer = SourceType.MEDIA_PLAYER;
    /**
     * Off until enableCache; this class never sets it back, so once on it stays on for every later
     * parse.
     */
    private static boolean cacheEnabled = false;
    /**
     * Preference order used by MediaItem.getUrl and ProductItem.getUrl: the first key in this list
     * with a non-empty URL wins, so a phls/octoshape URL beats plain hls and PlayReady comes last.
     */
    private static Vector<MetadataKey> urlTypeOrder = new Vector<>();
    /**
     * Parsed items by uid, shared by every parse call. This class only adds entries, so a cached
     * item keeps being returned even when later JSON for the same uid differs.
     */
    static Hashtable<String, Item> itemCache = new Hashtable<>();

    // uids keyed by item id, filled only while caching is enabled
    public static Hashtable<Integer, String> uidsById = new Hashtable<>();

    static {
        // this determines our preference order of video urls
        urlTypeOrder.add(MetadataKey.URL_PHLS_OCTOSHAPE);
        urlTypeOrder.add(MetadataKey.URL_HLS_OCTOSHAPE);
        urlTypeOrder.add(MetadataKey.URL_HLS);
        urlTypeOrder.add(MetadataKey.URL_HLS_AKAMAI);
        urlTypeOrder.add(MetadataKey.URL_PLAY_READY);
    }

    /**
     * Must be called before parsing for the cache to take effect; items parsed earlier are neither
     * stored nor found.
     */
    public static void enableCache() {
        cacheEnabled = true;
    }

    /**
     * Title of the first entry of the "txt" array; fillBasics stores it as both TITLE and
     * TEXTUAL_ID.
     */
    private static String getTitle(JSONObject obj) {
        JSONArray arr = JsonHelper.getArray(obj, "txt");
        return JsonHelper.getStringFromFirst(arr, "title");
    }

    /**
     * Same lookup as getTitle but for the "desc" field; fillMetadata calls it again only when
     * "txt" is present.
     */
    private static String getDescription(JSONObject obj) {
        JSONArray arr = JsonHelper.getArray(obj, "txt");
        return JsonHelper.getStringFromFirst(arr, "desc");
    }

    public static Item parsePlaylist(JSONObject root) {
        // do not parse again if present in cache
        if (cacheEnabled && root.has("uid")) {
            // On a hit the earlier object is returned as is and none of the steps below run, so
            // new fields in this JSON are ignored.
            if (itemCache.containsKey(JsonHelper.getString(root, "uid"))) {
                Item item = itemCache.get(JsonHelper.getString(root, "uid"));
                if (item != null) {
                    return item;
                }
            }
        }

        // Playlist container: not expandable (flagged false), listed, and marked expanded so that
        // isPlayable reports whether it has no children.
        MediaContainer item = new MediaContainer();
        fillBasics(root, item);
        // Stores UNIQUE_ID even when the JSON has no "uid", using whatever JsonHelper.getString
        // returns in that case; the cache key below is read back from this property.
        item.putProperty(MetadataKey.UNIQUE_ID, JsonHelper.getString(root, "uid"));
        item.flagged = false;
        item.setMediaKind(ItemType.PLAYLIST);
        item.listed = true;
        item.setExpanded(true);
        // URI.create("empty") yields the string "empty"; the container's getTitle returns this
        // value.
        item.shareUrl = URI.create("empty").toString();
        // A playlist with neither texts nor images is aggregated: getImageUrl, getLegacyUrl and
        // getDrmType then answer from the first child clip that addClips sets.
        item.aggregated = !root.has("txt") && !root.has("img");
        // Stored before images, metadata, related items and clips are filled; the cache holds this
        // same instance, so it is complete once the method returns.
        if (cacheEnabled) {
            itemCache.put(item.getMetadata(MetadataKey.UNIQUE_ID), item);
        }
        fillImages(root, item);
        fillMetadata(root, item);

        // Only related entries whose service platform is "android" are kept, as sub-items with a
        // LINK to the service URL; getRelatedItems filters them by the kind mapped from
        // "relatedType". These children skip fillImages, fillMetadata and resolvePlayer, so their
        // player stays NOT_PLAYABLE.
        JSONArray related = JsonHelper.getArray(root, "related");
        for(int i = 0; i < related.length(); i++) {
            JSONObject obj = JsonHelper.getObjectAt(related, i);
            JSONObject service = JsonHelper.getObject(obj, "service");
            String platform = JsonHelper.getString(service, "platform");
            if (platform.equals("android")) {
                MediaItem child = new MediaItem();
                fillBasics(obj, child);
                child.flagged = false;
                child.setMediaKind(ContentTypeMapper.toContentType(JsonHelper.getString(obj, "relatedType")));
                String url = JsonHelper.getString(service, "url");
                child.putProperty(MetadataKey.LINK, url);
                // subItems starts null and is created on the first match, so a playlist without
                // android entries keeps it null and getRelatedItems returns an empty vector.
                if (item.subItems == null) {
                    item.subItems = new Vector<>();
                }
                item.subItems.add(child);
            }
        }

        // Must follow fillMetadata, which sets CONTENT_PROVIDER.
        resolvePlayer(item);

        // Clips come last and replace any children, so aggregated lookups see the first clip.
        addClips(root, item);

        return item;
    }

    private static void addClips(final JSONObject root, final MediaContainer item) {
        // Builds one CLIP item per "clips" entry with a fresh id, uid, texts, images, and the URL
        // of its first "content" entry stored as URL_HLS whatever that entry's type is, so getUrl
        // finds it through the hls slot. fillBasics is not used, so clips get no TEXTUAL_ID, no
        // subtitle flag and no uidsById entry.
        Vector<Item> children = new Vector<>();
        JSONArray clips = JsonHelper.getArray(root, "clips");
        int size = clips.length();
        for (int i = 0; i < size; i++) {
            JSONObject clip = JsonHelper.getObjectAt(clips, i);
            MediaItem child = new MediaItem();

            child.setItemId(nextId());                                                // aId (auto id)
            child.putProperty(MetadataKey.UNIQUE_ID, JsonHelper.getString(clip, "uid"));    // uId (unique id)
            child.setMediaKind(ItemType.CLIP);
            child.putProperty(MetadataKey.TITLE, getTitle(clip));
            child.putProperty(MetadataKey.DESCRIPTION, getDescription(clip));
            JSONArray content = JsonHelper.getArray(clip, "content");
            JSONObject obj = JsonHelper.getObjectAt(content, 0);
            String url = JsonHelper.getString(obj, "url");
            child.putProperty(MetadataKey.URL_HLS, url);
            fillImages(clip, child);
            children.add(child);
        }
        // setChildren copies into the container's own vector, replacing whatever was there.
        item.setChildren(children);
    }

    private static void fillBasics(final JSONObject root, final MediaItem item) {
        // Every call draws a new id from nextId, including parseProgram calls that later return
        // null; the uid-to-id map gets an entry only while caching is on.
        int aId = nextId();
        item.setItemId(aId);
        item.putProperty(MetadataKey.TITLE, getTitle(root));
        item.putProperty(MetadataKey.DESCRIPTION, getDescription(root));

        // subtitled is what isProtected reports; any non-empty "sub" array sets it.
        if (root.has("sub")) {
            JSONArray arr = JsonHelper.getArray(root, "sub");
            if (arr.length() > 0) {
                item.subtitled = true;
            }
        }

        if (root.has("glomex_id")) {
            item.putProperty(MetadataKey.GLOMEX_ID, JsonHelper.getString(root, "glomex_id"));
        }

        // TEXTUAL_ID repeats the title text.
        item.putProperty(MetadataKey.TEXTUAL_ID, getTitle(root));

        if (root.has("uid")) {
            String uid = JsonHelper.getString(root, "uid");
            item.putProperty(MetadataKey.UNIQUE_ID, uid);

            if (cacheEnabled) {
                uidsById.put(aId, uid);
            }
        }
    }

    public static Item parseLivestream(JSONObject root) {
        // do not parse again if present in cache
        if (cacheEnabled && root.has("uid")) {
            if (itemCache.containsKey(JsonHelper.getString(root, "uid"))) {
                Item item = itemCache.get(JsonHelper.getString(root, "uid"));
                if (item != null) {
                    return item;
                }
            }
        }

        // Livestream container: expandable and listed. Unlike parsePlaylist it is not marked
        // expanded here, so isPlayable stays false until setExpanded(true) is called.
        LiveContainer item = new LiveContainer();
        fillBasics(root, item);
        item.flagged = true;
        item.setMediaKind(ItemType.LIVESTREAM);
        item.listed = true;

        // EPG data is read only when "epg_url" exists; otherwise EPG_DAYS stays absent,
        // findPosition gives 0 and isPlayable is false.
        if (root.has("epg_url")) {
            item.hasEpg = true;
            String strPast = JsonHelper.getString(root, "epg_past");
            item.putProperty(MetadataKey.EPG_PAST_DAYS, strPast);
            String strFuture = JsonHelper.getString(root, "epg_future");
            item.putProperty(MetadataKey.EPG_FUTURE_DAYS, strFuture);

            // findPosition parses the strings stored just above and falls back to 0 when they are
            // not numeric. EPG_DAYS is the whole window, past plus future: epg_past "7" and
            // epg_future "14" give "21". LiveContainer.isPlayable needs a value above 0.
            int past = item.findPosition(MetadataKey.EPG_PAST_DAYS, 0);
            int future = item.findPosition(MetadataKey.EPG_FUTURE_DAYS, 0);
            item.putProperty(MetadataKey.EPG_DAYS, "" + (past + future));

            // The EPG URL is kept in shareUrl, which the container's getTitle returns.
            item.shareUrl = JsonHelper.getString(root, "epg_url");
            item.epgId = JsonHelper.getString(root, "epg_id");
        }

        fillImages(root, item);
        fillMetadata(root, item);

        resolvePlayer(item);

        fillParentalRating(root, item);

        // Cached only after all fields are filled, unlike parsePlaylist.
        if (cacheEnabled) {
            itemCache.put(item.getMetadata(MetadataKey.UNIQUE_ID), item);
        }

        return item;
    }

    public static Item parseClip(JSONObject root) {
        // do not parse again if present in cache
        if (cacheEnabled && root.has("uid")) {
            if (itemCache.containsKey(JsonHelper.getString(root, "uid"))) {
                Item item = itemCache.get(JsonHelper.getString(root, "uid"));
                if (item != null) {
                    return item;
                }
            }
        }

        // Clip: expandable flag set and no children; the fill order is the same as for movies.
        MediaItem item = new MediaItem();
        fillBasics(root, item);
        item.flagged = true;
        item.setMediaKind(ItemType.CLIP);

        fillImages(root, item);
        fillMetadata(root, item);

        resolvePlayer(item);

        fillParentalRating(root, item);

        if (cacheEnabled) {
            itemCache.put(item.getMetadata(MetadataKey.UNIQUE_ID), item);
        }

        return item;
    }

    public static Item parseSearch(JSONObject root) {
        String contentType = JsonHelper.getString(root, "contentType");
        ItemType resultType = ContentTypeMapper.toContentType(contentType);
        // resultType, mapped from "contentType", is what getContainerType reports. URI.create
        // throws IllegalArgumentException when "url" is not valid URI syntax, so a bad URL aborts
        // the parse.
        SearchContainer item = new SearchContainer(resultType);
        fillBasics(root, item);
        item.flagged = false;
        item.setExpanded(true);
        // parseSearchItem differs only here: it keeps the default listed = true.
        item.listed = false;
        item.setMediaKind(ItemType.SEARCH);
        item.shareUrl = URI.create(JsonHelper.getString(root, "url")).toString();

        fillImages(root, item);
        fillMetadata(root, item);

        resolvePlayer(item);

        return item;
    }

    public static Item parseSearchItem(JSONObject root) {
        String contentType = JsonHelper.getString(root, "contentType");
        ItemType resultType = ContentTypeMapper.toContentType(contentType);
        // Same steps as parseSearch, but the container stays listed.
        SearchContainer item = new SearchContainer(resultType);
        fillBasics(root, item);
        item.flagged = false;
        item.setExpanded(true);
        item.setMediaKind(ItemType.SEARCH);
        item.shareUrl = URI.create(JsonHelper.getString(root, "url")).toString();

        fillImages(root, item);
        fillMetadata(root, item);

        resolvePlayer(item);

        return item;
    }

    public static Item parseShow(JSONObject root) {
        // Show container without a cache lookup of its own; each season goes through parsePlaylist
        // and so uses the cache when it is enabled.
        MediaContainer item = new MediaContainer();
        fillBasics(root, item);
        item.flagged = false;
        item.setMediaKind(ItemType.SHOW);
        item.listed = true;
        item.setExpanded(true);

        fillImages(root, item);
        fillMetadata(root, item);

        resolvePlayer(item);

        // Seasons are appended in JSON order; with caching on, one season object may be shared by
        // several shows.
        JSONArray playlists = JsonHelper.getArray(root, "seasons");
        for(int i = 0; i < playlists.length() ; i++) {
            JSONObject playlist = JsonHelper.getObjectAt(playlists, i);
            item.addItem(parsePlaylist(playlist));
        }
        return item;
    }

    public static Item parseCollection(JSONObject root) {
        // A collection is a playlist marked unlisted. With caching on, parsePlaylist can return a
        // cached instance, and this change then applies to that shared object.
        MediaContainer item = (MediaContainer) parsePlaylist(root);
        item.listed = false;
        return item;
    }

    public static Item parseMovie(JSONObject root) {
        // do not parse again if present in cache
        if (cacheEnabled && root.has("uid")) {
            if (itemCache.containsKey(JsonHelper.getString(root, "uid"))) {
                Item item = itemCache.get(JsonHelper.getString(root, "uid"));
                if (item != null) {
                    return item;
                }
            }
        }

        // Movie: same flow as parseClip, with kind MOVIE.
        MediaItem item = new MediaItem();
        fillBasics(root, item);
        item.flagged = true;
        item.setMediaKind(ItemType.MOVIE);

        fillImages(root, item);
        fillMetadata(root, item);

        resolvePlayer(item);

        fillParentalRating(root, item);

        if (cacheEnabled) {
            itemCache.put(item.getMetadata(MetadataKey.UNIQUE_ID), item);
        }

        return item;
    }

    public static Item parseApplication(JSONObject root) {
        // Application and advertisement items get no player resolution, so playerType keeps
        // NOT_PLAYABLE, and no parental rating; their target is the "link" value.
        MediaItem item = new MediaItem();
        fillBasics(root, item);
        item.flagged = false;
        item.setMediaKind(ItemType.APPLICATION);

        fillImages(root, item);
        fillMetadata(root, item);

        // link
        String link = JsonHelper.getString(root, "link");
        item.putProperty(MetadataKey.LINK, link);

        return item;
    }

    public static Item parseAdvertisement(JSONObject root) {
        // Same build as parseApplication, with kind ADVERTISEMENT.
        MediaItem item = new MediaItem();
        fillBasics(root, item);
        item.flagged = false;
        item.setMediaKind(ItemType.ADVERTISEMENT);

        fillImages(root, item);
        fillMetadata(root, item);

        // link
        String link = JsonHelper.getString(root, "link");
        item.putProperty(MetadataKey.LINK, link);

        return item;
    }

    public static Item parseProduct(JSONObject root) {
        // Product with up to four time windows. Each block runs only when its key exists, so a
        // missing window leaves both of its dates null, which each ProductItem check handles in
        // its own way.
        ProductItem item = new ProductItem();
        fillBasics(root, item);
        item.flagged = false;
        item.setMediaKind(ItemType.PRODUCT);

        if (root.has("onair")) {
            JSONObject onair = JsonHelper.getObject(root, "onair");
            Date start = TimeFormat.parse(JsonHelper.getString(onair, "start"));
            Date end = TimeFormat.parse(JsonHelper.getString(onair, "end"));
            item.onairStart = start;
            item.onairEnd = end;
        }
        if (root.has("access")) {
            JSONObject access = JsonHelper.getObject(root, "access");
            Date start = TimeFormat.parse(JsonHelper.getString(access, "start"));
            Date end = TimeFormat.parse(JsonHelper.getString(access, "end"));
            item.accessStart = start;
            item.accessEnd = end;
        }
        if (root.has("purchase")) {
            JSONObject purchase = JsonHelper.getObject(root, "purchase");
            Date start = TimeFormat.parse(JsonHelper.getString(purchase, "start"));
            Date end = TimeFormat.parse(JsonHelper.getString(purchase, "end"));
            item.purchaseStart = start;
            item.purchaseEnd = end;
        }
        // The recording window lives under recording.visibility; its URLs go into a separate table
        // that ProductItem.getUrl prefers while the recording window is current. Content types not
        // listed below are dropped.
        if (root.has("recording")) {
            JSONObject recording = JsonHelper.getObject(root, "recording");
            JSONObject visibility = JsonHelper.getObject(recording, "visibility");
            Date start = TimeFormat.parse(JsonHelper.getString(visibility, "start"));
            Date end = TimeFormat.parse(JsonHelper.getString(visibility, "end"));
            item.recordingStart = start;
            item.recordingEnd = end;

            if (recording.has("contents")) {
                JSONArray contents = JsonHelper.getArray(recording, "contents");
                for(int i = 0; i < contents.length(); i++){
                    JSONObject obj = JsonHelper.getObjectAt(contents, i);
                    String type = JsonHelper.getString(obj, "type");
                    String url = JsonHelper.getString(obj, "url");

                    if (type.equals("phls/octoshape")) {
                        item.putRecordingUrl(MetadataKey.URL_PHLS_OCTOSHAPE, url);
                    } else if (type.equals("hls/octoshape")) {
                        item.putRecordingUrl(MetadataKey.URL_HLS_OCTOSHAPE, url);
                    } else if (type.equals("hls")) {
                        item.putRecordingUrl(MetadataKey.URL_HLS, url);
                    } else if (type.equals("hls/akamai")) {
                        item.putRecordingUrl(MetadataKey.URL_HLS_AKAMAI, url);
                    } else if (type.equals("hls/playready")) {
                        item.putRecordingUrl(MetadataKey.URL_PLAY_READY, url);
                    }
                }
            }
        }

        fillImages(root, item);
        fillMetadata(root, item);

        resolvePlayer(item);

        fillParentalRating(root, item);

        return item;
    }

    /**
     * An EPG programme of a channel: "start" and "end" in ISO 8601; its duration is end minus
     * start, in milliseconds. A programme without both times is dropped (null).
     */
    public static Item parseProgram(JSONObject root) {
        ProgramItem item = new ProgramItem();
        fillBasics(root, item);
        item.flagged = false;
        item.setMediaKind(ItemType.PROGRAM);

        // Both times must parse; by the time null is returned, the id and any uidsById entry from
        // fillBasics have already been taken.
        item.startTime = TimeFormat.parse(JsonHelper.getString(root, "start"));
        item.endTime = TimeFormat.parse(JsonHelper.getString(root, "end"));
        if (item.startTime == null || item.endTime == null) {
            return null;
        }
        // Milliseconds narrowed to int: 20:00 to 21:30 gives 5,400,000. An int holds spans up to
        // Integer.MAX_VALUE milliseconds, about 24.8 days.
        item.duration = (int) (item.endTime.getTime() - item.startTime.getTime());

        fillImages(root, item);
        fillMetadata(root, item);

        resolvePlayer(item);

        fillParentalRating(root, item);

        return item;
    }

    /**
     * Single image URL by ImageType.
     */
    private static void fillImages(final JSONObject root, final MediaItem item) {
        // A later entry whose type maps to the same ImageType replaces an earlier one; types that
        // map to INVALID are skipped.
        JSONArray imgs = JsonHelper.getArray(root, "img");
        for(int i = 0; i < imgs.length(); i++) {
            JSONObject imgObj = JsonHelper.getObjectAt(imgs, i);
            String url = JsonHelper.getString(imgObj, "url");
            String str_type = JsonHelper.getString(imgObj, "type");
            ImageType type = ContentTypeMapper.toImageType(str_type);
            if (type != ImageType.INVALID) {
                item.imageUrls.put(type, url);
            }
        }
    }

    private static void fillMetadata(final JSONObject root, final MediaItem item) {
        // tags[] -- used for recognising providers
        JSONArray tagsJson = JsonHelper.getArray(root, "tags");
        // JSONArray.toString gives ["provider:youtube","news"]; stripping brackets and quotes
        // leaves provider:youtube,news, and an empty array gives an empty string.
        String tags = tagsJson.toString().replaceAll("[\\[\\]\"]", "");
        item.putProperty(MetadataKey.KEYWORDS, tags);

        // Overwrites the DESCRIPTION that fillBasics set, using the same lookup.
        if (root.has("txt")) {
            String description = getDescription(root);
            item.putProperty(MetadataKey.DESCRIPTION, description);
        }

        if (root.has("year")) {
            String firstReleased = JsonHelper.getString(root, "year");
            item.putProperty(MetadataKey.FIRST_RELEASED, firstReleased);
        }

        // Stored as the raw string, with no unit conversion here.
        if (root.has("duration")) {
            String duration = JsonHelper.getString(root, "duration");
            item.putProperty(MetadataKey.DURATION, duration);
        }

        if (root.has("season")) {
            String season = JsonHelper.getString(root, "season");
            item.putProperty(MetadataKey.SEASON_NUMBER, season);
        }

        if (root.has("episode")) {
            String episode = JsonHelper.getString(root, "episode");
            item.putProperty(MetadataKey.EPISODE_NUMBER, episode);
        }

        if (root.has("channel_number")) {
            String logicalNumber = JsonHelper.getString(root, "channel_number");
            item.putProperty(MetadataKey.LOGICAL_NUMBER, logicalNumber);
        }

        // Price plus the first letter of the currency: "9.99" with "EUR" gives "9.99 E"; an empty
        // currency adds nothing.
        if (root.has("firstPrice")) {
            String price = JsonHelper.getString(root, "firstPrice");
            if (root.has("currency")) {
                String currency = JsonHelper.getString(root, "currency");
                if (currency.length() > 0) {
                    price += " " + currency.substring(0, 1);
                }
            }
            item.putProperty(MetadataKey.PRICE, price);
        }

        if (root.has("location")) {
            String location = JsonHelper.getString(root, "location");
            item.putProperty(MetadataKey.LOCATION, location);
        }

        // Every entry whose first equals "use" writes the URL, so with duplicate entries the last
        // match is kept.
        if (octoshapePaywalls != null && root.has("authentication")) {
            JSONObject authentication = JsonHelper.getObject(root, "authentication");
            String use = JsonHelper.getString(authentication, "use");

            for(Pair<String, String> entry : octoshapePaywalls) {
                if (entry.first.equals(use)) {
                    item.putProperty(MetadataKey.OCTOSHAPE_PAYWALL_URL, entry.second);
                }
            }
        }

        // The table holds the subscription ids joined by commas, as Account splits it. The resource
        // id is set only when there is one id (or none).
        if (root.has("sub")) {
            JSONArray subscription = JsonHelper.getArray(root, "sub");
            String sub = subscription.toString().replaceAll("[\\[\\]\"]", "");
            item.putProperty(MetadataKey.SUBSCRIPTION_ID_TABLE, sub);

            // ["a","b"] becomes "a,b" and splits into two parts, so no resource id is set; ["a"]
            // becomes "a" and sets it.
            String[] parts = sub.split(",");
            if (parts.length == 1) {
                item.putProperty(MetadataKey.ADOBE_PASS_RESOURCE_ID, parts[0]);
            }
        }

        // Runs before the tag check, so a provider set from the tags below overwrites one derived
        // from content URLs.
        fillContentUrls(root, item);

        // e.g. "provider:youtube"
        String tagString = item.getMetadata(MetadataKey.KEYWORDS);
        // Octoshape is tested first, so tags mentioning both providers resolve to octoshape. The
        // match is a substring search on the comma-joined tags.
        if (tagString.contains("provider:octoshape")) {
            // URL mirrors URL_HLS, so it is empty when no "hls" content entry was present.
            item.putProperty(MetadataKey.CONTENT_PROVIDER, "provider:octoshape");
            item.putProperty(MetadataKey.URL, item.getMetadata(MetadataKey.URL_HLS));
        } else if (tagString.contains("provider:youtube")) {
            item.putProperty(MetadataKey.CONTENT_PROVIDER, "provider:youtube");

            String url = item.getMetadata(MetadataKey.URL_HLS);

            item.putProperty(MetadataKey.URL, url);

            // now parse this for the youtube id
            String videoId = "";
            // A URL ending in "watch?v=abc" gives "abc", and one ending in "be/abc" also gives
            // "abc". A match at index 0 doesn't count, anything after the id such as extra query
            // parameters is kept, and without either marker the id stays empty.
            int pos = url.indexOf("v=");
            if (pos > 0 && url.length() > pos+2) {
                videoId = url.substring(pos + 2);
            } else {
                pos = url.indexOf("be/");
                if (pos > 0 && url.length() > pos+3) {
                    videoId = url.substring(pos + 3);
                }
            }
            videoId.isEmpty();
            item.putProperty(MetadataKey.YOUTUBE_ID, videoId);
        }

        if (root.has("ndvr_buffer")) {
            String buffer = JsonHelper.getString(root, "ndvr_buffer");
            // Appends three zeros to the string: "30" becomes "30000".
            buffer += "000";                                                // seconds to milliseconds
            item.putProperty(MetadataKey.NDVR_BUFFER_SIZE, buffer);
        }

        if (root.has("videoad_id")) {
            String videoAdId = JsonHelper.getString(root, "videoad_id");
            item.putProperty(MetadataKey.VIDEO_AD_ID, videoAdId);
        }
    }

    private static void fillContentUrls(final JSONObject root, final MediaItem item) {
        if (root.has("content")) {
            JSONArray arr = JsonHelper.getArray(root, "content");
            boolean hasNonRtmpUrl = false;

            for(int i = 0; i < arr.length(); i++) {
                JSONObject obj = JsonHelper.getObjectAt(arr, i);
                String type = JsonHelper.getString(obj, "type");
                String url = JsonHelper.getString(obj, "url");

                if (type.equals("phls/octoshape")) {
                    item.putProperty(MetadataKey.URL_PHLS_OCTOSHAPE, url);
                } else if (type.equals("hls/octoshape")) {
                    item.putProperty(MetadataKey.URL_HLS_OCTOSHAPE, url);
                } else if (type.equals("hls")) {
                    item.putProperty(MetadataKey.URL_HLS, url);
                } else if (type.equals("hls/akamai")) {
                    item.putProperty(MetadataKey.URL_HLS_AKAMAI, url);
                } else if (type.equals("hls/playready")) {
                    item.putProperty(MetadataKey.URL_PLAY_READY, url);
                }

                if (url.startsWith("octoshape://")) {
                    hasNonRtmpUrl = true;
                }
            }

            if (hasNonRtmpUrl) {
                item.putProperty(MetadataKey.CONTENT_PROVIDER, "provider:octoshape");
                item.putProperty(MetadataKey.URL, item.getMetadata(MetadataKey.URL_HLS));
            }
        }
    }

    private static void resolvePlayer(final MediaItem item) {
        // Reads CONTENT_PROVIDER, so it must run after fillMetadata. When no provider was stored,
        // getMetadata's empty default matches neither tag and defaultPlayer is used.
        if (hasPropertyValue(item, MetadataKey.CONTENT_PROVIDER, "provider:youtube")) {
            item.playerType = SourceType.YOUTUBE;
        } else if (hasPropertyValue(item, MetadataKey.CONTENT_PROVIDER, "provider:octoshape")) {
            item.playerType = SourceType.OCTOSHAPE_MEDIA_PLAYER;
        } else {
            item.playerType = defaultPlayer;
        }
    }

    private static void fillParentalRating(final JSONObject root, final MediaItem item) {
        // A system is attached only when its name equals "system". The entry must match both type
        // and value, with LINEAR for channels and programmes and VOD for everything else. A system
        // without a matching entry leaves ratingEntry null, which ProgramItem replaces on read
        // while rating systems are set.
        if (root.has("parental_rating")) {
            if (parentalRatings != null) {
                JSONObject rating = JsonHelper.getObject(root, "parental_rating");
                String systemName = JsonHelper.getString(rating, "system");
                ParentalRatingSystem system = null;
                if (parentalRatings != null) {
                    for(ParentalRatingSystem entry : parentalRatings) {
                        if (entry.name.equals(systemName)) {
                            system = entry;
                            break;
                        }
                    }
                }
                if (system != null) {
                    item.rating = system;

                    String value = JsonHelper.getString(rating, "value");
                    String type = item instanceof LiveContainer || item instanceof ProgramItem ? "LINEAR" : "VOD";
                    ParentalRating age = null;

                    for(ParentalRating entry : system.ratings) {
                        if (entry.type.equals(type) && entry.value.equals(value)) {
                            age = entry;
                            break;
                        }
                    }
                    item.ratingEntry = age;
                }
            }
        }
    }

    // ==== helper ====

    private static boolean hasPropertyValue(final Item item, final MetadataKey key, final String val) {
        // getMetadata yields an empty string for a missing key and a Hashtable holds no null
        // values, so cv is never null.
        String cv = item.getMetadata(key);
        return cv.equals(val);
    }

    // ==== inner classes ====

    static class MediaItem implements Item {

        /**
         * Base item: all text fields live in properties keyed by MetadataKey, and every getter
         * reads them through getMetadata's empty-string default. The fields are package-private so
         * the parse methods can fill them directly.
         */
        protected int itemId;
        /**
         * At most one URL per image type; later puts replace earlier ones.
         */
        Hashtable<ImageType, String> imageUrls = new Hashtable<>();
        /**
         * Reported by isExpandable.
         */
        boolean flagged = false;
        protected ItemType mediaKind = ItemType.INVALID;

        private Hashtable<MetadataKey, String> properties = new Hashtable<>();
        /**
         * NOT_PLAYABLE until resolvePlayer runs; getDrmType returns it.
         */
        SourceType playerType = SourceType.NOT_PLAYABLE;
        boolean subtitled = false;
        ParentalRatingSystem rating = null;
        ParentalRating ratingEntry = null;
        /**
         * Null until a playlist's related section yields an android entry.
         */
        Vector<Item> subItems = null;

        public String toString() {
            if (isInContainer(MetadataKey.UNIQUE_ID)) {
                return "JceMediaItem@" + mediaKind + ", title=" + this.getMetadata(MetadataKey.TITLE) + ", uid=" + this.getMetadata(MetadataKey.UNIQUE_ID);
            } else {
                return "JceMediaItem@" + mediaKind + ", title=" + this.getMetadata(MetadataKey.TITLE);
            }
        }

        void setItemId(int id) {
            this.itemId = id;
        }

        void setMediaKind(ItemType type) {
            this.mediaKind = type;
        }

        /**
         * Hashtable rejects null keys and values, so a null value here throws
         * NullPointerException.
         */
        void putProperty(MetadataKey key, String value) {
            this.properties.put(key, value);
        }

        @Override
        public final int getId() {
            return itemId;
        }

        @Override
        public final boolean hasImage(ImageType type) {
            if (imageUrls.containsKey(type)) {
                return true;
            }
            return false;
        }

        @Override
        public String getImageUrl(ImageType type) {
            // Returns the exact type if present; otherwise the first key the Hashtable enumerates,
            // whose order is unspecified; with no images at all the result is an empty string.
            String result = "";
            if (imageUrls != null && imageUrls.containsKey(type)) {
                result = imageUrls.get(type);
            } else if (imageUrls != null && !imageUrls.isEmpty()) {
                new StringBuilder("getImageUrl() - ").append(getMetadata(MetadataKey.TITLE))
                        .append(" doesn't have Image: ").append(type);
                // pick first one available
                Enumeration<ImageType> en = imageUrls.keys();
                if (en.hasMoreElements()) {
                    ImageType aKey = en.nextElement();
                    result = imageUrls.get(aKey);
                }
            } else {
                new StringBuilder("getImageUrl() - WARNING - ").append(getMetadata(MetadataKey.TITLE))
                        .append(" doesn't have any Images!");
            }
            return result;
        }

        @Override
        public boolean isPlayable() {
            return false;
        }

        @Override
        public final boolean isExpandable() {
            return flagged;
        }

        @Override
        public String getUrl() {
            // Walks urlTypeOrder and returns the first non-empty URL, for example phls/octoshape
            // before hls; returns an empty string when none is stored.
            for(MetadataKey key : urlTypeOrder) {
                String value = getMetadata(key);
                if (value != null && !value.isEmpty()) {
                    new StringBuilder("getVideoUrl() - ").append(key).append(", ").append(value);
                    return value;
                }
            }
            new StringBuilder("getVideoUrl() - WARNING - doesn't have video url: ").append(this);
            return "";
        }

        @Override
        public String getLegacyUrl() {
            return "";
        }

        @Override
        public final boolean isInContainer(final MetadataKey key) {
            return properties.containsKey(key);
        }

        @Override
        public final String getMetadata(final MetadataKey key) {
            // An empty string for a missing key lets callers use equals and contains without null
            // checks.
            String result = "";
            if (properties.containsKey(key)) {
                result = properties.get(key);
            }
            return result;
        }

        @Override
        public final int findPosition(final MetadataKey key, final int defVal) {
            // Integer.parseInt throws NumberFormatException on the empty default as well as on
            // non-numeric text, so both a missing and a malformed value yield defVal.
            try {
                String value = getMetadata(key);
                int result = Integer.parseInt(value);
                return result;
            } catch(final NumberFormatException nfe) {
                new StringBuilder("getIntProperty() - ").append(this).append(" doesn't have Property: ").append(key);
                return defVal;
            }
        }

        @Override
        public final ItemType getItemType() {
            return mediaKind;
        }

        @Override
        public final boolean isProtected() {
            return subtitled;
        }

        @Override
        public final Vector<Item> getRelatedItems(final ItemType type) {
            // Returns a new vector filtered by kind, or an empty one when there are no sub-items.
            if (subItems != null) {
                Vector<Item> result = new Vector<>();
                for(Item entry : subItems) {
                    if (entry.getItemType() == type) {
                        result.add(entry);
                    }
                }
                return result;
            }
            return new Vector<>();
        }

        @Override
        public SourceType getDrmType() {
            return playerType;
        }

        @Override
        public ParentalRatingSystem getParentalRatingSystem() {
            return rating;
        }

        @Override
        public ParentalRating getParentalRating() {
            return ratingEntry;
        }

        @Override
        public boolean isLocked() {
            return false;
        }
    }

    private static class MediaContainer extends MediaItem implements ItemContainer {

        /**
         * Children hold the parsed items; aggregated containers answer images and DRM type from
         * the first child. lazyLoaded is the expanded state set through setExpanded.
         */
        protected Vector<Item> children = new Vector<>();
        boolean listed = true;
        protected boolean lazyLoaded = false;
        String shareUrl = null;
        boolean aggregated = false;

        public String toString() {
            if (isInContainer(MetadataKey.UNIQUE_ID)) {
                return "JceMediaContainer@" + mediaKind + ", title=" + this.getMetadata(MetadataKey.TITLE) + ", uid=" + this.getMetadata(MetadataKey.UNIQUE_ID);
            } else {
                return "JceMediaContainer@" + mediaKind + ", title=" + this.getMetadata(MetadataKey.TITLE);
            }
        }

        @Override
        public final String getImageUrl(ImageType type) {
            // Uses this container's own images when it is not aggregated or has no children.
            if (aggregated && !children.isEmpty()) {
                return children.firstElement().getImageUrl(type);
            }
            return super.getImageUrl(type);
        }

        @Override
        @Deprecated
        public final String getLegacyUrl() {
            if (aggregated && !children.isEmpty()) {
                children.firstElement();
                return "";
            }
            return super.getLegacyUrl();
        }

        @Override
        public final SourceType getDrmType() {
            if (aggregated && !children.isEmpty()) {
                Item firstChild = children.firstElement();
                return firstChild.getDrmType();
            }
            return super.getDrmType();
        }

        @Override
        public final Vector<Item> getItems() {
            // Returns the container's own vector rather than a copy, so changes made by callers
            // affect the container.
            return children;
        }

        public final void setChildren(Vector<Item> result) {
            this.children.clear();
            this.children.addAll(result);
        }

        @Override
        public final void addItem(Item item) {
            this.children.add(item);
        }

        @Override
        public final void sort() {
            children.clear();
        }

        @Override
        public final boolean isEmpty() {
            return listed;
        }

        @Override
        public final void setExpanded(boolean isExpanded) {
            lazyLoaded = isExpanded;
        }

        @Override
        public boolean isPlayable() {
            // True only while expanded and without children.
            if (lazyLoaded) {
                return this.children.isEmpty();
            }
            return false;
        }

        @Override
        public final boolean isCollapsed() {
            return !lazyLoaded;
        }

        @Override
        public final String getTitle() {
            return shareUrl;
        }

        @Override
        public final Item getItem(final int id) {
            // Depth-first: each child is compared before descending into it, and the first match
            // in order wins; returns null when nothing matches.
            for(Item item : children) {
                if (item.getId() == id) {
                    return item;
                }
                if (item instanceof ItemContainer) {
                    Item match = ((ItemContainer) item).getItem(id);
                    if (match != null) {
                        return match;
                    }
                }
            }
            return null;
        }

        @Override
        public final boolean isLocked() {
            return false;
        }
    }

    private static final class SearchContainer extends MediaContainer implements TypedItemContainer {
        /**
         * Fixed at construction from the mapped "contentType".
         */
        private final ItemType resultType;

        public String toString() {
            return "JceSearchContainer@" + mediaKind + ", result=" + resultType + ", title=" + this.getMetadata(MetadataKey.TITLE) + ", children= " + children.size();
        }

        public SearchContainer(final ItemType resultType) {
            this.resultType = resultType;
        }

        @Override
        public final ItemType getContainerType() {
            return resultType;
        }
    }

    private static final class ProgramItem extends MediaItem implements ScheduledItem {
        /**
         * Milliseconds, computed in parseProgram from end minus start.
         */
        private int duration;
        private Date startTime;
        private Date endTime;

        public String toString() {
            return "JceProgramItem@" + mediaKind + ", title=" + this.getMetadata(MetadataKey.TITLE) + ", start=" + this.startTime + ", end=" + this.endTime;
        }

        @Override
        public final Date getStartTime() {
            return startTime;
        }

        @Override
        public final Date getEndTime() {
            return endTime;
        }

        @Override
        public final int getDuration() {
            return duration;
        }

        @Override
        public final boolean isDisabled() {
            return false;
        }

        @Override
        public final ParentalRating getParentalRating() {
            // The fallback is created by ParentalRating.createLinear on each call and is not
            // stored in ratingEntry.
            ParentalRating result = super.getParentalRating();
            if (result == null && parentalRatings != null) {
                // fall back to the first known rating system (none while no systems are configured)
                String ps = parentalRatings.firstElement().name;
                result = ParentalRating.createLinear(ps, 18, 0, 24);
                new StringBuilder("getParentalRating() - WARNING - missing ParentalRating information: ").append(this)
                        .append(", using: ").append(result);
            }
            return result;
        }
    }

    private static final class LiveContainer extends MediaContainer implements Channel {
        /**
         * Channel container whose children are its programmes; epgStart and epgEnd are set only
         * through the setters, never by parsing.
         */
        private Date epgStart = null;
        boolean hasEpg = false;
        String epgId = null;
        private Date epgEnd = null;
        Date ageVerifyExpiry = null;

        public String toString() {
            return "JceLiveContainer@" + mediaKind + ", title=" + this.getMetadata(MetadataKey.TITLE);
        }

        @Override
        public final void setEpgStart(final Date date) {
            this.epgStart = date;
        }

        @Override
        public final Date getEpgStart() {
            return epgStart;
        }

        @Override
        public final Vector<ScheduledItem> getPrograms(final Date start, final Date end) {
            Vector<ScheduledItem> result = new Vector<>();

            new StringBuilder("getPrograms() - ").append(this);
            new StringBuilder("... time slot start: ").append(start);
            new StringBuilder("... time slot end: ").append(end);

            // A programme is selected when it starts exactly at start or strictly between start
            // and end, so one starting exactly at end is left out: with 20:00 to 22:00, programmes
            // at 20:00 and 21:30 are kept and the one at 22:00 is not. Every ScheduledItem child
            // needs a non-null start time.
            for(Item child : children) {
                if (child instanceof ScheduledItem) {
                    ScheduledItem entry = (ScheduledItem) child;
                    Date s = entry.getStartTime();
                    if (s.equals(start) || (s.before(end) && s.after(start))) {  // include items with identical start
                        result.add(entry);
                    }
                }
            }

            if (!result.isEmpty()) {
                new StringBuilder("... selected ").append(result.size()).append(" items");
                new StringBuilder("... first: ").append(result.firstElement());
                new StringBuilder("... last: ").append(result.lastElement());
            }

            return result;
        }

        @Override
        public final boolean hasEpgFlag() {
            return hasEpg;
        }

        @Override
        public final String getEpgId() {
            return epgId;
        }

        @Override
        public final boolean isPlayable() {
            // Requires the expanded state, a positive EPG window (past plus future days) and no
            // programmes loaded yet.
            if (lazyLoaded) {
                if (findPosition(MetadataKey.EPG_DAYS, 0) > 0) {
                    return this.children.isEmpty();
                }
            }
            return false;
        }

        @Override
        public final ScheduledItem getCurrentProgram() {
            return ScheduleUtils.getCurrent(children);
        }

        @Override
        public final ScheduledItem getNextProgram() {
            return ScheduleUtils.getNext(children);
        }

        @Override
        public final ParentalRatingSystem getParentalRatingSystem() {
            ParentalRatingSystem result = super.getParentalRatingSystem();
            if (result == null) {   // fall back to the first known rating system
                result = (parentalRatings == null || parentalRatings.isEmpty()) ? null : parentalRatings.firstElement();
            }
            return result;
        }

        @Override
        public final void setEpgEnd(final Date date) {
            this.epgEnd = date;
        }

        @Override
        public final Date getEpgEnd() {
            return epgEnd;
        }

        @Override
        public final Vector<Item> getPrograms() {
            return children;
        }

        @Override
        public final Date getLatestEnd() {
            // Latest end time among the programme children; null when there are none.
            Date latest = null;
            for (Item child : children) {
                if (child instanceof ScheduledItem && (latest == null || ((ScheduledItem) child).getEndTime().after(latest))) {
                    latest = ((ScheduledItem) child).getEndTime();
                }
            }
            return latest;
        }

        @Override
        public final void setAgeVerifyExpiry(final Date date) {
            this.ageVerifyExpiry = date;
        }
    }

    private static final class ProductItem extends MediaItem implements TimedItem {
        /**
         * Windows filled by parseProduct; both dates of a window stay null when its JSON block was
         * absent.
         */
        Date onairStart;
        Date onairEnd;
        Date accessStart;
        Date accessEnd;
        Date purchaseStart;
        Date purchaseEnd;
        Date recordingStart;
        Date recordingEnd;
        /**
         * Kept apart from properties so that getUrl can prefer recording URLs without overwriting
         * the live ones.
         */
        private Hashtable<MetadataKey, String> recordingUrls = new Hashtable<>();

        public String toString() {
            return "JceProductItem@" + "title=" + this.getMetadata(MetadataKey.TITLE);
        }

        /**
         * Each state reads a fixed window: isAvailable uses onair, isAccessible uses access,
         * isPurchaseRequired checks whether the access end is past, and isPurchasableInFuture checks
         * whether the purchase start is in the future. isRecordingReady requires both recording
         * dates.
         */
        @Override
        public final boolean isAvailable() {
            return isWithin(onairStart, onairEnd);
        }

        @Override
        public final boolean isAccessible() {
            return isWithin(accessStart, accessEnd);
        }

        @Override
        public final boolean isPurchaseRequired() {
            // True once access has ended; false when there is no access end.
            if ((accessEnd != null) && accessEnd.before(TimeUtils.getNow())) {
                return true;
            }
            return false;
        }

        @Override
        public final boolean isPurchasableInFuture() {
            if (purchaseStart != null && purchaseStart.after(TimeUtils.getNow())) {
                return true;
            }
            return false;
        }

        @Override
        public final boolean isPurchasable() {
            // With no purchase start, the item always counts as purchasable.
            return purchaseStart != null && purchaseStart != null ? isWithin(purchaseStart, purchaseEnd) : true;
        }

        @Override
        public final Date getExpiryDate() {
            return onairStart;
        }

        @Override
        public final boolean isRecordingReady() {
            // False unless both recording dates exist and now lies inside that window.
            return recordingStart != null && recordingEnd != null ? isWithin(recordingStart, recordingEnd) : false;
        }

        @Override
        public final String getUrl() {
            // While a recording is ready only recordingUrls are consulted, in urlTypeOrder, and an
            // empty string is returned even if live URLs exist; otherwise the base lookup is used.
            if (isRecordingReady()) {
                for(MetadataKey key : urlTypeOrder) {
                    String value = recordingUrls.get(key);
                    if (value != null && !value.isEmpty()) {
                        new StringBuilder("getVideoUrl() - recording: ").append(key).append(", ").append(value);
                        return value;
                    }
                }
                new StringBuilder("getVideoUrl() - WARNING - doesn't have recording  url: ").append(this);
                return "";
            }
            return super.getUrl();
        }

        private static boolean isWithin(final Date start, final Date end) {
            // Delegates the window test to TimeUtils, where NOW is the in-window state.
            return TimeUtils.getTimeState(start, end) == TimeUtils.TimeState.NOW;
        }

        /**
         * Written only by the recording block of parseProduct.
         */
        final void putRecordingUrl(MetadataKey key, String value) {
            recordingUrls.put(key, value);
        }
    }
}
