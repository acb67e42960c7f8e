package com.pelrara.sametime.placessa;

/**
 * A PlacesAdminListener that does nothing; extend it and override what is needed.
 */
public class PlacesAdminAdapter implements PlacesAdminListener {

  /**
   * All six handlers ignore their events, failures included.
   */
  public void placeCreated(PlacesAdminEvent event) {}

  public void createPersistentPlaceFailed(PlacesAdminEvent event) {}

  public void placeDestroyed(PlacesAdminEvent event) {}

  public void activityAdded(PlacesAdminEvent event) {}

  public void addActivityFailed(PlacesAdminEvent event) {}

  public void activityRemoved(PlacesAdminEvent event) {}
}
