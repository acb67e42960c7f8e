/*
 * Serves as the community-level front end of a session. Login, logout, status, privacy, one-time
 * messages, multicast, admin messages, service sensing and channels all enter through its public
 * and protected methods. Each outgoing request becomes an event passed to sendEvent when
 * StaticProps.m_putAllMessagesInDispatcherQueue is set; otherwise it is made at once on the
 * STBaseImpl in m_impl. Incoming events come back through processSTEvent, which sorts them by
 * class and id and hands them to the matching listener vectors, the open Channel objects or the
 * current Login. The open-channel table links the two halves: channels are entered when created or
 * accepted and removed when destroyed or when the user logs out.
 */
package com.pelrara.sametime.community;

import com.pelrara.sametime.community.kernel.connhandler.ConnectionHandler;
import com.pelrara.sametime.core.comparch.DuplicateObjectException;
import com.pelrara.sametime.core.comparch.STComp;
import com.pelrara.sametime.core.comparch.STEvent;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.comparch.STSessionHelperMgr;
import com.pelrara.sametime.core.constants.EncLevel;
import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.core.types.STObject;
import com.pelrara.sametime.core.types.STPrivacyList;
import com.pelrara.sametime.core.types.STServer;
import com.pelrara.sametime.core.types.STUserInstance;
import com.pelrara.sametime.core.types.STUserStatus;
import com.pelrara.sametime.core.util.StaticProps;
import com.pelrara.sametime.core.util.connection.Connection;
import com.pelrara.sametime.core.util.connection.ConnectionInfo;
import com.pelrara.sametime.token.Token;

import java.net.InetAddress;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A session component that implements six service interfaces in one object and registers itself
 * with its session when constructed.
 */
public class STBase extends STComp implements CommunityService, ChannelService, OneTimeMsgService, ServerAppService, LightLoginService, MultiCastService
{
	/**
	 * Maps each channel id, held as an Integer key, to its Channel. createChannel and
	 * channelAccepted fill it, channelCreated, channelSent and multiChannelSent read it, and
	 * channelDestroyed removes entries one at a time.
	 */
	private Hashtable m_openChannels = new Hashtable();
	/**
	 * Every listener vector is replaced, never changed in place. Add and remove clone the current
	 * vector, edit the clone and store it. A dispatch loop that has already taken elements() of
	 * the old vector therefore walks an unchanged list, even if a listener adds or removes itself
	 * during its callback.
	 */
	private Vector m_logEventListeners = new Vector();
	private Vector m_otmEventListeners = new Vector();
	private Vector m_adminMsgListeners = new Vector();
	private Vector m_multicastListeners = new Vector();
	private Vector m_serviceEventListeners = new Vector();
	private Vector m_channelServiceListeners = new Vector();
	private Vector m_multiChannelListeners = new Vector();
	/**
	 * Set to a fresh Login in loggedIn and back to null at the end of loggedOut. While it is null,
	 * processSTEvent drops MyStatusEvent, MyPrivacyEvent and MyNameEvent.
	 */
	private Login m_login;
	/**
	 * Created by the first call to createAwarenessPermissionManager and reused after that.
	 * processSTEvent passes every AwarenessPermissionEvent to it.
	 */
	private AwarenessPermissionManager m_awarenessPermissionMgr;
	/**
	 * Does the work for every request made directly, when the dispatcher-queue flag is off. It
	 * also answers the state getters such as isLoggedIn, getStatus and getPrivacy.
	 */
	private STBaseImpl m_impl = null;
	
	private Logger m_logger = Logger.getLogger("com.pelrara.sametime.community");

	public STBase(STSession session) throws DuplicateObjectException
	{
		super("com.pelrara.sametime.community.STBase",  session);
		// Built before registration, so every delegating method below can use m_impl without a
		// null check once the constructor returns.
		m_impl = new STBaseImpl(session);
		
		getSession().registerComponent(getName(), this);
	}


	/**
	 * Only logs at FINER and does no setup; unlike stop, it does not call the superclass.
	 */
	protected void start()
	{
		if(m_logger.isLoggable(Level.FINER))
			m_logger.logp(Level.FINER, getClass().getName(), "start", this + " Started");
	}


	protected void stop()
	{
		// The superclass stop runs first, so "Stopped" is logged only after it has returned.
		super.stop();

		if(m_logger.isLoggable(Level.FINER))
			m_logger.logp(Level.FINER, getClass().getName(), "stop", this + " Stopped");
	}

	////////////////////////////////////////////////////////////
	// LogService
	//
	public synchronized   void addLoginListener(LoginListener m_listener)
	{
		// Clone, edit and swap under the instance lock. synchronized stops two concurrent adds
		// from cloning the same old vector and losing one listener. Adding the same listener twice
		// stores it twice, so it is then notified twice for each event.
		Vector new_vect = (Vector) m_logEventListeners.clone();
		new_vect.addElement(m_listener);
		m_logEventListeners = new_vect;
	}

	public synchronized  void removeLoginListener(LoginListener m_listener)
	{
		Vector new_vect = (Vector) m_logEventListeners.clone();
		// removeElement drops only the first equal entry, so a listener added twice must be
		// removed twice. Removing a listener that is absent stores an equal copy of the vector.
		new_vect.removeElement(m_listener);
		m_logEventListeners = new_vect;
	}
	////////////////////////////////////////////////////////////
	// OneTimeMsgService
	//
	public synchronized  void addOTMServiceListener(OTMServiceListener m_listener)
	{
		// Same copy-on-write pattern as the login listeners; processOtmEvent walks whichever
		// vector was current when it began.
		Vector new_vect = (Vector) m_otmEventListeners.clone();
		new_vect.addElement(m_listener);
		m_otmEventListeners = new_vect;
	}

	public synchronized  void removeOTMServiceListener(OTMServiceListener m_listener)
	{
		Vector new_vect = (Vector) m_otmEventListeners.clone();
		new_vect.removeElement(m_listener);
		m_otmEventListeners = new_vect;
	}
	////////////////////////////////////////////////////////////
	// AdminMsgService
	//
	public synchronized  void addAdminMsgListener(AdminMsgListener m_listener)
	{
		// Same pattern; processAdminEvent enumerates the vector it finds at the start of each
		// dispatch.
		Vector new_vect = (Vector) m_adminMsgListeners.clone();
		new_vect.addElement(m_listener);
		m_adminMsgListeners = new_vect;
	}

	public synchronized  void removeAdminMsgListener(AdminMsgListener m_listener)
	{
		Vector new_vect = (Vector) m_adminMsgListeners.clone();
		new_vect.removeElement(m_listener);
		m_adminMsgListeners = new_vect;
	}
	////////////////////////////////////////////////////////////
	// MultiCastService
	//
	public synchronized  void addMultiCastListener(MultiCastListener m_listener)
	{
		// Same pattern; processMultiCastEvent reads this vector once per incoming event.
		Vector new_vect = (Vector) m_multicastListeners.clone();
		new_vect.addElement(m_listener);
		m_multicastListeners = new_vect;
	}

