package com.pelrara.sametime.placessa;

/**
 * A listener of a user in a place that does nothing; extend it and override what is needed.
 */
public class UserInPlaceAdapter implements PlaceMemberListener {

  /**
   * Both methods are empty, so events that are not overridden are ignored.
   */
  public void attributeChanged(PlaceMemberEvent event) {}

  public void attributeRemoved(PlaceMemberEvent event) {}
}
