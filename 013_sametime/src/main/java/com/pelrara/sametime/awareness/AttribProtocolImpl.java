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
import java.util.logging.Level;
import java.util.logging.Logger;

public class AttribProtocolImpl implements AttributeProtocol {
    private Hashtable m_attributeList = new Hashtable();
    private Vector m_pendingAttributeList = new Vector();
    private int[] m_filter;

    private AwarenessImpl m_wioImpl;

    private Logger m_logger = Logger.getLogger("com.pelrara.sametime.awareness"); //$NON-NLS-1$

    /**
     * Constructor for this class.
     */
    public AttribProtocolImpl(AwarenessImpl wImpl) {
        m_wioImpl = wImpl;
    }

    /**
     * Method dispatch events from ST Event queue to the correct handlers.
     * 
     * @param event
     *            reference to event object.
     */
    public void processSTEvent(STEvent event) {
        if (!(event instanceof AttributeEvent))
            return;

        AttributeEvent attributeEvent = (AttributeEvent) event;

        switch (attributeEvent.getId()) {
        case 201: // set attribute
            setMyAttribute(attributeEvent.getAttribute());
            attributeEvent.setConsumed(true);
            break;
        case 202: // remove attribute
            removeMyAttribute(attributeEvent.getAttributeKey());
            attributeEvent.setConsumed(true);
            break;
        case 203: // set filter
            setFilter(attributeEvent.getFilter());
            attributeEvent.setConsumed(true);
            break;
        case 204: // get attribute contents
            // This event is not marked consumed, unlike the other cases.
            getAttributeContent(attributeEvent.getObjectId(), attributeEvent.getAttributeKey(), attributeEvent.getRequestId());
            break;
        case 205: // add to filter
            addToFilter(attributeEvent.getFilter());
            attributeEvent.setConsumed(true);
            break;
        case 206: // remove from filter
            removeFromFilter(attributeEvent.getFilter());
            attributeEvent.setConsumed(true);
            break;
        }

    }

    /**
     * Method responsible for handling incoming messages.
     * 
     * @param msgType
     *            message code
     * @param data
     *            raw encoding of the message
     * @param urgent
     *            indicates the priority in which the channel should send the
     *            message.
     */
    public void handleMsg(short msgType, byte[] data, boolean urgent) {
        switch (msgType) {
        case 204: // get contents request
            respondToGetContentRequest(data);
            break;

        case 601: // attribute changed
            attributeChanged(data);
            break;

        case 602: // attribute deleted
            attributeDeleted(data);
            break;

        case 603:
        case 607:
            attributeFailResponse(msgType, data);
            break;

        case 605:
        case 606:
            attributeSuccessResponse(msgType, data);
            break;

        case 608: // get contents failed
            getContentFailed(data);
            break;

        case 609: // get contents succeeded
            getContentSuccess(data);
            break;
        }
    }

    /**
     * Set an extended attribute for the current user.
     * 
     * @param attribute
     *            STExtendedAttribute to send to the server.
     */
    private void setMyAttribute(STExtendedAttribute attribute) {
        // The attribute is queued as pending even while the channel is closed, so resendAttributes
        // can send it once the channel reopens. It stays pending until a 605 or 603 reply with its
        // key removes it.
        m_pendingAttributeList.addElement(attribute);
        if (!m_wioImpl.isChannelOpen())
            return;

        NdrOutputStream ndr = new NdrOutputStream();
        try {
            attribute.dump(ndr, m_wioImpl.m_maxAttributeSize);
        } catch (IOException e) {
            if (m_logger.isLoggable(Level.WARNING))
                m_logger.log(Level.WARNING, e.getLocalizedMessage(), e);
        }
        m_wioImpl.m_channel.sendMsg((short) 201, ndr.toByteArray(), false);
    }

    private void removeMyAttribute(int key) {
        // With the channel closed the attribute is dropped from the acknowledged map and the
        // pending list, so resendAttributes will not send it again. With the channel open the local
        // map is left as it is here and only the 202 request goes out.
        if (!m_wioImpl.isChannelOpen()) {
            m_attributeList.remove(new Integer(key));
            for (int i = m_pendingAttributeList.size() - 1; i >= 0; i--) {
                if (((STExtendedAttribute) m_pendingAttributeList.elementAt(i)).getKey() == key)
                    m_pendingAttributeList.removeElementAt(i);
            }
            return;
        }

        NdrOutputStream ndr = new NdrOutputStream();
        try {
            ndr.startMark();
            ndr.writeInt(key);
            ndr.dumpMarks();

        } catch (IOException e) {
            if (m_logger.isLoggable(Level.WARNING))
                m_logger.log(Level.WARNING, e.getLocalizedMessage(), e);
        }
        m_wioImpl.m_channel.sendMsg((short) 202, ndr.toByteArray(), false);
    }

