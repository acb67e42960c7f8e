package com.pelrara.sametime.im;

/**
 * Objects implementing this interface can be notified of changes to a specific
 * conversation, including when text or data messages cannot be sent.
 * <p>
 * 
 * Warning: {@link ImEvent}objects reference the {@link Im}object they are
 * associated with. Note that any changes to the {@link Im}object associated with
 * an {@link ImEvent}from a listener will affect other listeners interested in
 * this event.
 * <p>
 * 
 * Add or remove ImListener objects to {@link Im}using
 * {@link com.pelrara.sametime.im.Im#addImListener}and
 * {@link com.pelrara.sametime.im.Im#removeImListener}.
 */

public interface ImListener2 extends ImListener {

  /**
   * Called when a text message cannot be sent.
   * <P>
   * 
   * @param event the <tt>ImEvent</tt> object with details relating to the
   * event
   */
  void sendTextFailed(ImEvent event);

  /**
   * Called when a data message cannot be sent.
   * <P>
   * 
   * @param event the <tt>ImEvent</tt> object with details relating to the
   * event
   */
  void sendDataFailed(ImEvent event);  

}
