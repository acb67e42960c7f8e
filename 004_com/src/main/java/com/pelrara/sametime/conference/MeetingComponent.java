package com.pelrara.sametime.conference;

import com.pelrara.sametime.conference.event.MeetingComponentListener;

/**
 * The interface for the component which provides a conferencing service.
 * <P>
 * This interface must be implemented by any component providing a conferencing
 * service.  For example an audio/video component would implement this interface
 * and provide video conferencing services.
 * </P>
 *
 * @see MeetingComponentComp
 * @see MeetingComponentService
 *
 */
public interface MeetingComponent {

    /**
     * Returns true if this component can transmit and receive streams of information.
     *
     * @return      true if this component has started, false otherwise
     */
    public abstract boolean isStarted();

    /**
     * Returns true if the user is connected to the meeting
     * and streaming is allowed.
     *
     * @return      true if the user is connected to the meeting
     */
    public abstract boolean isConnected();

    /**
     * Adds a MeetingComponentListener to this component.
     * This method's the convenience function for adding a
     * listener to the MeetingComponent.  The same listener can be attached to
     * multiple instances of MeetingComponent.
     *
     * @param	l a	MeetingComponentListener.
     * @see #removeMeetingComponentListener
     * @see MeetingComponentListener
     */
    public abstract void addMeetingComponentListener(MeetingComponentListener l);

    /**
     * Removes this MeetingComponentListener object from the meeting component listener list.
     * This method's the convenience function for removing a
     * listener from the MeetingComponent.
     *
     * @param   l a MeetingComponentListener object.
     * @see #addMeetingComponentListener
     * @see MeetingComponentListener
     */
    public abstract void removeMeetingComponentListener(MeetingComponentListener l);

} // end of public interface MeetingComponent
