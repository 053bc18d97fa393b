/*
 * Keeps a section's items in one vector, its title and other metadata in one table and its image
 * URLs in another. Lookups of metadata or images return an empty string for a missing key, and
 * integer metadata falls back to a caller's default. getItem searches nested containers as well as
 * the section's own items. The layout, flag and cell fields are public and are set from outside
 * after construction. Most item getters hand out the same live vector.
 */
package com.eldelin.fuugo.model.sections;

import android.widget.ImageView;

import com.eldelin.fuugo.content.model.pages.PageComponent;
import com.eldelin.fuugo.content.model.pages.SectionBase;
import com.eldelin.fuugo.model.content.sections.PageSection;
import com.eldelin.fuugo.model.items.Item;
import com.eldelin.fuugo.model.items.ItemContainer;
import com.eldelin.fuugo.model.items.ParentalRating;
import com.eldelin.fuugo.model.items.ParentalRatingSystem;
import com.eldelin.fuugo.video.SourceType;

import java.util.Hashtable;
import java.util.Vector;

/**
 * A section of a page: a titled list of items of one content type, with the flags and layout the
 * feed gives it. A section is itself a container item, so it can be loaded like a playlist.
 */
public class Section implements ItemContainer, PageSection, PageComponent, SectionBase {

	/**
	 * Size, aspect ratio and variant of a card. The name reads SIZE_RATIO_VARIANT.
	 */
	public enum CardLayout {
		/**
		 * Constant order sets ordinal() and the enum's natural ordering, so inserting or moving a
		 * constant changes both for every later constant.
		 */
		TV,
		MOLECULAR_16_TO_9_L3,
		MOLECULAR_SQUARE_L3,
		LILLIPUTIAN_2_TO_3_L5,
		LILLIPUTIAN_4_TO_3_L3,
		LILLIPUTIAN_SQUARE_L11,
		TINY_4_TO_3_L3,
		TINY_4_TO_3_L5,
		TINY_16_TO_9_L2,
		TINY_16_TO_9_L3,
		VERY_SMALL_4_TO_3_L1,
		VERY_SMALL_SQUARE_L1,
		VERY_SMALL_SQUARE_L5,
		SMALL_4_TO_3_L1,
		SMALL_3_TO_1_L1,
		SMALL_3_TO_1_L4,
		SMALL_3_TO_1_L5,
		SMALL_2_TO_3_L1,
		SMALL_2_TO_3_L2,
		SMALL_2_TO_3_L7,
		SMALL_16_TO_9_L1,
		SMALL_16_TO_9_L3,
		SMALL_16_TO_9_L6,
		SMALL_16_TO_9_L12,
		SMALL_SQUARE_L1,
		SMALL_PAGER_SQUARE_L1,
		MEDIUM_4_TO_3_L1,
		MEDIUM_4_TO_3_L6,
		MEDIUM_16_TO_9_L1,
		MEDIUM_16_TO_9_L5,
		MEDIUM_16_TO_9_L6,
		MEDIUM_PAGER_2_TO_3_L7,
		MEDIUM_PAGER_16_TO_9_L1,
		MEDIUM_PAGER_16_TO_9_L7,
		LARGE_4_TO_3_L7,
		LARGE_16_TO_9_L1,
		LARGE_16_TO_9_L6,
		LARGE_16_TO_9_L7,
		LARGE_16_TO_9_MASKED,
		LARGE_ADVERTISEMENT_L10,
		LARGE_GOOGLE_PLAY_APP_PROMO_L5,
		LARGE_PROMO_PRODUCT_L15,
		ENORMOUS_PROMO_L5,
		ENORMOUS_PROMO_L8,
		ENORMOUS_PROMO_L9,
		ENORMOUS_PROMO_BOX,
		ENORMOUS_PROMO_PRODUCT,
		ENORMOUS_PAGER_BOX,
		LIVEPAGE_VIDEO_SELECTOR
	}

	/** banner style (0 images, 1 now &amp; next, 2 default) and navigation (1 direct play, 0 open) */
	public static final class SectionFlags {
		public final int bannerStyle;
		public final int navigation;

		/**
		 * Values are stored as given without range checks, so styles or navigation modes outside
		 * the documented numbers pass through.
		 */
		public SectionFlags(int bannerStyle, int navigation) {
			this.bannerStyle = bannerStyle;
			this.navigation = navigation;
		}
	}

