package com.pelrara.sametime.selectivestatus;

import com.pelrara.sametime.core.comparch.STEvent;

/**
 * An event of the selective status service: a list updated (-32766) or removed (-32765), an
 * update (-32750) or removal (-32749) failed, the service available (81) or unavailable (82);
 * and the requests to remove (3) or update (4) a list.
 */
public class SelectiveStatusEvent extends STEvent
{
    private SelectiveStatusList m_list;
    private String m_listId;
    private int m_reason;

    public SelectiveStatusEvent(Object source, int id)
    {
        super(source, id);
    }

    /**
     * For the availability events; the list and the list id stay null.
     */
    public SelectiveStatusEvent(Object source, int id, int reason)
    {
        super(source, id);
        m_reason = reason;
    }

    public SelectiveStatusEvent(Object source, int id, SelectiveStatusList list)
    {
        // The id is taken from the list, so the list must not be null.
        super(source, id);
        m_list = list;
        m_listId = list.getListId();
    }

    public SelectiveStatusEvent(Object source, int id, String listId)
    {
        super(source, id);
        m_listId = listId;
    }

    /**
     * A list id with a reason and without the list itself.
     */
    public SelectiveStatusEvent(Object source, int id, String listId, int reason)
    {
        super(source, id);
        m_listId = listId;
        m_reason = reason;
    }

    /** SelectiveStatusComp makes itself the source before it hands the event on. */
    void setSource(Object source)
    {
        this.source = source;
    }

    public SelectiveStatusList getList()
    {
        return m_list;
    }

    public String getListId()
    {
        return m_listId;
    }

    public int getReason()
    {
        return m_reason;
    }
}
