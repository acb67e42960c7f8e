package com.pelrara.sametime.placessa;

import com.pelrara.sametime.core.comparch.STCompApi;
import com.pelrara.sametime.core.constants.EncLevel;

/**
 * Lets a server application create and destroy persistent places and add or remove their
 * activities. The answers come to the PlacesAdminListeners.
 */
public interface PlacesAdminService extends STCompApi {

  public void addPlacesAdminListener(PlacesAdminListener listener);

  public void removePlacesAdminListener(PlacesAdminListener listener);

  /**
   * Returns at once; the answer arrives later as placeCreated or createPersistentPlaceFailed.
   */
  public void createPersistentPlace(String placeName, String orgName, String displayName, int placeType,
                                    String password, EncLevel encLevel);

  public void destroyPlace(String placeName, String orgName, int placeType);

  /** Destroys a place of no organization. */
  public void destroyPlace(String placeName, int placeType);

  /**
   * The answer arrives later as activityAdded or addActivityFailed; removal has only
   * activityRemoved.
   */
  public void addActivity(String placeName, int placeType, String orgName, int activityType, byte[] data);

  public void removeActivity(String placeName, int placeType, String orgName, int activityType);
}
