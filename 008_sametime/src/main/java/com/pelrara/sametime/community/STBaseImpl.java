/*
 * Sits between the session's event dispatcher and the kernel it extends, in both directions.
 * Incoming events are sorted by their class in processSTEvent and turned into kernel calls such as
 * logins, channel operations, one-time sends and status or privacy updates. The kernel's on*
 * callbacks go the other way: each becomes an event that sendEvent hands back to the dispatcher,
 * but only while the component is active. m_loggingIn lets only one login be pending at a time.
 * The reconnect fields, the timer and onLogout together drive automatic reconnection after certain
 * logout reasons.
 */
package com.pelrara.sametime.community;

import com.pelrara.sametime.community.kernel.VpKernel;
import com.pelrara.sametime.community.kernel.connhandler.ConnectionHandler;
import com.pelrara.sametime.core.comparch.DuplicateObjectException;
import com.pelrara.sametime.core.comparch.MessageDispatcher;
import com.pelrara.sametime.core.comparch.STCompApi;
import com.pelrara.sametime.core.comparch.STCompEvent;
import com.pelrara.sametime.core.comparch.STEvent;
import com.pelrara.sametime.core.comparch.STEventListener;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.comparch.STSessionHelperMgr;
import com.pelrara.sametime.core.constants.EncLevel;
import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.core.types.STPrivacyList;
import com.pelrara.sametime.core.types.STUser;
import com.pelrara.sametime.core.types.STUserInstance;
import com.pelrara.sametime.core.types.STUserStatus;
import com.pelrara.sametime.core.util.Timer;
import com.pelrara.sametime.core.util.TimerListener;
import com.pelrara.sametime.token.Token;

import java.net.InetAddress;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Registers itself as the dispatcher's listener during construction, so events can arrive before
 * the start event sets m_active.
 */
public class STBaseImpl extends VpKernel implements STEventListener, TimerListener {

	// Stopping/starting of component state
	private boolean m_active = false;
	/**
	 * Set true just before any kernel login or reconnect is started. It is cleared by onLogin,
	 * onLogout, stop, or the empty-token path in loginByTokens. While it is true, every login
	 * entry point and timerTick refuse to start another attempt.
	 */
	private boolean m_loggingIn = false;

	/**
	 * Limit set by enableAutomaticReconnect and reset to zero by disableAutomaticReconnect. At
	 * zero, onLogout's check (failed < limit) can never hold, so no reconnect is ever scheduled.
	 */
	private int m_reconnectAttempts;
	/**
	 * Counts the logouts seen since automatic reconnection began. stopAutoReconnect resets it to
	 * zero, and it runs at the start of every login and after every successful login.
	 */
	private int m_failedReconnectAttempts;
	/**
	 * Created by enableAutomaticReconnect with this object as listener, so each tick calls
	 * timerTick. It is started only by onLogout and stopped by stopAutoReconnect.
	 */
	private Timer m_reconnectTimer;

	private Logger m_logger = Logger.getLogger("com.pelrara.sametime.community");

	/**
	 * Stores the session before subscribing, because stop and sendEvent later reach the dispatcher
	 * through it.
	 */
	public STBaseImpl(STSession session) throws DuplicateObjectException {
		super();
		m_session = session;
		m_session.getDispatcher().addSTEventListener(this);
	}

	public void start() {
		if (m_logger.isLoggable(Level.FINER)) {
			m_logger.logp(Level.FINER, this.getClass().getName(), "start", this + ": Start Called.");
		}
	}

	/**
	 * Unsubscribes first, so no further events reach processSTEvent. It then cancels any pending
	 * reconnect. A session that is logged in or mid-login is ended with reason 0, which is not one
	 * of onLogout's reconnect reasons, so it produces no new reconnect attempt.
	 */
	public void stop() {
		if (m_logger.isLoggable(Level.FINER)) {
			m_logger.logp(Level.FINER, this.getClass().getName(), "stop", this + ": Stop Called.");
		}
		MessageDispatcher md = m_session.getDispatcher();
		if (md != null) {
			md.removeSTEventListener(this);
		}
		stopAutoReconnect();

		if (isLoggedIn() || m_loggingIn) {
			logout(0);
			m_loggingIn = false;
		}
	}

