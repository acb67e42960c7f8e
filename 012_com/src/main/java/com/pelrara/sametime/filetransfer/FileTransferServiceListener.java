package com.pelrara.sametime.filetransfer;

import java.util.EventListener;

/**
 * Listens to the files that other users send; accept or decline the FileTransfer of the event.
 *
 * @see FileTransferService#addFileTransferServiceListener
 */
public interface FileTransferServiceListener extends EventListener {

	void FileTransferInitiated(FileTransferEvent event);
}
