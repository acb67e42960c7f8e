package com.pelrara.sametime.awareness;

import com.pelrara.sametime.core.types.STGroup;
import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.core.types.STUser;
import com.pelrara.sametime.core.types.STUserStatus;

import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

  /*
   * STWatchedUser extends STUser and implements WatchedObject 
   * STUser is sub class in the USer branch of STObject (STUser, STGroup, STServer etc),
   * here the WatchedUser (a user to watch for in the awarenessComp) 
   * it also includes methods for the user's status, attributes, and icon
   * 
   */
public class STWatchedUser extends STUser implements STWatchedObject {
    
    /**
     * Stays null until getAttributes or setAttributes; getAttributes creates it lazily, while
     * clone and changeName read the field directly and may see null.
     */
    private Hashtable m_attributes = null;
    protected STUserStatus m_status;
    protected STGroup m_stGroup;
    private String m_iconUrl ;
    private Logger m_logger = Logger.getLogger("com.pelrara.sametime.awareness");

    /**
    Creates a user with the given ID, name, and description.
    @param id user's ID.
    @param name name of the user.
     
    * 
    */
    protected STWatchedUser(STId id, String name, String desc)
    {
        super(id, name, desc);
       }
    /*
    * Gets user's attributes names
    * @return user's attributes names
    */
    public Hashtable getAttributes()
    {
        if (m_attributes == null)
            m_attributes = new Hashtable(5);
        return m_attributes;
    }
    /* Retrieves the user's status
    * @return user's status
    */
    public STUserStatus getStatus()
    {
        return m_status;
    }
    
    /* Retrieves the user's Group
    * @return user's group
    */
    public STGroup getGroup()
    {
        return m_stGroup;
    }
 
    /* Retrieves the encoded URL to user current's icon
    * @return user's icon URL
    */
    public String getIconUrl()
    {
        return m_iconUrl;
    }
    
    
    protected void setStatus(STUserStatus status)
    {
        m_status = status;
    }
    protected void setAttributes(Hashtable newAttr)
    {
        m_attributes = newAttr;
    }
    protected void setIconUrl (String url) {
        // A null URL is stored as an empty string, so getIconUrl never returns null once this has
        // run; the value is interned.
        m_iconUrl = (null == url ? "" : url).intern ();
    }
    protected void  setGroup(STGroup group)
    {
        m_stGroup = group;
    }
    
    protected STWatchedUser changeName(String newName)
    {
        STWatchedUser retval = new STWatchedUser(getId(),newName,getDesc());
            
        // The attribute table is shared, not copied, so changes through either user show in both;
        // the group is not carried over and stays null.
        retval.m_attributes = m_attributes;
        retval.m_status = m_status;
        retval.setIconUrl(this.getIconUrl());
        
        return retval;
    }   
        
    /**
    Clones this object.
    @return clone
    
    */
    public Object clone()
    {
        STWatchedUser that = null;
        try {
            that = (STWatchedUser)super.clone();
            if (null != m_attributes) {
                that.m_attributes = (Hashtable)m_attributes.clone();
            }
            // When super.clone throws, that is still null here and the call below throws a
            // NullPointerException instead of returning null.
            that.setIconUrl(this.getIconUrl());
        }
        catch (CloneNotSupportedException e) {
               if (m_logger.isLoggable(Level.WARNING)) {
                  m_logger.log(Level.WARNING, e.getLocalizedMessage(), e);                   
               }                 
       }
        // Running setIconUrl again also turns a null icon into an empty string on the clone.
        that.setIconUrl(m_iconUrl);
        return that;
    }
    
}
