/*
 * Implements every MeetingComponentListener callback with an empty body. A subclass overrides only
 * the events it needs and silently ignores the rest.
 */
package com.pelrara.sametime.conference.event;

/**
 * Implementation of MeetingComponentListener interface (adapter)
 * @see com.pelrara.sametime.conference.event.MeetingComponentListener
 **/


public class MeetingComponentAdapter implements MeetingComponentListener
{
   
   public void componentStarted(final MeetingComponentEvent event) {}

   public void componentConnected(final MeetingComponentEvent event) {}
    
   public void componentConnectionFailed(final MeetingComponentEvent event) {}
    
   public void supportedVersionChanged(final MeetingComponentEvent event) {}
    
}
