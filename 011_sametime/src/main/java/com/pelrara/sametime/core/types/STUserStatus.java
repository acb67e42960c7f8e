/*
 * Holds a user's status code, an int time and a description, which dump writes and load reads in
 * that order: a short, an int, then a UTF string. Until load or the full constructor runs, the
 * status is ST_USER_STATUS_ACTIVE, the time is 0 and the description is empty. The getters and
 * setStatusType are synchronized on the instance.
 */
package com.pelrara.sametime.core.types;

import com.pelrara.sametime.core.util.NdrInputStream;
import com.pelrara.sametime.core.util.NdrOutputStream;

import java.io.IOException;

public class STUserStatus implements Cloneable
{
    short statusType = ST_USER_STATUS_ACTIVE;

    int time = 0;

    String statusDescription = new String("");

    public final static short ST_USER_STATUS_UNKNOWN = -32768; // 0x8000

    /**
     * 544 is ST_USER_STATUS_MOBILE plus ST_USER_STATUS_ACTIVE, that is 512 + 32.
     */
    public final static short ST_USER_STATUS_ACTIVE_MOBILE = 544; // 0x0220

    public final static short ST_USER_STATUS_MOBILE = 512; // 0x0200

    public final static short ST_USER_STATUS_DND = 128; // 0x0080

    public final static short ST_USER_STATUS_AWAY = 96; // 0x0060

    public final static short ST_USER_STATUS_NOT_USING = 64; // 0x0040

    public final static short ST_USER_STATUS_ACTIVE = 32; // 0x0020

    public final static short ST_USER_STATUS_OFFLINE = 0; // 0x0000

    public Object clone()
    {
        // Strings are immutable, so sharing the description still leaves the clone independent.
        return new STUserStatus(statusType, time, statusDescription);
    }

    public synchronized void setStatusType(short statusType)
    {
        this.statusType = statusType;
    }

    public synchronized short getStatusType()
    {
        return statusType;
    }

    /**
     * Compares the whole status value, not single bits.
     */
    public synchronized boolean isStatus(short statusType)
    {
        // Exact match only: a status of ST_USER_STATUS_ACTIVE_MOBILE, 544, gives false for
        // isStatus(ST_USER_STATUS_ACTIVE).
        return this.statusType == statusType;
    }

    public void dump(NdrOutputStream out) throws IOException
    {
        out.writeShort(statusType);
        out.writeInt(time);
        out.writeUTF(statusDescription);
    }

    public void load(NdrInputStream in) throws IOException
    {
        statusType = in.readShort();
        time = in.readInt();
        statusDescription = in.readUTF();
    }

    public synchronized int getTime()
    {
        return time;
    }

    public STUserStatus(NdrInputStream in) throws IOException
    {
        load(in);
    }

    public STUserStatus(short statusType, int time,
            String statusDescription)
    {
        this.statusType = statusType;
        this.time = time;
        this.statusDescription = statusDescription;
    }

    public synchronized String getStatusDescription()
    {
        return statusDescription;
    }
}
