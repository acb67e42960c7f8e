package com.pelrara.sametime.cachedresolvemanager.resolve.util;

import com.pelrara.sametime.cachedresolvemanager.resolve.types.CacheMapValue;

import java.util.Comparator;

/**
 * Orders cache entries by the time they were last used, oldest first. Entries of the same time
 * are ordered by external name, so the sorted set keeps both.
 */
public class CacheComparator implements Comparator<CacheMapValue> {

  public int compare(CacheMapValue v1, CacheMapValue v2) {
    int res = Long.compare(v1.getTime(), v2.getTime());
    if (res == 0) {
      // Without this tie-break, two entries of the same time compare equal and a sorted set keeps
      // only one. A null external id throws.
      res = v1.getExternalId().compareTo(v2.getExternalId());
    }
    return res;
  }
}
