/*
 * EventObject that adds an integer type code, set at construction and changeable afterwards only
 * through the protected setter.
 */
package com.ibm.commerce.collaboration.livehelp.st.util;

import java.util.EventObject;

public class STEvent extends EventObject
{
    private int Event_Type = 0;

    public STEvent(int event_type, Object source)
    {
        super(source);
        setType(event_type);
    }

    public int getType()
    {
        return Event_Type;
    }

    protected void setType(int event_type)
    {
        Event_Type = event_type;
    }
}
