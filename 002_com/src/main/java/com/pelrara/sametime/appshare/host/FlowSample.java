package com.pelrara.sametime.appshare.host;

/**
 * The flow-control settings' keys and default values under the names the flow-test classes use:
 * those of STFlowControlParamKeys. The four unprefixed flow-test keys are the ones read there as
 * language and keyboard settings.
 */
public interface FlowSample extends STFlowControlParamKeys
{
  /**
   * Same strings as the STFlowControlParamKeys keys, so either name finds the same setting.
   */
  public static final String KEY_MAX_ADJACENT_DIFFERENCE = MAX_ADJACENT_DIFFERENCE_KEY;
  public static final String KEY_MAX_ADJACENT_RATIO = MAX_ADJACENT_RATIO_KEY;
  public static final String KEY_WARNING_EXP_TIME = WARNING_EXP_TIME_KEY;
  public static final String KEY_POOLING_TIMER_INTERVAL = POOLING_TIMER_INTERVAL_KEY;
  public static final String KEY_MAX_SPEED_WARNINGS = MAX_SPEED_WARNINGS_KEY;
  public static final String KEY_MAX_HUNG_WARNINGS = MAX_HUNG_WARNINGS_KEY;
  public static final String KEY_MAX_OUTSTANDING_BYTES = MAX_OUTSTANDING_BYTES_KEY;
  public static final String KEY_MAX_BYTES_PER_FLOWTEST = MAX_BYTES_PER_FLOWTEST_KEY;
  public static final String KEY_WAIT_FOR_MEMBERS_TIMEOUT = WAIT_FOR_MEMBERS_TIMEOUT_KEY;
  public static final String KEY_WAIT_FOR_WINDOW_DATA_TIMEOUT = WAIT_FOR_WINDOW_DATA_TIMEOUT_KEY;
  public static final String KEY_WAIT_FOR_FLOW_RESPONSE_TIMEOUT = WAIT_FOR_FLOW_RESPONSE_TIMEOUT_KEY;
  public static final String KEY_MAX_HUNG_TIMEOUT = MAX_HUNG_TIMEOUT_KEY;
  /**
   * These four share their strings with the language and keyboard keys, so renaming either side
   * changes both settings.
   */
  public static final String KEY_MIN_BYTES_PER_FLOWTEST = PRIMARY_LANGUAGE_KEY;
  public static final String KEY_ACK_TIMEOUT = SUB_LANGUAGE_KEY;
  public static final String KEY_MIN_FLOW_INTERVAL = PRIMARY_KEYBOARD_KEY;
  public static final String KEY_RETRY_LIMIT = SUB_KEYBOARD_KEY;

  /**
   * The defaults are read once, when the interface is initialised; the four borrowed keys get no
   * default here.
   */
  public static final int DEFAULT_MAX_ADJACENT_DIFFERENCE = MAX_ADJACENT_DIFFERENCE_DEFAULT.intValue();
  public static final int DEFAULT_MAX_ADJACENT_RATIO = MAX_ADJACENT_RATIO_DEFAULT.intValue();
  public static final int DEFAULT_WARNING_EXP_TIME = WARNING_EXP_TIME_DEFAULT.intValue();
  public static final int DEFAULT_POOLING_TIMER_INTERVAL = POOLING_TIMER_INTERVAL_DEFAULT.intValue();
  public static final int DEFAULT_MAX_SPEED_WARNINGS = MAX_SPEED_WARNINGS_DEFAULT.intValue();
  public static final int DEFAULT_MAX_HUNG_WARNINGS = MAX_HUNG_WARNINGS_DEFAULT.intValue();
  public static final int DEFAULT_MAX_OUTSTANDING_BYTES = MAX_OUTSTANDING_BYTES_DEFAULT.intValue();
  public static final int DEFAULT_MAX_BYTES_PER_FLOWTEST = MAX_BYTES_PER_FLOWTEST_DEFAULT.intValue();
  public static final int DEFAULT_WAIT_FOR_MEMBERS_TIMEOUT = WAIT_FOR_MEMBERS_TIMEOUT_DEFAULT.intValue();
  public static final int DEFAULT_WAIT_FOR_WINDOW_DATA_TIMEOUT = WAIT_FOR_WINDOW_DATA_TIMEOUT_DEFAULT.intValue();
  public static final int DEFAULT_WAIT_FOR_FLOW_RESPONSE_TIMEOUT = WAIT_FOR_FLOW_RESPONSE_TIMEOUT_DEFAULT.intValue();
  public static final int DEFAULT_MAX_HUNG_TIMEOUT = MAX_HUNG_TIMEOUT_DEFAULT.intValue();
}
