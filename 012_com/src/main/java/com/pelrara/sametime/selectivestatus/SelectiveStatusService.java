package com.pelrara.sametime.selectivestatus;

import com.pelrara.sametime.core.comparch.STCompApi;
import com.pelrara.sametime.core.types.STGroup;
import com.pelrara.sametime.core.types.STUser;

/**
 * The selective status service: lists of users and groups that see another status than the own
 * one while a trigger status is in force.
 */
public interface SelectiveStatusService extends STCompApi
{
    public void addSelectiveStatusListener(SelectiveStatusListener l);

    public void removeSelectiveStatusListener(SelectiveStatusListener l);

    /**
     * The arguments follow SelectiveStatusList's order: display default, trigger default, display
     * status, trigger status.
     */
    public SelectiveStatusList createList(boolean sdef, boolean tdef, short dstatus, short tstatus, STUser[] users);

    public SelectiveStatusList createList(boolean sdef, boolean tdef, short dstatus, short tstatus, STGroup[] groups);

    public SelectiveStatusList createList(boolean sdef, boolean tdef, short dstatus, short tstatus, STUser[] users,
            STGroup[] groups);

    public SelectiveStatusList[] getByTrigger(short triggerStatus);

    public SelectiveStatusList[] getByDisplay(short displayStatus);

    public SelectiveStatusList[] getByDisplayAndTrigger(short displayStatus, short triggerStatus);

    public SelectiveStatusList[] getAll();

    public void remove(SelectiveStatusList list);

    public void remove(SelectiveStatusList[] lists);

    /**
     * Each update or remove is answered through SelectiveStatusListener as a success or the
     * matching failure.
     */
    public void update(SelectiveStatusList list);

    public void update(SelectiveStatusList[] lists);
}
