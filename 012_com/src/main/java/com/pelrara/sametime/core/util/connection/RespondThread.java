package com.pelrara.sametime.core.util.connection;

/**
 * The thread on which the native agent library delivers the responses of all running agents.
 */
class RespondThread extends Thread
{
    RespondThread()
    {
        super("Agent respond thread");
    }

    public void run()
    {
        // The thread lives exactly as long as this call runs.
        AgentLink.respondThread();
    }
}
