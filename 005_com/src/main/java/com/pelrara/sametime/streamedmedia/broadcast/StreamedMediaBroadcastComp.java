/*
 * Drives playback of a streamed broadcast as an RTSP client. connect stores the session
 * parameters, starts a one-second clock thread, builds a media player set and sends DESCRIBE, and
 * the server's replies come back through the callback methods. onDescribeResponse answers
 * credential challenges, parses the SDP into one StreamEntry per media type keyed by stream id,
 * and startPlayer tries multicast, unicast and interleaved transport for each. onSetupResponse
 * matches SETUP replies against the FIFO setupQueue and sends PLAY once all are answered,
 * onSourceReady plugs a ready transport into its player and drops the others, and run advances the
 * playback clock. Listeners get integer event codes through notifyListeners, and shutdown releases
 * everything so connect can run again.
 */
package com.pelrara.sametime.streamedmedia.broadcast;

import com.pelrara.sametime.logging.Logger;
import com.pelrara.sametime.streamedmedia.AudioController;
import com.pelrara.sametime.streamedmedia.AudioDeviceInfo;
import com.pelrara.sametime.streamedmedia.ChatController;
import com.pelrara.sametime.streamedmedia.DataController;
import com.pelrara.sametime.streamedmedia.MediaPlayers;
import com.pelrara.sametime.streamedmedia.MediaStreamListener;
import com.pelrara.sametime.streamedmedia.QuestionController;
import com.pelrara.sametime.streamedmedia.StreamedMediaBroadcast;
import com.pelrara.sametime.streamedmedia.StreamedMediaException;
import com.pelrara.sametime.streamedmedia.UrlController;
import com.pelrara.sametime.streamedmedia.VideoController;
import com.pelrara.sametime.streamedmedia.VideoDeviceInfo;
import com.pelrara.sametime.streamedmedia.player.MediaPlayerSet;
import com.pelrara.sametime.streamedmedia.event.MediaControllerEvent;
import com.pelrara.sametime.streamedmedia.event.MediaControllerListener;
import com.pelrara.sametime.streamedmedia.event.StreamedMediaBroadcastEvent;
import com.pelrara.sametime.streamedmedia.event.StreamedMediaBroadcastListener;
import com.pelrara.sametime.tunnelsocket.jvm_utils.ProxySettings;
import com.pelrara.sametime.util.StreamSocket;
import com.pelrara.sametime.util.pac.PACService;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Acts as the RTSP callback, the status listener, the player-event listener and the ActionListener
 * for the watchdog sockets, so every reply and player event for the session ends up in this one
 * object.
 */
