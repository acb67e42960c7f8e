/*
 * Drives the viewer side of an app-share session from the conference control channel. It joins
 * that channel on construction, reads each packet's first byte as its type, and reacts to host
 * presence, absence and permission packets. A host announce or startup signal opens a host
 * channel, and a channel admit opens a private channel. The image data handler is built only once
 * both channels exist, in whichever order they arrive, using Admit_Ready and
 * Data_Channel_Handler_Created as shared flags. Host absence, expel and conference deactivation
 * tear that state back down.
 */
package com.pelrara.sametime.appshare.viewer;

import com.pelrara.sametime.conference.STChannel;
import com.pelrara.sametime.conference.STConference;
import com.pelrara.sametime.conference.event.STChannelData;
import com.pelrara.sametime.conference.event.STChannelEvent;
import com.pelrara.sametime.conference.event.STChannelListener;
import com.pelrara.sametime.core.types.STExtendedAttribute;
import com.pelrara.sametime.diagnostics.STDiagnostics;
import com.pelrara.sametime.places.MyselfInPlace;

import java.util.logging.Logger;

public class STControlChannelHandler implements STChannelListener {
	

	/**
	 * Shared by every instance and assigned once in the static block below.
	 */
	private static STDiagnostics diagnostics = null;

	/**
	 * First-byte packet type codes. 0x04 goes out on the control channel and 0x09 on the host
	 * channel. 0x05, 0x06, 0x07 and 0x0d are matched on incoming control channel data.
	 */
	public static final int ANNOUNCE_PRESENCE_FROM_VIEWER = 0x04;
	public static final int ANNOUNCE_PRESENCE_FROM_HOST = 0x05;
	public static final int ANNOUNCE_ABSENCE_FROM_HOST = 0x06;
	public static final int PERMISSIONS_FROM_HOST = 0x07;
    public static final int CONFIRM_PRIVATE_CHANNEL_JOIN = 0x09; 
    public static final int PARTICIPANTS_FROM_HOST = 0x0d;

	/**
	 * Written into every viewer presence announce, right after the instance ID bytes.
	 */
	public static final int MAJOR_VERSION = 2;
	public static final int MINOR_VERSION = 1;

    // place attribute values describing the current data pool
    private static final STExtendedAttribute CURRENT_POOL_NONE = new STExtendedAttribute(5, 0);
    /**
     * dataSyncSignalReceived sets FAST for drive mode 0 and SLOW for mode 1. Every other mode and
     * every reset path use CURRENT_POOL_NONE.
     */
    private static final STExtendedAttribute CURRENT_POOL_FAST = new STExtendedAttribute(5, 1);
    private static final STExtendedAttribute CURRENT_POOL_SLOW = new STExtendedAttribute(5, 2);

	static 
	{
		diagnostics = STDiagnostics.createDiagnostics("ControlChannelHandler1");
	}


	///////////////////////
	// data members
	///////////////////////

	STChannel 
		Control_Channel = null,
		Host_Channel = null,
		Private_Channel = null;

	STAppShareController 
		AppShare_Controller = null;

	private ImageDataChannelHandler ImageData_Channel_Handler = null;

	private STConference AppShare_Conference = null;

	/**
	 * Passed to createChannel for both the host channel and the private channel.
	 */
	private int Conflet_Handle = 0;

	/**
	 * Admit_Ready is set when an admit arrives before the host channel exists, so
	 * createHostChannel can build the image handler later. Data_Channel_Handler_Created stops the
	 * handler from being built twice.
	 */
	private boolean Admit_Ready = false;
	private boolean Data_Channel_Handler_Created = false;

	/**
	 * Holds the UID the current Host_Channel was created for; a different UID in createHostChannel
	 * replaces the channel. The reset paths do not clear it and null Host_Channel instead.
	 */
	private int Host_UID_Channel = 0;
	/**
	 * Holds the number of the admitted private channel, or 0 when there is none.
	 * channelExpelIndication ignores expels for any other number.
	 */
	private int Private_Channel_Number = 0;

	/**
	 * Read by sendRxAnnouncePDU each time it runs; null sends a zero-length ID.
	 */
	private String Instance_ID = null;
    /**
     * Hold the last language fields seen in a six-byte permissions packet, so fireHostLanguage
     * fires only on a change. Host absence resets them to 0.
     */
    private int Host_Primary_Lang = 0;
    private int Host_Secondary_Lang = 0;
    private int Host_Keyboard_Type = 0;
    private int Host_Keyboard_Subtype = 0;
    
