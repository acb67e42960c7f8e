package com.pelrara.sametime.im;

import com.pelrara.sametime.community.Channel;
import com.pelrara.sametime.community.ChannelEvent;
import com.pelrara.sametime.community.ChannelListener;
import com.pelrara.sametime.core.constants.EncLevel;
import com.pelrara.sametime.core.logging.ChatLogUtils;
import com.pelrara.sametime.core.types.STUser;
import com.pelrara.sametime.core.types.STUserInstance;
import com.pelrara.sametime.core.types.STUserStatus;
import com.pelrara.sametime.core.util.NdrInputStream;
import com.pelrara.sametime.core.util.NdrOutputStream;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Manages an instant messaging conversation over a Channel.
 */
public class Im {
	//SECTION 1 - Constructor and startup
	private final Channel m_channel;

	/**
	 * Set once at construction and only read through getType.
	 */
	private int m_imType;

	private Vector m_listeners = new Vector();

	private ChannelListener m_channelListener;

	/**
	 * True only until the first open; after the ImComp is notified once, later opens dispatch
	 * IM_OPENED to listeners instead.
	 */
	private boolean m_sendImReceived;

	private final ImComp m_imComp;

	/**
	 * Filled from the channel create data when the channel opens; null before that or if parsing
	 * failed.
	 */
	private STUserStatus m_acceptingSideStatus;

	private STUser m_partner;

	/**
	 * First int of every message of type 100 selects the payload layout: 1 is text, 2 is data.
	 */
	private static final int OM_VPO_TEXT = 1;

	private static final int OM_VPO_DATA = 2;

	private Logger m_logger = Logger.getLogger( "com.pelrara.sametime.im" ); //$NON-NLS-1$

	/**
	 * Constructs an <code>Im</code> object for a Channel which has been newly created but is not open yet. Intended to be called by the <code>ImComp</code> and potentially user's extensions of the ImComp.
	 * 
	 *@param m_channel <code>Channel</code> object for this <code>Im</code> object.
	 *@param m_imType Integer representing the type of <code>Im</code>.
	 *@param m_sendImReceived Indication whether to send an <code>ImReceivedEvent</code> to the <code>ImService</code>.
	 *@param m_imComp <code>ImComp</code> object associated with this <code>Im</code> object.
	 *@param m_partner The partner on the remote side of this <code>Im</code>.
	 */
	Im( Channel m_channel, int m_imType, boolean m_sendImReceived,
		ImComp m_imComp, STUser m_partner ) {
		this.m_channel = m_channel;
		this.m_imType = m_imType;
		this.m_sendImReceived = m_sendImReceived;
		this.m_imComp = m_imComp;
		this.m_partner = m_partner;
		// The listener is attached at construction so events from the first open are not missed.
		initChannelListener();
	}

	/**
	 * Private method used to start listening for events associated with the Channel that corresponds to this Im.
	 */
	private void initChannelListener() {
		m_channelListener = new ChannelListener() {

			public void channelOpened( ChannelEvent ev ) {
				Im.this.channelOpened( ev );
			}

			public void channelOpenFailed( ChannelEvent ev ) {
				Im.this.channelOpenFailed( ev );
			}

			public void channelClosed( ChannelEvent ev ) {
				Im.this.channelClosed( ev );
			}

			public void channelMsgReceived( ChannelEvent ev ) {
				Im.this.onMsgReceived( ev );
			}

		};
		m_channel.addChannelListener( m_channelListener );
	}

	/**
	 * Private method used to stop listening for Channel events.
	 */
	private void cleanupChannelListener() {
		m_channel.removeChannelListener( m_channelListener );
		// Nulling the reference lets open() detect that the listener must be attached again before
		// reopening.
		m_channelListener = null;
	}

	//SECTION 2 - Adding and removing listeners.
	/**
	 * Attaches an <code>ImListener</code> to this Im.
	 * 
	 *@param il The <code>ImListener</code> object that will be notified of events from this Im.
	 */
	public synchronized void addImListener( ImListener il ) {
		// Copy-on-write so dispatchEvent can enumerate the current Vector without locking while
		// listeners change.
		Vector v = (Vector)m_listeners.clone();
		v.addElement( il );
		m_listeners = v;
	}

