package com.pelrara.sametime.selectivestatus;

import com.pelrara.sametime.core.types.STGroup;
import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.core.types.STUser;
import com.pelrara.sametime.core.util.NdrInputStream;
import com.pelrara.sametime.core.util.NdrOutputStream;

import java.io.IOException;

/**
 * A selective status list: while the own status is the trigger status, the users and groups of
 * the list see the display status instead. Each status may also be the default one.
 */
public class SelectiveStatusList
{
    private String m_listId;
    private boolean m_displayDefault;
    private boolean m_triggerDefault;
    private short m_displayStatus;
    private short m_triggerStatus;
    /**
     * Never null: the constructors turn null arrays into empty ones, and contains, copy and dump
     * rely on that.
     */
    private STUser[] m_users = new STUser[0];
    private STGroup[] m_groups = new STGroup[0];

    /**
     * Leaves the id null and both arrays empty.
     */
    SelectiveStatusList()
    {
    }

    public SelectiveStatusList(NdrInputStream in) throws IOException
    {
        load(in);
    }

    /**
     * sdef sets the display default flag and tdef the trigger default flag.
     */
    SelectiveStatusList(boolean sdef, boolean tdef, short dstatus, short tstatus, STUser[] users, String listId)
    {
        this(sdef, tdef, dstatus, tstatus, users, new STGroup[0], listId);
    }

    SelectiveStatusList(boolean sdef, boolean tdef, short dstatus, short tstatus, STGroup[] groups, String listId)
    {
        this(sdef, tdef, dstatus, tstatus, new STUser[0], groups, listId);
    }

    SelectiveStatusList(boolean sdef, boolean tdef, short dstatus, short tstatus, STUser[] users, STGroup[] groups,
            String listId)
    {
        m_displayDefault = sdef;
        m_triggerDefault = tdef;
        m_displayStatus = dstatus;
        m_triggerStatus = tstatus;
        m_users = users != null ? users : new STUser[0];
        m_groups = groups != null ? groups : new STGroup[0];
        m_listId = listId;
    }

    public String getListId()
    {
        return m_listId;
    }

    public short getDisplayStatus()
    {
        return m_displayStatus;
    }

    public short getTriggerStatus()
    {
        return m_triggerStatus;
    }

    /**
     * Whether the id is a user of the list, or, with followGroups, also one of its groups.
     */
    public boolean contains(STId id, boolean followGroups)
    {
        // Users always count, groups only with followGroups. Matching is by id, so a group counts
        // when its own id matches, not when one of its members does.
        for (int i = 0; i < m_users.length; i++) {
            if (m_users[i].getId().equals(id)) {
                return true;
            }
        }
        for (int i = 0; followGroups && i < m_groups.length; i++) {
            if (m_groups[i].getId().equals(id)) {
                return true;
            }
        }
        return false;
    }

    SelectiveStatusList copy()
    {
        // The arrays are cloned, so adding or removing entries in the copy leaves this list alone.
        // The STUser and STGroup objects are shared.
        return new SelectiveStatusList(m_displayDefault, m_triggerDefault, m_displayStatus, m_triggerStatus,
                m_users.clone(), m_groups.clone(), m_listId);
    }

    /**
     * Layout: list id, the two default flags, display and trigger status, then the users and the
     * groups, each a count followed by id, name and description.
     */
    void dump(NdrOutputStream out) throws IOException
    {
        // The order must match load field for field.
        out.writeUTF(m_listId);
        out.writeBoolean(m_displayDefault);
        out.writeBoolean(m_triggerDefault);
        out.writeShort(m_displayStatus);
        out.writeShort(m_triggerStatus);
        out.writeInt(m_users.length);
        for (int i = 0; i < m_users.length; i++) {
            m_users[i].dump(out);
        }
        out.writeInt(m_groups.length);
        for (int i = 0; i < m_groups.length; i++) {
            m_groups[i].dump(out);
        }
    }

    /**
     * Replaces every field. If an IOException comes part-way, the list is left half read.
     */
    void load(NdrInputStream in) throws IOException
    {
        m_listId = in.readUTF();
        m_displayDefault = in.readBoolean();
        m_triggerDefault = in.readBoolean();
        m_displayStatus = in.readShort();
        m_triggerStatus = in.readShort();
        // The count comes from the stream, and a negative count throws. Arguments are evaluated
        // left to right, so the id is read first, then the two strings; reordering the arguments
        // changes the read order.
        m_users = new STUser[in.readInt()];
        for (int i = 0; i < m_users.length; i++) {
            m_users[i] = new STUser(new STId(in), in.readUTF(), in.readUTF());
        }
        m_groups = new STGroup[in.readInt()];
        for (int i = 0; i < m_groups.length; i++) {
            m_groups[i] = new STGroup(new STId(in), in.readUTF(), in.readUTF());
        }
    }
}
