package com.pelrara.sametime.lookup;

import com.pelrara.sametime.community.CommunityService;
import com.pelrara.sametime.community.Login;
import com.pelrara.sametime.core.comparch.DuplicateObjectException;
import com.pelrara.sametime.core.comparch.STComp;
import com.pelrara.sametime.core.comparch.STCompApi;
import com.pelrara.sametime.core.comparch.STCompPart;
import com.pelrara.sametime.core.comparch.STEvent;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.types.STGroup;
import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.core.types.STUser;
import com.pelrara.sametime.core.types.STUserInstance;
import com.pelrara.sametime.core.util.Debug;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The <code>LookupComp</code> class provides the lookup service component,
 * which forwards lookup requests as events and dispatches their results.
 * <br>
 */
public class LookupComp extends STComp implements LookupService {
	/** Vector storing lookup listeners */
	private Vector		 m_lookupListeners = new Vector();
	/** Table storing request id -> group content getter mappings */
	private Hashtable	 m_groupGetterTable = new Hashtable();
	/** Table storing request id -> group size getter mappings */
	private Hashtable	 m_groupSizeGetterTable = new Hashtable();

	/** Table storing request id -> group mappings */
	private Hashtable	 m_requestedGroups = new Hashtable();

	/** Table storing resolve id -> resolver mappings */
	private Hashtable	 m_resolverTable = new Hashtable();

	/** Table storing resolve requests */
	private Hashtable	 m_resolveRequests = new Hashtable();

	/** Internal lookup implementation */
	private LookupImpl  	m_impl = null;

	/** SametimeSession object */
	private STSession	m_session;

	/** CommunityService reference */
	private CommunityService	m_comm;

	/** Logging facility */
	private Logger m_logger = Logger.getLogger("com.pelrara.sametime.lookup");
	private String	m_logHeader = "";
	
	/**
	 * Creates an instance of <code>LookupComp</code>
	 *
	 * @param session STSession object into which
	 * 			this component is equipped.
	 */
	public LookupComp(STSession session) throws DuplicateObjectException {
		super("com.pelrara.sametime.lookup.LookupComp", session);

		m_impl = new LookupImpl(session);
		StringBuffer	strHeader = new StringBuffer();

		strHeader.append("[LOOKUP::");
		// The header holds the session's text form so log lines from different sessions can be
		// told apart. It is built once because it is prefixed to each FINEST message.
		strHeader.append(getSession().toString());
		strHeader.append("] ");
		m_logHeader = strHeader.toString();

		// register this component in session component registry table
		session.registerComponent(getName(), this);
		m_session = session;
		// The community service may not be registered yet and can be null here. componentLoaded
		// fills it in when that component appears.
		m_comm = (CommunityService) session.getCompApi("com.pelrara.sametime.community.STBase");
	}//LookupComp()

	/**
	 * Starts this component.
	 * The STCompManager.startComps() calls this method.
	 */
	protected void start() {
		// The level check avoids building the message string when FINER logging is off.
		if (m_logger.isLoggable(Level.FINER)) {
			m_logger.logp(Level.FINER, getClass().getName(), "start", this + " Started");
		}
	}//start()

	/**
	 * Stops this component.
	 * The STSession.stopComps() calls this method. This overriden
	 * version of the method calls the superclass method and then
	 * stops the internal implementation.
	 */
	protected void stop() {
		// The superclass stop runs first. The implementation is then stopped and set to null, so a
		// second stop call does not stop it again.
		super.stop();

		if (m_impl != null) {
			m_impl.stop();
			m_impl = null;
		}

		if (m_logger.isLoggable(Level.FINER)) {
			m_logger.logp(Level.FINER, getClass().getName(), "stop", this + " Stopped");
		}
	}//stop()

