/*
 * Builds the intents that move the app between its home, live, catalog, TV and player activities,
 * and picks the player configuration to send with them. createIntent chooses the target activity
 * from the page type, whether TV mode is on and the source type of a page's first section, and it
 * delegates the choice of live player activity to createPlayerIntent. openPage, openPlayerDeeplink
 * and openTvLauncher start the chosen activity and then finish the calling one. openPage also
 * sends a page-selection event to Google Analytics when the application has tracking turned on.
 */
package com.eldelin.fuugo.coremobile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.eldelin.fuugo.core.utils.DataAddress;
import com.eldelin.fuugo.core.utils.PlayerConfig;
import com.eldelin.fuugo.model.items.Item;
import com.eldelin.fuugo.model.sections.Page;
import com.eldelin.fuugo.model.sections.Section;
import com.eldelin.fuugo.video.SourceType;
import com.google.android.gms.analytics.HitBuilders;

public final class ActivityRouter
{
    /**
     * Each config is built once, when the class loads, from its player context key alone, and the
     * same instance is handed to every caller.
     */
    private static PlayerConfig octoVodConfig = new PlayerConfig.PlayerConfigBuilder("com.eldelin.fuugo.core.player.context.octo.hls.vod").build();
    private static PlayerConfig octoLiveConfig = new PlayerConfig.PlayerConfigBuilder("com.eldelin.fuugo.core.player.context.octo.hls.live").build();
    private static PlayerConfig mediaVodConfig = new PlayerConfig.PlayerConfigBuilder("com.eldelin.fuugo.core.player.context.media.player.vod").build();
    private static PlayerConfig mediaLiveConfig = new PlayerConfig.PlayerConfigBuilder("com.eldelin.fuugo.core.player.context.media.player.live").build();
    private static PlayerConfig youtubeVodConfig = new PlayerConfig.PlayerConfigBuilder("com.eldelin.fuugo.core.player.context.youtube.vod").build();
    private static PlayerConfig youtubeLiveConfig = new PlayerConfig.PlayerConfigBuilder("com.eldelin.fuugo.core.player.context.youtube.live").build();
    private static boolean legacyLiveDisabled = false;
    private static Class settingsClass = SettingsActivity.class;

    public static Class getSettingsClass()
    {
        return settingsClass;
    }

    /**
     * Picks one of four shared configs from two tests: whether the item is a livestream, and
     * whether its source type is YOUTUBE. For example, a livestream whose type is not YOUTUBE gets
     * mediaLiveConfig, and a non-live YouTube item gets youtubeVodConfig.
     */
    public static PlayerConfig selectPlayerConfig(Item item)
    {
        SourceType drm = item.getDrmType();
        if(item.getItemType() == Item.ItemType.LIVESTREAM)
        {
            return (drm == SourceType.YOUTUBE) ? youtubeLiveConfig : mediaLiveConfig;
        }
        else
        {
            return (drm == SourceType.YOUTUBE) ? youtubeVodConfig : mediaVodConfig;
        }
    }

    /**
     * Only the context key is taken from the selected config, so any other builder fields keep the
     * builder's defaults rather than the base config's values. The copy is fullscreen, unmuted,
     * without captions, and does not autostart or loop.
     */
    public static PlayerConfig copyConfigForDeeplink(Item item)
    {
        PlayerConfig base = selectPlayerConfig(item);
        PlayerConfig.PlayerConfigBuilder builder = new PlayerConfig.PlayerConfigBuilder(base.contextKey);
        builder.muted = false;
        builder.captions = false;
        builder.autoStart = false;
        builder.looping = false;
        builder.fullscreen = true;
        return builder.build();
    }

    /**
     * The caller is finished straight after the new activity starts. The analytics event goes out
     * afterwards, labelled with the page label.
     */
    public static final void openPage(Activity source, Page page)
    {
        Intent intent = ActivityRouter.createIntent(source, page);
        source.startActivity(intent);
        source.finish();

        // Send Tracking Information
        MobileApplication application = (MobileApplication)source.getApplication();

        // Check if Google Analytics is set-up
        if (application.googleTrackerEnabled)
        {
            // Track the event
            new StringBuilder("trackPageSelection() - ").append(page.label);
            application.getAppTracker().send(new HitBuilders.EventBuilder()
                    .setCategory(application.getString(R.string.app_tracker_category_pages))
                    .setAction(application.getString(R.string.app_tracker_action_select))
                    .setLabel(page.label)
                    .build());
        }
    }

