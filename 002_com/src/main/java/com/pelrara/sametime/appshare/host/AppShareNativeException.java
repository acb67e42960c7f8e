/*
 * Checked exception that carries a numeric native error code, with getMessage mapping that code to
 * a fixed name. Codes 0 through ERROR_GENERAL index ERROR_MESSAGES directly, and any other code
 * yields UNKNOWN_ERROR_MESSAGE. The no-argument constructor leaves the code at ERROR_NO_ERROR.
 */
package com.pelrara.sametime.appshare.host;

public class AppShareNativeException extends Exception
{
 private int errorCode = ERROR_NO_ERROR;

 public int getErrorCode()
 { return errorCode; }

  // retrieve error description
  @Override
public String getMessage()
  {
    String errorDescription = null;
    // This relies on entry i of ERROR_MESSAGES naming code i: code 3 gives AS_NATIVE_NOT_ATTACHED,
    // while -1 or 12 gives the unknown message.
    if (getErrorCode() >= 0 && getErrorCode() <= ERROR_GENERAL)
    {
      errorDescription = ERROR_MESSAGES[getErrorCode()];
    }
    else
    {
      errorDescription = UNKNOWN_ERROR_MESSAGE;
    }
    return errorDescription;
  }

 /**
  * A code added above ERROR_GENERAL reads as unknown until both this array and the bound in
  * getMessage cover it.
  */
 public static String[] ERROR_MESSAGES =
 { "AS_NATIVE_NO_ERROR",
   "AS_NATIVE_ALREADY_ATTACHED",
   "AS_NATIVE_INVALID_WINDOW",
   "AS_NATIVE_NOT_ATTACHED",
   "AS_NATIVE_INVALID_SESSION",
   "AS_NATIVE_ALREADY_CREATED",
   "AS_NATIVE_INVALID_INDEX",
   "AS_NATIVE_INVALID_LIST",
   "AS_NATIVE_INVALID_TITLE",
   "AS_NATIVE_GENERAL_ERROR" };

  public static final String UNKNOWN_ERROR_MESSAGE = new String("AS_NATIVE_UNKNOWN_ERROR");

  public static final byte ERROR_GENERAL = 9;
  public static final byte ERROR_INVALID_TITLE = 8;
  public static final byte ERROR_INVALID_LIST = 7;
  public static final byte ERROR_INVALID_INDEX = 6;
  public static final byte ERROR_CREATED = 5;
  public static final byte ERROR_INVALID_SESSION = 4;
  public static final byte ERROR_NOT_ATTACHED = 3;
  public static final byte ERROR_INVALID_WINDOW = 2;
  public static final byte ERROR_ALREADY_ATTACHED = 1;
  public static final byte ERROR_NO_ERROR = 0;


  public AppShareNativeException(int code)
  { errorCode = code; }

  public AppShareNativeException()
  {}

}
