package com.pelrara.sametime.conference;

import com.pelrara.sametime.core.comparch.DuplicateObjectException;
import com.pelrara.sametime.core.comparch.STComp;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.diagnostics.STDiagnostics;
import com.pelrara.sametime.gdk.services.STServiceManager;
import com.pelrara.sametime.places.Place;
import com.pelrara.sametime.places.PlaceAdapter;
import com.pelrara.sametime.places.PlaceEvent;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The top-level implementation of a conferencing component.
 * <P>
 * <DL><STRONG>Lotus Sametime Connect</STRONG>
 * <DD>The scheme for obtaining a particular <code>MeetingComponent</code> object is as follows.
 * Note that the actual instance of <code>MeetingComponent</code> returned depends on the
 * particular implementation of the <code>MeetingComponent</code> interface.
 * The process is:
 * <ol>
 * <li>Create the <code>Place</code> object to which you wish to connect.
 * <li>Create the <code>STSession</code> into which you wish the
 *     already created <code>Place</code> to be used.
 * <li>Create the instance of the <code>MeetingComponentService</code> which
 *     you want to use.
 * <li>Obtain an instance of the <code>MeetingComponent</code> from the
 *     call to the <code>MeetingComponentService</code> instance's <code>getComponentForPlace</code>
 *     method.
 * </DD>
 * </DL>
 *
 */
public abstract class MeetingComponentComp extends STComp implements MeetingComponentService {

//---------------------------------------------------------------------------//
//  Static Section                                                           //
//---------------------------------------------------------------------------//
    static private STDiagnostics Diagnostics = STDiagnostics.createDiagnostics("MeetingComponentComp");

    /**
     * Maps each Place to the MeetingComponentImpl created for it. It is created lazily by
     * getComponentTable, so always read it through that method.
     */
    private Hashtable Component_Table = null;
    /**
     * One handler is shared by every place this object serves, so removing it from one place does
     * not affect the others.
     */
    private PlaceHandler placeHandler = new PlaceHandler();


    /**
     * Constructs a MeetingComponentComp object with the specified name.
     *
     * @param name The name of the component
     * @param creator The STSession object associated with this component
     * @throws com.pelrara.sametime.core.comparch.DuplicateObjectException An object of the same name is already registered with this session
     */
    public MeetingComponentComp( String name, STSession creator ) throws DuplicateObjectException {
        super(name, creator);
        // Registers under getName() right after the superclass is built. A name already in use on
        // this session fails here, before any component table exists.
        creator.registerComponent( getName(), this);
    }


    public synchronized void stop() {
        Diagnostics.notifyOutput("stop");

        // go through our table and stop all the components we created
        Hashtable components = getComponentTable();
        MeetingComponentImpl dc = null;

        // Every value must be a MeetingComponentImpl. The cast sits outside the try, so any other
        // value would end the loop early.
        Enumeration e = components.elements();
        while(e.hasMoreElements()) {
            dc = (MeetingComponentImpl)e.nextElement();
            // A failure in one component is logged, and the remaining components are still
            // stopped.
            try {
                dc.stop();
            } catch(Exception ee) {
                Diagnostics.exceptionOutput("stop", ee);
            }
        } // end while
        // The table is cleared only after all the stops, so a later getComponentForPlace builds
        // fresh components.
        components.clear();

        super.stop();
    }


    /**
     * Synchronized, so concurrent callers asking for the same place share one component. Places
     * are matched through Hashtable, which uses their equals and hashCode. A null place throws
     * from Hashtable.
     */
    public synchronized MeetingComponent getComponentForPlace(Place place, STServiceManager svcm) {
        MeetingComponentImpl meeting = null;
        Hashtable components = getComponentTable();

        // see if we already have a conference for the given place
        meeting = (MeetingComponentImpl)components.get(place);

        if(meeting == null) {
            Diagnostics.traceOutput("getComponentForPlace: creating component");

            // The subclass must return a non-null MeetingComponentImpl. Otherwise the cast or the
            // Hashtable put fails.
            meeting = (MeetingComponentImpl)createComponentForPlace(place, getSession(), svcm);
            components.put(place, meeting);
            meeting.start();
            // The handler is added only when a component is first created. Its left and
            // enterFailed events then drop that component again.
            place.addPlaceListener(placeHandler);
        } else {
            Diagnostics.traceOutput("getComponentForPlace: reusing component");
        } // end if-else

        return(meeting);
    }

    //-----------------------------------------------------------------------
    /**
     * Removes the meeting component.
     *
     * @param place The place associated with the meeting component being removed
     */
    //-----------------------------------------------------------------------
    protected synchronized void removeComponentForPlace(Place place) {
        // A null place is ignored, since Hashtable does not accept null keys.
        if(place == null) {
            return;
        }

        Hashtable components = getComponentTable();
        MeetingComponentImpl meeting = null;

        meeting = (MeetingComponentImpl)components.get(place);

        if(meeting != null) {
            Diagnostics.traceOutput("removeComponentForPlace");

            Object oldMeeting = components.remove(place);

            if(oldMeeting == null)
                Diagnostics.traceOutput("removeComponentForPlace: component was NOT removed");
            else
                Diagnostics.traceOutput("removeComponentForPlace: component WAS removed");

            meeting.stop();
        } else
            Diagnostics.traceOutput("removeComponentForPlace: component was NOT found");

        // Runs whether or not a component was found, so the handler is detached in both cases.
        place.removePlaceListener(placeHandler);
    }



    /**
     * Returns the container for the conference components that are created.
     * If the container has not been created, then it is created by the method.
     * Subclasses can override this method to create their own specialized Meeting component
     * container.
     *
     * @return             The Hashtable used to hold the Meeting Components
     */
    protected synchronized Hashtable getComponentTable() {
        // Synchronized with the other methods, so only one table is ever created.
        if(Component_Table == null)
            Component_Table = new Hashtable();

        return(Component_Table);
    }

    /**
     * Creates a MeetingComponent for the given Place and associated
     * with the given STSession.
     * <BR>NOTE:  Subclasses are required to support creating the Meeting Component.
     *
     * @param place        the place the new component belongs to
     * @param session      the session associated with the new component
     * @param svcm        a handle to the service manager
     * @return             the new MeetingComponent instance
     */
    abstract protected MeetingComponent createComponentForPlace(Place place, STSession session, STServiceManager svcm);


    //---------------------------------------------------------------------------//
    //  class PlaceHandler                                                       //
    //---------------------------------------------------------------------------//
    /**
     * Listens for and handles place events.
     */
    class PlaceHandler extends PlaceAdapter {

        /**
         * A failed entry removes the component that getComponentForPlace already created and
         * started for this place.
         */
        public void enterFailed(PlaceEvent e) {
            removeComponentForPlace(e.getPlace());
        }

        public void left(PlaceEvent e) {
            Diagnostics.traceOutput("left place " + e.getPlace().getName());
            removeComponentForPlace(e.getPlace());
        }
    } // end of class PlaceHandler

} // end of class MeetingComponentComp
