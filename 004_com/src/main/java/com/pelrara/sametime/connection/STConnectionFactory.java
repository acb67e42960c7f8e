/*
 * Builds an STConnectionAuto, attaches the given status service and initializes it. Any failure is
 * replaced with STExceptionConnectionFailed, so a null connection is never returned.
 */
package com.pelrara.sametime.connection;

import com.pelrara.sametime.status.StatusService;

public class STConnectionFactory
{
    public STConnection createConnection(StatusService statusService) throws Exception
    {
        STConnection connection = null;
        try
        {
            connection = new STConnectionAuto();
            connection.setStatusService(statusService);
            connection.initialize();
        }
        catch (Exception e)
        {
            connection = null;
        }
        if (connection == null)
            throw new STExceptionConnectionFailed("Error creating connection");
        return connection;
    }
}
