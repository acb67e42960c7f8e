package com.pelrara.sametime.generalawareness;

import com.pelrara.sametime.core.comparch.STEvent;

/**
 * The general awareness service became available (SERVICE_AVAILABLE) or unavailable.
 */
public class GeneralAwarenessServiceEvent extends STEvent {

	/**
	 * These sit next to Integer.MIN_VALUE, so they cannot clash with attribute ids 1 to 6 in one
	 * switch.
	 */
	public static final int SERVICE_AVAILABLE = -2147483647;

	public static final int SERVICE_UNAVAILABLE = -2147483646;

	public GeneralAwarenessServiceEvent(Object source, int id) {
		super(source, id);
	}
}