    /**
     * Set an extended attribute filter.
     * 
     * @param filter
     *            the filter struct to set.
     */
    private void setFilter(int[] filter) {
        // The array is kept by reference and reused by the no-argument setFilter after a
        // reconnect. The message is a marked block of the count followed by each int.
        m_filter = filter;
        if (m_wioImpl.isChannelOpen()) {
            NdrOutputStream ndr = new NdrOutputStream();
            try {
                ndr.startMark();
                ndr.writeInt(filter.length);
                for (int i = 0; i < filter.length; i++) {
                    ndr.writeInt(filter[i]);
                }
                ndr.dumpMarks();

            } catch (IOException e) {
                if (m_logger.isLoggable(Level.WARNING))
                    m_logger.log(Level.WARNING, e.getLocalizedMessage(), e);
            }
            m_wioImpl.m_channel.sendMsg((short) 203, ndr.toByteArray(), false);
        }
        // Clear the cached attributes of all watched users since new values
        // will arrive for the new filter
        Enumeration users = m_wioImpl.m_watchedEntities.getUsers();
        if ((users != null)) {
            while (users.hasMoreElements()) {
                WioObject wioObj = (WioObject) users.nextElement();
                wioObj.getWatchedObject().getAttributes().clear();
            }
        }
    }

    /**
     * Add to an extended attribute filter.
     * 
     * @param filter
     *            the filter struct to add on to.
     */
    private void addToFilter(int[] filter) {
        if (m_filter == null) {
            setFilter(filter);
            return;
        }

        // The merged filter keeps the old entries first, then appends each new value not already
        // in m_filter. For example {1, 2} plus {2, 3} gives {1, 2, 3}. Values repeated within the
        // argument itself are not checked against each other. The scratch array is sized for the
        // worst case and trimmed below to jj entries.
        int[] newFil = new int[m_filter.length + filter.length];
        boolean match = false;
        boolean addFlag = false;

        // size of newFil
        int jj = m_filter.length;
        System.arraycopy(m_filter, 0, newFil, 0, m_filter.length);

        for (int i = 0; i < filter.length; i++) {
            for (int j = 0; j < m_filter.length; j++) {
                if (filter[i] == m_filter[j]) {
                    match = true;
                    break;
                }
            }
            if (match == false) {
                newFil[jj] = filter[i];
                jj++;
                addFlag = true;
            }
            match = false;
        }

        // setFilter runs only when something was actually added, so an add of existing values
        // sends no message and keeps the cached attributes of watched users.
        if (addFlag) {
            int[] fil = new int[jj];
            System.arraycopy(newFil, 0, fil, 0, jj);
            setFilter(fil);
        }

    }

    /**
     * Remove from an extended attribute filter.
     * 
     * @param filter
     *            the filter struct to remove from.
     */
    private void removeFromFilter(int[] filter) {
        if (m_filter == null)
            return;

        // Entries of m_filter found in the argument are dropped, and the rest keep their order.
        // For example {1, 2, 3} minus {2} gives {1, 3}. If every entry is removed, an empty filter
        // with length 0 is sent. If nothing matched, no message is sent and no cache is cleared.
        int[] newFil = new int[m_filter.length];
        boolean add = true;
        boolean removeFlag = false;
        int ii = 0;

        for (int i = 0; i < m_filter.length; i++) {
            for (int j = 0; j < filter.length; j++) {
                if (filter[j] == m_filter[i]) {
                    add = false;
                    removeFlag = true;
                    break;
                }
            }
            if (add) {
                newFil[ii] = m_filter[i];
                ii++;
            }
            add = true;
        }

        if (removeFlag) {
            int[] fil = new int[ii];
            System.arraycopy(newFil, 0, fil, 0, ii);
            setFilter(fil);
        }
    }

