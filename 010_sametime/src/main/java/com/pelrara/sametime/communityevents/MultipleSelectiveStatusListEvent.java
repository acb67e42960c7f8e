package com.pelrara.sametime.communityevents;

import com.pelrara.sametime.core.comparch.STEvent;
import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.selectivestatus.SelectiveStatusList;

/**
 * A user's selective status lists, all at once.
 */
public class MultipleSelectiveStatusListEvent extends STEvent
{
    private STId userId;
    private SelectiveStatusList[] lists;

    /**
     * The lists array is stored by reference, so later changes to it show in the event.
     */
    MultipleSelectiveStatusListEvent(Object source, int id, STId userId, SelectiveStatusList[] lists)
    {
        super(source, id);
        this.userId = userId;
        this.lists = lists;
    }
}
