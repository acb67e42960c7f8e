// Stand-in for the meeting server's shared-object store (see MeetingServer): keeps the objects the
// sessions of conference.SharedObjectComp commit on the channel SharedObject.SERVICE_ID of a
// meeting, and hands them to a session that loads them.
package com.pelrara.stubs.meeting;

import com.pelrara.sametime.conference.SharedObjectComp;
import com.pelrara.sametime.sharedobject.SharedObject;
import com.pelrara.sametime.sharedobject.SharedObjectProperties;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

class SharedObjectStore {
    static final int CHANNEL = SharedObject.SERVICE_ID;

    /** MeetingServer -> meeting name -> its store */
    private static final Map stores = new WeakHashMap();

    /** type and name -> the object as its sessions encode it */
    private final Map objects = new LinkedHashMap();
    private int nextKey = 1;

    /** Gives a committed object its attribute key, the key its committer waits for. */
    private static class Stored extends SharedObjectProperties {
        Stored(byte[] data) throws IOException {
            decode(data);
        }

        Stored(String type, String name) {
            super(type, name);
        }

        void key(int key) {
            setAttributeKey(key);
        }

        int key() {
            return getAttributeKey();
        }

        String id() {
            return getType() + "\n" + getName();
        }
    }

    static synchronized SharedObjectStore of(MeetingServer server, String meeting) {
        Map meetings = (Map) stores.get(server);
        if (meetings == null) {
            meetings = new LinkedHashMap();
            stores.put(server, meetings);
        }
        SharedObjectStore store = (SharedObjectStore) meetings.get(meeting);
        if (store == null) {
            store = new SharedObjectStore();
            meetings.put(meeting, store);
        }
        return store;
    }

    /** One message of a session (operation byte and its data) from the channel's members. */
    synchronized void receive(MeetingSession.Attachment from, Object[] members, byte priority, byte[] message)
            throws IOException {
        byte[] data = Arrays.copyOfRange(message, 1, message.length);
        if (message[0] == SharedObjectComp.COMMIT) {
            Stored object = new Stored(data);
            Stored old = (Stored) objects.get(object.id());
            object.key(old != null ? old.key() : nextKey++);
            objects.put(object.id(), object);
            send(members, from, priority, SharedObjectComp.COMMIT, object);
        } else if (message[0] == SharedObjectComp.LOAD) {
            String type = new DataInputStream(new ByteArrayInputStream(data)).readUTF();
            int count = 0;
            for (Iterator i = objects.values().iterator(); i.hasNext();) {
                Stored object = (Stored) i.next();
                if (object.getType().equals(type)) {
                    send(new Object[] {from}, from, priority, SharedObjectComp.LOADED, object);
                    count++;
                }
            }
            Stored counter = new Stored(type, type + SharedObjectProperties.COUNTER_SUFFIX);
            counter.setIntProperty(SharedObjectProperties.COUNT_KEY, count);
            send(new Object[] {from}, from, priority, SharedObjectComp.LOADED, counter);
        } else if (message[0] == SharedObjectComp.REMOVE) {
            String name = new DataInputStream(new ByteArrayInputStream(data)).readUTF();
            for (Iterator i = objects.values().iterator(); i.hasNext();) {
                Stored object = (Stored) i.next();
                if (object.getName().equals(name)) {
                    i.remove();
                    send(members, from, priority, SharedObjectComp.REMOVE, object);
                }
            }
        }
    }

    private static void send(Object[] to, MeetingSession.Attachment from, byte priority, byte op, Stored object)
            throws IOException {
        byte[] data = object.encode();
        byte[] message = new byte[data.length + 1];
        message[0] = op;
        System.arraycopy(data, 0, message, 1, data.length);
        for (int i = 0; i < to.length; i++) {
            ((MeetingSession.Attachment) to[i]).sendData((byte) 18, CHANNEL, priority, from.userId, message);
        }
    }
}