	public synchronized  void removeMultiCastListener(MultiCastListener m_listener)
	{
		Vector new_vect = (Vector) m_multicastListeners.clone();
		new_vect.removeElement(m_listener);
		m_multicastListeners = new_vect;
	}
	////////////////////////////////////////////////////////////
	// ServerAppService
	//
	public synchronized  void addServiceListener(ServiceListener m_listener)
	{
		// Same pattern; processServiceEvent notifies the listeners stored here.
		Vector new_vect = (Vector) m_serviceEventListeners.clone();
		new_vect.addElement(m_listener);
		m_serviceEventListeners = new_vect;
	}

	public synchronized  void removeServiceListener(ServiceListener m_listener)
	{
		Vector new_vect = (Vector) m_serviceEventListeners.clone();
		new_vect.removeElement(m_listener);
		m_serviceEventListeners = new_vect;
	}
	////////////////////////////////////////////////////////////
	// Channel Service
		//
	public synchronized  void addChannelServiceListener(ChannelServiceListener m_listener)
	{
		// Same pattern; channelAccepted offers each incoming channel to these listeners in
		// insertion order.
		Vector new_vect = (Vector) m_channelServiceListeners.clone();
		new_vect.addElement(m_listener);
		m_channelServiceListeners = new_vect;
	}
	
	public synchronized  void removeChannelServiceListener(ChannelServiceListener m_listener)
	{
		Vector new_vect = (Vector) m_channelServiceListeners.clone();
		new_vect.removeElement(m_listener);
		m_channelServiceListeners = new_vect;
	}

	public void addMultiChannelEventListener(MultiChannelEventListener listener) 
	{
		// These listeners decide how multiChannelSent delivers. While the vector is non-empty,
		// they receive whole multi-channel events and the per-channel fan-out is skipped.
		Vector new_vect = (Vector) m_multiChannelListeners.clone();
		new_vect.addElement(listener);
		m_multiChannelListeners = new_vect;
	}

	public void removeMultiChannelEventListener(MultiChannelEventListener listener)
	{
		Vector new_vect = (Vector) m_multiChannelListeners.clone();
		new_vect.removeElement(listener);
		m_multiChannelListeners = new_vect;
	}
	
	public boolean isLoggedIn()
	{
		// The state getters read straight from m_impl and bypass the dispatcher queue, even when
		// the flag is set.
		return m_impl.isLoggedIn();
	}
	
	protected STUserInstance getUserInstance()
	{
		return m_impl.getLoginInfo();
	}

	protected STUserStatus getStatus()
	{
		return m_impl.getStatus();
	}

	protected STPrivacyList getPrivacy()
	{
		return m_impl.getPrivacyList();
	}
	
	protected int getServerVersion()
	{
		return m_impl.getServerVersion();
	}
	
	protected boolean isGroupPrivacySupported()
	{
		return m_impl.isGroupPrivacySupported();
	}
	
	protected STServer getConnectingServer()
	{
		return m_impl.getConnectingServer();
	}
	
	public void setLoginType(short type)
	{
		// The configuration setters below also call m_impl directly, whatever the queue flag says,
		// so they run on the calling thread.
		m_impl.setLoginType(type);
	}

	public short getLoginType()
	{
		return m_impl.getLoginType();
	}

	public String getCommunityId()
	{
		return m_impl.getCommunityId();
	}

	public void setLoginProperty(short prop)
	{
		m_impl.setLoginProperty(prop);
	}
	
	public void setLoginAppName(String appName)
	{
		m_impl.setLoginAppName(appName);
	}

	public ConnectionInfo getConnectionInfo()
	{
		return m_impl.getConnectionInfo();
	}
	
	public ConnectionHandler getConnectionHandler()
	{
		return m_impl.getConnectionHandler();
	}
	
	public void setConnectivity(Connection[] connections)
	{
		m_impl.setConnectivity(connections);
	}

	public void setKeepAliveRate(long timeInSec)
	{
		m_impl.setKeepAliveRate(timeInSec);
	}
	
	public Login getLogin()
	{
		// Returns null before loggedIn has run and again after loggedOut has finished.
		return m_login;
	}
	
	public void setLoginStatus(boolean invisible, STUserStatus status)
	{
		m_impl.setLoginStatus(invisible, status);
	}

	public void loginByPassword(String address, String password, String server)
	{
		// Each login overload first records the login kind and an identifying string with the
		// STSessionHelper named after this session. It then either queues a LoginEvent or calls
		// m_impl. The recording step runs in both modes.
		STSessionHelperMgr.getInstance().getSTSessionHelper(getSession().getName()).setLoginInfo(0, address);
		
		// The event carries the same values the direct call passes. Slots this overload has no
		// value for, such as a second server, handler, povAddress and povHostName, are null.
		LoginEvent event = new LoginEvent(this, 0, address, password, server, null, null, null, null);
		// With the flag set, the request goes to sendEvent and this call returns without touching
		// m_impl; otherwise m_impl.loginByPassword runs on the calling thread.
		if(StaticProps.m_putAllMessagesInDispatcherQueue)
			sendEvent(event);
		else
			m_impl.loginByPassword(address, password, server, null, null, null, null); 
	}
	
	public void loginByPassword(String address, String password, char[] pIP)
	{
		STSessionHelperMgr.getInstance().getSTSessionHelper(getSession().getName()).setLoginInfo(0, address);
		
		// The char[] password overloads give LoginEvent the id 11, where the matching String
		// overloads give 0. The char[] travels in the slot that holds the server string elsewhere.
		LoginEvent event = new LoginEvent(this, 11, address, password, pIP, null, null, null, null);
		
		if(StaticProps.m_putAllMessagesInDispatcherQueue)
			sendEvent(event);
		else
			m_impl.loginByPassword(address, password, pIP, null, null, null, null); 
	}

	public void loginByPassword(String address, String password, String authServer, String sServer)
	{
		STSessionHelperMgr.getInstance().getSTSessionHelper(getSession().getName()).setLoginInfo(0, address);
		
		// authServer and sServer fill the two server slots. The impl call gets null for the
		// remaining handler, povAddress and povHostName.
		LoginEvent event = new LoginEvent(this, 0, address, password, authServer, sServer, null, null, null);
		if(StaticProps.m_putAllMessagesInDispatcherQueue)
			sendEvent(event);
		else
			m_impl.loginByPassword(address, password, authServer, sServer, null, null, null); 
	}

	public void loginByPassword(String address, String password, char[] pIP, String sServer)
	{
		STSessionHelperMgr.getInstance().getSTSessionHelper(getSession().getName()).setLoginInfo(0, address);
		
		LoginEvent event = new LoginEvent(this, 11, address, password, pIP, sServer, null, null, null);
		if(StaticProps.m_putAllMessagesInDispatcherQueue)
			sendEvent(event);
		else
			m_impl.loginByPassword(address, password, pIP, sServer, null, null, null); 
	}

	public void loginByPassword(String address, String password, String server, String domain, InetAddress povAddress, String povHostName)
	{
		STSessionHelperMgr.getInstance().getSTSessionHelper(getSession().getName()).setLoginInfo(0, address);
		
		// domain takes the slot that holds sServer in the four-argument overload, so these
		// overloads pass either a second server or a domain, not both.
		LoginEvent event = new LoginEvent(this, 0, address, password, server, domain, null, povAddress, povHostName);
		if(StaticProps.m_putAllMessagesInDispatcherQueue)
			sendEvent(event);
		else
			m_impl.loginByPassword(address, password, server, domain, null, povAddress, povHostName); 
	}

