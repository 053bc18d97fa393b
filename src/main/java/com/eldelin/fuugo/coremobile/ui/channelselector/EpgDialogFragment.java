/*
 * Shows a full-screen, borderless program guide that pages through channels a fixed number at a
 * time. newInstance keeps only the Channel items, onCreate filters them (unless showAll) and cuts
 * them into EpgColumn pages, and the ViewPager makes one EpgPageFragment per page. Each page draws
 * a header row of channels above a grid of their programs, fills the grid from a cached column,
 * EpgLoader or the shared PlaybackObserver loader, and asks for one more day when scrolled to the
 * end. Tapping a header reports the channel through SelectionListener, which is also the dialog's
 * dismiss listener. Digit keys feed a channel-jumping badge.
 */
package com.eldelin.fuugo.coremobile.ui.channelselector;

import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AnimationUtils;
import android.view.animation.GridLayoutAnimationController;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.eldelin.fuugo.core.ui.metric.CellStyleFactory;
import com.eldelin.fuugo.core.ui.metric.Metric;
import com.eldelin.fuugo.core.ui.metric.MetricFactory;
import com.eldelin.fuugo.callback.ItemObserver;
import com.eldelin.fuugo.callback.PlaybackObserver;
import com.eldelin.fuugo.coremobile.R;
import com.eldelin.fuugo.coremobile.MobileApplication;
import com.eldelin.fuugo.coremobile.ui.EndlessScrollListener;
import com.eldelin.fuugo.coremobile.ui.LoadMoreListener;
import com.eldelin.fuugo.coremobile.ui.adapters.EpgAdapter;
import com.eldelin.fuugo.coremobile.ui.items.EpgColumn;
import com.eldelin.fuugo.coremobile.ui.items.EpgLoader;
import com.eldelin.fuugo.coremobile.ui.player.tv.ChannelJumpingBadgeFragment;
import com.eldelin.fuugo.data.loader.BackgroundLoader;
import com.eldelin.fuugo.model.items.Channel;
import com.eldelin.fuugo.model.items.Item;
import com.eldelin.fuugo.model.items.ScheduleUtils;
import com.eldelin.fuugo.model.items.ScheduledItem;
import com.eldelin.fuugo.model.sections.Section;
import com.squareup.picasso.Picasso;

import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

public final class EpgDialogFragment extends DialogFragment
{
	/**
	 * Callback shared by the dialog and all of its pages. A header tap fills the two fields and
	 * calls onSelected; because the listener is also the dialog's dismiss listener, a dismiss
	 * without a tap leaves selectionType at BACK_PRESSED and selectedItem null.
	 */
	public static abstract class SelectionListener implements DialogInterface.OnDismissListener
	{
		protected SelectionType selectionType = SelectionType.BACK_PRESSED;
		protected Item selectedItem = null;
		
		public abstract void onSelected();
	}
	
	/**
	 * Builds a fresh EpgPageFragment for each position from the shared pages vector and passes
	 * every page the same listener.
	 */
	private static final class EpgPagerAdapter extends FragmentStatePagerAdapter
	{
		final Vector<EpgColumn> pages;
		private final SelectionListener listener;

		public EpgPagerAdapter(FragmentManager fm, Vector<EpgColumn> pages, SelectionListener listener)
		{
			super(fm);
			this.pages = pages;
			this.listener = listener;
		}

		@Override
		public int getCount()
		{
			return pages.size();
		}

		@Override
		public Fragment getItem(int position)
		{
			// The page gets its column and listener through fields, not through an arguments
			// Bundle.
			return EpgPageFragment.newInstance(pages.get(position), listener);
		}
	}
	
