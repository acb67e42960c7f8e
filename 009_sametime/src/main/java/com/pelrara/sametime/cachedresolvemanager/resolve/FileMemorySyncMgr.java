/*
 * Singleton that saves MemoryCache content to timestamped files in a configured folder and loads
 * the newest file back into memory. initiate reads the configuration, schedules a one-shot task
 * that starts a repeating timer at a set time of day, and then loads the latest file. Each timer
 * tick flushes memory to disk: older files are pruned, and a new file is written as a version
 * string followed by the cache values. _isStartInProcess stays set until a load succeeds, and
 * while it is set an empty cache is never written. Results go to the registered
 * FileMemorySyncListener as completion calls or error codes.
 */
package com.pelrara.sametime.cachedresolvemanager.resolve;

import com.pelrara.sametime.cachedresolvemanager.config.ConfigurationManager;
import com.pelrara.sametime.cachedresolvemanager.exceptions.FailedToLoadCacheException;
import com.pelrara.sametime.cachedresolvemanager.resolve.types.CacheMapValue;
import com.pelrara.sametime.cachedresolvemanager.resolve.util.CacheFilesFilter;
import com.pelrara.sametime.core.util.Timer;
import com.pelrara.sametime.core.util.TimerListener;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FileMemorySyncMgr implements TimerListener {

  /**
   * One-shot task from setCacheSyncStartTime that delays startTimer until the computed start time.
   */
  class InitialTimerTask extends TimerTask {
    public void run() {
      startTimer();
    }
  }

  private static String s_className = FileMemorySyncMgr.class.getName();

  private final static Logger s_logger = Logger.getLogger(s_className);

  /**
   * Created eagerly; the private constructor leaves getInstance as the only access.
   */
  private static FileMemorySyncMgr s_instance = new FileMemorySyncMgr();

  private final String _filePrefix = "CachedResolve_";

  private final String _fileExt = ".txt";

  /**
   * Only accepted when reading; every new file gets _crVersion.
   */
  private final String _crVersion1 = "CR_CT_8.5.1_001";

  private final String _crVersion = "CR_CT_8.5.1_002";

  /**
   * The name pattern sorts as text in time order, which Arrays.sort relies on in pruning and in
   * finding the newest file. Two flushes in the same minute produce the same file name.
   */
  private SimpleDateFormat _timeStampFormat = new SimpleDateFormat("yyyyMMdd_HHmm");

  /**
   * Number of cache files left after a flush: pruning keeps one fewer and the new file is then
   * added.
   */
  private int _filesCount = 2;

  /**
   * Period in hours, converted to milliseconds only when startTimer first creates the timer.
   */
  private int _cacheSyncPeriod = 24;

  private String _cacheFolderPath = "";

  /**
   * Set in initiate and cleared only by a successful load; while set, flushing an empty cache is
   * refused.
   */
  private AtomicBoolean _isStartInProcess = new AtomicBoolean(false);

  FileMemorySyncListener _listener = null;

  private FileMemorySyncMgr() {
  }

  public static FileMemorySyncMgr getInstance() {
    return s_instance;
  }

  /**
   * The timer is built once, so a later setSyncPeriod does not change the rate of an existing
   * timer.
   */
  public void startTimer() {

    if (_timer == null) {
      // The 60L literal forces long arithmetic; 24 hours gives 24*60*60*1000 = 86,400,000 ms.
      _timer = new Timer(_cacheSyncPeriod * 60L * 60 * 1000, this);
    }

    if (!_timer.isStarted()) {
      if (s_logger.isLoggable(Level.FINEST)) {
        s_logger.logp(Level.FINEST, s_className,
            "startTimer", "FileMemorySyncMgr timer is started, the rate = " + _timer.getTimerRate());
      }
      _timer.start();
    }

  }

  private Timer _timer = null;

  /**
   * Each tick does a full flush to a new or reused file and always returns true.
   */
  public boolean timerTick() {

    if (s_logger.isLoggable(Level.FINEST)) {
      s_logger.logp(Level.FINEST, s_className,
          "timerTick", "FileMemorySyncMgr timer tick occurred, current rate = "
              + _timer.getTimerRate());
    }

    flushMemoryToFile();

    return true;
  }

  /**
   * Matches without regard to case; any other version is logged as SEVERE and returns false. A
   * null argument throws, which readFromFile catches and turns into a null result.
   */
  public boolean verifyCacheVersion(String fileCacheVersion) {

    String methodName = "verifyCacheVersion";
    boolean res = true;

    // Files written with either known version are accepted; _crVersion1 files hold one map.
    if (fileCacheVersion.equalsIgnoreCase(_crVersion) || fileCacheVersion.equalsIgnoreCase(_crVersion1)) {
      // it's OK
    } else {

      // File can't be loaded
      StringBuffer buff = new StringBuffer("The CachedResolve component version is ");
      buff.append(_crVersion);

      buff.append("\nThe peristent file Cached Resolve version is ");
      buff.append(fileCacheVersion);

      buff.append("\nThe peristent file Cached Resolve version is not supported. File can't be loaded");

      s_logger.logp(Level.SEVERE, s_className, methodName, buff.toString());
      res = false;
    }

    return res;
  }

  public void setFilesCount(int count) {
    _filesCount = count;
  }

  public void setSyncPeriod(int period) {
    _cacheSyncPeriod = period;
  }

  public void setCacheFolderPath(String cacheFolderPath) {
    _cacheFolderPath = cacheFolderPath;
  }

  public void setListener(FileMemorySyncListener listener) {
    _listener = listener;
  }

  /**
   * The settings are applied before loading, and the flag is raised before the load so that a
   * flush arriving before the load succeeds cannot replace the files with an empty cache.
   */
  public void initiate() {
    // Set the property from configuraiton file for further usage
    this.setFilesCount(ConfigurationManager.getInstance().getCacheFileNumber());
    this.setCacheFolderPath(ConfigurationManager.getInstance().getCacheFolderPath());
    this.setCacheSyncStartTime(ConfigurationManager.getInstance().getCacheSyncStartTimeString());

    this._isStartInProcess.set(true);

    // load file to cache
    if (s_logger.isLoggable(Level.FINEST)) {
      s_logger.logp(Level.FINEST, s_className,
          "initiate", "About to load cache file to memory");
    }

    this.loadFileToMemory();
  }

  /**
   * Steps run in order: check the folder, refuse an empty cache during startup, prune, create the
   * file, write it, then notify. IOException reports 605, and folder or creation failures report
   * their own reason code.
   */
  public void flushMemoryToFile() {

    try {
      File cacheFolder = handleCacheFolder();

      HashMap cache = MemoryCache.getInstance().getCacheContent();

      // Only an empty cache is refused here; a non-empty cache is written even while the start-up
      // load is pending.
      if (cache.isEmpty() && this._isStartInProcess.get()) {

        if (s_logger.isLoggable(Level.INFO)) {
          s_logger
              .logp(
                  Level.INFO,
                  s_className,
                  "flushMemoryToFile",
                  "Cache is empty: Data is flushed to a new file when the loading of previous file is not finished yet.The new file will not be created");
        }
        notifyPersistentFileError(604);
        return;
      }

      // Pruning runs before creation, so the new file brings the count back up to _filesCount.
      deleteOldCacheFiles(cacheFolder, new CacheFilesFilter(_filePrefix));

      File cacheFile = createCacheFile(cacheFolder);

      writeCacheToFile(cacheFile, cache);

      if (_listener != null) {
        this._listener.flushMemoryToFileCompleted();
      }

    } catch (IOException ex) {
      s_logger.logp(Level.WARNING, s_className, "flushMemoryToFile", ex.getMessage());
      notifyPersistentFileError(605);
    } catch (FailedToLoadCacheException ex) {
      s_logger.logp(Level.WARNING, s_className, "flushMemoryToFile", ex.getErrorDescription());
      notifyPersistentFileError(ex.getErrorReason());
    }

  }

  /**
   * Deletes the oldest matching files by sorted name. With _filesCount 2 and three files,
   * deleteUntil = 3 - 2 + 1 = 2, so two are deleted and one stays. With fewer files than
   * _filesCount nothing is deleted. The result of delete is not checked.
   */
  public void deleteOldCacheFiles(File cacheFolder, CacheFilesFilter filter) {

    String[] foundFilesNames = cacheFolder.list(filter);

    if (s_logger.isLoggable(Level.FINEST)) {
      s_logger.logp(Level.FINEST, s_className,
          "deleteOldCacheFiles", "Found files: " + foundFilesNames.length);
      printFilesList(foundFilesNames, "Found cache files list");
    }

    if (foundFilesNames.length >= _filesCount) {

      Arrays.sort(foundFilesNames);
      printFilesList(foundFilesNames, "Sorted cache files list");

      int deleteUntil = foundFilesNames.length - _filesCount + 1;

      for (int i = 0; i < deleteUntil; i++) {

        File fNameToDelete = new File(cacheFolder, foundFilesNames[i]);
        fNameToDelete.delete();
        if (s_logger.isLoggable(Level.FINEST)) {
          s_logger.logp(Level.FINEST, s_className,
              "deleteOldCacheFiles", "Cache file has been deleted: " + foundFilesNames[i]);
        }
      }
      printFilesList(cacheFolder.list(filter), "Cache files list after cleanup");
    }

  }

  /**
   * Returns the last name after an ascending sort, which is the newest timestamp. A folder with no
   * matching file throws ID_NO_CACHE_FILE_FOUND.
   */
  public File findRecentCacheFile(File cacheFolder, CacheFilesFilter filter)
      throws FailedToLoadCacheException {

    File recentFile = null;
    String[] foundFilesNames = cacheFolder.list(filter);

    if (s_logger.isLoggable(Level.FINEST)) {
      s_logger.logp(Level.FINEST, s_className,
          "findRecentCacheFiles", "Found files: " + foundFilesNames.length);
      printFilesList(foundFilesNames, "Found cache files list");
    }

    if (foundFilesNames.length > 0) {

      Arrays.sort(foundFilesNames);

      String recentFileName = foundFilesNames[foundFilesNames.length - 1];
      recentFile = new File(cacheFolder, recentFileName);

      if (s_logger.isLoggable(Level.FINEST)) {
        s_logger.logp(Level.FINEST, s_className,
            "findRecentCacheFiles", "Recent cache file: " + recentFile.getAbsolutePath());
      }

    } else {
      s_logger.logp(Level.WARNING, s_className, "findRecentCacheFiles", "No cache files found");
      throw new FailedToLoadCacheException(FailedToLoadCacheException.ID_NO_CACHE_FILE_FOUND,
          FailedToLoadCacheException.MSG_NO_CACHE_FILE_FOUND);
    }

    return recentFile;
  }

  /**
   * Replaces the memory cache with the content of the newest file. If readFromFile returns null
   * because of a version mismatch or a read error, only a warning is logged: the listener gets no
   * error and the start flag stays set.
   */
  public void loadFileToMemory() {

    try {
      File cacheFolder = handleCacheFolder();

      // 1.Look for a proper file
      File cacheFile = findRecentCacheFile(cacheFolder, new CacheFilesFilter(_filePrefix));

      // 2.Read the content and load it to memory
      if (cacheFile != null) {

        if (s_logger.isLoggable(Level.FINEST)) {
          s_logger.logp(Level.FINEST, s_className,
              "loadFileToMemory", "About to load file: " + cacheFile.getName());
        }
        HashMap tmpCache = readFromFile(cacheFile);

        if (tmpCache != null) {
          if (s_logger.isLoggable(Level.FINEST)) {
            s_logger.logp(Level.FINEST, s_className,
                "loadFileToMemory", "Temp cache was loaded. size=" + tmpCache.size());
          }

          MemoryCache.getInstance().loadData(tmpCache);

          // Clearing the flag here lets later flushes write an empty cache.
          this._isStartInProcess.set(false);

          if (_listener != null) {
            this._listener.loadFileToMemoryCompleted();
          }

        } else {
          s_logger.logp(Level.WARNING, s_className,
              "loadFileToMemory", "No records were loded from file: " + cacheFile.getName());
        }

      } else {
        s_logger.logp(Level.SEVERE, s_className, "loadFileToMemory", " Cache file not found!");
        // Folder and lookup failures reach the catch blocks: IOException reports 605, and a
        // FailedToLoadCacheException reports its reason, such as 625 when no file exists.
        notifyPersistentFileError(605);
      }

    } catch (IOException ex) {
      s_logger.logp(Level.WARNING, s_className, "loadFileToMemory", ex.getMessage());
      notifyPersistentFileError(605);
    } catch (FailedToLoadCacheException ex) {
      s_logger.logp(Level.WARNING, s_className, "loadFileToMemory", ex.getErrorDescription());
      notifyPersistentFileError(ex.getErrorReason());
    }

  }

  /**
   * A missing folder is created with mkdirs. If creation fails, canWrite returns false for the
   * path and the ID_IS_NOT_MODIFIABLE exception is thrown. The write check runs before the read
   * check, so a folder that fails both is reported as not modifiable.
   */
  private File handleCacheFolder() throws FailedToLoadCacheException {

    // Take an instance of the File class to work with folders
    File cacheFolder = new File(_cacheFolderPath, "");

    if (!cacheFolder.exists()) {
      cacheFolder.mkdirs();

      if (s_logger.isLoggable(Level.INFO)) {
        s_logger.logp(Level.INFO, s_className,
            "handleCacheFolder", "The folder has been created " + cacheFolder.getAbsolutePath());
      }

    } else {
      if (!cacheFolder.isDirectory()) {
        s_logger.logp(Level.WARNING, s_className, "handleCacheFolder", cacheFolder.getAbsolutePath()
            + " is not a folder");
        throw new FailedToLoadCacheException(cacheFolder.getPath(),
            FailedToLoadCacheException.ID_IS_NOT_FOLDER,
            FailedToLoadCacheException.MSG_IS_NOT_FOLDER);
      }
    }

    if (!cacheFolder.canWrite()) {
      s_logger.logp(Level.WARNING, s_className, "handleCacheFolder", cacheFolder.getAbsolutePath()
          + " is not writable");
      throw new FailedToLoadCacheException(cacheFolder.getPath(),
          FailedToLoadCacheException.ID_IS_NOT_MODIFIABLE,
          FailedToLoadCacheException.MSG_IS_NOT_MODIFIABLE);
    }

    if (!cacheFolder.canRead()) {
      s_logger.logp(Level.WARNING, s_className, "handleCacheFolder", cacheFolder.getAbsolutePath()
          + " is not readable");
      throw new FailedToLoadCacheException(cacheFolder.getPath(),
          FailedToLoadCacheException.ID_IS_NOT_READABLE,
          FailedToLoadCacheException.MSG_IS_NOT_READABLE);
    }

    return cacheFolder;
  }

  /**
   * The name is the prefix, the yyyyMMdd_HHmm time and ".txt". An existing file with that name is
   * reused and later overwritten; an IOException during creation becomes ID_FILE_CREATION_ERROR.
   */
  private File createCacheFile(File parentFolder) throws FailedToLoadCacheException {

    StringBuffer fileName = new StringBuffer(_filePrefix);

    fileName.append(_timeStampFormat.format(new Date()));

    fileName.append(_fileExt);

    File cacheFile = new File(parentFolder, fileName.toString());

    if (!cacheFile.exists()) {
      try {
        cacheFile.createNewFile();
      } catch (IOException ex) {
        throw new FailedToLoadCacheException(FailedToLoadCacheException.ID_FILE_CREATION_ERROR,
            FailedToLoadCacheException.MSG_FILE_CREATION_ERROR);
      }
    }

    if (s_logger.isLoggable(Level.INFO)) {
      s_logger.logp(Level.INFO, s_className,
          "createCacheFile", "The cache file has been created " + cacheFile.getAbsolutePath());
    }
    return cacheFile;
  }

  private void printFilesList(String[] foundFilesNames, String titleMsg) {
    s_logger.logp(Level.FINEST, s_className, "printFilesList", titleMsg);
    for (int i = 0; i < foundFilesNames.length; i++) {
      s_logger.logp(Level.FINEST, s_className, "printFilesList", foundFilesNames[i]);
    }
  }

  /**
   * Writes _crVersion and then each non-null CacheMapValue as its own object, with no count or end
   * marker, so readers stop at end of stream. Map keys are not stored; readFromFile rebuilds them
   * from getExternalId.
   */
  private void writeCacheToFile(File file, HashMap cache) throws IOException {

    if (s_logger.isLoggable(Level.FINEST)) {
      s_logger.logp(Level.FINEST, s_className,

          "writeCacheToFile", " About to write to file: " + file.getAbsolutePath()
              + " from replicated cache - size: " + cache.size());
    }

    ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(
        file)));

    out.writeObject(_crVersion);

    Iterator cacheValues = cache.values().iterator();
    CacheMapValue eachSavedValue = null;

    int iTotalSaved = 0;

    while (cacheValues.hasNext()) {
      eachSavedValue = (CacheMapValue) cacheValues.next();

      if (eachSavedValue != null) {
        out.writeObject(eachSavedValue);
        iTotalSaved++;
      }
    }

    out.close();

    if (s_logger.isLoggable(Level.INFO)) {
      s_logger.logp(Level.INFO, s_className,
          "writeCacheToFile", iTotalSaved + " objects have been written into the file "
              + file.getAbsolutePath() + " the cach size is: " + cache.size());
    }
  }

  /**
   * Returns the rebuilt map, or null when the version is not supported or reading fails with
   * anything other than end of stream.
   */
  public HashMap readFromFile(File file) throws IOException, FailedToLoadCacheException {

    ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(new FileInputStream(file)));

    HashMap temporaryCache = new HashMap();

    String fileCacheVersion = "0";

    CacheMapValue nextCacheValue = null;
    int iElementsLoadedCount = 0;

    try {

      fileCacheVersion = (String) in.readObject();

      if (s_logger.isLoggable(Level.INFO)) {
        s_logger.logp(Level.INFO, s_className,
            "readFromFile", " Cached Resolve file version: " + fileCacheVersion);
      }

      if (!this.verifyCacheVersion(fileCacheVersion)) {
        in.close();
        return null;
      }

      // files of the older version hold the whole map as one object
      if (fileCacheVersion.equalsIgnoreCase(_crVersion1)) {
        temporaryCache = (HashMap) in.readObject();
        iElementsLoadedCount = temporaryCache.size();
      }

      // read until the end of the stream is reached, skipping null entries
      while (true) {
        nextCacheValue = (CacheMapValue) in.readObject();
        if (nextCacheValue != null) {
          temporaryCache.put(nextCacheValue.getExternalId(), nextCacheValue);
          iElementsLoadedCount++;
        }
      }

    } catch (EOFException ex) {
      if (s_logger.isLoggable(Level.INFO)) {
        s_logger.logp(Level.INFO, s_className,
            "readFromFile", iElementsLoadedCount + " elements loaded from file: "
                + file.getAbsolutePath());
      }
    } catch (Exception ex) {
      s_logger.logp(Level.SEVERE, s_className,
          "readFromFile", "Persistent cache file loading failed due to error: " + ex.getMessage());

      temporaryCache = null;
    }

    in.close();

    return temporaryCache;
  }

  /**
   * Reads the sync period first so the timer built later by InitialTimerTask uses the configured
   * value. Each call schedules its task on a new java.util.Timer.
   */
  public void setCacheSyncStartTime(String startTime) {
    // set Cache Synch Period
    setSyncPeriod(ConfigurationManager.getInstance().getCacheSynchPeriod());

    // Date for the first run of Timer
    Date startDate = calculateCacheSyncTimerStart(startTime);

    // set timer
    InitialTimerTask task = new InitialTimerTask();
    java.util.Timer t = new java.util.Timer();
    t.schedule(task, startDate);
  }

  /**
   * An empty string means start now. Otherwise "HH:mm:ss" gives the next time of day with that
   * value. At 22:00 with "06:30:00" the diff is -15.5 h, adding 24 h gives 8.5 h, so the start is
   * 06:30 the next day. Fewer than three fields or a non-numeric field throws.
   */
  private Date calculateCacheSyncTimerStart(String startTime) {

    Date startTimerDate = null;

    if (startTime.equals("")) { // default value
      startTimerDate = new Date();
    } else {
      long currentTime = 0;
      long diff = 0;

      // tokenise the time
      java.lang.String[] timeStrings = startTime.split(":");

      // Get the current time and date
      Calendar c = Calendar.getInstance();
      currentTime = c.getTimeInMillis();

      // Set calendar to start date and time
      c.set(Calendar.HOUR_OF_DAY, new Integer(timeStrings[0]).intValue());
      c.set(Calendar.MINUTE, new Integer(timeStrings[1]).intValue());
      c.set(Calendar.SECOND, new Integer(timeStrings[2]).intValue());

      // calculate difference
      diff = c.getTimeInMillis() - currentTime;

      if (diff < 0) { // add 24hrs
        diff = diff + TimeUnit.MILLISECONDS.convert(24, TimeUnit.HOURS);
      }

      startTimerDate = new Date(currentTime + diff);
    }

    if (s_logger.isLoggable(Level.INFO)) {
      s_logger.logp(Level.INFO, s_className,
          "calculateCacheSyncTimerStart", "Timer start date and time = " + startTimerDate);
    }

    return startTimerDate;
  }

  /**
   * A null list does nothing, an empty list clears the whole cache, and otherwise only the listed
   * users are removed.
   */
  public void removeUsersFromCache(List userIDs) {

    if (userIDs != null) {
      if (userIDs.isEmpty()) {
        MemoryCache.getInstance().clean();
      } else {
        MemoryCache.getInstance().removeUserList(userIDs);
      }
    }
  }

  /**
   * Without a listener the code is dropped and only a warning is logged.
   */
  private void notifyPersistentFileError(int errorCode) {
    if (this._listener != null) {
      this._listener.persistentFileErrorOccurred(errorCode);
    } else {
      if (s_logger.isLoggable(Level.WARNING)) {
        s_logger.logp(Level.WARNING, s_className,
            "notifyPersistentFileError", "The  FileMemorySyncListener is null ");
      }
    }
  }
}
