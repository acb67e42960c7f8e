package com.ibm.commerce.collaboration.livehelp.st.gdk;

import com.ibm.commerce.collaboration.livehelp.st.gdk.tooltip.STToolTipContainer;
import com.ibm.commerce.collaboration.livehelp.st.gdk.tooltip.STToolTipDisplayComponent;
import com.ibm.commerce.collaboration.livehelp.st.gdk.tooltip.STToolTipManager;
import com.pelrara.sametime.gdk.tooltip.STToolTip;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Toolkit;

public class STFrame extends Frame implements STToolTipContainer
{
    private STToolTipDisplayComponent ToolTip_Panel = null;
    private STToolTipManager ToolTip_Manager = null;


    public STFrame(String name)
    {
        super(name);

        // The tooltip panel is added as a child of the frame once, at construction, and is reused
        // for every tip.
        ToolTip_Panel =   new STToolTipDisplayComponent();
        add(ToolTip_Panel);
    }

    /**
     * Set the tool tip manager which is used to get tool tips for components
     * and to display the tool tip.
     *
     * @param tooltip_manager  The manager used to both obtain and display tip tips for components.
     */
    public void setToolTipManager(STToolTipManager tooltip_manager)
    {
        ToolTip_Manager = tooltip_manager;
    }

    /**
     * Center the frame in the middle of the user's screen
     *
     */
    public void center()
    {
        Dimension  screen_size = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension  frame_size =  getSize();

        // For a frame larger than the screen this produces negative coordinates.
        setLocation((screen_size.width -frame_size.width)/2,
                    (screen_size.height - frame_size.height)/2);
    }


    /**
     * Dislay the tool tip relative to its container, which is the frame.
     *
     * @param tooltip                STToolTip implementation associated with the component.
     * @param component              The component for which the tooltip is being displayed.
     * @param tooltip_location_on_screen    The x,y() location to display the tool tip in screen coordinates.
     * @param mouse_point_in_component      The x,y() location of the mouse cursor when the request for the tool tip was made.
     */
    public void displayToolTip(STToolTip tooltip, Component component, Point tooltip_location_on_screen, Point mouse_point_in_component)
    {
        Point  container_location =  getLocationOnScreen();
        String tooltip_string =  tooltip.getToolTipText(component, mouse_point_in_component);
        Dimension tooltip_size =  null;
        Dimension container_size =  null;
        int width_adjustment = 0;
        int height_adjustment = 0;

        // A null string means the tip is neither shown nor hidden, so any panel already visible
        // stays on screen.
        if(tooltip_string != null)
        {
            // Adjust the tool tip's position so that its location appears relative to the parent container
            tooltip_location_on_screen.translate(-container_location.x, -container_location.y);

            ToolTip_Panel.setToolTipString(tooltip_string);

            // The panel size adjusts to the string being displayed
            tooltip_size =   ToolTip_Panel.getSize();

            container_size =   getSize();

            width_adjustment = container_size.width - (tooltip_location_on_screen.x + tooltip_size.width);
            height_adjustment = container_size.height - (tooltip_location_on_screen.y + tooltip_size.height);

            // Is it falling off the parent container?  If so, move it so that it is completely inside the container's bounds
            if( width_adjustment < 0)
                tooltip_location_on_screen.translate(width_adjustment - 4, 0);

            // A tip larger than the frame can still end at a negative position after this shift.
            if( height_adjustment < 0)
                tooltip_location_on_screen.translate(0, height_adjustment - 4);

            ToolTip_Panel.setLocation(tooltip_location_on_screen);
            ToolTip_Panel.setVisible(true);
        }
    }

    /**
     * Hide the tool tip
     *
     */
    public void hideToolTip()
    {
        ToolTip_Panel.setVisible(false);
    }

    /**
     * Return the Tool Tip Manager
     *
     * IMPLEMENTATION NOTES: If one has not been set, one will be allocated the first time this
     * is called by the caller and assigned via the setToolTipManager() method.
     */
    public STToolTipManager getToolTipManager()
    {
        STToolTipManager tooltip_manager = null;

        if(ToolTip_Manager == null)
        {
            // The manager is created lazily on first request and stored, so later calls return the
            // same instance.
            tooltip_manager =  new STToolTipManager();
            // Set it up as the tooltip manager, which is used to display the tool tip
            setToolTipManager(tooltip_manager);
        }
        else
            tooltip_manager =  ToolTip_Manager;

        return(tooltip_manager);
    }
}