	/**
	 * Removes an <code>ImListener</code> from this Im.
	 * 
	 *@param il The <code>ImListener</code> object that will be removed from this Im.
	 */
	public synchronized void removeImListener( ImListener il ) {
		Vector v = (Vector)m_listeners.clone();
		v.removeElement( il );
		m_listeners = v;
	}

	//SECTION 3 - Public methods needed by the API

	/** Opens the channel if it is not open yet; also re-opens a channel after close(). */
	public void open() {
		if ( !m_channel.isOpen() ) {
			if ( m_logger.isLoggable( Level.FINEST ) ) {
				m_logger.finest( new StringBuffer().append( "Opening IM with partner: " ).append( m_partner.toString() ).toString() ); //$NON-NLS-1$
			}

			// After a close or open failure the channel listener was removed; it must be restored
			// before open or no events would arrive.
			if ( m_channelListener == null ) {
				initChannelListener();
			}
			m_channel.open();
		}
	}

	/**
	 * Closes an <code>Im</code>. The <code>Im</code> will not be open to receive or send data.
	 * 
	 *@param reason The reason for closing the IM.
	 */
	public void close( int reason ) {
		if ( m_channel.isOpen() ) {
			if ( m_logger.isLoggable( Level.FINEST ) ) {
				m_logger.finest( new StringBuffer().append( "Closing IM with partner: " ).append( m_partner.toString() ).toString() ); //$NON-NLS-1$
			}
			m_channel.close( reason, null );
		}
	}

	/**
	 * Sends a text message over this <code>Im</code>.
	 * 
	 *@param encrypt <code>boolean</code> to indicate if you want the message transmitted encrypted.
	 *@param msg <code>String</code> Message to send.
	 */
	public void sendText( boolean encrypt, String msg ) {
		if ( m_logger.isLoggable( Level.FINEST ) ) {
			m_logger.finest( new StringBuffer().append( "Sending text to partner: " ).append( m_partner.toString() ).toString() ); //$NON-NLS-1$
		}
		if ( ChatLogUtils.logChatMessagesOut() ) {
			ChatLogUtils.LOGGER_CHAT_MSG_OUT.finest( new StringBuffer().append( "ST JAVA TK::" ).append( "Sending text to partner: " ) //$NON-NLS-1$ //$NON-NLS-2$
				.append( m_partner.toString() ).append( " :: " ) //$NON-NLS-1$
				.append( "Message [" ).append( msg ).append( "]" ).toString() ); //$NON-NLS-1$ //$NON-NLS-2$
		}
		// Text is logged as sent before this check, so a dropped message still shows in the
		// outgoing chat log.
		if ( !m_channel.isOpen() ) {
			if ( m_logger.isLoggable( Level.WARNING ) ) {
				m_logger.warning( new StringBuffer().append( "Message for partner: " ) //$NON-NLS-1$
					.append( m_partner.toString() ).append(
						"was dropped because the channel is not open." ) //$NON-NLS-1$
					.toString() );
			}
			return;
		}

		NdrOutputStream osms = new NdrOutputStream();

		try {
			// Layout: int 1 followed by the UTF string.
			osms.writeInt( OM_VPO_TEXT );
			osms.writeUTF( msg );
			// 100 is the IM message type
			m_channel.sendMsg( (short)100,
				osms.toByteArray(), encrypt );
		} catch ( IOException ex ) {

			if ( m_logger.isLoggable( Level.FINER ) ) {
				m_logger.logp( Level.FINER, getClass().getName(), "sendText", //$NON-NLS-1$
					new StringBuffer().append( this ).append(
						": Failed on sendText" ).append( ex.getMessage() ) //$NON-NLS-1$
						.toString(), ex );
			}
			if ( ChatLogUtils.logChatMessagesOut() ) {
				ChatLogUtils.LOGGER_CHAT_MSG_OUT.logp( Level.FINER,
					getClass().getName(), "sendText", //$NON-NLS-1$
					new StringBuffer().append( this ).append(
						": Failed on sendText" ).append(
						ex.getMessage() ).toString(), ex );
			}

			ex.printStackTrace();

		}
	}

