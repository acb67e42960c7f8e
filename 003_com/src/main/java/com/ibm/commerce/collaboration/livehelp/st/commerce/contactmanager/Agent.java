/*
 * Contract for a live-help agent: seven state codes, calls that move the agent between them,
 * accepting or rejecting a customer, skills, and listeners that receive agent events.
 */
package com.ibm.commerce.collaboration.livehelp.st.commerce.contactmanager;

import com.ibm.commerce.collaboration.livehelp.st.commerce.contactmanager.event.AgentListener;
import com.pelrara.sametime.places.UserInPlace;

import java.util.Properties;

public interface Agent
{
    /**
     * AgentImpl moves an agent through these codes in increasing order during one customer
     * contact. From FOLLOWUP, ready leads back to READY and notReady leads to NOT_READY.
     */
    public static final int AGENT_NOT_VALID = 0;
    public static final int AGENT_NOT_READY = 1;
    public static final int AGENT_READY = 2;
    public static final int AGENT_PENDING = 3;
    public static final int AGENT_ASSIGNED = 4;
    public static final int AGENT_WORKING = 5;
    public static final int AGENT_FOLLOWUP = 6;

    public void queryState();
    public void login(String agentId, Properties properties, boolean pauseQueues);
    public void logout();
    public void ready();
    public void notReady();
    public void acceptCustomer();
    public void acceptCustomer(UserInPlace user);
    public void rejectCustomer();
    public void startWork();
    public void endWork();
    public void addSkill(String skill, Properties properties);
    public void removeSkill(String skill);
    public void addAgentListener(AgentListener listener);
    public void removeAgentListener(AgentListener listener);
}
