package com.pelrara.sametime.community;

import com.pelrara.sametime.core.types.STUserStatus;
import com.pelrara.sametime.core.util.Debug;

/**
 *  Sametime status event. Indicates the user's new status.
 *
 *  @see STUserStatus
 *  @see #STATUS_CHANGED
 *  @see com.pelrara.sametime.community.MyStatusListener
 */
public class MyStatusEvent extends CommunityEvent
{
    /**
     * The only payload; it is set for both accepted ids.
     */
    private STUserStatus status;

    /**
     *  The status of 'this' user was changed.
     */
    public static final int STATUS_CHANGED   = 0x80000001;

    /**
     *  Returns the set status.
     *  @return a new status
     *  @see com.pelrara.sametime.core.types.STUserStatus
     *  @see #STATUS_CHANGED
     */
    public STUserStatus getStatus()  { return status; }

    /**
     *  Constructs a new MyStatusEvent.
     *  @param source May be anything.
     *  @param id Must be 1 or STATUS_CHANGED.
     *  @param status The set new status.
     *  @see com.pelrara.sametime.core.types.STUserStatus
     *  @see #STATUS_CHANGED
     */
    MyStatusEvent(Object source, int id, STUserStatus status)
    {
        super(source, id);
        // Accepts the raw id 1 as well as STATUS_CHANGED, so callers can use either.
        Debug.assert_(id == 1
                        || id == MyStatusEvent.STATUS_CHANGED);
        this.status = status;
    }
}
