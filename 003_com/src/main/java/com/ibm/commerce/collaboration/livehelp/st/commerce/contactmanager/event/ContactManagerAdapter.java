/*
 * Gives empty started and stopped callbacks so a subclass overrides only the one it needs.
 */
package com.ibm.commerce.collaboration.livehelp.st.commerce.contactmanager.event;

/**
 * Adapter for implementing ContactManagerListener.
 */
public class ContactManagerAdapter implements ContactManagerListener {

  public void started(ContactManagerEvent event){}

  public void stopped(ContactManagerEvent event){}

}
