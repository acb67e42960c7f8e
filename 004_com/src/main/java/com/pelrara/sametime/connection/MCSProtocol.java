/*
 * Byte codes for each multipoint communication primitive: requests sent by the user, and the
 * confirms, indications and single give-response that answer them. The values run from 0 to 35
 * without gaps or duplicates and are grouped by subject: user attach and detach; channel join,
 * leave, convene, disband, admit and expel; plain and uniform data sends; and token grab, inhibit,
 * give, please, release and test. Each confirm and indication code here has a matching callback in
 * MCSUserApplication.
 */
package com.pelrara.sametime.connection;

public interface MCSProtocol {

    public static final byte MCS_ATTACH_USER_REQUEST = 0;
    public static final byte MCS_ATTACH_USER_REQUEST_RETURN = 1;
    public static final byte MCS_ATTACH_USER_CONFIRM = 2;
    public static final byte MCS_DETACH_USER_REQUEST = 3;
    public static final byte MCS_DETACH_USER_INDICATION = 4;
    public static final byte MCS_CHANNEL_JOIN_REQUEST = 5;
    public static final byte MCS_CHANNEL_JOIN_CONFIRM = 6;
    public static final byte MCS_CHANNEL_LEAVE_REQUEST = 7;
    public static final byte MCS_CHANNEL_LEAVE_INDICATION = 8;
    public static final byte MCS_CHANNEL_CONVENE_REQUEST = 9;
    public static final byte MCS_CHANNEL_CONVENE_CONFIRM = 10;
    public static final byte MCS_CHANNEL_DISBAND_REQUEST = 11;
    public static final byte MCS_CHANNEL_DISBAND_INDICATION = 12;
    public static final byte MCS_CHANNEL_ADMIT_REQUEST = 13;
    public static final byte MCS_CHANNEL_ADMIT_INDICATION = 14;
    public static final byte MCS_CHANNEL_EXPEL_REQUEST = 15;
    public static final byte MCS_CHANNEL_EXPEL_INDICATION = 16;
    public static final byte MCS_SEND_DATA_REQUEST = 17;
    public static final byte MCS_SEND_DATA_INDICATION = 18;
    public static final byte MCS_UNIFORM_SEND_DATA_REQUEST = 19;
    public static final byte MCS_UNIFORM_SEND_DATA_INDICATION = 20;
    public static final byte MCS_TOKEN_GRAB_REQUEST = 21;
    public static final byte MCS_TOKEN_GRAB_CONFIRM = 22;
    public static final byte MCS_TOKEN_INHIBIT_REQUEST = 23;
    public static final byte MCS_TOKEN_INHIBIT_CONFIRM = 24;
    public static final byte MCS_TOKEN_GIVE_REQUEST = 25;
    public static final byte MCS_TOKEN_GIVE_INDICATION = 26;
    /**
     * This is the only response code; it answers a give indication, while every other code is
     * either a request or a result of one.
     */
    public static final byte MCS_TOKEN_GIVE_RESPONSE = 27;
    public static final byte MCS_TOKEN_GIVE_CONFIRM = 28;
    public static final byte MCS_TOKEN_PLEASE_REQUEST = 29;
    public static final byte MCS_TOKEN_PLEASE_INDICATION = 30;
    public static final byte MCS_TOKEN_RELEASE_REQUEST = 31;
    public static final byte MCS_TOKEN_RELEASE_INDICATION = 32;
    public static final byte MCS_TOKEN_RELEASE_CONFIRM = 33;
    public static final byte MCS_TOKEN_TEST_REQUEST = 34;
    public static final byte MCS_TOKEN_TEST_CONFIRM = 35;

}
