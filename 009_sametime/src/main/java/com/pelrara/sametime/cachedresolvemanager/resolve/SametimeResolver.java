/*
 * Routes resolve requests for external user names to Sametime resolvers and reports each outcome
 * to the CachedResolveImpl parent. Each new request first passes through
 * PendingResolvesMgr.findRequest, so concurrent requests for one name share a single Sametime
 * call. The name's pending entry, with every queued original event, is removed and answered when a
 * ResolveListener callback arrives, or at once when no resolver exists. Resolvers are kept per
 * STSession: resolverCreated adds them after a SametimeResolverSession builds one,
 * removeServerSession drops them, and a round-robin index picks among them. initiate must run
 * before any resolve, because results go to the parent set there.
 */
package com.pelrara.sametime.cachedresolvemanager.resolve;

import com.pelrara.sametime.cachedresolvemanager.CachedResolveEvent;
import com.pelrara.sametime.cachedresolvemanager.CachedResolveImpl;
import com.pelrara.sametime.cachedresolvemanager.resolve.types.UserResolveData;
import com.pelrara.sametime.core.comparch.STEvent;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.constants.STError;
import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.core.types.STUser;
import com.pelrara.sametime.lookup.ResolveEvent;
import com.pelrara.sametime.lookup.ResolveListener;
import com.pelrara.sametime.lookup.Resolver;

import java.util.Collection;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * SametimeResolver class implementation.
 *
 */
public class SametimeResolver implements ResolveListener {

  
  private static String s_className = SametimeResolver.class.getName();
  private static final Logger s_logger= Logger.getLogger(s_className);

  private static SametimeResolver s_instance = new SametimeResolver();
  
  /**
   * @return the default instance of this component
   */
  public static SametimeResolver getInstance() {
    return s_instance;
  }
  
  private SametimeResolver() {}

  /**
   * Shared singleton holding the pending requests; findRequest adds entries here, and
   * removeRequest takes them out when an answer arrives.
   */
  PendingResolvesMgr _pendingMgr = PendingResolvesMgr.getInstance();
  
  /**
   * Compound updates (put or remove, then size) run inside synchronized on this table, so the
   * count each caller reads matches its own change.
   */
  private Hashtable<STSession, Resolver> _resolvers =
      new Hashtable<STSession, Resolver>();

  private CachedResolveImpl _parent;
  
  /**
   * The new SametimeResolverSession does all its work in its constructor, obtaining a resolver and
   * calling resolverCreated; the object itself is not kept.
   */
  public void addServerSession(STSession sesssion, String serverName) {
    if (s_logger.isLoggable(Level.FINE)) {
      StringBuffer sb = new StringBuffer("STSession: ");
      sb.append(sesssion.getName());
      sb.append(", ST server name: ");
      sb.append(serverName);
      s_logger.logp(Level.FINE, s_className, "addServerSession", sb.toString());    
    } 
    
    // Invoke resolver creation
    new SametimeResolverSession(sesssion);    
  }
  
  /**
   * Returns how many resolvers remain, read under the same lock as the removal; zero means no
   * session is left to serve new requests.
   */
  public int removeServerSession(STSession session, String serverName) {
    if (s_logger.isLoggable(Level.FINE)) {
      StringBuffer sb = new StringBuffer("STSession: ");
      sb.append(session.getName());
      sb.append(", ST server name: ");
      sb.append(serverName);
      s_logger.logp(Level.FINE, s_className, "removeServerSession", sb.toString());    
    }
    
    int remainingResolvers = 0;
    synchronized (_resolvers) {
      Resolver resolver = _resolvers.remove(session);
      if (resolver != null) {
        // Detaches this listener from the resolver of the removed session.
        resolver.removeResolveListener(this);
      }        
      remainingResolvers = _resolvers.size();
    }
    return remainingResolvers;
  }
  