	/**
	 * Creates the appropriate <code>Resolver</code> instance to be
	 * used to resolve names. Resolved names can be
	 * conflicted with other names and lookup requests can fail.
	 *
	 * @param onlyUnique 	the look up request will match only the
	 * 				items that are unique within the group.
	 * @param exhaustiveLookup	the look up request will match against all
	 * 				items in the requested group.
	 * @param resolveUsers 	the look up request will match
	 * 				against users.
	 * @param resolveGroups 	the look up request will match
	 * 				against groups.
	 *
	 * @return a <code>Resolver</code> instance to be used resolve names.
	 *
	 * @see com.pelrara.sametime.lookup.Resolver
	 */
	public Resolver createResolver(
		boolean  onlyUnique,
		boolean  exhaustiveLookup,
		boolean  resolveUsers,
		boolean  resolveGroups) {

		// The level check skips the string concatenation when FINEST logging is off.
		if (m_logger.isLoggable(Level.FINEST)) {
			m_logger.finest(m_logHeader +
				"Creating Resolver." +
				"  onlyUnique=" + onlyUnique +
				" exhaustiveLookup=" + exhaustiveLookup +
				" resolveUsers=" + resolveUsers +
				" resolveGroups=" + resolveGroups);
		}

		return new Resolver(this, onlyUnique, exhaustiveLookup, resolveUsers, resolveGroups);
	}//createResolver()

	/**
	 * Creates an <code>GroupContentGetter</code> instance.
	 */
	public GroupContentGetter createGroupContentGetter() {
		return new GroupContentGetter(this);
	}//createGroupContentGetter()

	/**
	 * Creates a <code>UserDetailsRetriever</code> instance.
	 */
	public UserDetailsRetriever createUserDetailsRetriever() {
		return new UserDetailsRetrieverImpl(this);
	}//createUserDetailsRetriever()

	/**
	 * Creates an <code>GroupSizeGetter</code> instance.
	 */
	public GroupSizeGetter createGroupSizeGetter() {
		return new GroupSizeGetter(this);
	}//createGroupSizeGetter()

	/**
	 * Registers listener for lookup service.
	 *
	 * @param listener The service listener to be notified.
	 */
	public synchronized void addLookupServiceListener(LookupServiceListener listener) {
		// Listeners use copy-on-write. Each change builds a new Vector and swaps the reference, so
		// a published Vector is never changed. processLookupEvent can therefore enumerate it
		// without locking, even while listeners are added or removed.
		Vector v_new = (Vector) m_lookupListeners.clone();
		v_new.addElement(listener);
		m_lookupListeners = v_new;
	}//addLookupServiceListener()

	/**
	 * Remove listener that has been registered for lookup
	 * service notifications.
	 * @param listener The service listener to be removed.
	 */
	public synchronized void removeLookupServiceListener(LookupServiceListener listener) {
		Vector v_new = (Vector) m_lookupListeners.clone();
		v_new.removeElement(listener);
		m_lookupListeners = v_new;
	}//removeLookupServiceListener()

	/**
	 * Sends a request to resolve names.
	 *
	 * @param names 	An array of names each of which is
	 * 		to be resolved.
	 * <br>
	 * @param onlyUnique 	the look up request will match only the
	 * 				items that are unique within the group.
	 * @param exhaustiveLookup	the look up request will match against all
	 * 				items in the requested group.
	 * @param resolveUsers 	the look up request will match
	 * 				against users.
	 * @param resolveGroups 	the look up request will match
	 * 				against groups.
	 *
	 * @param resolver The <code>Resolver</code> instance
	 *			which is waiting for the result of this resolve operation.
	 *
	 * @see com.pelrara.sametime.lookup.Resolver
	 */
	protected void resolveNames(
		String[] names,
		boolean  onlyUnique,
		boolean  exhaustiveLookup,
		boolean  resolveUsers,
		boolean  resolveGroups,
		Resolver resolver) {

		if (m_logger.isLoggable(Level.FINEST)) {
			String buff = "";
			// Builds a comma-separated list for the log. For {"a","b"}, "a,b," is trimmed to
			// "a,b". An empty array leaves the string empty and skips the trim.
			for (int i = 0; i < names.length; i++) buff += names[i]+",";
			if (buff.length() > 0) buff = buff.substring(0, buff.length()-1);

			m_logger.finest(m_logHeader + "LookupComp.resolveNames(" +buff+ ")");
		}

		// The one id keys both m_resolverTable and m_resolveRequests. Both entries are stored
		// before the event is sent, so the reply handler can find the resolver and the requested
		// names.
		Integer resolveId = STCompPart.getUniqueId();

		// register resolver instance
		m_resolverTable.put(resolveId, resolver);
		m_resolveRequests.put(resolveId, names);

		// create the resolve request event and dispatch it
		sendEvent(new ResolveImplEvent(this, ResolveImplEvent.RESOLVE_NAMES, resolveId, names, onlyUnique, exhaustiveLookup, resolveUsers, resolveGroups));
	}//resolveNames()

