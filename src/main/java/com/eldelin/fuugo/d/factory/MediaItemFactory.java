package com.eldelin.fuugo.d.factory;

import com.eldelin.fuugo.filter.JsonHelper;
import com.eldelin.fuugo.model.items.AdvertisingInfo;
import com.eldelin.fuugo.model.items.Item;
import com.eldelin.fuugo.model.items.Item.ImageType;
import com.eldelin.fuugo.model.items.Item.ItemType;
import com.eldelin.fuugo.model.items.Item.MetadataKey;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Items outside the home-screen feed: result lists from the server (search, smart-memory
 * playlists), deep links, image placeholders, and the positions remembered for items.
 */
public final class MediaItemFactory {

    private static boolean smartMemory = false;

    /**
     * A page of items: the items of this page, the page size and the total number of hits.
     */
    public static final class Result {
        public final Vector<Item> items = new Vector<>();
        public int pageSize = 0;
        public int totalHits = 0;
    }

    public static void enableSmartMemory() {
        smartMemory = true;
    }

    /**
     * Parses {"totalHits": n, "pageSize": n, "content": [entries]}, each entry as in the feed and
     * read by its "type" ("program" for a channel's EPG); smart-memory entries add "timems",
     * "durationms" and "playlist_id". A body that is no JSON object gives an empty result.
     */
    public static Result parse(String body) {
        Result result = new Result();
        JSONObject root;
        try {
            root = new JSONObject(body);
        } catch (JSONException | NullPointerException exception) {
            return result;
        }
        result.totalHits = JsonHelper.getInt(root, "totalHits");
        result.pageSize = JsonHelper.getInt(root, "pageSize");
        JSONArray content = JsonHelper.getArray(root, "content");
        for (int i = 0; i < content.length(); i++) {
            JSONObject entry = JsonHelper.getObjectAt(content, i);
            Item item = parseEntry(entry);
            if (item != null) {
                result.items.add(item);
                // a smart-memory entry brings the remembered position (ms) and its playlist
                if (entry.has("timems")) {
                    savePosition(item, JsonHelper.getInt(entry, "timems"), JsonHelper.getInt(entry, "durationms"));
                }
                if (entry.has("playlist_id")) {
                    attachToPlaylist(item, JsonHelper.getString(entry, "playlist_id"));
                }
            }
        }
        return result;
    }

    private static Item parseEntry(JSONObject entry) {
        String type = JsonHelper.getString(entry, "type");
        switch (type) {
            case "playlist": return CatalogParser.parsePlaylist(entry);
            case "clip": return CatalogParser.parseClip(entry);
            case "movie": return CatalogParser.parseMovie(entry);
            case "show": return CatalogParser.parseShow(entry);
            case "livestream": return CatalogParser.parseLivestream(entry);
            case "product": return CatalogParser.parseProduct(entry);
            case "application": return CatalogParser.parseApplication(entry);
            case "advertisement": return CatalogParser.parseAdvertisement(entry);
            case "program": return CatalogParser.parseProgram(entry);
            case "search": return JsonHelper.getString(entry, "searchType").equals("link")
                    ? CatalogParser.parseSearchItem(entry) : CatalogParser.parseSearch(entry);
            default: return null;
        }
    }

    /**
     * A clip that plays the stream at url, such as a deep link.
     */
    public static Item fromUrl(String url) {
        JSONObject clip = new JSONObject();
        JSONObject stream = new JSONObject();
        JsonHelper.putString(stream, "type", "hls");
        JsonHelper.putString(stream, "url", url);
        JsonHelper.putString(clip, "uid", url);
        JsonHelper.putArray(clip, "content", new JSONArray().put(stream));
        return CatalogParser.parseClip(clip);
    }

    /** A cached item by unique id; items are cached once CatalogParser.enableCache() ran */
    public static Item findItem(String uid) {
        return uid == null ? null : CatalogParser.itemCache.get(uid);
    }

    public static void attachToPlaylist(Item item, String playlistId) {
        if (item instanceof CatalogParser.MediaItem) {
            ((CatalogParser.MediaItem) item).putProperty(MetadataKey.PLAYLIST_ID, playlistId);
        }
    }

    /** Remembers how far an item was watched (PROGRESS) and its DURATION, with smart memory on */
    public static void savePosition(Item item, int position, int duration) {
        if (smartMemory && item instanceof CatalogParser.MediaItem) {
            ((CatalogParser.MediaItem) item).putProperty(MetadataKey.PROGRESS, String.valueOf(position));
            ((CatalogParser.MediaItem) item).putProperty(MetadataKey.DURATION, String.valueOf(duration));
        }
    }

    /** The item's video ad (ADVERTISEMENT_TYPE, VIDEO_AD_ID), or null when it has none */
    public static AdvertisingInfo getAdvertisingInfo(Item item) {
        if (item == null || !item.isInContainer(MetadataKey.VIDEO_AD_ID)) {
            return null;
        }
        return new AdvertisingInfo(item.findPosition(MetadataKey.ADVERTISEMENT_TYPE, 0), item.getMetadata(MetadataKey.VIDEO_AD_ID));
    }

    /** An item that only shows an image, such as a section's background */
    public static Item createImageItem(String imageUrl) {
        CatalogParser.MediaItem item = new CatalogParser.MediaItem();
        item.setMediaKind(ItemType.INFO);
        item.imageUrls.put(ImageType.BACKGROUND, imageUrl);
        return item;
    }

    public static Item create(String imageUrl) {
        return createImageItem(imageUrl);
    }

    public static Item createNoDataItem(String imageUrl) {
        return createImageItem(imageUrl);
    }
}
