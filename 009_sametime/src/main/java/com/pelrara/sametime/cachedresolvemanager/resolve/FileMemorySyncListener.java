/*
 * Callback interface through which FileMemorySyncMgr reports finished flushes, finished loads and
 * numeric error codes.
 */
package com.pelrara.sametime.cachedresolvemanager.resolve;

public interface FileMemorySyncListener {
  public void flushMemoryToFileCompleted();
  
  public void loadFileToMemoryCompleted();
  
  public void persistentFileErrorOccurred(int errorCode);
}
