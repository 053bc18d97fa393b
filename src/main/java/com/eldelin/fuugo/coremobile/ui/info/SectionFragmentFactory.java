package com.eldelin.fuugo.coremobile.ui.info;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.eldelin.fuugo.coremobile.ui.adapters.EpgAdapter;
import com.eldelin.fuugo.model.items.Channel;
import com.eldelin.fuugo.model.items.Item;
import com.eldelin.fuugo.model.items.ScheduleUtils;
import com.eldelin.fuugo.model.items.ScheduledItem;

/**
 * Builds the fragments of the info pager: the item's title and description, the EPG of a
 * channel, the web page (LINK) of a related item, or the comments link of a plugin.
 */
public final class SectionFragmentFactory {
    private SectionFragmentFactory() {
    }

    /** The host activity of the comments page: asked to open the item's Twitter user. */
    public interface Listener {
        void onOpenTwitterUser(Item item);
    }

    public static Fragment create(InfoPagerAdapter.PageItem page) {
        Bundle args = new Bundle();
        args.putSerializable("item", page.item);
        args.putString("type", page instanceof InfoPagerAdapter.CommentsPageItem ? "COMMENTS" : page.type.name());
        args.putString("title", page.title);
        SectionFragment fragment = new SectionFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /** One page of the info pager, built by kind from its arguments. */
    public static final class SectionFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            final Item item = (Item) getArguments().getSerializable("item");
            String type = getArguments().getString("type");
            if (item == null) {
                return new View(getActivity());
            }
            if (type.equals("EPG") && item instanceof Channel) {
                ListView list = new ListView(getActivity());
                EpgAdapter adapter = new EpgAdapter(getActivity());
                adapter.channel = (Channel) item;
                list.setAdapter(adapter);
                adapter.setItems(((Channel) item).getPrograms());
                int current = ScheduleUtils.findCurrentIndex(((Channel) item).getPrograms());
                if (current >= 0) {
                    adapter.setCurrent((ScheduledItem) ((Channel) item).getPrograms().get(current));
                    list.setSelection(current);
                }
                return list;
            }
            if (type.equals("RELATED")) {
                WebView web = new WebView(getActivity());
                web.setWebViewClient(new WebViewClient());
                web.loadUrl(item.getMetadata(Item.MetadataKey.LINK));
                return web;
            }
            LinearLayout content = new LinearLayout(getActivity());
            content.setOrientation(LinearLayout.VERTICAL);
            TextView title = new TextView(getActivity());
            title.setText(Html.fromHtml(item.getMetadata(Item.MetadataKey.TITLE)));
            content.addView(title);
            if (type.equals("COMMENTS")) {
                Button open = new Button(getActivity());
                open.setText(getArguments().getString("title"));
                open.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (getActivity() instanceof Listener) {
                            ((Listener) getActivity()).onOpenTwitterUser(item);
                        }
                    }
                });
                content.addView(open);
            } else {
                TextView description = new TextView(getActivity());
                description.setText(Html.fromHtml(item.getMetadata(Item.MetadataKey.DESCRIPTION)));
                content.addView(description);
            }
            ScrollView scroll = new ScrollView(getActivity());
            scroll.addView(content);
            return scroll;
        }
    }
}
