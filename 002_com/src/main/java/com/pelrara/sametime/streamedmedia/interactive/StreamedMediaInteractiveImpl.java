/*
 * Runs the interactive audio and video side of a meeting place as a meeting component. start()
 * calls initMedia, which builds the player, recorder, RTP sinks and timer queue and starts every
 * sink paused. startActivity, initAudio and initVideo each feed connectActivity. connectActivity
 * attaches the multimedia channel, creates the SIP session, binds local ports, opens players and
 * places one SIP call. onCallAccepted then points the sinks at the remote ends and opens the
 * recorders. Control messages go both ways on the command channel with a two-byte header. Sending
 * is gated by the shared state permissionEnabled, speakingMode and micState, and shutdown tears
 * everything down.
 */
package com.pelrara.sametime.streamedmedia.interactive;

import com.pelrara.sametime.diagnostics.Diagnostic;
import com.pelrara.sametime.conference.event.ChannelEvent;
import com.pelrara.sametime.conference.event.ChannelEventListener;
import com.pelrara.sametime.conference.event.ChannelStatusEvent;
import com.pelrara.sametime.conference.event.ChannelStatusListener;
import com.pelrara.sametime.conference.MeetingComponentImpl;
import com.pelrara.sametime.conference.Channel;
import com.pelrara.sametime.conference.ConferenceManager;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.types.STAttribute;
import com.pelrara.sametime.core.types.STExtendedAttribute;
import com.pelrara.sametime.status.StatusServiceApi;
import com.pelrara.sametime.status.ConnectionListener;
import com.pelrara.sametime.event.ConnectionEvent;
import com.pelrara.sametime.places.Activity;
import com.pelrara.sametime.places.MyselfInPlace;
import com.pelrara.sametime.places.Place;
import com.pelrara.sametime.streamedmedia.AudioController;
import com.pelrara.sametime.streamedmedia.AudioDeviceInfo;
import com.pelrara.sametime.streamedmedia.DataController;
import com.pelrara.sametime.streamedmedia.StreamedMediaException;
import com.pelrara.sametime.streamedmedia.StreamedMediaInteractive;
import com.pelrara.sametime.streamedmedia.VideoController;
import com.pelrara.sametime.streamedmedia.VideoDeviceInfo;
import com.pelrara.sametime.streamedmedia.event.StreamedMediaInteractiveEvent;
import com.pelrara.sametime.streamedmedia.event.StreamedMediaInteractiveListener;
import com.pelrara.sametime.streamedmedia.interactive.visitor.VisitableItem;
import com.pelrara.sametime.streamedmedia.interactive.visitor.ItemVisitor;
import com.pelrara.sametime.streamedmedia.PlayerManager;
import com.pelrara.sametime.streamedmedia.RecorderManager;
import com.pelrara.sametime.streamedmedia.RecorderSinkListener;
import com.pelrara.sametime.streamedmedia.PlayerSinkListener;
import com.pelrara.sametime.streamedmedia.player.StreamedMediaControllers;
import com.pelrara.sametime.streamedmedia.recorder.StreamedMediaRecorder;
import com.pelrara.sametime.streamedmedia.recorder.NativeRuntime;
import com.pelrara.sametime.util.ChannelException;
import com.pelrara.sametime.util.TimerManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.util.Vector;

