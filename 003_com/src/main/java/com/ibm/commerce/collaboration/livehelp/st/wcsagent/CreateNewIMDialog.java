package com.ibm.commerce.collaboration.livehelp.st.wcsagent;

import com.ibm.commerce.collaboration.livehelp.st.diagnostics.STDiagnostics;
import com.pelrara.sametime.util.STResourceBundle;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.TextArea;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * A command to send a more complex message to the user. This command is used to create a message in
 * its entirety in a seperate dialog. It presents the user with a large message area.
 * The CreateNewIMDialog is modal.
 */
public class CreateNewIMDialog
    extends Dialog
    implements ActionListener, AgentResourceKeys
{
    public static final String COPYRIGHT = "(c) Copyright Example Vendor 1996,2006";
    private static STDiagnostics DIAGNOSTICS = STDiagnostics.createDiagnostics( "CreateNewIMDialog" );
    private ShopperInfo shopperInfo = null;

    private TextArea textArea = null;

    private Button sendButton = null;
    private Button cancelButton = null;

    private String name = null;
    private java.awt.Point point = null;
    private java.awt.Rectangle bounds = null;

    /**
     * Closing the window only disposes the dialog; no text is sent.
     */
    static class WindowHandler
        extends WindowAdapter
    {
        final CreateNewIMDialog dialog;

        WindowHandler( CreateNewIMDialog dialog )
        {
            this.dialog = dialog;
        }

        public void windowClosing( WindowEvent windowevent )
        {
            dialog.dispose();
        }
    }

    /**
     * Sends the text area's content when Enter or Return is typed in it, then closes the dialog.
     */
    static class KeyHandler
        extends KeyAdapter
    {
        final CreateNewIMDialog dialog;

        KeyHandler( CreateNewIMDialog dialog )
        {
            this.dialog = dialog;
        }

        public void keyTyped( KeyEvent k )
        {
            int tempKey = k.getKeyChar( );

            // Only key events from the text area count; the key char is compared as an int, so
            // both carriage return and line feed are caught.
            if ( ( k.getSource( ) == dialog.textArea )
                && ( ( tempKey == '\r' ) || ( tempKey == '\n' ) ) )
            {
                DIAGNOSTICS.traceOutput( "AgentKeyHandler: Enter key pushed" );

                String message = dialog.textArea.getText( );

                // An empty area leaves the dialog open, so Enter on nothing sends no message.
                if ( message.length( ) != 0 )
                {
                    DIAGNOSTICS.traceOutput( message );
                    dialog.shopperInfo.getUserInPlace( ).sendText( message );
                    dialog.dispose( );
                }
            }
        }
    }

    /**
     * Create a new instance of CreateNewIMDialog
     * 
     * @param shoppHal
     *            the shopper the message is sent to
     * @param point
     *            the location of the area the dialog is centered over
     * @param bounds
     *            the size of the area the dialog is centered over
     * @param resourceBundle
     *            the resource bundle holding the button labels
     */
    public CreateNewIMDialog( ShopperInfo shoppHal, java.awt.Point point, java.awt.Rectangle bounds,
                              STResourceBundle resourceBundle )
    {
        // A new, unshown Frame serves as owner because the dialog must be modal and needs a
        // parent.
        super( new Frame( ), true );

        this.shopperInfo = shoppHal;
        this.point = point;
        this.bounds = bounds;
        // Falls back to the id's string form when no name is set; the id must then be non-null.
        this.name = ( ( shopperInfo.getWCSName( ) == null ) ? shopperInfo.getWCSId( ).toString( ) : shopperInfo.getWCSName( ) );

        // The window listener is added before the layout is built, so the close box works as soon
        // as the dialog is shown.
        addWindowListener( new WindowHandler( this ) );

        initLayout( resourceBundle );
    }

    /**
     * Handles the button presses on the two buttons of the frame. SendButton sends the text message
     * that the user composes in the TextArea. The CancelButton closes the dialog.
     */
    public void actionPerformed( ActionEvent event )
    {
        if ( event.getSource( ) == sendButton )
        {
            // This compares contents, so any history value equal to "1" blocks the text.
            if ( !"1".equals( shopperInfo.getHistory( ) ) )
            {
                String message = textArea.getText( );

                DIAGNOSTICS.traceOutput( message );
                shopperInfo.getUserInPlace( ).sendText( message );
                DIAGNOSTICS.traceOutput( shopperInfo.getUserInPlace( ).getPlace( ).getName( ) );
            }

            // The dialog closes on Send whether or not a message went out.
            dispose( );
        }
        if ( event.getSource( ) == cancelButton )
        {
            dispose( );
        }
    }

    /**
     * Set the margins of the frame. Adds a small margin on the left and right.
     */
    public Insets getInsets( )
    {
        // The insets are cloned so that widening them by 2 on each side leaves the superclass's
        // object unchanged.
        Insets i = (Insets) super.getInsets( ).clone( );

        i.right += 2;
        i.left += 2;

        return ( i );
    }

    /**
     * Initializes the textarea and buttons. Also sets the dialog font for the GUI.
     */
    private void initLayout( STResourceBundle resourceBundle )
    {
        Font serifFont = new Font( "Dialog", Font.PLAIN, 12 );

        textArea = new TextArea( );
        textArea.addKeyListener( new KeyHandler( this ) );

        // A missing key shows the fallback text on the button rather than failing.
        sendButton = new Button( resourceBundle.getProperty( "CreateNewIMDialogSendButton",
                                                             "VALUE NOT FOUND" ) );

        cancelButton = new Button( resourceBundle.getProperty( "CreateNewIMDialogCancelButton",
                                                               "VALUE NOT FOUND" ) );

        sendButton.addActionListener( this );
        cancelButton.addActionListener( this );

        setTitle( "Send Message" );
        setFont( serifFont );
        setLayout( new BorderLayout( ) );

        Panel buttonPanel = new Panel( );
        Panel innerPanel = new Panel( new GridLayout( 1, 0, 5, 0 ) );
        innerPanel.add( sendButton );
        innerPanel.add( cancelButton );
        buttonPanel.add( innerPanel );

        Panel topPanel = new Panel( new FlowLayout( FlowLayout.LEFT, 2, 2 ) );
        topPanel.setFont( serifFont );
        topPanel.add( new Label( new StringBuffer( "To : " ).append( name ).toString( ) ) );
        add( "North", topPanel );

        add( "Center", textArea );
        add( "South", buttonPanel );

        // The pack lays out the components first; the fixed 325 x 160 size then overrides the
        // packed size.
        pack( );

        setSize( 325, 160 );
    }

    /**
     * The position is worked out on each show, so it follows the current size. For example, point
     * (100,100), bounds 400x300 and a 325x160 dialog give (237, 170).
     */
    public void setVisible( boolean visible )
    {
        if ( visible )
        {
            Rectangle thisBounds = getBounds( );

            // Center the dialog over the area given by point and bounds
            int x = 0;
            int y = 0;

            // Halves use integer division and can make x or y negative when the area is smaller
            // than the dialog.
            x = point.x + ( bounds.width / 2 ) - ( thisBounds.width / 2 );
            y = point.y + ( bounds.height / 2 ) - ( thisBounds.height / 2 );

            setLocation( x, y );
        }
        super.setVisible( visible );
    }
}
