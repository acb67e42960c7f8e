/*
 * Connects a whiteboard panel to a conference by joining a command channel and a per-user channel,
 * asking for a refresh, and then moving binary whiteboard records between the channels and the
 * panel. Outgoing records are built with DataOutputStream, and sendMessage wraps each one with a
 * sequence number and a length. Incoming messages arrive through handleChannelStream. Until a
 * refresh completes, only messages on the user or refresh channel are dispatched, and the rest are
 * queued and replayed afterwards. In the refresh handshake, connect2 or record 27 sends request 9.
 * Record 22 sets up the refresh channel and answers with 19, and record 11 closes that channel and
 * replays the queue.
 */
package com.pelrara.sametime.whiteboard;

import com.pelrara.sametime.conference.ConferenceManager;
import com.pelrara.sametime.conference.event.ChannelStatusEvent;
import com.pelrara.sametime.conference.event.ChannelStatusListener;
import com.pelrara.sametime.conference.Channel;
import com.pelrara.sametime.diagnostics.Diagnostic;
import com.pelrara.sametime.util.STProperties;
import com.pelrara.sametime.util.STResourceBundle;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public class WhiteboardController implements ChannelStatusListener,
		WhiteboardConnection {
	/**
	 * Set only after a refresh request is sent without error and never reset, so at most one
	 * successful request goes out per controller.
	 */
	private boolean refreshRequested;
	/**
	 * Becomes true on the first record 11; from then on every message that passes the id check is
	 * dispatched directly.
	 */
	private boolean refreshComplete;
	/**
	 * Message id taken from record 22; handleChannelStream drops messages with a lower id.
	 */
	private int refreshId;
	/**
	 * Advanced for every message framed by sendMessage, including one whose send then fails.
	 */
	private int sequence;
	/**
	 * Handle returned by attachConfletNamed; every channel lookup goes through it.
	 */
	private int documentId;

	/**
	 * Messages held back until the refresh completes, then replayed in arrival order.
	 */
	private Vector pendingMessages;
	private WhiteboardDocumentManager documentManager;
	private WhiteboardPanel documentManagerImpl;
	/**
	 * Id of the joined user channel; messages whose sender id equals it are passed on with
	 * remoteEvent true, and it seeds the panel's page settings.
	 */
	private int userChannelId;

	private ChannelRefresher userRefresher;

	private ChannelRefresher refresher;
	private ChannelRefresher commandRefresher;

	private Channel userChannel;
	/**
	 * Set only from the sender id of record 22. Object and page records go out on it, so a send
	 * before that record reaches a null channel and fails as an IOException.
	 */
	private Channel sendChannel;
	private Channel refreshChannel;
	private Channel commandChannel;
	private ConferenceManager conference = null;

	private static final byte serviceType = 5;
	private static final String TOKEN_PROPERTY = "Token0";
	private static final String CHANNEL_PROPERTY = "Channel0";
	private static final String SERVICE_NAME = "STWhiteboard";
	private static Diagnostic logger = null;
	static {
		logger = Diagnostic.getDiagnostic("WBController1");
	}

	protected void setSuspended(boolean bSuspended) {
		documentManagerImpl.setContentLocked(bSuspended);
	}

	/**
	 * Sends record 31 only while the panel's content is locked, and sends nothing otherwise. The
	 * payload is the type byte, the document id (0 when document is null) and objectType, 9 bytes
	 * in all.
	 */
	protected void sendObjectStateChange(WhiteboardDocumentImpl document,
			int objectType) {
		if (documentManagerImpl.isContentLocked()) {
			try {
				int documentId = 0;
				ByteArrayOutputStream binlist = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(binlist);
				if (document != null) {
					documentId = document.getId();
				}
				dos.writeByte(31);
				dos.writeInt(documentId);
				dos.writeInt(objectType);
				byte bdata[] = binlist.toByteArray();
				sendMessage(sendChannel, bdata);
			} catch (IOException ex) {
				logger.error("objectStateChange ", ex);
			}
		}
	}

	protected void sendObjectStateChange(int objectType) {
		sendObjectStateChange((WhiteboardDocumentImpl) null, objectType);
	}

	protected void sendObjectMessage(byte[] abyte) {
		try {
			sendMessage(sendChannel, abyte);
		} catch (IOException ex) {
			logger.error("objectStateChange ", ex);
		}
	}

	/**
	 * Frames a payload as byte 1, a sequence int, the payload length, a false flag and the
	 * payload, then sends it with data type 1, so a 9-byte payload becomes 19 bytes. Any failure,
	 * including a null channel, is logged and rethrown as an IOException carrying only the
	 * message.
	 */
	protected void sendMessage(Channel channel, byte[] message)
			throws IOException {
		try {
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			DataOutputStream bdos = new DataOutputStream(bo);
			bdos.writeByte(1);

			// The current value is written and then advanced, so the first message carries 0.
			bdos.writeInt(this.sequence++);
			bdos.writeInt(message.length);
			bdos.writeBoolean(false);
			bdos.write(message);

			channel.sendData((byte) 1, bo.toByteArray());
		} catch (Exception e) {
			logger.error("sendMessage", e);

			throw new IOException(e.getMessage());
		}
	}

	public void onConferenceEvent(ChannelStatusEvent event) {

	}

	/**
	 * Synchronized, so when processRefreshComplete runs through dispatchMessage it finishes
	 * replaying the queue before any later message is handled. Errors are logged and swallowed.
	 */
	public synchronized void handleChannelStream(ChannelMessage channelmsg) {
		try {
			int seq = channelmsg.getMessageId();
			int len = channelmsg.getSenderId();
			// Messages with an id below refreshId, or with a sender id of 0 or less, are dropped
			// silently.
			if (seq >= this.refreshId
					&& len > 0) {
				// until the refresh is complete, only user and refresh channel messages are handled directly
				if (true == this.refreshComplete || channelmsg.getChannel() == this.userChannel) {
					dispatchMessage(channelmsg);
				} else if (channelmsg.getChannel() == this.refreshChannel) {
					dispatchMessage(channelmsg);
				} else {
					queueMessage(channelmsg);
				}
			}
		} catch (Exception e) {
			logger.error("handleChannelStream", e);
		}
	}

	public WhiteboardPanel getDocumentManagerImpl() {
		return documentManagerImpl;
	}

	protected void sendActivatePageRequest(WhiteboardPage activepage, int flags) {
		if (activepage != null) {
			try {
				ByteArrayOutputStream binlist = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(binlist);
				dos.writeByte(7);
				dos.writeInt(activepage.getDocument().getId());
				dos.writeInt(activepage.getId());
				dos.writeInt(flags);
				byte bdata[] = binlist.toByteArray();
				sendMessage(sendChannel, bdata);
			} catch (IOException ex) {
				logger.error("processActivatePageRequest ", ex);
			}
		}
	}

	/**
	 * Reads the leading record-type byte and routes the message by it, ignoring unknown types;
	 * remoteEvent is true when the sender id equals this controller's user channel id.
	 */
	public void dispatchMessage(ChannelMessage channelmessage)
			throws IOException {
		DataInputStream dis = channelmessage.getDataStream();
		byte rectype = dis.readByte();
		boolean remoteEvent = (channelmessage.getSenderId() == userChannelId);
		switch (rectype) {
		// records handled by the document manager
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 8:
		case 13:
		case 14:
		case 15:
		case 17:
		case 20:
		case 21:
		case 25:
		case 26:
		case 30:
		case 33:
			documentManagerImpl.handleRecord(rectype, channelmessage.getDataStream(),
					remoteEvent);
			break;

		case 9:
			processRefreshRequest(channelmessage);
			break;

		case 11:
			processRefreshComplete(channelmessage);
			break;

		case 22:
			processRefreshConfirm(channelmessage);
			break;

		case 27:
			processConnectionComplete();
			break;

		default:
			break;
		}
	}

	protected void queueMessage(ChannelMessage channelmessage) {
		pendingMessages.addElement(channelmessage);
	}

	/**
	 * Dispatches queued messages in arrival order while holding the queue's lock; an IOException
	 * from one message stops the rest and propagates to the caller.
	 */
	protected void processPendingMessages() throws IOException {
		Vector vector = pendingMessages;
		synchronized (vector) {
			for (int i = 0; i < pendingMessages.size(); i++)
				dispatchMessage((ChannelMessage) pendingMessages.elementAt(i));

			return;
		}
	}

	/**
	 * Runs once, so any later record 11 is ignored.
	 */
	protected synchronized void processRefreshComplete(ChannelMessage input)
			throws IOException {
		if (false == refreshComplete) {
			logger
					.detail((new StringBuffer()).append(
							"STWBController.processRefreshComplete ").append(
							refreshId).toString());

			// Teardown errors are only logged, so refreshComplete is still set and the queue is
			// still replayed.
			try {
				refreshChannel.leave();
				refreshChannel = null;
				refresher.removeListener(this);
				refresher.stop();
				refresher = null;
			} catch (Exception e) {
				logger.error("processRefreshComplete ", e);
			}
			// Set before the replay, so messages arriving afterwards are dispatched directly
			// instead of being queued again.
			refreshComplete = true;

			processPendingMessages();
		}
	}

	/**
	 * The sender id names the channel to send on, the first payload int names the refresh channel,
	 * and the message id becomes refreshId.
	 */
	protected void processRefreshConfirm(ChannelMessage input)
			throws IOException {
		try {
			int i = 0;
			DataInputStream binlist = input.getDataStream();
			i = input.getSenderId();
			int refreshChannelId = binlist.readInt();
			this.refreshId = input.getMessageId();
			logger.detail((new StringBuffer())
					.append("RefreshUserChannel ").append(i).append(
							"\n                  RefreshChannel ").append(
							refreshChannelId).append(
							"\n                  Refresh Id ").append(
							refreshId).toString());

			sendChannel = conference.getChannelAt(documentId, i);

			refreshChannel = conference.getChannelAt(documentId,
					refreshChannelId);

			refreshChannel.join();
			refreshChannel.setName("Refresh");

			refresher = new ChannelRefresher(refreshChannel);

			refresher.addListener(this);

			refresher.start();

		} catch (Exception e) {
			logger.error("processRefreshConfirm ", e);
		}
		// Sent even when the setup above failed, carrying whatever refreshId is held at that
		// point.
		sendChannelJoinConfirm();
	}

	protected void processRefreshRequest(ChannelMessage input)
			throws IOException {
		DataInputStream binlist = input.getDataStream();
		int channelId = binlist.readInt();
		int id = binlist.readInt();
	}

	protected void processConnectionComplete() {
		sendRefreshRequest();
	}

	protected void sendChannelJoinConfirm() {
		try {
			ByteArrayOutputStream binlist = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(binlist);
			dos.writeByte(19);
			dos.writeInt(refreshId);
			byte abyte[] = binlist.toByteArray();
			sendMessage(sendChannel, abyte);
		} catch (IOException ioexception) {
			logger.error("sendChannelJoinConfirm ", ioexception);
		}
	}

	/**
	 * Record 9 carries two zero ints and the activity version, written by writeUTF with its
	 * two-byte length prefix, and goes out on the command channel.
	 */
	public synchronized void sendRefreshRequest() {
		if (false == refreshRequested) {
			logger.detail("connectionComplete: Sending refresh request");
			ByteArrayOutputStream binlist = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(binlist);
			try {
				dos.writeByte(9);
				dos.writeInt(0);
				dos.writeInt(0);
				dos.writeUTF(Whiteboard.WHITEBOARD_ACTIVITY_VERSION);
				byte abyte[] = binlist.toByteArray();
				sendMessage(commandChannel, abyte);
				// Set only after a successful send, so a failed attempt can be retried by record
				// 27 or a later call.
				refreshRequested = true;
			} catch (IOException ex) {
				logger.error("connectionComplete", ex);
			}
		}
	}

	/**
	 * A failing leave skips the remaining leaves and the error is swallowed. The references are
	 * cleared regardless, and the refreshers below are handled the same way.
	 */
	public void disconnect() {
		try {
			if (null != commandChannel) {
				commandChannel.leave();
			}
			if (null != userChannel) {
				userChannel.leave();
			}
			if (null != refreshChannel) {
				refreshChannel.leave();
			}
		} catch (Exception e) {

		}
		commandChannel = null;
		refreshChannel = null;
		sendChannel = null;
		userChannel = null;
		try {
			if (null != commandRefresher) {
				commandRefresher.removeListener(this);
				commandRefresher.stop();
			}
			if (null != refresher) {
				refresher.removeListener(this);
				refresher.stop();
			}
			if (null != userRefresher) {
				userRefresher.removeListener(this);
				userRefresher.stop();
			}
		} catch (Exception e) {

		}
		commandRefresher = null;
		refresher = null;
		userRefresher = null;
	}

	/**
	 * Joins the command channel named by property Channel0 (default 0), then the user channel,
	 * each with its own refresher listening back to this controller.
	 */
	public void connect2(ConferenceManager conferencemanager,
			STProperties properties) throws Exception {
		conference = conferencemanager;
		documentId = conference
				.attachConfletNamed(this, serviceType, SERVICE_NAME);
		int channelId = properties.getIntProperty(CHANNEL_PROPERTY, 0);
		logger.detail((new StringBuffer()).append("connect(): Command_Channel ")
				.append(channelId).toString());
		commandChannel = conference.getChannelAt(documentId, channelId);
		commandChannel.join();
		commandChannel.setName("Command");
		commandRefresher = new ChannelRefresher(commandChannel);
		commandRefresher.addListener(this);
		commandRefresher.start();
		userChannel = conference.getChannel(documentId);
		userChannel.join();
		userChannel.setName("User");
		userRefresher = new ChannelRefresher(userChannel);
		userRefresher.addListener(this);
		userRefresher.start();
		userChannelId = userChannel.getId();
		// Shifts the user channel id into the higher bits: id 3 gives 3 << 15 = 98304.
		documentManagerImpl.setPageSettings(userChannelId << 15);
		logger.detail((new StringBuffer()).append("connect(): UserChannel ")
				.append(userChannelId).toString());
		int token = properties.getIntProperty(TOKEN_PROPERTY, 0);
		// A nonzero conflet state sends the refresh request now; otherwise the request waits for
		// record 27.
		if (conference.getConfletHandle(documentId, token).queryState() != 0)
			sendRefreshRequest();
		else
			logger.detail("connect: Refresher not yet avail...");
	}

	/**
	 * The panel is built with this controller and reports back through a
	 * WhiteboardManagerListener. The queue exists before connect2, so messages can be queued as
	 * soon as channels deliver.
	 */
	public WhiteboardController(STResourceBundle stresourcebundle) {
		commandChannel = null;
		refreshChannel = null;
		sendChannel = null;
		userChannel = null;
		commandRefresher = null;
		refresher = null;
		userRefresher = null;
		userChannelId = 0;
		documentManagerImpl = null;
		documentManager = null;
		pendingMessages = null;
		documentId = 0;
		sequence = 0;
		refreshId = 0;
		refreshComplete = false;
		refreshRequested = false;
		documentManagerImpl = new WhiteboardPanel(this, stresourcebundle);
		documentManager = documentManagerImpl;
		documentManager.addListener(new WhiteboardManagerListener(this));
		pendingMessages = new Vector();
	}
}
