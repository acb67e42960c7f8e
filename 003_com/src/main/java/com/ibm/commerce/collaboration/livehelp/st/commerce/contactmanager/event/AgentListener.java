package com.ibm.commerce.collaboration.livehelp.st.commerce.contactmanager.event;

/**
 * Listener for events regarding an agent in a
 * ContactManager service
 */
public interface AgentListener{

  /**
   * One method per AgentEvent type; AgentEvent.deliver chooses which one is called.
   */
  public void loginResponse(AgentEvent event);
  public void logoutResponse(AgentEvent event);
  public void addSkillResponse(AgentEvent event);
  public void removeSkillResponse(AgentEvent event);
  public void queryStateResponse(AgentEvent event);
  public void stateChanged(AgentEvent event);
  public void customerQueueChanged(AgentEvent event);

}
