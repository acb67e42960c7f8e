package com.pelrara.sametime.filetransferui;

import com.pelrara.sametime.core.comparch.STEvent;
import com.pelrara.sametime.core.types.STUser;

/**
 * Sent by FileTransferUIComp when a transfer completes (id 1) or fails (id 2, with the reason).
 */
public class FileTransferUIEvent extends STEvent {

    private String fileName;
    private STUser sender;
    private STUser receiver;
    /**
     * A long, so sizes past 2^31-1 bytes fit.
     */
    private long fileSize;
    private int reason;

    /**
     * Completion event: reason stays 0.
     */
    public FileTransferUIEvent(Object source, int id, String fileName, STUser sender, STUser receiver,
                               long fileSize) {
        super(source, id);
        this.fileName = fileName;
        this.sender = sender;
        this.receiver = receiver;
        this.fileSize = fileSize;
    }

    public FileTransferUIEvent(Object source, int id, String fileName, STUser sender, STUser receiver,
                               long fileSize, int reason) {
        // The failure event sets every other field through the completion constructor, then adds
        // the reason.
        this(source, id, fileName, sender, receiver, fileSize);
        this.reason = reason;
    }

    public String getFileName() {
        return fileName;
    }

    public STUser getSender() {
        return sender;
    }

    public STUser getReceiver() {
        return receiver;
    }

    public long getFileSize() {
        return fileSize;
    }

    public int getReason() {
        // 0 unless the event was built with a reason.
        return reason;
    }
}
