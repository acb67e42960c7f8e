package com.pelrara.sametime.cachedresolvemanager.api;

import com.pelrara.sametime.cachedresolvemanager.exceptions.FailedToLoadCacheException;
import com.pelrara.sametime.core.comparch.STEvent;

/**
 * A failed resolve (601 failed, 603 not answered in time, 606 name not unique) or a failure of
 * the persistent cache file (604 empty cache not written, 605 read/write error, 620-626 folder
 * and file errors). The external user id is null for file errors.
 */
public class CachedResolveErrorEvent extends STEvent {

  private String _externalUserId;

  public CachedResolveErrorEvent(Object source, int id, String externalUserId) {
    super(source, id);
    _externalUserId = externalUserId;
  }

  public String getExternalUserId() {
    return _externalUserId;
  }

  public String getDescription() {
    // getId() is the error code given to the constructor.
    switch (getId()) {
      case 601: return "Resolve failed";
      case 603: return "Resolve was not answered in the estimated time";
      case 604: return "Cache is empty while the persistent file is loading, no file written";
      case 605: return "Persistent cache file could not be read or written";
      case 606: return "Resolve failed, the name is not unique in the directories";
      // The FailedToLoadCacheException texts are appended to the prefixes exactly as they stand,
      // with no separator added.
      case FailedToLoadCacheException.ID_IS_NOT_FOLDER: return "Cache folder" + FailedToLoadCacheException.MSG_IS_NOT_FOLDER;
      case FailedToLoadCacheException.ID_IS_NOT_MODIFIABLE: return "Cache" + FailedToLoadCacheException.MSG_IS_NOT_MODIFIABLE;
      case FailedToLoadCacheException.ID_IS_NOT_READABLE: return "Cache" + FailedToLoadCacheException.MSG_IS_NOT_READABLE;
      case FailedToLoadCacheException.ID_FILE_CREATION_ERROR: return FailedToLoadCacheException.MSG_FILE_CREATION_ERROR;
      case FailedToLoadCacheException.ID_NO_CACHE_FILE_FOUND: return FailedToLoadCacheException.MSG_NO_CACHE_FILE_FOUND;
      case FailedToLoadCacheException.ID_CACHE_VERSION_NOT_VERIFIED: return FailedToLoadCacheException.MSG_CACHE_VERSION_NOT_VERIFIED;
      // An unknown code still gets a text with its number, so this never returns null.
      default: return "Error " + getId();
    }
  }
}
