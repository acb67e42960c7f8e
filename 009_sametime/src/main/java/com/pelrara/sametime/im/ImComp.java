/*
 * Instant-messaging component registered in an STSession that opens outgoing IM channels and
 * screens incoming ones from the channel service. Create data on these channels is an info marker
 * followed by the IM type, which channelReceived reads back to decide whether to close the channel
 * or to accept it and build an Im. Acceptance depends on the types added through registerImType
 * and, for type 1, on the local status and selective status lists. ImServiceListeners sit in a
 * vector that is replaced on each change and are told of received IMs.
 */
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

//////////////////////////////////////////////////////////////////////////////
// com.pelrara.sametime.im.ImComp component implementation.
public class ImComp extends STComp implements InstantMessagingService {
	// ---------------------------------------------------------------------------
	// ATTRIBUTES
	// ---------------------------------------------------------------------------

	// Listeners of IM.
	private Vector m_listeners = new Vector();

	// Channel service.
	private ChannelService m_channelService;

	/**
	 * Kept so stop removes the same listener object that was added.
	 */
	private ChannelServiceListener m_chServiceListener;

	private CommunityService m_comm;

	/**
	 * Integer IM types accepted on incoming channels; registerImType and unregisterImType change
	 * it under its own lock.
	 */
	private Vector m_supportedImTypes = new Vector();

	// data type
	private final static int OM_DATA_TYPE_INFO = 1;

	/**
	 * Markers written before the IM type and before the status block in create and accept data.
	 */
	private final static int OM_DATA_TYPE_STATUS = 2;

	private Logger m_logger = Logger.getLogger("com.pelrara.sametime.im");

	// ---------------------------------------------------------------------------
	// PUBLIC FUNCTION
	// ---------------------------------------------------------------------------

	// Constructor. Register this component to the session
	// and get the ChannelService.
	public ImComp(STSession session) throws DuplicateObjectException {
		super("com.pelrara.sametime.im.ImComp", session);
		session.registerComponent(getName(), this);
		m_chServiceListener = new ChannelServiceListener() {
			public void channelReceived(ChannelEvent channelEvent) {
				ImComp.this.channelReceived(channelEvent);
			}
		};
		// Both services are looked up under the same component name; either may be missing here,
		// in which case componentLoaded fills it in later.
		m_channelService = (ChannelService) session
				.getCompApi("com.pelrara.sametime.community.STBase");
		if (null != m_channelService)
			m_channelService.addChannelServiceListener(m_chServiceListener);

		// communiyt service
		m_comm = (CommunityService) session
				.getCompApi("com.pelrara.sametime.community.STBase");
	}

	// Start the component.
	protected void start() {
		if (m_logger.isLoggable(Level.FINER))
			m_logger.logp(Level.FINER, getClass().getName(), "start", this
					+ " Started");
	}

	// Stop the component.
	protected void stop() {
		super.stop();
		if (null != m_channelService)
			m_channelService.removeChannelServiceListener(m_chServiceListener);
		if (m_logger.isLoggable(Level.FINER))
			m_logger.logp(Level.FINER, getClass().getName(), "stop", this
					+ " Stopped");
	}

	// When channel service is loaded get it
	protected void componentLoaded(STCompApi api) {
		// A ChannelService is adopted only while none is held, so the listener is added once.
		if (null == m_channelService && api instanceof ChannelService) {
			m_channelService = (ChannelService) api;
			m_channelService.addChannelServiceListener(m_chServiceListener);
		}
		if (null == m_comm && api instanceof CommunityService) {
			m_comm = (CommunityService) api;
		}
	}

	public synchronized void addImServiceListener(ImServiceListener listener) {
		// Copy-on-write: the vector is replaced, not changed, so an enumeration already running
		// over the old vector is not disturbed.
		Vector tmp = (Vector) m_listeners.clone();
		tmp.addElement(listener);
		m_listeners = tmp;
	}

	public synchronized void removeImServiceListener(ImServiceListener listener) {
		Vector tmp = (Vector) m_listeners.clone();
		tmp.removeElement(listener);
		m_listeners = tmp;
	}

	// Create an Im Channel.
	public Im createIm(STUser user, EncLevel encLevel, int imType) {
		return createIm(user, encLevel, imType, false);
	}

	public Im createIm(STUser user, EncLevel encLevel, int imType,
			boolean antiSteganographyEnabled) {
		if (m_logger.isLoggable(Level.FINEST))
			m_logger.finest("Creating new IM with user: " + user.toString());
		Channel channel = null;
		Im im = null;
		STId userId = user.getId();

		// With anti-steganography on, the channel is addressed to the login id when the user is an
		// STUserInstance that has one; otherwise the user id is used.
		if (antiSteganographyEnabled && user instanceof STUserInstance
				&& ((STUserInstance) user).getLoginId() != null)
			userId = ((STUserInstance) user).getLoginId();
		NdrOutputStream ndrs = new NdrOutputStream();
		try {
			// Two ints, info marker then IM type; channelReceived skips the first and reads the
			// second.
			ndrs.writeInt(ImComp.OM_DATA_TYPE_INFO);
			ndrs.writeInt(imType);
			channel = m_channelService.createChannel(
					4096, 4096,
					3, encLevel, ndrs
							.toByteArray(), userId);

			// The third argument is false here and true for channels accepted in channelReceived.
			im = new Im(channel, imType, false, this, user);
		} catch (IOException e) {
			// When writing the data throws IOException, the method returns null.
			if (m_logger.isLoggable(Level.FINER))
				m_logger.logp(Level.FINER, getClass().getName(), "createIm",
						this + ": Failed on "
								+ "createMessage" + e.getMessage(), e);
			e.printStackTrace();
		}
		return im;
	}