	public void loginByPassword(String address, String password, char[] pIP, String domain, InetAddress povAddress, String povHostName)
	{
		STSessionHelperMgr.getInstance().getSTSessionHelper(getSession().getName()).setLoginInfo(0, address);
		
		// The char[] form of the domain overload, again with id 11 and the address kept in the
		// first slot.
		LoginEvent event = new LoginEvent(this, 11, address, password, pIP, domain, null, povAddress, povHostName);
		if(StaticProps.m_putAllMessagesInDispatcherQueue)
			sendEvent(event);
		else
			m_impl.loginByPassword(address, password, pIP, domain, null, povAddress, povHostName); 
	}

	public void loginByToken(String address, String secret, String server)
	{
		STSessionHelperMgr.getInstance().getSTSessionHelper(getSession().getName()).setLoginInfo(0, address);
		
 		// Token logins use the same slot layout as the password path: the secret takes the
 		// password slot and the LoginEvent id is 1.
 		LoginEvent event = new LoginEvent(this, 1, address, secret, server, null, null, null, null);
 		if(StaticProps.m_putAllMessagesInDispatcherQueue)
 			sendEvent(event);
 		else
 			m_impl.loginByToken(address, secret, server, null, null, null, null);
	}
	
	public void loginByTokens(String address, String secret, Token[] tokens)
	{
		STSessionHelperMgr.getInstance().getSTSessionHelper(getSession().getName()).setLoginInfo(0, address);
		
		// With a Token array, the event id is 10 and the array replaces the server string, so no
		// server is passed in this form.
		LoginEvent event = new LoginEvent(this, 10, address, secret, tokens, null, null, null, null);
		if(StaticProps.m_putAllMessagesInDispatcherQueue)
			sendEvent(event);
		else
			m_impl.loginByTokens(address, secret, tokens, null, null, null, null);
	}

	public void loginByToken(String address, String secret, String server, String sServer)
	{
		STSessionHelperMgr.getInstance().getSTSessionHelper(getSession().getName()).setLoginInfo(0, address);
		
		// As the three-argument token login, with sServer filling the second server slot.
		LoginEvent event = new LoginEvent(this, 1, address, secret, server, sServer, null, null, null);
		if(StaticProps.m_putAllMessagesInDispatcherQueue)
			sendEvent(event);
		else
			m_impl.loginByToken(address, secret, server, sServer, null, null, null);
	}
	
	public void loginByTokens(String address, String secret, Token[] tokens, String sServer)
	{
		STSessionHelperMgr.getInstance().getSTSessionHelper(getSession().getName()).setLoginInfo(0, address);
		
		// As the Token array login, with sServer after the array.
		LoginEvent event = new LoginEvent(this, 10, address, secret, tokens, sServer, null, null, null);
		if(StaticProps.m_putAllMessagesInDispatcherQueue)
			sendEvent(event);
		else
			m_impl.loginByTokens(address, secret, tokens, sServer, null, null, null);
	}

	public void loginByToken(String address, String secret, String server, String domain, InetAddress povAddress, String povHostName)
	{
		STSessionHelperMgr.getInstance().getSTSessionHelper(getSession().getName()).setLoginInfo(0, address);
		
		// Domain, povAddress and povHostName fill the same slots here as in the domain password
		// overload.
		LoginEvent event = new LoginEvent(this, 1, address, secret, server, domain, null, povAddress, povHostName);
		
		if(StaticProps.m_putAllMessagesInDispatcherQueue)
			sendEvent(event);
		else
			m_impl.loginByToken(address, secret, server, domain, null, povAddress, povHostName);
	}
	
	public void loginByTokens(String address, String secret, Token[] tokens, String domain, InetAddress povAddress, String povHostName)
	{
		STSessionHelperMgr.getInstance().getSTSessionHelper(getSession().getName()).setLoginInfo(0, address);
		
		// Token array variant of the domain overload; id 10 and no server string.
		LoginEvent event = new LoginEvent(this, 10, address, secret, tokens, domain, null, povAddress, povHostName);
		if(StaticProps.m_putAllMessagesInDispatcherQueue)
			sendEvent(event);
		else
			m_impl.loginByTokens(address, secret, tokens, domain, null, povAddress, povHostName);
	}


	public void loginAsAnon(String address, String sServer)
	{
		// Anonymous logins record kind 4 with the session helper, where the password and token
		// logins above record 0.
		STSessionHelperMgr.getInstance().getSTSessionHelper(getSession().getName()).setLoginInfo(4, address);
		
		// This LoginEvent constructor has one slot fewer than the password form, because no secret
		// or password is sent.
		LoginEvent event = new LoginEvent(this, 2, address, sServer, null, null, null, null);
		if(StaticProps.m_putAllMessagesInDispatcherQueue)
			sendEvent(event);
		else
			m_impl.loginAsAnon(address, sServer, null, null, null, null);
	}


	public void loginAsAnon(String address, String sServer, String domain)
	{
		STSessionHelperMgr.getInstance().getSTSessionHelper(getSession().getName()).setLoginInfo(4, address);
		
		// domain follows sServer; the impl receives null for handler, povAddress and povHostName.
		LoginEvent event = new LoginEvent(this, 2, address, sServer, domain, null, null, null);
		if(StaticProps.m_putAllMessagesInDispatcherQueue)
			sendEvent(event);
		else
			m_impl.loginAsAnon(address, sServer, domain, null, null, null);
	}
	
	public void loginAsAnon(String address, String sServer, String domain, InetAddress povAddress, String povHostName)
	{
		STSessionHelperMgr.getInstance().getSTSessionHelper(getSession().getName()).setLoginInfo(4, address);
		
		// Only the handler slot stays null in this overload.
		LoginEvent event = new LoginEvent(this, 2, address, sServer, domain, null, povAddress, povHostName);
		if(StaticProps.m_putAllMessagesInDispatcherQueue)
			sendEvent(event);
		else
			m_impl.loginAsAnon(address, sServer, domain, null, povAddress, povHostName);
	}

	public void loginByPassword(String loginName, String credentials, ServerAppService appService, InetAddress povAddress) 
	{
		// These overloads borrow another component's connection. appService must be an STBase, or
		// this cast throws ClassCastException, and its ConnectionHandler is handed to the event or
		// to the impl.
		ConnectionHandler handler = ( (STBase) appService ).getConnectionHandler();
		// The session helper receives the host name from getHostName rather than a user address.
		// It can be null if the handler has neither a connection host nor connection info.
		STSessionHelperMgr.getInstance().getSTSessionHelper(getSession().getName()).setLoginInfo(1, getHostName(handler));
		// The address slot is null and loginName moves into the next slot. povHostName is the
		// empty string, because this overload takes none.
		LoginEvent event = new LoginEvent(this, 0, null, loginName, credentials, null, handler, povAddress, "");
		if (StaticProps.m_putAllMessagesInDispatcherQueue)
			this.sendEvent(event);
		else {
			m_impl.loginByPassword(null, loginName, credentials, null, handler, povAddress, "");
		}
	}

