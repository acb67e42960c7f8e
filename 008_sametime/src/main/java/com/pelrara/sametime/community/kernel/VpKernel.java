/*
 * Drives one client login session over a connection. It builds login, channel and status messages
 * and sends them through a ConnectionHandler. It turns the server's replies, dispatched by message
 * type in onReceive, into protected on* callbacks that subclasses can override. Login runs in
 * stages: startLogin connects, optionally with a Diffie-Hellman key exchange; handleKeyExchange or
 * onConnected sends the handshake; handleHandshakeAck protects the credentials and sends the
 * login; handleLoginAck records the user instance and the data for a later quick relogin.
 * Sub-channels live in m_openChannels with their own encryption data and priority, and
 * onConnectionClosed resets the per-connection state.
 */
package com.pelrara.sametime.community.kernel;

import com.pelrara.sametime.community.kernel.connhandler.CnlMsgListener;
import com.pelrara.sametime.community.kernel.connhandler.ConnectionHandler;
import com.pelrara.sametime.community.kernel.connhandler.MasterCnlListener;
import com.pelrara.sametime.community.kernel.enc.EncData;
import com.pelrara.sametime.community.kernel.enc.EncMngr;
import com.pelrara.sametime.community.kernel.vpkmsg.VpkMsgAcceptCnl;
import com.pelrara.sametime.community.kernel.vpkmsg.VpkMsgAdminMsg;
import com.pelrara.sametime.community.kernel.vpkmsg.VpkMsgCreateCnl;
import com.pelrara.sametime.community.kernel.vpkmsg.VpkMsgDestroyCnl;
import com.pelrara.sametime.community.kernel.vpkmsg.VpkMsgEncKey;
import com.pelrara.sametime.community.kernel.vpkmsg.VpkMsgHandshake;
import com.pelrara.sametime.community.kernel.vpkmsg.VpkMsgIn;
import com.pelrara.sametime.community.kernel.vpkmsg.VpkMsgLogin;
import com.pelrara.sametime.community.kernel.vpkmsg.VpkMsgLoginCont;
import com.pelrara.sametime.community.kernel.vpkmsg.VpkMsgMultiCast;
import com.pelrara.sametime.community.kernel.vpkmsg.VpkMsgMultiSendOnCnls;
import com.pelrara.sametime.community.kernel.vpkmsg.VpkMsgOut;
import com.pelrara.sametime.community.kernel.vpkmsg.VpkMsgQueryCommunities;
import com.pelrara.sametime.community.kernel.vpkmsg.VpkMsgRedirectCnl;
import com.pelrara.sametime.community.kernel.vpkmsg.VpkMsgSendOnCnl;
import com.pelrara.sametime.community.kernel.vpkmsg.VpkMsgSendTo;
import com.pelrara.sametime.community.kernel.vpkmsg.VpkMsgSendToDenied;
import com.pelrara.sametime.community.kernel.vpkmsg.VpkMsgSenseService;
import com.pelrara.sametime.community.kernel.vpkmsg.VpkMsgServerLogin;
import com.pelrara.sametime.community.kernel.vpkmsg.VpkMsgServiceDown;
import com.pelrara.sametime.community.kernel.vpkmsg.VpkMsgServiceUp;
import com.pelrara.sametime.community.kernel.vpkmsg.VpkMsgSetNewPrivacyList;
import com.pelrara.sametime.community.kernel.vpkmsg.VpkMsgSetOldPrivacyList;
import com.pelrara.sametime.community.kernel.vpkmsg.VpkMsgSetPrivacyMode;
import com.pelrara.sametime.community.kernel.vpkmsg.VpkMsgSetUserName;
import com.pelrara.sametime.community.kernel.vpkmsg.VpkMsgSetUserStatus;
import com.pelrara.sametime.core.comparch.STCompPart;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.comparch.STSessionHelperMgr;
import com.pelrara.sametime.core.constants.EncLevel;
import com.pelrara.sametime.core.constants.STError;
import com.pelrara.sametime.core.logging.TkLogger;
import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.core.types.STLoginId;
import com.pelrara.sametime.core.types.STObject;
import com.pelrara.sametime.core.types.STPrivacyList;
import com.pelrara.sametime.core.types.STServer;
import com.pelrara.sametime.core.types.STUser;
import com.pelrara.sametime.core.types.STUserInstance;
import com.pelrara.sametime.core.types.STUserStatus;
import com.pelrara.sametime.core.util.Debug;
import com.pelrara.sametime.core.util.NdrOutputStream;
import com.pelrara.sametime.core.util.RandomGenerator;
import com.pelrara.sametime.core.util.UtilLibrary;
import com.pelrara.sametime.core.util.connection.Connection;
import com.pelrara.sametime.core.util.connection.ConnectionInfo;
import com.pelrara.sametime.core.util.enc.DiffieHellman;
import com.pelrara.sametime.core.util.enc.RC2Cipher;
import com.pelrara.sametime.token.Token;

import java.io.IOException;
import java.io.UTFDataFormatException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.logging.Logger;

/**
 * Registers itself with the connection handler twice over: as the master-channel listener, and as
 * the listener of each sub-channel it opens or accepts. Inbound messages for all of these reach
 * onReceive.
 */
public class VpKernel implements MasterCnlListener, CnlMsgListener {

	// static fields
	private final static short ST_MAJOR_VERSION = 30;
	/**
	 * Sent as the client version in every handshake, together with ST_MAJOR_VERSION.
	 */
	private final static short ST_MINOR_VERSION = 0x2328;
	/**
	 * Compared against m_serverVersion, which packs the server's major version in the high 16 bits
	 * and its minor version in the low 16 bits. Only at or above this value does
	 * handleHandshakeAck read the TLS-upgrade flag for a server-application login.
	 */
	private final static int SAMETIME9 = 0x1E2328;
	/**
	 * Servers whose minor version reaches this value get Diffie-Hellman protected credentials for
	 * auth types 0, 1 and 8. Older servers get the RC2-40 wrapper, and only for passwords.
	 */
	private final static short DIFFIE_SERVER_MINOR_VERSION = 26;
	/**
	 * isGroupPrivacySupported compares the server minor version with this value. The result
	 * selects the new privacy-list format when sending a list, when reading the login ack and when
	 * handling requestors.
	 */
	private final static short GROUP_PRIVACY_SERVER_MINOR_VERSION = 0x1D4D;

	private final static short ST_PRIV_MODE_INVISIBLE = 0;
	private final static short ST_PRIV_MODE_VISIBLE = 1;

	/**
	 * Key size in bytes, both for the connection key derived in handleKeyExchange and for the RC2
	 * operations on the quick-relogin token.
	 */
	private static final int RC2_KEY_LENGTH = 16;

	// fields
	protected STSession m_session = null;
	/**
	 * Bit field sent in the handshake and the login. Bit 0x2000 marks a server-application login.
	 * Bit 0x800 is set by the anonymous logins and is required by setUserName. The password, token
	 * and no-credential logins clear both bits.
	 */
	private short m_loginType;
	/**
	 * Set by handleLoginAck and cleared by onConnectionClosed; isLoggedIn tests it for null.
	 */
	private STUserInstance m_userInstance;
	/**
	 * Server major and minor versions from the handshake ack. They are zeroed on close and rebuilt
	 * from m_serverVersion in handleLoginAck when still zero.
	 */
	private short m_major;
	private short m_minor;
	private InetAddress m_ip;
	/**
	 * Becomes true once setIp receives a non-null address. While it is set, the handshake IP is
	 * not replaced by the socket's local address and the server-seen IP is not published to the
	 * session helper. Only onConnectionClosed clears it.
	 */
	private boolean m_specificIpSet;
	private short m_loginProperty;
	private String m_appName;
	/**
	 * This client's IP as the server reports it in the handshake ack. It is also used as m_ip when
	 * no local address could be found.
	 */
	private InetAddress m_serverPovIp;
	private String m_host;
	private String m_name;
	/**
	 * Credentials for the next login message. handleHandshakeAck may replace it with a
	 * Diffie-Hellman or RC2-40 wrapper around the original.
	 */
	private VpkAuthInfo m_authInfo;
	private String m_communityForLogin;
	/**
	 * Service types announced in a server-application login; loginAsServerApp never leaves it
	 * null.
	 */
	private int[] m_serviceTypes;
	private short m_privacyMode;
	STPrivacyList m_privacyList;
	private STUserStatus m_status;
	/**
	 * Holds (major << 16) | minor; for example major 30 and minor 26 give 0x1E001A. Unlike m_major
	 * and m_minor it is not reset when the connection closes.
	 */
	private int m_serverVersion;
	/**
	 * Maps an Integer channel id to its VpChannel. It holds channels created locally and still
	 * awaiting an accept, as well as received channels not yet accepted.
	 */
	private Hashtable m_openChannels;
	/**
	 * When true, a redirect in handleAuthPassed is answered with a fresh login to the new server
	 * instead of a login-continue. It is forced off for kernels with a non-zero master channel.
	 */
	private boolean m_autoRelogin;
	/**
	 * Set by handleAuthPassed when continuing after a redirect. handleHandshakeAck then sends no
	 * login message for one ack and clears it.
	 */
	private boolean m_weAreRedirected;
	/**
	 * Server reported as the one we connected to. It comes from the redirect message when one was
	 * read, and otherwise from the login ack's user instance.
	 */
	private STServer m_connectingServer;
	/**
	 * Set when m_connectingServer came from the redirect message, so that handleLoginAck keeps it.
	 * It is reset after each login ack.
	 */
	private boolean m_readIDFromAuthMessage;
	/**
	 * Zero when this kernel opens its own connection. Otherwise it is a unique id from STCompPart,
	 * assigned when startLogin reuses a ready connection handler.
	 */
	private int m_masterChannelId;
	private ConnectionHandler m_connectionHandler;
	/**
	 * Connections from setConnectivity. They are passed to ConnectionHandler.connect and inspected
	 * for TLS capability in createEncKeyMsg.
	 */
	private Connection[] m_connectionsToTry;
	/**
	 * Keep-alive rate handed to each new connection handler and pushed to the current one; it
	 * stays -1 until setKeepAliveRate is called.
	 */
	private long m_keepAliveRate;

	/*
	 * the auth info originally supplied for the logon. m_authInfo may be
	 * replaced with a diffie-encrypted version in the course of the logon.
	 */
	private VpkAuthInfo m_originalAuthInfo;
	private String m_clusterName;
	/**
	 * Quick-relogin token as received in the login ack, decryptable with m_prevAgreedKey. It is
	 * null when the server sent none or the read failed.
	 */
	private byte[] m_quickTokenEncrypted;
	/**
	 * Seconds after m_prevLogoutTime during which a quick relogin may be attempted; 0 disables it.
	 */
	private long m_quickTokenCacheTime;
	/**
	 * Diffie-Hellman agreed key from the last protected login. It is reset at each handshake ack
	 * and is needed to decrypt and re-encrypt the quick token.
	 */
	private byte[] m_prevAgreedKey;
	private String m_prevName;
	/**
	 * Community id optionally sent at the end of the login ack. getCommunityId returns it, and it
	 * is not cleared on disconnect.
	 */
	private String m_configredCommunityId;
	/**
	 * handleLoginAck sets this to the very object held in m_originalAuthInfo, and
	 * mayAttemptQuickRelogin compares against it.
	 */
	private VpkAuthInfo m_prevAuthInfo;
	private String m_prevCommunity;
	private String m_prevLoginId;
	/**
	 * Seconds since the epoch at the last connection close. The quick-token validity window starts
	 * here.
	 */
	long m_prevLogoutTime;
	/**
	 * IP used in the last successful login. A quick relogin in createHandshakeMsg and reconnect
	 * both restore it into m_ip.
	 */
	private InetAddress m_prevIp;
	private String m_location;
	/**
	 * Location used in the last successful login; reconnect restores it into m_location.
	 */
	private String m_prevLocation;

	/**
	 * Status and force flag put into the handshake when it is built with attachIp true.
	 * handleSetStatus keeps m_userStatusOnLogin current.
	 */
	private boolean m_forceChangeStatus;
	private STUserStatus m_userStatusOnLogin;
	/**
	 * Whether the next connection starts with a key exchange. Every login call sets it back to
	 * true, and onConnectionClosed turns it off after a close with its specific reason code.
	 */
	private boolean m_encryptConnection;

	/**
	 * Diffie-Hellman generator and private key for the connection key exchange. setupEncKeys
	 * creates them before the key-exchange messages are built.
	 */
	DiffieHellman m_keyGenerator;
	byte[] m_privateKey;

	private Logger m_logger;
	/**
	 * Makes startLogin return early while a login is already running. It is cleared on connect
	 * failure and on connection close.
	 */
	private boolean m_loginInProcess;
	/**
	 * handleKeyExchange ignores key-exchange messages unless this is set. startLogin sets it when
	 * encrypting, and it is cleared after the handshake is sent.
	 */
	private boolean m_keyExchangeInProcess;
	/**
	 * Whether the server answered the handshake in the new IP format; the value is passed into
	 * channel create and accept messages.
	 */
	private boolean m_useNgIpFormat;
	/**
	 * Set by loginByTokens so that diffieEncryptAuth picks the multi-token message type; that call
	 * clears it.
	 */
	private boolean m_loginByTokensInProgress;

