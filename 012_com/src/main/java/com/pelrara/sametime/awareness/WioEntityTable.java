package com.pelrara.sametime.awareness;

import com.pelrara.sametime.core.types.STGroup;
import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.core.types.STObject;
import com.pelrara.sametime.core.types.STUser;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

    /**
     * The WioEntityTable object holds and manges all the Entities
     * Watched Objects along with Watched Groups
     * Every new action (status / attribute) change will get into this objects and managed here
     * following method to be updated (if needed)
     *  to add new Watch objects / Groups (addWatch / addGroup)
     *  to add/remove User Status and IconUrl
     *  to get sessions WatchingObjects / WatchGroup
     *  to getAllWatched objects, User, group
     *         get the session associated with the client
     *
     */
class WioEntityTable 
{
    private Hashtable m_objTable = new Hashtable();
    private Hashtable m_groupsTable = new Hashtable();
    private Hashtable m_sessionTable = new Hashtable();
    private AwarenessImpl m_wioImpl;

    protected WioEntityTable(AwarenessImpl wio_impl)
    {
        m_wioImpl = wio_impl;
    }	

    public WioObject addObjWatch (STWatchedObject watchedObject, short type,
        Integer ownerId)
    {        
        // One WioObject per id is shared by all owners; a repeat watch only adds the owner to its
        // session set.
        WioObject retval = (WioObject)m_objTable.get (watchedObject.getId ());

        if (null == retval) {
            retval = new WioObject(watchedObject, type);
            m_objTable.put (watchedObject.getId(), retval);
        }
        retval.addWatch (ownerId);
        return retval;    
    }

    public WioGroup  addGroupWatch (STGroup group, Integer ownerId)
    {
        WioGroup retval = (WioGroup) m_groupsTable.get(group.getId ());
        if (null == retval) {
            retval = new WioGroup(group);
            m_groupsTable.put (group.getId(), retval);
        }
        retval.addWatch (ownerId);

        return retval;
    }

    public WioObject removeObjWatch (STObject watchedObject, Integer ownerId)
    {
        WioObject retval = (WioObject)m_objTable.get (watchedObject.getId ());

        if (null != retval) {
            retval.removeWatch (ownerId);
            // if no endpoint watches the item, remove it from the table
            if (!retval.isWatched ()) {
                // The entry is dropped only once no session and no group watches it; it is still
                // returned so the caller can report the removal.
                m_objTable.remove (watchedObject.getId());
            }
        }
        return retval;     
    }

    public WioGroup removeGroupWatch (STGroup group, Integer ownerId)
    {
        WioGroup retval = (WioGroup)m_groupsTable.get (group.getId());
        if (null != retval) {
            retval.removeWatch (ownerId);
            // if no endpoint watches the item, remove it from the table
            if (!retval.isWatched ()) {
                // Group members are detached before the group itself is removed, so users held
                // only by this group leave the object table too.
                clearGroupContent(group);
                m_groupsTable.remove (group.getId());
            }
        }
        return retval;      
    }

    public Enumeration getUsers ()
    {	
        return m_objTable.elements();
    }
  
    /*
    *return all the groups that is watched
    */
    public Enumeration getGroups ()
    {
        return m_groupsTable.elements();
    }

    public Enumeration getObjWatchingSessions(STId key)
    {
        Enumeration retval = null;
        WioObject wo = (WioObject)m_objTable.get(key);

        // Returns null, not an empty enumeration, for an unknown id; callers must check for it.
        if (wo != null)
            retval = wo.getWatchingSessions();
        return retval;
    }

    public Enumeration getGroupWatchingSessions(STId key)
    {
        WioGroup wg = (WioGroup)m_groupsTable.get(key);

        if (null == wg)
            return null;
        return wg.getWatchingSessions();
    }

    public WioObject setUserStatus(  STId userId, STId groupId, String userName,
                              short status, String description, String iconURL ) 
     {                    
      // A status for an unknown user creates a new watched user of type 2, so a status update can
      // add an entry no session asked for.
      Object userObj = m_objTable.get(userId);
         WioObject wioObjectUser = null;
         
         if (userObj == null) {
          // type 2 is a watched user
          wioObjectUser = new WioObject ( (STWatchedUser) m_wioImpl.
                                          m_objectFactory.getWatchedObject(2,
                                          userId, userName, description) , (short) 2);
             m_objTable.put(userId, wioObjectUser);
         } else 
            wioObjectUser = (WioObject)userObj;
         
         
         // The user is tied to the group only if the group is already watched; an empty or unknown
         // group id leaves group membership unchanged and the name is not updated.
         if ( (groupId != null) && (!groupId.getId ().equals ("")) && (getGroup (groupId) != null ) ) {
            // The group is keyed by the STGroup instance held in the group table, which
            // removeWatch in clearGroupContent must match.
            wioObjectUser.addWatch (getGroup (groupId).getSTGroup ());
            if (null != userName && userName.trim().length() > 0) { // user name is presented
                wioObjectUser.setName (userName);
                }
        } 
                           
         wioObjectUser.setStatus(status,description);
         wioObjectUser.setIconUrl(iconURL); 
         
         return wioObjectUser;
        
     }

