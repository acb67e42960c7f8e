package com.pelrara.sametime.filetransferui;

import com.pelrara.sametime.core.comparch.STCompApi;
import com.pelrara.sametime.core.types.STUser;

/**
 * Component API of the file transfer UI, registered as
 * "com.pelrara.sametime.filetransferui.FileTransferUIComp".
 */
public interface FileTransferUI extends STCompApi {

    /** Opens the dialog to send a file to the user. */
    public void sendFile(STUser user);
}
