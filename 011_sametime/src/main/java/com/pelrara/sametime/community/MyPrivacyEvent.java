package com.pelrara.sametime.community;

import com.pelrara.sametime.core.types.STPrivacyList;
import com.pelrara.sametime.core.util.Debug;

/**
 *  Sametime privacy setting events.
 *  This event is fired on a change in the current user's
 *  privacy list setting, or when such a change was denied.
 *
 *  @see com.pelrara.sametime.community.MyPrivacyListener
 */
public class MyPrivacyEvent extends CommunityEvent
{
    private STPrivacyList privacyList;
    /**
     * An Integer, so it stays null unless the event is a denial.
     */
    private Integer reason;

    /**
     *  Success in setting the new privacy list.
     */
    public static final int PRIVACY_LIST_CHANGED   = 0x80000001;

    /**
     *  Setting a new privacy list was denied with the given reason.
     */
    public static final int PRIVACY_DENIED         = 0x80000002;

    /**
     *  Returns the set privacy list.
     *  @return a new privacy list
     *  @see com.pelrara.sametime.core.types.STPrivacyList
     *  @see #PRIVACY_LIST_CHANGED
     */
    public STPrivacyList getPrivacyList()  { return privacyList; }

    /**
     *  Get a reason for failure to change user's privacy list.
     */
    public Integer getReason()             { return reason; }

    /**
     *  Constructs a new MyPrivacyEvent.
     *  @param source May be anything.
     *  @param id Must be 1 or PRIVACY_LIST_CHANGED.
     *  @param privacyList The set new privacy list.
     */
    MyPrivacyEvent(Object source, int id, STPrivacyList privacyList)
    {
        super(source, id);
        // Accepts the raw id 1 as well as PRIVACY_LIST_CHANGED. reason stays null on this path.
        Debug.assert_(id == 1
                        || id == MyPrivacyEvent.PRIVACY_LIST_CHANGED);
        this.privacyList = privacyList;
    }

    /**
     *  Constructs a new failure MyPrivacyEvent.
     *  @param source may be anything
     *  @param id must be PRIVACY_DENIED
     *  @param reason the reason for failure
     */
    MyPrivacyEvent(Object source, int id, Integer reason)
    {
        super(source, id);
        // privacyList stays null on a denial, so read getReason instead.
        Debug.assert_(id == PRIVACY_DENIED);
        this.reason = reason;
    }
}
