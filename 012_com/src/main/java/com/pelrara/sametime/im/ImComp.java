package com.pelrara.sametime.im;

import com.pelrara.sametime.community.Channel;
import com.pelrara.sametime.community.ChannelEvent;
import com.pelrara.sametime.community.ChannelService;
import com.pelrara.sametime.community.ChannelServiceListener;
import com.pelrara.sametime.community.CommunityService;
import com.pelrara.sametime.community.Login;
import com.pelrara.sametime.core.comparch.DuplicateObjectException;
import com.pelrara.sametime.core.comparch.STComp;
import com.pelrara.sametime.core.comparch.STCompApi;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.constants.EncLevel;
import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.core.types.STUser;
import com.pelrara.sametime.core.types.STUserInstance;
import com.pelrara.sametime.core.types.STUserStatus;
import com.pelrara.sametime.core.util.NdrInputStream;
import com.pelrara.sametime.core.util.NdrOutputStream;
import com.pelrara.sametime.selectivestatus.SelectiveStatusList;
import com.pelrara.sametime.selectivestatus.SelectiveStatusService;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This component is responsible
 * for the instant messaging in the Lotus Sametime SDK.<br><br>
 * It creates a channel to some other user in the system
 * when a client wants to open an IM,
 * and accepts a channel when some other user in the system
 * starts a conversation with us.
 */

public class ImComp extends STComp implements InstantMessagingService {

	/**
	 * Replaced as a whole on every add or remove, never changed in place, so a dispatcher holding
	 * the old vector sees a stable list.
	 */
	private Vector m_listeners = new Vector();
	private ChannelService m_channelService;
	private ChannelServiceListener m_chServiceListener;
	private CommunityService m_comm;
	/**
	 * The registered im types. Access is synchronized on this vector.
	 */
	 
	private Vector m_supportedImTypes = new Vector();

	/**
	 * First int of the channel create data; it is followed by the IM type int.
	 */
	private static final int OM_DATA_TYPE_INFO = 1;
	/**
	 * Marks the status block in the accept data, which follows the info block: type, status char,
	 * return code, description.
	 */
	private static final int OM_DATA_TYPE_STATUS = 2;

	/**
	 * create a log
	 */
	private Logger m_logger = Logger.getLogger("com.pelrara.sametime.im");

	/**
	 * Creates a new ImComp instance on the given session.
	 *
	 * @param session the owner session.
	 * @exception DuplicateObjectException if the component is already registered.
	 */
	public ImComp(STSession session) throws DuplicateObjectException {
		// The name passed here is what getName returns, and registerComponent uses it as the key
		// for a duplicate check.
		super("com.pelrara.sametime.im.ImComp", session);
		session.registerComponent(getName(), this);

		m_chServiceListener = new ChannelServiceListener() {
			public void channelReceived(ChannelEvent e) {
				ImComp.this.channelReceived(e);
			}
		};

		// The channel service may not be loaded yet; componentLoaded picks it up later.
		m_channelService = (ChannelService) session.getCompApi("com.pelrara.sametime.community.STBase");

		if (null != m_channelService) {
			m_channelService.addChannelServiceListener(m_chServiceListener);
		}

		// Looked up under the same component name as the channel service; if absent now,
		// componentLoaded fills it in.
		m_comm = (CommunityService) session.getCompApi("com.pelrara.sametime.community.STBase");

	}

	protected void start() {
		if (m_logger.isLoggable(Level.FINER)) {
			m_logger.logp(Level.FINER, getClass().getName(), "start", this + " Started");
		}
	}

	protected void stop() {
		super.stop();

		if (null != m_channelService) {
			m_channelService.removeChannelServiceListener(m_chServiceListener);
		}

		if (m_logger.isLoggable(Level.FINER)) {
			m_logger.logp(Level.FINER, getClass().getName(), "stop", this + " Stopped");
		}
	}

	/**
	 * Tell the component that a component has been loaded.
	 * Picks up the channel and community services if still missing.
	 * @param api the loaded component
	 */
	protected void componentLoaded(STCompApi api) {
		if (null == m_channelService) {
			// Assign the component if its the expected component type.
			if (api instanceof ChannelService) {
				m_channelService = (ChannelService) api;
				// Add self as ChannelServiceListener to now valid Channel Service
				m_channelService.addChannelServiceListener(m_chServiceListener);
			}
		}

		if (null == m_comm) {
			if (api instanceof CommunityService) {
				m_comm = (CommunityService) api;
			}
		}
	}

