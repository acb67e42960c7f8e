/*
 * Plays received audio through an audio engine shared per device, and offers pause, monitor, gain
 * and VU controls with event notification. open picks a device and joins or creates the ring
 * buffer, clock and engine held in static tables for that device ID. It then builds its own
 * AudioStreamRenderer and a StreamReceiver over it, and replays any settings made while closed;
 * close tears these down and releases its share of the device. Settings live in fields, so they
 * survive close/open cycles, and they are forwarded at once when a receiver or mixer exists. State
 * and gain reach listeners as events through handleEvent, which updates the field first and then
 * delivers to a snapshot of the listener list.
 */
package com.pelrara.sametime.streamedmedia.player;

import com.pelrara.sametime.streamedmedia.AudioController;
import com.pelrara.sametime.streamedmedia.AudioDeviceInfo;
import com.pelrara.sametime.streamedmedia.StreamedMediaException;
import com.pelrara.sametime.streamedmedia.event.AudioControllerEvent;
import com.pelrara.sametime.streamedmedia.event.AudioControllerListener;
import com.pelrara.sametime.streamedmedia.event.MediaControllerEvent;
import com.pelrara.sametime.streamedmedia.event.MediaControllerListener;
import com.pelrara.sametime.streamedmedia.AudioDeviceDriver;
import com.pelrara.sametime.streamedmedia.PlayerSinkListener;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class StreamAudioPlayer implements SampleListener, StreamStartListener
        , MediaListener
                                 , AudioController

