/*
 * Hosts the login dialog and relays its outcome to the caller. Cancelling the dialog returns
 * RESULT_CANCELED. An activity result that is RESULT_OK and carries the "LoginOK" extra returns
 * RESULT_OK, along with the caller's roundtrip address if one was given. On first creation the
 * dialog is shown, and once it is visible it receives one login fragment per secondary plugin.
 * After recreation the dialog already in the fragment manager is reused instead.
 */
package com.eldelin.fuugo.coremobile;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.eldelin.fuugo.core.R;
import com.eldelin.fuugo.core.account.AuthManager;
import com.eldelin.fuugo.core.ui.dialogs.ErrorDialogListener;
import com.eldelin.fuugo.core.ui.dialogs.LoginDialog;
import com.eldelin.fuugo.plugin.api.secondary.Plugin;

/**
 * LoginChooserActivity.
 *
 * Shows the login dialog and returns the login result to the caller.
 */
public class LoginChooserActivity extends FragmentActivity {

    /**
     * Holds either the dialog restored by its tag or a newly created one. A fresh listener is
     * attached to it on every onCreate.
     */
    private LoginDialog loginDialog;
    private int requestCode;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final LoginDialog.LoginOptions vodOption = new LoginDialog.LoginOptions();
        vodOption.size = 1;

        // The dialog is created or restored before its listener is set and shown, so onShown always
        // finds loginDialog assigned.
        final Fragment restored = getSupportFragmentManager().findFragmentByTag("com.eldelin.fuugo.core.tag.login.dialog");
        loginDialog = restored instanceof LoginDialog ? (LoginDialog) restored : LoginDialog.create(vodOption);

        loginDialog.listener = new ErrorDialogListener() {
            @Override
            public void onCancel() {
                setResult(RESULT_CANCELED, new Intent());
                finish();
            }

            @Override
            public void onShown() {
                // A restored dialog gets its plugin fragments back from its own child fragment
                // manager, so they are added only to a new dialog.
                if (loginDialog != null && !(restored instanceof LoginDialog)) {
                    final MobileApplication application = (MobileApplication) getApplication();

                    // add the login fragment of every secondary plugin to the dialog
                    for (final Plugin plugin : application.secondaryPlugins) {
                        final Fragment fragment = plugin.createFragment();
                        // Each plugin fragment goes into the dialog's child fragment manager under
                        // login_chooser_dock, so it belongs to the dialog rather than to this
                        // activity.
                        loginDialog.getChildFragmentManager().beginTransaction().add(R.id.login_chooser_dock, fragment).commit();
                    }
                }
            }
        };

        final MobileApplication application = (MobileApplication) getApplication();
        // For a login-wall configuration the dialog is shown over a background and requestCode is
        // 22; every other auth type gets 23.
        if (application.authConfig.authType == AuthManager.AuthType.LOGINWALL) {
            loginDialog.showBackground = true;
            requestCode = 22;
        } else {
            requestCode = 23;
        }

        // A restored dialog is already attached to the fragment manager under this tag, so it is
        // not shown again.
        if (!(restored instanceof LoginDialog)) {
            loginDialog.show(getSupportFragmentManager(), "com.eldelin.fuugo.core.tag.login.dialog");
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        new StringBuilder("onActivityResult() ").append(requestCode).append(" ").append(resultCode).append(" ").append(data);
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than RESULT_OK, or one without the LoginOK extra, leaves this activity
        // and its dialog open.
        if (resultCode == RESULT_OK) {
            if (data.hasExtra("LoginOK")) {
                final Intent intent = new Intent();
                if (getIntent().hasExtra("com.eldelin.fuugo.core.extras.id.data.address.roundtrip")) {
                    intent.putExtra("com.eldelin.fuugo.core.extras.id.data.address.roundtrip", (Parcelable) getIntent().getExtras().getParcelable("com.eldelin.fuugo.core.extras.id.data.address.roundtrip"));
                }

                setResult(RESULT_OK, intent);
                finish();
            }
        }
    }
}
