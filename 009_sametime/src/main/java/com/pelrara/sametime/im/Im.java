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
 * An Im instance represents a conduit
 * through which two members of the community may exchange messages. The term Im refers
 * to "instant message", though generally these messages are exchanged as a
 * conversation.
 * <p>
 * The main Im responsibilities:
 * <ul>
 * <li>open and close the Channel with partner
 * <li>send and receive texts
 * <li>send and receive binary data as byte array
 * <li>provide information about partner and already established channel
 * </ul>
 * </p>
 */
public class Im {
    
    private final Channel m_channel;
    private int m_imType ;
    private Vector m_listeners = new Vector();
    private ChannelListener m_channelListener;
    private boolean m_sendImReceived;
    private final ImComp m_imComp;
    private STUserStatus m_acceptingSideStatus;
    private STUser m_partner;
    
    private static final int OM_VPO_TEXT = 0x00000001;
    private static final int OM_VPO_DATA = 0x00000002;

    private Logger m_logger = Logger.getLogger("com.pelrara.sametime.im");
            
    /**
     * package Constructor
     * @param channel the Channel 
     * @param imType the Type of the Im
     * @param sendImReceived flag used to decide which ImEvent would be dispatched
     * @param imComp the reference to the ImComp
     * @param partner instance of an STUser representing the communication partner
     */
    Im(Channel channel, int imType, boolean sendImReceived
			, ImComp imComp, STUser partner) {
        m_channel = channel;
        m_imType = imType;
        m_sendImReceived = sendImReceived;
        m_imComp = imComp;
        m_partner = partner;
        initChannelListener();
    }
    
    /**
	 * Returns the intended receiver of the channel.
	 *  
	 * @return the intended receiver of the channel
	 */
    public STUser getToUser() {
        return m_channel.getToUser();
    }

    /**
     * @return the underlying channel
     * This method gives access to the underlying
     * {@link com.pelrara.sametime.community.Channel}. Applications <b>must</b>
     * be aware they are responsible for the handling of the Channel. This
     * includes executing {@link com.pelrara.sametime.community.Channel#open()} or
     * {@link com.pelrara.sametime.community.Channel#close(int, byte[])} and
     * ensuring that {@link com.pelrara.sametime.community.Channel#isOpen()} return sensible values.
     **/
    public Channel getChannel() {
      return m_channel;
    }
    
	private void initChannelListener() {
		m_channelListener = new ChannelListener() {
            public void channelOpened(ChannelEvent e) {Im.this.channelOpened(e);}
            public void channelOpenFailed(ChannelEvent e) {Im.this.channelOpenFailed(e);}
            public void channelClosed(ChannelEvent e) {Im.this.channelClosed(e);}
            public void channelMsgReceived(ChannelEvent e) {onMsgReceived(e);}
		};
		m_channel.addChannelListener(m_channelListener);
	}

    private void cleanupChannelListener() {
        m_channel.removeChannelListener(m_channelListener);
        m_channelListener = null;
    }
    
    /**
    * Registers to a collection of {@link com.pelrara.sametime.im.ImListener ImListener} 
	  * for notify if this Im status changes.
    */   
    public synchronized void addImListener(ImListener listener) {
        Vector tmp = (Vector) m_listeners.clone();
        tmp.addElement(listener);
        m_listeners = tmp;
    }    
    
    /**
    * Unregisters from a collection of {@link com.pelrara.sametime.im.ImListener ImListener} 
    */
    public synchronized void removeImListener(ImListener listener) {
        Vector tmp = (Vector) m_listeners.clone();
        tmp.removeElement(listener);
        m_listeners = tmp;
    }    
    
    /**
     * 
     * Opens the channel of this Im
     */
    public void open() {
    	if ( !m_channel.isOpen()) {
        	if ( m_logger.isLoggable(Level.FINEST) ) {
	    		m_logger.finest("Opening IM with partner: " + m_partner.toString());
		    }

	        // check if listener is still valid
	        if ( m_channelListener == null )
	        	initChannelListener();

	        m_channel.open();
        }
    }
    
    /**
     * 	
     * Closes the channel of this Im
     */
    public void close(int channelReason) {
    	if ( m_channel.isOpen() ) {     		
        	if ( m_logger.isLoggable(Level.FINEST) ) {
		    	m_logger.finest("Closing IM with partner: " + m_partner.toString());
		    }
        	m_channel.close(channelReason, null);
        }
    }
    