	private void channelReceived(ChannelEvent event) {
		Channel channel = event.getChannel();
		if (channel.getServiceType() != 4096)
			return;
		// Check if protocol is IM
		int protType = channel.getProtocolType();
		if (protType != 4096
				&& protType != 4097)
			return;

		// check local status
		Login login = (Login) m_comm.getLogin();
		// Without a login or own status the channel is neither accepted nor closed here.
		if (null == login)
			return;
		STUserStatus myStatus = login.getMyStatus();
		if (null == myStatus)
			return;
		try {
			// Check if this imType is supported
			NdrInputStream ndrs = new NdrInputStream(channel.getCreateData());
			// Skips the info marker.
			ndrs.readInt();
			int imType = ndrs.readInt();
			short statusType = myStatus.getStatusType();
			// Unsupported types are closed with the same code unregisterImType returns for an
			// unknown type.
			if (!isTypeSupported(imType)) {
				// reject unsupported types
				channel.close(
						-2147475451, null);
			} else if (imType == 1
					&& myStatus.isStatus((short) 128)
					&& denyBecauseOfDndStatus(event)) {
				channel.close(-2147475455,
						null);
			} else {
				// Accept data repeats the info marker and IM type, then a status marker, the own
				// status type, an int 0 and the status description.
				NdrOutputStream ns = new NdrOutputStream();
				ns.writeInt(ImComp.OM_DATA_TYPE_INFO);
				ns.writeInt(imType);
				ns.writeInt(ImComp.OM_DATA_TYPE_STATUS);
				ns.writeChar(statusType);
				ns.writeInt(0);
				ns.writeUTF(myStatus.getStatusDescription());
				channel.accept(channel.getEncLevel(), ns.toByteArray());
				// create the im
				new Im(channel, imType, true, this, channel
						.getRemoteInfo());
			}
		} catch (IOException e) {
			if (m_logger.isLoggable(Level.FINER))
				m_logger.logp(Level.FINER, getClass().getName(),
						"channelReceived", this + "Failed on "
								+ "channelAccepted" + e.getMessage(), e);
			e.printStackTrace();
		}
	}

	private boolean isTypeSupported(int type) {
		return m_supportedImTypes.contains(new Integer(type));
	}

	/**
	 * Returns 0 on success or a negative code for a type already present; the check and the add
	 * share one lock so two threads cannot both register the same type.
	 */
	public int registerImType(int imType) {
		synchronized (m_supportedImTypes) {
			// Check if this type is already registered
			if (m_supportedImTypes.contains(new Integer(imType)))
				return -2147475452;
			m_supportedImTypes.addElement(new Integer(imType));
		}
		return 0;
	}

	public int unregisterImType(int imType) {
		synchronized (m_supportedImTypes) {
			// removeElement reports whether the type was present.
			if (!m_supportedImTypes.removeElement(new Integer(imType)))
				return -2147475451;
		}
		return 0;
	}

	void notifyImReceived(Im im) {
		Vector listeners = (Vector) m_listeners.clone();
		Enumeration e = listeners.elements();
		// Every listener receives the same ImEvent, built with code 6.
		ImEvent evt = new ImEvent(im, 6);
		while (e.hasMoreElements())
			((ImServiceListener) e.nextElement()).imReceived(evt);
	}

	private boolean denyBecauseOfDndStatus(ChannelEvent event) {
		boolean deny = false;
		if (event.getChannel() != null
				&& event.getChannel().getRemoteInfo() != null) {
			STId remoteUserId = event.getChannel().getRemoteInfo().getId();
			// Only remote ids starting with "@E " can be refused; other ids, and channels without
			// remote info, pass.
			if (remoteUserId != null && remoteUserId.getId().startsWith("@E ")) // $NON-NLS-1$
				deny = !inDndSelectiveStatusList(remoteUserId);
		}
		return deny;
	}

	private boolean inDndSelectiveStatusList(STId userId) {
		boolean isInList = false;
		// True when any list triggered by status 128 with display status 32 contains the user,
		// groups not followed; without the selective status service the result is false, so such
		// "@E " callers are refused.
		SelectiveStatusService selectiveStatus = (SelectiveStatusService) getSession()
				.getCompApi("com.pelrara.sametime.selectivestatus.SelectiveStatusComp");
		if (selectiveStatus != null) {
			SelectiveStatusList[] lists = selectiveStatus
					.getByTrigger((short) 128);
			for (int x = 0; x < lists.length; x++) {
				if (lists[x] != null
						&& lists[x].getDisplayStatus() == 32) {
					boolean followGroups = false;
					if (lists[x].contains(userId, followGroups))
						isInList = true;
				}
			}
		}
		return isInList;
	}
}
