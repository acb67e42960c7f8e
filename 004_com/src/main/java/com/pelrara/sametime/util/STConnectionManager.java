package com.pelrara.sametime.util;

import com.pelrara.sametime.diagnostics.STDiagnostics;

import java.net.MalformedURLException;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
   This class handles the connection information given as connection URLs.</p>

   Each URL holds the following fields, separated by ':' or '/':</p>
    <ul>
        connection type, host, port, timeout, aux timeout, tx timeout,
        rx timeout, io timeout, affinity id (the rest of the URL)
    </ul>
**/
public class STConnectionManager
{
    private static STDiagnostics Diagnostics =
        STDiagnostics.createDiagnostics( "STConnectionManager" );

    /**
        Defines the type of connection which is a tunneled socket connection
    **/
    public static final String TUNNEL_CONNECTION  = "tunnel";

    /**
        Defines the type of connection which is a direct socket connection
    **/
    public static final String DIRECT_CONNECTION = "direct";

    /**
        Defines the type of connection which is a direct socket connection
        using TLS encryption
    **/
    public static final String DIRECT_TLS_CONNECTION = "tls";

    /**
        Defines the type of connection which is a polling connection
    **/
    public static final String POLLING_CONNECTION = "polling";

    private static final String HOST = "Host";
    private static final String PORT = "Port";
    private static final String TIMEOUT = "Timeout";
    private static final String AUX_TIMEOUT = "AuxTimeout";
    private static final String TX_TIMEOUT = "TxTimeout";
    private static final String RX_TIMEOUT = "RxTimeout";
    private static final String IO_TIMEOUT = "IOTimeout";
    private static final String AFFINITY_ID = "AffinityID";


    private Vector Connection_List = null;
    private Hashtable Connection_Table = null;

    /**
        Sets the connection information to empty.
    **/
    public STConnectionManager()
    {
        // do nothing
    }

    /**
        Loads the given connection information into this STConnectionManager.
        This information contain multiple connection urls.
        @param connectionInfo A semi-colon separated list of connection urls.
        @see #loadConnectionInfo(String)
    **/
    public STConnectionManager( String connectionInfo )
    {
        loadConnectionInfo( connectionInfo );
    }

    /**
        Load the connection information from the given string.
        @param connectionInfo A semi-colon separated list of connection urls.
            (e.g. "tunnel://server.example:3695;direct://server.example:3695")
    **/
    public void loadConnectionInfo( String connectionInfo )
    {
        // Empty tokens are skipped. A malformed URL is logged and skipped, and the rest are still
        // loaded.
        StringTokenizer tokenizer = new StringTokenizer( connectionInfo, ";" );
        while ( tokenizer.hasMoreTokens() )
        {
            try
            {
                parseConnectionURL( tokenizer.nextToken() );
            }
            catch ( MalformedURLException e )
            {
                Diagnostics.exceptionOutput( "loadConnectionInfo", e );
            }
        }
    }

    /**
        Parse the connection url given the information into this object.
        The url holds the connection type and host, optionally followed by
        port, timeout, aux timeout, tx timeout, rx timeout, io timeout and
        affinity ID, separated by ':' or '/'.
    **/
    protected void parseConnectionURL( String connectionURL )
        throws MalformedURLException
    {
        StringTokenizer parser = new StringTokenizer( connectionURL, ":/" );
        // Any failure, including a missing host, becomes MalformedURLException.
        try
        {
            String connectionType = parser.nextToken();
            String host = parser.nextToken();
            String port = null;
            String timeout = null;
            String auxTimeout = null;
            String txTimeout = null;
            String rxTimeout = null;
            String ioTimeout = null;
            String affinityID = null;

            if ( parser.hasMoreElements() )
            {
                port = parser.nextToken();
            }
            if ( parser.hasMoreTokens() )
            {
                timeout = parser.nextToken();
            }
            if ( parser.hasMoreTokens() )
            {
                auxTimeout = parser.nextToken();
            }
            if ( parser.hasMoreTokens() )
            {
                txTimeout = parser.nextToken();
            }
            if ( parser.hasMoreTokens() )
            {
                rxTimeout = parser.nextToken();
            }
            if ( parser.hasMoreTokens() )
            {
                ioTimeout = parser.nextToken();
            }
            if (parser.hasMoreTokens())
            {
                // The empty delimiter set returns the rest of the string unsplit, so the affinity
                // ID may itself contain ':' or '/'. The first char is still a separator, which the
                // next step drops.
                affinityID = parser.nextToken("");
                if (affinityID.startsWith("/") || affinityID.startsWith(":"))
                {
                    affinityID = affinityID.substring(1);
                }
            }
            // Properties are keyed by type, so a repeated type overwrites the earlier fields that
            // are present. Fields absent in the later URL keep their older values.
            STProperties connectionProperties = getPropertiesForConnectionType( connectionType );
            connectionProperties.put( HOST, host );
            if ( port != null )
            {
                connectionProperties.put( PORT, port );
            }
            if ( timeout != null )
            {
                connectionProperties.put( TIMEOUT, timeout );
            }
            if ( auxTimeout != null )
            {
                connectionProperties.put( AUX_TIMEOUT, auxTimeout );
            }
            if ( txTimeout != null )
            {
                connectionProperties.put( TX_TIMEOUT, txTimeout );
            }
            if ( rxTimeout != null )
            {
                connectionProperties.put( RX_TIMEOUT, rxTimeout );
            }
            if ( ioTimeout != null )
            {
                connectionProperties.put( IO_TIMEOUT, ioTimeout );
            }

            if (affinityID != null)
            {
                connectionProperties.put(AFFINITY_ID, affinityID);
            }
            // A repeated type is added to the list again.
            getConnectionList().addElement( connectionType );
        }
        catch ( Exception e )
        {
            throw new MalformedURLException( "parse error" );
        }
    }

