package com.eldelin.fuugo.coremobile.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.eldelin.fuugo.core.ui.metric.Metric;
import com.eldelin.fuugo.coremobile.R;
import com.eldelin.fuugo.model.sections.Section.CardVariant;
import com.eldelin.fuugo.utils.AspectRatio;

/**
 * Builds the views of one media item card: an image sized by the metric over up to three lines of
 * text, and gives the card's size.
 */
public final class MediaItemViews {
    private MediaItemViews() {
    }

    /**
     * A vertical card: the image (adapter_media_item_imageview) of imageWidth x imageHeight, then
     * the primary, secondary and tertiary text lines. A cell narrower than the image (a flipper's
     * column) gets the image at the cell's width, in the image's proportions. An image-plus-text
     * card (a flipper's, whose metric height is the whole row) keeps its image within the row's
     * height left after its shown text lines, again in the image's proportions.
     */
    public static View createItemView(LayoutInflater inflater, Metric metric) {
        Context context = inflater.getContext();
        LinearLayout card = new LinearLayout(context) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                ViewGroup.LayoutParams image = getChildAt(0).getLayoutParams();
                int width = MeasureSpec.getSize(widthMeasureSpec);
                if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY && image.width > width) {
                    image.height = image.height * width / image.width;
                    image.width = width;
                }
                if (metric.cardVariant == CardVariant.IMAGE_PLUS_TEXT) {
                    int height = metric.height;
                    for (int i = 1; i < getChildCount(); i++) {
                        View text = getChildAt(i);
                        if (text.getVisibility() != GONE) {
                            measureChild(text, widthMeasureSpec, heightMeasureSpec);
                            height -= text.getMeasuredHeight();
                        }
                    }
                    if (image.height > height && height > 0) {
                        image.width = image.width * height / image.height;
                        image.height = height;
                    }
                }
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        };
        card.setOrientation(LinearLayout.VERTICAL);

        ImageView image = new ImageView(context);
        image.setId(R.id.adapter_media_item_imageview);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        card.addView(image, new LinearLayout.LayoutParams(metric.imageWidth, metric.imageHeight));

        card.addView(createText(context, R.id.adapter_media_item_primary_text, metric.width));
        card.addView(createText(context, R.id.adapter_media_item_secondary_text, metric.width));
        card.addView(createText(context, R.id.adapter_media_item_tertiary_text, metric.width));
        return card;
    }

    private static TextView createText(Context context, int id, int width) {
        TextView text = new TextView(context);
        text.setId(id);
        text.setSingleLine(true);
        text.setEllipsize(TextUtils.TruncateAt.END);
        text.setLayoutParams(new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT));
        return text;
    }

    /** The size of one card of the metric: its image over its three text lines. */
    public static AspectRatio getAspectRatio(Context context, Metric metric) {
        View card = createItemView(LayoutInflater.from(context), metric);
        card.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        return new AspectRatio(metric.width, card.getMeasuredHeight());
    }

    /** The proportions of the metric's image (its thumbnail), without the card's text lines. */
    public static AspectRatio computeAspectRatio(Context context, Metric metric) {
        return new AspectRatio(metric.imageWidth, metric.imageHeight);
    }
}
