package com.pelrara.sametime.lookup;

import java.util.EventListener;

/**
 * Receives the results of a Resolver.
 */
public interface ResolveListener extends EventListener
{
	/**
	 * Called for a name that matched exactly one object.
	 */
	public void resolved(ResolveEvent event);

	/**
	 * Called for a name that matched several objects.
	 */
	public void resolveConflict(ResolveEvent event);

	/**
	 * Called when the names could not be resolved, with the reason.
	 */
	public void resolveFailed(ResolveEvent event);
}
