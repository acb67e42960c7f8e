package com.ibm.commerce.collaboration.livehelp.st.wcsagent;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

final class InputFieldKeyListener
    extends KeyAdapter
{
    final InputField inputField;

    InputFieldKeyListener( InputField inputField )
    {
        this.inputField = inputField;
    }

    /**
     * Enter submits the raw field text, without the whitespace folding of getText, and then clears
     * the field.
     */
    public void keyPressed( KeyEvent evt )
    {
        if( evt.getKeyCode( ) != KeyEvent.VK_ENTER ) // See if it's an Enter key press
        {
            return;
        }

        if( !inputField.sendField.isEnabled( ) ) // See if the sendfield is NOT enabled
        {
            return;
        }

        String text = inputField.sendField.getText( ); // Get the text from our send field

        if( text == null ) // See if it is NULL
        {
            return;
        }

        // Submit only when there is a session; the one-argument constructor leaves
        // session null.
        if( inputField.session != null )
        {
            inputField.session.textSubmitted( text );
        }
        inputField.sendField.setText( "" ); // Clear the send field
    }
}
