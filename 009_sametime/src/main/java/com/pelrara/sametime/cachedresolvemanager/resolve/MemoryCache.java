package com.pelrara.sametime.cachedresolvemanager.resolve;

import com.pelrara.sametime.cachedresolvemanager.CachedResolveImpl;
import com.pelrara.sametime.cachedresolvemanager.config.ConfigurationManager;
import com.pelrara.sametime.cachedresolvemanager.resolve.types.CacheMapValue;
import com.pelrara.sametime.cachedresolvemanager.resolve.util.CacheComparator;
import com.pelrara.sametime.core.types.STId;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Singleton cache that maps an external user name to a resolved STId. It keeps a hash map for
 * lookup and a time-ordered set for eviction, and every change must update both so they hold the
 * same CacheMapValue objects.
 */
public class MemoryCache {

  private static String s_className = MemoryCache.class.getName();
  private static final Logger s_logger= Logger.getLogger(s_className);


  // HashMap to store FullIdentity values ( external name==> STId).
  private HashMap<String, CacheMapValue> _userNameToSTId =
      new HashMap<String, CacheMapValue>();
  
  // TreeSet is sorted by entry time and is used to find the least recently
  // used object in the cache when the cache reaches max size and the oldest
  // object should be removed from the cache.
  private TreeSet<CacheMapValue> _sortedTimeSet = 
      new TreeSet<CacheMapValue>(new CacheComparator());
  
  // Maximum cache size.
  private int _maxCacheSize = 0;
  
  // The time in milliseconds during which the cache entry is valid.
  private long _entryObsoleteTime = 0;

  // Reference to the mediator.
  private CachedResolveImpl _parent = null;

  /**
   * Zero means entries never expire. getCacheContent only runs refreshCache when the value is
   * above zero.
   */
  public void setEntryObsoleteTime(long entryObsoleteTime) {
    _entryObsoleteTime = entryObsoleteTime;
    
    if (_entryObsoleteTime == 0) {
      if (s_logger.isLoggable(Level.FINEST)) {
        s_logger.logp(Level.FINEST, s_className, "setEntryObsoleteTime",
            "The cache entries are never expired");
      }
    }
  }
  //--------------------------------------------------------------
  // private default constructor
  private MemoryCache() {}
  
  private static MemoryCache s_instance = new MemoryCache();
  
  public static MemoryCache getInstance() {
    return s_instance;
  }
  
  /**
   * Initiates the memory cache component.
   * Reads configuration parameters and initiates the file memory sync manager.
   * @param parent the CachedResolveImpl mediator instance
   */
  public void initiate(CachedResolveImpl parent) {
    // The parent is passed on to FileMemorySyncMgr as its listener, so it must be set before that
    // call.
    _parent = parent;
    // The configured obsolete time is in days.
    setEntryObsoleteTime((ConfigurationManager.getInstance()
      .getCacheObsoleteTime())*86400000L);
    // With a size of zero, every cacheUser call evicts the oldest entry before adding the new one.
    setCacheSize(ConfigurationManager.getInstance().getCacheEntriesSize());
    
    FileMemorySyncMgr.getInstance().setListener(_parent);
    FileMemorySyncMgr.getInstance().initiate();
  }
  
  // Set the maximum cache size.
  public void setCacheSize(int maxSize) {
    _maxCacheSize = maxSize;
  }
  //--------------------------------------------------------------------


  /**
   * Removes expired entries, if expiry is enabled, and returns a shallow
   * copy of the cache.
   * @return HashMap object with a shallow cloned copy of the cache
   */
  public HashMap<String, CacheMapValue> getCacheContent() {
    if (_entryObsoleteTime > 0) {
      refreshCache();
    }
    // The clone copies only the map, so callers get the same CacheMapValue objects the cache still
    // holds and mutates.
    synchronized (_userNameToSTId) {
      return (HashMap<String, CacheMapValue>)_userNameToSTId.clone();
    }
  }
  
  
  /**
   * Loads the cache and the sorted tree map from the external source.
   * @param hashMap a HashMap that contains CacheMapValue objects
   */
  public void loadData(HashMap<String, CacheMapValue> hashMap) {
    // The new set is built outside the lock and swapped in afterwards, so readers never see a
    // half-loaded tree.
    TreeSet<CacheMapValue> newSet = 
      new TreeSet<CacheMapValue>(new CacheComparator());;
    if (s_logger.isLoggable(Level.FINEST)) {
      s_logger.logp(Level.FINEST, s_className, "loadData",
        "About to load from cache: " + hashMap.size() + " entries");
    }

    Set<String> keySet = hashMap.keySet();
    for (String userName : keySet) {
      CacheMapValue cacheMapValue = hashMap.get(userName);
      // Null values stay in the map but are left out of the tree, so they can never be evicted by
      // age or size.
      if (cacheMapValue != null) {
        newSet.add(cacheMapValue);
      } 
    }
    
    // The map object itself is kept and refilled, so every thread locks the same object.
    synchronized (_userNameToSTId) {
      _userNameToSTId.clear();
      _userNameToSTId.putAll(hashMap);
      _sortedTimeSet = newSet;
    }
  }
  
