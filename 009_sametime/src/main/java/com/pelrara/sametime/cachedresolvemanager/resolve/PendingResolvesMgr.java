package com.pelrara.sametime.cachedresolvemanager.resolve;

import com.pelrara.sametime.cachedresolvemanager.CachedResolveEvent;
import com.pelrara.sametime.cachedresolvemanager.CachedResolveImpl;
import com.pelrara.sametime.cachedresolvemanager.config.ConfigurationManager;
import com.pelrara.sametime.cachedresolvemanager.resolve.types.UserResolveData;
import com.pelrara.sametime.core.comparch.STEvent;
import com.pelrara.sametime.core.util.TimerListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Class to maintain resolve requests that are initiated but Sametime has 
 * not yet returned a resolve result for them.
 *
 */
public class PendingResolvesMgr implements TimerListener {
  
  // HashMap to store pending resolve requests.
  private HashMap<String, UserResolveData> _pendingResolveRequests =
      new HashMap<String, UserResolveData>();
  
  private static String s_className = PendingResolvesMgr.class.getName();
  private static final Logger s_logger= Logger.getLogger(s_className);
  
  private PendingResolvesMgr() {};
  
  // Default Instance of this component
  private static PendingResolvesMgr s_instance =
      new PendingResolvesMgr();
  
  // Timer to check if some resolve requests are not completed.
  private com.pelrara.sametime.core.util.Timer _timer;
  
  // newTimerRate is set by notification from config files. if set to 0 
  // - the timer is not restarted, and only a start time is being used.
  private long _newTimerRate = 0;
  
  // estimated time to resolve a name at the Sametime servers.
  private long _resolveEstimatedTime = 1000L;

  // delay of failed resolve notification sent to the admin after the
  // CachedResolve is started.
  private long _failedResolveNotificationsStartTime;
  
  /**
   * Package-visible; set by initiate and used to report timeouts.
   */
  CachedResolveImpl _crImpl = null;
  
  public static PendingResolvesMgr getInstance() {
    return s_instance;
  }
  
  /**
   * Initializes the pending resolves manager and timer instances.
   * @param impl the CachedResolveImpl instance
   */
  public void initiate(CachedResolveImpl impl) {
    _crImpl = impl;
    setTimerRate(ConfigurationManager.getInstance().getResolveTimerRate());
    setResolveEstimatedTime(ConfigurationManager.getInstance()
        .getResolveEstimatedTime());
    setFailedResolveNotificationsStartTime((ConfigurationManager.getInstance()
        .getNotificationsTimeAfterStartup()));
  }
  
  /**
   * Finds whether there is pending resolve request for a user.
   * Used by the SametimeResolver class.
   * @param resolveEvent the resolve event instance
   * @return true if request exists false - otherwise
   */
  public boolean findRequest(CachedResolveEvent resolveEvent) {
    String userName = resolveEvent.getExternalUserId();
    boolean isRequestInProcess = false;
    UserResolveData resolveData = null;
    // The check and the insert happen under one lock, so only the first caller per name gets false
    // and sends a request to Sametime.
    synchronized (_pendingResolveRequests) {
      resolveData = _pendingResolveRequests.get(userName);
      
      if (resolveData != null) {
        // The request in the process for this userID - just return 
        // true and update the event.
        resolveData.addToEventList(resolveEvent.getOrigEvent());
        isRequestInProcess = true;
      } else {
        // resolve request is not found in the cache, add it
        // to the cache and send the event to Sametime 
        resolveData = new UserResolveData(resolveEvent.getExternalUserId());
        resolveData.addToEventList(resolveEvent.getOrigEvent());
        // Once this entry exists, later requests for the same name are only appended to its event
        // list until the request is removed.
        _pendingResolveRequests.put(resolveEvent.getExternalUserId(), 
          resolveData);
      }      
    }
    
    return isRequestInProcess;
  }
  //--------------------------------------------------------------------
  
  
  /**
   * Cleans Pending resolves mgr component. Empties the pending resolves list
   * and cancels timer.
   */
  public void cleanup() {
    stopTimer();
    synchronized(_pendingResolveRequests) {
      _pendingResolveRequests.clear();
    }
  }
  //--------------------------------------------------------------------
  
  
  // Sets the start delay and creates the failed resolve notifications timer.
  public void setFailedResolveNotificationsStartTime(long startTime) {
    // A new timer replaces the old one without stopping it. It starts with the start delay as its
    // rate, which stays in effect until a non-zero rate arrives at a tick.
    _failedResolveNotificationsStartTime = startTime;
    _timer = new com.pelrara.sametime.core.util.Timer(
        _failedResolveNotificationsStartTime, this);
    
    if (s_logger.isLoggable(Level.FINEST)) {
      s_logger.logp(Level.FINEST, s_className,
          "setFailedResolveNotificationsStartTime",
          "The timer to start failed resolve notifications to the admin is set to = "
              + _failedResolveNotificationsStartTime);
    }  

  }
  
  //--------------------------------------------------------------------
  // Implementation of the com.pelrara.sametime.core.util.TimerListener interface
  
