/*
 * Holds the enabled, selected, visible and armed flags of a command and sends a PropertyChange
 * event whenever one of them actually changes value. The change support and a free-form key/value
 * table are both created lazily on first use. Item events are turned into ACTION_PERFORMED
 * ActionEvents and passed to the abstract actionPerformed, which subclasses define. A ToggleGroup
 * can be stored here, and it reacts to selection changes through the property events.
 */
package com.pelrara.sametime.gdk;

import java.awt.CheckboxMenuItem;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.Serializable;
import java.util.Hashtable;

/**
 * Base class or all GDK components.
 * Mostly it is the deliverer of different messages and maintainer of properties that may be set
 * on the component.
 */
public abstract class ObservableComponent
  implements ItemListener, Serializable, Cloneable, ButtonAction
{
  private PropertyChangeSupport changeSupport;
  private ToggleGroup group;
  private boolean enabled;
  private boolean selected;
  private boolean visible;
  private boolean armed;
  private Hashtable properties = null;
  public abstract void actionPerformed(ActionEvent actionevent);

  /**
   * For a CheckboxMenuItem, the selected flag is synced from the item's state before the action is
   * sent, so action handlers already see the new selection.
   */
  public void itemStateChanged(ItemEvent event)
  {
    if(event.getSource() instanceof CheckboxMenuItem)
      setSelected(((CheckboxMenuItem)event.getSource()).getState());
    actionPerformed(new ActionEvent(event.getSource(), 1001, null));
  }

  /**
   * Created lazily under the object's lock so that concurrent first calls share a single support
   * instance.
   */
  protected synchronized PropertyChangeSupport getChangeSupport()
  {
    if(null == changeSupport)
    {
      changeSupport = new PropertyChangeSupport(this);
    }
    return changeSupport;
  }

  protected synchronized Hashtable getProperties()
  {
    if(null == properties)
    {
      properties = new Hashtable();
    }
    return properties;
  }

  protected void fireChange(String propertyName, Object oldValue, Object newValue)
  {
    getChangeSupport().firePropertyChange(propertyName, oldValue, newValue);
  }

  public ToggleGroup getGroup()
  {
    return group;
  }

  public void setGroup(ToggleGroup group)
  {
    this.group = group;
  }

  public boolean isEnabled()
  {
    return enabled;
  }

  /**
   * Fires only when the value differs, so setting the current value again notifies nobody; the old
   * and new values are sent as Boolean objects.
   */
  public void setEnabled(boolean value)
  {
    if(enabled != value)
    {
      boolean oldValue = enabled;
      enabled = value;
      fireChange(ButtonAction.ENABLED_PROPERTY, new Boolean(oldValue), new Boolean(value));
    }
  }

  /**
   * A change to true reaches any listener, including the group's SelectionWatcher, which then
   * calls ToggleGroup.select and clears the previously selected button.
   */
  public void setSelected(boolean value)
  {
    if(selected != value)
    {
      Boolean oldValue = new Boolean(selected);
      selected = value;
      getChangeSupport().firePropertyChange(ButtonAction.SELECTED_PROPERTY, oldValue, new Boolean(value));
    }
  }

  public boolean isSelected()
  {
    return selected;
  }

  /**
   * ActionButton sets this to true when a listener is added and to false once the last one is
   * removed.
   */
  public void setArmed(boolean value)
  {
    if(armed != value)
    {
      Boolean oldValue = new Boolean(armed);
      armed = value;
      getChangeSupport().firePropertyChange(ButtonAction.ARMED_PROPERTY, oldValue, new Boolean(value));
    }
  }

  public boolean isArmed()
  {
    return armed;
  }

  public void setVisible(boolean value)
  {
    if(visible != value)
    {
      Boolean oldValue = new Boolean(visible);
      visible = value;
      getChangeSupport().firePropertyChange(ButtonAction.VISIBLE_PROPERTY, oldValue, new Boolean(value));
    }
  }

  public boolean isVisible()
  {
    return visible;
  }

  /**
   * A null value is ignored, so putting null never removes or replaces an existing entry.
   */
  public void putValue(String key, Object value)
  {
    if(null != value)
    {
      getProperties().put(key, value);
    }
  }

  public Object getValue(String key)
  {
    return getProperties().get(key);
  }

  public void removePropertyChangeListener(PropertyChangeListener propertychangelistener)
  {
    getChangeSupport().removePropertyChangeListener(propertychangelistener);
  }

  public void addPropertyChangeListener(PropertyChangeListener propertychangelistener)
  {
    getChangeSupport().addPropertyChangeListener(propertychangelistener);
  }

  /**
   * New components start enabled and visible, but neither selected nor armed.
   */
  public ObservableComponent()
  {
    armed = false;
    visible = true;
    selected = false;
    enabled = true;
    group = null;
    changeSupport = null;
  }
}
