package com.pelrara.sametime.stlinks.client;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The users and groups a page shows links for. Their watch requests go to the server once the
 * applet is logged in, and again after each new login; the server answers each watched user
 * with EVT_ADDED_USERS (name as asked, user id, display name) and each status with
 * EVT_USER_STATUS_CHANGED (user id, display name, status type, status text), which the page gets
 * as userStatusChanged().
 */
public class Links
{
    private STLinksApplet m_applet;
    /**
     * Kept so that every login (event 1001) can send them all again.
     */
    private Vector m_requests = new Vector();      // args of the add requests, in order
    private Hashtable m_names = new Hashtable();   // names asked for -> user id from the server
    private Hashtable m_watched = new Hashtable(); // user ids this page shows

    public Links(STLinksApplet applet)
    {
        m_applet = applet;
    }

    public void addUsers(String userIds, boolean canSubscribe)
    {
        StringTokenizer tk = new StringTokenizer(userIds, ";");
        while (tk.hasMoreTokens()) {
            // An empty id until EVT_ADDED_USERS gives one; getUserId reports null meanwhile.
            m_names.put(key(tk.nextToken()), "");
        }
        request(new String[] { "3", userIds, canSubscribe ? "1" : "0" });
    }

    public void addGroups(String groupIds)
    {
        request(new String[] { "34", groupIds });
    }

    private void request(String[] request)
    {
        m_requests.addElement(request);
        // While logged out the request is only queued; 1001 sends it later.
        if (STLinksApplet.m_isLoggedIn) {
            send(request);
        }
    }

    private void send(String[] request)
    {
        String[] args = new String[request.length - 1];
        System.arraycopy(request, 1, args, 0, args.length);
        // request[0] is the message type, the rest are its args: {"3", "a;b", "1"} becomes
        // sendMsg(3, {"a;b", "1"}).
        m_applet.sendMsg((short) Integer.parseInt(request[0]), args);
    }

    public void resetList()
    {
        // The server is asked to stop watching only while logged in. Ids are joined by ';', as
        // "u1;u2".
        if (STLinksApplet.m_isLoggedIn && !m_watched.isEmpty()) {
            String ids = "";
            for (Enumeration e = m_watched.keys(); e.hasMoreElements();) {
                ids += (ids.length() == 0 ? "" : ";") + e.nextElement();
            }
            m_applet.sendMsg((short) 4, new String[] { ids });
        }
        m_requests.removeAllElements();
        m_names.clear();
        m_watched.clear();
    }

    /** The user id the server gave for a name the page watches, or null. */
    public String getUserId(String userId)
    {
        String id = (String) m_names.get(key(userId));
        return (id == null || id.length() == 0) ? null : id;
    }

    public void appletStop()
    {
        resetList();
    }

    // The server forgets the watch list at logout
    public void loggedOut()
    {
        for (Enumeration e = m_names.keys(); e.hasMoreElements();) {
            // The names stay asked for, but their ids are forgotten until the next login answers
            // them again.
            m_names.put(e.nextElement(), "");
        }
        m_watched.clear();
    }

    public void msgReceived(short type, String[] args)
    {
        switch (type) {
        case 1001:
            for (Enumeration e = m_requests.elements(); e.hasMoreElements();) {
                send((String[]) e.nextElement());
            }
            break;

        case 2001:
            String name = key(args[0]);
            // Only names given to addUsers get an id, but every added user is watched.
            if (m_names.containsKey(name)) {
                m_names.put(name, args[1]);
            }
            m_watched.put(key(args[1]), args[2]);
            STLinksApplet.m_idToDisplayName.put(key(args[1]), args[2]);
            break;

        case 2002:
            String id = key(args[0]);
            // Statuses of users this page does not watch are ignored.
            if (m_watched.containsKey(id)) {
                STLinksApplet.m_userStatus.put(id, args[2]);
                STLinksApplet.m_userStatusMsg.put(id, args[3]);
                m_applet.notifyStatusChanged(id, args[1], args[2], args[3], "");
            }
            break;
        }
    }

    private String key(String userId)
    {
        return m_applet.isCaseSensitive() ? userId : userId.toLowerCase();
    }
}
