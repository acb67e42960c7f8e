package com.ibm.commerce.collaboration.livehelp.st.guiutils.tooltip;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.Hashtable;

/*
	Does this work with multiple Containers in the Same application ?
*/

/**
 * Class which manages displaying of ToolTips
 *
 *
 */
public class DBToolTipManager implements MouseListener, MouseMotionListener, ActionListener {

	/* ToolTip_Type constants */
	public static final int INTERNAL_TOOLTIP 	= 0;
	public static final int EXTERNAL_TOOLTIP 	= 1;

	/* Timer Event constants */
	private static final int ENTRY_TIMER_INTERVAL	= 1000;			/* one second */
	private static final int EXIT_TIMER_INTERVAL	=  300;			/* 0.3 seconds */
	private static final int HOVER_TIMER_INTERVAL	=  500;			/* .5 seconds */


	private static final int CURSOR_WIDTH	= 10;
	private static final int CURSOR_HEIGHT	= 20;

	/** Instance of a ToolTip Manager.  Used as shared instance so that multiple containers can utilize the same Manager */
	private static DBToolTipManager ToolTip_Manager	= new DBToolTipManager();


	/** Hashtable of ToolTips displayed by this ToolTip Manager */
	private Hashtable ToolTip_List					= null;

	/** PopupWindow to Display ToolTip in when using External ToolTips */
	private PopupWindow Popup_Window				= null;

	/** PopupPanel to display Tooltip in when using External ToolTips*/
	private DBToolTipPanel ToolTip_Panel					= null;



	/** Current Component */
	private Component Current_Component				= null;
	/** Current ToolTip */
	private DBToolTip Current_ToolTip				= null;

	/** ToolTip type.  (External or Internal) */
	private int ToolTip_Type						= INTERNAL_TOOLTIP;

	/** ToolTip Hover Count */
	private int Hover_Count							= 2;

	/** Timer for when Component Is first Entered */
	private DBTimer Entry_Timer 					= null;

	/** Timer for when Component is left */
	private DBTimer Exit_Timer						= null;

	/** Timer for number of hover displays */
	private DBTimer Hover_Timer					= null;

	/** Current Mouse Event */
	private MouseEvent Mouse_Event					= null;
	
	/** Is ToolTip Currently Visible */
	private boolean ToolTip_Visible					= false;

	/** If displaying ToolTip should be immediate or wait for timer.  (If a ToolTip has been displayed it should be
	    displayed immediately) */
	private boolean Show_Immediately				= false;

	/**
	 * Empty Constructor.  Private to enforce Singleton classification
	 */
	private DBToolTipManager() {

		/* Set up Timers */
		this.Entry_Timer 	= new DBTimer(DBToolTipManager.ENTRY_TIMER_INTERVAL, this);
		// All three timers call back into this manager; actionPerformed tells them apart by event
		// source.
		this.Exit_Timer		= new DBTimer(DBToolTipManager.EXIT_TIMER_INTERVAL, this);
		this.Hover_Timer	= new DBTimer(DBToolTipManager.HOVER_TIMER_INTERVAL, this);
		// Only the hover timer recurs; it fires every half second and counts down Hover_Count.
		this.Hover_Timer.setIsRecurring(true);

		return;
	}

	/**
	 * Gets the instance of the ToolTip Manager.  A single instance is used by all containers.
	 *
	 * @return	ToolTipManager
	 */
	public static DBToolTipManager getSharedInstance() {

		return(DBToolTipManager.ToolTip_Manager);
	}
	

	/**
	 * Method which creates the Hashtable if necessary, and returns a reference to it.
	 *
	 * @return	ToolTip List for this ToolTip Manager
	 */
	protected synchronized Hashtable getToolTipList() {

		if( this.ToolTip_List == null ) {
			this.ToolTip_List	= new Hashtable();
		}

		return(this.ToolTip_List);
	}

	/**
	 * Adds a ToolTip and Attaches Itself as the appropriate listener
	 * to the associated Component
	 *
	 * @param	tooltip		ToolTip to add
	 */
	public synchronized void addToolTip(DBToolTip tooltip) {

		Hashtable tooltip_list 	= this.getToolTipList();
		Component component				= null;

		component = tooltip.getComponent();
		tooltip_list.put(component, tooltip);

		// The shared instance is registered rather than this, which is the same object since the
		// constructor is private.
		component.removeMouseMotionListener(DBToolTipManager.ToolTip_Manager);
		component.removeMouseListener(DBToolTipManager.ToolTip_Manager);
		component.addMouseMotionListener(DBToolTipManager.ToolTip_Manager);
		component.addMouseListener(DBToolTipManager.ToolTip_Manager);

		return;
	}

