package com.eldelin.fuugo.coremobile.ui.host;

import com.eldelin.fuugo.utils.Error;

import java.util.Vector;

/**
 * Shows messages for fragments: a short message, a toast, an error and error lists in a dialog.
 */
public interface Messenger {
    void showMessage(String message);

    void showToast(String message);

    void showError(String message);

    void showErrors(String title, String text, Vector<Error> errors);

    void showErrorDialog(String title, String text, Vector<Error> errors);
}
