package com.pelrara.sametime.lookup;

import com.pelrara.sametime.core.comparch.STEvent;
import com.pelrara.sametime.core.types.STGroup;
import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.core.types.STObject;
import com.pelrara.sametime.core.util.Debug;

/**
 * Fired when a group member content has been obtained (or has failed)
 *
 * GroupContentEvent.getGroup() returns the group requested from the GroupContentGetter
 * GroupContentEvent.getGroupContent() returns an array of STObjects contained in the group.
 * GroupContentEvent.getReason() returns a reason code if the content request failed.
 */
public class GroupContentEvent extends STEvent
{
	/**
	 * These ids share their values with the resolve event ids, so the id alone does not identify
	 * an event's class. Receivers test the class with instanceof before switching on the id.
	 */
	public static final int GROUP_CONTENT_FAILED =-2147483646;
	public static final int GOT_GROUP_CONTENT    =-2147483647;
	public static final int GOT_GROUPS_SIZE      =-2147483645;
	public static final int GROUPS_SIZE_FAILED   =-2147483644;

	private Integer requestId;
	private int reason;

	STGroup group;
	STObject[] groupContent;
	STId[] groupIds;
	GroupSizeResponse[] groupsSize;

	/**
	 * Lets package code replace the event source after construction.
	 */
	void setSource(Object source) { this.source=source; }

	public STGroup getGroup() { return group; }

	public int getReason() { return reason; }

	public STObject[] getGroupContent() { return groupContent; }

	/** The sizes of the groups queried, for GOT_GROUPS_SIZE. */
	public GroupSizeResponse[] getGroupsSize() { return groupsSize; }

	STId[] getGroupIds() { return groupIds; }


	/**
	 * constructor for GroupContentEvent.GOT_GROUP_CONTENT
	 */
	GroupContentEvent(Object source, int id, Integer requestId, STGroup group, STObject[] groupContent)
	{
		super(source, id);
		// Each constructor asserts the id it is meant for. Fields that belong to other ids keep
		// their defaults of null or 0.
		Debug.assert_(id==GOT_GROUP_CONTENT);
		this.requestId = requestId;
		this.group = group;
		this.groupContent = groupContent;
	}

	/**
	 * constructor for a single group requested from the lookup server.
	 */
	GroupContentEvent(Object source, int id, Integer requestId, STGroup g)
	{
		super(source, id);
		// Id 1 is the request posted by LookupComp.getGroupContent and handled by
		// LookupImpl. Content and reason stay unset.
		Debug.assert_(id==1);
		this.requestId = requestId;
		group = g;
	}

	/**
	 * constructor for the sizes of groups requested from the lookup server (id 2).
	 */
	GroupContentEvent(Object source, int id, Integer requestId, STId[] groupIds)
	{
		super(source, id);
		Debug.assert_(id==2);
		this.requestId = requestId;
		this.groupIds = groupIds;
	}

	/**
	 * constructor for GroupContentEvent.GOT_GROUPS_SIZE
	 */
	GroupContentEvent(Object source, int id, Integer requestId, GroupSizeResponse[] groupsSize)
	{
		super(source, id);
		Debug.assert_(id==GOT_GROUPS_SIZE);
		this.requestId = requestId;
		this.groupsSize = groupsSize;
	}

	/**
	 * constructor for GroupContentEvent.GROUP_CONTENT_FAILED and GROUPS_SIZE_FAILED
	 */
	GroupContentEvent(Object source, int id, Integer requestId, int reason)
	{
		super(source, id);
		Debug.assert_(id==GroupContentEvent.GROUP_CONTENT_FAILED || id==GROUPS_SIZE_FAILED);
		this.requestId = requestId;
		this.reason = reason;
	}

	/**
	 * Matches a reply to the getter and group stored under this id in LookupComp.
	 */
	Integer getRequestId() { return requestId; }
}
