/*
 * Result codes read from byte 2 of a TC_OPEN_PROTOCOL_CONFIRM PDU. STConnection treats zero as
 * success and turns the authentication, allocation and too-many-users codes into separate
 * exceptions.
 */
package com.pelrara.sametime.connection;

/**
 * Resuls for an opened channel
 */

public interface STConnectionResults
{
    public final static byte RESULT_SUCCESSFUL = 0;
    public final static byte RESULT_INVALID_PARAMETER = 1;
    public final static byte RESULT_ALLOCATION_FAILURE = 2;
    public final static byte RESULT_PROTOCOL_ERROR = 3;
    public final static byte RESULT_AUTHENTICATION_FAILURE = 4;
    public final static byte RESULT_PROVIDER_EJECTED = 5;

    public final static byte RESULT_TOO_MANY_USERS = 6;
}
