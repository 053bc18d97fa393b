package com.eldelin.fuugo.core.ui.dialogs;

/**
 * A dialog's life: opened (shown), closed (cancelled), and its accept button (confirm).
 */
public interface ErrorDialogListener extends AlertDialogListener {
	default void onOpened() {
		onShown();
	}

	default void onShown() {
	}

	default void onClosed() {
		onCancel();
	}

	@Override
	default void onPositive() {
		onConfirm();
	}

	default void onConfirm() {
	}
}
