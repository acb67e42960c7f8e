/*
 * Represents the local user's own presence in a place, extending UserInPlace with section-change
 * requests and two listener lists. Incoming events enter through processPlacesEvent: a MyselfEvent
 * is dispatched here to text, data or section listeners, and any other event goes to UserInPlace.
 * Listener Vectors are copied on write under the object's lock, so notification loops iterate
 * without locking. changeSection only sends a request, and the section field changes when a
 * SECTION_CHANGED event is dispatched.
 */
package com.pelrara.sametime.places;

import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.core.types.STLoginId;

import java.util.Enumeration;
import java.util.Vector;

public class MyselfInPlace extends UserInPlace
{

    private Vector sectionListeners;
    private Vector msgListeners;

    public void changeSection(Section section)
    {
        // Uses id 1 and the place id from memberImpl; the wanted section travels only as its
        // member id.
        MyselfEvent evt = new MyselfEvent(this, 1, memberImpl.placeId, section.getMemberId());
        memberImpl.sendEvent(evt);
    }

    protected void notifySectionChanged(MyselfEvent evt)
    {
        // Stored before listeners run, so they can read the new section from this object as well
        // as from the event.
        section = evt.getSection();
        Enumeration listeners = sectionListeners.elements();
        while(listeners.hasMoreElements())
            ((MySectionListener)listeners.nextElement()).sectionChanged(evt);

    }

    private void notifyDataReceived(MyselfEvent evt)
    {
        Enumeration listeners = msgListeners.elements();
        while(listeners.hasMoreElements())
            ((MyMsgListener)listeners.nextElement()).dataReceived(evt);

    }

    private void notifyTextReceived(MyselfEvent evt)
    {
        Enumeration listeners = msgListeners.elements();
        while(listeners.hasMoreElements())
            ((MyMsgListener)listeners.nextElement()).textReceived(evt);

    }

    public synchronized void addMyMsgListener(MyMsgListener l)
    {
        // Builds a modified copy and swaps it in, leaving any Enumeration taken by a running
        // notify loop on the old Vector.
        Vector v = (Vector)msgListeners.clone();
        v.addElement(l);
        msgListeners = v;
    }

    public synchronized void removeMyMsgListener(MyMsgListener l)
    {
        Vector v = (Vector)msgListeners.clone();
        v.removeElement(l);
        msgListeners = v;
    }

    public void processPlacesEvent(PlacesEvent evt)
    {
        // A MyselfEvent never reaches UserInPlace's handling, even when its id matches none of the
        // dispatch cases.
        if(evt instanceof MyselfEvent)
            dispatchMyselfEvent((MyselfEvent)evt);
        else
            super.processPlacesEvent(evt);
    }

    public synchronized void addMySectionListener(MySectionListener l)
    {
        Vector v = (Vector)sectionListeners.clone();
        v.addElement(l);
        sectionListeners = v;
    }

    protected void notifyChangeSectionFailed(MyselfEvent evt)
    {
        Enumeration listeners = sectionListeners.elements();
        while(listeners.hasMoreElements())
            ((MySectionListener)listeners.nextElement()).changeSectionFailed(evt);

    }

    protected MyselfInPlace(STSession session, Integer placeId, Section section, STId userId, String userClass, STLoginId logInId, short chatVersion)
    {
        super(session, placeId, section, userId, userClass, logInId, chatVersion, 4);
        msgListeners = new Vector();
        sectionListeners = new Vector();
    }

    private void dispatchMyselfEvent(MyselfEvent evt)
    {
        // Must precede notification so listeners calling evt.getMyself() receive this object.
        evt.setTarget(this);
        // An id outside the four cases notifies nobody and leaves the event unconsumed.
        switch(evt.getId())
        {
        case MyselfEvent.TEXT_RECEIVED: 
            notifyTextReceived(evt);
            // Set only after every listener returns, so a listener that throws leaves the event
            // unconsumed.
            evt.setConsumed(true);
            break;

        case MyselfEvent.DATA_RECEIVED: 
            notifyDataReceived(evt);
            evt.setConsumed(true);
            break;

        case MyselfEvent.SECTION_CHANGED: 
            notifySectionChanged(evt);
            evt.setConsumed(true);
            break;

        case MyselfEvent.CHANGE_SECTION_FAILED: 
            notifyChangeSectionFailed(evt);
            evt.setConsumed(true);
            break;
        }
    }

    public synchronized void removeMySectionListener(MySectionListener l)
    {
        Vector v = (Vector)sectionListeners.clone();
        v.removeElement(l);
        sectionListeners = v;
    }
}
