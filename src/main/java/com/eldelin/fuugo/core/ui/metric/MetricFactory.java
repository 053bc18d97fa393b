/*
 * Base for card sizing. Subclasses implement createMetric, and the static helpers turn a column
 * count and an aspect ratio into pixel sizes for Metric, ScaledMetric, GridMetric and BoxMetric.
 * Widths come either from columnWidth, which divides the display width left after margins,
 * padding, spacers and focus borders, or, in newScaledMetric, from a column width passed in.
 * Heights come from heightForAspect, which rounds up.
 */
package com.eldelin.fuugo.core.ui.metric;

import android.content.Context;
import android.content.res.Resources;
import android.view.Display;
import android.view.WindowManager;
import com.eldelin.fuugo.core.R;
import com.eldelin.fuugo.model.items.Item;
import com.eldelin.fuugo.model.content.layout.sections.MetricSpec;
import com.eldelin.fuugo.model.sections.Section;

/**
 * Factory to provide sizes to layout
 *
 */
public abstract class MetricFactory {

    public abstract Metric createMetric(Context context, Section.CardLayout cardLayout,  MetricSpec m);

    /**
     * Card width is one column's share, and the height follows from the ratio. Example: ratio 2:1
     * at 301 px wide gives a height of 151 px.
     */
    static Metric newMetric(Context context, Section.CardLayout cardLayout, int cardVariant,  int numberOfColumns, int widthRatio, int heightRatio, Item.ImageType imageType) {
        int cardWidth = columnWidth(context, numberOfColumns);
        int cardHeight = heightForAspect(widthRatio, heightRatio, cardWidth);
        return new Metric(cardLayout, cardVariant, numberOfColumns, cardWidth, cardHeight, imageType);
    }

    static Metric newMetricWithFlag(Context context, Section.CardLayout cardLayout, int cardVariant,  int numberOfColumns, int widthRatio, int heightRatio, Item.ImageType imageType, boolean  hasMask) {
        int cardWidth = columnWidth(context, numberOfColumns);
        int cardHeight = heightForAspect(widthRatio, heightRatio, cardWidth);
        return new Metric(cardLayout, cardVariant, numberOfColumns, cardWidth, cardHeight, imageType, hasMask);
    }

    /**
     * Needs no Context because every width is a fraction of the given grid column width. Widths
     * and the offset are truncated to int, while the height rounds up.
     */
    static Metric newScaledMetric(Section.CardLayout cardLayout, int cardVariant,  int numberOfColumns, int imageWidth, int imageHeight, Item.ImageType imageType, double offsetPercent, double percent, int gridColumnWidth, int gridColumnHeight) {
        int cardImageWidth = (int) (gridColumnWidth * percent);
        int cardImageHeight = heightForAspect(imageWidth, imageHeight, cardImageWidth);
        int cardOffset =  (int) (gridColumnWidth *  offsetPercent);
        return new ScaledMetric(cardLayout, cardVariant, numberOfColumns, cardImageWidth, cardImageHeight, imageType, cardOffset, gridColumnWidth, gridColumnHeight);
    }

    static Metric newPagedMetric(Context context, Section.CardLayout cardLayout, int cardVariant,  int numberOfColumns, int numberOfRows, int widthRatio, int heightRatio, Item.ImageType imageType) {
        int cardWidth = columnWidth(context, numberOfColumns);
        int cardHeight = heightForAspect(widthRatio, heightRatio, cardWidth);
        return new GridMetric(cardLayout, cardVariant, numberOfColumns, numberOfRows, cardWidth, cardHeight, imageType);
    }

    /**
     * Spec percentages are on a 0 to 100 scale and each result rounds up. Horizontal values scale
     * the column width and vertical ones the column height; for example, 12.5 on a 1000 px column
     * gives 125.
     */
    static Metric newSpecMetric(Context context, Section.CardLayout cardLayout, int cardVariant,  int numberOfColumns, int numberOfRows, Item.ImageType imageType, MetricSpec m) {
        int gridColWidth = columnWidth(context, numberOfColumns);
        int gridColHeight = heightForAspect(m.aspectWidth, m.aspectHeight, gridColWidth);

        int primaryOffsetLeft = (int) Math.ceil((double) gridColWidth * m.primaryOffsetLeftPercent / 100.0);
        int primaryOffsetTop = (int) Math.ceil((double) gridColHeight * m.primaryOffsetTopPercent / 100.0);
        int primaryOffsetRight = (int) Math.ceil((double) gridColWidth * m.primaryOffsetRightPercent / 100.0);
        int primaryOffsetBottom = (int) Math.ceil((double) gridColHeight * m.primaryOffsetBottomPercent / 100.0);

        int firstSourceOffsetLeft = (int) Math.ceil((double) gridColWidth * m.firstSourceOffsetLeftPercent / 100.0);
        int firstSourceOffsetTop = (int) Math.ceil((double) gridColHeight * m.firstSourceOffsetTopPercent / 100.0);
        int firstSourceWidth = (int) Math.ceil((double) gridColWidth * m.firstSourceWidthPercent / 100.0);
        int firstSourceHeight = (int) Math.ceil((double) gridColHeight * m.firstSourceHeightPercent / 100.0);

        return new BoxMetric(cardLayout, cardVariant, numberOfColumns, numberOfRows, primaryOffsetLeft, primaryOffsetTop, primaryOffsetRight, primaryOffsetBottom, imageType, firstSourceOffsetLeft, firstSourceOffsetTop, firstSourceWidth, firstSourceHeight , gridColWidth, gridColHeight, m.firstBoxOption, m.secondBoxOption, m.thirdBoxOption);
    }

    /**
     * Example: a 1080 px display with 16 px margins, an 8 px spacer, 12 px padding, a 2 px border
     * and 3 columns gives 1080 - 32 - 16 - 24 - 12 = 996, then 996 / 3 = 332. Integer division
     * drops the remainder, and 0 columns throws ArithmeticException.
     */
    static int columnWidth(Context context, int numberOfColumns) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        Resources res = context.getResources();

        int s = display.getWidth() - res.getDimensionPixelSize(R.dimen.page_margin_horizontal) * 2;
        s -= (numberOfColumns - 1) * res.getDimensionPixelSize(R.dimen.spacer_media_item_horizontal);
        s -= res.getDimensionPixelSize(R.dimen.padding_section_horizontal) * 2;
        s -= (res.getDimensionPixelSize(R.dimen.media_item_focus_border_width) * 2) * numberOfColumns;
        return s / numberOfColumns;
    }

    /**
     * Rounds up, so 150.5 becomes 151. An h of 0 makes the aspect infinite and the result 0. A w
     * of 0 makes the aspect 0, and the cast then yields Integer.MAX_VALUE for a positive width.
     */
    static int heightForAspect(int w, int h , int width){
        double aspect = (double) w / (double) h;
        return (int) Math.ceil(width / aspect);
    }

    /**
     * Inverse of heightForAspect, also rounding up; for example, ratio 2:1 at 75 px high gives 150
     * px.
     */
    public static int widthForAspect(int w, int h, int height){
        double aspect = (double) w / (double) h;
        return (int) Math.ceil(height * aspect);
    }
}