    /**
     * The page activity is started first and the player second, so the player opens above the
     * page. The is.deeplink extra is set to true for the player.
     */
    public static final void openPlayerDeeplink(Activity source, Item item, DataAddress address, Page page)
    {
        Intent intent = createIntent(source, page);
        source.startActivity(intent);

        intent = new Intent(source, PlayerActivity2.class);
        intent.putExtra("com.eldelin.fuugo.core.extras.id.player.config", copyConfigForDeeplink(item));
        intent.putExtra("com.eldelin.fuugo.core.extras.id.data.address", address);
        intent.putExtra("com.eldelin.fuugo.core.extras.id.is.deeplink", true);
        source.startActivity(intent);
        source.finish();
    }

    /**
     * Page type 0 is home, types 1 and 2 are live, type 3 is catalog, and any other value falls
     * back to HomeActivity with no data address.
     */
    public static Intent createIntent(Context context, Page page)
    {
        Intent intent;
        switch(page.type)
        {
            case 0:
                if (MobileApplication.isTvMode(context))
                {
                    intent = new Intent(context, TvLauncherActivity.class);
                }
                else
                {
                    intent = new Intent(context, HomeActivity.class);
                    intent.putExtra("com.eldelin.fuugo.core.extras.id.data.address", DataAddress.forPage(page.getId()));
                }
                break;
            case 1:
            case 2:
                // A live page with no sections cannot pick a player, so it opens HomeActivity with
                // the page address instead.
                if (page.sections.size() > 0)
                {
                    PlayerConfig config;
                    Section section = page.sections.firstElement();
                    if(section.getSourceType() == SourceType.OCTOSHAPE_MEDIA_PLAYER)
                    {
                        intent = createPlayerIntent(context, page.type);
                        config = octoLiveConfig;
                        intent.putExtra("com.eldelin.fuugo.core.extras.id.data.address", DataAddress.forPage(page.getId()));
                    }
                    else if(section.getSourceType() == SourceType.MEDIA_PLAYER)
                    {
                        intent = createPlayerIntent(context, page.type);
                        config = mediaLiveConfig;
                        intent.putExtra("com.eldelin.fuugo.core.extras.id.data.address", DataAddress.forPage(page.getId()));
                    }
                    else
                    {
                        intent = new Intent(context, HomeActivity.class);
                        config = youtubeLiveConfig;
                        intent.putExtra("com.eldelin.fuugo.core.extras.id.data.address", DataAddress.forPage(page.getId()));
                    }

                    // The section address uses the same extra key as the page address put in the
                    // branch above, so it replaces that value. The activity therefore receives the
                    // first section's address.
                    intent.putExtra("com.eldelin.fuugo.core.extras.id.player.config", config);
                    intent.putExtra("com.eldelin.fuugo.core.extras.id.data.address", DataAddress.forSection(page.getId(), section.getId()));
                }
                else
                {
                    intent = new Intent(context, HomeActivity.class);
                    intent.putExtra("com.eldelin.fuugo.core.extras.id.data.address", DataAddress.forPage(page.getId()));
                }

                break;
            case 3:

                // Check if TV Mode is being used
                if (MobileApplication.isTvMode(context))
                {
                    intent = new Intent(context, TvCatalogPageActivity.class);
                    intent.putExtra("com.eldelin.fuugo.core.extras.id.data.address", DataAddress.forPage(page.getId()));
                } else
                {
                    intent = new Intent(context, CatalogHomeActivity.class);
                    intent.putExtra("com.eldelin.fuugo.core.extras.id.data.address", DataAddress.forPage(page.getId()));
                }
                break;
            default:
                intent = new Intent(context, HomeActivity.class);
        }
        return intent;
    }

    /**
     * The stored "player-activity-version" preference defaults to 2, and only the value 3 selects
     * PlayerActivity3. For example, with the preference unset, not in TV mode and pageType 2, the
     * result is LiveHomeActivity2.
     */
    private static Intent createPlayerIntent(Context context, int pageType)
    {
        Intent intent;
        SharedPreferences prefs = context.getSharedPreferences("app", Context.MODE_PRIVATE);
        if(prefs.getInt("player-activity-version", 2) == 3)
        {
            intent = new Intent(context, PlayerActivity3.class);
            intent.putExtra("com.eldelin.fuugo.coremobile.is.home", true);
        }
        else if(MobileApplication.isTvMode(context))
        {
            intent = new Intent(context, PlayerActivity2.class);
        }
        else
        {
            if (pageType == 1 && !legacyLiveDisabled)
            {
                intent = new Intent(context, LiveHomeActivity.class);
            }
            else
            {
                intent = new Intent(context, LiveHomeActivity2.class);
            }
        }
        return intent;
    }

    /**
     * Starts the TV launcher with no extras and finishes the caller.
     */
    public static void openTvLauncher(Activity source)
    {
        Intent intent = new Intent(source, TvLauncherActivity.class);
        source.startActivity(intent);
        source.finish();
    }
}