	public void loginByPassword(String loginName, char[] credentials, ServerAppService appService, InetAddress povAddress)
	{
		ConnectionHandler handler = ( (STBase) appService ).getConnectionHandler();
		STSessionHelperMgr.getInstance().getSTSessionHelper(getSession().getName()).setLoginInfo(1, getHostName(handler));
		// char[] credentials again select id 11.
		LoginEvent event = new LoginEvent(this, 11, null, loginName, credentials, null, handler, povAddress, "");
		if (StaticProps.m_putAllMessagesInDispatcherQueue)
			this.sendEvent(event);
		else {
			m_impl.loginByPassword(null, loginName, credentials, null, handler, povAddress, "");
		}
		
	}

	public void loginByPassword(String loginName, String credentials, String server, ServerAppService appService, InetAddress povAddress) 
	{
		ConnectionHandler handler = ( (STBase) appService ).getConnectionHandler();
		STSessionHelperMgr.getInstance().getSTSessionHelper(getSession().getName()).setLoginInfo(1, getHostName(handler));
		// server fills the slot that is null in the four-argument forms.
		LoginEvent event = new LoginEvent(this, 0, null, loginName, credentials, server, handler, povAddress, "");
		if (StaticProps.m_putAllMessagesInDispatcherQueue)
			this.sendEvent(event);
		else {
			m_impl.loginByPassword(null, loginName, credentials, server, handler, povAddress, "");
		}
	}

	public void loginByPassword(String loginName, char[] credentials, String server, ServerAppService appService, InetAddress povAddress)
	{
		ConnectionHandler handler = ( (STBase) appService ).getConnectionHandler();
		STSessionHelperMgr.getInstance().getSTSessionHelper(getSession().getName()).setLoginInfo(1, getHostName(handler));
		// char[] variant with a server; id 11 and an empty povHostName.
		LoginEvent event = new LoginEvent(this, 11, null, loginName, credentials, server, handler, povAddress,"");
		if (StaticProps.m_putAllMessagesInDispatcherQueue)
			this.sendEvent(event);
		else {
			m_impl.loginByPassword(null, loginName, credentials, server, handler, povAddress, "");
		}
	}
	
	
	public void loginByPassword(String loginName, String credentials, String server, ServerAppService appService, InetAddress povAddress, String povHostName) 
	{
		ConnectionHandler handler = ( (STBase) appService ).getConnectionHandler();
		STSessionHelperMgr.getInstance().getSTSessionHelper(getSession().getName()).setLoginInfo(1, getHostName(handler));
		// The caller's povHostName replaces the empty string used by the shorter overloads.
		LoginEvent event = new LoginEvent(this, 0, null, loginName, credentials, server, handler, povAddress, povHostName);
		if (StaticProps.m_putAllMessagesInDispatcherQueue)
			this.sendEvent(event);
		else {
			m_impl.loginByPassword(null, loginName, credentials, server, handler, povAddress, povHostName);
		}
	}

	public void loginByPassword(String loginName, char[] credentials, String server, ServerAppService appService, InetAddress povAddress, String povHostName)
	{
		ConnectionHandler handler = ( (STBase) appService ).getConnectionHandler();
		STSessionHelperMgr.getInstance().getSTSessionHelper(getSession().getName()).setLoginInfo(1, getHostName(handler));
		// Same as the overload above, but with char[] credentials and id 11.
		LoginEvent event = new LoginEvent(this, 11, null, loginName, credentials, server, handler, povAddress, povHostName);
		if (StaticProps.m_putAllMessagesInDispatcherQueue)
			this.sendEvent(event);
		else {
			m_impl.loginByPassword(null, loginName, credentials, server, handler, povAddress, povHostName);
		}
	}
		
	
	public void loginByToken(String loginName, String secret, ServerAppService appService, InetAddress povAddress) 
	{
		ConnectionHandler handler = ( (STBase) appService ).getConnectionHandler();
		STSessionHelperMgr.getInstance().getSTSessionHelper(getSession().getName()).setLoginInfo(1, getHostName(handler));
		// Token login over a borrowed connection, with id 1. There is no server, so that slot is
		// null.
		LoginEvent event = new LoginEvent(this, 1, null, loginName, secret, null, handler, povAddress, "");
		if (StaticProps.m_putAllMessagesInDispatcherQueue)
			this.sendEvent(event);
		else
			m_impl.loginByToken(null, loginName, secret, null, handler, povAddress, "");
	}
	
	public void loginByTokens(String loginName, Token[] tokens, ServerAppService appService, InetAddress povAddress) 
	{
		ConnectionHandler handler = ( (STBase) appService ).getConnectionHandler();
		STSessionHelperMgr.getInstance().getSTSessionHelper(getSession().getName()).setLoginInfo(1, getHostName(handler));
		// The Token array sits where credentials would be, with id 10.
		LoginEvent event = new LoginEvent(this, 10, null, loginName, tokens, null, handler, povAddress, "");
		if (StaticProps.m_putAllMessagesInDispatcherQueue)
			this.sendEvent(event);
		else
			m_impl.loginByTokens(null, loginName, tokens, null, handler, povAddress, "");
	}
		
	
	public void loginByToken(String loginName, String secret, String server, ServerAppService appService, InetAddress povAddress, String povHostName) 
	{
		ConnectionHandler handler = ( (STBase) appService ).getConnectionHandler();
		STSessionHelperMgr.getInstance().getSTSessionHelper(getSession().getName()).setLoginInfo(1, getHostName(handler));
		// Adds an explicit server and povHostName to the borrowed-connection token login.
		LoginEvent event = new LoginEvent(this, 1, null, loginName, secret, server, handler, povAddress, povHostName);
		if (StaticProps.m_putAllMessagesInDispatcherQueue)
			this.sendEvent(event);
		else
			m_impl.loginByToken(null, loginName, secret, server, handler, povAddress, povHostName);
	}

	public void loginByTokens(String loginName, Token[] tokens, String server, ServerAppService appService, InetAddress povAddress, String povHostName)
	{
		ConnectionHandler handler = ( (STBase) appService ).getConnectionHandler();
		STSessionHelperMgr.getInstance().getSTSessionHelper(getSession().getName()).setLoginInfo(1, getHostName(handler));
		// Token array form with a server and povHostName.
		LoginEvent event = new LoginEvent(this, 10, null, loginName, tokens, server, handler, povAddress, povHostName);
		if (StaticProps.m_putAllMessagesInDispatcherQueue)
			this.sendEvent(event);
		else
			m_impl.loginByTokens(null, loginName, tokens, server, handler, povAddress, povHostName);
	}
	
	public void loginAsAnon(String address, ServerAppService appService, InetAddress povAddress) 
	{
		ConnectionHandler handler = ( (STBase) appService ).getConnectionHandler();
		// Anonymous logins over a borrowed connection record kind 5 and the connection's host.
		STSessionHelperMgr.getInstance().getSTSessionHelper(getSession().getName()).setLoginInfo(5, getHostName(handler));
		// With no display name, that slot is null; povHostName is empty.
		LoginEvent event = new LoginEvent(this, 2, null, address, null, handler, povAddress, "");
		if (StaticProps.m_putAllMessagesInDispatcherQueue)
			this.sendEvent(event);
		else
			m_impl.loginAsAnon(null, address, null, handler, povAddress, "");
	}

