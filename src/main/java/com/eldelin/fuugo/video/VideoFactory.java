/*
 * Turns model Items into player Video objects. createVideos walks a list and expands
 * non-expandable containers into their children. For each item it returns the Video with the same
 * id from the caller's cache, or else builds a new one: a ProtectedVideo when the item is
 * protected, otherwise a DefaultVideo. New videos are never added to the cache here. Each
 * DefaultVideo copies its item's data once, in its constructor, into one AUTO QualityUrl and a
 * VideoInfo. The selected quality is a single static shared by every video and read on each
 * getQualityUrl call.
 */
package com.eldelin.fuugo.video;

import android.net.Uri;

import com.eldelin.fuugo.model.items.Item;
import com.eldelin.fuugo.model.items.Item.ImageType;
import com.eldelin.fuugo.model.items.Item.MetadataKey;
import com.eldelin.fuugo.model.items.ItemContainer;
import com.eldelin.fuugo.player.model.PlaybackPosition;
import com.eldelin.fuugo.player.model.PlayerParam;
import com.eldelin.fuugo.player.model.Quality;
import com.eldelin.fuugo.player.model.QualityUrl;
import com.eldelin.fuugo.player.model.UrlBuilder;
import com.eldelin.fuugo.player.model.Video;
import com.eldelin.fuugo.player.model.VideoItem;

import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

public final class VideoFactory {

    /**
     * Static and shared by all videos, so a call to setQuality changes what getQualityUrl returns
     * on every existing video.
     */
    private static Quality selectedQuality = Quality.AUTO;

    public static void setQuality(Quality quality) {
        selectedQuality = quality;
    }

    public static Quality getQuality() {
        return selectedQuality;
    }

    /**
     * A non-expandable container is flattened one level into its children; an expandable container
     * or a plain item becomes one video. Null entries are skipped, and output order follows the
     * input list.
     */
    public static Vector<Video> createVideos(Vector<Item> items, Set<Video> videoCache, UrlBuilder urlBuilder) {
        Vector<Video> videos = new Vector<>();
        for (Item item : items) {
            if ((item instanceof ItemContainer) && !item.isExpandable()) {
                videos.addAll(createVideosFromContainer((ItemContainer) item, videoCache, urlBuilder));
            } else if (item != null) {
                videos.add(getOrCreateVideo(item, videoCache, urlBuilder));
            }
        }
        return videos;
    }

    private static Vector<Video> createVideosFromContainer(ItemContainer container, Set<Video> videoCache, UrlBuilder urlBuilder) {
        Vector<Video> videos = new Vector<>();
        Vector<Item> items = container.getItems();
        new StringBuilder().append("createVideosFromContainer() - ").append(container).append(", items: ").append(items.size());
        for (Item item : items) {
            if (item != null) {
                videos.add(getOrCreateVideo(item, videoCache, urlBuilder));
            }
        }
        return videos;
    }

    /**
     * Scans the cache linearly by id, so the first cached video with a matching id wins. On a
     * miss, the new video is returned without touching the cache.
     */
    private static Video getOrCreateVideo(Item item, Set<Video> videoCache, UrlBuilder urlBuilder) {
        Video video;
        int id = item.getId();
        Iterator<Video> i = videoCache.iterator();
        while (i.hasNext()) {
            video = i.next();
            if (video.getId() == id) {
                new StringBuilder().append("getFromCacheOrCreateNew() - found from cache: ").append(video);
                return video;
            }
        }
        // Protected items also keep the url builder and the subscription id table.
        if (item.isProtected()) {
            video = new ProtectedVideo(item, urlBuilder);
        } else {
            video = new DefaultVideo(item);
        }
        return video;
    }

    /**
     * Snapshot of an item taken at construction; afterwards only playbackUrl and advertising
     * change.
     */
    private static class DefaultVideo implements Video {
        private Vector<QualityUrl> qualities = null;
        private String playbackUrl = null;
        private String uniqueId = null;
        private String akamaiOrYoutubeId = null;
        protected int id = -1;
        private int logicalNumber = -1;
        private String contentProvider;
        private String advertising = null;
        private final Item item;
        protected final PlaybackPosition playbackPosition;
        
