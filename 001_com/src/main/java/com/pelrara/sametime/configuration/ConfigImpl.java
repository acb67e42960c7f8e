/*
 * Keeps a configuration channel to the community server open and turns its messages into events
 * for this component's listeners. The constructor and componentLoaded get the channel and
 * community services and register for login and service events. Once logged in, senseService asks
 * for service type 23, serviceAvailable then creates and opens the channel, and channelOpened
 * marks the service up. subscribe and unsubscribe send directory lists over that channel, and
 * incoming type 3 messages are parsed by handleConfigChange into added, deleted and updated
 * attribute lists. When an open channel closes, the component reports the service down and senses
 * it again.
 */
package com.pelrara.sametime.configuration;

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
import com.pelrara.sametime.core.comparch.STCompApi;
import com.pelrara.sametime.core.comparch.STCompImpl;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.constants.EncLevel;
import com.pelrara.sametime.core.util.Debug;
import com.pelrara.sametime.core.util.NdrInputStream;
import com.pelrara.sametime.core.util.NdrOutputStream;

import java.io.IOException;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ConfigImpl extends STCompImpl implements ChannelListener,
        LoginListener, ServiceListener {
	/**
	 * Null until createConfigurationChannel runs, and set back to null in channelClosed; the
	 * subscribe and unsubscribe methods dereference it, so they need an open channel.
	 */
	private Channel m_channel;

	private ChannelService m_cnlService;

	private CommunityService m_commService;

	/**
	 * True only between channelOpened and a close or logout; channelClosed uses it to decide
	 * whether to send the down event and sense the service again.
	 */
	private boolean m_serviceUp;

	private static final short ST_CONFIG_SUBSCRIBE = 1;

	private static final short ST_CONFIG_UNSUBSCRIBE = 2;

	private static final short ST_CONFIG_CHANGE = 3;

	private static final int ST_CONFIG_CHANGE_ADD = 0;

	private static final int ST_CONFIG_CHANGE_DELETE = 1;

	private static final int ST_CONFIG_CHANGE_UPDATE = 2;

	private Logger m_logger = Logger.getLogger("com.pelrara.sametime.configuration");

	public ConfigImpl(STSession session) throws DuplicateObjectException {
		super("com.pelrara.sametime.configuration.ConfigComp", session);
		m_serviceUp = false;
		// Both services are looked up under the same component name and cast to different
		// interfaces; either may be null here, in which case componentLoaded fills it in later.
		m_cnlService = (ChannelService) session.getCompApi("com.pelrara.sametime.community.STBase");
		m_commService = (CommunityService) session.getCompApi("com.pelrara.sametime.community.STBase");
		if (m_commService != null) {
			m_commService.addServiceListener(this);
			m_commService.addLoginListener(this);
			// If the login already happened, no loggedIn event will arrive for it, so sensing
			// starts now.
			if (m_commService.isLoggedIn())
				senseService();
		} 
	}

	private void senseService() {
		m_commService.senseService(23);
	}

	private void createConfigurationChannel() {
		// Expects that no channel is held yet.
		Debug.stAssert(m_channel == null);
		// Opens on service 23, the type senseService asked for; the listener is added before
		// open() so the result of the open reaches this object.
		m_channel = m_cnlService.createChannel(23, 24, 1, EncLevel.ENC_LEVEL_DONT_CARE, null, null);
		m_channel.addChannelListener(this);
		m_channel.open();
	}

	public void subscribe(String directory) {
		NdrOutputStream ndroutputstream = new NdrOutputStream();
		try {
			// The payload is a count followed by that many UTF strings, so a single directory is
			// sent with a count of 1; message type 1 is the value of ST_CONFIG_SUBSCRIBE.
			ndroutputstream.writeInt(1);
			ndroutputstream.writeUTF(directory);
			m_channel.sendMsg((short) 1, ndroutputstream.toByteArray(), false);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				ndroutputstream.close();
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Same layout as the single-directory form: {"a","b"} is written as 2, "a", "b", and an empty
	 * array sends a count of 0.
	 */
	public void subscribe(String directories[]) {
		NdrOutputStream ndroutputstream = new NdrOutputStream();
		try {
			ndroutputstream.writeInt(directories.length);
			for (int i = 0; i < directories.length; i++)
				ndroutputstream.writeUTF(directories[i]);

			m_channel.sendMsg((short) 1, ndroutputstream.toByteArray(), false);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				ndroutputstream.close();
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Mirrors subscribe but uses message type 2, the value of ST_CONFIG_UNSUBSCRIBE.
	 */
	public void unsubscribe(String directory) {
		NdrOutputStream ndroutputstream = new NdrOutputStream();
		try {
			ndroutputstream.writeInt(1);
			ndroutputstream.writeUTF(directory);
			m_channel.sendMsg((short) 2, ndroutputstream.toByteArray(), false);
		} catch (IOException ioexception) {
			ioexception.printStackTrace();
		} finally {
			try {
				ndroutputstream.close();
			} catch (Exception ex) {
			}
		}
	}

	public void unsubscribe(String directories[]) {
		NdrOutputStream ndroutputstream = new NdrOutputStream();
		try {
			ndroutputstream.writeInt(directories.length);
			for (int i = 0; i < directories.length; i++)
				ndroutputstream.writeUTF(directories[i]);

			m_channel.sendMsg((short) 2, ndroutputstream.toByteArray(), false);
		} catch (IOException ioexception) {
			ioexception.printStackTrace();
		} finally {
			try {
				ndroutputstream.close();
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Fills in whichever service was missing at construction; listeners are added only when
	 * m_commService was null, so the constructor's registration is not repeated.
	 */
	public void componentLoaded(STCompApi component) {
		if (component instanceof ChannelService) {
			if (m_cnlService == null)
				m_cnlService = (ChannelService) component;
		}
		if (component instanceof CommunityService) {
			if (m_commService == null) {
				m_commService = (CommunityService) component;
				m_commService.addServiceListener(this);
				m_commService.addLoginListener(this);
				// Skips sensing when the channel is already up.
				if (!m_serviceUp && m_commService.isLoggedIn())
					senseService();
			} 
		}
	}

	public void loggedIn(LoginEvent loginevent) {
		senseService();
	}

	public void loggedOut(LoginEvent loginevent) {
		// Only the flag is cleared here; m_channel is released in channelClosed.
		m_serviceUp = false;
	}

	public void serviceAvailable(ServiceEvent serviceevent) {
		// Other service types reported to this listener are ignored.
		if (serviceevent.getServiceType() == 23)
			createConfigurationChannel();
	}

	public void channelOpened(ChannelEvent channelevent) {
		Debug.stAssert(channelevent.getChannel() == m_channel);
		m_serviceUp = true;
		sendEvent(new ConfigServiceEvent(this,
				-2147483647));
	}

	public void channelOpenFailed(ChannelEvent channelevent) {
		// Delegates so that a failed open also clears m_channel; m_serviceUp is still false at
		// that point, so no down event is sent and sensing is not retried from here.
		channelClosed(channelevent);
	}

	public void channelClosed(ChannelEvent channelevent) {
		Debug.stAssert(channelevent.getChannel() == m_channel);
		m_channel = null;
		if (m_serviceUp) {
			m_serviceUp = false;
			sendEvent(new ConfigServiceEvent(this,
					-2147483646));
			senseService();
		} 
	}

	public void channelMsgReceived(ChannelEvent channelevent) {
		Debug.stAssert(channelevent.getChannel() == m_channel);
		NdrInputStream ndrinputstream = new NdrInputStream(
				channelevent.getData());
		// Only type 3, the value of ST_CONFIG_CHANGE, is handled; other message types are dropped.
		switch (channelevent.getMessageType()) {
		case 3:
			handleConfigChange(ndrinputstream);
			break;

		default:
			return;
		}
	}

	private void handleConfigChange(NdrInputStream ndrinputstream) {
		if (m_logger.isLoggable(Level.FINER))
			m_logger.logp(Level.FINER, getClass().getName(),
					"handleConfigChange", "Received config change");
		Vector added = new Vector();
		Vector deleted = new Vector();
		Vector updated = new Vector();
		try {
			// Reads exactly three sections, each a short change type and an int count. For
			// example, sections (0, 2), (1, 0) and (2, 1) with three attributes give two added,
			// none deleted and one updated. A repeated type appends to the same list.
			for (int i = 1; i < 4; i++) {
				short changeType = ndrinputstream.readShort();
				int count = ndrinputstream.readInt();
				String logMessage = "";
				// Sections with a count below 1 read no attributes.
				if (count >= 1) {
					logMessage = logMessage + "Reading [" + count + "] " + "config changes of type [";
					Vector changes = null;
					switch (changeType) {
					case 0:
						logMessage = logMessage + "Added]";
						changes = added;
						break;

					case 1:
						logMessage = logMessage + "Deleted]";
						changes = deleted;
						break;

					case 2:
						logMessage = logMessage + "Updated]";
						changes = updated;
						break;

					default:
						logMessage = logMessage + "Error: illegal change type" + changeType + "]";
						// An unknown change type ends processing without sending any event.
						return;
					}
					while (--count >= 0) {
						ConfigAttribute configattribute = ConfigAttribute
								.load(ndrinputstream);
						if (configattribute == null) {
							if (m_logger.isLoggable(Level.FINER))
								m_logger.logp(Level.FINER, getClass().getName(),
										"handleConfigChange",
										"Failed loading attribute");
							// A failed attribute load also aborts the whole message, so listeners
							// never receive a partial change set.
							return;
						} 
						changes.add(configattribute);
					}
					if (m_logger.isLoggable(Level.FINER))
						m_logger.logp(Level.FINER, getClass().getName(),
								"handleConfigChange", logMessage);
				} 
			}

			// Sent even when all three lists are empty.
			ConfigChangeEvent configchangeevent = new ConfigChangeEvent(this,
					-2147483647, added, deleted,
					updated);
			sendEvent(configchangeevent);
		} catch (IOException ioexception) {
			ioexception.printStackTrace();
		}
	}

	public boolean isServiceUp() {
		return m_serviceUp;
	}
}
