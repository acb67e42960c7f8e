/*
 * Manages the stack of chat session panels in the agent view, keyed by ControlButton through the
 * inherited m_buttonToPanel map, plus a fixed "empty" card. Bringing a session forward first
 * focuses its input and, on the Session tab, presses its button in the applet's session bar.
 * currentSession holds the panel last given to setCurrentPanel and drives requestFocus,
 * setLastButtonPressed and gainedFocus. After a close, changeCurrentPanel picks the next session,
 * and remove falls back to the empty card and the monitoring tab once no session buttons remain.
 */
package com.ibm.commerce.collaboration.livehelp.st.wcsagent;

import com.ibm.commerce.collaboration.livehelp.st.gui.CardPanel;
import com.ibm.commerce.collaboration.livehelp.st.gui.ControlButton;
import com.ibm.commerce.collaboration.livehelp.st.gui.TabService;
import com.pelrara.sametime.util.STResourceBundle;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Label;
import java.awt.Panel;
import java.util.Enumeration;

public class Interactions
    extends CardPanel
    implements TabService, AgentResourceKeys
{
    public static final String COPYRIGHT = "(c) Copyright Example Vendor 1996,2006";
    private ViewsPanel tabPanel = null;
    private IMSession currentSession = null;
    private STResourceBundle resourceBundle = null;

    public Interactions( ViewsPanel panel, STResourceBundle resourceBundle )
    {
        super( panel.getApplet( ) );
        this.resourceBundle = resourceBundle;
        tabPanel = panel;

        // Placeholder card registered under the name "empty", so that remove() can show it by that
        // name when the last session goes.
        Panel empty = new Panel( new FlowLayout( FlowLayout.CENTER ) );
        empty.setFont( new Font( "Dialog", Font.BOLD, 20 ) );
        empty.add( new Label( resourceBundle.getProperty( "NoActiveSessionsLabel",
                "VALUE NOT FOUND" ) ) );
        empty.setName( "empty" );
        add( "empty", empty );
    }

    // override bringToFront in CardPanel class

    public void bringToFront( ControlButton b )
    {
        ((IMSession) m_buttonToPanel.get( b )).inputFocus( );
        super.bringToFront( b );
    }

    // override bringToFront in CardPanel class

    public void bringToFront( Panel sp )
    {
        // A null panel means no session is left: all session bar buttons are reset, and the
        // superclass is still called with null.
        if( sp != null )
        {
            ((IMSession) sp).inputFocus( );

            if( tabPanel.getCurrentTab( ).equalsIgnoreCase( "Session" ) )
            {
                tabPanel.getApplet( ).getSessionBar( ).setButtonPressed( ((IMSession) sp).getButton( ) );
            }
        }
        else
        {
            lostFocus( );
        }

        super.bringToFront( sp );
    }

    // method to make the input field focus

    public void requestFocus( )
    {
        // Requires currentSession to be set; it stays null until setCurrentPanel has run.
        currentSession.inputFocus( );
    }

    // keep track of current session when selected

    protected void setCurrentPanel( Panel curPanel )
    {
        // Every panel passed here must be an IMSession, or the cast throws ClassCastException.
        currentSession = (IMSession) curPanel;
    }

    // override closeSession in cardpanel

    public void closeSession( ControlButton b )
    {
        if( b == null )
        {
            return;
        }

        IMSession session = (IMSession) m_buttonToPanel.get( b );

        super.closeSession( b );
    }

    // override method to figure out next session if closed session

    public void changeCurrentPanel( )
    {
        // Among sessions whose button shows the alert colour, picks the one with the smallest last
        // time. Because the test is strict, a tie keeps the session enumerated first.
        long minTime = Long.MAX_VALUE;

        Panel alert = null;
        Panel busy = null;

        Color alertColor = new Color( -33925 );
        Color busyColor = new Color( -8650885 );

        Enumeration panels = m_buttonToPanel.elements( );

        while( panels.hasMoreElements( ) )
        {
            busy = (Panel) panels.nextElement( );

            if( ( ((IMSession) busy).getButton( ).getColor( ).equals( alertColor ) )
                    && ( ((IMSession) busy).getButton( ).getLastTime( ) < minTime ) )
            {
                alert = busy;
                minTime = ((IMSession) busy).getButton( ).getLastTime( );
            }
        }

        // Fall back to the last session when no alerted one was chosen
        if( ( alert == null ) && ( busy != null ) )
        {
            // Otherwise the last panel enumerated is used. With no sessions at all, both stay null
            // and bringToFront(null) resets the buttons.
            alert = busy;
        }

        bringToFront( alert );
    }

    public void remove( ControlButton button )
    {
        tabPanel.getApplet( ).getSessionBar( ).removeSessionButton( button );

        // Checked after the button is removed, so closing the last session is what shows the empty
        // card.
        if( tabPanel.getApplet( ).getSessionBar( ).getSessionsBtnCount( ) == 0 )
        {
            ((CardLayout) getLayout( )).show( this, "empty" );

            String sessionString = resourceBundle.getProperty( "ViewsPanelSessionTab",
                    "VALUE NOT FOUND" );
            String monitoringString = resourceBundle.getProperty( "ViewsPanelMonitoringTab",
                    "VALUE NOT FOUND" );

            // The tab is selected by its localised label text.
            tabPanel.getTabsView( ).setTab( monitoringString );
        }
    }

    public void exit( )
    {
    }

    public void viewUrl( )
    {
        ((IMSession) getCurrentPanel( )).viewUrl( );
    }

    // override method to force panel in to current panel list

    public void setPanel( ControlButton currButton )
    {
        setAsCurrentActivePanel( currButton );
        bringToFront( currButton );
    }

    public void setLastButtonPressed( )
    {
        ControlButton currButton;

        // With no current session, a null button is passed on to the session bar.
        if( currentSession == null )
        {
            currButton = null;
        }
        else
        {
            currButton = currentSession.getButton( );
        }

        if( currButton != null )
        {
            setAsCurrentActivePanel( currButton );
            requestFocus( );
        }

        tabPanel.getApplet( ).getSessionBar( ).setButtonPressed( currButton );
    }

    public void lostFocus( )
    {
        tabPanel.getApplet( ).getSessionBar( ).resetAllButtons( );
    }

    public void gainedFocus( )
    {
        if( currentSession != null )
        {
            setLastButtonPressed( );
        }
    }

    public Panel getView( )
    {
        return ( this );
    }
}