	/**
	 * Every login entry point follows the same pattern. It returns false with no side effects
	 * while a session exists or a login is pending. Otherwise it cancels any reconnect timer and
	 * resets the failure count, marks the login as pending, and stores the handler, address and
	 * location before delegating to the kernel login.
	 */
	public synchronized boolean loginByPassword(String host, String loginName, String password, String key, ConnectionHandler ch,
			InetAddress ip, String location) {
		if (isLoggedIn() || m_loggingIn)
			return false;
		stopAutoReconnect();
		m_loggingIn = true;
		setConnectionHandler(ch);
		setIp(ip);
		setLocation(location);
		return super.loginByPassword(host, loginName, password, key);
	}

	/**
	 * Same as the String variant, but takes the password as a char array.
	 */
	public synchronized boolean loginByPassword(String host, String loginName, char[] password, String key, ConnectionHandler ch, InetAddress ip,
			String location) {
		if (isLoggedIn() || m_loggingIn)
			return false;
		stopAutoReconnect();
		m_loggingIn = true;
		setConnectionHandler(ch);
		setIp(ip);
		setLocation(location);
		return super.loginByPassword(host, loginName, password, key);
	}

	/**
	 * Token login, following the same guard and setup steps as the password logins.
	 */
	public synchronized boolean loginByToken(String host, String loginName, String token, String key, ConnectionHandler ch, InetAddress ip, String location) {
		if (isLoggedIn() || m_loggingIn)
			return false;
		stopAutoReconnect();
		m_loggingIn = true;
		setConnectionHandler(ch);
		setIp(ip);
		setLocation(location);
		return super.loginByToken(host, loginName, token, key);
	}

	/**
	 * Anonymous login with a token, using the same guard and setup sequence as the other logins.
	 */
	public synchronized boolean loginAsAnonByToken(String host, String loginName, String token, String key, ConnectionHandler ch, InetAddress ip,
			String location) {
		if (isLoggedIn() || m_loggingIn)
			return false;
		stopAutoReconnect();
		m_loggingIn = true;
		setConnectionHandler(ch);
		setIp(ip);
		setLocation(location);
		return super.loginAsAnonByToken(host, loginName, token, key);
	}

	/**
	 * Asks the session helper registered under this session's name whether it can take several
	 * tokens. If it cannot, only the first token is used.
	 */
	public synchronized boolean loginByTokens(String host, String loginName, Token[] tokens, String key, ConnectionHandler ch, InetAddress ip,
			String location) {
		if (isLoggedIn() || m_loggingIn)
			return false;
		stopAutoReconnect();
		m_loggingIn = true;
		setConnectionHandler(ch);
		setIp(ip);
		setLocation(location);

		// if multiple tokens are not supported use the first one.
		if (!STSessionHelperMgr.getInstance().getSTSessionHelper(this.m_session.getName()).multipleTokensSupported()) {
			// An empty array starts no kernel login, so the pending flag is cleared here.
			// Otherwise it would stay true and block every later login.
			if (tokens.length > 0)
				return super.loginByToken(host, loginName, tokens[0].getTokenString(), key);
			else {
				m_loggingIn = false;
				return false;
			}
		} else
			return super.loginByTokens(host, loginName, tokens, key);

	}

	/**
	 * Anonymous login without a token, using the same guard and setup sequence.
	 */
	public synchronized boolean loginAsAnon(String host, String loginName, String key, ConnectionHandler ch, InetAddress ip, String location) {
		if (isLoggedIn() || m_loggingIn)
			return false;
		stopAutoReconnect();
		m_loggingIn = true;
		setConnectionHandler(ch);
		setIp(ip);
		setLocation(location);
		return super.loginAsAnon(host, loginName, key);
	}

	/**
	 * Uses the same pending guard, but sets no connection handler, address or location before
	 * delegating.
	 */
	public synchronized boolean loginAsServerApp(String host, short loginType, String loginName, int[] services) {
		if (m_logger.isLoggable(Level.FINEST)) {
			m_logger.logp(Level.FINEST, this.getClass().getName(), "loginAsServerApp", "enter");
		}

		if (isLoggedIn() || m_loggingIn) {
			if (m_logger.isLoggable(Level.FINER)) {
				m_logger.logp(Level.FINER, this.getClass().getName(), "loginAsServerApp", "already logged in");
			}

			return false;
		}
			
		this.stopAutoReconnect();
		m_loggingIn = true;
		return super.loginAsServerApp(host, loginType, loginName, services);
	}

