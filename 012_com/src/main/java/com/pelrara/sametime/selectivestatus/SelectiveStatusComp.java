/*
 * Fronts the selective status feature. It builds SelectiveStatusList objects with ids from
 * SelectiveStatusImpl, turns update and remove calls into SelectiveStatusEvent objects, answers
 * queries from the impl's cache and dispatches incoming status events to registered listeners.
 * Depending on StaticProps.m_putAllMessagesInDispatcherQueue, each request event is either passed
 * to sendEvent or handed straight to the impl on the caller's thread. SelectiveStatusEvents
 * reaching processSTEvent are routed by id to the matching listener method, using a copy of the
 * listener vector taken under the component lock.
 */
package com.pelrara.sametime.selectivestatus;

import com.pelrara.sametime.core.comparch.ComponentInstantiationException;
import com.pelrara.sametime.core.comparch.DuplicateObjectException;
import com.pelrara.sametime.core.comparch.STComp;
import com.pelrara.sametime.core.comparch.STEvent;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.types.STGroup;
import com.pelrara.sametime.core.types.STUser;
import com.pelrara.sametime.core.util.StaticProps;

import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SelectiveStatusComp extends STComp implements SelectiveStatusService
{	
    /**
     * Guarded by this; dispatch works on a copy taken under the same lock.
     */
    private Vector m_serviceListeners = new Vector();
    private boolean m_verbose = false;
    
    //Impl  
    private SelectiveStatusImpl m_impl;
    
    //Logger
    private Logger m_logger = Logger.getLogger("com.pelrara.sametime.selectivestatus");

    public SelectiveStatusComp(STSession stSession) throws DuplicateObjectException,ComponentInstantiationException
	{
		super("com.pelrara.sametime.selectivestatus.SelectiveStatusComp", stSession);
	
        // create the implementation
        m_impl = new SelectiveStatusImpl(stSession);
		
	    // register with component architecture
        stSession.registerComponent(getName(),this);
	}

    public synchronized void addSelectiveStatusListener(SelectiveStatusListener l)
    {
        if (m_serviceListeners != null) m_serviceListeners.addElement(l);
        
        //if the service is started, notify listener (81: service available)
        if (m_impl.isServiceUp())
        { 
            sendEvent( new SelectiveStatusEvent( this,
												81) );
        }
    }
    
    public synchronized void removeSelectiveStatusListener(SelectiveStatusListener l)
    {
        // Vector.remove(Object) drops only the first equal entry, so a listener added twice
        // remains registered once.
        m_serviceListeners.remove(l);
    }
    
    public SelectiveStatusList  createList(boolean sdef, boolean tdef, short dstatus, short tstatus, STUser[] users)
   
	{
        // The list is built here with the next id from the impl; nothing is sent by this call.
        SelectiveStatusList list = new SelectiveStatusList(sdef, tdef, dstatus, tstatus, users, m_impl.getNewListId());
        return list;
	}

    public SelectiveStatusList createList(boolean sdef, boolean tdef, short dstatus, short tstatus, STGroup[] groups)    
	{
        SelectiveStatusList list = new SelectiveStatusList( sdef, tdef, dstatus, tstatus, groups, m_impl.getNewListId());
        return list;
	}

    
    public SelectiveStatusList createList(boolean sdef, boolean tdef, short dstatus, short tstatus, STUser[] users, STGroup[] groups)    
	{
        SelectiveStatusList list = new SelectiveStatusList(sdef, tdef, dstatus, tstatus, users, groups, m_impl.getNewListId());
        return list;
	}

	
	

	//override
 	protected void processSTEvent (STEvent e)
	{
		// Events of any other class go to the superclass handler.
		if (e instanceof SelectiveStatusEvent)
			notifySelectiveStatusEventListeners((SelectiveStatusEvent) e);
		else	
			super.processSTEvent(e);	
	}


	private void notifySelectiveStatusEventListeners(SelectiveStatusEvent e)
	{
		// Re-points the event to this component before dispatch, so listeners always see the
		// component as source.
		e.setSource(this);
		
		Vector listeners = null;
		
		synchronized (this)
		{
			// The copy lets listener callbacks add or remove listeners without disturbing this
			// loop, and no callback runs while the lock is held.
			listeners = (Vector) m_serviceListeners.clone();			
		}
		
		int len = listeners.size();
		SelectiveStatusListener aListener;
		
		for(int i = 0; i < len; i++)  
        {
            aListener = (SelectiveStatusListener) listeners.get(i);
            
            // Each listener gets the one callback matching the event id, for example 82 calls
            // serviceUnavailable; ids outside these six cases reach no callback.
            switch(e.getId())
			{
				//list updated
	            case -32766:
	                	aListener.statusListUpdated(e);
	                    break;
	                    
	            //list update failed
	            case -32750:
	                	aListener.statusListUpdatedFailed(e);
	                    break;
	                    
	            //list removed
	            case -32765:
	                	aListener.statusListRemoved(e);
	                    break; 
	                    
	            //list removal failed
	            case -32749:
   	                	aListener.statusListRemovedFailed(e);
   	                    break; 
    	                    
	            //service available
	            case 81:
	                	aListener.serviceAvailable(e);
	                    break;
	                    
	            //service unavailable
	            case 82:
	                	aListener.serviceUnavailable(e);
	                    break;

			}			
        }
	}

	
    //----------------------------------------------------------------------
	//Get methods return internal data which belong to SelectiveStatusCache
	//
    //----------------------------------------------------------------------
 	public SelectiveStatusList[] getByTrigger(short triggerStatus)
	{
	    msg("SelectiveStatusComp.getByTrigger()");
	    return m_impl.getCache().getByTriggerStatus(triggerStatus);
	}
	
	public SelectiveStatusList[] getByDisplay(short displayStatus)
	{
	    msg("SelectiveStatusComp.getByDisplay()");
	    return m_impl.getCache().getByDisplayStatus(displayStatus);
	}
	
	public SelectiveStatusList[] getByDisplayAndTrigger(short displayStatus, short triggerStatus)
	{
	    msg("SelectiveStatusComp.getByDisplayAndTrigger()");
	    return m_impl.getCache().getByDisplayAndTriggerStatus(displayStatus, triggerStatus);
	}
	
	public SelectiveStatusList[] getAll()
	{
	    msg("SelectiveStatusComp.getAll()");
	    return m_impl.getCache().getAllLists();
	}	   
	
	public void remove(SelectiveStatusList list)
	{
	    if (list != null)
	    {
		    msg("SelectiveStatusComp.remove()" + list.getListId());
		    // The event, with id 3 and carrying the list, goes either to sendEvent or straight to
		    // submitRemoveList.
		    SelectiveStatusEvent e = new SelectiveStatusEvent(this, 3, list);
		    
		    // either queue the event for the dispatcher thread or submit it directly
		    if(StaticProps.m_putAllMessagesInDispatcherQueue)
		    	sendEvent(e);
		    else
		    	m_impl.submitRemoveList(e);	    
	    }
	    else
	    {
	        // A null list only produces a log line; no event is created.
	        msg("remove(list): null list.");
	    }
	}

	public void remove(SelectiveStatusList[] lists)
	{
	    if (lists != null && lists.length > 0)
	    {
	        int len = lists.length;
	        
	        // Each element is handled on its own; for example [a, null, b] yields two events and
	        // logs "null list[1]".
	        for(int i = 0; i < len; i++)
	        {
	            if (lists[i] != null)
	            {
	        	    msg("SelectiveStatusComp.remove()" + lists[i].getListId());
	        	    SelectiveStatusEvent e = new SelectiveStatusEvent(this, 3, lists[i]);
	        	    
	        	    if(StaticProps.m_putAllMessagesInDispatcherQueue)
	        		    sendEvent( e );
	        	    else
	        	    	m_impl.submitRemoveList(e);
	            }
	            else
	            {
	                msg("remove(lists): null list[" + i + "].");
	            }
	        }
	    }
	    else
	    {
	        msg("remove(lists[]): null lists[].");
	    }	    
	}
	
	
	public void update(SelectiveStatusList list)
	{
	    if (list != null)
	    {
		    msg("SelectiveStatusComp.update() listId= "  + list.getListId());
		    // Same routing as remove, but the event has id 4 and the direct path goes to
		    // handleUpdateStatus.
		    SelectiveStatusEvent e = new SelectiveStatusEvent(this, 4, list);
		    	    
	        if(StaticProps.m_putAllMessagesInDispatcherQueue)
	        	sendEvent( e );
	        else
	        	m_impl.handleUpdateStatus(e);
	    }
	    else
	    {
	        msg("update(list): null list");
	    }	    
	}
	
	
	public void update(SelectiveStatusList[] lists)
	{
	    // Logs the array length, or 0 for a null array, before any checks.
	    msg("update(SelectiveStatusList[] lists):" + (lists != null ? lists.length : 0));
	    if (lists != null && lists.length > 0)
	    {
	        int len = lists.length;
	        
	        // A null element is logged with its index and skipped; the remaining lists are still
	        // sent.
	        for(int i = 0; i < len; i++)
	        {
	            if (lists[i] != null)
	            {
	        	    msg("SelectiveStatusComp.update()" + i + "  " + lists[i].getListId());
	        	    SelectiveStatusEvent e = new SelectiveStatusEvent(this, 4, lists[i]);
	        	    if(StaticProps.m_putAllMessagesInDispatcherQueue)
	        		    sendEvent( e );
	        	    else
	        	    	m_impl.handleUpdateStatus(e);
	            }
	            else
	            {
	                msg("update(lists[]): null list[" + i + "].");
	            }
	        }
	    }
	    else
	    {
	        msg("update(lists[]): null lists[]");
	    }	    
	}

//****************************************************************************
// supporting methods	
//****************************************************************************		
	private void msg(String text)
	{
		// Console output and the FINER log are independent, so a message can go to either, both or
		// neither.
		if (m_verbose)
			System.out.println("SelectiveStatusComp: " + text);

        if(m_logger.isLoggable(Level.FINER)) { m_logger.logp(Level.FINER, getClass().getName(), "msg", text);};
	}
	
}
