/*
 * Wraps a native application-sharing error code in a checked exception, and getMessage turns that
 * code into its symbolic name. The code is set once by the constructor. Codes 0 through 9 index
 * into Exception_Strings, and any other code gives the unknown-error string.
 */
package com.pelrara.sametime.appshare.host;

public class STAppShareException
  extends Exception
{
  public static final byte AS_NATIVE_NO_ERROR = 0;
  public static final byte AS_NATIVE_ALREADY_ATTACHED = 1;
  public static final byte AS_NATIVE_INVALID_WINDOW = 2;
  public static final byte AS_NATIVE_NOT_ATTACHED = 3;
  public static final byte AS_NATIVE_INVALID_SESSION = 4;
  public static final byte AS_NATIVE_ALREADY_CREATED = 5;
  public static final byte AS_NATIVE_INVALID_INDEX = 6;
  public static final byte AS_NATIVE_INVALID_LIST = 7;
  public static final byte AS_NATIVE_INVALID_TITLE = 8;
  public static final byte AS_NATIVE_GENERAL_ERROR = 9;
  public static final String AS_NATIVE_UNKNOWN_ERROR = new String("AS_NATIVE_UNKNOWN_ERROR");
  /**
   * Indexed by error code, so the entries must stay in the same order as the byte constants above;
   * for example, code 3 yields "AS_NATIVE_NOT_ATTACHED".
   */
  public static String[] Exception_Strings = { "AS_NATIVE_NO_ERROR", "AS_NATIVE_ALREADY_ATTACHED", "AS_NATIVE_INVALID_WINDOW", "AS_NATIVE_NOT_ATTACHED", "AS_NATIVE_INVALID_SESSION", "AS_NATIVE_ALREADY_CREATED", "AS_NATIVE_INVALID_INDEX", "AS_NATIVE_INVALID_LIST", "AS_NATIVE_INVALID_TITLE", "AS_NATIVE_GENERAL_ERROR" };
  private int Error_Number = 0;
  
  /**
   * Leaves the code at 0, so getMessage returns "AS_NATIVE_NO_ERROR".
   */
  public STAppShareException() {}
  
  public STAppShareException(int paramInt)
  {
    this.Error_Number = paramInt;
  }
  
  public String getMessage()
  {
    String str = null;
    // The upper bound 9 is the last index of Exception_Strings; for example, -1 or 10 falls
    // through to AS_NATIVE_UNKNOWN_ERROR instead of throwing ArrayIndexOutOfBoundsException.
    if (getErrorNumber() >= 0 && getErrorNumber() <= 9) {
      str = Exception_Strings[getErrorNumber()];
    } else {
      str = AS_NATIVE_UNKNOWN_ERROR;
    }
    return str;
  }
  
  public int getErrorNumber()
  {
    return this.Error_Number;
  }
}