  /**
   * Dumps every entry at FINEST. A null value in the map would throw here, because toString is
   * called without a check.
   */
  private void printCacheContent(HashMap<String, CacheMapValue> cache) {
    StringBuffer sb = new StringBuffer("Cache:\n");

    Set<String> keySet = cache.keySet();
    for (String userName : keySet) {
      CacheMapValue cacheMapValue = cache.get(userName);
      sb.append(userName);
      sb.append("=>");
      sb.append(cacheMapValue.toString());
      sb.append("\n");
    }
    s_logger.logp(Level.FINEST, s_className, "printCacheContent",
      sb.toString());
  }


  /**
   * Refreshes the cache and sorted tree. 
   * Deletes old entries from the cache and tree map.
   * Called from getCacheContent() when entry expiry is enabled.
   */
  private void refreshCache() {
    // find oldest entries first.
    long oldObjectTime = System.currentTimeMillis() - _entryObsoleteTime;

    // The set is sorted by time, so the walk can stop at the first entry that is not old enough.
    // With 7 days configured, anything last touched more than 604800000 ms ago is dropped.
    synchronized (_userNameToSTId) {
      // Remove oldest entries from cache.
      Iterator<CacheMapValue> iter = _sortedTimeSet.iterator();
      while (iter.hasNext()) {
        CacheMapValue temp = iter.next();
        if (temp.getTime() <= oldObjectTime) { // old object
          _userNameToSTId.remove(temp.getExternalId());
          if (s_logger.isLoggable(Level.INFO)) {
            s_logger.logp(Level.INFO, s_className, "refreshCache",
              "The resolve request is deleted as old for a user: " 
                + temp.getExternalId());
          }
          // The set is changed through its iterator so that iteration can go on.
          iter.remove();
        } else {
          break;
        }
      }
    }    
  }

  /**
   * Cache user name and Sametime Id as a (key, value) map.
   * @param userName external user name
   * @param sametimeId resolved Sametime id
   */
  public void cacheUser(String userName, STId sametimeId) {    
    String oldUserName = null;
    if (s_logger.isLoggable(Level.FINEST)) {
      s_logger.logp(Level.FINEST, s_className, "cacheUser",
        "userName: " + userName + " STId: " + sametimeId);
    }
    // A null name or null id is logged and dropped; nothing is cached.
    if (sametimeId == null || userName == null) {
      if (s_logger.isLoggable(Level.WARNING)) {
        s_logger.logp(Level.WARNING, s_className, "cacheUser",
          "received null key for userName: " + userName + " STId: " 
            + sametimeId);
      }

      return;
    }

    // If there is already an entry with the same key in the cache - remove it,
    // so the object will be re-inserted to the tree and will be put in the
    // last position (the last objects are most recent).
    synchronized (_userNameToSTId) {
      // Removing first means a re-cached user does not count against the size limit and gets
      // re-inserted with a fresh time.
      removeUser(userName);
      
      // The size check runs after the old entry for this user is removed, so the map never grows
      // past the maximum.
      if (_userNameToSTId.size() >= _maxCacheSize) {
        oldUserName = removeOldestEntry();
      }
      
      // add a new element to both data structures.
      addNewEntry(userName, sametimeId, new Long(System.currentTimeMillis()));
    }
    
    if (s_logger.isLoggable(Level.FINEST)) {
      if (oldUserName != null) {
        s_logger.logp(Level.FINEST, s_className, "cacheUser",
          "The old entry is removed from the cache for a user: " 
            + oldUserName);        
      }

      StringBuffer sb = 
        new StringBuffer("The new entry is added to the cache for a user: ");
      sb.append(userName);
      sb.append(", Sametime ID = ");
      sb.append(sametimeId.toString());
      s_logger.logp(Level.FINEST, s_className, "cacheUser",
        sb.toString());        
    }
  }

