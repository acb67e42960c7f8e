/*
 * Runs the viewer side of an application-sharing session over a conference control channel. The
 * constructor joins that channel and marks the local user idle; incoming data comes through
 * onChannelEvent and is dispatched on its first byte by handleChannelData. Admit and host-channel
 * notifications may arrive in either order, and a ScreenShareDecoder is started once both
 * rxChannel and hostChannel are known. Keyboard info packets are mapped to a display number that
 * is passed to the controller only when the values change. Reset packets, closing the admitted
 * channel, stop and shutdownAndDetach all tear session state back down.
 */
package com.pelrara.sametime.appshare.channel;

import com.pelrara.sametime.diagnostics.Diagnostic;
import com.pelrara.sametime.conference.event.ChannelDataEvent;
import com.pelrara.sametime.conference.event.ChannelEvent;
import com.pelrara.sametime.conference.event.ChannelEventListener;
import com.pelrara.sametime.conference.Channel;
import com.pelrara.sametime.conference.ConferenceManager;
import com.pelrara.sametime.core.types.STExtendedAttribute;
import com.pelrara.sametime.places.MyselfInPlace;

import java.awt.image.MemoryImageSource;

public class ControlChannelHandler implements ChannelEventListener {

	AppShareController
		shareHandler = null;

	/**
	 * rxChannel is the admitted channel; hostChannel carries input events and join confirmations
	 * to the host.
	 */
	Channel
		rxChannel = null,
		hostChannel = null;
	Channel controlChannel = null;

	private ScreenShareDecoder dataChannelHandler = null;
	private ConferenceManager channelFactory = null;
	private int channelGroup = 0;
	/**
	 * admitPending records that an admit came before the host channel, so openHostChannel can
	 * start the decoder late; channelStarted stops it starting twice through that path.
	 */
	private boolean admitPending = false;
	private boolean channelStarted = false;
	private int hostChannelId = 0;
	private int admittedChannel = 0;
	private String announceName = null;
		  
	/**
	 * Three values of one attribute key published on the local user; onModeChange picks shared for
	 * mode 0, locked for mode 1 and idle otherwise.
	 */
	private static final STExtendedAttribute attributeLocked = new STExtendedAttribute(5,2);
	private static final STExtendedAttribute attributeShared = new STExtendedAttribute(5,1);
	private static final STExtendedAttribute attributeIdle = new STExtendedAttribute(5,0);

	/**
	 * Last keyboard info values, compared with each new packet so sendDisplayNumber runs only on a
	 * change; a reset packet zeroes them.
	 */
	private int primaryType = 0;
	private int secondaryType = 0;
	private int kbType = 0;
	private int subType = 0;

	private MyselfInPlace myself = null;
		 	



	static private Diagnostic log = null;

	static {
		log = Diagnostic.getDiagnostic( "ControlChannelHandler1" );
	}

	/**
	 * Derived values: ANNOUNCE 4, CHANNEL_START 5, CHANNEL_RESET 6, KEYBOARD_INFO 7,
	 * RX_JOIN_CONFIRM 9, PARTICIPANTS 13. TYPE_TWO is both the send type and a byte inside the
	 * announce packet.
	 */
	static final public int
		NO_PACKET_TYPE = 0,
		ANNOUNCE_PACKET = 4,
		CHANNEL_START_PACKET = ANNOUNCE_PACKET + 1,
		CHANNEL_RESET_PACKET = CHANNEL_START_PACKET + 1,
		KEYBOARD_INFO_PACKET = CHANNEL_RESET_PACKET + 1,// <-- host to RX
		RX_JOIN_CONFIRM_PACKET = KEYBOARD_INFO_PACKET + 2,
		PARTICIPANTS_PACKET = RX_JOIN_CONFIRM_PACKET + 4,   // <-- host to RX
		TYPE_TWO = 2;



	public void setAnnounceName( String name ) {
		announceName = name;
	}


