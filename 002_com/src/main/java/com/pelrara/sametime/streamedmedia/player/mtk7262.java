/*
 * Controls a chat stream player. open builds a ChatStreamRenderer started with the given argument
 * and a StreamReceiver over it, and close resets and drops both. Pause and monitor flags, stream
 * listeners and the cipher key are kept in fields across open and close; they are forwarded at
 * once to a live receiver and replayed by open. State changes and pause actions go out as
 * MediaControllerEvents through onMediaEvent to a copy of the listener list. getViewableComponent
 * creates the AWT view lazily and attaches it to the renderer whenever both exist, so it can be
 * called before or after open.
 */
package com.pelrara.sametime.streamedmedia.player;

import com.pelrara.sametime.diagnostics.Diagnostic;
import com.pelrara.sametime.streamedmedia.event.MediaControllerEvent;
import com.pelrara.sametime.streamedmedia.event.MediaControllerListener;
import com.pelrara.sametime.streamedmedia.ChatController;
import com.pelrara.sametime.streamedmedia.PlayerSinkListener;

import java.awt.Component;
import java.util.Enumeration;
import java.util.Vector;

public class mtk7262 implements StreamStartListener , MediaEventConsumer, ChatController
{
    /**
     * Created by the first getViewableComponent call; open passes it to the renderer even while it
     * is still null.
     */
    private StreamChatComponent viewComponent;
    private boolean monitorPaused;
    private boolean streamPaused;
    private byte[] initData;
    private PlayerSinkListener primaryStream;
    private PlayerSinkListener secondaryStream;
    /**
     * 0 after close and 1 after open; setState assigns it before the event goes out.
     */
    private int state;
    /**
     * streamPlayer and chatSource are non-null together while open; open and close check both.
     */
    private StreamReceiver streamPlayer;
    private Vector listeners;
    private ChatStreamRenderer chatSource;
    /**
     * Cached class object that names the Diagnostic logger.
     */
    static Class ownerClass; 
    /**
     * Logger named after this class. loadClass runs only while ownerClass is still null, as it is
     * at class initialisation.
     */
    private static Diagnostic log = Diagnostic.getDiagnostic((ownerClass == null ? (ownerClass = loadClass("com.pelrara.sametime.streamedmedia.player.mtk7262")) : ownerClass).getName());
    
    /**
     * Rethrows ClassNotFoundException as NoClassDefFoundError, so the static initialiser needs no
     * checked-exception handling.
     */
    static Class loadClass(String name)
    {
        try
        {
            return Class.forName(name);
        }
        catch(ClassNotFoundException classnotfoundexception)
        {
            throw new NoClassDefFoundError(classnotfoundexception.getMessage());
        }
    }

    public void onStreamStart()
    {
    }

    /**
     * Unlike StreamAudioPlayer, this class assigns the field here, and onMediaEvent only
     * broadcasts.
     */
    private void setState(int i)
    {
        MediaControllerEvent mediacontrollerevent = null;
        if(state != i)
        {
            state = i;
            mediacontrollerevent = new MediaControllerEvent(1, this);
            mediacontrollerevent.setComponentState(state);
            onMediaEvent(mediacontrollerevent);
        }
    }

    /**
     * Delivers to a snapshot of the listeners taken under the list lock, so listeners can register
     * or leave during delivery. The delivery itself happens in the for-loop's update clause.
     */
    public void onMediaEvent(MediaControllerEvent mediacontrollerevent)
    {
        MediaControllerEvent mediacontrollerevent1 = null;
        Vector vector = null;
        synchronized(listeners)
        {
            vector = (Vector)listeners.clone();
        }
        for(Enumeration enumeration = vector.elements(); enumeration.hasMoreElements(); mediacontrollerevent.deliver((MediaControllerListener)enumeration.nextElement()));
    }

    public void removeMediaControllerListener(MediaControllerListener mediacontrollerlistener)
    {
       
        listeners.removeElement(mediacontrollerlistener);
    }

    /**
     * The new listener alone is sent the current state as a type 1 event.
     */
    public void addMediaControllerListener(MediaControllerListener mediacontrollerlistener)
    {
        MediaControllerEvent mediacontrollerevent = null;
        listeners.addElement(mediacontrollerlistener);
        mediacontrollerevent = new MediaControllerEvent(1, this);
        mediacontrollerevent.setComponentState(state);
        mediacontrollerevent.deliver(mediacontrollerlistener);
    }

    /**
     * Creates the view once and, while open, attaches it to the renderer. Repeated calls return
     * the same component and attach it again.
     */
    public Component getViewableComponent()
    {
        log.detail("STQP getViewableComponent - entry...");
        if(null == viewComponent)
        {
            viewComponent = new StreamChatComponent();
        }

        if(null != chatSource)
        {
            chatSource.setVisibleComponent(viewComponent);
        }
         return viewComponent;
    }

    public boolean isMonitorPaused()
    {
        return monitorPaused;
    }