	/**
	 * Get the content of the group specified.
	 *
	 * @param group A group to be queried.
	 * <br>
	 * @param getter The <code>GroupContentGetter</code> instance
	 *			which is waiting for the result of this query operation.
	 * @see com.pelrara.sametime.lookup.GroupContentGetter
	 */
	void getGroupContent(STGroup group, GroupContentGetter getter) {
		Integer requestId = STCompPart.getUniqueId();
		m_groupGetterTable.put(requestId, getter);
		m_requestedGroups.put(requestId, group);

		// dispatch the group content request event
		sendEvent(new GroupContentEvent(this, 1, requestId, group));
	}//getGroupContent()

	/**
	 * Get the sizes of groups.
	 *
	 * @param groups The groups to be queried.
	 * <br>
	 * @param getter The <code>GroupSizeGetter</code> instance
	 *			which is waiting for the result of this query operation.
	 * @see com.pelrara.sametime.lookup.GroupSizeGetter
	 */
	void getGroupsSize(STId groups[], GroupSizeGetter getter) {
		Integer requestId = STCompPart.getUniqueId();
		m_groupSizeGetterTable.put(requestId, getter);

		// Size requests are not recorded in m_requestedGroups. Their replies and failures only
		// clear m_groupSizeGetterTable.
		sendEvent(new GroupContentEvent(this, 2, requestId, groups));
	}//getGroupsSize()

	// ////////////////////////////////////////////////////////////////
	// Event handling methods ...
	// ////////////////////////////////////////////////////////////////

	/**
	 * Queues a user details retriever's request, so it runs on the session's dispatcher thread.
	 */
	void dispatchUserDetailsInternalEvent(UserDetailsInternalEvent event) {
		sendEvent(event);
	}

	/**
	 * Process the specified STEvent object.
	 *
	 * @param event STEvent object to be processed.
	 */
	protected void processSTEvent(STEvent event) {
		// Events of other types go to the superclass, so generic component events are still
		// handled.
		if (event instanceof ResolveImplEvent) {
			processResolveImplEvent((ResolveImplEvent) event);
		}
		else if (event instanceof GroupContentEvent) {
			processGroupContentEvent((GroupContentEvent) event);
		}
		else if (event instanceof LookupEvent) {
			processLookupEvent((LookupEvent) event);
		}
		else if (event instanceof UserDetailsInternalEvent) {
			((UserDetailsInternalEvent) event).run();
		}
		else {
			super.processSTEvent(event);
		}
	}//processSTEvent()

	/**
	 * Notifies the registered listeners of the specified lookup event.
	 */
	protected void processLookupEvent(LookupEvent event) {
		// The enumeration is bound to the Vector referenced at this moment. A listener added or
		// removed during dispatch takes effect only for the next event.
		Enumeration e = m_lookupListeners.elements();

		// The source is set to this component before dispatch, so every listener sees the service
		// as the event source.
		event.setSource(this);

		while (e.hasMoreElements()) {
			LookupServiceListener client =
				(LookupServiceListener) e.nextElement();

			client.serviceAvailable(event);
		}
			
	}//processLookupEvent()

	/**
	 * Process the specified <code>ResolveImplEvent</code> object.
	 *
	 * @param event <code>ResolveImplEvent</code> object to be processed.
	 */
	protected void processResolveImplEvent(final ResolveImplEvent event) {
		// Ids not listed here leave the event unconsumed.
		switch (event.getId()) {
		// success events
		case ResolveImplEvent.NAMES_RESOLVED:
			namesResolved(event);
			event.setConsumed(true);
			break;

		// failure events
		case ResolveImplEvent.RESOLVE_NAMES_FAILED:
			resolveNamesFailed(event);
			event.setConsumed(true);
			break;

		default:
			break;
		}
	}//processResolveImplEvent()

	/**
	 * Process the specified <code>GroupContentEvent</code> object.
	 *
	 * @param event <code>GroupContentEvent</code> object to be processed.
	 */
	protected void processGroupContentEvent(final GroupContentEvent event) {
		// As with resolve events, ids not listed here leave the event unconsumed.
		switch (event.getId()) {
		// sucess events
		case GroupContentEvent.GOT_GROUP_CONTENT:
			gotGroupContent(event);
			event.setConsumed(true);
			break;

		case GroupContentEvent.GOT_GROUPS_SIZE:
			gotGroupsSize(event);
			event.setConsumed(true);
			break;

		// failure events
		case GroupContentEvent.GROUP_CONTENT_FAILED:
			groupContentFailed(event);
			event.setConsumed(true);
			break;

		case GroupContentEvent.GROUPS_SIZE_FAILED:
			groupsSizeFailed(event);
			event.setConsumed(true);
			break;

		default:
			break;
		}
	}//processGroupContentEvent()

