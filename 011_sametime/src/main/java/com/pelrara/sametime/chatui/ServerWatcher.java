/*
 * Keeps one ServerAttributes per server and refreshes it from awareness events. Servers are added
 * to a watch list whose attribute filter covers keys 9002, 9003 and 9010. attrChanged and
 * attrRemoved update the cached object in place, so a caller holding a ServerAttributes sees later
 * changes. Events for servers not in the table are logged and dropped.
 */
package com.pelrara.sametime.chatui;

import com.pelrara.sametime.awareness.AttributeEvent;
import com.pelrara.sametime.awareness.AttributeListener;
import com.pelrara.sametime.awareness.AwarenessService;
import com.pelrara.sametime.awareness.STWatchedObject;
import com.pelrara.sametime.awareness.WatchList;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.types.STAttribute;
import com.pelrara.sametime.core.types.STExtendedAttribute;
import com.pelrara.sametime.core.types.STServer;
import com.pelrara.sametime.core.util.Debug;

import java.util.Hashtable;

	public class ServerWatcher implements AttributeListener {
		WatchList watchList;
		Hashtable attributesByServer = new Hashtable();

			public void attrContentQueried(AttributeEvent attributeevent){}
		
			public void queryAttrContentFailed(AttributeEvent attributeevent){}

		public void addServer(STServer server){
			
			// A repeat add is ignored, so each server is watched once.
			if(attributesByServer.get(server) == null){
				
				attributesByServer.put(server, new ServerAttributes());
				watchList.addItem(server);
			}
		
		}
		
		/**
		 * The first call for a server starts watching it and returns null. Callers must handle
		 * null and ask again once events have filled the entry.
		 */
		public ServerAttributes getServerAttributes(STServer server){
			Object temp = attributesByServer.get(server);
			if(temp == null ){
				addServer(server);
				return null;
			}
			return (ServerAttributes) temp;
		}
		
		public ServerWatcher(STSession session){
			AwarenessService awareness =
					    	(AwarenessService)( session.getCompApi("Awareness"));
		
			Debug.assert_(awareness != null );
			
			 // audio, video and SSL port server attributes
			 int[] filterArray = {
					   	9002,
			      		9003,
			      		9010
			        
			      	};

			      
				awareness.addToAttrFilter( filterArray );
			
			watchList = awareness.createWatchList();						
			watchList.addAttrListener( this );
		}
		
			public void attrRemoved(AttributeEvent attributeevt){
				STWatchedObject watchedObject = attributeevt.getWatchedObject();
				// The event's watched object is the lookup key, so it must equal the STServer
				// given to addServer.
				Object temp = attributesByServer.get(watchedObject);
				if(temp==null){
					Debug.println("Server watcher got a removed event on an unwatched server" );
					return;
				}
				ServerAttributes attributes =(ServerAttributes) temp;
				STAttribute changedAtt = attributeevt.getAttribute();
				// A removal turns the matching flag off or resets the port to 0; other keys are
				// ignored.
				if(changedAtt.getKey() == 9002)
					attributes.audioEnabled = false;
				else if(changedAtt.getKey() == 9003)
					attributes.videoEnabled= false;
				else if(changedAtt.getKey() == 9010)
					attributes.sslPort= 0;
			}



		public void attrChanged(AttributeEvent attributeevent) {
			STWatchedObject watchedObject = attributeevent.getWatchedObject();
			Object temp = attributesByServer.get(watchedObject);
			if(temp==null){
				Debug.println("Server watcher got a changed event on an unwatched server" );
				return;
			}
			ServerAttributes attributes =(ServerAttributes) temp;
			STExtendedAttribute[] changedAttributes = attributeevent.getAttributeList();
			for(int  i =0 ; i < changedAttributes.length ; i ++){
				// For keys 9002 and 9003 only their presence counts: the value is ignored and the
				// flag is set true. Key 9010 is read as an int port.
				if(changedAttributes[i].getKey() == 9002)
					attributes.audioEnabled = true;
				else if(changedAttributes[i].getKey() == 9003)
					attributes.videoEnabled= true;
				else if(changedAttributes[i].getKey() == 9010)
					attributes.sslPort= changedAttributes[i].getInt();
			}
			
			
		}
		
	}