	/**
	 * Sends text along the channel
	 * 
	 * @param encrypt
	 *            set to <code>true</code> to encrypt this message. That
	 *            depends on what kind of encryption the community on this
	 *            connection supports!
	 * @param text
	 *            the free text to send to the partner
	 */
    public void sendText(boolean encrypt, String text) {
        
        if ( m_logger.isLoggable(Level.FINEST) ) 
            m_logger.finest("Sending text to partner: " + m_partner.toString());
        if (ChatLogUtils.logChatMessagesOut()) {
        			ChatLogUtils.LOGGER_CHAT_MSG_OUT.finest("ST JAVA TK::Sending text to partner: " +
        					m_partner.toString() + " :: Message [" + text + "]");        	
        }

        if ( !m_channel.isOpen() ) {
             if ( m_logger.isLoggable(Level.WARNING) ) 
                 m_logger.warning("Message for partner: " + m_partner.toString() +
                         "was dropped because the channel is not open.  Dispatching IM_SEND_TEXT_FAILED to any ImListener2 listeners.");
             
            dispatchEvent(new ImEvent(this, ImEvent.IM_SEND_TEXT_FAILED, -2147475450, encrypt, text));
            return;
        }
        
        NdrOutputStream out = new NdrOutputStream();
        try {
            out.writeInt(OM_VPO_TEXT);
            out.writeUTF(text);
            m_channel.sendMsg((short) 100, out.toByteArray(), encrypt);
        } catch (IOException ie) {
        	if ( m_logger.isLoggable(Level.FINER) )
        		m_logger.logp(Level.FINER, getClass().getName(), "sendText", this + ": Failed on sendText" + ie.getMessage(), ie);

        	if(ChatLogUtils.logChatMessagesOut()) {
        		ChatLogUtils.LOGGER_CHAT_MSG_OUT.logp(Level.FINER, getClass().getName(), "sendText", this + ": Failed on sendText" + ie.getMessage(), ie);
        	}
            ie.printStackTrace();
        }
    }

	/**
	 * Sends data byte array along the channel
	 * 
	 * @param encrypt
	 *            set to <code>true</code> to encrypt this message. That
	 *            depends on what kind of encryption the community on this
	 *            connection supports!
	 * @param msgType
	 *            community specific message type of the following user data
	 * @param msgSubType
	 *            community specific message subtype of the following user data
	 * @param userData
	 *            the data to send encoded as byte array to the partner
	 */
    public void sendData(boolean encrypt, int msgType, int msgSubType, byte[] userData) {
        
        if ( m_logger.isLoggable(Level.FINEST) ) 
            m_logger.finest("Sending data to partner: " + m_partner.toString());
        if (ChatLogUtils.logChatMessagesOut()) {
        			ChatLogUtils.LOGGER_CHAT_MSG_OUT.finest("ST JAVA TK::Sending data to partner: " +
        					m_partner.toString() + " :: MsgType [" + msgType + "] MsgSubType [" + msgSubType + "] Bytes [" + 
        					ChatLogUtils.formatBytes(userData) + "]");        	
        }

        if ( !m_channel.isOpen() ) {
            if ( m_logger.isLoggable(Level.WARNING) ) 
                m_logger.warning("Message for partner: " + m_partner.toString() +
                        "was dropped because the channel is not open.  Dispatching IM_SEND_DATA_FAILED to any ImListener2 listeners.");

            dispatchEvent(new ImEvent(this, ImEvent.IM_SEND_DATA_FAILED, encrypt, msgType, msgSubType, userData, -2147475450));
            return;
        }
        
		NdrOutputStream out = new NdrOutputStream();
        try {
            out.writeInt(OM_VPO_DATA);
            out.writeInt(msgType);
            out.writeInt(msgSubType);
            if (userData != null) {
                out.writeInt(userData.length);
                out.write(userData);
            } else {
                out.writeInt(0);
            }
            m_channel.sendMsg((short) 100, out.toByteArray(), encrypt);
        } catch (IOException ie) {
        	if ( m_logger.isLoggable(Level.FINER) )
        		m_logger.logp(Level.FINER, getClass().getName(), "sendData", this + ": Failed on sendData" + ie.getMessage(), ie);
        	if(ChatLogUtils.logChatMessagesOut()) {
        		ChatLogUtils.LOGGER_CHAT_MSG_OUT.logp(Level.FINER, getClass().getName(), "sendData", this + ": Failed on sendData" + ie.getMessage(), ie);
        	}            
        	ie.printStackTrace();
        }
    }
    