    private MyselfInPlace Local_Place_User = null;

    private final Logger logger = Logger.getLogger(STControlChannelHandler.class.getName());
	

	///////////////////////
	// construction
	///////////////////////

	public STControlChannelHandler(STAppShareController appSC, STChannel ctrlCh, STConference conference, int confletHandle, MyselfInPlace myselfInPlace)
	{
		this.AppShare_Controller = appSC;

		this.Control_Channel = ctrlCh;

		this.AppShare_Conference = conference;
		this.Conflet_Handle = confletHandle;
		
		// keep a reference to our place user instance
		this.Local_Place_User = myselfInPlace;
		// reset the place permission attribute
		if(null != Local_Place_User)
            Local_Place_User.changeAttribute(CURRENT_POOL_NONE);
        
		// The listener is added before join so events raised by the join, such as a join failure
		// (301), reach handleChannelEvent. Any failure here is only reported.
		try
		{
			this.Control_Channel.addChannelListener(this);
			this.Control_Channel.join();
		}
		catch(Exception error)
		{
			diagnostics.exceptionOutput("STControlChannelHandler", error);
		}
	}

	public void shutdown()
	{
		// Clears the display and channel state before leaving the control channel.
		shutdownImage(); 

		if (this.Control_Channel !=  null)
		{
			try
			{
				// If leave throws, removeChannelListener is skipped and the exception is dropped
				// without a report.
				this.Control_Channel.leave();
				this.Control_Channel.removeChannelListener(this);
			}
			catch(Exception error)
			{
			}
		}
	}

	public void shutdownImage()
	{
		if (this.AppShare_Controller != null)
		{
			// Blanks the viewer with a zero image size, no image source and an empty repaint, then
			// turns drive mode off.
			this.AppShare_Controller.fireImageSize(0, 0);
			this.AppShare_Controller.fireMemoryImageSource(null);
			this.AppShare_Controller.fireRepaintRequest(0, 0, 0, 0, null);                      
			this.AppShare_Controller.setDriveMode(false);
		}

		if (this.ImageData_Channel_Handler !=  null)
		{
			this.ImageData_Channel_Handler.shutdown();
			this.ImageData_Channel_Handler = null;
		}

		// These resets let the next admit and host announce rebuild the image handler from
		// scratch. Because Host_Channel becomes null, createHostChannel recreates it even for the
		// same host UID.
		this.Admit_Ready = false;
		this.Data_Channel_Handler_Created = false;
		this.Private_Channel_Number = 0;
		this.Private_Channel = null;
		this.Host_Channel = null;
	}		

	///////////////////////
	// application callback
	///////////////////////

	public void handleChannelEvent(STChannelEvent channelEvent)
	{	
		switch (channelEvent.getEventType())
		{
			// Event types 300 and 302 are accepted and ignored, so they never reach the
			// unknown-event warning in default.
			case 300:
			case 302:
			{
			break;
			}

			case 303: // channel data
			{
			processControlChannelData(channelEvent.getChannelData());
			break;
			}

			case 301: // channel join failed
			{
			diagnostics.errorOutput("ChannelEvent EVENT_CHANNEL_JOIN_FAILED");
			logger.severe("Channel Join failed!");
			break;
			}

			default:
			{
			diagnostics.warningOutput("Unknown ChannelEvent");
			logger.severe("Unknown channel event");
			break;
			}
		}
	}

	/////////////////////////////////////////////////////
	//
	// 	METHOD: private void processControlChannelData(STChannelData)
	//	PARAMS: channel data
	//	DESCRIPTION: process control channel receptions
	//
	/////////////////////////////////////////////////////


