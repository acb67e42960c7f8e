/*
 * Tells listeners that the contact manager started (type 1) or stopped (type 2).
 * ContactManagerImpl builds one event and hands the same instance to every listener.
 */
package com.ibm.commerce.collaboration.livehelp.st.commerce.contactmanager.event;

import com.ibm.commerce.collaboration.livehelp.st.util.STEvent;

/**
 * Events regarding the ContactManager Service
 */
public class ContactManagerEvent extends STEvent {

  //////////////////////////////////////////////////
  // Event type information
  //////////////////////////////////////////////////
  static public final int CONTACT_MANAGER_STARTED = 1;
  static public final int CONTACT_MANAGER_STOPPED = 2;

  //////////////////////////////////////////////////
  // Constructor
  //////////////////////////////////////////////////
  public ContactManagerEvent(int type, Object sourceObj){
    super(type, sourceObj);
  }

  /**
   * Type 1 calls started and type 2 calls stopped; any other type is dropped without calling the
   * listener.
   */
  public void deliver(ContactManagerListener cl){
    switch(getType()){

      case CONTACT_MANAGER_STARTED:
	cl.started(this);
	break;
      case CONTACT_MANAGER_STOPPED:
	cl.stopped(this);
	break;
      default:
	// Found an unexpected event type
	break;
    }
  }
}
