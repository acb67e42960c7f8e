package com.pelrara.sametime.placessa;

import com.pelrara.sametime.core.comparch.STCompApi;

/**
 * Lets a server application provide activities to places: it is told of each request and
 * accepts it, after which the activity and its place are managed by this service.
 */
public interface ActivityService extends STCompApi {

  /**
   * Listeners are told of each activity requested in a place.
   */
  public void addActivityServiceListener(ActivityServiceListener listener);

  /**
   * @param data the activity's status sent to the place (may be null)
   */
  public void acceptActivity(MyActivity activity, byte[] data);
}
