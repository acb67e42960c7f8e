package com.ibm.commerce.collaboration.livehelp.st.wcsagent;

/**
 * Marks the classes of the agent console that read their labels from the console's resource
 * bundle (properties/Agent.properties); the keys are named where they are read.
 */
public interface AgentResourceKeys
{
}
