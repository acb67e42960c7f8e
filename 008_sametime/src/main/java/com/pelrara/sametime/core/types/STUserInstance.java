/*
 * Describes one logged-in user session: a login id, a login type bit field, the user's STId, name
 * and description, plus an optional IP address and server. It is read from and written to an
 * NdrOutputStream/NdrInputStream in a fixed field order, with a boolean that says whether the
 * detail fields follow. The version and network IP are set only through setters and are never
 * serialized.
 */
package com.pelrara.sametime.core.types;

import com.pelrara.sametime.core.util.NdrInputStream;
import com.pelrara.sametime.core.util.NdrOutputStream;

import java.io.IOException;
import java.net.InetAddress;

public class STUserInstance extends STUser implements Cloneable
{
    public final static short VPK_LOGIN_PROP_PASSIVE = 0x40;

    public final static short LT_USER_JAVA_COMP = 0x1001;
    public final static short LT_USER_JAVA_APP = 0x1003;
    /**
     * Bit tested by isAnon. For example, type 0x1801 (0x1001 with this bit) is anonymous, while
     * 0x1001 is not.
     */
    public final static short LT_ANON_MASK = 0x0800;
    public final static short LT_SERVER_APP_MASK = (short)0x2000;
    public final static short LT_MUX_APP_MASK = (short)0x4000;

    public final static short LT_SERVER_APP = LT_SERVER_APP_MASK;
    /**
     * Combines both masks: 0x2000 | 0x4000 = 0x6000.
     */
    public final static short LT_MUX_APP = LT_SERVER_APP | LT_MUX_APP_MASK;
    public final static short LT_LIGHT_CLIENT_USER = 0x100A;
    public final static short LT_TEL_CLIENT_USER = 0x17AA;

    private STLoginId m_loginId;
    private short m_loginType;
    private STServer m_server;
    private InetAddress m_ip;
    private int m_version;
    private InetAddress m_netIp;

    public STUserInstance(STLoginId loginId, short loginType, STId id, 
      String name, String desc, InetAddress ip, STServer server)
    {
	super(id, name, desc);
	m_loginId = loginId;
	m_loginType = loginType;
	m_ip = ip;
	m_server = server;
    }

    public STUserInstance(NdrInputStream inStream) throws IOException
    {
	this(inStream, false);
    }

    /**
     * The field order here must match dump: login id, login type, user id, name, community name,
     * then the details flag. bExtendedInet picks the address encoding and must match the writer's
     * choice.
     */
    public STUserInstance(NdrInputStream inStream, boolean bExtendedInet) throws IOException
    {
	super(null, "", "");

	String loginIdString = inStream.readUTF();
	m_loginType = inStream.readShort();
	String id = inStream.readUTF();
	setName(inStream.readUTF());
	String communityName = inStream.readUTF();
	setId(new STId(id, communityName));
	// The login id and the user id share the one community name read above.
	m_loginId = new STLoginId(loginIdString, communityName);

	boolean bDetails = inStream.readBoolean();
	if (bDetails) {
	    setDesc(inStream.readUTF());
	    m_ip = inStream.readInetAddress(bExtendedInet);
	    String serverIdString = inStream.readUTF();
	    // Only the server's id string is on the wire, so the server is rebuilt with an empty
	    // community, name and description.
	    STId serverId = new STId(serverIdString, "");
	    m_server = new STServer(serverId, "", "");
	} else {
	    setDesc("");
	    m_ip = null;
	    m_server = null;
	}
    }

    public void dump(NdrOutputStream outStream, boolean bDetails) throws IOException {
	dump(outStream, bDetails, false);
    }

    /**
     * The login id's community is not written; the reader takes it from the user id's community.
     */
    public void dump(NdrOutputStream outStream, boolean bDetails, boolean bExtendedInet) throws IOException {
	outStream.writeUTF(m_loginId.getId());
	outStream.writeShort(m_loginType);
	outStream.writeUTF(getId().getId());
	outStream.writeUTF(getName());
	outStream.writeUTF(getId().getCommunityName());

	outStream.writeBoolean(bDetails);
	if (bDetails) {
	    outStream.writeUTF(getDesc());
	    outStream.writeInetAddress(m_ip, bExtendedInet);
	    // When bDetails is true, m_server must not be null.
	    outStream.writeUTF(m_server.getId().getId());
	}
    }

    /**
     * Writes the short form, with the details flag false and no details.
     */
    public void dump(NdrOutputStream outStream) throws IOException
    {
	dump(outStream, false);
    }

    /**
     * Builds a new instance that shares the same login id, STId, IP and server references. The
     * version and network IP are not passed, so they start at 0 and null.
     */
    public Object clone()
    {
	return new STUserInstance(m_loginId, m_loginType, getId(), getName(), getDesc(), m_ip, m_server);
    }

    public short getLoginType() { return m_loginType; }

    public boolean isAnon() { return (m_loginType & LT_ANON_MASK) == LT_ANON_MASK ; }

    public void setName(String name)
    {
	super.setName(name);
    }

    public String getCommunityName()
    {
	return getId().getCommunityName();
    }

    public STServer getServerId()
    {
	return m_server;
    }

    public STLoginId getLoginId()
    {
	return m_loginId;
    }

    public int getVersion()
    {
        return m_version;
    }

    public void setVersion(int version)
    {
        m_version = version;
    }

    /**
     * Prints the STUser part, the login id and the version, but not the login type, IP or server.
     */
    public String toString()
    {
	StringBuffer buffer = new StringBuffer("{");
	buffer.append(super.toString());
	buffer.append("loginId = ");
	buffer.append(m_loginId.toString());
	buffer.append("version = ");
	buffer.append(m_version);
	buffer.append("}");
	return new String(buffer);
    }

    public InetAddress getIp() {
      return m_ip;
    }

    public InetAddress getNetIp()
    {
	return m_netIp;
    }

    public void setNetIp(InetAddress ip)
    {
	m_netIp = ip;
    }
}
