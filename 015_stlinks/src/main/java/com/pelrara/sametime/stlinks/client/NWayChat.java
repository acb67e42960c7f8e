/*
 * Connects one multi-party chat to the page's JavaScript and to the applet's message channel. The
 * constructor first replays earlier state: a saved IM transcript if the chat was upgraded from an
 * IM, then any buffered messages for this chat id, fed through msgReceived. If the chat was joined
 * from an invitation, it then sends message 11. After that, msgReceived renders incoming messages
 * 4000–4100 for this chat, and the outbound methods send numbered messages whose first argument is
 * the chat id. m_toolsAddedByMe is set by upgradeToMeeting and read when message 4009 arrives.
 */
package com.pelrara.sametime.stlinks.client;

import java.util.Enumeration;
import java.util.Vector;

public class NWayChat
{
    private STLinksApplet m_applet;
    private String       m_chatId;

    /**
     * Set only by upgradeToMeeting; when a 4009 arrives, launchMeeting is asked to add tools only
     * if this side did not request the upgrade.
     */
    private boolean      m_toolsAddedByMe = false;

    public NWayChat (STLinksApplet applet, String chatId)
    {
        m_applet = applet;
        m_chatId = chatId;
        // A non-null id means the chat came from an IM. Its transcript is taken out of
        // Im.c_transcript and written before the buffered messages, so older lines come first.
        String imId = SessionCreator.getSessionCreator().ImUpgraded(chatId);

        if (imId != null)
        {
            Vector v = (Vector)Im.c_transcript.remove(imId);
            restoreImTranscript(v);
        }

        // Each buffered entry is a token array whose first token is the decimal message id. For
        // example, {"4001","c1","u1","Ann","hi"} is replayed as id 4001 with args
        // {"c1","u1","Ann","hi"}.
        Vector msgs = SessionCreator.getSessionCreator().getNwayBuffer(chatId);
        if (msgs != null)
        {
            Enumeration msgEnum = msgs.elements();
            while (msgEnum.hasMoreElements())
            {
                String[] tokens = (String[])msgEnum.nextElement();
                short msgId = (short)Integer.parseInt(tokens[0]);
                String[] args = new String[tokens.length - 1];

                for (int i = 0;
                    i < args.length; i++)
                {
                    args[i] = tokens[i + 1];
                }

                msgReceived(msgId, args);
            }
        }

        if (SessionCreator.getSessionCreator().nWayJoinedFromInvitation(chatId))
        {
            String[] args = new String[1];
            args[0] = m_chatId;
            m_applet.sendMsg((short)11, args);
        }
    }

    /**
     * Ignores ids outside 4000..4100 and messages whose args[0] is not this chat id. args[1] is
     * the user id; it is lowercased when the applet is not case sensitive, so the map keys and the
     * comparison with m_myUserId use that form.
     */
    public void msgReceived (short msgId, String[] args)
    {

        String xUserId;
        if ( ( ( msgId >= 4000 ) && ( msgId <= 4100 ) ) &&
             ( args[0].equals( m_chatId ) ) )
        {
            xUserId = args[1];
            if ( !m_applet.isCaseSensitive() )
            {
                xUserId = xUserId.toLowerCase();
            }
            switch ( msgId )
            {
                case 4001:
                    // args[2] is the sender's name and args[3] the text. The line is marked as the
                    // local user's when the sender id equals m_myUserId, and a received line
                    // clears that sender's typing flag.
                    String chatMsg = args[3] ;
                    writeChatLine( chatMsg,
                                   args[2],
                                   xUserId.equals( m_applet.m_myUserId ) );
                    setUserTyping( xUserId, false );
                    break;

                case 4002:
                    setUserTyping( xUserId, true );
                    break;

                case 4003:
                    setUserTyping( xUserId, false );
                    break;

                case 4006:
                    // Stores the display name before notifying the page, so later lookups by user
                    // id find it.
                    m_applet.m_idToDisplayName.put(xUserId, args[2]);
                    m_applet.JSExecute("st_userJoined(" + STLinksApplet.escape(xUserId) + "," + STLinksApplet.escape(args[2])  + ")");
                    break;

                case 4007:
                    m_applet.JSExecute("st_userLeft(" + STLinksApplet.escape(xUserId) + ")");
                    break;

                case 4008:
                    // args[1] is parsed as a decimal number and passed to the page as a hex
                    // literal; for example, "255" becomes 0xff.
                    String alarmStr = "0x" + Integer.toHexString(Integer.parseInt(args[1]));
                    m_applet.JSExecute("disableChat()");
                    m_applet.JSExecute("showSendDeniedMsg(" + alarmStr +")");
                    break;

                case 4009:
                    String placeName = args[1] ;
                    // The mask arrives as decimal text and is narrowed to short, so values above
                    // 32767 wrap.
                    short toolsMask = (short) Integer.parseInt( args[2] );
                    m_applet.launchMeeting( placeName,
                                            toolsMask,
                                            true,                // made a meeting
                                            !m_toolsAddedByMe ); // addTools
                    break;

                case 4010:
                    String statusType  = args[2];
                    String statusText  = args[3];
                    // Caches the status in the applet's tables before notifying, with empty
                    // strings for the name and the last argument.
                    m_applet.m_userStatus.put(xUserId, statusType);
                    m_applet.m_userStatusMsg.put(xUserId, statusText) ;

                    m_applet.notifyStatusChanged(xUserId, "", statusType,
                                                 statusText, "");
                    break;
            }
        }
    }

