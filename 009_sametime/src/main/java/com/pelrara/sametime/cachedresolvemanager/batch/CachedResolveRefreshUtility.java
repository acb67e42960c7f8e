package com.pelrara.sametime.cachedresolvemanager.batch;

import com.pelrara.sametime.cachedresolvemanager.config.ConfigurationManager;
import com.pelrara.sametime.cachedresolvemanager.resolve.FileMemorySyncListener;
import com.pelrara.sametime.cachedresolvemanager.resolve.FileMemorySyncMgr;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs the CSV files one at a time as a chain of callbacks: each task loads the cache, removes its
 * users, then flushes, and the flush callback starts the next task. Only one task is active at any
 * moment.
 */
public class CachedResolveRefreshUtility implements FileMemorySyncListener {


    private static String s_className = CachedResolveRefreshUtility.class.getName();
    private static final Logger s_logger = Logger.getLogger(s_className);

    private List _taskList= new ArrayList();
    /**
     * Stays -1 until a valid task exists; the callbacks index the task list with it, so a callback
     * arriving before the first task starts would fail.
     */
    private int _activeTaskIndex = -1;


    /**
     * This utility deletes the specific users from the local cache.
     * It takes a list of CSVs each of which contains a list of users in the ID column.
     * The CSV file names are passed as one argument, delimited by ';'.
     */
    public static void main(String[] args) {

       if (args.length < 1) {
           System.out.println("Pass a list of refresh file full names delimited by ;");
           System.out.println("E.g., C:/cr/CSVs/users.csv;C:/cr/CSVs/org.csv;C:/cr/CSVs/resolve.csv");
           return;
       }
       System.out.println("Refresh file names=> " +args[0]);
       // An argument with no ';' gives a single file name; empty pieces from ";;" or a trailing
       // ';' are skipped in startTasks.
       String[] fileNameList = args[0].split(";");
       new CachedResolveRefreshUtility().startTasks(fileNameList);
    }

    /**
     * Registering here means any sync event after construction reaches this object, even before
     * startTasks runs.
     */
    public CachedResolveRefreshUtility() {
        //Set up the cache flushing call back
        FileMemorySyncMgr.getInstance().setListener(this);
    }

    public void startTasks(String[] fileNameList) {
        //Read the configuration file
        ConfigurationManager.getInstance().readConfiguration();
        for (int i = 0; i< fileNameList.length; i++) {
           if (fileNameList[i] != null && !fileNameList[i].equals("")) {
               RefreshTask task = new RefreshTask(fileNameList[i]);
               // Files that don't exist, have a header other than ID, or fail to read are dropped
               // here, so every queued task can run.
               if (task.isFileValid() && task.getUsersRefreshList() != null ) {
                   _taskList.add(task);
               }
           }
        }
        // With no valid files nothing is started and no callback ever arrives, so System.exit is
        // never reached from this path.
        if (!_taskList.isEmpty()){
           _activeTaskIndex = 0;
           ((RefreshTask)_taskList.get(_activeTaskIndex)).init();
        }
    }

    //The cache has been flushed back to file; start the next task or exit when all are done
    public void flushMemoryToFileCompleted() {
        if (s_logger.isLoggable(Level.INFO))
            s_logger.logp(Level.INFO,  s_className,
                          "flushMemoryToFileCompleted",
                          "Cache flushing is completed for the task "+
                           ((RefreshTask)_taskList.get(_activeTaskIndex)).getName());
        // Advancing before the bounds check means the last flush takes the index to size(), which
        // ends the run.
        _activeTaskIndex++;
        if (_activeTaskIndex < _taskList.size())
            ((RefreshTask)_taskList.get(_activeTaskIndex)).init();
        else if (_activeTaskIndex >= _taskList.size()) {
            if (s_logger.isLoggable(Level.INFO))
                s_logger.logp(Level.INFO,  s_className,
                              "flushMemoryToFileCompleted",
                              "All tasks are finished. Stop the utility");
            // Ends the JVM once all files are processed, including any threads still running in
            // the sync manager.
            System.exit(0);
        }
    }

    //Once they are loaded into local cache, they are deleted by the utility
    public void loadFileToMemoryCompleted () {
        if (s_logger.isLoggable(Level.INFO))
            s_logger.logp(Level.INFO,  s_className,
                          "loadFileToMemoryCompleted",
                          "Cache loading is completed for the task "+
                           ((RefreshTask)_taskList.get(_activeTaskIndex)).getName());
        ((RefreshTask)_taskList.get(_activeTaskIndex)).removeUsersFromCache();
    }

    //Logs the error reported for the active task
    public void persistentFileErrorOccurred(int errorcode) {
        // Errors are only logged; the index does not advance, so the chain stops unless a flush
        // completion follows.
        if (s_logger.isLoggable(Level.INFO)) {
            StringBuffer msg = new StringBuffer("Task ");
            msg.append(((RefreshTask)_taskList.get(_activeTaskIndex)).getName());
            msg.append("=> Error occurred: ");
            msg.append(errorcode);
            s_logger.logp(Level.INFO,  s_className, "persistentFileErrorOccurred", msg.toString());
        }
    }

}
