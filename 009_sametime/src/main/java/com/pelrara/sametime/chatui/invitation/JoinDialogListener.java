package com.pelrara.sametime.chatui.invitation;

/**
 * Told which button of a JoinDialog was pressed.
 */
public interface JoinDialogListener {

    /**
     * Each method gets the dialog whose button was pressed, so one listener can serve several
     * dialogs.
     */
    public void joinDlgJoinButtonPressed(JoinDialog dialog);

    public void joinDlgCloseButtonPressed(JoinDialog dialog);

    public void joinDlgRespondButtonPressed(JoinDialog dialog);
}