	/**
	 * Adds a listener for events that happen on this comp.
	 * @param l the listener.
	 * @see ImServiceListener
	 */
	public synchronized void addImServiceListener(ImServiceListener l) {
		// copy-on-write, so dispatching can iterate without locking
		Vector tmp_ = (Vector) m_listeners.clone();
		tmp_.addElement(l);
		m_listeners = tmp_;
	}

	/**
	 * Removes an listener from this component.
	 * @param l the listener.
	 * @see ImServiceListener
	 */
	public synchronized void removeImServiceListener(ImServiceListener l) {
		// copy-on-write, so dispatching can iterate without locking
		Vector tmp_ = (Vector) m_listeners.clone();
		tmp_.removeElement(l);
		m_listeners = tmp_;
	}

	/**
	 * Creates a new Im, to be linked to a newly created channel.
	 * @param stUser the destination user.
	 * @return The new Im, or null if creating the channel data failed.
	 */
	public Im createIm(STUser stUser, EncLevel encLevel, int imType) {
		return createIm(stUser, encLevel, imType, false);
	}

	/**
	 * When reflectLoginID is set and the user is an STUserInstance with a login id, the channel
	 * targets that login id instead of the user id.
	 */
	public Im createIm(STUser stUser, EncLevel encLevel, int imType, boolean reflectLoginID) {
		if (m_logger.isLoggable(Level.FINEST)) {
			m_logger.finest("Creating new IM with user: " + stUser.toString());
		}
		Im im = null;
		STId destenationId = stUser.getId();
		if (reflectLoginID && stUser instanceof STUserInstance) {
			if (((STUserInstance) stUser).getLoginId() != null) {
				destenationId = ((STUserInstance) stUser).getLoginId();
			}
		}

		NdrOutputStream out = new NdrOutputStream();

		Channel m_channel;

		try {
			// The create data starts with the info marker and then the IM type; channelReceived on
			// the far side skips the first int and reads the second.
			out.writeInt(OM_DATA_TYPE_INFO);
			out.writeInt(imType);

			// Throws NullPointerException if no channel service has loaded yet, since the field is
			// only set in the constructor or componentLoaded.
			m_channel = m_channelService.createChannel(
				4096,
				4096,
				3,
				encLevel,
				out.toByteArray(),
				destenationId);

			// Created as the initiating side (false); channelReceived builds the accepting side
			// with true.
			im = new Im(m_channel, imType, false, this, stUser);
		} catch (IOException e) {
			if (m_logger.isLoggable(Level.FINER)) {
				m_logger.logp(Level.FINER, getClass().getName(), "createIm", this + ": Failed on createMessage" + e.getMessage(), e);
			}
			// On failure the method still returns null, which callers must check.
			e.printStackTrace();
		}

		return im;
	}

	/**
	 * Called when a remote user opens a channel to us.
	 */

	private void channelReceived(ChannelEvent e) {
		// Returns early on an unmatched service type, protocol type, missing login or missing
		// status, leaving the channel neither accepted nor closed.
		Channel m_channel = e.getChannel();

		// is my service type?

		if (m_channel.getServiceType() != 4096)
			return;

		// is my protocol type?

		int type = m_channel.getProtocolType();

		if ((type != 4096)
			&& (type != 4097))
			return;
		// Throws NullPointerException if the community service was never found.
		Login loginService = m_comm.getLogin();
		if (null == loginService)
			return;
		STUserStatus myStatus = loginService.getMyStatus();
		if (null == myStatus)
			return;
		try {
			NdrInputStream in = new NdrInputStream(m_channel.getCreateData());

			// skip the data type
			in.readInt();
			// Reads the IM type that createIm wrote second, after the info marker.
			int imType = in.readInt();

			// Taken before the reply is built so the status char and description come from the
			// same status object.
			short statusType = myStatus.getStatusType();

			// Unregistered types are refused outright; the DND check below is reached only for
			// supported types.
			if (!isTypeSupported(imType)) {
				m_channel.close(-2147475451, null);
			} else if (
				(imType == 1)
					&& (myStatus.isStatus((short) 128))
					&& denyBecauseOfDndStatus(e)) {
				// Only type 1 is subject to DND refusal, and only when status 128 is set and the
				// caller passes denyBecauseOfDndStatus.
				m_channel.close(-2147475455, null);
			} else {
				NdrOutputStream out = new NdrOutputStream();

				out.writeInt(OM_DATA_TYPE_INFO);
				out.writeInt(imType);
				out.writeInt(OM_DATA_TYPE_STATUS);
				out.writeChar(statusType);
				// Zero return code tells the opener the channel was accepted.
				out.writeInt(0); // return code
				// the user status description

				out.writeUTF(myStatus.getStatusDescription());

				// Accepts at the encryption level the opener asked for.
				m_channel.accept(m_channel.getEncLevel(), out.toByteArray());

				// The Im is not kept here; it is created with the accepting flag set and the
				// remote user as its partner.
				new Im(m_channel, imType, true, this, m_channel.getRemoteInfo());
			}

		} catch (IOException ee) {
			if (m_logger.isLoggable(Level.FINER)) {
				m_logger.logp(Level.FINER, getClass().getName(), "channelReceived", this + "Failed on channelAccepted" + ee.getMessage(), ee);
			}
			ee.printStackTrace();
		}
	}

