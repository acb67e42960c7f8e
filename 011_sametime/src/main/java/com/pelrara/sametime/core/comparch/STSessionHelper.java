package com.pelrara.sametime.core.comparch;

import java.net.InetAddress;

/**
 * What the parts of one session learn about its login and server, kept so that other parts of the
 * same session can read it.
 */
public class STSessionHelper {

    /** The client's own protocol minor version; servers at least this new take several tokens. */
    private static final short MULTIPLE_TOKENS_SERVER_MINOR_VERSION = 0x2328;
    /**
     * isGroupPrivacySupported compares the server's minor version against this value.
     */
    private static final short GROUP_PRIVACY_SERVER_MINOR_VERSION = 0x1D4D;

    /**
     * -1 until a login is recorded. The accessors are synchronized so that the parts of a session
     * on other threads see each update.
     */
    private int loginType = -1;
    private String loginInfo;
    private InetAddress serverPovIp;
    private short serverMajorVersion;
    /**
     * Starts at 0, so both support checks return false until the server's minor version is set.
     */
    private short serverMinorVersion;
    private String xmlBlUimCommunityId;
    private String xmlBlUserId;
    private String xmlBlUserName;

    /**
     * Records the kind of login and what it names: 0 a user name, 4 an anonymous domain, 2 the
     * server application (its host once the kernel logs in), 1, 3, 5 and 6 the host of the
     * connection borrowed from another session.
     */
    public synchronized void setLoginInfo(int loginType, String loginInfo)
    {
        // Type and info are set together under the lock, so getHost never sees one without the
        // other.
        this.loginType = loginType;
        this.loginInfo = loginInfo;
    }

    public synchronized int getLoginType()
    {
        return loginType;
    }

    /**
     * The host recorded at login; null for the logins that record a user name or a domain.
     */
    public synchronized String getHost()
    {
        // Before any login is recorded the type is -1, so loginInfo is returned, and it is still
        // null.
        if (loginType == 0 || loginType == 4)
            return null;
        return loginInfo;
    }

    public synchronized boolean isServerApp()
    {
        return loginType == 2;
    }

    public synchronized void setServerPovIp(InetAddress serverPovIp)
    {
        this.serverPovIp = serverPovIp;
    }

    public synchronized InetAddress getServerPovIp()
    {
        return serverPovIp;
    }

    public synchronized void setServerMajorVersion(short major)
    {
        serverMajorVersion = major;
    }

    public synchronized void setServerMinorVersion(short minor)
    {
        serverMinorVersion = minor;
    }

    public synchronized boolean isGroupPrivacySupported()
    {
        // A signed short comparison, so a minor version above 0x7FFF reads as negative and counts
        // as unsupported.
        return serverMinorVersion >= GROUP_PRIVACY_SERVER_MINOR_VERSION;
    }

    public synchronized boolean multipleTokensSupported()
    {
        return serverMinorVersion >= MULTIPLE_TOKENS_SERVER_MINOR_VERSION;
    }

    public synchronized String getXmlBlUimCommunityId()
    {
        return xmlBlUimCommunityId;
    }

    public synchronized void setXmlBlUimCommunityId(String id)
    {
        xmlBlUimCommunityId = id;
    }

    public synchronized String getXmlBlUserId()
    {
        return xmlBlUserId;
    }

    public synchronized void setXmlBlUserId(String id)
    {
        xmlBlUserId = id;
    }

    public synchronized String getXmlBlUserName()
    {
        return xmlBlUserName;
    }

    public synchronized void setXmlBlUserName(String name)
    {
        xmlBlUserName = name;
    }
}
