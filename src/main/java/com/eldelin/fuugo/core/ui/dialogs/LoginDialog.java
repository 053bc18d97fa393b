/*
 * Hosts a login screen in a frameless dialog whose layout id comes from LoginOptions, sized to the
 * activity through CellStyleFactory and kept open on outside touches. An ErrorDialogListener hears
 * onOpened once the host activity is created and onClosed when the dialog is cancelled. Activity
 * results reaching this fragment are passed on to its child fragments, so nested content in the
 * layout can handle them.
 */
package com.eldelin.fuugo.core.ui.dialogs;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.eldelin.fuugo.core.R;
import com.eldelin.fuugo.core.ui.metric.CellStyleFactory;
import com.eldelin.fuugo.utils.AspectRatio;

public final class LoginDialog extends DialogFragment {
    /**
     * Only size is public; the layout and icon ids and showIcon keep their defaults unless set
     * from within this package.
     */
    public static final class LoginOptions {
        public int size = 0;
        int layoutResId = R.layout.dialog_login;
        int iconResId = R.drawable.banner;
        boolean showIcon = true;
    }

    public static LoginDialog create(LoginOptions opts) {
        LoginDialog dialog = new LoginDialog();
        Bundle args = new Bundle();

        // onCreateView reads only resid from these entries.
        args.putInt("size", opts.size);
        args.putInt("resid", opts.layoutResId);
        args.putInt("icon-resid", opts.iconResId);
        args.putBoolean("showIcon", opts.showIcon);

        dialog.setArguments(args);
        return dialog;
    }

    final String tag = "LoginDialog";
    public ErrorDialogListener listener = null;
    /**
     * Read in onCreateView, so it must be set before the view is created to take effect.
     */
    public boolean showBackground = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_FRAME, 0);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (listener != null) {
            listener.onOpened();
        }
    }

    @Override
    public void onResume() {
        super.onResume();


        // Size computed for the current activity.
        AspectRatio ratio = CellStyleFactory.getDialogSize(getActivity());
        // Window size is recomputed from the activity on every resume and does not use the stored
        // size option.
        getDialog().getWindow().setLayout(ratio.width, ratio.height);
        
        // Disable dialog dismissing when touching outside it.
        getDialog().setCanceledOnTouchOutside(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getArguments().getInt("resid"), container);
        if (showBackground) {
            // When the flag is set the layout must contain a dialog_background view.
            view.findViewById(R.id.dialog_background).setBackgroundDrawable(getResources().getDrawable(R.drawable.background_login_dialog));
        }
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        new StringBuilder("onActivityResult() ").append(requestCode).append(" ").append(resultCode).append(" ").append(data);
        super.onActivityResult(requestCode, resultCode, data);
        // Each child fragment gets the same request code, result code and data that reached this
        // fragment.
        for (Fragment fragment : getChildFragmentManager().getFragments()) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Only a cancel, such as the back key, reaches onClosed; a dismiss called from code does
        // not.
        getDialog().setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (listener != null) {
                        listener.onClosed();
                    }
                }
        });
    }
}