	/**
	 * Notify the resolver of each name resolved in the event.
	 *
	 * @param event <code>ResolveImplEvent</code> object.
	 */
	void namesResolved(ResolveImplEvent event) {
		Integer resolveId = event.getResolveId();
		ResolveResponse[] matches = event.getMatches();
		// Both entries are removed when the reply arrives, so each id is answered once. A second
		// event with the same id finds no resolver.
		Resolver resolver = (Resolver) m_resolverTable.remove(resolveId);

		m_resolveRequests.remove(resolveId);
		for (int i = 0; i < matches.length; i++) {
			resolved(resolver, matches[i]);
		}
	}//namesResolved()

	/**
	 * Notify the resolver of the result for the specified name.
	 *
	 * @param resolver <code>Resolver</code> object.
	 * @param match <code>ResolveResponse</code> object.
	 */
	protected void resolved(Resolver resolver, ResolveResponse match) {
		// Without a login or a user instance, the match is dropped and the resolver gets no
		// callback for it.
		Login lg = m_comm.getLogin();
		if (null == lg)
		 {
			return;
		 }//Not logged in

		STUserInstance	mine = lg.getMyUserInstance();
		if (mine == null)
		 {
			return;
		 }//Not logged in
		// An empty community name leaves every returned id as it came. A non-empty one is stamped
		// onto the matches below.
		String	communityName = mine.getCommunityName();

		String[] names = new String[1];
		names[0] = match.m_resolveString;

		if (match.m_statusCode != 0) {
			resolver.resolveFailed(names, match.m_statusCode);
		}
		else if (match.m_matches.length == 0) {
			// A zero status with no matches is still reported as a failure, with a fixed status
			// code, so the resolver always hears about this name.
			resolver.resolveFailed(names, -2147287040);
		}
		else {
			// More than one match goes to resolveConflict, never to resolved. Only STUser entries
			// are rewritten in place in the matches array. Group entries keep their original ids.
			if (match.m_matches.length > 1) {
				/*
				 * We got multiple hits for this name.
				 * If this user has a community name, give each of the
				 * user matches this user's community name.
				 */
				if (! communityName.equals("")) {
					for (int i = 0;  i < match.m_matches.length;  i ++) {
						if (match.m_matches[i] instanceof STUser) {
							// need to patch the community name for this guy
							match.m_matches[i] = createUserWithCommunityName((STUser) match.m_matches[i], communityName);
						}
					}
				}
				resolver.resolveConflict(match.m_resolveString, match.m_matches);
			}
			else {
				if (match.m_matches[0] instanceof STUser) {
					STUser	userWithCN = (STUser) match.m_matches[0];
					// We got one hit for this name
					if (! communityName.equals("")) {
						if (match.m_matches[0] instanceof STUser) {
							// need to patch the community name for this guy so that it lines up with our guy
							userWithCN = createUserWithCommunityName((STUser) match.m_matches[0], communityName);
						}
					}
					resolver.resolved(match.m_resolveString, userWithCN);
				}
				else if (match.m_matches[0] instanceof STGroup) {
					STGroup	groupWithCN = (STGroup) match.m_matches[0];
					// We got one hit for this name
					if (! communityName.equals("")) {
						if (match.m_matches[0] instanceof STGroup) {
							// need to patch the community name for this group so that it lines up with our user
							groupWithCN = createGroupWithCommunityName((STGroup) match.m_matches[0], communityName);
						}
					}
					resolver.resolved(match.m_resolveString, groupWithCN);
				}
			}
		} // end if
	}//resolved()

