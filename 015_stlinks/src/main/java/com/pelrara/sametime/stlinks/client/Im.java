package com.pelrara.sametime.stlinks.client;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A one-to-one chat in an IM window page. The IM events (3001..3006) name the partner in args[0];
 * an IM received carries the partner's display name and the text in args[1] and args[2].
 */
public class Im
{
    /** partner id -> the chat so far: the partner's display name, then each line led by '1' (mine) or '2' */
    static Hashtable c_transcript = new Hashtable();

    private STLinksApplet m_applet;
    private String m_partnerId;
    private String m_partnerName;
    private Vector m_undisplayed = new Vector(); // IMs received and not yet shown by the page
    private boolean m_toolsAddedByMe = false;

    public Im(STLinksApplet applet, String title, String id, boolean chatInit)
    {
        m_applet = applet;
        // Lowercased unless case sensitive, so the transcript key and the sender check in
        // msgReceived match whatever case the server sends.
        m_partnerId = applet.isCaseSensitive() ? id : id.toLowerCase();
        m_partnerName = title;
        Vector transcript = (Vector) c_transcript.get(m_partnerId);
        if (transcript == null) {
            transcript = new Vector();
            transcript.addElement(title);
            c_transcript.put(m_partnerId, transcript);
        }
        // messages that came before the window was up
        Vector msgs = SessionCreator.getSessionCreator().ImWindowUp(id, applet);
        // Each queued message is the event id followed by its args: {"3001", id, name, text} is
        // replayed as msgReceived(3001, {id, name, text}).
        if (msgs != null) {
            for (Enumeration e = msgs.elements(); e.hasMoreElements();) {
                String[] tokens = (String[]) e.nextElement();
                String[] args = new String[tokens.length - 1];
                System.arraycopy(tokens, 1, args, 0, args.length);
                msgReceived((short) Integer.parseInt(tokens[0]), args);
            }
        }
    }

    public void msgReceived(short msgId, String[] args)
    {
        // Only IM events, 3000..3100, are handled here.
        if (msgId < 3000 || msgId > 3100) {
            return;
        }
        String from = m_applet.isCaseSensitive() ? args[0] : args[0].toLowerCase();
        // Events about any other partner are dropped.
        if (!from.equals(m_partnerId)) {
            return;
        }
        switch (msgId) {
        case 3001:
            m_partnerName = args[1];
            ((Vector) c_transcript.get(m_partnerId)).addElement("2" + args[2]);
            // Kept until chatMessageDisplayed, so that recoverLostMessages can hand it back.
            m_undisplayed.addElement(args);
            writeChatLine(args[2], m_partnerName, false);
            setUserTyping(m_partnerId, false);
            break;

        case 3002:
            m_applet.JSExecute("disableChat()");
            // The code arrives in decimal and is shown in hex: "255" gives
            // showSendDeniedMsg(0xff). A non-number throws NumberFormatException.
            m_applet.JSExecute("showSendDeniedMsg(0x" + Integer.toHexString(Integer.parseInt(args[1])) + ")");
            break;

        case 3003:
            setUserTyping(m_partnerId, true);
            break;

        case 3004:
            setUserTyping(m_partnerId, false);
            break;

        case 3005:
            // the chat goes on as an n-way chat (thread id, topic), which takes over the transcript
            SessionCreator.getSessionCreator().startImUpgarde(m_partnerId, args[1], args[2]);
            break;

        case 3006:
            // Tools are added only if this side did not start the upgrade itself.
            m_applet.launchMeeting(args[1], (short) Integer.parseInt(args[2]), true, !m_toolsAddedByMe);
            break;
        }
    }

    /** The page showed the oldest IM it was given. */
    public void chatMessageDisplayed(String userId)
    {
        if (!m_undisplayed.isEmpty()) {
            // Assumes the page shows IMs in the order they were given.
            m_undisplayed.removeElementAt(0);
        }
    }

    /** IMs the page never showed are handed back, so that they open a new IM window. */
    public void recoverLostMessages()
    {
        // Replaced before the loop, so any IM that comes back to this window meanwhile lands in
        // the new vector, not the one being enumerated.
        Vector lost = m_undisplayed;
        m_undisplayed = new Vector();
        for (Enumeration e = lost.elements(); e.hasMoreElements();) {
            SessionCreator.getSessionCreator().msgReceived((short) 3001, (String[]) e.nextElement());
        }
    }

    public void sendText(String text)
    {
        m_applet.sendMsg((short) 5, new String[] { m_partnerId, text });
        ((Vector) c_transcript.get(m_partnerId)).addElement("1" + text);
        writeChatLine(text, STLinksApplet.m_myDisplayName, true);
        setUserTyping(STLinksApplet.m_myUserId, false);
    }

    public void setIsTyping(boolean val)
    {
        m_applet.sendMsg(val ? (short) 6 : (short) 7, new String[] { m_partnerId });
        setUserTyping(STLinksApplet.m_myUserId, val);
    }

    public void inviteOthers(String users, String msg, String subj)
    {
        m_applet.sendMsg((short) 18, new String[] { m_partnerId, users, msg, subj });
    }

    public void upgradeToMeeting(String meetingType, String title, String topic)
    {
        m_applet.sendMsg((short) 8, new String[] { m_partnerId, m_applet.getActivities(meetingType), title, topic });
        m_toolsAddedByMe = true;
    }

    public void appletStop()
    {
        m_applet.sendMsg((short) 9, new String[] { m_partnerId });
        SessionCreator.getSessionCreator().ImClosed(m_partnerId);
    }

    private void writeChatLine(String message, String name, boolean isUser)
    {
        // Names and text are escaped before they go into the script call.
        m_applet.JSExecute("writeToTranscript(" + (isUser ? 1 : 2) + "," + STLinksApplet.escape(name) + "," + STLinksApplet.escape(message) + ")");
    }

    private void setUserTyping(String userId, boolean val)
    {
        m_applet.JSExecute("setTypingStatus(" + STLinksApplet.escape(userId) + "," + (val ? "true" : "false") + ");");
    }
}
