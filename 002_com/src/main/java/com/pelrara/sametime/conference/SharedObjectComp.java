package com.pelrara.sametime.conference;

import com.pelrara.sametime.conference.event.ChannelEvent;
import com.pelrara.sametime.conference.event.ChannelEventListener;
import com.pelrara.sametime.conference.event.ChannelStatusEvent;
import com.pelrara.sametime.conference.event.ChannelStatusListener;
import com.pelrara.sametime.conference.event.MeetingFactoryAdapter;
import com.pelrara.sametime.conference.event.MeetingFactoryEvent;
import com.pelrara.sametime.core.comparch.DuplicateObjectException;
import com.pelrara.sametime.core.comparch.STComp;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.diagnostics.Diagnostic;
import com.pelrara.sametime.event.EventVisitor;
import com.pelrara.sametime.event.StatusEvent;
import com.pelrara.sametime.places.Place;
import com.pelrara.sametime.sharedobject.SharedObject;
import com.pelrara.sametime.sharedobject.SharedObjectProperties;
import com.pelrara.sametime.sharedobject.SharedObjectService;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The shared-object service: one SharedObject session per place, on the channel numbered
 * SharedObject.SERVICE_ID of the place's meeting. The meeting server keeps the committed objects.
 * A message on the channel is an operation byte and its data: COMMIT and REMOVE go to every
 * session of the meeting, LOADED only to the session that asked with LOAD.
 */
public class SharedObjectComp extends STComp implements SharedObjectService {

    public static final byte COMMIT = 1;
    public static final byte LOAD = 2;
    public static final byte REMOVE = 3;
    public static final byte LOADED = 4;

    private static final byte CONFLET_TYPE = 6;

    private static Diagnostic log = Diagnostic.getDiagnostic("SharedObjectComp");

    public SharedObjectComp(STSession session) throws DuplicateObjectException {
        super(SERVICE_NAME, session);
        session.registerComponent(getName(), this);
    }

    /** A session that joins the place's meeting channel once the meeting factory has joined the meeting. */
    public SharedObject openSession(final Place place) {
        final MeetingFactoryComp factory = (MeetingFactoryComp) getSession().getCompApi(MeetingFactoryService.COMP_NAME);
        final Session session = new Session();
        // The listener goes in before requestConferenceForPlace, so a meeting joined during that
        // call is still heard.
        factory.addMeetingFactoryListener(new MeetingFactoryAdapter() {
            public void meetingJoined(MeetingFactoryEvent event) {
                if (place.equals(event.getPlace())) {
                    // Removed at the first event for this place, so the session joins once; events
                    // for other places pass by.
                    factory.removeMeetingFactoryListener(this);
                    session.join(factory.getConferenceForPlace(place));
                }
            }
        });
        // The session comes back before it has a channel. Until join succeeds, sends are dropped
        // and isConnected is false.
        factory.requestConferenceForPlace(place);
        return session;
    }

    static class Session implements SharedObject, ChannelEventListener, ChannelStatusListener {
        private Channel channel;
        private final Vector observers = new Vector();
        /** type and name -> the one SharedObjectProperties of this session for that object */
        private final Hashtable objects = new Hashtable();
        private boolean connected;

        /** Joins the meeting's channel; the observers are told with TYPE_CLOSED. */
        void join(ConferenceManager conference) {
            Vector told;
            try {
                channel = conference.getChannelAt(conference.attachConflet(this, CONFLET_TYPE, SERVICE_NAME),
                        SharedObject.SERVICE_ID);
                channel.addMember(this);
                channel.join();
            } catch (Exception e) {
                // On failure the session stays unconnected and no observer is told.
                log.error("join", e);
                return;
            }
            // connected and the observer copy change under the same lock as addObserver, so each
            // observer is told once: here if it was added before, in addObserver if after.
            synchronized (this) {
                connected = true;
                told = (Vector) observers.clone();
            }
            // Observers are called outside the lock.
            for (Enumeration e = told.elements(); e.hasMoreElements();) {
                new StatusEvent(StatusEvent.TYPE_CLOSED, null, this).accept((EventVisitor) e.nextElement());
            }
        }