	private void processControlChannelData(STChannelData channelData)
	{
		byte appShareData[]	= channelData.getData();
		// The first byte is the packet type; an empty payload throws
		// ArrayIndexOutOfBoundsException at this index.
		byte packetType	= appShareData[0];
	        // Holds the code passed to fireHostLanguage; it stays 0 when no language case below
	        // matches.
	        int tmp_language = 0;

		switch (packetType)
		{
			case ANNOUNCE_PRESENCE_FROM_HOST:
			{
				// turn on the host icon
				this.AppShare_Controller.fireHostPresenceStatus(true);

				// take this packet as a startup signal, and open a channel to the host
				int hostUID = channelData.getSenderId();
				// Repeat announces from the same host keep the existing host channel; see
				// createHostChannel.
				createHostChannel(hostUID);
			
				// tell the host our Viewer version
				sendRxAnnouncePDU();

				break;	
			}

			case ANNOUNCE_ABSENCE_FROM_HOST:
			{
				// reset place attribute. We know that host will be stopped.
				if (null != this.Local_Place_User)
				    this.Local_Place_User.changeAttribute(CURRENT_POOL_NONE);
			        // With these set to 0, the next permissions packet counts as a change unless
			        // all four of its language fields are zero.
			        Host_Primary_Lang = 0;
                                Host_Secondary_Lang = 0;
                                Host_Keyboard_Type = 0; 
                                Host_Keyboard_Subtype = 0;
                                this.AppShare_Controller.fireHostLanguage(0);

				// disable host presence
				this.AppShare_Controller.fireHostPresenceStatus(false);

				// disable drive 
				this.AppShare_Controller.fireDriveEnabledStatus(false);

				// disable the image display
				shutdownImage();

				break;
			}

			// Byte 1 carries flags, and bit 0x02 enables drive: flags 0x03 enable it and 0x01
			// disable it.
			case PERMISSIONS_FROM_HOST:
			{	  
				// drive enabled check
				if( (appShareData[1] & 2) != (byte)0 )
					this.AppShare_Controller.fireDriveEnabledStatus(true);
				else
					this.AppShare_Controller.fireDriveEnabledStatus(false);

				// Language fields are read only when the packet has exactly six bytes: type,
				// flags, primary, secondary, keyboard type and subtype. Any other length updates
				// drive status alone.
				if( 6 == appShareData.length )
				{
					byte primary_language	= appShareData[2];
					byte secondary_language	= appShareData[3];
					byte keyboard_type	= appShareData[4];
					byte keyboard_subtype	= appShareData[5];

					switch(primary_language)
					{
					    case 0x11: //japanese
					        diagnostics.notifyOutput(10,"--JAPANESE--");

						// A Japanese host gets a code only with keyboard type 7; otherwise
						// tmp_language stays 0. Subtypes 0, 10 and any unlisted value give 4,
						// subtype 1 gives 5, and subtype 2 gives 3.
						if(7 == keyboard_type)
						{
							switch (keyboard_subtype)
							{
								case 0: case 10:
									diagnostics.notifyOutput(10,"101 sub");
								    	tmp_language = 4;
			
									break;
								case 1:
									diagnostics.notifyOutput(10,"NEC sub");
								    	tmp_language = 5;
			
									break;
								case 2:
									diagnostics.notifyOutput(10,"106 sub");
								    	tmp_language = 3;
			
									break;
								default:
									diagnostics.notifyOutput(10," ? jp sub");
								    	tmp_language = 4;
			
									break;
							}
						}
						else
							diagnostics.notifyOutput(10,"not jp kb");
								
						break;

					    case 0x04: //chinese
						// A secondary value of 0x01 gives code 1, and any other value, for example
						// 0x02, gives code 2.
						if(0x01 == secondary_language)
					    	{
							diagnostics.notifyOutput(10,"--TCHINESE--");
							tmp_language = 1;
			
					    	}
						else
					    	{
							diagnostics.notifyOutput(10,"--SCHINESE--");
							tmp_language = 2;
			
					    	}
											
					    	break;
			
					    case 0x12: //korean
					        {
							diagnostics.notifyOutput(10,"--KOREAN--");
					    		tmp_language = 6;
			
					    		break;
					    	}
						
					    case 0x1e: //thai
					        diagnostics.notifyOutput(10,"--THAI--");
					    	tmp_language = 7;
							
					    	break;
			
					    default:
					    	break;
					}

					// The raw fields are logged only when a language code was found.
					if (0 != tmp_language)
					{
					    diagnostics.notifyOutput(10,"TxHost primary "+primary_language);
					    diagnostics.notifyOutput(10,"TxHost secondary "+secondary_language);
					    diagnostics.notifyOutput(10,"TxHost kbtype "+keyboard_type);
					    diagnostics.notifyOutput(10,"TxHost subtype "+keyboard_subtype);
					}

					// The byte fields are sign-extended into the int fields. fireHostLanguage
					// fires only when one of the four differs from the stored values, so repeated
					// permissions with the same language stay silent.
					if (this.Host_Primary_Lang != primary_language ||
					    this.Host_Secondary_Lang != secondary_language ||
					    this.Host_Keyboard_Type != keyboard_type ||
					    this.Host_Keyboard_Subtype != keyboard_subtype)
					{
					    this.Host_Primary_Lang = primary_language;
					    this.Host_Secondary_Lang = secondary_language;
					    this.Host_Keyboard_Type = keyboard_type;
					    this.Host_Keyboard_Subtype = keyboard_subtype;
					    
					    this.AppShare_Controller.fireHostLanguage(tmp_language);
					}
				}
			
				break;
			}

			// There is no break here: after logging, this case falls into default, which does
			// nothing more.
			case PARTICIPANTS_FROM_HOST:
				diagnostics.notifyOutput(10,"PARTICIPANTS_FROM_HOST packet seen!");

			default:
				break;
		}
	}

