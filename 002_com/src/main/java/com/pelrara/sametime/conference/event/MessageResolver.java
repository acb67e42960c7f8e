package com.pelrara.sametime.conference.event;

/**
 *
 * Convenience interface for translating messages and response codes.
**/
public interface MessageResolver
{

    /** Returns a translation of the string passed in.
    **/
	public String resolve(int category, String message);
}
