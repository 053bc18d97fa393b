/*
 * Shows a full-screen dialog that holds a horizontal EPG view, fills it with the items of the host
 * activity's section, and shows the title, description, duration, start time and image of
 * whichever item gains focus. Clicking an item opens a ProgramInfoDialog as a child fragment. Key
 * events go through a KeyHandler installed on the dialog, which reads the EPG view's state, stores
 * the canMove flags and keyConsumed on this fragment, and posts delayed move runnables on the
 * shared handler; those runnables then animate epgView and headerView. onStart and onStop add and
 * remove the EPG view as a listener of its loader, so it receives loader events while the fragment
 * is started.
 */
package com.eldelin.fuugo.coremobile.ui.channelselector;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.eldelin.fuugo.coremobile.R;
import com.eldelin.fuugo.coremobile.ui.HorizontalEpgView;
import com.eldelin.fuugo.coremobile.ui.host.ChannelSelectorHost;
import com.eldelin.fuugo.coremobile.ui.host.FragmentHelper;
import com.eldelin.fuugo.model.items.Item;
import com.eldelin.fuugo.model.items.ScheduleUtils;
import com.eldelin.fuugo.model.items.ScheduledItem;
import com.eldelin.fuugo.model.sections.Section;
import com.eldelin.fuugo.utils.TimeFormat;
import com.squareup.picasso.Picasso;

/**
 * Full-screen dialog showing a horizontal EPG with details of the focused program.
 */
@Deprecated
public final class EpgDialogFragment2 extends DialogFragment implements HorizontalEpgView.MediaItemFocusListener {

    /**
     * Package-private so that KeyHandler and the move runnables can read its paging and viewport
     * state and start animations on its child views.
     */
    HorizontalEpgView epgView;

    private View programInfoView;

    private TextView programTitleView;

    private TextView programDescriptionView;

    private TextView durationTitleView;

    private TextView durationView;

    private TextView startTimeTitleView;

    private TextView startTimeView;

    private ImageView programImageView;

    /**
     * Animated by the left and right move runnables together with the pager, so the header slides
     * along with the page it labels.
     */
    View headerView;

    private View actionBarView;

    /**
     * Shared by KeyHandler and the move runnables. Before each posting KeyHandler clears every
     * pending callback on it, so at most one move runnable is waiting at any time.
     */
    final Handler handler = new Handler();

    /**
     * KeyHandler sets this to false for each event that reaches its switch and returns it as the
     * result of onKey. The move runnables write it again when they run.
     */
    boolean keyConsumed = false;

    /**
     * Set by KeyHandler on a D-pad key-down and read by the matching move runnable, which clears
     * it before acting, so one key press leads to at most one scroll or page change.
     */
    boolean canMoveDown = false;

    boolean canMoveUp = false;

    boolean canMoveRight = false;

    boolean canMoveLeft = false;

    /**
     * Stores no arguments. All the data comes from the host activity in onCreateView.
     */
    public static EpgDialogFragment2 newInstance() {
        EpgDialogFragment2 fragment = new EpgDialogFragment2();
        return fragment;
    }

    public EpgDialogFragment2() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A translucent full-screen theme without a title bar lets the EPG cover the whole screen
        // over the activity.
        setStyle(STYLE_NORMAL, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The window size is set here, once the dialog window exists, so the dialog fills the
        // screen instead of wrapping its content.
        getDialog().getWindow().setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        getDialog().setCanceledOnTouchOutside(true);
        // The activity must implement DialogInterface.OnDismissListener, otherwise this cast
        // throws when the fragment resumes.
        final DialogInterface.OnDismissListener host = (DialogInterface.OnDismissListener) getActivity();
        getDialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // the fragment's own handling removes it, so the host can open it again
                EpgDialogFragment2.this.onDismiss(dialog);
                host.onDismiss(dialog);
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_horizontal_epg, container, false);
        epgView = (HorizontalEpgView) view.findViewById(R.id.horizontal_epg_view);

        epgView.setGeometryListener(new HorizontalEpgView.GeometryListener() {});
        epgView.setMediaItemFocusListener(this);

        if (getActivity() instanceof FragmentHelper) {
            FragmentHelper helper = (FragmentHelper) getActivity();
        }

        // Items are loaded only when the activity is a ChannelSelectorHost. Otherwise the EPG view
        // gets no items from here.
        if (getActivity() instanceof ChannelSelectorHost) {
            final ChannelSelectorHost host = (ChannelSelectorHost) getActivity();

            Section section = host.getSection();
            epgView.setMediaItems(section.getItems());
            // The host is told that loading is done only after the section's items have been
            // handed to the EPG view.
            host.notifyDataLoaded();
        }

