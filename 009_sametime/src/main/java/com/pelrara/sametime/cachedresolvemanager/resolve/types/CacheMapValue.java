package com.pelrara.sametime.cachedresolvemanager.resolve.types;

import com.pelrara.sametime.core.types.STId;

import java.io.Serializable;

/**
 * One cache entry: the resolved id of an external user name and the time it was last used. It is
 * written to the persistent cache files as it stands.
 */
public class CacheMapValue implements Serializable {

  /**
   * Fixed, so cache files written earlier still deserialize as long as the fields stay the same.
   */
  private static final long serialVersionUID = 1L;

  private STId _stId;

  private Long _time;

  private String _externalId;

  public CacheMapValue(STId stId, Long time, String externalId) {
    _stId = stId;
    _time = time;
    _externalId = externalId;
  }

  public STId getSTId() {
    return _stId;
  }

  /**
   * Unboxes the stored time; a null time throws NullPointerException.
   */
  public long getTime() {
    return _time.longValue();
  }

  /**
   * CacheComparator orders entries by this time. Remove an entry from a sorted set before changing
   * its time, and add it back after.
   */
  public void setTime(Long time) {
    _time = time;
  }

  public String getExternalId() {
    return _externalId;
  }

  public String toString() {
    return _externalId + "=>" + _stId + " (" + _time + ")";
  }
}
