package com.eldelin.fuugo.core.ui.dialogs;

/**
 * The dialog's buttons: accept (positive) and reject (negative, cancel). Listeners implement
 * whichever pair of names they use.
 */
public interface AlertDialogListener {
	default void onAccept() {
		onPositive();
	}

	default void onPositive() {
	}

	default void onReject() {
		onNegative();
	}

	default void onNegative() {
		onCancel();
	}

	default void onCancel() {
	}
}
