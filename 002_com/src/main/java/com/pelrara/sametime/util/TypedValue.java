package com.pelrara.sametime.util;

import java.util.EventObject;

/**
 * Event object carrying an integer type.
 */
public class TypedValue extends EventObject
{
    // typedvalue type
    //
    private int                           type                        =   0;  
    
    // Public accessors for type property.
    public int getType()
    {        
        return type;
    }
    
    /**
     * Protected so subclasses and classes in this package can retype an existing event.
     */
    protected void setType(int t)
    {        
        type = t;
    }
    
    /** 
     * Constructs a TypedValue object.
     * @param        eventType        typedvalue type
     * @param        s        source        
     */
    public TypedValue(int eventType, Object s )
    {        
        // EventObject rejects a null source with IllegalArgumentException.
        super(s);
        setType(eventType);
    }
}
