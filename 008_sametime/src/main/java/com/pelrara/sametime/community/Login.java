package com.pelrara.sametime.community;

import com.pelrara.sametime.core.types.STPrivacyList;
import com.pelrara.sametime.core.types.STServer;
import com.pelrara.sametime.core.types.STUserInstance;
import com.pelrara.sametime.core.types.STUserStatus;

/**
 * The login of the local user to the community, created by STBase on each login. It reads and
 * changes the user's own status, privacy list and server details through STBase.
 */
public class Login
{
    private STBase m_base;

    /**
     * Package-private, so only this package, STBase among it, creates a Login.
     */
    Login(STBase base)
    {
        m_base = base;
    }

    /** The user instance the client logged in with. */
    public STUserInstance getMyUserInstance()
    {
        return m_base.getUserInstance();
    }

    /** The most recently set status of the user. */
    public STUserStatus getMyStatus()
    {
        return m_base.getStatus();
    }

    /** The most recently set privacy list of the user. */
    public STPrivacyList getMyPrivacy()
    {
        return m_base.getPrivacy();
    }

    /** The server the user is logged in to. */
    public STServer getServer()
    {
        // Taken from the user instance; getConnectingServer asks STBase separately for the server
        // connected to.
        return getMyUserInstance().getServerId();
    }

    /** The server the client connected to. */
    public STServer getConnectingServer()
    {
        return m_base.getConnectingServer();
    }

    public int getServerVersion()
    {
        return m_base.getServerVersion();
    }

    public void changeMyStatus(STUserStatus status)
    {
        // Only hands the status to STBase; getMyStatus reads it back from there.
        m_base.setStatus(status);
    }

    public void changeMyPrivacy(STPrivacyList privacyList)
    {
        m_base.setPrivacy(privacyList);
    }

    // The results of status, privacy and name changes; the values are read back from STBase.
    void processMyStatusEvent(MyStatusEvent event)
    {
        // Only the changed id is consumed; every other id passes on unconsumed.
        if (event.getId() == MyStatusEvent.STATUS_CHANGED)
            event.setConsumed(true);
    }

    void processMyPrivacyEvent(MyPrivacyEvent event)
    {
        // A granted and a denied privacy change are both consumed.
        if (event.getId() == MyPrivacyEvent.PRIVACY_LIST_CHANGED || event.getId() == MyPrivacyEvent.PRIVACY_DENIED)
            event.setConsumed(true);
    }

    void processMyNameEvent(MyNameEvent event)
    {
        // A set and a denied name are both consumed.
        if (event.getId() == MyNameEvent.USER_NAME_SET || event.getId() == MyNameEvent.USER_NAME_DENIED)
            event.setConsumed(true);
    }
}
