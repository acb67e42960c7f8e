package com.pelrara.sametime.conference;

import com.pelrara.sametime.util.visitor.ToggleItem;
import com.pelrara.sametime.util.visitor.TwoTypeVisitorAdapter;

/** Visitor that passes connection and state changes on to its
 * MeetingComponentImpl.
*/
class ChannelActivityHandler
extends TwoTypeVisitorAdapter
{
    // -- The encapsulated MeetingComponentImpl object --
    private final MeetingComponentImpl conference;
   /** The flag indicates the connection state. */
    public void visitPrimary( ToggleItem item ) 
    {
       // The primary toggle carries the connection state.
       conference.onConnectionChanged( item.isFlagged());
    }
    /**
    ** Passes the level and active flag of a state change.
    */
    public void visitSecondary( ToggleItem item ) 
    {
        // The secondary toggle carries a state change: its level and whether it is active are
        // passed on.
        conference.onStateChanged( item.getLevel(), item.isActive());
    }

    /** Creates a new ChannelActivityHandler object for the specified 
    ** MeetingComponentImpl object. */
    ChannelActivityHandler( MeetingComponentImpl conference ) 
    {
      this.conference = conference;
    }

}
