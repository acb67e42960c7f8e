/*
 * Turns one CSV file into a list of user IDs and drives one removal cycle for them through the
 * shared FileMemorySyncMgr instance. The constructor parses the file at once, so validity and the
 * ID list are known before the batch utility queues the task. init then starts the manager. Once
 * the manager reports the cache loaded, removeUsersFromCache deletes the IDs and asks for a flush
 * back to file.
 */
package com.pelrara.sametime.cachedresolvemanager.batch;

import com.pelrara.sametime.cachedresolvemanager.resolve.FileMemorySyncMgr;
import com.pelrara.sametime.core.types.STId;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RefreshTask {
    
    private static String s_className = RefreshTask.class.getName();
    private static final Logger s_logger = Logger.getLogger(s_className);

    private String _taskName = "";
    public FileMemorySyncMgr _fileManager = FileMemorySyncMgr.getInstance();
    /**
     * Null when reading the CSV threw an exception; empty when the header did not start with ID or
     * no row held a quoted value.
     */
    private List _usersRefreshList = null;
    private File _csvFile = null;
    private boolean _isFile = false;

    private static final String HEADER_ID = "ID";

    public RefreshTask(String csvFileName){
        _csvFile = new File(csvFileName);
        _isFile = _csvFile.isFile();
        _usersRefreshList = buildUsersRefreshList();
    }

    public boolean isFileValid() {
        return _isFile;
    }

    public List getUsersRefreshList() {
        return _usersRefreshList;
    }

    /**
     * The name is set only here, so getName returns an empty string until a valid task has
     * started.
     */
    public void init() {
        if (_isFile && _usersRefreshList !=null ) {
            _taskName = _csvFile.getName();
            _fileManager.initiate();
            if (s_logger.isLoggable(Level.INFO))
                s_logger.logp(Level.INFO,  s_className, "init",
                              "Started the task: "+_taskName);
        } else
           s_logger.logp(Level.WARNING,  s_className, "init",
           _csvFile.getAbsolutePath()+" is not a valid file name");
    }

    public String getName() {
        return _taskName;
    }

    public void removeUsersFromCache() {
        _fileManager.removeUsersFromCache(_usersRefreshList);
        _fileManager.flushMemoryToFile();
    }

    private List buildUsersRefreshList() {
        List usersList = new ArrayList();
        BufferedReader bufRdr = null;

        try{
            bufRdr = new BufferedReader(new FileReader(_csvFile));
            String line;
            int row = 0;

            while((line = bufRdr.readLine()) != null) {
                    // The first row is the header; a first column other than ID, ignoring case,
                    // empties the list and stops reading.
                    if (row++ == 0) {
                        String[] columns = line.split(",");
                        if (!columns[0].equalsIgnoreCase(HEADER_ID)){
                           usersList.clear();
                           break;
                        }
                        continue;
                    }
                    // Takes the text between the first two double quotes, e.g. "uid=abc",x splits
                    // into an empty part, uid=abc and ,x, giving uid=abc; rows without a quote are
                    // skipped.
                    String[] columns = line.split("\"");
                    if (columns.length > 1 && columns[1] != null && !columns[1].equals(""))
                      usersList.add(new STId(columns[1], ""));
            }
        } catch(Exception e) {
            // Any failure, a missing file included, leaves the list null, and the batch utility
            // then drops the task.
            s_logger.logp(Level.SEVERE, s_className, "buildUsersRefreshList", e.getMessage());
            usersList = null;
        } finally {
            try{
                if (bufRdr != null)
                   bufRdr.close();
            }catch(IOException e) {
                s_logger.logp(Level.SEVERE, s_className, "buildUsersRefreshList", e.getMessage());
            }

        }
        return usersList;
    }
}
