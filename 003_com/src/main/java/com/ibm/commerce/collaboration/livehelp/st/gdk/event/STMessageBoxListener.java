/*
 * Callback interface through which STMessageBoxEvent instances reach their receiver.
 */
package com.ibm.commerce.collaboration.livehelp.st.gdk.event;

public interface STMessageBoxListener
{
  public void handleMessageBoxEvent(final STMessageBoxEvent message_box_event);
}
