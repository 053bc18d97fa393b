/*
 * Plays a list of videos picked from home-screen content, with a gallery to choose among them, a
 * paged info area and a row of side buttons. Once the app is ready, onStartupComplete creates a
 * ContentLoader. onResumeComplete asks it to resolve the content at the data address. The loader
 * callbacks fill playlist, videos and currentVideo, show the gallery section and call
 * configureCurtainButtons. That method chooses a local or cast player, sets button visibility and
 * info pages, authorizes the item and then plays it. Most actions look up the current item by
 * matching currentVideo's id against playlist. Loading, playing and seeking are posted to one
 * Handler, so they run on its queue in the order they were posted.
 */
package com.eldelin.fuugo.coremobile;

import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;

import com.eldelin.fuugo.auth.AuthorizationCallback;
import com.eldelin.fuugo.auth.AuthorizationResult;
import com.eldelin.fuugo.content.model.home.sections.LiveStreamSection;
import com.eldelin.fuugo.content.model.page.sections.LoadMoreSection;
import com.eldelin.fuugo.model.sections.Section;
import com.eldelin.fuugo.model.items.AdvertisingInfo;
import com.eldelin.fuugo.model.items.Channel;
import com.eldelin.fuugo.model.items.Item;
import com.eldelin.fuugo.model.items.ItemContainer;
import com.eldelin.fuugo.model.items.ScheduledItem;
import com.eldelin.fuugo.model.items.TypedItemContainer;
import com.eldelin.fuugo.homescreen.loader.HomeScreenLoader;
import com.eldelin.fuugo.video.VideoFactory;
import com.eldelin.fuugo.core.account.AgeVerificationCallback;
import com.eldelin.fuugo.core.account.PlayTracker;
import com.eldelin.fuugo.core.ui.dialogs.AlertDialogListener;
import com.eldelin.fuugo.core.ui.dialogs.SimpleDialog;
import com.eldelin.fuugo.core.utils.ContentLoader;
import com.eldelin.fuugo.core.utils.DataAddress;
import com.eldelin.fuugo.core.utils.PlayerConfig;
import com.eldelin.fuugo.core.utils.ShareText;
import com.eldelin.fuugo.coremobile.ui.PlayerOptionsFactory;
import com.eldelin.fuugo.coremobile.ui.channelselector.EpgDialogFragment2;
import com.eldelin.fuugo.coremobile.ui.channelselector.ProgramInfoDialog;
import com.eldelin.fuugo.coremobile.ui.info.InfoPagerAdapter;
import com.eldelin.fuugo.coremobile.ui.info.SectionFragmentFactory;
import com.eldelin.fuugo.coremobile.ui.player2.PlaybackException;
import com.eldelin.fuugo.coremobile.ui.sections.GallerySectionLayout;
import com.eldelin.fuugo.coremobile.ui.sections.SectionView;
import com.eldelin.fuugo.d.factory.MediaItemFactory;
import com.eldelin.fuugo.player.model.MediaResolver;
import com.eldelin.fuugo.player.model.Video;
import com.eldelin.fuugo.player.model.VideoItem;
import com.eldelin.fuugo.player.api.PlaybackListener;
import com.eldelin.fuugo.player.api.PlayerControls;
import com.eldelin.fuugo.player.api.PlayerOptions;
import com.eldelin.fuugo.player.api.cast.CastPlayer;
import com.eldelin.fuugo.player.api.cast.ChromeCaster;
import com.eldelin.fuugo.model.Resource;
import com.eldelin.fuugo.utils.Error;
import com.eldelin.fuugo.utils.TimeFormat;

import java.util.Calendar;
import java.util.Date;
import java.util.Set;
import java.util.Vector;

/**
 * Video player activity
 */
public class PlayerActivity3 extends BaseHomeActivity implements DialogInterface.OnDismissListener, ContentLoader.ContentListener, SectionFragmentFactory.Listener, SectionView.MediaItemSelectionListener, PlaybackListener
{
	/**
	 * The active player, replaced only by switchPlayer. It is null until the first switchPlayer
	 * call, or after one with null options, so each direct use outside the posted runnables first
	 * checks it for null.
	 */
	PlayerControls player;

	/**
	 * Selector strip listing the playlist; hidden when the playlist holds a single video.
	 */
	private GallerySectionLayout gallery;
	private ViewPager pager;
	/**
	 * Replaced with a new instance on every showPages call, so any other code holding the old
	 * adapter sees stale pages.
	 */
	private InfoPagerAdapter pagerAdapter;

	/**
	 * Stays null until onStartupComplete runs; updateTitle and onResumeComplete dereference it, so
	 * both need startup to have completed first.
	 */
	private ContentLoader loader = null;
	/**
	 * Built from playlist by createVideos. Videos are matched back to playlist items by id, so
	 * these two lists are always replaced together.
	 */
	private Vector<Video> videos = new Vector<>();
	/**
	 * Items in gallery order; findItemForVideo searches this list, so it must hold the item for
	 * every id in videos.
	 */
	private Vector<Item> playlist = new Vector<>();
	/**
	 * Set by pickInitialVideo, selectPlayableItem and onPlaybackStarted; null only while no videos
	 * have been built.
	 */
	private Video currentVideo = null;
	/**
	 * Created on the thread that constructs the activity, so posted runnables run on that thread's
	 * looper in the order they were posted.
	 */
	private Handler handler = new Handler();

	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		new StringBuilder( "onCreate() - " ).append( this );

		// Keeps the screen on for as long as this window is shown.
		getWindow().setFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
		setContentView( R.layout.activity_player3 );

		hideNavigationBar();

		if( getSupportActionBar() != null )
		{
			getSupportActionBar().setDisplayShowHomeEnabled( true );
			getSupportActionBar().setDisplayUseLogoEnabled( true );
		}