	/**
	 * Only the no-argument logout is overridden. stop calls logout(int), so stop cancels the
	 * reconnect itself beforehand.
	 */
	public boolean logout() {
		stopAutoReconnect();
		return super.logout();
	}

	/**
	 * Has three outcomes. When inactive, the event is dropped and logged only at FINE. With a
	 * session and dispatcher present, the event is dispatched. Otherwise it is dropped with a
	 * WARNING naming which of the two was null.
	 */
	protected void sendEvent(STEvent event) {
		if (!this.isActive()) {
			// non-serious condition, will not log except for FINE
			if (m_logger.isLoggable(Level.FINE)) {
				m_logger.fine("Attempt to send an event after the component has been stopped. Event ID = 0x" + Integer.toHexString(event.getId()));
			}
		} else if (m_session != null && m_session.getDispatcher() != null) {
			m_session.getDispatcher().sendEvent(event);
		} else {
			// but could indicate something bad happening
			if (m_logger.isLoggable(Level.WARNING)) {
				m_logger.warning("Unable to send event, ID = 0x" + Integer.toHexString(event.getId()) + " - "
						+ (m_session == null ? "STSession is null." : "MessageDispatcher is null."));
			}
		}

	}

	public String toString() {
		return "{" + this.getName() + "(impl), STSession = " + this.m_session + "}";
	}

	public STSession getSession() {
		return m_session;
	}

	public String getName() {
		return "com.pelrara.sametime.community.STBase";
	}

	public boolean isActive() {
		return m_active;
	}

	/**
	 * Runs after the kernel's own login handling. It clears the pending flag and the failure
	 * count, so a later drop starts a fresh reconnect cycle, then announces LOGGED_IN with the
	 * host.
	 */
	protected void onLogin() {
		super.onLogin();
		m_loggingIn = false;
		stopAutoReconnect();
		LoginEvent loginEvt = new LoginEvent(this, LoginEvent.LOGGED_IN, this.getHost());
		sendEvent(loginEvt);
	}

	/**
	 * Worked example with a limit of 3. A first drop with a listed reason moves the failure count
	 * from 0 to 1, starts the timer, and sends LOGGED_OUT flagged as needing a reconnect. The next
	 * two failed reconnects raise the count to 2 and then 3 and send no event. The logout after
	 * the third failed reconnect fails the 3 < 3 check, stops the timer and sends a plain
	 * LOGGED_OUT.
	 */
	protected void onLogout(int reason) {
		super.onLogout(reason);
		LoginEvent logoutEvt = null;
		// check for reconnections
		if (m_failedReconnectAttempts < m_reconnectAttempts) {
			if (m_failedReconnectAttempts == 0) {
				boolean reconnectNeeded = false;
				// Only the listed reason codes start a reconnect. Any other reason on a first
				// logout yields a LOGGED_OUT event with the reconnect flag false and no timer.
				switch (reason) {
				case -2147483131:
				case -2147483125:
				case -2147483124:
				case -2147483116:
				case -2147483105:
				case -2147483106:
				case -2147483103:
				case -2147483101:
				case -2147483100:
				case -2147483099:
				case -2147483098:
				case -2147483623:
				case -2147483089:
					reconnectNeeded = true;
					m_failedReconnectAttempts++;
					m_reconnectTimer.start();
					break;
				}
				logoutEvt = new LoginEvent(this, LoginEvent.LOGGED_OUT, reason, this.getHost(), reconnectNeeded);
			} else {
				m_failedReconnectAttempts++;
			}
		} else {
			stopAutoReconnect();
			logoutEvt = new LoginEvent(this, LoginEvent.LOGGED_OUT, reason, this.getHost());
		}
		// Cleared on every branch so that the next timer tick, which skips while a login is
		// pending, can call reconnect again.
		m_loggingIn = false;
		if (logoutEvt != null)
			sendEvent(logoutEvt);
	}