    /**
     * Does nothing unless the monitor is paused. Otherwise it calls disableRenderer on any
     * receiver and broadcasts a type 9 event.
     */
    public void resumeMonitor()
    {
        MediaControllerEvent mediacontrollerevent = null;
        if(monitorPaused)
        {
            monitorPaused = false;
            if(streamPlayer != null)
                streamPlayer.disableRenderer();
            mediacontrollerevent =  new MediaControllerEvent(9, this);
            onMediaEvent(mediacontrollerevent);
        }
    }

    /**
     * Does nothing if the monitor is already paused. Otherwise it calls enableRenderer on any
     * receiver and broadcasts a type 8 event.
     */
    public void pauseMonitor()
    {
        MediaControllerEvent mediacontrollerevent = null;
        if(!monitorPaused)
        {
            monitorPaused = true;
            if(streamPlayer != null)
                streamPlayer.enableRenderer();
            mediacontrollerevent =  new MediaControllerEvent(8, this);
            onMediaEvent(mediacontrollerevent);
        }
    }

    public boolean isStreamPaused()
    {
        return streamPaused;
    }

    /**
     * The RAP methods reach the receiver directly. They leave flags and state alone, send no
     * event, and do nothing while closed.
     */
    public void RAPflushStream()
    {
        if(streamPlayer != null)
            streamPlayer.flushStreams();
    }

    /**
     * Does nothing unless paused; it resumes any receiver and then broadcasts a type 3 event.
     */
    public void resumeStream()
    {
        MediaControllerEvent mediacontrollerevent = null;
        if(streamPaused)
        {
            streamPaused = false;
            if(streamPlayer != null)
                streamPlayer.resume();
            mediacontrollerevent = new MediaControllerEvent(3, this);
            onMediaEvent(mediacontrollerevent);
        }
    }

    public void RAPresumeStream(boolean flag)
    {
         if(streamPlayer != null)
             streamPlayer.setStreamsPaused(flag);
    }

    /**
     * Broadcasts a type 2 event. While the flag stays set, open pauses any new receiver.
     */
    public void pauseStream()
    {
        MediaControllerEvent mediacontrollerevent = null;
        if(!streamPaused)
        {
            streamPaused = true;
            if(streamPlayer != null)
                streamPlayer.pause();
            mediacontrollerevent = new MediaControllerEvent(2, this);
            onMediaEvent(mediacontrollerevent);
        }
    }

    public void RAPpauseStream()
    {
         
        if(streamPlayer != null)
            streamPlayer.stopStreams();
    }

    public int getState()
    {
        return state;
    }

    public ChatController getStreamController()
    {
        return this;
    }

    /**
     * The array is kept by reference and applied by open to each receiver it creates.
     */
    public void setInitData(byte abyte0[])
    {
        initData = abyte0;
        if(streamPlayer != null)
             streamPlayer.setCipherKey(initData);
    }

    public void setPrimaryStream(PlayerSinkListener playersinklistener)
    {
        primaryStream = playersinklistener;
        if(streamPlayer != null)
            streamPlayer.setSink(primaryStream);
    }

    public void setSecondaryStream(PlayerSinkListener playersinklistener)
    {
        secondaryStream = playersinklistener;
        if(streamPlayer != null)
            streamPlayer.setSource(secondaryStream);
    }

    /**
     * Logs and returns when not open. Otherwise the receiver is reset before the renderer is
     * cleared, and state 0 is broadcast last.
     */
    public void close()
    {
        if(chatSource == null || streamPlayer == null)
        {
            log.info("STChatPlayer: chat player not open");
            return;
        }
        else
        {
            streamPlayer.reset();
            streamPlayer = null;
            chatSource.clearStreams();
            chatSource = null;
            setState(0);
        }
    }

    /**
     * Logs and returns when already open. The argument goes to the renderer's start, and the
     * receiver is built on the renderer and this player with the value 5.
     */
    public void open(int i)
    {
        if(chatSource != null || streamPlayer != null)
        {
            log.info("STChatPlayer: chat player already open");
            return;
        }
        chatSource = new ChatStreamRenderer(this);
        chatSource.start(i);
        chatSource.setVisibleComponent(viewComponent);
        streamPlayer = new StreamReceiver(chatSource, this, 5);
        // Settings made while closed are replayed before state 1 is announced.
        if(streamPaused)
            streamPlayer.pause();
        if(monitorPaused)
            streamPlayer.enableRenderer();
        if(secondaryStream != null)
            streamPlayer.setSource(secondaryStream);
        if(primaryStream != null)
            streamPlayer.setSink(primaryStream);
        if(initData != null)
            streamPlayer.setCipherKey(initData);
        setState(1);
    }

    /**
     * Starts closed and unpaused, with no listeners, streams, key or view.
     */
    public mtk7262()
    {
        listeners = new Vector();
        chatSource = null;
        streamPlayer = null;
        state = 0;
        secondaryStream = null;
        primaryStream = null;
        initData = null;
        streamPaused = false;
        monitorPaused = false;
        viewComponent = null;
    }
}