	public void sendInputEvent( byte[] ie ) {
		// Input is dropped silently until a host channel is open; send failures are logged, not
		// thrown.
		if( null==hostChannel ) {
			return;
		}
		try {
			hostChannel.sendData((byte)TYPE_TWO, ie);
		} catch( Exception e ) {
			log.error( "sendInputEvent", e );
		}
	}

	public void openHostChannel( int hcId ) {
		// The channel is looked up again only when none is open or the id differs; a failed lookup
		// logs and returns without starting the decoder.
		if( ( null==hostChannel ) || ( hcId!=hostChannelId ) ) {
			hostChannelId = hcId;
			try {
				hostChannel = channelFactory.getChannelAt( channelGroup, hostChannelId );
			} catch( Exception e ) {
				log.error( "createHostChannel", e );
				return;
			}
		}

		// This completes an admit that arrived before the host channel.
		if( (false==channelStarted) && (true==admitPending) ) {
			log.detail( "Delayed DCH... now started..." );
			channelStarted = true;
			dataChannelHandler = new ScreenShareDecoder( shareHandler, rxChannel, hostChannel, admittedChannel );
		}
	}



	public void sendRxJoinConfirm() {
		if( null==hostChannel ) {
			return;
		}
		// The packet is the single byte RX_JOIN_CONFIRM_PACKET (9).
		byte[] buf = new byte[1];
		buf[0] = RX_JOIN_CONFIRM_PACKET;

		try {
			hostChannel.sendData((byte)TYPE_TWO, buf);
		} catch( Exception e ){
			log.error("sendRxPrivateChannelJoinConfirm", e);
		}
	}





	//////////////////////////////////////////////////////////////
	//  A N N O U N C E   P A C K E T
	//  <ANC> <L> <CHAR>... <PAK> <PL> <DATA>...


	public void sendRxAnnounce() {
		// The buffer holds the type, one length byte, lim characters as their low 8 bits, TYPE_TWO
		// and two zero bytes. For the name "ab" that gives 4, 2, 'a', 'b', 2, 0, 0; a null name
		// gives the 5 bytes 4, 0, 2, 0, 0.
		int lim = 0;
		int ct = 0;   // iterator
		if( null!=announceName ) {
			lim = announceName.length();
		}
		byte[] buf = new byte[(5+lim)];

		buf[ct++] = ANNOUNCE_PACKET;
		buf[ct++] = (byte)lim;

		for( int x = 0; x<lim; ++x ){
			buf[ct++] = (byte)announceName.charAt( x );
		}

		//pack announce packet
		buf[ct++] = TYPE_TWO;
		buf[ct++] = 0;	// no data
		buf[ct++] = 0;
		try {
			controlChannel.sendData((byte)TYPE_TWO,buf);
		} catch( Exception e ){
			log.error( "sendRXAnnouncePDU", e );
		}
	}


	/**
	 * Unlike shutdownAndDetach, this leaves the control channel joined.
	 */
	public void stop() {
		clearState();
	}
	public void announce() {
		sendRxAnnounce();
	}

	/**
	 * Only the admitted channel counts. This releases the decoder and forgets both channels but,
	 * unlike clearState, sends nothing to the controller.
	 */
	public void onChannelClosed(int aChannel) {

		if (aChannel != admittedChannel)
			return;

		if (null != dataChannelHandler) {
			dataChannelHandler.release();
			dataChannelHandler = null;
		}

		admitPending = false;
		channelStarted = false;
		admittedChannel = 0;
		rxChannel = null;
		hostChannel = null;

		if(myself!=null) myself.changeAttribute(attributeIdle);
	}
	
