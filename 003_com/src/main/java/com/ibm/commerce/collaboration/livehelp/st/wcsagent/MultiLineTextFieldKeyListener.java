package com.ibm.commerce.collaboration.livehelp.st.wcsagent;

import com.pelrara.sametime.places.Place;
import com.pelrara.sametime.places.Section;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

final class MultiLineTextFieldKeyListener
    extends KeyAdapter
{
    final MultiLineTextField multiLineTextField;

    MultiLineTextFieldKeyListener( MultiLineTextField multiLineTextField )
    {
        this.multiLineTextField = multiLineTextField;
    }

    /**
     * Enter sends the raw text to the agent's own section of the monitored place. With no place,
     * the text is dropped, and the field is cleared either way.
     */
    public void keyPressed( KeyEvent evt )
    {
        if( evt.getKeyCode( ) != KeyEvent.VK_ENTER ) // See if it's an Enter key press
        {
            return;
        }

        if( !multiLineTextField.sendField.isEnabled( ) ) // See if the sendfield is NOT enabled
        {
            return;
        }

        String text = multiLineTextField.sendField.getText( ); // Get the text from our send field

        if( text == null ) // See if it is NULL
        {
            return;
        }

        // Send the text to our section of the monitored place

        Place place = multiLineTextField.monitor.getPlace( );

        if( place != null )
        {
            Section sc = place.getMySection( );
            sc.sendText( text );
        }
        multiLineTextField.sendField.setText( "" ); // Clear the send field

    }
}
