package com.pelrara.sametime.lookup;

import com.pelrara.sametime.core.comparch.STEvent;
import com.pelrara.sametime.core.util.Debug;

/**
 * Carries a resolve request from LookupComp to LookupChannelHandler (RESOLVE_NAMES) and its
 * outcome back (NAMES_RESOLVED or RESOLVE_NAMES_FAILED). requestId ties the outcome to the pending
 * entries.
 */
class InternalResolveEvent extends STEvent
{
	/**
	 * These values equal ResolveEvent's ids of the same names.
	 */
	public static final int RESOLVE_NAMES_FAILED=-2147483646;
	public static final int NAMES_RESOLVED      =-2147483647;
	public static final int RESOLVE_NAMES       =1;

/* The following properties are fired with RESOLVE_NAMES event */

	/** ID that is used internally to trac the requests location in the pending requests */
	private Integer requestId;

	/** The strings to resolve */
	private String[] names;

	/** Retrieve users */
	private boolean usersFlag;

	/** Retrieve groups */
	private boolean groupsFlag;

	/** Cache resolved names */
	private boolean cacheFlag;

	/** Flag to send to server */
	private boolean serverFlag;

	/** Array of resolved entries */
	private ResolveResult[] results;

// The following property is fired with RESOLVE_NAMES_FAILED
	private int reason;

	boolean getCacheFlag() { return cacheFlag; }

	String[] getNames() { return names; }

	public int getReason() { return reason; }

	ResolveResult[] getResults() { return results; }

	Integer getRequestId() { return requestId; }

	boolean getServerFlag() { return serverFlag; }

	boolean getUsersFlag() { return usersFlag; }

	boolean getGroupsFlag() { return groupsFlag; }

	/**
	 * constructor for RESOLVE_NAMES_FAILED
	 */
	InternalResolveEvent(Object source, int id, Integer requestId, int reason)
	{
		super(source, id);
		Debug.assert_((id==RESOLVE_NAMES_FAILED));
		// Only requestId and reason are set; results stays null.
		this.requestId = requestId;
		this.reason = reason;
	}

	/**
	 * constructor for NAMES_RESOLVED
	 */
	InternalResolveEvent(Object source, int id, Integer requestId, ResolveResult[] results)
	{
		super(source, id);
		Debug.assert_((id==NAMES_RESOLVED));
		// results may be empty. Each entry carries its own status code.
		this.requestId = requestId;
		this.results = results;
	}

	/**
	 * constructor for RESOLVE_NAMES
	 */
	InternalResolveEvent(Object source, int id, Integer requestId, String[] names,
					boolean users, boolean groups, boolean cache, boolean server)
	{
		super(source, id);
		Debug.assert_((id==RESOLVE_NAMES));
		// If both cache and server are false, the handler fails the request at once without using
		// the channel.
		this.requestId = requestId;
		this.names = names;
		usersFlag = users;
		groupsFlag = groups;
		cacheFlag  = cache;
		serverFlag = server;
	}
}
