/*
 * Shows one or more errors in a frameless dialog with a title, message, expandable details text
 * and accept/reject buttons, reporting button clicks to an AlertDialogListener and every dismissal
 * to an ErrorDialogListener. Static factories pack all content into the fragment's argument
 * bundle, and onCreate, onResume and onCreateView read it back to pick the style, size the window
 * and fill the views. Error details are flattened to text before storage, either from one error or
 * as a numbered list of several. Both listeners are plain public fields outside the bundle, so a
 * re-created instance starts with them null.
 */
package com.eldelin.fuugo.core.ui.dialogs;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.eldelin.fuugo.core.R;
import com.eldelin.fuugo.utils.Error;

import java.util.Vector;

public final class ErrorDialog extends DialogFragment {
    
    /**
     * Receives onAccept or onReject after the matching button has dismissed the dialog; left null,
     * the buttons only dismiss.
     */
    public AlertDialogListener listener = null;
    /**
     * Told through onClosed on each dismissal of the dialog, including dismissals caused by either
     * button.
     */
    public ErrorDialogListener dismissListener = null;

    /**
     * Several errors share one header and body; the details text comes from joinDetails, so a
     * one-element vector gives the same details as newErrorDialog.
     */
    public static ErrorDialog newErrorsDialog(String header, String body, Vector<Error> errors) {
        ErrorDialog dialog = new ErrorDialog();
        Bundle args = new Bundle();
        args.putString("header", header);
        args.putString("body", body);
        args.putString("details", joinDetails(errors));
        args.putBoolean("isFullscreen", false);
        dialog.setArguments(args);
        return dialog;
    }
    
    public static ErrorDialog newErrorDialog(Error error) {
        ErrorDialog dialog = new ErrorDialog();
        Bundle args = new Bundle();
        args.putString("header", error.title);
        args.putString("body", error.message);
        args.putString("details", formatDetails(error));
        args.putBoolean("isFullscreen", false);
        dialog.setArguments(args);
        return dialog;
    }
    
    /**
     * Unlike the other factories, this one shows the reject button, relabels both buttons and
     * removes the details toggle; a null button text keeps the layout's label.
     */
    public static ErrorDialog newErrorDialogWithButtons(Error error, String acceptButton, String rejectButton) {
        ErrorDialog dialog = new ErrorDialog();
        Bundle args = new Bundle();
        args.putString("header", error.title);
        args.putString("body", error.message);
        args.putString("details", formatDetails(error));
        args.putString("acceptButtonText", acceptButton);
        args.putString("rejectButtonText", rejectButton);
        args.putBoolean("isCancelEnabled", true);
        args.putBoolean("shouldHideDetails", true);
        args.putBoolean("isFullscreen", false);
        dialog.setArguments(args);
        return dialog;
    }
    
    /**
     * Builds the optional details followed by the code in parentheses: details timeout and code 42
     * give timeout, a newline, then (42), while an error without details gives just (42).
     */
    private static String formatDetails(Error error) {
        StringBuffer details = new StringBuffer();
        if (error.hasDetails()) {
            details.append(error.details);
            details.append("\n");
        }
        details.append("(").append(error.code).append(")");
        return details.toString();
    }
    
    /**
     * A single error skips the index and message, and an empty vector yields an empty string;
     * otherwise each block is the bracketed index, message, optional details and code, so errors A
     * with code 1 and B with code 2 give [0], A, (1), a blank line, [1], B, (2).
     */
    private static String joinDetails(Vector<Error> errors) {
        if (errors.size() == 1) {
            return formatDetails(errors.firstElement());
        }
        
        StringBuffer details = new StringBuffer();
        for (Error e : errors) {
            details.append("[");
            details.append(errors.indexOf(e));
            details.append("]");
            details.append("\n");
            details.append(e.message);
            details.append("\n");
            if (e.hasDetails()) {
                details.append(e.details);
                details.append("\n");
            }
            details.append("(");
            details.append(e.code);
            details.append(")");
            // The blank-line separator is skipped only after the element that is the very same
            // object as the last one, so the text has no trailing newlines.
            if (e != errors.lastElement()) {
                details.append("\n");
                details.append("\n");
            }
        }
        return details.toString();
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // All three factories store false here, so dialogs they build take the frameless branch;
        // the fullscreen theme applies only when arguments carry true.
        if (getArguments().getBoolean("isFullscreen", false)) {
            setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        } else {
            setStyle(DialogFragment.STYLE_NO_FRAME, 0);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The dialog window exists once the dialog is showing, so the size is applied on each
        // resume, using the large dialog dimensions when not fullscreen.
        if (getArguments().getBoolean("isFullscreen", false)) {
            getDialog().getWindow().setLayout(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
        } else {
            getDialog().getWindow().setLayout(
                    getResources().getDimensionPixelSize(R.dimen.dialog_large_width),
                    getResources().getDimensionPixelSize(R.dimen.dialog_large_height));
        }
        // Disable dialog dismissing when touching outside it.
        getDialog().setCanceledOnTouchOutside(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_error, container);

        // The cancel button may be missing from the layout; when present it is wired even while
        // hidden and made visible only if isCancelEnabled was stored.
        Button button = (Button) view.findViewById(R.id.cancelButton);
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
            if (getArguments().getBoolean("isCancelEnabled", false)) {
                button.setVisibility(View.VISIBLE);
            }
            String rejectText = getArguments().getString("rejectButtonText");
            if (rejectText != null) {
                button.setText(rejectText);
            }
        }

        // The OK button is assumed to exist; it takes focus so a key press accepts by default.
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

        // A null header leaves the layout's title text as it is, while body and details are set
        // even when null.
        String title = getArguments().getString("header");
        if (title != null) {
            TextView textView = (TextView) view.findViewById(R.id.dialog_error_title);
            textView.setText(title);
        }

        String body = getArguments().getString("body");
        TextView textView = (TextView) view.findViewById(R.id.dialog_error_body);
        textView.setText(body);

        final TextView details = (TextView) view.findViewById(R.id.dialog_error_details);
        details.setText(getArguments().getString("details"));
        
        Button detailsButton = (Button) view.findViewById(R.id.detailsButton);
        // A missing key reads as false, so among the factories only newErrorDialogWithButtons
        // removes the toggle; otherwise each tap swaps the details text and the optional top
        // spacer between visible and gone.
        if (getArguments().getBoolean("shouldHideDetails")) {
            detailsButton.setVisibility(View.GONE);
        } else {
            final View topSpacer = view.findViewById(R.id.dialog_error_top_spacer);
            detailsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (details.isShown()) {
                        details.setVisibility(View.GONE);
                        if (topSpacer != null) {
                            topSpacer.setVisibility(View.VISIBLE);
                        }
                    } else {
                        details.setVisibility(View.VISIBLE);
                        if (topSpacer != null) {
                            topSpacer.setVisibility(View.GONE);
                        }
                    }
                }
            });
        }
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Replacing the dialog's dismiss listener would bypass the fragment's own dismissal
        // handling, so the event is forwarded to DialogFragment.onDismiss before dismissListener
        // hears it.
        getDialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    ErrorDialog.this.onDismiss(dialog);
                    if (dismissListener != null) {
                        dismissListener.onClosed();
                    }
                }
        });
    }
}
