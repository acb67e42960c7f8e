package com.pelrara.sametime.streamedmedia.interactive;

/**
 * Marks a listener for the tunneling state of the media connection. The component implements it;
 * nothing in the files calls a member through this type.
 */
public interface TunnelingListener {
}
