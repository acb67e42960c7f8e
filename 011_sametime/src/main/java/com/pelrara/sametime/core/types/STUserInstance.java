/*
 * Describes one login of a user. On top of the STUser id, name and description, it holds a login
 * id and a login type, plus an IP address and a server when sent in detailed form. dump and the
 * stream constructor share one field order: login id string, login type, user id string, name,
 * community, a detailed flag, and then description, IP and server id only when the flag is true.
 * isAnon tests one bit of the login type.
 */
package com.pelrara.sametime.core.types;

import com.pelrara.sametime.core.util.NdrInputStream;
import com.pelrara.sametime.core.util.NdrOutputStream;

import java.io.IOException;
import java.net.InetAddress;

public class STUserInstance extends STUser implements Cloneable
{
    public static final short LT_USER_JAVA_COMP = 4097; 
    
    public static final short LT_USER_JAVA_APP = 4099; // 0x1003  
	
    public static final short LT_ANON_MASK = 0x0800; // 2048
    
    private short loginType;
    private STLoginId loginId;
    private InetAddress ip;
    private STServer serverId;

    public short getLoginType()
    {
        return loginType;
    }

    public Object clone()
    {
        // The copy shares the same login id, id, address and server objects. STUser fields such as
        // the nickname get their constructor defaults rather than this instance's values.
        return new STUserInstance(loginId, loginType, getId(), getName(), getDesc(), ip, serverId);
    }

    public void setName(String name)
    {
        super.setName(name);
    }

    public void dump(NdrOutputStream out, boolean detailed)
            throws IOException
    {
        out.writeUTF(loginId.getId());
        out.writeShort(loginType);
        out.writeUTF(getId().getId());
        out.writeUTF(getName());
        out.writeUTF(getId().getCommunityName());
        out.writeBoolean(detailed);
        // Detailed output needs a non-null ip and serverId, which the stream constructor leaves
        // null when the flag it read was false.
        if (detailed)
        {
            out.writeUTF(getDesc());
            out.writeInetAddress(ip);
            out.writeUTF(serverId.getId().getId());
        }
    }

    public String getCommunityName()
    {
        return getId().getCommunityName();
    }

    public STLoginId getLoginId()
    {
        return loginId;
    }

    public InetAddress getIp()
    {
        return ip;
    }

    public STUserInstance(NdrInputStream in)
            throws IOException
    {
        // The id stays null until setId below, because the community name comes later in the
        // stream.
        super(null, "", "");
        String userId = in.readUTF();
        loginType = in.readShort();
        // Despite the local's name, this third string is the id string that dump writes from
        // getId().getId().
        String name = in.readUTF();
        setName(in.readUTF());
        String communityName = in.readUTF();
        setId(new STId(name, communityName));
        loginId = new STLoginId(userId, communityName);
        if (in.readBoolean())
        {
            setDesc(in.readUTF());
            ip = in.readInetAddress();
            String serverIdString = in.readUTF();
            // Only the server's id string travels on the wire, so the server is rebuilt with an
            // empty community, name and description.
            STId serverStId = new STId(serverIdString, "");
            serverId = new STServer(serverStId, "", "");
        }
        else
        {
            setDesc("");
            ip = null;
            serverId = null;
        }
    }

    public STUserInstance(STLoginId loginId, short loginType, STId id, String name, String desc, InetAddress ip, STServer serverId)
    {
        super(id, name, desc);
        this.loginId = loginId;
        this.loginType = loginType;
        this.ip = ip;
        this.serverId = serverId;
    }

    public String toString()
    {
        StringBuffer buffer = new StringBuffer("{");
        buffer.append(super.toString());
        buffer.append("loginId = ");
        buffer.append(loginId.toString());
        buffer.append("}");
        return buffer.toString();
    }

    public boolean isAnon()
    {
        short lt = loginType;
        boolean ret = false;

        // For example, LT_USER_JAVA_APP, 0x1003, has bit 0x0800 clear and so is not anonymous,
        // while 0x1803 would be.
        if ((lt & LT_ANON_MASK) == LT_ANON_MASK)
            ret = true;

        return ret;
    }

    public STServer getServerId()
    {
        return serverId;
    }
}
