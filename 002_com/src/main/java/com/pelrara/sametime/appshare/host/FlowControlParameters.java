/*
 * Holds sixteen integer flow-control settings, filled from STProperties, from defaults, or by
 * copying another instance. The KEY_ and DEFAULT_ constants it uses are inherited through
 * FlowSample. Twelve settings are read under keyPrefix plus a key and fall back to a DEFAULT_
 * value. The other four (retry limit, ack timeout, minimum flow interval and minimum bytes per
 * flow test) are read without the prefix and fall back to 0. loadDefaults and logParameters cover
 * only the twelve prefixed settings.
 */
package com.pelrara.sametime.appshare.host;

import com.pelrara.sametime.diagnostics.Diagnostic;
import com.pelrara.sametime.util.STProperties;

public class FlowControlParameters
  implements FlowSample
{
  /**
   * These four fields have no DEFAULT_ constant and are never touched by loadDefaults. They stay 0
   * unless they are read from properties, copied, or set directly.
   */
  private int retryLimit;
  private int minFlowInterval;
  private int ackTimeout;
  private int minBytesPerFlowtest; 
  private int maxHungTimeout;
  private int waitForFlowResponseTimeout;
  private int waitForWindowDataTimeout;
  private int waitForMembersTimeout;
  private int maxBytesPerFlowtest;
  private int maxOutstandingBytes; 
  private int maxHungWarnings;
  private int maxSpeedWarnings;
  private int poolingTimerInterval;
  private int warningExpTime;
  private int maxAdjacentRatio;
  private int maxAdjacentDifference;

  /**
   * Prepended both to the twelve prefixed property keys and to every logged line. The copy
   * constructor and the no-argument constructor leave it null, so their log lines begin with the
   * text "null".
   */
  private String prefix;
  /**
   * Shared by all instances and assigned once in the static initializer, so it is set before any
   * instance can log.
   */
  private static Diagnostic LOG; 

  /**
   * None of the setters checks its range, so zero and negative values are stored as given.
   */
  public void setRetryLimit( int limit )
    { retryLimit = limit; } 
  public int getRetryLimit()
    { return( retryLimit ); } 
  public void setMinFlowInterval( int interval )
    { minFlowInterval = interval; } 
  public int getMinFlowInterval( )
    { return( minFlowInterval ); } 
  public void setAckTimeout( int timeout )
    { ackTimeout = timeout; } 
  public int getAckTimeout( )
    { return( ackTimeout ); } 
  public void setMinBytesPerFlowtest( int flowtest )
    { minBytesPerFlowtest = flowtest; } 
  public int getMinBytesPerFlowtest( )
    { return( minBytesPerFlowtest ); } 
  public void setMaxHungTimeout( int timeout )
    { maxHungTimeout = timeout; } 
  public int getMaxHungTimeout( )
    { return( maxHungTimeout ); } 
  public void setWaitForFlowResponseTimeout( int timeout )
    { waitForFlowResponseTimeout = timeout; } 
  public int getWaitForFlowResponseTimeout( )
    { return( waitForFlowResponseTimeout ); } 
  public void setWaitForWindowDataTimeout( int timeout )
    { waitForWindowDataTimeout = timeout; } 
  public int getWaitForWindowDataTimeout( )
    { return( waitForWindowDataTimeout ); } 
  public void setWaitForMembersTimeout( int timeout )
    { waitForMembersTimeout = timeout; } 
  public int getWaitForMembersTimeout( )
    { return( waitForMembersTimeout ); } 
  public void setMaxBytesPerFlowtest( int flowtest )
    { maxBytesPerFlowtest = flowtest; } 
  public int getMaxBytesPerFlowtest( )
    { return( maxBytesPerFlowtest ); } 
  public void setMaxOutstandingBytes( int maxValue )
    { maxOutstandingBytes = maxValue; } 
  public int getMaxOutstandingBytes( )
    { return( maxOutstandingBytes ); }
  public void setMaxHungWarnings( int maxWarnings )
    { maxHungWarnings = maxWarnings; } 
  public int getMaxHungWarnings( )
    { return( maxHungWarnings ); }
  public void setMaxSpeedWarnings( int maxSamples )
    { maxSpeedWarnings = maxSamples; } 
  public int getMaxSpeedWarnings( )
    { return( maxSpeedWarnings ); }
  public void setPoolingTimerInterval( int tick )
    { poolingTimerInterval = tick; } 
  public int getPoolingTimerInterval( )
    { return( poolingTimerInterval ); }
  public void setWarningExpTime( int expiration )
    { warningExpTime = expiration; } 
  public int getWarningExpTime( )
    { return( warningExpTime ); }
  public void setMaxAdjacentRatio( int minValue )
    { maxAdjacentRatio = minValue; } 
  public int getMaxAdjacentRatio( )
    { return( maxAdjacentRatio ); }
  public void setMaxAdjacentDifference( int maxValue )
    { maxAdjacentDifference = maxValue; } 
  public int getMaxAdjacentDifference( )
    { return( maxAdjacentDifference ); }

  /**
   * Logs the twelve prefixed settings at detail level, in the same order loadDefaults sets them.
   * The four unprefixed settings are not logged.
   */
  public void logParameters()
  {
    LOG.detail(prefix + "MaxAdjacentDifference: " + getMaxAdjacentDifference());
    LOG.detail(prefix + "MaxAdjacentRatio: " + getMaxAdjacentRatio());
    LOG.detail(prefix + "WarningExpTime: " + getWarningExpTime());
    LOG.detail(prefix + "PoolingTimerInterval: " + getPoolingTimerInterval());
    LOG.detail(prefix + "MaxSpeedWarnings: " + getMaxSpeedWarnings());
    LOG.detail(prefix + "MaxHungWarnings: " + getMaxHungWarnings());
    LOG.detail(prefix + "MaxOutstandingBytes: " + getMaxOutstandingBytes());
    LOG.detail(prefix + "MaxBytesPerFlowtest: " + getMaxBytesPerFlowtest());
    LOG.detail(prefix + "WaitForMembersTimeout: " + getWaitForMembersTimeout());
    LOG.detail(prefix + "WaitForWindowDataTimeout: " + getWaitForWindowDataTimeout());
    LOG.detail(prefix + "WaitForFlowResponseTimeout: " + getWaitForFlowResponseTimeout());
    LOG.detail(prefix + "MaxHungTimeout: " + getMaxHungTimeout());
  }

  /**
   * Resets only the twelve settings that have DEFAULT_ constants. Retry limit, ack timeout,
   * minimum flow interval and minimum bytes per flow test keep their current values, which are 0
   * on a fresh object.
   */
  public void loadDefaults()
  {
    setMaxAdjacentDifference( DEFAULT_MAX_ADJACENT_DIFFERENCE );
    setMaxAdjacentRatio( DEFAULT_MAX_ADJACENT_RATIO );
    setWarningExpTime( DEFAULT_WARNING_EXP_TIME );
    setPoolingTimerInterval( DEFAULT_POOLING_TIMER_INTERVAL );
    setMaxSpeedWarnings( DEFAULT_MAX_SPEED_WARNINGS );
    setMaxHungWarnings( DEFAULT_MAX_HUNG_WARNINGS );
    setMaxOutstandingBytes( DEFAULT_MAX_OUTSTANDING_BYTES );
    setMaxBytesPerFlowtest( DEFAULT_MAX_BYTES_PER_FLOWTEST );
    setWaitForMembersTimeout( DEFAULT_WAIT_FOR_MEMBERS_TIMEOUT );
    setWaitForWindowDataTimeout( DEFAULT_WAIT_FOR_WINDOW_DATA_TIMEOUT );
    setWaitForFlowResponseTimeout( DEFAULT_WAIT_FOR_FLOW_RESPONSE_TIMEOUT );
    setMaxHungTimeout( DEFAULT_MAX_HUNG_TIMEOUT ); 
  }

  public FlowControlParameters( STProperties properties, String keyPrefix )
  {
    this.prefix = keyPrefix;
    // With null properties the result equals the no-argument constructor except that prefix is
    // kept. In that case the four unprefixed settings remain 0, the same fallback the property
    // branch uses.
    if( null == properties )
    {
      /* no properties */
      loadDefaults();
    }
    else
    {
      /* load parameters */
      setMaxAdjacentDifference( properties.getIntProperty(keyPrefix + KEY_MAX_ADJACENT_DIFFERENCE, DEFAULT_MAX_ADJACENT_DIFFERENCE) );
      // Each key is keyPrefix followed by the KEY_ name. If keyPrefix is "A.", the value stored
      // under "A." + KEY_MAX_ADJACENT_RATIO is used, and the matching DEFAULT_ value is passed as
      // the fallback.
      setMaxAdjacentRatio( properties.getIntProperty(keyPrefix + KEY_MAX_ADJACENT_RATIO, DEFAULT_MAX_ADJACENT_RATIO) );
      setWarningExpTime( properties.getIntProperty(keyPrefix + KEY_WARNING_EXP_TIME, DEFAULT_WARNING_EXP_TIME) );
      setPoolingTimerInterval( properties.getIntProperty(keyPrefix + KEY_POOLING_TIMER_INTERVAL, DEFAULT_POOLING_TIMER_INTERVAL) );
      setMaxSpeedWarnings( properties.getIntProperty(keyPrefix + KEY_MAX_SPEED_WARNINGS, DEFAULT_MAX_SPEED_WARNINGS) );
      setMaxHungWarnings( properties.getIntProperty(keyPrefix + KEY_MAX_HUNG_WARNINGS, DEFAULT_MAX_HUNG_WARNINGS) );
      setMaxOutstandingBytes( properties.getIntProperty(keyPrefix + KEY_MAX_OUTSTANDING_BYTES, DEFAULT_MAX_OUTSTANDING_BYTES) );
      setMaxBytesPerFlowtest( properties.getIntProperty(keyPrefix + KEY_MAX_BYTES_PER_FLOWTEST, DEFAULT_MAX_BYTES_PER_FLOWTEST) );
      setWaitForMembersTimeout( properties.getIntProperty(keyPrefix + KEY_WAIT_FOR_MEMBERS_TIMEOUT, DEFAULT_WAIT_FOR_MEMBERS_TIMEOUT) );
      setWaitForWindowDataTimeout( properties.getIntProperty(keyPrefix + KEY_WAIT_FOR_WINDOW_DATA_TIMEOUT, DEFAULT_WAIT_FOR_WINDOW_DATA_TIMEOUT) );
      setWaitForFlowResponseTimeout( properties.getIntProperty(keyPrefix + KEY_WAIT_FOR_FLOW_RESPONSE_TIMEOUT, DEFAULT_WAIT_FOR_FLOW_RESPONSE_TIMEOUT) );
      setMaxHungTimeout( properties.getIntProperty(keyPrefix + KEY_MAX_HUNG_TIMEOUT, DEFAULT_MAX_HUNG_TIMEOUT) );

      // These four keys ignore keyPrefix, so instances built from the same properties with
      // different prefixes share these values. Each falls back to 0.
      setMinBytesPerFlowtest( properties.getIntProperty(KEY_MIN_BYTES_PER_FLOWTEST, 0) );
      setAckTimeout( properties.getIntProperty(KEY_ACK_TIMEOUT, 0) );
      setMinFlowInterval( properties.getIntProperty(KEY_MIN_FLOW_INTERVAL, 0) );
      setRetryLimit( properties.getIntProperty(KEY_RETRY_LIMIT, 0) );
    }
  }
  /**
   * Copies all sixteen settings, but not prefix, which stays null. The argument must be non-null,
   * since its getters are called directly.
   */
  public FlowControlParameters( FlowControlParameters that )
  {
    setMaxAdjacentDifference( that.getMaxAdjacentDifference() );
    setMaxAdjacentRatio( that.getMaxAdjacentRatio() );
    setWarningExpTime( that.getWarningExpTime() );
    setPoolingTimerInterval( that.getPoolingTimerInterval() );
    setMaxSpeedWarnings( that.getMaxSpeedWarnings() );
    setMaxHungWarnings( that.getMaxHungWarnings() );
    setMaxOutstandingBytes( that.getMaxOutstandingBytes() );
    setMaxBytesPerFlowtest( that.getMaxBytesPerFlowtest() );
    setWaitForMembersTimeout( that.getWaitForMembersTimeout() );
    setWaitForWindowDataTimeout( that.getWaitForWindowDataTimeout() );
    setWaitForFlowResponseTimeout( that.getWaitForFlowResponseTimeout() );
    setMaxHungTimeout( that.getMaxHungTimeout() ); 

    setMinBytesPerFlowtest( that.getMinBytesPerFlowtest() );
    setAckTimeout( that.getAckTimeout() );
    setMinFlowInterval( that.getMinFlowInterval() );
    setRetryLimit( that.getRetryLimit() );
  }
  /**
   * Gives the twelve defaults, a null prefix, and 0 for the four unprefixed settings.
   */
  public FlowControlParameters()
  {
    loadDefaults();
  }

  /**
   * Runs when the class is loaded, before any constructor, so LOG is available to every instance.
   */
  static
  {
    LOG = Diagnostic.getDiagnostic("STFlowControlParameters");
  }
}