	/**
	 * Sends a multi-part message over this <code>Im</code>.
	 * 
	 *@param encrypt <code>boolean</code> to indicate if you want the message transmitted encrypted.
	 *@param dataType <code>int</code> indicates type of proprietary data.
	 *@param dataObjectType <code>int</code> indicates the proprietary Object Type.
	 *@param data <code>byte</code> array containing the proprietary message.
	 */
	public void sendData( boolean encrypt, int dataType, int dataObjectType,
		byte[] data ) {
		if ( m_logger.isLoggable( Level.FINEST ) ) {
			m_logger.finest( new StringBuffer().append( "Sending data to partner: " ).append( m_partner.toString() ).toString() ); //$NON-NLS-1$
		}
		if ( ChatLogUtils.logChatMessagesOut() ) {
			ChatLogUtils.LOGGER_CHAT_MSG_OUT.finest( new StringBuffer().append( "ST JAVA TK::" ).append( "Sending data to partner: " ) //$NON-NLS-1$ //$NON-NLS-2$
				.append( m_partner.toString() ).append( " :: " ) //$NON-NLS-1$
				.append( "MsgType [" ).append( dataType ).append( //$NON-NLS-1$
					"] MsgSubType [" ).append( dataObjectType ).append( //$NON-NLS-1$
					"] Bytes [" ).append( ChatLogUtils.formatBytes( data ) ) //$NON-NLS-1$
				.append( "]" ).toString() ); //$NON-NLS-1$
		}
		if ( !m_channel.isOpen() ) {
			if ( m_logger.isLoggable( Level.WARNING ) ) {
				m_logger.warning( new StringBuffer().append( "Message for partner: " ) //$NON-NLS-1$
					.append( m_partner.toString() ).append(
						"was dropped because the channel is not open." ) //$NON-NLS-1$
					.toString() );
			}

			return;
		}

		NdrOutputStream osms = new NdrOutputStream();

		try {

			// Layout: int 2, dataType, dataObjectType, then a length and the bytes; for example 3
			// bytes of data produce four ints (16 bytes) plus the 3 data bytes.
			osms.writeInt( OM_VPO_DATA );
			osms.writeInt( dataType );
			osms.writeInt( dataObjectType );
			// A null array is sent as length 0, so the receiver gets an empty array rather than
			// null.
			if ( data != null ) {
				osms.writeInt( data.length );
				osms.write( data );
			} else
				osms.writeInt( 0 );

			m_channel.sendMsg( (short)100,
				osms.toByteArray(), encrypt );

		} catch ( IOException ex ) {

			if ( m_logger.isLoggable( Level.FINER ) ) {
				m_logger.logp( Level.FINER, getClass().getName(), "sendData", //$NON-NLS-1$
					new StringBuffer().append( this ).append(
						": Failed on sendData" ).append( ex.getMessage() ) //$NON-NLS-1$
						.toString(), ex );
			}
			if ( ChatLogUtils.logChatMessagesOut() ) {
				ChatLogUtils.LOGGER_CHAT_MSG_OUT.logp( Level.FINER,
					getClass().getName(), "sendData", //$NON-NLS-1$
					new StringBuffer().append( this ).append(
						": Failed on sendData" ).append(
						ex.getMessage() ).toString(), ex );
			}

			ex.printStackTrace();

		}
	}

	/**
	 * Checks to see if an <code>Im</code>  is open.
	 * 
	 *@return <code>true</code> if this <code>Im</code> is open, <code>false</code> if not.
	 */
	public boolean isOpen() {
		return m_channel.isOpen();
	}

	/**
	 * Returns an <code>STUserInstance</code> object that contain details associated with the partner on the remote side of this <code>Im</code>.
	 * 
	 *@return <code>STUserInstance</code> object associated with partner on the remote side of the <code>Im</code>.
	 */
	public STUserInstance getPartnerDetails() {
		return m_channel.getRemoteInfo();
	}

	/**
	 * Returns an <code>STUser</code> object that contains details associated with the partner on the remote side of this <code>Im</code>.
	 * 
	 *@return <code>STUser</code> object associated with partner on the remote side of the <code>Im</code>.
	 */
	public STUser getPartner() {
		return m_partner;
	}

	public STUserStatus getAcceptingSideStatus() {
		return m_acceptingSideStatus;
	}

	/**
	 * Returns the type of this IM.
	 * 
	 *@return <code>int</code> <code>Im</code> type.
	 */
	public int getType() {
		return m_imType;
	}

	/**
	 * Returns the encryption level of the channel of this <code>Im</code>.
	 * 
	 *@return <code>EncLevel</code> object associated with this <code>Im</code>.
	 */
	public EncLevel getEncLevel() {
		return m_channel.getEncLevel();
	}

