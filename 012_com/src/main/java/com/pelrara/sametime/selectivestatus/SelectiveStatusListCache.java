package com.pelrara.sametime.selectivestatus;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The selective status lists the server has confirmed, by list id.
 */
class SelectiveStatusListCache
{
    /**
     * Keyed by list id; an update with the same id replaces the earlier list.
     */
    private Hashtable m_lists = new Hashtable();

    synchronized void update(SelectiveStatusList list)
    {
        m_lists.put(list.getListId(), list);
    }

    synchronized boolean contains(SelectiveStatusList list)
    {
        // Compares ids only; the statuses and members may differ.
        return m_lists.containsKey(list.getListId());
    }

    synchronized void remove(String listId)
    {
        m_lists.remove(listId);
    }

    /**
     * Every getter returns copies, so callers can change them without touching the cache.
     */
    SelectiveStatusList[] getByTriggerStatus(short triggerStatus)
    {
        return select(true, triggerStatus, false, (short) 0);
    }

    SelectiveStatusList[] getByDisplayStatus(short displayStatus)
    {
        return select(false, (short) 0, true, displayStatus);
    }

    SelectiveStatusList[] getByDisplayAndTriggerStatus(short displayStatus, short triggerStatus)
    {
        return select(true, triggerStatus, true, displayStatus);
    }

    SelectiveStatusList[] getAllLists()
    {
        return select(false, (short) 0, false, (short) 0);
    }

    private synchronized SelectiveStatusList[] select(boolean byTrigger, short trigger, boolean byDisplay,
            short display)
    {
        Vector v = new Vector();
        for (Enumeration e = m_lists.elements(); e.hasMoreElements();) {
            SelectiveStatusList l = (SelectiveStatusList) e.nextElement();
            // A filter that is off matches every list. With byTrigger true and trigger 3, only
            // lists whose trigger status is 3 are kept.
            if ((!byTrigger || l.getTriggerStatus() == trigger) && (!byDisplay || l.getDisplayStatus() == display)) {
                v.addElement(l.copy());
            }
        }
        SelectiveStatusList[] lists = new SelectiveStatusList[v.size()];
        v.copyInto(lists);
        return lists;
    }
}
