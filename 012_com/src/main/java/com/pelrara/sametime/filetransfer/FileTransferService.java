package com.pelrara.sametime.filetransfer;

import com.pelrara.sametime.core.comparch.STCompApi;
import com.pelrara.sametime.core.types.STUser;

import java.io.FileInputStream;

/**
 * Sends files to other users, and tells of the files that other users send.
 */
public interface FileTransferService extends STCompApi {

	void addFileTransferServiceListener(FileTransferServiceListener listener);

	void removeFileTransferServiceListener(FileTransferServiceListener listener);

	FileTransfer createFileTransfer(STUser targetRecipient, FileInputStream file, String filePath, String ftMemo);
}
