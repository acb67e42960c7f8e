/*
 * Receives each in-order response type and payload that STCommBase delivers.
 */
package com.pelrara.sametime.stlinks.client;

public interface STCommBaseListener
{

    public abstract void msgReceived(short msgType, byte data[]);
}