	/**
	 * Forwards the kernel's channel data unchanged, boxing the channel id as an Integer for the
	 * event.
	 */
	protected void onCreateChannel(int chId, int sType, int prType, int prVersion, EncLevel conf, EncLevel intg, byte[] data, byte[] remoteAddr, STUserInstance ui,
			byte options) {
		super.onCreateChannel(chId, sType, prType, prVersion, conf, intg, data, remoteAddr, ui, options);
		ChannelEvent channelEvent = new ChannelEvent(this, ChannelEvent.CHANNEL_CREATED, new Integer(chId), sType, prType, prVersion, conf, intg, data,
				remoteAddr, ui, options);
		sendEvent(channelEvent);
	}

	/**
	 * Wraps the id in an STUser with empty name fields for the event. The method returns 1 in
	 * every case.
	 */
	protected int onAcceptChannel(int chId, int sType, int prType, int prVersion, EncLevel conf, byte[] data, byte[] remoteAddr, byte[] localAddr,
			STUserInstance ui, byte options, STId id) {
		super.onAcceptChannel(chId, sType, prType, prVersion, conf, data, remoteAddr, localAddr, ui, options, id);
		STUser usr = new STUser(id, "", "");
		ChannelEvent channelEvent = new ChannelEvent(this, ChannelEvent.CHANNEL_ACCEPTED, new Integer(chId), sType, prType, prVersion, conf, data,
				localAddr, ui, options, usr);
		sendEvent(channelEvent);
		return 1;
	}

	/**
	 * Announces the destroyed channel with the reason and destination address.
	 */
	protected void onDestroyChannel(int chId, int reason, byte[] destAddr) {
		super.onDestroyChannel(chId, reason, destAddr);
		ChannelEvent channelEvent = new ChannelEvent(this, ChannelEvent.CHANNEL_DESTROYED, new Integer(chId), reason, destAddr);
		sendEvent(channelEvent);
	}

	/**
	 * Reports a send on one channel, including the message type and whether the data was
	 * encrypted.
	 */
	protected void onSendOnChannel(int chId, short msgType, byte[] data, boolean encrypted) {
		super.onSendOnChannel(chId, msgType, data, encrypted);
		ChannelEvent channelEvent = new ChannelEvent(this, ChannelEvent.CHANNEL_SENT, new Integer(chId), msgType, data, encrypted);
		sendEvent(channelEvent);
	}

	/**
	 * Carries the whole id array, and always reports the send as not encrypted.
	 */
	protected void onMultiSendOnChannel(int[] chIds, short msgType, byte[] data) {
		super.onMultiSendOnChannel(chIds, msgType, data);
		ChannelEvent channelEvent = new ChannelEvent(this, ChannelEvent.MULTI_CHANNEL_SENT, chIds, msgType, data, false);
		sendEvent(channelEvent);
	}

	/**
	 * A one-time message received from a party becomes an OTM_RECIEVED event, with the request id
	 * boxed.
	 */
	protected void onSendTo(int reqId, STId partyId, int servType, int prType, int prVersion, short msgType, byte[] data) {
		super.onSendTo(reqId, partyId, servType, prType, prVersion, msgType, data);
		OTMEvent otmEvent = new OTMEvent(this, OTMEvent.OTM_RECIEVED, new Integer(reqId), partyId, servType, prType, prVersion, msgType, data);
		sendEvent(otmEvent);
	}

	/**
	 * Reports a refused one-time send, including the recipient and the reason.
	 */
	protected void onSendToDenied(int reqId, STId recipient, int reason) {
		super.onSendToDenied(reqId, recipient, reason);
		OTMEvent otmEvent = new OTMEvent(this, OTMEvent.OTM_DENIED, new Integer(reqId), recipient, reason);
		sendEvent(otmEvent);
	}

	/**
	 * Echoes the user status the kernel now holds.
	 */
	protected void onSetStatus(STUserStatus userStatus) {
		super.onSetStatus(userStatus);
		MyStatusEvent statusEvent = new MyStatusEvent(this, MyStatusEvent.STATUS_CHANGED, userStatus);
		sendEvent(statusEvent);
	}

