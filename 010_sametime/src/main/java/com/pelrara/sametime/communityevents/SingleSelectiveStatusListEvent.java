package com.pelrara.sametime.communityevents;

import com.pelrara.sametime.core.comparch.STEvent;
import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.selectivestatus.SelectiveStatusList;

/**
 * One selective status list of a user was updated (transaction 0), created (2) or removed (3).
 */
public class SingleSelectiveStatusListEvent extends STEvent
{
    private STId userId;
    private short transaction;
    private String listTransactionId;
    private SelectiveStatusList list;

    /**
     * A transaction of 0, 2 or 3 pairs with selectiveStatusListUpdated, Created or Removed for a
     * single list. It is stored without checks.
     */
    SingleSelectiveStatusListEvent(Object source, int id, STId userId, short transaction, String listTransactionId, SelectiveStatusList list)
    {
        super(source, id);
        this.userId = userId;
        this.transaction = transaction;
        this.listTransactionId = listTransactionId;
        this.list = list;
    }
}