    /**
     * 
     * @return true if the channel is open;
     * 			false otherwise.
     */
    public boolean isOpen() {
        return m_channel.isOpen();
    }
    
    /**
     * 
     * @return the partner details taken from the channel's remote info
     */
    public STUserInstance getPartnerDetails() {
        return m_channel.getRemoteInfo();
    }
    
	/**
	 * Returns the partner associated with this Im
	 * 
	 * @return the Im partner
	 */
    public STUser getPartner() {
    	return m_partner;
    }

    /**
     * 
     * @return accepting side's status information
     */
    public STUserStatus getAcceptingSideStatus() {
    	return m_acceptingSideStatus;
    }

	/**
	 * Method to retrieve the Im type.
	 * 
	 * @return the Im type
	 */
    public int getType() {
    	return m_imType;
    }

    /**
     * 
     * @return the encryption level set for the channel
     */
    public EncLevel getEncLevel() {
    	return m_channel.getEncLevel();
    }
    
    // Notification from the channel listener
    private void channelOpened(ChannelEvent e) {
    	Channel channel = e.getChannel();
        NdrInputStream data = null;

        if ( m_logger.isLoggable(Level.FINEST) ) {
        	String creator = "";
        	if ( channel.getCreator() == null )
        		creator = "";
        	else 
        		creator = channel.getCreator().toString();

        	String remoteInfo = "";
        	if ( channel.getRemoteInfo() == null )
        		remoteInfo = "";
        	else 
        		remoteInfo = channel.getRemoteInfo().toString();

        	String toUser = "";
        	if ( channel.getToUser() == null )
        		toUser = ""; 
        	else
        		toUser = channel.getToUser().toString();

        	m_logger.finest("Channel opened, creator = " + creator 
                    + " :: remoteInfo = " + remoteInfo
                    + " :: intended user = " + toUser);        	
        }

    	try {
    		data = new NdrInputStream(channel.getCreateData());
    		// skip the three leading header ints
    		data.readInt();
    		data.readInt();
    		data.readInt();
    		short statusCode = data.readShort();
    		int flags = data.readInt();
    		String descriptionString = data.readUTF();

    		// Build the accepting side's status from the create data
    		m_acceptingSideStatus = new STUserStatus(statusCode,flags,descriptionString);
    		
    	} catch (IOException e1) {
    		if ( m_logger.isLoggable(Level.FINER) )
    			m_logger.logp(Level.FINER, getClass().getName(), "channelOpened", this + " Failed on channelCreated" + e1.getMessage(), e1);
    		e1.printStackTrace();
    	}

    	// The open is reported even when the create data cannot be read.
        if (m_sendImReceived) {
        	m_imComp.notifyImReceived(this);
        	m_sendImReceived = false;
        }
        else
            dispatchEvent(new ImEvent(this, ImEvent.IM_OPENED));
    }

    private void channelOpenFailed(ChannelEvent e) {
    	cleanupChannelListener();
        ImEvent event = new ImEvent(this, ImEvent.IM_OPEN_FAILED,e.getReason(), e.getData());
        dispatchEvent(event);
    }

    private void channelClosed(ChannelEvent e) {
    	cleanupChannelListener();
        dispatchEvent(new ImEvent(this, ImEvent.IM_CLOSED,e.getReason(),e.getData()));
    }   	
    	
