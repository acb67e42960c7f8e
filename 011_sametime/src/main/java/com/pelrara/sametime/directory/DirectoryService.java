package com.pelrara.sametime.directory;

import com.pelrara.sametime.core.comparch.STCompApi;

/** Allows a sametime application to query Sametime directories
 * for information on people and groups.  A Sametime directory
 * can be compared to a phone book.
*/

public interface DirectoryService extends STCompApi {

	/**
	 * The same name that DirectoryComp passes to its superclass constructor, so the component can
	 * be found by this constant.
	 */
	public static final String COMP_NAME = "com.pelrara.sametime.directory.DirectoryComp";

	/**
	 * A fixed version string for this service interface.
	 */
	public static final String COMP_VERSION = "2.0.0";

  /** register a DirectoryServiceListener for DirectoryEvents
  */
  public void addDirectoryServiceListener(DirectoryServiceListener listener);

  /** removes a DirectoryServiceListener from the listener list 
  */
  public void removeDirectoryServiceListener(DirectoryServiceListener listener);

  /** requests the list of all directories
   */
  public void queryAllDirectories();

} // interface DirectoryService
