/*
 * Shows a media item's title, time range and description, a progress bar while a program is on
 * air, and play buttons when clickable EPG is enabled. newInstance makes every decision up front
 * from ProgramInfoArgs and the current time, and stores strings, epoch times and button flags in
 * the arguments Bundle. onCreateView reads only that Bundle, so the buttons reflect the moment the
 * dialog was created. The click listeners are plain public fields attached in onCreateView, so
 * callers must assign them before the view is created. A self-reposting runnable on the handler
 * refreshes the progress once a minute until the program leaves its time range or the dialog is
 * dismissed.
 */
package com.eldelin.fuugo.coremobile.ui.channelselector;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.eldelin.fuugo.coremobile.R;
import com.eldelin.fuugo.model.items.Item;
import com.eldelin.fuugo.model.items.ScheduleUtils;
import com.eldelin.fuugo.model.items.ScheduledItem;
import com.eldelin.fuugo.utils.TimeFormat;

import java.util.Calendar;
import java.util.Date;

/**
 * Dialog showing information about a media item, with optional play buttons for programs.
 */
public final class ProgramInfoDialog extends DialogFragment  {

    /**
     * Attached to the live play button in onCreateView, and only when that button is shown.
     */
    public View.OnClickListener onPlayClickListener;

    public View.OnClickListener onPlayFromBeginningClickListener;

    public View.OnClickListener onPlayVodClickListener;

    /**
     * Carries the chain of minute-by-minute progress updates. onDismiss clears it.
     */
    private Handler handler = new Handler();

    /**
     * Arguments needed for this dialog
     */
    public static final class ProgramInfoArgs {
        /**
         * Read only by newInstance, which copies what the dialog needs into the Bundle.
         */
        final Item program;

        /**
         * Whether options for play live, play from beginning, and play vod should be shown
         */
        public boolean clickableEpgEnabled = false;

        /** How far back we should allow plays from beginning */
        public int playFromBeginningWindowMs = 0;

        /**
         * Constructor
         *
         * @param programOrChannel The item to show information about
         */
        public ProgramInfoArgs(final Item programOrChannel) {
            program = programOrChannel;
        }
    }

