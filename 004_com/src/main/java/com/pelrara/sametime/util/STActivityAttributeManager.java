package com.pelrara.sametime.util;

import com.pelrara.sametime.core.types.STExtendedAttribute;
import com.pelrara.sametime.diagnostics.STDiagnostics;
import com.pelrara.sametime.places.Activity;
import com.pelrara.sametime.places.ActivityAdapter;
import com.pelrara.sametime.places.PlaceMemberEvent;
import com.pelrara.sametime.util.event.STActivityAttributeManagerEvent;
import com.pelrara.sametime.util.event.STActivityAttributeManagerListener;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
    This object owns a set of attributes for a given activity.  It updates the
    activity attributes as they change.  When the activity's attribute updates
    complete, this object fires an event.
**/
public class STActivityAttributeManager
{
    private static STDiagnostics Diagnostics =
        STDiagnostics.createDiagnostics( "STActivityAttributeManager" );

    private Vector Listener_List = null;
    private Activity Managed_Activity = null;
    private Vector Required_Attribute_Id_List = null;
    private Hashtable Attributes_By_Id = null;
    private boolean Attributes_Completed = false;
    private ActivityHandler Activity_Handler = null;

    /**
        Default constructor.
    **/
    public STActivityAttributeManager()
    {
    }

    /**
        Connects this STAttributeManager to its activity
    **/
    public void start( Activity activity )
    {
        Managed_Activity = activity;

        if ( getRequiredAttributeIdList().size() == 0 )
        {
            // no attributes are needed so fire attributes complete event
            setAttributesCompleted( true );
        }
        else if ( Managed_Activity != null )
        {
            // listen for attribute updates on the activity
            Activity_Handler = new ActivityHandler();
            Managed_Activity.addActivityListener( Activity_Handler );
        }
    }

    /**
        Disconnects this STAttributeManager from its activity
    **/
    public void stop()
    {
        if ( Activity_Handler != null )
        {
            // Remove listener from activity
            Managed_Activity.removeActivityListener( Activity_Handler );
        }
    }

    /**
        Returns the Activity being managed
    **/
    public Activity getActivity()
    {
        return Managed_Activity;
    }

    /**
        Adds an attribute id that the Activity is required to set before
        the manager has completed its updates
    **/
    public void addRequiredAttributeId( int attributeId )
    {
        getRequiredAttributeIdList().addElement( new Integer( attributeId ) );
    }

    /**
        Gets the attribute with the given id.
    **/
    public STExtendedAttribute getAttribute( int attributeId )
    {
        // Boxes the id so it matches the Integer keys in the table.
        return getAttribute( new Integer( attributeId ) );
    }
    public STExtendedAttribute getAttribute( Integer attributeId )
    {
        return (STExtendedAttribute)getAttributesById().get( attributeId );
    }

    /**
        Adds an attribute to be managed by this object
    **/
    protected void addAttribute( STExtendedAttribute attribute )
    {
        Integer attributeId = new Integer( attribute.getKey() );

        // store attribute in table
        getAttributesById().put( attributeId, attribute );

        // check if required attributes have been completed or not
        Vector requiredIds = getRequiredAttributeIdList();
        // Each id's first arrival fires a complete event if the list becomes empty. Once empty,
        // any further attribute fires the event again.
        requiredIds.removeElement( attributeId );
        if ( requiredIds.size() == 0 )
        {
            setAttributesCompleted( true );
        }
    }

    /**
        Indicates whether the attributes have been completed or not
    **/
    protected void setAttributesCompleted( boolean attributesCompleted )
    {
        Attributes_Completed = attributesCompleted;
        if ( Attributes_Completed )
        {
            try
            {
                // fire activity attribute manager event (type 1: attributes complete)
                // to alert listeners that the attributes have updated
                fireActivityAttributeManagerEvent(
                    new STActivityAttributeManagerEvent( 1, this ) );
            }
            catch ( Exception e )
            {
                Diagnostics.exceptionOutput( "setAttributesComplete", e );
            }
        }
    }

    /**
        Returns true if the attributes have been completed otherwise
        it returns false.
    **/
    public boolean isAttributesCompleted()
    {
        return Attributes_Completed;
    }

    /**
        Adds a STActivityAttributeManagerListener to the list of listeners
    **/
    public void addActivityAttributeManagerListener(
        STActivityAttributeManagerListener listener )
    {
        getListenerList().addElement( listener );

        // the attribute manager is already done so we should
        //	deliver the event right away if not, then when
        //	we finally do finish and we removed require
        //	attributes/fire this event, the listener has
        //	been added yet
        if ( isAttributesCompleted() )
        {
            try
            {
                new STActivityAttributeManagerEvent( 1, this )
                    .deliver( listener );
            }
            catch ( Exception e )
            {
                Diagnostics.exceptionOutput( "addActivityAttributeManagerListener", e );
            }
        }
    }

    /**
        Removes a STActivityAttributeManagerListener from the list of listeners
    **/
    public void removeActivityAttributeManagerListener(
        STActivityAttributeManagerListener listener )
    {
        getListenerList().removeElement( listener );
    }

    /**
        Delivers the given event to the listeners
    **/
    protected void fireActivityAttributeManagerEvent(
        STActivityAttributeManagerEvent event )
    {
        // A snapshot is iterated, so listeners may add or remove themselves during delivery. A
        // failing listener is logged and the rest are still called.
        Vector list = (Vector)getListenerList().clone();
        for ( Enumeration e = list.elements(); e.hasMoreElements(); )
        {
            try
            {
                event.deliver( (STActivityAttributeManagerListener)e.nextElement() );
            }
            catch ( Exception exception )
            {
                Diagnostics.exceptionOutput( "fireActivityAttributeManagerEvent", exception );
            }
        }
    }

    /**
        Returns the Vector of listeners
    **/
    protected synchronized Vector getListenerList()
    {
        if ( Listener_List == null )
        {
            Listener_List = new Vector();
        }
        return Listener_List;
    }

    /**
        Returns the hashtable of activity attributes.
    **/
    protected synchronized Hashtable getAttributesById()
    {
        if ( Attributes_By_Id == null )
        {
            Attributes_By_Id = new Hashtable();
        }
        return Attributes_By_Id;
    }

    /**
        Returns the list of required attribute ids for the Activity
    **/
    protected synchronized Vector getRequiredAttributeIdList()
    {
        if ( Required_Attribute_Id_List == null )
        {
            Required_Attribute_Id_List = new Vector();
        }
        return Required_Attribute_Id_List;
    }

    /**
        Listens for attribute updates to the activity
    **/
    class ActivityHandler extends ActivityAdapter
    {
        public void attributeChanged( PlaceMemberEvent event )
        {
            addAttribute( event.getAttribute() );
        }
    }
}
