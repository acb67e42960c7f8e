package com.pelrara.sametime.chatui;

import com.pelrara.sametime.chatui.invitation.InviteDialogListener;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.constants.MeetingTypes;
import com.pelrara.sametime.core.types.STUser;

import java.awt.Dialog;
import java.awt.Window;
import java.util.TooManyListenersException;

/**
 * Creates and places the windows of the chat UI. DefaultChatFactory is the default; an
 * application may set its own through ChatUI.setChatFactory.
 */
public interface ChatFactory {

    /** Opens the window of a new chat. */
    public void createView(ChatModel chatModel, String title, boolean isChatEncrypted);

    /** Shows the dialog that asks whether to join a meeting one was invited to. */
    public void showJoinDialog(STSession session, MeetingInfo info, STUser inviter, String message,
                               JoinMeetingListener listener);

    /** Shows the dialog to invite people to a new meeting of the given type. */
    public Dialog doInviteDialog(STSession session, MeetingTypes activity, String title, String message,
                                 STUser[] onlineUsers, boolean hideInviteList, InviteDialogListener listener);

    /** Shows the message for an error in creating a chat or meeting. */
    public void displayErrorMessage(STSession session, int extendedError, boolean isOMEnabled);

    /**
     * Closes every window the factory has opened.
     */
    public void closeAllWindows();

    /** Places a new window on the screen. */
    public void position(Window frame);

    public void setCascadingDirection(int cascadingDirection);

    public int getCascadingDirection();

    /**
     * Any number of URL click listeners can be added, unlike the single add-to-list listener.
     */
    public void addUrlClickListener(UrlClickListener listener);

    public void removeUrlClickListener(UrlClickListener listener);

    /**
     * Throws TooManyListenersException because only one AddToListListener is held;
     * getAddToListListener returns that one.
     */
    public void addAddToListListener(AddToListListener listener) throws TooManyListenersException;

    public void removeAddToListListener(AddToListListener listener);

    public AddToListListener getAddToListListener();

    public void showMeetingInfoDialog(boolean isAlert);

    /**
     * The listener gets UbqDialogHandler.OK or UbqDialogHandler.FAIL when the dialog closes.
     */
    public void showMeetingInfoDialog(boolean isAlert, DialogListener listener);
}
