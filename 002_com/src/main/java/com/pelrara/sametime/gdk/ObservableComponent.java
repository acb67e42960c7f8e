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
   * A checkbox menu item's state is copied into selected before the action fires, so listeners see
   * the new selection. 1001 is ActionEvent.ACTION_PERFORMED.
   */
  public void itemStateChanged(ItemEvent e1)
  {
    if(e1.getSource() instanceof CheckboxMenuItem)
      setSelected(((CheckboxMenuItem)e1.getSource()).getState());
    actionPerformed(new ActionEvent(e1.getSource(), 1001, null));
  }

  /**
   * Created lazily under the lock so concurrent first callers share one support instance.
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

  public void setGroup(ToggleGroup group1)
  {
    group = group1;
  }

  public boolean isEnabled()
  {
    return enabled;
  }

  /**
   * Fires only on an actual change, and the field is updated first so listeners reading isEnabled
   * see the new value. The other setters follow the same order.
   */
  public void setEnabled(boolean flag)
  {
    if(enabled != flag)
    {
      boolean flag1 = enabled;
      enabled = flag;
      fireChange(ButtonAction.ENABLED_PROPERTY, new Boolean(flag1), new Boolean(flag));
    }
  }

  public void setSelected(boolean flag)
  {
    if(selected != flag)
    {
      Boolean boolean1 = new Boolean(selected);
      selected = flag;
      getChangeSupport().firePropertyChange(ButtonAction.SELECTED_PROPERTY, boolean1, new Boolean(flag));
    }
  }

  public boolean isSelected()
  {
    return selected;
  }

  public void setArmed(boolean flag)
  {
    if(armed != flag)
    {
      Boolean boolean1 = new Boolean(armed);
      armed = flag;
      getChangeSupport().firePropertyChange(ButtonAction.ARMED_PROPERTY, boolean1, new Boolean(flag));
    }
  }

  public boolean isArmed()
  {
    return armed;
  }

  public void setVisible(boolean flag)
  {
    if(visible != flag)
    {
      Boolean boolean1 = new Boolean(visible);
      visible = flag;
      getChangeSupport().firePropertyChange(ButtonAction.VISIBLE_PROPERTY, boolean1, new Boolean(flag));
    }
  }

  public boolean isVisible()
  {
    return visible;
  }

  /**
   * Hashtable rejects null values, so a null is skipped and any earlier value under that key
   * stays.
   */
  public void putValue(String s, Object obj)
  {
    if(null != obj)
    {
      getProperties().put(s, obj);
    }
  }

  public Object getValue(String s)
  {
    return getProperties().get(s);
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
   * Components start visible and enabled, neither selected nor armed, and with no group.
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