	// constructor
	protected VpKernel() {
		m_userInstance = null;
		m_loginType = 4097;
		m_major = 0;
		m_minor = 0;
		m_ip = null;
		m_specificIpSet = false;
		m_appName = "";
		m_serverPovIp = null;
		m_loginProperty = 0;
		m_name = null;
		m_authInfo = null;
		m_communityForLogin = null;
		m_serviceTypes = null;
		m_status = null;
		m_serverVersion = 0;
		m_openChannels = new Hashtable();
		m_autoRelogin = false;
		m_weAreRedirected = false;
		m_connectingServer = null;
		m_readIDFromAuthMessage = false;
		m_masterChannelId = 0;
		m_connectionHandler = null;
		m_connectionsToTry = null;
		m_keepAliveRate = -1L;

		m_originalAuthInfo = null;

		m_quickTokenEncrypted = null;
		m_quickTokenCacheTime = 0L;
		m_prevAgreedKey = null;
		m_prevName = null;
		m_configredCommunityId = null;
		m_prevAuthInfo = null;
		m_prevCommunity = null;
		m_prevLoginId = null;
		m_prevLogoutTime = 0L;
		m_prevIp = null;
		m_location = null;
		m_prevLocation = null;
		m_forceChangeStatus = false;
		m_userStatusOnLogin = null;
		// On by default; login() sets it again on every call.
		m_encryptConnection = true;
		m_logger = Logger.getLogger("com.pelrara.sametime.community.kernel");
		m_loginInProcess = false;
		m_keyExchangeInProcess = false;
		m_useNgIpFormat = false;
		m_loginByTokensInProgress = false;
	}

	// public methods
	public boolean isLoggedIn() {
		return m_userInstance != null;
	}

	public STUserInstance getLoginInfo() {
		return m_userInstance;
	}

	public short getPrivacyMode() {
		return m_privacyMode;
	}

	public InetAddress getIp() {
		return m_ip;
	}

	public InetAddress getServerPovIp() {
		return m_serverPovIp;
	}

	public synchronized ConnectionInfo getConnectionInfo() {
		return (m_connectionHandler == null ? null : m_connectionHandler.getConnectionInfo());
	}

	public void setIp(InetAddress ip) {
		m_ip = ip;
		// A null argument leaves m_specificIpSet unchanged, so it never undoes an earlier specific
		// address.
		if (null != m_ip) {
			m_specificIpSet = true;
		}
	}

	public void setLoginProperty(short loginProperty) {
		m_loginProperty = loginProperty;
	}

	public void setLocation(String loc) {
		m_location = loc;
	}

	public STUserStatus getStatus() {
		return m_status;
	}

	public STPrivacyList getPrivacyList() {
		// Callers get a clone rather than the stored list. The result is null before the first
		// login ack.
		return (m_privacyList == null ? null : (STPrivacyList) m_privacyList.clone());
	}

	public int getServerVersion() {
		return m_serverVersion;
	}

	public boolean isGroupPrivacySupported() {
		// False while m_minor is zero, which is the case before a handshake ack and after a
		// connection close.
		return m_minor >= GROUP_PRIVACY_SERVER_MINOR_VERSION;
	}

	public void setAutoRelogin(boolean autoRelogin) {
		m_autoRelogin = autoRelogin;
	}

	public boolean getAutoRelogin() {
		return m_autoRelogin;
	}

	public void setLoginType(short loginType) {
		m_loginType = loginType;
	}

	public void setLoginStatus(boolean forceChange, STUserStatus st) {
		m_forceChangeStatus = forceChange;
		m_userStatusOnLogin = st;
	}

	public void setLoginAppName(String name) {
		m_appName = name;
	}

	public short getLoginType() {
		return m_loginType;
	}

	public String getHost() {
		return m_host;
	}

	public STServer getConnectingServer() {
		return m_connectingServer;
	}

	public com.pelrara.sametime.community.kernel.connhandler.ConnectionHandler getConnectionHandler() {
		return m_connectionHandler;
	}

	protected synchronized void setConnectionHandler(ConnectionHandler h) {
		m_connectionHandler = h;
	}

	// private methods
	private int vpkTransEncError(int error) {
		// Maps an EncMngr result onto the kernel's error codes, which are later checked with
		// STError.VpkFailed. Zero stays zero, values 1 to 4 map one-to-one, and any other value
		// gets the fallback code.
		int newError;
		switch (error) {
		case 0:
			newError = 0;
			break;
		case 1:
			newError = -2147483618;
			break;
		case 2:
			newError = -2147483617;
			break;
		case 3:
			newError = -2147483616;
			break;
		case 4:
			newError = -2147483615;
			break;
		default:
			// unknown error
			newError = -2147483619;
			break;
		}
		return newError;
	}

	/**
	 * Replaces m_authInfo with a Diffie-Hellman wrapper built from the server's public key and
	 * 4-byte salt. The wrapped message type follows the auth type: 0 gives 4; 1 gives 7 for a
	 * multi-token login and 5 otherwise; 8 gives 9. The agreed key is kept in m_prevAgreedKey so
	 * that a later quick relogin can decrypt the token from the login ack.
	 */
	private void diffieEncryptAuth(byte[] otherPublicKey, byte[] salt) {
		VpkAuthInfo newAuthInfo = null;
		int msgType = 0;
		switch (m_authInfo.getType()) {
		case 0:
			msgType = 4;
			break;
		case 1:
			// Clearing the flag here means only the first protected login after loginByTokens uses
			// the multi-token type.
			if (m_loginByTokensInProgress) {
				msgType = 7;
				m_loginByTokensInProgress = false;
			} else {
				msgType = 5;
			}
			break;
		case 8:
			msgType = 9;
			break;
		default:
			Debug.stAssert(false);
		}
		newAuthInfo = (new VpkDiffieAuthInfo((short) msgType, m_authInfo, otherPublicKey, salt,
				RandomGenerator.getRandomGenerator()));
		m_prevAgreedKey = ((VpkDiffieAuthInfo) newAuthInfo).getAgreedKey();
		m_authInfo = newAuthInfo;
	}

	/**
	 * Label used in log lines: the master channel id plus the identity hash, which tells apart
	 * several kernels that all have channel id 0.
	 */
	public String getKernelName() {
		return "VPKernel(" + m_masterChannelId + "," + System.identityHashCode(this) + ")";
	}

	/**
	 * Finds the address to report as this client's IP. It first takes the resolved local host,
	 * dropping it if the current connection does not use the new IP format but the address needs
	 * it. Failing that, it scans every network interface. It returns null when resolution throws
	 * or when no address is found, because the final log line then fails and the outer catch
	 * applies.
	 */
	public InetAddress getLocalAddress() {
		if (m_logger.isLoggable(java.util.logging.Level.FINEST)) {
			m_logger.logp(java.util.logging.Level.FINEST, this.getClass().getName(), "getLocalAddress", "ENTRY");
		}
		InetAddress address = null;
		try {
			try {
				address = UtilLibrary.getAddressForLocalHost();
				if (m_connectionHandler != null && m_connectionHandler.getConnectionInfo() != null) {
					if (!m_connectionHandler.getConnectionInfo().useNgIpFormat()) {
						if (UtilLibrary.useNgFormat(address)) {
							address = null;
						}
					}
				}
			} catch (Exception e) {
				m_logger.logp(java.util.logging.Level.FINEST,
						this.getClass().getName(),
						"getLocalAddress",
						"Could not resolve the main hostname from network config, " + "trying other network interfaces...."
								+ address, e);
			}
			// Fallback scan. The first valid address is taken. After that, an IPv4 address
			// replaces a chosen IPv6 one and is never replaced by IPv6. Otherwise a valid address
			// replaces the current choice when its UtilLibrary.intFromByteArray value is smaller.
			if (address == null || !UtilLibrary.isInetAddressValid(address)) {
				if (m_logger.isLoggable(java.util.logging.Level.FINEST)) {
					m_logger.logp(java.util.logging.Level.FINEST, this.getClass().getName(), "getLocalAddress",
							"local address is null or has wrong syntax");
				}
				int ipvalue = -1;
				int tempValue = -1;
				Enumeration e = null;
				// Reset so that the scan starts with no choice; an invalid resolved address must
				// not win.
				address = null;
				for (e = NetworkInterface.getNetworkInterfaces(); e.hasMoreElements();) {
					NetworkInterface nif = (NetworkInterface) e.nextElement();
					for (Enumeration f = nif.getInetAddresses(); f.hasMoreElements();) {
						InetAddress currentAddress = (InetAddress) f.nextElement();
						if (m_logger.isLoggable(java.util.logging.Level.FINEST)) {
							m_logger.logp(java.util.logging.Level.FINEST, this.getClass().getName(), "getLocalAddress",
									"currentAddress = " + currentAddress);
						}
						tempValue = UtilLibrary.intFromByteArray(currentAddress.getAddress());
						if (address == null && UtilLibrary.isInetAddressValid(currentAddress)) {
							ipvalue = tempValue;
							address = currentAddress;
						} else {
							if (address instanceof Inet4Address && currentAddress instanceof Inet6Address) {
								if (m_logger.isLoggable(java.util.logging.Level.FINEST)) {
									m_logger.logp(java.util.logging.Level.FINEST, this.getClass().getName(),
											"getLocalAddress", "Ipv4 wins over Ipv6 sockets");
								}
							} else if (address instanceof Inet6Address && currentAddress instanceof Inet4Address) {
								ipvalue = tempValue;
								address = currentAddress;
							} else {
								if (currentAddress != null && UtilLibrary.isInetAddressValid(currentAddress)) {
									if (ipvalue == -1 || tempValue < ipvalue) {
										ipvalue = tempValue;
										address = currentAddress;
									}
								}
							}
						}
					}
				}
			}
			m_logger.logp(java.util.logging.Level.FINEST, this.getClass().getName(), "getLocalAddress", "Returning hostName="
					+ address.getHostName() + ", address=" + address.getHostAddress() + ", isLoopback="
					+ address.isLoopbackAddress());
			return address;
		} catch (Exception e) {
			m_logger.logp(java.util.logging.Level.FINEST, this.getClass().getName(), "getLocalAddress",
					"Problem resolving hostname: " + address + ", error = " + e.getMessage() + ". Returning null", e);
			return null;
		}
	}

	/**
	 * Allowed only when the login name, auth info and community equal those of the last successful
	 * login. A previous login id, agreed key, cached token and non-zero cache time must also
	 * exist. The current time in seconds must be before m_prevLogoutTime + m_quickTokenCacheTime.
	 * For example, a close at second 5000 with a 600-second cache allows attempts until second
	 * 5599.
	 */
	private boolean mayAttemptQuickRelogin(VpkAuthInfo lastAuthInfo) {
		long now = System.currentTimeMillis() / 1000L;
		return ((m_name.equals(m_prevName)) && (lastAuthInfo != null) && (lastAuthInfo.equals(m_prevAuthInfo))
				&& (m_communityForLogin.equals(m_prevCommunity)) && (m_prevLoginId != null)
				&& (m_prevAgreedKey != null) && (m_quickTokenEncrypted != null) && (m_quickTokenCacheTime != 0L) && (m_prevLogoutTime
				+ m_quickTokenCacheTime > now));
	}

	/**
	 * Builds the handshake. attachIp only decides whether the login status and force flag are
	 * included; useNgFormat selects the IP encoding. When a quick relogin is allowed, a relogin
	 * token and the previous login id are added.
	 */
	private VpkMsgHandshake createHandshakeMsg(boolean attachIp, boolean useNgFormat) {
		if (m_logger.isLoggable(java.util.logging.Level.FINEST)) {
			m_logger.logp(java.util.logging.Level.FINEST, this.getClass().getName(), "createHandshakeMsg", "enter");
		}
		String _prevLoginId = null;
		byte[] _quickToken = null;
		VpkMsgHandshake msg = null;

		if (m_logger.isLoggable(java.util.logging.Level.FINER)) {
			m_logger.logp(java.util.logging.Level.FINER, this.getClass().getName(), "createHandshakeMsg",
					"m_name = " + m_name + "m_prevCommunity = " + m_prevCommunity + "m_prevLoginId = " + m_prevLoginId
							+ "m_prevAgreedKey = " + m_prevAgreedKey + "m_quickTokenEncrypted = "
							+ m_quickTokenEncrypted + "m_quickTokenCacheTime = " + m_quickTokenCacheTime);
		}

		if (mayAttemptQuickRelogin(m_originalAuthInfo)) {
			byte[] pw = RC2Cipher.decryptOT(m_quickTokenEncrypted, m_prevAgreedKey, RC2_KEY_LENGTH);
			try {
				// Token layout: a random int, the decrypted cached token bytes and the previous
				// login id as UTF, all RC2-encrypted with the previous agreed key.
				NdrOutputStream pwOS = new NdrOutputStream();
				pwOS.writeInt(RandomGenerator.getRandomGenerator().nextInt());
				pwOS.write(pw);
				pwOS.writeUTF(m_prevLoginId);
				_quickToken = RC2Cipher.encryptOT(pwOS.toByteArray(), m_prevAgreedKey, RC2_KEY_LENGTH);
				_prevLoginId = m_prevLoginId;
				if (m_logger.isLoggable(java.util.logging.Level.FINER)) {
					m_logger.logp(java.util.logging.Level.FINER, this.getClass().getName(), "createHandshakeMsg",
							"VpKernel: Attempting quick relogin");
				}
				// Only reached once the token is built. An IOException above leaves the token null
				// and m_ip unchanged, and a regular handshake follows.
				m_ip = m_prevIp;
			} catch (IOException e) {
				// fall back to a regular handshake
			}
		}
		// create message
		try {
			STUserStatus st = null;
			boolean forceChange = false;
			if (attachIp) {
				st = m_userStatusOnLogin;
				forceChange = m_forceChangeStatus;
			}

			// If construction throws, the assertion fires and null is returned.
			msg = new VpkMsgHandshake(m_masterChannelId, ST_MAJOR_VERSION, ST_MINOR_VERSION, m_loginType, m_ip,
					_prevLoginId, _quickToken, m_location, forceChange, st, useNgFormat);
		} catch (IOException e) {
			// should not happen
			Debug.stAssert(false);
		}
		return msg;
	}