	/**
	 * One page of the guide: a row of channel headers above a grid of scheduled programs for the
	 * channels in column, with loading started in onStart and stopped in onStop.
	 */
	public static final class EpgPageFragment extends Fragment implements EpgLoader.Listener, ItemObserver
	{
		private SelectionListener listener;
		private GridView grid;
		private EpgAdapter adapter;
		/**
		 * Shared with the pager's vector, so loadedItems and dayCount written here are reused when
		 * the page is rebuilt, and onStart then skips loading.
		 */
		EpgColumn column;
		private EndlessScrollListener scrollListener;
		PlaybackObserver loader = new BackgroundLoader();
		private Hashtable<String, ImageView> imageViews = new Hashtable<String, ImageView>();
		/**
		 * Set by refreshLiveItems when it asks the loader for more, and cleared in onItemChanged
		 * once the loader answers.
		 */
		boolean pendingRefresh = false;
		
		static EpgPageFragment newInstance(EpgColumn column, SelectionListener listener)
		{
			EpgPageFragment fragment = new EpgPageFragment();
			fragment.column = column;
			fragment.listener = listener;
			return fragment;
		}
		
		@Override public void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
		}
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		{
			new StringBuilder().append("onCreateView() - ").append(column);
			View layout = inflater.inflate(R.layout.epg_page, container, false);
			
			grid = ((GridView) layout.findViewById(R.id.epg_grid));
			adapter = new EpgAdapter(getActivity());
			
			// In TV mode the grid cells show artwork without titles.
			if (MobileApplication.isTvMode(getActivity()))
				adapter.showTitles = false;
			
			adapter.showArtwork = true;
			grid.setAdapter(adapter);
			grid.setEmptyView(layout.findViewById(R.id.epg_empty_view));
			
			// The same resource sets the page size in splitIntoColumns and the header padding in
			// addColumnHeaders, so grid columns line up with the headers.
			final int columnsCount = getResources().getInteger(R.integer.nro_of_columns_in_epg);
			grid.setNumColumns(columnsCount);
			
			// Reaching the end of the grid calls refreshLiveItems, which extends the schedule by a
			// day.
			scrollListener = new EndlessScrollListener(grid, new LoadMoreListener()
			{
				@Override
				public void onLoadMore()
				{
					refreshLiveItems();
				}
			});
			grid.setOnScrollListener(scrollListener);
			grid.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> av, View v, int index, long id)
				{
					// The index maps straight into column.loadedItems because the adapter was
					// filled from that same vector; only enabled ScheduledItems open the info
					// dialog.
					final Item item =column.loadedItems.get(index);
					if (item instanceof ScheduledItem && !((ScheduledItem) item).isDisabled())
					{
						ProgramInfoDialog.newInstance(new com.eldelin.fuugo.coremobile.ui.channelselector.ProgramInfoDialog.ProgramInfoArgs(item))
						.show(getChildFragmentManager(), "com.eldelin.fuugo.core.tag.media.item.info");
					}
				}
			});
			
			GridLayoutAnimationController c = new GridLayoutAnimationController(AnimationUtils.loadAnimation(
					grid.getContext(), R.anim.fade_in));
			grid.setLayoutAnimation(c);
			addColumnHeaders(layout, inflater);
			
			return layout;
		}
		
		/**
		 * Adds one clickable header per channel to epg_header_root, sized from a card metric (a
		 * larger card in TV mode), then pads the row with blank headers up to the page's column
		 * count.
		 */
		private void addColumnHeaders(final View layout, LayoutInflater inflater)
		{
			final Metric metric;
			if (MobileApplication.isTvMode(getActivity()))
				metric = CellStyleFactory.getInstance()
				.createMetric(getActivity(), Section.CardLayout.MEDIUM_16_TO_9_L6, null);
			else
				metric = CellStyleFactory.getInstance()
				.createMetric(getActivity(), Section.CardLayout.MOLECULAR_16_TO_9_L3, null);
			
			ViewGroup root = ((ViewGroup) layout.findViewById(R.id.epg_header_root));
			for (final Item item : column.items)
			{
				final View header = inflater.inflate(R.layout.epg_column_header, null);
				final TextView title = (TextView) header.findViewById(R.id.epg_column_header_text);
				title.setText(item.getMetadata(Item.MetadataKey.TITLE));
				applyHeaderParams(header);
				root.addView(header);

				
				final ImageView headerImage = (ImageView) header.findViewById(R.id.epg_column_header_image);
				// On phones the image first takes the metric size, then is resized after layout to
				// the title's measured height at the metric's aspect.
				if (!MobileApplication.isTvMode(getActivity()))
				{
					headerImage.getLayoutParams().height = metric.height;
					headerImage.getLayoutParams().width = metric.width;

					final int w  = metric.width;
					final int h = metric.height;
					
					// once the title is measured, fit the image to the title height keeping the aspect
					ViewTreeObserver vto = title.getViewTreeObserver();
					if (vto.isAlive())
					{
						vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
						{
							@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
							@Override
							public void onGlobalLayout()
							{
								// removeOnGlobalLayoutListener exists only from API 16; older
								// devices use the deprecated name. Removing first makes the resize
								// run once.
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
									title.getViewTreeObserver().removeOnGlobalLayoutListener(this);
								else
									title.getViewTreeObserver().removeGlobalOnLayoutListener(this);
								
								int textHeight = title.getMeasuredHeight();
								int expectedWidth = MetricFactory.widthForAspect(w, h, textHeight);
								headerImage.getLayoutParams().width = expectedWidth;
								headerImage.getLayoutParams().height = textHeight;
							}
						});
					}
				}
				else
				{
					headerImage.getLayoutParams().height = metric.height;
					headerImage.getLayoutParams().width = metric.width;
				}
				
				final String url = item.getImageUrl(Item.ImageType.THUMBNAIL);
				// An empty URL shows the default background directly, and a failed load falls back
				// to the same drawable through error().
				if (url.length() >0)
				{
					Picasso.with(getActivity()).load(url)
					.skipMemoryCache()
					.error(R.drawable.default_background)
					.into(headerImage);
				}
				else
				{
					headerImage.setImageResource(R.drawable.default_background);
				}
				
				header.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// Sets the choice before calling onSelected so the callback can read it.
						listener.selectionType = SelectionType.LIVESTREAM_SELECTED;
						listener.selectedItem = item;
						listener.onSelected();
					}
				});
			}
			
			// Example: 3 channels with 4 columns give one blank, non-clickable header, so each
			// real header keeps a quarter of the width.
			final int numberOfItems = column.items.size(); 
			final int targetCount = getResources().getInteger(R.integer.nro_of_columns_in_epg);
			if (numberOfItems < targetCount)
			{
				final int nbrEmpty = targetCount - numberOfItems;
				for (int i=0; i<nbrEmpty; i++)
				{
					final View v = inflater.inflate(R.layout.epg_column_header, null);
					v.setClickable(false);
					v.setFocusable(false);
					((TextView)v.findViewById(R.id.epg_column_header_text)).setText("");
					applyHeaderParams(v);
					root.addView(v);
				}
			}
		}
		
		private void applyHeaderParams(View v)
		{
			// Width and height MATCH_PARENT with weight 1 give every header an equal share of the
			// row; the right margin separates neighbours.
			LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
			        ViewGroup.LayoutParams.MATCH_PARENT, 1.0f);
			p.setMargins(0, 0, getResources().getDimensionPixelSize(R.dimen.spacer_small), 0);
			v.setLayoutParams(p);
		}
		
		@Override public void onStart()
		{
			super.onStart();
			new StringBuilder().append("onStart() - ").append(column);

			loader.addListener(this);
			// A column loaded before is rebound from its cache with no new request.
			if (column.loadedItems != null)
			{
				adapter.clear();
				adapter.setItems(column.loadedItems);
				adapter.onAirItems = ScheduleUtils.filterOnAir(column.loadedItems);
			}
			else
			{
				// Channels stay active (expanded) from here until onStop.
				setChannelsActive(true);
				// A column with a playable channel loads through the shared loader; otherwise
				// EpgLoader collects the programs and hands them to onItemsCollected.
				if (hasLiveItem())
				{
					loadLiveItems();
				}
				else
				{
					new EpgLoader().load(column, this);
				}
			}
		}
		
		private boolean hasLiveItem()
		{
			for (Item i : column.items)
				if (i.isPlayable())
					return true;
				
			return false;
		}
		
		/**
		 * Clears the loader property of each playable channel that has one; channels without a
		 * property are left alone.
		 */
		private void loadLiveItems()
		{
			for (Item i : column.items)
			{
				if (i.isPlayable() && loader.hasProperty(i))
					loader.clearProperty(i);
			}
		}
		
		@Override
		public void onItemChanged(ItemObserver source, Item item, boolean success)
		{
			new StringBuilder().append("onLoaded() - ").append(item).append(", success: ").append(success);
			// Each loader callback while it is active reloads the whole column through EpgLoader,
			// and clears the pending flags a load-more set.
			if (loader.isActive())
			{
				new EpgLoader().load(column, this);
				if (pendingRefresh)
				{
					pendingRefresh = false;
					scrollListener.loadRequested = false;
				}
			}
		}
		
		@Override
		public void onItemsCollected(Vector<Item> items)
		{
			new StringBuilder().append("onCollected() - items: ").append(items.size());
			// Caches the result in the column so a later onStart reuses it, then scrolls to the
			// row holding the current program.
			adapter.clear();
			adapter.setItems(items);
			column.loadedItems = items;
			final int idx = findPrimeTimeIndex();
			grid.setSelection(idx);
			adapter.onAirItems = ScheduleUtils.filterOnAir(items);
		}
		
		/**
		 * Walks back from the current program to the nearest ScheduledItem that starts a grid row.
		 * Example: with 4 columns and current index 10, indexes 10 and 9 are skipped and 8 (8 % 4
		 * == 0) is returned. Returns 0 when no current program is found or no row start qualifies.
		 */
		private int findPrimeTimeIndex()
		{
			final int time = ScheduleUtils.findCurrentIndex(this.column.loadedItems);
			if (time < 0)
				return 0;
			
			Vector<Item> items = this.column.loadedItems;
			for (int idx= time; idx>=0; idx--)
			{
				final Item item = items.get(idx);
				if (item instanceof ScheduledItem)
				{
					ScheduledItem anchor = (ScheduledItem) item;
					final int position = this.column.loadedItems.indexOf(anchor);
					final boolean isRow0 = (position % this.column.columnCount == 0);
					if (isRow0)
					{
						new StringBuilder().append("resolveIndexOfCurrentPrimeTime() - ").append(anchor);
						return idx;
					}
				}
			}
			
			return 0;
		}
		
		@Override public void onStop()
		{
			super.onStop();
			new StringBuilder().append("onStop() - ").append(column);
			// Undoes what onStart set up: channels collapse, views and adapter are released, and
			// the loader is reset before this page stops listening.
			setChannelsActive(false);
			imageViews.clear();
			adapter.release();
			loader.onStarted();
			loader.removeListener(this);
		}
		
		@Override public void onDestroy()
		{
			super.onDestroy();
			new StringBuilder().append("onDestroy() - ").append(column);
		}
		
		/**
		 * Assumes column.items holds only Channel objects.
		 */
		private void setChannelsActive(boolean active)
		{
			for (Channel c : column.items)
			{
				c.setExpanded(active);
			}
		}
		
		/**
		 * Asks the loader for one more day of programs for each channel that already has a loader
		 * property, and shows an "updating" toast.
		 */
		private void refreshLiveItems()
		{
			loader.onStarted();
			final Resources resources = getResources();
			String msg = resources.getString(R.string.updating);
			Toast toast = Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			// Counts the extra day in the column, which is shared across page rebuilds.
			column.dayCount++;
			for (Item item : column.items)
			{
				if (item instanceof Channel)
				{
					Channel channel = (Channel) item;
					if (loader.hasProperty(item))
					{
						pendingRefresh = true;
						// Example: a channel whose last program ends at 22:00 is asked for 22:00
						// on the next day; a channel with no programs is asked for the current
						// time.
						Calendar loadTime = Calendar.getInstance();
						Date latestProgramEndTime = channel.getLatestEnd();
						boolean loadTomorrow = false;
						if (latestProgramEndTime == null)
						{
							latestProgramEndTime = new Date();
							loadTomorrow = false;
						}
						else loadTomorrow = true;
						loadTime.setTime(latestProgramEndTime);
						if (loadTomorrow)
							loadTime.add(Calendar.DAY_OF_YEAR, 1);
						loader.setProperty(channel, loadTime.getTime());
					}
				}
			}
		}
	}

	public static enum SelectionType { BACK_PRESSED, LIVESTREAM_SELECTED }
	public SelectionListener listener;
	private EpgPagerAdapter pagerAdapter;
	private Vector<Channel> channels;
	private ViewPager pager;
	public Item currentItem;
	private boolean showAll = false;

	/**
	 * The first digit creates the badge fragment under its tag inside epg_root with fade
	 * animations; later digits while it exists are appended to it.
	 */
	private void updateChannelJumpingBadge(int number)
	{
		Fragment f = getChildFragmentManager().findFragmentByTag("com.eldelin.fuugo.core.tag.channel.jumping.badge");
		new StringBuilder().append("updateChannelJumpingBadge() - ").append(f);
		if (f instanceof ChannelJumpingBadgeFragment)
		{
			((ChannelJumpingBadgeFragment) f).appendDigit(number);
		}
		else
		{
			ChannelJumpingBadgeFragment tuneBadge = ChannelJumpingBadgeFragment.newInstance(number);
			FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
			transaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out,
					R.anim.fade_in, R.anim.fade_out);
			transaction.add(R.id.epg_root, tuneBadge, "com.eldelin.fuugo.core.tag.channel.jumping.badge");
			transaction.show(tuneBadge);  
			transaction.commit();
		}
	}
	
	/**
	 * Keeps only the Channel items, in their order; non-channel items are dropped.
	 */
	public static EpgDialogFragment newInstance(Vector<Item> items)
	{
		EpgDialogFragment fragment = new EpgDialogFragment();
		Vector<Channel> v = new Vector<Channel>();
		for (Item i : items)
			if (i instanceof Channel)
				v.add((Channel) i);

		fragment.channels = v;
		fragment.showAll = false;
		return fragment;
	}

	@Override public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Only the showAll flag is saved; the channels and listener are not.
		outState.putBoolean("show-all", this.showAll);
	}
	
	@Override public void onCreate(Bundle savedInstanceState)
	{
		// Only the host sets the channels and listener, and neither is saved: a guide restored
		// with its recreated activity has none, so it goes without showing its dialog or
		// restoring its pages, and the host opens a new one.
		super.onCreate(channels == null ? null : savedInstanceState);
		setStyle(DialogFragment.STYLE_NO_TITLE, R.style.dialog_borderless);
		if (channels == null)
		{
			setShowsDialog(false);
			dismiss();
			return;
		}
		
		if (savedInstanceState != null && savedInstanceState.containsKey("show-all"))
			this.showAll = savedInstanceState.getBoolean("show-all");
		
		Vector<Channel> filteredChannels;
		// Unless showAll is set, channels that EpgLoader.isEligible rejects are left out.
		if (showAll)
			filteredChannels = channels;
		else
		{
			filteredChannels = new Vector<Channel>();
			for (Channel c : channels)
				if (EpgLoader.isEligible(c))
					filteredChannels.add(c);
				
		}
		
		final Vector<EpgColumn> columns = 
				splitIntoColumns(getResources().getInteger(R.integer.nro_of_columns_in_epg), filteredChannels);
		pagerAdapter = new EpgPagerAdapter(getChildFragmentManager(), columns, listener);
		
		// With no channels the pager gets zero pages and the user is told there is no content.
		if (filteredChannels.size() == 0)
		{
			Toast toast = Toast.makeText(getActivity(), R.string.info_nocontent, Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
	}
	
	/**
	 * Cuts the channels into pages of columnCount. Example: 10 channels with 4 columns give
	 * ceil(2.5) = 3 pages holding channels 0-3, 4-7 and 8-9. An empty list gives no pages.
	 */
	private static Vector<EpgColumn> splitIntoColumns(final int columnCount, Vector<Channel> items)
	{
		final int pages = (int) Math.ceil(((double) items.size() /  (double) columnCount));
		
		Vector<EpgColumn> v = new Vector<EpgColumn>();
		int start = 0;
		int end = columnCount;
		
		for (int i=0; i<pages; i++)
		{
			EpgColumn column = new EpgColumn(i);
			column.columnCount = columnCount;
			
			// The last page takes the remainder to the end of the list, so subList never runs past
			// its size.
			if (end > items.size()-1)
			{
				column.items.addAll(items.subList(start, items.size()));
			}
			else
			{
				column.items.addAll(items.subList(start, end));
				start += columnCount;
				end += columnCount;
			}
			
			for (Item item : column.items)
			{
				new StringBuilder().append("... ... ").append(item);
			}
			
			// Each page records how many days of schedule its channels already hold.
			column.dayCount = ScheduleUtils.countDays(column.items);
			v.add(column);
		}
		
		return v;
	}

	@Override public void onResume()
	{
		super.onResume();
		// The dialog fills the screen, ignores taps outside, and reports its dismissal to the
		// shared listener.
		getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		getDialog().setCanceledOnTouchOutside(false);
		getDialog().setOnDismissListener(listener);
	}

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// A guide that closed in onCreate has no view.
		if (pagerAdapter == null)
			return null;
		View v = inflater.inflate(R.layout.epg_root, container);
		pager = (ViewPager) v.findViewById(R.id.pager);
		pager.setAdapter(pagerAdapter);
		
		// Opens on the first page holding currentItem, or on page 0 when none holds it.
		int startIndex = 0;
		for (EpgColumn column : pagerAdapter.pages)
		{
			if (column.items.contains(currentItem))
			{
				startIndex = column.index;
				break;
			}
		}
		
		pager.setCurrentItem(startIndex);

		getDialog().setOnKeyListener(new DialogInterface.OnKeyListener()
		{
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
			{
				// digit presses are consumed; the badge is updated on any other action of a digit key
				if (event.getAction() == KeyEvent.ACTION_DOWN
						&& keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9)
					return true;
				// Each digit key from 0 to 9 is passed to the badge as its number.
				switch (keyCode) {
				case KeyEvent.KEYCODE_0:
					updateChannelJumpingBadge(0);
					return true;
				case KeyEvent.KEYCODE_1:
					updateChannelJumpingBadge(1);
					return true;
				case KeyEvent.KEYCODE_2:
					updateChannelJumpingBadge(2);
					return true;
				case KeyEvent.KEYCODE_3:
					updateChannelJumpingBadge(3);
					return true;
				case KeyEvent.KEYCODE_4:
					updateChannelJumpingBadge(4);
					return true;
				case KeyEvent.KEYCODE_5:
					updateChannelJumpingBadge(5);
					return true;
				case KeyEvent.KEYCODE_6:
					updateChannelJumpingBadge(6);
					return true;
				case KeyEvent.KEYCODE_7:
					updateChannelJumpingBadge(7);
					return true;
				case KeyEvent.KEYCODE_8:
					updateChannelJumpingBadge(8);
					return true;
				case KeyEvent.KEYCODE_9:
					updateChannelJumpingBadge(9);
					return true;
				default:
					break;
				}
				// Other keys are not consumed, so the dialog handles them itself.
				return false;
			}
		});
		
		return v;
	}
	
	@Override
	public void onDismiss(DialogInterface dialog)
	{
		super.onDismiss(dialog);
		// Once dismissed, the fragment also removes itself from its fragment manager.
		getFragmentManager().beginTransaction().remove(this).commit();
	}
}
