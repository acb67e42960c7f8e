package com.ibm.commerce.collaboration.livehelp.st.wcsagent;

public interface AgentResourceKeys
{
}
