/*
 * Wraps one AWT TextField in a panel that serves as the chat input of the Monitoring view. Unlike
 * InputField, it builds the field in its constructor, so it is usable at once. Enter presses go to
 * MultiLineTextFieldKeyListener, which sends the raw field text to the agent's own section of the
 * monitor's place and then clears the field. getText() instead returns a whitespace-normalised
 * copy, and escape() is a static string helper.
 */
package com.ibm.commerce.collaboration.livehelp.st.wcsagent;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Panel;
import java.awt.TextField;
import java.util.StringTokenizer;

/**
 * Simple TextField for accepting user input.
 */

public class MultiLineTextField
    extends Panel
{
    public static final String COPYRIGHT = "(c) Copyright Example Vendor 1996,2006";

    private static final int INPUT_WIDTH = 50;
    private static final int INPUT_HEIGHT = 1;

    TextField sendField = null; // Input Text field

    Monitoring monitor = null;

    public MultiLineTextField( Monitoring monitorPanel )
    {
        this.monitor = monitorPanel;
        sendField = new TextField( );

        sendField.addKeyListener( new MultiLineTextFieldKeyListener( this ) );
        setLayout( new BorderLayout( ) );
        add( "Center", sendField );
        // Calls the override below, which colours the field white and gives it focus.
        setEnabled( true );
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

        // CRLF pairs go first so each one becomes a single space; the lone-LF pass then catches
        // the rest.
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

        // Doubled before quotes are escaped, so the backslash added in front of a quote stays
        // single: a\b' ends as a\\b\'.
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

        // Empty text returns "". Whitespace-only text is selected and returns null. Anything else
        // comes back with whitespace runs collapsed to single spaces and is cleared from the
        // field.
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

    public void requestFocus( )
    {
        sendField.requestFocus( );
        // Focusing also clears any text already typed.
        sendField.setText( "" );
    }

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
