package com.pelrara.sametime.chatui;

/**
 * Told how a dialog was closed: UbqDialogHandler.OK or UbqDialogHandler.FAIL.
 */
interface DialogListener {

    /**
     * Called when the dialog closes; compare result with UbqDialogHandler.OK.
     */
    public void dialogClosed(int result);
}
