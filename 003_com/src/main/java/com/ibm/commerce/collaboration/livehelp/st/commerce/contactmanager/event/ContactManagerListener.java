package com.ibm.commerce.collaboration.livehelp.st.commerce.contactmanager.event;

/**
 * Listener for events regarding a ContactManager service.
 */
public interface ContactManagerListener{

  /**
   * Called from ContactManagerImpl while its internal lock is held.
   */
  public void started(ContactManagerEvent event);
  public void stopped(ContactManagerEvent event);

}