	public void onChannelAdmit(int aChannel) {
		// The channel id is recorded before the lookup. If the host channel is already open the
		// decoder starts now; otherwise the start is deferred to openHostChannel.
		admittedChannel = aChannel;
		try {
			rxChannel = channelFactory.getChannelAt( channelGroup, aChannel );
		} catch( Exception e ) {
			log.error("channelAdmitIndication", e );
			return;
		}

		if( null!=hostChannel ) {
			channelStarted = true;
			dataChannelHandler = new ScreenShareDecoder( shareHandler, rxChannel, hostChannel, admittedChannel );
		} else {
			log.detail( "ADMIT Rx'd before Host!" );
			admitPending = true;
		}
	}
	
	public void onDisconnect() {}
	
	public void onHostChannelReady(int _chan) {
		openHostChannel(_chan);
	}
	
	
	/**
	 * The mode is published on the local user and also passed to the decoder when one is running.
	 */
	public void onModeChange(int mode) {
    	if(myself!=null){
    		if( mode == 0)
    			myself.changeAttribute(attributeShared);
    		else if(mode == 1)
    			myself.changeAttribute(attributeLocked);
       		else
    			myself.changeAttribute(attributeIdle);
    	}
		if( null!=dataChannelHandler ){
			dataChannelHandler.handleSync(mode);
		}
	}


	private void handleChannelData(ChannelDataEvent packet) {
		/////////////////////////////////////////////////////////////////////
		//
		//  Called from onChannelEvent for incoming data on the control
		// channel.  The first byte of the payload gives the packet type.
		//
		/////////////////////////////////////////////////////////////////////

        int displayNumber;
        byte[] data;

        data = packet.getPayload();

		// Packet types with no case below are ignored.
		switch( data[ 0 ] ) {

			case CHANNEL_START_PACKET : {
				shareHandler.setSharingEnabled(true);
				// The packet sequence number is used as the host channel id.
				openHostChannel( packet.getSequence() );
				sendRxAnnounce();
			}
			break;

			// Besides clearing the session, this zeroes the keyboard values and sends display
			// number 0, so the next keyboard packet with nonzero values is passed on.
			case CHANNEL_RESET_PACKET : {
				if(myself!=null) myself.changeAttribute(attributeIdle);
				primaryType = 0;
				secondaryType = 0;
				kbType = 0;
				subType = 0;
				shareHandler.sendDisplayNumber( 0 );
				shareHandler.setSharingEnabled(false);
				shareHandler.setSharingActive(false);
				clearState();
			}
			break;

			case KEYBOARD_INFO_PACKET: {
				// Bit value 2 of the second byte sets the sharing-active flag; packets that are
				// not exactly 6 bytes update only this flag.
				if( 0!=(data[ 1 ] & 2) )
				  	shareHandler.setSharingActive( true );
				else
					shareHandler.setSharingActive( false );

				displayNumber = 0;
				if( 6 == data.length ) {
					byte primaryLanguage = data[ 2 ];
					byte secondaryLanguage = data[ 3 ];
					byte keyboardLayout = data[ 4 ];
					byte keyboardSubType = data[ 5 ];

					switch( ( int )primaryLanguage ) {
						case 17 : {
							log.detail( "--JAPANESE--" );
							if( 7==keyboardLayout ) {
								switch( ( int )keyboardSubType ) {
									// Sub-type 0 falls through to case 10, so both give display
									// number 4, as does any unlisted sub-type; other layouts leave
									// 0.
									case 0 : {
									}
									case 10 : {
										log.detail( "101 sub" );
										displayNumber = 4;
									}
									break;

									case 1 : {
										log.detail( "NEC sub" );
										displayNumber = 5;
									}
									break;

									case 2 : {
										log.detail( "106 sub" );
										displayNumber = 3;
									}
									break;

									default : {
										log.detail( " ? jp sub" );
										displayNumber = 4;
									}
									break;
								}
							} else {
								log.detail( "not jp kb" );
							}
						}
						break;

						case 4 : {// 0x04
							if( 1==secondaryLanguage ) {
								log.detail( "--TCHINESE--" );
								displayNumber = 1;
							} else {
								log.detail( "--SCHINESE--" );
								displayNumber = 2;
							}
						}
						break;

						case 18 : {
							log.detail( "--KOREAN--" );
							displayNumber = 6;
						}
						break;

						case 30 : {
							log.detail( "--THAI--" );
							displayNumber = 7;
						}
						break;

						default :break;
					}

					// Values are logged only when a display number was found.
					if( 0!=displayNumber ) {
						log.detail( "TxHost primary " + primaryLanguage );
						log.detail( "TxHost secondary " + secondaryLanguage );
						log.detail( "TxHost kbtype " + keyboardLayout );
						log.detail( "TxHost subtype " + keyboardSubType );
				
						System.out.println("TxHost primary " + primaryLanguage );
						System.out.println("TxHost secondary " + secondaryLanguage );
						System.out.println("TxHost kbtype " + keyboardLayout );
						System.out.println("TxHost subtype " + keyboardSubType );
					}

					// The number is sent on any change, including 0 for an unrecognised language,
					// so a switch back to an unmapped layout clears the earlier number.
					if( ( primaryType != primaryLanguage ) ||
					(secondaryType != secondaryLanguage) || (kbType != keyboardLayout) ||
					(subType != keyboardSubType)){

						primaryType = primaryLanguage;
						secondaryType = secondaryLanguage;
						kbType = keyboardLayout;
						subType = keyboardSubType;

						shareHandler.sendDisplayNumber( displayNumber );
					}
				}
			}
			break;

			case PARTICIPANTS_PACKET : {
				log.detail( "PARTICIPANTS_FROM_HOST packet seen!" );
			}
			break;
		}
	}