  /**
   * The callback method, invoked on timer's tick.
   * Finds if requests have been in process too long and
   * triggers their evaluation;
   * if timer rate was changed - it resets timer with the new rate
   * @see com.pelrara.sametime.core.util.TimerListener#timerTick()
   */
  public boolean timerTick() {
    if (s_logger.isLoggable(Level.FINEST)) {
      s_logger.logp(Level.FINEST, s_className, "timerTick",
          "Time to send to admin the resolve failures list ");  
    }
    
    findResolvesInProcess();
    
    // A new rate takes effect only on a tick, so the first tick always fires after the start
    // delay.
    if (_newTimerRate != 0 && _timer.getTimerRate()!= _newTimerRate) {
      if (s_logger.isLoggable(Level.FINEST)) {
        s_logger.logp(Level.FINEST, s_className, "timerTick",
            "Resolve timer rate is updated, the new rate = " + _newTimerRate);  
      }
    
      _timer.setTimerRate(_newTimerRate);
    }
    
    if (_newTimerRate == 0 ) {
      if (s_logger.isLoggable(Level.FINEST)) {
        s_logger.logp(Level.FINEST, s_className, "timerTick",
            "The rate timer was set to 0 the reports schedule will be based on the start time delay = "
            + _failedResolveNotificationsStartTime);  
      }      
    }
    
    return true;
  }
  //--------------------------------------------------------------------

  
  /**
   * Stops the timer if it is running.
   * Called from cleanup().
   *
   */
  public void stopTimer() {
    // Requires initiate to have run first, since _timer is created there.
    if (_timer.isStarted()) {
      if (s_logger.isLoggable(Level.FINEST)) {
        s_logger.logp(Level.FINEST, s_className, "stopTimer",
            "Resolve timer is stopped");  
      }

      _timer.stop();
    }
  }
  
  // Finds resolve requests that are not complete after expected timeout
  private void findResolvesInProcess() {
    // Calculate the time the resolve requests were long enough to decided 
    // that something is wrong 
    long timeLimit = System.currentTimeMillis() - _resolveEstimatedTime;
    
    ArrayList<String> resolveInProcessList = null;
    synchronized (_pendingResolveRequests) {
      if (s_logger.isLoggable(Level.FINEST)) {
        s_logger.logp(Level.FINEST, s_className,
          "findResolvesInProcess", "Number of resolves in process: " 
            + _pendingResolveRequests.size());
      }
      
      Set<String> keys = _pendingResolveRequests.keySet();
      for (String key : keys) {
        UserResolveData ud = _pendingResolveRequests.get(key);
        if (ud != null) {
          // Example: with an estimate of 1000 ms, a request made at time T counts as stale from
          // T+1001 on.
          if (ud.getResolveRequestTime() < timeLimit) {
            if (resolveInProcessList == null) {
              resolveInProcessList = new ArrayList<String>();
            }
            if (s_logger.isLoggable(Level.FINE)) {
              s_logger.logp(Level.FINE, s_className,
                "findResolvesInProcess", "Resolve in process for a user: " 
                  + key);
            }
            resolveInProcessList.add(key);
          }
        }
      }
    }
    
    if (resolveInProcessList != null) {
      for (int ii = 0; ii < resolveInProcessList.size(); ii++) {
        handleResolveInProcess(resolveInProcessList.get(ii));
      }
    }
  }
  
  // Handles resolve requests that are in process too long.
  private void handleResolveInProcess(String userName) {
    // The pending entry is removed here, so its events are failed once and a later request for
    // the same name is sent to Sametime again.
    synchronized (_pendingResolveRequests) {
      UserResolveData ur = _pendingResolveRequests.remove(userName);
      if (ur != null) {
        List<STEvent> origEvents = ur.getEventList();
        if (origEvents != null) {
          for (STEvent origEvent : origEvents) {
            _crImpl.nameResolveFailed(userName, origEvent, 
              603);
            if (s_logger.isLoggable(Level.FINE)) {
              s_logger.logp(Level.FINE, s_className, "handleResolveInProcess",
                "userName: " + userName + " ," + "origEvent: " 
                  + origEvent.getId());
            }
          }        
        }
      }
    }
  }
  
 // Remove pending resolve request for a user from the cache.
  public synchronized UserResolveData removeRequest(String userName) {
    UserResolveData userResolveData = null;
    synchronized (_pendingResolveRequests) {
       userResolveData = _pendingResolveRequests.remove(userName);        
    }
    
    if (userResolveData != null) {
      if (s_logger.isLoggable(Level.FINEST)) {
        s_logger.logp(Level.FINEST, s_className, "removeRequest",
          "Request is removed for a user: " + userName);
      }
    }
    return userResolveData;
  }  

  // Starts the timer if not currently running.
  public void startTimer() {
    if (!_timer.isStarted()) {
      if (s_logger.isLoggable(Level.FINEST)) {
        s_logger.logp(Level.FINEST, s_className, "startTimer",
            "Resolve timer is started, the rate = " 
              + _timer.getTimerRate());
      }
      
      _timer.start();
    }
  }

  // sets a new timer rate, applied on the next timer tick.
  public void setTimerRate(long newRate) {
    // Zero leaves the timer at its current rate.
    _newTimerRate = newRate; 
  }

  // Restarts the timer if not already running.
  public void restartTimer() {
    if (!_timer.isStarted()) {
      if (s_logger.isLoggable(Level.FINEST)) {
        s_logger.logp(Level.FINEST, s_className, "restartTimer",
            "Resolve timer is restarted, the rate = " 
              + _timer.getTimerRate());
      }
      
      // Unlike startTimer, this calls restart on the timer when it is not running.
      _timer.restart();
    }
  }

  // set the estimated time for the resolve operation.
  public void setResolveEstimatedTime(long estimatedTime) {
    _resolveEstimatedTime = estimatedTime;
  }
}
