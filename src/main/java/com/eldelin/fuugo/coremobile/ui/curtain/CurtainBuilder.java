package com.eldelin.fuugo.coremobile.ui.curtain;

import android.content.Context;
import android.view.View;

import com.eldelin.fuugo.model.Resource;
import com.eldelin.fuugo.model.items.Item;
import com.eldelin.fuugo.player.model.Video;

/**
 * The curtain panel's tabs: what the activities ask for (a type and, for web tabs, the item) and
 * what the player control builds from it (a tab button with its curtain).
 */
public final class CurtainBuilder {
    private CurtainBuilder() {
    }

    public enum CurtainType {
        VIDEO_INFO, MINI_EPG, SETTINGS, WEBVIEW, TWITTER, DEBUG
    }

    /** Describes one requested tab: its type and, for a web tab, the item whose page it shows. */
    public static class CurtainListener {
        public final CurtainType type;
        public final Item mediaItem;

        public CurtainListener(CurtainType type) {
            this(type, null);
        }

        public CurtainListener(CurtainType type, Item mediaItem) {
            this.type = type;
            this.mediaItem = mediaItem;
        }

        @Override
        public boolean equals(Object other) {
            if (!(other instanceof CurtainListener)) {
                return false;
            }
            CurtainListener listener = (CurtainListener) other;
            return type == listener.type && (mediaItem == null ? listener.mediaItem == null
                    : listener.mediaItem != null && mediaItem.getId() == listener.mediaItem.getId());
        }

        @Override
        public int hashCode() {
            return type.hashCode() * 31 + (mediaItem == null ? 0 : mediaItem.getId());
        }

        @Override
        public String toString() {
            return "CurtainListener@type=" + type + ", item=" + mediaItem;
        }
    }

    /** The Twitter tab, with the message shown when the user must authorize first. */
    public static final class TwitterParam extends CurtainListener {
        public final String authorizationParam;

        public TwitterParam(Resource resource) {
            super(CurtainType.TWITTER);
            this.authorizationParam = resource.getDescription();
        }
    }

    /** A built tab: its button and its curtain. */
    public static final class CurtainTab {
        public final View button;
        public final Curtain curtain;

        public CurtainTab(View button, Curtain curtain) {
            this.button = button;
            this.curtain = curtain;
        }
    }

    /**
     * The settings tab: a button without a curtain view of its own.
     */
    public static final class SettingsItem implements Curtain {
        private final Context context;

        public SettingsItem(Context context) {
            this.context = context;
        }

        @Override
        public View getView() {
            return null;
        }

        @Override
        public boolean isFullscreen() {
            return false;
        }

        @Override
        public void onShow() {
        }

        @Override
        public void onHide() {
        }

        @Override
        public void setCurtainEventListener(CurtainEventListener curtainEventListener) {
        }

        @Override
        public void setMediaItem(Item item) {
        }

        @Override
        public void setVideo(Video video) {
        }

        @Override
        public void onDestroy() {
        }

        @Override
        public String toString() {
            return "SettingsItem@" + context;
        }
    }
}
