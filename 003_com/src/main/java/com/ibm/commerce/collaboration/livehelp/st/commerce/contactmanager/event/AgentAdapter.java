/*
 * Gives every AgentListener callback an empty body, so a subclass overrides only the agent events
 * it needs and the rest are silently ignored.
 */
package com.ibm.commerce.collaboration.livehelp.st.commerce.contactmanager.event;

/**
 * Adapter for implementing AgentListener.
 */
public class AgentAdapter implements AgentListener {

  public void loginResponse(AgentEvent event){}

  public void logoutResponse(AgentEvent event){}

  public void addSkillResponse(AgentEvent event){}

  public void removeSkillResponse(AgentEvent event){}

  public void queryStateResponse(AgentEvent event){}

  public void stateChanged(AgentEvent event){}

  public void customerQueueChanged(AgentEvent event){}

}