	/**
	 * Notify the resolver that names resolving has failed.
	 *
	 * @param event <code>ResolveImplEvent</code> object.
	 */
	void resolveNamesFailed(ResolveImplEvent event) {
		// A failure event that still carries matches goes through the success path. Each match is
		// then reported with its own status code, and the event's reason is not passed on.
		if (event.getMatches() != null && event.getMatches().length > 0) {
			// We got some successful matches even though we failed
			// We will return these successful results...
			namesResolved(event);
		}
		else {
			Integer resolveId = event.getResolveId();
			Resolver resolver = (Resolver) m_resolverTable.remove(resolveId);
			// A failure without matches has no per-name strings, so the names stored at request
			// time are used to tell the resolver which names failed.
			String[] names = (String[]) m_resolveRequests.remove(resolveId);

			resolver.resolveFailed(names, event.getReason());
		}
	}//resolveNamesFailed()

	/**
	 * Notify the group content getter that the specified group content has
	 * been retrieved.
	 *
	 * @param event <code>GroupContentEvent</code> object.
	 */
	void gotGroupContent(GroupContentEvent event) {
		Integer requestId = event.getRequestId();
		GroupContentGetter getter = (GroupContentGetter) m_groupGetterTable.remove(requestId);
		m_requestedGroups.remove(requestId);
		Debug.stAssert(getter != null);

		getter.groupContentQueried(event);
	}//gotGroupContent()

	/**
	 * Notify the group content getter that group content retrieving
	 * has failed.
	 *
	 * @param event <code>GroupContentEvent</code> object.
	 */
	void groupContentFailed(GroupContentEvent event) {
		Integer requestId = event.getRequestId();
		GroupContentGetter getter = (GroupContentGetter) m_groupGetterTable.remove(requestId);
		// Both the content-getter table and the requested-group table are cleared for the id, so
		// neither keeps an entry after a failure.
		STGroup group = (STGroup) m_requestedGroups.remove(requestId);
		Debug.stAssert(getter != null && group != null);

		// The assertion reports a missing getter. This check also keeps an unknown id from
		// reaching the getter call.
		if (getter != null)
			getter.queryGroupContentFailed(event);
	}//groupContentFailed()

	/**
	 * Notify the group size getter that the group sizes query
	 * has failed.
	 *
	 * @param event <code>GroupContentEvent</code> object.
	 */
	void groupsSizeFailed(GroupContentEvent event) {
		Integer requestId = event.getRequestId();
		GroupSizeGetter getter = (GroupSizeGetter) m_groupSizeGetterTable.remove(requestId);
		Debug.stAssert(getter != null);

		getter.queryGroupsSizeFailed(event);
	}//groupsSizeFailed()

	/**
	 * Notify the group size getter that the group sizes have been retrieved.
	 *
	 * @param event <code>GroupContentEvent</code> object.
	 */
	void gotGroupsSize(GroupContentEvent event) {
		Integer 	requestId = event.getRequestId();
		GroupSizeGetter	getter = (GroupSizeGetter) m_groupSizeGetterTable.remove(requestId);
		Debug.stAssert(getter != null);

		getter.groupsSizeQueried(event);
	}//gotGroupsSize()

	/**
	 * Create a new user that has the given community name.
	 *
	 * @param	user					user with possibly a different CN from this user
	 * @param	communityName	this user's CN
	 * @return	STUser				a user with same CN as this user.
	 */
	private STUser createUserWithCommunityName(STUser user, String communityName) {
		// Only the community part of the id changes. The id string, name, description and nickname
		// are copied into a new STUser, so the original object is not modified.
		STId	id = new STId(user.getId().getId(), communityName);
		return new STUser(id, user.getName(), user.getDesc(), user.getNickName());
	}

	/**
	 * Create a new group that has the given community name.
	 *
	 * @param	group					group with possibly a different CN from this user
	 * @param	communityName	this user's CN
	 * @return	STGroup				a group with same CN as this user.
	 */
	private STGroup createGroupWithCommunityName(STGroup group, String communityName) {
		// Same as for users: a new STGroup with the original id string and name, and this user's
		// community name.
		STId	id = new STId(group.getId().getId(), communityName);
		return new STGroup(id, group.getName(), group.getDesc());
	}

	// /////////////////////////////////////////////////////////////
	// Protected
	// /////////////////////////////////////////////////////////////

	/**
	 * A component implementing the given API was loaded; picks up the
	 * community service if it was not available yet.
	 *
	 * @param	api					New API reference which has been added to the
	 *										component registry
	 */
	protected void componentLoaded(STCompApi api) {
		// Only the first CommunityService seen is kept. Later ones do not replace it.
		if (null == m_comm)
			if (api instanceof CommunityService) {
				m_comm = (CommunityService) api;
			}
	}

}//LookupComp
