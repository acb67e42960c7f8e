/*
 * Builds an AgentLink from the given settings, passing every constructor argument except the first
 * to the superclass unchanged, and keeps the AgentConnection it was created for in a final field.
 */
package com.pelrara.sametime.core.util.connection;

import java.io.IOException;

// Referenced classes of package com.pelrara.sametime.core.util.connection:
//            AgentLink, AgentConnection

class AgentConnectionLink extends AgentLink
{

    final AgentConnection agentConnection;

    AgentConnectionLink(AgentConnection agentconnection, String s, String s1, int i, String s2, int j, String s3, int k, 
            boolean flag, String s4, String s5, boolean flag1, int l)
        throws IOException
    {
        super(s, s1, i, s2, j, s3, k, flag, s4, s5, flag1, l);
        agentConnection = agentconnection;
    }
}
