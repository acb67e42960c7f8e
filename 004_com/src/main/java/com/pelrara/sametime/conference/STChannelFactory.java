/*
 * Keeps, per link ID, a table of registered channels keyed by channel ID, plus two FIFO queues of
 * channels that are still waiting for join or convene to finish. createChannel reuses or creates a
 * channel for a fixed ID. For ID 0 it hands off to createDynamicChannel, which, like
 * createPrivateChannel, queues the new channel, calls join or convene, and registers it under the
 * ID it holds afterwards. The nextPending methods pop the oldest queued channel for a link. The
 * public create methods and the remove methods are synchronized on the factory, while getChannel
 * and the protected helpers are not.
 */
package com.pelrara.sametime.conference;

import com.pelrara.sametime.connection.MCSInterface;
import com.pelrara.sametime.diagnostics.STDiagnostics;

import java.util.Hashtable;
import java.util.Vector;

public class STChannelFactory {
  private static STDiagnostics Diagnostics = null;

  /**
   * Maps an Integer link ID to a Hashtable of Integer channel ID to channel. The inner table is
   * created on the first add and dropped by removeChannel once it is empty.
   */
  private Hashtable Channel_List = new Hashtable ();
  /**
   * Maps an Integer link ID to a Vector used as a FIFO queue: addPending appends at the end and
   * nextPending takes index 0.
   */
  private Hashtable Pending_Dynamic_Channel_List = new Hashtable ();
  private Hashtable Pending_Private_Channel_List = new Hashtable ();
  static {
    Diagnostics = STDiagnostics.createDiagnostics("ChannelFactory" );
  }

  public STChannelFactory() {
  }

  public synchronized STChannel createChannel(int linkID, MCSInterface mcsInterface, int channelID) throws STExceptionObjectCreationFailed {
    STChannel channel = null;
    // channel ID 0 requests a dynamically assigned channel
    if( channelID == 0 ) {
      channel = createDynamicChannel( linkID, mcsInterface );
    }
    else {
      // A fixed ID reuses any channel already registered, so two calls for link 1, channel 7
      // return the same object.
      channel = getChannel( linkID, channelID );
      if( channel == null ) {
        channel = new STChannel( channelID, mcsInterface );
        if( channel == null )
          throw new STExceptionObjectCreationFailed( channelID + " failed to create." );
        channel.setValidityState( STConferenceObject.IS_VALID);
        addChannel( linkID, channel );
      }
    }
    return channel;
  }

  protected STChannel createDynamicChannel(int linkID, MCSInterface mcsInterface) throws STExceptionObjectCreationFailed {
    STChannel channel = new STChannel( 0, mcsInterface );
    // The channel is queued before join is called, so it is already pending while join runs.
    addPendingDynamicChannel( linkID, channel );

    try {
      channel.join();
    }
    catch ( STExceptionChannelJoinFailed ex ) {
      // On join failure the channel is taken out of the pending queue and the exception type changes.
      Vector list = ( Vector )( Pending_Dynamic_Channel_List.get( new Integer( linkID ) ) );
      if( list != null )
        list.removeElement( channel );
      throw new STExceptionObjectCreationFailed( ex.getMessage() );
    }

    // Registration only happens after join returns without an exception, and it uses the channel's
    // ID at that moment.
    addChannel( linkID, channel );

    return channel;
  }

  public synchronized STChannelPrivate createPrivateChannel(int linkID, MCSInterface mcsInterface) throws STExceptionObjectCreationFailed {
    STChannelPrivate channel = new STChannelPrivate( mcsInterface );
    addPendingPrivateChannel( linkID, channel );

    try {
      channel.convene();
    }
    catch ( STExceptionChannelConveneFailed ex ) {
      Vector list = ( Vector )( Pending_Private_Channel_List.get( new Integer( linkID ) ) );
      if( list != null )
        list.removeElement( channel );
      throw new STExceptionObjectCreationFailed( ex.getMessage() );
    }
    addChannel( linkID, channel );

    return channel;
  }

  protected STChannel nextPendingDynamicChannel( int linkID ) {
    STChannel channel = null;
    Vector list = ( Vector )( Pending_Dynamic_Channel_List.get( new Integer( linkID ) ) );
    if( list != null ) {
      // Returns the oldest queued channel and removes it from the queue. The result is null when
      // the link has never had a queue.
      channel = ( STChannel )list.firstElement();
      if( channel != null )
        list.removeElementAt( 0 );
    }
    return channel;
  }

  protected void addPendingDynamicChannel( int linkID, STChannel channel ) {
    Vector list = ( Vector )( Pending_Dynamic_Channel_List.get( new Integer( linkID ) ) );
    if( list == null ) {
      list = new Vector();
      Pending_Dynamic_Channel_List.put( new Integer( linkID ), list );
    }
    list.addElement( channel );
  }

  protected STChannelPrivate nextPendingPrivateChannel( int linkID ) {
    STChannelPrivate channel = null;
    Vector list = ( Vector )( Pending_Private_Channel_List.get( new Integer( linkID ) ) );
    if( list != null ) {
      channel = ( STChannelPrivate )list.firstElement();
      if( channel != null )
        list.removeElementAt( 0 );
    }
    return channel;
  }

  protected void addPendingPrivateChannel( int linkID, STChannelPrivate channel ) {
    Vector list = ( Vector )( Pending_Private_Channel_List.get( new Integer( linkID ) ) );
    if( list == null ) {
      list = new Vector();
      Pending_Private_Channel_List.put( new Integer( linkID ), list );
    }
    list.addElement( channel );
  }

  public STChannel getChannel( int linkID, int channelID ) {
    STChannel channel = null;
    Hashtable list = ( Hashtable )( Channel_List.get( new Integer( linkID ) ) );
    if( list != null )
      channel = ( STChannel )( list.get( new Integer( channelID ) ) );
    return channel;
  }

  protected void addChannel( int linkID, STChannel channel ) {
    Integer channelID = null;
    Hashtable list = ( Hashtable )( Channel_List.get( new Integer( linkID ) ) );

    // The key is read from the channel when it is added, so a later change to its ID does not move
    // it in the table.
    channelID = new Integer( channel.getChannelID() );
    if( list == null ) {
      list = new Hashtable();
      Channel_List.put( new Integer( linkID ), list );
    }
    list.put( channelID, channel );
  }

  protected synchronized void removeChannel( int linkID, STChannel channel ) {
    Hashtable list = ( Hashtable )( Channel_List.get( new Integer( linkID ) ) );
    if( list != null ) {
      // The lookup uses the channel's current ID. Removing the link's last channel also removes
      // the link's table, so getChannel then returns null.
      list.remove( new Integer( channel.getChannelID() ) );
      if( list.size() == 0 )
        Channel_List.remove( new Integer( linkID ) );
    }
  }

  protected synchronized void removeChannels( int linkID ) {
    // Drops every registered channel for the link at once, but leaves both pending queues as they
    // are.
    Channel_List.remove( new Integer( linkID ) );
  }

}
