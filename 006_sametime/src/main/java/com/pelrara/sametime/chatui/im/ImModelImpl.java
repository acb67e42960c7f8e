/*
 * Holds the state of one two-party instant-message conversation and connects the messaging, login,
 * names and awareness components to registered listeners. The constructor looks up those
 * components from the session and registers with each, and closeChat later removes those
 * registrations. Outgoing text goes straight out when the conversation is open; otherwise it
 * starts the open and queues the text in pendingTexts until imOpened flushes it. imOpening and
 * closePending hold back a close requested while an open is in flight until imOpened runs.
 * Listeners live in a copy-on-write Vector, so notification loops can enumerate it without
 * locking.
 */
package com.pelrara.sametime.chatui.im;

import com.pelrara.sametime.awareness.AwarenessService;
import com.pelrara.sametime.chatui.ChatConstants;
import com.pelrara.sametime.chatui.ChatMessage;
import com.pelrara.sametime.chatui.MeetingHandler;
import com.pelrara.sametime.community.CommunityService;
import com.pelrara.sametime.community.LoginEvent;
import com.pelrara.sametime.community.LoginListener;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.constants.EncLevel;
import com.pelrara.sametime.core.types.STObjectImpl;
import com.pelrara.sametime.core.types.STUser;
import com.pelrara.sametime.core.types.STUserStatus;
import com.pelrara.sametime.core.util.Debug;
import com.pelrara.sametime.im.Im;
import com.pelrara.sametime.im.ImEvent;
import com.pelrara.sametime.im.ImListener;
import com.pelrara.sametime.im.ImServiceListener;
import com.pelrara.sametime.im.InstantMessagingService;
import com.pelrara.sametime.names.NamesEvent;
import com.pelrara.sametime.names.NamesService;
import com.pelrara.sametime.names.NamesServiceListener;

import java.util.Enumeration;
import java.util.Vector;