	protected void onSetPrivacyList(STPrivacyList list) {
		super.onSetPrivacyList(list);
		MyPrivacyEvent privacyEvent = null;

		// Listeners receive the clone, not the list object the kernel passed in.
		STPrivacyList copy = (STPrivacyList) list.clone();
		privacyEvent = new MyPrivacyEvent(this, MyPrivacyEvent.PRIVACY_LIST_CHANGED, copy);
		sendEvent(privacyEvent);
	}

	/**
	 * The denial reason is boxed into the event.
	 */
	protected void onSetPrivacyDenied(int reason) {
		super.onSetPrivacyDenied(reason);
		MyPrivacyEvent privacyEvent = null;

		privacyEvent = new MyPrivacyEvent(this, MyPrivacyEvent.PRIVACY_DENIED, new Integer(reason));
		sendEvent(privacyEvent);
	}

	/**
	 * The numeric event ids used in these awareness, service and multicast events are passed as
	 * given.
	 */
	protected void onVisibilityRequested(STUser[] users) {
		super.onVisibilityRequested(users);
		AwarenessPermissionEvent awaPermEvent = new AwarenessPermissionEvent(this, -2147483647, users);
		sendEvent(awaPermEvent);
	}

	/**
	 * Forwards accepted visibility for the given users without calling the base class.
	 */
	protected void onAckVisibilityAccepted(STUser[] users) {
		AwarenessPermissionEvent awaPermEvent = new AwarenessPermissionEvent(this, -2147483646, users);
		sendEvent(awaPermEvent);
	}

	/**
	 * Forwards cancelled visibility for the given users, also without calling the base class.
	 */
	protected void onVisibilityCancelled(STUser[] users) {
		AwarenessPermissionEvent awaPermEvent = new AwarenessPermissionEvent(this, -2147483645, users);
		sendEvent(awaPermEvent);
	}

	/**
	 * Reports that a service of the given type was sensed.
	 */
	protected void onServiceSensed(int serviceType) {
		super.onServiceSensed(serviceType);
		ServiceEvent servEvent = new ServiceEvent(this, -2147483647, serviceType);
		sendEvent(servEvent);
	}

	/**
	 * Passes an administrator message text on to listeners.
	 */
	protected void onAdminMsg(String msg) {
		super.onAdminMsg(msg);
		AdminMsgEvent adminMsgEvent = new AdminMsgEvent(this, AdminMsgEvent.MSG_RECEIVED, msg);
		sendEvent(adminMsgEvent);
	}

	/**
	 * Forwards a multicast from the sender, with its message type and payload.
	 */
	protected void onMultiCast(STUser sender, short msgType, byte[] data) {
		super.onMultiCast(sender, msgType, data);
		MultiCastEvent multiCastEvent = new MultiCastEvent(this, -2147483647, sender, msgType, data);
		sendEvent(multiCastEvent);
	}

	/**
	 * Confirms the user name that was set.
	 */
	protected void onSetUserName(String name) {
		super.onSetUserName(name);
		MyNameEvent nameEvent = new MyNameEvent(this, MyNameEvent.USER_NAME_SET, name);
		sendEvent(nameEvent);
	}

	/**
	 * Reports a refused name change, with the reason boxed.
	 */
	protected void onSetUserNameDenied(int reason) {
		super.onSetUserNameDenied(reason);
		MyNameEvent nameEvent = new MyNameEvent(this, MyNameEvent.USER_NAME_DENIED, new Integer(reason));
		sendEvent(nameEvent);
	}

	/**
	 * The class checks run in order and the first match wins, so the generic STCompEvent branch
	 * handles only events that none of the earlier checks matched. Id 0 runs start and then
	 * activates. Id 1 deactivates before calling stop, so any event sendEvent is asked to send
	 * during stop is dropped.
	 */
	public void processSTEvent(STEvent event) {
		if (event instanceof ChannelEvent) {
			processChannelEvent((ChannelEvent) event);
		} else if (event instanceof LoginEvent) {
			processLoginEvent((LoginEvent) event);
		} else if (event instanceof OTMEvent) {
			processOtmEvent((OTMEvent) event);
		} else if (event instanceof ServiceEvent) {
			processServiceEvent((ServiceEvent) event);
		} else if (event instanceof MyPrivacyEvent) {
			processMyPrivacyEvent((MyPrivacyEvent) event);
		} else if (event instanceof MyStatusEvent) {
			processMyStatusEvent((MyStatusEvent) event);
		} else if (event instanceof MyNameEvent) {
			processNameEvent((MyNameEvent) event);
		} else if (event instanceof AdminMsgEvent) {
			processAdminEvent((AdminMsgEvent) event);
		} else if (event instanceof MultiCastEvent) {
			processMultiCastEvent((MultiCastEvent) event);
		} else if (event instanceof STCompEvent) {
			switch (event.getId()) {
			case 0:
				start();
				m_active = true;
				event.setConsumed(true);
				break;
			case 1:
				m_active = false;
				stop();
				event.setConsumed(true);
				break;
			}
		}

	}

