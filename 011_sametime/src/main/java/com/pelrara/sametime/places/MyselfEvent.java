/*
 * Event passed between the local user's place membership and its listeners. Each constructor
 * accepts a single id, checked with Debug.assert_, and fills only the fields that kind needs,
 * leaving the rest null or zero. The four negative-id kinds are dispatched by MyselfInPlace, while
 * id 1 is built by changeSection as a request. setTarget rewrites the source so getMyself can
 * return the receiving MyselfInPlace.
 */
package com.pelrara.sametime.places;

import com.pelrara.sametime.core.util.Debug;

public class MyselfEvent extends PlacesEvent
{

    private Section section;
    private String text;
    private Integer targetId;
    private PlaceMember sender;
    private Integer memberId;
    private byte data[];
    private int reason;
    private int scope;
    private int dataType;
    /**
     * Distinct negative values that the switch in MyselfInPlace tells apart; each matches exactly
     * one constructor below.
     */
    public static final int CHANGE_SECTION_FAILED = -2147483644;
    public static final int SECTION_CHANGED = -2147483645;
    public static final int DATA_RECEIVED = -2147483646;
    public static final int TEXT_RECEIVED = -2147483647;

    public Section getSection()
    {
        return section;
    }

    public String getText()
    {
        return text;
    }

    Integer getPlaceId()
    {
        return targetId;
    }

    public PlaceMember getSender()
    {
        return sender;
    }

    /**
     * Returns memberId, which for SECTION_CHANGED comes from the section and for id 1 is the value
     * changeSection took from section.getMemberId().
     */
    Integer getSectionId()
    {
        return memberId;
    }

    public byte[] getData()
    {
        return data;
    }

    public int getReason()
    {
        return reason;
    }

    public int getScope()
    {
        return scope;
    }

    MyselfEvent(Object source, int id, int reason)
    {
        super(source, id);
        Debug.assert_(id == -2147483644);
        this.reason = reason;
    }

    MyselfEvent(Object source, int id, Section section)
    {
        super(source, id);
        Debug.assert_(id == -2147483645);
        this.section = section;
        // Copied so getSectionId answers for this kind too; a null section throws
        // NullPointerException here.
        memberId = section.getMemberId();
    }

    /**
     * Only kind that sets targetId, so getPlaceId is null for all others.
     */
    MyselfEvent(Object source, int id, Integer placeId, Integer memberId)
    {
        super(source, id);
        Debug.assert_(id == 1);
        this.targetId = placeId;
        this.memberId = memberId;
    }

    MyselfEvent(Object source, int id, PlaceMember sender, int scope, int dataType, byte data[])
    {
        super(source, id);
        Debug.assert_(id == -2147483646);
        this.sender = sender;
        this.scope = scope;
        this.dataType = dataType;
        this.data = data;
    }

    MyselfEvent(Object source, int id, PlaceMember sender, int scope, String text)
    {
        super(source, id);
        Debug.assert_(id == -2147483647);
        this.sender = sender;
        this.scope = scope;
        this.text = text;
    }

    void setTarget(MyselfInPlace myself)
    {
        // Overwrites the original source so later getMyself calls see the receiving MyselfInPlace.
        source = myself;
    }

    public MyselfInPlace getMyself()
    {
        Object src = getSource();
        // Returns null if setTarget has not run and the original source was some other object.
        if(!(src instanceof MyselfInPlace))
            return null;
        else
            return (MyselfInPlace)src;
    }

    public int getDataType()
    {
        return dataType;
    }
}
