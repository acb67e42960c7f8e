package com.pelrara.sametime.core.util.connection;

import com.pelrara.sametime.core.util.Debug;

import java.io.IOException;

/**
 *  Creates {@link Connection}s from a list of candidates.
 *  
 *  Class provides the functionality for trying all the connections given to create an actual
 *  connection to the destination server. The connections are tried in order and the first
 *  one that initializes is returned by <code>connect()</code>.
 */
public class ConnectionFactory
{
  /* Variables */
  private Connection[] connections = null;
  
  /* Constructors */
    
  /**
   *  @param connections  array with the {@link Connection}s to try
   */
  public ConnectionFactory(Connection[] connections)
  {
    super();
    this.connections = connections;
  }
  
  /* Public Methods */
  public Connection[] getConnections()
  {
    return this.connections;
  }
  
  public void setConnections(Connection[] connections)
  {
    this.connections = connections;
  }
  
  /**
   * Creates and initializes a connection for the server STServerAddress. 
   *
   * @param  STServerAddress  the server URL
   * @param  callback         where to send the events
   * @return                  the newly created connection, or null if none succeeded
   **/
  public Connection connect(String STServerAddress,ConnectionCallback callback)  
  {  
    Connection nextConn = null;
    
    // Loop through the connections and try then until successful
    
    if( this.connections == null )
      return null;
    
    int i = 0;
    boolean success = false;
    
    // Connections are tried in array order; the first one that initializes is returned and the
    // rest are never tried.
    while( !success && (i < this.connections.length) )
    {
      try
      {
        nextConn = this.connections[i];
        Debug.println(4,
                      "ConnectionFactory: Trying connection " + nextConn);
        // The initializer closes the connection before throwing, so a failed candidate is not left
        // half open.
        initializeConnection(nextConn,STServerAddress,callback); 
        Debug.assert_(nextConn.isConnected());
        
        Debug.println(3,
                      "ConnectionFactory: Connection " + nextConn + " initialized");
        
        success = true;
      }
      
      catch (IOException e )
      {
        success = false;
        i++;
        nextConn = null;
        Debug.printException(4,
                             "Couldn't instantiate connection: ",
                             e);
      }
    }
    
    // Null here means the array was empty or every candidate failed.
    return nextConn;
  }

  /* Protected Methods */
  /**
   * Initializes the connection and sets the callback as its listener and filter.
   */
  protected void initializeConnection(Connection nextConn,
                                      String STServerAddress,
                                      ConnectionCallback callback)
    throws IOException
  {
    ConnectionInitializer initializer = new ConnectionInitializer(nextConn, 
                                                                  STServerAddress);
    // initialize the connection, then set it up to send
    // callbacks
    initializer.initialize();
    // The callback is installed only after initialization succeeds; during connect the initializer
    // is the listener.
    nextConn.setListener(callback);
    nextConn.setFilter(callback);
  }
}
