/*
 * Declares the operations a chat view uses on one two-party conversation: sending text and typing
 * signals, reading the partner, transcript, session and encryption state, and asking for the view
 * to be shown, raised or closed.
 */
package com.pelrara.sametime.chatui.im;

import com.pelrara.sametime.chatui.ChatMessage;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.types.STUser;
import com.pelrara.sametime.core.types.STUserStatus;

import java.util.Vector;

public interface ImModel {

    /**
     * Hands the conversation over to a meeting with the given participants; ImModelImpl disables
     * this chat's view once the meeting is set up.
     */
    public void upgradeToMeeting(Vector participants, boolean convertIm2Mtg);

    /**
     * Registered listeners receive the events this conversation produces, as described by
     * ImModelListener.
     */
    public void addImModelListener(ImModelListener imModelListener);

    public ChatMessage[] getChatTranscript();

    public STUser getPartner();

    public void removeImModelListener(ImModelListener imModelListener);

    public boolean isOmActive();

    public void sendResponseCleared();

    public STSession getSession();

    public void sendMessage(String message);

    public String getPartnerName();

    public boolean isViewEnabled();

    public void sendResponseStarted();

    public void closeChat();

    public void requestShowView(boolean isVisible);

    public boolean isEncrypted();

    public void requestToFront();

    public STUserStatus getPartnerStatus();
}
