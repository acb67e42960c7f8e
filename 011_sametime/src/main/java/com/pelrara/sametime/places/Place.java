/*
 * Keeps the client-side state of one place and turns calls on it into requests to the server.
 * Public methods such as enter, leave, addActivity and the allowed-user calls only build a
 * PlaceEvent and pass it to sendEvent. Replies come back through processPlacesEvent, which sends
 * PlaceMemberEvents to dispatchEvent and PlaceEvents to dispatchPlaceEvent; that method updates
 * the shared fields and notifies every PlaceListener in listeners2. Entering and leaving change
 * inPlace, the members map and the two index maps. Listeners are registered as member listeners
 * only while inPlace is true.
 */
package com.pelrara.sametime.places;

import com.pelrara.sametime.community.Channel;
import com.pelrara.sametime.community.CommunityService;
import com.pelrara.sametime.core.comparch.STCompPart;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.constants.EncLevel;
import com.pelrara.sametime.core.types.STObjectImpl;
import com.pelrara.sametime.core.types.STServer;
import com.pelrara.sametime.core.types.STUser;
import com.pelrara.sametime.core.types.STUserInstance;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class Place extends PlaceMemberImpl {

	// User state variables
	boolean closed;
	/**
	 * closed is set only by close, and after that enter returns without sending. autoEnter holds
	 * the value given to enter and is read back through isAutoEnter.
	 */
	boolean autoEnter;
	/**
	 * Becomes true only when a PLACE_ENTERED event is handled, not when enter is called. It
	 * becomes false in onPlaceLeft or close.
	 */
	boolean inPlace;

	// Domain objects
	private Channel channel;
	private MyselfInPlace myself;
	private Section mySection;
	private STServer server;

	// Membership data structures
	private Hashtable members;
	/**
	 * pendingIndexes and activityIndexes map member ids to Integer request numbers. onPlaceLeft
	 * clears both, so no entry lasts past a stay in the place.
	 */
	private Hashtable pendingIndexes;
	private Hashtable activityIndexes;
	private CommunityService communityService;

	// Event handling
	private Vector listeners2 = new Vector();

	// Place data
	private int activityCount;
	private short publishMode;
	private short creationMode;
	private String password;
	private EncLevel encLevel;
	/**
	 * initialEncLevel keeps the constructor's value; setEncLevel changes only encLevel, so the two
	 * can differ after entry.
	 */
	private EncLevel initialEncLevel;
	private int placeType;
	private String displayName;
	private String name;

	protected Place(STSession stsession, String name, String displayName, EncLevel encLevel, int placeType, short publishMode) {
		// Each Place gets a fresh id from STCompPart.getUniqueId, and the request constructors
		// later read it back as placeId.
		super(stsession, STCompPart.getUniqueId(), new Integer(0));
		members = new Hashtable();
		pendingIndexes = new Hashtable();
		activityIndexes = new Hashtable();

		this.name = name;
		this.displayName = displayName;
		this.initialEncLevel = encLevel;
		this.encLevel = encLevel;
		this.placeType = placeType;
		this.publishMode = publishMode;

		// Looked up once here; createMyself needs it to read the logged-in user instance.
		this.communityService = (CommunityService) stsession.getCompApi("com.pelrara.sametime.community.STBase");
	}

	//
	// Public API
	//

	public String getName() {
		return name;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getPassword() {
		return password;
	}

	public int getPlaceType() {
		return placeType;
	}

	/**
	 * Copy-on-write: the vector is cloned, changed and swapped in under the lock, so the fire
	 * methods can walk listeners2 without locking. A listener added during a fire is not seen by
	 * that pass.
	 */
	public void addPlaceListener(PlaceListener placeListener) {
		synchronized (this) {
			Vector vector = (Vector) listeners2.clone();
			vector.addElement(placeListener);
			listeners2 = vector;
		}
		// A listener added after entry is registered for member events at once; those added
		// earlier are registered in onPlaceEntered.
		if (inPlace)
			addListener(placeListener);
	}

	public void removePlaceListener(PlaceListener placeListener) {
		synchronized (this) {
			Vector vector = (Vector) listeners2.clone();
			vector.removeElement(placeListener);
			listeners2 = vector;
		}
		// Deregisters through super whether or not the place is entered.
		super.removeListener(placeListener);
	}

	public boolean isInPlace() {
		return inPlace;
	}

	public void enter() {
		// Defaults: empty password, creation mode 2 and autoEnter true.
		enter("", (short) 2, true);
	}

	public void enter(String password, short creationMode, boolean autoEnter) {
		// Once close has run, enter does nothing and sends no request.
		if (closed)
			return;
		this.creationMode = creationMode;
		this.autoEnter = autoEnter;
		this.password = password;
		// Only the mode, flag and password are stored here; inPlace and the other place data
		// change when the server's PLACE_ENTERED reply is handled.
		sendEvent(new PlaceEvent(this, 1));
	}

	public void leave(int reason) {
		// Sends the request with the given reason; members and indexes are cleared later, when
		// PLACE_LEFT arrives.
		sendEvent(new PlaceEvent(this, 2, super.placeId, reason));
	}

	public void close() {
		if (inPlace) {
			// Sends leave with reason 0 and drops inPlace at once, without waiting for the
			// PLACE_LEFT reply.
			leave(0);
			inPlace = false;
		}
		((PlacesComp) super.session.getCompApi("com.pelrara.sametime.places.PlacesComp")).removePlace(this);
		// Set after removal from PlacesComp, so any later enter call on this object is ignored.
		closed = true;
	}

	public void invite15User(STUser user, String text, boolean notice) {
		sendEvent(new PlaceEvent(this, 5, super.placeId, user, text, notice));
	}

	public void addAllowedUsers(STUser[] users) {
		sendEvent(new PlaceEvent(this, 6, super.placeId, users));
	}

	public void removeAllowedUsers(STUser[] users) {
		sendEvent(new PlaceEvent(this, 7, super.placeId, users));
	}

	public void addActivity(int activityType, byte[] activityData) {
		sendEvent(new PlaceEvent(this, 4, super.placeId, activityType, activityData));
	}

	public EncLevel getEncLevel() {
		return encLevel;
	}

	public int getActivitiesNum() {
		return activityCount;
	}

	public short getCreationMode() {
		return creationMode;
	}

	public Enumeration getMembers() {
		// Enumerates a shallow clone, so callers can iterate while members are added or removed.
		return ((Hashtable) members.clone()).elements();
	}

	// Member id 0 denotes the place itself
	PlaceMember getMember(Integer memberId) {
		if (memberId.intValue() == 0)
			return this;
		else
			return (PlaceMember) members.get(memberId);
	}

	public MyselfInPlace getMyselfInPlace() {
		return myself;
	}

	public Section getMySection() {
		return mySection;
	}

	public STServer getServer() {
		return server;
	}

	public Place getPlace() {
		return this;
	}

	//
	// Internal protected methods
	//

	protected void replayAttributes(PlaceMemberListener placeMemberListener) {
		// Replays the current sections and activities to one listener as SECTION_ADDED and
		// ACTIVITY_ADDED events. It walks a clone of members, and the listener must be a
		// PlaceListener because of the cast.
		super.replayAttributes(placeMemberListener);
		PlaceListener placeListener = (PlaceListener) placeMemberListener;
		Enumeration enumeration = ((Hashtable) members.clone()).elements();
		while (enumeration.hasMoreElements()) {
			PlaceMember placeMember = (PlaceMember) enumeration.nextElement();
			// Members that are neither Section nor Activity, such as users, get no place-level
			// event here.
			if (placeMember instanceof Section)
				placeListener.sectionAdded(new PlaceEvent(this, PlaceEvent.SECTION_ADDED, (Section) placeMember));
			else if (placeMember instanceof Activity)
				placeListener.activityAdded(new PlaceEvent(this, PlaceEvent.ACTIVITY_ADDED, (Activity) placeMember));
		}
	}

	protected void fireActivityAdded(PlaceEvent event) {
		// The count goes up before listeners run, so getActivitiesNum inside activityAdded already
		// includes the new activity.
		activityCount++;
		Enumeration enumeration = listeners2.elements();
		while (enumeration.hasMoreElements()) {
			PlaceListener placeListener = (PlaceListener) enumeration.nextElement();
			placeListener.activityAdded(event);
		}
	}

	protected void fireAddActivityFailed(PlaceEvent event) {
		Enumeration enumeration = listeners2.elements();
		while (enumeration.hasMoreElements()) {
			PlaceListener placeListener = (PlaceListener) enumeration.nextElement();
			placeListener.addActivityFailed(event);
		}
	}

	protected void fireActivityRemoved(PlaceEvent event) {
		// Decremented before notifying; onPlaceEntered resets it from the server's count on every
		// entry.
		activityCount--;
		Enumeration enumeration = listeners2.elements();
		while (enumeration.hasMoreElements()) {
			PlaceListener placeListener = (PlaceListener) enumeration.nextElement();
			placeListener.activityRemoved(event);
		}
	}

	protected void fireSectionAdded(PlaceEvent event) {
		Enumeration enumeration = listeners2.elements();
		while (enumeration.hasMoreElements()) {
			PlaceListener placeListener = (PlaceListener) enumeration.nextElement();
			placeListener.sectionAdded(event);
		}
	}

	protected void fireSectionRemoved(PlaceEvent event) {
		Enumeration enumeration = listeners2.elements();
		while (enumeration.hasMoreElements()) {
			PlaceListener placeListener = (PlaceListener) enumeration.nextElement();
			placeListener.sectionRemoved(event);
		}
	}

	protected void fireInvite15UserFailed(PlaceEvent event) {
		Enumeration enumeration = listeners2.elements();
		while (enumeration.hasMoreElements()) {
			PlaceListener placeListener = (PlaceListener) enumeration.nextElement();
			placeListener.invite15UserFailed(event);
		}
	}

	protected void fireAddAllowedUsersFailed(PlaceEvent event) {
		Enumeration enumeration = listeners2.elements();
		while (enumeration.hasMoreElements()) {
			PlaceListener placeListener = (PlaceListener) enumeration.nextElement();
			placeListener.addAllowedUsersFailed(event);
		}
	}

	protected void fireRemoveAllowedUsersFailed(PlaceEvent event) {
		Enumeration enumeration = listeners2.elements();
		while (enumeration.hasMoreElements()) {
			PlaceListener placeListener = (PlaceListener) enumeration.nextElement();
			placeListener.removeAllowedUsersFailed(event);
		}
	}

	protected void fireEnterFailed(PlaceEvent event) {
		Enumeration enumeration = listeners2.elements();
		while (enumeration.hasMoreElements()) {
			PlaceListener placeListener = (PlaceListener) enumeration.nextElement();
			placeListener.enterFailed(event);
		}
	}

	protected void onPlaceEntered(PlaceEvent event) {
		// Overwrites the modes, activity count and display name with the values carried by the
		// event. PlaceEvent maps its two boolean flags to 0 or 1 for these modes.
		inPlace = true;
		publishMode = event.getPublishMode();
		creationMode = event.getCreationMode();
		activityCount = event.getActivityCount();
		displayName = event.getDisplayName();
		// Needs setChannel to have run before this event arrives; the server id comes from the
		// channel's remote user instance.
		server = createServer(channel.getRemoteInfo(), event.getPlaceName());
		Enumeration enumeration = listeners2.elements();
		while (enumeration.hasMoreElements()) {
			PlaceListener placeListener = (PlaceListener) enumeration.nextElement();
			// Each listener is registered for member events before its entered callback, so member
			// events raised during that callback reach it.
			addListener(placeListener);
			placeListener.entered(event);
		}
	}

	protected void onPlaceLeft(PlaceEvent event) {
		inPlace = false;
		// Members, both index maps, mySection and myself are cleared before listeners are told, so
		// left handlers see an empty place.
		members.clear();
		pendingIndexes.clear();
		activityIndexes.clear();
		mySection = null;
		myself = null;
		Enumeration enumeration = listeners2.elements();
		while (enumeration.hasMoreElements()) {
			PlaceListener placeListener = (PlaceListener) enumeration.nextElement();
			// Deregistered before left is called, mirroring the order in onPlaceEntered.
			removeListener(placeListener);
			placeListener.left(event);
		}
	}

	// Routes an incoming place event to the matching notifier and marks it consumed
	protected void dispatchPlaceEvent(PlaceEvent placeevent) {
		// Rebinds the event source to this place, so listeners get this object from
		// PlaceEvent.getPlace.
		placeevent.setPlace(this);
		switch (placeevent.getId()) {
		case PlaceEvent.PLACE_ENTERED:
			onPlaceEntered(placeevent);
			placeevent.setConsumed(true);
			return;
		case PlaceEvent.ENTER_PLACE_FAILED:
			fireEnterFailed(placeevent);
			placeevent.setConsumed(true);
			return;
		case PlaceEvent.PLACE_LEFT:
			onPlaceLeft(placeevent);
			placeevent.setConsumed(true);
			return;
		case PlaceEvent.ACTIVITY_ADDED:
			fireActivityAdded(placeevent);
			placeevent.setConsumed(true);
			return;
		case PlaceEvent.ADD_ACTIVITY_FAILED:
			fireAddActivityFailed(placeevent);
			placeevent.setConsumed(true);
			return;
		case PlaceEvent.ACTIVITY_REMOVED:
			fireActivityRemoved(placeevent);
			placeevent.setConsumed(true);
			return;
		case PlaceEvent.SECTION_ADDED:
			fireSectionAdded(placeevent);
			placeevent.setConsumed(true);
			return;
		case PlaceEvent.SECTION_REMOVED:
			fireSectionRemoved(placeevent);
			placeevent.setConsumed(true);
			return;
		case PlaceEvent.INVITE_15_DECLINED:
			fireInvite15UserFailed(placeevent);
			placeevent.setConsumed(true);
			return;
		case PlaceEvent.ADD_ALLOWED_USERS_FAILED:
			fireAddAllowedUsersFailed(placeevent);
			placeevent.setConsumed(true);
			return;
		case PlaceEvent.REMOVE_ALLOWED_USERS_FAILED:
			fireRemoveAllowedUsersFailed(placeevent);
			placeevent.setConsumed(true);
			return;
		// Ids with no case here, such as the outgoing request ids, return without being marked
		// consumed.
		default:
			return;
		}
	}

	//
	// Implementation
	//

	// Determines from the creation mode whether this place is persistent
	public boolean isPersistent() {
		return PlacesConstants.isPersistent(creationMode);
	}

	// Returns the auto-enter flag given on enter
	boolean isAutoEnter() {
		return autoEnter;
	}

	// Adds a place member to the member map; our own member is kept
	// separately and is never added here
	void addMember(PlaceMember placemember) {
		Integer memberId = placemember.getMemberId();
		// A later member with the same id replaces the earlier entry.
		if (myself == null || !memberId.equals(myself.getMemberId()))
			members.put(memberId, placemember);
	}

	// Removes a place member from the member map; removing a section also
	// removes its users
	PlaceMember removeMember(Integer memberId) {
		// The own member is returned but stays in members; only onPlaceLeft clears it.
		if (myself != null && memberId.equals(myself.getMemberId()))
			return myself;
		PlaceMember placemember = (PlaceMember) members.remove(memberId);
		// A removed Section also removes each of its users through this method, and the check
		// above keeps the own member.
		if (placemember != null && (placemember instanceof Section))
			removeSectionUsers((Section) placemember);
		return placemember;
	}

	// Removes the users of a section from the member map
	private void removeSectionUsers(Section section) {
		Enumeration enumeration = section.getUsers();
		while (enumeration.hasMoreElements()) {
			UserInPlace userinplace = (UserInPlace) enumeration.nextElement();
			removeMember(userinplace.getMemberId());
		}
	}

	// Index bookkeeping keyed by member id; -1 means no entry
	boolean hasActivityIndex(Integer memberId) {
		return activityIndexes.containsKey(memberId);
	}

	/**
	 * -1 is returned for a missing entry; hasActivityIndex tells a missing entry apart from a
	 * stored -1.
	 */
	int getActivityIndex(Integer memberId) {
		Object requestId = activityIndexes.get(memberId);
		if (requestId == null)
			return -1;
		else
			return ((Integer) requestId).intValue();
	}

	void putActivityIndex(Integer memberId, int requestId) {
		activityIndexes.put(memberId, new Integer(requestId));
	}

	int removeActivityIndex(Integer memberId) {
		Object requestId = activityIndexes.remove(memberId);
		if (requestId == null)
			return -1;
		else
			return ((Integer) requestId).intValue();
	}

	boolean hasPendingIndex(Integer memberId) {
		return pendingIndexes.containsKey(memberId);
	}

	void putPendingIndex(Integer memberId, int requestId) {
		pendingIndexes.put(memberId, new Integer(requestId));
	}

	int removePendingIndex(Integer memberId) {
		Object requestId = pendingIndexes.remove(memberId);
		if (requestId == null)
			return -1;
		else
			return ((Integer) requestId).intValue();
	}

	void setEncLevel(EncLevel encLevel) {
		this.encLevel = encLevel;
	}

	Channel getChannel() {
		return channel;
	}

	void setChannel(Channel channel) {
		this.channel = channel;
	}

	Integer getPlaceId() {
		return super.placeId;
	}

	EncLevel getInitialEncLevel() {
		return initialEncLevel;
	}

	private STServer createServer(STUserInstance userinstance, String name) {
		// Builds the server from the remote instance's server id and the place name sent by the
		// server, with null as the third argument.
		STObjectImpl obj = userinstance.getServerId();
		return new STServer(obj.getId(), name, null);
	}

	void enterSection(Integer integer) {
		// Reuses an existing member with this id; otherwise it creates the Section and adds it to
		// members.
		Section section = (Section) getMember(integer);
		if (section == null) {
			section = new Section(super.session, this, integer);
			addMember(section);
		}
		// mySection must be set before createMyself, which passes it to the new MyselfInPlace.
		mySection = section;
	}

	void createMyself(Integer integer) {
		STUserInstance userinstance = communityService.getLogin().getMyUserInstance();
		myself = new MyselfInPlace(super.session, integer, mySection, userinstance.getId(), userinstance.getName(), userinstance.getLoginId(), userinstance.getLoginType());
		// Puts the own member straight into members; addMember would skip it once myself is set.
		members.put(integer, myself);
	}

	public void processPlacesEvent(PlacesEvent placesevent) {
		// PlaceMemberEvent is tested first; a PlacesEvent of any other type is ignored.
		if (placesevent instanceof PlaceMemberEvent)
			dispatchEvent((PlaceMemberEvent) placesevent);
		else if (placesevent instanceof PlaceEvent)
			dispatchPlaceEvent((PlaceEvent) placesevent);
	}

	public short getPublishMode() {
		return publishMode;
	}
}
