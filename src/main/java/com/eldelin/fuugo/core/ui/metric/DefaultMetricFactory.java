/*
 * Maps each Section.CardLayout to a Metric. It reads column counts and bitmap aspect-ratio
 * integers from resources and hands them to the sizing helpers inherited from MetricFactory. Most
 * layouts go through newMetric or newMetricWithFlag, which size one card from a column count and a
 * width:height ratio. Pager layouts go through newPagedMetric with a row count, and box layouts
 * through newSpecMetric with the caller's MetricSpec. Three promo layouts use newScaledMetric with
 * a fraction of the full single-column width. The factory keeps no state, so every call re-reads
 * resources and the display width.
 */
package com.eldelin.fuugo.core.ui.metric;

import android.content.Context;
import android.content.res.Resources;
import com.eldelin.fuugo.core.R;
import com.eldelin.fuugo.model.items.Item;
import com.eldelin.fuugo.model.content.layout.sections.MetricSpec;
import com.eldelin.fuugo.model.sections.Section;

/**
 * Default layout definitions
 *
 */
public final class DefaultMetricFactory extends MetricFactory {

    /**
     * Returns the sizing for one card layout. Every resource lookup below runs before the layout
     * is checked, so a missing integer resource makes every layout fail, not only the ones that
     * use it. The MetricSpec argument is read only by the two BOX branches; other branches ignore
     * it, so it may be null for them. Layouts are compared with ==, so a null layout matches no
     * branch and ends in the IllegalArgumentException at the end.
     */
    @Override
    public  final Metric createMetric(Context context, Section.CardLayout cardLayout, MetricSpec m) {
        Resources res = context.getResources();
        // Usable width when the whole content area is a single column. Only the scaled promo
        // branches (ENORMOUS_PROMO_L8, ENORMOUS_PROMO_L9 and ENORMOUS_PROMO_PRODUCT) use it, as
        // the base their image widths and offsets are taken from.
        int columnWidth = columnWidth(context, 1);

        // Columns per size class; each branch picks the count matching its layout's size prefix,
        // with TV reusing the small count. Card width is the usable width divided by this count,
        // so a larger value gives narrower cards.
        int nroOfColumnsMolecular = res.getInteger(R.integer.nro_of_columns_molecular);
        int nroOfColumnsLilliputian = res.getInteger(R.integer.nro_of_columns_lilliputian);
        int nroOfColumnsTiny = res.getInteger(R.integer.nro_of_columns_tiny);
        int nroOfColumnsVerySmall = res.getInteger(R.integer.nro_of_columns_very_small);
        int nroOfColumnsSmall = res.getInteger(R.integer.nro_of_columns_small);
        int nroOfColumnsMedium = res.getInteger(R.integer.nro_of_columns_medium);
        int nroOfColumnsLarge = res.getInteger(R.integer.nro_of_columns_large);
        int nroOfColumnsEnormous = res.getInteger(R.integer.nro_of_columns_enormous);


        // These pairs only ever enter heightForAspect as a ratio, so only their quotient matters:
        // a pair of 4 and 2 gives the same height as 2 and 1. Square layouts pass 1 and 1 instead,
        // which makes the height equal to the width.
        int bmpWidthV1 = res.getInteger(R.integer.bitmap_aspect_ratio_width_v1);
        int bmpHeightV1 = res.getInteger(R.integer.bitmap_aspect_ratio_height_v1);
        int bmpWidthV2 = res.getInteger(R.integer.bitmap_aspect_ratio_width_v2);
        int bmpHeightV2 = res.getInteger(R.integer.bitmap_aspect_ratio_height_v2);
        int bmpWidthV3 = res.getInteger(R.integer.bitmap_aspect_ratio_width_v3);
        int bmpHeightV3 = res.getInteger(R.integer.bitmap_aspect_ratio_height_v3);
        int bmpWidthV4 = res.getInteger(R.integer.bitmap_aspect_ratio_width_v4);
        int bmpHeightV4 = res.getInteger(R.integer.bitmap_aspect_ratio_height_v4);
        int bmpWidthV5 = res.getInteger(R.integer.bitmap_aspect_ratio_width_v5);
        int bmpHeightV5 = res.getInteger(R.integer.bitmap_aspect_ratio_height_v5);

        // All three pager layouts share the one row count read here, including the small pager,
        // whose column count comes from its own resource.
        int nroOfColumnsPagerSmall = res.getInteger(R.integer.pager_nro_of_columns_small);
        int nroOfColumnsPagerMedium = res.getInteger(R.integer.pager_nro_of_columns_medium);
        int nroOfRowsPagerMedium = res.getInteger(R.integer.pager_nro_of_rows);

        // Set by exactly one branch of the chain below; the final else throws rather than leaving
        // it unassigned.
        Metric metric;
        if (cardLayout == Section.CardLayout.MOLECULAR_16_TO_9_L3) {
           metric =  newMetric(context, cardLayout, Section.CardVariant.L3, nroOfColumnsMolecular, bmpWidthV1, bmpHeightV1, Item.ImageType.THUMBNAIL);
        } else if (cardLayout == Section.CardLayout.MOLECULAR_SQUARE_L3) {
           // The WithFlag helper differs from newMetric only by the boolean handed to the Metric
           // constructor as hasMask. It is true for this layout and the TINY 16:9 L2 and L3
           // layouts, and false for every L5 layout that uses the helper.
           metric =  newMetricWithFlag(context, cardLayout, Section.CardVariant.L3, nroOfColumnsMolecular, 1, 1, Item.ImageType.ICON, true);
        } else if (cardLayout == Section.CardLayout.LILLIPUTIAN_2_TO_3_L5) {
            metric = newMetricWithFlag(context, cardLayout, Section.CardVariant.L5, nroOfColumnsLilliputian, bmpWidthV4, bmpHeightV4, Item.ImageType.POSTER, false);
        } else if (cardLayout == Section.CardLayout.LILLIPUTIAN_4_TO_3_L3) {
            metric = newMetric(context, cardLayout, Section.CardVariant.L3, nroOfColumnsLilliputian, bmpWidthV2, bmpHeightV2, Item.ImageType.THUMBNAIL);
        } else if (cardLayout == Section.CardLayout.LILLIPUTIAN_SQUARE_L11) {
            metric = newMetric(context, cardLayout, Section.CardVariant.L11, nroOfColumnsLilliputian, 1, 1, Item.ImageType.THUMBNAIL);
        } else if (cardLayout == Section.CardLayout.TINY_4_TO_3_L3) {
            metric = newMetric(context, cardLayout, Section.CardVariant.L3, nroOfColumnsTiny, bmpWidthV2, bmpHeightV2, Item.ImageType.THUMBNAIL);
        } else if (cardLayout == Section.CardLayout.TINY_4_TO_3_L5) {
            metric = newMetricWithFlag(context, cardLayout, Section.CardVariant.L5, nroOfColumnsTiny, bmpWidthV2, bmpHeightV2, Item.ImageType.THUMBNAIL, false);
        } else if (cardLayout == Section.CardLayout.TINY_16_TO_9_L2) {
            metric = newMetricWithFlag(context, cardLayout, Section.CardVariant.L2, nroOfColumnsTiny, bmpWidthV1, bmpHeightV1, Item.ImageType.THUMBNAIL, true);
        } else if (cardLayout == Section.CardLayout.TINY_16_TO_9_L3) {
            metric = newMetricWithFlag(context, cardLayout, Section.CardVariant.L3, nroOfColumnsTiny, bmpWidthV1, bmpHeightV1, Item.ImageType.THUMBNAIL, true);
        } else if (cardLayout == Section.CardLayout.VERY_SMALL_4_TO_3_L1) {
            metric = newMetric(context, cardLayout, Section.CardVariant.L1, nroOfColumnsVerySmall, bmpWidthV2, bmpHeightV2, Item.ImageType.THUMBNAIL);
        } else if (cardLayout == Section.CardLayout.VERY_SMALL_SQUARE_L5) {
            metric = newMetricWithFlag(context, cardLayout, Section.CardVariant.L5, nroOfColumnsVerySmall, 1, 1, Item.ImageType.THUMBNAIL, false);
        } else if (cardLayout == Section.CardLayout.VERY_SMALL_SQUARE_L1) {
            metric = newMetric(context, cardLayout, Section.CardVariant.L1, nroOfColumnsVerySmall, 1, 1, Item.ImageType.THUMBNAIL);
        } else if (cardLayout == Section.CardLayout.SMALL_4_TO_3_L1) {
            metric = newMetric(context, cardLayout, Section.CardVariant.L1, nroOfColumnsSmall, bmpWidthV2, bmpHeightV2, Item.ImageType.THUMBNAIL);
        } else if (cardLayout == Section.CardLayout.SMALL_3_TO_1_L1) {
            metric = newMetric(context, cardLayout, Section.CardVariant.L1, nroOfColumnsSmall, bmpWidthV3, bmpHeightV3, Item.ImageType.CATEGORY);
        } else  if (cardLayout == Section.CardLayout.SMALL_3_TO_1_L4) {
            metric = newMetric(context, cardLayout, Section.CardVariant.L4, nroOfColumnsSmall, bmpWidthV3, bmpHeightV3, Item.ImageType.CATEGORY);
        } else  if (cardLayout == Section.CardLayout.SMALL_3_TO_1_L5) {
            metric = newMetricWithFlag(context, cardLayout, Section.CardVariant.L5, nroOfColumnsSmall, bmpWidthV3, bmpHeightV3, Item.ImageType.CATEGORY, false);
        } else  if (cardLayout == Section.CardLayout.SMALL_2_TO_3_L1) {
            metric = newMetric(context, cardLayout, Section.CardVariant.L1, nroOfColumnsSmall, bmpWidthV4, bmpHeightV4, Item.ImageType.POSTER);
        } else  if (cardLayout == Section.CardLayout.SMALL_2_TO_3_L2) {
            metric = newMetric(context, cardLayout, Section.CardVariant.L2, nroOfColumnsSmall, bmpWidthV4, bmpHeightV4, Item.ImageType.POSTER);
        } else  if (cardLayout == Section.CardLayout.SMALL_2_TO_3_L7) {
            metric = newMetric(context, cardLayout, Section.CardVariant.L7, nroOfColumnsSmall, bmpWidthV4, bmpHeightV4, Item.ImageType.POSTER);
        } else  if (cardLayout == Section.CardLayout.SMALL_16_TO_9_L1) {
            metric = newMetric(context, cardLayout, Section.CardVariant.L1, nroOfColumnsSmall, bmpWidthV1, bmpHeightV1, Item.ImageType.THUMBNAIL);
        } else  if (cardLayout == Section.CardLayout.SMALL_16_TO_9_L3) {
            metric = newMetric(context, cardLayout, Section.CardVariant.L3, nroOfColumnsSmall, bmpWidthV1, bmpHeightV1, Item.ImageType.THUMBNAIL);
        } else  if (cardLayout == Section.CardLayout.SMALL_16_TO_9_L6) {
            metric = newMetric(context, cardLayout, Section.CardVariant.L6, nroOfColumnsSmall, bmpWidthV1, bmpHeightV1, Item.ImageType.THUMBNAIL);
        } else  if (cardLayout == Section.CardLayout.SMALL_16_TO_9_L12) {
            metric = newMetric(context, cardLayout, Section.CardVariant.L12, nroOfColumnsSmall, bmpWidthV1, bmpHeightV1, Item.ImageType.THUMBNAIL);
        } else  if (cardLayout == Section.CardLayout.SMALL_SQUARE_L1) {
            metric = newMetric(context, cardLayout, Section.CardVariant.L1, nroOfColumnsSmall, 1, 1, Item.ImageType.THUMBNAIL);
        } else  if (cardLayout == Section.CardLayout.MEDIUM_16_TO_9_L6) {
            metric = newMetric(context, cardLayout, Section.CardVariant.L6, nroOfColumnsMedium, bmpWidthV1, bmpHeightV1, Item.ImageType.THUMBNAIL);
        } else  if (cardLayout == Section.CardLayout.MEDIUM_16_TO_9_L5) {
            metric = newMetric(context, cardLayout, Section.CardVariant.L5, nroOfColumnsMedium, bmpWidthV1, bmpHeightV1, Item.ImageType.THUMBNAIL);
        } else  if (cardLayout == Section.CardLayout.MEDIUM_16_TO_9_L1) {
            metric = newMetric(context, cardLayout, Section.CardVariant.L1, nroOfColumnsMedium, bmpWidthV1, bmpHeightV1, Item.ImageType.THUMBNAIL);
        } else  if (cardLayout == Section.CardLayout.MEDIUM_4_TO_3_L1) {
            metric = newMetric(context, cardLayout, Section.CardVariant.L1, nroOfColumnsMedium, bmpWidthV2, bmpHeightV2, Item.ImageType.THUMBNAIL);
        } else  if (cardLayout == Section.CardLayout.MEDIUM_4_TO_3_L6) {
            metric = newMetric(context, cardLayout, Section.CardVariant.L6, nroOfColumnsMedium, bmpWidthV2, bmpHeightV2, Item.ImageType.THUMBNAIL);
        } else  if (cardLayout == Section.CardLayout.LARGE_GOOGLE_PLAY_APP_PROMO_L5) {
            // Uses the literal ratio 705:344 instead of a ratio resource. The advertisement branch
            // below repeats the same literals separately, so editing one leaves the other
            // unchanged.
            metric = newMetricWithFlag(context, cardLayout, Section.CardVariant.L5, nroOfColumnsLarge,  705, 344, Item.ImageType.PREVIEW, false);
        } else  if (cardLayout == Section.CardLayout.LARGE_ADVERTISEMENT_L10) {
            metric = newMetric(context, cardLayout, Section.CardVariant.L10, nroOfColumnsLarge,  705, 344, Item.ImageType.THUMBNAIL);
        } else  if (cardLayout == Section.CardLayout.LARGE_16_TO_9_L1) {
            metric = newMetric(context, cardLayout, Section.CardVariant.L1, nroOfColumnsLarge, bmpWidthV1, bmpHeightV1, Item.ImageType.THUMBNAIL);
        } else  if (cardLayout == Section.CardLayout.LARGE_16_TO_9_L6) {
            metric = newMetric(context, cardLayout, Section.CardVariant.L6, nroOfColumnsLarge, bmpWidthV1, bmpHeightV1, Item.ImageType.PREVIEW_WIDE);
        } else  if (cardLayout == Section.CardLayout.LARGE_16_TO_9_L7) {
            metric = newMetric(context, cardLayout, Section.CardVariant.L7, nroOfColumnsLarge, bmpWidthV1, bmpHeightV1, Item.ImageType.PREVIEW_LARGE);
        } else  if (cardLayout == Section.CardLayout.LARGE_16_TO_9_MASKED) {
            metric = newMetric(context, cardLayout, Section.CardVariant.MASKED, nroOfColumnsLarge, bmpWidthV1, bmpHeightV1, Item.ImageType.PREVIEW);
        } else  if (cardLayout == Section.CardLayout.LARGE_4_TO_3_L7) {
            metric = newMetric(context, cardLayout, Section.CardVariant.L7, nroOfColumnsLarge, bmpWidthV2, bmpHeightV2, Item.ImageType.PREVIEW);
        } else  if (cardLayout == Section.CardLayout.ENORMOUS_PROMO_L8) {
            // The image width is a fraction of the single-column width, taken from a string
            // resource parsed as a double; a malformed string throws NumberFormatException here.
            // Example: with a 1000 px column and a fraction of 0.5, imageWidth is 500.
            String widthPercentSrt = context.getResources().getString(R.string.promo_width_percent);
            double widthPercent = Double.parseDouble(widthPercentSrt);
            int imageWidth = (int) (columnWidth * widthPercent);
            // Height of the image at its scaled width, passed on as the grid column height.
            // newScaledMetric scales the same column width by the same fraction and ratio, so it
            // arrives at this same value for the card image.
            int imageHeight = heightForAspect(bmpWidthV5, bmpHeightV5, imageWidth);
            // The offset fraction is 1 - widthPercent, so image width plus offset spans the
            // column. In the 1000 px, 0.5 example the offset is 500 px. A fraction above 1 would
            // make the offset negative.
            metric = newScaledMetric(cardLayout, Section.CardVariant.L8, nroOfColumnsEnormous, bmpWidthV5, bmpHeightV5, Item.ImageType.PREVIEW_LARGE, 1 - widthPercent, widthPercent, columnWidth, imageHeight);
        } else  if (cardLayout == Section.CardLayout.ENORMOUS_PROMO_L5) {
            metric = newMetricWithFlag(context, cardLayout, Section.CardVariant.L5, nroOfColumnsEnormous, bmpWidthV1, bmpHeightV1, Item.ImageType.THUMBNAIL, false);
        } else  if (cardLayout == Section.CardLayout.ENORMOUS_PROMO_L9) {
            // The image spans the whole column (fraction 1), so the grid height equals the image
            // height at full width. The 0.25 offset fraction gives a quarter of the column, 250 px
            // for a 1000 px column. The ratio is the literal pair 1017:242 rather than a resource.
            int imageHeight = heightForAspect(1017, 242, columnWidth);
            metric = newScaledMetric(cardLayout, Section.CardVariant.L9, nroOfColumnsEnormous, 1017, 242, Item.ImageType.PREVIEW, 0.25, 1, columnWidth, imageHeight);
        } else  if (cardLayout == Section.CardLayout.ENORMOUS_PROMO_BOX) {
            // Box layouts take their ratio and offsets from the MetricSpec, which must be non-null
            // here because newSpecMetric dereferences it. The promo box uses one row, while the
            // pager box further down passes the enormous column count as its row count.
            metric = newSpecMetric(context, cardLayout, Section.CardVariant.BOX, nroOfColumnsEnormous, 1, Item.ImageType.PREVIEW_LARGE, m);
        } else  if (cardLayout == Section.CardLayout.SMALL_PAGER_SQUARE_L1) {
            metric = newPagedMetric(context, cardLayout, Section.CardVariant.L1, nroOfColumnsPagerSmall, nroOfRowsPagerMedium, 1, 1, Item.ImageType.THUMBNAIL);
        } else  if (cardLayout == Section.CardLayout.MEDIUM_PAGER_16_TO_9_L1) {
            // Pager cards are sized exactly like newMetric cards but wrapped in a GridMetric that
            // also carries the shared row count.
            metric = newPagedMetric(context, cardLayout, Section.CardVariant.L1, nroOfColumnsPagerMedium, nroOfRowsPagerMedium, bmpWidthV1, bmpHeightV1, Item.ImageType.THUMBNAIL);
        } else  if (cardLayout == Section.CardLayout.MEDIUM_PAGER_16_TO_9_L7) {
            metric = newPagedMetric(context, cardLayout, Section.CardVariant.L7, nroOfColumnsPagerMedium, nroOfRowsPagerMedium, bmpWidthV1, bmpHeightV1, Item.ImageType.THUMBNAIL);
        } else  if (cardLayout == Section.CardLayout.MEDIUM_PAGER_2_TO_3_L7) {
            metric = newPagedMetric(context, cardLayout, Section.CardVariant.L7, nroOfColumnsPagerMedium, nroOfRowsPagerMedium, bmpWidthV4, bmpHeightV4, Item.ImageType.POSTER_LARGE);
        } else  if (cardLayout == Section.CardLayout.ENORMOUS_PAGER_BOX) {
            metric = newSpecMetric(context, cardLayout, Section.CardVariant.BOX, nroOfColumnsEnormous, nroOfColumnsEnormous, Item.ImageType.PREVIEW_LARGE, m);
        } else  if (cardLayout == Section.CardLayout.TV) {
            // TV reuses the small column count, the V3 ratio and the CATEGORY image type of
            // SMALL_3_TO_1_L1; only the variant differs.
            metric = newMetric(context, cardLayout, Section.CardVariant.TV, nroOfColumnsSmall, bmpWidthV3, bmpHeightV3, Item.ImageType.CATEGORY);
        } else  if (cardLayout == Section.CardLayout.LARGE_PROMO_PRODUCT_L15) {
            metric = newMetric(context, cardLayout, Section.CardVariant.L15, nroOfColumnsLarge, bmpWidthV1, bmpHeightV1, Item.ImageType.PREVIEW);
        } else  if (cardLayout == Section.CardLayout.ENORMOUS_PROMO_PRODUCT) {
            // Same scheme as ENORMOUS_PROMO_L8, but with its own width-fraction resource and the
            // V1 ratio, so the two promo kinds can split the column differently.
            String widthPercentSrt = context.getResources().getString(R.string.product_width_percent);
            double widthPercent = Double.parseDouble(widthPercentSrt);
            int imageWidth = (int) (columnWidth * widthPercent);
            int imageHeight = heightForAspect(bmpWidthV1, bmpHeightV1, imageWidth);
            metric = newScaledMetric(cardLayout, Section.CardVariant.PROMO_PRODUCT, nroOfColumnsEnormous, bmpWidthV1, bmpHeightV1, Item.ImageType.PREVIEW_LARGE, 1 - widthPercent, widthPercent, columnWidth, imageHeight);
        } else {
               // Any layout without a branch, including null, lands here. A new CardLayout value
               // needs its own branch, or this method throws for it.
               throw new IllegalArgumentException("Unknown param: " + cardLayout);
        }
        // The returned object is freshly built on every call; nothing is cached between calls.
        return metric;
    }

    /**
     * Fixed identifier, the same for every instance.
     */
    @Override
    public final String toString() {
        return "MetricFactory@default";
    }

}
