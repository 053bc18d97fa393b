package com.eldelin.fuugo.coremobile.ui.sections;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TableRow.LayoutParams;
import android.widget.TextView;

import com.eldelin.fuugo.core.ui.metric.Metric;
import com.eldelin.fuugo.coremobile.R;
import com.eldelin.fuugo.coremobile.ui.MediaItemViews;
import com.eldelin.fuugo.model.items.Item;

import java.util.Vector;

/**
 * This class generates the media item table rows for a section page.
 * The algorithm deals with any number of items or columns: the items are
 * split into table rows, and the last row is filled up with empty cells.
 */
public final class MediaTableRows {
	
	/** This is a row as seen from the UI components: {@link TableRow} on top and all media 
	 * items ({@link ItemViews}) within the row */
	public static final class RowHolder {
		/** The row view */
		public final TableRow row;
		/** Holds all items' views (there are less items than columns for the last row) */
		public final Vector<ItemViews> items = new Vector<ItemViews>();
		
		/** Contructor */
		RowHolder(TableRow tableRow) {
			this.row = tableRow;
		}
	}
	
	/** This class encapsulates a media item's views: its title text and a preview image
	 * ({@link ImageView}) */
	public static final class ItemViews {
		public final Item item;
		public final ImageView image;
		/**
		 * Null when the item layout has no primary text view.
		 */
		public final TextView title;
		
		/** Constructor */
		ItemViews(Item mediaItem, ImageView previewImageView, TextView titleText) {
			this.item = mediaItem;
			this.image = previewImageView;
			this.title = titleText;
		}
	}
	
	/**
	 * Creates all the table rows for a section page UI. Depending on the
	 * item list size, the last row will have empty cells (if there
	 * aren't enough items to fill it)
	 */
	public static Vector<RowHolder> createTableRows(Context context,
			Vector<Item> items, int columns, 
			SectionView.MediaItemSelectionListener listener, Metric metric) {
		new StringBuilder()
			.append("createTableRows() - items: ")
			.append(items.size())
			.append(", columns per row: ")
			.append(columns);
		
		/* Create table rows */
		final Vector<RowHolder> tableRows = new Vector<RowHolder>();
		
		// An empty item list still yields one row, filled entirely with placeholders when columns
		// is positive.
		if(items.size() <= columns) {
			/* The whole media item list fits in only one table row */
			final RowHolder row = createRow(context, items, columns, true, listener, metric);
			tableRows.add(row);
		} else {
			/* The media item list is split into multiple rows of columns count size */
			final int rows = (int) Math.ceil((double) items.size() / columns);
		
			// One list is reused for every row; this works because createRow only reads it during
			// the call and keeps ItemViews, not the list.
			final Vector<Item> rowItems = new Vector<Item>();
			// The inner loop advances itemCount past the end on the last row; the bounds check
			// below stops it from reading past the list.
			int itemCount = 0;
			for(int r = 0; r < rows; ++r) {
				rowItems.clear();
				
				/* Create a sub-list for this table row */
				for(int c = 0; c < columns; ++c, ++itemCount) {
					if(itemCount < items.size()) {
						rowItems.add(items.get(itemCount));
					}
				}
				
				/* Create row, the last row has no bottom margin */
				final RowHolder row = createRow(context, rowItems, columns, r == rows - 1, listener, metric);
				tableRows.add(row);
			}
		}
		
		return tableRows;
	}
	
