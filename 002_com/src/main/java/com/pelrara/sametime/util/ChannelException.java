/*
 * Checked exception with an optional message; the no-argument form carries none.
 */
package com.pelrara.sametime.util;

public class ChannelException extends Exception
{
    public ChannelException( String xString )
    {
        super( xString );
    }
    public ChannelException()
    {

    }
}
