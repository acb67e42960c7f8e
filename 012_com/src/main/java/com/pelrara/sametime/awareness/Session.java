package com.pelrara.sametime.awareness;

/**
 * One owner of watches in the awareness table: a watch list, or the invisible internal owner that
 * keeps the members of a watched public group tracked. Only visible owners get events.
 */
class Session
{
    private Integer m_id;
    private boolean m_visible;

    Session(Integer id, boolean visible)
    {
        m_id = id;
        m_visible = visible;
    }

    Integer getId()
    {
        return m_id;
    }

    /**
     * False for the internal owner that tracks group members; such an owner gets no events.
     */
    boolean isVisible()
    {
        return m_visible;
    }
}
