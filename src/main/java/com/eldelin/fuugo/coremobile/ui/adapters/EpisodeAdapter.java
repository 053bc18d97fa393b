/*
 * Binds Item cards either to views inflated through MediaItemViews when a Metric is set, or to a
 * single TextView carrying the primary-text id. getView looks up each text and image view by id
 * and skips any the layout lacks, so one bind path serves both layouts. Some setters redraw at
 * once; setSelector, setBackgroundRes and setObserver take effect only at the next redraw. Images
 * load through Picasso, and on success each non-container item is reported to the observer at most
 * once, tracked by item id.
 */
package com.eldelin.fuugo.coremobile.ui.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.eldelin.fuugo.callback.ItemObserver;
import com.eldelin.fuugo.core.ui.metric.Metric;
import com.eldelin.fuugo.coremobile.R;
import com.eldelin.fuugo.coremobile.ui.MediaItemViews;
import com.eldelin.fuugo.model.items.Item;
import com.eldelin.fuugo.model.items.ItemContainer;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.HashSet;
import java.util.Set;

/**
 * Media item cards (image and up to three text lines) for galleries, lists and grids. The active
 * item is shown activated and, with an activation color, in that color. While paused no images
 * are requested; the observer hears once per item (not per container) when its image has arrived.
 */
public class EpisodeAdapter extends VectorAdapter<Item> {
    public boolean underlined = false;
    public int activationColor = 0;
    public boolean compact = false;
    protected final Context context;
    protected final LayoutInflater inflater;
    protected Metric metric = null;
    private Item activeItem = null;
    private boolean selectable = true;
    private int selector = 0;
    private int backgroundRes = 0;
    private boolean paused = false;
    private ItemObserver observer = null;
    /**
     * Ids of items whose image has arrived; add returns false for an id already present, which
     * blocks a second report. Nothing in this class clears it.
     */
    private final Set<Integer> loadedImages = new HashSet<Integer>();

    public EpisodeAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    public Item getItemAt(int position) {
        return items.get(position);
    }

    public void setMetric(Metric metric) {
        this.metric = metric;
        notifyDataSetChanged();
    }

    /** Selectable items get the selector as background, the others the background resource. */
    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
        notifyDataSetChanged();
    }

    public void setSelector(int drawableRes) {
        this.selector = drawableRes;
    }

    public void setBackgroundRes(int drawableRes) {
        this.backgroundRes = drawableRes;
    }

    public void setObserver(ItemObserver observer) {
        this.observer = observer;
    }

    public void setActiveItem(Item item) {
        this.activeItem = item;
        notifyDataSetChanged();
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    /** Stops image requests, for instance while the grid is resized. */
    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        // Rows are identified by the item's own id instead of the position that VectorAdapter
        // uses.
        return items.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // A recycled view is reused with whatever layout it was built with; only newly made views
        // follow the current metric.
        if (view == null) {
            view = metric != null ? MediaItemViews.createItemView(inflater, metric) : createTextView();
        }
        Item item = items.get(position);
        // Matched by id, so a different instance with the same id also counts as active.
        boolean active = activeItem != null && activeItem.getId() == item.getId();
        // The selector is used only while selectable and set. For example, selectable with
        // selector 0 falls back to backgroundRes.
        int background = selectable && selector != 0 ? selector : backgroundRes;
        view.setBackgroundResource(background);
        view.setActivated(active);

        TextView title = (TextView) view.findViewById(R.id.adapter_media_item_primary_text);
        if (title != null) {
            setText(title, item.getMetadata(Item.MetadataKey.TITLE));
            if (underlined) {
                // The underline flag is only ORed in here, so a reused title keeps it.
                title.setPaintFlags(title.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            }
            // Active titles take activationColor when one is set; all other titles are reset to
            // white, which also undoes the color on a reused view.
            title.setTextColor(active && activationColor != 0 ? activationColor : Color.WHITE);
        }
        TextView subtitle = (TextView) view.findViewById(R.id.adapter_media_item_secondary_text);
        if (subtitle != null) {
            // In compact mode the line gets null, which setText turns into GONE.
            setText(subtitle, compact ? null : getSubtitle(item));
        }
        TextView description = (TextView) view.findViewById(R.id.adapter_media_item_tertiary_text);
        if (description != null) {
            setText(description, compact ? null : item.getMetadata(Item.MetadataKey.DESCRIPTION));
        }
        ImageView image = (ImageView) view.findViewById(R.id.adapter_media_item_imageview);
        if (image != null) {
            loadImage(image, item);
        }
        return view;
    }

    /** The second line of a card: the season and episode numbers, when the item has them. */
    protected String getSubtitle(Item item) {
        String season = item.getMetadata(Item.MetadataKey.SEASON_NUMBER);
        String episode = item.getMetadata(Item.MetadataKey.EPISODE_NUMBER);
        // With no episode number the line is hidden. For example, season "2" and episode "5" give
        // "2 / 5"; an empty season gives just "5".
        if (episode == null || episode.isEmpty()) {
            return null;
        }
        return (season == null || season.isEmpty()) ? episode : season + " / " + episode;
    }

    protected Item.ImageType getImageType(Item item) {
        // Subclasses may pick another type per item; without a metric the thumbnail is used.
        return metric != null ? metric.imageType : Item.ImageType.THUMBNAIL;
    }

    private void loadImage(ImageView image, final Item item) {
        String url = item.getImageUrl(getImageType(item));
        // Without a metric there is no target size to resize to. Cancelling stops an earlier
        // request made for this recycled ImageView from landing on the new item.
        if (paused || url == null || url.isEmpty() || metric == null) {
            Picasso.with(context).cancelRequest(image);
            image.setImageResource(R.drawable.default_background);
            return;
        }
        Picasso.with(context)
                .load(url)
                .resize(metric.imageWidth, metric.imageHeight)
                .centerCrop()
                .error(R.drawable.default_background)
                .into(image, new Callback() {
                    @Override
                    public void onSuccess() {
                        // a container's image is no news of its children: the observer would
                        // take it for the container's loaded items
                        if (!(item instanceof ItemContainer) && loadedImages.add(item.getId()) && observer != null) {
                            observer.onItemChanged(observer, item, true);
                        }
                    }

                    @Override
                    public void onError() {
                    }
                });
    }

    private static void setText(TextView view, String text) {
        // Null or empty text hides the view instead of leaving an empty gap.
        if (text == null || text.isEmpty()) {
            view.setVisibility(View.GONE);
        } else {
            // Text is read as HTML, so markup in the metadata is rendered rather than shown
            // literally.
            view.setText(Html.fromHtml(text));
            view.setVisibility(View.VISIBLE);
        }
    }

    private View createTextView() {
        TextView text = new TextView(context);
        // Giving the plain view the primary-text id lets getView's findViewById return the view
        // itself and fill in the title.
        text.setId(R.id.adapter_media_item_primary_text);
        text.setPadding(8, 8, 8, 8);
        return text;
    }
}
