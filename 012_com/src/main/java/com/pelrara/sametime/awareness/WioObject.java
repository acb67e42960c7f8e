package com.pelrara.sametime.awareness;

import com.pelrara.sametime.core.types.STGroup;
import com.pelrara.sametime.core.types.STUser;
import com.pelrara.sametime.core.types.STUserStatus;
import com.pelrara.sametime.core.util.Debug;
import com.pelrara.sametime.core.util.Dumpable;
import com.pelrara.sametime.core.util.NdrOutputStream;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Each watched object being monitored by Awareness Server has this object
 * which handles the status, IconURL, attributes of this object. To be 
 * updated by new message  (in any) come by the Server. Method includes:
 *       setStatus
 *       setIconUrl
 *       setName (if needed)
 *       addWatch, removeWatch from sessions, and groups
 *       isWatched by session / Group
 *       getWatchingSessions/Groups
 *       
 */
public class WioObject implements Dumpable 
{
    private STWatchedObject m_watchedObject;
    private short m_type;           // object type
    /**
     * Maps each owner id to itself; used as a set of the sessions watching this object.
     */
    private java.util.Hashtable m_watchingSessions = new java.util.Hashtable(3);// session ids ,key is Integer
    /**
     * Maps each STGroup to itself, so membership depends on how STGroup compares keys.
     */
    private java.util.Hashtable m_watchingGroups = new java.util.Hashtable(3);//STGroup Objects




    public WioObject(STWatchedObject watchedObject, short type)
    {
        m_watchedObject = watchedObject;
        m_type = type;
    }

    /**
     * Objects built here have type 0, which dumpToStream writes out as is.
     */
    public WioObject(STWatchedObject watchedObject,STGroup g)
    {
        m_watchedObject = watchedObject;
        m_watchingGroups.put(g,g);
    }

        
    /*
     * setStatus method sets the new STUserStatus to the STWatchedUser entity
     */
    public void setStatus(short newStatus, String description)
    {
   
        // The millisecond clock is cast to int, so the stored time wraps and may be negative.
        setStatus(new STUserStatus (newStatus, (int)System.currentTimeMillis (), description));           
    }

     /*
     * setStatus method sets the new STUserStatus to the STWatchedUser entity
     */
    void setStatus(STUserStatus newStatus)
    {
        ((STWatchedUser)m_watchedObject).setStatus(newStatus);
        
        
    }
    
    /*
     * to set the userIcon URL
     */
    void setIconUrl(String iconUrl){
        Debug.stAssert(m_watchedObject instanceof STWatchedUser);
        
         ((STWatchedUser)m_watchedObject).setIconUrl(iconUrl);
      
        
       
    }
    
    /*
     * to set the entity name (user)
     * 
     */
    
    void setName(String newName)
    {
        // A user renamed this way is replaced by a new object, so references held elsewhere keep
        // the old name; a null name throws NullPointerException.
        if (!newName.equals (m_watchedObject.getName ())
                 && (m_watchedObject instanceof STUser)
            ) {
                
                m_watchedObject = ((STWatchedUser)m_watchedObject).changeName (newName); 
                
               
        }
        
    }

    public void addWatch (Integer ownerId)
    {
        m_watchingSessions.put (ownerId, ownerId);
    }

    public void removeWatch (Integer ownerId)
    {
        m_watchingSessions.remove (ownerId);
    }

    public boolean isWatched (Integer ownerId)
    {
      return  (null != m_watchingSessions.get (ownerId)) ? true : false;
     }      

    public boolean isWatched (Object group)
    {
        return (null != m_watchingGroups.get (group)) ? true : false;
     }

    public Enumeration getWatchingSessions ()
    {
        return m_watchingSessions.elements ();
    }

    public Enumeration getWatchingGroups ()
    {
        return m_watchingGroups.elements ();
    }

    public boolean isWatched ()
    {
        // True while either a session or a group watches the object; tables drop entries once this
        // turns false.
        return !m_watchingSessions.isEmpty () || !m_watchingGroups.isEmpty ();
    }
 
    public void dumpToStream (NdrOutputStream out) throws IOException
    {
        // Writes the type first, then the id; readers depend on this order.
        out.writeShort (m_type);         // object type
        m_watchedObject.getId().dump (out);
    }

    public void addWatch (STGroup g)
    {
        m_watchingGroups.put (g,g);
    }

    public void removeWatch (STGroup g)
    {
      m_watchingGroups.remove (g);
    }

    public boolean isWatchedBySession()
    {
        return !m_watchingSessions.isEmpty ();
    }
    /*
     * returns the watched Object
     */
    public STWatchedObject getWatchedObject(){
        return m_watchedObject;
    }

}
