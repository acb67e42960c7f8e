package com.pelrara.sametime.filetransfer;

import com.pelrara.sametime.community.Channel;
import com.pelrara.sametime.community.ChannelEvent;
import com.pelrara.sametime.community.ChannelListener;
import com.pelrara.sametime.community.ChannelService;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.constants.EncLevel;
import com.pelrara.sametime.core.constants.STError;
import com.pelrara.sametime.core.types.STUser;
import com.pelrara.sametime.core.util.NdrInputStream;
import com.pelrara.sametime.core.util.NdrOutputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Vector;

/**
 * A file that goes to another user over a channel of its own (service 56), seen from either end.
 * The channel's creation data names the file: its name, the sender's memo, its size, its MIME type
 * and its transfer id. Once the receiver accepts the channel, the sender sends the file as data
 * messages; the receiver closes the channel when it has all the bytes, which completes the
 * transfer at both ends.
 */
public class FileTransfer implements ChannelListener {

	public static final Integer ST_TRANSFER_ID_UNKNOWN = new Integer(-1);

	private static final short MSG_DATA = 1;
	/**
	 * Each data message carries at most 4096 bytes, so a 10000-byte file goes as 4096, 4096 and
	 * 1808.
	 */
	private static final int CHUNK_SIZE = 4096;

	private static final int EVENT_STARTED = 2;
	private static final int EVENT_BYTES = 3;
	private static final int EVENT_COMPLETED = 4;
	private static final int EVENT_DECLINED = 5;
	private static final int EVENT_STOPPED = 6;

	private final Channel m_channel;
	private final STUser m_partner;
	private final String m_fileName;
	private final String m_fileDesc;
	private final int m_fileSize;
	private FileInputStream m_in;
	private FileOutputStream m_out;
	private int m_transferred;
	/** Set once the transfer completed or stopped, so that the channel's closing reports nothing more. */
	private boolean m_ended;
	private Vector m_listeners = new Vector();

	/** An outgoing transfer; start() offers it to the recipient. */
	FileTransfer(STSession session, STUser recipient, FileInputStream file, String filePath, String ftMemo,
			String mimeType, Integer transferId) throws IOException {
		m_partner = recipient;
		m_in = file;
		m_fileName = new File(filePath).getName();
		m_fileDesc = ftMemo;
		// The size is taken before any byte is read. The receiver treats it as the full length and
		// completes at that count, and as an int it limits files to Integer.MAX_VALUE bytes.
		m_fileSize = file.available();
		NdrOutputStream out = new NdrOutputStream();
		// The field order must match what the receiving constructor reads: name, memo, then size.
		// That constructor does not read the MIME type or the transfer id.
		out.writeUTF(m_fileName);
		out.writeUTF(ftMemo);
		out.writeInt(m_fileSize);
		out.writeUTF(mimeType);
		out.writeInt(transferId.intValue());
		ChannelService channelService = (ChannelService) session.getCompApi("com.pelrara.sametime.community.STBase");
		m_channel = channelService.createChannel(56, 0, 0, EncLevel.ENC_LEVEL_ALL, out.toByteArray(), recipient.getId());
		m_channel.addChannelListener(this);
	}

	/** An incoming transfer on a pended channel; accept or decline it. */
	FileTransfer(Channel channel) throws IOException {
		m_channel = channel;
		m_partner = channel.getRemoteInfo();
		NdrInputStream in = new NdrInputStream(channel.getCreateData());
		m_fileName = in.readUTF();
		m_fileDesc = in.readUTF();
		m_fileSize = in.readInt();
		m_channel.addChannelListener(this);
	}

	/** Offers an outgoing file to the recipient. */
	public void start() {
		m_channel.open();
	}

	/** Accepts an incoming file, which is written to the stream. */
	public void accept(FileOutputStream out) {
		m_out = out;
		// The channel is accepted at the encryption level it was offered with.
		m_channel.accept(m_channel.getEncLevel(), null);
	}

	public void decline() {
		decline(STError.ST_DECLINE_FILE_TRANSFER);
	}

	public void decline(int reason) {
		// The transfer is marked ended before closing, so channelClosed and channelOpenFailed
		// report nothing and no listener event is sent for a decline.
		m_ended = true;
		m_channel.close(reason, null);
	}

	/** Stops the transfer at either end. */
	public void stop() {
		// Once the transfer has ended, stop does nothing, so a second call or a call after
		// completion sends no event.
		if (!m_ended) {
			// end runs before close, so m_ended is already set when the close comes back through
			// channelClosed.
			end(EVENT_STOPPED, 0);
			m_channel.close(0, null);
		}
	}

