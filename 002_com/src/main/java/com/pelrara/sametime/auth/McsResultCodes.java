/*
 * Names result values 0–18, which span every state McsConnection stores: 0 is the value on which
 * the init response derives keys, 14 is the starting value, and 8, 13, 15, 16 and 18 come from
 * dispatch.
 */
package com.pelrara.sametime.auth;

/**
 * Result and status codes for MCS connection operations.
 */

public interface McsResultCodes
{

    byte RESULT_0 = 0;
    byte RESULT_1 = 1;
    byte RESULT_2 = 2;
    byte RESULT_3 = 3;
    byte RESULT_4 = 4;
    byte RESULT_5 = 5;
    byte RESULT_6 = 6;
    byte RESULT_7 = 7;
    byte RESULT_8 = 8;
    byte RESULT_9 = 9;
    byte RESULT_10 = 10;
    byte RESULT_11 = 11;
    byte RESULT_12 = 12;
    byte RESULT_13 = 13;
    byte RESULT_14 = 14;
    byte RESULT_15 = 15;
    byte RESULT_16 = 16;
    byte RESULT_17 = 17;
    byte RESULT_18 = 18;
    byte STATUS_0 = 0;
    byte STATUS_1 = 1;
    byte STATUS_2 = 2;
    byte STATUS_3 = 3;
    byte STATUS_4 = 4;
}