	/**
	 * Image ratio (2 panorama, 3 poster, 0 icon, 1 landscape), scale type and style (0 pager,
	 * 2 summary, 9 list, 6 banner), with the card layouts of the catalog and picker grids: 2:3
	 * cards for posters, 16:9 otherwise.
	 */
	public static class SectionLayout extends Section {
		public final int ratio;
		public final ImageView.ScaleType scaleType;
		public final int style;
		public CardLayout catalogLayout;
		public CardLayout pickerLayout;

		public SectionLayout(int ratio, ImageView.ScaleType scaleType, int style) {
			// A layout is also a section in its own right: an empty MIXED one with id 0 and an
			// empty title.
			super(0, "");
			this.ratio = ratio;
			this.scaleType = scaleType;
			this.style = style;
			// Both grids start with the same card: ratio 3 picks SMALL_2_TO_3_L2, while any other
			// ratio, such as 1 or 2, picks MEDIUM_16_TO_9_L1. The two fields can be changed
			// separately afterwards.
			catalogLayout = pickerLayout = ratio == 3 ? CardLayout.SMALL_2_TO_3_L2 : CardLayout.MEDIUM_16_TO_9_L1;
		}
	}

	/** Card variants, passed on as numbers */
	public static final class CardVariant {
		/**
		 * The numbered variants stop at 15 and the named ones start at 20, so no named variant
		 * shares a number with a numbered one.
		 */
		public static final int L1 = 1;
		public static final int L2 = 2;
		public static final int L3 = 3;
		public static final int L4 = 4;
		public static final int L5 = 5;
		public static final int L6 = 6;
		public static final int L7 = 7;
		public static final int L8 = 8;
		public static final int L9 = 9;
		public static final int L10 = 10;
		public static final int L11 = 11;
		public static final int L12 = 12;
		public static final int L15 = 15;
		public static final int BOX = 20;
		public static final int MASKED = 21;
		public static final int TV = 22;
		public static final int PROMO_PRODUCT = 23;
		public static final int ICON = 24;
		public static final int IMAGE_PLUS_TEXT = 25;
	}

	private final int id;
	private final ItemType itemType;
	/**
	 * Hashtable accepts no null key or value, so putMetadata with a null value throws
	 * NullPointerException.
	 */
	private final Hashtable<MetadataKey, String> metadata = new Hashtable<>();
	private final Hashtable<ImageType, String> images = new Hashtable<>();
	/**
	 * Non-null after construction. The getters return this same vector, so changes made through
	 * them change the section.
	 */
	public Vector<Item> items;

	/**
	 * By default a section uses the default banner style (2) and opens an item rather than playing
	 * it directly (0).
	 */
	public SectionFlags flags = new SectionFlags(2, 0);
	public SectionLayout layout = null;
	public CardLayout cardLayout = null;
	public int cellVariant = 0;
	public int cellType = 0;
	/** Table cells are medium (3 columns, CellStyleFactory), as the section's default cards */
	public int cellSize = 5;
	public int decorationResId = 0;
	public int aspectWidth = 0;
	public int aspectHeight = 0;
	public int initialState = 0;
	/** The name of the view the section is shown with, such as "gallery" */
	public String style = "";
	public Vector<Item> epgItems = null;
	public Vector<Item> relatedItems = null;
	/**
	 * Sections start expanded, so isCollapsed is false until setExpanded(false) is called.
	 */
	private boolean expanded = true;

	public Section(ItemType itemType, int id, String title, Vector<Item> items) {
		this.itemType = itemType;
		this.id = id;
		// A null list becomes an empty vector, so iteration in getItem, toString and the other
		// methods never meets null.
		this.items = items != null ? items : new Vector<Item>();
		// A null title is stored as "" because the Hashtable cannot hold null.
		metadata.put(MetadataKey.TITLE, title != null ? title : "");
	}

	public Section(int id, String title) {
		this(ItemType.MIXED, id, title, new Vector<Item>());
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "@id=" + id + ", type=" + itemType + ", title=" + getTitle() + ", items=" + items.size();
	}

	@Override
	public int getId() {
		return id;
	}

	@Override
	public ItemType getItemType() {
		return itemType;
	}

	@Override
	public Vector<Item> getItems() {
		return items;
	}