    private void onMsgReceived(ChannelEvent evt) {
    	
    	if ( evt.getMessageType() != 100 )
    		return;
    		ImEvent event = null;
        NdrInputStream msg = null;
        try { 
            msg = new NdrInputStream(evt.getData());
            switch (msg.readInt()) {
            case OM_VPO_TEXT:
                if ( m_logger.isLoggable(Level.FINEST) ) 
                    m_logger.finest("Text received from partner: " + m_partner.toString());
                String text = msg.readUTF();
                if (ChatLogUtils.logChatMessagesIn()) {
                	ChatLogUtils.LOGGER_CHAT_MSG_IN.finest("ST JAVA TK::Text received from partner: " +
                			m_partner.toString() + " :: Message [" + text + "]");
                }

                event = new ImEvent(this, ImEvent.IM_TEXT_RECEIVED, evt.isEncrypted(), text);
                dispatchEvent(event);
                break;
            case OM_VPO_DATA:
                if ( m_logger.isLoggable(Level.FINEST) ) 
                    m_logger.finest("Data received from partner: " + m_partner.toString());
                int msgType = msg.readInt();
                int msgSubType = msg.readInt();
                int dataLength = msg.readInt();
                if (dataLength < 0 || dataLength > evt.getData().length)
                    throw new IOException("Invalid data length: " + dataLength);
                byte[] userData = new byte[dataLength];
                if (ChatLogUtils.logChatMessagesIn()) {
	            	ChatLogUtils.LOGGER_CHAT_MSG_IN.finest("ST JAVA TK::Data received from partner: " +
	            			m_partner.toString() + " :: MsgType [" + msgType + "] MsgSubType [" + msgSubType + "] Bytes [" + 
                			ChatLogUtils.formatBytes(userData) + "]");
        		}

                if (msg.read(userData) == -1)
                    userData = null;
                event = new ImEvent(this, ImEvent.IM_DATA_RECEIVED, evt.isEncrypted(), msgType, msgSubType, userData);
                dispatchEvent(event);
            }
        } catch (IOException ie) {
        	if ( m_logger.isLoggable(Level.FINER) )
        		m_logger.logp(Level.FINER, getClass().getName(), "onMsgReceived", this + ": Failed on channelSent" + ie.getMessage(), ie);
            ie.printStackTrace();
        }
    }
    
    private void dispatchEvent(ImEvent e) {
    	Vector list = m_listeners;
        Enumeration listeners = list.elements();
        
        if ( m_logger.isLoggable(Level.FINEST) )
        	m_logger.finest("Dispatching event: " + getEventIdString(e) 
					+ " IM partner = " + m_partner.toString());

        if ( ((ImEvent.IM_CLOSED!= e.getId()) && (list.size()==0)))
        			m_logger.warning("IM contains no listeners. IM event ["+getEventIdString (e)+"] dropped!");         	        
        while (listeners.hasMoreElements()) {
            ImListener listener = (ImListener) listeners.nextElement();
            switch (e.getId()) {
			  case ImEvent.IM_OPENED:
				// Now the user is able to send data on the Im
				listener.imOpened(e);
				break;
			  case ImEvent.IM_OPEN_FAILED:
				listener.openImFailed(e);
				break;
			  case ImEvent.IM_CLOSED:
				listener.imClosed(e);
				break;
			  case ImEvent.IM_TEXT_RECEIVED:
				listener.textReceived(e);
				break;
			  case ImEvent.IM_DATA_RECEIVED:
				listener.dataReceived(e);
				break;
			  case ImEvent.IM_SEND_TEXT_FAILED:
				  if (listener instanceof ImListener2){
					((ImListener2)listener).sendTextFailed(e);
				}
				break;
			  case ImEvent.IM_SEND_DATA_FAILED:
				  if (listener instanceof ImListener2){
					((ImListener2)listener).sendDataFailed(e);
				}
				break;
			}
        }
    }
    
    private String getEventIdString(ImEvent e) {
    	String eventId = "";
        switch (e.getId()) {
	      case ImEvent.IM_OPENED:
	      	eventId = "ImEvent.IM_OPENED";
	        break;
	      case ImEvent.IM_OPEN_FAILED:
		    eventId = "ImEvent.IM_OPEN_FAILED";
		    break;
		  case ImEvent.IM_CLOSED:
		    eventId = "ImEvent.IM_CLOSED";
		    break;
		  case ImEvent.IM_TEXT_RECEIVED:
		    eventId = "ImEvent.IM_TEXT_RECEIVED";
		    break;
		  case ImEvent.IM_DATA_RECEIVED:
		    eventId = "ImEvent.IM_DATA_RECEIVED";
		    break;
		  case ImEvent.IM_SEND_TEXT_FAILED:
		    eventId = "ImEvent.IM_SEND_TEXT_FAILED";
		    break;
		  case ImEvent.IM_SEND_DATA_FAILED:
		    eventId = "ImEvent.IM_SEND_DATA_FAILED";
		    break;
        }
        return eventId;
    }
    
}
