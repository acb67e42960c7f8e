package com.pelrara.sametime.gdk;

import com.pelrara.sametime.gdk.event.CommandEvent;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Basic implementation of the a command button class.
 * Adds support for adding/removing / firing actionListeners.
 * Basic implementation of the ButtonAction interface.
 */
public class ActionButton extends ObservableComponent
{
  private Vector actionListeners = null;

  protected synchronized Vector getActionListeners()
  {
    if(actionListeners == null)
    {
      actionListeners = new Vector();
    }
    return actionListeners;
  }

  public void fireActionPerformed(ActionEvent e)
  {
    Vector list = (Vector)getActionListeners().clone();
    Enumeration elements = null;
    for( elements = list.elements(); elements.hasMoreElements();)
    {
      ActionListener al = (ActionListener)elements.nextElement();
      al.actionPerformed(e);
    }
  }

  /**
   * armed tracks whether any action listener is registered, so removing the last one disarms the
   * button.
   */
  public void removeActionListener(ActionListener l)
  {
    Vector v = getActionListeners();
    v.removeElement(l);
    if(v.size() == 0)
      setArmed(false);
  }

  public void addActionListener(ActionListener l)
  {
    Vector v = getActionListeners();
    v.addElement(l);
    // Adding any listener arms the button, even if it was already armed.
    setArmed(true);
  }

  /**
   * Implements the abstract actionPerformed of ObservableComponent.
   * Wraps the received event in a CommandEvent with this button as the command source
   * and fires it to this button's action listeners.
   */
  public void actionPerformed(ActionEvent e)
  {
    // The original event source is kept, and this button is passed as the command source so
    // listeners can tell which button fired.
    CommandEvent ce = new CommandEvent(e.getSource(), e.getID(), e.getActionCommand(), e.getModifiers(), this);
    fireActionPerformed(ce);
  }
}
