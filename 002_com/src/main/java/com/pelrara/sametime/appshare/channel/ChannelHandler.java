/*
 * Joins a conference Channel as a listener and turns received data into calls on a
 * ControlChannelHandler. The constructor adds itself as a member and then joins. onChannelEvent
 * passes data events to handleMessage, which acts on the payload's first byte. stop leaves the
 * channel and removes the member.
 */
package com.pelrara.sametime.appshare.channel;

import com.pelrara.sametime.conference.Channel;
import com.pelrara.sametime.conference.event.ChannelDataEvent;
import com.pelrara.sametime.conference.event.ChannelEvent;
import com.pelrara.sametime.conference.event.ChannelEventListener;

public class ChannelHandler
implements ChannelEventListener
{
  private AppShareController owner = null;
  private ControlChannelHandler session = null;
  private Channel conference = null;

  public static final int TYPE_ECHO = 21;
  public static final int TYPE_DATA = 16;
  public static final int TYPE_CONTROL = 15;
  public static final int TYPE_ACK = 14;

  // the first byte of the received data selects the message type
  private void handleMessage(ChannelDataEvent Message)
  {
    byte[] message = Message.getPayload();
    switch (message[0])
    {
      case TYPE_DATA:
        session.onHostChannelReady( Message.getSequence() );
        break;
      case TYPE_CONTROL:
        // A control message of one byte carries no target, so 2 is passed; the payload {15, 1}
        // calls onModeChange(1).
        byte target = 2;
        if (message.length > 1)
        {
          target = message[1];
        }
        session.onModeChange( target );
        break;
      // Any other first byte, TYPE_ECHO and TYPE_ACK among them, is ignored.
      default:
        break;
    }
  }

  public void onChannelEvent(ChannelEvent channelEvent)
  {
    switch (channelEvent.getChannelId())
    {
      // channel join failed
      case 301:
        System.out.println("ChannelEvent EVENT_CHANNEL_JOIN_FAILED");
        break;
      // channel data received
      case 303:
        handleMessage(channelEvent.getPacket());
        break;
    }
  }

  public void stop()
  {
    if (null != conference)
    {
      try
      {
        // Any exception from leave or removeMember is discarded; if leave throws, removeMember is
        // skipped.
        conference.leave();
        conference.removeMember(this);
      }
      catch (Exception ex)
      {
      }
    }
  }

  public ChannelHandler( AppShareController control, 
                         Channel channel, 
                         ControlChannelHandler session )
  {
    this.owner = control;
    this.conference = channel;
    this.session = session;

    try
    {
      // The member is added before join is called; a failure in either call is only printed, and
      // the object is still built.
      conference.addMember(this);
      conference.join();
    }
    catch (Exception ex)
    {
      System.out.println("***** DBUCH: constructor ERROR");
    }
  }
}