	public void onChannelEvent(ChannelEvent ce) {
		// Only id 303 leads to packet handling; 301 is logged, 300 and 302 are ignored, and other
		// ids log at debug level.
		switch (ce.getChannelId()) {
		case 300:
			break;
		case 301:
			log.info("ChannelEvent EVENT_CHANNEL_JOIN_FAILED");
			break;
		case 303:
			handleChannelData(ce.getPacket());
			break;
		case 302:
			break;
		default:
			log.debug("Unknown ChannelEvent");
		}
	}
	
	
	
	/**
	 * Empties the controller's size, image and region, resets it, releases the decoder and forgets
	 * both channels. The null checks let it run again without harm.
	 */
	public void clearState(){
		if( null != shareHandler ){
			shareHandler.sendSize( 0, 0 );
			shareHandler.sendImage((MemoryImageSource)null);
			shareHandler.sendImageRegion( 0, 0, 0, 0, null );
			shareHandler.reset(false);
		}
		if( null != dataChannelHandler ) {
			dataChannelHandler.release();
			dataChannelHandler = null;
		}
		channelStarted = false;
		admitPending = false;
		admittedChannel = 0;
		rxChannel = null;
		hostChannel = null;
	}
	
	public void shutdownAndDetach() {
		clearState();
		if ( null!=controlChannel ) {
			// Exceptions are swallowed, so if leave throws, removeMember is skipped.
			try {
				controlChannel.leave();
				controlChannel.removeMember(this);
			} catch ( Exception e ) {
			}
		}
	}



	public ControlChannelHandler(AppShareController ash, Channel control, ConferenceManager cm, int group, MyselfInPlace mip)
	{
		shareHandler = ash;
		controlChannel = control;
		channelFactory = cm;
		channelGroup = group;
		myself = mip;
		
		// The idle attribute is published before joining, so the user shows idle until a mode
		// change arrives.
		if(myself!=null) myself.changeAttribute(attributeIdle); 

		// Join failures are only logged, and the object is still constructed.
		try {
			controlChannel.addMember( this );
			controlChannel.join();
		} catch( Exception e ) {
			log.error( "STControlChannelHandler", e );
		}
	}



}
