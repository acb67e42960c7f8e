package com.pelrara.sametime.event2;

import com.pelrara.sametime.diagnostics.Diagnostic;

import java.util.EventObject;

/** 
 * The DiagnosticEvent class notifies listeners about a change of a Diagnostic object's context.
 */
public class DiagnosticEvent extends EventObject {

  private Diagnostic context=null;
  private int type=-1;
  /** A Diagnostic object has been removed.
    * @see #getType 
    */
  public final static int TYPE_REMOVED = 0;
  /** A Diagnostic object has been added.
    * @see #getType 
    */
  public final static int TYPE_ADDED = 1;

  /** Returns a Diagnostic object that was added or removed.
    * @see #DiagnosticEvent 
    */
  public Diagnostic getContext() {
    return context;
  }

  /** Returns the type of this Diagnostic event. Possible types are TYPE_ADDED and TYPE_REMOVED.
    * @see #TYPE_ADDED 
    * @see #TYPE_REMOVED 
    */
  public int getType() {
    return type;
  }

  /** Creates a DiagnosticEvent object.
    * @param type  The type of this event (TYPE_ADDED or TYPE_REMOVED)
    * @param context  The changed Diagnostic object.
    * @see #TYPE_ADDED 
    * @see #TYPE_REMOVED 
    */
  public DiagnosticEvent(int type, Diagnostic context) {
    // EventObject rejects a null source, so a fresh Object is passed. getSource() therefore never
    // identifies the sender, and listeners must use getContext() and getType().
    super(new Object());
    this.type=type;
    this.context=context;
  }

}
