/*
 * Front end of the lookup service. It files each resolve or group-content request under an id from
 * STCompPart.getUniqueId, together with the waiting Resolver or GroupContentGetter, and posts it
 * as an event for the LookupChannelHandler it creates. Result events arriving in processSTEvent
 * are matched back by id. Their pending entries are removed before the caller is notified.
 * addResolveMatch turns each per-name resolve result into a resolved, conflict or failed notice.
 */
package com.pelrara.sametime.lookup;

import com.pelrara.sametime.core.comparch.DuplicateObjectException;
import com.pelrara.sametime.core.comparch.STComp;
import com.pelrara.sametime.core.comparch.STCompPart;
import com.pelrara.sametime.core.comparch.STEvent;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.types.STGroup;
import com.pelrara.sametime.core.util.Debug;

import java.util.Hashtable;

/**
 * LookupComp
 * Implementation of LookupService.
 */
public class LookupComp extends STComp implements LookupService
{
	// map request IDs to the pending request data
	private Hashtable pendingNames;
	/**
	 * Resolver waiting on each resolve request id; pendingNames holds the names sent with the same
	 * id.
	 */
	private Hashtable pendingResolvers;
	/**
	 * Group requested under each group-content request id; pendingGetters holds the matching
	 * getter.
	 */
	private Hashtable pendingGroups;
	/**
	 * Created in the constructor with the same session; it does the channel work.
	 */
	private LookupChannelHandler server=null;

	private Hashtable pendingGetters = new Hashtable();

	public Resolver createResolver (boolean users, boolean groups, boolean popup, boolean server)
	{
		Resolver r=new Resolver(this, users, groups, popup, server);
		return r;
	}

	
	public LookupComp(STSession session) throws DuplicateObjectException
	{
		super(LookupService.COMP_NAME, session);

		pendingGroups = new Hashtable();
		pendingResolvers = new Hashtable();
		pendingNames = new Hashtable();

		server = new LookupChannelHandler(session);
		session.registerComponent(getName(), this);
	}

	/**
	 * Handles only the two resolve result ids and marks each consumed; any other id is ignored.
	 */
	protected void dispatchResolveEvent(InternalResolveEvent re)
	{
		switch (re.getId())
		{
			case InternalResolveEvent.NAMES_RESOLVED:
				handleResolveNamesResult(re);
				re.setConsumed(true);
				break;

			case InternalResolveEvent.RESOLVE_NAMES_FAILED:
				handleResolveNamesFailed(re);
				re.setConsumed(true);
				break;
		}
	}


	/**
	 * Handles only content received or content failed; each is marked consumed.
	 */
	protected void dispatchGroupContentEvent(GroupContentEvent ge)
	{
		switch (ge.getId())
		{
			case GroupContentEvent.GOT_GROUP_CONTENT:
				handleGroupContentReceived(ge);
				ge.setConsumed(true);
				break;
			case GroupContentEvent.GROUP_CONTENT_FAILED:
				handleGroupContentFailed(ge);
				ge.setConsumed(true);
				break;
		}
	}


	protected void processSTEvent (STEvent event)
	{
		if (event instanceof InternalResolveEvent)
		{
			InternalResolveEvent rn = (InternalResolveEvent)event;
			dispatchResolveEvent(rn);
		}
		else if (event instanceof GroupContentEvent)
		{
			GroupContentEvent ge = (GroupContentEvent)event;
			dispatchGroupContentEvent(ge);
		}
		else
		{
			super.processSTEvent(event);
		}
	}


	public GroupContentGetter createGroupContentGetter()
	{
		return new GroupContentGetter(this);
	}

	/**
	 * The same new id keys both maps. Event id 1 is what LookupChannelHandler forwards to its
	 * group client.
	 */
	void requestGroupContent(STGroup group, GroupContentGetter getter)
	{
		Integer requestId = STCompPart.getUniqueId();
		pendingGetters.put(requestId, getter);
		pendingGroups.put(requestId, group);
		GroupContentEvent gc = new GroupContentEvent(this, 1, requestId, group);
		postEvent(gc);
	}

	/**
	 * Both entries are removed before notifying, so a second event with the same id finds no
	 * getter and fails the assertion.
	 */
	void handleGroupContentReceived(GroupContentEvent ge)
	{
		Integer requestId = ge.getRequestId();

		GroupContentGetter g = (GroupContentGetter)pendingGetters.remove(requestId);
		pendingGroups.remove(requestId);

		Debug.assert_(g!=null);
		g.notifyGroupContent(ge);
	}

	void handleGroupContentFailed(GroupContentEvent ge)
	{
		Integer requestId = ge.getRequestId();

		GroupContentGetter g = (GroupContentGetter)pendingGetters.remove(requestId);
		STGroup sg = (STGroup)pendingGroups.remove(requestId);
		Debug.assert_(g!=null && sg!=null);
		g.notifyGroupContentFailed(ge);
	}


	/**
	 * Each ResolveResult is handled on its own. Example: a request for three names can yield one
	 * resolved, one conflict and one failed notice.
	 */
	void handleResolveNamesResult(InternalResolveEvent rn)
	{
		Integer requestId = rn.getRequestId();

		ResolveResult[] results = rn.getResults();
		Resolver r = (Resolver)pendingResolvers.remove(requestId);
		pendingNames.remove(requestId);

		for (int i=0; i<results.length; i++)
			addResolveMatch(r, results[i]);
	}

	/**
	 * Reports the full list of names originally sent with the request, with the event's reason.
	 */
	void handleResolveNamesFailed(InternalResolveEvent rn)
	{
		Integer requestId = rn.getRequestId();

		Resolver r = (Resolver)pendingResolvers.remove(requestId);
		String[] names = (String[])pendingNames.remove(requestId);

		r.notifyResolveFailed(names, rn.getReason());
	}

	/**
	 * Nonzero status fails that name with its own status. No matches fails it with the same fixed
	 * code resolve uses when neither cache nor server is allowed. Two or more matches give a
	 * conflict carrying all of them, and exactly one gives a resolved notice.
	 */
	protected void addResolveMatch(Resolver r, ResolveResult result)
	{
		String[] names = new String[1];
		names[0] = result.m_resolveString;

		if (result.m_statusCode != 0)
		{
			r.notifyResolveFailed(names, result.m_statusCode);
			return;
		}

		if (result.m_matches.length == 0)
		{
			// we received no matches, no error.
			// we translate to a failed resolve.
			r.notifyResolveFailed(names, 
				-2147287040);
			return;
		}

		if (result.m_matches.length > 1)
		{
			r.notifyResolveConflict(result.m_resolveString, result.m_matches);
			return;
		}

		// If we get here we only received one match.
		r.notifyResolved(result.m_resolveString, result.m_matches[0]);
	}

	/**
	 * The resolver and names are stored under the new id before the event is posted, so the reply
	 * can find them.
	 */
	protected void requestResolve(String[] names,
									boolean fGetUsers,
									boolean fGetGroups,
									boolean fUseCache,
									boolean fUseServer,
									Resolver r)
	{
		Integer requestId = STCompPart.getUniqueId();

		pendingResolvers.put(requestId, r);
		pendingNames.put(requestId, names);

		InternalResolveEvent rn = new InternalResolveEvent(this,
						InternalResolveEvent.RESOLVE_NAMES, requestId,
						names, fGetUsers, fGetGroups, fUseCache, fUseServer);
		postEvent(rn);
	}

	protected void start()
	{
		Debug.println(this + " Started");
	}

	protected void stop()
	{
		Debug.println(this + " Stopped");
	}

}