    /**
     * The arguments for this instance
     *
     * @param args Arguments
     * @return the new dialog instance
     */
    public static ProgramInfoDialog newInstance(final ProgramInfoArgs args) {
        ProgramInfoDialog dialog = new ProgramInfoDialog();
        Bundle b = new Bundle();
        Item item = args.program;
        b.putString("header", item.getMetadata(Item.MetadataKey.TITLE));

        // Non-scheduled items get no subheader and no times, so onCreateView falls back to -1 and
        // shows no progress bar or buttons.
        if (item instanceof ScheduledItem) {
            ScheduledItem program = (ScheduledItem) item;
            String subHeader =
                    TimeFormat.formatTime(program.getStartTime()) + " - "
                            + TimeFormat.formatTime(program.getEndTime());
            b.putString("subheader", subHeader);
            // Start and end times are stored as epoch milliseconds so that onCreateView can
            // compare them without Date objects.
            b.putLong("program-start-time", program.getStartTime().getTime());
            b.putLong("program-end-time", program.getEndTime().getTime());
            b.putBoolean("clickable-epg-enabled", args.clickableEpgEnabled);
            if (args.clickableEpgEnabled) {
                // A program on air gets both live play and play from the beginning. A program
                // neither on air nor ended gets no buttons at all.
                if (ScheduleUtils.isOnAir(program)) {
                    b.putBoolean("show-play-live-button", true);
                    b.putBoolean("show-play-from-beginning-button", true);
                } else if (ScheduleUtils.isEnded(program)) {
                    // The threshold is now minus the window. For example, with a one-hour window
                    // (3,600,000 ms) at 20:00 the threshold is 19:00. An ended program that
                    // started at 19:30 offers play from the beginning, while one that started at
                    // 18:00 offers VOD only if the item is expandable. A start exactly at the
                    // threshold offers neither.
                    Calendar playFromBeginningThreshold = Calendar.getInstance();
                    playFromBeginningThreshold
                            .add(Calendar.MILLISECOND, -args.playFromBeginningWindowMs);
                    Date playFromBeginningThresholdDate = playFromBeginningThreshold.getTime();
                    if (program.getStartTime().after(playFromBeginningThresholdDate)) {
                        b.putBoolean("show-play-from-beginning-button", true);
                    } else if (program.getStartTime().before(
                            playFromBeginningThresholdDate)
                            && item.isExpandable()) {
                        b.putBoolean("show-play-vod-button", true);
                    }
                }
            }
        }
        b.putString("body", item.getMetadata(Item.MetadataKey.DESCRIPTION));
        dialog.setArguments(b);
        return dialog;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No frame around the dialog, and theme 0 keeps the default dialog theme.
        setStyle(DialogFragment.STYLE_NO_FRAME, 0);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A fixed size from dimension resources is applied once the dialog window exists.
        getDialog().getWindow().setLayout(
                getResources().getDimensionPixelSize(R.dimen.dialog_large_width),
                getResources().getDimensionPixelSize(R.dimen.dialog_large_height));
        getDialog().setCanceledOnTouchOutside(true);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Dropping pending callbacks ends the progress update chain, so no update runs after
        // dismissal.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle landmark) {
        View view = inflater.inflate(R.layout.dialog_media_item_info, container);
        Button okButton = (Button) view.findViewById(R.id.okButton);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getDialog().dismiss();
            }
        });
        // The OK button gets initial focus so that key navigation starts on it. It is hidden later
        // when play buttons are shown.
        okButton.requestFocus();

        Bundle b = getArguments();

        ((TextView) view.findViewById(R.id.dialog_header)).setText(b.getString("header"));
        ((TextView) view.findViewById(R.id.dialog_subheader)).setText(b.getString("subheader"));

        // -1 marks the absence of times, as for non-scheduled items.
        long programStartTime = b.getLong("program-start-time", -1);
        long programEndTime = b.getLong("program-end-time", -1);

        // The bar's maximum is the program length in milliseconds and its progress is the time
        // elapsed since the start. For example, a one-hour program opened 15 minutes in gets a
        // maximum of 3,600,000 and progress of 900,000.
        if (programStartTime != -1 && programEndTime != -1 && ScheduleUtils.isInRange(programStartTime, programEndTime)) {
            ProgressBar dialogProgramProgress =
                    (ProgressBar) view.findViewById(R.id.dialog_program_progress);
            dialogProgramProgress.setVisibility(View.VISIBLE);
            dialogProgramProgress.setMax((int) (programEndTime - programStartTime));
            dialogProgramProgress.setProgress(ScheduleUtils.getMillisSince(programStartTime));

            scheduleProgressUpdate(dialogProgramProgress, programStartTime, programEndTime);
        }

        ((TextView) view.findViewById(R.id.dialog_body))
                .setText(b.getString("body"));

        // Each play button is shown only when its flag was stored. Once any of them is visible the
        // OK button is removed, leaving the play buttons, touching outside, or back to close the
        // dialog.
        if (b.getBoolean("clickable-epg-enabled")) {
            boolean showingButtons = false;
            if (b.getBoolean("show-play-live-button", false)) {
                Button playButton = (Button) view.findViewById(R.id.playButton);
                playButton.setVisibility(View.VISIBLE);
                playButton.setOnClickListener(onPlayClickListener);
                showingButtons = true;
            }
            if (b.getBoolean("show-play-from-beginning-button", false)) {
                Button playFromBeginningButton =
                        (Button) view.findViewById(R.id.playFromBeginningButton);
                playFromBeginningButton.setVisibility(View.VISIBLE);
                playFromBeginningButton.setOnClickListener(onPlayFromBeginningClickListener);
                showingButtons = true;
            }
            if (b.getBoolean("show-play-vod-button", false)) {
                Button playVodButton = (Button) view.findViewById(R.id.playVodButton);
                playVodButton.setVisibility(View.VISIBLE);
                playVodButton.setOnClickListener(onPlayVodClickListener);
                showingButtons = true;
            }
            if (showingButtons) {
                okButton.setVisibility(View.GONE);
            }
        }
        return view;
    }

    /**
     * Posts a check 60,000 ms ahead. While the program is still in range the check updates the
     * progress and posts the next one. Once the program is out of range the check hides the bar
     * and posts nothing more, so the chain ends by itself.
     */
    private void scheduleProgressUpdate(final ProgressBar dialogProgramProgress, final long programStartTime, final long programEndTime) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (ScheduleUtils.isInRange(programStartTime,
                        programEndTime)) {
                    dialogProgramProgress.setProgress(ScheduleUtils
                            .getMillisSince(programStartTime));
                    scheduleProgressUpdate(dialogProgramProgress, programStartTime, programEndTime);
                } else {
                    dialogProgramProgress.setVisibility(View.GONE);
                }
            }
        }, 1000 * 60);
    }

}
