/*
 * Base dialog showing a title with optional icon, an HTML body with clickable links and
 * accept/reject buttons, reporting clicks to an AlertDialogListener. SimpleOptions collects
 * settings and buildArguments stores them in the argument bundle, which onResume and setupViews
 * read back. Subclasses reuse both and override onCreateView or setupViews, calling super first.
 * onCreateView must assign view before setupViews runs, since every view lookup goes through that
 * field.
 */
package com.eldelin.fuugo.core.ui.dialogs;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.eldelin.fuugo.core.R;
import com.eldelin.fuugo.core.ui.metric.CellStyleFactory;
import com.eldelin.fuugo.utils.AspectRatio;

public class SimpleDialog extends DialogFragment {
    /**
     * Mutable settings holder; createDialog is the hook subclasses override to return their own
     * dialog type from the same options.
     */
    public static class SimpleOptions {
        public String header = null;
        public String body = null;
        public boolean enableRejectButton = false;
        public String acceptButtonText = null;
        public String rejectButtonText = null;
        /**
         * 0 picks the default dimensions, 1 the large ones, and any other value sizes the window
         * from the activity; 2 also pads the body.
         */
        public int size = 0;
        /**
         * Package-private, so callers outside this package cannot change the layout.
         */
        int layoutResId = R.layout.dialog_simple_2;
        public int iconResId = R.drawable.icon_info;
        public boolean showIcon = true;

        public SimpleDialog createDialog() {
            SimpleDialog dialog = new SimpleDialog();
            dialog.setArguments(SimpleDialog.buildArguments(this));
            return dialog;
        }
    }

    /**
     * These keys are the ones setupViews and onResume read; a null header, body or button text is
     * stored as null and later leaves that view's text unchanged.
     */
    protected static final Bundle buildArguments(SimpleOptions opts) {
        Bundle args = new Bundle();
        args.putString("body", opts.body);
        args.putString("header", opts.header);
        args.putBoolean("enableRejectButton", opts.enableRejectButton);
        args.putString("acceptButtonText", opts.acceptButtonText);
        args.putString("rejectButtonText", opts.rejectButtonText);
        args.putInt("size", opts.size);
        args.putInt("resid", opts.layoutResId);
        args.putInt("icon-resid", opts.iconResId);
        args.putBoolean("showIcon", opts.showIcon);
        return args;
    }

    /**
     * Set through setListener; left null, the buttons only dismiss.
     */
    protected AlertDialogListener listener = null;

    @Override
    public void onResume() {
        super.onResume();

        // The window exists once the dialog is showing, so sizing runs on each resume; for example
        // size 5 falls through to the computed branch.
        int size = getArguments().getInt("size");
        if (size == 0) {
            // Default size.
            getDialog().getWindow().setLayout(
                    getResources().getDimensionPixelSize(R.dimen.dialog_width),
                    getResources().getDimensionPixelSize(R.dimen.dialog_height));
        } else if (size == 1) {
            // Larger dialog.
            getDialog().getWindow().setLayout(
                    getResources().getDimensionPixelSize(R.dimen.dialog_large_width),
                    getResources().getDimensionPixelSize(R.dimen.dialog_large_height));
        } else {
            // Size computed for the current activity.
            AspectRatio ratio = CellStyleFactory.getDialogSize(getActivity());
            getDialog().getWindow().setLayout(ratio.width, ratio.height);
        }

        // Disable dialog dismissing when touching outside it.
        getDialog().setCanceledOnTouchOutside(false);
    }

    /**
     * Root of the inflated layout, shared with subclass overrides of setupViews.
     */
    protected View view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(getArguments().getInt("resid"), container);
        setupViews();
        return view;
    }

    protected void setupViews() {
        Button button;
        // The cancel button may be absent; when present it is always wired but made visible only
        // if enableRejectButton is true.
        button = (Button) view.findViewById(R.id.cancelButton);
        if (button != null) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getDialog().dismiss();
                    if (listener != null) {
                        listener.onReject();
                    }
                }
            });
    
            if (getArguments().getBoolean("enableRejectButton", false)) {
                button.setVisibility(View.VISIBLE);
            }
            String rejectText = getArguments().getString("rejectButtonText");
            if (rejectText != null) {
                button.setText(rejectText);
            }
        }

        // The OK button is assumed present and takes focus as the default target.
        button = (Button) view.findViewById(R.id.okButton);
        button.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                getDialog().dismiss();
                if (listener != null) {
                    listener.onAccept();
                }
            }
        });
        String text = getArguments().getString("acceptButtonText");
        if (text != null) {
            button.setText(text);
        }
        button.requestFocus();

        // A null header keeps the layout's text, an empty one hides the title, and the icon is
        // still applied to this view in either case.
        TextView textView = (TextView) view.findViewById(R.id.dialog_simple_title);
        String title = getArguments().getString("header");
        if (title != null) {
            textView.setText(title);
            if (title.isEmpty()) {
                textView.setVisibility(View.GONE);
            }
        }

        if (getArguments().getBoolean("showIcon")) {
            // The icon sits left of the title at its intrinsic size; passing zeros removes any
            // drawable the layout set.
            textView.setCompoundDrawablesWithIntrinsicBounds(getArguments().getInt("icon-resid"), 0, 0, 0);
        } else {
            textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }

        textView = (TextView) view.findViewById(R.id.dialog_simple_body);
        int size = getArguments().getInt("size");
        // Size 2 also narrows the body with fixed 300-pixel side padding.
        if (size == 2) {
            textView.setPadding(300, 0, 300, 0);
        }

        String body = getArguments().getString("body");
        if (body != null) {
            // The body is parsed as HTML, and LinkMovementMethod makes its links respond to taps.
            textView.setText(Html.fromHtml(body));
            textView.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    /**
     * Button handlers read the field at click time, so a listener set after the dialog is shown
     * still receives later clicks.
     */
    public final void setListener(AlertDialogListener listener) {
        this.listener = listener;
    }
}
