package com.pelrara.sametime.placessa;

import java.util.EventListener;

/**
 * Receives the attribute changes of a place member.
 */
public interface PlaceMemberListener extends EventListener {

  /**
   * Called after the member stored the attribute, so replays to listeners added later include it.
   */
  public void attributeChanged(PlaceMemberEvent event);

  public void attributeRemoved(PlaceMemberEvent event);
}