	/** The items the section was made to relate to, such as the rest of a playlist */
	public Vector<Item> getRelatedItems() {
		// When relatedItems is unset, each call returns a new empty vector, so adding to the
		// result changes nothing in the section.
		return relatedItems != null ? relatedItems : new Vector<Item>();
	}

	@Override
	public Vector<Item> getRelatedItems(ItemType type) {
		// Filters the section's own items, not relatedItems, and keeps their order. For example,
		// if two of three items have the given type, those two come back in list order.
		Vector<Item> result = new Vector<>();
		for (Item item : items) {
			if (item.getItemType() == type) {
				result.add(item);
			}
		}
		return result;
	}

	/** The item with this id, looked for in nested containers too, or null */
	@Override
	public Item getItem(int itemId) {
		// The search is depth-first: each item is checked before its children, and the first match
		// wins. A matching id inside an earlier container therefore beats one later at the top
		// level.
		for (Item item : items) {
			if (item.getId() == itemId) {
				return item;
			}
			if (item instanceof ItemContainer) {
				Item match = ((ItemContainer) item).getItem(itemId);
				if (match != null) {
					return match;
				}
			}
		}
		return null;
	}

	public Item findItem(int itemId) {
		return getItem(itemId);
	}

	public Vector<Item> getChildItems() {
		return items;
	}

	public Vector<Item> getSectionItems() {
		return items;
	}

	public Vector<Item> getMediaItems() {
		return items;
	}

	public Vector<Item> getVisibleItems() {
		return items;
	}

	public Vector<Item> getQualityItems() {
		return items;
	}

	public int indexOf(Item item) {
		return items.indexOf(item);
	}

	@Override
	public void addItem(Item item) {
		items.add(item);
	}

	public void clear() {
		items.clear();
	}

	@Override
	public String getTitle() {
		return getMetadata(MetadataKey.TITLE);
	}

	@Override
	public void sort() {
	}

	@Override
	public boolean isEmpty() {
		return items.isEmpty();
	}

	@Override
	public void setExpanded(boolean expand) {
		expanded = expand;
	}

	@Override
	public boolean isCollapsed() {
		return !expanded;
	}

	@Override
	public String getMetadata(MetadataKey key) {
		// Absent and empty values both read as "", so isInContainer is the way to tell them apart.
		String value = metadata.get(key);
		return value != null ? value : "";
	}

	public void putMetadata(MetadataKey key, String value) {
		metadata.put(key, value);
	}

	@Override
	public boolean isInContainer(MetadataKey key) {
		return metadata.containsKey(key);
	}

	@Override
	public int findPosition(MetadataKey key, int fallback) {
		// A missing key reads as "" and fails to parse, as do "12a" and numbers beyond int range;
		// all of these give the fallback, while "12" gives 12.
		try {
			return Integer.parseInt(getMetadata(key));
		} catch (NumberFormatException exception) {
			return fallback;
		}
	}

	@Override
	public String getImageUrl(ImageType type) {
		String url = images.get(type);
		return url != null ? url : "";
	}

	public String getImage(ImageType type) {
		return getImageUrl(type);
	}

	public void putImageUrl(ImageType type, String url) {
		images.put(type, url);
	}

	@Override
	public boolean hasImage(ImageType type) {
		return images.containsKey(type);
	}

	/**
	 * A resource id of 0 means the section has no decoration.
	 */
	public boolean hasDecoration() {
		return decorationResId != 0;
	}

	@Override
	public String getLegacyUrl() {
		return "";
	}

	@Override
	public String getUrl() {
		return getMetadata(MetadataKey.URL);
	}

	@Override
	public SourceType getDrmType() {
		return SourceType.NOT_PLAYABLE;
	}

	/** The player of the section's first item */
	public SourceType getSourceType() {
		// An empty section reports NOT_PLAYABLE. Otherwise the result depends only on the first
		// item's getDrmType, whatever the later items are.
		return items.isEmpty() ? SourceType.NOT_PLAYABLE : items.firstElement().getDrmType();
	}

	@Override
	public ParentalRatingSystem getParentalRatingSystem() {
		return null;
	}

	@Override
	public ParentalRating getParentalRating() {
		return null;
	}

	@Override
	public boolean isPlayable() {
		return false;
	}

	@Override
	public boolean isExpandable() {
		return expanded;
	}

	@Override
	public boolean isLocked() {
		return false;
	}

	@Override
	public boolean isProtected() {
		return false;
	}
}