	public STUser getPartner() {
		return m_partner;
	}

	public String getFileName() {
		return m_fileName;
	}

	/** The sender's memo. */
	public String getFileDesc() {
		return m_fileDesc;
	}

	public int getFileSize() {
		return m_fileSize;
	}

	public int getNumOfByteTransferred() {
		return m_transferred;
	}

	public synchronized void addFileTransferListener(FileTransferListener listener) {
		// This is copy-on-write, so dispatch can enumerate the old Vector while listeners are
		// added or removed.
		Vector v = (Vector) m_listeners.clone();
		v.addElement(listener);
		m_listeners = v;
	}

	public synchronized void removeFileTransferListener(FileTransferListener listener) {
		Vector v = (Vector) m_listeners.clone();
		v.removeElement(listener);
		m_listeners = v;
	}

	public void channelOpened(ChannelEvent event) {
		// Both ends get the started event once the channel is open.
		dispatch(EVENT_STARTED, 0);
		try {
			// A non-null m_out means this end is the receiver; only the sender goes on to the
			// loop.
			if (m_out != null) {
				// the receiver of an empty file has all of it already
				if (m_fileSize == 0) {
					received();
				}
				return;
			}
			byte[] buffer = new byte[CHUNK_SIZE];
			// The whole file is sent from inside this callback. The loop ends at end of stream,
			// where read returns -1, or once stop or an error has ended the transfer. Each message
			// carries a copy of only the n bytes read.
			for (int n = m_in.read(buffer); n > 0 && !m_ended; n = m_in.read(buffer)) {
				m_channel.sendMsg(MSG_DATA, Arrays.copyOf(buffer, n), true);
				m_transferred += n;
				dispatch(EVENT_BYTES, 0);
			}
		} catch (IOException e) {
			// An IOException stops the transfer and closes the channel.
			stop();
		}
	}

	public void channelMsgReceived(ChannelEvent event) {
		// Other message types, and data arriving after the end, are ignored.
		if (event.getMessageType() != MSG_DATA || m_ended) {
			return;
		}
		try {
			byte[] data = event.getData();
			m_out.write(data);
			m_transferred += data.length;
			dispatch(EVENT_BYTES, 0);
			// The test uses >= rather than ==, so a last chunk that overshoots the announced size
			// still completes.
			if (m_transferred >= m_fileSize) {
				received();
			}
		} catch (IOException e) {
			stop();
		}
	}

	/** The receiver has the whole file. */
	private void received() {
		// end runs before close, so channelClosed sees m_ended and reports no second event.
		end(EVENT_COMPLETED, 0);
		m_channel.close(0, null);
	}

	public void channelOpenFailed(ChannelEvent event) {
		if (!m_ended) {
			end(EVENT_DECLINED, event.getReason());
		}
	}

	public void channelClosed(ChannelEvent event) {
		if (!m_ended) {
			// the receiver closes the channel with reason 0 when it has all the bytes
			boolean complete = event.getReason() == 0 && m_in != null && m_transferred == m_fileSize;
			end(complete ? EVENT_COMPLETED : EVENT_STOPPED, event.getReason());
		}
	}

	private void end(int eventId, int reason) {
		// The flag is set first, so the sending loop and any later channel callback see the
		// transfer as ended.
		m_ended = true;
		try {
			if (m_in != null) {
				m_in.close();
			}
			if (m_out != null) {
				m_out.close();
			}
		} catch (IOException e) {
			// the transfer ends anyway
		}
		// Listeners hear of the end only after both streams are closed. A close error is swallowed
		// and does not stop the dispatch.
		dispatch(eventId, reason);
	}

	private void dispatch(int eventId, int reason) {
		// The transfer is both the source and the payload of the event.
		FileTransferEvent event = new FileTransferEvent(this, eventId, this, reason);
		Enumeration e = m_listeners.elements();
		while (e.hasMoreElements()) {
			FileTransferListener listener = (FileTransferListener) e.nextElement();
			switch (eventId) {
			case EVENT_STARTED:
				listener.fileTransferStarted(event);
				break;
			case EVENT_BYTES:
				listener.bytesTransferredUpdate(event);
				break;
			case EVENT_COMPLETED:
				listener.fileTransferCompleted(event);
				break;
			case EVENT_DECLINED:
				listener.fileTransferDeclined(event);
				break;
			case EVENT_STOPPED:
				listener.fileTransferStopped(event);
				break;
			}
		}
	}
}
