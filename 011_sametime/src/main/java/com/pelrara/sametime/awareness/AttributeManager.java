/*
 * Keeps the local user's attributes and a list of watched ids, and translates between dispatcher
 * events and messenger traffic. Events come in through handleEvent; stores, removals, changes and
 * id updates are written into NdrOutputStream buffers and sent through the service messenger only
 * while the service is active. Otherwise the state is kept locally, and resendAttributes and
 * resendWatchedIds push it later. Incoming messages come in through handleMessage, which parses
 * the bytes, updates attribute tables of objects in the watch registry, and dispatches
 * AttributeEvents to active watchers of the object and of the groups it belongs to.
 */
package com.pelrara.sametime.awareness;

import com.pelrara.sametime.core.comparch.STEvent;
import com.pelrara.sametime.core.types.STExtendedAttribute;
import com.pelrara.sametime.core.types.STGroup;
import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.core.types.STObject;
import com.pelrara.sametime.core.util.Debug;
import com.pelrara.sametime.core.util.NdrInputStream;
import com.pelrara.sametime.core.util.NdrOutputStream;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class AttributeManager implements AttributeHandler {
    
    /**
     * Local user's own attributes, keyed by Integer key; a later store with the same key replaces
     * the earlier one, and resendAttributes replays this table.
     */
    private Hashtable attributes;

    //Attributes moved aside by a deferral message. They are resent
    //together with the stored attributes.
    private Hashtable deferredAttributes = new Hashtable();
    /**
     * Last full id list given to setWatchedIds; null until the first set or add, which is why the
     * add and remove paths test for null.
     */
    private int[] watchedIds;
    /**
     * Source of the active flag, messenger, codec, watch registry, local user, protocol version
     * and session dispatcher used by every method here.
     */
    private AwarenessContext service;

    public AttributeManager(AwarenessContext service) {
        this.attributes = new Hashtable();
        this.service = service;
    }
    
    /**
     * Every handled event id except 204 is marked consumed once its work is done; other event
     * types and ids leave the event untouched.
     */
    public void handleEvent(STEvent e) {
        if (! (e instanceof AttributeEvent))
            return;

        AttributeEvent event = (AttributeEvent)e;
           
        switch (event.getId()) {
        case 201:
            storeAttribute(event.getAttribute());
            event.setConsumed(true);
            break;  

        case 202:
        	sendAttributeRemoval(event.getAttributeKey());
            event.setConsumed(true);
            break;

        case 203:
            setWatchedIds(event.getData());
            event.setConsumed(true);
            break;

        case 204:
            sendAttributeChange(event.getObject(), event.getAttributeKey(),
				                                   event.getValue());
            break; //Not consumed, so the event keeps propagating

        case 205: 
            addWatchedIds(event.getData());
            event.setConsumed(true);
            break;
           
        case 206:
            removeWatchedIds(event.getData());
            event.setConsumed(true);
            break;

        default:
            //Do nothing event type not supported
        }
    }

    /**
     * Routes by message type only; 603/607 and 605/606 share handlers that tell the two types
     * apart by msgType, and unknown types fall through to the default.
     */
    public void handleMessage(short msgType, byte[] data, boolean amIcoreMsg) {

        switch (msgType) {

        case 601: 
            handleAttributeAdded(data);
            break;

        case 602:
            handleAttributeRemoved(data);
            break;

        case 608:
            handleAttributeValue(data);
            break;
                
        case 603:
        case 607:
        	handleAttributeMessage(msgType, data);
            break;

        case 605:
        case 606:
            handleDeferredAttribute(msgType, data);
            break; 

        // An incoming 204 is a query, answered by handleAttributeQuery with a 609 or 608 reply.
        case 204:
            handleAttributeQuery(data);
            break;

        case 609:
            handleAttributeReplaced(data);
            break;

        default:
            //Other message types are ignored
        }
    }

    /**
     * Deferred attributes are replayed first and the snapshot of stored ones second, so on a
     * shared key the stored one is put last and wins. Example: deferred key 5 = A, stored key 5 =
     * B; storeAttribute runs for A then B, both are sent while active, and the table ends holding
     * B.
     */
    public void resendAttributes() {
            	
        //Flush old stored Attributes and setup the storedAttributs
        //event to resend new and old attributes as NEW, 
        //last one in wins
        Hashtable old = (Hashtable) attributes.clone();
        // Cleared before replay so the table is rebuilt only from the snapshot and the deferred
        // entries through storeAttribute.
        attributes.clear();

        Enumeration e = deferredAttributes.elements();
        while (e.hasMoreElements())
            storeAttribute((STExtendedAttribute)e.nextElement());
    	
        deferredAttributes.clear();   	
        e = old.elements();
        while (e.hasMoreElements()) 
            storeAttribute((STExtendedAttribute)e.nextElement());    
    }

    /**
     * Copies the object's attribute table into an array sized from its current count, in
     * enumeration order, and dispatches one 601 event addressed to the single given watcher.
     */
    public void sendAttributes(STWatchedObject object, Integer watcherId) {

        int idx=0;
        STExtendedAttribute[] attrs = 
            new STExtendedAttribute[object.getAttributes().size()]; 

        Enumeration e = object.getAttributes().elements();		
        while (e.hasMoreElements()) {
            attrs[idx++] = (STExtendedAttribute)e.nextElement();
        }
        dispatchEvent(new AttributeEvent(this,
                                    601,
                                    watcherId, object, attrs));
    }

    /**
     * Merges new ids onto the current list without repeating ids already in it, keeping the old
     * order and appending new ones. Example: current {1,2}, ids {2,3}: newIds has room for 4, 2 is
     * found, 3 is appended, nIdx becomes 3, and {1,2,3} is set and sent. If every id is already
     * present, nothing is set or sent.
     */
    private void addWatchedIds(int[] ids) {

        // With no current list the argument becomes the list as given.
        if (watchedIds == null) {
            setWatchedIds(ids);
            return;
        }

        int[] newIds = new int[watchedIds.length+ids.length];
        int nIdx;
        nIdx = watchedIds.length;
        System.arraycopy(watchedIds, 0, newIds, 0, watchedIds.length);
        boolean needsAdd=false, entryFound=false;

        //For each new id check if in the list, if not append
        for (int i=0; i < ids.length; i++) {

            for (int j=0; j < watchedIds.length; j++) {
                if (ids[i] == watchedIds[j]) {
                    entryFound = true;
                    break;
                }
            }
            if (! entryFound) {
                newIds[nIdx++] = ids[i];
                needsAdd=true;
            }
            // Reset so each incoming id is judged on its own.
            entryFound = false;
        }
        if (needsAdd) {
            int[] addedIds = new int[nIdx];
            System.arraycopy(newIds, 0, addedIds, 0, nIdx);
            setWatchedIds(addedIds);
        }
    }

    /**
     * Reads a leading short that is discarded, an STId and an attribute, puts the attribute into
     * the watched object's table under its key, then notifies watchers with a one-element array.
     * On IOException the trace is printed and no watcher is notified.
     */
    private void handleAttributeAdded(byte[] data) {
        NdrInputStream input = new NdrInputStream(data);
        try {
            // Each parser here calls loadMark before reading, as the senders here call startMark
            // before writing and dumpMarks after.
            input.loadMark();

            input.readShort();
            STId object = new STId(input);
            STExtendedAttribute attribute = new STExtendedAttribute(input);
        
            WatchedEntry entry =
                  service.watchRegistry.getWatchedEntry(object);

            STWatchedObject wo = entry.getObject();
            wo.getAttributes().put(new Integer(attribute.getKey()), 
			                                   attribute);

            notifyWatchers((short) 601, entry, 
                        new STExtendedAttribute[] { attribute });

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the layout that handleAttributeQuery writes for a 609 reply: status (asserted 0),
     * watch id, a short, an id, the key (skipped) and the attribute. The attribute is not stored
     * in the object's table; it is dispatched as a 609 event to the single watch id read.
     */
    private void handleAttributeReplaced(byte[] data) {
        try {
            NdrInputStream input = new NdrInputStream(data);
            input.loadMark();
            
            int hereAnswerCode  = input.readInt();
            Debug.assert_(hereAnswerCode == 0);

            int watchId         = input.readInt();
            input.readShort();
            STId id             = new STId(input);
            input.readInt();
            STExtendedAttribute attribute = new STExtendedAttribute(input);

            WatchedEntry entry = service.watchRegistry.getWatchedEntry(id);
            STWatchedObject wo = entry.getObject();

            AttributeEvent event = new AttributeEvent(
                                           this, 
                                           609,
                                           watchId,
                                           wo, attribute);
            dispatchEvent(event);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads a discarded short, the object id and a key, removes that key from the watched object's
     * attribute table, then notifies watchers with the key as an Integer.
     */
    private void handleAttributeRemoved(byte[] data) {

        NdrInputStream input = new NdrInputStream(data);

        try {
            input.loadMark();
            input.readShort();
            STId id = new STId(input);
            int key = input.readInt();

            WatchedEntry entry =
                   service.watchRegistry.getWatchedEntry(id);
		
            entry.getObject().getAttributes().remove(new Integer(key));			
            notifyWatchers((short) 602, entry, 
                                        new Integer(key));

        } catch (IOException ie) {
            ie.printStackTrace();
        }
    }

    //Received AttributeValue
    private void handleAttributeValue(byte[] data) {

        try {
            NdrInputStream input = new NdrInputStream(data);
            input.loadMark();
            int hereAnswerCode  = input.readInt();		
            Debug.assert_(hereAnswerCode != 0);

            int watchId         = input.readInt();
            input.readShort();
            STId id             = new STId(input);
            int dataLen         = input.readInt();

            WatchedEntry entry =
                     service.watchRegistry.getWatchedEntry(id);

            STWatchedObject wo = entry.getObject();
            AttributeEvent event = new AttributeEvent(this, 
                                      608,
			                          watchId, wo, dataLen, hereAnswerCode); 
            dispatchEvent(event);

        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Sends a 204 message of class index from the codec, object id, key and value. Nothing is
     * stored locally, so a change requested while inactive is dropped and not replayed by
     * resendAttributes.
     */
    private void sendAttributeChange(STObject object, int key, int value) {
        
    	if (! service.isActive())
    	    return;

    	NdrOutputStream output = new NdrOutputStream();

        WatchedEntry ws =
              service.watchRegistry.getWatchedEntry(object);
        STWatchedObject wo = ws.getObject();
        short classId = service.codec.getIndex(wo);

        try {
            output.startMark();
            output.writeShort(classId);
            object.getId().dump(output);
            output.writeInt(key);
            output.writeInt(value);    
            output.dumpMarks();
        } catch (IOException e) {
            e.printStackTrace();
        }
        service.messenger.sendMsg((short) 204,
			                            output.toByteArray(), false);
    }

    /**
     * While active, only the key is written and sent as a 202 message.
     */
    private void sendAttributeRemoval(int key) {

        // While inactive, the removal is applied to the deferred and stored tables, so
        // resendAttributes will not send it again.
        if (! service.isActive())
        {  deferredAttributes.remove(new Integer(key));
           attributes.remove(new Integer(key));
        	return;
        }

        // Create the NdrData to send.
        NdrOutputStream output = new NdrOutputStream();

        try {
        	output.startMark();
        	output.writeInt(key);
        	output.dumpMarks();
        } catch (IOException e) {
            e.printStackTrace();
        }

        service.messenger.sendMsg((short) 202, 
                                          output.toByteArray(), false);
    }
        
    //Stores the attribute and sends it when the service is active
    private void storeAttribute(STExtendedAttribute attrinbute) {
    	   
        // Stored before the active check, so an attribute set while inactive is kept and sent
        // later by resendAttributes.
        int key = attrinbute.getKey();
        attributes.put(new Integer(key), attrinbute);

        if (! service.isActive())
            return;

        NdrOutputStream output = new NdrOutputStream();
        try {
            // Dumped with the service's protocol version, then sent as a 201 message.
            attrinbute.dump(output,  service.version);
        } catch (IOException ie) {
            ie.printStackTrace();
        }
        service.messenger.sendMsg((short) 201,
                                  output.toByteArray(), false);
    }

    /**
     * Reads a key; for 605 the stored attribute is moved into the deferred table, so
     * resendAttributes sends it again and handleAttributeQuery can answer with it, and the event
     * carries the attribute. For 606 the event carries only the key and no table changes.
     */
    private void handleDeferredAttribute(short msgType, byte[] data) {
    	
        NdrInputStream input = new NdrInputStream(data);
        try {
            input.loadMark();
            int key = input.readInt();

            AttributeEvent event; 

            if (msgType == 605) {
                Integer keyObj = new Integer(key);
                STExtendedAttribute attr = (STExtendedAttribute)
                                           attributes.remove(keyObj);
                deferredAttributes.put(keyObj, attr);
                event = new AttributeEvent(this, 
    	                                msgType, attr);  		
            } else {
                event = new AttributeEvent(this, msgType, key);
            } 
            dispatchEvent(event);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads a key and a watch id; for 603 the stored attribute is removed, not deferred, so
     * resendAttributes will not send it again, and the event carries it. For 607 the event carries
     * only the key.
     */
    private void handleAttributeMessage(short msgType, byte[] data) {
            
        NdrInputStream input = new NdrInputStream(data);
        AttributeEvent event;

        try {
            input.loadMark();
            int key = input.readInt();
            int watchId = input.readInt();
            if (msgType == 603) {			
                Integer keyObj = new Integer(key);
                STExtendedAttribute attribute = (STExtendedAttribute)
                                                attributes.remove(keyObj);
                event = new AttributeEvent(this, msgType, 
    				                        attribute, watchId);    			
            } 
            else {
                event = new AttributeEvent(this, msgType, key, watchId);
            } 
            dispatchEvent(event);
        } catch (IOException ie) {
            ie.printStackTrace();
        }
    }

    /**
     * Answers a query from the deferred table only. If the key is deferred, status is 0 and a 609
     * reply ends with the attribute dumped with version 0. Otherwise status stays
     * Integer.MIN_VALUE and a 608 reply ends after the key. Both echo the watch id and carry the
     * short 2 and the local user's id.
     */
    private void handleAttributeQuery(byte[] data) {

        NdrInputStream input = new NdrInputStream(data);
        NdrOutputStream output = new NdrOutputStream();
        int status = Integer.MIN_VALUE;

        try {
            input.loadMark();
            input.readShort();        
            // Parsed only to move the stream past the id; the value is not kept.
            new STId(input);
            Integer keyObj = new Integer(input.readInt());
            int watchId = input.readInt();
            STExtendedAttribute attr = 
                    (STExtendedAttribute) deferredAttributes.get(keyObj);
            if (attr != null) 
                status = 0;

            output.startMark();
            output.writeInt(status);
            output.writeInt(watchId);
            output.writeShort(2);
            service.localUser.getId().dump(output);
            output.writeInt(keyObj);       
            if (status == 0) {
                attr.dump(output, 0);
            }
            output.dumpMarks();
            int msgCode = (status == 0) ? 609 : 608;
            service.messenger.sendMsg((short)msgCode, output.toByteArray(), false);
        } catch (IOException e) {
            e.printStackTrace();
        } 
    }

    /**
     * One clone of the object is shared by all direct watchers. For each group the entry lists, a
     * further clone gets that group set, so group watchers can tell which group the change came
     * through. Watchers whose watch entry is inactive are skipped. When groups are present the
     * object must be an STWatchedUser for the cast to succeed.
     */
    private void notifyWatchers(short eventType, WatchedEntry entry, 
                                                 Object data) {
        //Notify Handlers
        Enumeration watcherIds = entry.getWatcherIds();
        
        // Notify each user watching the object.
        STWatchedObject wo = (STWatchedObject) entry.getObject().clone();
        while (watcherIds.hasMoreElements()) {
            Integer watcherId = (Integer)watcherIds.nextElement();
            WatchEntry we = service.watchRegistry.getWatchEntry(watcherId);		
            if (we.isActive()) {
                dispatchEvent(
				    createAttributeEvent(eventType, watcherId, wo, data));
            }
        }


        // If the object is a user you also need to notify each watcher of
        // each group for which the user is a member of.
        Enumeration groups = entry.getGroups();
        STGroup group;
        while (groups.hasMoreElements()) {
            group = (STGroup)groups.nextElement();	
            WatchedEntry wEntry =
                  service.watchRegistry.getGroupWatchedEntry(group);
            Enumeration groupWatcherIds = wEntry.getWatcherIds();
            // The group is set on a WatchedUser clone of the object
            STWatchedUser groupWo = (STWatchedUser)wo.clone();
            groupWo.setGroup(group);

            // Notify each user watching the group.
            while (groupWatcherIds.hasMoreElements()) {
                Integer watcherId = (Integer)groupWatcherIds.nextElement();
                WatchEntry we = service.watchRegistry.getWatchEntry(watcherId);				
                if (we.isActive()) {
                    dispatchEvent(
					    createAttributeEvent(eventType, watcherId, groupWo, data));
                }
            }		
        }
    }

    /**
     * A 601 event needs an STExtendedAttribute array as data and a 602 event an Integer key. Any
     * other type prints a debug line and returns null.
     */
    private AttributeEvent createAttributeEvent(short eventType, 
                                                Integer watcherId, 
                                                STWatchedObject wo,
                                                Object data) {
        AttributeEvent event = null;
        switch (eventType) {

        case 601: 
            event = new AttributeEvent(this, eventType, watcherId, wo,
                                    (STExtendedAttribute[])data);
            break; 
        case 602:

            event = new AttributeEvent(this, eventType, watcherId, wo,
                                ((Integer)data).intValue());
            break; 
        default:
            Debug.println("AttributeImpl: Failed to construct a AttributeEvent object");
                    
        }
        return event;
    }

    /**
     * Sends the current list again unchanged; through setWatchedIds this also clears the cached
     * attributes of all watched entries.
     */
    public void resendWatchedIds() {
        if (watchedIds != null) 
            setWatchedIds(watchedIds);
    }
	    
    /**
     * Keeps, in order, each current id that is not in the removal list. Example: current {1,2,3},
     * ids {2,9}: 2 is dropped, 9 is ignored, and {1,3} is set and sent. If no current id matches,
     * nothing is set or sent.
     */
    private void removeWatchedIds(int[] ids) {

        if (watchedIds == null) 
            return;

        int[] newIds = new int[watchedIds.length];
        int nIdx;
        nIdx = 0;
        boolean needsAdd=true, needsRemove=false;

        //Keep each current id that is not in the removal list
        for (int i=0; i < watchedIds.length; i++) {

            for (int j=0; j < ids.length; j++) {
                if (ids[j] == watchedIds[i]) {
                    needsAdd = false;
                    needsRemove=true;
                    break;
                }
            }
            if (needsAdd) 
                newIds[nIdx++] = watchedIds[i];
            // Reset so the next current id starts as kept.
            needsAdd = true;
        }

        if (needsRemove) {
            int[] addedIds = new int[nIdx];
            System.arraycopy(newIds, 0, addedIds, 0, nIdx);
            setWatchedIds(addedIds);
        }
    }

    //Sends the object's attributes to each active watcher
    private void notifyObject(STWatchedObject object) {

        Object objRef = null;
        WatchEntry watchEntry; 
        Enumeration enumeration;

        if ((object instanceof STWatchedUser) && 
	        ((STWatchedUser) object).getGroup() != null) {
            STGroup group = ((STWatchedUser) object).getGroup();
            enumeration = service.watchRegistry.getGroupWatcherIds(group);
        } else {
            enumeration = service.watchRegistry.getWatcherIds(object);
        }

        // Notify each watcher in the list.
        while (enumeration.hasMoreElements()) {
            Integer watcherId = (Integer)enumeration.nextElement();
            watchEntry =
                 service.watchRegistry.getWatchEntry(watcherId);
            if (watchEntry.isActive()) {
                sendAttributes(object, watchEntry.getWatcherId());
            }
        }
    }

    /**
     * Every element must be an STWatchedObject, or the cast fails.
     */
    public void notifyObjects(Vector objects) {
        Enumeration enumeration = objects.elements();
        while (enumeration.hasMoreElements()) {
            STWatchedObject object = (STWatchedObject)enumeration.nextElement();
            notifyObject(object);
        }
    }

    /**
     * Every event built here is sent through the session's dispatcher.
     */
    private void dispatchEvent(STEvent e) {
        service.getSession().getDispatcher().sendEvent(e);
    }

    /**
     * The list is stored even while inactive so resendWatchedIds can send it later. While active,
     * a 203 message is sent holding the count followed by each id.
     */
    private void setWatchedIds(int[] ids) {
        watchedIds = ids;

        if (service.isActive()) {

        	NdrOutputStream output = new NdrOutputStream();
            try {
                output.startMark();    
                output.writeInt(ids.length);
                for (int i=0; i < ids.length; i++) {
                    output.writeInt(ids[i]);
                }
                output.dumpMarks();
            } catch (IOException e) {
                e.printStackTrace();
            }

          	service.messenger.sendMsg((short) 203, 
                                          output.toByteArray(), false);
        }		
    	// Whether or not a message was sent, the cached attributes of every watched entry are
    	// cleared.
    	Enumeration e = service.watchRegistry.getAllWatchedEntries();

        if (e != null) {
            while (e.hasMoreElements()) {
                ((WatchedEntry)e.nextElement()).getObject().getAttributes().clear();
            }
		}

    }
    
}
