/*
 * Bridges community events from the server to local listener objects, using one main channel and
 * extra channels to other servers. Each login opens the main channel. Once it opens, the component
 * subscribes to service up and down events and sends subscriptions for every listener kind that
 * already has listeners. A service-up report from another server with service type 1 opens an
 * extra channel, and that channel gets the same subscriptions when it opens. Incoming messages are
 * decoded by event id and passed to the matching listener list. Login, user up, SA login and
 * service up events are also kept in per-kind history tables keyed by id, which are replayed to
 * listeners that join later through a SendSnapshotEvent.
 */
package com.pelrara.sametime.communityevents;

import com.pelrara.sametime.community.Channel;
import com.pelrara.sametime.community.ChannelEvent;
import com.pelrara.sametime.community.ChannelListener;
import com.pelrara.sametime.community.ChannelService;
import com.pelrara.sametime.community.CommunityService;
import com.pelrara.sametime.community.LoginEvent;
import com.pelrara.sametime.community.LoginListener;
import com.pelrara.sametime.core.comparch.DuplicateObjectException;
import com.pelrara.sametime.core.comparch.STComp;
import com.pelrara.sametime.core.comparch.STCompApi;
import com.pelrara.sametime.core.comparch.STEvent;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.comparch.STSessionHelperMgr;
import com.pelrara.sametime.core.constants.EncLevel;
import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.core.types.STPrivacyList;
import com.pelrara.sametime.core.types.STServer;
import com.pelrara.sametime.core.types.STUser;
import com.pelrara.sametime.core.types.STUserInstance;
import com.pelrara.sametime.core.types.STUserStatus;
import com.pelrara.sametime.core.util.NdrInputStream;
import com.pelrara.sametime.core.util.NdrOutputStream;
import com.pelrara.sametime.core.util.StaticProps;
import com.pelrara.sametime.selectivestatus.SelectiveStatusList;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class implements the CommunityEvents.
 */
