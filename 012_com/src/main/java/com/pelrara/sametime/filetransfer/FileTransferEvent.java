package com.pelrara.sametime.filetransfer;

import com.pelrara.sametime.core.comparch.STEvent;

/**
 * An event of a file transfer: a file offered by another user (to the service's listeners), or
 * the progress and end of a transfer (to its own listeners).
 */
public class FileTransferEvent extends STEvent {

	private final FileTransfer m_fileTransfer;
	private final int m_reason;

	FileTransferEvent(Object source, int id, FileTransfer fileTransfer) {
		// An event built without a reason carries 0.
		this(source, id, fileTransfer, 0);
	}

	/**
	 * For declined and stopped events, reason is the channel's reason, or 0 when this end stopped.
	 * Started, progress and completed events from FileTransfer carry 0.
	 */
	FileTransferEvent(Object source, int id, FileTransfer fileTransfer, int reason) {
		super(source, id);
		m_fileTransfer = fileTransfer;
		m_reason = reason;
	}

	public FileTransfer getFileTransfer() {
		return m_fileTransfer;
	}

	public int getReason() {
		return m_reason;
	}
}
