package com.pelrara.sametime.lookup;

import com.pelrara.sametime.core.comparch.STEvent;
import com.pelrara.sametime.core.types.STObject;
import com.pelrara.sametime.core.util.Debug;

/**
 * Fired when one or more names is resolved, or when resolving is done.
 *
 * ResolveEvent.getResolvedList() returns an array of STObject if the name is ambigous
 *
 * ResolveEvent.getResolved() returns a single STObject result if the name has one match
 *
 * ResolveEvent.getFailedNames() contains the list of names that failed to resolve
 *
 */
public class ResolveEvent extends STEvent
{

	/**
	 * NAMES_RESOLVED and RESOLVE_NAMES_FAILED share their values with InternalResolveEvent and
	 * GroupContentEvent, so a receiver must check the class as well as the id.
	 */
	public static final int NAMES_RESOLVED_CONFLICT=-2147483645;
	public static final int RESOLVE_NAMES_FAILED   =-2147483646;
	public static final int NAMES_RESOLVED         =-2147483647;

/* The following properties are fired with the RESOLVE_NAMES_FAILED event */
	/** On failure, the array of names that could not be resolved */
	private String[] failedNames;
	/** The reason code */
	private int reason;


/* The following properties are fired with NAMES_RESOLVED and NAMES_RESOLVED_CONFLICT events */

	/** The string that produced this match */
	private String name;

// The following properties are fired with ResolveEvent.NAMES_RESOLVED_CONFLICT
	/** a list of objects that match a single name */
	private STObject[] resolvedList;

// The following properties are fired with ResolveEvent.NAMES_RESOLVED

	/** The object that this name matches */
	private STObject resolved;

	/** The string that produced this match */
	public String getName() { return name; }

	/** On failure, the array of names that could not be resolved */
	public String[] getFailedNames() { return failedNames; }

	/** a list of objects that match a single name */
	public STObject[] getResolvedList() { return resolvedList; }

	/** The reason code */
	public int getReason() { return reason; }

	/**
	 * constructor for ResolveEvent.RESOLVE_NAMES_FAILED
	 */
	ResolveEvent(Object source, int id, String[] failedNames, int reason)
	{
		super(source, id);
		// Only failedNames and reason are set. name, resolvedList and resolved stay null.
		Debug.assert_( (id==RESOLVE_NAMES_FAILED) );
		this.failedNames = failedNames;
		this.reason = reason;
	}

	/**
	 * constructor for ResolveEvent.NAMES_RESOLVED_CONFLICT
	 */
	ResolveEvent(Object source, int id, String name, STObject[] resolvedList)
	{
		super(source, id);
		// Sets name and the list of matches. failedNames and resolved stay null, and reason stays
		// 0.
		Debug.assert_(id==NAMES_RESOLVED_CONFLICT);
		this.name = name;
		this.resolvedList = resolvedList;
	}

	/**
	 * constructor for ResolveEvent.NAMES_RESOLVED
	 */
	ResolveEvent(Object source, int id, String name, STObject resolved)
	{
		super(source, id);
		// Sets name and its single match. resolvedList and failedNames stay null.
		Debug.assert_(id==NAMES_RESOLVED);
		this.name = name;
		this.resolved = resolved;
	}

	/** The object that this name matches */
	public STObject getResolved() { return resolved; }
}
