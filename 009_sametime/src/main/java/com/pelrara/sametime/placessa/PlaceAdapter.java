package com.pelrara.sametime.placessa;

/**
 * A PlaceListener that does nothing; extend it and override what is needed.
 */
public class PlaceAdapter implements PlaceListener {

  /**
   * Every method ignores its event, the inherited attribute methods too, so a subclass overrides
   * only what it needs.
   */
  public void attributeChanged(PlaceMemberEvent event) {}

  public void attributeRemoved(PlaceMemberEvent event) {}

  public void placeLeft(PlaceEvent event) {}

  public void sectionAdded(PlaceEvent event) {}

  public void activityAdded(PlaceEvent event) {}

  public void activityRemoved(PlaceEvent event) {}

  public void addAllowedUsersFailed(PlaceEvent event) {}

  public void removeAllowedUsersFailed(PlaceEvent event) {}

  public void allowedUsersAdded(PlaceEvent event) {}

  public void allowedUsersRemoved(PlaceEvent event) {}
}
