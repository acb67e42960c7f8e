/*
 * Tracks whether the local viewer is driving the shared session, based on the timing of local
 * input, and publishes the result as the shared who's-controlling attribute. activityDetected
 * stamps each local input. The base class's 200 ms timer calls processTimer, which takes control
 * when input is under one second old and releases it when input is over two seconds old.
 * initializeAttributes prepares both values and publishes not-controlling first.
 */
package com.pelrara.sametime.appshare;

import com.pelrara.sametime.core.types.STExtendedAttribute;
import com.pelrara.sametime.places.MyselfInPlace;

public final class ViewerControlIndicator extends ControlIndicator {
  private long timeOfLastLocalActivity = 0;
  private static final /*final*/ int INACTIVITY_TIMEOUT = 2000; //ms

  private static final /*final*/ int INTENTIONAL_USE_THRESHOLD = 1000; //ms

  private static final /*final*/ String VIEWER_NOT_CONTROLLING_PREFIX = "0;";
  private STExtendedAttribute VIEWER_NOT_CONTROLLING;
  private static final /*final*/ String VIEWER_CONTROLLING_PREFIX = "1;";
  private STExtendedAttribute VIEWER_CONTROLLING;

  public ViewerControlIndicator(MyselfInPlace user) {
    super(user);
  }

  protected void processTimer() {
    long timeSinceLastActivity = System.currentTimeMillis() - this.timeOfLastLocalActivity;

    // The gap between the 1000 ms and 2000 ms thresholds stops the attribute from flipping on
    // every tick. For example, input 1500 ms old leaves either state unchanged.
    if (this.currentlyInControl()) {
      if (timeSinceLastActivity > INACTIVITY_TIMEOUT) {
        currentlyInControl = false;

        this.getLocalUser().changeAttribute(VIEWER_NOT_CONTROLLING);
      }
    } else {
      if (timeSinceLastActivity < INTENTIONAL_USE_THRESHOLD) {
        currentlyInControl = true;

        this.getLocalUser().changeAttribute(VIEWER_CONTROLLING);
      }
    }
  }

  public void activityDetected() {
    this.timeOfLastLocalActivity = System.currentTimeMillis();
  }

  protected void initializeAttributes(String initials) {
    super.initializeAttributes(initials);
    VIEWER_NOT_CONTROLLING = new STExtendedAttribute(WHOS_CONTROLLING_ATTRIBUTE_ID, VIEWER_NOT_CONTROLLING_PREFIX + initials);
    VIEWER_CONTROLLING = new STExtendedAttribute(WHOS_CONTROLLING_ATTRIBUTE_ID, VIEWER_CONTROLLING_PREFIX + initials);
    this.getLocalUser().changeAttribute(VIEWER_NOT_CONTROLLING);
  }
}
