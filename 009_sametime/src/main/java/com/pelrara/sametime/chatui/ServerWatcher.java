/*
 * Tracks which optional features each watched server reports, keeping one mutable ServerAttributes
 * record per server in a table. Callers register a server through addServer or
 * getServerAttributes, which adds it to an awareness watch list created in the constructor. If the
 * user's login carries a community name, a second copy of the server under that community is
 * watched as well. The attribute callbacks map every event back to the community-less server key
 * and set or clear fields on its record, so readers see the values change as events arrive.
 */
package com.pelrara.sametime.chatui;

import com.pelrara.sametime.awareness.AttributeEvent;
import com.pelrara.sametime.awareness.AttributeListener;
import com.pelrara.sametime.awareness.AwarenessService;
import com.pelrara.sametime.awareness.WatchList;
import com.pelrara.sametime.community.CommunityService;
import com.pelrara.sametime.community.Login;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.types.STExtendedAttribute;
import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.core.types.STServer;
import com.pelrara.sametime.core.types.STUserInstance;
import com.pelrara.sametime.core.util.Debug;

import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ServerWatcher implements AttributeListener {

    /**
     * Watch list that delivers attribute events for every added server to this object; it is
     * created and subscribed once, in the constructor.
     */
    WatchList m_watchList;
    /**
     * Maps each registered STServer, always under its community-less identity, to its
     * ServerAttributes record; entries are added by addServer and never removed here.
     */
    Hashtable m_watchedServers = new Hashtable();

    private CommunityService m_comm;
    private Logger m_logger
        = Logger.getLogger("com.pelrara.sametime.chatui");

    /**
     * Registers the attribute keys of interest with the awareness service before creating the
     * watch list, then subscribes to that list; the assert guards against a session without the
     * awareness component.
     */
    public ServerWatcher(STSession session) {
        AwarenessService api = (AwarenessService)
            session.getCompApi("com.pelrara.sametime.awareness.AwarenessComp");
        Debug.stAssert(api != null);
        m_comm = (CommunityService) session.getCompApi(
                                        "com.pelrara.sametime.community.STBase");

        /* Server attribute keys describing the available features */
        int [] filter = new int[] {
            9002,
            9003,
            9001,
            9010,
            9019,
            9018,
            9025,
            9024,
            9028,
            9029
        };

        api.addToAttrFilter(filter);

        m_watchList = api.createWatchList();
        m_watchList.addAttrListener(this);
    }

    /**
     * Lazy lookup: the first request for an unknown server registers it and returns null, and
     * later calls return the record, which stays at its defaults until attribute events fill it
     * in.
     */
    public ServerAttributes getServerAttributes(STServer server) {
        ServerAttributes svrAttrs = (ServerAttributes)
            m_watchedServers.get(server);
        if ( svrAttrs == null ) {
            addServer(server);
            return null;
        }

        return svrAttrs;
    }

    public void addServer(STServer server) {
        STServer logonServer;
        ServerAttributes svrAttrs = (ServerAttributes)
            m_watchedServers.get(server);

        // A repeat call for the same server changes nothing, so the server is never added to the
        // watch list twice.
        if ( svrAttrs != null ) return;

        m_watchedServers.put(server, new ServerAttributes());
        m_watchList.addItem(server);
        /*
         *  When logged in to a specific community, also watch the server
         *  under that community so its own features are reported.
         */
        String userCommunity = m_comm.getLogin().getMyUserInstance()
                                     .getCommunityName();
        // With an empty community name only the plain server is watched.
        if ( !userCommunity.equals("") ) {
            logonServer =
                new STServer(new STId(server.getId().getId(), userCommunity),
                             server.getName(),
                             server.getDesc());
            m_watchList.addItem(logonServer);
        }
    }

    public void attrChanged(AttributeEvent e) {

        // Events can arrive while there is no login or user instance; they are dropped rather than
        // dereferenced.
        Login l = m_comm.getLogin();
        if ( l == null ) return;
        STUserInstance u = l.getMyUserInstance();
        if ( null == u ) return;
        String userCommunity = u.getCommunityName();
        STServer originalWatchedObject = (STServer)e.getWatchedObject();
        STServer watchedObject         = originalWatchedObject;
        String watchedCommunity = watchedObject.getId().getCommunityName();

        // Events for the community-scoped copy are rebuilt with an empty community so they reach
        // the same table entry as the plain server added in addServer.
        if (!watchedCommunity.equals("")) {
            watchedObject =
                new STServer(new STId(watchedObject.getId().getId(), ""),
                             watchedObject.getName(),
                             watchedObject.getDesc());
        }

        ServerAttributes svrAttrs =
            (ServerAttributes) m_watchedServers.get(watchedObject);
        if ( svrAttrs == null ) {
            if (m_logger.isLoggable(Level.FINER)) {
                m_logger.logp(Level.FINER,
                          this.getClass().getName(),
                          "attrChanged",
                          "Server watcher got a changed event on an unwatched "+
                          "server");
            }
            return;
        }

        STExtendedAttribute[] attrs = e.getAttributeList();
        // Each key in the event sets one field: the feature keys set their flag to true, 9010
        // stores an integer port and 9028 a string; unknown keys are ignored.
        for (int i=0; i<attrs.length; i++) {
            if ( attrs[i].getKey() == 9029 )
                    svrAttrs.audioBridgeEnabled = true;
            else if ( attrs[i].getKey() == 9002 )
                    svrAttrs.audioEnabled = true;
            else if ( attrs[i].getKey() == 9003 )
                    svrAttrs.videoEnabled = true;
            else if ( attrs[i].getKey() == 9001 )
                    svrAttrs.meetingEnabled = true;
            else if ( attrs[i].getKey() == 9010 )
                    svrAttrs.sslPort = attrs[i].getInt();
            else if ( attrs[i].getKey() == 9019 )
                    svrAttrs.urlPushEnabled = true;
            else if ( attrs[i].getKey() == 9018 )
                    svrAttrs.questionsAndAnswersEnabled = true;
            else if ( attrs[i].getKey() == 9024 )
                    svrAttrs.appShareEnabled = true;
            else if ( attrs[i].getKey() == 9025 )
                    svrAttrs.wbEnabled = true;
            else if ( attrs[i].getKey() == 9028 ) {
                 // The meeting URL is taken only when the watched copy's scope matches the user's:
                 // with a user community "X", the plain server's value is skipped and the "X"
                 // copy's is kept; with no user community, only the plain server's value is used.
                 if ( (watchedCommunity.equals("")
                       && userCommunity.equals(""))
                      || (!watchedCommunity.equals("")
                          && !userCommunity.equals("")))
                 {
                     svrAttrs.meetingURL = attrs[i].getString();
                 }
             }
        }
    }

    /**
     * Reverses attrChanged for the single removed key, resetting flags to false, the port to 0 and
     * the URL to an empty string, after the same mapping to the community-less key.
     */
    public void attrRemoved(AttributeEvent e) {

        STServer originalWatchedObject = (STServer) e.getWatchedObject();
        STServer watchedObject = originalWatchedObject;
        String watchedCommunity = watchedObject.getId().getCommunityName();

        m_comm.getLogin().getMyUserInstance().getCommunityName();

        if (!watchedCommunity.equals("")) {
            watchedObject =
                new STServer(new STId(watchedObject.getId().getId(), ""),
                             watchedObject.getName(),
                             watchedObject.getDesc());
        }

        ServerAttributes svrAttrs =
            (ServerAttributes) m_watchedServers.get(watchedObject);

        if ( svrAttrs == null ) {
            if (m_logger.isLoggable(Level.FINER)) {
                m_logger.logp(Level.FINER,
                          this.getClass().getName(),
                          "attrRemoved",
                          "Server watcher got a removed event on an "+
                          "unwatched server");
            }
            return;
        }

        int attrKey = e.getAttributeKey();
        if ( attrKey == 9029 )
            svrAttrs.audioBridgeEnabled = false;
        else if ( attrKey == 9002 )
            svrAttrs.audioEnabled = false;
        else if ( attrKey == 9003 )
            svrAttrs.videoEnabled = false;
        else if ( attrKey == 9001 )
            svrAttrs.meetingEnabled = false;
        else if ( attrKey == 9010 )
            svrAttrs.sslPort = 0;
        else if ( attrKey == 9019 )
            svrAttrs.urlPushEnabled = false;
        else if ( attrKey == 9018 )
            svrAttrs.questionsAndAnswersEnabled = false;
        else if ( attrKey == 9025 )
            svrAttrs.wbEnabled = false;
        else if ( attrKey == 9024 )
            svrAttrs.appShareEnabled = false;
        else if ( attrKey == 9028 )
                svrAttrs.meetingURL = "";
    }

    public void attrContentQueried(AttributeEvent e) {
    }

    public void queryAttrContentFailed(AttributeEvent e) {
    }
}
