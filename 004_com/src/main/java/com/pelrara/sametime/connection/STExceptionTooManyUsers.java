package com.pelrara.sametime.connection;

/**
 * Extends Exception directly, so a catch of STException does not catch this one.
 */
public class STExceptionTooManyUsers extends Exception {

	/**
	 * No Args constructor
	 */
    public STExceptionTooManyUsers() {
        super();
    }
    
    /**
     * Constructor with the message string
     * @param pString The message
     */
    public STExceptionTooManyUsers(String pString) {
        super(pString);
    }
}
