package com.pelrara.sametime.groupsa;

import com.pelrara.sametime.community.Channel;
import com.pelrara.sametime.community.ChannelEvent;
import com.pelrara.sametime.community.ChannelListener;
import com.pelrara.sametime.community.ChannelService;
import com.pelrara.sametime.community.CommunityService;
import com.pelrara.sametime.community.LoginEvent;
import com.pelrara.sametime.community.LoginListener;
import com.pelrara.sametime.community.ServiceEvent;
import com.pelrara.sametime.community.ServiceListener;
import com.pelrara.sametime.core.comparch.DuplicateObjectException;
import com.pelrara.sametime.core.comparch.STCompImpl;
import com.pelrara.sametime.core.comparch.STEvent;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.constants.EncLevel;
import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.core.types.STUser;
import com.pelrara.sametime.core.util.NdrInputStream;
import com.pelrara.sametime.core.util.NdrOutputStream;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Talks to the group content service over one channel, opened once the service is sensed after
 * login. A subscribe or unsubscribe request (message 105/106) carries the group's id; the server
 * answers with the group's members (102), the users added (103) or removed (104), or a failure
 * (107): the group's id, a count and the users' ids.
 */
class GroupSaImpl extends STCompImpl implements ChannelListener, LoginListener, ServiceListener {

	/**
	 * Used to sense the service and as the first two arguments when the channel is created.
	 */
	private static final int SVC_TYPE_GROUP_CONTENT = 0x27;

	private static Logger s_logger = Logger.getLogger("com.pelrara.sametime.groupsa");

	private CommunityService m_commService;
	private ChannelService m_channelService;
	private Channel m_channel;
	/**
	 * True only between channelOpened and channelClosed; send drops requests while it is false.
	 */
	private boolean m_serviceUp = false;

	GroupSaImpl(STSession session) throws DuplicateObjectException {
		super("com.pelrara.sametime.groupsa.GroupSaComp", session);
		// Both services come from the same STBase component, cast to two interfaces.
		m_channelService = (ChannelService)session.getCompApi("com.pelrara.sametime.community.STBase");
		m_commService = (CommunityService)session.getCompApi("com.pelrara.sametime.community.STBase");
		m_commService.addLoginListener(this);
		m_commService.addServiceListener(this);
		// Login may already have happened before this component exists; without this the service
		// would not be sensed until the next login.
		if (m_commService.isLoggedIn()) {
			m_commService.senseService(SVC_TYPE_GROUP_CONTENT);
		}
	}

	boolean isGroupsSvcAvailable() {
		return m_serviceUp;
	}

	void subscribe(STId group) {
		send(GroupSaEvent.SUBSCRIBE, group);
	}

	void unSubscribe(STId group) {
		send(GroupSaEvent.UNSUBSCRIBE, group);
	}

	/**
	 * A request made while the channel is not open is dropped, not queued, and the caller is not
	 * told. The message body is only the group's id.
	 */
	private void send(int msgType, STId group) {
		if (!isGroupsSvcAvailable()) {
			return;
		}
		try {
			NdrOutputStream out = new NdrOutputStream();
			group.dump(out);
			// The GroupSaEvent id becomes the message type, so SUBSCRIBE and UNSUBSCRIBE must
			// equal the service's 105 and 106.
			m_channel.sendMsg((short)msgType, out.toByteArray(), false);
		} catch (IOException e) {
			// A failed write is logged and the request is lost.
			s_logger.log(Level.WARNING, e.getLocalizedMessage(), e);
		}
	}

	protected void processSTEvent(STEvent event) {
		// Only subscribe and unsubscribe requests are handled here; every other event goes to the
		// base class.
		if (event instanceof GroupSaEvent && event.getId() == GroupSaEvent.SUBSCRIBE) {
			subscribe(((GroupSaEvent)event).getGroupId());
		} else if (event instanceof GroupSaEvent && event.getId() == GroupSaEvent.UNSUBSCRIBE) {
			unSubscribe(((GroupSaEvent)event).getGroupId());
		} else {
			super.processSTEvent(event);
		}
	}

	public void loggedIn(LoginEvent event) {
		m_commService.senseService(SVC_TYPE_GROUP_CONTENT);
	}

	/**
	 * Nothing is reset here; m_serviceUp is cleared only by channelClosed.
	 */
	public void loggedOut(LoginEvent event) {
	}

	public void serviceAvailable(ServiceEvent event) {
		// The null check stops a second channel from being made when the service is reported again
		// while one is open or opening.
		if (event.getServiceType() == SVC_TYPE_GROUP_CONTENT && m_channel == null) {
			m_channel = m_channelService.createChannel(SVC_TYPE_GROUP_CONTENT, SVC_TYPE_GROUP_CONTENT, 0,
					EncLevel.ENC_LEVEL_NONE, null, null);
			m_channel.addChannelListener(this);
			m_channel.open();
		}
	}

	public void channelOpened(ChannelEvent event) {
		// The service counts as up only once its channel is open, not when it is sensed.
		m_serviceUp = true;
		sendEvent(new GroupSaEvent(this, GroupSaEvent.GROUPSA_SERVICE_AVAILABLE));
	}

	public void channelOpenFailed(ChannelEvent event) {
		// A failed open is handled like a close: the channel is dropped and the service sensed
		// again while logged in.
		channelClosed(event);
	}

	public void channelClosed(ChannelEvent event) {
		m_channel.removeChannelListener(this);
		m_channel = null;
		// UNAVAILABLE follows only an AVAILABLE, so a failed open sends no event.
		if (m_serviceUp) {
			m_serviceUp = false;
			sendEvent(new GroupSaEvent(this, GroupSaEvent.GROUPSA_SERVICE_UNAVAILABLE));
		}
		// sense again, to open a new channel when the service is back
		if (m_commService.isLoggedIn()) {
			m_commService.senseService(SVC_TYPE_GROUP_CONTENT);
		}
	}

	/**
	 * Every reply (102, 103, 104, 107) has the same layout: group id, count, user ids. The message
	 * type becomes the event id.
	 */
	public void channelMsgReceived(ChannelEvent event) {
		try {
			NdrInputStream in = new NdrInputStream(event.getData());
			STId group = new STId(in);
			// The count read from the message sizes the array of user ids that follow.
			STUser[] users = new STUser[in.readInt()];
			for (int i = 0; i < users.length; i++) {
				// Only the id travels in the message; the other two STUser arguments are left
				// empty.
				users[i] = new STUser(new STId(in), "", "");
			}
			sendEvent(new GroupSaEvent(this, event.getMessageType(), group, users));
		} catch (IOException e) {
			// A short or malformed message is logged and no event is sent.
			s_logger.log(Level.WARNING, e.getLocalizedMessage(), e);
		}
	}
}
