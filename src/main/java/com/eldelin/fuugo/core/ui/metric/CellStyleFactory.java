package com.eldelin.fuugo.core.ui.metric;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import com.eldelin.fuugo.core.R;
import com.eldelin.fuugo.core.ui.style.CellStyle;
import com.eldelin.fuugo.model.content.layout.sections.MetricSpec;
import com.eldelin.fuugo.model.items.Item;
import com.eldelin.fuugo.model.sections.Section;
import com.eldelin.fuugo.utils.AspectRatio;

import java.util.Hashtable;

/**
 * The app's card sizes: the screen measured at init (width and height as it lies in landscape, the
 * orientation of the live page and the shop), the spacings of the grids, and the metric of each card
 * layout from the installed MetricFactory, kept in styleCache until it is cleared.
 * Cell sizes 0-7 run from molecular to enormous columns.
 */
public final class CellStyleFactory {
	private static CellStyleFactory instance;
	private static final int[] COLUMNS = {R.integer.nro_of_columns_molecular, R.integer.nro_of_columns_lilliputian, R.integer.nro_of_columns_tiny,
			R.integer.nro_of_columns_very_small, R.integer.nro_of_columns_small, R.integer.nro_of_columns_medium, R.integer.nro_of_columns_large, R.integer.nro_of_columns_enormous};

	public MetricFactory metricFactory;
	public final Hashtable<Section.CardLayout, Metric> styleCache = new Hashtable<>();
	public final Configuration config;
	public final int width, height, screenWidth;
	public final int spacing, itemSpacing, cellMargin, cellSpacing;

	private CellStyleFactory(Context context) {
		Resources res = context.getResources();
		DisplayMetrics display = res.getDisplayMetrics();
		config = res.getConfiguration();
		width = screenWidth = Math.max(display.widthPixels, display.heightPixels);
		height = Math.min(display.widthPixels, display.heightPixels);
		spacing = itemSpacing = cellSpacing = res.getDimensionPixelSize(R.dimen.spacer_media_item_horizontal);
		cellMargin = res.getDimensionPixelSize(R.dimen.media_item_focus_border_width);
	}

	public static void init(Context context) {
		instance = new CellStyleFactory(context);
	}

	public static CellStyleFactory getInstance() {
		return instance;
	}

	public static CellStyleFactory getDefault() {
		return instance;
	}

	public static AspectRatio getScreenSize(Context context) {
		DisplayMetrics display = context.getResources().getDisplayMetrics();
		return new AspectRatio(display.widthPixels, display.heightPixels);
	}

	/** Four fifths of the screen each way */
	public static AspectRatio getDialogSize(Context context) {
		AspectRatio screen = getScreenSize(context);
		return new AspectRatio(screen.width * 4 / 5, screen.height * 4 / 5);
	}

	public static boolean isTablet(Context context) {
		return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
	}

	public int height() {
		return height;
	}

	/** The layout's metric; one without a MetricSpec is cached */
	public Metric createMetric(Context context, Section.CardLayout cardLayout, MetricSpec spec) {
		Metric metric = spec == null ? styleCache.get(cardLayout) : null;
		if (metric == null) {
			metric = metricFactory.createMetric(context, cardLayout, spec);
			if (spec == null) {
				styleCache.put(cardLayout, metric);
			}
		}
		return metric;
	}

	public Metric create(Context context, Section.CardLayout cardLayout, MetricSpec spec) {
		return createMetric(context, cardLayout, spec);
	}

	public Metric create(Context context, Section.CardLayout cardLayout) {
		return createMetric(context, cardLayout, null);
	}

	public Metric getMetric(Context context, Section.CardLayout cardLayout) {
		return createMetric(context, cardLayout, null);
	}

	public Metric getMetric(Context context, Section.CardLayout cardLayout, int cellVariant) {
		return createMetric(context, cardLayout, null);
	}

	public boolean hasMetric(Section.CardLayout cardLayout) {
		return styleCache.containsKey(cardLayout);
	}

	public void addMetric(Metric metric) {
		styleCache.put(metric.cardLayout, metric);
	}

	/** A table cell: the metric added for the section's card layout (the live page's flipper adds one), else by size (column count) */
	public Metric getStyle(Context context, Section.CardLayout cardLayout, int cellSize) {
		if (cardLayout != null && hasMetric(cardLayout)) {
			return styleCache.get(cardLayout);
		}
		Resources res = context.getResources();
		return MetricFactory.newMetric(context, null, 0, res.getInteger(COLUMNS[cellSize]), res.getInteger(R.integer.bitmap_aspect_ratio_width_v1), res.getInteger(R.integer.bitmap_aspect_ratio_height_v1), Item.ImageType.THUMBNAIL);
	}

	public CellStyle createStyle(Context context, int cellStyle, int cellSize) {
		return new CellStyle(context.getResources().getInteger(COLUMNS[cellSize]));
	}
}
