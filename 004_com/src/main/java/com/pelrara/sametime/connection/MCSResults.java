/*
 * Byte codes for why something happened (REASON_, 0 to 4) and how a request ended (RESULT_, 0 to
 * 18). The two ranges overlap, so a byte means something only once its group is known: 0 is both
 * REASON_DOMAIN_DISCONNECTED and RESULT_SUCCESSFUL.
 */
package com.pelrara.sametime.connection;

public interface MCSResults {

    public static final byte REASON_DOMAIN_DISCONNECTED = 0;
    public static final byte REASON_PROVIDER_INITIATED = 1;
    public static final byte REASON_TOKEN_PURGED = 2;
    public static final byte REASON_USER_REQUESTED = 3;
    public static final byte REASON_CHANNEL_PURGED = 4;
    /**
     * Success is the only result value of 0. Compare result bytes against this group, not the
     * reason group, where 0 means something else.
     */
    public static final byte RESULT_SUCCESSFUL = 0;
    public static final byte RESULT_DOMAIN_MERGING = 1;
    public static final byte RESULT_DOMAIN_NOT_HIERARCHICAL = 2;
    public static final byte RESULT_NO_SUCH_CHANNEL = 3;
    public static final byte RESULT_NO_SUCH_DOMAIN = 4;
    public static final byte RESULT_NO_SUCH_USER = 5;
    public static final byte RESULT_NOT_ADMITTED = 6;
    public static final byte RESULT_OTHER_USER_ID = 7;
    public static final byte RESULT_PARAMETERS_UNACCEPTABLE = 8;
    public static final byte RESULT_TOKEN_NOT_AVAILABLE = 9;
    public static final byte RESULT_TOKEN_NOT_POSSESSED = 10;
    public static final byte RESULT_TOO_MANY_CHANNELS = 11;
    public static final byte RESULT_TOO_MANY_TOKENS = 12;
    public static final byte RESULT_TOO_MANY_USERS = 13;
    public static final byte RESULT_UNSPECIFIED_FAILURE = 14;
    public static final byte RESULT_USER_REJECTED = 15;
    public static final byte RESULT_INVALID_PASSWORD = 16;
    public static final byte RESULT_CANCEL_ATTACH = 17;
    public static final byte RESULT_ALLOCATION_FAILURE = 18;

}
