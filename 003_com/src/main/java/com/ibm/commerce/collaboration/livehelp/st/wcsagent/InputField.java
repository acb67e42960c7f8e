/*
 * Wraps one AWT TextField in a panel that collects chat input for an Im connection and,
 * optionally, an IMSession. The field is created only by init(), so every other instance method
 * needs init() to have run first. Enter presses go to InputFieldKeyListener, which sends the raw
 * field text to session. getText() instead returns a whitespace-normalised copy and clears the
 * field.
 */
package com.ibm.commerce.collaboration.livehelp.st.wcsagent;

import com.pelrara.sametime.im.Im;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Panel;
import java.awt.TextField;
import java.util.StringTokenizer;

/**
 * Simple TextField for accepting user input.
 */

public class InputField
    extends Panel
{
    public static final String COPYRIGHT = "(c) Copyright Example Vendor 1996,2006";

    private static final int INPUT_WIDTH = 50;
    private static final int INPUT_HEIGHT = 1;

    TextField sendField = null; // Input Text field

    IMSession session = null;
    Im im = null;

    /**
     * Leaves session null, so pressing Enter only clears the field.
     */
    public InputField( Im iMsession )
    {
        this.im = iMsession;
    }

    public InputField( Im iMsession, IMSession session )
    {
        this.im = iMsession;
        this.session = session;
    }

    /**
     * Escape messages that are sent out of the InputFiled. Linesbreaks are replace by space" ",
     * backslashes are doubled and single quotes are prefixed by backslash '\'
     */
    public static String escape( String input )
    {
        String temp = input;

        int i = 0;
        int ff = 0;

        ff = 0;

        // CRLF pairs become one space before the lone-LF pass, so "a\r\nb" gives "a b"; a lone CR
        // is kept as it is.
        while( ( i = temp.indexOf( "\r\n", ff ) ) >= 0 )
        {
            temp = temp.substring( 0, i ) + " " + temp.substring( i + 2, temp.length( ) );
            ff = i + 1;
        }

        ff = 0;

        while( ( i = temp.indexOf( "\n", ff ) ) >= 0 )
        {
            temp = temp.substring( 0, i ) + " " + temp.substring( i + 1, temp.length( ) );
            ff = i + 1;
        }

        ff = 0;

        // Runs before the quote pass so the backslashes that pass inserts stay single; restarting
        // at i + 2 steps over the pair just written.
        while( ( i = temp.indexOf( "\\", ff ) ) >= 0 )
        {
            temp = temp.substring( 0, i ) + "\\\\" + temp.substring( i + 1, temp.length( ) );
            ff = i + 2;
        }

        ff = 0;

        while( ( i = temp.indexOf( "'", ff ) ) >= 0 )
        {
            temp = temp.substring( 0, i ) + "\\'" + temp.substring( i + 1, temp.length( ) );
            ff = i + 2;
        }

        return temp;
    }

    public String getText( )
    {
        String result = sendField.getText( );

        if( result.length( ) == 0 )
        {
            return ( result );
        }

        StringTokenizer strTok = new StringTokenizer( result );

        // Whitespace-only text gives no tokens, so it is selected for retyping and null is
        // returned, whereas empty text above returned "".
        if( strTok.countTokens( ) == 0 )
        {
            sendField.selectAll( );

            return ( null );
        }
        else
        {
            // Collapses runs of whitespace to single spaces and trims, so "  hi   there " gives
            // "hi there".
            result = strTok.nextToken( );

            while( strTok.hasMoreTokens( ) )
            {
                result = result + " " + strTok.nextToken( );
            }

            sendField.setText( "" );

            return ( result );
        }
    }

    /**
     * Normalises txt, which must be non-null, but still selects or clears sendField as getText()
     * does.
     */
    public String getText( String txt )
    {
        String result = null;
        result = txt;

        if( result.length( ) == 0 )
        {
            return ( result );
        }

        StringTokenizer strTok = new StringTokenizer( result );

        if( strTok.countTokens( ) == 0 )
        {
            sendField.selectAll( );

            return ( null );
        }
        else
        {
            result = strTok.nextToken( );

            while( strTok.hasMoreTokens( ) )
            {
                result = result + " " + strTok.nextToken( );
            }

            sendField.setText( "" );

            return ( result );
        }
    }

    public void init( )
    {
        sendField = new TextField( );

        sendField.addKeyListener( new InputFieldKeyListener( this ) );

        setLayout( new BorderLayout( ) );
        add( "Center", sendField );

        setEnabled( true );
    }

    public void requestFocus( )
    {
        sendField.requestFocus( );
        // Focusing also discards any text already typed.
        sendField.setText( "" );
    }

    /**
     * Only the inner field changes; super is not called, so the panel's own enabled state stays as
     * it is.
     */
    public void setEnabled( boolean enabled )
    {
        sendField.setBackground( enabled ? Color.white : Color.gray );
        sendField.setEnabled( enabled );

        if( enabled )
        {
            sendField.requestFocus( );
        }
    }

    public void setText( String text )
    {
        sendField.setText( text );
    }
}
