/*
 * Keeps track of the attributes this client publishes and the attribute keys it watches on other
 * objects, and translates between AttributeEvents on the session dispatcher and numbered channel
 * messages. Local requests arrive through onEvent with ids 201 to 206 and, while connected, are
 * written with NdrOutputStream and sent on context.channel. Incoming messages arrive through
 * onChannelFailed and are parsed with NdrInputStream into events dispatched back to the session,
 * or into changes to the registry's cached attributes. attributeList holds attributes added
 * locally, attributesByKey those moved there by a 605 message, and onConnected resends both.
 * watchedIds is resent by onProtocolReady, and every change to it clears the cached attributes of
 * all registry entries.
 */
package com.pelrara.sametime.awareness;

import com.pelrara.sametime.core.comparch.STEvent;
import com.pelrara.sametime.core.types.STExtendedAttribute;
import com.pelrara.sametime.core.types.STGroup;
import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.core.types.STObject;
import com.pelrara.sametime.core.types.STObjectImpl;
import com.pelrara.sametime.core.util.Debug;
import com.pelrara.sametime.core.util.NdrInputStream;
import com.pelrara.sametime.core.util.NdrOutputStream;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class AttributeManager implements AttributeHandler {

    /**
     * Shared component state: the connection flag, the channel, the registry, the object factory
     * and the local user instance.
     */
    private AwarenessComp context;
    /**
     * Watched attribute keys; null until first set, which addWatchedIds and removeWatchedIds treat
     * as nothing watched yet.
     */
    private int[] watchedIds;
    /**
     * Attributes added locally, in add order, until a 605 or 603 message naming their key takes
     * them out.
     */
    private Vector attributeList = new Vector();
    /**
     * Attributes keyed by Integer key, filled when a 605 message moves an entry out of
     * attributeList; answers incoming 204 queries.
     */
    private Hashtable attributesByKey = new Hashtable();

    /**
     * Copies the object's whole attribute table into an array in enumeration order and dispatches
     * one 601 event for request p1, so a watcher gets a full snapshot rather than a single change.
     */
    public void objectChanged(STWatchedObject p0, Integer p1) {
        int i = 0;
        STExtendedAttribute[] attrArr = new STExtendedAttribute[p0.getAttributes().size()];
        Enumeration enumeration = p0.getAttributes().elements();
        while (enumeration.hasMoreElements()) {
            attrArr[i++] = (STExtendedAttribute) enumeration.nextElement();
        }
        dispatchEvent(new AttributeEvent(this, (short) 601, p1, p0, attrArr));
    }

    /**
     * Every event produced here goes through the session's dispatcher; none is delivered to a
     * listener directly.
     */
    private void dispatchEvent(STEvent event) {
        context.getSession().getDispatcher().sendEvent(event);
    }

    /**
     * Parses a 608 reply in the order handleAttributeQuery writes one (int, int, type short,
     * target id, int) and dispatches a 608 event against the target's watched object.
     */
    private void handleAttributeValue(byte[] bytes) {
        try {
            NdrInputStream input = new NdrInputStream(bytes);
            input.loadMark();
            int reason = input.readInt();
            // A 608 reply carries a nonzero status; a zero status goes with a 609 reply that
            // includes the attribute.
            Debug.stAssert(reason != 0);
            int attrKey = input.readInt();
            int objType = input.readShort();
            STId targetId = new STId(input);
            int attrType = input.readInt();
            // Assumes the target is already registered; the entry is used without a null check.
            WatchedEntry entry = context.registry.getEntry(targetId);
            STWatchedObject watchedObject = entry.getObject();
            dispatchEvent(new AttributeEvent(this, (short) 608, attrKey, watchedObject, attrType, reason));
        } catch (IOException ioe) { ioe.printStackTrace(); }
    }

    /**
     * Always records the attribute in attributeList first, so it is kept across a disconnect and
     * resent by onConnected; only when connected is it dumped with the component's createCode and
     * sent as 201.
     */
    private void addAttribute(STExtendedAttribute attr) {
        attributeList.addElement(attr);
        if (context.isConnected()) {
            NdrOutputStream output = new NdrOutputStream();
            try {
                attr.dump(output, context.createCode);
            } catch (IOException ioe) { ioe.printStackTrace(); }
            context.channel.sendMsg((short) 201, output.toByteArray(), false);
        }
    }

    /**
     * Handles only AttributeEvents and maps ids 201 to 206 to local operations. Every case except
     * 204 marks the event consumed; 204 sends its query and leaves the event unconsumed. Other ids
     * pass through untouched.
     */
    public void onEvent(STEvent p0) {
        if (!(p0 instanceof AttributeEvent)) return;
        AttributeEvent evt = (AttributeEvent) p0;
        switch (evt.getId()) {
            case 201: {
                addAttribute(evt.getAttribute());
                evt.setConsumed(true);
                return;
            }
            case 202: {
                sendAttributeRemove(evt.getAttributeKey());
                evt.setConsumed(true);
                return;
            }
            case 203: {
                setWatchedIds(evt.getAttributeKeys());
                evt.setConsumed(true);
                return;
            }
            case 204: {
                sendObjectAttribute(evt.getTarget(), evt.getAttributeKey(), evt.getDataType());
                return;
            }
            case 205: {
                addWatchedIds(evt.getAttributeKeys());
                evt.setConsumed(true);
                return;
            }
            case 206: {
                removeWatchedIds(evt.getAttributeKeys());
                evt.setConsumed(true);
                return;
            }
            default: {
                return;
            }
        }


    }

    /**
     * Appends the ids not already watched. nid is sized for the worst case of old plus new, m
     * counts used slots starting after the copied old ids, and the trimmed copy is installed only
     * if something was added, so nothing is resent when every id is already watched. Example:
     * watched {1,2} and ids {2,3} give nid {1,2,3,_}, m = 3, then setWatchedIds({1,2,3}).
     */
    private void addWatchedIds(int[] ids) {
        // With nothing watched yet the given array is used as it is.
        if (watchedIds == null) setWatchedIds(ids);
        else {
            boolean extra = false;
            boolean add = false;
            int m = 0;
            int[] nid = new int[watchedIds.length + ids.length];
            m = watchedIds.length;
            System.arraycopy(watchedIds, 0, nid, 0, watchedIds.length);
            for (int i = 0; i < ids.length; i++) {
                for (int j = 0; j < watchedIds.length; j++) {
                    if (ids[i] == watchedIds[j]) {
                        extra = true;
                        break;
                    }
                }
                if (!extra) {
                    nid[m++] = ids[i];
                    add = true;
                }
                // Reset so each candidate id is checked on its own.
                extra = false;
            }
            if (add) {
                int[] id = new int[m];
                System.arraycopy(nid, 0, id, 0, m);
                setWatchedIds(id);
            }
        }
    }

    /**
     * Parses a 609 reply in the order handleAttributeQuery writes one: a zero status, an int, a
     * type short, the target id, an int and the serialized attribute; then dispatches a 609 event
     * carrying that attribute for the target's watched object.
     */
    private void handleAttributeSet(byte[] data) {
        try {
            NdrInputStream input = new NdrInputStream(data);
            input.loadMark();
            int isForm = input.readInt();
            Debug.stAssert(isForm == 0);
            int key = input.readInt();
            int type = input.readShort();
            STId objId = new STId(input);
            int attrKey = input.readInt();
            STExtendedAttribute attribute = new STExtendedAttribute(input);
            WatchedEntry entry = context.registry.getEntry(objId);
            STWatchedObject watchedObject = entry.getObject();
            dispatchEvent(new AttributeEvent(this, (short) 609, key, watchedObject, attribute));
        } catch (IOException ioe) { ioe.printStackTrace(); }
    }

    /**
     * Parses a 602 message (type short, target id, key), removes the key from the target's cached
     * attributes and sends watchers a 602 event carrying the key.
     */
    private void handleAttributeRemoved(byte[] bytes) {
        NdrInputStream input = new NdrInputStream(bytes);
        try {
            input.loadMark();
            int type = input.readShort();
            STId targetId = new STId(input);
            int key = input.readInt();
            WatchedEntry targetEntry = context.registry.getEntry(targetId);
            // The cache is keyed by Integer objects, so the int key is boxed to match the entries
            // put by handleAttributeAdded.
            targetEntry.getObject().getAttributes().remove(new Integer(key));
            notifyWatchers((short) 602, targetEntry, new Integer(key));
        } catch (IOException ioe) { ioe.printStackTrace(); }
    }

    /**
     * Parses a 601 message (type short, target id, attribute), stores the attribute in the
     * target's cache under its key, replacing any earlier value for that key, and notifies
     * watchers with a one-element array.
     */
    private void handleAttributeAdded(byte[] bytes) {
        NdrInputStream input = new NdrInputStream(bytes);
        try {
            input.loadMark();
            int type = input.readShort();
            STId targetId = new STId(input);
            STExtendedAttribute attribute = new STExtendedAttribute(input);
            WatchedEntry targetEntry = context.registry.getEntry(targetId);
            targetEntry.getObject().getAttributes().put(new Integer(attribute.getKey()), attribute);
            notifyWatchers((short) 601, targetEntry, new STExtendedAttribute[]{attribute});
        } catch (IOException ioe) { ioe.printStackTrace(); }
    }

    /**
     * Shared by 603 and 607, which both carry a key and an int value. For 603 the first
     * attributeList entry with that key is removed and the event carries that attribute, or null
     * if none matched; for 607 the event carries only the key and the value.
     */
    private void handleAttributeChange(short type, byte[] bytes) {
        NdrInputStream input = new NdrInputStream(bytes);
        try {
            AttributeEvent event;
            input.loadMark();
            int key = input.readInt();
            int value = input.readInt();
            if (type == 603) {
                STExtendedAttribute theAtt = null;
                for (int i = 0; i < attributeList.size(); i++) {
                    STExtendedAttribute attr = (STExtendedAttribute) attributeList.elementAt(i);
                    if (attr.getKey() == key) {
                        theAtt = attr;
                        attributeList.removeElementAt(i);
                        break;
                    }
                }
                event = new AttributeEvent(this, type, theAtt, value);
            } else {
                event = new AttributeEvent(this, type, key, value);
            }
            dispatchEvent(event);
        } catch (IOException ioe) { ioe.printStackTrace(); }
    }

    /**
     * Routes each incoming channel message by its type code to the parser for it; 603 and 607
     * share one parser, as do 605 and 606, and 204 is a query from elsewhere. Codes not listed are
     * ignored.
     */
    public void onChannelFailed(short type, byte[] data, boolean flag) {
        switch (type) {
            case 601: {
                handleAttributeAdded(data);
                return;
            }
            case 602: {
                handleAttributeRemoved(data);
                return;
            }
            case 603: {
                handleAttributeChange(type, data);
                return;
            }
            case 605:
            case 606: {
                handleAttributeRequest(type, data);
                return;
            }
            case 607: {
                handleAttributeChange(type, data);
                return;
            }
            case 608: {
                handleAttributeValue(data);
                return;
            }
            case 609: {
                handleAttributeSet(data);
                return;
            }
            case 204: {
                handleAttributeQuery(data);
                return;
            }
            default:
        }

    }

    /**
     * Keeps, in order, each watched id not listed in ids; only when at least one was dropped is
     * the shorter array installed and sent. Example: watched {1,2,3} and ids {2,9} give nid {1,3},
     * n = 2, removed true, then setWatchedIds({1,3}). Nothing happens while watchedIds is null.
     */
    private void removeWatchedIds(int[] ids) {
        if (watchedIds == null) return;
        int[] nid = new int[watchedIds.length];
        int n = 0;
        boolean add = true;
        boolean removed = false;
        for (int i = 0; i < watchedIds.length; i++) {
            for (int j = 0; j < ids.length; j++) {
                if (ids[j] == watchedIds[i]) {
                    add = false;
                    removed = true;
                    break;
                }
            }
            if (add) {
                nid[n++] = watchedIds[i];
            }
            add = true;
        }
        if (removed) {
            int[] id = new int[n];
            System.arraycopy(nid, 0, id, 0, n);
            setWatchedIds(id);
        }
    }

    /**
     * Resends every known attribute after connecting. attributeList is copied and emptied first
     * because addAttribute appends to it again; map entries are resent before the pending ones,
     * and afterwards every resent attribute sits in attributeList until a 605 moves it back.
     */
    public void onConnected() {
        Vector temp = (Vector)attributeList.clone();
        attributeList.removeAllElements();

        Enumeration enumeration = attributesByKey.elements();
        while (enumeration.hasMoreElements()) {
            addAttribute((STExtendedAttribute) enumeration.nextElement());
        }
        attributesByKey.clear();

        enumeration = temp.elements();
        while (enumeration.hasMoreElements()) {
            addAttribute((STExtendedAttribute) enumeration.nextElement());
        }
    }

    /**
     * Installs the new set, sends it as 203 (count followed by each id) when connected, and clears
     * cached attributes whether or not it is connected.
     */
    private void setWatchedIds(int[] newIds) {
        watchedIds = newIds;
        if (context.isConnected()) {
            NdrOutputStream output = new NdrOutputStream();
            try {
                output.startMark();
                output.writeInt(newIds.length);
                for (int i = 0; i < newIds.length; i++) {
                    output.writeInt(newIds[i]);
                }
                output.dumpMarks();
            } catch (IOException ioe) { ioe.printStackTrace(); }
            context.channel.sendMsg((short) 203, output.toByteArray(), false);
        }
        // Cached attributes are dropped since the watched set changed
        Enumeration enumeration = context.registry.getEntries();
        // A null enumeration from the registry leaves nothing to clear.
        if (enumeration == null) return;
        while (enumeration.hasMoreElements()) {
            ((WatchedEntry) enumeration.nextElement()).getObject().getAttributes().clear();
        }
    }

    /**
     * Resends the last watched set once the protocol is ready; this also clears the cached
     * attributes again. Nothing is sent if no set was ever given.
     */
    public void onProtocolReady() {
        if (watchedIds != null) setWatchedIds(watchedIds);

    }

    public AttributeManager(AwarenessComp context) {
        this.context = context;
    }

    /**
     * Builds a watcher event for notifyWatchers: for 601 data must be an STExtendedAttribute[],
     * for 602 an Integer key; any other type logs a debug message and returns null.
     */
    private AttributeEvent createAttributeEvent(short type, Integer id,
                                                STWatchedObject watchedObj,
                                                Object data) {
        AttributeEvent event;
        switch (type) {
            case 601:
                event = new AttributeEvent(this, type, id, watchedObj, (STExtendedAttribute[]) data);
                break;
            case 602:
                event = new AttributeEvent(this, type, id, watchedObj, ((Integer) data).intValue());
                break;
            default:
                event = null;
                Debug.println("AttributeImpl: Failed to construct a AttributeEvent object");
        }
        return event;
    }

    /**
     * Sends a 204 query for one attribute of a watched object: its type code from the object
     * factory, its id, the key and the data type. Does nothing while offline; the object must
     * already be in the registry.
     */
    private void sendObjectAttribute(STObject obj, int attributeKey, int dataType) {
        if (!context.isConnected()) return;
        NdrOutputStream output = new NdrOutputStream();
        WatchedEntry entry = context.registry.getEntry(obj.getId());
        STWatchedObject target = entry.getObject();
        short compCode = context.objectFactory.getTypeCode(target);
        try {
            output.startMark();
            output.writeShort(compCode);
            obj.getId().dump(output);
            output.writeInt(attributeKey);
            output.writeInt(dataType);
            output.dumpMarks();
        } catch (IOException ioe) { ioe.printStackTrace(); }
        context.channel.sendMsg((short) 204, output.toByteArray(), false);
    }

    /**
     * While offline, the key is dropped from attributesByKey and attributeList, so onConnected
     * does not send it again.
     */
    private void sendAttributeRemove(int key) {
        if (!context.isConnected()) {
            attributesByKey.remove(new Integer(key));
            for (int i = attributeList.size() - 1; i >= 0; i--) {
                if (((STExtendedAttribute) attributeList.elementAt(i)).getKey() == key)
                    attributeList.removeElementAt(i);
            }
            return;
        }
        // Online, only the key is sent as 202; attributesByKey and attributeList are not changed
        // here.
        NdrOutputStream output = new NdrOutputStream();
        try {
            output.startMark();
            output.writeInt(key);
            output.dumpMarks();
        } catch (IOException ioe) { ioe.printStackTrace(); }
        context.channel.sendMsg((short) 202, output.toByteArray(), false);
    }

    // Replies with 609 and the attribute if it is known, otherwise with 608
    private void handleAttributeQuery(byte[] data) {
        NdrInputStream input = new NdrInputStream(data);
        NdrOutputStream output = new NdrOutputStream();
        // Integer.MIN_VALUE is the status written when the key is unknown; it becomes 0 once the
        // attribute is found.
        int error = Integer.MIN_VALUE;
        try {
            input.loadMark();
            int type = (int) input.readShort();
            STId targetId = new STId(input);
            Integer key = new Integer(input.readInt());
            int attr = input.readInt();
            STExtendedAttribute attribute = (STExtendedAttribute) attributesByKey.get(key);
            if (attribute != null) error = 0;
            output.startMark();
            output.writeInt(error);
            output.writeInt(attr);
            output.writeShort(2);
            context.myUserInstance.getId().dump(output);
            output.writeInt(key.intValue());
            // The attribute body follows the key only when found, which is what handleAttributeSet
            // reads after the key.
            if (error == 0) attribute.dump(output, 0);
            output.dumpMarks();
            short func = (error == 0) ? (short) 609 : (short) 608;
            context.channel.sendMsg(func, output.toByteArray(), false);
        } catch (IOException ioe) { ioe.printStackTrace(); }
    }

    /**
     * One clone of the object is shared by the events of direct watchers; each group's events get
     * a further clone with that group set. Active requests watching the entry directly are
     * notified first, then the active requests on each group entry the object belongs to.
     */
    private void notifyWatchers(short event, WatchedEntry QueryEntry,
                                Object attr) {
        Integer session;
        STGroup grp;
        WatchedEntry entryGroup;
        Enumeration enumeration = QueryEntry.getWatchIds();
        STWatchedObject obj = (STWatchedObject) QueryEntry.getObject().clone();
        while (enumeration.hasMoreElements()) {
            session = (Integer) enumeration.nextElement();
            WatchRequest request = context.registry.getRequest(session);
            if (request.isActive())
                dispatchEvent(createAttributeEvent(event, session, obj, attr));
        }
        enumeration = QueryEntry.getGroups();
        while (enumeration.hasMoreElements()) {
            grp = (STGroup) enumeration.nextElement();
            entryGroup = context.registry.getGroupEntry(grp.getId());
            Enumeration groupEnumeration = entryGroup.getWatchIds();
            // The group copy is cast to STWatchedUser, so every object reached through a group
            // must be a user.
            STWatchedUser groupObj = (STWatchedUser) obj.clone();
            groupObj.setGroup(grp);
            while (groupEnumeration.hasMoreElements()) {
                session = (Integer) groupEnumeration.nextElement();
                WatchRequest request = context.registry.getRequest(session);
                if (request.isActive())
                    dispatchEvent(createAttributeEvent(event, session, groupObj, attr));
            }
        }

    }

    /**
     * For 605 the first attributeList entry with the key is moved into attributesByKey and the
     * event carries the attribute; for 606 the event carries only the key.
     */
    private void handleAttributeRequest(short fn, byte[] data) {
        NdrInputStream input = new NdrInputStream(data);
        try {
            input.loadMark();
            int attributeKey = input.readInt();
            AttributeEvent event;
            if (fn == 605) {
                Integer key = new Integer(attributeKey);
                STExtendedAttribute attribute = null;
                for (int i = 0; i < attributeList.size(); i++) {
                    STExtendedAttribute att = (STExtendedAttribute) attributeList.elementAt(i);
                    if (att.getKey() == attributeKey) {
                        attribute = att;
                        attributeList.removeElementAt(i);
                        break;
                    }
                }
                attributesByKey.put(key, attribute);
                event = new AttributeEvent(this, fn, attribute);
            } else {
                event = new AttributeEvent(this, fn, attributeKey);
            }
            dispatchEvent(event);
        } catch (IOException ioe) { ioe.printStackTrace(); }
    }

    /**
     * A user that carries a group is reported to the requests on that group; any other object goes
     * to the requests on its own id. Each active request gets its own objectChanged snapshot.
     */
    private void notifyObjectWatchers(STWatchedObject watchedObject) {
        Enumeration enumeration = null;
        Integer integer = null;
        if (watchedObject instanceof STWatchedUser &&
                ((STWatchedUser) watchedObject).getGroup() != null) {
            STObjectImpl group
                    = ((STWatchedUser) watchedObject).getGroup();
            enumeration = context.registry.getGroupRequestIds(group.getId());
        } else
            enumeration = context.registry.getRequestIds(watchedObject.getId());
        while (enumeration.hasMoreElements()) {
            integer = (Integer) enumeration.nextElement();
            WatchRequest watchRequest
                    = context.registry.getRequest(integer);
            if (watchRequest.isActive())
                objectChanged(watchedObject, watchRequest.getRequestId());
        }
    }

    /**
     * Each object in the vector is reported to its active watchers through notifyObjectWatchers,
     * in vector order.
     */
    public void onUsersChanged(Vector changed) {
        Enumeration enumeration = changed.elements();
        while (enumeration.hasMoreElements())
            notifyObjectWatchers((STWatchedObject) enumeration.nextElement());
    }

}
