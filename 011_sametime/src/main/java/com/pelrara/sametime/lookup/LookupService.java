/*
 * Public API of the lookup component, registered under COMP_NAME. It creates resolvers,
 * group-content getters and user-detail retrievers, and adds or removes lookup listeners.
 */
package com.pelrara.sametime.lookup;

import com.pelrara.sametime.core.comparch.STCompApi;

/**
 * LookupService is the STCompApi of the LookupComp class.
 */
public interface LookupService extends STCompApi
{
	public static final String COMP_NAME = "Lookup";
	public static final String COMP_VERSION = "2.1.1";

	/**
	 * LookupComp passes these four flags unchanged to the Resolver it builds.
	 */
	public Resolver createResolver (boolean users, boolean groups, boolean popup, boolean server);

	public GroupContentGetter createGroupContentGetter();

	public UserDetailsRetriever createUserDetailsRetriever();

	public void addLookupServiceListener(LookupServiceListener listener);

	public void removeLookupServiceListener(LookupServiceListener listener);
}