	/**
	 * Does nothing when the component is loaded.
	 */
	public void componentLoaded(STCompApi api) {
	}

	/**
	 * Records the operation name before each kernel call, so the warning identifies it. An
	 * exception is logged rather than propagated, and in that case the event is not marked
	 * consumed.
	 */
	protected void processChannelEvent(ChannelEvent evt) {
		String type = "unknown";
		try {
			switch (evt.getId()) {
			case ChannelEvent.CREATE_CHANNEL:
				type = "CREATE_CHANNEL";
				createChannel(evt.getChannelId(), evt.getToId(), evt.getServiceType(), evt.getProtocolType(), evt.getProtocolVersion(), evt.getEncLevel(), evt
						.getData(), evt.getOptions(), evt.getPriority(), evt.getCreator());
				evt.setConsumed(true);
				break;
			case ChannelEvent.DESTROY_CHANNEL:
				type = "DESTROY_CHANNEL";
				destroyChannel(evt.getChannelId(), evt.getReason(), evt.getData());
				evt.setConsumed(true);
				break;
			case ChannelEvent.SEND_ON_CHANNEL:
				type = "SEND_ON_CHANNEL";
				sendOnChannel(evt.getChannelId(), evt.getMessageType(), evt.getData(), evt.isEncrypted());
				evt.setConsumed(true);
				break;
			case ChannelEvent.ACCEPT_CHANNEL:
				type = "ACCEPT_CHANNEL";
				// Passes null for the local address argument and takes the acceptor from the
				// event.
				acceptChannel(evt.getChannelId(), evt.getServiceType(), evt.getProtocolType(), evt.getProtocolVersion(), evt.getEncLevel(), evt.getData(), null,
						evt.getRemoteInfo(), evt.getPriority(), evt.getAccpetor());
				evt.setConsumed(true);
				break;
			case ChannelEvent.SEND_ON_MULTI_CHANNEL:
				type = "SEND_ON_MULTI_CHANNEL";
				multiSendOnChannel(evt.getChList(), evt.getMessageType(), evt.getData(), evt.isEncrypted());
				evt.setConsumed(true);
				break;
			case ChannelEvent.REDIRECT_CHANNEL:
				type = "REDIRECT_CHANNEL";
				redirectChannel(evt.getChannelId(), evt.getToId(), evt.getEncLevel(), evt.getData(), evt.isRedirectContinue());
				evt.setConsumed(true);
				break;
			}
		} catch (Exception e) {
			m_logger.log(Level.WARNING, "Unexpected exception procoessing ChannelEvent type ["+type+"]", e);
		}
	}

