/*
 * Runs a sequence of refresh tasks, one per refresh file, against the persistent cache through the
 * FileMemorySyncMgr singleton. The constructor registers this object as that manager's listener
 * before any task starts. startTasks reads the configuration, keeps only tasks whose file is valid
 * and whose user list is non-null, and starts the first one. After that, the sync callbacks drive
 * the work: a completed load makes the active task remove its users, and a completed flush
 * advances _activeTaskIndex to the next task or exits the process. _activeTaskIndex is the shared
 * state that ties each callback to the current task.
 */
package com.pelrara.sametime.cachedresolvemanager.batch;

import com.pelrara.sametime.cachedresolvemanager.config.ConfigurationManager;
import com.pelrara.sametime.cachedresolvemanager.resolve.FileMemorySyncListener;
import com.pelrara.sametime.cachedresolvemanager.resolve.FileMemorySyncMgr;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class is used to refresh entries in the existing cache persistent file.
 * Each refresh file passed on the command line (delimited by ;) becomes a task;
 * the tasks are run one after the other.
 */

public class CachedResolveRefreshUtility implements FileMemorySyncListener {
    private static String s_className = CachedResolveRefreshUtility.class.getName();
    private static final Logger s_logger = Logger.getLogger(s_className);

    private List _taskList = new ArrayList();
    /**
     * Stays at -1 until startTasks starts a task. The callbacks use it to look up the current
     * task.
     */
    private int _activeTaskIndex = -1;

    public static void main(String[] args) {
        if (args.length < 1)
        {
            System.out.println("Pass a list of refresh file full names delimited by ;");
            System.out.println("E.g., C:/cr/CSVs/users.csv;C:/cr/CSVs/org.csv;C:/cr/CSVs/resolve.csv");
        }
        else
        {
            System.out.println("Refresh file names=> " + args[0]);
            // "a.csv;;b.csv" splits into "a.csv", "" and "b.csv". The empty name is skipped in
            // startTasks, and trailing empty pieces are dropped by split.
            String[] tasksFiles = args[0].split(";");
            CachedResolveRefreshUtility refUtility =
                new CachedResolveRefreshUtility();


            refUtility.startTasks(tasksFiles);
        }

    }

    /**
     * Constructor.
     */
    public CachedResolveRefreshUtility() {
        super();

        FileMemorySyncMgr.getInstance().setListener(this);
    }

    /**
     * This method is used to start the tasks.Each task is built from refresh file.
     * @param refreshFiles
     */
    public void startTasks(String[] refreshFiles) {
        // The configuration is read before any RefreshTask is built.
        ConfigurationManager.getInstance().readConfiguration();

        //Create tasks.
        for (int i = 0; i < refreshFiles.length; i++)
        {
            if (refreshFiles[i] != null && !refreshFiles[i].equals(""))
            {
                RefreshTask task = new RefreshTask(refreshFiles[i]);
                // A task is kept only if its file is valid and a users refresh list was produced.
                // Files that fail are dropped without being logged here.
                if (task.isFileValid() && task.getUsersRefreshList() != null)
                {
                    _taskList.add(task);
                }
            }
        }

        // If no file produced a task, nothing is started.
        if (!_taskList.isEmpty())
        {
            // Only the first task is started here. Each later task is started from
            // flushMemoryToFileCompleted.
            _activeTaskIndex = 0;
            ((RefreshTask)_taskList.get(_activeTaskIndex)).init();

        }

    }

    /**
     * {@inheritDoc}
     * Flushing  is completed we want to start with the next task
     * if exists
     */
    public void flushMemoryToFileCompleted() {
        if (s_logger.isLoggable(Level.INFO))
        {
            s_logger.logp(Level.INFO, s_className, "flushMemoryToFileCompleted",
                          "Cache flushing is completed for the task " +
                          ((RefreshTask)_taskList.get(_activeTaskIndex)).getName());
        }

        // With three tasks, the flushes move the index to 1 and 2, each time starting that task.
        // The third flush moves it to 3, which equals the list size, so the utility exits.
        ++_activeTaskIndex;
        if (_activeTaskIndex < _taskList.size())
        {
            ((RefreshTask)_taskList.get(_activeTaskIndex)).init();
        }
        else if (_activeTaskIndex >= _taskList.size())
        {
            if (s_logger.isLoggable(Level.INFO))
            {
                s_logger.logp(Level.INFO, s_className,
                              "flushMemoryToFileCompleted",
                              "All tasks are finished. Stop the utility");
            }
            // Ends the JVM with status 0 once the last task's flush completes.
            System.exit(0);
        }

    }

    /**
     * {@inheritDoc}
     */
    public void loadFileToMemoryCompleted() {
        if (s_logger.isLoggable(Level.INFO))
        {
            s_logger.logp(Level.INFO, s_className, "loadFileToMemoryCompleted",
                          "Cache loading is completed for the task " +
                          ((RefreshTask)_taskList.get(_activeTaskIndex)).getName());
        }

        //Start to remove the users.
        ((RefreshTask)_taskList.get(_activeTaskIndex)).removeUsersFromCache();
    }

    /**
     * {@inheritDoc}
     */
    public void persistentFileErrorOccurred(int errorCode) {
        // The error is only logged. The index is not changed, so the next task starts only when
        // flushMemoryToFileCompleted is called.
        if (s_logger.isLoggable(Level.INFO))
        {
            StringBuffer buff =
                new StringBuffer("Task ");
            buff.append(((RefreshTask)_taskList.get(_activeTaskIndex)).getName()).append("=> ");
            buff.append("Error occurred: ").append(errorCode);
            s_logger.logp(Level.INFO, s_className, "persistentFileErrorOccurred",
                          buff.toString());
        }
    }

}
