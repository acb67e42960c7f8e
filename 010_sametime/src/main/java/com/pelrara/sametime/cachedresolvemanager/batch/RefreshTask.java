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

/**
 * This is a refresh task class. it is initiated with a file that contains the list of uids.
 * The file must be formatted (first row starts with the ID header); the uids are taken
 * from the quoted first value of each following row. An unformatted file yields an empty list.
 */
public class RefreshTask{

	private static String s_className = RefreshTask.class.getName();
	private static final Logger s_logger = Logger.getLogger(s_className);

	private String _taskName = "";

	/**
	 * fileManager
	 */
	public FileMemorySyncMgr _fileManager = FileMemorySyncMgr.getInstance();
	/**
	 * users that need to be refreshed
	 */
	private List _usersRefreshList = null;
	/**
	 * file with the users ids
	 */
	private File _csvFile = null;
	/**
	 * if the parameter is a file
	 */
	private boolean _isFile = false;
	
	// Formatted file first row
	private static final String HEADER_ID = "ID";	
	
	/** 
	 * Constructor
	 * 
	 * @param fileName - fileName representation of the users ids
	 */
	public RefreshTask(String fileName) {

		// The list is built here, once, so later changes to the file are not seen by this task.
		_csvFile = new File(fileName);
		_isFile = _csvFile.isFile();
		_usersRefreshList = buildUsersRefreshList();
	}

	/** 
	 * check if the file name is valid
	 * 
	 * @return validity of the file
	 */
	public boolean isFileValid() {
		return _isFile;
	}

	/** 
	 * return the built list
	 * 
	 * @return list of users ids 
	 */
	public List getUsersRefreshList() {
		return _usersRefreshList;
	}

	
	/**
	 * initialize the task
	 */
	public void init() {

		// Both checks are needed: an existing file that could not be read still leaves the list
		// null.
		if (!_isFile || _usersRefreshList == null) {
			s_logger.logp(Level.WARNING, s_className, "init", _csvFile.getAbsolutePath() + " is not a valid file name");
			return;
		}

		_taskName = _csvFile.getName();
		_fileManager.initiate();

		if (s_logger.isLoggable(Level.INFO)) {
			s_logger.logp(Level.INFO, s_className, "init", "Started the task: "+ _taskName);
		}
	}

	/**
	 * get the task name
	 * 
	 * @return the task name
	 */
	public String getName(){
		return _taskName;
	}
	
	/**
	 * remove all the users in the list from cache
	 */
	public void removeUsersFromCache() {

		// The cache is updated in memory first and only then flushed, so the files hold the
		// removal.
		_fileManager.removeUsersFromCache(_usersRefreshList);
		// update the files
		_fileManager.flushMemoryToFile();
	}

	/** 
	 * Build the users list
	 */
	private List buildUsersRefreshList() {

		List userList = new ArrayList();

		BufferedReader br = null;
		try {		
			
			br = new BufferedReader(new FileReader(_csvFile));
						
			String line;
			int lineCount = 0;
			while ((line = br.readLine()) != null) {
				// The first row is only checked for the ID header and is never taken as a uid.
				if (lineCount++ == 0) {
					// check if the file is formatted. if not, stop reading
					if (!line.split(",")[0].equalsIgnoreCase(HEADER_ID))
					{
						// An unformatted file yields an empty list, not null, so init still runs
						// for it.
						userList.clear();
						break;
					}
				}
				else 
				{
					// The uid is the text between the first pair of double quotes; for the row
					// "abc","x" the split gives toks[1] = abc. A row with no quotes is skipped.
					String toks[] = line.split("\"");
					if (toks.length > 1 && toks[1] != null && !toks[1].equals(""))
						userList.add(new STId(toks[1], ""));
				}
			}
		} catch (Exception e) {
			s_logger.logp(Level.SEVERE, s_className, "buildUsersRefreshList", e.getMessage());
			// A read failure (for example a missing file) gives null, which init treats like an
			// invalid file name.
			userList = null;
		}finally{
			if (br != null){
				try{
					br.close();
				} catch (IOException ioe){
					s_logger.logp(Level.SEVERE, s_className, "buildUsersRefreshList", ioe.getMessage());
				}
			}
		}
		
		return userList;
	}
	
}