	/**
	 * Maps each request id to the matching login, logout, service or reconnect call. The boolean
	 * results of the login methods are discarded, so a login refused by the pending guard still
	 * marks the event consumed.
	 */
	protected void processLoginEvent(LoginEvent evt) {
		if (m_logger.isLoggable(Level.FINER)) {
			m_logger.logp(Level.FINER, this.getClass().getName(), "STPROXYDEBUG processLoginEvent", "m_session=" + m_session + " event=" + evt + " name="
					+ evt.getLoginName());
		}

		switch (evt.getId()) {
		case LoginEvent.LOGIN_BY_PASSWORD:
			loginByPassword(evt.getHost(), evt.getLoginName(), evt.getPassword(), evt.getCommunity(), evt.getConnectionHandler(), evt.getIp(), evt.getLocation());
			evt.setConsumed(true);
			break;
		case LoginEvent.LOGIN_BY_PASSWORD_CHARS:
			loginByPassword(evt.getHost(), evt.getLoginName(), evt.getPasswordChars(), evt.getCommunity(), evt.getConnectionHandler(), evt.getIp(), evt
					.getLocation());
			evt.setConsumed(true);
			break;
		case LoginEvent.LOGIN_BY_TOKEN:
			// The token travels in the event's password field.
			loginByToken(evt.getHost(), evt.getLoginName(), evt.getPassword(), evt.getCommunity(), evt.getConnectionHandler(), evt.getIp(), evt.getLocation());
			evt.setConsumed(true);
			break;
		case LoginEvent.LOGIN_BY_TOKENS:
			loginByTokens(evt.getHost(), evt.getLoginName(), evt.getTokens(), evt.getCommunity(), evt.getConnectionHandler(), evt.getIp(), evt.getLocation());
			evt.setConsumed(true);
			break;
		// Anonymous login without a token, using the event's community as the key.
		case LoginEvent.LOGIN_ANONYMOUS:
			loginAsAnon(evt.getHost(), evt.getLoginName(), evt.getCommunity(), evt.getConnectionHandler(), evt.getIp(), evt.getLocation());
			evt.setConsumed(true);
			break;
		case LoginEvent.LOGIN_NO_CREDENTIALS:
			// Takes the login path that needs only a connection handler, with no credentials.
			loginWithoutCredentials(evt.getHost(), evt.getLoginName(), evt.getCommunity(), evt.getConnectionHandler(), evt.getIp(), evt.getLocation());
			evt.setConsumed(true);
			break;
		case LoginEvent.LOGIN_AS_SERVER_APP:
			// A server application login passes the login type and service list, but no handler,
			// address or location.
			loginAsServerApp(evt.getHost(), evt.getLoginType(), evt.getLoginName(), evt.getServiceTypes());
			evt.setConsumed(true);
		case LoginEvent.LOGIN_ANONYMOUS_BY_TOKEN:
			// Also reads its token from the password field.
			loginAsAnonByToken(evt.getHost(), evt.getLoginName(), evt.getPassword(), evt.getCommunity(), evt.getConnectionHandler(), evt.getIp(), evt
					.getLocation());
			evt.setConsumed(true);
			break;
		// Ends the session with no reason, through the override that also cancels reconnection.
		case LoginEvent.LOGOUT:
			logout();
			evt.setConsumed(true);
			break;
		// Ends the session with the reason carried in the event.
		case LoginEvent.LOGOUT_WITH_REASON:
			logout(evt.getReason());
			evt.setConsumed(true);
			break;
		case LoginEvent.SERVICE_UP:
			// Reports that the listed service types are available.
			serviceUp(evt.getServiceTypes());
			evt.setConsumed(true);
			break;
		case LoginEvent.SERVICE_DOWN:
			// Reports that the listed service types are no longer available.
			serviceDown(evt.getServiceTypes());
			evt.setConsumed(true);
			break;
		case LoginEvent.DISABLE_AUTOMATIC_RECONNECT:
			// Stops any pending reconnect and sets the limit to zero.
			disableAutomaticReconnect();
			evt.setConsumed(true);
			break;
		case LoginEvent.ENABLE_AUTOMATIC_RECONNECT:
			// Sets a new reconnect limit and a new delay between reconnect attempts.
			enableAutomaticReconnect(evt.getNumOfReconnectAttempts(), evt.getSleepTimeBetweenReconnects());
			break;
		}
	}

	/**
	 * Ids other than the listed ones are left unconsumed for other listeners.
	 */
	protected void processOtmEvent(OTMEvent evt) {
		switch (evt.getId()) {
		case OTMEvent.OTM_SEND:
			// Sends a one-time message, passing through every field of the event.
			sendTo(evt.getReqId(), evt.getPartyId(), evt.getServiceType(), evt.getPrType(), evt.getPrVersion(), evt.getMsgType(), evt.getData());
			evt.setConsumed(true);
			break;
		case OTMEvent.OTM_DENY:
			// Refuses a one-time send for the given request and party.
			denySend(evt.getReqId(), evt.getPartyId(), evt.getReason());
			evt.setConsumed(true);
			break;
		}
	}

