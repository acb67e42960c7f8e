package com.pelrara.sametime.groupsa;

import com.pelrara.sametime.core.comparch.STEvent;
import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.core.types.STUser;

/**
 * The <code>GroupSaEvent</code> class is intended to be used in 2 cases.
 * The first case is when a request (such as SUBSCRIBE or UNSUBSCRIBE) is posted
 * to the event dispatching queue of the GroupSaComp object, which then makes the
 * necessary request.
 * 
 * The second case is when the GroupSaComp object fires a notification to its
 * listeners from its internal event dispatching queue. When firing
 * events, the source of the event is reset to the GroupSaComp object.
 */

public class GroupSaEvent extends STEvent {
	/**
	 * Only one of the three member arrays is set, chosen by the event type; the other two stay
	 * null.
	 */
	private STId				_groupId;
	private STUser[]			_groupMembers;
	private STUser[]			_addedGroupMembers;
	private STUser[]			_removedGroupMembers;
	
	
	/**
	 * The groupsagent is now available and the application should make calls on the service.
	 * @see com.pelrara.sametime.groupsa.GroupSaListener#serviceAvailable(GroupSaEvent)
	 */
    public final static int GROUPSA_SERVICE_AVAILABLE = 101;

	/**
	 * The groupsagent is unavailable and the developer should handle the cleanup accordingly.
	 * @see com.pelrara.sametime.groupsa.GroupSaListener#serviceUnAvailable(GroupSaEvent)
	 */
    public final static int GROUPSA_SERVICE_UNAVAILABLE = 109;

	/**
	 * This message contains the group members for a certain group.
	 * @see com.pelrara.sametime.groupsa.GroupSaListener#gotUsersOfGroup(GroupSaEvent)
	 */
	public final static int GET_GROUP_MEMBERS = 102;

	/**
	 * Members that were added to the group, thus changing the membership of this group.
	 * This message contains the array of new users that were added.
	 * 
	 * @see com.pelrara.sametime.groupsa.GroupSaListener#gotUsersAddedToGroup(GroupSaEvent)
	 */
	public final static int GET_MEMBERS_ADDED_TO_GROUP = 103;

	/**
	 * Members who were removed from the group, thus changing the membership of this group.
	 * This message contains the array of users that were removed.
	 * 
	 * @see com.pelrara.sametime.groupsa.GroupSaListener#gotUsersRemovedFromGroup(GroupSaEvent)
	 */
	public final static int GET_MEMBERS_REMOVED_FROM_GROUP = 104;
	/**
	 * Subscribes to a particular group
	 */
	public final static int SUBSCRIBE = 105;
	/**
	 * UnSubscribes to a particular group
	 */
	public final static int UNSUBSCRIBE = 106;

	/**
	 * This is specified when getting the content of a particular group failed. 
	 * @see com.pelrara.sametime.groupsa.GroupSaListener#groupContentFailed(GroupSaEvent)
	 */
	public final static int GET_GROUP_MEMBERS_FAILED = 107;
	
	/**
	 * Event ids 101 to 107 and 109 share one space; 108 is not used by this class.
	 */
	private final static long serialVersionUID = 1L;
	
    /**
     * @param source The source of the event.
     * @param eventType The type of the event.
     */
    public GroupSaEvent(Object source, int eventType) {
        super(source, eventType);
    }
    /**
     * @param source The source of the event.
     * @param eventType The type of the event.
     * @param groupId The group this event is associated with.
     */
    public GroupSaEvent(Object source, int eventType, STId groupId) {
        super(source, eventType);
        this._groupId = groupId;
    }

    /**
     * For any event type other than the three member events, the array is ignored and only the
     * group id is kept.
     */
    public GroupSaEvent(Object source, int eventType, STId groupId, STUser[] groupMembers) {
       super(source, eventType);
        _groupId = groupId;
        switch (eventType) {
        	case GroupSaEvent.GET_GROUP_MEMBERS:
        		this._groupMembers = groupMembers;
        		break;
        	case GroupSaEvent.GET_MEMBERS_ADDED_TO_GROUP:
        		this._addedGroupMembers = groupMembers;
        		break;
        	case GroupSaEvent.GET_MEMBERS_REMOVED_FROM_GROUP:
        		this._removedGroupMembers = groupMembers;
        		break;
        		 
        }
    }
    /**
     * Package-private so only this package can change the source, which the component does before
     * firing to listeners.
     */
    void setSource(Object source) {
    	this.source = source;
    }

	/**
	 * Returns the Key for the group this message is associated with.
	 * @return The key for the group.
	 */
	public STId getGroupId() {
		// Null for events built without a group, such as the service available and unavailable
		// events.
		return _groupId;
	}
	/**
	 * Returns an Array of groupmembers for a particular group.
	 * @return An Array of group members.
	 */
	public STUser[] getGroupMembers() {
		// Null unless the event type is GET_GROUP_MEMBERS and it was built with the array
		// constructor.
		return _groupMembers;
	}
	/**
	 * Returns an Array of group members that were removed from the membership.
	 * @return An array of group members that were removed.
	 */
	public STUser[] getUsersRemovedFromGroup() {
		// Null unless the event type is GET_MEMBERS_REMOVED_FROM_GROUP; the array is returned as
		// held, not copied.
		return _removedGroupMembers;
	}
	/**
	 * Returns an Array of group members that were added to the membership.
	 * @return An array of group members that were added.
	 */
	public STUser[] getUsersAddedToGroup() {
		// Null unless the event type is GET_MEMBERS_ADDED_TO_GROUP; the array is returned as held,
		// not copied.
		return _addedGroupMembers;
	}
}