	public void loginAsAnon(String address, ServerAppService appService, String dispName, InetAddress povAddress, String povHostName)
	{
		ConnectionHandler handler = ( (STBase) appService ).getConnectionHandler();
		STSessionHelperMgr.getInstance().getSTSessionHelper(getSession().getName()).setLoginInfo(5, getHostName(handler));
		// dispName goes where the credentials go in a password login.
		LoginEvent event = new LoginEvent(this, 2, null, address, dispName, handler, povAddress, povHostName);
		if (StaticProps.m_putAllMessagesInDispatcherQueue)
			this.sendEvent(event);
		else
			m_impl.loginAsAnon(null, address, dispName, handler, povAddress, povHostName);
	}

	public void loginAsServerApp(String serverAppName, short serviceType, String password, int[] services)
	{
		// Server applications record their own name, not a host, with kind 2.
		STSessionHelperMgr.getInstance().getSTSessionHelper(getSession().getName()).setLoginInfo(2, serverAppName);
		// This LoginEvent form carries the service type and the int[] of services instead of an
		// address and credentials.
		LoginEvent event = new LoginEvent(this, 3, serverAppName, serviceType, password, services);
		if (StaticProps.m_putAllMessagesInDispatcherQueue)
			this.sendEvent(event);
		else
			m_impl.loginAsServerApp(serverAppName, serviceType, password, services);
	}
	
	public void logout()
	{
		// Logout has no session-helper step. The queued form is a bare LoginEvent with id 4, and
		// logout(int) below uses id 12 carrying the reason.
		if (StaticProps.m_putAllMessagesInDispatcherQueue)
			this.sendEvent(new LoginEvent(this, 4)); 
		else
			m_impl.logout();
	}

	public void logout(int reason)
    {
    	if(StaticProps.m_putAllMessagesInDispatcherQueue)
    		this.sendEvent(new LoginEvent(this, 12, reason));
    	else
    		m_impl.logout(reason);
    }
	
	////////////////////////////////////////////////////////////
	// MyPrivacy
	//
	protected void setPrivacy(STPrivacyList privacy) 
	{
		// Queued as a MyPrivacyEvent with id 1, the event class that processSTEvent forwards to
		// m_login.
		if (StaticProps.m_putAllMessagesInDispatcherQueue)
			this.sendEvent(new MyPrivacyEvent(this, 1, privacy));
		else
			m_impl.setPrivacyList(privacy);
	}

	////////////////////////////////////////////////////////////
	// MyStatus
	//
	protected void setStatus(STUserStatus status) 
	{
		if (StaticProps.m_putAllMessagesInDispatcherQueue)
		{
			// The log line runs after the event is queued and only in queued mode. The status type
			// is printed in hex.
			this.sendEvent(new MyStatusEvent(this, 1, status));
				
			if(m_logger.isLoggable(Level.FINER))
			{
				m_logger.logp(Level.FINER, getClass().getName(), "setStatus", 
					"setStatus: type = " + Integer.toHexString(status.getStatusType())
					+ ", time = " + status.getTime()
					+ ", description = " + status.getStatusDescription());
			}
		}
		else
			m_impl.setUserStatus(status);
	}	

	////////////////////////////////////////////////////////////
	// ServerApp, ServiceUser
	//

	public void senseService (int serviceId)
	{
		// Queued as a ServiceEvent with id 1; replies reach ServiceListeners through
		// processServiceEvent.
		if (StaticProps.m_putAllMessagesInDispatcherQueue)
			this.sendEvent(new ServiceEvent(this, 1, serviceId));
		else
			m_impl.senseService(serviceId);
	}

	////////////////////////////////////////////////////////////
	// OTMService
	//
	
	public void sendOTM(int serviceType, STId targetId, int type, int param, int opt, short offset, byte[] sendData) 
	{
		// serviceType is boxed into an Integer for the event, while the direct path passes the raw
		// int to m_impl.sendTo.
		if (StaticProps.m_putAllMessagesInDispatcherQueue)
			this.sendEvent(new OTMEvent(this, 1, new Integer(serviceType),
				targetId, type, param, opt, offset, sendData)); 
		else
			m_impl.sendTo(serviceType, targetId, type, param, opt, offset, sendData);
	}

	public void denyOTM(int serviceType, STId targetId, int type)
	{
		// The direct path is m_impl.denySend; the queued OTMEvent uses id 2 and carries no
		// payload.
		if(StaticProps.m_putAllMessagesInDispatcherQueue)
			this.sendEvent(new OTMEvent(this, 2, new Integer(serviceType), targetId, type));
		else
			m_impl.denySend(serviceType, targetId, type);
	}
	

	////////////////////////////////////////////////////////////
	// MyName
	//
	protected  void changeUserName(String new_name)
	{
		// Queued as a MyNameEvent with id 1; the direct path is m_impl.setUserName.
		if (StaticProps.m_putAllMessagesInDispatcherQueue)
			this.sendEvent(new MyNameEvent(this, 1, new_name));
		else
			m_impl.setUserName(new_name);
	}

	public void serviceUp(int[] services)
	{
		// serviceUp and serviceDown reuse LoginEvent with ids 5 and 6 to carry the list of service
		// numbers.
		if (StaticProps.m_putAllMessagesInDispatcherQueue)
			this.sendEvent(new LoginEvent(this, 5, services));
		else
			m_impl.serviceUp(services);
	}

	public void serviceDown(int[] services)
	{
		if (StaticProps.m_putAllMessagesInDispatcherQueue)
			this.sendEvent(new LoginEvent(this, 6, services));
		else
			m_impl.serviceDown(services);
	}
	

	////////////////////////////////////////////////////////////
	// MultiCast
	//
	
	public void sendMultiCast(STObject[] objs, short  offset, byte[] sendData)
	{
		// Queued as a MultiCastEvent with id 1; otherwise m_impl.sendMultiCastMsg runs at once.
		if(StaticProps.m_putAllMessagesInDispatcherQueue)
			this.sendEvent(new MultiCastEvent(this, 1, objs, offset, sendData)); 
		else
			m_impl.sendMultiCastMsg(objs, offset, sendData);
	}

	////////////////////////////////////////////////////////////
	// ChannelService
	//
	
	protected void createChannel(Channel channel, STId target, int chType, int msgType,
			int subType, EncLevel encLevel, byte[] data, int secret, byte priority, int flags)
	{
		// The channel is entered in m_openChannels before the request is queued or sent. When the
		// matching created event arrives, channelCreated can then find it by id, since channels
		// missing from the map are ignored there.
		m_openChannels.put(channel.getChannelId(), channel);
		if(StaticProps.m_putAllMessagesInDispatcherQueue)
			this.sendEvent(new ChannelEvent(this, 1, channel.getChannelId(),
				target, chType, msgType, subType, encLevel, data, secret, priority)); 
		else
			m_impl.createChannel(channel.getChannelId(), target, chType, msgType, subType, encLevel, data, secret, priority, null);
	}
	

