package com.pelrara.sametime.gdk;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Connects together similar ActionButtons that can only have a single selected state.
 * This class owns the state of the selected item. It is also always the listener of all
 * Actionbuttons contained.
 */
public class ToggleGroup
{
  /**
   * Sets the visible state of every button in the group.
   */
  public void setAllVisible(boolean visible)
  {
    Enumeration elements = null;
    for( elements = items.elements(); elements.hasMoreElements();)
    {
      ActionButton nextButton = (ActionButton)elements.nextElement();
      nextButton.setVisible(visible);
    }
  }

  /**
   * This method should be invoked after observing a selected=true PropertyChangeEvent
   * with this ToggleButton set as the source of the event
   */
  synchronized public void select(ActionButton actionbutton)
  {
    // When the watcher calls back in, the early return and setSelected firing only on change are
    // what end the recursion.
    if(actionbutton == selectedItem)
            return;
    if(selectedItem != null)
        selectedItem.setSelected(false);
    actionbutton.setSelected(true);
    selectedItem = actionbutton;
  }

  /**
   * Returns the currently selected button.
   */
  synchronized public ActionButton getSelectedItem()
  {
    return selectedItem;
  }


  /**
   * Gets the value of the defaultItem property in ToggleGroup.
   *
   * @return Value of defaultItem.
   */
  public ActionButton getDefaultItem()
  {
    return defaultItem;
  }


  /**
   * Sets the value of the defaultItem property in ToggleGroup.
   *
   * @param newDefaultItem the value to set.
   */
  public void setDefaultItem(ActionButton newDefaultItem)
  {
    defaultItem = newDefaultItem;
  }


  synchronized public void removeItem(ActionButton actionbutton)
  {
    if(actionbutton != null)
    {
      actionbutton.setGroup(null);
      items.removeElement(actionbutton);
      // When the selected item is removed and others remain, the default item, or else the first
      // item, becomes selected. An emptied group keeps its old selectedItem.
      if(selectedItem != null && actionbutton == selectedItem && items.size() > 0)
      {
        if(defaultItem != null && defaultItem != actionbutton)
            selectedItem = defaultItem;
        else
            selectedItem = (ActionButton)items.firstElement();
        selectedItem.setSelected(true);
      }
      actionbutton.removePropertyChangeListener(watcher);
    }
  }

  synchronized public void addItem(ActionButton item)
  {
    if (item != null) {
      item.setGroup(this);
      item.addPropertyChangeListener(watcher);
      items.addElement(item);
      // Added items always start unselected; the watcher ignores this deselection.
      item.setSelected(false);
    }
  }

  private ActionButton selectedItem = null;
  private ActionButton defaultItem = null;
  private SelectionWatcher watcher = null;
  private Vector items = null;

  public ToggleGroup()
  {
    items = new Vector();
    watcher = new SelectionWatcher(this);
  }
}