    public void sendText (String text)
    {
        String[] args = new String[2];
        args[0] = m_chatId;
        args[1] = text;
        // args are the chat id and the text.
        m_applet.sendMsg((short)13, args);
        /*
             * Local user is no longer typing after send
         */
        setUserTyping(m_applet.m_myUserId, false);

    }

    /**
     * Sends 15 when typing starts and 16 when it stops, and updates the local indicator at once
     * rather than waiting for any echo.
     */
    public void setIsTyping (boolean val)
    {
        String[] args = new String[1];
        args[0] = m_chatId;

        if (val)
        {
            m_applet.sendMsg((short)15, args);
        }
        else
        {
            m_applet.sendMsg((short)16, args);
        }
        setUserTyping(m_applet.m_myUserId, val);

    }

    public void inviteOthers (String users, String msg, String subj)
    {
        String[] args = new String[4];
        args[0] = m_chatId;
        args[1] = users;
        args[2] = msg;
        args[3] = subj;
        m_applet.sendMsg((short)19, args);
    }

    public void upgradeToMeeting (String title)
    {
        String[] args = new String[2];
        args[0] = m_chatId;
        args[1] = title;
        m_applet.sendMsg((short)14, args);

        m_toolsAddedByMe = true;
    }

    /**
     * Sends message 12 with only the chat id; no local state changes.
     */
    public void appletStop ()
    {
        String[] args = new String[1];
        args[0] = m_chatId;
        m_applet.sendMsg((short)12, args);

    }
    private void writeChatLine (String message, String name, boolean isUser)
    {
        // Transcript kind 1 marks the local user's lines and 2 everyone else's. Name and message
        // pass through STLinksApplet.escape before being placed in the script call.
        m_applet.JSExecute("writeToTranscript("+ ( isUser ? 1 : 2 ) + "," + STLinksApplet.escape(name) + "," + STLinksApplet.escape(message) + ")" );

    }

    private void setUserTyping (String _userId, boolean val)
    {

        m_applet.JSExecute("setTypingStatus(" + STLinksApplet.escape(_userId) + "," +
                           ( val ? "true" : "false" ) + ");" );

    }

    /**
     * Expects element 0 to be the other party's display name and each later string to start with a
     * flag character: '1' means the local user, anything else the other party. For example,
     * "1Hello" writes "Hello" under m_myDisplayName. Each line needs at least the flag character.
     */
    private void restoreImTranscript (Vector c_transcript)
    {
        String theirDisplayName = (String)c_transcript.firstElement();

        Enumeration myLines = c_transcript.elements();

        // First element is the other party's display name, not a line
        myLines.nextElement();

        while (myLines.hasMoreElements())
        {
            String elem = (String)myLines.nextElement();
            boolean isFromMe = (elem.charAt(0) == '1');
            String theLine = elem.substring(1);
            String lineDisplayName = isFromMe ? m_applet.m_myDisplayName : theirDisplayName;
            writeChatLine(theLine, lineDisplayName, isFromMe);
        }
    }

}
