package com.eldelin.fuugo.coremobile.ui.player.tv;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.eldelin.fuugo.data.loader.BackgroundLoader;
import com.eldelin.fuugo.coremobile.R;
import com.eldelin.fuugo.callback.ItemObserver;
import com.eldelin.fuugo.callback.PlaybackObserver;
import com.eldelin.fuugo.model.items.Channel;
import com.eldelin.fuugo.model.items.Item;
import com.eldelin.fuugo.model.items.Item.ImageType;
import com.eldelin.fuugo.model.items.Item.MetadataKey;
import com.eldelin.fuugo.model.items.ScheduleUtils;
import com.eldelin.fuugo.utils.AspectRatio;
import com.squareup.picasso.Picasso;

import java.util.Vector;

/**
 * Deprecated info panel showing a header (channel number and title, or video title), the current
 * program title, and an icon or thumbnail whose width can follow a set aspect ratio.
 */
@Deprecated
public class TvInfoView extends LinearLayout implements ItemObserver {

	private ImageView imageView;
	private TextView headerView;
	private TextView subHeaderView;
	private PlaybackObserver infoLoader;
	Item program;
	private AspectRatio aspectRatio;

	public TvInfoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.infoLoader = new BackgroundLoader();
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		headerView = (TextView) findViewById(R.id.video_info_header);
		subHeaderView = (TextView) findViewById(R.id.video_info_sub_header_1);
		imageView = (ImageView) findViewById(R.id.video_info_image);
	}

	/**
	 * Load models data in the vod/epg button. Add an ItemObserver to be notify
	 * once the Background Loader retrieved the Program Schedule for the
	 * associated channel.
	 * 
	 * @param program
	 *            Video or Channel
	 */
	public final void loadData(Item program) {
		// Kept so TvPlayerControlsFragment can reload the same item each time the controls are
		// shown.
		this.program = program;
		if (program instanceof Channel) {
			Channel channel = (Channel) program;
			new StringBuilder("loadData() - ").append(channel);
			// The channel is collapsed only in setLiveInfo, so it stays expanded until a schedule is
			// applied.
			channel.setExpanded(true);

			if (channel.needsSchedule()) {
				// The listener is added only here, so onItemChanged only ever receives channels.
				if (infoLoader.hasProperty(channel)) {
					infoLoader.addListener(this);
					infoLoader.clearProperty(channel);
				}
			} else {
				setLiveInfo(channel);
			}
		} else {
			// Video
			setVodInfo(program);
		}
	}

	public void setBitmapAspectRatio(AspectRatio aspectRatio) {
		new StringBuilder("setBitmapAspectRatio() - ").append(aspectRatio);
		this.aspectRatio = aspectRatio;
	}

	// //////////////////
	// CALLBACK ////////
	/////////////////////
	/**
	 * Called once the schedule of the channel was loaded.
	 */
	@Override
	public final void onItemChanged(ItemObserver updater, Item updated,
			boolean success) {
		new StringBuilder("onLoaded() - ").append(updated);

		// The listener is removed after each callback; loadData adds it again when another
		// schedule is needed.
		infoLoader.onStarted();
		infoLoader.removeListener(this);

		Channel channel = (Channel) updated;
		setLiveInfo(channel);
	}

	/**
	 * Update information about the Live Stream.
	 * 
	 * @param channel
	 *            the channel that is currently playing (or will be playing).
	 */
	private void setLiveInfo(Channel channel) {
		channel.setExpanded(false);

		Vector<Item> programs = channel.getPrograms();
		if (programs.size() > 0) {
			new StringBuilder("setLiveInfo() - Programs: ").append(programs.size());

			// Find the Current Schedule Index
			int index = ScheduleUtils.findCurrentIndex(programs);
			// A negative index means no program is current now; the sub header keeps its previous
			// text.
			if (index >= 0) {
				Item program = programs.get(index);
				subHeaderView.setText(program.getMetadata(MetadataKey.TITLE));
			}
		}

		String headerText;
		String channelNumber = channel
				.getMetadata(MetadataKey.LOGICAL_NUMBER);
		// The logical number must not be null here. Number "7" and title "News" give "7. News"; an
		// empty number gives the title alone.
		if (!channelNumber.isEmpty()) {
			headerText = channelNumber + ". "
					+ channel.getMetadata(MetadataKey.TITLE);
		} else {
			headerText = channel.getMetadata(MetadataKey.TITLE);
		}
		headerView.setText(headerText);

		// The memory cache is skipped, so every reload fetches the image again; a failed load
		// shows default_background.
		Picasso
				.with(getContext())
				.load(path(channel.getImageUrl(ImageType.ICON)))
				.skipMemoryCache()
				.error(R.drawable.default_background)
				.into(imageView);
	}

	/** Picasso refuses an empty path: an item without that image (getImageUrl gives "") loads none */
	private static String path(String url) {
		return url.isEmpty() ? null : url;
	}

	/**
	 * Update the EPG View with information about the VOD.
	 * 
	 * @param vod
	 *            the video that is currently playing.
	 */
	private void setVodInfo(Item vod) {
		headerView.setText(vod.getMetadata(MetadataKey.TITLE));
		Picasso
				.with(getContext())
				.load(path(vod.getImageUrl(ImageType.THUMBNAIL)))
				.skipMemoryCache()
				.error(R.drawable.default_background)
				.into(imageView);
	}

	// /////////////////
	// CUSTOM VIEW ///
	// ///////////////
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
		int parentHeight = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(parentWidth, parentHeight);

		// Without a ratio the image keeps its layout width. With 16:9 and a measured height of 90,
		// the width becomes 160; dividing as double keeps the fraction before truncating to int.
		if (aspectRatio != null) {
			int height = imageView.getMeasuredHeight();
			int width = (int) ((double) aspectRatio.width / aspectRatio.height * height);

			ViewGroup.LayoutParams layoutParams;
			layoutParams = imageView.getLayoutParams();
			layoutParams.width = width;
		}

		// Measure again with the final ImageView dimension
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