{
    /**
     * Number of VU levels; 0 means unset, and open does not forward it.
     */
    private int vuLevelCount;
    /**
     * VU reporting interval; 0 means unset, and open does not forward it.
     */
    private int vuUpdateRate;
    /**
     * Player-side gain. The mixer always receives twice this value, so the default 0.5 becomes
     * 1.0.
     */
    private double gain;
    /**
     * Both pause flags outlive close, and open reapplies them to each new receiver.
     */
    private boolean monitorPaused;
    private boolean streamPaused;
    /**
     * Cipher key kept for the next receiver. setInitData also forwards it at once while the player
     * is open.
     */
    private byte[] initData;
    /**
     * Primary goes to the receiver's setSink and secondary to its setSource, either immediately or
     * at the next open.
     */
    private PlayerSinkListener primaryStream;
    private PlayerSinkListener secondaryStream;
    /**
     * 0 after close, 1 after open, 3 when open finds no usable device. After construction only
     * handleEvent writes it.
     */
    private int state;
    /**
     * streamPlayer and audioMixer are non-null together while open; open and close test both to
     * detect a repeated call.
     */
    private StreamReceiver streamPlayer;
    private AudioStreamRenderer audioMixer;
    /**
     * Integer device ID of the opened device, used as the key into the static tables.
     */
    private Integer deviceKey;
    /**
     * Listener lists; handleEvent copies each one under its own lock before delivering.
     */
    private Vector mediaListeners;
    private Vector audioListeners;
    /**
     * Device in use while open and null after close; the driver's config dialog receives it.
     */
    private AudioDeviceInfo currentDevice;
    /**
     * Chosen in the constructor: the first preferred device, otherwise the first entry.
     */
    private AudioDeviceInfo defaultDevice;
    private AudioDeviceInfo devices[];
    /**
     * Native device driver. When it is null, the player uses the pure Java AudioEngine and one
     * synthetic device.
     */
    private AudioDeviceDriver audioController = null;
    /**
     * Static tables keyed by device ID: sharedSinks holds the AudioEngine, sharedBuffers the
     * ScaledClock and sharedSources the AudioRingBuffer. Every StreamAudioPlayer uses them, always
     * under the refCounts lock.
     */
    private static Hashtable sharedSinks;
    private static Hashtable sharedBuffers;
    private static Hashtable sharedSources;
    /**
     * Count of open players per device ID. An entry exists only while its count is at least 1,
     * because close removes it at 0.
     */
    private static Hashtable refCounts = new Hashtable();
    private static final int MIN_BUFFER_SIZE = 4000;
    private static final int MAX_BUFFER_SIZE = 40000;

    static
    {
        sharedSources = new Hashtable();
        sharedBuffers = new Hashtable();
        sharedSinks = new Hashtable();
    }

    /**
     * Sample and stream-start callbacks are accepted and ignored.
     */
    public void onSample(Long time, int level)
    {
    }

    public void onStreamStart()
    {
    }

    /**
     * State is not assigned here; handleEvent stores it from the type 1 event, so listeners and
     * getState agree.
     */
    private void setState(int newState)
    {
        MediaControllerEvent mediacontrollerevent = null;
        if(state != newState)
        {
            mediacontrollerevent = new MediaControllerEvent(1, this);
            mediacontrollerevent.setComponentState(newState);
            handleEvent(mediacontrollerevent);
        }
    }

    /**
     * A type 1 event copies its component state into state before delivery, which is how setState
     * takes effect. The list is cloned under its lock, so listeners can add or remove themselves
     * during delivery without disturbing the iteration, and delivery runs without holding the
     * lock.
     */
    public void handleEvent(MediaControllerEvent mediacontrollerevent)
    {
        Vector vector = null;
        if(mediacontrollerevent.getType() == 1)
            state = mediacontrollerevent.getComponentState();
        synchronized(mediaListeners)
        {
            vector = (Vector)mediaListeners.clone();
        }
        // Delivery happens in the for-loop's update clause; the body is empty.
        for(Enumeration enumeration = vector.elements(); enumeration.hasMoreElements(); mediacontrollerevent.deliver((MediaControllerListener)enumeration.nextElement()));
    }

    /**
     * Same pattern for audio events. A type 1 event stores its gain, which is the only way gain
     * changes while a mixer exists, because setGain then skips the field.
     */
    public void handleEvent(AudioControllerEvent audiocontrollerevent)
    {
        Vector vector = null;
        if(audiocontrollerevent.getType() == 1)
            gain = audiocontrollerevent.getGain();
        synchronized(audioListeners)
        {
            vector = (Vector)audioListeners.clone();
        }
        for(Enumeration enumeration = vector.elements(); enumeration.hasMoreElements(); audiocontrollerevent.deliver((AudioControllerListener)enumeration.nextElement()));
    }

    public void removeMediaControllerListener(MediaControllerListener mediacontrollerlistener)
    {
        mediaListeners.removeElement(mediacontrollerlistener);
    }

    /**
     * Only the new listener is sent a type 1 event with the current state, so it starts in sync
     * without waiting for the next change.
     */
    public void addMediaControllerListener(MediaControllerListener mediacontrollerlistener)
    {
        MediaControllerEvent mediacontrollerevent = null;
        mediaListeners.addElement(mediacontrollerlistener);
        mediacontrollerevent = new MediaControllerEvent(1, this);
        mediacontrollerevent.setComponentState(state);
        mediacontrollerevent.deliver(mediacontrollerlistener);
    }

    public void removeAudioControllerListener(AudioControllerListener audiocontrollerlistener)
    {
        audioListeners.removeElement(audiocontrollerlistener);
    }

    /**
     * Unlike media listeners, audio listeners receive no initial event.
     */
    public void addAudioControllerListener(AudioControllerListener audiocontrollerlistener)
    {
        audioListeners.addElement(audiocontrollerlistener);
    }

    /**
     * Sensitivity always reads 0, and the setter ignores its argument.
     */
    public int getSilenceSuppressionSensitivity()
    {
        return 0;
    }

    public void setSilenceSuppressionSensitivity(int i)
    {
    }

    /**
     * Works only while open (state 1) and with a native driver. Otherwise, including in pure Java
     * mode, it throws StreamedMediaException with code 0.
     */
    public void showConfigDialog()
        throws StreamedMediaException
    {
        if(getState() == 1 && audioController != null)
            audioController.showAudioConfigDialog(currentDevice);
        else
            throw new StreamedMediaException(0);
    }

    /**
     * The VU accessors synchronize on the player, as open and close do, so a setter cannot
     * interleave with the replay of settings in open.
     */
    public synchronized int getVUUpdateRate()
    {
        return vuUpdateRate;
    }

    /**
     * Stores a changed rate and forwards it only if a mixer exists; otherwise open forwards it
     * later if it is nonzero.
     */
    public synchronized void setVUUpdateRate(int rate)
    {
        if(vuUpdateRate != rate)
        {
            vuUpdateRate = rate;
            if(audioMixer != null)
                audioMixer.setVuInterval(vuUpdateRate);
        }
    }

    public synchronized int getNumberOfVULevels()
    {
        return vuLevelCount;
    }

    /**
     * The level count reaches the mixer through setVolume.
     */
    public synchronized void setNumberOfVULevels(int levels)
    {
        if(vuLevelCount != levels)
        {
            vuLevelCount = levels;
            if(audioMixer != null)
                audioMixer.setVolume(vuLevelCount);
        }
    }

    public double getGain()
    {
        return gain;
    }

    /**
     * With a mixer, only the doubled value is sent (0.25 becomes 0.5) and the field waits for a
     * type 1 audio event. Without one, the field is stored, and open sends it doubled unless it is
     * still 0.5.
     */
    public void setGain(double newGain)
    {
        if(audioMixer != null)
            audioMixer.setGain(newGain * 2D);
        else
            gain = newGain;
    }

    public boolean isStreamPaused()
    {
        return streamPaused;
    }

    public boolean isMonitorPaused()
    {
        return monitorPaused;
    }

    /**
     * Does nothing unless the monitor is paused. VU reporting restarts only if the stream is not
     * paused as well, since either pause keeps it stopped; then a type 9 event is broadcast.
     */
    public void resumeMonitor()
    {
        MediaControllerEvent mediacontrollerevent = null;
        if(monitorPaused)
        {
            monitorPaused = false;
            if(streamPlayer != null)
                streamPlayer.disableRenderer();
            if(audioMixer != null && !streamPaused)
                audioMixer.startVuReporting();
            mediacontrollerevent = new MediaControllerEvent(9, this);
            handleEvent(mediacontrollerevent);
        }
    }

    /**
     * Does nothing if the monitor is already paused. Otherwise it calls enableRenderer on any
     * receiver, stops VU reporting and broadcasts a type 8 event.
     */
    public void pauseMonitor()
    {
        MediaControllerEvent mediacontrollerevent = null;
        if(!monitorPaused)
        {
            monitorPaused = true;
            if(streamPlayer != null)
                streamPlayer.enableRenderer();
            if(audioMixer != null)
                audioMixer.stopVuReporting();
            mediacontrollerevent = new MediaControllerEvent(8, this);
            handleEvent(mediacontrollerevent);
        }
    }

    /**
     * The RAP methods act on the receiver directly. They change neither pause flag nor state, send
     * no event, and do nothing while closed.
     */
    public void RAPflushStream()
    {
        if(streamPlayer != null)
            streamPlayer.flushStreams();
    }

    /**
     * Does nothing unless the stream is paused. VU reporting restarts only when the monitor is not
     * paused, and a type 3 event follows.
     */
    public void resumeStream()
    {
        MediaControllerEvent mediacontrollerevent = null;
        if(streamPaused)
        {
            streamPaused = false;
            if(streamPlayer != null)
                streamPlayer.resume();
            if(audioMixer != null && !monitorPaused)
                audioMixer.startVuReporting();
            mediacontrollerevent = new MediaControllerEvent(3, this);
            handleEvent(mediacontrollerevent);
        }
    }

    public void RAPresumeStream(boolean restart)
    {
        if(streamPlayer != null)
            streamPlayer.setStreamsPaused(restart);
    }

    /**
     * Broadcasts a type 2 event. The flag stays set, so open also pauses any new receiver.
     */
    public void pauseStream()
    {
        MediaControllerEvent mediacontrollerevent = null;
        if(!streamPaused)
        {
            streamPaused = true;
            if(streamPlayer != null)
                streamPlayer.pause();
            if(audioMixer != null)
                audioMixer.stopVuReporting();
            mediacontrollerevent = new MediaControllerEvent(2, this);
            handleEvent(mediacontrollerevent);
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

    /**
     * The player serves as its own AudioController.
     */
    public AudioController getAudioController()
    {
        return this;
    }

    /**
     * The array is kept by reference and reapplied by open to each new receiver.
     */
    public void setInitData(byte cipherKey[])
    {
        initData = cipherKey;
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
     * Does nothing unless open. It tears down this player's receiver and mixer first, then
     * releases its share of the device and finally broadcasts state 0.
     */
    public synchronized void close()
    {
        AudioEngine audioengine = null;
        AudioRingBuffer audioringbuffer = null;
        int refCount = 0;
        if(audioMixer == null || streamPlayer == null)
            return;
        streamPlayer.reset();
        streamPlayer = null;
        audioMixer.clearStreams();
        audioMixer = null;
        // Release this player's share of the device; the last user stops the engine.
        synchronized(refCounts)
        {
            audioringbuffer = (AudioRingBuffer)sharedSources.get(deviceKey);
            audioengine = (AudioEngine)sharedSinks.get(deviceKey);
            // Unregistering here keeps the still-shared buffer and engine from holding this closed
            // player as a listener.
            audioringbuffer.removeGainListener(this);
            audioengine.removeListener(this);
            // Example: two players open device 3, giving a count of 2. The first close stores 1
            // back and leaves the engine running; the second reaches 0, stops the stream and drops
            // all three table entries.
            refCount = ((Integer)refCounts.get(deviceKey)).intValue() - 1;
            refCounts.remove(deviceKey);
            if(refCount == 0)
            {
                audioengine.stopStream(audioringbuffer);
                sharedSources.remove(deviceKey);
                sharedBuffers.remove(deviceKey);
                sharedSinks.remove(deviceKey);
            } else
            {
                refCounts.put(deviceKey, new Integer(refCount));
            }
        }
        // currentDevice is cleared before the state event, so listeners see state 0 with no
        // device.
        currentDevice = null;
        setState(0);
    }

    /**
     * Returns the device that was opened, or null when the player is already open or no device can
     * be chosen. preRoll goes to the mixer's start and vector to its constructor.
     */
    public synchronized AudioDeviceInfo open(AudioDeviceInfo audiodeviceinfo, int preRoll, Vector vector)
    {
        ScaledClock scaledclock = null;
        AudioEngine audioengine = null;
        int refCount = 0;
        AudioDeviceInfo device = null;
        AudioRingBuffer audioringbuffer = null;
        if(audioMixer != null || streamPlayer != null)
            return null;
        // A caller's device is used only with a native driver. In Java mode, or for a null
        // argument, the default is used, and with no default the player broadcasts state 3 and
        // returns null.
        if(audioController == null || audiodeviceinfo == null)
        {
            if(defaultDevice == null)
            {
                setState(3);
                return null;
            }
            device = defaultDevice;
        } else
        {
            device = audiodeviceinfo;
        }
        // Players that open the same device ID share one engine. In Java mode the key is always
        // -1, the synthetic device's ID.
        deviceKey = new Integer(device.getDeviceID());
        // Buffers and engines are shared per device and reference counted.
        synchronized(refCounts)
        {
            // The first user of the device builds a ring buffer of 44000, wraps it as the clock
            // source, and picks a pure Java engine or a NativeAudioThread on the driver. It then
            // starts the engine on the buffer and records all three objects.
            if(!refCounts.containsKey(deviceKey))
            {
                refCount = 1;
                audioringbuffer = new AudioRingBuffer(44000);
                scaledclock = new AudioBufferSource(audioringbuffer);
                if(audioController == null)
                    audioengine = new AudioEngine();
                else
                    audioengine = new NativeAudioThread(audioController, device);
                audioengine.startStream(audioringbuffer);
                audioengine.setThreadPriority(10);
                sharedSources.put(deviceKey, audioringbuffer);
                sharedBuffers.put(deviceKey, scaledclock);
                sharedSinks.put(deviceKey, audioengine);
            } else
            {
                // Later users reuse the stored objects and raise the count. The entry is removed
                // and put again because Integer is immutable.
                refCount = ((Integer)refCounts.get(deviceKey)).intValue() + 1;
                refCounts.remove(deviceKey);
                audioringbuffer = (AudioRingBuffer)sharedSources.get(deviceKey);
                scaledclock = (ScaledClock)sharedBuffers.get(deviceKey);
                audioengine = (AudioEngine)sharedSinks.get(deviceKey);
            }
            refCounts.put(deviceKey, new Integer(refCount));
        }
        // Each player registers itself on the shared buffer and engine; close removes exactly
        // these two registrations.
        audioringbuffer.addGainListener(this);
        audioengine.addListener(this);
        // Each player owns its mixer and receiver on top of the shared buffer, and the receiver is
        // built on the mixer.
        audioMixer = new AudioStreamRenderer(this, vector);
        audioMixer.start(audioringbuffer, scaledclock, preRoll);
        streamPlayer = new StreamReceiver(audioMixer, this, 10);
        // Settings made while closed are replayed, so a reopened player keeps its pauses, streams,
        // key, gain and VU values.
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
        // The default 0.5 already corresponds to mixer gain 1.0, so only other values are sent,
        // doubled.
        if(gain != 0.5D)
            audioMixer.setGain(gain * 2D);
        if(vuLevelCount != 0)
            audioMixer.setVolume(vuLevelCount);
        if(vuUpdateRate != 0)
            audioMixer.setVuInterval(vuUpdateRate);
        setState(1);
        currentDevice = device;
        return device;
    }

    public AudioDeviceInfo[] getDevices()
    {
        return devices;
    }

    /**
     * Builds the device list from the driver, or a single preferred and available synthetic device
     * with ID -1 when there is no driver, then picks the default.
     */
    public StreamAudioPlayer(AudioDeviceDriver audiodeviceprovider)
    {
        devices = null;
        defaultDevice = null;
        currentDevice = null;
        audioListeners = new Vector();
        mediaListeners = new Vector();
        deviceKey = null;
        audioMixer = null;
        streamPlayer = null;
        state = 0;
        secondaryStream = null;
        primaryStream = null;
        initData = null;
        streamPaused = false;
        monitorPaused = false;
        gain = 0.5D;
        vuUpdateRate = 0;
        vuLevelCount = 0;
        if(audiodeviceprovider != null)
        {
            audioController = audiodeviceprovider;
            devices = audioController.getDeviceInfo();
        } else
        {
            // Without a provider, fall back to a single Java audio device.
            devices = new AudioDeviceInfo[1];
            devices[0] = new AudioDeviceInfo();
            devices[0].setDeviceName("Java Audio Device");
            devices[0].setPreferredDevice(true);
            devices[0].setDeviceAvailable(true);
            devices[0].setDeviceID(-1);
        }
        // A driver may return null or an empty array. defaultDevice then stays null, and open with
        // a null device broadcasts state 3.
        if(devices != null)
        {
            for(int i = 0; i < devices.length; i++)
                if(devices[i].isPreferredDevice())
                {
                    defaultDevice = devices[i];
                    break;
                }

            if(defaultDevice == null && devices.length != 0)
                defaultDevice = devices[0];
        }
    }
}
