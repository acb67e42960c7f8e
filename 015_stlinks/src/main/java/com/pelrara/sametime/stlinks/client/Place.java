/*
 * Tracks membership of named places in static tables shared by every applet in the same JVM, keyed
 * by place id. These tables hold the applets registered per place, a per-place table of UserInfo
 * keyed by user id, and the places left with a delay. enterPlace and leavePlace register and
 * unregister an applet and send the enter or leave requests. Network messages have two entry
 * points: the static placeMsgReceived updates the shared tables, and each instance's msgReceived
 * reports the same event to its page. For 8003 and 8004, the counts the instance reports assume it
 * reads the shared table before placeMsgReceived updates it for the same message.
 */
package com.pelrara.sametime.stlinks.client;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class Place
{
    private STLinksApplet m_applet;
    private String       m_placeId;
    /**
     * Controls only writeChatLine, setUserTyping and the 8001 chat disable; count events reach the
     * page either way.
     */
    public boolean m_isPlaceWindow;
    /**
     * Passed by appletStop to leavePlace.
     */
    boolean m_bDelayOnLeave;


    class UserInfo
    {
        String name;
        String userId;
        String statusType;
        String statusMsg;
        /**
         * Number of enter events for this user id not yet matched by a leave; the entry is removed
         * when it reaches 0.
         */
        int     loginCount;
    }

    /**
     * The presence of a place id in m_peopleInPlace acts as the entered flag; leavePlace returns
     * early without it.
     */
    private static Hashtable m_appletsInPlace       = new Hashtable();
    private static Hashtable m_peopleInPlace        = new Hashtable();
    private static Vector    m_placesLeftWithDelay  = new Vector();

    /**
     * Static and overwritten by every constructor given a non-null applet, so the last such applet
     * decides case handling for all places, including the static handler.
     */
    private static boolean isCaseSensitive = true;

    public Place (STLinksApplet applet, String placeName, boolean win, boolean bOnLeave)
    {
	m_applet        = applet;
	m_placeId       = placeName;
	m_isPlaceWindow = win;
	m_bDelayOnLeave = bOnLeave;

	if (m_applet!=null)
	{
	    isCaseSensitive = m_applet.isCaseSensitive();
	}
    }

    /**
     * Locks Place.class around the shared tables. The first applet for a place sends 25 and
     * creates empty tables. Later applets join the list and replay every cached person as a join
     * plus a status notification. A place still pending a delayed leave has 25 sent again and is
     * removed from that list.
     */
    public synchronized void enterPlace ()
    {
	synchronized (Place.class) {
	if (m_peopleInPlace.containsKey(m_placeId))
	{
	    /*
	     * Is there any chance we're reentering a place we've left?
	     */

	    if (m_placesLeftWithDelay.contains(m_placeId))
	    {
		m_placesLeftWithDelay.removeElement(m_placeId);
		/* Re-send the enter request for a place that was left with a delay.
		 */
		String[] args = new String[1];
		args[0] = m_placeId;
		m_applet.sendMsg((short)25, args);
	    }

	    ((Vector)m_appletsInPlace.get(m_placeId)).addElement(m_applet);

	    Hashtable hash = (Hashtable)m_peopleInPlace.get(m_placeId);
	    sendCountEvent(hash.size());

	    Enumeration people = hash.elements();
            UserInfo info;

            while (people.hasMoreElements())
            {
                info = (UserInfo)people.nextElement();
		m_applet.JSExecute("st_userJoined(" + STLinksApplet.escape(info.userId) + "," + STLinksApplet.escape(info.name) + "," + STLinksApplet.escape(m_placeId)  + ")");
        	m_applet.notifyStatusChanged(info.userId,info.name,info.statusType,info.statusMsg,"");
            }

	}
	else
	{
	    String[] args = new String[1];
	    args[0] = m_placeId;
	    m_applet.sendMsg((short)25, args);
            Vector v = new Vector();
            v.addElement(m_applet);
            m_appletsInPlace.put(m_placeId, v);
            m_peopleInPlace.put(m_placeId, new Hashtable());
	}
	}
    }

    /**
     * Removes this applet from the place. When it was the last one, a delayed leave sends 36 with
     * "30000" and keeps the tables so a re-entry can reuse them; otherwise 26 is sent and both
     * tables are dropped. The page gets a count of 0 and st_leftPlace in every case that passes
     * the first check.
     */
    public synchronized void leavePlace (boolean _delay)
    {
	if (!m_peopleInPlace.containsKey(m_placeId))
	{
	    return;
	}

	Vector v = (Vector)m_appletsInPlace.get(m_placeId);
	Debug.assert__2 (v.contains(m_applet), "Leave Place: Not registered to Place");
	boolean wasInPlace = v.removeElement(m_applet);

	if (wasInPlace && v.size()==0)
	{
            if (_delay)
            {
		Debug.assert_ (!m_placesLeftWithDelay.contains(m_placeId));
		m_placesLeftWithDelay.addElement(m_placeId);
		String[] args = new String[2];
		args[0] = m_placeId;
		args[1] = "30000";
		m_applet.sendMsg( (short)36, args );
            }
            else
            {
		String[] args = new String[1];
		args[0] = m_placeId;
		m_applet.sendMsg( (short)26, args );
		m_peopleInPlace.remove(m_placeId);
		m_appletsInPlace.remove(m_placeId);
            }
	}
	sendCountEvent(0);
        m_applet.JSExecute("st_leftPlace()");
    }

    /**
     * Replaces all three tables with empty ones; existing Place objects are not touched.
     */
    public static void loggedOut ()
    {
	m_appletsInPlace  = new Hashtable();
	m_peopleInPlace   = new Hashtable();
	m_placesLeftWithDelay = new Vector();
    }



    /**
     * Updates the program-wide status tables even for users not in the place. Only users present
     * get their UserInfo updated, and only when an applet is given is a notification sent; the
     * static path passes null.
     */
    private static void onUserStatusChanged (String placeId, String[] args, STLinksApplet applet )
    {
        String xUserId = args[1] ;

	if ( !isCaseSensitive )
	{
	    xUserId = xUserId.toLowerCase();
	}

        String statusType = args[2] ;
        String statusMsg = args[3] ;
        STLinksApplet.m_userStatus.put( xUserId, statusType );
        STLinksApplet.m_userStatusMsg.put( xUserId, statusMsg) ;

        Hashtable peopleHere = (Hashtable)m_peopleInPlace.get(placeId);
        Debug.assert__2 (peopleHere!=null, "Place Change Status: peopleHere!=null");
        if ( !peopleHere.containsKey(xUserId) ) return ; /* don't care */
        UserInfo info = (UserInfo)peopleHere.get(xUserId);

        info.statusType = statusType;
        info.statusMsg  = statusMsg;
        if (applet!=null)
        {
    	    applet.notifyStatusChanged( xUserId, info.name, statusType, statusMsg, "" );
        }
    }

/*-----------------------------------------------------------------------------------------------
    Handle message from network for this place
-----------------------------------------------------------------------------------------------*/

    public void msgReceived (short msgId, String[] args)
    {
	String xUserId;

	// Messages outside 8000..8100 or for another place are ignored; args[0] is the place id and
	// args[1] the user id.
	if (!((msgId>=8000)&&(msgId<=8100))) return;
	if (!args[0].equals(m_placeId)) return;

	switch (msgId)
	{
	    case 8001:
		if (m_isPlaceWindow)
		{
		    m_applet.JSExecute("disableChat()");
		}
		break;

	    case 8003:
	    {
		Hashtable hash = (Hashtable)m_peopleInPlace.get(m_placeId);
		    Debug.assert__2 (hash!=null, "Entered place: peopleHere!=null");
		if ( !isCaseSensitive )
		{
		    xUserId = args[1].toLowerCase();
		}
		else
		{
		    xUserId = args[1];
		}

		if (!hash.containsKey(xUserId))
		{
            	    // The user is not yet in the shared table, so the new count is its size plus
            	    // one; for example, 3 cached people report 4.
            	    sendCountEvent(hash.size()+1);
		    m_applet.JSExecute("st_userJoined(" + STLinksApplet.escape(xUserId) + "," + STLinksApplet.escape(args[2])  + "," + STLinksApplet.escape(m_placeId)  + ")");
		}	    // A user already in our hash has rejoined,
	    }
	    break;  // so the count is not updated

	    case 8004:
	    {
		Hashtable hash = (Hashtable)m_peopleInPlace.get(m_placeId);
			Debug.assert__2 (hash!=null, "Left place: peopleHere!=null");
		if ( !isCaseSensitive )
		{
		    xUserId = args[1].toLowerCase();
		}
		else
		{
		    xUserId = args[1];
		}

		UserInfo info =  (UserInfo)hash.get(xUserId);
		Debug.assert__2 (info!=null, "User Left Place: No such user");

		// A count of 1 means this leave ends the user's last login, so the page gets size minus
		// one; if logins remain, nothing is shown.
		if (info.loginCount==1)
		{
		    sendCountEvent(hash.size()-1);
		    m_applet.JSExecute("st_userLeft(" + STLinksApplet.escape(xUserId) + "," + STLinksApplet.escape((String)m_applet.m_idToDisplayName.get(xUserId)) + "," + STLinksApplet.escape(m_placeId) + ")");
		}
	    }
	    break;

	    case 8006:
		String rawUserId = isCaseSensitive ? args[1] : args[1].toLowerCase();
		// The display name comes from m_idToDisplayName, which the static 8003 branch fills.
		String req = (String)m_applet.m_idToDisplayName.get(rawUserId);
		String text = args[2];
		writeChatLine(text,req,rawUserId.equals(m_applet.m_myUserId));
	        setUserTyping( rawUserId, false );
		break;

	    case 8007: /* Status of person in Place are cached in static(program-wide)
					 *  objects */
		onUserStatusChanged(m_placeId, args, m_applet );
	        break;

	    case 8008:
		if ( !isCaseSensitive )
		{
		    setUserTyping(args[1].toLowerCase(), true );
		}
		else
		{
		    setUserTyping(args[1], true );
		}
		break;

	    case 8009:
		if ( !isCaseSensitive )
		{
		    setUserTyping(args[1].toLowerCase(), false );
		}
		else
		{
		    setUserTyping(args[1], false );
		}
		break;
	}
    }

    public static void placeMsgReceived (short msgId, String[] args)
    {
	 /* Maintains the shared, program-wide place state */
	if (!((msgId>=8000)&&(msgId<=8100))) return;
	 String placeId = args[0];
	 String xUserId;

        switch (msgId)
        {
            case 8001:
        	// The place is pending a delayed leave, so its shared tables are dropped and a later
        	// enterPlace starts afresh with message 25.
        	if (m_placesLeftWithDelay.contains(placeId))
        	{
        	    m_placesLeftWithDelay.removeElement(placeId);
        	    m_appletsInPlace.remove(placeId);
        	    m_peopleInPlace.remove(placeId);
        	}
        	break;

	    case 8003:
	    {
		Hashtable hash = (Hashtable)m_peopleInPlace.get(placeId);
		Debug.assert__2 (hash!=null, "Entered place: peopleHere!=null");
		if ( !isCaseSensitive )
		{
		    xUserId = args[1].toLowerCase();
		}
		else
		{
		    xUserId = args[1];
		}

		UserInfo userInfo = (UserInfo)hash.get(xUserId);
		if (userInfo !=null)        // User already in place: count another login
		{
		    userInfo.loginCount++;
		}
		else
		{
		    // This Place has a null applet and exists only as the outer instance needed to create
		    // the inner UserInfo; the constructor skips the applet when it is null.
		    Place pl = new Place(null,null,false,false);
		    UserInfo info = pl.new UserInfo();
		    info.name = args[2];
		    info.userId = xUserId;
		    // New members start with status type "0" and an empty message until an 8007 arrives.
		    info.statusType = "0";
		    info.statusMsg = "";
		    info.loginCount = 1;
		    hash.put(info.userId, info) ;

		    STLinksApplet.m_idToDisplayName.put(info.userId, info.name);
		}
	    }
	    break;

            case 8004:
            {
		Hashtable hash = (Hashtable)m_peopleInPlace.get(placeId);
				Debug.assert__2 (hash!=null, "Left place: peopleHere!=null");
		if ( !isCaseSensitive )
		{
		    xUserId = args[1].toLowerCase();
		}
		else
		{
		    xUserId = args[1];
		}

		UserInfo info =  (UserInfo)hash.get(xUserId);
		Debug.assert__2 (info!=null, "User Left Place: No such user");
		// The entry is removed only once every login of that id has left; for example, two enters
		// and one leave keep the user listed with a count of 1.
		info.loginCount--;
				Debug.assert__2 (info.loginCount>=0, "Negative login count");

		if (info.loginCount==0)
		{
		    hash.remove(xUserId);
		    Debug.assert__2 (hash.size()>0, "No people left in place");
		}
            }
	    break;
            case 8007:
            {
                onUserStatusChanged(placeId, args, null );
            }
            break;
        }
    }

    public void sendText (String text)
    {
	String[] args = new String[2];
	args[0] = m_placeId;
	args[1] = text;
	// args are the place id and the text.
	m_applet.sendMsg((short)27, args);
	/*
	     * Local user is no longer typing after send
	 */
	setUserTyping(m_applet.m_myUserId, false);
    }

    /**
     * Sends 28 when typing starts and 29 when it stops.
     */
    public void setIsTyping ( boolean val )
    {
	String[] args = new String[1];
	args[0] = m_placeId;
	if ( val )
	    m_applet.sendMsg((short)28, args);
	else
	    m_applet.sendMsg((short)29, args);
    /*
     * Local user is (no longer) typing
     */
	setUserTyping(m_applet.m_myUserId, val);
    }




    public void appletStop()
    {
	leavePlace(m_bDelayOnLeave);
    }

    private void writeChatLine(String message, String name, boolean isUser)
    {
        if (m_isPlaceWindow)
            m_applet.JSExecute("writeToTranscript("+ ( isUser ? 1 : 2 ) + "," + STLinksApplet.escape(name) + "," + STLinksApplet.escape(message) + ")" );
    }

    private void setUserTyping(String _userId, boolean val)
    {
        if (m_isPlaceWindow)
            m_applet.JSExecute("setTypingStatus("+ STLinksApplet.escape(_userId) + "," +( val ? "true" : "false") + ");" );
            
    }

    /**
     * Sent whether or not this is a place window, with the place id escaped and the count as a
     * bare number.
     */
    private void sendCountEvent(int c)
    {
        m_applet.JSExecute("st_placeCount("+ STLinksApplet.escape(m_placeId) + "," + c + ")");
    }

}
