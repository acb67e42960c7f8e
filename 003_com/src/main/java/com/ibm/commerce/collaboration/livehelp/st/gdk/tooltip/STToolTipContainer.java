package com.ibm.commerce.collaboration.livehelp.st.gdk.tooltip;

import com.pelrara.sametime.gdk.tooltip.STToolTip;

import java.awt.Component;
import java.awt.Point;

/**
 * Implemented by an ancestor container; STToolTipManager walks up the parent chain to the first
 * one and uses it for internal tooltips and for looking up the manager.
 */
public interface STToolTipContainer
{
  /**
   * This method is called whenever a STToolTip needs to be displayed.  The
   * STToolTipContainer is responsible for making sure that any existing
   * STToolTip has already removed prior to displaying a new one.
   */
  public void displayToolTip(final STToolTip tooltip,
                             final Component tooltip_component,
                             final Point      tooltip_location,
                             final Point      mouse_position);
  /**
   * This method is called whenever a STToolTip needs to be hidden.  Note that
   * in most implementations, the STToolTip implementation can only support
   * one STToolTip existing at a time.
   */
  public void hideToolTip();

  /**
   * This method returns the STToolTipManager being used by a given GDK-derived
   * component.
   *
   * @return  The STToolTipManager for the STToolTipContainer.
   */
  public STToolTipManager getToolTipManager();
}