    /**
     * Fetch the contents of an attribute.
     * 
     * @param user
     *            STUser for which we are fetching an attribute.
     * @param attributeKey
     *            key of the attribute for which we are fetching.
     * @param requestId
     *            identifier for this request.
     */
    private void getAttributeContent(STObject user, int attributeKey, int requestId) {
        if (!m_wioImpl.isChannelOpen())
            return;

        NdrOutputStream ndr = new NdrOutputStream();

        WioObject watchedObj = m_wioImpl.m_watchedEntities.getObj(user.getId());
        STWatchedObject watchedObject = watchedObj.getWatchedObject();
        short attributeType = m_wioImpl.m_objectFactory.getType(watchedObject);

        try {
            ndr.startMark();
            ndr.writeShort(attributeType);
            user.getId().dump(ndr);
            ndr.writeInt(attributeKey);
            ndr.writeInt(requestId);
            ndr.dumpMarks();
        } catch (IOException e) {
            if (m_logger.isLoggable(Level.WARNING))
                m_logger.log(Level.WARNING, e.getLocalizedMessage(), e);
        }
        m_wioImpl.m_channel.sendMsg((short) 204, ndr.toByteArray(), false);
    }

    /**
     * This method processes notifications of a change in an attribute value and
     * notifies all registered watchers of this change.
     * 
     * @param data
     *            raw encoding of the message
     */
    private void attributeChanged(byte[] data) {

        // The wire layout read here is a marked block holding object type (short, skipped), object
        // id, then one extended attribute. The cached attributes are updated before notifying so
        // the clone taken in notifyAtrributeChange already holds the new value.
        NdrInputStream nis = new NdrInputStream(data);
        try {
            nis.loadMark();
            // Skip the object type
            nis.readShort();
            STId objectId = new STId(nis);
            STExtendedAttribute extendedAttrib = new STExtendedAttribute(nis);
            // Get the WioObject corresponding to the obj that received
            // attribute changed notification
            WioObject wioObj = m_wioImpl.m_watchedEntities.getObj(objectId);

            if (wioObj != null) {
                // Set the attribute for the user -- updates wioObj
                wioObj.getWatchedObject().getAttributes().put(new Integer(extendedAttrib.getKey()), extendedAttrib);
                notifyAtrributeChange((short) 601, wioObj, new STExtendedAttribute[] { extendedAttrib });
            } else {
                if (m_logger.isLoggable(Level.INFO))
                    m_logger.info("Received an attribute changed event for a user that is not in our watch list: User ID = " //$NON-NLS-1$
                            + objectId.getId());
            }

        } catch (IOException e) {
            if (m_logger.isLoggable(Level.WARNING))
                m_logger.log(Level.WARNING, e.getLocalizedMessage(), e);
        }
    }

    /**
     * This method processes notifications of an attribute that was deleted.
     * 
     * @param data
     *            raw encoding of the message
     */
    private void attributeDeleted(byte[] data) {

        NdrInputStream nis = new NdrInputStream(data);
        try {
            nis.loadMark();
            // Skip the object type
            nis.readShort();
            STId objectId = new STId(nis);
            int attribKey = nis.readInt();

            // Get the WioObject corresponding to the obj that received
            // attribute deleted notification
            WioObject wioObj = m_wioImpl.m_watchedEntities.getObj(objectId);

            if (wioObj != null) {
                // Remove the attribute from the WioObj
                wioObj.getWatchedObject().getAttributes().remove(new Integer(attribKey));
                notifyAtrributeChange((short) 602, wioObj, new Integer(attribKey));
            } else {
                if (m_logger.isLoggable(Level.INFO))
                    m_logger.info("Received an attribute deleted event for a user that is not in our watch list: User ID = " //$NON-NLS-1$
                            + objectId.getId());
            }

        } catch (IOException e) {
            if (m_logger.isLoggable(Level.WARNING))
                m_logger.log(Level.WARNING, e.getLocalizedMessage(), e);
        }
    }

    /**
     * Respond to a successful attribute operation.
     * 
     * @param msgType
     *            message type code
     * @param data
     *            raw encoding of the message
     */
    private void attributeSuccessResponse(short msgType, byte[] data) {
        // Attributes stay in the pending list until their set is acknowledged,
        // so resendAttributes can send out both pending and acknowledged
        // attributes when the channel reconnects.

        NdrInputStream nis = new NdrInputStream(data);

        try {
            nis.loadMark();
            int key = nis.readInt();

            AttributeEvent attributeEvent = null;

            // Only a 605 reply moves an attribute from pending to acknowledged, which makes it
            // available to respondToGetContentRequest and resendAttributes. An ack for a key that
            // is not pending is dropped without an event. A 606 reply carries only the key, which
            // is dropped from the acknowledged map.
            if (msgType == 605) {
                Integer attribKey = new Integer(key);
                STExtendedAttribute attr = null;

                for (int i = 0; i < m_pendingAttributeList.size(); i++) {
                    STExtendedAttribute extAttr = (STExtendedAttribute) m_pendingAttributeList.elementAt(i);
                    if (extAttr.getKey() == key) {
                        attr = extAttr;
                        m_pendingAttributeList.removeElementAt(i);
                        break;
                    }
                }

                if (attr == null) // This would be an ack for a set that doesn't exist
                    return;

                m_attributeList.put(attribKey, attr);
                attributeEvent = new AttributeEvent(this, msgType, attr);
            } else {
                m_attributeList.remove(new Integer(key));
                attributeEvent = new AttributeEvent(this, msgType, key);
            }

            sendEvent(attributeEvent);

        } catch (IOException e) {
            if (m_logger.isLoggable(Level.WARNING))
                m_logger.log(Level.WARNING, e.getLocalizedMessage(), e);
        }
    }

