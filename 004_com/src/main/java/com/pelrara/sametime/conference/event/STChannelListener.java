package com.pelrara.sametime.conference.event;

import java.util.EventListener;

/**
 *    The listener interface for receiving STChannelEvents.
 */
public interface STChannelListener extends EventListener
{
   /**
    * STChannelEvent callback method.
    */
   public void handleChannelEvent(STChannelEvent e);
}
