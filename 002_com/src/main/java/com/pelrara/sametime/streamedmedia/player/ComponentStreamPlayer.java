package com.pelrara.sametime.streamedmedia.player;

import com.pelrara.sametime.streamedmedia.MediaController;
import com.pelrara.sametime.streamedmedia.PlayerSinkListener;
import com.pelrara.sametime.streamedmedia.event.MediaControllerEvent;
import com.pelrara.sametime.streamedmedia.event.MediaControllerListener;

import java.awt.Component;
import java.util.Enumeration;
import java.util.Vector;

/**
 * What the chat and data players share: a player whose stream's receiver feeds a renderer that
 * shows the stream in an AWT component. It keeps the state, the listeners, the pause settings,
 * the streams and the key, and replays them on the receiver at open; the subclass makes the
 * component and the renderer.
 */
abstract class ComponentStreamPlayer implements StreamStartListener, MediaController
{
    private Component component = null;
    private StreamRenderer renderer = null;
    private StreamReceiver receiver = null;
    private PlayerSinkListener primaryStream = null;
    private PlayerSinkListener secondaryStream = null;
    private byte[] initData = null;
    /**
     * Listeners get every state change and pause event. A listener added later first gets the
     * current state.
     */
    private Vector listeners = new Vector();
    /**
     * 0 while closed and 1 while open. setState announces a change only when the value really
     * differs.
     */
    private int state = 0;
    /**
     * Both pause settings are kept while closed and replayed onto the receiver at open.
     */
    private boolean streamPaused = false;
    private boolean monitorPaused = false;

    public void onStreamStart()
    {
    }

    private void setState(int s)
    {
        if (state != s)
        {
            state = s;
            MediaControllerEvent evt = new MediaControllerEvent(1, this);
            evt.setComponentState(state);
            onMediaEvent(evt);
        }
    }

    public void onMediaEvent(MediaControllerEvent evt)
    {
        // Delivery runs over a copy, so a listener may add or remove listeners while it is called
        // without upsetting the loop.
        Vector v = null;
        synchronized (listeners)
        {
            v = (Vector)listeners.clone();
        }
        for (Enumeration e = v.elements(); e.hasMoreElements(); evt.deliver((MediaControllerListener)e.nextElement()));
    }

    public void removeMediaControllerListener(MediaControllerListener listener)
    {
        listeners.removeElement(listener);
    }

    public void addMediaControllerListener(MediaControllerListener listener)
    {
        listeners.addElement(listener);
        // A new listener is told the current state at once, so it need not wait for the next
        // change.
        MediaControllerEvent evt = new MediaControllerEvent(1, this);
        evt.setComponentState(state);
        evt.deliver(listener);
    }

    /**
     * The view is made on first call and handed to the renderer whenever one is open.
     */
    Component getOrCreateComponent()
    {
        if (null == component)
        {
            component = createComponent();
        }
        if (null != renderer)
        {
            setVisibleComponent(renderer, component);
        }
        return component;
    }

    public boolean isMonitorPaused()
    {
        return monitorPaused;
    }

    public void resumeMonitor()
    {
        // Only a real change reaches the receiver and is announced; a second resume does nothing.
        if (monitorPaused)
        {
            monitorPaused = false;
            if (receiver != null)
            {
                receiver.disableRenderer();
            }
            onMediaEvent(new MediaControllerEvent(9, this));
        }
    }

    public void pauseMonitor()
    {
        if (!monitorPaused)
        {
            monitorPaused = true;
            if (receiver != null)
            {
                receiver.enableRenderer();
            }
            onMediaEvent(new MediaControllerEvent(8, this));
        }
    }

    public boolean isStreamPaused()
    {
        return streamPaused;
    }

    /**
     * The RAP calls act on the receiver only. They leave streamPaused as it is, send no event, and
     * do nothing while closed.
     */
    public void RAPflushStream()
    {
        if (receiver != null)
        {
            receiver.flushStreams();
        }
    }

    public void resumeStream()
    {
        if (streamPaused)
        {
            streamPaused = false;
            if (receiver != null)
            {
                receiver.resume();
            }
            onMediaEvent(new MediaControllerEvent(3, this));
        }
    }

    public void RAPresumeStream(boolean b)
    {
        if (receiver != null)
        {
            receiver.setStreamsPaused(b);
        }
    }

    public void pauseStream()
    {
        if (!streamPaused)
        {
            streamPaused = true;
            if (receiver != null)
            {
                receiver.pause();
            }
            onMediaEvent(new MediaControllerEvent(2, this));
        }
    }

    public void RAPpauseStream()
    {
        if (receiver != null)
        {
            receiver.stopStreams();
        }
    }

    public int getState()
    {
        return state;
    }

    /**
     * The key is kept and replayed at open. A null key is not passed on at open.
     */
    public void setInitData(byte[] data)
    {
        initData = data;
        if (receiver != null)
        {
            receiver.setCipherKey(initData);
        }
    }

    public void setPrimaryStream(PlayerSinkListener ps)
    {
        primaryStream = ps;
        if (receiver != null)
        {
            receiver.setSink(primaryStream);
        }
    }

    public void setSecondaryStream(PlayerSinkListener ps)
    {
        secondaryStream = ps;
        if (receiver != null)
        {
            receiver.setSource(secondaryStream);
        }
    }

    /**
     * Does nothing unless open. The receiver is reset and dropped before the renderer is cleared,
     * and state 0 is announced last.
     */
    public void close()
    {
        if ((renderer == null) || (receiver == null))
        {
            return;
        }
        receiver.reset();
        receiver = null;
        renderer.clearStreams();
        renderer = null;
        setState(0);
    }

    /**
     * A second open while open does nothing. The renderer is made first because the receiver is
     * built on it. The settings made while closed are replayed next, and state 1 is announced only
     * once all of them are in place.
     */
    public void open(int preroll)
    {
        if ((renderer != null) || (receiver != null))
        {
            return;
        }
        renderer = startRenderer(preroll);
        // The component is still null if no view was asked for yet; getOrCreateComponent hands it
        // over later.
        setVisibleComponent(renderer, component);
        receiver = new StreamReceiver(renderer, this, 5);
        if (streamPaused)
        {
            receiver.pause();
        }
        if (monitorPaused)
        {
            receiver.enableRenderer();
        }
        if (secondaryStream != null)
        {
            receiver.setSource(secondaryStream);
        }
        if (primaryStream != null)
        {
            receiver.setSink(primaryStream);
        }
        if (initData != null)
        {
            receiver.setCipherKey(initData);
        }
        setState(1);
    }

    /** Makes the component the renderer shows the stream in. */
    abstract Component createComponent();

    /** Makes the renderer, with this player as its event receiver, and starts it. */
    abstract StreamRenderer startRenderer(int preroll);

    /** Hands the component (null while none is made) to the renderer. */
    abstract void setVisibleComponent(StreamRenderer r, Component c);
}
