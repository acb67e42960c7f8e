package com.pelrara.sametime.streamedmedia;

public class StreamedMediaException extends Exception {

// Exception messages and ids
public static String[] Exception_Strings = {	"The current state was not valid for this operation.",
							"The specified format is not supported.",
							"A Timeout occurred."};
/**
 * Each id must stay equal to the index of its message in Exception_Strings.
 */
public static final byte SM_INVALID_STATE = 0;
public static final byte SM_INVALID_FORMAT = 1;
public static final byte SM_TIMEOUT = 2;

/**
  * Creates an exception from a message id.
  * @param nId The ID of the exception, one of the byte constants of this class.
  */
public StreamedMediaException(int nId) {
	// nId indexes Exception_Strings directly, so only 0 to 2 are valid. Any other value throws
	// ArrayIndexOutOfBoundsException.
	super("StreamedMediaException :" + Exception_Strings[nId]);
}

/**
  *	Used when developers would like to send the exception with their own text
  * @param psMessage - the message that will be part of the exception.
  */
public StreamedMediaException(String psMessage) {
	super("StreamedMediaException :" + psMessage);
}

}
