package com.pelrara.sametime.core.util.connection;

import java.io.IOException;

/**
 * Installs the connection agent of a user and registers it with the system.
 */
class AgentInstaller
{
    /**
     * This delegates entirely to AgentLink; userID is passed on unchanged.
     */
    void install(String userID) throws IOException
    {
        AgentLink.installAndRegisterAgent(userID);
    }
}