	/////////////////////////////////////////////////////
	//
	// 	METHOD: public void dataSyncSignalReceived()
	//	PARAMS: 
	//	DESCRIPTION: DataSyncSignal Callback
	//
	/////////////////////////////////////////////////////

	public void dataSyncSignalReceived(int driveMode)
        {
                logger.info("Host data Sync Signal Received");

		// change the permission attribute.
                if(null != this.Local_Place_User)
                {
	           // Drive mode 0 selects FAST, 1 selects SLOW and anything else selects NONE.
	           // STUserIDChannelHandler passes 2 when its packet has no payload, so that case
	           // lands on NONE.
	           if( 0 == driveMode )
		      this.Local_Place_User.changeAttribute(CURRENT_POOL_FAST);
	           else if( 1 == driveMode )
		      this.Local_Place_User.changeAttribute(CURRENT_POOL_SLOW);
		   else
		      this.Local_Place_User.changeAttribute(CURRENT_POOL_NONE);

                }
           // Before the image handler exists, a sync signal only changes the place attribute.
           if (this.ImageData_Channel_Handler != null)
              this.ImageData_Channel_Handler.dataSyncSignalReceived(driveMode);
        }
	
	public void startupSignalReceived(int hostUID)
	{
		logger.info("Host startup signal received");
	
		// Takes the same path as a host presence announce, but without the version reply.
		createHostChannel(hostUID);
	}

	public void hostTokenIsInUse()
	{
		// Replies with the viewer announce, whereas hostTokenIsNotInUse below does nothing.
		sendRxAnnouncePDU();
	}

	public void hostTokenIsNotInUse()
	{
	}

	public void channelAdmitIndication(int channelNumber)
	{
		
		logger.info("Channel admit indication received");
		
		this.Private_Channel_Number = channelNumber;

		// If createChannel throws, the method returns without building a handler and leaves
		// Admit_Ready untouched.
		try
		{
			this.Private_Channel = this.AppShare_Conference.createChannel(this.Conflet_Handle, channelNumber);
		}
		catch(Exception error)
		{
			diagnostics.exceptionOutput("channelAdmitIndication", error);
			logger.severe("channelAdmitIndication:"+error);
			return;
		}

		// If the admit comes after the host channel, the handler is built now. If it comes first,
		// the Admit_Ready flag lets createHostChannel build the handler once the host channel
		// appears.
		if (Host_Channel != null)
		{
			Data_Channel_Handler_Created = true; 
			this.ImageData_Channel_Handler = getChannelHandler();
		}
		else
		{
			diagnostics.notifyOutput("ADMIT Rx'd before Host!");
			Admit_Ready = true;
		}
	}
	

	public void channelExpelIndication(int channelNumber)
	{
		// Expels for any channel other than the admitted private one are ignored. Unlike
		// shutdownImage, this leaves the display and drive mode unchanged.
		if (channelNumber != Private_Channel_Number) return;

		if (ImageData_Channel_Handler !=  null)
		{
			ImageData_Channel_Handler.shutdown();
			ImageData_Channel_Handler = null;
		}

		Admit_Ready = false;
		Data_Channel_Handler_Created = false;
		Private_Channel_Number = 0;
		Private_Channel = null;
		Host_Channel = null;
		
		//reset our place permission status
		if (null != this.Local_Place_User)
		   this.Local_Place_User.changeAttribute(CURRENT_POOL_NONE); 
	}

