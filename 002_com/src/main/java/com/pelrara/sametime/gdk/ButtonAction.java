package com.pelrara.sametime.gdk;

import java.awt.event.ActionListener;
import java.beans.PropertyChangeListener;

/**
 * The model behind a button: a command that is told of the button's clicks, keeps its display
 * values (label, icon, tooltips, description) under the keys below and reports changes of its
 * enabled, selected, armed and visible state to property change listeners under the *_PROPERTY
 * names, which are the names a button compares with ENABLED, SELECTED and VISIBLE.
 */
public interface ButtonAction extends ActionListener
{
  public static final String LABEL = "label";
  public static final String ICON = "icon";
  public static final String TOOLTIP_TEXT = "tooltipText";
  public static final String DISABLED_TOOLTIP_TEXT = "disabledTooltipText";
  public static final String DESCRIPTION = "description";

  public static final String ENABLED = "enabled";
  public static final String SELECTED = "selected";
  public static final String VISIBLE = "visible";
  public static final String ARMED = "armed";

  /**
   * Each *_PROPERTY name is the same string as its plain key, so a listener may compare an event's
   * property name with either. Renaming one side alone breaks that match.
   */
  public static final String ENABLED_PROPERTY = ENABLED;
  public static final String SELECTED_PROPERTY = SELECTED;
  public static final String VISIBLE_PROPERTY = VISIBLE;
  public static final String ARMED_PROPERTY = ARMED;

  public Object getValue(String key);

  public void putValue(String key, Object value);

  /**
   * Enabled and visible have no setter in this interface; listeners learn of their changes through
   * property change events.
   */
  public boolean isEnabled();

  public boolean isSelected();

  public void setSelected(boolean selected);

  public boolean isVisible();

  public void addPropertyChangeListener(PropertyChangeListener listener);

  public void removePropertyChangeListener(PropertyChangeListener listener);
}