public class CommunityEventsComp
	extends STComp
	implements CommunityEventsService, ChannelListener, LoginListener
{

	///////////////////////////////////////////////////////////////////////////
	// Constants

	private final static int VPK_EVENT_USER_LOGIN = 0x11;

	/**
	 * Login and logout ids are always subscribed, unsubscribed and resubscribed as a pair, driven
	 * by the single login listener list.
	 */
	private final static int VPK_EVENT_USER_LOGOUT = 0x12;

	private final static int VPK_EVENT_USER_STATUS = 0x13;

	private final static int VPK_EVENT_USER_PRIVACY_MODE = 0x14;

	private final static int VPK_EVENT_USER_PRIVACY_LIST = 0x15;

	/**
	 * The single and multiple selective status list ids always go out together and share one
	 * listener list, m_selectiveStatusListListeners.
	 */
	private static final int VPK_EVENT_USER_SINGLE_SELECTIVE_STATUS_LIST = 0x20;

	private static final int VPK_EVENT_USER_MULTIPLE_SELECTIVE_STATUS_LIST = 0x21;

	private final static int VPK_EVENT_USER_LOGIN_FAILED = 0x16;

	/**
	 * USER_UP and USER_DOWN are paired the same way, and USER_UP also serves as the snapshot id
	 * that routes a queued online listener to snapshotUsers.
	 */
	private final static int VPK_EVENT_USER_UP = 0x17;

	private final static int VPK_EVENT_USER_DOWN = 0x18;

	private final static int VPK_EVENT_USER_DATA_CHANGE = 0x19;

	/**
	 * SERVICE_UP and SERVICE_DOWN are subscribed only on the main channel, through
	 * subscribeToServiceAvailableEvents; SERVICE_UP also serves as the snapshot id for services
	 * listeners.
	 */
	private final static int VPK_EVENT_SERVICE_UP = 0x51;

	private final static int VPK_EVENT_SERVICE_DOWN = 0x52;

	/**
	 * On channel open, SC_LOGIN and SC_LOGOUT are resent only to the main channel, but
	 * addSALoginListener and removeSALoginListener pass true and so also reach the additional
	 * channels.
	 */
	private final static int VPK_EVENT_SC_LOGIN = 0x53;

	private final static int VPK_EVENT_SC_LOGOUT = 0x54;

	private final static int VPK_EVENT = 0x66;

	private final static int VPK_EVENT_NG = 0x67;

	// members
	CommunityService m_communityService;

	/**
	 * Set in the constructor or later by componentLoaded, and used only to create the main and
	 * additional channels.
	 */
	private ChannelService m_channelService;

	/**
	 * Replaced on each login and set to null on logout; every subscribe and unsubscribe returns
	 * false while it is null or not open.
	 */
	private Channel m_channel;

	/**
	 * Channels to other servers. One is added in channelOpened only after it opens, and removed in
	 * channelClosed or cleared on logout; subscribe calls with useAddChannels copy each message to
	 * all of them.
	 */
	private Vector m_addChannels = new Vector();

	/**
	 * Receives serviceAvailable and serviceUnavailable broadcasts tied to the main channel's
	 * state.
	 */
	private Vector m_comunityEventsAvailableListeners = new Vector();

	private Vector m_comunityLoginListeners = new Vector();

	/**
	 * Latest login event per login id string, replayed to login listeners who join later. Entries
	 * leave on logout, and the whole table is cleared when the last login listener is removed.
	 */
	private Hashtable m_loginEventsHistory = new Hashtable();

	private Vector m_comunityLoginFailedListeners = new Vector();

	private Vector m_userStatusListeners = new Vector();

	private Vector m_userPrivacyListeners = new Vector();

	private Vector m_usersListeners = new Vector();

	/**
	 * Latest user-up event per user id string, removed on user down and cleared with the last
	 * online listener.
	 */
	private Hashtable m_usersEventsHistory = new Hashtable();

	private Vector m_usersStorageListeners = new Vector();

	private Vector m_loginSAListeners = new Vector();

	/**
	 * Latest SA login event per id string, removed on SA logout and cleared with the last SA login
	 * listener.
	 */
	private Hashtable m_loginSAEventsHistory = new Hashtable();

	private Vector m_servicesListeners = new Vector();

	/**
	 * Latest service-up event per server login id string, removed on service down and cleared with
	 * the last services listener.
	 */
	private Hashtable m_servicesEventsHistory = new Hashtable();

	/**
	 * Server the session connected to at login; isNewServer compares service-up senders against
	 * its id to decide whether an extra channel is needed.
	 */
	private STServer m_mainServer;

	private Logger m_logger = Logger.getLogger("com.pelrara.sametime.communityevents");

	private Vector m_selectiveStatusListListeners = new Vector();

	private Vector m_privacyModeListeners = new Vector();

	/**
	 * True once the service up/down subscription was sent on the main channel. It prevents a
	 * second send, and it decides whether a new services listener is added directly or through a
	 * snapshot.
	 */
	private boolean m_isSubscribedToServiceAvailable = false;

	/**
	 * The constructor.
	 * 
	 * @param session
	 *            the STSession
	 */
	public CommunityEventsComp(STSession session) throws DuplicateObjectException
	{
		super("com.pelrara.sametime.communityevents.CommunityEventsComp", session);

		// Both services are requested from the same component name. Either may be null if that
		// component is not loaded yet, in which case componentLoaded supplies it later.
		this.m_channelService = (ChannelService) session.getCompApi("com.pelrara.sametime.community.STBase");

		this.m_communityService = (CommunityService) session.getCompApi("com.pelrara.sametime.community.STBase");

		if (this.m_communityService != null)
		{
			// The login listener is what makes loggedIn create the main channel, so it must be
			// added on whichever path supplies the community service.
			this.m_communityService.addLoginListener(this);
		}

		// Register the component with STSession.
		session.registerComponent(this.getName(), this);
	}

	protected void componentLoaded(STCompApi compApi)
	{
		// Only a service still missing is filled in, so a service found in the constructor is
		// neither replaced nor given a second login listener.
		if (this.m_channelService == null)
		{
			if (compApi instanceof ChannelService)
			{
				this.m_channelService = (ChannelService) compApi;
			}
		}

		if (this.m_communityService == null)
		{
			if (compApi instanceof CommunityService)
			{
				this.m_communityService = (CommunityService) compApi;
				this.m_communityService.addLoginListener(this);
			}
		}
	}

	/**
	 * Process an STEvent. A SendSnapshotEvent adds its listener to the
	 * matching list and replays the stored event history to it; all other
	 * events are handled by the superclass.
	 */
	protected void processSTEvent(STEvent event)
	{
		// The ids handled below are the ones the add*Listener methods place in SendSnapshotEvent;
		// any other id is dropped and its listener is never added.
		if (event instanceof SendSnapshotEvent)
		{
			SendSnapshotEvent snapshotEvent = (SendSnapshotEvent) event;
			switch (event.getId())
			{
				case VPK_EVENT_USER_LOGIN:
					this.snapshotLogin(snapshotEvent.getListner());
					break;

				case VPK_EVENT_USER_UP:
					this.snapshotUsers(snapshotEvent.getListner());
					break;

				case VPK_EVENT_SERVICE_UP:
					this.snapshotServices(snapshotEvent.getListner());
					break;

				case VPK_EVENT_SC_LOGIN:
					this.snapshotLoginSA(snapshotEvent.getListner());
					break;

				default:
					break;
			}
		}
		else
		{
			super.processSTEvent(event);
		}
	}

	/**
	 * Called on start.
	 */
	protected void start()
	{
		// no action
	}

	/**
	 * Called on stop.
	 */
	protected void stop()
	{
		// no action
	}

	public void loggedIn(LoginEvent e)
	{
		// The connecting server is recorded before the channel is created, because
		// processServiceUpEvent relies on it through isNewServer once service events start
		// arriving.
		this.m_mainServer = this.m_communityService.getLogin().getConnectingServer();
		this.createMainChannel();
	}

	public void loggedOut(LoginEvent e)
	{
		// Dropping the channel makes later subscribe calls return false until the next login
		// creates a new main channel. Additional channels are forgotten without being closed here.
		// The service subscription flag is reset so the next main channel subscribes again.
		this.m_channel = null;
		this.m_isSubscribedToServiceAvailable = false;
		this.m_addChannels.removeAllElements();
	}

	/**
	 * Only the new listener gets an immediate serviceAvailable, and only while the main channel is
	 * open; otherwise it waits for the broadcast from channelOpened.
	 */
	public synchronized void addCommunityEventsServiceListener(CommunityEventsServiceListener lsnr)
	{
		// Listener lists are copied, changed and swapped rather than edited in place, so a handler
		// enumerating the old Vector is not disturbed by this add.
		Vector addedlisteners =
			(Vector) this.m_comunityEventsAvailableListeners.clone();

		addedlisteners.addElement(lsnr);

		this.m_comunityEventsAvailableListeners = addedlisteners;

		// If service is availble,
		// send "serviceAvailable" event to listeners
		if (this.m_channel != null && this.m_channel.isOpen())
		{
			CommunityEventsServiceEvent tempEvent =
				new CommunityEventsServiceEvent(
					this,
					9);

			lsnr.serviceAvailable(tempEvent);
		}
	}

	public synchronized void removeCommunityEventsServiceListener(CommunityEventsServiceListener lsnr)
	{
		Vector addedlisteners =
			(Vector) this.m_comunityEventsAvailableListeners.clone();

		addedlisteners.removeElement(lsnr);

		this.m_comunityEventsAvailableListeners = addedlisteners;
	}

	/**
	 * Only the first login listener is added here and triggers the subscribe. Later ones are
	 * queued as a SendSnapshotEvent; processSTEvent then runs snapshotLogin, which adds them and
	 * replays stored logins so they learn of users who logged in earlier.
	 */
	public synchronized void addUserLoginListener(UserLoginListener lsnr)
	{
		if (this.m_comunityLoginListeners.size() == 0)
		{
			Vector addedlisteners = (Vector) this.m_comunityLoginListeners.clone();

			addedlisteners.addElement(lsnr);
			this.m_comunityLoginListeners = addedlisteners;

			// If the main channel is not open these calls return false, but the listener stays
			// registered and checkForEarlySubscriber subscribes for it once a channel opens.
			this.subscribeToEvents(VPK_EVENT_USER_LOGIN, true);
			this.subscribeToEvents(VPK_EVENT_USER_LOGOUT, true);
		}
		else
		{
			this.sendEvent(new SendSnapshotEvent(this, VPK_EVENT_USER_LOGIN, lsnr));
		}
	}

	public synchronized void removeUserLoginListener(UserLoginListener lsnr)
	{
		Vector addedlisteners = (Vector) this.m_comunityLoginListeners.clone();

		// removeElement drops only the first match, so a listener that was added twice remains
		// registered once.
		addedlisteners.removeElement(lsnr);
		this.m_comunityLoginListeners = addedlisteners;

		// Removing the last listener unsubscribes on all channels and clears the history, so the
		// next first listener starts from an empty table.
		if (this.m_comunityLoginListeners.size() == 0)
		{
			this.unsubscribeToEvents(VPK_EVENT_USER_LOGIN, true);
			this.unsubscribeToEvents(VPK_EVENT_USER_LOGOUT, true);

			this.m_loginEventsHistory.clear();
		}
	}

	public synchronized void addUserLoginFailedListener(UserLoginFailedListener lsnr)
	{
		Vector addedlisteners =
			(Vector) this.m_comunityLoginFailedListeners.clone();

		addedlisteners.addElement(lsnr);

		this.m_comunityLoginFailedListeners = addedlisteners;

		// The subscribe is sent only when the list grows from empty to one. A listener added twice
		// is notified twice and counts twice toward the size.
		if (this.m_comunityLoginFailedListeners.size() == 1)
		{
			this.subscribeToEvents(
				CommunityEventsComp.VPK_EVENT_USER_LOGIN_FAILED,
				true);
		}
	}

	public synchronized void removeLoginFailedListener(UserLoginFailedListener lsnr)
	{
		Vector addedlisteners =
			(Vector) this.m_comunityLoginFailedListeners.clone();

		addedlisteners.removeElement(lsnr);

		this.m_comunityLoginFailedListeners = addedlisteners;

		if (this.m_comunityLoginFailedListeners.size() == 0)
		{
			this.unsubscribeToEvents(
				CommunityEventsComp.VPK_EVENT_USER_LOGIN_FAILED,
				true);
		}
	}

	public synchronized void addUserStatusListener(UserStatusListener lsnr)
	{
		Vector addedlisteners = (Vector) this.m_userStatusListeners.clone();

		addedlisteners.addElement(lsnr);

		this.m_userStatusListeners = addedlisteners;

		// Same first-listener rule as login-failed listeners: the status id is subscribed once,
		// when the list goes from empty to one entry.
		if (this.m_userStatusListeners.size() == 1)
		{
			this.subscribeToEvents(CommunityEventsComp.VPK_EVENT_USER_STATUS, true);
		}
	}

	public synchronized void removeUserStatusListener(UserStatusListener lsnr)
	{
		Vector addedlisteners = (Vector) this.m_userStatusListeners.clone();

		addedlisteners.removeElement(lsnr);

		this.m_userStatusListeners = addedlisteners;

		if (this.m_userStatusListeners.size() == 0)
		{
			this.unsubscribeToEvents(
				CommunityEventsComp.VPK_EVENT_USER_STATUS,
				true);
		}
	}

	public synchronized void addUserPrivacyListener(UserPrivacyListener lsnr)
	{
		Vector addedlisteners = (Vector) this.m_userPrivacyListeners.clone();

		addedlisteners.addElement(lsnr);

		this.m_userPrivacyListeners = addedlisteners;

		// Only PRIVACY_LIST is subscribed here; privacy mode events have their own listener list
		// and id.
		if (this.m_userPrivacyListeners.size() == 1)
		{
			this.subscribeToEvents(CommunityEventsComp.VPK_EVENT_USER_PRIVACY_LIST, true);
		}

	}

	public synchronized void removeUserPrivacyListener(UserPrivacyListener lsnr)
	{
		Vector addedlisteners = (Vector) this.m_userPrivacyListeners.clone();

		addedlisteners.removeElement(lsnr);

		this.m_userPrivacyListeners = addedlisteners;

		if (this.m_userPrivacyListeners.size() == 0)
		{
			this.unsubscribeToEvents(
				CommunityEventsComp.VPK_EVENT_USER_PRIVACY_LIST,
				true);
		}
	}

	public synchronized void addUserOnlineListener(UserOnlineListener lsnr)
	{
		// Same split as login listeners: the first is added and subscribes to up and down, and
		// later ones are queued so snapshotUsers replays users already up.
		if (this.m_usersListeners.size() == 0)
		{
			Vector addedlisteners = (Vector) this.m_usersListeners.clone();

			addedlisteners.addElement(lsnr);

			this.m_usersListeners = addedlisteners;

			this.subscribeToEvents(VPK_EVENT_USER_UP, true);
			this.subscribeToEvents(VPK_EVENT_USER_DOWN, true);
		}
		else
		{
			this.sendEvent(new SendSnapshotEvent(this, VPK_EVENT_USER_UP, lsnr));
		}
	}

	public synchronized void removeUserOnlineListener(UserOnlineListener lsnr)
	{
		Vector addedlisteners = (Vector) this.m_usersListeners.clone();

		addedlisteners.removeElement(lsnr);

		this.m_usersListeners = addedlisteners;

		if (this.m_usersListeners.size() == 0)
		{
			this.unsubscribeToEvents(VPK_EVENT_USER_UP, true);
			this.unsubscribeToEvents(VPK_EVENT_USER_DOWN, true);

			// Clearing the history means a later first online listener does not see users reported
			// before the list emptied.
			this.m_usersEventsHistory.clear();
		}
	}

	public synchronized void addUserStorageListener(UserStorageListener lsnr)
	{
		Vector addedlisteners = (Vector) this.m_usersStorageListeners.clone();

		addedlisteners.addElement(lsnr);

		this.m_usersStorageListeners = addedlisteners;

		// Data-change events keep no history, so unlike the online listeners every storage
		// listener is added directly.
		if (this.m_usersStorageListeners.size() == 1)
		{
			this.subscribeToEvents(VPK_EVENT_USER_DATA_CHANGE, true);
		}
	}

	public synchronized void removeUserStorageListener(UserStorageListener lsnr)
	{
		Vector addedlisteners = (Vector) this.m_usersStorageListeners.clone();

		addedlisteners.removeElement(lsnr);

		this.m_usersStorageListeners = addedlisteners;

		if (this.m_usersStorageListeners.size() == 0)
		{
			this.unsubscribeToEvents(VPK_EVENT_USER_DATA_CHANGE, true);
		}
	}

	public synchronized void addSALoginListener(SALoginListener lsnr)
	{
		// Same first-direct, later-snapshot split as login listeners, with stored SA logins
		// replayed through snapshotLoginSA.
		if (this.m_loginSAListeners.size() == 0)
		{
			Vector addedlisteners = (Vector) this.m_loginSAListeners.clone();

			addedlisteners.addElement(lsnr);

			this.m_loginSAListeners = addedlisteners;

			this.subscribeToEvents(VPK_EVENT_SC_LOGIN, true);
			this.subscribeToEvents(CommunityEventsComp.VPK_EVENT_SC_LOGOUT, true);
		}
		else
		{
			this.sendEvent(new SendSnapshotEvent(this, VPK_EVENT_SC_LOGIN, lsnr));
		}
	}

	public synchronized void removeSALoginListener(SALoginListener lsnr)
	{
		Vector addedlisteners = (Vector) this.m_loginSAListeners.clone();

		addedlisteners.removeElement(lsnr);

		this.m_loginSAListeners = addedlisteners;

		if (this.m_loginSAListeners.size() == 0)
		{
			this.unsubscribeToEvents(VPK_EVENT_SC_LOGIN, true);
			this.unsubscribeToEvents(VPK_EVENT_SC_LOGOUT, true);

			this.m_loginSAEventsHistory.clear();
		}

	}

	public synchronized void addServiceAvailableListener(ServiceAvailableListener lsnr)
	{
		// The subscription flag, not the list size, chooses the path. Once service events are
		// subscribed, a new listener is queued and gets the stored service-up events. Before that,
		// it is added directly and a subscribe is attempted, which does nothing while the main
		// channel is closed.
		if (this.m_isSubscribedToServiceAvailable == true)
		{
			this.sendEvent(
				new SendSnapshotEvent(this, VPK_EVENT_SERVICE_UP, lsnr));
		}
		else
		{
			Vector addedlisteners = (Vector) this.m_servicesListeners.clone();

			addedlisteners.addElement(lsnr);

			this.m_servicesListeners = addedlisteners;

			this.subscribeToServiceAvailableEvents();
		}
	}

	public synchronized void removeServiceAvailableListener(ServiceAvailableListener lsnr)
	{
		Vector addedlisteners = (Vector) this.m_servicesListeners.clone();

		addedlisteners.removeElement(lsnr);

		this.m_servicesListeners = addedlisteners;

		if (this.m_servicesListeners.size() == 0)
		{
			// The unsubscribe is sent only when the flag shows a subscription was made; the
			// history is cleared either way.
			if (this.m_isSubscribedToServiceAvailable == true)
			{
				this.unsubscribeToServiceAvailableEvents();
			}

			this.m_servicesEventsHistory.clear();
		}
	}

	private boolean subscribeToEvents(int eventId, boolean useAddChannels)
	{
		int[] eventIds = new int[] { eventId };

		return this.subscribeToEvents(eventIds, useAddChannels);
	}

	/**
	 * Returns false without sending anything when the main channel is missing or closed, leaving
	 * callers to rely on channelOpened for a later retry.
	 */
	private boolean subscribeToEvents(int[] eventIds, boolean useAddChannels)
	{
		// Check if the main channel is open, if not return
		if (this.m_channel == null)
		{
			return false;
		}

		if (!this.m_channel.isOpen())
		{
			return false;
		}

		try
		{
			for (int i = 0; i < eventIds.length; i++)
			{
				// Each id is sent as a separate message whose payload is the int 1 followed by
				// that id.
				NdrOutputStream nos = new NdrOutputStream();

				nos.writeInt(1);
				nos.writeInt(eventIds[i]);

				// 100: subscribe message
				this.m_channel.sendMsg(
					(short) 100,
					nos.toByteArray(),
					false);

				if (useAddChannels)
				{
					// Each additional channel receives the same bytes right after the main
					// channel.
					for (int j = 0; j < this.m_addChannels.size(); j++)
					{
						Channel ch = (Channel) this.m_addChannels.elementAt(j);

						ch.sendMsg(
							(short) 100,
							nos.toByteArray(),
							false);
					}
				}
			}
		}
		catch (IOException e)
		{
			// An IOException ends the loop, so ids sent before the failure remain subscribed even
			// though the method returns false.
			String msg = "CommunityEventsComp::subscribeToEvents failed -" + e.getMessage();

			if (this.m_logger.isLoggable(Level.FINER))
			{
				this.m_logger.logp(Level.FINER, this.getClass().getName(), "subscribeToEvents", msg);
			}

			e.printStackTrace();

			return false;
		}

		return true;
	}

	/**
	 * Single-channel variant used when a channel has just opened. It returns nothing and only logs
	 * failures, so callers cannot tell whether the message went out.
	 */
	private void	subscribeToEvents(int eventId, Channel ch)
	{
		// Check if the channel is open, if not return
		if (ch == null)
		{
			return;
		}

		if (!ch.isOpen())
		{
			return;
		}

		NdrOutputStream nos = new NdrOutputStream();

		try
		{
			nos.writeInt(1);
			nos.writeInt(eventId);

			ch.sendMsg(
				(short) 100,
				nos.toByteArray(),
				false);
		}
		catch (IOException e)
		{
			String msg = "CommunityEventsComp::subscribeToEvents failed -" + e.getMessage();

			if (this.m_logger.isLoggable(Level.FINER))
			{
				this.m_logger.logp(Level.FINER, this.getClass().getName(), "subscribeToEvents", msg);
			}

			e.printStackTrace();
		}
	}

	private boolean unsubscribeToEvents(int eventId, boolean useAddChannels)
	{
		int[] eventIds = { eventId };

		return this.unsubscribeToEvents(eventIds, useAddChannels);
	}

	/**
	 * Mirror of the subscribe path using message type 101, with the same main-channel check and
	 * the same partial-send behavior on an IOException.
	 */
	private boolean unsubscribeToEvents(int[] eventId, boolean useAddChannels)
	{
		// Check if the main channel is open, if not return
		if (this.m_channel == null)
		{
			return false;
		}

		if (!this.m_channel.isOpen())
		{
			return false;
		}

		try
		{
			for (int i = 0; i < eventId.length; i++)
			{
				NdrOutputStream nos = new NdrOutputStream();

				nos.writeInt(1);
				nos.writeInt(eventId[i]);

				// 101: unsubscribe message
				this.m_channel.sendMsg(
					(short) 101,
					nos.toByteArray(),
					false);

				if (useAddChannels)
				{
					for (int j = 0; j < this.m_addChannels.size(); j++)
					{
						Channel ch = (Channel) this.m_addChannels.elementAt(j);

						ch.sendMsg(
							(short) 101,
							nos.toByteArray(),
							false);
					}
				}
			}
		}
		catch (IOException e)
		{
			String msg = "CommunityEventsComp::subscribeToEvents failed -" + e.getMessage();

			if (this.m_logger.isLoggable(Level.FINER))
			{
				this.m_logger.logp(Level.FINER, this.getClass().getName(), "unsubscribeToEvents", msg);
			}

			e.printStackTrace();

			return false;
		}

		return true;
	}

	/**
	 * Creates and opens the main event channel.
	 */
	private void createMainChannel()
	{
		// The null last argument creates the main channel without a target id, whereas
		// createChannel passes a server id.
		this.m_channel =
			this.m_channelService.createChannel(
				1,
				3,
				0,
				EncLevel.ENC_LEVEL_NONE,
				null,
				null);

		// The listener is attached before open so that channelOpened or channelOpenFailed for this
		// channel reaches this component.
		this.m_channel.addChannelListener(this);

		this.m_channel.open();
	}

	/**
	 * Creates and opens an additional event channel to the given server.
	 */
	private void createChannel(STId id)
	{
		// The channel is not stored here; channelOpened adds it to m_addChannels only after it
		// opens, so a channel that never opens takes no subscriptions.
		Channel ch =
			this.m_channelService.createChannel(
				1,
				3,
				0,
				EncLevel.ENC_LEVEL_NONE,
				null,
				id);

		ch.addChannelListener(this);

		ch.open();
	}

	public void channelOpened(ChannelEvent e)
	{
		Channel inChannel = e.getChannel();

		// Channels are told apart by equals against m_channel, and any other channel is treated as
		// an additional one.
		if (inChannel.equals(this.m_channel))
		{
			if (this.m_isSubscribedToServiceAvailable == false)
			{
				// The service subscription is made before the broadcast, so the flag is already
				// set if a listener reacts by adding a services listener.
				this.subscribeToServiceAvailableEvents();
			}

			this.broadcastServiceAvailable(true);
		}
		else
		{
			this.m_addChannels.addElement(inChannel);
		}

		// Every opened channel, main or additional, then receives subscriptions for each listener
		// kind that already has listeners.
		this.checkForEarlySubscriber(inChannel);
	}

	/**
	 * the method is used to subscribe to "service_up" and "service_down"
	 * evnets.
	 *   
	 */
	private void subscribeToServiceAvailableEvents()
	{
		if (this.m_isSubscribedToServiceAvailable == true)
		{
			return;
		}

		// The flag is set only if the send succeeded, so a closed channel leaves it false and the
		// next channelOpened tries again.
		if (this.subscribeToEvents(
			new int[] { VPK_EVENT_SERVICE_UP, VPK_EVENT_SERVICE_DOWN },
			false) == true)
		{
			this.m_isSubscribedToServiceAvailable = true;
		}
	}

	/**
	 * the method is used to unsubscribe to "service_up" and "service_down"
	 * evnets.
	 *   
	 */
	private void unsubscribeToServiceAvailableEvents()
	{
		if (this.m_isSubscribedToServiceAvailable == false)
		{
			return;
		}

		this.unsubscribeToEvents(
			new int[] { VPK_EVENT_SERVICE_DOWN, VPK_EVENT_SERVICE_UP },
			false);
		// The flag is cleared even if the unsubscribe could not be sent because the channel was
		// closed.
		this.m_isSubscribedToServiceAvailable = false;
	}

	public void channelOpenFailed(ChannelEvent e)
	{
		Channel inChannel = e.getChannel();

		// Only a failure of the main channel is broadcast; a failed additional channel is simply
		// never added to m_addChannels.
		if (inChannel.equals(this.m_channel))
		{
			this.broadcastServiceAvailable(false);
		}
	}

	public void channelClosed(ChannelEvent e)
	{
		Channel inChannel = e.getChannel();

		// A closing main channel reports unavailable but leaves m_channel set, so later subscribe
		// calls return false through the isOpen check until the next login.
		if (inChannel.equals(this.m_channel))
		{
			this.broadcastServiceAvailable(false);
		}

		inChannel.removeChannelListener(this);
		// For the main channel this removal has no effect, since channelOpened never places it in
		// m_addChannels.
		this.m_addChannels.removeElement(inChannel);
	}

	/**
	 * the method is used to send "serviceAvailable" and "serviceUnavailable"
	 * notifications to the clients.
	 * @param     available     if set to "true", "serviceAvailable"
	 * notification is sent else "serviceUnavailable" notification is sent.
	 */
	private void broadcastServiceAvailable(boolean available)
	{
		int event;

		if (available)
		{
			// The codes 9 and 16 are passed unchanged as the event type; a single event object is
			// shared by every listener in one broadcast.
			event = 9;
		}
		else
		{
			event = 16;
		}

		CommunityEventsServiceEvent tempEvent =
			new CommunityEventsServiceEvent(this, event);

		Enumeration enu = this.m_comunityEventsAvailableListeners.elements();

		while (enu.hasMoreElements())
		{
			CommunityEventsServiceListener lsnr =
				(CommunityEventsServiceListener) enu.nextElement();

			if (available)
			{
				lsnr.serviceAvailable(tempEvent);
			}
			else
			{
				lsnr.serviceUnavailable(tempEvent);
			}
		}
	}

	/**
	 * the method is used to check for any listening clients. If yes subpcribe
	 * to the events.
	 */
	private void checkForEarlySubscriber(Channel ch)
	{
		// Check for already subscribe for "User_Login" listener
		if (this.m_comunityLoginListeners.size() != 0)
		{
			// Each check uses the single-channel subscribe, so failures on this one channel are
			// logged and do not stop the remaining kinds.
			this.subscribeToEvents(VPK_EVENT_USER_LOGIN, ch);
			this.subscribeToEvents(VPK_EVENT_USER_LOGOUT, ch);
		}

		// Check for already subscribe for "User_Login_Failed" listener
		if (this.m_comunityLoginFailedListeners.size() != 0)
		{
			this.subscribeToEvents(CommunityEventsComp.VPK_EVENT_USER_LOGIN_FAILED, ch);
		}

		// Check for already subscribe for "User_Status" listener
		if (this.m_userStatusListeners.size() != 0)
		{
			this.subscribeToEvents(VPK_EVENT_USER_STATUS, ch);
		}

		// Check for already subscribe for "User_Privacy" listener
		if (this.m_userPrivacyListeners.size() != 0)
		{
			this.subscribeToEvents(CommunityEventsComp.VPK_EVENT_USER_PRIVACY_LIST, ch);
		}

		// Check for already subscribe for "User_Up" listener
		if (this.m_usersListeners.size() != 0)
		{
			this.subscribeToEvents(VPK_EVENT_USER_UP, ch);
			this.subscribeToEvents(VPK_EVENT_USER_DOWN, ch);
		}

		// Check for already subscribe for "User_Data_Change" listener
		if (this.m_usersStorageListeners.size() != 0)
		{
			this.subscribeToEvents(VPK_EVENT_USER_DATA_CHANGE, ch);
		}

		// Check for already subscribe for "Selective_Status_List" listener
		if (this.m_selectiveStatusListListeners.size() != 0)
		{
			this.subscribeToEvents(VPK_EVENT_USER_SINGLE_SELECTIVE_STATUS_LIST, ch);
			this.subscribeToEvents(VPK_EVENT_USER_MULTIPLE_SELECTIVE_STATUS_LIST, ch);
		}

		// Check for already subscribe for "Privacy_Mode" listener
		if (this.m_privacyModeListeners.size() != 0)
		{
			this.subscribeToEvents(VPK_EVENT_USER_PRIVACY_MODE, ch);
		}

		// Check for already subscribe for "SA_Login" listener
		// SA_Login events are subscribed only on the main channel
		if (this.m_loginSAListeners.size() != 0 && ch.equals(this.m_channel))
		{
			this.subscribeToEvents(VPK_EVENT_SC_LOGIN, ch);
			this.subscribeToEvents(VPK_EVENT_SC_LOGOUT, ch);
		}

		// Check for already subscribe for "Services" listener
		// SERVICE_UP events are subscribed only on the main channel
		if (this.m_servicesListeners.size() != 0 && ch.equals(this.m_channel))
		{
			// This goes through the flag check, so when channelOpened has just subscribed, nothing
			// more is sent.
			this.subscribeToServiceAvailableEvents();
		}

	}

	public void channelMsgReceived(ChannelEvent e)
	{
		Channel inChannel = e.getChannel();

		boolean isNg = false;

		// isNg is true only for message type 103. It picks the decoding variant the handlers use
		// for user instances and addresses.
		if (e.getMessageType() != 0)
		{
			if (e.getMessageType() == 103)
			{
				isNg = true;
			}
		}

		NdrInputStream nis = new NdrInputStream(e.getData());

		int msgid;

		try
		{
			// The payload starts with the event id followed by a second int, which is read and
			// discarded.
			msgid = nis.readInt();
			nis.readInt();

			// Unknown ids are ignored. Each handler catches its own IOException, so the outer
			// catch sees only failures of the two header reads.
			switch (msgid)
			{
				case CommunityEventsComp.VPK_EVENT_USER_LOGIN :
					this.processUserLoginEvent(nis, inChannel, isNg);
					break;
				case CommunityEventsComp.VPK_EVENT_USER_LOGOUT :
					this.processUserLogoutEvent(nis, inChannel, isNg);
					break;
				case CommunityEventsComp.VPK_EVENT_USER_STATUS :
					this.processUserStatusEvent(nis, inChannel);
					break;
					
				case CommunityEventsComp.VPK_EVENT_USER_SINGLE_SELECTIVE_STATUS_LIST:
					this.processUserSingleSelectiveStatusListEvent(nis, inChannel);
					break;
					
				case CommunityEventsComp.VPK_EVENT_USER_MULTIPLE_SELECTIVE_STATUS_LIST:
					this.processUserMultipleSelectiveStatusListEvent(nis, inChannel);
					break;
					
				case CommunityEventsComp.VPK_EVENT_USER_PRIVACY_MODE:
					this.processUserPrivacyModeEvent(nis, inChannel);
					break;
					
				case CommunityEventsComp.VPK_EVENT_USER_PRIVACY_LIST:
					this.processUserPrivacyListEvent(nis, inChannel);
					break;
					
				case CommunityEventsComp.VPK_EVENT_USER_LOGIN_FAILED :
					this.processUserLoginFailedEvent(nis, inChannel, isNg);
					break;
				case CommunityEventsComp.VPK_EVENT_USER_UP :
					this.processUserUpEvent(nis, inChannel);
					break;
				case CommunityEventsComp.VPK_EVENT_USER_DOWN :
					this.processUserDownEvent(nis, inChannel);
					break;
				case VPK_EVENT_USER_DATA_CHANGE :
					this.processUserDataChangedEvent(nis, inChannel);
					break;
				case VPK_EVENT_SC_LOGIN :
					this.processSALoginEvent(nis, isNg);
					break;
				case VPK_EVENT_SC_LOGOUT :
					this.processLogoutSAEvent(nis, isNg);
					break;
				case VPK_EVENT_SERVICE_UP :
					this.processServiceUpEvent(nis, isNg);
					break;
				case VPK_EVENT_SERVICE_DOWN :
					this.processServiceDownEvent(nis, isNg);
					break;
				default :
					break;
			}

		}
		catch (IOException e1)
		{
			e1.printStackTrace();
		}
	}

	private void processUserLoginEvent(
		NdrInputStream nis,
		Channel inChannel,
		boolean isNg)
	{
		try
		{

			STUserInstance conUser = new STUserInstance(nis, isNg);
			// After the user instance, one short is skipped before the version int and the
			// address.
			nis.readShort();

			int version = nis.readInt(); // Read version

			conUser.setVersion(version);

			InetAddress _addr = null;
			// A failure to read the address is ignored, so the login is still reported, just
			// without a net address.
			try
			{
				_addr = nis.readInetAddress(isNg);
				conUser.setNetIp(_addr);
			}
			catch (IOException exception)
			{
			}

			// Connected server
			STUserInstance conServer = inChannel.getRemoteInfo();

			UserLoginEvent tempEvent =
				new UserLoginEvent(
					this,
					CommunityEventsComp.VPK_EVENT_USER_LOGIN,
					conUser,
					conServer);

			// Notify only if some listener have subscribe
			if (this.m_comunityLoginListeners.size() != 0)
			{
				Enumeration enu = this.m_comunityLoginListeners.elements();

				while (enu.hasMoreElements())
				{
					UserLoginListener lsnr = (UserLoginListener) enu.nextElement();

					lsnr.userLoggedIn(tempEvent);
				}
			}

			// The event is stored after listeners are notified. A later login with the same login
			// id replaces the stored event, so each id is replayed at most once.
			this.m_loginEventsHistory.put(conUser.getLoginId().toString(), tempEvent);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	private void processUserLogoutEvent(
		NdrInputStream nis,
		Channel inChannel,
		boolean isNg)
	{
		try
		{
			STUserInstance conUser = new STUserInstance(nis, isNg);

			STUserInstance conServer = inChannel.getRemoteInfo();

			UserLoginEvent tempEvent =
				new UserLoginEvent(
					this,
					CommunityEventsComp.VPK_EVENT_USER_LOGIN,
					conUser,
					conServer);

			if (this.m_comunityLoginListeners.size() != 0)
			{
				Enumeration enu = this.m_comunityLoginListeners.elements();

				while (enu.hasMoreElements())
				{
					UserLoginListener lsnr = (UserLoginListener) enu.nextElement();

					lsnr.userLoggedOut(tempEvent);
				}
			}

			// The key is the same login id string used on login, so a logged-out user is not
			// replayed to later snapshots.
			this.m_loginEventsHistory.remove(conUser.getLoginId().toString());
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	private void processUserLoginFailedEvent(
		NdrInputStream nis,
		Channel inChannel,
		boolean isNg)
	{
		String applicationId = "";

		try
		{

			String id = nis.readUTF();

			short loginType = nis.readShort();

			InetAddress addr = nis.readInetAddress(isNg);

			int attemptWithinSession = nis.readInt();

			// applicationId is an optional trailing field: it is read only when bytes remain after
			// the attempt count, otherwise it stays an empty string.
			int avail = nis.available();

			if (avail != 0)
			{
				applicationId = nis.readUTF();
			}

			STUserInstance conServer = inChannel.getRemoteInfo();

			UserLoginFailedEvent tempEvent =
				new UserLoginFailedEvent(
					this,
					CommunityEventsComp.VPK_EVENT_USER_LOGIN_FAILED,
					id,
					loginType,
					addr,
					attemptWithinSession,
					applicationId,
					conServer);

			// Login failures keep no history, so listeners added later never see earlier failures.
			Enumeration enu = this.m_comunityLoginFailedListeners.elements();

			while (enu.hasMoreElements())
			{
				UserLoginFailedListener lsnr = (UserLoginFailedListener) enu.nextElement();

				lsnr.userLoginFailed(tempEvent);
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	private void processUserStatusEvent(NdrInputStream nis, Channel inChannelw)
	{
		try
		{
			// The status comes before the user id in the payload. The user is built from the id
			// alone, with empty strings in the other two fields.
			STUserStatus status = new STUserStatus(nis);

			STId user_id = new STId(nis);

			STUser user = new STUser(user_id, "", "");

			STUserInstance conServer = inChannelw.getRemoteInfo();

			UserStatusEvent tempEvent =
				new UserStatusEvent(
					this,
					CommunityEventsComp.VPK_EVENT_USER_STATUS,
					user,
					status,
					conServer);

			Enumeration enu = this.m_userStatusListeners.elements();

			while (enu.hasMoreElements())
			{
				UserStatusListener lsnr = (UserStatusListener) enu.nextElement();

				lsnr.userStatusChanged(tempEvent);
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	private void processUserPrivacyListEvent(NdrInputStream nis, Channel inChannel)
	{

		try
		{
			STPrivacyList privacyList = null;
			// The privacy list layout depends on whether this session's helper reports group
			// privacy support, so decoding must follow that setting to stay aligned with the user
			// id that follows.
			if(STSessionHelperMgr.getInstance().getSTSessionHelper(getSession().getName()).isGroupPrivacySupported())
			{
				privacyList = STPrivacyList.loadNewUsersGroupsList(nis);
			}
			else
			{
				privacyList = new STPrivacyList(nis);
			}

			STId user_id = new STId(nis);

			STUser user = new STUser(user_id, "", "");

			STUserInstance conServer = inChannel.getRemoteInfo();

			UserPrivacyEvent tempEvent =
				new UserPrivacyEvent(
					this,
					CommunityEventsComp.VPK_EVENT_USER_PRIVACY_LIST,
					user,
					privacyList,
					conServer);

			Enumeration enu = this.m_userPrivacyListeners.elements();

			while (enu.hasMoreElements())
			{
				UserPrivacyListener lsnr = (UserPrivacyListener) enu.nextElement();

				lsnr.userPrivacyListChanged(tempEvent);
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	private void processUserMultipleSelectiveStatusListEvent(NdrInputStream nis, Channel inChannel)
	{

		try
		{
			// Each list is counted as at least one byte, so a count larger than the remaining
			// bytes fails before the array is allocated; for example, a count of 50 with 20 bytes
			// left throws.
			int numOfSelectiveStatusLists = this.readCount(nis, 1);
			SelectiveStatusList [] list = new SelectiveStatusList[numOfSelectiveStatusLists];
			for(int i = 0 ; i < numOfSelectiveStatusLists ; i++)
			{
				list[i] = new SelectiveStatusList(nis);
			}
			
			STId user_id = new STId(nis);
			
			MultipleSelectiveStatusListEvent _tempEvent =
				new MultipleSelectiveStatusListEvent(
					this,
					CommunityEventsComp.VPK_EVENT_USER_MULTIPLE_SELECTIVE_STATUS_LIST,
					user_id,list);
			
			Enumeration enu = this.m_selectiveStatusListListeners.elements();
			while (enu.hasMoreElements())
			{
				SelectiveStatusListListener listener = (SelectiveStatusListListener) enu.nextElement();
				listener.selectiveStatusListUpdated(_tempEvent);
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	private void processUserSingleSelectiveStatusListEvent(NdrInputStream nis, Channel inChannel)
	{

		try
		{
			// In this layout the user id comes first, then the command, the list name and the list
			// itself.
			STId user_id = new STId(nis);
			
			short cmdType = nis.readShort();
			
			String listName = nis.readUTF();
			
			SelectiveStatusList list = new SelectiveStatusList(nis);
			
			SingleSelectiveStatusListEvent _tempEvent =
				new SingleSelectiveStatusListEvent(
					this,
					CommunityEventsComp.VPK_EVENT_USER_SINGLE_SELECTIVE_STATUS_LIST,
					user_id,
					cmdType,
					listName,
					list);
					
			Enumeration enu = this.m_selectiveStatusListListeners.elements();
			while (enu.hasMoreElements())
			{
				SelectiveStatusListListener listener = (SelectiveStatusListListener) enu.nextElement();
				
				// 0: update, 2: create, 3: remove
				switch(cmdType)
				{
					case 0:
						listener.selectiveStatusListUpdated(_tempEvent);
						break;
					case 2:
						listener.selectiveStatusListCreated(_tempEvent);
						break;
					case 3:
						listener.selectiveStatusListRemoved(_tempEvent);
						break;
					// Any other command value reaches no listener, although the event was fully
					// decoded.
					default:
						break;
				}
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	private void processUserPrivacyModeEvent(NdrInputStream nis, Channel inChannel)
	{
		try
		{
			// The mode short comes before the user id, the reverse of the single selective status
			// list layout.
			short privacyMode = nis.readShort();
			
			STId user_id = new STId(nis);
			
			UserPrivacyModeEvent _tempEvent =
				new UserPrivacyModeEvent(this,CommunityEventsComp.VPK_EVENT_USER_PRIVACY_MODE,user_id,privacyMode);

			Enumeration enu = this.m_privacyModeListeners.elements();
			while (enu.hasMoreElements())
			{
				PrivacyModeListener listener = (PrivacyModeListener) enu.nextElement();
				listener.privacyModeSet(_tempEvent);
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	private void processUserUpEvent(NdrInputStream nis, Channel inChannel)
	{
		try
		{

			String name = nis.readUTF();

			String loginId = "";

			// The login id is optional: it is read only if bytes remain after the name, otherwise
			// it stays an empty string.
			int available = nis.available();

			if (available != 0)
			{
				loginId = nis.readUTF();
			}

			STUserInstance conServer = inChannel.getRemoteInfo();

			STId id = new STId(name, loginId);

			UserOnlineEvent tempEvent =
				new UserOnlineEvent(
					this,
					CommunityEventsComp.VPK_EVENT_USER_UP,
					id,
					conServer);

			// Notify only if some listener have subscribe
			if (this.m_usersListeners.size() != 0)
			{
				Enumeration enu = this.m_usersListeners.elements();

				while (enu.hasMoreElements())
				{
					UserOnlineListener lsnr = (UserOnlineListener) enu.nextElement();

					lsnr.userOnline(tempEvent);
				}
			}

			// The key matches the one processUserDownEvent removes, so a snapshot replays only
			// users with no later down event.
			this.m_usersEventsHistory.put(id.getId().toString(), tempEvent);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	private void processUserDownEvent(NdrInputStream nis, Channel inChannel)
	{
		try
		{

			String name = nis.readUTF();

			String loginId = "";

			int available = nis.available();

			if (available != 0)
			{
				loginId = nis.readUTF();
			}

			STId id = new STId(name, loginId);

			STUserInstance conServer = inChannel.getRemoteInfo();

			UserOnlineEvent tempEvent =
				new UserOnlineEvent(
					this,
					CommunityEventsComp.VPK_EVENT_USER_DOWN,
					id,
					conServer);

			// Notify only if some listener have subscribe
			if (this.m_usersListeners.size() != 0)
			{
				Enumeration enu = this.m_usersListeners.elements();

				while (enu.hasMoreElements())
				{
					UserOnlineListener lsnr = (UserOnlineListener) enu.nextElement();

					lsnr.userOffline(tempEvent);
				}
			}

			// Listeners get userOffline before the history entry is dropped.
			this.m_usersEventsHistory.remove(id.getId().toString());
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	private void processUserDataChangedEvent(NdrInputStream nis, Channel inChannel)
	{
		try
		{
			String name = nis.readUTF();

			String loginId = "";

			int available = nis.available();

			if (available != 0)
			{
				loginId = nis.readUTF();
			}

			STId id = new STId(name, loginId);

			STUserInstance conServer = inChannel.getRemoteInfo();

			UserStorageEvent tempEvent =
				new UserStorageEvent(
					this,
					CommunityEventsComp.VPK_EVENT_USER_DATA_CHANGE,
					id,
					conServer);

			// Data changes are not recorded, so storage listeners only see events that arrive
			// after they join.
			Enumeration enu = this.m_usersStorageListeners.elements();

			while (enu.hasMoreElements())
			{
				UserStorageListener lsnr = (UserStorageListener) enu.nextElement();

				lsnr.userStorageChanged(tempEvent);
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	private void processSALoginEvent(NdrInputStream nis, boolean isNg)
	{
		try
		{
			// The payload is a user instance, a company string and a version int;
			// processLogoutSAEvent reads the same layout.
			STUserInstance login1 = new STUserInstance(nis, isNg);

			String company = nis.readUTF();

			int version = nis.readInt();

			SALoginEvent tempEvent =
				new SALoginEvent(
					this,
					CommunityEventsComp.VPK_EVENT_SC_LOGIN,
					login1,
					company,
					version);

			Enumeration enu = this.m_loginSAListeners.elements();

			while (enu.hasMoreElements())
			{
				SALoginListener lsnr = (SALoginListener) enu.nextElement();

				lsnr.saLoggedIn(tempEvent);
			}

			// store in the history
			this.m_loginSAEventsHistory.put(login1.getId().toString(), tempEvent);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	private void processLogoutSAEvent(NdrInputStream nis, boolean isNg)
	{
		try
		{
			STUserInstance login1 = new STUserInstance(nis, isNg);

			String company = nis.readUTF();

			int version = nis.readInt();

			SALoginEvent tempEvent =
				new SALoginEvent(
					this,
					CommunityEventsComp.VPK_EVENT_SC_LOGOUT,
					login1,
					company,
					version);

			Enumeration enu = this.m_loginSAListeners.elements();

			while (enu.hasMoreElements())
			{
				SALoginListener lsnr = (SALoginListener) enu.nextElement();

				lsnr.saLoggedOut(tempEvent);
			}

			// clear from the history
			this.m_loginSAEventsHistory.remove(login1.getId().toString());
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	private void processServiceUpEvent(NdrInputStream nis, boolean isNg)
	{
		try
		{
			// Each service type is an int, so at least four bytes per entry must remain; a count
			// of 3 with 10 bytes left fails because 10 / 4 is 2.
			int size = this.readCount(nis, 4);

			int[] serviceType = new int[size];
			boolean containMainband = false;

			for (int i = 0; i < size; i++)
			{
				serviceType[i] = nis.readInt();

				// 1: main channel service
				if (serviceType[i] == 1)
				{
					containMainband = true;
				}
			}

			// The sending server follows the list of types and is decoded with the isNg variant.
			STUserInstance conServer = new STUserInstance(nis, isNg);

			// open an additional channel to another server offering the main
			// channel, unless events are taken from the local server only
			if (containMainband && this.isNewServer(conServer)
					&& !StaticProps.m_communtityEventsFromLocalServerOnly)
			{
				// The new channel is aimed at the server's login id and joins m_addChannels only
				// after channelOpened fires for it.
				this.createChannel(conServer.getLoginId());
			}

			ServiceAvailableEvent tempEvent =
				new ServiceAvailableEvent(
					this,
					CommunityEventsComp.VPK_EVENT_SERVICE_UP,
					conServer,
					serviceType);

			Enumeration enu = this.m_servicesListeners.elements();

			while (enu.hasMoreElements())
			{
				ServiceAvailableListener lsnr = (ServiceAvailableListener) enu.nextElement();

				lsnr.servicesAvailable(tempEvent);
			}

			// Keyed by server login id, so a later service up from the same server replaces the
			// entry and a service down removes it.
			this.m_servicesEventsHistory.put(conServer.getLoginId().toString(), tempEvent);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	private void processServiceDownEvent(NdrInputStream nis, boolean isNg)
	{
		try
		{
			int size = this.readCount(nis, 4);

			int[] serviceType = new int[size];

			for (int i = 0; i < size; i++)
			{
				serviceType[i] = nis.readInt();
			}

			STUserInstance conServer = new STUserInstance(nis, isNg);

			ServiceAvailableEvent tempEvent =
				new ServiceAvailableEvent(
					this,
					CommunityEventsComp.VPK_EVENT_SERVICE_DOWN,
					conServer,
					serviceType);

			Enumeration enu = this.m_servicesListeners.elements();

			while (enu.hasMoreElements())
			{
				ServiceAvailableListener lsnr = (ServiceAvailableListener) enu.nextElement();

				lsnr.servicesUnavailable(tempEvent);
			}

			// Removing the history entry does not close any additional channel opened for that
			// server.
			this.m_servicesEventsHistory.remove(conServer.getLoginId().toString());
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Runs from processSTEvent for a listener queued by addUserLoginListener. The listener is
	 * added first, then each stored login is replayed as userLoggedIn in Hashtable order, which is
	 * unspecified.
	 */
	private void snapshotLogin(Object lsnr)
	{
		UserLoginListener login = (UserLoginListener) lsnr;

		Vector addedlisteners = (Vector) this.m_comunityLoginListeners.clone();

		addedlisteners.addElement(login);

		this.m_comunityLoginListeners = addedlisteners;

		Enumeration enu = this.m_loginEventsHistory.elements();

		while (enu.hasMoreElements())
		{
			UserLoginEvent event = (UserLoginEvent) enu.nextElement();

			login.userLoggedIn(event);
		}
	}

	/**
	 * Adds the queued online listener and replays each stored user-up event as userOnline; users
	 * already reported down are absent from the history.
	 */
	private void snapshotUsers(Object lsnr)
	{

		UserOnlineListener users = (UserOnlineListener) lsnr;

		Vector addedlisteners = (Vector) this.m_usersListeners.clone();

		addedlisteners.addElement(users);

		this.m_usersListeners = addedlisteners;

		Enumeration enu = this.m_usersEventsHistory.elements();

		while (enu.hasMoreElements())
		{
			UserOnlineEvent event = (UserOnlineEvent) enu.nextElement();

			users.userOnline(event);
		}

	}

	/**
	 * Adds the queued SA login listener and replays each stored SA login as saLoggedIn.
	 */
	private void snapshotLoginSA(Object lsnr)
	{
		SALoginListener login = (SALoginListener) lsnr;

		Vector addedlisteners = (Vector) this.m_loginSAListeners.clone();

		addedlisteners.addElement(login);

		this.m_loginSAListeners = addedlisteners;

		Enumeration enu = this.m_loginSAEventsHistory.elements();

		while (enu.hasMoreElements())
		{
			SALoginEvent event = (SALoginEvent) enu.nextElement();

			login.saLoggedIn(event);
		}
	}

	/**
	 * Replays only stored service-up events as servicesAvailable; servers that have since gone
	 * down were removed from the history.
	 */
	private void snapshotServices(Object lsnr)
	{
		ServiceAvailableListener services = (ServiceAvailableListener) lsnr;

		Vector addedlisteners = (Vector) this.m_servicesListeners.clone();

		addedlisteners.addElement(services);

		this.m_servicesListeners = addedlisteners;

		Enumeration enu = this.m_servicesEventsHistory.elements();

		while (enu.hasMoreElements())
		{
			ServiceAvailableEvent event = (ServiceAvailableEvent) enu.nextElement();

			services.servicesAvailable(event);
		}
	}

	/**
	 * Reads an element count and checks that it fits the remaining data,
	 * given the minimal encoded size of one element.
	 */
	private int readCount(NdrInputStream nis, int minElementSize) throws IOException
	{
		int count = nis.readInt();

		// Negative counts are rejected too, and integer division rounds the limit down.
		if (count < 0 || count > nis.available() / minElementSize)
		{
			throw new IOException("Invalid element count: " + count);
		}

		return count;
	}

	private boolean isNewServer(STUserInstance server)
	{
		// Compares the server's login id with the connecting server's id recorded in loggedIn; any
		// other id counts as a new server.
		if (!server.getLoginId().equals(this.m_mainServer.getId()))
		{
			return true;
		}

		return false;
	}

	public void addSelectiveStatusListListener(SelectiveStatusListListener lsnr)
	{
		Vector addedlisteners = (Vector) this.m_selectiveStatusListListeners.clone();

		addedlisteners.addElement(lsnr);
		this.m_selectiveStatusListListeners = addedlisteners;
		
		// The subscribe for both selective status ids is sent only when the list grows from empty
		// to one.
		if (this.m_selectiveStatusListListeners.size() == 1)
		{
			this.subscribeToEvents(CommunityEventsComp.VPK_EVENT_USER_SINGLE_SELECTIVE_STATUS_LIST, true);
			this.subscribeToEvents(CommunityEventsComp.VPK_EVENT_USER_MULTIPLE_SELECTIVE_STATUS_LIST, true);
		}
	}

	public void removeSelectiveStatusListListener(SelectiveStatusListListener lsnr)
	{
		Vector addedlisteners = (Vector) this.m_selectiveStatusListListeners.clone();

		addedlisteners.removeElement(lsnr);
		this.m_selectiveStatusListListeners = addedlisteners;

		// Unlike the history-backed kinds, there is no history to clear when the last listener
		// leaves.
		if (this.m_selectiveStatusListListeners.size() == 0)
		{
			this.unsubscribeToEvents(CommunityEventsComp.VPK_EVENT_USER_SINGLE_SELECTIVE_STATUS_LIST, true);
			this.unsubscribeToEvents(CommunityEventsComp.VPK_EVENT_USER_MULTIPLE_SELECTIVE_STATUS_LIST, true);
		}
	}

	public void addPrivacyModeListener(PrivacyModeListener lsnr)
	{
		Vector addedlisteners = (Vector) this.m_privacyModeListeners.clone();

		addedlisteners.addElement(lsnr);
		this.m_privacyModeListeners = addedlisteners;

		// Privacy mode events are sent to all channels when the first listener arrives and are
		// replayed on any channel that opens later.
		if (this.m_privacyModeListeners.size() == 1)
		{
			this.subscribeToEvents(CommunityEventsComp.VPK_EVENT_USER_PRIVACY_MODE, true);
		}
	}

	public void removePrivacyModeListener(PrivacyModeListener lsnr)
	{
		Vector addedlisteners = (Vector) this.m_privacyModeListeners.clone();

		addedlisteners.removeElement(lsnr);
		this.m_privacyModeListeners = addedlisteners;

		if (this.m_privacyModeListeners.size() == 0)
		{
			this.unsubscribeToEvents(CommunityEventsComp.VPK_EVENT_USER_PRIVACY_MODE, true);
		}
	}	
	
}