public class StreamedMediaBroadcastComp
    implements Runnable, ActionListener, MediaControllerListener, BroadcastCallback, BroadcastStatusListener, StreamedMediaBroadcast
{

    /**
     * Connection timeouts, kept so startStream can reconnect with the same arguments after a
     * shutdown.
     */
    private int tunnelAuxTimeout;
    private int tunnelTimeout;
    private int directTimeout;
    /**
     * Passed to RtspConnection and quoted in the log messages for DESCRIBE failures 480, 481 and
     * 482.
     */
    private String sessionOptions;
    /**
     * Buffer time from the last connect, kept only for the reconnect in startStream.
     */
    private int bufferTime;
    /**
     * Holds 1 when idle and ready to connect and 2 once DESCRIBE has set up streams; the methods
     * compare against these literal values, not against the STATE_ constants.
     */
    private int state;
    private static final int STATE_TEARDOWN = 3;
    private static final int STATE_PLAYING = 2;
    private static final int STATE_IDLE = 1;
    private static final int STATE_NONE = 0;
    /**
     * Clock thread running run(); the loop exits once this field no longer points at it, so
     * shutdown clearing it lets the next connect start a fresh thread.
     */
    private Thread runtimer;
    /**
     * Passed to every player's RAPresumeStream; markResumePending sets it and connect clears it.
     */
    private boolean resumePending;
    private MediaPlayers mediaPlayers;
    private boolean running;
    /**
     * Reported playback position in seconds, sent as the payload of event 12.
     */
    private int position;
    /**
     * Seconds counter that run advances once per tick while playing; it runs ahead of the reported
     * position by the buffer delay.
     */
    private int playbackTime;
    /**
     * Position in seconds where the next PLAY starts; a non-zero value makes onSetupResponse send
     * playAt instead of play.
     */
    private int lastPosition;
    /**
     * Session length from the SDP time line (stop minus start); 0 disables the end-of-stream check
     * in run.
     */
    private int streamLength;
    /**
     * Set by the first ready source and cleared by shutdown; run only moves the clock while it is
     * true.
     */
    private boolean setupDone;
    private boolean paused;
    /**
     * Set when PLAY is sent and cleared on an RTSP error.
     */
    private boolean playRequested;
    private PACService pacService;
    private SecurityToken secondAuth;
    private SecurityToken firstAuth;
    /**
     * 16-byte key copied from the start of the session token in connect and used to transform the
     * stream keys and the password token.
     */
    private byte sessionKey[];
    /**
     * Buffer in milliseconds copied into bufferMillis only when the SDP has an audio stream.
     */
    private int defaultBuffer;
    private String organizationName;
    private SecurityToken token;
    private String accessToken;
    private String userName;
    private String sessionName;
    private String mountPoint;
    private int tunnelPort;
    private String tunnelAddress;
    private int directPort;
    private String directAddress;
    /**
     * Set after a successful DESCRIBE; makes shutdown(true) send event 5 instead of 3.
     */
    private boolean describeOk;
    /**
     * Set when the RTSP connection is closed, so onStreamEnded does not run shutdown a second
     * time.
     */
    private boolean shutdownDone;
    /**
     * Guards connect against a second call and makes shutdown do nothing before connect.
     */
    private boolean initialized;
    /**
     * Keeps PLAY to one request per connection, however many SETUP replies arrive.
     */
    private boolean playSent;
    /**
     * Playback delay in milliseconds; stays 0 unless an audio stream exists, so video-only
     * sessions have no lag between playbackTime and position.
     */
    private int bufferMillis;
    /**
     * Number of streams whose multicast source became ready; when it equals the stream count, the
     * RTSP connection is no longer needed.
     */
    private int multicastCount;
    /**
     * SETUP requests issued minus those that failed; PLAY is only sent while it is above zero.
     */
    private int pendingSetups;
    /**
     * Outstanding SETUP requests in the order they were sent; each entry encodes the stream id and
     * the transport.
     */
    private Vector setupQueue;
    /**
     * StreamEntry objects keyed by the Integer stream id from the SDP sid= attribute.
     */
    private Hashtable streams;
    private RtspConnection rtspConnection;
    /**
     * StreamedMediaBroadcastListener objects that receive every event from notifyListeners.
     */
    private Vector listeners;
    /**
     * Media type values are single bits so that onDescribeResponse can record the types it has
     * seen in one bitmask; URL_TYPE_FLAG has the same value as URL_TYPE.
     */
    public static final int URL_TYPE = 16;
    public static final int QUESTION_TYPE = 32;
    public static final int URL_TYPE_FLAG = 16;
    public static final int CHAT_TYPE = 8;
    public static final int DATA_TYPE = 4;
    public static final int VIDEO_TYPE = 2;
    public static final int AUDIO_TYPE = 1;
    /**
     * Transport slot numbers passed to StreamEntry's isEnabled, isActive, getSource and related
     * calls; the methods use the literals 1, 2 and 3.
     */
    private static final int SUB_TYPE_INTERLEAVED = 3;
    private static final int SUB_TYPE_UNICAST = 2;
    private static final int SUB_TYPE_MULTICAST = 1;
    private static final int DEFAULT_TIMEOUT = 10000;
    /**
     * Same value as the receive buffer size that setupUnicast and setupMulticast pass to
     * StreamReceiver.
     */
    private static final int RTP_BUFFER_SIZE = 16384;
    private static Logger log = Logger.getLogger(StreamedMediaBroadcastComp.class.getName());

    /**
     * Called by seekStream before a PLAYAT while paused, so data buffered before the seek is
     * dropped from each player.
     */
    private void flushStreams()
    {
        java.util.Enumeration enumeration = null;
        // The loop body sits in the update clause; each entry's media type selects the player to
        // flush.
        for(enumeration = streams.elements(); enumeration.hasMoreElements(); flushPlayer((StreamEntry)enumeration.nextElement()));
        paused = false;
    }

    /**
     * Sends PLAY and resumes each player only if paused; whether or not that happens, it then
     * moves lastPosition back by the buffer delay, clamped at 0.
     */
    private void resumeStream()
    {
        if(null == rtspConnection)
            return;
        try
        {
            if(true == paused)
            {
                // paused is cleared before the request, so an IOException from play still leaves
                // the component marked as playing.
                paused = false;
                rtspConnection.play();
                // Event 10 goes out before the players are resumed.
                notifyListeners(10);
                java.util.Enumeration enumeration = null;
                for(enumeration = streams.elements(); enumeration.hasMoreElements(); resumePlayer((StreamEntry)enumeration.nextElement()));
            }
        }
        catch(IOException ioexception)
        {
            log.error("StreamedMediaBroadcastComp: can't issue PLAY or PAUSE");
        }
        // The rewind covers data still in the buffer: lastPosition 30 with bufferMillis 10000
        // becomes 20, and lastPosition 4 becomes 0 after the clamp.
        lastPosition = lastPosition - bufferMillis / 1000;
        if(lastPosition < 0)
            lastPosition = 0;
    }

    /**
     * Does nothing without an RTSP connection; otherwise marks the component paused, fires event
     * 11 before sending PAUSE, then pauses every player.
     */
    public void pauseStream()
    {
        if(null == rtspConnection)
            return;
        try
        {
            if(false == paused)
            {
                paused = true;
                notifyListeners(11);
                rtspConnection.pause();
                java.util.Enumeration enumeration = null;
                for(enumeration = streams.elements(); enumeration.hasMoreElements(); pausePlayer((StreamEntry)enumeration.nextElement()));
            }
        }
        catch(IOException ioexception)
        {
            log.error("StreamedMediaBroadcastComp: can't issue PAUSE");
        }
        // Records where playback stopped, even when already paused or when PAUSE failed, so
        // startStream(int) and resumeStream work from this point.
        lastPosition = playbackTime;
    }

    /**
     * Resumes when paused; otherwise reconnects with the stored arguments only when state is 1,
     * that is, after a shutdown or before the first connect.
     */
    public void startStream()
    {
        if(true == paused)
        {
            resumeStream();
        } else
        {
            if(1 != state)
                return;
            try
            {
                // A connect failure is only logged; connect has already run shutdown, so listeners
                // have had event 3 or 5.
                connect(pacService, directAddress, directPort, tunnelAddress, tunnelPort, mountPoint, sessionName, userName, accessToken, organizationName, bufferTime, sessionOptions, directTimeout, tunnelTimeout, tunnelAuxTimeout);
            }
            catch(StreamedMediaException streamedmediaexception)
            {
                log.error("connect exception... failed!");
            }
        }
    }

    /**
     * Seeks to the given second; if paused at exactly that second, it resumes instead of seeking.
     */
    public void startStream(int i)
    {
        if(true == paused && playbackTime == i)
        {
            startStream();
        } else
        {
            // Setting paused makes seekStream flush the players first: playing at 40 and calling
            // startStream(10) sets playbackTime 10, flushes, then sends playAt(10) and fires event
            // 9.
            playbackTime = i;
            if(false == paused)
                paused = true;
            seekStream(i);
        }
    }

    /**
     * Acts only in state 2 or 3; lastPosition is reset so the next start plays from the beginning.
     */
    public void stopStream()
    {
        java.util.Enumeration enumeration = null;
        if(2 == state || 3 == state)
        {
            disconnect();
            lastPosition = 0;
        }
    }

    /**
     * Sends PLAYAT on the open connection, or rebuilds the whole session when the RTSP connection
     * is gone, for example after all streams switched to multicast.
     */
    private void seekStream(int i)
    {
        // Stored first because the reconnect path ends in onSetupResponse, which starts from
        // lastPosition with playAt.
        lastPosition = i;
        if(null == rtspConnection)
        {
            // shutdown clears setupDone and sets state 1, so the reconnect below runs and
            // startStream calls connect.
            shutdown(true);
            if(false == setupDone)
            {
                paused = false;
                state = 1;
                startStream();
            }
            return;
        }
        if(true == paused)
        {
            // flushStreams also clears paused; the second assignment repeats it.
            flushStreams();
            paused = false;
        }
        try
        {
            rtspConnection.playAt(i);
        }
        catch(IOException ioexception)
        {
            log.error("StreamedMediaBroadcastComp: can't issue PLAYAT");
        }
        // Event 9 is sent even when PLAYAT failed.
        notifyListeners(9);
    }

    /**
     * Ticks about once per second and moves the playback clock while streams are set up and not
     * paused.
     */
    public void run()
    {
        long l = System.currentTimeMillis();
        do
        {
            // Stops when running is cleared or when this thread has been replaced as runtimer.
            if(true != running || Thread.currentThread() != runtimer)
                break;
            try
            {
                // Sleeps for what is left of the second: if the previous tick's work took 30 ms,
                // it sleeps 970 ms; a negative result becomes 0.
                long l1 = 1000L - (System.currentTimeMillis() - l);
                if(l1 < 0L)
                    l1 = 0L;
                Thread.sleep(l1);
                l = System.currentTimeMillis();
            }
            catch(InterruptedException interruptedexception) { }
            if(false != setupDone && true != paused)
            {
                // The reported position lags by the buffer: playbackTime 25 with bufferMillis
                // 10000 gives position 15.
                position = playbackTime - bufferMillis / 1000;
                // Event 10 fires at the start and again whenever the position returns to
                // lastPosition.
                if(0 == position || position == lastPosition)
                    notifyListeners(10);
                // Clamps at both ends. With streamLength 100 and bufferMillis 10000, position 105
                // is clamped to 100, while 111 exceeds 110 and disconnects.
                if(position < 0)
                    position = 0;
                else
                if(position >= streamLength && streamLength > 0)
                    if(position > streamLength + bufferMillis / 1000)
                    {
                        disconnect();
                        lastPosition = 0;
                        // Skips the rest of the tick; the loop test then sees the flags cleared by
                        // shutdown.
                        continue;
                    } else
                    {
                        position = streamLength;
                    }
                // Progress events are held back until the position catches up with lastPosition,
                // so a rewound resume does not report moving backwards.
                if(position >= lastPosition)
                    notifyListeners(12);
                playbackTime++;
            }
        } while(true);
    }

    /**
     * Returns the entry whose slot-2 socket is this exact object, compared by reference, or null;
     * break skips the update clause, so a match is not reset to null.
     */
    private StreamEntry findStreamBySocket(StreamSocket streamsocket)
    {
        java.util.Enumeration enumeration = null;
        StreamEntry streamentry = null;
        StreamEntry streamentry1 = null;
        for(enumeration = streams.elements(); enumeration.hasMoreElements(); streamentry1 = null)
        {
            streamentry = (StreamEntry)enumeration.nextElement();
            if(streamentry.getSocket(2) == streamsocket)
            {
                streamentry1 = streamentry;
                break;
            }
        }

        return streamentry1;
    }

    /**
     * Returns the entry of the given media type, or null; a type appears at most once because
     * onDescribeResponse skips repeated types.
     */
    private StreamEntry findStreamByType(int i)
    {
        java.util.Enumeration enumeration = null;
        StreamEntry streamentry = null;
        StreamEntry streamentry1 = null;
        for(enumeration = streams.elements(); enumeration.hasMoreElements(); streamentry1 = null)
        {
            streamentry = (StreamEntry)enumeration.nextElement();
            if(streamentry.getMediaType() == i)
            {
                streamentry1 = streamentry;
                break;
            }
        }

        return streamentry1;
    }

    /**
     * Only acts if the interleaved slot is active: closes its source, sends TEARDOWN with the
     * interleaved flag and channel id times two (stream 3 uses channel 6), then marks the slot
     * inactive.
     */
    private void teardownInterleaved(StreamEntry streamentry)
    {
        StreamSource streamsource = null;
        Integer integer = streamentry.getStreamId();
        if(streamentry.isActive(3))
        {
            StreamSource streamsource1 = streamentry.getSource(3);
            if(streamsource1 != null)
            {
                streamsource1.close();
                streamentry.removeSource(3);
            }
            try
            {
                // The TEARDOWN is skipped when the RTSP connection is already closed, but the
                // local cleanup still happens.
                if(rtspConnection != null)
                    rtspConnection.teardown(integer, (byte)1, integer.intValue() * 2);
            }
            catch(IOException ioexception)
            {
                log.error("StreamedMediaBroadcastComp: unable to send TEARDOWN exception I");
            }
            streamentry.setActive(3, false);
        }
    }

    /**
     * Sends TEARDOWN naming the local port of the unicast receiver, then closes the receiver and
     * stops any socket in slot 2; the slot is marked inactive even if it had no source.
     */
    private void teardownUnicast(StreamEntry streamentry)
    {
        StreamSource streamsource = null;
        Integer integer = streamentry.getStreamId();
        StreamSocket streamsocket = null;
        if(streamentry.isActive(2))
        {
            StreamSource streamsource1 = streamentry.getSource(2);
            if(streamsource1 != null)
            {
                try
                {
                    if(rtspConnection != null)
                        rtspConnection.teardown(integer, (byte)0, ((StreamReceiver)streamsource1).getPort());
                }
                catch(IOException ioexception)
                {
                    log.error("StreamedMediaBroadcastComp: unable to send TEARDOWN exception U");
                }
                streamsource1.close();
                streamentry.removeSource(2);
                StreamSocket streamsocket1 = streamentry.getSocket(2);
                if(streamsocket1 != null)
                {
                    streamsocket1.stop();
                    streamentry.removeSocket(2);
                }
            }
            streamentry.setActive(2, false);
        }
    }

    /**
     * Multicast reception needs no RTSP request, so releasing it only closes the receiver and
     * marks the slot inactive.
     */
    private void releaseMulticast(StreamEntry streamentry)
    {
        StreamSource streamsource = null;
        if(streamentry.isActive(1))
        {
            StreamSource streamsource1 = streamentry.getSource(1);
            if(streamsource1 != null)
            {
                streamsource1.close();
                streamentry.removeSource(1);
            }
            streamentry.setActive(1, false);
        }
    }

    /**
     * Each media type has its own player in the set; the case values match the _TYPE constants.
     */
    private void flushPlayer(StreamEntry streamentry)
    {
        if(null == mediaPlayers || null == streamentry)
            return;
        switch(streamentry.getMediaType())
        {
        case 1:
            mediaPlayers.getAudioPlayer().RAPflushStream();
            break;

        case 2:
            mediaPlayers.getVideoPlayer().RAPflushStream();
            break;

        case 4:
            mediaPlayers.getDataPlayer().RAPflushStream();
            break;

        case 8:
            mediaPlayers.getChatPlayer().RAPflushStream();
            break;

        case 16:
            mediaPlayers.getUrlPlayer().RAPflushStream();
            break;

        case 32:
            mediaPlayers.getQuestionPlayer().RAPflushStream();
            break;

        default:
            log.error("flushPlayer - unknown media type...");
            break;
        }
    }

    private void resumePlayer(StreamEntry streamentry)
    {
        if(null == mediaPlayers || null == streamentry)
            return;
        switch(streamentry.getMediaType())
        {
        case 1:
            // resumePending is passed to every player, so markResumePending affects all media
            // types alike.
            mediaPlayers.getAudioPlayer().RAPresumeStream(resumePending);
            break;

        case 2:
            mediaPlayers.getVideoPlayer().RAPresumeStream(resumePending);
            break;

        case 4:
            mediaPlayers.getDataPlayer().RAPresumeStream(resumePending);
            break;

        case 8:
            mediaPlayers.getChatPlayer().RAPresumeStream(resumePending);
            break;

        case 16:
            mediaPlayers.getUrlPlayer().RAPresumeStream(resumePending);
            break;

        case 32:
            mediaPlayers.getQuestionPlayer().RAPresumeStream(resumePending);
            break;

        default:
            log.error("resumePlayer - unknown media type...");
            break;
        }
    }

    private void pausePlayer(StreamEntry streamentry)
    {
        if(null == mediaPlayers || null == streamentry)
            return;
        switch(streamentry.getMediaType())
        {
        case 1:
            mediaPlayers.getAudioPlayer().RAPpauseStream();
            break;

        case 2:
            mediaPlayers.getVideoPlayer().RAPpauseStream();
            break;

        case 4:
            mediaPlayers.getDataPlayer().RAPpauseStream();
            break;

        case 8:
            mediaPlayers.getChatPlayer().RAPpauseStream();
            break;

        case 16:
            mediaPlayers.getUrlPlayer().RAPpauseStream();
            break;

        case 32:
            mediaPlayers.getQuestionPlayer().RAPpauseStream();
            break;

        default:
            log.error("pausePlayer - unknown media type...");
            break;
        }
    }

    /**
     * Detaches the player from its input and listener first, then releases all three transports,
     * and only then stops the player, so the player is not fed from a source that is being closed.
     */
    private void stopPlayer(StreamEntry streamentry)
    {
        if(null == mediaPlayers || null == streamentry)
            return;
        switch(streamentry.getMediaType())
        {
        case 1:
            mediaPlayers.setAudioInput(null);
            mediaPlayers.setAudioListener((MediaStreamListener)null);
            break;

        case 2:
            mediaPlayers.setVideoInput(null);
            mediaPlayers.setVideoListener((MediaStreamListener)null);
            break;

        case 4:
            mediaPlayers.setDataInput(null);
            mediaPlayers.setDataListener((MediaStreamListener)null);
            break;

        case 8:
            mediaPlayers.setChatInput(null);
            mediaPlayers.setChatListener((MediaStreamListener)null);
            break;

        case 16:
            mediaPlayers.setUrlInput(null);
            mediaPlayers.setUrlListener((MediaStreamListener)null);
            break;

        case 32:
            mediaPlayers.setQuestionInput(null);
            mediaPlayers.setQuestionListener((MediaStreamListener)null);
            break;

        default:
            log.error((new StringBuffer()).append("AA stopPlayer media type not supported t:").append(streamentry.getMediaType()).toString());
            break;
        }
        // Unicast and interleaved teardowns each send their own RTSP TEARDOWN if the connection is
        // open.
        releaseMulticast(streamentry);
        teardownUnicast(streamentry);
        teardownInterleaved(streamentry);
        switch(streamentry.getMediaType())
        {
        case 1:
            mediaPlayers.stopAudio();
            break;

        case 2:
            mediaPlayers.stopVideo();
            break;

        case 4:
            mediaPlayers.stopData();
            break;

        case 8:
            mediaPlayers.stopChat();
            break;

        case 16:
            mediaPlayers.stopUrl();
            break;

        case 32:
            mediaPlayers.stopQuestion();
            break;

        default:
            log.error((new StringBuffer()).append("BB stopPlayer media type not supported t:").append(streamentry.getMediaType()).toString());
            break;
        }
    }

    /**
     * Sends SETUP for interleaved transport on channel id times two and queues id times two plus
     * one; for stream 5 the channel is 10 and the queue entry 11.
     */
    private void setupInterleaved(StreamEntry streamentry)
    {
        Integer integer = streamentry.getStreamId();
        Integer integer1 = null;
        if(streamentry.isEnabled(3) && !streamentry.isActive(3))
            try
            {
                integer1 = new Integer(integer.intValue() * 2 + 1);
                // The queue entry and the active flag are only added after setup returns without
                // an IOException, so a failed send leaves no reply expected.
                rtspConnection.setup(integer, (byte)1, integer.intValue() * 2);
                setupQueue.addElement(integer1);
                streamentry.setActive(3, true);
            }
            catch(IOException ioexception)
            {
                log.error("StreamedMediaBroadcastComp: unable to issue SETUP");
            }
    }

    /**
     * Creates the unicast receiver first, because its local port goes into the SETUP; the queue
     * entry is id times two, so stream 5 queues 10.
     */
    private void setupUnicast(StreamEntry streamentry)
    {
        Integer integer = streamentry.getStreamId();
        Integer integer1 = null;
        StreamReceiver streamreceiver = null;
        if(streamentry.isEnabled(2) && !streamentry.isActive(2))
            try
            {
                streamreceiver = new StreamReceiver(16384, integer, 2, this);
                streamentry.setSource(2, streamreceiver);
                rtspConnection.setup(integer, (byte)0, streamreceiver.getPort());
                integer1 = new Integer(integer.intValue() * 2);
                setupQueue.addElement(integer1);
                streamentry.setActive(2, true);
            }
            catch(StreamedMediaException streamedmediaexception)
            {
                log.error("StreamedMediaBroadcastComp: unable to listen for unicast stream");
                // A receiver that cannot listen disables unicast for this stream, so later
                // startPlayer calls do not retry it.
                streamentry.setEnabled(2, false);
            }
            catch(IOException ioexception)
            {
                log.error("StreamedMediaBroadcastComp: unable to issue SETUP");
            }
    }

    /**
     * Joins the multicast address and port from the SDP; no SETUP is sent, so multicast never adds
     * to setupQueue or pendingSetups.
     */
    private void setupMulticast(StreamEntry streamentry)
    {
        Integer integer = streamentry.getStreamId();
        Integer integer1 = null;
        if(streamentry.isEnabled(1) && !streamentry.isActive(1))
            try
            {
                streamentry.setSource(1, new StreamReceiver(streamentry.getAddress(), streamentry.getPort(), 16384, integer, 1, this));
                streamentry.setActive(1, true);
            }
            catch(StreamedMediaException streamedmediaexception)
            {
                log.error("StreamedMediaBroadcastComp: unable to listen for multicast stream");
                streamentry.setEnabled(1, false);
            }
    }

    /**
     * Starts the player with the current buffer, then tries all three transports at once in the
     * order multicast, unicast, interleaved; onSourceReady decides which one stays.
     */
    private void startPlayer(StreamEntry streamentry)
    {
        if(null == mediaPlayers || null == streamentry)
            return;
        switch(streamentry.getMediaType())
        {
        case 1:
            mediaPlayers.startAudio((AudioDeviceInfo)null, bufferMillis);
            break;

        case 2:
            mediaPlayers.startVideo((VideoDeviceInfo)null, bufferMillis);
            break;

        case 4:
            mediaPlayers.startData(bufferMillis);
            break;

        case 8:
            mediaPlayers.startChat(bufferMillis);
            break;

        case 16:
            mediaPlayers.startUrl(bufferMillis);
            break;

        case 32:
            mediaPlayers.startQuestion(bufferMillis);
            break;

        default:
            // An unknown type is only logged at debug level, and its transports are still set up.
            log.debug((new StringBuffer()).append("startPlayer media type not supported t:").append(streamentry.getMediaType()).toString());
            break;
        }
        // Each setup method skips a slot that is disabled or already active, so calling
        // startPlayer again only re-creates what was dropped.
        setupMulticast(streamentry);
        setupUnicast(streamentry);
        setupInterleaved(streamentry);
    }

    /**
     * Called by the StreamSocket that onSourceReady puts in slot 2 of an interleaved stream; when
     * it fires, unicast is given up for that stream.
     */
    public void actionPerformed(ActionEvent actionevent)
    {
        StreamEntry streamentry = null;
        streamentry = findStreamBySocket((StreamSocket)actionevent.getSource());
        if(streamentry != null)
        {
            streamentry.setEnabled(2, false);
            // The socket is removed before teardownUnicast, which would otherwise call stop on the
            // socket that raised this event.
            streamentry.removeSocket(2);
            teardownUnicast(streamentry);
        }
    }

    /**
     * The monitor and state-change events from the players need no action here.
     */
    public void monitorResumed(MediaControllerEvent mediacontrollerevent)
    {
    }

    public void monitorPaused(MediaControllerEvent mediacontrollerevent)
    {
    }

    public void monitorInactivated(MediaControllerEvent mediacontrollerevent)
    {
    }

    public void monitorActivated(MediaControllerEvent mediacontrollerevent)
    {
    }

    /**
     * Finds the stream whose player raised the event and restarts it through startPlayer, which
     * re-creates only the transport slots still enabled and not active.
     */
    public void streamResumed(MediaControllerEvent mediacontrollerevent)
    {
        java.util.Enumeration enumeration = null;
        if(null == mediaPlayers || null == mediacontrollerevent)
            return;
        if(mediacontrollerevent.getSource() == mediaPlayers.getAudioPlayer())
        {
            StreamEntry streamentry = null;
            streamentry = findStreamByType(1);
            if(streamentry != null)
                startPlayer(streamentry);
        } else
        if(mediacontrollerevent.getSource() == mediaPlayers.getVideoPlayer())
        {
            StreamEntry streamentry1 = null;
            streamentry1 = findStreamByType(2);
            if(streamentry1 != null)
                startPlayer(streamentry1);
        } else
        if(mediacontrollerevent.getSource() == mediaPlayers.getDataPlayer())
        {
            StreamEntry streamentry2 = null;
            streamentry2 = findStreamByType(4);
            if(streamentry2 != null)
                startPlayer(streamentry2);
        } else
        if(mediacontrollerevent.getSource() == mediaPlayers.getChatPlayer())
        {
            StreamEntry streamentry3 = null;
            streamentry3 = findStreamByType(8);
            if(streamentry3 != null)
                startPlayer(streamentry3);
        } else
        if(mediacontrollerevent.getSource() == mediaPlayers.getUrlPlayer())
        {
            StreamEntry streamentry4 = null;
            streamentry4 = findStreamByType(16);
            if(streamentry4 != null)
                startPlayer(streamentry4);
        } else
        if(mediacontrollerevent.getSource() == mediaPlayers.getQuestionPlayer())
        {
            StreamEntry streamentry5 = null;
            streamentry5 = findStreamByType(32);
            if(streamentry5 != null)
                startPlayer(streamentry5);
        } else
        {
            log.debug("(SMBC) stream resumed... not supported yet...");
        }
    }

    /**
     * Maps the pausing player to its stream and stops it through stopPlayer, which releases its
     * transports and sends their TEARDOWNs.
     */
    public void streamPaused(MediaControllerEvent mediacontrollerevent)
    {
        java.util.Enumeration enumeration = null;
        if(null == mediaPlayers || null == mediacontrollerevent)
            return;
        if(mediacontrollerevent.getSource() == mediaPlayers.getAudioPlayer())
        {
            StreamEntry streamentry = null;
            streamentry = findStreamByType(1);
            if(streamentry != null)
                stopPlayer(streamentry);
        } else
        if(mediacontrollerevent.getSource() == mediaPlayers.getVideoPlayer())
        {
            StreamEntry streamentry1 = null;
            streamentry1 = findStreamByType(2);
            if(streamentry1 != null)
                stopPlayer(streamentry1);
        } else
        if(mediacontrollerevent.getSource() == mediaPlayers.getDataPlayer())
        {
            StreamEntry streamentry2 = null;
            streamentry2 = findStreamByType(4);
            if(streamentry2 != null)
                stopPlayer(streamentry2);
        } else
        if(mediacontrollerevent.getSource() == mediaPlayers.getChatPlayer())
        {
            StreamEntry streamentry3 = null;
            streamentry3 = findStreamByType(8);
            if(streamentry3 != null)
                stopPlayer(streamentry3);
        } else
        if(mediacontrollerevent.getSource() == mediaPlayers.getUrlPlayer())
        {
            StreamEntry streamentry4 = null;
            streamentry4 = findStreamByType(16);
            if(streamentry4 != null)
                stopPlayer(streamentry4);
        } else
        if(mediacontrollerevent.getSource() == mediaPlayers.getQuestionPlayer())
        {
            StreamEntry streamentry5 = null;
            streamentry5 = findStreamByType(32);
            if(streamentry5 != null)
                stopPlayer(streamentry5);
        } else
        {
            log.debug("(SMBC) stream paused... not supported yet...");
        }
    }

    public void stateChanged(MediaControllerEvent mediacontrollerevent)
    {
    }

    /**
     * Called by a stream source once it has data: the source's input and listener go to the player
     * for the stream's type, the clock is enabled, and the other transports are dropped according
     * to which one became ready.
     */
    public synchronized void onSourceReady(Integer integer, int i)
    {
        StreamEntry streamentry = null;
        StreamSource streamsource = null;
        // Unknown ids are ignored, which covers callbacks that arrive after shutdown has cleared
        // streams.
        if(!streams.containsKey(integer))
        {
            log.warning((new StringBuffer()).append("StreamedMediaBroadcastComp: invalid stream id:").append(integer).toString());
            return;
        }
        streamentry = (StreamEntry)streams.get(integer);
        streamsource = streamentry.getSource(i);
        if(streamsource == null)
        {
            log.debug((new StringBuffer()).append("StreamedMediaBroadcastComp: invalid source ID:").append(i).toString());
            return;
        }
        switch(streamentry.getMediaType())
        {
        case 1:
            if(null != mediaPlayers)
            {
                mediaPlayers.setAudioInput(streamsource.getInput());
                mediaPlayers.setAudioListener(streamsource.getListener());
            }
            break;

        case 2:
            if(null != mediaPlayers)
            {
                mediaPlayers.setVideoInput(streamsource.getInput());
                mediaPlayers.setVideoListener(streamsource.getListener());
            }
            break;

        case 4:
            if(null != mediaPlayers)
            {
                mediaPlayers.setDataInput(streamsource.getInput());
                mediaPlayers.setDataListener(streamsource.getListener());
            }
            break;

        case 8:
            if(null != mediaPlayers)
            {
                mediaPlayers.setChatInput(streamsource.getInput());
                mediaPlayers.setChatListener(streamsource.getListener());
            }
            break;

        case 16:
            if(null != mediaPlayers)
            {
                mediaPlayers.setUrlInput(streamsource.getInput());
                mediaPlayers.setUrlListener(streamsource.getListener());
            }
            break;

        case 32:
            if(null != mediaPlayers)
            {
                mediaPlayers.setQuestionInput(streamsource.getInput());
                mediaPlayers.setQuestionListener(streamsource.getListener());
            }
            break;

        default:
            log.warning((new StringBuffer()).append("(SMBC) ATTR media_type not supported yet... t:").append(streamentry.getMediaType()).toString());
            break;
        }
        // The first ready source starts the clock in run.
        setupDone = true;
        notifyListeners(9);
        switch(i)
        {
        // Multicast wins over both point-to-point transports, so unicast and interleaved are
        // disabled and torn down for this stream.
        case 1:
            log.debug("<STATUS-MSG> **** [BUFFERING - UDP/MULTICAST RX underway]");
            streamentry.setEnabled(2, false);
            teardownUnicast(streamentry);
            streamentry.setEnabled(3, false);
            teardownInterleaved(streamentry);
            // The count only increases while the connection is open; with three streams, the third
            // multicast source makes it 3 and the whole session is torn down with stream id 0.
            if(rtspConnection != null && ++multicastCount == streams.size())
            {
                log.debug("StreamedMediaBroadcastComp:all streams multicast - dropping RTSP");
                try
                {
                    rtspConnection.teardown(new Integer(0), (byte)0, 0);
                }
                catch(IOException ioexception1)
                {
                    log.error("StreamedMediaBroadcastComp: unable to issue TEARDOWN");
                }
                // Marked done so that a later onStreamEnded call does not run shutdown and stop
                // the multicast players that are still playing.
                shutdownDone = true;
                rtspConnection.close();
                rtspConnection = null;
            }
            break;

        // Unicast beats interleaved; any watchdog socket from an earlier interleaved start is
        // stopped and interleaved is torn down.
        case 2:
            log.debug("<STATUS-MSG> **** [BUFFERING - UDP/UNICAST RX underway]");
            StreamSocket streamsocket = streamentry.getSocket(2);
            if(streamsocket != null)
            {
                streamsocket.stop();
                streamentry.removeSocket(2);
            }
            streamentry.setEnabled(3, false);
            teardownInterleaved(streamentry);
            break;

        // Interleaved data is flowing, but unicast stays set up; a StreamSocket built with 10000
        // and this component as listener goes in slot 2, and its action event leads to
        // actionPerformed giving up unicast.
        case 3:
            log.debug("<STATUS-MSG> **** [BUFFERING - TCP/INTERLEAVED RX underway]");
            StreamSocket streamsocket1 = new StreamSocket(10000, this);
            streamentry.setSocket(2, streamsocket1);
            streamsocket1.start();
            break;

        default:
            log.error((new StringBuffer()).append("StreamedMediaBroadcastComp - invalid source ID: ").append(i).toString());
            break;
        }
    }

    public synchronized void markResumePending()
    {
        resumePending = true;
    }

    /**
     * Runs a full shutdown without TEARDOWN unless the connection was already closed by this
     * class.
     */
    public synchronized void onStreamEnded()
    {
        if(!shutdownDone)
            shutdown(true);
    }

    /**
     * Status 200 is ignored, and so is any error while the stream is set up and paused; any other
     * status ends the session without TEARDOWN.
     */
    public synchronized void onRtspError(int i)
    {
        if(i != 200 && (2 != state || true != paused))
        {
            playRequested = false;
            shutdown(true);
        }
    }

    /**
     * Handles the reply to the oldest SETUP in setupQueue; replies are assumed to arrive in the
     * order the requests were sent.
     */
    public synchronized void onSetupResponse(int i)
    {
        int j = 0;
        Object obj = null;
        int k = 0;
        if(setupQueue.isEmpty())
        {
            log.warning("StreamedMediaBroadcastComp: unexpected SETUP response");
            return;
        }
        // Queue entries hold the stream id times two, plus one for an interleaved SETUP
        Integer integer = (Integer)setupQueue.firstElement();
        // Queue entry 7 decodes to stream 3, and because it is odd it refers to the interleaved
        // slot; entry 6 would be the unicast slot of the same stream.
        Integer integer1 = new Integer(integer.intValue() / 2);
        if((integer.intValue() & 1) == 0)
            k = 2;
        else
            k = 3;
        StreamEntry streamentry = (StreamEntry)streams.get(integer1);
        // A 200 for a slot that is no longer active, for example one dropped when multicast won,
        // falls into the failure branch and is not counted.
        if(i == 200 && streamentry.isActive(k))
        {
            // Unicast needs nothing more because its receiver is already listening; interleaved
            // needs a receiver reading channel id times two from the RTSP connection.
            if(k == 3)
                try
                {
                    StreamSource streamreceiver1 = new RtspStreamReceiver(rtspConnection, integer1.intValue() * 2, integer1, 3, this);
                    streamentry.setSource(3, streamreceiver1);
                }
                catch(StreamedMediaException streamedmediaexception)
                {
                    log.error("StreamedMediaBroadcastComp: unable to listen for RTSP stream");
                    streamentry.setEnabled(3, false);
                    teardownInterleaved(streamentry);
                }
        } else
        {
            // On a failed status, the source is removed and closed; in both failure cases the slot
            // is disabled and pendingSetups drops by one.
            if(i != 200)
            {
                if(k == 2)
                    log.error((new StringBuffer()).append("StreamedMediaBroadcastComp: SETUP failed - sid = ").append(integer1).append("  Transport = UNICAST").toString());
                else
                    log.error((new StringBuffer()).append("StreamedMediaBroadcastComp: SETUP failed - sid = ").append(integer1).append("  Transport = INTERLEAVED").toString());
                StreamSource streamsource = streamentry.getSource(k);
                if(streamsource != null)
                {
                    streamentry.removeSource(k);
                    streamsource.close();
                }
            }
            streamentry.setActive(k, false);
            streamentry.setEnabled(k, false);
            pendingSetups--;
        }
        // The head is removed only after it is handled, so the next reply matches the next
        // request.
        setupQueue.removeElementAt(0);
        // After the last reply, PLAY goes out once if any SETUP succeeded; if none did and no
        // stream came in over multicast, the session is shut down.
        if(setupQueue.isEmpty() && !playSent)
            if(pendingSetups > 0)
            {
                try
                {
                    // The clock restarts from lastPosition: 0 sends a plain PLAY, and 45 after a
                    // seek or reconnect sends playAt(45).
                    playbackTime = lastPosition;
                    if(0 == lastPosition)
                        rtspConnection.play();
                    else
                        rtspConnection.playAt(lastPosition);
                    playRequested = true;
                    playSent = true;
                    notifyListeners(6);
                    // Events 8 and 10 are only sent for sessions with a known length; event 8
                    // carries streamLength.
                    if(0 != streamLength)
                    {
                        notifyListeners(8);
                        notifyListeners(10);
                    }
                }
                catch(IOException ioexception2)
                {
                    log.error("StreamedMediaBroadcastComp: can't issue PLAY");
                    shutdown(true);
                }
            } else
            if(multicastCount == 0)
            {
                log.error("StreamedMediaBroadcastComp: all SETUPs failed");
                shutdown(true);
            }
    }

    /**
     * Handles the DESCRIBE reply. 407 starts or continues authentication, any other non-200 ends
     * the session, and 200 parses the SDP into streams and issues the SETUPs.
     */
    public synchronized void onDescribeResponse(int i, String s, String s1, String s2, String sdp)
    {
        int j = 0;
        int k = 0;
        int i1 = 0;
        Object obj = null;
        int openedTypes = 0;
        String s4 = null;
        int k1 = 0;
        if(i == 407)
        {
            // The first challenge value is kept for setPassword as well as for the answer built
            // below.
            firstAuth = new SecurityToken((byte)0, s);
            // A second challenge value means a password is needed: the session id is kept, events
            // 7 and 13 are sent, and the exchange waits for setPassword.
            if(s1 != null)
            {
                secondAuth = new SecurityToken((byte)0, s1);
                if(null != s2)
                    rtspConnection.setSession(s2);
                notifyListeners(7);
                notifyListeners(13);
                return;
            }
            // The answer to the first challenge depends on the token type; type 4 tokens are
            // rebuilt from their encoded form, other tokens from their raw bytes.
            if(4 == token.getType())
            {
                obj = new SecurityToken((byte)4, token.getEncoded());
                ((SecurityToken) (obj)).transform((byte)5, firstAuth.getBytes(), null);
            } else
            {
                obj = new SecurityToken((byte)0, token.getBytes());
                ((SecurityToken) (obj)).transform((byte)2, firstAuth.getBytes(), null);
            }
            try
            {
                // The repeated DESCRIBE carries the answer token and the session id from this
                // reply, with no password token.
                rtspConnection.describe(mountPoint, sessionName, userName, organizationName, ((SecurityToken) (obj)), null, s2);
            }
            catch(Exception exception1)
            {
                log.error("StreamedMediaBroadcastComp: RTSP describe request C ***<FAILURE>***");
                shutdown(true);
            }
            return;
        }
        if(i != 200)
        {
            log.error((new StringBuffer()).append("StreamedMediaBroadcastComp: DESCRIBE failed - status:").append(i).toString());
            // Three statuses get their own log message and event (480 gives 14, 481 gives 16, 482
            // gives 15); every non-200 status then shuts down without TEARDOWN.
            switch(i)
            {
            case 480:
                log.error((new StringBuffer()).append("<RnP-Error> The file specified for playback [").append(sessionOptions).append("] cannot be found on the Sametime server.").toString());
                notifyListeners(14);
                break;

            case 481:
                log.error((new StringBuffer()).append("<RnP-Error> The file specified for playback [").append(sessionOptions).append("] is still being recorded on the Sametime server.").toString());
                notifyListeners(16);
                break;

            case 482:
                log.error((new StringBuffer()).append("<RnP-Error> The file specified for playback [").append(sessionOptions).append("] contains an incompatible header version file format.").toString());
                notifyListeners(15);
                break;
            }
            shutdown(true);
            return;
        }
        // The session length comes from the SDP time line, each media line (m=) opens one stream
        j = sdp.indexOf("t=", k) + 2;
        k1 = sdp.indexOf(' ', j);
        String s5 = sdp.substring(j, k1);
        int k2 = new Integer(s5);
        k1++;
        String s7 = sdp.substring(k1, sdp.indexOf("\r\n", k1));
        Integer integer1 = new Integer(s7);
        streamLength = integer1.intValue() - k2;
        // l1 is the parse cursor; each pass finds the next "m=" and reads the media name up to the
        // following space.
        int l1 = 0;
        do
        {
            try
            {
                int l = 0;
                if(-1 == (l1 = sdp.indexOf("m=", l1)))
                    break;
                l1 += 2;
                int i2 = sdp.indexOf(' ', l1);
                String s6 = sdp.substring(l1, i2);
                if(s6.compareTo("audio") == 0)
                {
                    // Only audio sets the buffer delay, so bufferMillis becomes the connect buffer
                    // value when the session has audio and stays 0 otherwise.
                    l = 1;
                    bufferMillis = defaultBuffer;
                } else
                if(s6.compareTo("video") == 0)
                    l = 2;
                else
                if(s6.compareTo("application") == 0)
                {
                    // Application streams are told apart by the encoding name in the next a=rtpmap
                    // line, read between its first space and the '/'; "a=rtpmap:96 X-DBCHAT/1000"
                    // gives type 8.
                    l1 = sdp.indexOf("a=rtpmap", l1);
                    l1 = sdp.indexOf(' ', l1) + 1;
                    String s8 = sdp.substring(l1, sdp.indexOf('/', l1));
                    if(s8.compareTo("X-DBDATA") == 0)
                        l = 4;
                    else
                    if(s8.compareTo("X-DBCHAT") == 0)
                        l = 8;
                    else
                    if(s8.compareTo("X-DBSENDWEBPAGE") == 0)
                        l = 16;
                    else
                    if(s8.compareTo("X-DBPOLL") == 0)
                        l = 32;
                    else
                    {
                        log.error((new StringBuffer()).append("StreamedMediaBroadcastComp: unknown sub media type [").append(s8).append("]").toString());
                        // Unknown types are skipped; the cursor is already past this "m=", so the
                        // next pass finds the following media line.
                        continue;
                    }
                } else
                {
                    log.error((new StringBuffer()).append("StreamedMediaBroadcastComp: unknown media type [").append(s6).append("]").toString());
                    continue;
                }
                // Only the first media line of each type is used, which keeps findStreamByType's
                // result unique.
                if((openedTypes & l) != 0)
                {
                    log.warning("StreamedMediaBroadcastComp: media type already opened");
                    continue;
                }
                openedTypes |= l;
                // The field after the media name is the port; in "m=audio 5004 RTP/AVP 0" it is
                // 5004, and any non-zero port means the stream is also sent to a multicast group.
                l1 = i2 + 1;
                String s11 = sdp.substring(l1, sdp.indexOf(' ', l1));
                Integer integer3 = new Integer(s11);
                int k3 = integer3.intValue();
                if(k3 != 0)
                {
                    l1 = sdp.indexOf("c=IN IP4 ", l1) + 9;
                    s11 = sdp.substring(l1, sdp.indexOf('/', l1));
                    s4 = s11;
                    log.debug((new StringBuffer()).append("(SMBC) - assigned multicast address ip:[").append(s4).append("] p:[").append(k3).append("]").toString());
                }
                // A k= line counts only if it comes before the next media line; otherwise this
                // stream has no key.
                int keyIndex = sdp.indexOf("k=", l1);
                int nextMedia = sdp.indexOf("m=", l1);
                if(-1 != nextMedia && keyIndex > nextMedia)
                    keyIndex = -1;
                if(-1 != keyIndex)
                {
                    log.debug((new StringBuffer()).append("(SMBC) - encrypting stream [").append(s11).append("]").toString());
                    notifyListeners(13);
                    l1 = keyIndex + 2;
                    int i3 = sdp.indexOf("\r\n", l1);
                    // Key lines shorter than 32 characters are not used; event 13 has still been
                    // sent, but no key reaches the player.
                    if(i3 - l1 >= 32)
                    {
                        // The first 16 characters and the rest are turned into two tokens, and the
                        // second is transformed with the first's bytes and the session key before
                        // its bytes become the player key.
                        String s10 = sdp.substring(l1, l1 + 16);
                        SecurityToken securitytoken1 = new SecurityToken((byte)0, s10);
                        String s13 = sdp.substring(l1 + 16, i3);
                        SecurityToken securitytoken3 = new SecurityToken((byte)3, s13);
                        securitytoken3.transform((byte)0, securitytoken1.getBytes(), sessionKey);
                        switch(l)
                        {
                        case 1:
                            if(null != mediaPlayers)
                                mediaPlayers.setAudioKey(securitytoken3.getBytes());
                            break;

                        case 2:
                            if(null != mediaPlayers)
                                mediaPlayers.setVideoKey(securitytoken3.getBytes());
                            break;

                        case 4:
                            if(null != mediaPlayers)
                                mediaPlayers.setDataKey(securitytoken3.getBytes());
                            break;

                        case 8:
                            if(null != mediaPlayers)
                                mediaPlayers.setChatKey(securitytoken3.getBytes());
                            break;

                        case 16:
                            if(null != mediaPlayers)
                                mediaPlayers.setUrlKey(securitytoken3.getBytes());
                            break;

                        case 32:
                            if(null != mediaPlayers)
                                mediaPlayers.setQuestionKey(securitytoken3.getBytes());
                            break;

                        default:
                            log.warning((new StringBuffer()).append("(SMBC) media_type not supported yet... t:").append(l).toString());
                            break;
                        }
                    }
                } else
                {
                    log.debug((new StringBuffer()).append("(SMBC) - no encryption for stream [").append(s11).append("]").toString());
                }
                // The sid= value after the media line is the stream id used as the key in streams
                // and encoded in setupQueue; "sid=3" gives id 3.
                l1 = sdp.indexOf("sid=", l1) + 4;
                String s12 = sdp.substring(l1, sdp.indexOf("\r\n", l1));
                Integer integer5 = new Integer(s12);
                StreamEntry streamentry = new StreamEntry(integer5, l, s4, k3);
                streams.put(integer5, streamentry);
                // Unicast and interleaved are always enabled, and multicast only when the media
                // line had a non-zero port.
                if(k3 != 0)
                    streamentry.setEnabled(1, true);
                streamentry.setEnabled(2, true);
                streamentry.setEnabled(3, true);
            }
            catch(NumberFormatException numberformatexception)
            {
                // A malformed number skips only the current media line; the loop carries on from
                // the cursor.
                log.error("StreamedMediaBroadcastComp: invalid number format");
            }
        } while(true);
        // Starting each player issues its SETUPs, so the queue size afterwards is the number of
        // replies onSetupResponse will wait for.
        java.util.Enumeration enumeration = null;
        for(enumeration = streams.elements(); enumeration.hasMoreElements(); startPlayer((StreamEntry)enumeration.nextElement()));
        pendingSetups = setupQueue.size();
        // With no SETUP sent the session cannot reach PLAY, so it is shut down even if multicast
        // receivers were started.
        if(pendingSetups == 0)
        {
            log.warning("StreamedMediaBroadcastComp: no SETUPs issued");
            shutdown(true);
        } else
        {
            state = 2;
            notifyListeners(2);
            describeOk = true;
        }
    }

    /**
     * Builds one event for the code and delivers it to each listener; codes 8 and 12 carry
     * streamLength and position, and unknown codes are logged but still delivered.
     */
    private void notifyListeners(int i)
    {
        Vector vector = null;
        java.util.Enumeration enumeration = null;
        StreamedMediaBroadcastListener streamedmediabroadcastlistener = null;
        StreamedMediaBroadcastEvent streamedmediabroadcastevent = new StreamedMediaBroadcastEvent(i, this);
        switch(i)
        {
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
        case 9:
        case 10:
        case 11:
        case 13:
        case 14:
        case 15:
        case 16:
        case 17:
            break;

        case 8:
            streamedmediabroadcastevent.setComponentState(streamLength);
            break;

        case 12:
            streamedmediabroadcastevent.setComponentState(position);
            break;

        default:
            log.debug((new StringBuffer()).append("(SMBC) - STAT - default e:").append(i).toString());
            break;
        }
        synchronized(listeners)
        {
            // Delivery works on a copy taken under the vector's lock, so listeners added or
            // removed during delivery only affect later events.
            vector = (Vector)listeners.clone();
        }
        for(enumeration = vector.elements(); enumeration.hasMoreElements(); streamedmediabroadcastevent.deliver((StreamedMediaBroadcastListener)enumeration.nextElement()));
    }

    /**
     * Synchronized on this component, so it waits for any synchronized callback that is running.
     */
    public synchronized void removeStreamedMediaBroadcastListener(StreamedMediaBroadcastListener streamedmediabroadcastlistener)
    {
        listeners.removeElement(streamedmediabroadcastlistener);
    }

    public synchronized void addStreamedMediaBroadcastListener(StreamedMediaBroadcastListener streamedmediabroadcastlistener)
    {
        listeners.addElement(streamedmediabroadcastlistener);
    }

    /**
     * This class has no recorders, so every recorder accessor returns null.
     */
    public UrlController getURLRecorder()
    {
        return null;
    }

    /**
     * Player accessors return null before connect and after shutdown, because shutdown clears
     * mediaPlayers.
     */
    public UrlController getURLPlayer()
    {
        return mediaPlayers == null ? null : mediaPlayers.getUrlPlayer();
    }

    public QuestionController getQuestionRecorder()
    {
        return null;
    }

    public QuestionController getQuestionPlayer()
    {
        return mediaPlayers != null ? mediaPlayers.getQuestionPlayer() : null;
    }

    public ChatController getChatRecorder()
    {
        return null;
    }

    public ChatController getChatPlayer()
    {
        return mediaPlayers == null ? null : mediaPlayers.getChatPlayer();
    }

    public DataController getDataRecorder()
    {
        return null;
    }

    public DataController getDataPlayer()
    {
        return mediaPlayers == null ? null : mediaPlayers.getDataPlayer();
    }

    public VideoController getVideoRecorder()
    {
        return null;
    }

    public VideoController getVideoPlayer()
    {
        return mediaPlayers == null ? null : mediaPlayers.getVideoPlayer();
    }

    public AudioController getAudioRecorder()
    {
        return null;
    }

    public AudioController getAudioPlayer()
    {
        return mediaPlayers == null ? null : mediaPlayers.getAudioPlayer();
    }

    public VideoDeviceInfo[] getVideoRecorderDeviceInfo()
    {
        return null;
    }

    public VideoDeviceInfo[] getVideoPlayerDeviceInfo()
    {
        return mediaPlayers == null ? null : mediaPlayers.getVideoDeviceInfo();
    }

    public AudioDeviceInfo[] getAudioRecorderDeviceInfo()
    {
        return null;
    }

    public AudioDeviceInfo[] getAudioPlayerDeviceInfo()
    {
        return mediaPlayers == null ? null : mediaPlayers.getAudioDeviceInfo();
    }

    /**
     * Device selection is ignored; startPlayer always starts the audio and video players with a
     * null device.
     */
    public void initVideo(VideoDeviceInfo videodeviceinfo)
    {
    }

    public void initAudio(AudioDeviceInfo audiodeviceinfo)
    {
    }

    /**
     * Completes the two-step authentication that onDescribeResponse stopped on with events 7 and
     * 13; it needs token, firstAuth and secondAuth from that exchange, so it is only usable after
     * event 7.
     */
    public void setPassword(String s)
    {
        SecurityToken securitytoken = null;
        SecurityToken securitytoken1 = null;
        // The first token is built as in the 407 branch of onDescribeResponse.
        if(4 == token.getType())
        {
            securitytoken = new SecurityToken((byte)4, token.getEncoded());
            securitytoken.transform((byte)5, firstAuth.getBytes(), null);
        } else
        {
            securitytoken = new SecurityToken((byte)0, token.getBytes());
            securitytoken.transform((byte)2, firstAuth.getBytes(), null);
        }
        // The password becomes a second token, transformed with the second challenge and the
        // session key; DESCRIBE then carries its encoded form and no session id.
        securitytoken1 = new SecurityToken((byte)1, s);
        securitytoken1.transform((byte)3, secondAuth.getBytes(), sessionKey);
        try
        {
            rtspConnection.describe(mountPoint, sessionName, userName, organizationName, securitytoken, securitytoken1.getEncoded(), null);
        }
        catch(Exception exception)
        {
            log.error("StreamedMediaBroadcastComp: RTSP describe request B ***<FAILURE>***");
            shutdown(true);
        }
    }

    /**
     * Releases every stream and resets the session. flag false is a user disconnect that sends a
     * session-wide TEARDOWN, and flag true ends the session without one.
     */
    private void shutdown(boolean flag)
    {
        Object obj3 = null;
        Object obj = null;
        Object obj1 = null;
        Object obj2 = null;
        // Cleared before the initialized check, so even a shutdown before connect stops the clock
        // from moving.
        setupDone = false;
        if(!initialized)
        {
            log.debug("StreamedMediaBroadcastComp.shutdown: Not Initialized");
            return;
        }
        Enumeration enumeration = null;
        // Each stopPlayer sends the per-stream TEARDOWNs while the connection is still open; the
        // maps are cleared only afterwards.
        for(enumeration = streams.elements(); enumeration.hasMoreElements(); stopPlayer((StreamEntry)enumeration.nextElement()));
        streams.clear();
        setupQueue.removeAllElements();
        if(rtspConnection != null)
        {
            if(!flag)
                try
                {
                    rtspConnection.teardown(new Integer(0), (byte)0, 0);
                }
                catch(IOException ioexception)
                {
                    log.warning("StreamedMediaBroadcastComp: unable to issue TEARDOWN");
                }
            // shutdownDone is set before close, so an onStreamEnded triggered from here does
            // nothing.
            shutdownDone = true;
            rtspConnection.close();
            rtspConnection = null;
        }
        if(mediaPlayers != null)
        {
            mediaPlayers.getAudioPlayer().removeMediaControllerListener(this);
            mediaPlayers.getVideoPlayer().removeMediaControllerListener(this);
            mediaPlayers.getDataPlayer().removeMediaControllerListener(this);
            mediaPlayers = null;
        }
        // The closing event tells listeners which kind of shutdown ran: 5 after a successful
        // DESCRIBE, 3 before one, and 4 for a user disconnect.
        if(true == flag)
            if(true == describeOk)
            {
                notifyListeners(5);
                describeOk = false;
            } else
            {
                notifyListeners(3);
            }
        else
            notifyListeners(4);
        // lastPosition and playbackTime are kept, so a reconnect from seekStream or startStream
        // can resume from the same point; runtimer and running end the clock thread and state 1
        // allows a reconnect.
        initialized = false;
        runtimer = null;
        running = false;
        playSent = false;
        paused = false;
        state = 1;
    }

    public synchronized void disconnect()
    {
        shutdown(false);
    }

    /**
     * Full form with these arguments in order: proxy service, direct address and port, tunnel
     * address and port, mount point, session name, user name, access token, organization, buffer
     * time, session options and three timeouts. The DESCRIBE reply arrives later through
     * onDescribeResponse.
     */
    public synchronized void connect(PACService pacservice, String s, int i, String s1, int j, String s2, String s3, 
            String s4, String s5, String s6, int k, String s7, int l, int i1, int j1)
        throws StreamedMediaException
    {
        // These fields and the clock thread are set before the initialized check, so a call
        // rejected as already initialized still replaces the stored arguments.
        accessToken = s5;
        bufferTime = k;
        sessionOptions = s7;
        directTimeout = l;
        tunnelTimeout = i1;
        tunnelAuxTimeout = j1;
        organizationName = s6;
        running = true;
        resumePending = false;
        bufferMillis = 0;
        // Only one clock thread at a time; shutdown clears runtimer so the next connect starts a
        // new one.
        if(null == runtimer)
        {
            runtimer = new Thread(this);
            runtimer.setName("StreamedMediaBroadcastComp - Runtimer");
            runtimer.start();
        }
        log.debug((new StringBuffer()).append("  PacFileSupport = [").append(pacservice).append("]").toString());
        log.debug((new StringBuffer()).append("  DirectAddress = [").append(s).append("]").toString());
        log.debug((new StringBuffer()).append("  DirectPort = [").append(i).append("]").toString());
        log.debug((new StringBuffer()).append("  TunnelAddress = [").append(s1).append("]").toString());
        log.debug((new StringBuffer()).append("  TunnelPort = [").append(j).append("]").toString());
        log.debug((new StringBuffer()).append("  DirectTimeout = [").append(l).append("]").toString());
        log.debug((new StringBuffer()).append("  TunnelTimeout = [").append(i1).append("]").toString());
        log.debug((new StringBuffer()).append("  TunnelAuxTimeout = [").append(j1).append("]").toString());
        log.debug((new StringBuffer()).append("  MountPoint = [").append(s2).append("]").toString());
        log.debug((new StringBuffer()).append("  SessionName = [").append(s3).append("]").toString());
        log.debug((new StringBuffer()).append("  SessionOptions = [").append(s7).append("]").toString());
        log.debug((new StringBuffer()).append("  UserName = [").append(s4).append("]").toString());
        // The access token is masked in the log.
        log.debug((new StringBuffer()).append("  AccessToken = [").append(s5 == null ? null : "********").append("]").toString());
        log.debug((new StringBuffer()).append("  OrganizationName = [").append(s6).append("]").toString());
        log.debug((new StringBuffer()).append("  BufferTime = [").append(k).append("]").toString());
        pacService = pacservice;
        directAddress = s;
        directPort = i;
        tunnelAddress = s1;
        tunnelPort = j;
        mountPoint = s2;
        sessionName = s3;
        userName = s4;
        // The user name "Anonymous" gets a fixed token string instead of the access token; a null
        // user name is treated like any named user.
        if(null != userName)
        {
            if(userName.equals("Anonymous"))
            {
                log.debug("(SMBC) calling STSecurityToken - Anonymous");
                token = new SecurityToken((byte)2, "(00000000000000000000000000000000)");
            } else
            {
                log.debug("(SMBC) calling STSecurityToken - non-Anonymous");
                token = new SecurityToken((byte)2, s5);
            }
        } else
        {
            log.debug("(SMBC) calling STSecurityToken - non-Anonymous");
            token = new SecurityToken((byte)2, s5);
        }
        defaultBuffer = k;
        // The session key is the first 16 bytes of the token, so the token must yield at least 16
        // bytes or arraycopy throws an IndexOutOfBoundsException.
        System.arraycopy(token.getBytes(), 0, sessionKey, 0, 16);
        if(initialized)
        {
            log.debug("StreamedMediaBroadcastComp.connect: Already Initialized");
            throw new StreamedMediaException("Already Initialized");
        }
        initialized = true;
        multicastCount = 0;
        shutdownDone = false;
        try
        {
            // When a privilege manager is available, the unicast and multicast privileges are
            // enabled through it by reflection; any failure ends the session and is rethrown as
            // StreamedMediaException.
            if(ProxySettings.getEnableMethod() != null && ProxySettings.getPrivilegeManager() != null)
            {
                if(ProxySettings.getUnicastPrivilege() != null)
                    ProxySettings.getEnableMethod().invoke(ProxySettings.getPrivilegeManager(), ProxySettings.getUnicastPrivilege());
                if(ProxySettings.getMulticastPrivilege() != null)
                    ProxySettings.getEnableMethod().invoke(ProxySettings.getPrivilegeManager(), ProxySettings.getMulticastPrivilege());
            }
        }
        catch(Exception exception1)
        {
            log.error("StreamedMediaBroadcastComp: Cannot Obtain Unicast/Multicast Security Privileges ***<FAILURE>***");
            shutdown(true);
            throw new StreamedMediaException("Cannot Obtain Unicast/Multicast Security Privileges");
        }
        try
        {
            // This component listens to all six players, so their resume and pause events reach
            // streamResumed and streamPaused.
            mediaPlayers = new MediaPlayerSet();
            mediaPlayers.getAudioPlayer().addMediaControllerListener(this);
            mediaPlayers.getVideoPlayer().addMediaControllerListener(this);
            mediaPlayers.getDataPlayer().addMediaControllerListener(this);
            mediaPlayers.getChatPlayer().addMediaControllerListener(this);
            mediaPlayers.getUrlPlayer().addMediaControllerListener(this);
            mediaPlayers.getQuestionPlayer().addMediaControllerListener(this);
        }
        catch(Exception exception2)
        {
            log.error("StreamedMediaBroadcastComp: Unable to create MediaPlayer ***<FAILURE>***");
            shutdown(true);
            throw new StreamedMediaException("Unable to create MediaPlayer");
        }
        try
        {
            // Event 1 goes out before the connection is built; the connection gets the token bytes
            // and this component as its callback.
            notifyListeners(1);
            rtspConnection = new RtspConnection(pacservice, s, i, s1, j, token.getBytes(), s7, l, i1, j1, this);
        }
        catch(Exception exception3)
        {
            log.error("StreamedMediaBroadcastComp: RTSPServer Connect ***<FAILURE>***");
            shutdown(true);
            throw new StreamedMediaException("StreamedMediaBroadcastComp: RTSPServer Connect Failed");
        }
        try
        {
            // The first DESCRIBE carries no credentials; a 407 reply leads to the challenge
            // handling in onDescribeResponse.
            rtspConnection.describe(s2, s3, s4, s6, null, null, null);
        }
        catch(Exception exception4)
        {
            log.error("StreamedMediaBroadcastComp: RTSP describe request A ***<FAILURE>***");
            shutdown(true);
            throw new StreamedMediaException("StreamedMediaBroadcastComp: Connect Describe Failed");
        }
    }

    /**
     * No organization name and empty session options.
     */
    public synchronized void connect(PACService pacservice, String s, int i, String s1, int j, String s2, String s3, 
            String s4, String s5, int k, int l, int i1, int j1)
        throws StreamedMediaException
    {
        connect(pacservice, s, i, s1, j, s2, s3, s4, s5, null, k, "", l, i1, j1);
    }

    /**
     * With an organization name but empty session options.
     */
    public synchronized void connect(PACService pacservice, String s, int i, String s1, int j, String s2, String s3, 
            String s4, String s5, String s6, int k, int l, int i1, int j1)
        throws StreamedMediaException
    {
        connect(pacservice, s, i, s1, j, s2, s3, s4, s5, s6, k, "", l, i1, j1);
    }

    /**
     * Starts idle in state 1 so startStream can connect; sessionKey is a 16-byte buffer that
     * connect fills, and defaultBuffer is 10000 until connect replaces it.
     */
    public StreamedMediaBroadcastComp()
    {
        mediaPlayers = null;
        listeners = new Vector();
        rtspConnection = null;
        streams = new Hashtable();
        setupQueue = new Vector();
        pendingSetups = 0;
        multicastCount = 0;
        bufferMillis = 0;
        playSent = false;
        initialized = false;
        shutdownDone = false;
        describeOk = false;
        directAddress = null;
        directPort = 0;
        tunnelAddress = null;
        tunnelPort = 0;
        mountPoint = null;
        sessionName = null;
        userName = null;
        accessToken = null;
        token = null;
        organizationName = null;
        defaultBuffer = 10000;
        sessionKey = new byte[16];
        firstAuth = null;
        secondAuth = null;
        pacService = null;
        playRequested = false;
        paused = false;
        setupDone = false;
        streamLength = 0;
        lastPosition = 0;
        playbackTime = 0;
        running = false;
        resumePending = false;
        runtimer = null;
        state = 1;
        bufferTime = 0;
        sessionOptions = null;
        directTimeout = 0;
        tunnelTimeout = 0;
        tunnelAuxTimeout = 0;
    }
}
