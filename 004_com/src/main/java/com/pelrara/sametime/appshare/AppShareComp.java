/*
 * Hands out the AppShare for a meeting place. getAppShareForPlace stores the caller's service
 * manager and then asks the base class for the place's component. The createComponentForPlace
 * override builds each new AppShareImpl with that stored manager.
 */
package com.pelrara.sametime.appshare;

import com.pelrara.sametime.conference.MeetingComponent;
import com.pelrara.sametime.conference.MeetingComponentComp;
import com.pelrara.sametime.core.comparch.DuplicateObjectException;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.gdk.services.STServiceManager;
import com.pelrara.sametime.places.Place;

public class AppShareComp extends MeetingComponentComp implements AppShareService {

  /** The service manager of the last getAppShareForPlace call, handed to the component it creates. */
  private STServiceManager serviceManager = null;

  public AppShareComp(STSession session) throws DuplicateObjectException {
    super(AppShareService.COMP_NAME, session);
  }


  protected MeetingComponent createComponentForPlace(Place place,
      STSession session) {
    return new AppShareImpl(place, session, serviceManager);
  }


  /**
   * Synchronized so that if the base class builds the component during this call, it reads the
   * manager this call stored and not one from a concurrent caller.
   */
  public synchronized AppShare getAppShareForPlace(Place place, STServiceManager manager) {
    serviceManager = manager;
    return (AppShare) getComponentForPlace(place);
  }
}