		// Video selector without title, selection makes an item active
		gallery = (GallerySectionLayout)findViewById( R.id.video_selector );
		gallery.hideTitle();
		// With active-on-selection enabled, a tap marks the item active in the gallery and also
		// reaches onItemSelected through the listener below.
		gallery.setActiveOnSelection( true );
		gallery.setMediaItemSelectionListener( this );
		// Focus changes are accepted but deliberately do nothing.
		gallery.setMediaItemFocusListener( new SectionView.MediaItemFocusListener()
		{
			@Override
			public void onItemFocused( Item mediaItem )
			{
			}
		} );

		gallery.setBackgroundResource( R.drawable.background_player_control_video_selector );

		pager = (ViewPager)findViewById( R.id.pager );
		// Starts with no pages; setInfoPages or showPages fill it later.
		pagerAdapter = new InfoPagerAdapter( getSupportFragmentManager() );
		pager.setAdapter( pagerAdapter );

		// Startup only runs here when the app is already ready; otherwise the loader stays null at
		// this point.
		if( isAppReady() )
		{
			onStartupComplete();
		}

		setupMiniController();
	}

	@Override
	public final void onItemSelected( final Item item )
	{
		new StringBuilder( "onSelected() - " ).append( item );

		// Playable items switch playback; anything else only opens an info dialog and leaves the
		// current video playing.
		if( item.isPlayable() )
		{
			selectPlayableItem( item );
		}
		else
		{
			new StringBuilder( "selectNonPlayableItem() - " ).append( item );

			final ProgramInfoDialog.ProgramInfoArgs args;
			final ProgramInfoDialog dialog;
			// The two play buttons are wired only for scheduled programs, and only when the
			// clickable-EPG resource flag is set; every other item gets a plain info dialog.
			if( (item instanceof ScheduledItem) && getResources().getBoolean( R.bool.cfg_clickable_epg_enabled ) )
			{
				args = new ProgramInfoDialog.ProgramInfoArgs( item );
				args.clickableEpgEnabled = true;
				// The metadata value is read from the item of the current video, not the selected
				// program, with 0 as the default when the key is missing.
				args.playFromBeginningWindowMs = findItemForVideo( currentVideo ).findPosition( Item.MetadataKey.NDVR_BUFFER_SIZE, 0 );
				dialog = ProgramInfoDialog.newInstance( args );

				dialog.onPlayClickListener = new View.OnClickListener()
				{
					@Override
					public void onClick( View v )
					{
						dialog.dismiss();
						new StringBuilder( "onPlayLive() - " ).append( item );
						forgetAgeVerifyExpiryDate();
						// Clears the channel's age-verification expiry before seeking to position
						// 0 in the current stream.
						player.seekTo( 0 );
					}
				};

				dialog.onPlayFromBeginningClickListener = new View.OnClickListener()
				{
					@Override
					public void onClick( View v )
					{
						dialog.dismiss();
						// Always true here, because the dialog was built only inside the
						// ScheduledItem branch.
						if( item instanceof ScheduledItem )
						{
							forgetAgeVerifyExpiryDate();
							ScheduledItem program = (ScheduledItem)item;
							Date now = Calendar.getInstance().getTime();
							// Milliseconds since the program started. Example: a program that
							// began 90 seconds ago gives elapsed = 90000, so seekTo(90000). The
							// int cast keeps the value only up to about 24.8 days of milliseconds.
							long elapsed = now.getTime() - program.getStartTime().getTime();
							new StringBuilder( "onPlayFromBeginningOfProgram() - " ).append( program ).append( " started " ).append( TimeFormat.format( elapsed ) ).append( " ago" );
							player.seekTo( (int)elapsed );
						}
					}
				};
			}
			else
			{
				args = new ProgramInfoDialog.ProgramInfoArgs( item );
				dialog = ProgramInfoDialog.newInstance( args );
			}
			// The fixed tag lets the fragment manager find this dialog again.
			dialog.show( getSupportFragmentManager(), "com.eldelin.fuugo.core.tag.media.item.info" );
		}
	}

	private void selectPlayableItem( Item item )
	{
		new StringBuilder( "selectPlayableItem() - " ).append( item );

		// Ids are compared as primitives. If no video matches, currentVideo keeps its previous
		// value.
		for( Video video : videos )
		{
			if( video.getId() == item.getId() )
			{
				currentVideo = video;
				break;
			}
		}
		// The expiry date is cleared before configureCurtainButtons, because that method runs
		// authorization and starts playback for the newly selected video.
		forgetAgeVerifyExpiryDate();
		configureCurtainButtons();
	}

	@Override
	protected final void onStartupComplete()
	{
		super.onStartupComplete();

		// The loader calls back into this activity through the ContentListener methods below.
		loader = new ContentLoader();
		loader.listener = this;
		try
		{
			// If the home-screen items cannot be loaded, sections stay unset, so onResumeComplete
			// will not resolve any content.
			loader.sections = ( (MobileApplication)getApplication() ).getHomeScreenItems();
			// Passing null leaves the video name off the end of the title.
			updateTitle( null );
		}
		catch( HomeScreenLoader.LoaderException e )
		{
			e.printStackTrace();
			showErrorDialogWithError( new Error( getResources().getString( R.string.failed_to_load_data ), 3026 ) );
		}
	}

	/**
	 * Builds "itemName/sectionTitle/" from the loader's entries at the data address and appends
	 * the video name when a video is given. Example: item "News", section title "Live" and video
	 * "Evening" give "News/Live/Evening".
	 */
	private void updateTitle( Video video )
	{
		if( getSupportActionBar() != null )
		{
			DataAddress address = getDataAddress();
			String title = loader.findItem( address ).name;
			String subTitle = loader.findSection( address ).getMetadata( Item.MetadataKey.TITLE );
			String actionBarTitle = title + "/" + subTitle + "/";
			if( video != null )
			{
				actionBarTitle = actionBarTitle + video.getInfo().getName();
			}

			setActionBarTitle( actionBarTitle );
		}
	}

	/**
	 * True only when the section at the current data address is a live-stream section with its EPG
	 * flag set; any other section type gives false.
	 */
	private boolean showControls()
	{
		Section section = findSection( getDataAddress() );
		if( section instanceof LiveStreamSection )
		{
			return ( (LiveStreamSection)section ).epgEnabled;
		}
		return false;
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// Same readiness gate as onCreate; analytics reporting starts whether or not the app is
		// ready.
		if( isAppReady() )
		{
			onResumeComplete();
		}

		startAnalyticsReporting();
	}

	@Override
	protected final void onResumeComplete()
	{
		super.onResumeComplete();

		// Content is resolved only while no videos exist. Returning with videos already built
		// neither reloads nor restarts the gallery here.
		if( videos.isEmpty() )
		{
			if( loader.hasSections() )
			{
				DataAddress address = getDataAddress();
				// The result arrives later through onContent or onContentReady.
				loader.resolveContent( address );
			}

			if( gallery != null )
			{
				gallery.start();
			}
		}
	}

	@Override
	public final void onContent( Item item )
	{
		// Shows a section for the item with an empty item list; playlist, videos and currentVideo
		// are left as they were.
		Section section = createSection( item.getItemType(), item, new Vector<Item>() );
		gallery.setSection( section );
	}

	@Override
	public final void onContentReady( Item item )
	{
		new StringBuilder( "onDataAvailable() - " ).append( item );
		try
		{
			Vector<Item> items;
			Section section;
			// A non-playable container plays its children and becomes the gallery's parent. Any
			// other item is wrapped as a one-item playlist with no parent.
			if( ( item instanceof ItemContainer ) && !item.isPlayable() )
			{
				items = ( (ItemContainer)item ).getItems();
				section = createSection( item.getItemType(), item, items );
			}
			else
			{
				items = new Vector<>();
				items.add( item );
				section = createSection( item.getItemType(), null, items );
			}
			// playlist and videos are replaced together before pickInitialVideo, because it and
			// findItemForVideo rely on the two lists matching by id.
			playlist = items;
			videos = createVideos( playlist );
			currentVideo = pickInitialVideo( videos );
			gallery.setSection( section );
			gallery.start();

			// With one video there is nothing to choose from, so the gallery is removed from
			// layout and tagged with a fixed marker string.
			if( videos.size() == 1 )
			{
				gallery.setVisibility( View.GONE );
				gallery.setTag( "fuugo:player:ignoreScreenMode" );
			}
			// Despite its name, this posts loadVideos with the new list to the player.
			hideControls();
			// Must run after currentVideo is set, since it looks up the item for that video and
			// plays it.
			configureCurtainButtons();
		}
		catch( PlaybackException e )
		{
			e.printStackTrace();
			new StringBuilder( "... - ERROR - unable to create videos: " ).append( item );
			// createVideos throws this for an empty playlist; the exception's message is shown to
			// the user.
			showErrorMessage( e.getMessage() );
		}
	}

	@Override
	public final void onContent( Section section )
	{
		new StringBuilder( "onDataAvailable() - " ).append( section );
		try
		{
			playlist = section.getItems();
			videos = createVideos( playlist );
			// Only a load-more section carries a parent item; it is passed on so the gallery
			// section can offer loading more.
			Item parent = ( section instanceof LoadMoreSection ) ? ( (LoadMoreSection)section ).parentItem : null;
			// The playlist cannot be empty here, because createVideos already threw
			// PlaybackException for an empty one.
			Section gallerySection = createSection( playlist.firstElement().getItemType(), parent, playlist );
			currentVideo = pickInitialVideo( videos );
			gallery.setSection( gallerySection );
			gallery.start();

			if( videos.size() == 1 )
			{
				gallery.setVisibility( View.GONE );
				gallery.setTag( "fuugo:player:ignoreScreenMode" );
			}
			// Posts loadVideos before configureCurtainButtons can post play, so the player has the
			// list before it is asked to play.
			hideControls();
			configureCurtainButtons();
		}
		catch( PlaybackException e )
		{
			e.printStackTrace();
			new StringBuilder( "... - ERROR - unable to create videos: " ).append( section );
			showErrorMessage( e.getMessage() );
		}
	}

	private void hideControls()
	{
		// The runnable reads the videos field when it runs, not when it is posted, so a later
		// replacement of the list is what gets loaded.
		handler.post( new Runnable()
		{
			@Override
			public void run()
			{
				if( player != null )
				{
					player.loadVideos( videos );
				}
			}
		} );
	}

	private void configureCurtainButtons()
	{
		// Returns null when no playlist item matches the current video, and that null is passed on
		// to the options factory and to authorization.
		Item item = findItemForVideo( currentVideo );
		// playbackLocation comes from the base activity; any mode other than LOCAL uses remote
		// cast options.
		if( playbackLocation == ChromeCaster.CastMode.LOCAL )
		{
			PlayerOptions options = PlayerOptionsFactory.create( item );
			switchPlayer( options );
		}
		else
		{
			switchPlayer( new CastPlayer.RemotePlayerOptions() );
		}
		updateTitle( currentVideo );

		new StringBuilder( "configureCurtainButtons() - " ).append( item );
		// A button shows when either the section-level related items or the current item's own
		// related items contain that type.
		boolean enableRss = hasRelatedOfType( Item.ItemType.RELATED_RSS );
		if( hasRelated( item, Item.ItemType.RELATED_RSS ) )
		{
			enableRss = true;
		}
		View rssButton = findViewById( R.id.video_player_rss_button );
		if( rssButton != null )
		{
			if( enableRss )
			{
				rssButton.setVisibility( View.VISIBLE );
			}
			else
			{
				rssButton.setVisibility( View.GONE );
			}
		}

		boolean enableStats = hasRelatedOfType( Item.ItemType.RELATED_STATS );
		if( hasRelated( item, Item.ItemType.RELATED_STATS ) )
		{
			enableStats = true;
		}
		View statsButton = findViewById( R.id.video_player_stats_button );
		if( statsButton != null )
		{
			if( enableStats )
			{
				statsButton.setVisibility( View.VISIBLE );
			}
			else
			{
				statsButton.setVisibility( View.GONE );
			}
		}

		boolean enableWeb = hasRelatedOfType( Item.ItemType.RELATED_WEB );
		if( hasRelated( item, Item.ItemType.RELATED_WEB ) )
		{
			enableWeb = true;
		}
		View webButton = findViewById( R.id.video_player_web_button );
		if( webButton != null )
		{
			if( enableWeb )
			{
				webButton.setVisibility( View.VISIBLE );
			}
			else
			{
				webButton.setVisibility( View.GONE );
			}
		}

		Bundle bundle = getIntent().getExtras();
		// Assumes the launching intent carries a PlayerConfig under this key; a missing extra
		// makes the later calls on config fail.
		PlayerConfig config = bundle.getParcelable( "com.eldelin.fuugo.core.extras.id.player.config" );

		// Show or hide buttons depending on playback configuration for the current channel
		View epgButton = findViewById( R.id.video_player_epg_button );
		// EPG needs both a live section with EPG enabled and a visible config.
		if( showControls() && config.isVisible() )
		{
			epgButton.setVisibility( View.VISIBLE );
		}
		else
		{
			epgButton.setVisibility( View.GONE );
		}

		View twitterButton = findViewById( R.id.video_player_comments_button );
		// The comments button follows only the config's controls flag, independent of whether the
		// comments plugin is installed.
		if( config.isControls() )
		{
			twitterButton.setVisibility( View.VISIBLE );
		}
		else
		{
			twitterButton.setVisibility( View.GONE );
		}

		View shareButton = findViewById( R.id.video_player_share_button );
		if( getResources().getBoolean( R.bool.cfg_sharing_enabled ) )
		{
			shareButton.setVisibility( View.VISIBLE );
		}
		else
		{
			shareButton.setVisibility( View.GONE );
		}


		// Info-button
		if( !enableRss && !enableStats && !enableWeb && ( ( (MobileApplication)getApplication() ).findPluginById( "twitter4j" ) == null ) && !getResources().getBoolean( R.bool.cfg_sharing_enabled ) && !showControls() )
		{
			findViewById( R.id.video_player_info_button ).setVisibility( View.GONE );
		}

		View infoButton = findViewById( R.id.video_player_info_button );
		// Marks the info button as pressed and resets the other buttons to their default icons.
		setButtonIcons( infoButton );

		setInfoPages( item );
		// Clears pending tasks before authorization starts work for the new video.
		clearPendingTasks();
		// Authorization and playback run only when switchPlayer left a player in place.
		if( player != null )
		{
			authorize( item, new AuthorizationCallback()
			{
				@Override
				public void onResult( AuthorizationResult result )
				{
					// Only SUBSCRIBED and FREE lead to playback; every other result goes to
					// onPlaybackInterruption.
					if( ( result == AuthorizationResult.SUBSCRIBED ) || ( result == AuthorizationResult.FREE ) )
					{
						AdvertisingInfo ad = MediaItemFactory.getAdvertisingInfo( findItemForVideo( currentVideo ) );
						if( ad != null )
						{
							// Advertising is cleared only for ad type 0 combined with SUBSCRIBED.
							// Example: type 0 with FREE, or any other type with SUBSCRIBED, sets
							// the ad's advertising on the video.
							if( ( ad.getType() == 0 ) && ( result == AuthorizationResult.SUBSCRIBED ) )
							{
								currentVideo.setAdvertising( null );
							}
							else
							{
								new StringBuilder( "setAdvertising() - " ).append( ad );
								currentVideo.setAdvertising( ad.getAdvertising() );
							}
						}
						playSelectedVideo();
					}
					else
					{
						onPlaybackInterruption( currentVideo.getId(), result );
					}
				}
			} );
		}
	}

	/**
	 * Linear search by primitive id, returning the first match or null. video must be non-null
	 * whenever playlist has items.
	 */
	private Item findItemForVideo( Video video )
	{
		for( Item item : playlist )
		{
			if( item.getId() == video.getId() )
			{
				return item;
			}
		}

		return null;
	}

	private void switchPlayer( PlayerOptions options )
	{
		if( options != null )
		{
			// wrapControls may hand back the current player unchanged, in which case no fragment
			// is swapped.
			PlayerControls mediaPlayer = options.wrapControls( player );
			if( player != mediaPlayer )
			{
				new StringBuilder( "... changing PlayerFragment to: " ).append( mediaPlayer );

				Fragment fragment = mediaPlayer.getFragment();
				// The old and new player fragments share one tag, so the lookup finds whichever
				// player fragment is docked. Removal is committed before the add.
				Fragment old = getSupportFragmentManager().findFragmentByTag( "com.eldelin.fuugo.core.tag.local.player" );
				if( old != null )
				{
					getSupportFragmentManager().beginTransaction().remove( old ).commit();
				}
				getSupportFragmentManager().beginTransaction().add( R.id.video_fragment_dock, fragment, "com.eldelin.fuugo.core.tag.local.player" ).commit();
			}
			// Assigned even when unchanged; null options below drop the player but leave its
			// fragment docked.
			player = mediaPlayer;
		}
		else
		{
			player = null;
		}
	}

	private void playSelectedVideo()
	{
		// Posted so it runs after any loadVideos already queued; suspended is cleared just before
		// play.
		handler.post( new Runnable()
		{
			@Override
			public void run()
			{
				suspended = false;
				player.play( currentVideo );
			}
		} );
	}

	@Override
	protected final void onCastConnected()
	{
		// The remote player is told the current video on the next loop pass, after the switch has
		// committed.
		switchPlayer( new CastPlayer.RemotePlayerOptions() );

		handler.post( new Runnable()
		{
			@Override
			public void run()
			{
				player.onItemChanged( currentVideo );
			}
		} );
	}

	/**
	 * Returns to local playback at the synced position. The posted seek is queued behind the
	 * posted play, so it runs after play.
	 */
	@Override
	protected final void onPlaybackPositionSynced( final int position )
	{
		// Uses the same local options factory as configureCurtainButtons, so the local player
		// matches what the item would normally use.
		Item item = findItemForVideo( currentVideo );
		PlayerOptions options = PlayerOptionsFactory.create( item );
		switchPlayer( options );

		// Queues loadVideos ahead of the play and seek posted from the callback.
		hideControls();
		authorize( item, new AuthorizationCallback()
		{
			@Override
			public void onResult( AuthorizationResult result )
			{
				// Unlike configureCurtainButtons, a failing result does nothing here and stays
				// silent.
				if( ( result == AuthorizationResult.SUBSCRIBED ) || ( result == AuthorizationResult.FREE ) )
				{
					AdvertisingInfo ad = MediaItemFactory.getAdvertisingInfo( findItemForVideo( currentVideo ) );
					if( ad != null )
					{
						if( ( ad.getType() == 0 ) && ( result == AuthorizationResult.SUBSCRIBED ) )
						{
							currentVideo.setAdvertising( null );
						}
						else
						{
							new StringBuilder( "setAdvertising() - " ).append( ad );
							currentVideo.setAdvertising( ad.getAdvertising() );
						}
					}
					playSelectedVideo();
					handler.post( new Runnable()
					{
						@Override
						public void run()
						{
							player.seekTo( position );
						}
					} );
				}
			}
		} );
	}

	@Override
	protected final int getStartPosition()
	{
		// The current player's progress, or 0 when no player exists.
		if( player != null )
		{
			return player.getProgress();
		}
		return 0;
	}

	public final MediaResolver getMediaResolver( Video video )
	{
		// A URL containing a fixed marker substring uses a front end looked up by the
		// application's configured id; any other URL gets null.
		String url = video.getSource().url;
		if( url.contains( "octoshape" ) )
		{
			return ( (MobileApplication)getApplication() ).findFrontEnd( ( (MobileApplication)getApplication() ).getOctoFrontEndId() );
		}
		return null;
	}

	@Override
	public final void onSeekRequested( final PlaybackListener.SeekCallback callback, final int position )
	{
		// Age verification applies only when the session requires it and the current item is
		// protected. The seek goes ahead only on AGE_VERIFICATION_PASS.
		if( ( ( (MobileApplication)getApplication() ).sessionHandler.isAgeVerificationRequired() ) && currentVideo.getItem().isProtected() )
		{
			// The verifier receives the playlist item and the requested position.
			Item item = findItemForVideo( currentVideo );
			( (MobileApplication)getApplication() ).sessionHandler.verifyAge( item, position, new AgeVerificationCallback()
			{
				@Override
				public void onResult( AuthorizationResult result )
				{
					if( result == AuthorizationResult.AGE_VERIFICATION_PASS )
					{
						callback.proceed();
					}
					else
					{
						onPlaybackInterruption( currentVideo.getId(), result );
					}
				}
			} );
		}
		else
		{
			// With no verification needed, the seek proceeds at once.
			callback.proceed();
		}
	}

	@Override
	public final void onPlaybackStarted( Video video )
	{
		new StringBuilder( "onPlaybackStarted() - " ).append( video );

		// The previous playback is stopped before currentVideo moves to the new video.
		stopRemotePlayback();
		currentVideo = video;
		// Resets the side buttons and pager to the info page for the newly started video.
		onInfoButtonClick( findViewById( R.id.video_player_info_button ) );

		Item item = findItemForVideo( video );
		// Runs after onInfoButtonClick has installed a new adapter, so the selection reaches the
		// adapter now on screen.
		gallery.setFocusToItem( item );
		pagerAdapter.selectItem( item );

		// Channels are monitored for program changes only when the session requires age
		// verification.
		if( ( item instanceof Channel ) && ( ( (MobileApplication)getApplication() ).sessionHandler.isAgeVerificationRequired() ) )
		{
			( (MobileApplication)getApplication() ).scheduleProgramMonitor( findItemForVideo( currentVideo ) );
		}

		if( currentVideo instanceof VideoItem )
		{
			( (MobileApplication)getApplication() ).selectFrontEnd( (VideoItem)currentVideo );
		}

		// Reports the started video's quality URL to the remote-playback code with zero for both
		// numeric arguments.
		onReadyForRemotePlayback( video, Uri.parse( video.getQualityUrl().url ), 0, 0L );
	}

	@Override
	public final void onPlaybackInterruption( int videoId, AuthorizationResult result )
	{
		new StringBuilder( "onPlaybackInterruption() - " ).append( result );

		DataAddress address = getDataAddress();
		// Builds an address for the interrupted video inside the current page and section.
		DataAddress theAddress = DataAddress.forContentItem( address.page, address.section, videoId );

		// Marks playback suspended before the base class handles the result; playSelectedVideo
		// clears the flag again.
		suspended = true;
		long position = 0L;
		onPostAuthorization( result, theAddress, position );

		if( ( result == AuthorizationResult.TRIAL_PERIOD_HAS_EXPIRED ) || ( result == AuthorizationResult.SUBSCRIPTION_REQUIRED ) || ( result == AuthorizationResult.INVALID_USER ) || ( result == AuthorizationResult.ERROR ) || ( result == AuthorizationResult.AGE_VERIFICATION_REQUIRED ) || ( result == AuthorizationResult.AGE_VERIFICATION_BLOCKED ) || ( result == AuthorizationResult.AGE_VERIFICATION_RESTRICTED ) || ( result == AuthorizationResult.AGE_VERIFICATION_UNKNOWN_AGE ) || ( result == AuthorizationResult.GEO_BLOCKED ) || ( result == AuthorizationResult.APP_UPDATE_REQUIRED ) )
		{
			new StringBuilder( "stopPlaybackIfNeeded() -  stopping playback due to insufficient rights: " ).append( result );
		}
	}

	private Vector<Video> createVideos( Vector<Item> playlist ) throws PlaybackException
	{
		Vector<Video> videos;
		// An empty playlist raises PlaybackException with the no-content text, which both content
		// callbacks catch and show.
		if( playlist.size() != 0 )
		{
			Set<Video> allItems = ( (MobileApplication)getApplication() ).getAllItems();
			// Videos are built from the playlist together with the application's full item set and
			// its stream key provider.
			videos = VideoFactory.createVideos( playlist, allItems, ( (MobileApplication)getApplication() ).streamKeyProvider );
		}
		else
		{
			String message = getResources().getString( R.string.info_nocontent );
			throw new PlaybackException( message );
		}
		new StringBuilder( "createVideos() - videos: " ).append( videos.size() );

		return videos;
	}

	private Video pickInitialVideo( Vector<Video> videos )
	{
		Video initialVideo = null;
		if( !videos.isEmpty() )
		{
			DataAddress address = getDataAddress();
			// Prefers the video whose id equals the address's selected-or-content id, falling back
			// to the first video. Example: ids 5, 7, 9 with id 7 pick 7; id 3 picks 5. An empty
			// list gives null.
			int selectedVideoId = address.getSelectedOrContent();
			for( Video video : videos )
			{
				new StringBuilder( "... " ).append( video );
				if( video.getId() == selectedVideoId )
				{
					initialVideo = video;
					break;
				}
			}

			if( initialVideo == null )
			{
				if( videos.size() > 0 )
				{
					initialVideo = videos.firstElement();
				}
			}
		}

		return initialVideo;
	}

	@Override
	public final void onError( String message )
	{
		showErrorMessage( message );
	}

	@Override
	public void onBackPressed()
	{
		if( player != null )
		{
			// When the player consumes back, the activity stays open. Otherwise, during local
			// playback, the application's update task is cancelled before closing.
			if( !player.handleBack() )
			{
				if( playbackLocation == ChromeCaster.CastMode.LOCAL )
				{
					( (MobileApplication)getApplication() ).cancelUpdateTask();
				}
			}
			else
			{
				return;
			}
		}
		super.onBackPressed();
	}

	@Override
	public void onStop()
	{
		super.onStop();

		new StringBuilder( "onStop() - " ).append( this );

		if( loader != null )
		{
			// The loader may still be null if startup never completed.
			loader.stop();
		}
		// The gallery is reset on every stop, but onResumeComplete restarts it only while videos
		// is empty.
		gallery.reset();

		// Log analytics
		if( PlayTracker.isEnabled() )
		{
			// Analytics are flushed only when the tracker is enabled.
			PlayTracker.getInstance().commit();
		}
		stopAnalyticsReporting();
	}

	private Section createSection( Item.ItemType type, Item parent, Vector<Item> items )
	{
		Section section;
		// Search results take the container type of their parent, so a search must come with a
		// TypedItemContainer parent.
		if( type == Item.ItemType.SEARCH )
		{
			type = ( (TypedItemContainer)parent ).getContainerType();
		}
		// Clip, playlist and product lists share one gallery style; with a parent they become a
		// load-more section, otherwise a plain playlist section.
		if( ( type == Item.ItemType.CLIP ) || ( type == Item.ItemType.PLAYLIST ) || ( type == Item.ItemType.PRODUCT ) )
		{
			if( parent != null )
			{
				section = new LoadMoreSection( parent, "load-more-selector", items );
			}
			else
			{
				section = new Section( Item.ItemType.PLAYLIST, 0, "vod-selector", items );
			}
			section.style = "gallery";
			Bundle bundle = getIntent().getExtras();
			PlayerConfig config = bundle.getParcelable( "com.eldelin.fuugo.core.extras.id.player.config" );
			// A primary config chooses the card layout from the first item's images, or from the
			// parent when there are no items. Otherwise the config's own layout is used.
			if( config.isPrimary() )
			{
				if( !items.isEmpty() )
				{
					section.cardLayout = pickThumbnailStyle( items.firstElement() );
				}
				else
				{
					section.cardLayout = pickThumbnailStyle( parent );
				}
			}
			else
			{
				section.cardLayout = config.layout;
			}
			section.relatedItems = getRelatedItems();
		}
		else if( type == Item.ItemType.MOVIE )
		{
			section = new Section( Item.ItemType.PLAYLIST, 0, "movie-selector", items );
			section.style = "gallery";
			section.cardLayout = Section.CardLayout.SMALL_2_TO_3_L2;
			section.relatedItems = getRelatedItems();
		}
		else if( type == Item.ItemType.LIVESTREAM )
		{
			// EPG is enabled from the section at the current address, not from the section being
			// built here.
			LiveStreamSection lsSection = new LiveStreamSection( Item.ItemType.LIVESTREAM, 0, "livestream-selector", items );
			section = lsSection;
			section.relatedItems = getRelatedItems();
			lsSection.epgEnabled = showControls();

			Bundle bundle = getIntent().getExtras();
			PlayerConfig config = bundle.getParcelable( "com.eldelin.fuugo.core.extras.id.player.config" );
			// Legacy is checked before fullscreen, so a config with both flags gets the 16:9
			// layout.
			if( config.isLegacy() )
			{
				section.cardLayout = Section.CardLayout.MOLECULAR_16_TO_9_L3;
			}
			else if( config.isFullscreen() )
			{
				section.cardLayout = Section.CardLayout.MOLECULAR_SQUARE_L3;
			}
			else
			{
				section.cardLayout = Section.CardLayout.TINY_16_TO_9_L2;
			}
		}
		else
		{
			// Any other type is rejected with an unchecked exception, which the content callbacks
			// do not catch.
			throw new UnsupportedOperationException( "Unsupported content type: " + type );
		}
		return section;
	}

	private static Section.CardLayout pickThumbnailStyle( Item item )
	{
		Section.CardLayout layout;
		boolean hasThumbnail = item.hasImage( Item.ImageType.THUMBNAIL );
		boolean hasPoster = item.hasImage( Item.ImageType.POSTER );
		// Only poster-only items get the 2:3 layout. Thumbnail-only, both images or neither all
		// get the 16:9 layout.
		if( !hasThumbnail && hasPoster )
		{
			layout = Section.CardLayout.LILLIPUTIAN_2_TO_3_L5;
		}
		else
		{
			layout = Section.CardLayout.SMALL_16_TO_9_L12;
		}
		return layout;
	}

	/**
	 * Related items come from the section at the current data address, and the result is null when
	 * no section is found there.
	 */
	private Vector<Item> getRelatedItems()
	{
		Vector<Item> items = null;
		Section section = findSection( getDataAddress() );
		if( section != null )
		{
			items = section.getRelatedItems();
		}
		return items;
	}

	private boolean hasRelatedOfType( Item.ItemType type )
	{
		Vector<Item> related = getRelatedItems();
		if( related != null )
		{
			for( Item item : related )
			{
				if( item.getItemType() == type )
				{
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * The item's related list for the type must be non-null here.
	 */
	private static boolean hasRelated( Item item, Item.ItemType type )
	{
		Vector<Item> related = item.getRelatedItems( type );
		return !related.isEmpty();
	}

	@Override
	protected final void onAuthSucceeded()
	{
	}

	@Override
	protected final void onAddressChanged( DataAddress dataAddress )
	{
		new StringBuilder( "retryPlayback() - " ).append( dataAddress );
		// A changed address replays the current video; the address itself is not read.
		playSelectedVideo();
	}

	@Override
	protected final void onMvpdSelected()
	{
		// Emptying videos makes the next onResumeComplete resolve the content again.
		videos.clear();
	}

	@Override
	protected final void seekToItemPosition( Item item, long position )
	{
		// Replays the current video; item and position are not read.
		playSelectedVideo();
	}

	@Override
	public final void onOpenTwitterUser( Item item )
	{
		// Passes the item's id to the base activity's openTwitterUser.
		openTwitterUser( item.getId() );
	}

	@Override
	protected final void onAuthCancelled()
	{
	}

	/**
	 * Identity comparison against view picks the pressed icon. Passing a view that is none of
	 * these buttons, or null, resets all six to their default icons.
	 */
	private void setButtonIcons( View view )
	{
		ImageButton infoButton = (ImageButton)findViewById( R.id.video_player_info_button );
		ImageButton epgButton = (ImageButton)findViewById( R.id.video_player_epg_button );
		ImageButton rssButton = (ImageButton)findViewById( R.id.video_player_rss_button );
		ImageButton statsButton = (ImageButton)findViewById( R.id.video_player_stats_button );
		ImageButton twitterButton = (ImageButton)findViewById( R.id.video_player_comments_button );
		ImageButton shareButton = (ImageButton)findViewById( R.id.video_player_share_button );

		setButtonIcon( view, infoButton, R.drawable.icon_info, R.drawable.icon_info_pressed );
		setButtonIcon( view, epgButton, R.drawable.icon_epg, R.drawable.icon_epg_pressed );
		setButtonIcon( view, rssButton, R.drawable.icon_rss, R.drawable.icon_rss_pressed );
		setButtonIcon( view, statsButton, R.drawable.icon_stats, R.drawable.icon_stats_pressed );
		setButtonIcon( view, twitterButton, R.drawable.logo_twitter, R.drawable.logo_twitter_pressed );
		setButtonIcon( view, shareButton, R.drawable.icon_share, R.drawable.icon_share_pressed );
	}

	private static void setButtonIcon( View view, ImageButton button, int defaultId, int activeId )
	{
		// Buttons absent from the layout are skipped.
		if( button != null )
		{
			if( view == button )
			{
				button.setImageResource( activeId );
			}
			else
			{
				button.setImageResource( defaultId );
			}
		}
	}

	private void setInfoPages( Item item )
	{
		new StringBuilder( "setViewPagerForInfo() - " ).append( item );
		Vector<InfoPagerAdapter.PageItem> section = new Vector<>();
		Bundle bundle = getIntent().getExtras();
		PlayerConfig config = bundle.getParcelable( "com.eldelin.fuugo.core.extras.id.player.config" );
		// The info page is added only when the config's subtitles flag is set; otherwise the pager
		// is emptied.
		if( config.isSubtitles() )
		{
			section.add( new InfoPagerAdapter.PageItem( InfoPagerAdapter.PageType.VIDEO_INFO, item, getString( R.string.message_info ) ) );
		}

		showPages( section );
	}

	/**
	 * Section-level related items of the type come first, then the item's own; duplicates are
	 * kept, and actor must be non-null.
	 */
	private void setRelatedPages( Item actor, Item.ItemType type )
	{
		new StringBuilder( "setViewPagerForRelated() - " ).append( actor ).append( ", " ).append( type );
		Vector<InfoPagerAdapter.PageItem> section = new Vector<>();
		Vector<Item> related = getRelatedItems();
		if( related != null )
		{
			for( Item item : related )
			{
				if( item.getItemType() == type )
				{
					section.add( new InfoPagerAdapter.PageItem( InfoPagerAdapter.PageType.RELATED, item, item.getMetadata( Item.MetadataKey.TITLE ) ) );
				}
			}
		}


		for( Item item : actor.getRelatedItems( type ) )
		{
			section.add( new InfoPagerAdapter.PageItem( InfoPagerAdapter.PageType.RELATED, item, item.getMetadata( Item.MetadataKey.TITLE ) ) );
		}

		showPages( section );
	}

	private void showPages( Vector<InfoPagerAdapter.PageItem> section )
	{
		// A new adapter each time discards the previous pages and selection.
		pagerAdapter = new InfoPagerAdapter( getSupportFragmentManager() );
		pager.setAdapter( pagerAdapter );
		pagerAdapter.setPages( section );
	}

	@Override
	public boolean onCreateOptionsMenu( Menu menu )
	{
		getMenuInflater().inflate( R.menu.menu_player, menu );
		// The base activity adjusts the inflated menu.
		configureOptionsMenu( menu );
		return true;
	}

	@Override
	public void onDismiss( DialogInterface dialog )
	{
	}

	@Override
	protected final void onLoginSucceeded()
	{
		// After login the current video is played again.
		playSelectedVideo();
	}

	@Override
	protected final void onLoginCancelled()
	{
		// Posted so the dialog is shown on a later loop pass rather than inside the login
		// callback. Both buttons only dismiss it, and nothing plays.
		handler.post( new Runnable()
		{
			@Override
			public void run()
			{
				SimpleDialog.SimpleOptions opts = new SimpleDialog.SimpleOptions();
				opts.header = getResources().getString( R.string.unable_to_play );
				opts.body = getResources().getString( R.string.authorization_required_title );
				opts.size = 0;
				final SimpleDialog dialog = opts.createDialog();
				dialog.setListener( new AlertDialogListener()
				{
					@Override
					public void onPositive()
					{
						dialog.dismiss();
					}

					@Override
					public void onNegative()
					{
						dialog.dismiss();
					}
				} );
				dialog.show( getSupportFragmentManager(), "com.eldelin.fuugo.core.tag.simple.dialog" );
			}
		} );
	}

	@Override
	public final Item getCurrentItem()
	{
		return findItemForVideo( currentVideo );
	}

	@Override
	protected final DataAddress createAddressForIndex( int id )
	{
		DataAddress origin = getDataAddress();
		// Keeps the current page and section and swaps in the given content id.
		return DataAddress.forContentItem( origin.page, origin.section, id );
	}

	@Override
	public final void onDataRefreshed()
	{
		// A data refresh opens the share flow for the current item.
		onShareButtonClick( null );
	}

	final void forgetAgeVerifyExpiryDate()
	{
		Item item = findItemForVideo( currentVideo );
		// Only channel items carry an expiry date; other items are left unchanged.
		if( item instanceof Channel )
		{
			new StringBuilder( "forgetAgeVerifyExpiryDate() - " ).append( item );
			( (Channel)item ).setAgeVerifyExpiryDate( (Date)null );
		}
	}

	public void onStartAuthorizationClick( View view )
	{
		// Switches to the local player options of the current item.
		PlayerOptions options = PlayerOptionsFactory.create( findItemForVideo( currentVideo ) );
		// Player options come from the item of the current video.
		switchPlayer( options );
	}

	public void onInfoButtonClick( View view )
	{
		setButtonIcons( view );
		// Rebuilds the pager with the info page for the current item.
		setInfoPages( findItemForVideo( currentVideo ) );
	}

	public void onEpgButtonClick( View view )
	{
		setButtonIcons( view );
		Item channel = findItemForVideo( currentVideo );
		new StringBuilder( "setViewPagerForEpg() - " ).append( channel );
		Vector<InfoPagerAdapter.PageItem> section = new Vector<>();
		// A single EPG page for the current channel replaces whatever pages were showing.
		section.add( new InfoPagerAdapter.PageItem( InfoPagerAdapter.PageType.EPG, channel, getString( R.string.programguide_title ) ) );
		showPages( section );
	}

	public void onRssButtonClick( View view )
	{
		setButtonIcons( view );
		// Shows the RSS pages for the current item, combining section-level and item-level
		// entries.
		setRelatedPages( findItemForVideo( currentVideo ), Item.ItemType.RELATED_RSS );
	}

	public void onStatsButtonClick( View view )
	{
		setButtonIcons( view );
		// Shows the statistics pages for the current item, combining section-level and item-level
		// entries.
		setRelatedPages( findItemForVideo( currentVideo ), Item.ItemType.RELATED_STATS );
	}

	public void onWebButtonClick( View view )
	{
		setButtonIcons( view );
		// Shows the web pages for the current item, combining section-level and item-level
		// entries.
		setRelatedPages( findItemForVideo( currentVideo ), Item.ItemType.RELATED_WEB );
	}

	public void onCommentsButtonClick( View view )
	{
		setButtonIcons( view );
		Item item = findItemForVideo( currentVideo );
		new StringBuilder( "setViewPagerForComments() - " ).append( item );
		Vector<InfoPagerAdapter.PageItem> items = new Vector<>();
		Resource twitter4j = ( (MobileApplication)getApplication() ).findPluginById( "twitter4j" );
		// With no such plugin the pager is left empty.
		if( twitter4j != null )
		{
			items.add( new InfoPagerAdapter.CommentsPageItem( "twitter4j", twitter4j.getName(), item ) );
		}
		showPages( items );
	}

	public void onShareButtonClick( View view )
	{
		// The share text is built from the current item, and the subject comes from a default
		// string resource.
		String share = ShareText.getShareText( this, findItemForVideo( currentVideo ) );
		shareText( getResources().getString( R.string.sharing_default_subject ), share );
	}

	@Override
	public final void onAppStateChanged()
	{
		// Any app state change opens the horizontal EPG dialog.
		showEpgDialog();
	}

	public void onShowEpgClick( View view )
	{
		showEpgDialog();
	}

	private void showEpgDialog()
	{
		Fragment epg = getSupportFragmentManager().findFragmentByTag( "com.eldelin.fuugo.core.tag.epg.horizontal" );
		// The tag lookup prevents a second EPG dialog while one is already attached.
		if( epg == null )
		{
			EpgDialogFragment2.newInstance().show( getSupportFragmentManager(), "com.eldelin.fuugo.core.tag.epg.horizontal" );
		}
	}
}
