package com.pelrara.sametime.core.types;

import com.pelrara.sametime.core.util.NdrInputStream;
import com.pelrara.sametime.core.util.NdrOutputStream;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Who may see a user online: everybody except the listed people (excluding) or only the listed
 * people (including). The server also sends the users who asked to be let in, the requestors.
 *
 * <p>On the wire a list is its excluding flag, then a count and the users (id, then name); the
 * users and groups form adds a count and the groups after the users. The requestors follow as a
 * count and users, and may be absent.</p>
 */
public class STPrivacyList implements Cloneable
{
    private boolean excluding;

    /** The listed users and groups, by STId. */
    private Hashtable people = new Hashtable();

    /** The users asking to be let in, by STId. */
    private Hashtable requestors = new Hashtable();

    public STPrivacyList(boolean excluding)
    {
        this.excluding = excluding;
    }

    public STPrivacyList(NdrInputStream in) throws IOException
    {
        // Leaves the requestors unread.
        this(in, false);
    }

    /**
     * Reads a list of users; the requestors are read after it only when loadRequestors is set.
     */
    public STPrivacyList(NdrInputStream in, boolean loadRequestors) throws IOException
    {
        excluding = in.readBoolean();
        // The users form has no groups, so only users are read here.
        loadUsers(in, people);
        if (loadRequestors)
            loadRequestors(in);
    }

    /**
     * Reads a list of users and groups.
     */
    public static STPrivacyList loadNewUsersGroupsList(NdrInputStream in) throws IOException
    {
        STPrivacyList list = new STPrivacyList(in.readBoolean());
        loadUsers(in, list.people);
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            STGroup group = new STGroup(new STId(in), in.readUTF(), "");
            // A group whose STId equals a listed user's replaces that user, because both share one
            // key.
            list.people.put(group.getId(), group);
        }
        return list;
    }

    /**
     * Reads the user's own list as the server sends it where groups are supported.
     */
    public static STPrivacyList loadNewList(NdrInputStream in) throws IOException
    {
        return loadNewUsersGroupsList(in);
    }

    private static void loadUsers(NdrInputStream in, Hashtable table) throws IOException
    {
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            STUser user = new STUser(new STId(in), in.readUTF(), "");
            // When an id appears twice, only the last entry read is kept.
            table.put(user.getId(), user);
        }
    }

    /**
     * Reads the requestors that follow the list, replacing those held. Returns false, reading
     * nothing, when the stream holds no more data.
     */
    public boolean loadRequestors(NdrInputStream in) throws IOException
    {
        // With no data left, the requestors already held stay unchanged.
        if (in.available() <= 0)
            return false;
        // The users are read into a new table first. An IOException partway through therefore
        // leaves the held requestors as they were.
        Hashtable loaded = new Hashtable();
        loadUsers(in, loaded);
        requestors = loaded;
        return true;
    }

    /**
     * Writes the list in the users and groups form, or in the users form, which leaves out the
     * groups.
     */
    public void dump(NdrOutputStream out, boolean usersAndGroups) throws IOException
    {
        // Members are split by class: an STGroup goes to groups, and anything else is written as a
        // user.
        Hashtable users = new Hashtable();
        Hashtable groups = new Hashtable();
        for (Enumeration e = people.elements(); e.hasMoreElements(); ) {
            STObject member = (STObject)e.nextElement();
            if (member instanceof STGroup)
                groups.put(member.getId(), member);
            else
                users.put(member.getId(), member);
        }
        out.writeBoolean(excluding);
        dumpObjects(out, users);
        // In the users form the groups are dropped from the message but stay in this list.
        if (usersAndGroups)
            dumpObjects(out, groups);
    }

    private static void dumpObjects(NdrOutputStream out, Hashtable table) throws IOException
    {
        // The order of a Hashtable is not defined, so the members may be written in any order.
        out.writeInt(table.size());
        for (Enumeration e = table.elements(); e.hasMoreElements(); ) {
            STObject member = (STObject)e.nextElement();
            member.getId().dump(out);
            // Groups are written with a name, like users, which matches what
            // loadNewUsersGroupsList reads.
            out.writeUTF(member.getName());
        }
    }

    public boolean isExcluding()
    {
        return excluding;
    }

    public void addUser(STUser user)
    {
        people.put(user.getId(), user);
    }

    /**
     * The listed users and groups.
     */
    public Enumeration elements()
    {
        return people.elements();
    }

    public Hashtable getPeople()
    {
        // This is the live table, so changes to it change this list. The same holds for
        // getRequestors.
        return people;
    }

    public Hashtable getRequestors()
    {
        return requestors;
    }

    public Object clone()
    {
        STPrivacyList copy = new STPrivacyList(excluding);
        // Shallow copies: the tables are new, but the STUser and STGroup objects are shared with
        // the original.
        copy.people = (Hashtable)people.clone();
        copy.requestors = (Hashtable)requestors.clone();
        return copy;
    }
}
