/*
 * Checked exception for cache folder and cache file failures that carries a numeric reason code
 * and a description next to the normal exception message. Code elsewhere reads the code through
 * getErrorReason and the text through getErrorDescription when reporting errors.
 */
package com.pelrara.sametime.cachedresolvemanager.exceptions;

public class FailedToLoadCacheException extends Exception {

  private static final long serialVersionUID = 1L;
  /**
   * Reason codes from 620 to 626; ID_COMMON_ERROR is the code any constructor keeps when none is
   * passed.
   */
  public static final int ID_COMMON_ERROR = 620;  
  public static final int ID_IS_NOT_FOLDER = 621;
  public static final int ID_IS_NOT_MODIFIABLE = 622;  
  public static final int ID_IS_NOT_READABLE = 623;
  
  public static final int ID_FILE_CREATION_ERROR = 624;
  public static final int ID_NO_CACHE_FILE_FOUND = 625;
  public static final int ID_CACHE_VERSION_NOT_VERIFIED = 626;
  
  /**
   * Folder message fragments begin with a space; the file-name constructor puts the folder path
   * after them in the description.
   */
  public static final String MSG_IS_NOT_FOLDER = " defined as cache.persistent.file.path is not a folder";
  public static final String MSG_IS_NOT_MODIFIABLE = " folder is not modifiable";
  public static final String MSG_IS_NOT_READABLE = " folder is not readable";
  
  public static final String MSG_FILE_CREATION_ERROR = "Error occurred during cache file creating";
  public static final String MSG_NO_CACHE_FILE_FOUND = "No cache files for loading found";
  public static final String MSG_CACHE_VERSION_NOT_VERIFIED = "The current cache file version doesn't match the component cache version. Cache file will not be loaded";
  
    private int _errID = ID_COMMON_ERROR;  
    private String _errorDescription = null;

    /**
     * Keeps the reason at ID_COMMON_ERROR and leaves the description null.
     */
    public FailedToLoadCacheException() {
        super();
    }

    public FailedToLoadCacheException(String fileName, String message) {
        this(fileName, ID_COMMON_ERROR, message);
    }

    public FailedToLoadCacheException(String message) {
        this(ID_COMMON_ERROR, message);
    }

    /**
     * The description is the message followed by the file name, so MSG_IS_NOT_READABLE with "/c"
     * gives " folder is not readable/c", while getMessage returns only the message.
     */
    public FailedToLoadCacheException(String fileName, int errID, String msg) {
        super(msg);
        
        StringBuffer msgBuf = new StringBuffer(msg);
        msgBuf.append(fileName);
        
        _errorDescription = msgBuf.toString();        
        _errID = errID;                    
    }

    /**
     * The description is the same text as the message.
     */
    public FailedToLoadCacheException(int errID, String msg) {
        super(msg);

        _errorDescription = msg;      
        _errID = errID;      
    }
    
    public String getErrorDescription() {
       return _errorDescription;
    }

    public int getErrorReason () {
      return _errID;
    }       
}