	private boolean isTypeSupported(int imType) {

		// Reads without the vector lock; Vector.contains is itself synchronized, so it sees a
		// consistent list.
		return m_supportedImTypes.contains(new Integer(imType));
	}

	/**
	 * Registers an Im type.
	 * @param imType im type.
	 * @return int Error Number
	 *
	 */
	public int registerImType(int imType) {
		// Check and add run under one lock so two threads cannot both register the same type.
		synchronized (m_supportedImTypes) {
			if (m_supportedImTypes.contains(new Integer(imType)))
				// duplicate register
				return -2147475452;
			m_supportedImTypes.addElement(new Integer(imType));
			return 0;
		}
	}

	/**
	 * Unregisters im type.
	 *
	 * @param imType im type.
	 * @return Error number.
	 */
	public int unregisterImType(int imType) {
		synchronized (m_supportedImTypes) {
			// removeElement returns false when the type was never registered, which maps to the
			// error code.
			if (!m_supportedImTypes.removeElement(new Integer(imType)))
				return -2147475451;
			return 0;
		}
	}

	/**
	 * This method sends an ImEvent to the listeners.
	 * @param im the new im.
	 */

	void notifyImReceived(Im im) {
		// The clone is redundant with copy-on-write but harmless; listeners added during dispatch
		// are not notified.
		Enumeration listeners_ = ((Vector)m_listeners.clone()).elements();
		// Every listener receives the same event object.
		ImEvent of = new ImEvent(im, ImEvent.IM_RECEIVED);
		while (listeners_.hasMoreElements())
			((ImServiceListener) listeners_.nextElement()).imReceived(of);
	}

	private boolean denyBecauseOfDndStatus(ChannelEvent e) {
		boolean denyIm = false;
		if (e.getChannel() != null
			&& e.getChannel().getRemoteInfo() != null) {
			STId id = e.getChannel().getRemoteInfo().getId();
			if (id != null && id.getId().startsWith("@E ")) {
				// Denies unless the id is in a DND list, so listed ids are let through despite
				// DND.
				return !inDndSelectiveStatusList(id);
			}
		}
		return denyIm;
	}

	/**
	 *
	 * @param id
	 * @return true if id is found in one of the lists which are set to deny Im communication when dnd status is on
	 */
	private boolean inDndSelectiveStatusList(STId id) {
		boolean foundIt = false;
		// getting selective status list api
		SelectiveStatusService selStatService = (SelectiveStatusService)
			getSession().getCompApi("com.pelrara.sametime.selectivestatus.SelectiveStatusComp");
		if (selStatService != null) {
			SelectiveStatusList[] lists =
				selStatService.getByTrigger((short) 128);
			// Lists from every trigger-128 entry are checked; a match in any list with display
			// status 32 counts.
			for (int i = 0; i < lists.length; i++) {
				if (lists[i] != null) {
					// checking only for IM dnd status trigger
					if (lists[i].getDisplayStatus() == 32) {
						boolean found = lists[i].contains(id, false);
						foundIt |= found;
					}
				}
			}
		}
		return foundIt;
	}
}
