package com.pelrara.sametime.event2;

/** 
 * The interface that listeners of DiagnosticEvents must implement.
 * @see  DiagnosticEvent 
 */
public interface DiagnosticListener {

  /** Called by the DiagnosticEvent source whenever a Diagnostic object state is changed.
    * @param evt  The DiagnosticEvent whose context state has been changed.
    */
  void handleEvent(DiagnosticEvent evt);

}
