/*
 * Turns each frame update into an app-share event: the update's retry count becomes the event's
 * first value and selects the viewer's action list, sent with code 3 through fireAppShareEvent.
 */
package com.pelrara.sametime.appshare;

import com.pelrara.sametime.appshare.event.AppShareEvent;
import com.pelrara.sametime.appshare.frame.FrameAdapter;
import com.pelrara.sametime.appshare.frame.FrameEvent;

class ActionEventRelay extends FrameAdapter {

  public void frameUpdated(FrameEvent frameevent) {
    int i = frameevent.getRetryCount();
    controller.fireAppShareEvent(new AppShareEvent(i, AppShareManager.getViewer(controller).getActions(i), 3, this));
  }

  ActionEventRelay(AppShareManager appsharecontroller) {
    controller = appsharecontroller;
  }

  private final AppShareManager controller;
}