    /**
        Indicates whether a connection using the given connection type is
        available or not.
        @return Returns true if the connection is available otherwise false.
        @see #TUNNEL_CONNECTION
        @see #DIRECT_CONNECTION
        @see #DIRECT_TLS_CONNECTION
        @see #POLLING_CONNECTION
    **/
    public boolean isConnectionAvailable( String connectionType )
    {
        return getConnectionList().contains( connectionType );
    }

    /**
        Returns a list of the connection string available.
        The list will contain zero or more values such as "tunnel", "direct",
        "polling".
    **/
    public Vector getConnections()
    {
        return (Vector)getConnectionList().clone();
    }

    /**
        Gets the host name for the specified connection type or null if it is
        not available.
        @return Returns the host name for the specified connection type or null
            if it is not available.
    **/
    public String getHost( String connectionType )
    {
        return getPropertiesForConnectionType( connectionType ).getProperty( HOST );
    }

    /**
        Gets the port number for the specified connection type or 0 if it is
        not available.
        @return Returns the port number for the specified connection type or 0
            if it is not available.
    **/
    public int getPort( String connectionType )
    {
        return getPropertiesForConnectionType( connectionType ).getIntProperty( PORT, 0 );
    }

    /**
        Gets the timeout value for the specified connection type or 0 if
        is not specified.
        @return Returns the timeout value for the specified connection type or 0
            if it is not specified.
    **/
    public int getTimeout( String connectionType )
    {
        return getPropertiesForConnectionType( connectionType ).getIntProperty( TIMEOUT, 0 );
    }

    /**
        Gets the Aux timeout value for the specified connection type or -1 if
        is not specified.
        @return Returns the time out value for the specified connection type or -1
            if it is not specified.

    **/
    public int getAuxTimeout( String connectionType )
    {
        return getPropertiesForConnectionType( connectionType ).getIntProperty( AUX_TIMEOUT, -1 );
    }

    /**
        Gets the Tx timeout value for the specified connection type or -1 if
        is not specified.

        @return Returns the time out value for the specified connection type or -1
        if it is not specified.

    **/
    public int getTxTimeout( String connectionType )
    {
        return getPropertiesForConnectionType( connectionType ).getIntProperty( TX_TIMEOUT, -1);
    }

    /**
        Gets the Rx timeout value for the specified connection type or -1 if
        is not specified.

        @return Returns the time out value for the specified connection type or -1
        if it is not specified.

    **/
    public int getRxTimeout( String connectionType )
    {
        return getPropertiesForConnectionType( connectionType ).getIntProperty( RX_TIMEOUT, -1 );
    }

    /**
        Gets the io timeout value for the specified connection type or -1 if it is not specified.

        @return Returns the io timeout, or -1
        if it is not specified.

    **/
    public int getIOTimeout( String connectionType )
    {
        return getPropertiesForConnectionType( connectionType ).getIntProperty( IO_TIMEOUT, -1 );
    }

    /**
        Gets the affinity ID for the specified connection type.
        @return Returns the affinity ID for the specified connection type or
            null if it is not available.
    **/
    public String getAffinityID( String connectionType )
    {
        return getPropertiesForConnectionType( connectionType ).getProperty( AFFINITY_ID, null );
    }

    /**
        Returns a properties object for the given connection type.
    **/
    protected synchronized STProperties getPropertiesForConnectionType( String connectionType )
    {
        Hashtable connectionTable = getConnectionTable();
        STProperties connectionProperties = (STProperties)connectionTable.get( connectionType );
        if ( connectionProperties == null )
        {
            connectionProperties = new STProperties();
            connectionTable.put( connectionType, connectionProperties );
        }
        return connectionProperties;
    }

    /**
        Returns a list of connection types.
    **/
    protected synchronized Vector getConnectionList()
    {
        if ( Connection_List == null )
        {
            Connection_List = new Vector();
        }
        return Connection_List;
    }

    /**
        Return a table containing the properties of each connection.
    **/
    protected synchronized Hashtable getConnectionTable()
    {
        if ( Connection_Table == null )
        {
            Connection_Table = new Hashtable();
        }
        return Connection_Table;
    }
}