    /**
     * Respond to an unsuccessful attribute operation.
     * 
     * @param msgType
     *            message type code
     * @param data
     *            raw encoding of the message
     */
    private void attributeFailResponse(short msgType, byte[] data) {
        NdrInputStream nis = new NdrInputStream(data);

        try {
            nis.loadMark();
            int key = nis.readInt();
            int errorCode = nis.readInt();

            AttributeEvent attributeEvent;

            // For 603 the failed set is removed from pending. attr stays null when no pending
            // entry has the key, and the event is still sent with that null.
            if (msgType == 603) {
                STExtendedAttribute attr = null;

                for (int i = 0; i < m_pendingAttributeList.size(); i++) {
                    STExtendedAttribute extAttr = (STExtendedAttribute) m_pendingAttributeList.elementAt(i);
                    if (extAttr.getKey() == key) {
                        attr = extAttr;
                        m_pendingAttributeList.removeElementAt(i);
                        break;
                    }
                }

                attributeEvent = new AttributeEvent(this, msgType, attr, errorCode);
            } else
                attributeEvent = new AttributeEvent(this, msgType, key, errorCode);

            sendEvent(attributeEvent);

        } catch (IOException e) {
            if (m_logger.isLoggable(Level.WARNING))
                m_logger.log(Level.WARNING, e.getLocalizedMessage(), e);
        }
    }

    /**
     * Notify the registered watchers of an attribute change.
     * 
     * @param changeType
     *            what change occurred
     * @param wioObj
     *            user for who the attribute has changed
     * @param attributes
     *            reference to the intervening attributes
     */
    private void notifyAtrributeChange(short changeType, WioObject wioObj, Object attributes) {

        // One clone is shared by all direct session events, so listeners see a snapshot that later
        // cache updates do not change. Only sessions whose isVisible() is true get an event.
        STWatchedObject watchedObject = null;
        watchedObject = (STWatchedObject) wioObj.getWatchedObject().clone();

        // Notify any watching sessions
        Enumeration watchingSessions = wioObj.getWatchingSessions();
        while (watchingSessions.hasMoreElements()) {
            Integer sessionKey = (Integer) watchingSessions.nextElement();
            if (m_wioImpl.m_watchedEntities.getSession(sessionKey).isVisible()) {
                AttributeEvent attributeEvent = generateEvent(changeType, sessionKey, watchedObject, attributes);
                sendEvent(attributeEvent);
            }
        }

        Enumeration watchingGroups = wioObj.getWatchingGroups();
        while (watchingGroups.hasMoreElements()) {
            STGroup group = (STGroup) watchingGroups.nextElement();
            WioGroup wioGroup = m_wioImpl.m_watchedEntities.getGroup(group.getId());
            Enumeration groupWatchingSessions = wioGroup.getWatchingSessions();
            // Each group gets its own clone with that group set, so events for different groups do
            // not share or overwrite the group field.
            STWatchedUser watchedUser = (STWatchedUser) watchedObject.clone();
            watchedUser.setGroup(group);
            while (groupWatchingSessions.hasMoreElements()) {
                Integer sessionKey = (Integer) groupWatchingSessions.nextElement();
                if (m_wioImpl.m_watchedEntities.getSession(sessionKey).isVisible()) {
                    AttributeEvent attributeEvent = generateEvent(changeType, sessionKey, watchedUser, attributes);
                    sendEvent(attributeEvent);
                }
            }
        }
    }