  /**
   * Caller must hold the map lock. Returns the evicted name, or null when the set is empty.
   */
  private String removeOldestEntry() {
    // Find the oldest entry
    CacheMapValue oldest = null;
    String oldUserName = null;
    try {
      oldest = _sortedTimeSet.first();
    } catch (NoSuchElementException e) {
      // empty set - nothing to remove
    }
    if (oldest != null) {
      // The map entry is removed only if the tree really held the value, which keeps the two
      // structures paired.
      if (_sortedTimeSet.remove(oldest)) {
        oldUserName = oldest.getExternalId();
        _userNameToSTId.remove(oldUserName);
      }
    }
    return oldUserName;
  }
  
  private void addNewEntry(String userName, STId sametimeId, Long nowTime) {
    CacheMapValue cacheValue = 
      new CacheMapValue(sametimeId, nowTime, userName);
    
    // Add new entries to both data structures.
    _userNameToSTId.put(userName, cacheValue);
    // The value object must not be changed while it sits in the tree, since CacheComparator orders
    // by its time.
    _sortedTimeSet.add(cacheValue);    
  }


  /**
   * Gets STId object for a specified external user name.
   * @param userName external user name to be resolved
   * @return STId object for a specified external user name
   */
  public STId getSTId(String userName) {
    STId retSTId = null;

    synchronized (_userNameToSTId) {
      // The lookup runs under the same lock as every change to the map.
      CacheMapValue temp = _userNameToSTId.get(userName);

      if (temp != null) {
        // The object is in the cache
        // update element in both data structures,
        // so it will be the most recent.
        // update time in the sorted map
        if (!_sortedTimeSet.remove(temp)) {
          // The entry is touched anyway so the tree picks it up again; the SEVERE log is the only
          // sign the two structures disagreed.
          s_logger.logp(Level.SEVERE, s_className, "getSTId",          
            temp.toString() + " object is not found in the tree. " +
            "The sorted tree and the cache map are not compatible!!!");                   
        }
        // The time must change only while the object is out of the tree. Changing it in place
        // would break the sorted order.
        temp.setTime(new Long(System.currentTimeMillis()));
        _sortedTimeSet.add(temp);

        retSTId = temp.getSTId();
      }
    }

    return retSTId;    
  }

  /**
   * Removes cache entry for a specified external name.
   * @param userName external user name to be removed
   */
  public void removeUser(String userName) {
    CacheMapValue cacheMapValue = null;

    synchronized (_userNameToSTId) {
      // Both structures are updated under one lock, so the tree never holds a value that is gone
      // from the map.
      cacheMapValue = _userNameToSTId.remove(userName);
      if (cacheMapValue != null) {
        _sortedTimeSet.remove(cacheMapValue);
      }
    }

    if (cacheMapValue != null) {
      if (s_logger.isLoggable(Level.FINEST)) {
        StringBuffer sb = new StringBuffer("External user name: ");
        sb.append(userName);
        sb.append(", STId: ");
        sb.append(cacheMapValue.getSTId());
        s_logger.logp(Level.FINEST, s_className, "removeUser",
          sb.toString());
      }
    }
  }
  
  /**
   * Removes users that were updated in external directory.
   * @param userList list of updated users ids.
   */
  public void removeUserList(List userList) {
    // Matching is by STId value, not by name. Each match is also removed from the caller's list,
    // so the list is changed by this call.
    synchronized (_userNameToSTId) {
      Iterator<String> iter = _userNameToSTId.keySet().iterator();

      while (iter.hasNext()) {
        String userName = iter.next();
        CacheMapValue cacheMapValue = _userNameToSTId
          .get(userName);
        if (cacheMapValue != null) {
          if (userList.remove(cacheMapValue.getSTId())) {
            // Removing through the key-set iterator avoids a ConcurrentModificationException
            // during the walk.
            iter.remove();
            _sortedTimeSet.remove(cacheMapValue);
            
            if (s_logger.isLoggable(Level.FINEST)) {
              StringBuffer sb = 
                new StringBuffer("An entry is removed from the cache: ");
              sb.append("External user name: ");
              sb.append(userName);
              sb.append(", STId: ");
              sb.append(cacheMapValue.getSTId());
              
              s_logger.logp(Level.FINEST, s_className, "removeUserList",
                sb.toString());
            }
          }
        }
      }
    }
  }  
  
  /**
   * Empties cache and sorted map.
   */
  public void clean() {
    synchronized (_userNameToSTId) {
      _userNameToSTId.clear();
      _sortedTimeSet.clear();
    }

  }
}