	/**
	 * Removes a ToolTip and Detaches itself as the appropriate listener
	 *
	 * @param	tooltip		ToolTip to remove
	 */
	public synchronized void removeToolTip(DBToolTip tooltip) {

		Hashtable tooltip_list 	= this.getToolTipList();
		Component component				= null;

		component = tooltip.getComponent();
		tooltip_list.remove(component);

		component.removeMouseListener(DBToolTipManager.ToolTip_Manager);
		component.removeMouseMotionListener(DBToolTipManager.ToolTip_Manager);

		return;
	}


	/**
	 * Set the ToolTip type to either Internal or External
	 *
	 * @param	tooltip_type	Set to either INTERNAL_TOOLTIP or EXTERNAL_TOOLTIP
	 */
	public void setToolTipType(int tooltip_type) {

		switch(tooltip_type) {
			case DBToolTipManager.INTERNAL_TOOLTIP:
			case DBToolTipManager.EXTERNAL_TOOLTIP:
				this.ToolTip_Type = tooltip_type;
			break;
		}
	}

	public void setToolTipPanelMaxLength(int maxLength){
	  DBToolTipPanel.PANEL_MAX_LENGTH = maxLength;
	}

	public int getToolTipPanelMaxLength(){
	  return DBToolTipPanel.PANEL_MAX_LENGTH;
	}
	/**
	 * Capture MouseMotion Events 
	 */
	public void mouseDragged(MouseEvent mouse_event) {}

	/**
	 * Capture MouseClick Events 
	 */
	public void mouseClicked(MouseEvent mouse_event) {}

	/**
	 * Capture MouseRelease Events 
	 */
	public void mouseReleased(MouseEvent mouse_event) {}

	/**
	 * Capture MouseMotion Events 
	 */
	public void mouseMoved(MouseEvent mouse_event) {

		this.Mouse_Event = mouse_event;
		// Current_ToolTip is set only in mouseEntered, so it is null until the first entry.
		if( this.Current_ToolTip != null && this.Current_ToolTip.isHoverBased() ) {
			// Moving resets the countdown, so a hover tooltip appears only after two hover ticks,
			// about one second, without motion.
			this.Hover_Count = 2;
			if( this.ToolTip_Visible ) {
				this.hideToolTip(this.Current_Component);
			}
		}

		return;
	}

	/**
	 * Capture MousePress Events 
	 */
	public void mousePressed(MouseEvent mouse_event) {

		if( this.ToolTip_Visible ) {
			this.hideToolTip(this.Current_Component);
		}

		if( this.Current_ToolTip != null && !this.Current_ToolTip.isHoverBased() ) {
			this.Entry_Timer.stop();
		} else {
			this.Hover_Count = 2;
		}

		return;
	}


	/**
	 * Capture MouseEntry Events 
	 */
	public void mouseEntered(MouseEvent mouse_event) {

		this.Current_Component	= (Component)mouse_event.getSource();
		this.Current_ToolTip		= (DBToolTip)this.getToolTipList().get(this.Current_Component);
		this.Mouse_Event		= mouse_event;

		if( !this.Current_ToolTip.isHoverBased() ) {

			this.Exit_Timer.stop();
			// Once a tooltip has shown, moving to another component shows its tooltip at once
			// until the exit timer expires.
			if( this.Show_Immediately ) {
				this.displayToolTip(this.Current_Component);
			} else {
				this.Entry_Timer.start();
			}
		} else {
			this.Hover_Count = 2;
			this.Hover_Timer.start();
		}

		return;
	}

	/**
	 * Capture MouseExit Events 
	 */
	public void mouseExited(MouseEvent mouse_event) {

		if( this.Current_ToolTip != null && !this.Current_ToolTip.isHoverBased() ) {
			this.Entry_Timer.stop();
			if( this.ToolTip_Visible ) {
				this.hideToolTip(this.Current_Component);
				// The exit timer keeps immediate display alive for 0.3 seconds after leaving, so
				// brief moves between components skip the entry delay.
				this.Exit_Timer.start();
			}
		} else {
			this.Hover_Timer.stop();
			if( this.ToolTip_Visible ) {
				this.hideToolTip(this.Current_Component);
			}
		}

		return;
	}

	/**
	 * Capture Timer ActionEvents.  Display ToolTip on appropriate Timer Events 
	 */
	public void actionPerformed(ActionEvent event) {

		if( event.getSource() == this.Entry_Timer ) {
			this.displayToolTip(this.Current_Component);
			// Set after showing so later entries within the exit window skip the one second delay.
			this.Show_Immediately = true;

		} else if( event.getSource() == this.Exit_Timer ) {
			this.Show_Immediately = false;

		} else if (event.getSource() == this.Hover_Timer ) {
			this.Hover_Count --;
			// Equality rather than at most zero means the tooltip shows once per countdown;
			// further ticks go negative without redisplay.
			if( this.Hover_Count == 0 ) {
				this.displayToolTip(this.Current_Component);
			}
		}
		return;
	}

