/*
 * Tracks whether the contact manager is started and notifies registered ContactManagerListeners
 * with a started or stopped event each time start or stop runs. It also builds Customer and Agent
 * objects by reflection from a class name, using a default class name when none is given. start,
 * stop, addContactManagerListener and removeContactManagerListener all lock the one synchronizer
 * object, so events are delivered while that lock is held.
 */
package com.ibm.commerce.collaboration.livehelp.st.commerce.contactmanager;

import com.ibm.commerce.collaboration.livehelp.st.commerce.contactmanager.event.ContactManagerEvent;
import com.ibm.commerce.collaboration.livehelp.st.commerce.contactmanager.event.ContactManagerListener;
import com.ibm.commerce.collaboration.livehelp.st.diagnostics.STDiagnostics;

import java.util.Enumeration;
import java.util.Vector;

/**
 * This class controls the interface to the ContactManager Service.
 * It can be used to create agents and customers.
 */
public class ContactManagerImpl implements ContactManager {

  /**
   * Used by createAgent when the class name is null; the named class needs a public no-argument
   * constructor and must implement Agent, or createAgent returns null.
   */
  private static String DEFAULT_AGENT = new String("com.ibm.commerce.collaboration.livehelp.st.commerce.contactmanager.AgentImpl");
  /**
   * Used by createCustomer when the class name is null, with the same constructor and interface
   * requirements as the agent default.
   */
  private static String DEFAULT_CUSTOMER = new String("com.ibm.commerce.collaboration.livehelp.st.commerce.contactmanager.CustomerImpl");


  private static STDiagnostics diagnostics = STDiagnostics.createDiagnostics("AgentImpl");

  /**
   * Starts false, so a new manager counts as stopped; setStarted does not lock, and the callers
   * here hold synchronizer around it.
   */
  private boolean started = false;
  /**
   * Vector allows duplicates: a listener added twice is told of each event twice, and one remove
   * drops only the first copy.
   */
  private Vector listenerList = new Vector();
  private Object  synchronizer = new Object();


  public void start(){
    // Start up the ContactManager
    synchronized(synchronizer){
      // There is no check of the current state, so calling start twice delivers the started event
      // twice.
      setStarted(true);
    }
  }

  public void stop(){
    // Stop the Contact Manager
    synchronized(synchronizer){
      setStarted(false);
    }
  }

  public Customer createCustomer(String className){
    // Creates customer instance by class name
    Customer result = null;

    // A null name falls back to the default customer class.
    if(className == null)
      className = DEFAULT_CUSTOMER;

    try{
      // A missing class, a class without a public no-argument constructor, or one that does not
      // implement Customer all throw here.
      result = (Customer)Class.forName(className).newInstance();
    }catch(Exception e){
      diagnostics.exceptionOutput("Exception creating customer ", e);
    }
    // The result is null after any failure, so callers must check it.
    return result;
  }

  public Agent createAgent(String className){
    // Creates agent instance by class name
    Agent result = null;

    if(className == null)
      className = DEFAULT_AGENT;

    try{
      // Same failure cases as createCustomer, checked against Agent.
      result = (Agent)Class.forName(className).newInstance();
    }catch(Exception e){
      diagnostics.exceptionOutput("Exception creating agent ", e);
    }
    return result;
  }

  public void addContactManagerListener(ContactManagerListener cl){
    synchronized(synchronizer){
      listenerList.addElement(cl);
      // A listener added while started gets a started event at once; one added while stopped gets
      // nothing.
      if(started){
        ContactManagerEvent event = new ContactManagerEvent(ContactManagerEvent.CONTACT_MANAGER_STARTED,
							    this);
        event.deliver(cl);
      }
    }
  }

  public void removeContactManagerListener(ContactManagerListener cl){
    synchronized(synchronizer){
      listenerList.removeElement(cl);
    }
  }

  protected void setStarted(boolean newStartedState){
    // Update the started state

    started = newStartedState;

    // true sends CONTACT_MANAGER_STARTED and false sends CONTACT_MANAGER_STOPPED.
    if(started)
      fireContactManagerEvent(new ContactManagerEvent(ContactManagerEvent.CONTACT_MANAGER_STARTED,
						      this));
    else
      fireContactManagerEvent(new ContactManagerEvent(ContactManagerEvent.CONTACT_MANAGER_STOPPED,
						      this));

  }

  protected void fireContactManagerEvent(ContactManagerEvent event){
    // Iterating a snapshot means a listener that adds or removes listeners during delivery does
    // not change this pass.
    Vector list = (Vector)listenerList.clone();

    Enumeration e = list.elements();
    while(e.hasMoreElements()){
      try{
        event.deliver((ContactManagerListener) e.nextElement());
      }catch(Exception ex){
        // An exception from one listener is reported and skipped, so the rest still receive the
        // event.
        diagnostics.exceptionOutput(new StringBuffer("Exception: delivering event ").append(event.getType()).toString(), ex);
      }
    }
  }

}
