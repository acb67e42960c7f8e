package com.pelrara.sametime.filetransferui;

import java.util.EventListener;

/**
 * Told when a file transfer started from the UI completes or fails.
 */
public interface FileTransferUIListener extends EventListener {

    /**
     * Both methods get the file name, sender, receiver and size; only a failure carries a reason.
     */
    public void fileTransferCompleted(FileTransferUIEvent event);

    public void fileTransferFailed(FileTransferUIEvent event);
}