	protected void createChannel(Channel channel, STId target, int chType, int msgType, int subType,
			EncLevel encLevel, byte[] data, int secret, byte priority, STUserInstance otherSidePov)
	{
		// Registered first for the same reason as in the overload above; otherSidePov is passed on
		// in both modes.
		m_openChannels.put(channel.getChannelId(), channel);
		if(StaticProps.m_putAllMessagesInDispatcherQueue)
			this.sendEvent(new ChannelEvent(this, 1, channel.getChannelId(),
				target, chType, msgType, subType, encLevel, data, secret, priority, otherSidePov)); 
		else
			m_impl.createChannel(channel.getChannelId(), target, chType, msgType, subType, encLevel, data, secret, priority, otherSidePov);
	}
	

	protected void acceptChannel(Channel channel, int msgType, int param, int opt , 
									  EncLevel encLevel, byte[] sendData, STUserInstance otherSidePov, byte priority, STUserInstance myPov)
	{
		// Unlike createChannel, this does not register the channel. Incoming channels are entered
		// in m_openChannels by channelAccepted before any listener sees them.
		if(StaticProps.m_putAllMessagesInDispatcherQueue)
			this.sendEvent(new ChannelEvent(this, 4, channel.getChannelId(),
				msgType, param, opt, encLevel,  sendData, otherSidePov, priority, myPov)); 
		else
			m_impl.acceptChannel(channel.getChannelId(), msgType, param, opt, encLevel, sendData, otherSidePov, priority, myPov);
	}

	protected void redirectChannel(Channel c, STId targetId, EncLevel encLevel, 
											byte[] data, boolean otherSidePov)
	{
		// Queued with id 6; the Channel's id, not the Channel, is what crosses to the impl.
		if(StaticProps.m_putAllMessagesInDispatcherQueue)
			this.sendEvent(new ChannelEvent(this, 6, c.getChannelId(),targetId, encLevel, data, otherSidePov)); 
		else
			m_impl.redirectChannel(c.getChannelId(),targetId, encLevel, data, otherSidePov);
	}
	

	protected void destroyChannel(Channel c, int reason, byte[] sendData)
	{
		// Only sends the request. The entry stays in m_openChannels until a destroyed event
		// reaches channelDestroyed.
		if(StaticProps.m_putAllMessagesInDispatcherQueue)
			this.sendEvent(new ChannelEvent(this, 2, c.getChannelId(), reason, sendData));
		else
			m_impl.destroyChannel(c.getChannelId(), reason, sendData);
	}
	
	protected void sendOnChannel(Channel c, short offset, byte[] sendData, boolean enc)
	{
		// Queued with id 3, passing the header offset and the encryption flag unchanged.
		if(StaticProps.m_putAllMessagesInDispatcherQueue)
			this.sendEvent(new ChannelEvent(this, 3, c.getChannelId(), offset, sendData, enc));
		else
			m_impl.sendOnChannel(c.getChannelId(), offset, sendData, enc);
	}

	/**
	 * This method is used to send a common Msg Data packet to a number of channels.
	 * Use this method if the same message is to be sent over many channels.
	 * @param channels  Channel Objects associated with the Channel IDs
	 * @param offset    The Number of bytes in the sendData that will be used as a Message Header.
	 *                  This offset will be exlucded from being encrypted (only if data is sent over an 
	 *                  encrypted channel
	 * @param sendData  The Data to be sent
	 * @param enc       Whether the data should be encrypted or not
	 */
	public void sendOnChannels(Channel[] channels, short offset, byte[] sendData, boolean enc)
	{
		// Extract the Channel Ids from the array of Channel Objects
		int[] channelIds = new int[channels.length];
		
		// Ids are copied in array order, so channelIds[i] belongs to channels[i]. Each element
		// must be non-null for getChannelId() to be called.
		for(int i=0;i<channelIds.length;i++)
			channelIds[i] = channels[i].getChannelId();
		
		// One request covers all ids, queued with id 5 or sent through m_impl.multiSendOnChannel.
		if(StaticProps.m_putAllMessagesInDispatcherQueue)
			this.sendEvent(new ChannelEvent(this, 5, channelIds, offset, sendData, enc));
		else
			m_impl.multiSendOnChannel(channelIds, offset, sendData, enc);
	}
	

	public Channel createChannel(int channelType, int msgType, int subType, EncLevel encLevel, byte[] data, STId target)
	{
		// Overloads without a priority pass 7, the same value the checked overloads below fall
		// back to.
		return new Channel(this, channelType, msgType, subType, encLevel, data, target, (byte) 7);
	}
	

	public Channel createChannel(int channelType, int msgType, int subType, EncLevel encLevel, byte[] data, STId target, STUserInstance otherSidePov)
	{
		return new Channel(this, channelType, msgType, subType, encLevel, data, target, (byte) 7, otherSidePov);
	}

	
	public Channel createChannel
		(int channelType, int msgType, int subType, EncLevel encLevel, byte[] data, STId target, byte priority)
	{
		// valid priorities are 0..15, 7 is the default
		if(priority>15 || priority<0)
		{
			// Example: a priority of 16 or of (byte)-1 fails the range check and becomes 7, while
			// 0 and 15 pass unchanged. The fallback is only logged at FINER and is not reported to
			// the caller.
			priority = 7;
			
			if(m_logger.isLoggable(Level.FINER))
				m_logger.logp(Level.FINER, getClass().getName(), "createChannel", "Create channel with invalid priority level"
					+ ", Using default level");
		}
		return new Channel(this, channelType, msgType, subType, encLevel, data, target, priority);
	}


	public Channel createChannel
		(int channelType, int msgType, int subType, EncLevel encLevel, byte[] data, STId target, byte priority, STUserInstance otherSidePov)
	{
		// Same 0 to 15 range check and fallback to 7 as the overload above.
		if(priority>15 || priority<0)
		{
			priority = 7;
			
			if(m_logger.isLoggable(Level.FINER))
				m_logger.logp(Level.FINER, getClass().getName(), "createChannel", "Create channel with invalid priority level"
					+ ", Using default level");
		}
		return new Channel(this, channelType, msgType, subType, encLevel, data, target, priority, otherSidePov);
	}

	
	////////////////////////////////////////////////////////////
	// AdminService
	//	
	public void adminMsg(String adminMsg) 
	{ 
		// Queued as an AdminMsgEvent with id 1; the direct path is m_impl.adminMsg.
		if (StaticProps.m_putAllMessagesInDispatcherQueue)
			this.sendEvent(new AdminMsgEvent(this, 1, adminMsg));
		else
			m_impl.adminMsg(adminMsg);
	}

