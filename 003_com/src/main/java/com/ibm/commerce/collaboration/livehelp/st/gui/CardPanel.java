package com.ibm.commerce.collaboration.livehelp.st.gui;

import com.ibm.commerce.collaboration.livehelp.st.wcsagent.AgentManager;
import com.ibm.commerce.collaboration.livehelp.st.wcsagent.ControlBar;

import java.awt.CardLayout;
import java.awt.Panel;
import java.util.Hashtable;

/**
 * Shows one chat panel at a time through a CardLayout, keyed by panel name, and maps each
 * ControlButton to the panel it opens.
 */
public abstract class CardPanel
	extends java.awt.Panel
{
	/**
	 * Static, so every CardPanel instance shares a single current chat.
	 */
	protected static Panel m_currentChat = null;
	boolean m_sendPageState = false;

	public int m_warningHeight = 20;
	public boolean m_warningDisplayed = false;
	private ControlBar m_controlBar;
	private AgentManager m_applet;
	protected Hashtable m_buttonToPanel;
	
	/**
	 * Makes the specified card visible, or shows the "empty" card if none is given.
	 *
	 * @param panel The card to make visible.
	 */
	public void bringToFront(Panel panel) {
  		// A null panel shows the card named "empty", so that card needs to have been added under
  		// that name.
  		if (panel == null) {
  			setCurrentPanel(null);
  	        ((CardLayout)getLayout()).show(this, "empty");
		} else {
			panel.getName();
			((CardLayout) getLayout()).show(this, panel.getName());
 			// The card is shown by its component name, so that name must match the one it was
 			// added under in add(Panel, ControlButton).
 			panel.setVisible(true);
			m_controlBar.validate();
		    this.validate();
		}
		// Runs on both branches. For null this sets the current chat a second time, and
		// setAsCurrentActivePanel then skips the focus request.
		setCurrentPanel(panel);
		setAsCurrentActivePanel(panel);
	}
	
	/**
	 * Makes the card belonging to the specified button visible.
	 *
	 * @param btn The button whose card should be made visible.
	 */
	public void bringToFront(ControlButton btn) {
		// A button with no mapped panel is ignored, and it is not made visible.
		Panel pnl = (Panel)m_buttonToPanel.get(btn);
		if (pnl != null) {
  			btn.setVisible(true);
			bringToFront(pnl);
		}
	}
	/**
	 * Adds the panel as a card under its name and maps the button to it.
	 *
	 * @param panel The card to be added.
	 * @param btn The button associated with the card.
	 */ 			
	public void add(Panel panel, ControlButton btn) {
		// Hashtable rejects null keys and values, so both btn and panel must be non-null. Adding
		// the same button again replaces its previous panel in the map.
		m_buttonToPanel.put(btn,panel);
		// The panel's name becomes the card key, so two panels with the same name would share one
		// key.
		super.add(panel, panel.getName());
		this.validate();
	}
    
	/**
	 * Sets the current open and focused chat.
	 *
	 * @param panel The panel to mark as current.
	 */ 			
	protected void setCurrentPanel(Panel panel) {
		m_currentChat = panel;
	}

	public abstract void remove(ControlButton btn);
    
    public void closeSession(ControlButton btn)
    {
        
        // A null button is ignored here, because looking it up in the Hashtable would throw.
        if (btn == null) return;
        
        Panel pnl = ( Panel )m_buttonToPanel.get(btn);
        
		// The card is removed before the map entry, so its panel can still be compared with the
		// current chat afterwards.
		remove(pnl);
		m_buttonToPanel.remove(btn);        
        // The current chat is replaced only when the closed panel was the one showing.
        // changeCurrentPanel does nothing unless a subclass overrides it.
        if (pnl == m_currentChat) {
            changeCurrentPanel();
        }
        
		// Hands the button to the subclass's own removal logic.
		remove(btn);        
		this.validate();      
       
    }

    public void changeCurrentPanel()
    {
    }

	public boolean sendPageState() {
		return m_sendPageState;
	}

	public void setSendPageState(boolean state) {
		m_sendPageState = state;
	}
	/**
	 * Returns the current open and focused chat.
	 *
	 * @return the current panel, or null.
	 */
	public static Panel getCurrentPanel() {
		return m_currentChat;
	}

	/**
	 * Sets the current open and focused chat.
	 *
	 * @param btn The button whose panel becomes current.
	 */
	public void setAsCurrentActivePanel(ControlButton btn) {
		Panel pnl = (Panel)m_buttonToPanel.get(btn);
		m_currentChat = pnl;
		requestFocus();
	}
	
	
	/**
	 * Sets the current open and focused chat.
	 *
	 * @param pnl The panel to make current.
	 */
	public void setAsCurrentActivePanel(Panel pnl) {
		m_currentChat = pnl;
		if (pnl != null) {
			requestFocus();
		}
	}
	
	/**
	 * Does nothing here. Subclasses override it to move focus when a panel becomes current.
	 */
	public void requestFocus() {}
	
	/** 
	 * Creates the card panel for the given applet.
	 */
	public CardPanel(AgentManager applet) {
		super();

		m_applet = applet;
		// The applet must already have its session bar, because bringToFront calls validate on it.
		m_controlBar = m_applet.getSessionBar();
		
		m_buttonToPanel = new Hashtable();
		setLayout(new CardLayout());
	}

	public AgentManager getApplet() {
		return m_applet;
	}
}
