package com.pelrara.sametime.filetransfer;

import java.util.EventListener;

/**
 * Listens to one file transfer.
 *
 * @see FileTransfer#addFileTransferListener
 */
public interface FileTransferListener extends EventListener {

	/**
	 * This is sent at both ends when the channel opens.
	 */
	void fileTransferStarted(FileTransferEvent event);

	/**
	 * This is sent after every chunk is sent or written; getNumOfByteTransferred gives the running
	 * total.
	 */
	void bytesTransferredUpdate(FileTransferEvent event);

	void fileTransferCompleted(FileTransferEvent event);

	/** The receiver declined the file; see the event's reason. */
	void fileTransferDeclined(FileTransferEvent event);

	/** The transfer stopped before all the file went; see the event's reason. */
	void fileTransferStopped(FileTransferEvent event);
}
