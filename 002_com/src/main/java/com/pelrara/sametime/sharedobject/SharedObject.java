package com.pelrara.sametime.sharedobject;

import com.pelrara.sametime.event.EventVisitor;

/**
 * The SharedObject interface provides generic object 
 */
public interface SharedObject {
   
    /**
     * The service ID used by the Shared Object service. 
     */
    
    public static final int SERVICE_ID = 37131;

    /**
     * Close this shared object session.
     */
    public void disconnect();
    
     /**
     * Commit the properties of a shared object.
     */
    public void commit(SharedObjectProperties props);

    /**
     * Ask for the stored objects of the given type.
     */
    public void loadObjects(String type);

    /**
     * Delete the shared object with the given id.
     */
    public void deleteObject(String id);    

    /**
     * Save the properties of a shared object.
     */
    public void save(SharedObjectProperties props) ;
    
    /**
     * @return true if the session is connected
     */
    
    public boolean isConnected();
    
    /**
     * Remove an observer from this session.
     */
    public void removeObserver(EventVisitor observer);
     /**
     * Add an observer to this session.
     */
    public void addObserver(EventVisitor observer);
   
}
