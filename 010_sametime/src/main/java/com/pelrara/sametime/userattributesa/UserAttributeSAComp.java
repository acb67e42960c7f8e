package com.pelrara.sametime.userattributesa;

import com.pelrara.sametime.community.Channel;
import com.pelrara.sametime.community.ChannelAdapter;
import com.pelrara.sametime.community.ChannelEvent;
import com.pelrara.sametime.community.ChannelService;
import com.pelrara.sametime.core.comparch.DuplicateObjectException;
import com.pelrara.sametime.core.comparch.STComp;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.constants.EncLevel;
import com.pelrara.sametime.core.types.STAttribute;
import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.core.types.STUser;
import com.pelrara.sametime.core.util.NdrOutputStream;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The user attributes component of a server application's session. Each request goes over a
 * manage-attributes channel to the user's server (one channel per server, opened on the first
 * request), as one marked block: a request id, the user's id, then the attribute (set) or its key
 * (remove). Get it with
 * {@code session.getCompApi("com.pelrara.sametime.userattributesa.UserAttributeSAComp")}.
 */
public class UserAttributeSAComp extends STComp implements UserAttributeSAService {

	private static final int SVC_TYPE_MANAGE_ATTRIBUTES = 0x44;
	private static final int PROT_VERSION_MANAGE_ATTRIBUTES = 1;
	private static final short CHANGE_ATTR = -32766;
	private static final short REMOVE_ATTR = -32767;
	/**
	 * Key for requests without a server id, because a Hashtable takes no null key.
	 */
	private static final Object THIS_SERVER = new Object();

	private Logger m_logger = Logger.getLogger("com.pelrara.sametime.userattributesa");

	/** server id (or THIS_SERVER) -> channel */
	private Hashtable m_channels = new Hashtable();
	/** channel -> messages waiting for it to open */
	private Hashtable m_waiting = new Hashtable();

	public UserAttributeSAComp(STSession session) throws DuplicateObjectException {
		super("com.pelrara.sametime.userattributesa.UserAttributeSAComp", session);
		// Registered under its own name, the one callers pass to getCompApi.
		session.registerComponent(getName(), this);
	}

	public void setAttributeOnServer(STUser user, STAttribute attr, STId serverId) {
		try {
			// The header opens the mark, and the attribute is written after the request id and
			// user id.
			NdrOutputStream out = header(user);
			attr.dump(out);
			send(CHANGE_ATTR, out, serverId);
		} catch (IOException e) {
			m_logger.log(Level.WARNING, e.getLocalizedMessage(), e);
		}
	}

	public void removeAttributeOnServer(STUser user, int attrKey, STId serverId) {
		try {
			NdrOutputStream out = header(user);
			out.writeInt(attrKey);
			send(REMOVE_ATTR, out, serverId);
		} catch (IOException e) {
			m_logger.log(Level.WARNING, e.getLocalizedMessage(), e);
		}
	}

	private NdrOutputStream header(STUser user) throws IOException {
		NdrOutputStream out = new NdrOutputStream();
		out.startMark();
		// Each message takes its own request id before the user id.
		out.writeInt(getUniqueId().intValue());
		user.getId().dump(out);
		return out;
	}

	/**
	 * Synchronized so that looking up, creating and queueing on a channel form one step with the
	 * flush in channelOpened.
	 */
	private synchronized void send(short msgType, NdrOutputStream out, STId serverId) throws IOException {
		// Closes the mark opened in header. The bytes are taken only after this, both for a send
		// and for the queue.
		out.dumpMarks();
		// The null id itself still goes to createChannel; THIS_SERVER is only the table key.
		Object key = serverId != null ? (Object) serverId : THIS_SERVER;
		Channel channel = (Channel) m_channels.get(key);
		// The first request for a server opens its channel, and the message waits in the queue
		// until channelOpened.
		if (channel == null) {
			ChannelService service = (ChannelService) getSession().getCompApi("com.pelrara.sametime.community.STBase");
			channel = service.createChannel(SVC_TYPE_MANAGE_ATTRIBUTES, SVC_TYPE_MANAGE_ATTRIBUTES,
					PROT_VERSION_MANAGE_ATTRIBUTES, EncLevel.ENC_LEVEL_NONE, null, serverId);
			channel.addChannelListener(new AttributesChannelListener(key));
			m_channels.put(key, channel);
			// The queue exists before open is called, so channelOpened, which takes the same lock,
			// always finds it.
			m_waiting.put(channel, new Vector());
			channel.open();
		}
		// A channel still opening queues the bytes. Sent messages are not kept.
		if (channel.isOpen()) {
			channel.sendMsg(msgType, out.toByteArray(), false);
		} else {
			((Vector) m_waiting.get(channel)).addElement(new Object[] { new Short(msgType), out.toByteArray() });
		}
	}

	/** Sends what waited for the channel; drops the channel when it closes. */
	private class AttributesChannelListener extends ChannelAdapter {
		private final Object m_key;

		AttributesChannelListener(Object key) {
			m_key = key;
		}

		public void channelOpened(ChannelEvent event) {
			synchronized (UserAttributeSAComp.this) {
				Vector waiting = (Vector) m_waiting.get(event.getChannel());
				// Flushed in arrival order under the lock that send holds, so no newer message
				// overtakes a queued one.
				for (int i = 0; i < waiting.size(); i++) {
					Object[] msg = (Object[]) waiting.elementAt(i);
					event.getChannel().sendMsg(((Short) msg[0]).shortValue(), (byte[]) msg[1], false);
				}
				waiting.removeAllElements();
			}
		}

		public void channelOpenFailed(ChannelEvent event) {
			// A failed open is handled like a close: its queue is dropped, and the next request
			// for that server opens a new channel.
			channelClosed(event);
		}

		public void channelClosed(ChannelEvent event) {
			synchronized (UserAttributeSAComp.this) {
				m_channels.remove(m_key);
				// Messages still waiting on this channel are dropped with it.
				m_waiting.remove(event.getChannel());
			}
			if (m_logger.isLoggable(Level.FINE)) {
				m_logger.fine("attributes channel closed, reason 0x" + Integer.toHexString(event.getReason()));
			}
		}
	}
}
