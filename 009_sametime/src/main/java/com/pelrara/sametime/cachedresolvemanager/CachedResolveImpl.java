package com.pelrara.sametime.cachedresolvemanager;

import com.pelrara.sametime.cachedresolvemanager.api.CachedResolveErrorEvent;
import com.pelrara.sametime.cachedresolvemanager.api.CachedResolveListener;
import com.pelrara.sametime.cachedresolvemanager.config.ConfigurationManager;
import com.pelrara.sametime.cachedresolvemanager.resolve.FileMemorySyncListener;
import com.pelrara.sametime.cachedresolvemanager.resolve.FileMemorySyncMgr;
import com.pelrara.sametime.cachedresolvemanager.resolve.MemoryCache;
import com.pelrara.sametime.cachedresolvemanager.resolve.SametimeResolver;
import com.pelrara.sametime.core.comparch.STEvent;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.types.STId;

import java.util.Properties;
import java.util.Vector;

/**
 * Mediator of the cached resolve manager: answers from the memory cache, sends the other names
 * to the resolver, caches its answers and passes every outcome to the listeners.
 */
public class CachedResolveImpl implements FileMemorySyncListener {

  /**
   * A Vector for synchronized changes; each notification works on an array copy, so a listener may
   * add listeners while being told.
   */
  private Vector<CachedResolveListener> _listeners = new Vector<CachedResolveListener>();

  public void addListener(CachedResolveListener listener) {
    // A listener added twice is kept once, so it hears each outcome only once.
    if (!_listeners.contains(listener)) {
      _listeners.add(listener);
    }
  }

  /**
   * A snapshot of the listeners at the moment of the call.
   */
  private CachedResolveListener[] listeners() {
    return _listeners.toArray(new CachedResolveListener[0]);
  }

  /**
   * Reads st.cached.resolve.properties, loads the newest cache file and prepares the resolver.
   */
  public void initiate() {
    // The configuration is read before start(), which prepares the resolver and the memory cache.
    ConfigurationManager.getInstance().readConfiguration();
    start();
  }

  /**
   * Same as initiate(), with the given properties in place of the file's.
   */
  public void initiate(Properties properties) {
    ConfigurationManager.getInstance().readConfiguration(properties);
    start();
  }

  private void start() {
    // The resolver is prepared before the memory cache; both report back to this object.
    SametimeResolver.getInstance().initiate(this);
    MemoryCache.getInstance().initiate(this);
  }

  public void addServerSession(STSession session, String serverName) {
    SametimeResolver.getInstance().addServerSession(session, serverName);
  }

  public void removeServerSession(STSession session, String serverName) {
    // Listeners hear that the resolver is unavailable only when this returns 0; any other value
    // tells them nothing.
    if (SametimeResolver.getInstance().removeServerSession(session, serverName) == 0) {
      CachedResolveListener[] l = listeners();
      for (int i = 0; i < l.length; i++) l[i].resolverNotAvailable();
    }
  }

  /**
   * With no event, a cache hit reaches listeners with a null event.
   */
  public void resolveUser(String externalUserId) {
    resolveUser(externalUserId, null);
  }

  public void resolveUser(String externalUserId, STEvent origEvent) {
    // A cache hit is answered at once, in the caller's thread, with no server request.
    STId cached = MemoryCache.getInstance().getSTId(externalUserId);
    if (cached != null) {
      CachedResolveListener[] l = listeners();
      for (int i = 0; i < l.length; i++) l[i].nameResolved(externalUserId, cached, origEvent);
    } else {
      // A miss goes to the resolver; its answer comes back later through nameResolved or
      // nameResolveFailed.
      SametimeResolver.getInstance().resolve(new CachedResolveEvent(externalUserId, origEvent));
    }
  }

  public void removeUser(String externalUserId) {
    MemoryCache.getInstance().removeUser(externalUserId);
  }

  public void flushMemoryToFile() {
    FileMemorySyncMgr.getInstance().flushMemoryToFile();
  }

  public void nameResolved(String externalUserId, STId userId, STEvent origEvent) {
    // The answer is cached before listeners are told, so a resolveUser called from a listener
    // already hits the cache.
    MemoryCache.getInstance().cacheUser(externalUserId, userId);
    CachedResolveListener[] l = listeners();
    for (int i = 0; i < l.length; i++) l[i].nameResolved(externalUserId, userId, origEvent);
  }

  public void nameResolveFailed(String externalUserId, STEvent origEvent, int errorCode) {
    // origEvent is not passed on; the error carries only the code and the external name.
    notifyError(new CachedResolveErrorEvent(this, errorCode, externalUserId));
  }

  public void resolveIsReady() {
    CachedResolveListener[] l = listeners();
    for (int i = 0; i < l.length; i++) l[i].resolverAvailable();
  }

  private void notifyError(CachedResolveErrorEvent event) {
    CachedResolveListener[] l = listeners();
    for (int i = 0; i < l.length; i++) l[i].errorEvent(event);
  }

  public void flushMemoryToFileCompleted() {
    CachedResolveListener[] l = listeners();
    for (int i = 0; i < l.length; i++) l[i].flushMemoryToFileCompleted();
  }

  public void loadFileToMemoryCompleted() {
    CachedResolveListener[] l = listeners();
    for (int i = 0; i < l.length; i++) l[i].loadFileToMemoryCompleted();
  }

  public void persistentFileErrorOccurred(int errorCode) {
    // File errors have no external name, so it is null.
    notifyError(new CachedResolveErrorEvent(this, errorCode, null));
  }
}
