/*
 * Keeps a cache of STUser objects keyed by id, plus a name delimiter, and tells registered
 * NamesServiceListener objects whenever either changes. setUserName fills the cache that getUser
 * and getNickname read from, and getUser also stamps the current delimiter onto whatever user it
 * returns. The constructor registers the component with its session.
 */
package com.pelrara.sametime.names;

import com.pelrara.sametime.core.comparch.DuplicateObjectException;
import com.pelrara.sametime.core.comparch.STComp;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.types.STUser;
import com.pelrara.sametime.core.util.Debug;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class NamesComp extends STComp
    implements NamesService
{
    private String nameDelimiter;
    private Hashtable usersById;
    /**
     * Replaced wholesale by add/remove rather than changed in place, so a notification loop that
     * already took an Enumeration keeps walking the old Vector.
     */
    private Vector namesListeners;

    public void setUserName(STUser user)
    {
        // Replaces any earlier user stored under the same id; Hashtable throws
        // NullPointerException if getId() returns null.
        usersById.put(user.getId(), user);
        // The event carries the current delimiter along with the user.
        NamesEvent evt = new NamesEvent(this, user, nameDelimiter);
        Enumeration listeners = namesListeners.elements();
        while(listeners.hasMoreElements())
            ((NamesServiceListener)listeners.nextElement()).nameChanged(evt);

    }

    public synchronized void addNamesServiceListener(NamesServiceListener l)
    {
        Vector v = (Vector)namesListeners.clone();
        v.addElement(l);
        namesListeners = v;
    }

    public String getNameDelimiter()
    {
        return nameDelimiter;
    }

    public void setNameDelimiter(String delim)
    {
        nameDelimiter = delim;
        // Built without a user, carrying only the new delimiter.
        NamesEvent evt = new NamesEvent(this, delim);
        Enumeration listeners = namesListeners.elements();
        while(listeners.hasMoreElements())
            ((NamesServiceListener)listeners.nextElement()).nameDelimiterChanged(evt);

    }

    public synchronized void removeNamesServiceListener(NamesServiceListener l)
    {
        Vector v = (Vector)namesListeners.clone();
        v.removeElement(l);
        namesListeners = v;
    }

    protected void start()
    {
        Debug.println((new StringBuffer()).append(this).append(" Started").toString());
    }

    public STUser getUser(STUser user)
    {
        STUser cached = (STUser)usersById.get(user.getId());
        if(cached == null)
            cached = user;
        // Also runs on the caller's own object on a cache miss, so a miss still changes the
        // argument.
        cached.setNameDelimiter(nameDelimiter);
        return cached;
    }

    public NamesComp(STSession session)
        throws DuplicateObjectException
    {
        super("com.pelrara.sametime.names.NamesComp", session);
        namesListeners = new Vector();
        usersById = new Hashtable();
        // Comes last so fields are initialised before the session can reach the component;
        // registration is where DuplicateObjectException can arise.
        session.registerComponent(getName(), this);
    }

    protected void stop()
    {
    }

    public String getNickname(STUser user)
    {
        // Kept as the fallback when no user with this id has been stored through setUserName.
        String nick = user.getNickName();
        STUser cached = (STUser)usersById.get(user.getId());
        if(cached != null)
            nick = cached.getNickName();
        return nick;
    }
}
