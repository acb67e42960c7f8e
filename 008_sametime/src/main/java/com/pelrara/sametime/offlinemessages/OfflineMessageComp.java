/*
 * Connects the client session to the server's offline message service over channels of service
 * type 124. After each login it asks the community service to sense that type and records the
 * reply in m_serviceUp. Retrieval is asynchronous: getOfflineMessages opens a new channel through
 * a ChannelHelper, sends request type 1 once it opens, and parses the type 2 reply into
 * OfflineMessage objects. Those objects reach registered listeners as an OfflineMessageEvent,
 * after which the channel is closed. The server can also open a type 124 channel itself; it is
 * accepted and its reply is handled the same way but flagged as pushed. Offline IMs are normal IMs
 * addressed to the recipient's ID with an "@O " prefix, or, when a session property is set, a mock
 * service.
 */
package com.pelrara.sametime.offlinemessages;

import com.pelrara.sametime.community.Channel;
import com.pelrara.sametime.community.ChannelEvent;
import com.pelrara.sametime.community.ChannelListener;
import com.pelrara.sametime.community.ChannelService;
import com.pelrara.sametime.community.ChannelServiceListener;
import com.pelrara.sametime.community.CommunityService;
import com.pelrara.sametime.community.LoginEvent;
import com.pelrara.sametime.community.LoginListener;
import com.pelrara.sametime.community.ServiceEvent;
import com.pelrara.sametime.community.ServiceListener;
import com.pelrara.sametime.core.comparch.DuplicateObjectException;
import com.pelrara.sametime.core.comparch.STComp;
import com.pelrara.sametime.core.comparch.STCompApi;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.constants.EncLevel;
import com.pelrara.sametime.core.logging.ChatLogUtils;
import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.core.types.STUser;
import com.pelrara.sametime.core.util.NdrInputStream;
import com.pelrara.sametime.core.util.NdrOutputStream;
import com.pelrara.sametime.im.Im;
import com.pelrara.sametime.im.ImComp;
import com.pelrara.sametime.im.InstantMessagingService;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OfflineMessageComp 
extends STComp
implements OfflineMessageService,ServiceListener,LoginListener
{
	private ChannelServiceListener channelServiceListener;
	private ChannelService channelService;
	private InstantMessagingService imService;
	/**
	 * This is a copy-on-write listener list: add and remove replace the whole Vector with a
	 * modified clone. notifyListeners therefore iterates a snapshot, and listener changes made
	 * during a notification do not affect the current pass.
	 */
	private Vector listeners = new Vector(1);
	private CommunityService m_comm;
	/**
	 * This flag is set true when the server answers a sense request for type 124 and false on
	 * logout, so it starts false for each login.
	 */
	private boolean m_serviceUp = false;
	
	private static final Logger logger = Logger.getLogger("com.pelrara.sametime.offlinemessages");
	
	/**
	 * Used only for channels this component opens to fetch messages. createOfflineIm uses its own
	 * encLevel argument instead.
	 */
	private EncLevel encLevel = EncLevel.ENC_LEVEL_RC2_40;

	/** Session property that routes offline IMs to the mock offline message service. */
	public static final String USE_MOCK_SA_FLAG = "useOfflineMessagesMockSA";
	
	public OfflineMessageComp(STSession session)
	throws DuplicateObjectException
	{
		super("com.pelrara.sametime.offlinemessages.OfflineMessageComp", session);
		session.registerComponent(getName(), this);
		
		// The community and channel services are looked up under the same API name. If it is not
		// loaded yet, both stay null and componentLoaded attaches them later.
		m_comm = (CommunityService)session.getCompApi("com.pelrara.sametime.community.STBase");
		if( null != m_comm )
		{
			m_comm.addLoginListener(this);
			m_comm.addServiceListener(this);
		}
		
		channelServiceListener = new ChannelServiceListener()
		{  
			public void channelReceived(ChannelEvent e) { OfflineMessageComp.this.channelReceived(e); }
		};
		channelService = (ChannelService)session.getCompApi("com.pelrara.sametime.community.STBase");
		if(channelService != null)
		{
			channelService.addChannelServiceListener(channelServiceListener);
		}

		imService = (InstantMessagingService)session.getCompApi("com.pelrara.sametime.im.ImComp");
	}
	
	protected void start()
	{
		if (logger.isLoggable(Level.FINER)) 
		{			
			logger.logp(Level.FINER, this.getClass().getName(), "start", this + " Started");
	    }
	}
	
	protected void stop()
	{
		super.stop();
		if(channelService != null)
		{
			channelService.removeChannelServiceListener(channelServiceListener);
		}

		if (logger.isLoggable(Level.FINER)) 
		{			
			logger.logp(Level.FINER, this.getClass().getName(), "stop", this + " Stopped");
	    }
	}
	
	/**
	 * Invoked after an STComp's API is loaded.
	 */
	protected void componentLoaded(STCompApi api) {
	    // The null checks ensure the listeners are registered only once, whether the service was
	    // found in the constructor or arrives here.
	    if ((channelService == null) && (api instanceof ChannelService)) 
	    {
	      channelService = (ChannelService)api;
	      channelService.addChannelServiceListener(channelServiceListener);
	    }
	    
		if( null == m_comm && api instanceof CommunityService )
		{
			m_comm = (CommunityService)api;

			m_comm.addLoginListener(this);
			m_comm.addServiceListener(this);

			// If the session was already logged in before this API appeared, no loggedIn event
			// will follow, so the service is sensed immediately.
			if(m_comm.isLoggedIn())
			{
				m_comm.senseService(124);
				if (logger.isLoggable(Level.FINER))
				{
					logger.finer("send a request to server to check if Offline Message SA is available.");
				}
			}
		}
	}
	 
	public void serviceAvailable(ServiceEvent event)
	{
		if (event.getServiceType() == 124) 
		{
			m_serviceUp = true;
			if (logger.isLoggable(Level.FINER))
			{
				logger.finer("Get response from server, Offline Message Service is available.");
			}
		}
	}
	
	public void loggedIn(LoginEvent evt)
	{
		// m_comm is non-null here, because this listener is only ever registered on m_comm.
		m_comm.senseService(124);
		if (logger.isLoggable(Level.FINER))
		{
			logger.finer("send a request to server to check if Offline Message SA is available.");
		}
			
	}
  
 	public void loggedOut(LoginEvent arg0)
	{
 		m_serviceUp = false;
	}
 	
 	public boolean isServiceUp()
 	{
 		return m_serviceUp;
 	}
	public void addOfflineMessageListener(OfflineMessageListener listener)
	{
		Vector list = (Vector) listeners.clone(); 
		list.addElement(listener);
		listeners = list;
	}

	public void removeOfflineMessageListener(OfflineMessageListener listener)
	{
		Vector list = (Vector) listeners.clone();
		list.removeElement(listener);
		listeners = list;
	}
	
	public Im createOfflineIm(STUser user, EncLevel encLevel, int maxRecipients)
	{	
		if (logger.isLoggable(Level.FINEST)) {
			logger.finest("Creating new offline IM with user: " + user.toString());
		}

		Im offlineIm = null;
		/*
		 The channel is addressed to a prefixed user ID so that it goes to the offline message service
		 instead of being resolved as the intended user.
		 */
		STId newId = user.getId();
		// The prefix makes the channel go to the offline message service instead of being resolved
		// as the intended user. For example, ID "alice" becomes "@O alice" in the same community,
		// and the name and description are kept.
		STId offlineMsgId = new STId("@O " + newId.getId(), newId.getCommunityName());
		STUser offlineMsgUser = new STUser(offlineMsgId, user.getName(), user.getDesc());
		if( !useOfflineMessagesMockSA() )
		{
			//	 create channel
			offlineIm = imService.createIm(offlineMsgUser, encLevel, maxRecipients);
		}
		else
		{
			offlineIm = createMockOfflineSaIm(offlineMsgUser, encLevel, maxRecipients);
		}
		return offlineIm;
	}

	private boolean useOfflineMessagesMockSA() 
	{
		boolean useOfflineMessagesMockSA= false;
		// The property must be a String when present. Only "true", in any letter case, selects the
		// mock; an absent property or any other text gives false.
		if( getSession().getSessionProperty(USE_MOCK_SA_FLAG) != null)
		{
			useOfflineMessagesMockSA= Boolean.parseBoolean( (String) getSession().getSessionProperty(USE_MOCK_SA_FLAG));
		}
		return useOfflineMessagesMockSA;
	}

	private void notifyListeners(OfflineMessageEvent e)
	{
		Vector list = (Vector) listeners.clone();
		for (Enumeration en = list.elements(); en.hasMoreElements();)
		{
			((OfflineMessageListener) en.nextElement())
				.handleOfflineMessageEvent(e);
		}
	}
	
	private void channelReceived(ChannelEvent e)
	{
		Channel channel = e.getChannel();
		// Channels of other service types are left untouched here. A type 124 channel is accepted
		// with the encryption level it arrived with.
		if(channel.getServiceType() == 124)
		{
			channel.accept(channel.getEncLevel(), null);
			new ChannelHelper(channel);
		}	
	}
	
	public void getOfflineMessages()
	{
		// Each call uses a new helper and a new channel, so overlapping requests do not share
		// state. Results arrive later through the listeners, not as a return value.
		new ChannelHelper().getOfflineMessages();
	}
	
	/**
	 * Drives one channel's exchange with the offline message service, either an outgoing request
	 * or a channel the server pushed. Its callbacks log using the channel, so they expect the
	 * channel to still be set when they fire.
	 */
	class ChannelHelper implements ChannelListener
	{
		private Channel channel;
		/**
		 * This is the request to send once the channel opens. It stays -1 for pushed channels, so
		 * channelOpened sends nothing and the helper just waits for the type 2 message.
		 */
		private int msgType = -1;
		private boolean pushedByServer = false;
		private Logger logger = Logger.getLogger("com.pelrara.sametime.offlinemessages");
		
		public ChannelHelper()
		{
			// Outgoing
		}
		
		public ChannelHelper(Channel incomingChannel)
		{
			channel = incomingChannel;
			channel.addChannelListener(this);
			pushedByServer = true;
			if (logger.isLoggable(Level.FINEST)) 
			{
				logger.finest("Accepted incoming channel from OfflineMessageService [" + channel.toString() + "]");
			}
		}
		
		public void getOfflineMessages()
		{
			this.msgType = 1;
			openChannel();
		}
		
		private void openChannel()
		{
			// The channel is created with no payload. The listener is added before open() so that
			// the open outcome is delivered to this helper.
			channel = channelService.createChannel(
					124,
					69,
					0,
					OfflineMessageComp.this.encLevel,
					null,
					null);
			channel.addChannelListener(this);
			if (logger.isLoggable(Level.FINEST)) 
			{
				logger.finest("Opening channel to OfflineMessageService [" + 
						channel.toString() + "] type [" + debugMsgType(msgType) + "]");
			}
			channel.open();
		}

		public void channelClosed(ChannelEvent e)
		{
			if (logger.isLoggable(Level.FINEST)) 
			{
				logger.finest("Channel to OfflineMessageService closed [" + 
						channel.toString() + "] reason [" + e.getReason() + "]");
			}
			// The helper detaches and drops its channel, so a later message for it is no longer
			// routed here.
			channel.removeChannelListener(this);
			channel = null;
		}

		public void channelMsgReceived(ChannelEvent e)
		{
			if (logger.isLoggable(Level.FINEST)) 
			{
				logger.finest("Message received on OfflineMessageService channel [" + 
						channel.toString() + "] type [" + debugMsgType(e.getMessageType()) + "]");
			}
			
			switch(e.getMessageType())
			{
				// Only type 2, the message list reply, is handled. Any other type is logged and
				// ignored.
				case 2:
					handleGetOfflineMessagesResponse(e.getData());
					break;

				default:
					if (logger.isLoggable(Level.WARNING)) 
					{
						logger.warning("Received a message from the OfflineMessageService with a type that we don't understand [" + 
								e.getMessageType() + "]");
					}
					break;
			}
		}

		public void channelOpenFailed(ChannelEvent e)
		{
			if (logger.isLoggable(Level.WARNING)) 
			{
				logger.warning("Channel to OfflineMessageService failed to open [" + 
						channel.toString() + "] type [" + debugMsgType(msgType) + "] reason [" + 
						e.getReason() + "]");
			}
			// Listeners get a MESSAGES_REQUEST_FAILED event carrying the channel's failure reason,
			// and no message list.
			notifyListeners(new OfflineMessageEvent(OfflineMessageEvent.MESSAGES_REQUEST_FAILED, e.getReason()));
			channel.removeChannelListener(this);
			channel = null;
		}

		public void channelOpened(ChannelEvent e)
		{
			if (logger.isLoggable(Level.FINEST)) 
			{
				logger.finest("Channel to OfflineMessageService opened [" + 
						channel.toString() + "] type [" + debugMsgType(msgType) + "]");
			}
			switch(msgType)
			{
				case 1:
					sendGetOfflineMessages();
					break;
			}
		}
		
		private String debugMsgType(int msgType)
		{
			String debugString = "<unknown>";
			switch(msgType)
			{
				case 1:
					debugString = "MSG_GET_OFFLINE_MSGS";
					break;
					
				case 2:
					debugString = "MSG_OFFLINE_MSGS";
					break;
				
				case -1:
					debugString = "<Incoming MSG_OFFLINE_MSGS>";
					break;
			}
			return debugString;
		}

		private void sendGetOfflineMessages()
		{
			NdrOutputStream os = new NdrOutputStream();
			try
			{
				// The request body is a single UTF string left empty.
				os.writeUTF("");	// Empty sender ID
				channel.sendMsg((short) 1, os.toByteArray(), true);
			}
			catch(IOException e)
			{
				if (logger.isLoggable(Level.WARNING)) 
				{
					logger.logp(Level.WARNING, getClass().getName(), 
							"sendGetOfflineMessages", this + ": Failure constructing message: "+e.getMessage(), e);
				}
			}
		}
		
		/**
		 * Parses a MSG_OFFLINE_MSGS reply: a message count followed by that many
		 * serialized offline messages.
		 */
		private void handleGetOfflineMessagesResponse(byte[] data)
		{
			NdrInputStream is = new NdrInputStream(data);
			try
			{
				if( !useOfflineMessagesMockSA() )
				{
					// Replies from the mock service have no mark header, so loadMark and skipMarks
					// are only used for the real service.
					is.loadMark();
				}
				// Read incoming messages into an ArrayList
				int count = is.readInt();
				if (logger.isLoggable(Level.FINEST)) 
				{
					logger.finest("Received offline messages, count [" + count + "] pushedByServer [" + pushedByServer + "]");
				}
				// The initial capacity is clamped to between 0 and the reply's byte length. For
				// example, a count of 1,000,000 in a 500-byte reply gives capacity 500, and a
				// negative count gives 0; with a negative count, the loop then reads nothing.
				ArrayList offlineMessages = new ArrayList(Math.max(0, Math.min(count, data.length)));
				for(int i=0;i<count;i++)
				{
					OfflineMessage offlineMessage = new OfflineMessage(is);
					offlineMessages.add(offlineMessage);
					if(logger.isLoggable(Level.FINEST) || ChatLogUtils.logChatMessagesIn() )
					{
						StringBuffer logMessage = new StringBuffer();
						logMessage.append("Received an offline message,");
						logMessage.append(" messageId [" + offlineMessage.getMessageID() + "]");
						logMessage.append(" senderId [" + offlineMessage.getSenderUID() + "]");
						logMessage.append(" expirationDate [" + offlineMessage.getExpirationDate() + "]");
						logMessage.append(" receivedTime [" + offlineMessage.getReceivedTime() + "]");
						logMessage.append(" wasDelivered [" + offlineMessage.getWasDelivered() + "]");
						if(logger.isLoggable(Level.FINEST)) 
						{
							logger.finest(logMessage.toString());
						}
						if(ChatLogUtils.logChatMessagesIn() )
						{
							// The message body is added only to the chat-in log line, never to the
							// FINEST log.
							logMessage.append(" message [" + offlineMessage.getMessage() + "]");
							ChatLogUtils.LOGGER_CHAT_MSG_IN
										.finest("ST JAVA TK::" + logMessage.toString());
						}
					}
				}
				if( !useOfflineMessagesMockSA() )
				{
					is.skipMarks();
				}
				// Listeners are notified only after every message has parsed, and the channel is
				// closed afterwards. An IOException skips both and is only logged.
				notifyListeners(new OfflineMessageEvent(OfflineMessageEvent.MESSAGES_RECEIVED, offlineMessages, pushedByServer));
				channel.close(0, null);
			}
			catch(IOException e)
			{
				if (logger.isLoggable(Level.WARNING)) 
				{
					logger.logp(Level.WARNING, getClass().getName(), 
							"handlePostOfflineMessageResponse", this + ": Failure reading response: "+e.getMessage(), e);
				}
			}
		}
	}
	
	/**
	 * Create offline message IM using MockOfflineSA.
	 * This is only used to provide an easy way to test MockOfflineSA,
	 * if property "useOfflineMessagesMockSA" is set.
	 */
	private Im createMockOfflineSaIm(STUser offlineMsgUser, EncLevel encLevel, int maxRecipients)
	{
		Im im = null;
	    
		if (logger.isLoggable(Level.FINEST)) 
		{
			logger.finest("Creating new offline IM using MockOfflineSA.");
		}
		STId newId = offlineMsgUser.getId();
		NdrOutputStream os = new NdrOutputStream();
		
		int magicNumber = 123456789;

		try 
		{
			// createMessage
			byte[] msgData;
			// The creation payload for the mock channel is this integer followed by the prefixed
			// user ID.
			os.writeInt(magicNumber);
			os.writeUTF(newId.getId());
			msgData= os.toByteArray();
//			 create channel
			Channel chan = channelService.createChannel(
					124,
					69, 
					0, 
					encLevel, 
					msgData, 
					null);

			// Im is built by reflection from its first declared constructor, with the arguments
			// channel, max recipients, false, the IM component and the prefixed user. imService
			// must therefore be an ImComp. Any failure is logged and null is returned.
			Constructor[] imConstructors = Im.class.getDeclaredConstructors();
			
			imConstructors[0].setAccessible(true);
			try
			{
				im = (Im)imConstructors[0].newInstance(new Object[] {
					chan,
					new Integer(maxRecipients),
					new Boolean(false),
					(ImComp) imService,
					offlineMsgUser
				});
			}
			catch (Exception e)
			{
				logger.logp(Level.WARNING, "OfflineMessageComp", "createMockOfflineSaIm", 
						     "Problem instantiating offline IM to MockOfflineSA: " + e.getLocalizedMessage(), e);
			}
		} 
		catch (IOException e) 
		{
			if (logger.isLoggable(Level.WARNING)) 
			{
				logger.logp(Level.WARNING, this.getClass().getName(), "createMockOfflineSaIm", 
							this + ": Failed on createMessage" + e.getMessage(), e);
			}
		}
		
		return im;
	}
}
