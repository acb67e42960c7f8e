/*
 * Reports when capability support becomes usable and lets callers publish their own capabilities
 * and follow those of other users and groups. Three flags are kept: awareness, login attribute,
 * and server service type 66. An event goes out when all three are set, and another when awareness
 * or login attribute drops. CapabilityImplEvent ids are dispatched to two paths: publishing or
 * removing the user's own login attributes, and adding (user or group, key) subscriptions to the
 * awareness attribute filter and a shared watch list. Changed attributes on watched users are
 * matched against the subscriptions, decoded into Capability entries and forwarded as events. The
 * awareness and login attribute services are only looked up on login, so earlier requests are
 * dropped.
 */
package com.pelrara.sametime.capability;

import com.pelrara.sametime.awareness.AttributeEvent;
import com.pelrara.sametime.awareness.AttributeListener;
import com.pelrara.sametime.awareness.AwarenessService;
import com.pelrara.sametime.awareness.AwarenessServiceEvent;
import com.pelrara.sametime.awareness.AwarenessServiceListener;
import com.pelrara.sametime.awareness.STWatchedObject;
import com.pelrara.sametime.awareness.STWatchedUser;
import com.pelrara.sametime.awareness.WatchList;
import com.pelrara.sametime.community.CommunityService;
import com.pelrara.sametime.community.LoginEvent;
import com.pelrara.sametime.community.LoginListener;
import com.pelrara.sametime.community.ServiceEvent;
import com.pelrara.sametime.community.ServiceListener;
import com.pelrara.sametime.core.comparch.DuplicateObjectException;
import com.pelrara.sametime.core.comparch.STCompImpl;
import com.pelrara.sametime.core.comparch.STEvent;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.constants.STError;
import com.pelrara.sametime.core.types.STExtendedAttribute;
import com.pelrara.sametime.core.types.STGroup;
import com.pelrara.sametime.core.types.STLoginId;
import com.pelrara.sametime.core.types.STObject;
import com.pelrara.sametime.core.types.STUser;
import com.pelrara.sametime.core.types.STUserInstance;
import com.pelrara.sametime.core.util.NdrInputStream;
import com.pelrara.sametime.loginattribute.LoginAttributeEvent;
import com.pelrara.sametime.loginattribute.LoginAttributeService;
import com.pelrara.sametime.loginattribute.LoginAttributeServiceListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CapabilityImpl extends STCompImpl
{
  /**
   * Set once in the constructor; msg logs through it at FINER only.
   */
  private Logger m_logger = null;
  private CommunityService m_comm;
  private AwarenessService m_awareness;
  private LoginAttributeService m_loginAttributeService;
  private STSession m_session;
  private WatchList m_watchList;
  /**
   * Set and cleared by the service listener callbacks; only their combination matters, through
   * isCapabilityServiceAvailable and isCapabilityServiceUnavailable.
   */
  private boolean m_awarenessAvailable;
  private boolean m_loginAttributeAvailable;
  /**
   * Set only by ServiceListenerHandler for service type 66; nothing in this class clears it.
   */
  private boolean m_capabilityAvailable;
  /**
   * Maps each pending request id (Integer) to the capability id (Integer) it concerns; filled by
   * setMyCapability and removeMyCapability and emptied when the matching response arrives.
   */
  private Hashtable m_requests = new Hashtable();
    
  /**
   * Holds (user or group, capability id) pairs and answers lookups by pair, by capability id alone
   * and by object alone; subscribe, unSubscribe and attribute handling all keep it in step with
   * the watch list and attribute filter.
   */
  CapabilityIdTable m_subscriptions = new CapabilityIdTable();  
  /**
   * Taken from the login in loggedIn; used as the watched object for the user's own capability
   * subscriptions.
   */
  private STUserInstance m_stUserInstance;              
  /**
   * Shared counter for publish and remove requests, so ids stay unique across both kinds; starts
   * at 0 and is advanced after each request is sent.
   */
  private int m_requestId = 0;  

  /**
   * Handler instances are kept so stop can unregister exactly the objects that were registered.
   */
  private LoginAttrServiceListenerHandler m_loginAttrServiceListenerHandler;
  private AwarenessServiceListenerHandler m_awarenessServiceListenerHandler;
  private LoginListenerHandler m_loginListenerHandler;
  private ServiceListenerHandler m_serviceListenerHandler;

  /**
   * Registers with the session under the component name through the base class, which may throw
   * DuplicateObjectException; only the community listeners are added here.
   */
  CapabilityImpl(STSession session) throws DuplicateObjectException
  {
    super("com.pelrara.sametime.capability.CapabilityComp",session);

    m_logger = Logger.getLogger("com.pelrara.sametime.capability");
    m_session = session;
    // Login attribute and awareness services are fetched later in loggedIn; the community service
    // is needed first so the login can be observed.
    m_comm = (CommunityService)m_session.getCompApi("com.pelrara.sametime.community.STBase");
    if (null != m_comm)
    {    
      m_comm.addLoginListener(m_loginListenerHandler = new LoginListenerHandler());
      m_comm.addServiceListener(m_serviceListenerHandler = new ServiceListenerHandler());
    }
    else
    {
        // Only fails when assertions are enabled; otherwise construction finishes with no
        // listeners, so no availability events are ever sent.
        assert (m_comm != null);
    }
    
    if(m_logger.isLoggable(Level.FINER))
    {
        msg("Constructor");
    }  
  }

  /**
   * Sends event 50 whenever all three flags are true; it runs after each flag is set, so a service
   * that reports availability again while the others are up causes a repeat event.
   */
  private void isCapabilityServiceAvailable()
  {
    if(m_awarenessAvailable && m_loginAttributeAvailable && m_capabilityAvailable)
    {
      if(m_logger.isLoggable(Level.FINER))
      {
          msg("Capability Service Available");
      }      
      sendEvent(new CapabilityEvent(this,50));
    }
  }  
  /**
   * Sends event 52 if any flag is false; it is called only right after a flag has been cleared, so
   * the condition always holds there.
   */
  private void isCapabilityServiceUnavailable()
  {
    if(!m_awarenessAvailable || !m_loginAttributeAvailable || !m_capabilityAvailable)
    {
      if(m_logger.isLoggable(Level.FINER))
      {
          msg("Capability Service Unavailable");
      }      
      sendEvent(new CapabilityEvent(this,52));      
    }
  }
  /**
   * Only events whose service type is 66 change state; every other service type is ignored.
   */
  private class ServiceListenerHandler implements ServiceListener
  {
    public void serviceAvailable(ServiceEvent event) 
    {
        // 66 is the capability service type
        if(event.getServiceType()==66) 
        {
          if(m_logger.isLoggable(Level.FINER))
          {
              msg("serviceAvailable(ServiceEvent event)");
          }              

          m_capabilityAvailable = true;
          isCapabilityServiceAvailable();
        }

    }

  }
  private class LoginAttrServiceListenerHandler implements LoginAttributeServiceListener
  {
    /**
     * A successful publish just forgets the pending request; a failure reports event 56 with the
     * stored capability id and the failure status. Example: setMyCapability sent request 3 for
     * capability 7, storing 3→7; a failed response for request 3 sends event 56 carrying 7.
     */
    public void publishLoginAttributeResponse(LoginAttributeEvent laEvent)
    {
      if(STError.VpkSucceeded(laEvent.getStatus()))
      {
        if(m_logger.isLoggable(Level.FINER))
        {
            msg("publishLoginAttributeResponse(LoginAttributeEvent laEvent) succeeded. RequestId: " + laEvent.getRequestId());
        }              
        m_requests.remove(new Integer(laEvent.getRequestId()));                        
      }
      else
      {
        Integer returnId = (Integer)m_requests.get(new Integer(laEvent.getRequestId()));
        if(m_logger.isLoggable(Level.FINER))
        {
            msg("publishLoginAttributeResponse(LoginAttributeEvent laEvent) failed. RequestId: " + laEvent.getRequestId());
        }              
        // A request id not in the table produces no event and leaves the table unchanged.
        if(null == returnId)
        {
          return;
        }
        sendEvent(new CapabilityEvent(this,56,returnId.intValue(),laEvent.getStatus())); 
        m_requests.remove(new Integer(laEvent.getRequestId()));
      }
    }
    /**
     * Mirrors publishLoginAttributeResponse using event 57, but the pending entry is dropped after
     * success as well as after a reported failure.
     */
    public void removeLoginAttributeResponse(LoginAttributeEvent laEvent)
    {
      if(STError.VpkSucceeded(laEvent.getStatus()))
      {
        if(m_logger.isLoggable(Level.FINER))
        {
            msg("removeLoginAttributeResponse(LoginAttributeEvent laEvent) succeeded. RequestId: " + laEvent.getRequestId());
        }              
      }
      else
      {
        Integer returnId = (Integer)m_requests.get(new Integer(laEvent.getRequestId()));
          
        // An unknown request id on failure returns early, skipping the removal below.
        if(null==returnId)
        {
          return;
        }
        if(m_logger.isLoggable(Level.FINER))
        {
            msg("removeLoginAttributeResponse(LoginAttributeEvent laEvent) failed. RequestId: " + laEvent.getRequestId());
        }              
        sendEvent(new CapabilityEvent(this,57,returnId.intValue(),laEvent.getStatus())); 
      }
      m_requests.remove(new Integer(laEvent.getRequestId()));
    }    
    /**
     * Registered only after login, so this flag can only become true once loggedIn has run.
     */
    public void serviceAvailable(LoginAttributeEvent laEvent)
    {
      if(m_logger.isLoggable(Level.FINER))
      {
          msg("serviceAvailable(LoginAttributeEvent laEvent)");
      }      
      m_loginAttributeAvailable = true;
      isCapabilityServiceAvailable();
    }
    public void serviceUnavailable(LoginAttributeEvent laEvent)
    {
      if(m_logger.isLoggable(Level.FINER))
      {
          msg("serviceUnavailable(LoginAttributeEvent laEvent)");
      }      
      m_loginAttributeAvailable = false;
      isCapabilityServiceUnavailable();
    }
  }

  private class LoginListenerHandler implements LoginListener
  {
    /**
     * Looks up the login attribute and awareness services and registers listeners on them; their
     * availability callbacks and all own-capability and subscription requests depend on this
     * having run.
     */
    public void loggedIn(LoginEvent loginEvent)
    {
      if(m_logger.isLoggable(Level.FINER))
      {
          msg("loggedIn(LoginEvent event)");
      }      

      m_loginAttributeService = (LoginAttributeService)m_session.getCompApi("com.pelrara.sametime.loginattribute.LoginAttributeComp");
      if (m_loginAttributeService != null)
      {
          m_loginAttributeService.addLoginAttrServiceListener(m_loginAttrServiceListenerHandler = new LoginAttrServiceListenerHandler());
      }
      else
      {
          assert (m_loginAttributeService != null);
      }

      m_awareness = (AwarenessService)m_session.getCompApi("com.pelrara.sametime.awareness.AwarenessComp");
      m_awareness.addAwarenessServiceListener(m_awarenessServiceListenerHandler = new AwarenessServiceListenerHandler());     

      // Own-capability subscriptions watch this instance.
      m_stUserInstance = loginEvent.getLogin().getMyUserInstance();
    }  

    /**
     * Only logs; services, subscriptions and pending requests are kept across logout.
     */
    public void loggedOut(LoginEvent event)
    {
      if(m_logger.isLoggable(Level.FINER))
      {
          msg("loggedOut(LoginEvent event)");
      }      
    }
  }
  private class AwarenessServiceListenerHandler implements AwarenessServiceListener
  {
    public void serviceAvailable(AwarenessServiceEvent awEvent)
    {
      if(m_logger.isLoggable(Level.FINER))
      {
          msg("serviceAvailable(AwarenessServiceEvent event)");
      }      

      m_awarenessAvailable = true;
      isCapabilityServiceAvailable();
    }

    /**
     * Clearing the flag sends event 52 at once, whatever the other two flags are.
     */
    public void serviceUnavailable(AwarenessServiceEvent awEvent)
    {
      if(m_logger.isLoggable(Level.FINER))
      {
          msg("serviceUnavailable(AwarenessServiceEvent event)");
      }      
      m_awarenessAvailable = false;
      isCapabilityServiceUnavailable();
    }

  }
  

  /**
   * A single instance is attached to the watch list when it is created, so it sees attribute
   * changes for every watched user and group.
   */
  private class AttributeListenerHandler implements AttributeListener
  {
    public void attrChanged(AttributeEvent attrEvent)
    {
      if(m_logger.isLoggable(Level.FINER))
      {
          msg("attrChanged(AttributeEvent event)");
      }          
      
      STWatchedObject object = attrEvent.getWatchedObject();
      // Watched objects that are neither STUser nor STGroup are dropped before any attribute is
      // examined.
      if(!((object instanceof STUser) || (object instanceof STGroup)))
      {         
        return;
      }
      int numAttributes = attrEvent.getAttributeList().length;          
      
      // Each attribute whose key has at least one subscriber is passed on; handleReturnedAttribute
      // then checks the specific user or group pair.
      for(int j=0; j < numAttributes; j++)
      {
        if(m_subscriptions.isSubscribed(attrEvent.getAttributeList()[j].getKey()))
        {
          handleReturnedAttribute(object,attrEvent.getAttributeList()[j]);
        }
        else
        {
          
          if(m_logger.isLoggable(Level.FINER))
          {
              msg("Non capability attributeId "+attrEvent.getAttributeList()[j].getKey());
          }        
        }
      }    
    }

       
    /**
     * Sends event 58 for a removed key on any watched STUser, with the user's group and the
     * removed key, without consulting the subscription table; removals on groups send nothing.
     */
    public void attrRemoved(AttributeEvent attrEvent)
    {
      if(m_logger.isLoggable(Level.FINER))
      {
          msg("attrRemoved(AttributeEvent event)");
      }          
      if(attrEvent.getWatchedObject() instanceof STUser)
      {
        // The watched object is cast both to STUser and to STWatchedUser; a watched object that is
        // an STUser but not an STWatchedUser would raise ClassCastException.
        sendEvent(new CapabilityEvent
                       (this,
                        58,
                        (STUser)attrEvent.getWatchedObject(),                                                   
                        ((STWatchedUser)attrEvent.getWatchedObject()).getGroup(),                                                                                 
                        attrEvent.getAttributeKey())); 
      }
    }
    /**
     * Only logs; content queries do not change capability state.
     */
    public void attrContentQueried(AttributeEvent attrEvent)
    {
      if(m_logger.isLoggable(Level.FINER))
      {
          msg("attrContentQueried(AttributeEvent event)");
      }

    }

    public void queryAttrContentFailed(AttributeEvent attrEvent)
    {
      if(m_logger.isLoggable(Level.FINER))
      {
          msg("queryAttrContentFailed(AttributeEvent event)");
      }         
    }   
  }

    /**
     * The watch list is created on first use and given a single attribute listener, so later calls
     * reuse both. When awareness is absent, the object is not watched; subscribe then records no
     * subscription.
     */
    private void addToWatchlist(STObject userOrGroup)
    {
        if(m_awareness == null)
        {
            if(m_logger.isLoggable(Level.FINER))
            {
                msg("addUserToWatchlist(STObject user) failed");
            }

            return;
        }

        if(m_watchList == null)
        {
            // create the watch list
            m_watchList = m_awareness.createWatchList();

            // add an attribute listener to the watch list
            if(m_watchList != null)
            {
                // The listener is attached only when the list is created; if createWatchList
                // returns null, the next call tries to create it again.
                m_watchList.addAttrListener(new AttributeListenerHandler());
            }
        }

        // add the object to the watch list
        if (m_watchList != null)
        {
            if (m_logger.isLoggable(Level.FINER))
            {
                msg("addUserToWatchlist(STObject user) " + userOrGroup.getName());
            }
            m_watchList.addItem(userOrGroup);

        } else if (m_logger.isLoggable(Level.FINER))
        {
            msg("addUserToWatchlist(STObject user) failed");
        }
    }    
    /**
     * Wraps the single key in an array for the awareness API; does nothing when awareness is
     * unavailable.
     */
    private void addToAttrFilter(int key)
    {
        // add the attribute to the filter
        int[] keys = {key};
        if (m_awareness != null)
        {            
            if(m_logger.isLoggable(Level.FINER))
            {
                msg("addToAttrFilter(key) "+ key);
            }        
            m_awareness.addToAttrFilter(keys);
        }
    }
    /**
     * Does nothing if no watch list has been created yet.
     */
    private void removeFromWatchList(STObject  userOrGroup)
    {
        if (m_logger.isLoggable(Level.FINER))
        {
            msg("removeFromWatchList(STObject userOrGroup ) ");
        }
        if (m_watchList != null)
        {            
            m_watchList.removeItem(userOrGroup);
        }
    }
    private void removeFromAttrFilter(int key)
    {
        if (m_awareness != null)
        {
            // remove the attribute from the filter
            int[] keys = {key};        
            m_awareness.removeFromAttrFilter(keys);
        }
    }    
    /**
     * CapabilityImplEvent instances are dispatched by id; every other event goes to the base
     * component.
     */
    protected void processSTEvent(STEvent event)
    {
        if (event instanceof CapabilityImplEvent)
        {
            processImplEvent((CapabilityImplEvent)event);
        } else
        {
            super.processSTEvent(event);
        }
    }

    /**
     * Ids 3, 31 and 30 cast the target to STUser and 4, 41 and 40 to STGroup; a mismatched target
     * raises ClassCastException. Both casts end in the same STObject methods, and unlisted ids are
     * ignored.
     */
    private void processImplEvent(CapabilityImplEvent event)
    {
        switch(event.getId())
        {            
            case 2:
                subscribeToMyCapability(event.getCapabilityId());
                break;
            case 20:
                unSubscribeFromMyCapability(event.getCapabilityId());
                break;    
            case 1:
                setMyCapability(event.getCapabilityId(),event.getValue());
                break;
            case 11:
                removeMyCapability(event.getCapabilityId());
                break;
            case 3:
                subscribe((STUser)event.getUserOrGroup(),event.getCapabilityId());
                break;
            case 4:
                subscribe((STGroup)event.getUserOrGroup(),event.getCapabilityId());            
                break;

            case 31:
                unSubscribe((STUser)event.getUserOrGroup(),event.getCapabilityId());
                break;
            case 41:
                unSubscribe((STGroup)event.getUserOrGroup(),event.getCapabilityId());            
                break;
            case 30:
                unSubscribe((STUser)event.getUserOrGroup());
                break;          
            case 40:
                unSubscribe((STGroup)event.getUserOrGroup());
                break;      

        }
    }

    /**
     * Idempotent: a pair that is already recorded changes nothing. Otherwise the pair is recorded,
     * its key joins the attribute filter, and the object joins the watch list.
     */
    private void subscribe(STObject userOrGroup, int capabilityId)
    {
        if (m_logger.isLoggable(Level.FINER))
        {
            msg("subscribe(STObject userOrGroup, int capabilityId) " + userOrGroup.getName() +"  " + capabilityId);
        }    

        if(!m_subscriptions.isSubscribed(userOrGroup, capabilityId))
        {
            // Without the awareness service nothing can be watched, so the pair is not recorded
            // and a later call can subscribe it.
            if(m_awareness == null)
            {
                if(m_logger.isLoggable(Level.FINER))
                {
                    msg("subscribe(STObject userOrGroup, int capabilityId) failed");
                }
                return;
            }
            m_subscriptions.subscribe(userOrGroup, capabilityId);
            addToAttrFilter(capabilityId);
            addToWatchlist(userOrGroup);
        }
    }
    /**
     * The key leaves the attribute filter only when no object still subscribes to it, and the
     * object leaves the watch list only when it has no keys left. Example: A holds keys 5 and 6
     * and B holds 5; removing (A, 5) keeps 5 in the filter for B and keeps A watched for 6.
     */
    private void unSubscribe(STObject userOrGroup , int capabilityId)
    {
        if (m_logger.isLoggable(Level.FINER))
        {
            msg("unSubscribe(STObject userOrGroup, int capabilityId) " + userOrGroup.getName() +"  " + capabilityId);
        }    

        m_subscriptions.unsubscribe(userOrGroup, capabilityId);
        if(!m_subscriptions.isSubscribed(capabilityId))
        {
            removeFromAttrFilter(capabilityId);
        }
        if(!m_subscriptions.isSubscribed(userOrGroup))
        {
            removeFromWatchList(userOrGroup);
        }    
    }
    /**
     * Removes every key the object holds in one step; the returned list holds the removed
     * capability ids as Integer values. Each id is then dropped from the filter unless another
     * object still subscribes to it.
     */
    private void unSubscribe(STObject userOrGroup)
    {
        if (m_logger.isLoggable(Level.FINER))
        {
            msg("unSubscribe(STObject userOrGroup) " + userOrGroup.getName());
        }    

        if(m_subscriptions.isSubscribed(userOrGroup))
        {
            int capabilityId;
            ArrayList capaiblities = m_subscriptions.unsubscribe(userOrGroup);
            removeFromWatchList(userOrGroup);
            for(int i =0 ;i < capaiblities.size(); i++)
            {
                capabilityId = ((Integer)(capaiblities.get(i))).intValue();
                if(!m_subscriptions.isSubscribed(capabilityId))
                {
                    removeFromAttrFilter(capabilityId);
                }
            }
        }
    }     
    /**
     * Treats the logged-in user's own instance as an ordinary watched object, so its capabilities
     * come back through the same attribute path as anyone else's.
     */
    private void subscribeToMyCapability(int capabilityId)
    {
        if (m_logger.isLoggable(Level.FINER))
        {
            msg("subscribeToMyCapability "+capabilityId);
        }            

        subscribe(m_stUserInstance ,capabilityId);
    }
    /**
     * Unlike the subscribe path, this sends nothing to the log before unsubscribing.
     */
    private void unSubscribeFromMyCapability(int capabilityId)
    {
        unSubscribe(m_stUserInstance ,capabilityId);
    }  
  /**
   * Ignores null inputs. Only STWatchedUser objects produce event 54. A user watched directly is
   * checked against its own subscription; a user seen through a group is checked against the
   * group's subscription. The event carries the user, the group (null when direct), the key and
   * the decoded entries.
   */
  private void handleReturnedAttribute (STWatchedObject watchedObject,STExtendedAttribute attr)
  {
    if(watchedObject == null || attr == null)
    {
      return;

    }
    int capabilityId = attr.getKey();
    if(m_logger.isLoggable(Level.FINER))
    {
      msg("handleReturnedAttribute. capabilityId: " + capabilityId);
    }        
    // Cheap check on the key alone before the per-owner checks below.
    if(m_subscriptions.isSubscribed(capabilityId))
    {
      STWatchedUser watchedUser = null;
      STGroup watchedGroup = null;
      if (watchedObject instanceof STWatchedUser)
      {
        STUser user = null;
        STGroup group = null;
        watchedUser = (STWatchedUser)watchedObject;
        group = watchedUser.getGroup();
        if(null== group)
        {
          if (m_subscriptions.isSubscribed(watchedUser, capabilityId))
          {
            Capability[] capabilities = getCapabilities(attr);            
            // These copies are used only for the log message.
            STUser user2 = watchedUser;
            STGroup group2 = group;
            int capabilityId2 = capabilityId;
            if (m_logger.isLoggable(Level.FINER))
            {
              msg("send event: " + user2 + " " + group2 + " " + capabilityId2);
            }
            sendEvent(new CapabilityEvent(this,
                                          54,
                                          watchedUser,
                                          group,
                                          capabilityId,                                          
                                          capabilities));
          }          
        }
        else
        {
          if (m_subscriptions.isSubscribed(group, capabilityId))
          {
            Capability[] capabilities = getCapabilities(attr);
            STUser user2 = watchedUser;
            STGroup group2 = group;
            int capabilityId2 = capabilityId;
            if (m_logger.isLoggable(Level.FINER))
            {
              msg("send event: " + user2 + " " + group2 + " " + capabilityId2);
            }
            sendEvent(new CapabilityEvent(this,
                                          54,
                                          watchedUser,
                                          group,
                                          capabilityId,                                          
                                          capabilities));
          }
        }
      }
    } 
    
  }
  /**
   * The attribute value is read as NDR data: an int count, then for each entry an STLoginId
   * followed by a byte array, each pair becoming one Capability. A null attribute or a count of
   * zero or less gives an empty array.
   */
  private Capability[] getCapabilities(STExtendedAttribute attr)
  {
    if(attr == null)
    {
      return new Capability[0];
    }        
    int numEntries=0,actual=0;
    ArrayList capabilities = new ArrayList();  
    
    try 
    {
      NdrInputStream is = new NdrInputStream(attr.getValue());
      numEntries = is.readInt();
      for (int i=0;i<numEntries;i++)
      {
        STLoginId loginId = new STLoginId(is);
        byte[] value = is.readBytes();
        Capability element = new Capability(loginId, value);
        capabilities.add(element);
        actual += 1;
      }
      
    }
    catch (IOException ex)
    {
      if(m_logger.isLoggable(Level.FINER))
      {
        msg("IOException: numEntries= "+numEntries+" actual= "+actual);
      }          
    }

    return (Capability[])(Capability[])capabilities.toArray(new Capability[capabilities.size()]); 
  }  
  /**
   * The request id is sent first and then recorded against the capability id, so a failed response
   * can be reported with the capability it concerns. The id is then advanced so each outstanding
   * request has a unique key. Before login (no login attribute service) nothing is published.
   */
  private void setMyCapability(int capabilityId, byte[] value)
  {    
    if(m_logger.isLoggable(Level.FINER))
    {
      // The value is turned into a String with the platform default charset only for this log
      // message.
      msg("setMyCapability(int capabilityId, byte[] value): " + capabilityId+" "+(value == null ? "null" : new String(value)) + " m_requestId= "+ m_requestId);
    }
    if(m_loginAttributeService == null)
    {
      if(m_logger.isLoggable(Level.FINER))
      {
        msg("setMyCapability(int capabilityId, byte[] value) failed");
      }
      return;
    }
    m_loginAttributeService.publishLoginAttribute(m_requestId,capabilityId,value);
    m_requests.put(new Integer(m_requestId),new Integer(capabilityId));
    m_requestId++;
  }

  /**
   * Keeps the same request bookkeeping as setMyCapability; its response arrives in
   * removeLoginAttributeResponse, which reports failures as event 57.
   */
  private void removeMyCapability(int capabilityId)
  {    
    if(m_logger.isLoggable(Level.FINER))
    {
      msg("removeMyCapability "+ capabilityId);
    } 
    if(m_loginAttributeService == null)
    {
      if(m_logger.isLoggable(Level.FINER))
      {
        msg("removeMyCapability failed");
      }
      return;
    }
    // Sent before the request is recorded, under the id that is then stored with the capability
    // id.
    m_loginAttributeService.removeLoginAttribute(m_requestId,capabilityId);    
    m_requests.put(new Integer(m_requestId),new Integer(capabilityId));
    m_requestId++;
  }

  /**
   * Only logs; listener setup happens in the constructor and in loggedIn.
   */
  protected void start()
  {
      if(m_logger.isLoggable(Level.FINER))
      {
          msg("start() ");
      }
  }

  /**
   * Runs the base stop first, then unregisters each stored handler from whichever services were
   * obtained, and closes the watch list if one exists; the fields themselves are not cleared.
   */
  protected void stop()
  {
    super.stop();
    if(m_logger.isLoggable(Level.FINER))
    {
        msg("stop() ");            
    }

    if (m_comm != null)
    {
        m_comm.removeLoginListener(m_loginListenerHandler);
        m_comm.removeServiceListener(m_serviceListenerHandler);
    }
    if (m_loginAttributeService != null)
   {
    m_loginAttributeService.removeLoginAttrServiceListener(m_loginAttrServiceListenerHandler);
   }    
    if(m_awareness != null)
    {
      m_awareness.removeAwarenessServiceListener(m_awarenessServiceListenerHandler);
    }
    if (m_watchList != null)
    {
      m_watchList.close();
    }
  }

  /**
   * Checks the level again, so the callers' own checks only save building the message string; the
   * class name is logged as the source class and "msg" as the method.
   */
  private void msg(String message)
  {
    if (m_logger.isLoggable(Level.FINER))
    {
      m_logger.logp(Level.FINER,getClass().getName(),"msg","CapabilityImpl: " + message);
    }
  }
}
