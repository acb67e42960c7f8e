/*
 * Relays conference events to the meeting factory component, which receives a factory event naming
 * the conference's place, with this relay as its source.
 */
package com.pelrara.sametime.conference;

import com.pelrara.sametime.conference.event.ConferenceEvent;
import com.pelrara.sametime.conference.event.ConferenceEventListener;
import com.pelrara.sametime.conference.event.MeetingFactoryEvent;

class MeetingFactoryEventRelay
   implements ConferenceEventListener
{
   private final MeetingFactoryComp factory;

   @Override
   public void handleConferenceEvent(ConferenceEvent event)
   {
      // Only event types 200 and 201 are passed on; every other type is dropped.
      if (event.getType() == 201 ||
          event.getType() == 200)
      {
         factory.fireMeetingFactoryEvent(
                                      new MeetingFactoryEvent(3,
                                                              event.getConference().getPlace(),
                                                              this));
      }
   }

   /**
    * The factory is set once here and used on every relayed event.
    */
   MeetingFactoryEventRelay(MeetingFactoryComp factory)
   {
      this.factory = factory;
   }
}
