/*
 * Holds a meeting's type, names, password, server, encryption level, port, URL and flags, and
 * reads and writes part of them as an NDR stream. The constructors differ in which fields they
 * fill. Fields a constructor leaves out stay null, zero or false, except url, which defaults to
 * "". load reads fields in the order dump writes them, but reads the encryption level as a short
 * and stores the boolean it reads in oneOnOne.
 */
package com.pelrara.sametime.chatui;

import com.pelrara.sametime.core.constants.EncLevel;
import com.pelrara.sametime.core.constants.MeetingTypes;
import com.pelrara.sametime.core.util.NdrInputStream;
import com.pelrara.sametime.core.util.NdrOutputStream;

import java.io.IOException;

/**
 * MeetingInfo describes a meeting. There are various attributes
 * describing this meeting that are accessible.
 */


public class MeetingInfo {

    MeetingTypes type;
    /**
     * Only url has an initializer; the other four strings stay null unless a constructor or load
     * sets them.
     */
    String placeName,
        displayName,
        password,
        serverName,
        url = "";

    boolean	recorded;
    int sslPort;
    EncLevel encLevel;
    Integer confId;
    boolean chatEnabled;
    boolean oneOnOne;


    /**
     * Takes the place name before the display name, the reverse of the other constructors, and
     * leaves password null and url at "".
     */
    public MeetingInfo(MeetingTypes type, String name,  String pName, EncLevel encLevel,
                       String serverName, Integer confId)
    {
        this.type = type;
        this.placeName = name;
        this.displayName = pName;
        this.encLevel = encLevel;
        this.serverName = serverName;
        this.confId = confId;
        this.sslPort = 0;

    }

    /**
     * Returns the conference id.
     */
    public Integer getConfId()
    {
        return confId;
    }

    public MeetingInfo(MeetingTypes type, String pName, EncLevel encLevel,String name, String password,
                String serverName,int sslPort,String url, boolean isRecorded)
    {
        // Sets every field except confId, chatEnabled and oneOnOne.
        this.type = type;
        this.displayName = pName;
        this.encLevel = encLevel;
        this.placeName = name;
        this.password = password;
        this.serverName = serverName;
        this.sslPort = sslPort;
        this.url = url;
        this.recorded  = isRecorded;

    }

    public MeetingInfo(MeetingTypes type, String pName, EncLevel encLevel,String name, String password,
                String serverName,int sslPort,String url)
    {
        this.type = type;
        this.displayName = pName;
        this.encLevel = encLevel;
        this.placeName = name;
        this.password = password;
        this.serverName = serverName;
        this.sslPort = sslPort;
        this.url = url;

    }

    /**
     * Returns true if the meeting has incorporated the Chat activity.
     */
    public boolean hasChat()
    {
        return chatEnabled;
    }
    /**
     * Returns true if this meeting is recorded.
     */
    public boolean isRecorded()
    {
        return recorded;
    }

    public boolean is1on1()
    {
        // True only when the flag read by load was set and the type is not ST_CHAT_MEETING; no
        // constructor sets oneOnOne.
        if (oneOnOne == true && !MeetingTypes.ST_CHAT_MEETING.equals(type)) {
            return true;
        } else {
            return false;
        }
    }
    /**
     * Returns the place name.
     */
    public String getPlaceName()
    {
        return placeName;
    }

    public MeetingInfo(MeetingTypes type, String pName,  EncLevel encLevel,String name, String password,
                String serverName)
    {
        // Delegates with SSL port 0 and an empty URL.
        this(type, pName, encLevel, name, password, serverName, 0, "");
    }

    public EncLevel getEncLevel()
    {
        return encLevel;
    }

    public String getPassword()
    {
        return password;
    }

    /**
     * Returns the meeting URL.
     */
    public String getURL()
    {
        return url;
    }

    public  String getDisplayName()
    {
        return displayName;
    }

    /**
     * Returns the place name, or the display name if no place name is set.
     */
    public String getName()
    {
        String pName = getPlaceName();
        // A null or empty place name falls back to the display name.
        if (pName == null || pName.equalsIgnoreCase("")) {
             return getDisplayName();
        } else {
            return pName;
        }
    }

    /**
     * Returns the type of meeting.
     */
    public MeetingTypes getType()
    {
        return type;
    }

    public void setURL(String url)
    {
        this.url = url;
    }

    public void setServerName(String name)
    {
        this.serverName = name;
    }

    public String getServerName()
    {
        return serverName;
    }

    public void setSSLPort(int port)
    {
        this.sslPort = port;
    }

    public int getSSLPort()
    {
        return sslPort;
    }

    public void setDisplayName(String disName)
    {
        this.displayName = disName;
    }


    public void dump(NdrOutputStream out, boolean chatEnabled) throws IOException
    {
        type.dump(out);
        // The boolean written is the argument, not the chatEnabled field.
        out.writeBoolean(chatEnabled);
        encLevel.dump(out);
        out.writeUTF(placeName);
        out.writeUTF(password);
        out.writeUTF(serverName);
    }

    public void load(NdrInputStream in) throws IOException
    {
        type = new MeetingTypes(in);
        oneOnOne = in.readBoolean();

        // 0 gives ENC_LEVEL_NONE and any other value ENC_LEVEL_RC2_40, so levels between them are
        // not kept.
        short encNum = in.readShort();
        if (encNum == 0) {
            encLevel = EncLevel.ENC_LEVEL_NONE;
        } else {
            encLevel = EncLevel.ENC_LEVEL_RC2_40;
        }

        placeName = in.readUTF();
        password = in.readUTF();
        serverName = in.readUTF();

    }

    /**
     * Everything comes from the stream; fields load does not read, such as displayName, url,
     * sslPort and confId, keep their defaults.
     */
    public MeetingInfo(NdrInputStream stream) throws IOException
    {
        load(stream);
    }
}