  public void resolve(CachedResolveEvent resolveEvent) {
    // True means a request for the same name is already with Sametime; this event is only appended
    // and gets that request's result.
    if (_pendingMgr.findRequest(resolveEvent)) {
      if (s_logger.isLoggable(Level.FINEST)) {
        s_logger.logp(Level.FINEST, s_className, "resolve",
          "An additional pending resolve request is appended for: " 
            + resolveEvent.getExternalUserId());
      }           
      
    } else {
      // send the event to Sametime.
      if (s_logger.isLoggable(Level.FINEST)) {
        s_logger.logp(Level.FINEST, s_className, "resolve",
          "sending the resolve request to Sametime for: " 
            + resolveEvent.getExternalUserId());
      }
      // With no resolvers the request fails at once, which also removes the pending entry added
      // by findRequest.
      Resolver resolver = getResolverForNewRequest();
      if (resolver != null) {
        // The answer arrives later through resolved, resolveConflict or resolveFailed, matched by
        // user name.
        resolver.resolve(resolveEvent.getExternalUserId());
      } else {
        // 601 is the same code resolveFailed uses for an ordinary failure.
        handleResolveFailure(resolveEvent.getExternalUserId(), 601);
      }
    }
  }

  //
  // Round-Robin Resolver selection by Resolver request.
  private int _nextResolverIndex = -1;
  /**
   * Returns null when no resolver exists. Example: with three resolvers and the index at -1,
   * successive calls return positions 0, 1, 2, 0. If a removal shrinks the snapshot to two while
   * the index is 2, the next call computes 3 % 2 = 1.
   */
  private Resolver getResolverForNewRequest() {
    Collection<Resolver> allResolvers= _resolvers.values();
    // Taking a snapshot copy lets sessions be added or removed while a resolver is picked. The
    // index is updated under a lock.
    Resolver[] resolvers= allResolvers.toArray(
        new Resolver[allResolvers.size()]); 
    int resolversSize= resolvers.length; // shorter array for use below
    if (resolversSize == 0) {
      if (s_logger.isLoggable(Level.SEVERE)) {
        s_logger.logp(Level.SEVERE, s_className, "getResolverForNewRequest",
            "Error resolving no resolver found."); 
      }
      return null; // ERROR return null
    }
    
    // inc count to select next resolver in a Round-Robin fashion
    if (s_logger.isLoggable(Level.FINEST)) {
      s_logger.logp(Level.FINEST, s_className, "getResolverForNewRequest",
          "1 before Round-Robin _nextResolverIndex= "+_nextResolverIndex + 
          " resolversSize= " +resolversSize);
    }
    int index;
    // Increment and wrap happen together under the lock, so concurrent callers each advance the
    // index exactly once.
    synchronized (this) {
      _nextResolverIndex++;
      // reset the next index if larger than the end of the array
      _nextResolverIndex = (_nextResolverIndex % resolversSize);
      index = _nextResolverIndex;
    }
    if (s_logger.isLoggable(Level.FINEST)) {
      s_logger.logp(Level.FINEST, s_className, "getResolverForNewRequest",
          "2 after Round-Robin _nextResolverIndex= "+_nextResolverIndex + 
          " resolversSize= " +resolversSize);
    }
    
    // Always in range, because index was reduced modulo this snapshot's length.
    Resolver nextResolver = resolvers[index];    
    
    return nextResolver;
  }
  
  //--------------------------------------------------------------------
  // Implementation of the com.pelrara.sametime.lookup.ResolveListener interface  
    
  public void resolved(ResolveEvent resolveEvent) {
    STId sametimeId = ((STUser)resolveEvent.getResolved()).getId();
    String userName = resolveEvent.getName();
    
    if (s_logger.isLoggable(Level.FINE)) {
      s_logger.logp(Level.FINE, s_className, "resolved",
          "userName: " + userName + " resolved: " + resolveEvent.getResolved());
    }    
    
    // A null result means the entry is already gone, for example failed by PendingResolvesMgr's
    // timeout, so this late result is dropped.
    UserResolveData userResolveData = _pendingMgr.removeRequest(userName);
    
    if (userResolveData != null) {
      List<STEvent> origEvents = userResolveData.getEventList();
      
      // One notification per original event, each with the same resolved STId.
      if (!origEvents.isEmpty()) {
        for (STEvent origEvent : origEvents) {
          _parent.nameResolved(userName, sametimeId, origEvent);            
        }        
      } else {
        // With no queued events, the parent is still told once, with a null event.
        _parent.nameResolved(userName, sametimeId, null);
      }
    }        
  }
  //--------------------------------------------------------------------

