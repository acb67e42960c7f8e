/*
 * Defines the callbacks McsConnection uses to hand over each decoded packet, with its session ID
 * as the first argument. Code-and-ID callbacks receive byte 1 as the code and a 16-bit ID from the
 * following two bytes.
 */
package com.pelrara.sametime.auth;

/**
 * Receives the results and events of an McsConnection. Each event callback
 * returns true once the event is handled; false makes the connection retry it.
 */

public interface McsListener
{

    String describeCode(byte code);

    void updateState(byte sessionId, byte state);

    boolean onTokenInhibitAck(byte sessionId, byte code, int id);

    boolean onTokenGrabAck(byte sessionId, byte code, int id);

    boolean onTokenPlaceAck(byte sessionId, byte code, int id);

    boolean onUserChannelEvent(byte sessionId, int firstId, int secondId);

    boolean onTokenReleaseEvent(byte sessionId, byte code, int id);

    boolean onUserListEvent(byte sessionId, int firstId, int secondId);

    boolean onChannelLeaveEvent(byte sessionId, byte code, int id);

    boolean onChannelJoinEvent(byte sessionId, byte code, int id);

    /**
     * The data is already decrypted when session ciphers are active, and it starts after the
     * 6-byte header.
     */
    boolean onDataIndication(byte sessionId, int channelId, byte priority, int userId, byte data[]);

    boolean onUniformDataIndication(byte sessionId, int channelId, byte priority, int userId, byte data[]);

    boolean onChannelConveneEvent(byte sessionId, byte code, int id);

    boolean onUserAttachEvent(byte sessionId, int firstId, int secondId);

    boolean onChannelReleaseEvent(byte sessionId, byte code, int id);

    boolean onDisconnectEvent(byte sessionId, byte code, int id);

    boolean onTokenTestEvent(byte sessionId, byte code, int id);

    boolean onTokenGiveEvent(byte sessionId, byte code, int firstId, int secondId);

    boolean onChannelStateEvent(byte sessionId, byte code, int id);

    /**
     * Called for the init response with its token, and with token 0 and false for nonzero
     * connection states or transport failures.
     */
    boolean onConnectionResult(byte sessionId, byte state, int token, boolean encrypted);
}
