package com.pelrara.sametime.wih;

import com.pelrara.sametime.core.comparch.DuplicateObjectException;
import com.pelrara.sametime.core.comparch.STComp;
import com.pelrara.sametime.core.comparch.STCompPart;
import com.pelrara.sametime.core.comparch.STEvent;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.util.Debug;

import java.util.Enumeration;
import java.util.Vector;

/**
 * WihComp is the component that provides Who Is Here functionality.
 *
 * @see WihService
 * @see WihServiceListener
 * @see WihInfo
 */
public final class
WihComp extends STComp
    implements WihService
{
    private WihPart impl = null;
    
    /**
     * Listeners are notified in the order they were added, each receiving the same event object.
     */
    private Vector listeners = new Vector();

    // javadoc inherited
    public void sendText(Integer placeId, String text)
    {
        // 2 is the id of a text send request
        postEvent(new WihEvent(this, 2,
				    placeId, text));
    }

    /**
     * Send data to the participants of the given Who Is Here session.
     *
     * @param placeId The place ID returned by enterPlace().
     *
     * @param dataType defines a category or type of data that the Who Is Here
     * session participant may be interested in.
     *
     * @param dataSubType defines a subtype of data that the Who Is Here session
     * participant may be interested in.
     *
     * @param data The actual information being sent.
     *
     * @see WihServiceListener#dataReceived
     */
    public void sendData(Integer placeId, 
   				   	      int    dataType, 
   						  int    dataSubType,
						  byte   data[])
    {
        // 1 is the id of a data send request
        postEvent(new WihEvent(this, 1, placeId,
                          		  dataType, dataSubType, data));
    }


    /**
     * Each fire method calls every listener in registration order. An empty list means no call and
     * no error.
     */
    private void fireUserEnteredPlace(WihEvent e)
    {
        Enumeration elements = listeners.elements();

        while (elements.hasMoreElements()) {
            WihServiceListener listener =
	        (WihServiceListener) elements.nextElement();
            listener.userEnteredPlace(e);
        }
    }
    
    private void fireDataReceived(WihEvent e)
    {
        Enumeration elements = listeners.elements();

        while (elements.hasMoreElements()) {
            WihServiceListener listener =
	        (WihServiceListener) elements.nextElement();
            listener.dataReceived(e);
        }
    }
      
    private void fireTextReceived(WihEvent e)
    {
        Enumeration elements = listeners.elements();

        while (elements.hasMoreElements()) {
            WihServiceListener listener =
	        (WihServiceListener) elements.nextElement();
            listener.textReceived(e);
        }
    }
        
    private void fireUserLeftPlace(WihEvent e)
    {
        Enumeration elements = listeners.elements();

        while (elements.hasMoreElements()) {
            WihServiceListener listener =
	        (WihServiceListener) elements.nextElement();
            listener.userLeftPlace(e);
        }
    }
    
    private void firePlaceLeft(WihEvent e)
    {
        Enumeration elements = listeners.elements();

        while (elements.hasMoreElements()) {
            WihServiceListener listener =
	        (WihServiceListener) elements.nextElement();
            listener.placeLeft(e);
        }
    }
    
    private void firePlaceEntered(WihEvent e)
    {
        Enumeration elements = listeners.elements();

        while (elements.hasMoreElements()) {
            WihServiceListener listener =
	        (WihServiceListener) elements.nextElement();
            listener.placeEntered(e);
        }
    }

    private void fireEnterPlaceFailed(WihEvent e)
    {
        Enumeration elements = listeners.elements();

        while (elements.hasMoreElements()) {
            WihServiceListener listener =
	        (WihServiceListener) elements.nextElement();
            listener.enterPlaceFailed(e);
        }
    }

    /**
     * Add another Who Is Here session listeners.
     *
     * @param l The Who Is Here session listener to be added.
     */
    public void addWihServiceListener( WihServiceListener l) {
        // addElement keeps duplicates, so a listener added twice is called twice per event.
        listeners.addElement(l);
    }
    
    /**
     * Remove a Who Is Here listener.
     *
     * @param l The Who Is Here session listener to be removed.
     */
    public void removeWihServiceListener( WihServiceListener l) {
        // Removes only the first matching entry; a listener that is not present is ignored.
        listeners.removeElement(l);
    }

    // javadoc inherited
    protected void start()
    {
        Debug.println(this + " Started");
    }
    
    // javadoc inherited
    protected void processSTEvent(STEvent ev)
    {
        // WihEvents never reach the base class, including request events with IDs 1 to 4.
        if (ev instanceof WihEvent)
        {
            dispatchWihEvent((WihEvent)ev);
        }
        else
        {
            super.processSTEvent(ev);
        }
    }

    /**
     * Creates the component and registers it with the given session.
     *
     * @param session The STSession to which this component belongs.
     *
     * @exception DuplicateObjectException Thrown if such a component already
     * exists for the session.
     */
    public WihComp(STSession session)
           throws DuplicateObjectException
    {
        super(WihService.COMP_NAME, session);
		// Create instance of component-specific implementation class
        impl = new WihPart(session);
 		// Register this component with the session.
        session.registerComponent( getName(), this );
    }

    /**
     * Delivers a WihEvent to the matching listener method.
     */
    protected void
    dispatchWihEvent(WihEvent e)
    {
        // Only the seven negative result IDs are delivered. Request IDs 1 to 4 match no case and
        // stay unconsumed.
        switch (e.getId())
        {
        case WihEvent.DATA_RECEIVED :
            fireDataReceived(e);
            // Marked consumed only after every listener has seen it.
            e.setConsumed(true);
            break;

        case WihEvent.ENTER_PLACE_FAILED :
            fireEnterPlaceFailed(e);
            e.setConsumed(true);
            break;

        case WihEvent.PLACE_ENTERED :
            firePlaceEntered(e);
            e.setConsumed(true);
            break;

        case WihEvent.PLACE_LEFT :
            firePlaceLeft(e);
            e.setConsumed(true);
            break;

        case WihEvent.TEXT_RECEIVED :
            fireTextReceived(e);
            e.setConsumed(true);
            break;

        case WihEvent.USER_ENTERED_PLACE :    
            fireUserEnteredPlace(e);
            e.setConsumed(true);
            break;
            
        case WihEvent.USER_LEFT_PLACE :    
            fireUserLeftPlace(e);
            e.setConsumed(true);
            break;
        }

    }
    
    /**
     * Requests to enter the Who Is Here session described by the given
     * information.
     * 
     * @param info The information of the session to enter.
     *
     * @return placeId	The id identifying this session in later calls and
     * events.
     */
    public Integer enterPlace(WihInfo info) {		
        // The id is chosen locally, before any server reply, so it can be returned at once and
        // passed straight to sendData, sendText or leavePlace.
        Integer placeId = STCompPart.getUniqueId();
        
        // 4 is the id of an enter place request
        postEvent(new WihEvent(this, 4,
				    placeId, info));
        
		return placeId;

    }

    /**
     * Leaves the Who Is Here session with the given id.
     * 
     */
    public void leavePlace(Integer placeId)
    {
        // 3 is the id of a leave place request
        postEvent(new WihEvent(this, 3,
                       placeId, 0));
    }

    // javadoc inherited
    protected void
    stop()
    {
        Debug.println(this + " Stopped");
    }
}
