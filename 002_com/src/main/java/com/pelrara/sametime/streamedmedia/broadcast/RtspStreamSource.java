/*
 * Relays the data of one track of an RtspClient to a single DataEventListener. The constructor
 * registers the instance with the client under its track id, and close removes it. deliver wraps
 * each payload in a DataEvent. When no listener is attached yet, deliver first calls the
 * BroadcastComponent's onSourceReady, which may attach one through onEventWithId, and drops the
 * payload if none is attached afterwards.
 */
package com.pelrara.sametime.streamedmedia.broadcast;

import com.pelrara.sametime.diagnostics.Diagnostic;
import com.pelrara.sametime.streamedmedia.event.DataEvent;
import com.pelrara.sametime.streamedmedia.event.DataEventListener;

public class RtspStreamSource implements DataListener, com.pelrara.sametime.streamedmedia.PlayerSinkListener {
    private RtspClient registry = null;
    private int trackId = 0;
    private Integer streamId = null;
    private int channel = 0;
    private BroadcastComponent callback = null;
    private DataEventListener listener = null;
    /**
     * Guards listener, which deliver reads and onEvent and onEventWithId change.
     */
    private Object lock = new Object();

    /**
     * The listener is copied under the lock and called outside it, so dataChanged never runs while
     * the lock is held. The event carries the payload, and its status is the payload length.
     */
    public void deliver(int i, byte[] data) {
        DataEvent dataevent = null;
        DataEventListener dataeventlistener = null;
        synchronized(lock) {
            dataeventlistener = listener;
        }
        if( dataeventlistener==null ) {
            callback.onSourceReady(streamId, channel);
            synchronized(lock) {
                dataeventlistener = listener;
            }
            // The payload is discarded when the callback did not attach a listener.
            if (dataeventlistener==null) return;
        }

        dataevent = new DataEvent(1, this);
        dataevent.setData(data);
        dataevent.setStatus(data.length);
        dataeventlistener.dataChanged(dataevent);
    }

    public void close() {
        registry.removeListener(trackId);
    }

    /**
     * Detaches the listener only when it is the one passed in; for any other argument it just
     * logs.
     */
    public void onEvent(DataEventListener dataeventlistener) {
        synchronized(lock) {
            if (listener==dataeventlistener) {
                listener = null;
            } else {
                log.info( "STRTSPStreamSource: listener not registered" );
            }
        }
    }

    /**
     * Attaches only when no listener is attached; a second listener is refused and logged, not
     * swapped in.
     */
    public void onEventWithId(DataEventListener dataeventlistener, int i) {
        synchronized(lock) {
            if (null == listener) {
                listener = dataeventlistener;
            } else {
                log.info( "STRTSPStreamSource: listener already registered" );
            }
        }
    }

    public RtspStreamSource(RtspClient registry, int trackId, Integer streamId, int i, BroadcastComponent streamcallback) {
        this.registry = null;
        this.trackId = 0;
        this.streamId = null;
        channel = 0;
        callback = null;
        listener = null;
        lock = new Object();
        this.registry = registry;
        this.trackId = trackId;
        this.streamId = streamId;
        channel = i;
        callback = streamcallback;
        // Registration is the last step, so every field is already set once the client holds this
        // instance.
        this.registry.addListener(this.trackId, this);
    }

    private static Diagnostic log = Diagnostic.getDiagnostic((RtspStreamSource.logTarget == null ? (RtspStreamSource.logTarget = loadClass("com.pelrara.sametime.streamedmedia.a.mtk7210")) : RtspStreamSource.logTarget).getName());
    static Class logTarget;
    static Class loadClass(String s) {
        try {
            return Class.forName(s);
        } catch (ClassNotFoundException _ex) {
            throw new NoClassDefFoundError(_ex.getMessage());
        }
    }
}