        public DefaultVideo(Item item) {
            this.item = item;
            id = item.getId();
            Vector<QualityUrl> qualities = new Vector<>();
            String url = item.getUrl();
            // The format label depends on which metadata URL equals the item's URL, checked in the
            // order shown. For example, a URL matching URL_HLS_AKAMAI but none of the earlier keys
            // yields "hls/akamai", and no match yields an empty string. getUrl must not return
            // null here, because equals is called on it.
            String format = url.equals(item.getMetadata(MetadataKey.URL_HLS)) ? "hls" :
                    url.equals(item.getMetadata(MetadataKey.URL_PHLS_OCTOSHAPE)) ? "phls/octoshape" :
                    url.equals(item.getMetadata(MetadataKey.URL_HLS_OCTOSHAPE)) ? "hls/octoshape" :
                    url.equals(item.getMetadata(MetadataKey.URL_HLS_AKAMAI)) ? "hls/akamai" :
                    url.equals(item.getMetadata(MetadataKey.URL_PLAY_READY)) ? "hls/playready" : "";
            QualityUrl qualityUrl = new QualityUrl(Quality.AUTO, item.getUrl(), format);
            // A channel with a DVR window (ndvr_buffer, in ms) plays back within it: the player
            // seeks in the stream over the window's length.
            int dvrWindow = item.findPosition(MetadataKey.NDVR_BUFFER_SIZE, 0);
            // Only livestreams with a positive window get a PlayerParam. For example,
            // NDVR_BUFFER_SIZE 7200000 sets param.duration to 7200000, while a result of 0 leaves
            // param unset.
            if (item.getItemType() == Item.ItemType.LIVESTREAM && dvrWindow > 0) {
                qualityUrl.param = new PlayerParam();
                qualityUrl.param.duration = dvrWindow;
            }
            qualities.add(qualityUrl);
            this.qualities = qualities;
            // The flags are computed here and passed in, so VideoInfo stores them as given.
            boolean live = (item.getItemType() == Item.ItemType.LIVESTREAM);
            boolean product = (item.getItemType() == Item.ItemType.PRODUCT);
            boolean locked = item.isLocked();
            playbackPosition = new VideoInfo(item, live, product, locked);
            // An Akamai id takes precedence when present; otherwise the YouTube id is used.
            if (item.isInContainer(MetadataKey.AKAMAI_VOC_ID)) {
                akamaiOrYoutubeId = item.getMetadata(MetadataKey.AKAMAI_VOC_ID);
            } else {
                akamaiOrYoutubeId = item.getMetadata(MetadataKey.YOUTUBE_ID);
            }
            contentProvider = item.getMetadata(MetadataKey.CONTENT_PROVIDER);
            // A missing or non-numeric logical number leaves -1; Integer.parseInt throws
            // NumberFormatException for null too, so that case is also caught.
            try {
                logicalNumber = Integer.parseInt(item.getMetadata(MetadataKey.LOGICAL_NUMBER));
            } catch (NumberFormatException ignored) {}
            uniqueId = item.getMetadata(MetadataKey.UNIQUE_ID);
        }

        @Override
        public String toString() {
            return new StringBuilder()
                .append("Video@")
                .append("title=").append(playbackPosition.getTitle())
                .append(", id=").append(id)
                .toString();
        }

        /**
         * Item id of this video
         */
        @Override
        public final int getId() {
            return id;
        }

        @Override
        public final String getAkamaiOrYoutubeId() {
            return akamaiOrYoutubeId;
        }

        @Override
        public final String getUniqueId() {
            return uniqueId;
        }

        /** A list of URLs to play this content */
        @Override
        public final Vector<QualityUrl> getQualities() {
            return qualities;
        }

        /** The quality setting configured in player, specifies a {@link QualityUrl} to be played */
        @Override
        public final QualityUrl getQualityUrl() {
            // Returns the first entry whose quality matches the static selection, else the first
            // entry, else a new AUTO entry with an empty url and format. Since the constructor
            // adds only an AUTO entry, any other selection falls back to that entry.
            Vector<QualityUrl> qualities = getQualities();
            Iterator<QualityUrl> i = qualities.iterator();
            QualityUrl qualityUrl;
            while (i.hasNext()) {
                qualityUrl = i.next();
                if (qualityUrl.quality == selectedQuality) {
                    return qualityUrl;
                }
            }
            if (qualities.size() > 0) {
                qualityUrl = qualities.firstElement();
            } else {
                qualityUrl = new QualityUrl(Quality.AUTO, "", "");
            }
            return qualityUrl;
        }

