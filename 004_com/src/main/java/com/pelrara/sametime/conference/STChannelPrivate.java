package com.pelrara.sametime.conference;

import com.pelrara.sametime.conference.event.STChannelEvent;
import com.pelrara.sametime.connection.MCSInterface;
import com.pelrara.sametime.diagnostics.STDiagnostics;

/**
 * Convene state moves UNCONVENED to CONVENING, then to CONVENED or CONVENE_FAILED on the server
 * confirm; disband moves CONVENED to DISBANDED.
 */
public class STChannelPrivate extends STChannel
{
  private static STDiagnostics Diagnostics         = null;
  public static final int      UNCONVENED          = 0;
  public static final int      CONVENING           = 1;
  public static final int      CONVENED            = 2;
  public static final int      DISBANDED           = 3;
  public static final int      CONVENE_FAILED      = 4;
  private int                  Convene_State       = UNCONVENED;

  static
  {
    Diagnostics = STDiagnostics.createDiagnostics("PrivateChannel");
  }

  /**
   * Creates a private channel object.
   *
   * @param mcsInterface reference to the MCSInterface
   */
  protected STChannelPrivate( MCSInterface mcsInterface )
  {
    super( 0, mcsInterface );
  }

  /**
   * Convenes the private channel.
   */
  public synchronized void convene( ) throws STExceptionChannelConveneFailed
  {
    // Only an unconvened channel sends a request; in any other state the call returns at once
    // without error.
    if ( getConveneState() == UNCONVENED )
    {
      setConveneState( CONVENING );
      try
      {
        // The state is already CONVENING; a failed request returns it to UNCONVENED so a later
        // convene call can try again.
        getMCSInterface( ).channelConveneRequest( );
      }
      catch ( Exception ex )
      {
        setConveneState( UNCONVENED );
        throw new STExceptionChannelConveneFailed( ex.getMessage() );
      }
      // Holding the monitor here is fine because wait releases it, letting channelConveneConfirm
      // get in and notify.
      waitForChannelConveneConfirm( );
      if( getConveneState( ) == CONVENE_FAILED )
        throw new STExceptionChannelConveneFailed( "Channel convene failed" );
    }
  }

  /**
   * Disbands the private channel.
   */
  public synchronized void disband( ) throws STExceptionInvalidObject
  {
    if( getValidityState() == IS_VALID )
    {
      // The state changes before the request is sent, so a failed request still leaves the channel
      // DISBANDED; disbanding twice is a no-op.
      if ( getConveneState() == CONVENED )
      {
        setConveneState( DISBANDED );
        try
        {
          getMCSInterface( ).channelDisbandRequest( getChannelID() );
        }
        catch ( Exception ex )
        {
          throw new STExceptionInvalidObject( ex.getMessage() );
        }
      }
    }
    else
      throw new STExceptionInvalidObject( "Channel is invalid." );
  }

  /**
   * Admits the users to the private channel.
   *
   * @param userList list of user IDs
   */
  public void admitUsers( int[] userList ) throws STExceptionInvalidObject, Exception
  {
    if( getValidityState() == IS_VALID )
    {
      if( getConveneState() == CONVENED )
      {
        getMCSInterface( ).channelAdmitRequest( getChannelID(), userList );
      }
      else
        throw new STExceptionInvalidObject( "Channel is not convened." );
    }
    else
      throw new STExceptionInvalidObject( "Channel is invalid." );
  }

  /**
   * Expels the users from the private channel.
   *
   * @param userList list of user IDs
   */
  public void expelUsers( int[] userList ) throws STExceptionInvalidObject, Exception
  {
    if( getValidityState() == IS_VALID )
    {
      if( getConveneState() == CONVENED )
      {
        getMCSInterface( ).channelExpelRequest( getChannelID(), userList );
      }
      else
        throw new STExceptionInvalidObject( "Channel is not convened." );
    }
    else
      throw new STExceptionInvalidObject( "Channel is invalid." );
  }

  /**
   * This method notifies all the blocked threads when
   * the server sends a ChannelConveneConfirm and notifies the listeners.
   *
   * @param result the MCS result
   * @param channelID the private channel ID
   */
  protected synchronized void channelConveneConfirm( boolean result, int channelID )
  {
    Diagnostics.notifyOutput( "channelConveneConfirm: " + channelID + " " + result );
    // The server-assigned ID replaces the placeholder 0 given at construction.
    setChannelId( channelID );
    STChannelEvent channelEvent = null;
    if ( result )
      setConveneState( CONVENED );
    else
      setConveneState( CONVENE_FAILED );
    // Listeners get event 304 on success or 305 on failure; none is built when there are no
    // listeners.
    if ( listenerCount( ) > 0 )
    {
      if( result )
        channelEvent = new STChannelEvent( 304, this, getChannelListenerList( ) );
      else
        channelEvent = new STChannelEvent( 305, this, getChannelListenerList( ) );
      channelEvent.post( );
    }
    // Validity is set even when the convene failed.
    setValidityState( IS_VALID );
    notifyAll( );
  }

  /**
   * Blocks a call to convene until a ChannelConveneConfirm
   * moves the convene state out of CONVENING.
   */
  protected synchronized void waitForChannelConveneConfirm( )
  {
    // Loops so a spurious wakeup or an interrupt, which is only logged, keeps the caller waiting
    // until the state leaves CONVENING.
    while ( getConveneState( ) == CONVENING )
    {
      try
      {
        wait( );
      }
      catch ( Exception ex )
      {
        Diagnostics.exceptionOutput( "waitForChannelConveneConfirm:", ex );
      }
    }
  }

  /**
   * This method returns the current state of the private channel.
   *
   * @return The convene channel state of the private channel.
   */
  public int getConveneState( )
  {
    return Convene_State;
  }

  protected void setConveneState( int state )
  {
    Convene_State = state;
  }
}