	/**
	 * Method to hide ToolTip of currently selected Component
	 *
	 * @param	 component	Component associated with the ToolTip
	 */
	private void hideToolTip(Component component) {

		DBToolTip tooltip = null;
		DBToolTipContainer tooltip_container = null;

		tooltip	= (DBToolTip)this.getToolTipList().get(component);
		tooltip_container = this.getToolTipContainer(component);
		if( tooltip != null && tooltip_container != null ) {

			if( this.ToolTip_Type == DBToolTipManager.EXTERNAL_TOOLTIP ) {
				if( this.Popup_Window != null ) {
					this.Popup_Window.setVisible(false);
					this.Popup_Window.dispose();
			  }
			} else if( this.ToolTip_Type == DBToolTipManager.INTERNAL_TOOLTIP ) {
				tooltip_container.hideToolTip();
			}

			this.ToolTip_Visible = false;

		}
		return;
	}


	/**
	 * Method to display ToolTip of currently selected Component
	 *
	 * @param	 component	Component associated with the ToolTip
	 */
	private void displayToolTip(Component component) {
		
		DBToolTip tooltip 		= null;
		DBToolTipContainer tooltip_container	= null;
		Point location					= null;
		Point mouse_point				= null;
		String tooltip_string				= null;
		
			
		tooltip	= (DBToolTip)this.getToolTipList().get(component);
		tooltip_container = this.getToolTipContainer(component);
		if( tooltip != null && tooltip_container != null ) {

			// The tooltip is placed below and right of the pointer by the cursor size, in screen
			// coordinates.
			location	= component.getLocationOnScreen();
			mouse_point = this.Mouse_Event.getPoint();
			location.translate(mouse_point.x+DBToolTipManager.CURSOR_WIDTH, mouse_point.y+DBToolTipManager.CURSOR_HEIGHT);


			// External display needs the container to be a Frame to own the popup window;
			// otherwise nothing is shown yet ToolTip_Visible still becomes true.
			if( this.ToolTip_Type == DBToolTipManager.EXTERNAL_TOOLTIP && (tooltip_container instanceof Frame) ) {
				if( this.ToolTip_Panel == null ) { 
						this.ToolTip_Panel = new DBToolTipPanel();
				}
				
				tooltip_string = tooltip.getToolTipText(mouse_point);
				if( tooltip_string != null ) {
					this.ToolTip_Panel.setToolTipString(tooltip_string);

					// The previous popup is disposed before a new one is built, so at most one
					// popup window exists.
					if( this.Popup_Window != null ) {
						this.Popup_Window.setVisible(false);
						this.Popup_Window.dispose();
					}
					System.out.println("SCREEN_SIZE: "+Toolkit.getDefaultToolkit().getScreenSize());
					System.out.println("POPUP LOCATION: "+location);
					this.Popup_Window = new PopupWindow(this, (Frame)tooltip_container, this.ToolTip_Panel);
					System.out.println("POPUPWINDOW SIZE: "+this.Popup_Window.getSize());
					this.Popup_Window.show(location);
				}

			} else if( this.ToolTip_Type == DBToolTipManager.INTERNAL_TOOLTIP ) {
				tooltip_container.displayToolTip(tooltip, location, mouse_point);
			}
			
			this.ToolTip_Visible = true;
		}

		return;
	}



	/**
	 * Method retrieves containing ToolTip Container 
	 *
	 * @param		component		Component whose container should be returned
	 */
	private DBToolTipContainer getToolTipContainer(Component component) {

		Container parent = null;

		// The search starts at the parent, so the component itself is never taken as its own
		// container; null means no container was found.
		for ( parent = component.getParent(); parent != null; parent = parent.getParent() ) {
			if( parent instanceof DBToolTipContainer ) {
				break;
			}
		}

		return((DBToolTipContainer)parent);
	}


	/**
	 * Wraps a Component in a Window owned by the given Frame when showing ToolTip externally
	 */
	static class PopupWindow extends Window {

		private Component Popup_Component	= null;	
		private Frame Popup_Parent_Frame	= null;
		final DBToolTipManager Owner_Manager;

		public PopupWindow(DBToolTipManager manager, Frame frame, Component component) {

			super(frame);
			this.Owner_Manager = manager;

			this.Popup_Component	= null;
			this.Popup_Parent_Frame	= null;

			this.Popup_Component	= component;
			this.Popup_Parent_Frame	= frame;

			this.setLayout(new BorderLayout());
			this.add("Center", this.Popup_Component);
			this.pack();

			return;
		}

		public void show(Point point) {

			this.setLocation(point);
			this.setVisible(true);
			// Focus is handed back to the owner frame so showing the popup does not take keyboard
			// focus from it.
			this.Popup_Parent_Frame.requestFocus();

			return;
		}
	}
}
