/*
 * Declares a single byte constant, MODE, equal to 3, for implementing classes.
 */
package com.pelrara.sametime.appshare.channel;

public interface AppShareConstants
{

    public static final byte MODE = 3;
}
