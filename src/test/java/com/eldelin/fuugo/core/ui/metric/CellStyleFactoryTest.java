/*
 * Checks the card metrics that CellStyleFactory computes for each CardLayout on the default test
 * screen: column counts, pixel sizes, image types, and the extra fields of the grid, scaled and
 * box metrics. It also checks the cache. A metric from getMetric is returned again by create until
 * styleCache is cleared, and a metric passed to addMetric is what getStyle returns for its layout.
 */
package com.eldelin.fuugo.core.ui.metric;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.Context;

import com.eldelin.fuugo.model.content.layout.sections.MetricSpec;
import com.eldelin.fuugo.model.items.Item;
import com.eldelin.fuugo.model.sections.Section.CardLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Card sizes on Robolectric's default screen: 320 px wide, density 1. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CellStyleFactoryTest {
	private Context context;
	private CellStyleFactory factory;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		// init has to come before getInstance, and the instance is shared, so the metric factory
		// is set again before every test.
		CellStyleFactory.init(context);
		factory = CellStyleFactory.getInstance();
		factory.metricFactory = new DefaultMetricFactory();
	}

	@Test
	public void eachLayoutGetsItsSizesColumnsAndImage() {
		// 320 - 2*8 margins - 3*6 spacers - 2*8 paddings - 4*2*2 borders = 254, / 4 = 63; 16:9 -> 36
		Metric small = factory.create(context, CardLayout.SMALL_16_TO_9_L1);
		assertEquals(4, small.columnCount);
		assertEquals(63, small.width);
		assertEquals(36, small.height);
		assertEquals(Item.ImageType.THUMBNAIL, small.imageType);
		assertEquals(Item.ImageType.POSTER, factory.create(context, CardLayout.SMALL_2_TO_3_L2).imageType);
		// A 2:3 layout switches the image type to a poster and makes the card taller than it is
		// wide.
		assertEquals(95, factory.create(context, CardLayout.SMALL_2_TO_3_L2).height);

		GridMetric pager = (GridMetric) factory.createMetric(context, CardLayout.MEDIUM_PAGER_16_TO_9_L1, null);
		assertEquals(2, pager.defaultRows);
		assertEquals(3, pager.pageSize);

		ScaledMetric promo = (ScaledMetric) factory.getMetric(context, CardLayout.ENORMOUS_PROMO_L9);
		assertEquals(284, promo.width);
		assertEquals(68, promo.imageHeight);
		assertEquals(71, promo.offset);

		MetricSpec spec = new MetricSpec();
		spec.aspectWidth = 2;
		spec.aspectHeight = 1;
		spec.firstSourceWidthPercent = 50;
		spec.firstSourceHeightPercent = 10;
		// The spec's 2:1 aspect and the percentages of the first source decide the box's height
		// and its two factors.
		BoxMetric box = (BoxMetric) factory.createMetric(context, CardLayout.ENORMOUS_PROMO_BOX, spec);
		assertEquals(142, box.height);
		assertEquals(142, box.widthFactor);
		assertEquals(15, box.heightFactor);
	}

	@Test
	public void metricsAreCachedUntilCleared() {
		Metric first = factory.getMetric(context, CardLayout.TV);
		// create gives back the instance that getMetric cached, instead of building a new one.
		assertSame(first, factory.create(context, CardLayout.TV));
		assertTrue(factory.hasMetric(CardLayout.TV));
		// Emptying the cache makes the next create build a new metric.
		factory.styleCache.clear();
		assertNotSame(first, factory.create(context, CardLayout.TV));
		// table cells: the metric added for their card layout (the live page's channels), else size 5 the medium column count
		Metric live = new Metric(CardLayout.LIVEPAGE_VIDEO_SELECTOR, 0, 0, 90, 60, Item.ImageType.ICON);
		factory.addMetric(live);
		assertSame(live, factory.getStyle(context, CardLayout.LIVEPAGE_VIDEO_SELECTOR, 5));
		assertEquals(3, factory.getStyle(context, null, 5).columnCount);
		// The integer-keyed variant falls back to the same three columns.
		assertEquals(3, factory.createStyle(context, 0, 5).columnCount);
	}
}
