package com.pelrara.sametime.placessa;

/**
 * Receives what happens to a place: its sections and activities, its allowed users, and leaving
 * it.
 */
public interface PlaceListener extends PlaceMemberListener {

  /**
   * Implementers must also handle attributeChanged and attributeRemoved, inherited from
   * PlaceMemberListener, for the place itself.
   */
  public void placeLeft(PlaceEvent event);

  public void sectionAdded(PlaceEvent event);

  public void activityAdded(PlaceEvent event);

  public void activityRemoved(PlaceEvent event);

  public void addAllowedUsersFailed(PlaceEvent event);

  public void removeAllowedUsersFailed(PlaceEvent event);

  public void allowedUsersAdded(PlaceEvent event);

  public void allowedUsersRemoved(PlaceEvent event);
}