	// SECTION 4 - Form the corresponding events from the channel events

	private void channelOpened( ChannelEvent ev ) {
		Channel ch = ev.getChannel();

		if ( m_logger.isLoggable( Level.FINEST ) ) {
			String creator = ( ch.getCreator() == null ) ? "" : ch.getCreator().toString(); //$NON-NLS-1$
			String remoteInfo = ( ch.getRemoteInfo() == null ) ? "" : ch.getRemoteInfo().toString(); //$NON-NLS-1$
			String toUser = ( ch.getToUser() == null ) ? "" : ch.getToUser().toString(); //$NON-NLS-1$
			m_logger.finest( new StringBuffer().append( "Channel opened, creator = " ).append( creator ).append( //$NON-NLS-1$
				" :: remoteInfo = " ).append( remoteInfo ).append( //$NON-NLS-1$
				" :: intended user = " ).append( toUser ).toString() ); //$NON-NLS-1$
		}

		try {
			NdrInputStream ndrStream = new NdrInputStream(
				ch.getCreateData() );
			// skip the three leading header ints
			ndrStream.readInt();
			ndrStream.readInt();
			ndrStream.readInt();
			short status = ndrStream.readShort();
			int capacity = ndrStream.readInt();
			String statusString = ndrStream.readUTF();
			m_acceptingSideStatus = new STUserStatus( status, capacity,
				statusString );

		} catch ( IOException ioe ) {

			if ( m_logger.isLoggable( Level.FINER ) ) {
				m_logger.logp( Level.FINER, getClass().getName(),
					"channelOpened", //$NON-NLS-1$
					new StringBuffer().append( this ).append(
						" Failed on channelCreated" ).append( //$NON-NLS-1$
						ioe.getMessage() ).toString(), ioe );
			}

			ioe.printStackTrace();
		}

		// The first open, read or not, is reported to the ImComp as an incoming IM, not to this
		// Im's listeners.
		if ( m_sendImReceived ) {
			m_imComp.notifyImReceived( this );
			m_sendImReceived = false;
		} else {
			dispatchEvent( new ImEvent( this, ImEvent.IM_OPENED ) );
		}
	}

	private void channelOpenFailed( ChannelEvent ev ) {
		// The listener is dropped on failure and close; open() reattaches it if the Im is reused.
		cleanupChannelListener();
		dispatchEvent( new ImEvent( this, ImEvent.IM_OPEN_FAILED, ev.getReason(),
			ev.getData() ) );
	}

	private void channelClosed( ChannelEvent ev ) {
		cleanupChannelListener();
		dispatchEvent( new ImEvent( this, ImEvent.IM_CLOSED, ev.getReason(),
			ev.getData() ) );
	}

