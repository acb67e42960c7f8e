/*
 * Names the packet type values 0–35 that appear as byte 0 of MCS packets. McsConnection writes and
 * switches on the literal numbers, e.g. 20 for a data indication and 17 for sending data. Requests
 * are mostly odd and events even, but the token acknowledgements are 32, 33 and 35, and token give
 * is sent as 34.
 */
package com.pelrara.sametime.auth;

public interface McsPacketTypes
{

    byte PACKET_TYPE_0 = 0;
    byte PACKET_TYPE_1 = 1;
    byte PACKET_TYPE_2 = 2;
    byte PACKET_TYPE_3 = 3;
    byte PACKET_TYPE_4 = 4;
    byte PACKET_TYPE_5 = 5;
    byte PACKET_TYPE_6 = 6;
    byte PACKET_TYPE_7 = 7;
    byte PACKET_TYPE_8 = 8;
    byte PACKET_TYPE_9 = 9;
    byte PACKET_TYPE_10 = 10;
    byte PACKET_TYPE_11 = 11;
    byte PACKET_TYPE_12 = 12;
    byte PACKET_TYPE_13 = 13;
    byte PACKET_TYPE_14 = 14;
    byte PACKET_TYPE_15 = 15;
    byte PACKET_TYPE_16 = 16;
    byte PACKET_TYPE_17 = 17;
    byte PACKET_TYPE_18 = 18;
    byte PACKET_TYPE_19 = 19;
    byte PACKET_TYPE_20 = 20;
    byte PACKET_TYPE_21 = 21;
    byte PACKET_TYPE_22 = 22;
    byte PACKET_TYPE_23 = 23;
    byte PACKET_TYPE_24 = 24;
    byte PACKET_TYPE_25 = 25;
    byte PACKET_TYPE_26 = 26;
    byte PACKET_TYPE_27 = 27;
    byte PACKET_TYPE_28 = 28;
    byte PACKET_TYPE_29 = 29;
    byte PACKET_TYPE_30 = 30;
    byte PACKET_TYPE_31 = 31;
    byte PACKET_TYPE_32 = 32;
    byte PACKET_TYPE_33 = 33;
    byte PACKET_TYPE_34 = 34;
    byte PACKET_TYPE_35 = 35;
}