	/**
	 * Creates a fresh private key for each connection attempt. createEncKeyMsg derives the public
	 * key from it, and handleKeyExchange derives the agreed key.
	 */
	private void setupEncKeys() {
		if (m_logger.isLoggable(java.util.logging.Level.FINEST)) {
			m_logger.logp(java.util.logging.Level.FINEST, this.getClass().getName(), "setupEncKeys", "enter");
		}
		m_keyGenerator = new DiffieHellman(DiffieHellman.Default_Modulus, DiffieHellman.Default_Base);
		Random r = RandomGenerator.getRandomGenerator();
		m_privateKey = m_keyGenerator.generatePrivateKey(r);
	}

	/**
	 * Builds a key-exchange message. Its TLS flag is true only if a connection list exists and
	 * every entry is TLS-capable and not already TLS-enabled, so a single plain or already-TLS
	 * connection turns it off. An empty list keeps it true.
	 */
	private VpkMsgEncKey createEncKeyMsg(boolean isSecondKey) {
		if (m_logger.isLoggable(java.util.logging.Level.FINEST)) {
			m_logger.logp(java.util.logging.Level.FINEST, this.getClass().getName(), "createEncKeyMsg", "enter");
		}
		byte[] publicKey = m_keyGenerator.generatePublicKey(m_privateKey);
		boolean tls = true;

		Connection[] conns = m_connectionsToTry;
		if (conns == null) {
			tls = false;
		} else {
			for (Connection c : conns) {
				if (c.tlsEnabled() || !c.tlsCapable()) {
					tls = false;
					break;
				}
			}
		}

		if (m_logger.isLoggable(java.util.logging.Level.FINER)) {
			m_logger.logp(java.util.logging.Level.FINER, this.getClass().getName(), "createEncKeyMsg", "TLS capability ["
					+ tls + ']');
		}

		VpkMsgEncKey msg = null;
		try {
			msg = new VpkMsgEncKey(publicKey, isSecondKey, tls);
		} catch (IOException e) {
			Debug.stAssert(false);
		}
		return msg;
	}

	/**
	 * Common login entry. It returns true without action when already logged in or when a login is
	 * running. It returns false only when the auth info is purged and no quick relogin is
	 * possible. Otherwise it records the login parameters and either opens a new connection with
	 * the prepared first messages or reuses an existing handler under a new master channel id.
	 */
	private synchronized boolean startLogin(String host, String loginId, VpkAuthInfo authInfo, String community,
			boolean attachIp) {
		if (m_logger.isLoggable(java.util.logging.Level.FINEST)) {
			m_logger.logp(java.util.logging.Level.FINEST, this.getClass().getName(), "startLogin", "enter");
		}
		if (isLoggedIn()) {
			return true;
		} else if (m_loginInProcess) {
			return true;
		} else {
			// Credentials are purged after each login (onLogin, handleHandshakeAck), so a retry
			// with the same object can only proceed through the quick-relogin token.
			if (authInfo != null && authInfo.isPurged()) {
				if (mayAttemptQuickRelogin(authInfo) == false) {
					if (m_logger.isLoggable(java.util.logging.Level.FINE)) {
						m_logger.logp(java.util.logging.Level.FINE, this.getClass().getName(), "startLogin",
								"Error: Auth info has been purged");
					}
					return false;
				} else {
					if (m_logger.isLoggable(java.util.logging.Level.FINER)) {
						m_logger.logp(java.util.logging.Level.FINER, this.getClass().getName(), "startLogin",
								"Auth info has been purged but giving chance to quick re-login");
					}
				}
			}
			m_loginInProcess = true;

			// keep info on original auth info. Will need to change it when the
			// server requests diffie encryption.
			m_name = loginId;
			m_authInfo = authInfo;
			m_originalAuthInfo = authInfo; // keep for future attempts.
			m_host = host;
			// A null community becomes empty so that mayAttemptQuickRelogin can call equals on it.
			m_communityForLogin = (community == null) ? "" : community;
			if (m_connectionHandler == null) {
				if (m_logger.isLoggable(java.util.logging.Level.FINEST)) {
					m_logger.logp(java.util.logging.Level.FINEST, this.getClass().getName(), "startLogin",
							"connection handler is null");
				}
				// A new connection is opened only by a kernel still on master channel 0.
				Debug.stAssert(m_masterChannelId == 0);
				// prepare message to send after connect
				if (null == m_ip) {
					if (m_logger.isLoggable(java.util.logging.Level.FINEST)) {
						m_logger.logp(java.util.logging.Level.FINEST, this.getClass().getName(), "startLogin",
								"ip is null");
					}
					m_ip = getLocalAddress();
				}
				if (null == m_location) {
					if (m_logger.isLoggable(java.util.logging.Level.FINEST)) {
						m_logger.logp(java.util.logging.Level.FINEST, this.getClass().getName(), "startLogin",
								"location is null");
					}
					m_location = getDefaultLocationName();
				}
				VpkMsgOut msg = null;
				VpkMsgOut msg2 = null;

				// With encryption, the first messages are the two key-exchange variants, and the
				// handshake follows in handleKeyExchange. Without it, the old-format and
				// new-IP-format handshakes are prepared directly.
				if (m_encryptConnection) {
					if (m_logger.isLoggable(java.util.logging.Level.FINEST)) {
						m_logger.logp(java.util.logging.Level.FINEST, this.getClass().getName(), "startLogin",
								"connection is encrypted");
					}
					m_keyExchangeInProcess = true;
					setupEncKeys();
					msg = createEncKeyMsg(false);
					msg2 = createEncKeyMsg(true);
				} else {
					if (m_logger.isLoggable(java.util.logging.Level.FINEST)) {
						m_logger.logp(java.util.logging.Level.FINEST, this.getClass().getName(), "startLogin",
								"connection is not encrypted");
					}
					msg = createHandshakeMsg(attachIp, false);
					msg2 = createHandshakeMsg(attachIp, true);
				}

				m_connectionHandler = new ConnectionHandler();
				// Registered before connect so that the connect outcome and inbound messages reach
				// this kernel.
				m_connectionHandler.setMasterCnlListener(m_masterChannelId, this);

				// Copy the keep-alive rate to the connection handler.
				m_connectionHandler.setKeepAliveRate(m_keepAliveRate);

				// connect
				m_connectionHandler.setSessionName(m_session.getName());

				m_connectionHandler.connect(host, m_connectionsToTry, msg, msg2);
			} else {
				if (m_logger.isLoggable(java.util.logging.Level.FINEST)) {
					m_logger.logp(java.util.logging.Level.FINEST, this.getClass().getName(), "startLogin",
							"connection handler is not null");
				}
				// simulate the online event
				if (m_connectionHandler.isReady()) {
					// Reusing a handler: a ready one gets a new master channel id, and onConnected
					// is called directly, which sends the handshake. A handler that is not ready
					// fails the login through onConnectFailed.
					m_masterChannelId = STCompPart.getUniqueId();

					m_connectionHandler.setMasterCnlListener(m_masterChannelId, this);

					onConnected(m_connectionHandler);
				} else {
					onConnectFailed(m_connectionHandler, -2147483129);
				}
			}
			return true;
		}
	}

