/*
 * Holds one set of flow-control tuning values plus four language and keyboard numbers. It can be
 * filled from built-in defaults, from an STProperties lookup under a key prefix, or by copying
 * another instance. The properties constructor builds each key as prefix plus a key string from
 * STFlowControlParamKeys and passes the matching default to getIntProperty. The language and
 * keyboard keys are read without the prefix, with 0 as the fallback. dumpValues writes the twelve
 * flow-control values, each labelled with the prefix, to a diagnostics channel shared by every
 * instance. Getters and setters are plain field access with no range checks.
 */
package com.pelrara.sametime.appshare.host;

import com.pelrara.sametime.diagnostics.STDiagnostics;
import com.pelrara.sametime.util.STProperties;

public class STFlowControlParameters
  implements STFlowControlParamKeys
{
  /**
   * Every field starts at 0. The no-argument constructor and a null properties object overwrite
   * only the twelve flow-control values, so the four language and keyboard fields then stay 0.
   */
  private int Max_Adjacent_Difference = 0;
  private int Max_Adjacent_Ratio = 0;
  private int Warning_Exp_Time = 0;
  private int Pooling_Timer_Interval = 0;
  private int Max_Speed_Warnings = 0;
  private int Max_Hung_Warnings = 0;
  private int Max_Outstanding_Bytes = 0;
  private int Max_Bytes_Per_Flowtest = 0;
  private int Wait_For_Members_Timeout = 0;
  private int Wait_For_Window_Data_Timeout = 0;
  private int Wait_For_Flow_Response_Timeout = 0;
  private int Max_Hung_Timeout = 0;
  private int Primary_Language = 0;
  private int Sub_Language = 0;
  private int Primary_Keyboard = 0;
  private int Sub_Keyboard = 0;
  /**
   * Only the properties constructor sets the prefix. After the other two constructors it stays
   * null, and string concatenation in dumpValues then prints labels such as "nullMaxAdjacentRatio:
   * 7".
   */
  private String Key_Prefix = null;
  /**
   * Created once when the class loads and shared by all instances, so every dumpValues call
   * reports under the same diagnostics name.
   */
  private static STDiagnostics diagnostics = null;
  
  static
  {
    diagnostics = STDiagnostics.createDiagnostics("STFlowControlParameters");
  }
  
  public STFlowControlParameters()
  {
    initializeWithDefaultValues();
  }
  
  /**
   * The prefix is stored before the null check, so even a defaults-only instance built here labels
   * its dump output with it.
   */
  public STFlowControlParameters(STProperties paramSTProperties, String paramString)
  {
    this.Key_Prefix = paramString;
    // With no properties, this falls back to the built-in defaults, and the four language and
    // keyboard fields stay 0.
    if (null == paramSTProperties) {
      initializeWithDefaultValues();
    } else {
      // Example: with prefix "Host", this looks up "HostMaxAdjacentDiff" and passes 4500 as the
      // default. A null prefix would look up "nullMaxAdjacentDiff".
      setMaxAdjacentDifference(
        paramSTProperties.getIntProperty(paramString + MAX_ADJACENT_DIFFERENCE_KEY, MAX_ADJACENT_DIFFERENCE_DEFAULT.intValue()));
      
      setMaxAdjacentRatio(
        paramSTProperties.getIntProperty(paramString + MAX_ADJACENT_RATIO_KEY, MAX_ADJACENT_RATIO_DEFAULT.intValue()));
      
      setWarningExpTime(
        paramSTProperties.getIntProperty(paramString + WARNING_EXP_TIME_KEY, WARNING_EXP_TIME_DEFAULT.intValue()));
      
      setPoolingTimerInterval(
        paramSTProperties.getIntProperty(paramString + POOLING_TIMER_INTERVAL_KEY, POOLING_TIMER_INTERVAL_DEFAULT.intValue()));
      
      setMaxSpeedWarnings(
        paramSTProperties.getIntProperty(paramString + MAX_SPEED_WARNINGS_KEY, MAX_SPEED_WARNINGS_DEFAULT.intValue()));
      
      setMaxHungWarnings(
        paramSTProperties.getIntProperty(paramString + MAX_HUNG_WARNINGS_KEY, MAX_HUNG_WARNINGS_DEFAULT.intValue()));
      
      setMaxOutstandingBytes(
        paramSTProperties.getIntProperty(paramString + MAX_OUTSTANDING_BYTES_KEY, MAX_OUTSTANDING_BYTES_DEFAULT.intValue()));
      
      setMaxBytesPerFlowtest(
        paramSTProperties.getIntProperty(paramString + MAX_BYTES_PER_FLOWTEST_KEY, MAX_BYTES_PER_FLOWTEST_DEFAULT.intValue()));
      
      setWaitForMembersTimeout(
        paramSTProperties.getIntProperty(paramString + WAIT_FOR_MEMBERS_TIMEOUT_KEY, WAIT_FOR_MEMBERS_TIMEOUT_DEFAULT.intValue()));
      
      setWaitForWindowDataTimeout(
        paramSTProperties.getIntProperty(paramString + WAIT_FOR_WINDOW_DATA_TIMEOUT_KEY, WAIT_FOR_WINDOW_DATA_TIMEOUT_DEFAULT.intValue()));
      
      setWaitForFlowResponseTimeout(
        paramSTProperties.getIntProperty(paramString + WAIT_FOR_FLOW_RESPONSE_TIMEOUT_KEY, WAIT_FOR_FLOW_RESPONSE_TIMEOUT_DEFAULT.intValue()));
      
      setMaxHungTimeout(
        paramSTProperties.getIntProperty(paramString + MAX_HUNG_TIMEOUT_KEY, MAX_HUNG_TIMEOUT_DEFAULT.intValue()));
      
      // A single 0 serves as the fallback for all four lookups. Because these keys take no prefix,
      // every instance built from the same properties gets the same language and keyboard values,
      // whatever its prefix.
      int i = 0;
      setPrimaryLanguage(paramSTProperties.getIntProperty(PRIMARY_LANGUAGE_KEY, i));
      setSubLanguage(paramSTProperties.getIntProperty(SUB_LANGUAGE_KEY, i));
      setPrimaryKeyboard(paramSTProperties.getIntProperty(PRIMARY_KEYBOARD_KEY, i));
      setSubKeyboard(paramSTProperties.getIntProperty(SUB_KEYBOARD_KEY, i));
    }
  }
  
  /**
   * Copies all sixteen values through the getters. Key_Prefix is not copied, so the copy dumps
   * with a null prefix, and a null argument throws NullPointerException at the first getter call.
   */
  public STFlowControlParameters(STFlowControlParameters paramSTFlowControlParameters)
  {
    setMaxAdjacentDifference(paramSTFlowControlParameters.getMaxAdjacentDifference());
    setMaxAdjacentRatio(paramSTFlowControlParameters.getMaxAdjacentRatio());
    setWarningExpTime(paramSTFlowControlParameters.getWarningExpTime());
    setPoolingTimerInterval(paramSTFlowControlParameters.getPoolingTimerInterval());
    setMaxSpeedWarnings(paramSTFlowControlParameters.getMaxSpeedWarnings());
    setMaxHungWarnings(paramSTFlowControlParameters.getMaxHungWarnings());
    setMaxOutstandingBytes(paramSTFlowControlParameters.getMaxOutstandingBytes());
    setMaxBytesPerFlowtest(paramSTFlowControlParameters.getMaxBytesPerFlowtest());
    setWaitForMembersTimeout(paramSTFlowControlParameters.getWaitForMembersTimeout());
    setWaitForWindowDataTimeout(paramSTFlowControlParameters.getWaitForWindowDataTimeout());
    setWaitForFlowResponseTimeout(paramSTFlowControlParameters.getWaitForFlowResponseTimeout());
    setMaxHungTimeout(paramSTFlowControlParameters.getMaxHungTimeout());
    setPrimaryLanguage(paramSTFlowControlParameters.getPrimaryLanguage());
    setSubLanguage(paramSTFlowControlParameters.getSubLanguage());
    setPrimaryKeyboard(paramSTFlowControlParameters.getPrimaryKeyboard());
    setSubKeyboard(paramSTFlowControlParameters.getSubKeyboard());
  }
  
  /**
   * Resets only the twelve flow-control values. The language and keyboard fields keep whatever
   * they held, so calling this after loading from properties leaves those four as loaded.
   */
  public void initializeWithDefaultValues()
  {
    setMaxAdjacentDifference(MAX_ADJACENT_DIFFERENCE_DEFAULT.intValue());
    setMaxAdjacentRatio(MAX_ADJACENT_RATIO_DEFAULT.intValue());
    setWarningExpTime(WARNING_EXP_TIME_DEFAULT.intValue());
    setPoolingTimerInterval(POOLING_TIMER_INTERVAL_DEFAULT.intValue());
    setMaxSpeedWarnings(MAX_SPEED_WARNINGS_DEFAULT.intValue());
    setMaxHungWarnings(MAX_HUNG_WARNINGS_DEFAULT.intValue());
    setMaxOutstandingBytes(MAX_OUTSTANDING_BYTES_DEFAULT.intValue());
    setMaxBytesPerFlowtest(MAX_BYTES_PER_FLOWTEST_DEFAULT.intValue());
    setWaitForMembersTimeout(WAIT_FOR_MEMBERS_TIMEOUT_DEFAULT.intValue());
    setWaitForWindowDataTimeout(WAIT_FOR_WINDOW_DATA_TIMEOUT_DEFAULT.intValue());
    setWaitForFlowResponseTimeout(WAIT_FOR_FLOW_RESPONSE_TIMEOUT_DEFAULT.intValue());
    setMaxHungTimeout(MAX_HUNG_TIMEOUT_DEFAULT.intValue());
  }
  
  /**
   * Each line is sent at the same level, 10, labelled with the prefix and a fixed name. The four
   * language and keyboard values are not written.
   */
  public void dumpValues()
  {
    diagnostics.notifyOutput(10, this.Key_Prefix + "MaxAdjacentDifference: " + getMaxAdjacentDifference());
    
    diagnostics.notifyOutput(10, this.Key_Prefix + "MaxAdjacentRatio: " + getMaxAdjacentRatio());
    
    diagnostics.notifyOutput(10, this.Key_Prefix + "WarningExpTime: " + getWarningExpTime());
    
    diagnostics.notifyOutput(10, this.Key_Prefix + "PoolingTimerInterval: " + getPoolingTimerInterval());
    
    diagnostics.notifyOutput(10, this.Key_Prefix + "MaxSpeedWarnings: " + getMaxSpeedWarnings());
    
    diagnostics.notifyOutput(10, this.Key_Prefix + "MaxHungWarnings: " + getMaxHungWarnings());
    
    diagnostics.notifyOutput(10, this.Key_Prefix + "MaxOutstandingBytes: " + getMaxOutstandingBytes());
    
    diagnostics.notifyOutput(10, this.Key_Prefix + "MaxBytesPerFlowtest: " + getMaxBytesPerFlowtest());
    
    diagnostics.notifyOutput(10, this.Key_Prefix + "WaitForMembersTimeout: " + getWaitForMembersTimeout());
    
    diagnostics.notifyOutput(10, this.Key_Prefix + "WaitForWindowDataTimeout: " + getWaitForWindowDataTimeout());
    
    diagnostics.notifyOutput(10, this.Key_Prefix + "WaitForFlowResponseTimeout: " + getWaitForFlowResponseTimeout());
    
    diagnostics.notifyOutput(10, this.Key_Prefix + "MaxHungTimeout: " + getMaxHungTimeout());
  }
  
  public int getMaxAdjacentDifference()
  {
    return this.Max_Adjacent_Difference;
  }
  
  /**
   * Like every setter here, this stores any int, including zero or a negative, without checking
   * it.
   */
  public void setMaxAdjacentDifference(int paramInt)
  {
    this.Max_Adjacent_Difference = paramInt;
  }
  
  public int getMaxAdjacentRatio()
  {
    return this.Max_Adjacent_Ratio;
  }
  
  public void setMaxAdjacentRatio(int paramInt)
  {
    this.Max_Adjacent_Ratio = paramInt;
  }
  
  public int getWarningExpTime()
  {
    return this.Warning_Exp_Time;
  }
  
  public void setWarningExpTime(int paramInt)
  {
    this.Warning_Exp_Time = paramInt;
  }
  
  public int getPoolingTimerInterval()
  {
    return this.Pooling_Timer_Interval;
  }
  
  public void setPoolingTimerInterval(int paramInt)
  {
    this.Pooling_Timer_Interval = paramInt;
  }
  
  public int getMaxSpeedWarnings()
  {
    return this.Max_Speed_Warnings;
  }
  
  public void setMaxSpeedWarnings(int paramInt)
  {
    this.Max_Speed_Warnings = paramInt;
  }
  
  public int getMaxHungWarnings()
  {
    return this.Max_Hung_Warnings;
  }
  
  public void setMaxHungWarnings(int paramInt)
  {
    this.Max_Hung_Warnings = paramInt;
  }
  
  public int getMaxOutstandingBytes()
  {
    return this.Max_Outstanding_Bytes;
  }
  
  /**
   * Stored as given. A value read from properties replaces the 4096 default entirely, with nothing
   * to keep it positive.
   */
  public void setMaxOutstandingBytes(int paramInt)
  {
    this.Max_Outstanding_Bytes = paramInt;
  }
  
  public int getMaxBytesPerFlowtest()
  {
    return this.Max_Bytes_Per_Flowtest;
  }
  
  public void setMaxBytesPerFlowtest(int paramInt)
  {
    this.Max_Bytes_Per_Flowtest = paramInt;
  }
  
  public int getWaitForMembersTimeout()
  {
    return this.Wait_For_Members_Timeout;
  }
  
  public void setWaitForMembersTimeout(int paramInt)
  {
    this.Wait_For_Members_Timeout = paramInt;
  }
  
  public int getWaitForWindowDataTimeout()
  {
    return this.Wait_For_Window_Data_Timeout;
  }
  
  public void setWaitForWindowDataTimeout(int paramInt)
  {
    this.Wait_For_Window_Data_Timeout = paramInt;
  }
  
  public int getWaitForFlowResponseTimeout()
  {
    return this.Wait_For_Flow_Response_Timeout;
  }
  
  public void setWaitForFlowResponseTimeout(int paramInt)
  {
    this.Wait_For_Flow_Response_Timeout = paramInt;
  }
  
  public int getMaxHungTimeout()
  {
    return this.Max_Hung_Timeout;
  }
  
  public void setMaxHungTimeout(int paramInt)
  {
    this.Max_Hung_Timeout = paramInt;
  }
  
  public int getPrimaryLanguage()
  {
    return this.Primary_Language;
  }
  
  /**
   * Set only by the properties and copy constructors; initializeWithDefaultValues never touches
   * it.
   */
  public void setPrimaryLanguage(int paramInt)
  {
    this.Primary_Language = paramInt;
  }
  
  public int getSubLanguage()
  {
    return this.Sub_Language;
  }
  
  public void setSubLanguage(int paramInt)
  {
    this.Sub_Language = paramInt;
  }
  
  public int getPrimaryKeyboard()
  {
    return this.Primary_Keyboard;
  }
  
  public void setPrimaryKeyboard(int paramInt)
  {
    this.Primary_Keyboard = paramInt;
  }
  
  public int getSubKeyboard()
  {
    return this.Sub_Keyboard;
  }
  
  public void setSubKeyboard(int paramInt)
  {
    this.Sub_Keyboard = paramInt;
  }
}
