package com.ibm.commerce.collaboration.livehelp.st.gdk;

import com.ibm.commerce.collaboration.livehelp.st.gdk.tooltip.STToolTipContainer;
import com.ibm.commerce.collaboration.livehelp.st.gdk.tooltip.STToolTipDisplayComponent;
import com.ibm.commerce.collaboration.livehelp.st.gdk.tooltip.STToolTipManager;
import com.pelrara.sametime.gdk.tooltip.STToolTip;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Toolkit;

/**
 * A <CODE>Dialog</CODE> that can display STToolTip instances over its contents.
*/
public class STDialog extends Dialog implements STToolTipContainer
	{
	/** The tooltip panel used to display STToolTip instances within this dialog box. */
	private STToolTipDisplayComponent ToolTip_Panel	= null;
	
	/** The STToolTipManager associated with this dialog box, if any. */
	private STToolTipManager ToolTip_Manager = null;

	/**
	 * Constructor with parameter list. 
	 * @param parent_frame Dialog's parent
	 * @param title Dialog's title
	 * @param is_modal_if_true Sets dialog's modal state; false = non-modal
	 */
	public STDialog(Frame parent_frame, String title, boolean is_modal_if_true)
		{
		super(parent_frame, title, is_modal_if_true);
	
		// A single overlay component, reused for every tooltip in this dialog.
		ToolTip_Panel = new STToolTipDisplayComponent();
		
		this.add(ToolTip_Panel);
		}
		
	/**
	 * Sets the <CODE>STToolTipManager</CODE> for this dialog.
	 * @param tooltip_manager  A <CODE>STToolTipManager</CODE> initialized elsewhere.
	 */
	public void setToolTipManager(STToolTipManager tooltip_manager)
		{
		ToolTip_Manager = tooltip_manager;
		}

	/**
	 * Centers the dialog within the screen area.
	*/
	public void center()
		{
		Dimension screen_size = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension frame_size = this.getSize();
	
		// Centers the current size; call it after sizing or packing. A dialog larger than the
		// screen gets a negative origin.
		this.setLocation((screen_size.width - frame_size.width) / 2,
						 (screen_size.height - frame_size.height) / 2);
		}

	/**
	 * <CODE>Dialog</CODE> override: returns the dialog's preferred size. However, if the
	 	preferred size is larger than the screen area, the screen area is used instead.
	 * @return Dimension
	*/
	public Dimension getPreferredSize()
		{
		Dimension screen_size = Toolkit.getDefaultToolkit().getScreenSize();		
		Dimension frame_size = super.getPreferredSize();

		// Each axis is capped on its own; a 1200x500 preference on a 1024x768 screen becomes
		// 1024x500.
		if (frame_size.width > screen_size.width) frame_size.width = screen_size.width;
		if (frame_size.height > screen_size.height) frame_size.height = screen_size.height;
		
		return frame_size;
		}

	/**
	 * <CODE>Dialog</CODE> override: returns the dialog's minimum size. However, if the
	 	minimum size is larger than the screen area, the screen area is used instead.
	 * @return Dimension
	*/
	public Dimension getMinimumSize()
		{
		Dimension screen_size = Toolkit.getDefaultToolkit().getScreenSize();		
		Dimension frame_size = super.getMinimumSize();

		if (frame_size.width > screen_size.width) frame_size.width = screen_size.width;
		if (frame_size.height > screen_size.height) frame_size.height = screen_size.height;
		
		return frame_size;
		}

	/**
	 * Displays the tooltip text of the given component over this container, keeping it
	 	inside the dialog's bounds.
	 * @param tooltip The STToolTip instance that is requesting the display of a tooltip over 
	 	this dialog. This reference is used only to call its getToolTipText method.
	 * @param component The component requesting the display of a tooltip.
	 * @param tooltip_location_on_screen The tooltip's location with respect to the top-left
	 	corner of the screen.
	 * @param mouse_point_in_component Point used to find the tooltip text to display.
	*/
	public void displayToolTip(STToolTip tooltip, Component component,
		Point tooltip_location_on_screen, Point mouse_point_in_component)
		{
		Point container_location = this.getLocationOnScreen();
		// A null text means no tooltip, and the visible state is left as it was.
		String tooltip_string = tooltip.getToolTipText(component, mouse_point_in_component);
		Dimension tooltip_size = null;
		Dimension container_size = null;
		
		if (tooltip_string != null)	// if there is no tooltip for the component, don't display
			{
			// Changes the caller's Point in place into dialog-relative coordinates.
			tooltip_location_on_screen.translate(-container_location.x, -container_location.y);
			
			ToolTip_Panel.setToolTipString(tooltip_string);
			
			// The size is read after the string is set, assuming setting the string resizes the
			// panel.
			tooltip_size = ToolTip_Panel.getSize();
			container_size = this.getSize();
			
			// A negative value is the overflow past the right or bottom edge. The tooltip is moved
			// back by that amount plus a 4-pixel margin; for example, an overflow of 10 moves it
			// 14 pixels.
			int width_adjustment = container_size.width - (tooltip_location_on_screen.x + tooltip_size.width);
			int height_adjustment = container_size.height - (tooltip_location_on_screen.y + tooltip_size.height);
			
			if (width_adjustment < 0)
				{
				tooltip_location_on_screen.translate(width_adjustment - 4, 0);
				}
				
			if (height_adjustment < 0)
				{
				tooltip_location_on_screen.translate(0, height_adjustment - 4);
				}
				
			ToolTip_Panel.setLocation(tooltip_location_on_screen);
			ToolTip_Panel.setVisible(true);
			}
		}


	/**
	 * Requests that the currently displayed tooltip on this container be hidden.
	*/
	public void hideToolTip()
		{
		ToolTip_Panel.setVisible(false);
		}
		
	/**
	 * Returns the <CODE>STToolTipManager</CODE> associated with this dialog. If none has
	 	been set, a new one is created and set on first call.
	 * @return STToolTipManager
	*/
	public STToolTipManager getToolTipManager()
		{
		STToolTipManager tooltip_manager = null;

		// Created lazily and kept, so later calls return the same manager.
		if (ToolTip_Manager == null)
			{
			tooltip_manager = new STToolTipManager();
			setToolTipManager(tooltip_manager);
			}
		else
			{
			tooltip_manager = ToolTip_Manager;
			}
			
		return(tooltip_manager);
		}
	}
