/*
 * Claims control for the local host whenever no remote activity has been reported for more than
 * two seconds, and publishes that through the shared who's-controlling attribute. The base class's
 * timer calls processTimer every 200 ms. activityDetected stamps the time of remote input.
 * initializeAttributes builds both host values during construction and publishes the
 * not-controlling one first.
 */
package com.pelrara.sametime.appshare;

import com.pelrara.sametime.core.types.STExtendedAttribute;
import com.pelrara.sametime.places.MyselfInPlace;

public final class HostControlIndicator extends ControlIndicator {
  private long timeOfLastRemoteActivity = 0;
  private static final /*final*/ int INACTIVITY_TIMEOUT = 2000; //ms

  private static final /*final*/ String HOST_NOT_CONTROLLING_PREFIX = "2;";
  private STExtendedAttribute HOST_NOT_CONTROLLING;
  private static final /*final*/ String HOST_CONTROLLING_PREFIX = "3;";
  private STExtendedAttribute HOST_CONTROLLING;

  public HostControlIndicator(MyselfInPlace user) {
    super(user);
  }

  protected void processTimer() {
    long timeSinceLastRemoteActivity = System.currentTimeMillis() - this.timeOfLastRemoteActivity;

    // Because the last-activity time starts at 0, the first tick sees a huge gap and claims
    // control at once. Nothing in this class clears the flag again; only the base class's shutdown
    // does.
    if (!this.currentlyInControl() &&
      (timeSinceLastRemoteActivity > INACTIVITY_TIMEOUT)) {
      currentlyInControl = true;

      this.getLocalUser().changeAttribute(HOST_CONTROLLING);
    }
  }

  public void activityDetected() {
    this.timeOfLastRemoteActivity = System.currentTimeMillis();
  }
  protected void initializeAttributes(String initials) {
    super.initializeAttributes(initials);
    HOST_NOT_CONTROLLING = new STExtendedAttribute(WHOS_CONTROLLING_ATTRIBUTE_ID, HOST_NOT_CONTROLLING_PREFIX + initials);
    HOST_CONTROLLING = new STExtendedAttribute(WHOS_CONTROLLING_ATTRIBUTE_ID, HOST_CONTROLLING_PREFIX + initials);
    this.getLocalUser().changeAttribute(HOST_NOT_CONTROLLING);
  }
}