	/**
	 * The only request handled is a sense request for one service type.
	 */
	protected void processServiceEvent(ServiceEvent evt) {
		switch (evt.getId()) {
		case ServiceEvent.SENSE_SERVICE:
			senseService(evt.getServiceType());
			evt.setConsumed(true);
			break;
		}
	}

	/**
	 * Only id 1 is handled, and it applies the privacy list from the event.
	 */
	protected void processMyPrivacyEvent(MyPrivacyEvent evt) {
		switch (evt.getId()) {
		case 1:
			setPrivacyList(evt.getPrivacyList());
			evt.setConsumed(true);
			break;
		}
	}

	/**
	 * Only id 1 is handled, and it sets the user status.
	 */
	protected void processMyStatusEvent(MyStatusEvent evt) {
		switch (evt.getId()) {
		case 1:
			setUserStatus(evt.getStatus());
			evt.setConsumed(true);
			break;
		}
	}

	/**
	 * Only id 1 is handled, and it sets the user name.
	 */
	protected void processNameEvent(MyNameEvent evt) {
		switch (evt.getId()) {
		case 1:
			setUserName(evt.getName());
			evt.setConsumed(true);
			break;
		}
	}

	/**
	 * Only id 1 is handled, and it sends an administrator message.
	 */
	protected void processAdminEvent(AdminMsgEvent evt) {
		switch (evt.getId()) {
		case 1:
			adminMsg(evt.getMsgText());
			evt.setConsumed(true);
			break;
		}
	}

	/**
	 * Only id 1 is handled, and it sends a multicast to the listed recipients.
	 */
	protected void processMultiCastEvent(MultiCastEvent evt) {
		switch (evt.getId()) {
		case 1:
			sendMultiCastMsg(evt.getRecipients(), evt.getType(), evt.getData());
			evt.setConsumed(true);
			break;
		}
	}

	/**
	 * Cancels any earlier timer before replacing it, and resets the count. The new timer is not
	 * started here; onLogout starts it on the first logout with a reconnect reason.
	 */
	private void enableAutomaticReconnect(int numOfReconnectAttempts, long sleepTimeBetweenReconnects) {
		stopAutoReconnect();
		this.m_reconnectAttempts = numOfReconnectAttempts;
		m_failedReconnectAttempts = 0;
		m_reconnectTimer = new Timer(sleepTimeBetweenReconnects, this);
	}

	/**
	 * With the limit at zero, every later onLogout takes the final branch and sends a plain
	 * LOGGED_OUT.
	 */
	private void disableAutomaticReconnect() {
		stopAutoReconnect();
		this.m_reconnectAttempts = 0;
	}

	/**
	 * Does nothing while a login is pending or a session exists. The flag is set before reconnect,
	 * so ticks during the attempt are skipped and manual logins are refused until onLogin or
	 * onLogout clears it.
	 */
	public synchronized boolean timerTick() {
		if (m_loggingIn || isLoggedIn()) {
			return true;
		}
		m_loggingIn = true;
		reconnect();
		return true;
	}

	/**
	 * Resets the failure count even when no timer exists. Each login entry point calls this, so
	 * manual logins start counting from zero.
	 */
	private void stopAutoReconnect() {
		if (m_logger.isLoggable(Level.FINEST)) {
			m_logger.logp(Level.FINEST, this.getClass().getName(), "stopAutoReconnect", "enter");
		}
		// The timer is null until enableAutomaticReconnect first runs.
		if (null != m_reconnectTimer) {
			if (m_logger.isLoggable(Level.FINER)) {
				m_logger.logp(Level.FINER, this.getClass().getName(), "stopAutoReconnect", "stop timer");
			}
			m_reconnectTimer.stop();
		}
		m_failedReconnectAttempts = 0;
	}

	/**
	 * Checks only the pending flag, not whether a session already exists. It also refuses a null
	 * connection handler. Both refusals return false before any state changes.
	 */
	public synchronized boolean loginWithoutCredentials(String host, String loginName, String key, ConnectionHandler ch, InetAddress ip, String location) {
		if (m_loggingIn) {
			return false;
		}
		// if connection handler is null
		if (ch == null)
			return false;
		stopAutoReconnect();
		m_loggingIn = true;
		setConnectionHandler(ch);
		setIp(ip);
		setLocation(location);
		return super.loginWithoutCredentials(host, loginName, key);
	}
}