        private static String keyOf(SharedObjectProperties props) {
            // Type "note" and name "n1" give "note", a newline, then "n1".
            return props.getType() + "\n" + props.getName();
        }

        private void send(byte op, byte[] data) {
            // The message is the operation byte, then the data: 10 bytes of encoded properties
            // become 11.
            byte[] message = new byte[data.length + 1];
            message[0] = op;
            System.arraycopy(data, 0, message, 1, data.length);
            if (channel == null) {
                return;
            }
            try {
                channel.sendData(Channel.PRIORITY_MEDIUM, message);
            } catch (ConferenceEventException e) {
                log.error("send", e);
            }
        }

        public void commit(SharedObjectProperties props) {
            // Stored before sending, so the object is kept even with no channel or a failed send.
            // The server's echo of this commit is then reported as changed, not created.
            objects.put(keyOf(props), props);
            try {
                send(COMMIT, props.encode());
            } catch (IOException e) {
                log.error("commit", e);
            }
        }

        public void save(SharedObjectProperties props) {
            commit(props);
        }

        public void loadObjects(String type) {
            send(LOAD, utf(type));
        }

        public void deleteObject(String id) {
            send(REMOVE, utf(id));
        }

        private static byte[] utf(String text) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try {
                // writeUTF puts a two-byte length before the modified UTF-8 text, so "ab" becomes
                // 4 bytes. Text longer than 65535 encoded bytes throws and is rethrown as
                // IllegalArgumentException.
                new DataOutputStream(bytes).writeUTF(text);
            } catch (IOException e) {
                throw new IllegalArgumentException(e);
            }
            return bytes.toByteArray();
        }

        public void disconnect() {
            connected = false;
            if (channel == null) {
                return;
            }
            try {
                channel.leave();
            } catch (ConferenceEventException e) {
                log.error("disconnect", e);
            }
        }

        public boolean isConnected() {
            return connected;
        }

        /** A new observer is told with TYPE_CLOSED that the session has joined its channel. */
        public synchronized void addObserver(EventVisitor observer) {
            observers.addElement(observer);
            if (connected) {
                new StatusEvent(StatusEvent.TYPE_CLOSED, null, this).accept(observer);
            }
        }

        public void removeObserver(EventVisitor observer) {
            observers.removeElement(observer);
        }

        /**
         * An object this session already holds is updated in place (its listeners hear each
         * changed property); a committed one is then reported changed, a loaded one created.
         */
        public void onChannelEvent(ChannelEvent event) {
            if (event.getPacket() == null) {
                return;
            }
            byte[] message = event.getPacket().getPayload();
            int type;
            SharedObjectProperties props = new SharedObjectProperties();
            try {
                // Decoded into a fresh object first, only to learn the type and name that make the
                // key.
                props.decode(Arrays.copyOfRange(message, 1, message.length));
                SharedObjectProperties known = (SharedObjectProperties) objects.get(keyOf(props));
                if (known != null) {
                    // The held object decodes the same bytes, so listeners already on it see each
                    // changed property.
                    known.decode(Arrays.copyOfRange(message, 1, message.length));
                    props = known;
                }
            } catch (IOException e) {
                log.error("onChannelEvent", e);
                return;
            }
            props.setSession(this);
            if (message[0] == REMOVE) {
                objects.remove(keyOf(props));
                type = StatusEvent.TYPE_REMOVED;
            } else if (message[0] == COMMIT && objects.containsKey(keyOf(props))) {
                type = StatusEvent.TYPE_CHANGED;
            } else {
                type = StatusEvent.TYPE_CREATED;
            }
            // Counter objects are reported but never kept, so each one arrives as new and decodes
            // into a fresh object.
            if (!props.getName().endsWith(SharedObjectProperties.COUNTER_SUFFIX) && message[0] != REMOVE) {
                objects.put(keyOf(props), props);
            }
            StatusEvent status = new StatusEvent(type, props, this);
            // Delivery runs over a copy, so an observer may add or remove observers while it is
            // told.
            for (Enumeration e = ((Vector) observers.clone()).elements(); e.hasMoreElements();) {
                status.accept((EventVisitor) e.nextElement());
            }
        }

        public void onConferenceEvent(ChannelStatusEvent event) {
        }
    }
}