    /**
     * Respond to a get content request.
     * 
     * @param data
     *            raw encoding of the message
     */
    private void respondToGetContentRequest(byte[] data) {
        NdrInputStream nis = new NdrInputStream(data);
        NdrOutputStream nos = new NdrOutputStream();
        // Integer.MIN_VALUE is a non-zero marker, so any lookup miss is answered with 608. Only a
        // found attribute sets 0 and gets 609.
        int responseCode = Integer.MIN_VALUE;

        try {
            nis.loadMark();
            // Skip the object type and the object id
            nis.readShort();
            new STId(nis);
            Integer attribKey = new Integer(nis.readInt());
            int requestId = nis.readInt();

            // Retrieve the Attribute from hashtable
            STExtendedAttribute attr = (STExtendedAttribute) m_attributeList.get(attribKey);

            if (attr != null)
                responseCode = 0;
            int msgCode;

            nos.startMark();
            nos.writeInt(responseCode);
            nos.writeInt(requestId);
            // The object type written is 2, followed by this client's own login id, because the
            // request asks for one of our attributes. The attribute body is appended only on
            // success and is dumped with a size argument of 0.
            nos.writeShort(2);
            m_wioImpl.m_loginInfo.getId().dump(nos);
            nos.writeInt(attribKey.intValue());
            if (responseCode == 0) {
                attr.dump(nos, 0);
            }
            nos.dumpMarks();

            msgCode = (responseCode == 0) ? 609 : 608;
            m_wioImpl.m_channel.sendMsg((short) msgCode, nos.toByteArray(), false);
        } catch (IOException e) {
            if (m_logger.isLoggable(Level.WARNING))
                m_logger.log(Level.WARNING, e.getLocalizedMessage(), e);
        }
    }

    /**
     * Notify the registered listeners that the get content operation has
     * succeeded.
     * 
     * @param data
     *            raw encoding of the message
     */
    private void getContentSuccess(byte[] data) {
        try {
            NdrInputStream nis = new NdrInputStream(data);
            nis.loadMark();
            // A 609 reply must carry response code 0. The layout matches what
            // respondToGetContentRequest writes: code, request id, type, id, key, then the
            // attribute.
            Debug.stAssert(nis.readInt() == 0);
            int requestId = nis.readInt();
            // Skip the object type
            nis.readShort();
            STId userId = new STId(nis);
            // Skip the attribute key
            nis.readInt();

            STExtendedAttribute extAttr = new STExtendedAttribute(nis);

            // Get the corresponding WioObj for received user id
            WioObject wioObj = m_wioImpl.m_watchedEntities.getObj(userId);
            if (wioObj == null) {
                if (m_logger.isLoggable(Level.INFO))
                    m_logger.info("Received attribute content for a user that is not in our watch list: User ID = " //$NON-NLS-1$
                            + userId.getId());
                return;
            }
            // This uses the cached object without cloning, because the event goes only to the
            // requester identified by requestId.
            STWatchedObject watchedObject = wioObj.getWatchedObject(); // don't need clone as
            // no one else will see this

            AttributeEvent attrEvent = new AttributeEvent(this, 609, requestId, watchedObject, extAttr);
            sendEvent(attrEvent);
        } catch (IOException e) {
            if (m_logger.isLoggable(Level.WARNING))
                m_logger.log(Level.WARNING, e.getLocalizedMessage(), e);
        }
    }

    /**
     * Notify the registered listeners that the get content operation has failed.
     * 
     * @param data
     *            raw encoding of the message
     */
    private void getContentFailed(byte[] data) {
        try {
            NdrInputStream nis = new NdrInputStream(data);
            nis.loadMark();
            int errorCode = nis.readInt();

            // A 608 reply must carry a non-zero error code.
            Debug.stAssert(errorCode != 0);

            int requestId = nis.readInt();
            // Skip the object type
            nis.readShort();
            STId userId = new STId(nis);
            int key = nis.readInt();

            WioObject wioObj = m_wioImpl.m_watchedEntities.getObj(userId);
            if (wioObj == null) {
                if (m_logger.isLoggable(Level.INFO))
                    m_logger.info("Received attribute content failure for a user that is not in our watch list: User ID = " //$NON-NLS-1$
                            + userId.getId());
                return;
            }
            STWatchedObject watchedObject = wioObj.getWatchedObject(); // don't need clone as
            // no one else will see this

            AttributeEvent attrEvent = new AttributeEvent(this, 608, requestId, watchedObject, key, errorCode);
            sendEvent(attrEvent);

        } catch (IOException e) {
            if (m_logger.isLoggable(Level.WARNING))
                m_logger.log(Level.WARNING, e.getLocalizedMessage(), e);
        }
    }