	/**
	 * Packs the password as an NDR UTF string into type-0 auth info, then logs in with the login
	 * status attached.
	 */
	public synchronized boolean loginByPassword(String host, String loginId, String password, String community) {
		try {
			NdrOutputStream os = new NdrOutputStream();
			os.writeUTF(password);
			VpkAuthInfo authInfo = new VpkAuthInfo((short) 0, os.toByteArrayPurge());
			// 10240 is 0x2800, so this clears bits 0x2000 and 0x800. A kernel last used for a
			// server or anonymous login goes back to a plain user login.
			m_loginType &= ~10240;
			return login(host, loginId, authInfo, community, true);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Same as the String variant, but writes the characters directly, so no String of the password
	 * is built here.
	 */
	public synchronized boolean loginByPassword(String host, String loginId, char[] password, String community) {
		try {
			NdrOutputStream os = new NdrOutputStream();
			os.writeCharsAsUTF(password);
			VpkAuthInfo authInfo = new VpkAuthInfo((short) 0, os.toByteArrayPurge());
			m_loginType &= ~10240;
			return login(host, loginId, authInfo, community, true);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Uses auth type 6 with an empty payload.
	 */
	public synchronized boolean loginWithoutCredentials(String host, String loginId, String community) {
		NdrOutputStream os = new NdrOutputStream();
		VpkAuthInfo authInfo = new VpkAuthInfo((short) 6, os.toByteArray());
		m_loginType &= ~10240;
		return login(host, loginId, authInfo, community, true);
	}

	/**
	 * Sends a single token as auth type 1; on a Diffie-capable server diffieEncryptAuth wraps it
	 * as message type 5.
	 */
	public synchronized boolean loginByToken(String host, String loginId, String token, String community) {
		try {
			NdrOutputStream os = new NdrOutputStream();
			os.writeUTF(token);
			VpkAuthInfo authInfo = new VpkAuthInfo((short) 1, os.toByteArray());
			m_loginType &= ~10240;
			return login(host, loginId, authInfo, community, true);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Several tokens also use auth type 1, laid out as a count followed by a type short and a UTF
	 * string per token. Setting m_loginByTokensInProgress first makes diffieEncryptAuth use
	 * message type 7.
	 */
	public synchronized boolean loginByTokens(String host, String loginId, Token[] tokens, String community) {
		m_loginByTokensInProgress = true;
		try {
			NdrOutputStream os = new NdrOutputStream();
			os.writeInt(tokens.length);
			for (int i = 0; i < tokens.length; i++) {
				os.writeShort(tokens[i].getTokenType());
				os.writeUTF(tokens[i].getTokenString());
			}
			VpkAuthInfo authInfo = new VpkAuthInfo((short) 1, os.toByteArray());
			m_loginType &= ~10240;
			return login(host, loginId, authInfo, community, true);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * A null loginId becomes empty. The login uses auth type 3 with an empty UTF payload and sets
	 * login-type bit 0x800, which setUserName requires.
	 */
	public synchronized boolean loginAsAnon(String host, String loginId, String community) {
		if (loginId == null) {
			loginId = ""; // allow null
		}
		try {
			NdrOutputStream os = new NdrOutputStream();
			os.writeUTF("");
			VpkAuthInfo authInfo = new VpkAuthInfo((short) 3, os.toByteArray());
			m_loginType |= 0x800;
			return login(host, loginId, authInfo, community, true);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Sends the token as auth type 8, also with bit 0x800 set; on a Diffie-capable server it is
	 * wrapped as message type 9.
	 */
	public synchronized boolean loginAsAnonByToken(String host, String loginId, String token, String community) {
		try {
			NdrOutputStream os = new NdrOutputStream();
			os.writeUTF(token);
			VpkAuthInfo authInfo = new VpkAuthInfo((short) 8, os.toByteArray());
			m_loginType |= 0x800;
			return login(host, loginId, authInfo, community, true);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Server-application login. It sets bit 0x2000 on the given server type and passes no auth
	 * info, no community and no status. handleHandshakeAck then sends a server-login message
	 * instead of credentials.
	 */
	public synchronized boolean loginAsServerApp(String host, short serverType, String serverId, int[] serviceTypes) {
		if (m_logger.isLoggable(java.util.logging.Level.FINEST)) {
			m_logger.logp(java.util.logging.Level.FINEST, this.getClass().getName(), "loginAsServerApp", "enter");
		}
		m_loginType = (short) (serverType | 0x2000);
		m_serviceTypes = (serviceTypes == null) ? new int[0] : serviceTypes;

		STSessionHelperMgr.getInstance().getSTSessionHelper(m_session.getName()).setLoginInfo(2, host);

		return login(host, serverId, null, null, false);
	}

	public final synchronized boolean login(String host, String loginId, VpkAuthInfo authInfo, String community,
			boolean attachIp) {
		if (m_logger.isLoggable(java.util.logging.Level.FINEST)) {
			m_logger.logp(java.util.logging.Level.FINEST, this.getClass().getName(), getKernelName()
					+ "STPROXYDEBUG login", "enter " + loginId);
		}
		if (isLoggedIn()) {
			return true;
		} else {
			// Every call turns connection encryption back on, unless the JVM system property
			// stjavatkNoEncrypt is "true" as read by Boolean.getBoolean.
			m_encryptConnection = true;
			if (Boolean.getBoolean("stjavatkNoEncrypt")) {
				m_encryptConnection = false;
			}
			return startLogin(host, loginId, authInfo, community, attachIp);
		}
	}

	/**
	 * This method should be called when a physical connection was lost.
	 *
	 * The user may attempt to reestablish the connection using the original
	 * credentials provided in the call to "login".
	 */
	public final synchronized boolean reconnect() {
		if (isLoggedIn()) {
			return true;
		} else if ((m_name != null) && ((m_originalAuthInfo != null) || ((m_loginType & 0x2000) != 0))
				&& (m_host != null)) {
			// Needs a previous name, a host, and either original auth info or a server-app login
			// type. The previous IP and location are restored so the handshake matches the last
			// session. For credential logins the original auth info is purged by now, so
			// startLogin proceeds only when a quick relogin is possible.
			m_ip = m_prevIp;
			m_location = m_prevLocation;
			return startLogin(m_host, m_name, m_originalAuthInfo, m_communityForLogin, true);
		} else {
			return false;
		}
	}

	/**
	 * Tears down the master channel. destroyChannel returns false when no connection handler
	 * exists; the login flag is then cleared and onLogout(0) is called directly.
	 */
	public synchronized boolean logout() {
		boolean result = destroyChannel(0, 0, null);
		if (!result) { // if no connection
			m_loginInProcess = false;
			onLogout(0);
		}
		return result;
	}

	/**
	 * Unlike logout(), this has no onLogout fallback when there is no connection.
	 */
	public final synchronized boolean logout(int reason) {
		return destroyChannel(0, reason, null);
	}

	public final synchronized boolean setPrivacyMode(short mode) {
		if (!isLoggedIn()) {
			return false;
		}
		VpkMsgOut msg = null;
		try {
			msg = new VpkMsgSetPrivacyMode(m_masterChannelId, mode);
		} catch (IOException e) {
			return false;
		}
		// Master-channel requests go out at priority 7, the same default used for channels without
		// a stored priority.
		return send(msg, (byte) 7);
	}

	public final synchronized boolean setPrivacyList(STPrivacyList list) {
		if (!isLoggedIn()) {
			return false;
		}
		VpkMsgOut msg = null;
		try {
			// Servers with group privacy get the new list format, older ones the old format.
			if (isGroupPrivacySupported()) {
				msg = new VpkMsgSetNewPrivacyList(m_masterChannelId, list);
			} else {
				msg = new VpkMsgSetOldPrivacyList(m_masterChannelId, list);
			}
		} catch (IOException e) {
			return false;
		}
		return send(msg, (byte) 7);
	}

	public final synchronized boolean setUserStatus(STUserStatus userStatus) {
		if (!isLoggedIn()) {
			return false;
		}
		VpkMsgOut msg = null;
		try {
			msg = new VpkMsgSetUserStatus(m_masterChannelId, userStatus);
		} catch (IOException e) {
			return false;
		}
		return send(msg, (byte) 7);
	}

	public final synchronized boolean setUserName(String name) {
		// Renaming is allowed only for logins whose type has bit 0x800. Otherwise the denial
		// callback fires locally with reason 0 and nothing is sent.
		if (!isLoggedIn() || (getLoginInfo().getLoginType() & 0x800) == 0) {
			onSetUserNameDenied(0);
			return false;
		}
		VpkMsgOut msg = null;
		try {
			msg = new VpkMsgSetUserName(m_masterChannelId, name);
		} catch (IOException e) {
			return false;
		}
		return send(msg, (byte) 7);
	}

	public final synchronized boolean senseService(int serviceType) {
		if (!isLoggedIn()) {
			return false;
		}
		VpkMsgOut msg = null;
		try {
			msg = new VpkMsgSenseService(m_masterChannelId, serviceType);
		} catch (IOException e) {
			return false;
		}
		return send(msg, (byte) 7);
	}

	/**
	 * Opens an outgoing sub-channel with a caller-chosen id. The channel and its encryption
	 * request are set up locally, the channel is registered and listened for, and the create
	 * message is sent. The reply arrives in handleAcceptChannel or handleDestroyChannel. Returns
	 * false when not logged in or when there is no connection.
	 */
	public final synchronized boolean createChannel(int channelId, STId toId, int serviceType, int prType,
			int prVersion, EncLevel encLevel, byte[] data, int prFlags, byte priority, STUserInstance remoteUserToSnatch) {
		if (!isLoggedIn() || (m_connectionHandler == null)) {
			return false;
		}
		// A null target becomes an empty id.
		if (toId == null) {
			toId = new STId("", "");
		}
		VpChannel ch = new VpChannel(channelId, encLevel, priority);
		EncData encData = ch.getEncData();

		// The creator id must be in the encryption data before the request is built.
		encData.setCreatorId(m_userInstance.getLoginId().getId());

		// encryption
		int error = vpkTransEncError(EncMngr.createRequest(encData));
		// On an encryption failure the caller is told through onDestroyChannel, and nothing is
		// registered or sent.
		if (STError.VpkFailed(error)) {
			onDestroyChannel(channelId, error, null);
			return false;
		}
		// The channel is registered after the message is built, so a build failure leaves no
		// entry. It is registered before sending, so handleAcceptChannel can find it.
		VpkMsgOut msg = null;
		try {
			msg = new VpkMsgCreateCnl(m_masterChannelId, channelId, toId, serviceType, prType, prVersion, prFlags,
					data, encData, priority, remoteUserToSnatch, m_useNgIpFormat);
		} catch (IOException e) {
			return false;
		}
		// add channel
		m_openChannels.put(new Integer(channelId), ch);
		// add cnl listener
		m_connectionHandler.setListenerForCnl(channelId, this);

		return send(msg, (byte) 7);
	}

	/**
	 * Answers an incoming create that handleCreateChannel registered. The local encryption level
	 * is negotiated against the request and the higher priority is kept. onCreateChannel fires,
	 * and then the accept is sent. An unknown id fires onDestroyChannel and returns false.
	 */
	public final synchronized boolean acceptChannel(int channelId, int serviceType, int prType, int prVersion,
			EncLevel encLevel, byte[] ud, byte[] ud2, STUserInstance otherSide, byte priority,
			STUserInstance remoteUserToSnatch) {
		if (!isLoggedIn()) {
			return false;
		}
		// check channel
		VpChannel ch = (VpChannel) m_openChannels.get(new Integer(channelId));
		if (null == ch) {
			onDestroyChannel(channelId, -2147483647, null);
			return false;
		}
		EncData encData = ch.getEncData();
		// recalculation encryption level
		int error = vpkTransEncError(EncMngr.localizeRequest(encLevel, encData));
		if (STError.VpkFailed(error)) {
			destroyChannel(channelId, error, null);
			return false;
		}
		// level will be higher value
		if (priority > ch.getPriority()) {
			// Priority only rises: stored 3 with requested 7 gives 7, while stored 9 with
			// requested 7 stays 9.
			ch.setPriority(priority);
		}
		// notify
		onCreateChannel(channelId, serviceType, prType, prVersion, encData.remoteEncLevel(),
				encData.getMinAgreedLevel(), ud, ud2, otherSide, ch.getPriority());

		// response
		VpkMsgOut msg = null;
		try {
			msg = new VpkMsgAcceptCnl(channelId, serviceType, prType, prVersion, ud, encData, ch.getPriority(),
					remoteUserToSnatch, m_useNgIpFormat);
		} catch (IOException e) {
			if (m_logger.isLoggable(java.util.logging.Level.WARNING)) {
				m_logger.logp(java.util.logging.Level.WARNING, "VpKernel", "acceptChannel",
						"Encountered an exception while accepting the channel. Propagating a ST_NETWORK_ERROR", e);
			}
			// A build failure destroys the channel, which also sends a destroy to the server and
			// fires onDestroyChannel.
			destroyChannel(channelId, -2147483623, null);
			return false;
		}
		return send(msg, (byte) 7);
	}

	/**
	 * Passes an incoming channel on to another id, carrying the locally negotiated encryption
	 * data. Failures destroy the channel, as in acceptChannel.
	 */
	public final synchronized boolean redirectChannel(int channelId, STId toId, EncLevel encLevel, byte[] ud,
			boolean optional) {
		if (!isLoggedIn()) {
			return false;
		}
		// check channel
		VpChannel ch = (VpChannel) m_openChannels.get(new Integer(channelId));
		if (ch == null) {
			onDestroyChannel(channelId, -2147483647, null);
			return false;
		}
		// encryption
		EncData encData = ch.getEncData();
		int error = vpkTransEncError(EncMngr.localizeRequest(encLevel, encData));
		if (STError.VpkFailed(error)) {
			destroyChannel(channelId, error, null);
			return false;
		}
		// response
		VpkMsgOut msg = null;
		try {
			msg = new VpkMsgRedirectCnl(channelId, toId, ud, encData, optional);
		} catch (IOException e) {
			if (m_logger.isLoggable(java.util.logging.Level.WARNING)) {
				m_logger.logp(java.util.logging.Level.WARNING, "VpKernel", "redirectChannel",
						"Encountered an exception while redirecting the channel. " + "Propagating a ST_NETWORK_ERROR",
						e);
			}
			destroyChannel(channelId, -2147483623, null);
			return false;
		}
		return send(msg, (byte) 7);
	}

	/**
	 * Channel 0 or the master id tears down the whole session: a destroy message is attempted,
	 * then the connection is closed or reset, and the result says whether a handler existed. Any
	 * other id removes the sub-channel, sends a destroy while logged in and unregisters its
	 * listener. It then fires onDestroyChannel and returns whether the send succeeded.
	 */
	public final synchronized boolean destroyChannel(int channelId, int reason, byte[] ud) {
		// Master teardown is allowed while not logged in, so a login in progress can be aborted;
		// sub-channel teardown is not.
		if (!isLoggedIn() && channelId != 0) {
			return false;
		} else {
			boolean subchannel = true;
			boolean sent = false;
			VpkMsgOut msg = null;
			if ((channelId == 0) || (channelId == m_masterChannelId)) {
				subchannel = false;
				try {
					msg = new VpkMsgDestroyCnl(m_masterChannelId, reason, ud);
					send(msg, (byte) 7);
				} catch (IOException e) {
				}
			} else {
				try {
					subchannel = true;
					VpChannel ch = (VpChannel) m_openChannels.remove(new Integer(channelId));
					// An unknown channel still gets a destroy message, sent at priority 7.
					byte priority = (null == ch) ? (byte) 7 : ch.getPriority();
					boolean isLoggedOn = isLoggedIn();
					if (isLoggedOn) {
						msg = new VpkMsgDestroyCnl(channelId, reason, ud);
						sent = send(msg, priority);
					}
					if (null != m_connectionHandler) {
						m_connectionHandler.removeListenerForCnl(channelId);
					}
				} catch (IOException e) {
					return false;
				}
			}
			if (subchannel) { // subchannel
				// synthetic onDestroy message
				onDestroyChannel(channelId, reason, ud);
				return sent;
			} else {
				// close connection
				boolean result = false;
				if (m_connectionHandler != null) {
					// A kernel on master channel 0 closes the handler itself. One with its own
					// master id does not close the handler; it only resets its own state through
					// onConnectionClosed.
					if (m_masterChannelId == 0) {
						m_connectionHandler.close(reason);
					} else {
						onConnectionClosed(reason, m_connectionHandler);
					}
					m_connectionHandler = null;
					m_openChannels.clear();
					result = true;
				}
				return result;
			}
		}

	}

	/**
	 * Rejects channel 0 and returns false for an unknown channel. The payload is encrypted when
	 * the caller asks or the channel forces it, provided the channel has encryption set up. The
	 * message goes out at the channel's priority.
	 */
	public final synchronized boolean sendOnChannel(int channelId, short msgType, byte[] ud, boolean encrypted) {
		if (!isLoggedIn() || channelId == 0) {
			return false;
		} else {
			// check channel for encryption
			VpChannel ch = (VpChannel) m_openChannels.get(new Integer(channelId));
			if (null == ch) {
				return false;
			}
			EncData encData = ch.getEncData();
			encrypted |= encData.isEncryptionForced();
			if (encrypted && encData.isEncrypted()) {
				ud = EncMngr.encrypt(ud, encData);
			}
			// prepare message
			VpkMsgOut msg = null;
			try {
				msg = new VpkMsgSendOnCnl(channelId, msgType, ud, encrypted);
			} catch (IOException e) {
				return false;
			}
			return send(msg, ch.getPriority());
		}

	}

	/**
	 * Server-app logins sending unencrypted data group the ids by channel priority and send one
	 * multi-send message per priority, lowest first. For example, ids 5, 6 and 9 with priorities
	 * 7, 3 and 7 give one message at 3 for [6] and one at 7 for [5, 9]. Unknown ids are dropped.
	 * In other cases each id goes through sendOnChannel. The result is true only if every send
	 * succeeded.
	 */
	public final synchronized boolean multiSendOnChannel(int[] channelIds, short msgType, byte[] ud,
			boolean encrypted) {
		boolean result = true;
		if (!isLoggedIn()) {
			return false;
		}

		short loginType = m_userInstance.getLoginType();
		boolean isServerLogin = ((loginType & 0x2000) != 0);
		if (isServerLogin && !encrypted) {
			try {

				// create buckets for all priority levels.
				int[][] tmpIds = new int[16][channelIds.length];

				int[] idsCounts = new int[16]; // will hold number of ids per priority

				// distribute ids according to priority
				for (int i = 0; i < channelIds.length; i++) {
					VpChannel ch = (VpChannel) m_openChannels.get(new Integer(channelIds[i]));
					if (ch != null) { // otherwise ignore this channel id.
						byte prior = ch.getPriority();
						tmpIds[prior][idsCounts[prior]++] = channelIds[i];
					}
				}

				// for each priority we'll build an array sized according to its
				// known content and send all ids of that priority in one
				// message.
				for (int j = 0; j < tmpIds.length; j++) {
					if (idsCounts[j] > 0) {
						int[] resChannelIds = new int[idsCounts[j]];
						System.arraycopy(tmpIds[j], 0, resChannelIds, 0, idsCounts[j]);
						// Copied into an exactly sized array, because only the first idsCounts[j]
						// entries of the bucket are filled.
						result &= send(new VpkMsgMultiSendOnCnls(resChannelIds, msgType, ud), (byte) j);
					}
				}

			} catch (IOException e) {
				result = false;
			}
		} else { // let sendOnChannel handle this
			for (int i = 0; i < channelIds.length; i++) {
				result &= sendOnChannel(channelIds[i], msgType, ud, encrypted);
			}
		}
		return result;
	}

	/**
	 * Sends a message addressed to toId over the master channel; no sub-channel is needed.
	 */
	public final synchronized boolean sendTo(int reqId, STId toId, int serviceType, int prType, int prVersion,
			short msgType, byte[] ud) {
		if (!isLoggedIn()) {
			return false;
		}
		VpkMsgOut msg = null;
		try {
			msg = new VpkMsgSendTo(m_masterChannelId, reqId, toId, serviceType, prType, prVersion, msgType, ud);
		} catch (IOException e) {
			return false;
		}
		return send(msg, (byte) 7);
	}

	public final synchronized boolean denySend(int reqId, STId to, int reason) {
		if (!isLoggedIn()) {
			return false;
		}
		VpkMsgOut msg = null;
		try {
			msg = new VpkMsgSendToDenied(m_masterChannelId, reqId, to, reason);
		} catch (IOException e) {
			return false;
		}
		return send(msg, (byte) 7);
	}

	/**
	 * An answer, if any, arrives as message type 26 and is passed to onCommunitiesQueried.
	 */
	public boolean queryCommunities() {
		if (!isLoggedIn()) {
			return false;
		}
		VpkMsgOut msg = null;
		try {
			msg = new VpkMsgQueryCommunities(m_masterChannelId);
		} catch (IOException e) {
			return false;
		}
		return send(msg, (byte) 7);
	}

	public boolean adminMsg(String cmd) {
		if (!isLoggedIn()) {
			return false;
		}
		VpkMsgOut msg = null;
		try {
			msg = new VpkMsgAdminMsg(m_masterChannelId, cmd);
		} catch (IOException e) {
			return false;
		}
		return send(msg, (byte) 7);
	}

	/**
	 * Packs recipients, type and data into one master-channel message. Incoming multicasts arrive
	 * as types 34 and 49 and reach onMultiCast.
	 */
	public boolean sendMultiCastMsg(STObject[] recipients, short msgType, byte[] data) {
		if (!isLoggedIn()) {
			return false;
		}
		// pack the data.
		VpkMsgOut msg = null;
		try {
			msg = new VpkMsgMultiCast(m_masterChannelId, recipients, msgType, data);
		} catch (IOException e) {
			return false;
		}
		return send(msg, (byte) 7);
	}

	/**
	 * Stores the array itself and stamps this session's name on each connection. The next
	 * startLogin and createEncKeyMsg read it, so it must be set before logging in.
	 */
	public boolean setConnectivity(Connection[] connectionsToTry) {
		if (m_logger.isLoggable(java.util.logging.Level.FINEST)) {
			m_logger.logp(java.util.logging.Level.FINEST, this.getClass().getName(), "setConnectivity",
					"setConnectivity: list of connections to try:");
			for (int i = 0; i < connectionsToTry.length; i++) {
				ConnectionInfo connInfoTmp = connectionsToTry[i].getConnectionInfo();
				m_logger.logp(
						java.util.logging.Level.FINEST,
						this.getClass().getName(),
						"setConnectivity",
						Integer.toString(i) + " - " + connInfoTmp.toString());
			}
			m_logger.logp(java.util.logging.Level.FINEST, this.getClass().getName(), "setConnectivity",
					"setConnectivity: end of connection list.");
		}
		m_connectionsToTry = connectionsToTry;
		for (int i = 0; i < m_connectionsToTry.length; i++) {
			m_connectionsToTry[i].setSessionName(m_session.getName());
		}
		return true;
	}

	/**
	 * Stored for future connection handlers and applied at once to the current one.
	 */
	public synchronized void setKeepAliveRate(long keepAliveRate) {
		m_keepAliveRate = keepAliveRate;
		if (m_connectionHandler != null) {
			m_connectionHandler.setKeepAliveRate(m_keepAliveRate);
		}
	}

	/**
	 * Service announcements use channel id 0, and failures are ignored; nothing is reported back
	 * here.
	 */
	public synchronized void serviceUp(int[] sTypes) {

		try {
			send(new VpkMsgServiceUp(0, sTypes), (byte) 7);
		} catch (IOException e) {
		}
	}

	public synchronized void serviceDown(int[] sTypes) {

		try {
			send(new VpkMsgServiceDown(0, sTypes), (byte) 7);
		} catch (IOException e) {
		}
	}

	// callbacks
	protected void onLogin() {
		if (m_logger.isLoggable(java.util.logging.Level.FINER)) {
			m_logger.logp(java.util.logging.Level.FINER, this.getClass().getName(), "onLogin",
					(getKernelName() + "onLogin: UserInstance = " + m_userInstance + "\n"));
		}
		// Credentials are purged once logged in. A subclass overriding onLogin or onLogout keeps
		// this only by calling super.
		purgeAuthInfo();
	}

	protected void onLogout(int reason) {
		if (m_logger.isLoggable(java.util.logging.Level.FINER)) {
			m_logger.logp(java.util.logging.Level.FINER, this.getClass().getName(), "onLogout",
					(getKernelName() + "onLogout: reason = " + Integer.toHexString(reason)));
		}
		purgeAuthInfo();
	}

	/**
	 * Purges the authentication credentials held by this kernel.
	 */
	private void purgeAuthInfo() {
		if (m_logger.isLoggable(java.util.logging.Level.FINER)) {
			m_logger.logp(java.util.logging.Level.FINER, this.getClass().getName(), "purgeAuthInfo",
					"Purging authentication info");
		}

		// These references can all point to the same object. Once it is purged, later logins with
		// it depend on quick relogin, as startLogin checks.
		if (m_authInfo != null) {
			m_authInfo.purge();
		}
		if (m_originalAuthInfo != null) {
			m_originalAuthInfo.purge();
		}
		if (m_prevAuthInfo != null) {
			m_prevAuthInfo.purge();
		}
	}

	/**
	 * This and the other on* callbacks only log in this class; subclasses can override them to act
	 * on the events.
	 */
	protected void onSetPrivacyMode(short mode) {
		if (m_logger.isLoggable(java.util.logging.Level.FINER)) {
			m_logger.logp(java.util.logging.Level.FINER, this.getClass().getName(), "onSetPrivacyMode",
					(getKernelName() + "onSetPrivacyMode: privacyMode = " + Integer.toHexString(mode)));
		}
	}

	protected void onSetPrivacyList(STPrivacyList list) {
		if (m_logger.isLoggable(java.util.logging.Level.FINER)) {
			StringBuffer buff = new StringBuffer("");
			buff.append(getKernelName() + "onSetPrivacyList: privacyList = "
					+ (list.isExcluding() ? "Excluding" : "Including") + " { ");

			for (Enumeration e = list.elements(); e.hasMoreElements();) {
				STId id = ((STUser) e.nextElement()).getId();
				buff.append("( " + id.getId() + ", " + id.getCommunityName() + ") ");
			}
			buff.append("}");
			m_logger.logp(java.util.logging.Level.FINER, this.getClass().getName(), "onSetPrivacyList", buff.toString());

		}
	}

	protected void onVisibilityRequested(STUser[] requestors) {
		if (m_logger.isLoggable(java.util.logging.Level.FINER)) {
			StringBuffer buff = new StringBuffer("");
			buff.append(getKernelName() + "onAckVisibilityRequested");
			buff.append(" requestors list = { ");
			for (int i = 0; i < requestors.length; i++) {
				STId id = requestors[i].getId();
				buff.append("( " + id.getId() + ", " + id.getCommunityName() + ") ");
			}
			buff.append("}");
			m_logger.logp(java.util.logging.Level.FINER, this.getClass().getName(), "onVisibilityRequested",
					buff.toString());
		}

	}

	protected void onVisibilityCancelled(STUser[] requestors) {
		if (m_logger.isLoggable(java.util.logging.Level.FINER)) {
			StringBuffer buff = new StringBuffer("");
			buff.append(getKernelName() + "onVisibilityCancelled");
			buff.append(" requestors list = { ");
			for (int i = 0; i < requestors.length; i++) {
				STId id = requestors[i].getId();
				buff.append("( " + id.getId() + ", " + id.getCommunityName() + ") ");
			}
			buff.append("}");
			m_logger.logp(java.util.logging.Level.FINER, this.getClass().getName(), "onVisibilityCancelled",
					buff.toString());
		}
	}

	protected void onAckVisibilityAccepted(STUser[] requestors) {
		if (m_logger.isLoggable(java.util.logging.Level.FINER)) {
			StringBuffer buff = new StringBuffer("");
			buff.append(getKernelName() + "onAckVisibilityAccepted");
			buff.append(" requestors list = { ");
			for (int i = 0; i < requestors.length; i++) {
				STId id = requestors[i].getId();
				buff.append("( " + id.getId() + ", " + id.getCommunityName() + ") ");
			}
			buff.append("}");
			m_logger.logp(java.util.logging.Level.FINER, this.getClass().getName(), "onAckVisibilityAccepted",
					buff.toString());
		}
	}

	protected void onSetPrivacyDenied(int reason) {
		if (m_logger.isLoggable(java.util.logging.Level.FINER)) {
			m_logger.logp(java.util.logging.Level.FINER, this.getClass().getName(), "onSetPrivacyDenied",
					(getKernelName() + "onSetPrivacyDenied: reason = " + reason));
		}
	}

	protected void onSetStatus(STUserStatus status) {
		if (m_logger.isLoggable(java.util.logging.Level.FINER)) {
			m_logger.logp(java.util.logging.Level.FINER, this.getClass().getName(), "onSetStatus",
					(getKernelName() + "onSetStatus: " + "type = " + Integer.toHexString(status.getStatusType())

					+ ", time = " + status.getTime() + ", description = " + status.getStatusDescription()));
		}
	}

	protected void onCreateChannel(int channelId, int serviceType, int prType, int prVersion, EncLevel remoteEncLevel,
			EncLevel minAgreedLevel, byte[] ud, byte[] ud2, STUserInstance remoteUser, byte priority) {
		if (m_logger.isLoggable(java.util.logging.Level.FINER)) {
			m_logger.logp(java.util.logging.Level.FINER, this.getClass().getName(), "onCreateChannel",
					getKernelName() + "Channel created: " + "chId = " + Integer.toHexString(channelId)
							+ ", serviceType = " + Integer.toHexString(serviceType) + ", prType = "
							+ Integer.toHexString(prType) + ", prVersion = " + Integer.toHexString(prVersion)
							+ ", encLevel = " + remoteEncLevel.getValue() + ", minEncLevel = "
							+ minAgreedLevel.getValue() + ", data len = " + (ud != null ? Integer.toHexString(ud.length)
							: "<None>") + ", remote User Instance = " + remoteUser + ", Priority = " + priority);

		}
	}

	/**
	 * The return value decides what handleCreateChannel does. 1 leaves the channel registered and
	 * waiting for an explicit acceptChannel. Any other success code accepts at once, and a failure
	 * code destroys the channel. This default returns 1.
	 */
	protected int onAcceptChannel(int channelId, int serviceType, int prType, int prVersion, EncLevel encLevel,
			byte[] data, byte[] uData, byte[] uData2, STUserInstance userSnatching, byte priority, STId toExpect) {
		if (m_logger.isLoggable(java.util.logging.Level.FINER)) {
			m_logger.logp(java.util.logging.Level.FINER, this.getClass().getName(), "onAcceptChannel",
					getKernelName() + "Accept channel: " + "chId = " + Integer.toHexString(channelId)
							+ ", serviceType = " + Integer.toHexString(serviceType) + ", prType = "
							+ Integer.toHexString(prType) + ", prVersion = " + Integer.toHexString(prVersion)
							+ ", encLevel = " + Integer.toHexString(encLevel.getValue()) + ", creator user Instance = "
							+ userSnatching + " Priority = " + priority);

		}
		return 1;
	}

	protected void onDestroyChannel(int channelId, int reason, byte[] data) {
		if (m_logger.isLoggable(java.util.logging.Level.FINER)) {
			m_logger.logp(java.util.logging.Level.FINER, this.getClass().getName(), "onDestroyChannel",
					getKernelName() + "Channel destroyed: " + "chId = " + Integer.toHexString(channelId)
							+ ", reason = " + Integer.toHexString(reason) + ", data len = "
							+ (data != null ? Integer.toHexString(data.length) : "<None>"));
		}

	}

	protected void onSendOnChannel(int channelId, short msgType, byte[] data, boolean encrypted) {
		if (m_logger.isLoggable(java.util.logging.Level.FINEST)) {
			m_logger.logp(java.util.logging.Level.FINEST, this.getClass().getName(), "onSendOnChannel", getKernelName()
					+ "onSendOnChannel" + " chId = " + channelId + " msgType = " + msgType + " encrypted = "
					+ encrypted);
		}
	}

	protected void onMultiSendOnChannel(int[] channelIds, short msgType, byte[] data) {
		if (m_logger.isLoggable(java.util.logging.Level.FINEST)) {
			m_logger.logp(java.util.logging.Level.FINEST, this.getClass().getName(), "onMultiSendOnChannel",
					getKernelName() + "onMultiSendOnChannel" + " msgType = " + msgType);
		}
	}

	protected void onSendTo(int reqId, STId from, int serviceType, int prType, int prVersion, short msgType, byte[] data) {
		if (m_logger.isLoggable(java.util.logging.Level.FINEST)) {
			m_logger.logp(java.util.logging.Level.FINEST, this.getClass().getName(), "onSendTo", getKernelName()
					+ "SentTo: reqId = " + Integer.toHexString(reqId) + ", from (id) = " + from.getId() + ", msgType "
					+ Integer.toHexString(msgType) + ", data (len) = "
					+ (data != null ? Integer.toHexString(data.length) : "<None>"));

		}
	}

	protected void onSendToDenied(int reqId, STId from, int reason) {
		if (m_logger.isLoggable(java.util.logging.Level.FINEST)) {
			m_logger.logp(java.util.logging.Level.FINEST, this.getClass().getName(), "onSendToDenied", getKernelName()
					+ "SendToDenied: reqId = " + Integer.toHexString(reqId) + ", from (id) = " + from.getId()
					+ ", reason = " + Integer.toHexString(reason));
		}
	}

	protected void onServiceSensed(int serviceType) {
		if (m_logger.isLoggable(java.util.logging.Level.FINER)) {
			m_logger.logp(java.util.logging.Level.FINER, this.getClass().getName(), "onServiceSensed", getKernelName()
					+ "Service sensed: serviceType = " + serviceType);
		}
	}

	protected void onAdminMsg(String buffer) {
		if (m_logger.isLoggable(java.util.logging.Level.FINER)) {
			m_logger.logp(java.util.logging.Level.FINER, this.getClass().getName(), "onAdminMsg", getKernelName()
					+ "admin message receive: {" + buffer + "}");
		}
	}

	protected void onMultiCast(STUser sender, short msgType, byte[] data) {
		if (m_logger.isLoggable(java.util.logging.Level.FINER)) {
			m_logger.logp(java.util.logging.Level.FINER, this.getClass().getName(), "onMultiCast", getKernelName()
					+ "MultiCast message received, type: {" + msgType + "}");
		}
	}

	protected void onCommunitiesQueried(String[] communities) {
		if (m_logger.isLoggable(java.util.logging.Level.FINER)) {
			m_logger.logp(java.util.logging.Level.FINER, this.getClass().getName(), "onCommunitiesQueried",
					getKernelName() + "Communities message receive:");
			for (int i = 0; i < communities.length; i++) {
				m_logger.logp(java.util.logging.Level.FINER, this.getClass().getName(), "onCommunitiesQueried",
						communities[i]);
			}
		}
	}

	protected void onSetUserName(String name) {
		if (m_logger.isLoggable(java.util.logging.Level.FINER)) {
			m_logger.logp(java.util.logging.Level.FINER, this.getClass().getName(), "onSetUserName", getKernelName()
					+ "onSetUserName: " + "new name = " + name);
		}
	}

	protected void onSetUserNameDenied(int reason) {
		if (m_logger.isLoggable(java.util.logging.Level.FINER)) {
			m_logger.logp(java.util.logging.Level.FINER, this.getClass().getName(), "onSetUserNameDenied",
					getKernelName() + "onSetUserNameDenied: " + "reason = " + reason);
		}
	}

	/**
	 * Single path to the wire for every outgoing message. It returns false when no connection
	 * handler exists, for example before connect or after a close.
	 */
	private final synchronized boolean send(VpkMsgOut msg, byte priority) {
		if (m_connectionHandler != null) {
			return m_connectionHandler.send(msg, priority);
		} else {

			if (m_logger.isLoggable(java.util.logging.Level.WARNING)) {
				m_logger.logp(java.util.logging.Level.WARNING, "VpKernel", "STPROXYDEBUG send", getKernelName()
						+ "The connection handler was NULL. Returning false on the send().");
			}
			return false;
		}
	}

	// implementation of MasterCnlListener interface
	/**
	 * Called when the kernel's connection-handler signals onConnected.
	 */
	public void onConnected(ConnectionHandler h) {
		// Fills in a local IP and location when none are set, since the handshake carries both.
		if (m_ip == null) {
			m_ip = getLocalAddress();
		}
		if (null == m_location) {
			m_location = getDefaultLocationName();
		}
		if (m_logger.isLoggable(java.util.logging.Level.FINEST)) {
			m_logger.logp(java.util.logging.Level.FINEST, this.getClass().getName(), "onConnected", getKernelName()
					+ ": IP sent on handshake: " + (m_ip != null ? m_ip.getHostAddress() : null) + " Location: "
					+ m_location);
		}
		// Only a kernel with its own master id sends the handshake here. On master channel 0 the
		// first messages were already handed to connect, and after a key exchange the handshake
		// comes from handleKeyExchange.
		if (m_masterChannelId != 0) {
			VpkMsgHandshake msg = null;
			int error = 0;
			boolean attachIp = false; // should be false if old format is used
			if (m_connectionHandler.getConnectionInfo() != null) {
				attachIp |= m_connectionHandler.getConnectionInfo().useNgIpFormat();
			}

			// Unless an IP was set explicitly, the socket's actual local address replaces the
			// guessed one.
			if (!m_specificIpSet && (m_connectionHandler.getConnection() != null)
					&& (m_connectionHandler.getConnection().getLocalAddress() != null)
					&& UtilLibrary.isInetAddressValid(m_connectionHandler.getConnection().getLocalAddress())) {
				m_ip = m_connectionHandler.getConnection().getLocalAddress();
				if (m_logger.isLoggable(java.util.logging.Level.FINEST)) {
					m_logger.finest("Changing the handshake local IP to: " + m_ip.toString());
				}
			}

			// The local named attachIp becomes createHandshakeMsg's useNgFormat argument. The
			// first argument is false, so no login status is sent.
			msg = createHandshakeMsg(false, attachIp);
			if (m_logger.isLoggable(java.util.logging.Level.FINEST)) {
				if (attachIp == false) {
					m_logger.finest("Sending handshake message in old, IPv4 compatible format.");
				} else {
					m_logger.finest("Sending handshake message in new generation IPv6 compatible format.");
				}
			}
			boolean send = send(msg, (byte) 7);
			if (!send) {
				error = -2147483623;
				if (m_logger.isLoggable(java.util.logging.Level.WARNING)) {
					m_logger.logp(java.util.logging.Level.WARNING, "VpKernel", "onConnected",
							"Sending the handshake failed. Propagating a ST_NETWORK_ERROR");
				}
				// A failed handshake send tears the session down with the network-error code.
				destroyChannel(0, error, null);
			}
		}

	}

	public void onConnectFailed(ConnectionHandler h, int reason) {
		if (m_logger.isLoggable(java.util.logging.Level.FINEST)) {
			m_logger.logp(java.util.logging.Level.FINEST, "VpKernel", "STPROXYDEBUG onConnectFailed", getKernelName()
					+ Integer.toHexString(reason));
		}
		// unregister
		h.removeMasterCnlListener(m_masterChannelId);
		// The handler is dropped and the login flag cleared so that a later login can start over;
		// onLogout purges the credentials.
		m_connectionHandler = null;
		m_loginInProcess = false;
		onLogout(reason);
	}

	public void onProtocolErrorOccured(ConnectionHandler h) {
		// A protocol error tears down the whole session.
		destroyChannel(0, -2147483633, null);

	}

	public synchronized void onConnectionClosed(int reason, ConnectionHandler h) {
		if (m_logger.isLoggable(java.util.logging.Level.FINEST)) {
			m_logger.logp(java.util.logging.Level.FINEST, "VpKernel", "STPROXYDEBUG onConnectionClosed", getKernelName()
					+ Integer.toHexString(reason));
		}
		// Resets all per-connection state but keeps the m_prev* values, the quick token and
		// m_serverVersion, which reconnect and quick relogin need. The close time is recorded in
		// seconds for the token window.
		h.removeMasterCnlListener(m_masterChannelId);
		m_connectionHandler = null;
		m_userInstance = null;
		m_major = 0;
		m_minor = 0;
		m_authInfo = null;
		m_status = null;
		m_connectingServer = null;
		m_openChannels.clear();
		m_ip = null;
		m_specificIpSet = false;
		m_location = null;
		m_prevLogoutTime = (new Date()).getTime() / 1000L;
		m_loginInProcess = false;

		// the server does not support encryption: retry without it
		if (m_encryptConnection && (reason == -2147483136)) {
			// Turned off first so the retry below cannot repeat itself. startLogin then sees no
			// handler and no login in progress, and opens a plain connection with the original
			// credentials.
			m_encryptConnection = false;

			if (m_logger.isLoggable(java.util.logging.Level.FINER)) {
				m_logger.logp(java.util.logging.Level.FINER, this.getClass().getName(), "onConnectionClosed",
						"Trying to connect w/out encryption");
			}

			startLogin(m_host, m_name, m_originalAuthInfo, m_communityForLogin, true);
		} else {
			m_loginInProcess = false;
			onLogout(reason);
		}
	}

	// implementation of CnlMsgListener interface
	public void onReceive(VpkMsgIn msg) throws IOException {

		if (m_logger.isLoggable(java.util.logging.Level.FINEST)) {
			m_logger.logp(java.util.logging.Level.FINEST, this.getClass().getName(), "onReceive", (getKernelName()
					+ ": Received message " + msg.getType()));
		}

		// Where two types call one handler with false and true, the true variant reads addresses
		// in the new IP format. Types 7/43 and 8/44 share a handler without that flag. Unknown
		// types only trigger an assertion.
		switch (msg.getType()) {
		// handshake messages that are received by the connection handler
		case 37:
			handleKeyExchange(msg);
			break;
		case -32768:
			handleHandshakeAck(msg, false);
			break;
		case -32729:
			handleHandshakeAck(msg, true);
			break;
		case -32767:
			handleLoginAck(msg, false);
			break;
		case -32728:
			handleLoginAck(msg, true);
			break;

		// everything else
		case 24:
			handleAuthPassed(msg);
			break;

		case 10:
			handleSetPrivacyMode(msg);
			break;
		case 11:
			handleSetOldPrivacyList(msg);
			break;
		case 38:
			handleSetNewPrivacyList(msg);
			break;
		case 12:
			handleSetPrivacyDenied(msg);
			break;

		case 9:
			handleSetStatus(msg);
			break;
		case 26:
			handleQueryCommunities(msg);
			break;
		case 7:
		case 43:
			handleSend(msg);
			break;
		case 8:
		case 44:
			handleSendDenied(msg);
			break;
		case 17:
			handleSenseService(msg);
			break;
		case 2:
			handleCreateChannel(msg, false);
			break;
		case 41:
			handleCreateChannel(msg, true);
			break;
		case 6: // creator->prx (accept)
			handleAcceptChannel(msg, false);
			break;
		case 42: // creator->prx (accept)
			handleAcceptChannel(msg, true);
			break;
		case 3:
			handleDestroyChannel(msg);
			break;
		case 4:
			handleSendOnChannel(msg);
			break;
		case 5:
			handleMultiSendOnChannel(msg);
			break;
		case 25:
			handleAdminMsg(msg);
			break;
		case 34:
			handleMultiCastMsg(msg, false);
			break;
		case 49:
			handleMultiCastMsg(msg, true);
			break;
		case 30:
			handleSetUserName(msg);
			break;
		case 31:
			handleSetUserNameDenied(msg);
			break;
		default:
			Debug.stAssert(false);
			break;
		}
	}

	/**
	 * Ignored unless startLogin began a key exchange, so a repeated key message neither re-keys
	 * the connection nor resends the handshake. An empty server key skips encryption, but the
	 * handshake is sent either way.
	 */
	final void handleKeyExchange(VpkMsgIn msg) throws IOException {
		if (m_keyExchangeInProcess == false) {
			return;
		}
		byte[] serverPublicKey = msg.readBytes();
		if (serverPublicKey.length > 0) {
			Debug.stAssert(m_privateKey != null);
			byte[] agreedKey = m_keyGenerator.generateAgreedValue(m_privateKey, serverPublicKey);

			// use the last RC2_KEY_LENGTH bytes of the agreed value, left-padded with zeros
			byte[] encKey = new byte[RC2_KEY_LENGTH];
			for (int i = 0; i < encKey.length; i++) {
				encKey[i] = (byte) 0x00;
			}
			// For example, a 64-byte agreed value gives from 48 and len 16, its last 16 bytes. A
			// 10-byte value gives from 0 and len 10, copied to positions 6..15 behind six zero
			// bytes.
			int from = 0;
			int len = 0;
			if (RC2_KEY_LENGTH >= agreedKey.length) {
				from = 0;
				len = agreedKey.length;
			} else {
				from = agreedKey.length - RC2_KEY_LENGTH;
				len = RC2_KEY_LENGTH;
			}
			System.arraycopy(agreedKey, from, encKey, RC2_KEY_LENGTH - len, len);

			if (m_logger.isLoggable(java.util.logging.Level.FINEST)) {
				m_logger.logp(java.util.logging.Level.FINEST, this.getClass().getName(), "handleKeyExchange",
						"Switching on connection encrypting - server public key = ");
				m_logger.logp(java.util.logging.Level.FINEST, this.getClass().getName(), "handleKeyExchange",
						TkLogger.formatBytes(serverPublicKey));
			}
			// Switches the handler to encryption with the derived key before the handshake is
			// sent.
			m_connectionHandler.encryptConnection(encKey);
		} else {
			if (m_logger.isLoggable(java.util.logging.Level.FINEST)) {
				m_logger.logp(java.util.logging.Level.FINEST, this.getClass().getName(), "handleKeyExchange",
						"handleKeyExchange warning: got request to bypass encryption");
			}
		}
		// send the 'real' handshake or login
		VpkMsgHandshake clientMsg = null;
		int clientError = 0;
		boolean attachIp = false;
		if (m_connectionHandler.getConnectionInfo() != null) {
			attachIp |= m_connectionHandler.getConnectionInfo().useNgIpFormat();
		}
		if (!m_specificIpSet && (m_connectionHandler.getConnection() != null)
				&& (m_connectionHandler.getConnection().getLocalAddress() != null)
				&& UtilLibrary.isInetAddressValid(m_connectionHandler.getConnection().getLocalAddress())) {
			m_ip = m_connectionHandler.getConnection().getLocalAddress();
			if (m_logger.isLoggable(java.util.logging.Level.FINEST)) {
				m_logger.finest("Changing the handshake local IP to: " + m_ip.toString());
			}
		}

		// Unlike onConnected, this handshake carries the login status, since the first argument is
		// true; the local named attachIp selects the IP format.
		clientMsg = createHandshakeMsg(true, attachIp);
		if (m_logger.isLoggable(java.util.logging.Level.FINEST)) {
			if (attachIp == false) {
				m_logger.finest("Sending handshake message in old, IPv4 compatible format.");
			} else {
				m_logger.finest("Sending handshake message in new generation IPv6 compatible format.");
			}
		}
		boolean clientSend = send(clientMsg, (byte) 7);
		if (!clientSend) {
			clientError = -2147483623;
			if (m_logger.isLoggable(java.util.logging.Level.WARNING)) {
				m_logger.logp(java.util.logging.Level.WARNING, "VpKernel", "handleKeyExchange",
						"Sending the handshake failed. Propagating a ST_NETWORK_ERROR");
			}
			destroyChannel(0, clientError, null);
		}
		// Cleared even when the send failed, so later key messages are ignored.
		m_keyExchangeInProcess = false;

	}

	/**
	 * Reads the server versions and the IP the server sees, then sends either a server-login
	 * message or the credential login. Credentials are protected first. Auth types 0, 1 and 8 get
	 * Diffie-Hellman wrapping on servers with minor version at least 26, passwords get RC2-40
	 * wrapping otherwise, and other types go as they are.
	 */
	final void handleHandshakeAck(VpkMsgIn msg, boolean useNgIpFormat) throws IOException {
		m_useNgIpFormat = useNgIpFormat;
		m_major = msg.readShort();
		m_minor = msg.readShort();
		m_serverPovIp = msg.readInetAddress(useNgIpFormat);
		// An explicitly set IP is not overridden in the session helper.
		if (m_specificIpSet == false) {
			STSessionHelperMgr.getInstance().getSTSessionHelper(m_session.getName()).setServerPovIp(m_serverPovIp);
		}
		if (m_logger.isLoggable(java.util.logging.Level.FINEST)) {
			m_logger.logp(java.util.logging.Level.FINEST, this.getClass().getName(), "handleHandshakeAck", (getKernelName()
					+ ": server point of view IP is " + m_serverPovIp.toString()));
		}

		STSessionHelperMgr.getInstance().getSTSessionHelper(m_session.getName()).setServerMajorVersion(m_major);
		STSessionHelperMgr.getInstance().getSTSessionHelper(m_session.getName()).setServerMinorVersion(m_minor);
		// For example, major 30 and minor 26 give 0x1E001A.
		m_serverVersion = (m_major << 16) | m_minor;
		if (m_logger.isLoggable(java.util.logging.Level.FINEST)) {
			m_logger.logp(java.util.logging.Level.FINEST, this.getClass().getName(), "handleHandshakeAck", (getKernelName()
					+ ": server version is " + m_minor));
		}

		if (m_logger.isLoggable(java.util.logging.Level.FINER)) {
			m_logger.logp(java.util.logging.Level.FINER, this.getClass().getName(), "handleHandshakeAck", (getKernelName()
					+ ": Logging in as " + m_name));
		}

		// When no local address was found, the server-seen IP serves as this client's IP.
		if (null == m_ip) {
			m_ip = m_serverPovIp;
		}
		if ((m_loginType & 0x2000) != 0) {
			// server logins to self-master channel, never to sub-channel.
			Debug.stAssert(m_masterChannelId == 0);
			// Optional dynamic TLS upgrade:
			if ((m_serverVersion >= SAMETIME9) && msg.readBoolean()) {
				Connection conn = m_connectionHandler.getConnection();
				// if we're already TLS enabled, that's ok.
				if (conn.tlsEnabled()) {
					if (m_logger.isLoggable(java.util.logging.Level.FINER)) {
						m_logger.logp(java.util.logging.Level.FINER, this.getClass().getName(), "handleHandshakeAck",
								"Dynamic TLS upgrade: TLS already enabled");
					}
				} else if (conn.tlsCapable()) { // attempt to
					// enable.
					if (conn.enableTLS()) {
						if (m_logger.isLoggable(java.util.logging.Level.FINER)) {
							m_logger.logp(java.util.logging.Level.FINER, this.getClass().getName(), "handleHandshakeAck",
									"Dynamic TLS upgrade success");
						}
					} else {
						if (m_logger.isLoggable(java.util.logging.Level.FINE)) {
							m_logger.logp(java.util.logging.Level.FINE, this.getClass().getName(), "handleHandshakeAck",
									"Dynamic TLS failure, continue non-TLS");
						}
					}
				}
			}
			if (m_logger.isLoggable(java.util.logging.Level.FINER)) {
				m_logger.logp(java.util.logging.Level.FINER, this.getClass().getName(), "handleHandshakeAck",
						"VpKernel: Attempting server login");
			}

			// No credentials go with server logins; the service types from loginAsServerApp are
			// sent instead.
			send(new VpkMsgServerLogin(m_masterChannelId, m_loginType, m_name, m_serviceTypes), (byte) 7);
			return; // don't do any authentication, just send the login
			// message.
		}
		// Reset so that only a login protected below leaves an agreed key for the quick token.
		m_prevAgreedKey = null;
		short type = m_authInfo.getType();
		if (m_minor >= DIFFIE_SERVER_MINOR_VERSION && (type == 0 || type == 1
				|| type == 8)) {

			// diffie authInfo must be created before sending loginMsg
			byte[] otherPublicKey;
			// The Diffie data arrives as a 4-byte salt followed by the server's public key.
			byte[] salt = new byte[4];
			msg.read(salt);
			otherPublicKey = msg.readBytes();
			if (otherPublicKey.length == 0) {
				destroyChannel(0, -2147483116, null);
			}

			diffieEncryptAuth(otherPublicKey, salt);
		} else {
			// for non diffie server do some change on authInfo
			// RC2-40 update for a password
			if (type == 0) {
				m_authInfo = new VpkRC240AuthInfo(m_authInfo, RandomGenerator.getRandomGenerator());
			}
		}
		// While m_weAreRedirected is set by handleAuthPassed, no login message is sent; the flag
		// covers one ack only.
		if (!m_weAreRedirected) {
			if (m_logger.isLoggable(java.util.logging.Level.FINER)) {
				m_logger.logp(java.util.logging.Level.FINER, this.getClass().getName(), "handleHandshakeAck",
						"VpKernel: Attempting full login");
			}

			VpkMsgLogin loginMsg = new VpkMsgLogin(m_masterChannelId, m_loginType, m_name, m_authInfo,
					m_communityForLogin, m_loginProperty, m_appName);
			// The credentials are already packed into loginMsg.
			// Purge everything now.
			purgeAuthInfo();
			send(loginMsg, (byte) 7);
		}
		m_weAreRedirected = false;
	}

	/**
	 * Completes the login. It reads, in wire order, the user instance, the privacy mode and list
	 * and the status. It then reads optional trailing fields: cluster name, quick token, token
	 * lifetime, requestors and configured community id. Finally onLogin purges the credentials,
	 * and the privacy and status callbacks fire.
	 */
	final void handleLoginAck(VpkMsgIn msg, boolean useNgFormat) throws IOException {

		// Versions are zero when no handshake ack preceded this one on the current connection.
		// They are rebuilt from m_serverVersion; for example 0x1E001A gives major 30 and minor 26.
		if (0 == m_major && 0 == m_minor) {
			m_minor = (short) (m_serverVersion & 0x0000FFFF);
			m_major = (short) (m_serverVersion >> 16);
		}
		m_userInstance = new STUserInstance(msg, useNgFormat);
		m_privacyMode = msg.readShort();
		// Server-app logins always read the old list format, even on group-privacy servers.
		if (isGroupPrivacySupported() && (m_loginType & 0x2000) == 0) {
			m_privacyList = STPrivacyList.loadNewList(msg);
		} else {
			// skipping the requestors list
			m_privacyList = new STPrivacyList(msg, false);
		}
		short status = msg.readShort();
		int statusCode = msg.readInt();
		String statusMsg = msg.readUTF();
		m_status = new STUserStatus(status, statusCode, statusMsg);

		if (!m_readIDFromAuthMessage) {
			// no redirection happened. Using the connected server details.
			m_connectingServer = m_userInstance.getServerId();
		}
		m_readIDFromAuthMessage = false;

		// If any of these optional fields is missing, the quick-relogin data is cleared so that
		// mayAttemptQuickRelogin fails.
		try {
			m_clusterName = msg.readUTF();
			m_quickTokenEncrypted = msg.readBytes();
			m_quickTokenCacheTime = msg.readInt();

			// An empty token means none was issued.
			if (m_quickTokenEncrypted != null && m_quickTokenEncrypted.length == 0) {
				m_quickTokenEncrypted = null; // no quick token
			}
			m_prevName = m_name;
			// Stores the original credentials object, not the protected wrapper, so a later
			// startLogin can compare it with equals.
			m_prevAuthInfo = m_originalAuthInfo;
			m_prevCommunity = m_communityForLogin;
			m_prevLoginId = m_userInstance.getLoginId().getId();
			if (!isGroupPrivacySupported()) {
				// Old-format lists carry their requestors after the quick-relogin fields.
				m_privacyList.loadRequestors(msg);
			}
		} catch (IOException e) {
			m_clusterName = "";
			m_quickTokenEncrypted = null;
			m_quickTokenCacheTime = 0;
			m_prevName = null; // Purge
			m_prevAuthInfo = null; // Purge
			m_prevCommunity = null; // Purge
			m_prevLoginId = null; // Purge
		}
		// Saved whether or not the optional fields were present, so reconnect can restore the IP
		// and location.
		m_prevIp = m_ip;
		m_prevLocation = m_location;

		try {
			m_configredCommunityId = msg.readUTF();
		} catch (IOException e) {
		}

		// notify different parts
		onLogin();
		onSetPrivacyMode(m_privacyMode);
		onSetPrivacyList(m_privacyList);
		onSetStatus(m_status);
	}

	/**
	 * Handles a redirect to serverId. With auto relogin, a new login to that server starts.
	 * Otherwise the connecting server is recorded once, the server is told to continue, and the
	 * next handshake ack sends no login.
	 */
	final void handleAuthPassed(VpkMsgIn msg) throws IOException {
		String serverId = msg.readUTF();
		// Kernels running under their own master id never auto-relogin.
		if (0 != m_masterChannelId) {
			m_autoRelogin = false;
		}
		if (m_autoRelogin) {
			if (m_logger.isLoggable(java.util.logging.Level.FINER)) {
				m_logger.logp(java.util.logging.Level.FINER, this.getClass().getName(), "handleAuthPassed", (getKernelName()
						+ "Re-login to " + serverId));
			}
			// login returns true without action while m_userInstance is set.
			login(serverId, m_name, m_authInfo, m_communityForLogin, true);
		} else {
			if (m_logger.isLoggable(java.util.logging.Level.FINER)) {
				m_logger.logp(java.util.logging.Level.FINER, this.getClass().getName(), "handleAuthPassed", (getKernelName()
						+ "Login redirected by the server to " + serverId));
			}

			// Only the first redirect's connected-server id is kept, and handleLoginAck then
			// leaves m_connectingServer alone.
			if (!m_readIDFromAuthMessage) {
				try {
					String connectedServerId = msg.readUTF();
					STLoginId connectedLogin = new STLoginId(connectedServerId, "");
					m_connectingServer = new STServer(connectedLogin, "", "");
				} catch (IOException e) {
					if (m_logger.isLoggable(java.util.logging.Level.FINER)) {
						m_logger.logp(java.util.logging.Level.FINER, this.getClass().getName(), "handleAuthPassed",
								(getKernelName() + "connecting server data unavailable"));
					}
				}
				m_readIDFromAuthMessage = true;
			}
			m_weAreRedirected = true;
			VpkMsgOut msg2 = new VpkMsgLoginCont(m_masterChannelId);

			send(msg2, (byte) 7);
		}
	}

	final void handleSetPrivacyMode(VpkMsgIn msg) throws IOException {
		m_privacyMode = msg.readShort();
		onSetPrivacyMode(m_privacyMode);
	}

	final void handleSetNewPrivacyList(VpkMsgIn msg) throws IOException {
		STPrivacyList list;
		list = STPrivacyList.loadNewList(msg);
		// The stored copy is a clone, so the callback may keep or change the list it receives.
		m_privacyList = (STPrivacyList) list.clone();
		onSetPrivacyList(list);
	}

	/**
	 * Old-format lists include pending requestors, and this relies on m_privacyList from the login
	 * ack. Requestors in the new list but not the stored one trigger onVisibilityRequested.
	 * Requestors gone from it trigger onAckVisibilityAccepted if they are now among the list's
	 * people, and onVisibilityCancelled otherwise. For example, stored requestors {A, B}, new
	 * requestors {B, C} and people {A} make C requested and A accepted.
	 */
	final void handleSetOldPrivacyList(VpkMsgIn msg) throws IOException {
		STPrivacyList list;
		list = new STPrivacyList(msg, false);
		// Without a requestor section, only the stored list is replaced.
		if (list.loadRequestors(msg)) {
			Hashtable<?, ?> newlyAdded = UtilLibrary
					.subtractTables(list.getRequestors(), m_privacyList.getRequestors());
			Hashtable<?, ?> newlyRemoved = UtilLibrary.subtractTables(m_privacyList.getRequestors(),
					list.getRequestors());
			Hashtable<?, ?> allPeople = list.getPeople();
			if (newlyAdded.size() > 0) {// check for newly requested users.
				int i = 0;
				STUser[] stUsers = new STUser[newlyAdded.size()];
				Enumeration<?> e = newlyAdded.keys();
				while (e.hasMoreElements()) {
					STUser stUser = (STUser) newlyAdded.get(e.nextElement());
					stUsers[i++] = stUser;
				}
				onVisibilityRequested(stUsers);
			}
			if (newlyRemoved.size() > 0) {// check for users that removed
				// their request. next we check if it
				// is also included in our list
				// as a person
				Hashtable<?, ?> binaryConst = UtilLibrary.existInBothTables(newlyRemoved, allPeople);
				if (binaryConst.size() > 0) { // If there is such a user then
					// acknowledge the accept.
					int j = 0;
					STUser[] stUsers2 = new STUser[binaryConst.size()];
					Enumeration<?> e2 = binaryConst.keys();
					while (e2.hasMoreElements()) {
						STUser stUser = (STUser) binaryConst.get(e2.nextElement());
						stUsers2[j++] = stUser;
					}
					onAckVisibilityAccepted(stUsers2);
				}
				// the rest have cancelled their request
				Hashtable<?, ?> cancelled = UtilLibrary.subtractTables(newlyRemoved, allPeople);
				if (cancelled.size() > 0) {
					int z = 0;
					STUser[] stUsers3 = new STUser[cancelled.size()];
					Enumeration<?> e3 = cancelled.keys();
					while (e3.hasMoreElements()) {
						STUser stUser = (STUser) cancelled.get(e3.nextElement());
						stUsers3[z++] = stUser;
					}
					onVisibilityCancelled(stUsers3);
				}
			}
		}

		m_privacyList = (STPrivacyList) list.clone();
		onSetPrivacyList(list);
	}

	final void handleSetPrivacyDenied(VpkMsgIn msg) throws IOException {
		int reason = msg.readInt();
		onSetPrivacyDenied(reason);
	}

	final void handleSetStatus(VpkMsgIn msg) throws IOException {
		m_status = new STUserStatus(msg);
		// save this status for next attempts
		m_userStatusOnLogin = m_status;
		onSetStatus(m_status);
	}

	final void handleSenseService(VpkMsgIn msg) throws IOException {
		int sType = msg.readInt();
		onServiceSensed(sType);
	}

	/**
	 * Handles an incoming channel request. The fixed part is mandatory: two skipped ints, channel
	 * id, expected target, service, protocol type and version, user data and the requesting user.
	 * Encryption data, second user data, priority and user version are optional, falling back to
	 * no encryption, null and 7. The channel is registered before onAcceptChannel so that a later
	 * acceptChannel can find it.
	 */
	final void handleCreateChannel(VpkMsgIn msg, boolean useNgIpFormat) throws IOException {
		byte[] uData = null;
		byte[] uData2 = null;
		STUserInstance userSnatching = null;

		int channelId;
		STId toExpect = null;
		int serviceType;
		int prType;
		int prVersion;
		EncData encData;
		byte priority = 7;

		int errorCode;

		// unpack
		msg.readInt();
		channelId = msg.readInt();
		toExpect = new STId(msg);
		serviceType = msg.readInt();
		prType = msg.readInt();
		prVersion = msg.readInt();
		msg.readInt();
		uData = msg.readBytes();
		// A request without the requesting user is rejected as malformed.
		if (msg.readBoolean()) {
			userSnatching = new STUserInstance(msg, useNgIpFormat);
		} else {
			throw new IOException();
		}

		encData = new EncData(EncLevel.ENC_LEVEL_NONE);
		try {
			// the following fields are optional
			encData.load(msg);
			msg.readInt();
			boolean useUData2 = msg.readBoolean();
			uData2 = msg.readBytes();
			if (!useUData2) {
				uData2 = null;
			}
			priority = msg.readByte();
			// Priorities outside 0..15 become 7, which keeps them valid bucket indexes for
			// multiSendOnChannel.
			if (priority > 15 || priority < 0) {
				priority = 7;
				if (m_logger.isLoggable(java.util.logging.Level.FINER)) {
					m_logger.logp(java.util.logging.Level.FINER, this.getClass().getName(), "handleCreateChannel",
							"handleCreateChannel with invalid priority level, chnaging to default level");
				}
			}
			userSnatching.setVersion(msg.readInt()); // get remoteUser's
			// version
		} catch (IOException ex) {

			// if there is an exception here it may be since the this was a
			// received from a client with no encLevel data.
			if (m_logger.isLoggable(java.util.logging.Level.FINER)) {
				m_logger.logp(java.util.logging.Level.FINER, this.getClass().getName(), "handleCreateChannel",
						(getKernelName() + "handleCreateChannel: Couldn't read of of the "
								+ "following: encData, snatching info, priority level"));
			}
		}

		encData.setCreatorId(userSnatching.getLoginId().getId());
		encData.setAcceptorId(m_userInstance.getLoginId().getId());
		// create channel
		VpChannel ch = new VpChannel(channelId, encData, priority);
		// add channel
		m_openChannels.put(new Integer(channelId), ch);
		// add cnl listener
		m_connectionHandler.setListenerForCnl(channelId, this);

		EncLevel encLevel = encData.getEncLevel();
		// notify
		// in old version uData2 is null
		errorCode = onAcceptChannel(channelId, serviceType, prType, prVersion, encLevel, uData, null, uData2,
				userSnatching, priority, toExpect);

		// response
		if (1 != errorCode) {
			// Any success other than 1 accepts now, with no first user data. A failure removes the
			// channel and sends a destroy with that code, which also fires onDestroyChannel.
			if (STError.VpkSucceeded(errorCode)) {
				acceptChannel(channelId, serviceType, prType, prVersion, encLevel, null, uData2, userSnatching,
						priority, null);
			} else {
				// generate exception on client side
				m_openChannels.remove(new Integer(channelId));
				m_connectionHandler.removeListenerForCnl(channelId);
				destroyChannel(channelId, errorCode, null);
			}
		}
	}

	/**
	 * Reply to a create sent by createChannel; the channel id comes from the message header, not
	 * the body. The level requested at create time is captured before encData.load reads the
	 * peer's data, and EncMngr.localizeReply then settles the agreed level. The optional priority
	 * only raises the stored one. A failed negotiation destroys the channel.
	 */
	final void handleAcceptChannel(VpkMsgIn msg, boolean useNgFormat) throws IOException {
		int serviceType;
		int prType;
		int prVersion;
		byte[] uData;
		STUserInstance userSnatching;
		int channelId;
		byte[] data2 = null;
		// unpack
		serviceType = msg.readInt();
		prType = msg.readInt();
		prVersion = msg.readInt();
		uData = msg.readBytes();
		if (msg.readBoolean()) {
			userSnatching = new STUserInstance(msg, useNgFormat);
		} else {
			throw new IOException();
		}

		channelId = msg.getChannelId();

		// check channel
		VpChannel ch = (VpChannel) m_openChannels.get(new Integer(channelId));
		if (null == ch) {
			// Throws to onReceive's caller when no such channel is open.
			throw new IOException("Accept on a non-existing channel");
		}
		EncData encData = ch.getEncData();
		EncLevel encLevel = encData.getEncLevel();

		encData.setAcceptorId(userSnatching.getLoginId().getId());
		try {
			// the following fields are optional
			encData.load(msg);
			msg.readInt();
			boolean useData2 = msg.readBoolean();
			data2 = msg.readBytes();
			if (!useData2) {
				data2 = null;
			}
			byte priority = msg.readByte();
			if (priority > ch.getPriority()) {
				ch.setPriority(priority);
			}
		} catch (IOException ex) {
			if (m_logger.isLoggable(java.util.logging.Level.SEVERE)) {
				m_logger.logp(java.util.logging.Level.SEVERE, this.getClass().getName(), "handleAcceptChannel",
						"Error reading data", ex);
			}
		}

		// encyption
		int error = vpkTransEncError(EncMngr.localizeReply(encLevel, encData));
		if (STError.VpkFailed(error)) {
			destroyChannel(channelId, error, null);
			onDestroyChannel(channelId, error, null);
			return;
		}
		// notify
		onCreateChannel(channelId, serviceType, prType, prVersion, encData.remoteEncLevel(),
				encData.getMinAgreedLevel(), uData, data2, userSnatching, ch.getPriority());

	}

	/**
	 * The data field is optional. For the master channel this runs the full local teardown through
	 * destroyChannel. A sub-channel is only removed locally and reported, and no destroy is sent
	 * back.
	 */
	final void handleDestroyChannel(VpkMsgIn msg) throws IOException {
		int reason = msg.readInt();
		byte[] data = null;
		try {
			data = msg.readBytes();
		} catch (IOException ex) {
		}
		if (0 == msg.getChannelId() || msg.getChannelId() == m_masterChannelId) {
			// and notify
			destroyChannel(0, reason, data);
		} else {
			// subchannel remove
			m_openChannels.remove(new Integer(msg.getChannelId()));

			if (null != m_connectionHandler) {
				m_connectionHandler.removeListenerForCnl(msg.getChannelId());
			}

			// notify
			onDestroyChannel(msg.getChannelId(), reason, data);
		}
	}

	/**
	 * Encrypted payloads are decrypted with the channel's data. A message for an unknown channel
	 * is dropped without notice, and a decryption error throws.
	 */
	final void handleSendOnChannel(VpkMsgIn msg) throws IOException {
		byte[] data;
		// unpack
		short msgType = msg.readShort();
		data = msg.readBytes();
		int channelId = msg.getChannelId();
		// check for encryption
		if (msg.isEncrypted()) {
			VpChannel ch = (VpChannel) m_openChannels.get(new Integer(channelId));
			if (null == ch) {
				return;
			}
			data = EncMngr.decrypt(data, ch.getEncData());
			// EncMngr reports decryption errors through getEncError rather than through the
			// returned bytes.
			int error = EncMngr.getEncError();
			if (0 != error) {
				throw new IOException("Cannot decrypt message");
			}
		}
		onSendOnChannel(channelId, msgType, data, msg.isEncrypted());
	}

	final void handleMultiSendOnChannel(VpkMsgIn msg) throws IOException {
		// Layout: a count, that many channel ids, the message type, then the data. Java evaluates
		// arguments left to right, so readShort runs before readBytes, as the wire order needs.
		int numOfChannles = msg.readInt();
		int[] tempVar = new int[numOfChannles];
		for (int i = 0; i < numOfChannles; i++) {
			tempVar[i] = msg.readInt();
		}
		onMultiSendOnChannel(tempVar, msg.readShort(), msg.readBytes());
	}

	final void handleSend(VpkMsgIn msg) throws IOException {
		// Argument order is wire order: reqId, sender id, service type, protocol type, protocol
		// version, message type, data. Left-to-right evaluation makes the reads happen in that
		// order.
		onSendTo(msg.readInt(), new STId(msg), msg.readInt(), msg.readInt(), msg.readInt(), msg.readShort(),
				msg.readBytes());
	}

	final void handleSendDenied(VpkMsgIn msg) throws IOException {
		// Reads reqId, sender id and reason in that order.
		onSendToDenied(msg.readInt(), new STId(msg), msg.readInt());
	}

	final void handleAdminMsg(VpkMsgIn msg) throws IOException {
		// A malformed UTF string drops the message; other read errors propagate.
		try {
			onAdminMsg(msg.readUTF());
		} catch (UTFDataFormatException ex) {
			if (m_logger.isLoggable(java.util.logging.Level.FINER)) {
				m_logger.logp(java.util.logging.Level.FINER, this.getClass().getName(), "handleAdminMsg",
						(getKernelName() + "A bad admin message was received and ignored."));
			}
		}
	}

	final void handleMultiCastMsg(VpkMsgIn msg, boolean useNgFormat) throws IOException {
		// Any failure is printed and swallowed, so a bad multicast never reaches onReceive's
		// caller.
		try {
			// The boolean is read while evaluating the argument, so it is consumed whatever the
			// assertion does.
			Debug.stAssert(msg.readBoolean());
			STUserInstance sender = new STUserInstance(msg, useNgFormat);
			short dataType = msg.readShort();
			byte[] buff = msg.readBytes();
			onMultiCast(sender, dataType, buff);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	final void handleQueryCommunities(VpkMsgIn msg) throws IOException {
		// Layout: a count, then that many UTF strings.
		int size = msg.readInt();
		String communities[] = new String[size];
		for (int i = 0; i < size; i++) {
			communities[i] = msg.readUTF();
		}
		onCommunitiesQueried(communities);
	}

	final void handleSetUserName(VpkMsgIn msg) throws IOException {
		String newName = msg.readUTF();
		// Updates the stored user instance before notifying, so getLoginInfo already shows the new
		// name.
		m_userInstance.setName(newName);
		onSetUserName(newName);
	}

	final void handleSetUserNameDenied(VpkMsgIn msg) throws IOException {
		onSetUserNameDenied(msg.readInt());
	}

	/**
	 * Used for sending client details on login. Levrages the local address object.
	 *
	 * @return The default local name.
	 */
	private String getDefaultLocationName() {
		// Returns the host name up to its first dot; for example "ws7.corp.local" gives "ws7". It
		// returns null when no local address is found or when the lookup yields only the numeric
		// address. A name starting with a dot is returned whole.
		if (m_logger.isLoggable(java.util.logging.Level.FINEST)) {
			m_logger.logp(java.util.logging.Level.FINEST, this.getClass().getName(), "getDefaultLocationName", "Entry");
		}
		// extract the default location:
		String locationName = null;
		InetAddress address = getLocalAddress();
		if ((null != address) && (!address.getHostAddress().equals(address.getHostName()))) {
			locationName = address.getHostName();
			if (null != locationName) {
				int index = locationName.indexOf('.');
				if (index > 0) {
					// Use only the field before the first dot.
					locationName = locationName.substring(0, index);
				}
			}
		}
		return locationName;
	}// getDefaultLocationName

	/**
	 * Returns the community id received in response to login, if any
	 *
	 * @return the community id if it was given
	 */
	public String getCommunityId() {
		// Null until a login ack carries it; it is not cleared on disconnect.
		return m_configredCommunityId;
	}

}