        programInfoView = view.findViewById(R.id.program_info);
        programTitleView = (TextView) view.findViewById(R.id.program_title);
        programDescriptionView = (TextView) view.findViewById(R.id.program_description);
        durationTitleView = (TextView) view.findViewById(R.id.program_duration_title);
        // Both title labels stay hidden until a scheduled item gains focus and onItemFocused makes
        // them visible.
        durationTitleView.setVisibility(View.INVISIBLE);
        durationView = (TextView) view.findViewById(R.id.program_duration);
        startTimeView = (TextView) view.findViewById(R.id.program_start_time);
        startTimeTitleView = (TextView) view.findViewById(R.id.program_start_time_title);
        startTimeTitleView.setVisibility(View.INVISIBLE);

        programImageView = (ImageView) view.findViewById(R.id.program_image);

        actionBarView = view.findViewById(R.id.action_bar);
        headerView = view.findViewById(R.id.horizontal_epg_header);

        boolean showProgramImageInEpg =
                getResources().getBoolean(R.bool.cfg_show_program_image_in_epg);
        // When the config flag is false, the image view is removed from the layout. onItemFocused
        // checks the same flag and then never shows it.
        if (!showProgramImageInEpg) {
            programImageView.setVisibility(View.GONE);
        }

        // KeyHandler keeps a reference to this fragment and writes its flag fields while key
        // events arrive.
        getDialog().setOnKeyListener(new KeyHandler(this));
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        epgView.loader.addListener(epgView);
    }

    @Override
    public void onStop() {
        super.onStop();
        epgView.loader.onStarted();
        epgView.loader.removeListener(epgView);
    }

    @Override
    public void onCancel(final DialogInterface dialog) {
        super.onCancel(dialog);
        // The fragment tag is passed so that the helper can tell which dialog was cancelled.
        if (getActivity() instanceof FragmentHelper) {
            ((FragmentHelper) getActivity()).onDialogCancelled(getTag());
        }
    }

    @Override
    public void onItemFocused(final Item previousFocus, final Item newFocus) {
        new StringBuilder("onFocusGained() - ").append(previousFocus).append(", ").append(newFocus);
        epgView.setFocusToItem(previousFocus);
        if (newFocus != null) {
            programInfoView.setVisibility(View.VISIBLE);

            String programTitle = newFocus.getMetadata(Item.MetadataKey.TITLE);
            programTitleView.setText(programTitle);
            String programDescription = newFocus.getMetadata(Item.MetadataKey.DESCRIPTION);
            programDescriptionView.setText(programDescription);
            if (newFocus instanceof ScheduledItem) {
                ScheduledItem program = (ScheduledItem) newFocus;

                new StringBuilder("setProgramInfo() - ").append(newFocus).append(", ends: ")
                        .append(program.getEndTime());

                String duration = TimeFormat.formatTime(program.getDuration());
                durationView.setText(duration);
                durationTitleView.setVisibility(View.VISIBLE);

                // The start time is shown only for programs that are neither on air nor ended. For
                // example, a program that has not started gets its start time and title made
                // visible, while a running program hides both.
                if (ScheduleUtils.isOnAir(program)) {
                    startTimeView.setVisibility(View.INVISIBLE);
                    startTimeTitleView.setVisibility(View.INVISIBLE);
                } else if (ScheduleUtils.isEnded(program)) {
                    startTimeView.setVisibility(View.INVISIBLE);
                    startTimeTitleView.setVisibility(View.INVISIBLE);
                } else {
                    String startTime = TimeFormat.formatTime(program.getStartTime());
                    startTimeView.setText(startTime);
                    startTimeView.setVisibility(View.VISIBLE);
                    startTimeTitleView.setVisibility(View.VISIBLE);
                }
            }

            boolean showProgramImageInEpg =
                    getResources().getBoolean(R.bool.cfg_show_program_image_in_epg);
            if (showProgramImageInEpg) {
                programImageView.setVisibility(View.VISIBLE);
                String imageUrl = newFocus.getImageUrl(Item.ImageType.PREVIEW_WIDE);
                // When the URL is empty no load starts and the image view keeps its last image.
                // Picasso skips its memory cache and shows the default background if loading
                // fails.
                if (imageUrl.length() > 0) {
                    Picasso.with(getActivity()).load(imageUrl).skipMemoryCache()
                            .error(R.drawable.default_background).into(programImageView);
                }
            }
        } else {
            programInfoView.setVisibility(View.INVISIBLE);
            boolean showProgramImageInEpg =
                    getResources().getBoolean(R.bool.cfg_show_program_image_in_epg);
            if (showProgramImageInEpg) {
                programImageView.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void onItemClicked(Item oldClick, Item newClick) {
        new StringBuilder("onSelected() - ").append(oldClick).append(", ").append(newClick);

        ProgramInfoDialog
                .newInstance(new ProgramInfoDialog.ProgramInfoArgs(newClick))
                .show(getChildFragmentManager(), "com.eldelin.fuugo.core.tag.media.item.info");
    }

}