  /* 
   * Handles a resolve conflict reported by Sametime.
   */
  public void resolveConflict(ResolveEvent resolveEvent) {
    String userName = resolveEvent.getName();
    int reason = resolveEvent.getReason();

    if (s_logger.isLoggable(Level.WARNING)) {
      s_logger.logp(Level.WARNING, s_className, "resolveConflict",
        "Resolve failed for userName: " + userName
          + " due to non-unique definition at the Sametime directories. " +
            " failure reason: " 
            + reason + " description: " + STError.getMessageString(reason));
    }
    // A conflict always maps to 606, the code resolveFailed also gives its non-unique reason.
    handleResolveFailure(userName, 
      606);
  }
  
  
  
 // Implementation of the com.pelrara.sametime.lookup.ResolveListener interface  

  // called by Sametime when a resolve fails for a user
  public void resolveFailed(ResolveEvent resolveEvent) {
    // Only the first failed name is handled.
    String userName = resolveEvent.getFailedNames()[0];
    int reason = resolveEvent.getReason();
    int errorCode;
    // This one reason is reported as 606, like resolveConflict; every other reason becomes 601.
    if (reason == -2147352576) {
      if (s_logger.isLoggable(Level.WARNING)) {
        s_logger.logp(Level.WARNING, s_className, "resolveFailed",
          "Resolve failed for userName: " + userName
              + " due to non-unique definition at the Sametime directories. " +
                " failure reason: " 
                + reason + " description: " + STError.getMessageString(reason));
      }
      errorCode = 606;
    } else {
      if (s_logger.isLoggable(Level.WARNING)) {
        s_logger.logp(Level.WARNING, s_className, "resolveFailed",
            "Resolve failed for userName: " + userName
            + " failure reason: " 
            + reason + " description: " + STError.getMessageString(reason));
      }
    
      errorCode = 601;
    }
    handleResolveFailure(userName, errorCode);
  }
  //--------------------------------------------------------------------

  private void handleResolveFailure(String userName, int errorCode) {
    // The entry is removed before notifying, so a second failure or a late success for the same
    // name finds nothing and is ignored.
    UserResolveData userResolveData = _pendingMgr.removeRequest(userName);
    
    if (userResolveData != null) {
      List<STEvent> origEvents = userResolveData.getEventList();
      
      // Send resolve failed notification back to the
      // requesters
      if (!origEvents.isEmpty()) {
        for (STEvent origEvent : origEvents) {
          _parent.nameResolveFailed(userName, origEvent, errorCode);
        }        
      } else {
        _parent.nameResolveFailed(userName, null, errorCode);        
      }
    }    
  }

  /**
   * Called from the SametimeResolverSession constructor once a resolver exists for the session.
   */
  void resolverCreated(STSession sTSession, Resolver resolver) {
    if (s_logger.isLoggable(Level.FINE)) {
      s_logger.logp(Level.FINE, s_className, "resolverCreated",
        "ST session: " + sTSession);
    }

    resolver.addResolveListener(this);

    int nresolvers = 0;
    synchronized (_resolvers) {
      _resolvers.put(sTSession, resolver);
      // find out how many resolvers we have when this one is just added
      nresolvers = _resolvers.size();
    }
    // when this is the first Resolver to be added
    if (nresolvers == 1) {
      _parent.resolveIsReady(); // notify parent that one Resolver is ready
    }
    // Called for every new resolver; startTimer does nothing when the timer is already running.
    _pendingMgr.startTimer();
  } 
  
  /**
   * PendingResolvesMgr.initiate creates the timer that resolverCreated later starts, so this must
   * run before any session is added.
   */
  public void initiate(CachedResolveImpl parent) {
    _parent = parent;
    _pendingMgr.initiate(_parent);
  }
}