    public void reset()
    {
        m_objTable.clear();
        m_groupsTable.clear();
        m_sessionTable.clear();
    }

    boolean isEmpty()
    {
        return m_objTable.isEmpty() && m_groupsTable.isEmpty();
    }

    WioObject getObj(STId oid)
    {
        return (WioObject)m_objTable.get(oid);
    }

    WioGroup getGroup(STId groupID)
    {
        return (WioGroup)m_groupsTable.get(groupID);
    }

    public void clearGroupContent(STGroup groupId)
    {
        WioGroup group = null;

        if (  (group = (WioGroup)m_groupsTable.get (groupId.getId())) == null) {
            return;
        }
        // remove all users which belong only to this group

        Enumeration users = ((Hashtable)m_objTable.clone()).elements ();
        for (;users.hasMoreElements();) {
            WioObject wo = null;
            wo = (WioObject)users.nextElement ();
            wo.removeWatch (groupId);

            // if user does not belong to any group and no session watches him,
            // remove him from the table
            if (!wo.isWatched ()) {
                m_objTable.remove (wo.getWatchedObject ().getId ());
            }
        }
    }

    /*
    *return all the users in group that is watched
    */
    public WioObject[] getUsersInGroups(STGroup group)
    {
        WioObject[] retval = null;
        Vector temp = new Vector();
        Enumeration users = m_objTable.elements();
        WioObject user = null;

        while (users.hasMoreElements()) {
            user = (WioObject)users.nextElement();

            if (user.isWatched(group)) {
                temp.addElement(user);
            }
        }
        // Returns null, not an empty array, when no user belongs to the group.
        if (temp.size() > 0) {
            retval = new WioObject[temp.size()];
            temp.copyInto(retval);
        }
        return retval;

    }
    public Vector sessionUsers (Integer ownerId)
    {
        Vector retval = new Vector ();
        WioObject wo = null;

        for (Enumeration iter = getUsers (); iter.hasMoreElements ();) {
            wo = (WioObject)iter.nextElement ();
            if (wo.isWatched (ownerId)) {
                retval.addElement (wo.getWatchedObject ());
            }
        }
        return retval;
    }


    public Vector sessionGroups (Integer ownerId)
    {
        Vector retval = new Vector ();
        WioGroup wo = null;

        for (Enumeration iter = getGroups (); iter.hasMoreElements ();) {
            wo = (WioGroup)iter.nextElement ();
            if (wo.isWatched (ownerId)) {
                retval.addElement (wo.getSTGroup());
            }
        }
        return retval;
    }

     /*
     * getAllWatchedEntities Method
     * This is a very important method returns all the Watched Entities (Users/Group)
     * this list is not linked to a particular client but rather to the Watch Entities
     *
     * @return 
     */
    public Vector getAllWatchedEntities () 
    {
        Vector retval = new Vector ();
        
        for (Enumeration iter = m_groupsTable.elements (); iter.hasMoreElements ();) {   
            retval.addElement (iter.nextElement ());
        }
                
        for (Enumeration iter1 = m_objTable.elements (); iter1.hasMoreElements ();)  {
            WioObject wo = (WioObject)iter1.nextElement ();
            // Users held only through a group are left out here; all watched groups are included
            // whatever their owners.
            if (wo.isWatchedBySession()) {    // make sure there is an endpoint (sessions) watches the object
                retval.addElement (wo);
            }
        }
        return retval;
    }


  
    /**
    * getWatchedUsers Method
    * collects all the users that are watched by a particular ownerID
    *
    * @return Vectore of WatchedUsers 
    */
    public Vector getWatchedUsers (Integer ownerId)
    {
        Vector retval = new Vector ();
        WioObject wo = null;

        for (Enumeration iter = m_objTable.elements (); iter.hasMoreElements ();) {
            wo = (WioObject)iter.nextElement ();
            if (wo.isWatched (ownerId)) {
                retval.addElement ((STUser)wo.getWatchedObject ());
            }
        }
        return retval;
    }//end method
    
    /**
    * getWatchedGroups Method 
    * collects all the groups that is watched by a particular ownerId
    */
    public Vector getWatchedGroups (Integer ownerId)
    {
        Vector retval = new Vector ();
        WioGroup wo = null;

        for (Enumeration iter = m_groupsTable.elements (); iter.hasMoreElements ();) {
            wo = (WioGroup)iter.nextElement ();
            if (wo.isWatched (ownerId)) {
                retval.addElement (wo.getSTGroup ());
            }
        }
        return retval;
    }//end method

    public Session getSession (Integer ownerId)
    {
        return (Session)m_sessionTable.get (ownerId);
    }


    public void addSession (Session session)
    {
        m_sessionTable.put(session.getId(), session);
    }


    public void removeSession (Integer ownerId)
    {
        m_sessionTable.remove(ownerId);
    }


    public boolean isSessionExists(Integer ownerId)
    {
        boolean retval = false;

        // A session counts as present only if a non-null value is stored under this owner id.
        if ( getSession(ownerId) != null) {
            retval =true;
        } else {
            retval =false;
        }
        return retval;
    }

}