    /**
     * Generate an AttributeEvent representing the event
     * 
     * @param eventCode
     *            code from AttributeEvent representing the event type which
     *            occurred
     * @param sessionKey
     *            key for the session who has occurred
     * @param watchedObject
     *            WIO entity for which the event has occurred
     * @param ob
     *            event specific object reference (attribute or code)
     */
    private AttributeEvent generateEvent(short eventCode, Integer sessionKey, STWatchedObject watchedObject, Object ob) {
        AttributeEvent attributeEvent = null;

        switch (eventCode) {
        case 601: // attribute changed
            // The payload type must match the code: an STExtendedAttribute[] for 601 and an
            // Integer key for 602. Any other code returns null.
            attributeEvent = new AttributeEvent(this, eventCode, sessionKey, watchedObject, (STExtendedAttribute[]) ob);
            break;
        case 602: // attribute deleted
            attributeEvent = new AttributeEvent(this, eventCode, sessionKey, watchedObject, ((Integer) ob).intValue());
            break;
        default:
            if (m_logger.isLoggable(Level.FINER))
                m_logger.logp(Level.FINER, getClass().getName(), "generateEvent", "AttributeImpl: Failed to construct a AttributeEvent object");//$NON-NLS-1$//$NON-NLS-2$
        }

        return attributeEvent;
    }

    /**
     * Send a STEvent object to the client.
     * 
     * @param event
     *            the event
     */
    private void sendEvent(STEvent event) {
        if (m_wioImpl.getSession() != null && m_wioImpl.getSession().getDispatcher() != null) {
            m_wioImpl.getSession().getDispatcher().sendEvent(event);
        } else {
            if (m_logger.isLoggable(Level.WARNING)) {
                m_logger.warning("Unable to send event, ID = 0x" + Integer.toHexString(event.getId()) + " - " + ((m_wioImpl.getSession() == null) ? "STSession is null." : "MessageDispatcher is null.")); //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
            }
        }
    }

    /**
     * Re-sets the attribute filter on the server.
     */
    public void setFilter() {
        if (m_filter != null) {
            setFilter(m_filter);
        }
    }

    public void sendAttributesSnapshot(STWatchedObject object, Integer sessionKey) {
        int i = 0;
        // The array is sized from the current cache, so an object without attributes yields an
        // empty array that is still sent as a 601 event.
        STExtendedAttribute[] attributes = new STExtendedAttribute[object.getAttributes().size()];
        Enumeration en = object.getAttributes().elements();
        while (en.hasMoreElements()) {
            attributes[i++] = (STExtendedAttribute) en.nextElement();
        }

        sendEvent(new AttributeEvent(this, 601, sessionKey, object, attributes));
    }

    private void sendAttributesSnapshot(STWatchedObject object) {

        Enumeration sessions = null;
        // A watched user that carries a group is reported to the sessions watching that group.
        // Otherwise it is reported to the sessions watching the object directly, and only visible
        // sessions get a snapshot.
        if (object instanceof STWatchedUser && ((STWatchedUser) object).getGroup() != null) {
            STGroup group = ((STWatchedUser) object).getGroup();
            sessions = m_wioImpl.m_watchedEntities.getGroupWatchingSessions(group.getId());
        } else
            sessions = m_wioImpl.m_watchedEntities.getObjWatchingSessions(object.getId());

        while (sessions.hasMoreElements()) {
            Session session = m_wioImpl.m_watchedEntities.getSession((Integer) sessions.nextElement());
            if (session.isVisible())
                sendAttributesSnapshot(object, session.getId());
        }
    }

    public void sendAttributesSnapshot(Vector objects) {
        Enumeration e = objects.elements();
        while (e.hasMoreElements()) {
            sendAttributesSnapshot((STWatchedObject) e.nextElement());
        }
    }

    /**
     * Resends any attributes that were sent prior to a session disconnect.
     */
    public void resendAttributes() {
        // Keep the attributes for which we have not received a set ack
        Vector rsendPending = (Vector) m_pendingAttributeList.clone();
        m_pendingAttributeList.removeAllElements();

        // Put all the attributes for which acks have been received
        for (Enumeration e = m_attributeList.elements(); e.hasMoreElements();)
            setMyAttribute((STExtendedAttribute) e.nextElement());

        // Remove m_attributeList
        m_attributeList.clear();

        // Put back m_pendingAttributeList
        for (Enumeration es = rsendPending.elements(); es.hasMoreElements();)
            setMyAttribute((STExtendedAttribute) es.nextElement());
    }
}
