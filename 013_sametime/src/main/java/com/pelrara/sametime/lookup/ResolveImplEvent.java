package com.pelrara.sametime.lookup;

import com.pelrara.sametime.core.comparch.STEvent;
import com.pelrara.sametime.core.util.Debug;

/**
 * Carries a resolve request from LookupComp to LookupImpl (RESOLVE_NAMES) and its
 * outcome back (NAMES_RESOLVED or RESOLVE_NAMES_FAILED). requestId ties the outcome to the pending
 * entries.
 */
class ResolveImplEvent extends STEvent
{
	/**
	 * These values equal ResolveEvent's ids of the same names.
	 */
	public static final int RESOLVE_NAMES_FAILED=-2147483646;
	/**
	 * Both sit just above Integer.MIN_VALUE: NAMES_RESOLVED is MIN_VALUE + 1 and
	 * RESOLVE_NAMES_FAILED is MIN_VALUE + 2, so they cannot collide with RESOLVE_NAMES.
	 */
	public static final int NAMES_RESOLVED      =-2147483647;
	public static final int RESOLVE_NAMES       =1;

/* The following properties are fired with RESOLVE_NAMES event */

	/** ID that is used internally to trac the requests location in the pending requests */
	private Integer requestId;

	/** The strings to resolve */
	private String[] names;

	/** Match only names unique in the directory */
	private boolean onlyUnique;

	/** Match against all entries */
	private boolean exhaustiveLookup;

	/** Retrieve users */
	private boolean usersFlag;

	/** Retrieve groups */
	private boolean groupsFlag;

	/** Array of resolved entries */
	private ResolveResponse[] results;

// The following property is fired with RESOLVE_NAMES_FAILED
	private int reason;

	/**
	 * The getters return the held arrays themselves, so callers share them with the event.
	 */
	boolean getOnlyUnique() { return onlyUnique; }

	String[] getNamesList() { return names; }

	public int getReason() { return reason; }

	ResolveResponse[] getMatches() { return results; }

	Integer getResolveId() { return requestId; }

	boolean getExhaustiveLookup() { return exhaustiveLookup; }

	boolean getResolveUsers() { return usersFlag; }

	boolean getResolveGroups() { return groupsFlag; }

	/**
	 * constructor for RESOLVE_NAMES_FAILED
	 */
	ResolveImplEvent(Object source, int id, Integer requestId, int reason)
	{
		super(source, id);
		// Each constructor asserts the id it serves, so a mismatched id and constructor show up
		// during debugging.
		Debug.assert_((id==RESOLVE_NAMES_FAILED));
		// Only requestId and reason are set; results stays null.
		this.requestId = requestId;
		this.reason = reason;
	}

	/**
	 * constructor for RESOLVE_NAMES_FAILED with the entries of a reply that failed
	 */
	ResolveImplEvent(Object source, int id, Integer requestId, int reason, ResolveResponse[] results)
	{
		// requestId and reason come from the other failure constructor; only the entries are added
		// here.
		this(source, id, requestId, reason);
		this.results = results;
	}

	/**
	 * constructor for NAMES_RESOLVED
	 */
	ResolveImplEvent(Object source, int id, Integer requestId, ResolveResponse[] results)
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
	ResolveImplEvent(Object source, int id, Integer requestId, String[] names,
					boolean onlyUnique, boolean exhaustiveLookup, boolean users, boolean groups)
	{
		super(source, id);
		// names is kept as given and sent as it stands; an empty array still makes a request.
		Debug.assert_((id==RESOLVE_NAMES));
		// If both users and groups are false, the handler fails the request at once without using
		// the channel.
		this.requestId = requestId;
		this.names = names;
		this.onlyUnique = onlyUnique;
		this.exhaustiveLookup = exhaustiveLookup;
		usersFlag = users;
		groupsFlag = groups;
	}
}
