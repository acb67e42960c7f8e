/*
 * Joins the user-ID channel on construction and relays two packet types to the
 * STControlChannelHandler. Data sync signals carry their drive mode, and startup signals carry the
 * sender ID. Every other packet type and channel event is ignored, including the abort-retrain and
 * pause codes declared here.
 */
package com.pelrara.sametime.appshare.viewer;

import com.pelrara.sametime.conference.STChannel;
import com.pelrara.sametime.conference.STExceptionInvalidObject;
import com.pelrara.sametime.conference.event.STChannelData;
import com.pelrara.sametime.conference.event.STChannelEvent;
import com.pelrara.sametime.conference.event.STChannelListener;
import com.pelrara.sametime.diagnostics.STDiagnostics;

public class STUserIDChannelHandler implements STChannelListener {

	private static final STDiagnostics diagnostics = 
		STDiagnostics.createDiagnostics(STUserIDChannelHandler.class);

	public static final int ABORT_RETRAIN_PACKET = 0x0e;
	public static final int DATA_SYNC_SIGNAL 	= 0x0f;
	public static final int STARTUP_SIGNAL	= 0x10;
	public static final int TXHOST_PAUSE 	= 0x15;

	private STChannel UserID_Channel = null;
	private STControlChannelHandler Control_Channel_Handler = null;

	///////////////////////
	// construction
	///////////////////////

	public STUserIDChannelHandler(STAppShareController appSC, STChannel userIDCh, STControlChannelHandler ctrlChHandler)
	{
		this.UserID_Channel = userIDCh;
		this.Control_Channel_Handler = ctrlChHandler;

		try
		{
			this.UserID_Channel.addChannelListener(this);
			this.UserID_Channel.join();
		}
		catch(Exception error)
		{
			diagnostics.exceptionOutput("STUserIDChannelHandler", error);
		}
	}

	public void shutdown()
	{
		if (this.UserID_Channel !=  null)
		{
			// An STExceptionInvalidObject from leave is only traced, while other failures are
			// reported. The listener is removed either way, and nulling the channel makes a second
			// shutdown do nothing.
			try 
			{
				this.UserID_Channel.leave();
			} 
			catch (STExceptionInvalidObject e)
			{
				diagnostics.traceOutput("shutdown: EXCEPTION - " + e);
			} 
			catch (Exception e)
			{
				diagnostics.exceptionOutput("shutdown: EXCEPTION - " + e,e);
			}
			this.UserID_Channel.removeChannelListener(this);

			this.UserID_Channel = null;
		}
	}

	///////////////////////
	// application callback
	///////////////////////

	public void handleChannelEvent(STChannelEvent channelEvent)
	{	
		// A join failure is only reported, and events other than 301 and 303 fall to the empty
		// default.
		switch (channelEvent.getEventType())
		{
			case 301: // channel join failed
			{
				diagnostics.notifyOutput("ChannelEvent EVENT_CHANNEL_JOIN_FAILED");
			}
			break;

			case 303: // channel data
			{
				processUserIDChannelData(channelEvent.getChannelData());
			}
			break;
			
			default:
			{
				// unknown event
			}
			break;
		}
	}

	private void processUserIDChannelData(STChannelData channelData)
	{
		byte appShareData[]	= channelData.getData();
		// An empty payload throws ArrayIndexOutOfBoundsException at this index.
		byte packetType	= appShareData[0];

		switch (packetType)
		{
			case DATA_SYNC_SIGNAL:
			{
			    // A DATA_SYNC_SIGNAL pdu without payload defaults to drive mode 2
			    byte driveMode = (byte) 0x02;
			    // A payload byte of 0 or 1 selects the FAST or SLOW pool in the control handler,
			    // while the default 2 maps to NONE.
			    if( appShareData.length > 1 )
				driveMode = appShareData[1];
				this.Control_Channel_Handler.dataSyncSignalReceived( (int) driveMode );
			}
			break;

			case STARTUP_SIGNAL:
			{	
				//startupSignalReceived with the sender id as parameter
				this.Control_Channel_Handler.startupSignalReceived(channelData.getSenderId());
			}
			break;

			default:
			{
				;
			}
			break;
		}
	}
}
