/*
 * Keeps per-connection settings parsed from a semicolon-separated list, where each entry is a
 * delimited sequence of name, host and then optional port, timeout, aux, tx, rx and io timeouts
 * and affinity ID. loadConnections splits the list and hands each entry to parseConnection.
 * parseConnection stores the fields as strings in an STProperties table, held in connectionMap
 * under the connection name, and appends the name to connectionNames. The getters find the table
 * through getOrCreateProperties and return fixed defaults for absent keys. Both collections are
 * created lazily under the instance lock.
 */
package com.pelrara.sametime.util;

import com.pelrara.sametime.diagnostics.Diagnostic;

import java.net.MalformedURLException;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class ConnectionManager 
{
    // Storage mechanism for this dude.
    //
    private         Hashtable           connectionMap               =   null;
    
    // Vector containing all connection names
    //
    private         Vector              connectionNames             =   null;
    
    // Property keys and connection types.
    //
    private final static String         affinityIdKey               =   new String("AffinityID");
    private final static String         ioTimeoutKey                =   new String("IOTimeout");
    private final static String         rxTimeoutKey                =   new String("RxTimeout");
    private final static String         txTimeoutKey                =   new String("TxTimeout");
    private final static String         auxTimeoutKey               =   new String("AuxTimeout");
    private final static String         timeoutKey                  =   new String("Timeout");
    private final static String         portKey                     =   new String("Port");
    private final static String         hostKey                     =   new String("Host");
    public final static String          pollingType                 =   new String("polling");
    public final static String          directType                  =   new String("direct");
    public final static String          tunnelType                  =   new String("tunnel");
    
    // Log.
    //
    private static Diagnostic log                                   =   null;
    
    // The following methods deal with lazy initialization of our members.
    //
    // 1.) connectionMap contains an STProperties table for each connection.  It is keyed on the
    //     connection name (i.e., Partition1_Server).  The STProperties table stores connection
    //     properties keyed on things like Host, Port, Timeout, etc...
    //     
    // 
    protected synchronized Hashtable getConnectionMap()
    {
        // Created on first use; the method lock keeps two threads from each creating a separate
        // map.
        if ( null == connectionMap )
        {
            connectionMap = new Hashtable();
        }
        return connectionMap;
    }
    protected synchronized Vector getConnectionNames()
    {
        if ( null == connectionNames )
        {
            connectionNames = new Vector();
        }
        return connectionNames;
    }
    protected synchronized STProperties getOrCreateProperties( String connectionName )
    {
        // Returns the table for a name, adding an empty one when it is absent. Every getter call
        // with an unknown name therefore leaves an entry in connectionMap, though not in
        // connectionNames. The lock makes the lookup and the put one step, so concurrent callers
        // share a single table.
        STProperties            props                               =   null;
        
        Hashtable map = getConnectionMap(); 
        props = (STProperties)map.get(connectionName);
        if ( null == props )
        {
            props = new STProperties();
            map.put( connectionName, props );
        }
        return props;
    }
    
    // The following methods deal with retrieving connection information.
    //
    public String getAffinityId( String connectionName )
    {
        // An absent AffinityID gives null.
        return getOrCreateProperties(connectionName).getProperty( ConnectionManager.affinityIdKey, null );
    }
    public int getIoTimeout( String connectionName )
    {
        // The four per-direction timeouts default to -1 when absent, while Timeout and Port below
        // default to 0; the stored strings are read back through getIntProperty.
        return getOrCreateProperties(connectionName).getIntProperty( ConnectionManager.ioTimeoutKey, -1 );
    }
    public int getRxTimeout( String connectionName )
    {
        return getOrCreateProperties(connectionName).getIntProperty( ConnectionManager.rxTimeoutKey, -1 );
    }
    public int getTxTimeout( String connectionName )
    {
        return getOrCreateProperties(connectionName).getIntProperty( ConnectionManager.txTimeoutKey, -1 ); 
    }
    public int getAuxTimeout( String connectionName )
    {
        return getOrCreateProperties(connectionName).getIntProperty( ConnectionManager.auxTimeoutKey, -1 ); 
    }
    public int getTimeout( String connectionName )
    {
        return getOrCreateProperties(connectionName).getIntProperty( ConnectionManager.timeoutKey, 0 );
    }
    public int getPort( String connectionName )
    {
        return getOrCreateProperties(connectionName).getIntProperty( ConnectionManager.portKey, 0 );
    }
    public String getHost( String connectionName )
    {
        // Uses the one-argument lookup, so what an absent Host returns is decided by STProperties.
        return getOrCreateProperties(connectionName).getProperty(ConnectionManager.hostKey);
    }
    public Vector copyConnectionNames()
    {
        // Returns a shallow copy, so callers can iterate over it while more connections are
        // loaded.
        return (Vector)getConnectionNames().clone();
    }
    public boolean hasConnection( String connectionName )
    {
        // Checks the name list rather than connectionMap, so names that were only queried through
        // the getters are not reported.
        return getConnectionNames().contains( connectionName );
    }
    
    protected void parseConnection( String connection ) throws MalformedURLException
    {
        StringTokenizer         st                                  =   new StringTokenizer(connection, ":/");
        try
        {
            // Only these two reads can throw, since every later read is guarded. A missing host
            // fails here before anything is stored, and the catch below turns the failure into a
            // MalformedURLException.
            String              name = st.nextToken();
            String              host = st.nextToken();        
            String              port = null;
            String              timeout = null;
            String              auxTimeout = null;
            String              txTimeout = null;
            String              rxTimeout = null;
            String              ioTimeout = null;
            String              affinityId = null;
            
            // Port Number
            //
            if ( true == st.hasMoreElements() )
                port = st.nextToken();
            
            // Timeout.
            //    
            if (st.hasMoreTokens())
                timeout = st.nextToken();
                
            // Aux timeout.
            //
            if (st.hasMoreTokens())
                auxTimeout = st.nextToken();
                
            // Tx timeout.
            //
            if (st.hasMoreTokens())
                txTimeout = st.nextToken();
                
            // Rx timeout.
            //
            if (st.hasMoreTokens())
                rxTimeout = st.nextToken();
                
            // IO timeout.
            //
            if (st.hasMoreTokens())
                ioTimeout = st.nextToken();     
            
            // Affinity ID
            //
            if ( st.hasMoreTokens() )
                affinityId = st.nextToken();
                
            // Add the properties.
            //
            Hashtable props = getOrCreateProperties(name);
            
            // Host name..
            //
            props.put(ConnectionManager.hostKey, host);
            
            // Only fields present in the entry are written, so loading the same name twice keeps
            // the earlier values for fields the second entry omits. The name is also appended
            // again, so it appears twice in connectionNames.
            if ( null != port )
                props.put(ConnectionManager.portKey, port);
            
            if ( null != timeout )
                props.put(ConnectionManager.timeoutKey, timeout);
            
            if ( null != auxTimeout )
                props.put(ConnectionManager.auxTimeoutKey, auxTimeout);
            
            if ( null != txTimeout )
                props.put(ConnectionManager.txTimeoutKey, txTimeout);
            
            if ( null != rxTimeout )
                props.put(ConnectionManager.rxTimeoutKey, rxTimeout);
            
            if ( null != ioTimeout )
                props.put(ConnectionManager.ioTimeoutKey, ioTimeout);
            
            if ( null != affinityId )
                props.put(ConnectionManager.affinityIdKey, affinityId);
            
            // And finally, add the connection name to our list
            //
            getConnectionNames().addElement(name);     
        }
        catch ( Exception xException )
        {
            // Every parse failure is reported with this fixed message, and the caught exception is
            // not attached as the cause.
            throw new MalformedURLException( "parse error");
        }       
    }
    public void loadConnections( String connectionList )
    {
        // Entries are split on ';', and the tokenizer skips empty entries.
        StringTokenizer         connections                         =   new StringTokenizer( connectionList, ";");
        while ( true == connections.hasMoreTokens() )
        {
            String              connection;

            try
            {
                connection = connections.nextToken();
                // A malformed entry is logged and skipped, and later entries still load.
                parseConnection( connection );
            }
            catch ( MalformedURLException xException )
            {
                log.error("loadConnectionInfo", xException);
            }
        }
    }
    /**
     * Loads at once; the no-argument form starts empty and can be filled later with
     * loadConnections.
     */
    public ConnectionManager( String connectionList )
    {
        loadConnections( connectionList );
    }
    public ConnectionManager()
    {
        
    }
    
    // Initialization.
    //
    static
    {
        // Assigned once when the class loads, before any instance can log.
        log = Diagnostic.getDiagnostic("STConnectionManager");
    }
}
