package com.pelrara.sametime.cachedresolvemanager.resolve.util;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts the cache files of a folder: the files whose name starts with the given prefix.
 */
public class CacheFilesFilter implements FilenameFilter {

  private String _prefix;

  public CacheFilesFilter(String prefix) {
    _prefix = prefix;
  }

  public boolean accept(File dir, String name) {
    // A directory whose name matches the prefix is still rejected.
    return name.startsWith(_prefix) && new File(dir, name).isFile();
  }
}
