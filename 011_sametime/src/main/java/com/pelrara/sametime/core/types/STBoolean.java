package com.pelrara.sametime.core.types;

/**
 * A boolean a method can set for its caller.
 */
public class STBoolean
{
    private boolean value;

    public STBoolean(boolean value)
    {
        this.value = value;
    }

    public boolean getValue()
    {
        return value;
    }

    public void setValue(boolean value)
    {
        this.value = value;
    }
}
