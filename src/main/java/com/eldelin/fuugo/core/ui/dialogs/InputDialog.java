/*
 * Adds a single text field to SimpleDialog, built from the same options plus a password flag, with
 * the typed text read through getInputText.
 */
package com.eldelin.fuugo.core.ui.dialogs;

import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.eldelin.fuugo.core.R;

public final class InputDialog extends SimpleDialog {
    /**
     * createDialog returns an InputDialog, so code holding these as SimpleOptions gets the input
     * variant.
     */
    public static final class InputOptions extends SimpleOptions {
        public boolean isPassword = false;

        @Override
        public SimpleDialog createDialog() {
            return InputDialog.newInputDialog(this);
        }
    }

    /**
     * Plain SimpleOptions are accepted; then no isPassword entry is stored and it reads as false.
     */
    public static InputDialog newInputDialog(SimpleOptions opts) {
        InputDialog dialog = new InputDialog();
        Bundle args = buildArguments(opts);
        if (opts instanceof InputOptions) {
            args.putBoolean("isPassword", ((InputOptions)opts).isPassword);
        }
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Always inflates the input layout, not the stored layout id, so that layout must carry
        // the ids SimpleDialog.setupViews looks up.
        view = inflater.inflate(R.layout.dialog_input, container);
        setupViews();
        return view;
    }

    private EditText input;

    @Override
    protected void setupViews() {
        super.setupViews();
        input = (EditText) view.findViewById(R.id.dialog_text_input);
        if (getArguments().getBoolean("isPassword")) {
            // Password mode limits input to digits and masks them.
            input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        }

        input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean result = false;
                // Only editor action id 6 is consumed and reported as accept, without dismissing
                // the dialog as the OK button does; other actions return false for default
                // handling.
                if (actionId == 6) {
                    result = true;
                    if (listener != null) {
                        listener.onAccept();
                    }
                }
                return result;
            }
        });
        input.requestFocus();
    }

    /**
     * Valid only after setupViews has run; before the view is created the field is null.
     */
    public String getInputText() {
        return input.getText().toString();
    }
}
