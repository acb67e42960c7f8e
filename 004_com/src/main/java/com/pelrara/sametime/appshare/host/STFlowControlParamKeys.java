/*
 * Names the property keys and built-in defaults for flow-control tuning and for language and
 * keyboard settings. STFlowControlParameters implements this interface to use the constants
 * unqualified.
 */
package com.pelrara.sametime.appshare.host;

public abstract interface STFlowControlParamKeys
{
  public static final String BUNDLE_NAME = new String("AppShareControl");
  /**
   * STFlowControlParameters appends each flow-control key to a caller-supplied prefix; for
   * example, prefix "Host" gives "HostMaxAdjacentDiff". Property files must use these key strings,
   * which do not always match the constant names.
   */
  public static final String MAX_ADJACENT_DIFFERENCE_KEY = new String("MaxAdjacentDiff");
  /**
   * Defaults are boxed Integers, so readers call intValue before passing them on.
   */
  public static final Integer MAX_ADJACENT_DIFFERENCE_DEFAULT = new Integer(4500);
  public static final String MAX_ADJACENT_RATIO_KEY = new String("MaxAdjacentRatio");
  public static final Integer MAX_ADJACENT_RATIO_DEFAULT = new Integer(7);
  public static final String WARNING_EXP_TIME_KEY = new String("WarningTimeout");
  public static final Integer WARNING_EXP_TIME_DEFAULT = new Integer(60000);
  public static final String POOLING_TIMER_INTERVAL_KEY = new String("PoolingTimerInterval");
  public static final Integer POOLING_TIMER_INTERVAL_DEFAULT = new Integer(5000);
  public static final String MAX_SPEED_WARNINGS_KEY = new String("MaxSpeedWarnings");
  public static final Integer MAX_SPEED_WARNINGS_DEFAULT = new Integer(30);
  public static final String MAX_HUNG_WARNINGS_KEY = new String("MaxHungWarnings");
  public static final Integer MAX_HUNG_WARNINGS_DEFAULT = new Integer(3);
  /**
   * The key text is "MaxBytesInFlight", not the constant's name, so a configuration entry named
   * after MAX_OUTSTANDING_BYTES would not be found.
   */
  public static final String MAX_OUTSTANDING_BYTES_KEY = new String("MaxBytesInFlight");
  public static final Integer MAX_OUTSTANDING_BYTES_DEFAULT = new Integer(4096);
  public static final String MAX_BYTES_PER_FLOWTEST_KEY = new String("MaxBytesPerFlowtest");
  public static final Integer MAX_BYTES_PER_FLOWTEST_DEFAULT = new Integer(2048);
  public static final String WAIT_FOR_MEMBERS_TIMEOUT_KEY = new String("WaitForMembersTimeout");
  public static final Integer WAIT_FOR_MEMBERS_TIMEOUT_DEFAULT = new Integer(500);
  /**
   * The key text is "WaitForImageChangeTimeout", although the constant and the field it fills
   * speak of window data.
   */
  public static final String WAIT_FOR_WINDOW_DATA_TIMEOUT_KEY = new String("WaitForImageChangeTimeout");
  public static final Integer WAIT_FOR_WINDOW_DATA_TIMEOUT_DEFAULT = new Integer(500);
  public static final String WAIT_FOR_FLOW_RESPONSE_TIMEOUT_KEY = new String("WaitForFlowResponseTimeout");
  public static final Integer WAIT_FOR_FLOW_RESPONSE_TIMEOUT_DEFAULT = new Integer(500);
  public static final String MAX_HUNG_TIMEOUT_KEY = new String("MaxHungTimeout");
  public static final Integer MAX_HUNG_TIMEOUT_DEFAULT = new Integer(10000);
  /**
   * The four language and keyboard keys contain spaces and have no default constants.
   * STFlowControlParameters looks them up without the prefix and with 0 as the fallback.
   */
  public static final String PRIMARY_LANGUAGE_KEY = new String("Primary Language");
  public static final String SUB_LANGUAGE_KEY = new String("Sub Language");
  public static final String PRIMARY_KEYBOARD_KEY = new String("Primary Keyboard");
  public static final String SUB_KEYBOARD_KEY = new String("Sub Keyboard");
}