	public void conferenceDeactivated()
	{
		// Only the image side is reset, and the control channel stays joined.
		shutdownImage();
	}


	///////////////////////
	// protocol
	///////////////////////

	public void sendRxAnnouncePDU()
	{
		int idLength = 0;
		int bufferIndex = 0;

		if (this.Instance_ID != null)
			idLength = this.Instance_ID.length();

		// The packet holds the type, the ID length, one byte per ID char, then major, minor and 0.
		// For the ID "ab" that makes 7 bytes: 0x04, 2, 'a', 'b', 2, 1, 0.
		byte packet[] = new byte[5 + idLength];
		
		packet[bufferIndex++] = ANNOUNCE_PRESENCE_FROM_VIEWER;

		packet[bufferIndex++] = ((byte) idLength);

		for (int i = 0; i < idLength; i++)
			packet[bufferIndex++] = (byte) this.Instance_ID.charAt(i);

		packet[bufferIndex++] = MAJOR_VERSION;
		packet[bufferIndex++] = MINOR_VERSION;
		packet[bufferIndex++] = 0;

		try	
		{
			this.Control_Channel.sendData((byte) 2, packet);
		}
		catch(Exception error)
		{
			diagnostics.exceptionOutput("sendRXAnnouncePDU", error);
		}
	}

	public void sendRxPrivateChannelJoinConfirm()
	{
		// Nothing is sent until a host channel exists.
		if (this.Host_Channel == null) return;
		byte[] packet = new byte[1];
		packet[0] = CONFIRM_PRIVATE_CHANNEL_JOIN;

		try
		{
		            this.Host_Channel.sendData((byte) 2, packet);
		}
		catch(Exception error)
		{
			diagnostics.exceptionOutput("sendRxPrivateChannelJoinConfirm", error);
		}
	}
	
	/**
	 * Create a channel to the host so that we can begin sending 
	 * datasignals. 
	 *  
	 * @param hostUID - The UID of the remote host.
	 */
	public void createHostChannel(int hostUID)
	{
		// A channel is created only when none exists or the host UID has changed. If creation
		// fails, the method returns before the delayed handler check below.
		if ((this.Host_Channel == null) || 
			(hostUID != this.Host_UID_Channel)) {
		this.Host_UID_Channel = hostUID;

		try
		{
			this.Host_Channel = this.AppShare_Conference.createChannel(this.Conflet_Handle, this.Host_UID_Channel);
		}
		catch(Exception error)
		{
			logger.severe("createHostChannel:"+error);
			diagnostics.exceptionOutput("createHostChannel", error);
			return;
		}
	}

	// This completes the admit-before-host order: if channelAdmitIndication set Admit_Ready, the
	// image handler is built now, and only once.
	if ((Data_Channel_Handler_Created == false) && 
	    (Admit_Ready == true)) {
		
		diagnostics.notifyOutput(10,"Delayed DCH... now started...");
		Data_Channel_Handler_Created = true;
		this.ImageData_Channel_Handler = getChannelHandler();
	}
	}
	
	public void sendInputEvent(byte[] data)
	{
		// Input events are dropped without notice until a host channel exists.
		if (this.Host_Channel == null) return;
		
		try
		{
		    this.Host_Channel.sendData((byte) 2, data);
		}
		catch(Exception error)
		{
			diagnostics.exceptionOutput("sendInputEvent", error);
		}
	}


	///////////////////////
	// utility
	///////////////////////

	public void setInstanceID(String id)
	{
		this.Instance_ID = id;
	}

	private ImageDataChannelHandler getChannelHandler()
	{
		// Builds the SWT handler and initializes it with the controller, both channels and the
		// private channel number, so callers set those fields first.
		ImageDataChannelHandler idcHandler  = new SWTImageDataChannelHandler();
		if(idcHandler != null)
			idcHandler.init(this.AppShare_Controller, this.Private_Channel, this.Host_Channel, this.Private_Channel_Number);

		return idcHandler;
	}
}