        /** Title, description and images of the video */
        @Override
        public final PlaybackPosition getPlaybackPosition() {
            return playbackPosition;
        }

        /**
         * Sets the computed playback url.
         */
        @Override
        public final void setPlaybackUrl(String url) {
            playbackUrl = url;
        }

        @Override
        public final Item getItem() {
            return item;
        }

        @Override
        public final void setAdvertising(String advertising) {
            this.advertising = advertising;
        }

        /** The feed carries no DRM license data, so both URLs are empty */
        @Override
        public final DrmInfo getDrmInfo() {
            return new DrmInfo("", "");
        }

        /** The host the stream is served from */
        @Override
        public final Cdn getCdn() {
            // Uses the currently selected quality URL. An empty or hostless URL makes getHost
            // return null, which becomes an empty host string.
            String host = Uri.parse(getQualityUrl().url).getHost();
            return new Cdn(host != null ? host : "");
        }

    }

    /**
     * Keeps the UrlBuilder passed to the factory and the SUBSCRIPTION_ID_TABLE metadata, read
     * after the base constructor has taken its snapshot.
     */
    private static final class ProtectedVideo extends DefaultVideo implements VideoItem {
        private UrlBuilder urlBuilder;
        private String subscriptionIdTable;

        public ProtectedVideo(Item item, UrlBuilder urlBuilder) {
            super(item);
            this.urlBuilder = urlBuilder;
            this.subscriptionIdTable = item.getMetadata(MetadataKey.SUBSCRIPTION_ID_TABLE);
        }

        @Override
        public final String toString() {
            return new StringBuilder()
                    .append("ProtectedVideo@")
                    .append("title=").append(playbackPosition.getTitle())
                    .append(", id=").append(id)
                    .toString();
        }

        /** Subscription id table of the protected video */
        @Override
        public final String getUrl() {
            return subscriptionIdTable;
        }
    }

    /**
     * Holds the title, description, Glomex ids, image URLs and live, product and locked flags,
     * copied from the item once when the video is built.
     */
    @Deprecated
    private static final class VideoInfo implements PlaybackPosition {
        private final String title;
        private final String description;
        private final String glomexId;
        private final String glomexIdForLiveProduct;
        private final String thumbnail;
        private final String poster;
        private final String posterLarge;
        private final String icon;
        private boolean live;
        private boolean product;
        private boolean locked;

        public VideoInfo(Item item, boolean live, boolean product, boolean locked) {
            title = item.getMetadata(Item.MetadataKey.TITLE);
            description = item.getMetadata(Item.MetadataKey.DESCRIPTION);
            glomexId = item.getMetadata(Item.MetadataKey.GLOMEX_ID);
            glomexIdForLiveProduct = item.getMetadata(MetadataKey.GLOMEX_ID_FOR_LIVE_PRODUCT_VOD);
            thumbnail = item.getImageUrl(ImageType.THUMBNAIL);
            poster = item.getImageUrl(ImageType.POSTER_LARGE);
            posterLarge = item.getImageUrl(ImageType.POSTER_LARGE);
            icon = item.getImageUrl(ImageType.ICON);
            this.live = live;
            this.product = product;
            this.locked = locked;
        }

        @Override
        public final String toString() {
            return new StringBuilder().append("VideoInfo@title=").append(title).append(", is live= ").append(live).toString();
        }

        /** The clear text title of the video */
        @Override
        public final String getTitle() {
            return title;
        }

        /** The clear text description of the video */
        @Override
        public final String getDescription() {
            return description;
        }

        /** Glomex id of the video */
        @Override
        public final String getGlomexId() {
            return glomexId;
        }

        /** Glomex id of the video-on-demand for a live product */
        @Override
        public final String getGlomexIdForLiveProduct() {
            return glomexIdForLiveProduct;
        }

        /** The thumbnail image of the video */
        @Override
        public final String getThumbnail() {
            return thumbnail;
        }

        /** The large poster image of the video */
        @Override
        public final String getPosterLarge() {
            return posterLarge;
        }

        /** Whether this is a live stream */
        @Override
        public final boolean isLive() {
            return live;
        }
    }
}
