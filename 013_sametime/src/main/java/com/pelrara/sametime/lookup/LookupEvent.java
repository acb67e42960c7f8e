package com.pelrara.sametime.lookup;

import com.pelrara.sametime.core.comparch.STEvent;

/**
 * The lookup service became available (101).
 */
public class LookupEvent extends STEvent
{
	/**
	 * For a LookupComp event, source is replaced by setSource before listeners see it.
	 */
	public LookupEvent(Object source, int id) {
		super(source, id);
	}

	/** LookupComp makes itself the source before it hands the event on. */
	void setSource(Object source) {
		this.source = source;
	}
}
