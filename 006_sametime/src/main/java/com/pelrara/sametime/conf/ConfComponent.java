package com.pelrara.sametime.conf;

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
import com.pelrara.sametime.core.comparch.STCompApi;
import com.pelrara.sametime.core.comparch.STCompImpl;
import com.pelrara.sametime.core.comparch.STCompPart;
import com.pelrara.sametime.core.comparch.STEvent;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.constants.EncLevel;
import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.core.types.STLoginId;
import com.pelrara.sametime.core.types.STUserInstance;
import com.pelrara.sametime.core.util.Debug;
import com.pelrara.sametime.core.util.DualKeyTable;
import com.pelrara.sametime.core.util.NdrInputStream;
import com.pelrara.sametime.core.util.NdrOutputStream;

import java.io.IOException;
import java.util.Enumeration;

/**
 * The conference component implementation.
 * 
 */
public class ConfComponent extends STCompImpl implements
		ServiceListener, LoginListener, ChannelServiceListener,
		ChannelListener {

	private CommunityService communityService;

	private ChannelService channelService;

	private DualKeyTable channels = new DualKeyTable();

	private LoginIdMap loginIds;

	/**
	 * Create a channel for a conference.
	 * @param confId   <CODE>Integer</CODE> containing the id of this conference.
	 * @param confInfo <CODE>ConfInfo</CODE> containing the creation data.
	 * @param encLevel <CODE>EncLevel</CODE> containing the level of encryption of this conference.
	 */
	public void createConfChannel(Integer confId, ConfInfo confInfo,
			EncLevel encLevel) {
		NdrOutputStream out = new NdrOutputStream();
		try {
			confInfo.write(out);
			out.writeInt(0);

			Channel channel;
			// conferencing service type, protocol type 16, protocol version 2
			channel = channelService.createChannel(
					-2147483632,
					16,
					2, encLevel, out
							.toByteArray(), null);
			// The listener is added before open so that the open result and later messages reach
			// this component.
			channel.addChannelListener(this);
			channel.open();
			channels.put(confId, channel);
		} catch (IOException e) {
			Debug.println("CONF: Failed to create channel");
			e.printStackTrace();
		}
	}

	/**
	 * Event notification: notify all components that conferencing is now
	 * available
	 * @see com.pelrara.sametime.community.ServiceListener
	 */
	public void serviceAvailable(ServiceEvent event) {
		// Service events for any other service type are ignored.
		if (event.getServiceType() != -2147483632)
			return;
		sendEvent((STEvent) new ConfEvent(this,
				-2147483637));
	}

	/**
	 * Handle events from <CODE>ConfService</CODE> users.
	 * @param e the <CODE>ConfEvent</CODE> to handle.
	 */
	protected void dispatchConfEvent(ConfEvent e) {
		// Event ids other than these are left unconsumed and are ignored.
		switch (e.getId()) {
		case 7:
			sendData(e.getConfId(), e.getEncrypted(), e.getDataType(), e
					.getDataSubType(), e.getData());
			e.setConsumed(true);
			break;
		case 1:
			if (e.getAuto())
				sendAutoInvite(e.getConfId(), e.getUserId(), e.getUserName(), e
						.getLoginId(), e.getInvitation());
			else
				sendInvite(e.getConfId(), e.getUserId(), e.getUserName(), e.getLoginId(), e
						.getInvitation());
			e.setConsumed(true);
			break;
		case 5:
			createConfChannel(e.getConfId(), e.getConfInfo(), e.getEncLevel());
			e.setConsumed(true);
			break;
		case 2:
			sendText(e.getConfId(), e.getEncrypted(), e.getText());
			e.setConsumed(true);
			break;
		case 6:
			closeChannel(e.getConfId(), e.getReason());
			e.setConsumed(true);
			break;
		case 3:
			endChannel(e.getConfId());
			e.setConsumed(true);
			break;
		case 4:
			sendSyncRequest(e.getConfId());
			e.setConsumed(true);
			break;
		}
	}

	/**
	 * Picks up the components this component depends on.
	 * @see com.pelrara.sametime.core.comparch.STCompImpl#componentLoaded(com.pelrara.sametime.core.comparch.STCompApi)
	 */
	public void componentLoaded(STCompApi comp) {
		// Only the first service of each kind is kept. The constructor may already have found both
		// under the base component name, and then these branches are skipped.
		if (channelService == null && comp instanceof ChannelService) {
			channelService = (ChannelService) comp;
			channelService.addChannelServiceListener(this);
		}
		if (communityService == null && comp instanceof CommunityService) {
			communityService = (CommunityService) comp;
			communityService.addLoginListener(this);
			communityService.addServiceListener(this);
		}
	}

	/**
	 * Notification that a channel has been received.
	 * @param event the <CODE>ChannelEvent</CODE> object passed in from a provider.
	 * @see com.pelrara.sametime.community.ChannelServiceListener
	 */
	public void channelReceived(ChannelEvent event) {
		Channel channel = event.getChannel();

		if (channel.getServiceType() != -2147483632)
			return;
		if (channel.getProtocolType() != 16)
			return;
		// The channel is closed before any registration or accept, so no invitation event is sent
		// while this status is set.
		if (communityService.getLogin().getMyStatus().isStatus((short) 0x80)) {
			// decline invitations while our status is 0x80
			channel.close(
					-2147475455, null);
			return;
		}
		// An incoming channel with protocol version 3 is closed before it is registered, so
		// listeners never see an invitation for it.
		if (isLegacyServer()
				&& channel.getProtocolVersion() == 3) {
			// the server can't handle this protocol version, so decline
			Debug.println("CONF: Got an encrypted invitation while working with 1.0 server. DECLINING");
			channel.close(
					-2147483619,
					null);
			return;
		}

		// Incoming conferences get a fresh local id. The channel itself carries none that is used
		// here.
		Integer confId = STCompPart.getUniqueId();
		// The channel is registered and listened to before accept. Messages and closes that follow
		// the accept can then be mapped back to this conference id.
		channels.put(confId, channel);
		channel.addChannelListener(this);
		byte[] data = channel.getCreateData();
		EncLevel encLevel = channel.getEncLevel();
		// The accept happens before the create data is parsed. If parsing fails, the channel stays
		// accepted and registered, but no invitation event is sent.
		channel.accept(encLevel, data);

		NdrInputStream in = new NdrInputStream(data);
		try {
			// The first four bytes of the create data are skipped. What follows is ConfInfo, the
			// sender, a modal flag and the invitation text, in that order.
			in.skip(4L);
			ConfInfo confInfo = ConfInfo.read(in);
			STUserInstance sender = new STUserInstance(in);
			int modal = in.readInt();

			String invitation = in.readUTF();
			sendEvent((STEvent) new ConfEvent(this,
					-2147483641, confId,
					confInfo, sender, encLevel, modal == 1,
					invitation));
			// A modal invitation immediately sends the same type-2 message that sendSyncRequest
			// sends.
			if (modal == 1)
				channel.sendMsg((short) 2, null, false);
		} catch (IOException e) {
			Debug
					.println("CONF: Failed to create accept message");
			e.printStackTrace();
		}
	}

	/**
	 * Notification that a channel message has been received.
	 * @param event the <CODE>ChannelEvent</CODE> object passed in from a provider.
	 * @see com.pelrara.sametime.community.ChannelListener
	 */
	public void channelMsgReceived(ChannelEvent event) {
		Channel channel = event.getChannel();
		NdrInputStream in = new NdrInputStream(event.getData());
		// This can be null for a channel that is no longer in the table, for example after
		// loggedOut cleared it. Events built below then carry a null conference id.
		Integer confId = (Integer) channels.getKey(channel);
		try {
			switch (event.getMessageType()) {
			case 4:
				boolean encrypted = event.isEncrypted();
				readDataMessage(in, confId, encrypted);
				break;

			case 5:
				short rate = in.readShort();
				sendEvent((STEvent) new ConfEvent(this,
						-2147483644, confId,
						rate));
				break;

			case 0:
				readParticipantList(in, channel);
				break;

			case 6:
				readUserJoined(in, confId);
				break;

			case 3:
				readUserRemoved(in, confId);
				break;

			case 2:
				readUserUpdated(in, confId);
				break;
			}
		} catch (IOException e) {
			Debug.println("CONF: Failed to unpack the sent message");
			e.printStackTrace();
		}
	}

	/**
	 * Notification that a channel open has failed.
	 * @param event the <CODE>ChannelEvent</CODE> object passed in from a provider.
	 * @see com.pelrara.sametime.community.ChannelListener
	 */
	public void channelOpenFailed(ChannelEvent event) {
		Channel channel = event.getChannel();
		int reason = event.getReason();
		// This returns null for channels that are not in the table. The reason-code check below
		// still runs for them.
		Integer confId = (Integer) channels.removeValue(channel);
		if (confId != null)
			sendEvent((STEvent) new ConfEvent(this,
					-2147483642,
					confId, reason));
		// For this reason code, listeners get an event with no conference id and the conferencing
		// service is sensed again. The same handling is in channelClosed.
		if (reason == -2147483635) {
			sendEvent((STEvent) new ConfEvent(this,
					-2147483636));
			senseConfService();
		}
	}

	/**
	 * Dispatches conference events; other events go to the superclass.
	 * @see com.pelrara.sametime.core.comparch.STCompListener
	 */
	public void processSTEvent(STEvent event) {
		if (event instanceof ConfEvent)
			dispatchConfEvent((ConfEvent) event);
		else
			super.processSTEvent(event);
	}

	/**
	 * Close this channel.
	 * @param reason The conference reason code.
	 */
	public void closeChannel(Integer confId, int reason) {
		// The mapping is removed before the close. channelClosed then finds no conference id and
		// sends no closed event for a conference closed locally.
		Channel channel = (Channel) channels.removeKey(confId);
		Debug.stAssert(channel != null && channel.isOpen());
		if (channel != null && channel.isOpen())
			channel.close(reason, null);
	}

	/**
	 * Send a sync request.
	 */
	public void sendSyncRequest(Integer confId) {
		Channel channel = (Channel) channels.getValue(confId);
		Debug.stAssert(channel != null && channel.isOpen());
		if (channel != null && channel.isOpen())
			channel.sendMsg((short) 2, null, false);
	}

	/**
	 * Checks whether the server we are logged in to reports version 30.23.
	 * @return <CODE>true</CODE> if the server has that version, <CODE>false</CODE> otherwise.
	 */
	private boolean isLegacyServer() {
		int ver = communityService.getLogin().getServerVersion();
		// The server version packs the major number in the high 16 bits and the minor in the low
		// 16. For example, 30 << 16 | 23 = 1966103 is the only value that matches.
		return (short) (ver >> 16) == 30
				&& (short) (ver & 0xffff) == 23;
	}

	/**
	 * Start this component.
	 * @see com.pelrara.sametime.core.comparch.STCompImpl
	 */
	public void start() {
		Debug.println((new StringBuffer()).append(this).append(": Start Called.")
				.toString());
	}

	/**
	 * Notification that a channel has been closed.
	 * @param event the <CODE>ChannelEvent</CODE> object passed in from a provider.
	 * @see com.pelrara.sametime.community.ChannelListener
	 */
	public void channelClosed(ChannelEvent event) {
		Channel channel = event.getChannel();
		int reason = event.getReason();
		Integer confId = (Integer) channels.removeValue(channel);
		if (confId != null)
			sendEvent((STEvent) new ConfEvent(this,
					-2147483643, confId, reason));
		if (reason == -2147483635) {
			sendEvent((STEvent) new ConfEvent(this,
					-2147483636));
			senseConfService();
		}
	}

	public void channelOpened(ChannelEvent channelevent) {
		// nothing currently
	}

	/**
	 * A user has joined this conference.
	 * 
	 * @param in <CODE>NdrInputStream</CODE> containing the user's
	 *            information.
	 * @param confId <CODE>Integer</CODE> representing the conference id.
	 * @throws IOException
	 */
	private void readUserJoined(NdrInputStream in, Integer confId)
			throws IOException {
		// A message whose first int is non-zero is ignored without reading further.
		int extra = in.readInt();
		if (extra != 0)
			return;
		in.skip(4L);

		STUserInstance user = new STUserInstance(in);
		int type = in.readInt();

		sendEvent((STEvent) new ConfEvent(this,
				-2147483640, confId, user,
				type));
	}

	/**
	 * Send data to this conference.
	 * @param dataType <CODE>int</CODE> containing the type of the data.
	 * @param dataSubType <CODE>int</CODE> containing the sub type of the data.
	 * @param data the <CODE>byte[]</CODE> data array to send.
	 */
	public void sendData(Integer confId, boolean encrypted, int dataType,
			int dataSubType, byte[] data) {
		Channel channel = (Channel) channels.getValue(confId);

		Debug
				.stAssert(channel != null && channel
						.isOpen());
		if (channel == null || !channel.isOpen())
			return;

		NdrOutputStream out = new NdrOutputStream();
		try {
			// Message type 4 carries both text and binary data. This leading int selects between
			// them, as the switch in readDataMessage does: 1 is text and 2 is binary.
			out.writeInt(2); // binary data message
			out.writeInt(dataType);
			out.writeInt(dataSubType);
			// A null payload and an empty one are encoded the same way, as length 0.
			if (data != null) {
				out.writeInt(data.length);
				out.write(data);
			} else
				out.writeInt(0);
			channel.sendMsg((short) 4, out
					.toByteArray(), encrypted);
		} catch (IOException e) {
			Debug.println("CONF: Failed to send text");
			e.printStackTrace();
		}
	}

	/**
	 * Asks the community service to sense the conferencing service.
	 */
	private void senseConfService() {
		communityService
				.senseService(-2147483632);
	}

	/**
	 * Read in the data message that was received.
	 * @param in <CODE>NdrInputStream</CODE> that holds the message.
	 * @param confId <CODE>Integer</CODE> id of the conference.
	 * @param encrypted whether the message was encrypted.
	 */
	private void readDataMessage(NdrInputStream in, Integer confId,
			boolean encrypted) throws IOException {
		STLoginId loginId = null;
		short sender = in.readShort();
		// Senders are known only by a per-conference index. The mapping is filled by
		// participant-list and user-updated messages, so a data message that arrives before them
		// looks up an index that was never stored.
		loginId = loginIds.getLoginId(confId, sender);
		in.skip(4L);

		Object o;
		int type = in.readInt();
		switch (type) {
		case 1:
			String text = in.readUTF();
			o = new ConfEvent(this,
					-2147483645, confId,
					encrypted, loginId, text);
			break;

		case 2:
			int dataType = in.readInt();
			int dataSubType = in.readInt();
			int length = in.readInt();
			// A negative length, or one larger than the bytes left, throws here.
			// channelMsgReceived catches the exception and logs it, so no data event is sent.
			if (length < 0 || length > in.available())
				throw new IOException("Invalid data length: " + length);
			byte data[] = new byte[length];
			// If the read reports end of stream, the event carries null data rather than an empty
			// array.
			if (in.read(data) == -1)
				data = null;
			o = new ConfEvent(this,
					-2147483638, confId,
					encrypted, loginId, dataType, dataSubType, data);
			break;

		default:
			o = null;
			break;
		}
		sendEvent((STEvent) o);
	}

	/**
	 * Notification that a user has left this conference.
	 * 
	 * @param in <CODE>NdrInputStream</CODE> containing the user's
	 *            information.
	 * @param confId <CODE>Integer</CODE> representing the conference id.
	 * @throws IOException
	 */
	private void readUserRemoved(NdrInputStream in, Integer confId)
			throws IOException {
		short userIndex = in.readShort();
		// This drops the index mapping, so later data from the same index no longer resolves to
		// this login id.
		STLoginId loginId = loginIds.removeLoginId(confId, userIndex);
		sendEvent((STEvent) new ConfEvent(this,
				-2147483646, confId, loginId));
	}

	/**
	 * Notification that a user's information in this conference has changed.
	 * 
	 * @param in <CODE>NdrInputStream</CODE> containing the user's
	 *            information.
	 * @param confId <CODE>Integer</CODE> representing the conference id.
	 * @throws IOException
	 */
	private void readUserUpdated(NdrInputStream in, Integer confId)
			throws IOException {
		short userIndex = in.readShort();
		STUserInstance inst = new STUserInstance(in);
		STLoginId loginId = inst.getLoginId();
		// An update replaces whatever login id was stored for this index.
		loginIds.putLoginId(confId, userIndex, loginId);
		sendEvent((STEvent) new ConfEvent(this,
				-2147483647, confId, inst));
	}

	/**
	 * End this conference due to a normal reason.
	 * @see #closeChannel(Integer, int)
	 * @see #sendSyncRequest(Integer)
	 */
	public void endChannel(Integer confId) {
		// As in closeChannel, the mapping is removed first. An id that is missing, or a channel
		// that is already closed, only triggers the debug assertion.
		Channel channel = (Channel) channels.removeKey(confId);
		if (channel == null || !channel.isOpen()) {
			Debug.stAssert(false);
		} else {
			channel.close(
					0, null);
		}
	}

	public void loggedIn(LoginEvent loginevent) {
		// nothing currently
	}

	/**
	 * Instantiates a new <CODE>ConfComponent</CODE>.
	 * @see com.pelrara.sametime.core.comparch.STCompImpl#STCompImpl(String, com.pelrara.sametime.core.comparch.STSession)
	 */
	public ConfComponent(STSession session) throws DuplicateObjectException {
		super("com.pelrara.sametime.conf.ConfComp", session);
		loginIds = new LoginIdMap();
		// The same component is looked up and cast to both service interfaces. Either may be null
		// at construction, in which case componentLoaded picks it up later.
		channelService = (ChannelService) session.getCompApi("com.pelrara.sametime.community.STBase");
		if (channelService != null)
			channelService.addChannelServiceListener(this);
		communityService = (CommunityService) session.getCompApi("com.pelrara.sametime.community.STBase");
		if (communityService != null) {
			communityService.addServiceListener(this);
			communityService.addLoginListener(this);
		}
	}

	/**
	 * Notification that this user has logged out from the <CODE>CommunityService</CODE>.
	 * 
	 * @see com.pelrara.sametime.community.LoginListener#loggedOut(LoginEvent)
	 */
	public void loggedOut(LoginEvent loginevent) {
		// The table is cleared without closing any channels. Later events for those channels find
		// no conference id and send no conference-level event.
		channels.clear();
	}

	/**
	 * The participant list contains the conference information and
	 * all of the users in the conference.
	 * 
	 * @param in <CODE>NdrInputStream</CODE> containing the users in this
	 *            conference
	 * @param channel <CODE>Channel</CODE> object that sent this conference
	 *            participation list.
	 * @throws IOException
	 */
	private void readParticipantList(NdrInputStream in, Channel channel)
			throws IOException {
		Integer confId = (Integer) channels.getKey(channel);
		EncLevel encLevel = channel.getEncLevel();
		ConfInfo info = ConfInfo.read(in);
		// A short between the conference info and the participant count is read and ignored.
		in.readShort();
		int length = in.readInt();
		// Each participant entry starts with a two-byte index, so a count above half the remaining
		// bytes cannot be read in full. Rejecting it stops a bad count from allocating a huge
		// array; for example, 10 bytes left allow at most 5 entries.
		if (length < 0 || length > in.available() / 2)
			throw new IOException("Invalid participant count: " + length);
		STUserInstance users[] = new STUserInstance[length];
		for (int i = 0; i < length; i++) {
			short userIndex = in.readShort();
			users[i] = new STUserInstance(in);
			STLoginId loginId = users[i]
					.getLoginId();
			// Indices are stored per conference, so the same index can appear in different
			// conferences without clashing.
			loginIds.putLoginId(confId, userIndex, loginId);
		}

		sendEvent((STEvent) new ConfEvent(this,
				-2147483639, confId, info,
				encLevel, users));
	}

	/**
	 * Send an invite to a user.
	 * @param userId     <CODE>STId</CODE> id of the user who will be invited.
	 * @param userName   <CODE>String</CODE> containing the full name of the user.
	 * @param loginId    <CODE>STLoginId</CODE> containing the login of the user.
	 * @param invitation <CODE>String</CODE> containing the invite message.
	 */
	public void sendInvite(Integer confId, STId userId, String userName,
			STLoginId loginId, String invitation) {
		sendInviteMessage(confId, userId, loginId, userName, invitation,
				false);
	}

	/**
	 * The meat of all of the invite messages.
	 * 
	 * @param userId <CODE>STId</CODE> id of the user to be invited.
	 * @param userName <CODE>String</CODE> containing the full name of the
	 *            user to be invited.
	 * @param loginId <CODE>STLoginId</CODE> containing the login of the
	 *            user to be invited.
	 * @param invitation <CODE>String</CODE> containing the invite message
	 *            to send.
	 * @param autoAccept <CODE>boolean</CODE> <CODE>true</CODE> if the user
	 *            should automatically accept this conference and <CODE>false</CODE>
	 *            otherwise.
	 */
	private void sendInviteMessage(Integer confId, STId userId,
			STLoginId loginId, String userName, String invitation,
			boolean autoAccept) {
		Channel channel = (Channel) channels.getValue(confId);
		Debug.stAssert(channel != null && channel.isOpen());
		if (channel == null || !channel.isOpen())
			return;

		// A missing login id is replaced with empty strings, so the message always has a value in
		// that field.
		if (loginId == null)
			loginId = new STLoginId("", "");

		// silently skip inviting ourselves
        STUserInstance current = communityService.getLogin().getMyUserInstance();
		// Inviting yourself returns before anything is written or sent.
		if (userId.equals(current.getId()))
			return;

		try {
			NdrOutputStream out = new NdrOutputStream();
			out.writeUTF(userId.getId());
			out.writeUTF(loginId.getId());
			out.writeUTF(userId.getCommunityName());
			// The auto-accept flag goes on the wire as an int, 1 or 0.
			out.writeInt(autoAccept ? 1 : 0);
			out.writeUTF(invitation);
			out.writeUTF(userName);
			channel.sendMsg((short) 1, out
					.toByteArray(), false);
		} catch (IOException e) {
			Debug.println("CONF: Failed to create invite message");
			e.printStackTrace();
		}
	}

	/**
	 * Send a text message to the conference.
	 * @param text <CODE>String</CODE> text to send.
	 */
	public void sendText(Integer confId, boolean encrypted, String text) {
		Channel channel = (Channel) channels.getValue(confId);
		Debug.stAssert(channel != null && channel.isOpen());
		if (channel == null || !channel.isOpen())
			return;

		NdrOutputStream out = new NdrOutputStream();
		try {
			out.writeInt(1); // text message
			out.writeUTF(text);
			channel.sendMsg((short) 4, out
					.toByteArray(), encrypted);
		} catch (IOException e) {
			Debug.println("CONF: Failed to send text");
			e.printStackTrace();
		}
	}

	/**
	 * Stop this component.
	 * @see com.pelrara.sametime.core.comparch.STCompImpl#stop()
	 */
	public void stop() {
		Debug.println((new StringBuffer()).append(this).append(": Stop Called.")
				.toString());
		// The listeners are removed before the channels are closed, so closing them during stop
		// does not call back into channelClosed.
		communityService.removeServiceListener(this);
		communityService.removeLoginListener(this);
		channelService.removeChannelServiceListener(this);
		Enumeration e = channels.keys();
		while (e.hasMoreElements()) {
			// the keys are conference ids; look up the channel for each
			Channel ch = (Channel) channels.getValue(e.nextElement());
			ch.removeChannelListener(this);
			if (ch.isOpen())
				ch.close(0,
						null);
		}

		// The table is cleared only after every remaining channel has been visited and closed if
		// open.
		channels.clear();
	}

	/**
	 * Send an autoInvite to a user.
	 * @param userId   <CODE>STId</CODE> id of the user who will be invited.
	 * @param userName <CODE>String</CODE> containing the full name of the user.
	 * @param loginId  <CODE>STLoginId</CODE> containing the login of the user.
	 * @param msg      <CODE>String</CODE> containing the invite message.
	 */
	public void sendAutoInvite(Integer confId, STId userId, String userName,
			STLoginId loginId, String msg) {
		sendInviteMessage(confId, userId, loginId, userName, msg, true);
	}

}
