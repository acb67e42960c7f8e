package com.ibm.commerce.collaboration.livehelp.st.gdk.event;

import com.ibm.commerce.collaboration.livehelp.st.gdk.STMessageBox;
import com.ibm.commerce.collaboration.livehelp.st.util.STEvent;

/**
 * Event fired by an STMessageBox; the type is one of ACTION_PERFORMED or MESSAGE_BOX_DISMISSED and
 * is passed through to STEvent unchecked.
 */
public class STMessageBoxEvent extends STEvent
{
  /**
   * Static event ID indicating that the "response" button of an associated
   * (passed in) MessageBox has been selected.
   */
  public static final int ACTION_PERFORMED = 0;

  /**
   * Static event ID indicating that the MessageBox has been dismissed without
   * having had any button selected.
   */
  public static final int MESSAGE_BOX_DISMISSED = 1;

  /**
   * Null for a dismissal event; for an action event it is whatever text the caller passed, which
   * may itself be null.
   */
  private String  Action_Text;
  /**
   * Always false for a dismissal event, since that constructor never reads the checkbox.
   */
  private boolean Remember_Decision;

  /**
   * Constructs a STMessageBoxEvent for a MESSAGE_BOX_DISMISSED event.  In this
   * case, no action text is associated with the dialog being dismissed.
   *
   * @param  event_type  An integer identifying which STMessageBoxEvent type
   *                     is being constructed.  (Based on the static constants
   *                     defined in the STMessageBoxEvent class.)
   * @param  source      The STMessageBox that was dismissed.
   */
  public STMessageBoxEvent(final int event_type, final STMessageBox source)
  {
    // The source is passed up to STEvent as the STMessageBox that fired the event.
    super(event_type, source);

    Action_Text = null;
    Remember_Decision = false;
  }

  /**
   * Constructs a STMessageBoxEvent for an ACTION_PERFORMED event.  Action text
   * and a remember decision state is associated with the event.
   *
   * @param  event_type         An integer identifying which STMessageBoxEvent
   *                            type is being constructed.  (Based on the
   *                            static constants defined in the
   *                            STMessageBoxEvent class.)
   * @param  action_text        The text associated with the "response" button
   *                            of an associated (passed in) MessageBox.
   * @param  remember_decision  The state of the MessageBox's "Remember
   *                            Decision" checkbox.
   * @param  source             The STMessageBox that generated the event.
   */
  public STMessageBoxEvent(final int event_type, final String action_text,
                           final boolean remember_decision,
                           final STMessageBox source)
  {
    super(event_type, source);

    // Fields are set through the public setters, so a subclass overriding them also sees the
    // initial values.
    setActionText(action_text);
    setRememberDecision(remember_decision);
  }

  public String getActionText()
  {
    return Action_Text;
  }

  public boolean getRememberDecision()
  {
    return Remember_Decision;
  }

  /**
   * Events are mutable, so a listener can change the text seen by listeners notified after it.
   */
  public void setActionText(final String action_text)
  {
    Action_Text = action_text;
  }

  public void setRememberDecision(final boolean remember_decision)
  {
    Remember_Decision = remember_decision;
  }
}
