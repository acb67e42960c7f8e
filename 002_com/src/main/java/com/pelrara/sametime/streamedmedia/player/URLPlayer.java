/*
 * Drives the URL facility: open builds a URLStreamRenderer and a StreamReceiver around it, and
 * close tears both down. Between them, the player forwards pause, flush and key calls to the
 * receiver. The key, source, sink and pause flags are kept in fields, so they can be set before
 * open, are pushed into each new receiver and survive close. State changes and pause transitions
 * go out as MediaControllerEvents to a listener list that is copied before each delivery.
 */
package com.pelrara.sametime.streamedmedia.player;

import com.pelrara.sametime.streamedmedia.event.MediaControllerEvent;
import com.pelrara.sametime.streamedmedia.event.MediaControllerListener;
import com.pelrara.sametime.streamedmedia.PlayerSinkListener;
import com.pelrara.sametime.streamedmedia.VideoView;

import java.awt.Component;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Player of the URL facility.
 */
public class URLPlayer
    implements StreamStartListener, MediaEventHandler2, VideoView
{

    private StreamURLComponent urlComponent;

    private boolean monitorPaused;

    /**
     * Kept across close, so a reopened player decodes with the same key.
     */
    private byte[] key;

    private PlayerSinkListener sink;

    private PlayerSinkListener source;

    private Vector listeners = new Vector();

    /**
     * 0 while closed and 1 while open, as set by close and open.
     */
    private int state;

    private URLStreamRenderer renderer;

    private StreamReceiver receiver;

    private boolean streamPaused;

    // StreamStartListener callback
    public void onStreamStart()
    {
    }

    private void setState(int s)
    {
        MediaControllerEvent evt = null;

        // Events fire only on a change, so repeating a state is silent.
        if (this.state != s)
        {
            this.state = s;
            evt = new MediaControllerEvent(1,
                                           this);
            evt.setComponentState(this.state);
            handleEvent(evt);
        }
    }

    /**
     * Delivers an event to all registered listeners.
     *
     * @param ev The event object.
     */
    public void handleEvent(MediaControllerEvent ev)
    {
        MediaControllerListener listener = null;
        // Clone the vector for multithreading purposes
        Vector v = null;
        synchronized (listeners)
        {
            // Delivery runs on the copy outside the lock, so listeners may add or remove listeners
            // during delivery without changing this round.
            v = (Vector)listeners.clone();
        }

        Enumeration e = v.elements();
        while (e.hasMoreElements())
        {
            listener = (MediaControllerListener)e.nextElement();

            ev.deliver(listener);
        }
    }

    /**
     * Removes the listener from the list.
     *
     * @param listener The listener to remove.
     */
    public void removeMediaControllerListener(MediaControllerListener listener)
    {
        listeners.removeElement(listener);
    }

    /**
     * Adds a listener to the list and sends it the current state.
     *
     * @param listener The listener to add.
     */
    public void addMediaControllerListener(MediaControllerListener listener)
    {
        // Only the new listener gets an event with the current state right away. Adding the same
        // listener twice makes it receive every later event twice.
        listeners.addElement(listener);
        MediaControllerEvent evt = new MediaControllerEvent(1,
                                                            this);
        evt.setComponentState(state);

        evt.deliver(listener);
    }

    /**
     * Gets the component of this player, creating it on first use.
     *
     * @return The URL component.
     */
    public Component getViewableComponent()
    {
        System.out.println("STUP getViewableComponent - entry...");

        // Created once and reused. Each call also attaches it to the renderer if one is open,
        // which covers an open that ran before the component existed and passed null.
        if (null == this.urlComponent) {
            urlComponent = new StreamURLComponent();
        }

        if (null != this.renderer) {
            this.renderer.setVisibleComponent(urlComponent);
        }

        return (Component)this.urlComponent;
    }

    /**
     * Determines whether the monitor is paused.
     *
     * @return <code>true</code> if the monitor is paused. Otherwise, <code>false</code>.
     */
    public boolean isMonitorPaused()
    {
        return monitorPaused;
    }

    public void resumeMonitor()
    {
        MediaControllerEvent evt = null;

        // The flag and event change only on a real transition. The receiver call is skipped while
        // closed, and open applies the flag to the next receiver.
        if (monitorPaused)
        {
            monitorPaused = false;
            if (receiver != null)
            {
                receiver.disableRenderer();
            }
            evt = new MediaControllerEvent(9,
                                           this);
            handleEvent(evt);
        }
    }

    public void pauseMonitor()
    {
        MediaControllerEvent evt = null;
        if (!monitorPaused)
        {
            monitorPaused = true;
            if (receiver != null)
            {
                receiver.enableRenderer();
            }
            evt = new MediaControllerEvent(8,
                                           this);
            handleEvent(evt);

        }
    }

    public boolean isStreamPaused()
    {
        return streamPaused;
    }

    public void RAPflushStream()
    {
        if (receiver != null)
        {
            receiver.flushStreams();
        }
    }

    public void resumeStream()
    {
        MediaControllerEvent evt = null;
        if (streamPaused)
        {
            streamPaused = false;
            if (receiver != null)
            {
                receiver.resume();
            }
            evt = new MediaControllerEvent(3,
                                           this);
            handleEvent(evt);

        }
    }

    /**
     * Unlike resumeStream, the RAP methods keep no flag and do nothing while closed.
     */
    public void RAPresumeStream(boolean b)
    {
        if (receiver != null)
        {
            receiver.setStreamsPaused(b);
        }
    }

    public void pauseStream()
    {
        MediaControllerEvent evt = null;

        // The flag is kept while closed so that open pauses the new receiver; a paused receiver
        // ignores every incoming packet event.
        if (!streamPaused)
        {
            streamPaused = true;
            if (receiver != null)
            {
                receiver.pause();
            }
            evt = new MediaControllerEvent(2,
                                           this);
            handleEvent(evt);
        }
    }

    public void RAPpauseStream()
    {
        if (receiver != null)
        {
            receiver.stopStreams();
        }

    }

    /**
     * Gets the current state of the player.
     *
     * @return The current state of the player.
     */
    public int getState()
    {
        return state;
    }

    public VideoView getController()
    {
        return (VideoView)this;
    }

    public void setKey(byte[] k)
    {
        // Stored even when closed; open applies it to the next receiver.
        key = k;
        if (receiver != null)
        {
            receiver.setCipherKey(key);
        }
    }

    public void setSink(PlayerSinkListener s)
    {
        sink = s;
        if (receiver != null)
        {
            receiver.setSink(sink);
        }
    }

    public void setSource(PlayerSinkListener s)
    {
        source = s;
        if (receiver != null)
        {
            receiver.setSource(source);
        }
    }

    public void close()
    {

        // If the renderer or receiver are null, then
        // the stream has not been opened.
        if ((renderer == null) || (receiver == null))
        {
            System.out.println("STURLPlayer: URL player not open");
        }
        else
        {
            // reset detaches source and sink and drops the parsers before the references are
            // cleared. The key, source, sink, pause flags and listeners stay for the next open.
            receiver.reset();
            receiver = null;

            renderer.clearStreams();
            renderer = null;

            setState(0);
        }
    }

    public void open(int type)
    {
        // Checking both references prevents opening twice; a second open only logs.
        if ((renderer != null) || (receiver != null))
        {
            System.out.println("STURLPlayer: URL player already open");
        }
        else
        {
            renderer = new URLStreamRenderer(this);
            // The type argument goes only to the renderer's watchdog.
            renderer.startWatchdog(type);
            renderer.setVisibleComponent(urlComponent);

            // The player itself is the start listener, and 5 is the priority passed to the source
            // and sink.
            receiver = new StreamReceiver(renderer, this, 5);

            // A new receiver starts unpaused, so the stored flags are reapplied here before the
            // source and sink are attached.
            if (streamPaused)
            {
                receiver.pause();
            }
            if (monitorPaused)
            {
                receiver.enableRenderer();
            }

            if (source != null)
            {
                receiver.setSource(source);
            }
            if (sink != null)
            {
                receiver.setSink(sink);
            }

            if (key != null)
            {
                receiver.setCipherKey(key);
            }

            // Listeners are told of state 1 last, after the receiver is fully set up.
            setState(1);
        }
    }

    public URLPlayer()
    {
        renderer = null;
        receiver = null;
        state = 0;
        source = null;
        sink = null;
        key = null;
        streamPaused = false;
        monitorPaused = false;
        urlComponent = null;
    }
}