	////////////////////////////////////////////////////////////
	// STComp
	//
	protected void processSTEvent(STEvent event) 
	{
		// Tests event classes in a fixed order and falls back to STComp's processSTEvent for any
		// event no branch matches.
		if ( event instanceof ChannelEvent )
			processChannelEvent( (ChannelEvent) event );
		else if ( event instanceof LoginEvent )
			processLoginEvent( (LoginEvent) event );
		else if ( event instanceof OTMEvent )
			processOtmEvent( (OTMEvent) event );
		else if ( event instanceof AdminMsgEvent )
			processAdminEvent( (AdminMsgEvent) event );
		else if ( event instanceof ServiceEvent )
			processServiceEvent( (ServiceEvent) event );
		else if( event instanceof MyStatusEvent)
		{
			// MyStatus, MyPrivacy and MyName events are dropped silently while m_login is null,
			// that is, before loggedIn or after loggedOut.
			if(m_login!=null)
			m_login.processMyStatusEvent((MyStatusEvent) event);
		}
		else if( event instanceof MyPrivacyEvent )
		{
			if(m_login!=null)
			m_login.processMyPrivacyEvent((MyPrivacyEvent) event);
		}
		else if( event instanceof MyNameEvent )
		{
			if(m_login!=null)
			m_login.processMyNameEvent((MyNameEvent) event);

		}
		else if( event instanceof MultiCastEvent )
			processMultiCastEvent((MultiCastEvent) event );
		else if ( event instanceof AwarenessPermissionEvent )
			m_awarenessPermissionMgr.processAwarenessPermissionsEvent((AwarenessPermissionEvent)event);
		else
			super.processSTEvent( event );
	}

	protected void processChannelEvent(ChannelEvent event) 
	{
		// Only the five ids below are handled. Any other ChannelEvent id, including the small ids
		// used for outgoing requests, falls through unconsumed.
		switch( event.getId() )
		{
			case -2147483647:
 				channelCreated(event);
				event.setConsumed(true);
				break;
			case -2147483646:
				channelAccepted(event);
				event.setConsumed(true);
				break;
			case -2147483645:
				channelDestroyed(event);
				event.setConsumed(true);
				break;
			case -2147483644:
				channelSent(event);
				event.setConsumed(true);
				break;
			// The per-channel events built by multiChannelSent use -2147483644, the id routed to
			// channelSent just above.
			case -2147483643:
				multiChannelSent(event);
				event.setConsumed(true);
				break;
		}
	}

	protected void processLoginEvent(LoginEvent event) 
	{
		// Only two ids are handled. The source is set to this component before listeners see the
		// event.
		switch(event.getId())
		{
			case -2147483647: 
				event.setSource(this);
				loggedIn(event);
				event.setConsumed(true);
				break;
			case -2147483646: 
				event.setSource(this);
				loggedOut(event);
				event.setConsumed(true);
				break;
		}
	}

	/**
	 * The id is checked once per listener. An unmatched id calls no listener and leaves the event
	 * unconsumed; with no listeners at all, nothing is marked consumed either.
	 */
	protected void processOtmEvent(OTMEvent event) 
	{
		OTMServiceListener listener;
		Enumeration listeners = m_otmEventListeners.elements();
		 
		while(listeners.hasMoreElements())
		{
			listener = (OTMServiceListener) listeners.nextElement();
			switch(event.getId())
			{
				case -2147483647: 
					event.setSource(this);
					listener.otmRecieved(event);
					event.setConsumed(true);
					break;
				case -2147483646: 
					event.setSource(this);
					listener.sendOTMDenied(event);	
					event.setConsumed(true);
					break;
			}
		}
	}

	protected void processAdminEvent(AdminMsgEvent event) 
	{
		AdminMsgListener listener;
		// Same per-listener loop as processOtmEvent, with a single handled id.
		Enumeration listeners = m_adminMsgListeners.elements();
		
		while(listeners.hasMoreElements())
		{
			listener = (AdminMsgListener) listeners.nextElement();
			switch(event.getId())
			{
				case -2147483647: 
					event.setSource(this);
					listener.adminMsgReceived(event);
					event.setConsumed(true);
					break;
			}
		}
	}

	protected void processMultiCastEvent(MultiCastEvent event) 
	{
		MultiCastListener listener;
		// Each MultiCastListener receives the same event object; the consumed flag is set after
		// each call.
		Enumeration listeners = m_multicastListeners.elements();
		
		while(listeners.hasMoreElements())
		{
			listener = (MultiCastListener) listeners.nextElement();
			switch(event.getId())
			{
				case -2147483647: 
					event.setSource(this);
					listener.multiCastReceived(event);
					event.setConsumed(true);
					break;
			}
		}
	}

	protected void processServiceEvent(ServiceEvent event) 
	{
		ServiceListener listener;
		// Only one id is dispatched, to serviceAvailable on every listener.
		Enumeration listeners = m_serviceEventListeners.elements();
		
		while(listeners.hasMoreElements())
		{
			listener = (ServiceListener) listeners.nextElement();
			switch(event.getId())
			{
				case -2147483647: 
					event.setSource(this);
					listener.serviceAvailable(event);	
					event.setConsumed(true);
					break;
			}
		}
	}

	protected void channelCreated(ChannelEvent event) 
	{
		Channel created_channel ;
		// Only channels this side created are in the map when a created event arrives, so unknown
		// ids are skipped.
		created_channel = (Channel) m_openChannels.get(event.getChannelId());

		if(null != created_channel)
			created_channel.channelCreated(event);
		// ignore channels that were not created
	}

	protected void channelAccepted(ChannelEvent event)
	{
		ChannelServiceListener listener;
		// An incoming channel is built from the event itself, not through any createChannel
		// method.
		Channel new_channel = new Channel(this, event);

		event.setSource(this);
		// Listeners reach the new channel through the event.
		event.setChannel(new_channel);

		// add the channel to the channel list
		m_openChannels.put(event.getChannelId(), new_channel);

		// notify all registered listeners of the new channel
		Enumeration listeners = m_channelServiceListeners.elements();
		// Every listener is called, even after one has taken the channel; the isReceived check
		// runs only after all have returned.
		while(listeners.hasMoreElements())
		{
			listener = (ChannelServiceListener) listeners.nextElement();
			listener.channelReceived(event);
		}

		// if no listener took the channel, close it
		if(!new_channel.isReceived())
		{
			// A channel that no listener marked as received is closed with reason 0 and no data.
			new_channel.close(0, null);
		}
	}

	protected void channelSent(ChannelEvent event)
	{
		Channel active_channel = (Channel) m_openChannels.get(event.getChannelId());
		if(null != active_channel)
  		  active_channel.channelSent(event);
	}
	
	protected void multiChannelSent(ChannelEvent event) 
	{
		// The field is read once into lv, so the whole method uses one vector even if the
		// listeners are replaced during delivery.
		Vector lv = m_multiChannelListeners;
		
		// Send the multi channel event to the registered listeners
		if(lv != null && !lv.isEmpty()) 
		{
			Enumeration emNum = lv.elements();
			while(emNum.hasMoreElements()) 
			{
				MultiChannelEventListener listener = 
					(MultiChannelEventListener)emNum.nextElement();
				listener.multiChannelMsgReceived(event);
			}
		}
		// Default implementation
		else 
		{
			// Fallback fan-out example: for chList {3, 9} with only channel 3 open, channel 3 gets
			// one event with id -2147483644 carrying the shared message type, data and encryption
			// flag, and 9 is skipped.
			int[] chList = event.getChList();
			for(int i = 0 ; i < chList.length ; i++) 
			{
				// create integer object - used as key
				Integer intObj = new Integer(chList[i]);
				
				// A new Integer works as a key here because Integer equality compares values.
				Channel chObj = (Channel)m_openChannels.get(intObj);
				if(chObj == null) 
				{
					continue;
				}
				ChannelEvent chEvent = new ChannelEvent(this, -2147483644,
								intObj, event.getMessageType(), event.getData(), event.isEncrypted());
				
				chObj.channelSent(chEvent);
			}
		}
	}

