package com.pelrara.sametime.awareness;

import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.core.types.STServer;

import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

/*
 * STWatchedServer extends STServer and implements STWatchedObject 
 * STUser is sub class in the USer branch of STObject (STUser, STGroup, STServer etc),
 * here the WatchedServer (a server object to watch for) 
 * it also includes methods for server attributes which is encapsulated by Hashtable
 * 
 */
public class STWatchedServer extends STServer implements STWatchedObject {
		
        
        /**
         * The table is created here and getAttributes returns it directly, so callers mutate the
         * server's own attributes; it is never null unless reassigned.
         */
        private java.util.Hashtable m_attributes = new Hashtable ();
        private Logger m_logger = Logger.getLogger("com.pelrara.sametime.awareness");
	
        /**
        Creates a server with the given ID, name, and description.
        @param id server's ID.
        @param name name of the server.
        
        
        */
        protected STWatchedServer(STId id, String name, String desc)
        {
            super(id, name, desc);
            
        }
        /*
        * Gets the server's attributes names
        * @return server's attributes names
        */
        public Hashtable getAttributes()
        {
            return m_attributes;
        }
        
        
        /**
        Clones this object.
        @return clone
        
        */
        public Object clone()
        {
            STWatchedServer that = null;
            try {
                // The clone shares nothing mutable with this object except through super; the
                // attribute table is copied just below so edits to one do not show in the other.
                that = (STWatchedServer)super.clone();
                if (null != m_attributes) {
                    that.m_attributes = (Hashtable)m_attributes.clone();
                }
            }
            catch (CloneNotSupportedException e) {
                if (m_logger.isLoggable(Level.WARNING)) {
                   m_logger.log(Level.WARNING, e.getLocalizedMessage(), e);                   
                }                 
            }
            // Returns null when super.clone refuses, after logging; callers must handle a null
            // clone.
            return that;
        }
}