public class ImModelImpl
    implements NamesServiceListener, LoginListener, ImServiceListener, ImListener, ImModel
{

    /**
     * Iterates a copy of the listener list taken before any callback runs.
     */
    private void notifySendFailed(int reason)
    {
        Vector snapshot = (Vector)listeners.clone();
        for(Enumeration enumeration = snapshot.elements(); enumeration.hasMoreElements();)
            ((ImModelListener)enumeration.nextElement()).sendFailed(reason);

    }

    /**
     * Passes the current partner so each listener can tell whose typing indicator to clear.
     */
    private void notifyResponseCleared()
    {
        for(Enumeration enumeration = listeners.elements(); enumeration.hasMoreElements(); ((ImModelListener)enumeration.nextElement()).responseCleared(partner));
    }

    /**
     * Adopts a newly arriving conversation of the same type from the current partner: this model
     * listens to the new one and takes its partner details. Conversations of another type, or from
     * other users, are ignored.
     */
    public void imReceived(ImEvent imevent)
    {
        Im incomingIm = imevent.getIm();
        if(incomingIm.getType() != im.getType())
            return;
        if(incomingIm.getPartnerDetails().getId().equals(partner.getId()))
        {
            // Only an open current conversation is closed and unhooked before being replaced.
            if(isOmActive())
            {
                im.close(0);
                im.removeImListener(this);
            }
            im = incomingIm;
            im.addImListener(this);
            partner = incomingIm.getPartnerDetails();
        }
    }

    /**
     * Data type 1 carries typing signals; subtypes 0 and 1 match what sendResponseStarted and
     * sendResponseCleared send, and any other type or subtype is ignored.
     */
    public void dataReceived(ImEvent imevent)
    {
        if(imevent.getDataType() == 1)
            if(imevent.getDataSubType() == 0)
                notifyResponseStarted();
            else
            if(imevent.getDataSubType() == 1)
                notifyResponseCleared();
    }

    /**
     * In a chat with oneself the incoming copy is dropped; otherwise it would show twice, since
     * sendMessage has already delivered the same text as the user's own message.
     */
    public void textReceived(ImEvent imevent)
    {
        if(isSelfChat())
        {
            return;
        } else
        {
            String text = imevent.getText();
            deliverMessage(false, text);
            return;
        }
    }

    /**
     * Opens only when the constructor asked for it. Setting imOpening makes sendMessage queue text
     * instead of opening again, and makes closeChat wait for imOpened.
     */
    public void init()
    {
        if(openOnInit)
        {
            im.open();
            imOpening = true;
        }
    }

    /**
     * Returns a fresh array copy, or an empty array when the model keeps no transcript, so callers
     * never get null and cannot change the stored history.
     */
    public ChatMessage[] getChatTranscript()
    {
        ChatMessage messages[] = null;
        if(chatTranscript != null)
        {
            Vector transcript = chatTranscript;
            // Holding the Vector's own lock between size() and copyInto keeps an addElement on
            // another thread, which locks the same Vector, from changing the size in between.
            synchronized(transcript)
            {
                messages = new ChatMessage[chatTranscript.size()];
                chatTranscript.copyInto(messages);
            }
        } else
        {
            messages = new ChatMessage[0];
        }
        return messages;
    }

    /**
     * Does nothing when the session has no names component.
     */
    private void refreshNicknames()
    {
        if(namesService != null)
        {
            partner.setNickName(namesService.getNickname(partner));
            myUser.setNickName(namesService.getNickname(myUser));
        }
    }

    public STUser getPartner()
    {
        return partner;
    }

    /**
     * Builds a changed copy and swaps it in instead of editing the list, so a notification loop
     * already enumerating the old Vector sees no change; synchronized keeps two concurrent add or
     * remove calls from losing one update.
     */
    public synchronized void removeImModelListener(ImModelListener imModelListener)
    {
        Vector updatedListeners = (Vector)listeners.clone();
        updatedListeners.removeElement(imModelListener);
        listeners = updatedListeners;
    }

    /**
     * Clearing imOpening lets a later sendMessage open the conversation again.
     */
    public void imClosed(ImEvent imevent)
    {
        imOpening = false;
        notifyResponseCleared();
    }

    /**
     * Compares ids, so a chat with one's own user is detected even when the two STUser objects
     * differ.
     */
    private boolean isSelfChat()
    {
        return myUser.getId().equals(partner.getId());
    }

    /**
     * Hiding the view takes precedence over just disabling it. While an open is in flight,
     * registrations are kept and closePending is set; imOpened then replays the close as
     * closeChat(), which hides the view whatever flags were first given. Otherwise the
     * conversation is closed if open and the registrations the constructor made are removed.
     */
    public void closeChat(boolean closeView, boolean disableView)
    {
        if(closeView)
            requestShowView(false);
        else
        if(disableView)
            setViewEnabled(false);
        if(!imOpening)
        {
            if(isOmActive())
                im.close(0);
            im.removeImListener(this);
            imService.removeImServiceListener(this);
            communityService.removeLoginListener(this);
            if(namesService != null)
                namesService.removeNamesServiceListener(this);
        } else
        {
            closePending = true;
        }
    }

    /**
     * Registers with the messaging and login components unconditionally and with names only when
     * present; messaging and community are used without a null check, so the session must provide
     * them. encLevel starts from the given conversation's level, and a transcript with initial
     * capacity 50 exists only when keepTranscript is set.
     */
    public ImModelImpl(STSession stsession, STUser stuser, Im conversation, boolean openOnInit, boolean keepTranscript)
    {
        encLevel = EncLevel.ENC_LEVEL_RC2_40;
        pendingTexts = new Vector();
        imOpening = false;
        closePending = false;
        viewEnabled = true;
        listeners = new Vector();
        im = conversation;
        session = stsession;
        this.openOnInit = openOnInit;
        encLevel = conversation.getEncLevel();
        awarenessService = (AwarenessService)stsession.getCompApi("com.pelrara.sametime.awareness.AwarenessComp");
        imService = (InstantMessagingService)stsession.getCompApi("com.pelrara.sametime.im.ImComp");
        imService.addImServiceListener(this);
        communityService = (CommunityService)stsession.getCompApi("com.pelrara.sametime.community.STBase");
        communityService.addLoginListener(this);
        myUser = communityService.getLogin().getMyUserInstance();
        partner = stuser;
        namesService = (NamesService)stsession.getCompApi("com.pelrara.sametime.names.NamesComp");
        if(namesService != null)
        {
            namesService.addNamesServiceListener(this);
            refreshNicknames();
        }
        im.addImListener(this);
        if(keepTranscript)
            chatTranscript = new Vector(50);
    }

    public boolean isViewEnabled()
    {
        return viewEnabled;
    }

    /**
     * Typing signals are dropped rather than queued while the conversation is not open.
     */
    public synchronized void sendResponseStarted()
    {
        if(isOmActive())
            im.sendData(false, 1, 0, null);
    }

    public void closeChat()
    {
        closeChat(true, false);
    }

    /**
     * Reports the reason to listeners and disables sending; imOpening is cleared so the next
     * sendMessage tries to open again, while texts already in pendingTexts stay queued.
     */
    public void openImFailed(ImEvent imevent)
    {
        imOpening = false;
        notifySendFailed(imevent.getReason());
        setViewEnabled(false);
    }

    public void upgradeToMeeting(Vector invitedPeople, boolean convertIm2Mtg)
    {
        // Keeps the current level when it is lower than ENC_LEVEL_RC2_128, otherwise requests
        // ENC_LEVEL_RC2_40.
        EncLevel requestedLevel = encLevel.isLower(EncLevel.ENC_LEVEL_RC2_128) ? encLevel : EncLevel.ENC_LEVEL_RC2_40;
        // The meeting receives the invitees, the partner, whether this conversation is open and a
        // copy of the transcript.
        new MeetingHandler(ChatConstants.getMeetingType(invitedPeople), "Meeting", invitedPeople, requestedLevel, session, partner, isOmActive(), getChatTranscript());
        setViewEnabled(false);
    }

    public void nameDelimiterChanged(NamesEvent namesevent)
    {
        myUser.setNameDelimiter(namesevent.getNameDelimiter());
        partner.setNameDelimiter(namesevent.getNameDelimiter());
    }

    /**
     * Same copy-and-swap scheme as removeImModelListener.
     */
    public synchronized void addImModelListener(ImModelListener imModelListener)
    {
        Vector updatedListeners = (Vector)listeners.clone();
        updatedListeners.addElement(imModelListener);
        listeners = updatedListeners;
    }

    /**
     * Stores the flag and tells each listener whether sending is allowed; the loop header calls
     * enableSendMessage after the body picks the next listener.
     */
    private void setViewEnabled(boolean viewEnabled)
    {
        this.viewEnabled = viewEnabled;
        ImModelListener listener;
        for(Enumeration e = listeners.elements(); e.hasMoreElements(); listener.enableSendMessage(viewEnabled))
            listener = (ImModelListener)e.nextElement();

    }

    /**
     * Reads the conversation's own open state, not imOpening, so this is false while an open is
     * still in flight.
     */
    public boolean isOmActive()
    {
        return im.isOpen();
    }

    private void notifyResponseStarted()
    {
        for(Enumeration enumeration = listeners.elements(); enumeration.hasMoreElements(); ((ImModelListener)enumeration.nextElement()).responseStarted(partner));
    }

    /**
     * Serves both directions: isSelf is true for text the user sent and false for received text. A
     * received message re-enables a disabled view. Listeners are told before the message is
     * appended, so getChatTranscript called inside messageReceived does not yet include it.
     */
    private void deliverMessage(boolean isSelf, String text)
    {
        if(!isSelf && !viewEnabled)
            setViewEnabled(true);
        STUser sender = isSelf ? myUser : partner;
        ChatMessage chatmessage = new ChatMessage(sender, text, isSelf);
        for(Enumeration enumeration = listeners.elements(); enumeration.hasMoreElements(); ((ImModelListener)enumeration.nextElement()).messageReceived(chatmessage));
        if(chatTranscript != null)
            chatTranscript.addElement(chatmessage);
    }

    /**
     * Takes partner and partner status from the opened conversation, refreshes nicknames and shows
     * the view before flushing queued text, so those texts reach the partner after they were
     * already shown locally.
     */
    public void imOpened(ImEvent imevent)
    {

        Im openedIm = imevent.getIm();
        Debug.stAssert(openedIm.getType() == 1);
        Debug.println("Im Model Im Opened");
        imOpening = false;
        partner = openedIm.getPartnerDetails();
        partnerStatus = openedIm.getAcceptingSideStatus();
        refreshNicknames();
        requestShowView(true);
        // Sends through im, the conversation this model holds; that is assumed to be the same one
        // openedIm refers to.
        for(Enumeration enumeration = pendingTexts.elements(); enumeration.hasMoreElements(); im.sendText(true, (String)enumeration.nextElement()));
        // Cleared after the loop so each queued text is sent once; e.g. "a" then "b" typed before
        // the open completes go out as "a", then "b".
        pendingTexts.removeAllElements();
        EncLevel openedLevel = openedIm.getEncLevel();
        // Listeners hear of encryption only when the opened level differs from the one held.
        if(openedLevel != encLevel)
        {
            encLevel = openedLevel;
            notifyEncryptionModeChanged();
        }
        if(closePending)
        {
            // imOpening is already false here, so closeChat takes the closing branch and does not
            // set closePending again.
            closeChat();
            closePending = false;
        }
    }

    public void sendResponseCleared()
    {
        if(isOmActive())
            im.sendData(false, 1, 1, null);
    }

    public STSession getSession()
    {
        return session;
    }

    /**
     * Every message is shown locally at once through deliverMessage, whether it went out or was
     * queued. Only the first call while closed starts the open; later ones just queue.
     * Synchronized so two callers cannot both start an open.
     */
    public synchronized void sendMessage(String message)
    {
        if(isOmActive())
        {
            im.sendText(true, message);
        } else
        {
            if(!imOpening)
            {
                Debug.println("sendMessage: creating message");
                imOpening = true;
                im.open();
            }
            pendingTexts.addElement(message);
        }
        deliverMessage(true, message);
    }

    /**
     * A login as a different user closes the chat; the same user gets a fresh user instance and
     * nicknames, and sending is enabled again after loggedOut disabled it.
     */
    public void loggedIn(LoginEvent loginevent)
    {
        STObjectImpl stuser = communityService.getLogin().getMyUserInstance();
        if(!myUser.getId().equals(stuser.getId()))
        {
            closeChat();
            return;
        } else
        {
            myUser = communityService.getLogin().getMyUserInstance();
            refreshNicknames();
            setViewEnabled(true);
            return;
        }
    }

    public String getPartnerName()
    {
        return partner.getName();
    }

    private void notifyEncryptionModeChanged()
    {
        boolean encrypted = isEncrypted();
        for(Enumeration enumeration = listeners.elements(); enumeration.hasMoreElements(); ((ImModelListener)enumeration.nextElement()).encryptionModeChanged(encrypted));
    }

    /**
     * Copies only the nickname onto the held user objects, matched by id, so anyone holding those
     * objects sees the change.
     */
    public void nameChanged(NamesEvent namesevent)
    {
        STUser stuser = namesevent.getUser();
        if(stuser.getId().equals(myUser.getId()))
            myUser.setNickName(stuser.getNickName());
        if(stuser.getId().equals(partner.getId()))
            partner.setNickName(stuser.getNickName());
    }

    public void requestShowView(boolean visible)
    {
        ImModelListener listener;
        for(Enumeration e = listeners.elements(); e.hasMoreElements(); listener.setVisible(visible))
            listener = (ImModelListener)e.nextElement();
    }

    /**
     * Acts only when the level differs and the conversation is not open: it unhooks the current
     * conversation, creates a new type 1 conversation to the partner at the new level and opens
     * it. encLevel is not set here; imOpened updates it and notifies listeners when the open
     * completes.
     */
    public void setEncLevel(EncLevel newLevel)
    {
        if(newLevel != encLevel && !isOmActive())
        {
            im.removeImListener(this);
            im = imService.createIm(partner, newLevel, 1);
            imOpening = true;
            im.addImListener(this);
            im.open();
        }
    }

    public void loggedOut(LoginEvent loginevent)
    {
        setViewEnabled(false);
    }

    /**
     * True unless encLevel is lower than ENC_LEVEL_ALL.
     */
    public boolean isEncrypted()
    {
        return encLevel.isLower(EncLevel.ENC_LEVEL_ALL) ? false : true;
    }

    public void requestToFront()
    {
        ImModelListener listener;
        for(Enumeration e = listeners.elements(); e.hasMoreElements(); listener.toFront())
            listener = (ImModelListener)e.nextElement();

    }

    /**
     * Prefers a live status from the awareness component and caches it; when that component is
     * absent or knows no status, returns the last cached value, which imOpened also sets and which
     * is null before any open.
     */
    public STUserStatus getPartnerStatus()
    {
        if(awarenessService != null)
        {
            STUserStatus stUserStatus = awarenessService.findUserStatus(partner);
            if(stUserStatus != null)
                partnerStatus = stUserStatus;
        }
        return partnerStatus;
    }

    /**
     * Replaced whole by add and remove, never changed in place.
     */
    private Vector listeners;
    /**
     * The current conversation; imReceived and setEncLevel replace it.
     */
    private Im im;
    private STUser myUser;
    private STUser partner;
    private STSession session;
    private NamesService namesService;
    private AwarenessService awarenessService;
    private InstantMessagingService imService;
    private CommunityService communityService;
    private boolean openOnInit;
    private EncLevel encLevel;
    /**
     * Texts sent before the conversation opened, in send order, awaiting imOpened.
     */
    private Vector pendingTexts;
    /**
     * True from starting an open until imOpened, imClosed or openImFailed.
     */
    private boolean imOpening;
    /**
     * Set when closeChat arrives during an open; imOpened performs the close and clears it.
     */
    private boolean closePending;
    private boolean viewEnabled;
    /**
     * Null unless the constructor was asked to keep a transcript.
     */
    private Vector chatTranscript;
    private STUserStatus partnerStatus;
}
