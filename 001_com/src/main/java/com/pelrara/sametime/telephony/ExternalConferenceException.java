package com.pelrara.sametime.telephony;

/**
 * The Class ExternalConferenceException.
 * This class is used to indicate a problem with processing an external conference request.
 */
public class ExternalConferenceException extends Exception
{
  /**
   * Reason codes are plain ints with no checking, so values other than the constants below are
   * accepted.
   */
  private static final long serialVersionUID = 1;

  /** Missing From or To URI. */
  public static final int REASON_MISSING_FROM_OR_TO_URI = 1;
  
  /** Invalid Request URI. */
  public static final int REASON_INVALID_REQUEST_URI = 2;

  /** No stsession available for external conference related request. */
  public static final int REASON_NO_STSESSION_AVAILABLE = 3;

  private final int reasonCode;

  /**
   * Creates a new ExternalConferenceException instance.
   * 
   * @param reasonCode
   *          the reasonCode
   * @param aMessage
   *          the message
   */
  public ExternalConferenceException(int reasonCode, String aMessage)
  {
    super(aMessage);
    this.reasonCode = reasonCode;
  }

  /**
   * Creates a new ExternalConferenceException instance.
   * 
   * @param reasonCode
   *          the reasonCode
   */
  public ExternalConferenceException(int reasonCode)
  {
    // Without a message, getMessage() returns null, and the reason code is the only detail.
    this.reasonCode = reasonCode;
  }

  /**
   * Gets the reason code.
   * 
   * @return the reasonCode
   */
  public int getReasonCode()
  {
    return reasonCode;
  }
}
