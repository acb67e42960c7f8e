package com.ibm.commerce.collaboration.livehelp.st.commerce.contactmanager.event;

/**
 * Listener for events regarding a customer in a
 * ContactManager service.
 */
public interface CustomerListener{

  /**
   * One method per CustomerEvent type; CustomerEvent.deliver selects which one runs.
   */
  public void loginResponse(CustomerEvent event);
  public void logoutResponse(CustomerEvent event);
  public void requestAgentResponse(CustomerEvent event);
  public void cancelAgentResponse(CustomerEvent event);
  public void queryStateResponse(CustomerEvent event);
  public void stateChanged(CustomerEvent event);

}
