/*
 * Carries one agent notification: the integer type passed to the constructor picks which
 * AgentListener callback deliver calls, and the setters fill in the payload before delivery. Types
 * 1 to 7 map one to one onto the seven AgentListener methods. Fields that are never set keep their
 * defaults (0, null, or true for isSuccessful), so listeners cannot tell an unset value from a
 * real one.
 */
package com.ibm.commerce.collaboration.livehelp.st.commerce.contactmanager.event;

import com.ibm.commerce.collaboration.livehelp.st.util.STEvent;

import java.util.Properties;

/**
 * Events regarding an agent in the ContactManager Service
 */
public class AgentEvent extends STEvent {

  //////////////////////////////////////////////////
  // Event type information
  //////////////////////////////////////////////////
  static public final int LOGIN_RESPONSE = 1;
  static public final int LOGOUT_RESPONSE = 2;
  static public final int ADD_SKILL_RESPONSE = 3;
  static public final int REMOVE_SKILL_RESPONSE =4;
  static public final int QUERY_STATE_RESPONSE= 5;
  static public final int STATE_CHANGED = 6;
  /**
   * The codes must stay distinct and match the case labels in deliver; any other value is accepted
   * by the constructor but never delivered.
   */
  static public final int CUSTOMER_QUEUE_CHANGED = 7;

  //////////////////////////////////////////////////
  // Data accessible to the listeners
  //////////////////////////////////////////////////
  private int agentState = 0;
  private String placeID = null;
  /**
   * The setter stores the given Properties reference as is, so later changes by the sender show
   * through to listeners.
   */
  private Properties customerProperties = null;
  /**
   * Untyped, so a listener must cast it to whatever the sender stored.
   */
  private Object customerObject = null;
  /**
   * Starts true, so an event reports success unless the sender calls setIsSuccessful(false).
   */
  private boolean isSuccessful = true;
  private String reason = null;
  private Properties eventProperties = null;
  private int numberOfWaitingCustomers = 0;

  //////////////////////////////////////////////////
  // Constructor
  //////////////////////////////////////////////////
  public AgentEvent(int type, Object sourceObj){
    super(type, sourceObj);
  }

  /**
   * Calls exactly one callback on the caller's thread; for example, type 7 reaches
   * customerQueueChanged. A null listener with a known type throws NullPointerException.
   */
  public void deliver(AgentListener cl){
    switch(getType()){

      case LOGIN_RESPONSE:
	cl.loginResponse(this);
	break;
      case LOGOUT_RESPONSE:
	cl.logoutResponse(this);
	break;
      case ADD_SKILL_RESPONSE:
        cl.addSkillResponse(this);
	break;
      case REMOVE_SKILL_RESPONSE:
        cl.removeSkillResponse(this);
	break;
      case QUERY_STATE_RESPONSE:
	cl.queryStateResponse(this);
	break;
      case STATE_CHANGED:
	cl.stateChanged(this);
	break;
      case CUSTOMER_QUEUE_CHANGED:
	cl.customerQueueChanged(this);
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
  public int getAgentState(){
    return agentState;
  }

  public Object getCustomerObject(){
    return customerObject;
  }

  public Properties getCustomerProperties(){
    return customerProperties;
  }

  public Properties getEventProperties(){
    return eventProperties;
  }

  public boolean getIsSuccessful(){
    return isSuccessful;
  }

  public int getNumberOfWaitingCustomers(){
    return numberOfWaitingCustomers;
  }

  public String getPlaceID(){
    return placeID;
  }

  public String getReason(){
    return reason;
  }

  //////////////////////////////////////////////////
  // Data set methods
  //////////////////////////////////////////////////
  public void setAgentState(int agentState){
    this.agentState = agentState;
  }

  public void setCustomerObject(Object customerObject){
    this.customerObject = customerObject;
  }

  public void setCustomerProperties(Properties customerProperties){
    this.customerProperties = customerProperties;
  }

  public void setEventProperties(Properties eventProperties){
    this.eventProperties = eventProperties;
  }

  public void setIsSuccessful(boolean isSuccessful){
    this.isSuccessful = isSuccessful;
  }

  public void setNumberOfWaitingCustomers(int numberOfWaitingCustomers){
    this.numberOfWaitingCustomers = numberOfWaitingCustomers;
  }

  public void setPlaceID(String placeID){
    this.placeID = placeID;
  }

  public void setReason(String reason){
    this.reason = reason;
  }

}