	private void onMsgReceived( ChannelEvent ev ) {

		// Messages of other types on the same channel are ignored.
		if ( ev.getMessageType() != 100 )
			return;

		try {
			NdrInputStream ndrStream = new NdrInputStream( ev.getData() );

			int msgType = ndrStream.readInt();
			switch ( msgType ) {
				case OM_VPO_TEXT:

					if ( m_logger.isLoggable( Level.FINEST ) ) {
						m_logger.finest( new StringBuffer().append( "Text received from partner: " ) //$NON-NLS-1$
							.append( m_partner.toString() ).toString() );
					}
					String msg = ndrStream.readUTF();
					if ( ChatLogUtils.logChatMessagesIn() ) {
						ChatLogUtils.LOGGER_CHAT_MSG_IN.finest( new StringBuffer().append( "ST JAVA TK::" ) //$NON-NLS-1$
							.append( "Text received from partner: " ) //$NON-NLS-1$
							.append( m_partner.toString() ).append(
								" :: " ).append( "Message [" ).append( msg ) //$NON-NLS-1$ //$NON-NLS-2$
							.append( "]" ).toString() ); //$NON-NLS-1$

					}

					ImEvent imev = new ImEvent( this, ImEvent.IM_TEXT_RECEIVED,
						ev.isEncrypted(), msg );
					dispatchEvent( imev );

					break;
				case OM_VPO_DATA: {
					if ( m_logger.isLoggable( Level.FINEST ) ) {
						m_logger.finest( new StringBuffer().append( "Data received from partner: " ) //$NON-NLS-1$
							.append( m_partner.toString() ).toString() );
					}
					int dataType = ndrStream.readInt();
					int dataObjectType = ndrStream.readInt();
					int dataLen = ndrStream.readInt();
					// The declared length is bounded by the whole message size, so a negative or
					// oversized value cannot drive the allocation.
					if ( dataLen < 0 || dataLen > ev.getData().length ) {
						throw new IOException( "Invalid data length: " + dataLen ); //$NON-NLS-1$
					}
					byte[] data = new byte[dataLen];
					// read returns -1 only at end of stream; a short read leaves trailing zero
					// bytes in the array rather than failing.
					if ( ndrStream.read( data ) == -1 )
						data = null;
					if ( ChatLogUtils.logChatMessagesIn() ) {
						ChatLogUtils.LOGGER_CHAT_MSG_IN.finest( new StringBuffer().append( "ST JAVA TK::" ) //$NON-NLS-1$
							.append( "Data received from partner: " ) //$NON-NLS-1$
							.append( m_partner.toString() ).append(
								" :: " ).append( "MsgType [" ).append( //$NON-NLS-1$ //$NON-NLS-2$
								dataType ).append( "] MsgSubType [" ) //$NON-NLS-1$
							.append( dataObjectType ).append( "] " ) //$NON-NLS-1$
							.append( "Bytes [" ) //$NON-NLS-1$
							.append( ChatLogUtils.formatBytes( data ) ).append(
								"]" ).toString() ); //$NON-NLS-1$

					}

					ImEvent imdata = new ImEvent( this, ImEvent.IM_DATA_RECEIVED,
						ev.isEncrypted(), dataType, dataObjectType, data );
					dispatchEvent( imdata );
					break;
				}
				// Unknown payload kinds are ignored so new kinds do not break this side.
				default:
					break;
			}

		} catch ( IOException ioe ) {

			if ( m_logger.isLoggable( Level.FINER ) ) {
				m_logger.logp( Level.FINER, getClass().getName(),
					"onMsgReceived", //$NON-NLS-1$
					new StringBuffer().append( this ).append(
						": Failed on channelSent" ).append( //$NON-NLS-1$
						ioe.getMessage() ).toString(), ioe );
			}

			ioe.printStackTrace();
		}

	}

	/**
	 * Private method to dispatch <code>ImEvent</code> events.
	 * 
	 *@param ime <code>ImEvent</code> object being dispatched to an <code>ImListener</code>.
	 */
	private void dispatchEvent( ImEvent ime ) {
		// Enumerates the Vector current at entry; listeners added during dispatch get only later
		// events.
		Enumeration eList = m_listeners.elements();

		if ( m_logger.isLoggable( Level.FINEST ) ) {
			String evStr = ""; //$NON-NLS-1$
			switch ( ime.getId() ) {
				case ImEvent.IM_OPENED:
					evStr = "ImEvent.IM_OPENED"; //$NON-NLS-1$
					break;
				case ImEvent.IM_OPEN_FAILED:
					evStr = "ImEvent.IM_OPEN_FAILED"; //$NON-NLS-1$
					break;
				case ImEvent.IM_CLOSED:
					evStr = "ImEvent.IM_CLOSED"; //$NON-NLS-1$
					break;
				case ImEvent.IM_TEXT_RECEIVED:
					evStr = "ImEvent.IM_TEXT_RECEIVED"; //$NON-NLS-1$
					break;
				case ImEvent.IM_DATA_RECEIVED:
					evStr = "ImEvent.IM_DATA_RECEIVED"; //$NON-NLS-1$
					break;
			}
			m_logger.finest( new StringBuffer().append( "Dispatching event: " ).append( evStr ).append( //$NON-NLS-1$
				" IM partner = " ).append( m_partner.toString() ).toString() ); //$NON-NLS-1$
		}

		while ( eList.hasMoreElements() ) {
			ImListener listener = (ImListener)eList.nextElement();
			switch ( ime.getId() ) {
				case ImEvent.IM_OPENED:
					listener.imOpened( ime );
					break;
				case ImEvent.IM_OPEN_FAILED:
					listener.openImFailed( ime );
					break;
				case ImEvent.IM_CLOSED:
					listener.imClosed( ime );
					break;
				case ImEvent.IM_TEXT_RECEIVED:
					listener.textReceived( ime );
					break;
				case ImEvent.IM_DATA_RECEIVED:
					listener.dataReceived( ime );
					break;
			}
		}
	}
}