public class StreamedMediaInteractiveImpl
extends MeetingComponentImpl
implements ItemVisitor,
           TunnelingListener,
           CallListener,
           ChannelStatusListener,
           ChannelEventListener,
           StreamedMediaInteractive
{
    /**
     * Starts at 200 and is overwritten by startActivity from the preroll attribute of whichever
     * activity started last, because audio and video share this one field. connectActivity passes
     * it when opening the audio or video player.
     */
    private int prerollDelay = 200;

    /**
     * A diagnostic used for all logging messages of this component.
     */
    static private Diagnostic logger = null;

    /**
     * Conflet type and name given to attachConfletNamed in connectActivity. CHANNEL_PROPERTY is
     * the activity property read into channelOption, defaulting to 0.
     */
    private static final byte mediaChannelType = 0x06;
    private static final String CHANNEL_PROPERTY = "Channel0";
    private static final String MULTIMEDIA_NAME = "STMultimedia";

    /**
     * Message type bytes that sendMessage writes as the first byte of a command message and that
     * onChannelEvent reads back from message[0]. sipMessageType (2) is also passed as the channel
     * message type on sends, and micGrantMessage has the same value as grabMicMessage.
     */
    public static final byte sipSignalType = 0;
    public static final byte grabMicMessage = 1;
    public static final byte sipMessageType = 2;
    public static final byte releaseMicMessage = 3;
    public static final byte revokeMicMessage = 4;
    public static final byte channelMessageFive = 5;
    public static final byte speakingModeZeroMessage = 6;
    public static final byte speakingModeOneMessage = 7; 
    public static final byte loopbackMessage = 8;
    public static final byte unicastOnMessage = 9;
    public static final byte unicastOffMessage = 10;
    public static final byte micGrantMessage = 1;

    private static final int audioStreamCount = 2;
    private static final int videoStreamCount = 1;
    private static final int noStreams = 0;

    public static final int videoFormatTypeZero = 0;
    public static final int videoFormatTypeOne = 1;
    public static final int videoFormatTypeTwo = 2;
    public static final int videoFormatTypeThree = 3;
    public static final int videoFormatTypeFour = 4;

    /**
     * audioAttrTwo, audioAttrThree, videoAttrTwo and videoAttrThree are the resource attribute
     * keys that startActivity reads and that initMedia passes to setResourceValue.
     */
    public static final int audioAttrZero = 0;
    public static final int audioAttrOne = 1;
    public static final int audioAttrTwo = 2;
    public static final int audioAttrThree = 3;
    public static final int audioAttrFour = 4;

    public static final int videoAttrOne = 1;
    public static final int videoAttrTwo = 2;
    public static final int videoAttrThree = 3;

    /**
     * Index returned by attachConfletNamed. connectActivity uses it to fetch the command channel,
     * the data channel and the user count.
     */
    private int channelNumber;
    private int channelOption;

    private Channel dataChannel;
    private Channel commandChannel;

    /**
     * Stays null until startActivity stores the manager. Until then connectActivity skips SIP
     * setup entirely.
     */
    private ConferenceManager channelFactory;
    /**
     * Created lazily by getListeners2. fireEvent copies it before delivering.
     */
    private Vector                  listeners2 ;
    /**
     * 0 = no mic, 1 = grab sent and waiting, 2 = mic held. grabMicRequest moves 0 to 1 and a
     * give-mic message moves 1 to 2. Release, revoke and a switch to floor mode each set it back
     * to 0.
     */
    private int                     micState ;
    /**
     * Remembers the last reported connection state, so onConnectionChanged fires only on a real
     * change.
     */
    private boolean                 connected2 ;
    /**
     * Set and cleared only by onStateChanged for permission 2. enableStreamSinks does nothing
     * while it is false.
     */
    private boolean                 permissionEnabled ;

    /**
     * 0 selects the recorder's shared mode and 1 selects floor mode, in which only the holder of
     * the mic (micState 2) may send. It changes only when the server echoes a mode message into
     * updateSpeakingMode.
     */
    private int                     speakingMode ;

    /**
     * Created once in connectActivity. While it is null, connectActivity repeats channel
     * attachment. sipChannelId is the user count at attach time and must equal an incoming event's
     * conflet id for onChannelEvent to process that event.
     */
    private SipCallSession          sipCallSession;
    private int                     sipChannelId;

    private boolean                 unusedFlag;

    private RecorderManager        recorderManager ;
    private PlayerManager          playerManager ;

    /**
     * Local receive ports returned by bindLocalPort and offered in placeCall. A relay, when
     * present, binds the same port plus one. A port stays 0 if its media was never set up.
     */
    private int                     audioPort;
    private int                     videoPort;
    private InetAddress             localAddress;

    /**
     * Per-media call state. 0 = not requested, 1 = init requested, 2 = call placed, 3 = accepted
     * by onCallAccepted, 4 = rejected or no audio player devices. initAudio and initVideo act only
     * from 0, so a state of 4 blocks them.
     */
    private int                  audioCallState;
    private int                  videoCallState;

    private boolean              audioLoopbackOn;

    private AudioDeviceInfo      audioPlayerInfo;
    private AudioDeviceInfo      audioRecorderInfo;
    private VideoDeviceInfo      videoPlayerInfo;
    private VideoDeviceInfo      videoRecorderInfo;

    private String               sessionKey;

    /**
     * The main sinks are built in initMedia and used without null checks once the call starts. The
     * relays are null-checked at every use and always sit one port above their sink, both locally
     * and remotely.
     */
    private RtpSink              audioRtpSink;
    private RtpSink              audioRtpRelay;
    private RtpSink              videoRtpSink;
    private RtpSink              videoRtpRelay;

    /**
     * Derived from the negotiated codec in onCallAccepted and passed when matching the recorder
     * device. Both start at 1.
     */
    private int audioFormat;
    private int videoFormat;

    private Activity             audioActivity;
    private Activity             videoActivity;

    private MyselfInPlace        myself;
    private PlaceListener2       placeListener2;

    private Place       place2;
    private String               mediaPath;

    /**
     * Device lists cached by their getters on the first non-null answer.
     */
    private AudioDeviceInfo[]    audioRecorderDevices ;
    private AudioDeviceInfo[]    audioPlayerDevices ;

    private VideoDeviceInfo[]    videoRecorderDevices ;
    private VideoDeviceInfo[]    videoPlayerDevices ;

    private NativeRuntime  nativeMediaLoader ;
    /**
     * One timer queue shared by the recorder and both RTP sinks. initMedia creates it and shutdown
     * stops it.
     */
    private TimerManager            taskQueue ;

    /**
     * Limits the loopback command to a single send per instance, whatever later setAudioLoopback
     * calls ask for.
     */
    private boolean loopbackSent = false;

    private boolean echoCancelEnabled = true;
    private boolean libraryLoaded = false;

    public boolean isEchoCancelEnabled() {
      return this.echoCancelEnabled;
    }

    /**
     * Stores the flag, but passes it to the recorder only when the recorder and both audio device
     * infos already exist. Otherwise initAudio applies the stored flag once devices are chosen.
     */
    public void setEchoCancelState(boolean echoCancel) {
      this.echoCancelEnabled = echoCancel;
      if ((recorderManager != null) &&
          (audioRecorderInfo != null) &&
          (audioPlayerInfo != null)){
        recorderManager.setAudioDevices(echoCancelEnabled,
                                      this.audioRecorderInfo,
                                      this.audioPlayerInfo);
      }
    }


    static {
      logger = Diagnostic.getDiagnostic("StreamedMediaInteractiveComp");
      logger.setEnabledIfUnfiltered(true);
    }


    /**
     * Package-level static accessors that let other classes in this package read or change private
     * state of a given instance without public getters.
     */
    static RecorderManager recorderOf(StreamedMediaInteractiveImpl c) {
      return c.recorderManager;
    }

    /**
     * Returns the video relay, not videoRtpSink, so the result can be null.
     */
    static RtpSink recorderVideoSinkOf(StreamedMediaInteractiveImpl c) {
      return c.videoRtpRelay;
    }

    /**
     * This returns audioRtpSink.
     */
    static RtpSink recorderAudioSinkOf(StreamedMediaInteractiveImpl c) {
      return c.audioRtpSink;
    }

    static int speakingModeOf(StreamedMediaInteractiveImpl c) {
      return c.speakingMode;
    }

    static MyselfInPlace myselfOf(StreamedMediaInteractiveImpl c) {
      return c.myself;
    }

    static void setControllerAttribute(StreamedMediaInteractiveImpl c, Object controller,
                                       int type) {
      c.setControllerAttributeState(controller, type);
    }

    /**
     * Forwards the event to the status service's connection listener for this place. The event is
     * dropped when that service or listener is absent.
     */
    protected void handleStatusMessage(ConnectionEvent event) {
      if (getStatusSession() != null) {
        getStatusSession().handleConnectionEvent(event);
      }
    }

    /**
     * Looks the status service component up on every call, and returns null when the session has
     * no such component. initMedia also hands this result to each RtpSink.
     */
    protected ConnectionListener getStatusSession() {
      StatusServiceApi sa = (StatusServiceApi) getSession().getCompApi(
          "Sametime Status Service");
      ConnectionListener cl = null;
      if (sa != null) {
        cl = sa.getMessageBundle(place2);
      }
      return cl;
    }

    /**
     * Only announces event 13 to listeners. No local state changes.
     */
    public void visitTwo(VisitableItem v) {
      logger.trace("<--- tunnelingActivated: Tunneling has been activated --->");
      fireEvent(new StreamedMediaInteractiveEvent(13, this));
    }

    /**
     * Listeners receive event 12 before shutdown runs, so they are notified while the managers and
     * sinks still exist.
     */
    public void visitOne(VisitableItem v) {
      fireEvent(new StreamedMediaInteractiveEvent(12, this));

      shutdown();
    }

    /**
     * Fires event 2 on a false-to-true change and event 3 on a true-to-false change. Repeated
     * reports of the same state fire nothing.
     */
    protected void onConnectionChanged(boolean connected) {
      StreamedMediaInteractiveEvent event = null;
      if (connected && !connected2) {
        connected2 = true;
        event = new StreamedMediaInteractiveEvent(2, this);
      } else if (!connected && connected2) {
        connected2 = false;
        event = new StreamedMediaInteractiveEvent(3, this);
      }

      if (null != event) {
        fireEvent(event);
      }
    }

    /**
     * Only permission 2 is handled. On enable, enableStreamSinks still checks speaking mode and
     * mic state. On disable, every sink is paused, and in floor mode with the mic requested or
     * held (micState 1 or 2) the mic is released to the server and event 4 fires.
     */
    protected void onStateChanged(int permission, boolean enabled) {
      switch (permission) {
      case 2:
        if (enabled && !permissionEnabled) {
          logger.trace("<<<-setPermission - Enabled->>>");
          permissionEnabled = true;
          enableStreamSinks();
        } else if (!enabled && permissionEnabled) {
          logger.trace("<<<-setPermission - Disabled->>>");
          permissionEnabled = false;
          disableStreamSinks();
          if (micState != 0 && speakingMode == 1) {
            releaseMicRequest();
            fireEvent(new StreamedMediaInteractiveEvent(4, this));
          }
        }
      default:
        return;
      }
    }

    /**
     * Pauses each sink that exists, then the recorder's sinks. recorderManager is not
     * null-checked, so this works only between initMedia and shutdown.
     */
    private synchronized void disableStreamSinks() {
      if (audioRtpSink != null) {
        audioRtpSink.pauseSending();
      }
      if (audioRtpRelay != null) {
        audioRtpRelay.pauseSending();
      }

      if (videoRtpSink != null) {
        videoRtpSink.pauseSending();
      }
      if (videoRtpRelay != null) {
        videoRtpRelay.pauseSending();
      }

      recorderManager.disableSinks();
      logger.trace("<<<-disableStreamSinks: !!!!");
    }

    /**
     * Resumes sending only with permission granted and either shared mode or a held mic in floor
     * mode. For example, speakingMode 1 with micState 1 resumes nothing until a give-mic message
     * sets micState to 2.
     */
    private synchronized void enableStreamSinks() {
      if (permissionEnabled &&
          (speakingMode == 0 || (speakingMode == 1 && micState == 2))) {
        if (audioRtpSink != null) {
          audioRtpSink.resumeSending();
        }
        if (audioRtpRelay != null) {
          audioRtpRelay.resumeSending();
        }
        if (videoRtpSink != null) {
          videoRtpSink.resumeSending();
        }
        if (videoRtpRelay != null) {
          videoRtpRelay.resumeSending();
        }
        recorderManager.enableSinks();
        logger.trace("<<<-enableStreamSinks: !!!!");
      }
    }

    /**
     * Matches the controller by reference against the four manager controllers and chooses
     * attribute key 6, 8, 7 or 9. It then publishes attrType as that key's value on this user in
     * the place. Unknown controllers are only logged, and myself must already be set by initMedia.
     */
    private void setControllerAttributeState(Object mediaController, int attrType) {
      int attributeType;
      if (mediaController == recorderManager.getAudioController()) {
        attributeType = 6;
      } else if (mediaController == recorderManager.getVideoController()) {
        attributeType = 8;
      } else if (mediaController == playerManager.getAudioController()) {
        attributeType = 7;
      } else if (mediaController == playerManager.getVideoController()) {
        attributeType = 9;
      } else {
        logger.info("setControllerAttributeState: Invalid controller");
        return;
      }

      STExtendedAttribute template = new STExtendedAttribute(attributeType, attrType);
      myself.changeAttribute(template);
    }

    public void tunnelingActivatedNoop() {}

    public void tunnelingDeactivatedNoop() {}

    /**
     * Acts only while audio or video is in state 2 (call placed). Both states become 4 before
     * shutdown, so later rejections are ignored. Event 14 fires after teardown.
     */
    public void onCallRejected(int state) {
      if ((audioCallState == 2) ||
          (videoCallState == 2)) {

        logger.info(
            "<--- callRejected: AV setup was rejected by server --->");

        this.audioCallState = 4;
        this.videoCallState = 4;

        shutdown();

        fireEvent(new StreamedMediaInteractiveEvent(14, this));
      }
    }

    public void onCallFailed() {
      logger.info("<--- callFailed: AV call failed --->");
    }

    public void onCallEnded() {
      logger.info("<--- callEnded: AV call ended --->");
    }

    /**
     * Receives the accepted SIP call. An optional tunnel address goes to every sink first. Then
     * each medium in state 2 with a non-zero client port moves to 3: it gets the key if encrypted,
     * gets its player sink, takes the format from the codec, sets its destinations and matches a
     * recorder device. Any exception is logged and stops the rest, so audio can be set up without
     * video.
     */
    public void onCallAccepted(String clientIP, int clientAudioPort,
                                  int audioCodec, int clientVideoPort,
                                  int videoCodec, String audioRemoteIP,
                                  int audioRemotePort, int videoRemotePort,
                                  boolean encryption, byte[] encDecKey) {
      logger.trace("<<<-callEstablished: TOP->>>");

      try {
        if (audioRemoteIP != null) {
          // The main sinks are not null-checked, so initMedia must have run before the call is
          // accepted.
          audioRtpSink.setTunnelAddress(audioRemoteIP, audioRemotePort, videoRemotePort);
          if (audioRtpRelay != null) {
            audioRtpRelay.setTunnelAddress(audioRemoteIP, audioRemotePort, videoRemotePort);
          }

          videoRtpSink.setTunnelAddress(audioRemoteIP, audioRemotePort, videoRemotePort);
          if (videoRtpRelay != null) {
            videoRtpRelay.setTunnelAddress(audioRemoteIP, audioRemotePort, videoRemotePort);
          }
        }

        if ((audioCallState == 2) &&
            (clientAudioPort != 0)) {

          audioCallState = 3;

          if (encryption) {
            System.out.println("<<<- Audio Encryption On ->>>");
            recorderManager.writeAudioData(encDecKey);
            playerManager.sendAudioData(encDecKey);
          }

          playerManager.setAudioSink(audioRtpSink);
          playerManager.clearAudioSink((PlayerSinkListener) audioRtpRelay);

          // Codec 4 gives format 1 and codec 0 gives format 0. Any other codec leaves audioFormat
          // at its earlier value, which starts at 1.
          if (audioCodec == 4) {
            audioFormat = 1;
          } else if (audioCodec == 0) {
            audioFormat = 0;
          } else {
            System.out.println("ERROR");
          }

          // Example: clientAudioPort 5000 sends the sink to port 5000 and the relay to port 5001.
          audioRtpSink.setMediaDestination(clientIP, clientAudioPort);
          if (audioRtpRelay != null) {
            audioRtpRelay.setMediaDestination(clientIP, clientAudioPort + 1);
          }

          recorderManager.removeAudioOutput(audioRtpSink);
          recorderManager.addAudioOutput((RecorderSinkListener) audioRtpRelay);


          logger.trace("<<<-Audio Remote Stream Sink: " + clientIP + " : " +
                       clientAudioPort + "->>>");


          // The recorder device is matched against the negotiated format. A null result leaves
          // audioRecorderInfo null and fires no event 8.
          audioRecorderInfo = recorderManager.matchAudioDevice(audioRecorderInfo,
                                                        audioFormat);

          if (audioRecorderInfo != null) {
            logger.trace("<<<-Audio Recorder is opened->>>");
            StreamedMediaInteractiveEvent evt = new StreamedMediaInteractiveEvent(8, this);
            evt.setAudioDeviceInfo(audioRecorderInfo);
            fireEvent(evt);
          } else {
            logger.trace("<<<-Audio Recorder FAILED to open->>>");
          }
        }

        if ((videoCallState == 2) &&
            (clientVideoPort != 0)) {

          videoCallState = 3;

          if (encryption) {
            System.out.println("<<<- Video Encryption On ->>>");
            recorderManager.writeVideoData(encDecKey);
            playerManager.sendVideoData(encDecKey);
          }

          playerManager.setVideoSink(videoRtpSink);
          playerManager.clearVideoSink((PlayerSinkListener) videoRtpRelay);

          // Codec 34 (offered as H263 in placeCall) gives format 1, and codec 31 gives format 0.
          // Other codecs keep the earlier value.
          if (videoCodec == 34) {
            videoFormat = 1;
          } else if (videoCodec == 31) {
            videoFormat = 0;
          } else {
            System.out.println("callEstablished: Invalid video format descriptor");

          }
          videoRtpSink.setMediaDestination(clientIP, clientVideoPort);
          if (videoRtpRelay != null) {
            videoRtpRelay.setMediaDestination(clientIP, clientVideoPort + 1);
          }

          recorderManager.removeVideoOutput(videoRtpSink);
          recorderManager.addVideoOutput((RecorderSinkListener) videoRtpRelay);

          logger.trace("<<<-Video Remote Stream Sink: " + clientIP + " : " +
                       clientVideoPort + "->>>");

          videoRecorderInfo = recorderManager.matchVideoDevice(videoRecorderInfo,
                                                        videoFormat);

          if (videoRecorderInfo != null) {
            logger.trace("<<<-Video Recorder is opened->>>");
            StreamedMediaInteractiveEvent evt = new StreamedMediaInteractiveEvent(10, this);
            evt.setVideoDeviceInfo(videoRecorderInfo);
            fireEvent(evt);
          } else {
            logger.trace("<<<-Video Recorder FAILED to open->>>");
          }
        }
      } catch (Exception exe) {
        logger.error("callEstablished: exception", exe);
        exe.printStackTrace();
      }
    }

    /**
     * Wraps an already encoded SIP payload under type sipSignalType and sends it on the command
     * channel with channel message type 2.
     */
    public void sendMessage(ByteArrayOutputStream stream) {
      sendMessage(sipSignalType, commandChannel,
                  sipMessageType, stream);
    }

    /**
     * The payload is ignored, and every such message simply resyncs the recorder.
     */
    private void handleRecorderMessage(byte[] data) {
      recorderManager.resync();
    }

    /**
     * Applies the speaking mode the server echoed back. Mode 0 switches the recorder to shared
     * mode and resumes sinks, subject to permission. Mode 1 drops any mic, switches to floor mode
     * and pauses sinks. Event 7 carrying the current mode fires even when the mode did not change.
     */
    private void updateSpeakingMode(int mode) {
      StreamedMediaInteractiveEvent event = null;
      if (mode != speakingMode) {
        speakingMode = mode;
        if (mode == 0) {
          try {
            recorderManager.setSharedMode();
            enableStreamSinks();
          } catch (Exception e) {
            logger.info("updateSpeakingMode(): Exception:" + e);
          }
        } else {
          micState = 0;
          recorderManager.setFloorMode();
          disableStreamSinks();
        }
      }

      event = new StreamedMediaInteractiveEvent(7, this);
      event.setSpeakingMode(speakingMode);

      if (null != event) {
        fireEvent(event);
      }

    }

    public int getSpeakingMode() {
      return this.speakingMode;
    }

    /**
     * The local mode is not changed here; it changes when the server echoes a speaking-mode
     * message handled in onChannelEvent.
     */
    public void setSpeakingMode(int mode) {
      // Ignored while disconnected or when the mode is already current. Values other than 0 and 1
      // send nothing.
      if (speakingMode == mode || !connected2) {
        logger.info("setSpeakingMode: assert: Invalid State");
        return;
      }
      if (mode == 0) {
        sendMessage(speakingModeZeroMessage, commandChannel, (byte)2, null);
      } else if (mode == 1) {
        sendMessage(speakingModeOneMessage, commandChannel, (byte)2, null);
      }
    }

    /**
     * The payload is not read. Only a held mic (micState 2) is revoked, and a pending grab request
     * (micState 1) is left as it is.
     */
    private void handleRevokeMicMessage(byte[] data) {

      ByteArrayInputStream input = new ByteArrayInputStream(data);
      new DataInputStream(input);
      try {
        if (micState == 2) {
          logger.trace("handleRevokeMicMessage: MIC Revoked!!!");
          micState = 0;
          disableStreamSinks();
          fireEvent(new StreamedMediaInteractiveEvent(4, this));
        }
      } catch (Exception exe) {
      }
    }

    /**
     * The first payload byte is read as a boolean grant flag. It only takes effect while a grab is
     * pending (micState 1). An empty payload makes readBoolean throw, and the exception is
     * swallowed with no change.
     */
    private void handleGiveMicMessage(byte[] data) {
      ByteArrayInputStream input = new ByteArrayInputStream(data);
      DataInputStream dIn = new DataInputStream(input);

      try {
        if (dIn.readBoolean()) {
          if (micState == 1) {
            logger.trace("handleGiveMicMessage: MIC GRABED!!!");
            // micState must be 2 before enableStreamSinks runs, because that method checks for a
            // held mic in floor mode.
            micState = 2;
            enableStreamSinks();
            recorderManager.resync();
            fireEvent(new StreamedMediaInteractiveEvent(1, this));
          }
        }
      } catch (Exception exe) {
      }

    }

    /**
     * Stores the flag, and sends the loopback command once, and only after a SIP session exists.
     * connectActivity calls this again after placing the call, so a request made earlier is still
     * sent then. The command carries no payload.
     */
    public synchronized void setAudioLoopback(boolean loopbackOn) {
      logger.trace("setAudioLoopback: loopback_on = " + loopbackOn);

      audioLoopbackOn = loopbackOn;

      if (sipCallSession != null) {
        if (loopbackSent == false) {
          loopbackSent = true;
          logger.trace("<<<- setAudioLoopback: setting loopback = " +
                       audioLoopbackOn + "->>>");
          sendMessage(loopbackMessage, commandChannel, sipMessageType, null);
        }
      }

      if (audioRtpSink != null) {
        // The sink is put in loopback only while loopbackOn holds.
        audioRtpSink.setSkipPacketCheck(loopbackOn);
      }
    }

    /**
     * Keeps no local state and makes no connection check. It only sends the matching command, with
     * no payload.
     */
    public synchronized void sendTurnUnicastOnOffMessage(boolean on) {
      logger.trace("sendTurnUnicastOnOffMessage: sending turn " +
                   (on ? "On" : "Off") + " Unicast");
      if (on) {
        sendMessage(unicastOnMessage, commandChannel, sipMessageType, null);
      } else {
        sendMessage(unicastOffMessage, commandChannel, sipMessageType, null);
      }
    }

    /**
     * Requires a connection and floor mode. micState is not changed here. The outcome arrives
     * later as a revoke message from the server.
     */
    public void revokeMicRequest() {
      if (!connected2 || speakingMode != 1) {
        logger.info("revokeMicRequest: assert: Invalid State");
        return;
      }
      logger.trace("revokeMicRequest: sending revoke MIC");
      sendMessage(revokeMicMessage, commandChannel, sipMessageType, null);
    }

    /**
     * Does nothing unless floor mode has the mic requested or held. Sinks are paused only if the
     * mic was held. micState is reset before sending, so a late give-mic message, which needs
     * state 1, is ignored.
     */
    public void releaseMicRequest() {
      if (speakingMode != 1 || micState == 0) {
        return;
      }
      if (micState == 2) {
        disableStreamSinks();
      }

      micState = 0;
      logger.trace("releaseMicRequest: sending release MIC");
      sendMessage(releaseMicMessage, commandChannel, sipMessageType, null);
    }

    /**
     * Allowed only in floor mode with no mic. Moving to 1 before sending makes a second call fail
     * until the server answers.
     */
    public void grabMicRequest() {
      if (speakingMode != 1 || micState != 0) {
        logger.info("grabMicRequest: assert: Invalid State");
        return;
      }
      micState = 1;
      logger.trace("grabMicRequest: sending Grab MIC");
      sendMessage(grabMicMessage, commandChannel, sipMessageType, null);
    }

    /**
     * Copies the listener list under its lock and delivers outside it. Listeners added or removed
     * during delivery therefore do not affect the current loop, and listeners can call back into
     * this object freely.
     */
    protected void fireEvent(StreamedMediaInteractiveEvent event) {
      Vector listeners = null;
      listeners = getListeners2();
      synchronized (listeners) {
        listeners = (Vector)listeners.clone();
      }

      for (int i = 0; i < listeners.size(); i++) {
        event.deliver( (StreamedMediaInteractiveListener) listeners.
                      elementAt(i));
      }

    }

    /**
     * Creates the vector on first use, under this object's lock.
     */
    protected synchronized Vector getListeners2() {
      if (null == listeners2) {
        listeners2 = new Vector();
      }

      return listeners2;
    }

    public void removeStreamedMediaInteractiveListener(StreamedMediaInteractiveListener listener) {
      getListeners2().removeElement(listener);
    }

    /**
     * Registers the listener, then replays the current state to that listener only. It sends 8,
     * 10, 9 or 11 for each recorder or player controller in state 1, and then 2 or 3 for the
     * connection. Player controllers are not null-checked, so initMedia must have run.
     */
    public synchronized void addStreamedMediaInteractiveListener(StreamedMediaInteractiveListener listener) {
      getListeners2().addElement(listener);

      StreamedMediaInteractiveEvent evt = null;

      if ((recorderManager.getAudioController() != null) &&
          (recorderManager.getAudioController().getState() == 1)) {
        evt = new StreamedMediaInteractiveEvent(8, this);

        evt.setAudioDeviceInfo(audioRecorderInfo);
        evt.deliver(listener);
      }
      if ((recorderManager.getVideoController() != null) &&
          (recorderManager.getVideoController().getState() == 1)) {
        evt = new StreamedMediaInteractiveEvent(10, this);
        evt.setVideoDeviceInfo(videoRecorderInfo);
        evt.deliver(listener);
      }

      if (playerManager.getAudioController().getState() == 1) {
        evt = new StreamedMediaInteractiveEvent(9, this);
        evt.setAudioDeviceInfo(audioPlayerInfo);
        evt.deliver(listener);
      }

      if (playerManager.getVideoController().getState() == 1) {
        evt = new StreamedMediaInteractiveEvent(11, this);

        evt.setVideoDeviceInfo(videoPlayerInfo);
        evt.deliver(listener);
      }

      if (connected2) {
        evt = new StreamedMediaInteractiveEvent(2, this);
        evt.deliver(listener);
      } else {
        evt = new StreamedMediaInteractiveEvent(3, this);
        evt.deliver(listener);
      }
    }

    /**
     * Frame layout is message type byte, a constant byte 1, then the payload bytes. For example,
     * grabMicRequest sends [1, 1] with channel type 2. I/O and channel errors are only logged. The
     * channel must be non-null, and commandChannel is set only by connectActivity.
     */
    protected void sendMessage(byte messageType, Channel channel, byte channelMessageType,
                               ByteArrayOutputStream payload) {
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      DataOutputStream dOut = new DataOutputStream(output);
      try {
        dOut.writeByte(messageType);
        dOut.writeByte(1);
        if (null != payload) {
          dOut.write(payload.toByteArray());
        }

        channel.sendData(channelMessageType, output.toByteArray());
      } catch (IOException e) {
        logger.error("sendMessage:", e);
      } catch (ChannelException ce) {
        logger.error("sendMessage:", ce);
      }
    }

    public void onConferenceEvent(ChannelStatusEvent event) {}

    /**
     * Handles only channel 303 events whose conflet id equals sipChannelId. Messages shorter than
     * two bytes are dropped. The rest are dispatched on their first byte with the two-byte header
     * removed; for example, a 5-byte message yields a 3-byte payload. Unknown types are ignored.
     */
    public void onChannelEvent(ChannelEvent channelevent) {
      if (channelevent.getChannelId() == 303) {
        int i = channelevent.getConflet().getId();
        if (i == sipChannelId) {
          byte[] message = channelevent.getPacket().getPayload();
          if (message == null || message.length < 2) {
            logger.info("handleChannelEvent: message too short");
            return;
          }
          byte[] astreambyte = new byte[message.length - 2];
          System.arraycopy(message, 2, astreambyte, 0, astreambyte.length);
          switch (message[0]) {
            case revokeMicMessage:
              handleRevokeMicMessage(astreambyte);
              break;

            case speakingModeOneMessage:
              updateSpeakingMode(1);
              break;

            case speakingModeZeroMessage:
              updateSpeakingMode(0);
              break;

            // Type 2 is handled as a give-mic grant.
            case 2:
              handleGiveMicMessage(astreambyte);
              break;

            // sipCallSession is not null-checked, so a SIP signal is expected only after
            // connectActivity has created the session.
            case sipSignalType:
              logger.trace("<<<-handleChannelEvent: handleSIPMessage->>>");
              sipCallSession.handleSIPMessage(astreambyte);
              break;

            case channelMessageFive:
              handleRecorderMessage(astreambyte);
              break;
          }
        }

      }
    }

    /**
     * True only while floor mode is on and this client holds the mic (micState 2).
     */
    public boolean isMicGranted() {
      // Returns true only for speakingMode 1 with micState 2, which is the same condition under
      // which enableStreamSinks resumes in floor mode.
      if (speakingMode == 1 && micState == 2) {
        return true;
      } else {
        return false;
      }
    }

    /**
     * Leaves the data channel and drops both channel references. sipCallSession is not cleared
     * here, and any exception from leave is logged.
     */
    public void disconnect() {

      try {
        if (null != dataChannel) {
          dataChannel.leave();
        }

        commandChannel = null;
        dataChannel = null;

      } catch (ChannelException e) {
        logger.error("disconnect:", e);
      }
    }

    /**
     * Phase one runs once: it attaches the conflet, names the command channel, joins the data
     * channel and builds the SIP session. If that build fails, the session stays null and the next
     * call repeats phase one. Phase two moves each medium from state 1 to 2 once its activity is
     * known, then places one call. It is called from startActivity, initAudio and initVideo, so
     * whichever of a medium's init and activity comes second completes it.
     */
    private void connectActivity() throws Exception {
      boolean call_on = false;

      if (sipCallSession == null && channelFactory != null) {
        logger.trace("<<<- connectActivity: set up SIP Provider ->>>");
        channelNumber = channelFactory.attachConfletNamed(this, mediaChannelType,
            MULTIMEDIA_NAME);
        commandChannel = channelFactory.getChannelAt(channelNumber,
                                                     channelOption);
        commandChannel.setName("Command");

        sipChannelId = channelFactory.getUserCount(channelNumber);
        dataChannel = channelFactory.getChannel(channelNumber);
        dataChannel.addMember(this);
        dataChannel.join();

        try {
          logger.trace("****Local_Address = " +
                       channelFactory.getLocalAddress().getHostAddress());
          localAddress = channelFactory.getLocalAddress();
          logger.trace("connect: VpID = " + myself.getMemberId());

          sipCallSession = new SipCallSession(myself.getName(), sipChannelId,
                                              myself.getMemberId().toString(),
                                              localAddress.getHostAddress(),
                                              channelFactory.getMeetingNumber(),
                                              this);
        } catch (Exception e) {
          logger.error("connect:", e);
        }
      }

      if (sipCallSession != null) {

        if (audioCallState == 1 &&
            audioActivity != null) {

          // Port 0 asks for any free local port, and the sink returns the port actually bound. The
          // relay then takes that port plus one.
          audioPort = audioRtpSink.bindLocalPort(localAddress.getHostAddress(), 0);
          logger.trace("<<<- connectActivity: Recieve Audio_Port = " +
                       audioPort + " ->>>");

          if (audioRtpRelay != null) {
            audioRtpRelay.bindLocalPort(localAddress.getHostAddress(), audioPort + 1);
          }

          // Audio proceeds only when a player device is selected. On null the state stays 1 and no
          // call is placed for audio.
          audioPlayerInfo = playerManager.selectAudioDevice(audioPlayerInfo,
                                                    this.prerollDelay);

          if (audioPlayerInfo != null) {
            logger.trace("<<<-Audio Player is opened->>>");
            StreamedMediaInteractiveEvent evt = new StreamedMediaInteractiveEvent(9, this);
            evt.setAudioDeviceInfo(audioPlayerInfo);
            fireEvent(evt);
            logger.trace("<<<- connectActivity: connecting audio activity ->>>");
            audioCallState = 2;
            call_on = true;
          } else {
            logger.trace("<<<-Audio Recorder FAILED to open->>>");
          }

        }

        if (videoCallState == 1 &&
            videoActivity != null) {

          videoPort = videoRtpSink.bindLocalPort(localAddress.getHostAddress(), 0);
          logger.trace("<<<- connectActivity: Recieve Video_Port = " +
                       videoPort + " ->>>");

          if (videoRtpRelay != null) {
            videoRtpRelay.bindLocalPort(localAddress.getHostAddress(), videoPort + 1);
          }

          // Unlike audio, video moves to state 2 whatever openVideo does.
          playerManager.openVideo(videoPlayerInfo, this.prerollDelay);

          StreamedMediaInteractiveEvent evt = new StreamedMediaInteractiveEvent(11, this);
          evt.setVideoDeviceInfo(videoPlayerInfo);
          fireEvent(evt);

          logger.trace("<<<- connectActivity: connecting video activity ->>>");

          videoCallState = 2;
          call_on = true;
        }

        if (call_on) {
          logger.trace("<<<- connectActivity: SIP placeCall ->>>");

          // Offers both media in one call, with codec 4 as G723/8000 and codec 34 as H263/90000. A
          // medium not set up is offered with port 0.
          sipCallSession.placeCall(audioPort, 4, "G723/8000", recorderManager.getSessionId(),
                                   videoPort, 34, "H263/90000", recorderManager.getSessionId());
          if (audioLoopbackOn) {
            setAudioLoopback(this.audioLoopbackOn);
          }

        }
      }
    }

    /**
     * Stores the channel option and the manager, then remembers the activity by type. For audio
     * and video it reads the preroll delay and passes the second attribute to the recorder as a
     * bitrate. Other activity types store nothing but still trigger connectActivity.
     */
    public synchronized void startActivity(Activity activity, ConferenceManager manager) throws
        Exception {
      STAttribute attribute = null;
      channelOption = getActivityProperties(activity).getIntProperty(
          CHANNEL_PROPERTY, 0);
      channelFactory = manager;
      if (activity.getActivityType() == 37123) {
        logger.trace("<<<-connect: Audio Activity->>>");
        audioActivity = activity;

        attribute = getResourceAttribute(37123, audioAttrTwo);
        logger.trace("<<<-connect: AUDIO_MEDIA_PREROLL_DELAY: " + attribute.getInt() +
                     " ->>>");
        this.prerollDelay = attribute.getInt();

        attribute = getResourceAttribute(37123, audioAttrThree);
        logger.trace("<<<-connect: AUDIO_FRAMES_PER_PACKET: " + attribute.getInt() +
                     " ->>>");
        recorderManager.setAudioBitrate(attribute.getInt());

      } else if (activity.getActivityType() == 37124) {
        logger.trace("<<<-connect: Video Activity->>>");
        videoActivity = activity;

        attribute = getResourceAttribute(37124, videoAttrTwo);
        logger.trace("<<<-connect: VIDEO_MEDIA_PREROLL_DELAY: " +
                     attribute.getInt() + " ->>>");
        this.prerollDelay = attribute.getInt();

        attribute = getResourceAttribute(37124, videoAttrThree);
        logger.trace("<<<-connect: VIDEO_BIT_RATE: " + attribute.getInt() +
                     " ->>>");
        recorderManager.setVideoBitrate(attribute.getInt());
      }
      connectActivity();

    }

    /**
     * No data controllers are provided. Both getters return null.
     */
    public DataController getDataPlayer() {
      return null;
    }

    public DataController getDataRecorder() {
      return null;
    }

    public VideoController getVideoPlayer() {
      return playerManager.getVideoController();
    }

    public VideoController getVideoRecorder() {
      return recorderManager.getVideoController();
    }

    /**
     * Acts only from state 0, so repeated calls are ignored. Exceptions are printed and swallowed,
     * which can leave the state at 1 or 2.
     */
    public synchronized void initVideo(VideoDeviceInfo recorderInfo,
                                  VideoDeviceInfo playerInfo) throws
        StreamedMediaException {
      try {
        if (videoCallState == 0) {
          logger.trace("<<<- initVideo ->>>");
          videoCallState = 1;

          videoRecorderInfo = recorderInfo;
          videoPlayerInfo = playerInfo;
          connectActivity();

        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    public AudioController getAudioPlayer() {
      return playerManager.getAudioController();
    }

    public AudioController getAudioRecorder() {
      return recorderManager.getAudioController();
    }

    public boolean isLibraryLoaded(){
      return this.libraryLoaded;
    }

    /**
     * Like initVideo, but once connectActivity returns and both device infos are known, the echo
     * cancel flag and the devices are also applied to the recorder. A state of 4 set by initMedia
     * makes this a no-op.
     */
    public synchronized void initAudio(AudioDeviceInfo recorderInfo,
                                  AudioDeviceInfo playerInfo) throws
        StreamedMediaException {
      try {
        if (audioCallState == 0) {
          logger.trace("<<<- initAudio ->>>");
          audioCallState = 1;

          audioRecorderInfo = recorderInfo;
          audioPlayerInfo = playerInfo;
          connectActivity();
          if ((recorderManager != null) &&
              (playerManager != null) &&
              (recorderInfo != null) &&
              (playerInfo != null)) {
            recorderManager.setAudioDevices(echoCancelEnabled,
                                          recorderInfo, playerInfo);
          }
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    /**
     * Each device getter asks its manager only until it gets a non-null list. A null answer is
     * asked for again on the next call.
     */
    public VideoDeviceInfo[] getVideoPlayerDeviceInfo() {
      if (videoPlayerDevices == null) {
        videoPlayerDevices = playerManager.getVideoDevices();
      }
      return videoPlayerDevices;
    }

    public VideoDeviceInfo[] getVideoRecorderDeviceInfo() {
      if (videoRecorderDevices == null) {
        videoRecorderDevices = recorderManager.getVideoDevices();
        if (videoRecorderDevices != null) {
          // The first recorder device is flagged as preferred when the list is first fetched.
          videoRecorderDevices[0].setPreferredDevice(true);
        }
      }
      return videoRecorderDevices;
    }

    public AudioDeviceInfo[] getAudioPlayerDeviceInfo() {
      if (audioPlayerDevices == null) {
        audioPlayerDevices = playerManager.getAudioDevices();

      }
      return audioPlayerDevices;

    }

    public AudioDeviceInfo[] getAudioRecorderDeviceInfo() {
      if (audioRecorderDevices == null) {
        audioRecorderDevices = recorderManager.getAudioDevices();

      }
      return audioRecorderDevices;
    }

    /**
     * Tears down in a fixed order: place listener, channel, player, recorder, each sink, then the
     * timer. Each step swallows its own exceptions so the rest still run. Managers, sinks and the
     * timer are nulled, so a second call skips them and a later initMedia rebuilds them, but the
     * data channel is left for each call.
     */
    public synchronized void shutdown() {
      logger.trace("shutdown: TOP");

      if(null != myself && null != placeListener2) {
        myself.removeUserInPlaceListener(placeListener2);
      }

      if (dataChannel != null) {
        try {
          dataChannel.removeMember(this);
        } catch (Exception exe) {}

        try {
          dataChannel.leave();
        } catch (Exception ex) {
          ;
        }
      }

      if (playerManager != null) {
        try {
          playerManager.stop();
        } catch (Exception exe) {}

        try {
          playerManager.close();
        } catch (Exception e) {

        }
        playerManager = null;
      }

      if (recorderManager != null) {
        try {
          recorderManager.stop();
        } catch (Exception ex) {}

        try {
          recorderManager.close();
        } catch (Exception ex) {}

        recorderManager = null;
      }

      if (audioRtpSink != null) {
        try {
          audioRtpSink.stop();
        } catch (Exception ex) {}

        try {
          audioRtpSink.closeSource();
        } catch (Exception ex) {}

        audioRtpSink = null;
      }

      if (audioRtpRelay != null) {
        try {
          audioRtpRelay.stop();
        } catch (Exception ex) {}

        try {
          audioRtpRelay.closeSource();
        } catch (Exception ex) {}

        audioRtpRelay = null;
      }

      if (videoRtpSink != null) {
        try {
          videoRtpSink.stop();
        } catch (Exception ex) {}

        try {
          videoRtpSink.closeSource();
        } catch (Exception ex) {}

        videoRtpSink = null;
      }

      if (videoRtpRelay != null) {
        try {
          videoRtpRelay.stop();
        } catch (Exception ex) {}

        try {
          videoRtpRelay.closeSource();
        } catch (Exception ex) {}

        videoRtpRelay = null;
      }

      if (taskQueue != null) {
        try {
          taskQueue.stop();
        } catch (Exception ex) {}

        taskQueue = null;
      }
      logger.trace("shutdown: BOTTOM");
    }

    /**
     * Creates only what is missing, so repeat calls reuse existing objects. The recorder must
     * exist before the sinks, because they take its session id, and all three share taskQueue.
     * Sinks start paused. It then registers listeners, publishes state 3 for every controller,
     * sets the resources and installs the activity handler.
     */
    public synchronized void initMedia() {

      if (taskQueue == null)
        taskQueue = new TimerManager();

      if (playerManager == null) {
          try {
            // If the native audio or video library cannot be built, any Throwable is logged and
            // the no-argument player is used instead.
            playerManager = new StreamedMediaControllers(
                new NativeAudioLibrary(mediaPath),new NativeVideoLibrary(mediaPath));
          } catch (Throwable ex) {
                  logger.error("Unable to create interactive player, creating broadcast player", ex);
                  playerManager = new
                  StreamedMediaControllers();
                }

      }

      if (recorderManager == null)
        recorderManager = new StreamedMediaRecorder(mediaPath, taskQueue);

      if (audioRtpSink == null)
        audioRtpSink = new RtpSink(this.getPacService(), "Audio RTP", true,
                                   taskQueue,
                                   this, recorderManager.getSessionId(), getStatusSession());

      if (videoRtpSink == null)
        videoRtpSink = new RtpSink(this.getPacService(), "Video RTP", true, taskQueue,
                                   this, recorderManager.getSessionId(), getStatusSession());

      // Packet checking stays on for audio; setAudioLoopback later toggles it. Video skips the
      // check from the start.
      audioRtpSink.setSkipPacketCheck(false);
      videoRtpSink.setSkipPacketCheck(true);

      // Every sink starts paused and resumes only through enableStreamSinks, once permission and
      // speaking mode allow.
      disableStreamSinks();

      myself = this.getPlace().getMyselfInPlace();
      placeListener2 = new PlaceListener2(this);
      myself.addUserInPlaceListener(placeListener2);

      if (recorderManager.getAudioController() != null) {
        setControllerAttributeState(recorderManager.getAudioController(), 3);
      }
      if (recorderManager.getVideoController() != null) {
        setControllerAttributeState(recorderManager.getVideoController(), 3);
      }

      setControllerAttributeState(playerManager.getAudioController(), 3);
      setControllerAttributeState(playerManager.getVideoController(), 3);

      MediaControllerListener2 mcevtlistener = new MediaControllerListener2(this);
      if (recorderManager.getAudioController() != null) {
        recorderManager.getAudioController().addMediaControllerListener(mcevtlistener);
      }

      playerManager.getAudioController().addMediaControllerListener(mcevtlistener);

      if (recorderManager.getVideoController() != null) {
        recorderManager.getVideoController().addMediaControllerListener(mcevtlistener);
      }

      playerManager.getVideoController().addMediaControllerListener(mcevtlistener);

      setResourceValue(37123, 1);
      setResourceValue(37124, 1);

      setResourceValue(37123, audioAttrTwo);
      setResourceValue(37123, audioAttrThree);
      setResourceValue(37124, videoAttrTwo);
      setResourceValue(37124, videoAttrThree);

      // With no audio player devices, audio is marked 4, which makes initAudio do nothing.
      if(this.getAudioPlayerDeviceInfo() == null) {
        this.audioCallState = 4;
      }

       installActivityHandler();
    }

    public void dispose() {
      logger.trace("stop(): TOP");

      // Media resources are released before the base component disposes itself.
      shutdown();

      super.dispose();
    }

    // overriding the start method of the component in order to init the members
    public void start() {
      // Media members must exist before the base start runs.
      initMedia();
      super.start();
    }

    /**
     * Resets every field, then builds mediaPath from the resource path with a trailing slash plus
     * the namespace; for example, "res" and "ns" give "res/ns". It registers activity types 37123
     * and 37124 and loads the native library. Any load failure is only logged and leaves
     * libraryLoaded false.
     */
    public StreamedMediaInteractiveImpl(Place place, STSession session) {
      super(place, session);

      micState = 0;

      listeners2 = null;

      channelFactory = null;
      channelOption = 0;
      commandChannel = null;
      dataChannel = null;

      channelNumber = 0;
      sipChannelId = 0;
      sipCallSession = null;

      speakingMode = 0;

      unusedFlag = false;
      connected2 = false;
      permissionEnabled = false;

      recorderManager = null;
      playerManager = null;

      audioPort = 0;
      videoPort = 0;
      localAddress = null;

      audioCallState = 0;
      videoCallState = 0;

      audioLoopbackOn = false;

      audioPlayerInfo = null;
      audioRecorderInfo = null;

      videoPlayerInfo = null;
      videoRecorderInfo = null;

      this.sessionKey = "asdf";

      audioRtpSink = null;
      audioRtpRelay = null;
      videoRtpSink = null;
      videoRtpRelay = null;

      audioFormat = 1;
      videoFormat = 1;

      audioActivity = null;
      videoActivity = null;

      myself = null;
      place2 = null;
      placeListener2 = null;

      mediaPath = null;

      audioRecorderDevices = null;
      audioPlayerDevices = null;

      videoRecorderDevices = null;
      videoPlayerDevices = null;

      nativeMediaLoader = null;

      taskQueue = null;

      loopbackSent = false;
      echoCancelEnabled = true;
      libraryLoaded = false;
      // getting the resources path
      mediaPath = this.getResourcePath2();
      place2 = place;
      // making sure it has a slash at the end else add one
      if(null != mediaPath) {
        if (true != mediaPath.endsWith("/")) {
          mediaPath = mediaPath + "/";
        }
            if(null != this.getResourceNamespace2())
        {
          mediaPath +=  this.getResourceNamespace2();
        }
      }


      addActivityType(37123);
      addActivityType(37124);

      try {
        nativeMediaLoader = NativeRuntime.getInstance();
        nativeMediaLoader.loadDLL(mediaPath);
        // Reached only if loadDLL returns without throwing, which makes isLibraryLoaded report
        // true.
        this.libraryLoaded = true;
      } catch (Throwable ex) {
        logger.error("",ex);
      }

    }
}