	/**
	 * Creates a single table row holding the given items; the last row
	 * is filled up with empty placeholder cells.
	 */
	private static RowHolder createRow(Context context,
			Vector<Item> rowItems, int columns, boolean lastRow,
			SectionView.MediaItemSelectionListener listener, Metric metric) {
		/* Initialize the table row */
		final TableRow tableRow = new TableRow(context);
		final RowHolder rowHolder = new RowHolder(tableRow);
		
		/* Calculate margin for each cell */
		final int cellMargin = context.getResources().getDimensionPixelSize(
				R.dimen.spacer_media_item_horizontal);
		
		/* Used to inflate the item and placeholder views */
		final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		/* Create layout params for the first, last and any '2nd' items */
		final LayoutParams layoutParamsLeft = createLayoutParams(cellMargin, !lastRow, true, false);
		// These params objects are shared by every cell of this row, including the placeholders.
		final LayoutParams layoutParams = createLayoutParams(cellMargin, !lastRow, false, false);
		final LayoutParams layoutParamsRight = createLayoutParams(cellMargin, !lastRow, false, true);
		
		/* Create media item cells for this row */
		for(final Item item : rowItems) {
			new StringBuilder()
			.append("... ")
			.append(item.getMetadata(Item.MetadataKey.TITLE))
			;
			
			/* Determine layout params for each cell */
			final LayoutParams layoutParamsToUse;
			// Items are matched by reference, and the first check wins: a single-item row gets
			// only the left params, and a repeated reference in one row gets the left params at
			// each occurrence.
			if(rowItems.firstElement() == item) {
				layoutParamsToUse = layoutParamsLeft;
			} else if(rowItems.size() >= columns && rowItems.lastElement() == item) {
				layoutParamsToUse = layoutParamsRight;
			} else {
				layoutParamsToUse = layoutParams;
			}
			
			/* Create the item's views */
			final View view = MediaItemViews.createItemView(inflater, metric);
			
			/* Create view once, cache view references and put the item into it (top-down) */
			final TextView titleView = (TextView) view.findViewById(R.id.adapter_media_item_primary_text);
			if(titleView != null) {
				titleView.setText(Html.fromHtml(item.getMetadata(Item.MetadataKey.TITLE)));
			}
			
			final TextView urlView = (TextView) view.findViewById(R.id.adapter_media_item_secondary_text);
			if(urlView != null) {
				final String url = item.getLegacyUrl();
				if(url != null && !url.isEmpty()) {
					urlView.setText(Html.fromHtml(url));
				}
				else {
					// GONE rather than INVISIBLE, so the empty line takes no space in the cell.
					urlView.setVisibility(View.GONE);
				}
			}
			
			final TextView descriptionView = (TextView) view.findViewById(R.id.adapter_media_item_tertiary_text);
			if(descriptionView != null) {
				final String description = item.getMetadata(Item.MetadataKey.DESCRIPTION);
				if(description != null && !description.isEmpty()) {
					descriptionView.setText(Html.fromHtml(description));
				}
				else {
					descriptionView.setVisibility(View.GONE);
				}
			}
			
			final ImageView imageView = (ImageView) view.findViewById(R.id.adapter_media_item_imageview);
			// Unlike the text views, the image view is expected in every item layout; a missing
			// one throws here.
			imageView.getLayoutParams().height = metric.imageHeight;
			imageView.getLayoutParams().width = metric.imageWidth;
			/* Put default background into the image view */
			imageView.setImageResource(R.drawable.default_background);
			
			// titleView may be null when the inflated layout has no primary text view.
			final ItemViews itemViews = new ItemViews(item, imageView, titleView);
			
			/* Bookkeep the item's views */
			rowHolder.items.add(itemViews);
						
			/* Make sure the items internals are focusable 
			 * and register for touch, focus and click events */
			view.setFocusable(true);
			view.setBackgroundResource(R.drawable.shape_media_item_idle);
			
			/* Custom touch listener to simulate a sane background behavior */
			view.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Any other action, such as ACTION_DOWN or ACTION_MOVE, shows the pressed
					// background.
					if( event.getAction() == MotionEvent.ACTION_UP || 
							event.getAction() == MotionEvent.ACTION_CANCEL) {
						/* Reset view's background when lifting finger or cancel touch */
						view.setBackgroundResource(R.drawable.shape_media_item_idle);
					} else {
						/* Mimics a pressed state */ 
						view.setBackgroundResource(R.drawable.shape_media_item_pressed);
					}
					// Returning false leaves the event unconsumed, so the view's own press
					// handling and the click listener below still run.
					return false;
				}
			});
			
			view.setOnFocusChangeListener(new OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if(hasFocus) {
						/* Provide a custom focus background */
						view.setBackgroundResource(R.drawable.shape_media_item_focused);
					} else {
						view.setBackgroundResource(R.drawable.shape_media_item_idle);
					}
				}
			});
			
			view.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Without a listener, clicks still show the pressed background but select
					// nothing.
					if(listener != null) {
						listener.onItemSelected(item);
					}
				}
			});
			
			/* Add to row */
			tableRow.addView(view, layoutParamsToUse);
		}
		
		/* In case the last table row has less items than columns,
		 * fill the rest of the cells with placeholder items */
		if(lastRow && rowItems.size() < columns) {
			final int emptyCells = columns - rowItems.size();

			new StringBuilder()
			.append("... add ")
			.append(emptyCells)
			.append(" empty place holder(s)");
			
			if(emptyCells > 0) {
				// Placeholders use the middle params, except the one ending the row, which gets the
				// right params.
				addPlaceholders(inflater, emptyCells - 1, tableRow, layoutParams);
				addPlaceholders(inflater, 1, tableRow, layoutParamsRight);
			}
		}
		
		return rowHolder;
	}
	
	/**
	 * Used to insert empty place holders into a table row
	 */
	private static void addPlaceholders(final LayoutInflater inflater,
			final int placeholders, final TableRow tableRow,
			final LayoutParams layoutParams) {
		for(int i = 0; i < placeholders; ++i) {
			final View placeholder = inflater.inflate(
					R.layout.tablerow_placeholder, null);
			// Not focusable, so key navigation moves only between real items.
			placeholder.setFocusable(false);
			tableRow.addView(placeholder, layoutParams);
		}
	}

	private static LayoutParams createLayoutParams(final int cellMargin,
			boolean bottomMargin, final boolean first, final boolean last) {
		final LayoutParams layoutParams = new LayoutParams();
		layoutParams.span = 1;
		
		int bottomMarginToUse = 0;
		// Only rows other than the last get a bottom margin, which spaces rows vertically without
		// padding the end of the table.
		if(bottomMargin) {
			bottomMarginToUse = cellMargin;
		}
		// Outer edges get the full margin and inner sides half, so two neighbours add up to one
		// full gap: with cellMargin 10, a three-cell row has margins 10|5, 5|5, 5|10, giving 10 px
		// at both edges and between cells.
		layoutParams.setMargins(
				first ? cellMargin : cellMargin / 2, 
				0, 
				last ? cellMargin : cellMargin / 2, 
				bottomMarginToUse); 
		return layoutParams;
	}

}
