/*
 * Carries one customer notification: the integer type given to the constructor picks which
 * CustomerListener callback deliver calls, and the setters fill in the payload, such as queue
 * position and estimated wait. Types 1 to 6 map one to one onto the six CustomerListener methods.
 * Unset fields keep their defaults (0, null, or true for isSuccessful).
 */
package com.ibm.commerce.collaboration.livehelp.st.commerce.contactmanager.event;

import com.ibm.commerce.collaboration.livehelp.st.util.STEvent;

import java.util.Properties;

/**
 * Events regarding a customer in the ContactManager Service
 */
public class CustomerEvent extends STEvent {

  //////////////////////////////////////////////////
  // Event type information
  //////////////////////////////////////////////////
  static public final int LOGIN_RESPONSE = 1;
  static public final int LOGOUT_RESPONSE = 2;
  static public final int REQUEST_AGENT_RESPONSE = 3;
  static public final int CANCEL_AGENT_RESPONSE =4;
  static public final int QUERY_STATE_RESPONSE= 5;
  /**
   * The codes must match the case labels in deliver; a value outside 1 to 6 is accepted but never
   * delivered.
   */
  static public final int STATE_CHANGED = 6;

  //////////////////////////////////////////////////
  // Data accessible to the listeners
  //////////////////////////////////////////////////
  private int customerState = 0;
  private String placeID = null;
  /**
   * Defaults to 0, so an unset wait time reads the same as a real wait of 0.
   */
  private int estimatedWaitTime = 0;
  /**
   * Also defaults to 0, which a listener cannot tell apart from a position that was set.
   */
  private int queuePosition = 0;
  /**
   * Starts true, so a response reports success unless the sender clears it.
   */
  private boolean isSuccessful = true;
  private String reason = null;
  /**
   * Stored by reference, so the sender's later changes remain visible to listeners.
   */
  private Properties eventProperties = null;

  //////////////////////////////////////////////////
  // Constructor
  //////////////////////////////////////////////////
  public CustomerEvent(int type, Object sourceObj){
    super(type, sourceObj);
  }

  /**
   * Calls the one callback matching the type on the caller's thread; for example, type 3 reaches
   * requestAgentResponse. A null listener with a known type throws NullPointerException.
   */
  public void deliver(CustomerListener cl){
    switch(getType()){

      case LOGIN_RESPONSE:
	cl.loginResponse(this);
	break;
      case LOGOUT_RESPONSE:
	cl.logoutResponse(this);
	break;
      case REQUEST_AGENT_RESPONSE:
        cl.requestAgentResponse(this);
	break;
      case CANCEL_AGENT_RESPONSE:
        cl.cancelAgentResponse(this);
	break;
      case QUERY_STATE_RESPONSE:
	cl.queryStateResponse(this);
	break;
      case STATE_CHANGED:
	cl.stateChanged(this);
	break;
      // An unknown type calls nothing and raises no error.
      default:
	// Found an unexpected event type
	break;
    }
  }

  //////////////////////////////////////////////////
  // Data access methods
  //////////////////////////////////////////////////
  public int getCustomerState(){
    return customerState;
  }

  public int getEstimatedWaitTime(){
    return estimatedWaitTime;
  }

  public Properties getEventProperties(){
    return eventProperties;
  }

  public boolean getIsSuccessful(){
    return isSuccessful;
  }

  public String getPlaceID(){
    return placeID;
  }

  public int getQueuePosition(){
    return queuePosition;
  }

  public String getReason(){
    return reason;
  }

  //////////////////////////////////////////////////
  // Data set methods
  //////////////////////////////////////////////////
  public void setCustomerState(int customerState){
    this.customerState = customerState;
  }

  public void setEstimatedWaitTime(int estimatedWaitTime){
    this.estimatedWaitTime = estimatedWaitTime;
  }

  public void setEventProperties(Properties eventProperties){
    this.eventProperties = eventProperties;
  }

  public void setIsSuccessful(boolean isSuccessful){
    this.isSuccessful = isSuccessful;
  }

  public void setPlaceID(String placeID){
    this.placeID = placeID;
  }

  public void setQueuePosition(int queuePosition){
    this.queuePosition = queuePosition;
  }

  public void setReason(String reason){
    this.reason = reason;
  }

}