	protected void channelDestroyed(ChannelEvent event)
	{
		// A destroyed event whose channel id is 0 returns at once and leaves the map untouched.
		// getChannelId() must be non-null, because intValue() is called on it.
		if((event.getChannelId()).intValue() == 0)
		{
			return;
		}
		
		// The entry is removed before the Channel's own handler runs. A second destroyed event for
		// the same id then finds nothing and does nothing.
		Channel destroyed_channel = (Channel) m_openChannels.remove(event.getChannelId());
		if(null != destroyed_channel)
		 destroyed_channel.channelDestroyed(event);
	}


	protected void loggedIn(LoginEvent event)
	{
		LoginListener ll;
		// A new Login is made on each login, so a Login kept from an earlier login is a different
		// object.
		m_login = new Login(this);
		event.setLogin(m_login);
		// Listeners receive the Login through the event, in registration order.
		Enumeration eum = m_logEventListeners.elements();
		
		while(eum.hasMoreElements())
		{
			ll = (LoginListener) eum.nextElement();
			ll.loggedIn(event);
		}
	}
 

	protected void loggedOut(LoginEvent event)
	{
		LoginListener ll;
		// Listeners hear of the logout before any channel is torn down, and m_login is still set
		// while they run.
		Enumeration eum = m_logEventListeners.elements();
		
		while(eum.hasMoreElements())
		{
			ll = (LoginListener) eum.nextElement();
			ll.loggedOut(event);
		}

		// Destroy all channels that this user has opened.
		Enumeration keys = m_openChannels.keys();
		Integer channelId;
		
		while(keys.hasMoreElements())
		{
			channelId = (Integer) keys.nextElement();
			// Each open channel gets a built event with id -2147483645, the id processChannelEvent
			// routes to channelDestroyed, and reason 0. Channels therefore get the same callback
			// as for any other destroy.
			ChannelEvent ce = new ChannelEvent(this, -2147483645, channelId, 0, null);
			
			channelDestroyed(ce);
		}
		// Cleared last, after the channels are gone; later My* events are then dropped.
		m_login = null;
	}

	
	////////////////////////////////////////////////////////////
	// Automatic reconnect methods
	//
	
	
	public void enableAutomaticReconnect(int maxNumberOfAttempts,
									     long maxTimeSpan)
	{
		// The reconnect settings always go through sendEvent, whatever the queue flag says, unlike
		// the login and channel requests.
		LoginEvent event = new LoginEvent(this, 8,
				maxNumberOfAttempts, maxTimeSpan);
		sendEvent(event);
	}

	public void disableAutomaticReconnect()
	{
		// Disabling also always queues, with id 7, so it is handled in the same order as other
		// queued events.
		LoginEvent event = new LoginEvent(this, 7);
		sendEvent(event);
	}

	public AwarenessPermissionManager createAwarenessPermissionManager(){
		// Lazy creation: repeated calls return the same manager.
		if(m_awarenessPermissionMgr == null)
			m_awarenessPermissionMgr = new AwarenessPermissionManager(this);
		
		return m_awarenessPermissionMgr;
	}

	public InetAddress getServerPovIp()
	{
		// Read straight from m_impl, like the other state getters.
		return m_impl.getServerPovIp();
	}
	
	
	public void loginWithoutCredentials(String loginName, String pubDispName, ServerAppService appService, InetAddress povAddress)
	{
		ConnectionHandler handler = ( (STBase) appService ).getConnectionHandler();
		// Logins without credentials record kind 3 and the connection's host, and use LoginEvent
		// id 9.
		STSessionHelperMgr.getInstance().getSTSessionHelper(getSession().getName()).setLoginInfo(3, getHostName(handler));

		if (StaticProps.m_putAllMessagesInDispatcherQueue)
			this.sendEvent(new LoginEvent(this, 9, null, loginName, pubDispName, handler, povAddress, ""));
		else
			m_impl.loginWithoutCredentials(null, loginName, pubDispName, handler, povAddress, "");
	}
	
	
	public void loginWithoutCredentials(String loginName, ServerAppService appService, InetAddress povAddress) 
	{
		ConnectionHandler handler = ( (STBase) appService ).getConnectionHandler();
		STSessionHelperMgr.getInstance().getSTSessionHelper(getSession().getName()).setLoginInfo(3, getHostName(handler));
		
		if (StaticProps.m_putAllMessagesInDispatcherQueue)
			this.sendEvent(new LoginEvent(this, 9, null, loginName, null, handler, povAddress, ""));
		else
			m_impl.loginWithoutCredentials(null, loginName, null, handler, povAddress, "");
	}
	
	public void loginWithoutCredentials(String loginName, String pubDispName, ServerAppService appService, InetAddress povAddress, String povHostName) 
	{
		ConnectionHandler handler = ( (STBase) appService ).getConnectionHandler();
		STSessionHelperMgr.getInstance().getSTSessionHelper(getSession().getName()).setLoginInfo(3, getHostName(handler));
		
		if (StaticProps.m_putAllMessagesInDispatcherQueue)
			this.sendEvent(new LoginEvent(this, 9, null, loginName, pubDispName, handler, povAddress, povHostName));
		else
			m_impl.loginWithoutCredentials(null, loginName, pubDispName, handler, povAddress, povHostName);
	}
	
	private String getHostName(ConnectionHandler handler) 
	{
		// Prefers the live connection's host. Only when the connection or its host is null does it
		// fall back to the ConnectionInfo host name. It returns null for a null handler or when
		// both sources are empty.
		String hostName = null;
		
		if(handler != null) 
		{
			// Example: a handler whose connection exists but has no host yet skips to
			// ConnectionInfo, and if getConnectionInfo() also returns null, the result stays null.
			if(handler.getConnection() != null && handler.getConnection().getHost() != null)
				hostName = handler.getConnection().getHost();
			else 
			{
				ConnectionInfo conInfo = handler.getConnectionInfo();
				if(conInfo != null)
					hostName = conInfo.getHostName();
			}
		}
		return hostName;
	}


	public void loginAsAnonByToken (
		String address, 
		String pubDispName, 
		ServerAppService appService,
		String sServer, 
		InetAddress povAddress, 
		String povHostName)
	{
		// A null address becomes the empty string, so both the event and the impl get a non-null
		// address; other arguments are passed as given.
		if (address == null)
			address = "";
		ConnectionHandler handler = ( (STBase) appService ).getConnectionHandler();
		// Records kind 6 with the session helper and uses LoginEvent id 13, carrying sServer
		// alongside the borrowed handler.
		STSessionHelperMgr.getInstance().getSTSessionHelper(getSession().getName()).setLoginInfo(6, getHostName(handler));
		LoginEvent event = new LoginEvent(this, 13, null, address, pubDispName, sServer, handler, povAddress, povHostName);
		if (StaticProps.m_putAllMessagesInDispatcherQueue)
			sendEvent (event);
		else
			m_impl.loginAsAnonByToken(null, address, pubDispName, sServer, handler, povAddress, povHostName);
	}
}
