package com.pelrara.sametime.util;

import java.util.EventObject;

/**
    Base class for SSE events.
**/
public class STEvent extends EventObject
{
    private int Event_Type;

    /**
        Constructor
        @param eventType - the type of the event
        @param source - the object the event originates from
    **/
    public STEvent( int eventType, Object source )
    {
        super( source );

        // setType may be overridden, so the field is given a value before calling it.
        Event_Type = 0;

        setType( eventType );
    }

    /**
        Set the event type for the event
        @param eventType - the type of the event
    **/
    protected void setType( int eventType )
    {
        Event_Type = eventType;
    }

    /**
        Returns the event type
        @return int - the type of the event
    **/
    public int getType()
    {
        return Event_Type;
    }
}
