package com.pelrara.sametime.connection;

/**
 * Constants used by the connection handler only. These contstants should not be used by other
 * protocols directly.
 */

public interface STConnectionProtocol
{
    /**
     * Tags sit in byte 0 of every control PDU. run() handles only TC_OPEN_PROTOCOL_CONFIRM and
     * TC_AUTHENTICATE_REQUEST_EX and logs the rest.
     */
    static final byte TC_OPEN_PROTOCOL_REQUEST = 0; // opens a new protocol PDU
    static final byte TC_OPEN_PROTOCOL_CONFIRM = 1; // confirmation at opening a new
    // protocol PDU

    static final byte TC_CLOSE_PROTOCOL_REQUEST = 4; // closes an opened protocol PDU
    static final byte TC_CLOSE_PROTOCOL_CONFIRM = 5; // confirms closure of a previously opened
    // protocol

    static final byte TC_AUTHENTICATE_REQUEST_EX = 6; // Server Authentication PDU Request
    static final byte TC_AUTHENTICATE_CONFIRM_EX = 7; // Client Authentication PDU Reply
    // Identification. Extended format
    // to indicate encryption type
    // and process challenge
    // parameter independently
}
