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
import android.widget.ScrollView;
import android.widget.TextView;

import com.eldelin.fuugo.coremobile.R;
import com.eldelin.fuugo.coremobile.ui.curtain.Curtain;
import com.eldelin.fuugo.coremobile.ui.curtain.CurtainEventListener;
import com.eldelin.fuugo.coremobile.ui.curtain.MiniEpgView;
import com.eldelin.fuugo.coremobile.ui.sections.SectionView;
import com.eldelin.fuugo.model.items.Channel;
import com.eldelin.fuugo.model.items.Item;

/**
 * Builds the fragments of the info pager: the item's title and description, the EPG of a
 * channel (a programme tap goes to the host's item selection), the web page (LINK) of a related
 * item, or the comments link of a plugin.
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
                // the channel's guide as the player's curtain shows it, loading its programmes
                MiniEpgView epg = (MiniEpgView) inflater.inflate(R.layout.epg_mini, container, false);
                epg.onShow();
                epg.setMediaItem(item);
                if (getActivity() instanceof SectionView.MediaItemSelectionListener) {
                    // a programme tapped in the guide goes to the player, as a curtain's does
                    final SectionView.MediaItemSelectionListener host = (SectionView.MediaItemSelectionListener) getActivity();
                    epg.setCurtainEventListener(new CurtainEventListener() {
                        @Override
                        public void onMediaItemSelected(Item program) {
                            host.onItemSelected(program);
                        }

                        @Override
                        public void onAuthorizationRequired() {
                        }
                    });
                }
                return epg;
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

        @Override
        public void onDestroyView() {
            if (getView() instanceof Curtain) {
                ((Curtain) getView()).onHide();
            }
            super.onDestroyView();
        }
    }
}
