/*
 * Callback interface through which SipCallSession reports call outcomes (failed, ended, rejected
 * with a status code, accepted with media and tunnel parameters) and hands over each outgoing
 * signalling message for transmission.
 */
package com.pelrara.sametime.streamedmedia.interactive;

import java.io.ByteArrayOutputStream;

public interface CallListener {

    public abstract void onCallFailed();

    public abstract void onCallEnded();

    public abstract void onCallRejected(int statusCode);

    public abstract void onCallAccepted(String remoteAddress, int audioPort, int audioPayloadId, int videoPort, int videoPayloadId,
                                          String tunnelAddress, int tunnelPort, int tunnelTimeout, boolean encrypt, byte encryptionKey[]);


    public abstract void sendMessage(ByteArrayOutputStream message);
}
