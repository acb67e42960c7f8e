/*
 * Plays a streamed media broadcast by connecting to an RTSP server, turning the SDP in the
 * DESCRIBE reply into one stream entry per media block, and routing each stream's data into the
 * matching player controller. connect builds the RTSP client and sends the first DESCRIBE. The
 * client then calls back onDescribeResponse, onSetupResponse, onSourceReady and onPlayResponse,
 * which issue the SETUPs, the PLAY and any teardowns in that order. A background thread ticks once
 * a second to advance the play position and fire position events. Pause, resume, seek and stop
 * work on the shared entries table and flags, and shutdown undoes all of it and reports the
 * outcome to the registered listeners.
 */
package com.pelrara.sametime.streamedmedia.broadcast;

import com.pelrara.sametime.diagnostics.Diagnostic;
import com.pelrara.sametime.streamedmedia.AudioController;
import com.pelrara.sametime.streamedmedia.AudioDeviceInfo;
import com.pelrara.sametime.streamedmedia.ChatController;
import com.pelrara.sametime.streamedmedia.DataController;
import com.pelrara.sametime.streamedmedia.PlayerManager;
import com.pelrara.sametime.streamedmedia.PlayerSinkListener;
import com.pelrara.sametime.streamedmedia.QuestionController;
import com.pelrara.sametime.streamedmedia.StreamedMediaBroadcast;
import com.pelrara.sametime.streamedmedia.StreamedMediaException;
import com.pelrara.sametime.streamedmedia.VideoView;
import com.pelrara.sametime.streamedmedia.VideoController;
import com.pelrara.sametime.streamedmedia.VideoDeviceInfo;
import com.pelrara.sametime.streamedmedia.event.MediaControllerEvent;
import com.pelrara.sametime.streamedmedia.event.MediaControllerListener;
import com.pelrara.sametime.streamedmedia.event.StreamedMediaBroadcastEvent;
import com.pelrara.sametime.streamedmedia.event.StreamedMediaBroadcastListener;
import com.pelrara.sametime.streamedmedia.player.StreamedMediaControllers;
import com.pelrara.sametime.tunnelsocket.jvm_utils.JvmSettings;
import com.pelrara.sametime.util.ScheduledTimer;
import com.pelrara.sametime.util.pac.PACService;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Acts as the RTSP response handler, the media controller listener, the runnable for the position
 * ticker and the action listener for unicast fallback timers. Transports are numbered 1 for
 * multicast, 2 for unicast UDP and 3 for TCP interleaved. Each stream entry keeps a source, an
 * allowed flag, an active flag and a timer slot per transport number.
 */
public class StreamedMediaBroadcastComp implements Runnable, ActionListener, MediaControllerListener, BroadcastComponent, RtspResponseHandler, StreamedMediaBroadcast
{
	private static Diagnostic log;
	/**
	 * Media type values are single bits so that onDescribeResponse can OR them into a mask of
	 * types already opened. MEDIA_WEBPAGE and MEDIA_URL share the value 16.
	 */
	public static final int MEDIA_WEBPAGE = 16;
	public static final int MEDIA_APPLICATION = 32;
	public static final int MEDIA_URL = 16;
	public static final int MEDIA_CHAT = 8;
	public static final int MEDIA_DATA = 4;
	public static final int MEDIA_VIDEO = 2;
	public static final int MEDIA_AUDIO = 1;
	/**
	 * Two sets of state constants share values. connectionState holds STATE_STARTING,
	 * STATE_PENDING or STATE_READY. findEntry uses STATE_DESCRIBE (2) as the unicast transport
	 * index when it looks up a timer slot.
	 */
	private static final int STATE_SETUP = 3;
	private static final int STATE_DESCRIBE = 2;
	private static final int STATE_CONNECT = 1;
	private static final int STATE_IDLE = STATE_CONNECT - 1;
	private static final int STATE_READY = 3;
	private static final int STATE_PENDING = 2;
	private static final int STATE_STARTING = 1;
 	/**
 	 * Buffer size, in bytes, handed to every UDP receiver created in setupUnicast and
 	 * setupMulticast.
 	 */
 	private static final int RECEIVE_BUFFER_SIZE = 16384;
	private static final int TIMEOUT_MS = 10000;
	private String affinityId;
	private int tunnelAuxTimeout;
	private int tunnelTimeout;
	private int directTimeout;
	private String sessionOptions;
	private int bufferTimeSetting;
	/**
	 * Starts at STATE_STARTING, becomes STATE_PENDING once a DESCRIBE yields at least one SETUP,
	 * and shutdown puts it back to STATE_STARTING. startStream, stopStream and onPlayResponse
	 * branch on it.
	 */
	private int connectionState;
	/**
	 * The ticker loop in run keeps going only while the current thread is this one, so shutdown
	 * stops the ticker by setting it to null.
	 */
	private Thread runnerThread;
	private boolean sessionEnded;
    private boolean running;
    /**
     * Seconds of media the user is hearing: playPosition minus the buffer time in seconds, clamped
     * to between 0 and duration.
     */
    private int currentPosition;
	/**
	 * Seconds of media requested from the server. It is set from targetPosition when PLAY is sent
	 * and goes up by one on each active tick.
	 */
	private int playPosition;
	/**
	 * Position, in seconds, where play should begin or resume. It is used by onSetupResponse to
	 * choose between PLAY and PLAY-at, and by run to decide when to fire event 12.
	 */
	private int targetPosition;
	/**
	 * Length of the broadcast in seconds, taken from the SDP t= line. Zero means unknown, which
	 * turns off the end-of-media check in run.
	 */
	private int duration;
	private boolean streamActive;
	private boolean paused;
	private boolean playStarted;
	private PACService pacService;
	private AuthInfo secondAuth;
	private AuthInfo challengeAuth;
	/**
	 * Filled in connect with the first 16 bytes of the security token. It is used to configure the
	 * per-stream key AuthInfo and the password answer.
	 */
	private byte sessionKey[];
	/**
	 * Buffer time in milliseconds for audio. It is copied into bufferTime only when the SDP holds
	 * an audio block.
	 */
	private int audioBufferTime;
	private String organizationName;
	private AuthInfo securityToken;
	private String accessToken;
	private String userName;
	private String sessionName;
	private String mountPoint;
	private int tunnelPort;
	private String tunnelAddress;
	private int directPort;
	private String directAddress;
	/**
	 * Set when a DESCRIBE has produced stream entries. A later failed shutdown then fires event 5
	 * instead of event 3.
	 */
	private boolean describeSucceeded;
	/**
	 * Set whenever the RTSP client is stopped on purpose, so a later onConnectionLost does not run
	 * a second shutdown.
	 */
	private boolean rtspDropped;
	private boolean initialized;
	private boolean playIssued;
	/**
	 * Buffer delay in milliseconds that applies to this session. It stays 0 unless an audio block
	 * is seen. It is divided by 1000 wherever positions are in seconds, and passed to each player
	 * in startPlayer.
	 */
	private int bufferTime;
	/**
	 * Number of entries whose multicast source has delivered data. When it reaches the number of
	 * entries, the RTSP session is dropped.
	 */
	private int multicastStreams;
	/**
	 * Number of SETUPs still expected to succeed. It starts as the count issued after DESCRIBE and
	 * goes down by one per failed reply. onSetupResponse sends PLAY only while it is above zero.
	 */
	private int pendingSetups;
	/**
	 * Queue of SETUP ids in the order they were sent. The id is streamId*2 for unicast and
	 * streamId*2+1 for interleaved, and replies are matched to ids first in, first out.
	 */
	private Vector pendingSetupIds;
	/**
	 * Stream entries keyed by the Integer stream id read from each SDP block's sid= attribute.
	 */
	private Hashtable entries;
	private RtspClient rtspClient;
	private Vector listeners;
	private PlayerManager players = null;

	static 
	{	
		log = Diagnostic.getDiagnostic(StreamedMediaBroadcastComp.class.getName());
	}

	public void initVideo(VideoDeviceInfo videodeviceinfo)
	{
	}

	public void initAudio(AudioDeviceInfo audiodeviceinfo)
	{
	}

	/**
	 * Same as the full connect, with empty session options.
	 */
	public synchronized void connect(PACService pacservice, String directHost, int directHostPort, String tunnelHost, int tunnelHostPort,
			String mount, String session, String user, String token, String organization, int bufferTimeMs, 
			int directTimeoutSetting, int tunnelTimeoutSetting, int tunnelAuxTimeoutSetting) throws StreamedMediaException
	{
	  connect(pacservice, directHost, directHostPort, tunnelHost, tunnelHostPort, mount, session, user, token, organization, bufferTimeMs, "", directTimeoutSetting, tunnelTimeoutSetting, tunnelAuxTimeoutSetting);
	}

	/**
	 * Same as the full connect, with no organization name and empty session options.
	 */
	public synchronized void connect(PACService pacservice, String directHost, int directHostPort, String tunnelHost, int tunnelHostPort,
			String mount, String session, String user, String token, int bufferTimeMs, int directTimeoutSetting, 
			int tunnelTimeoutSetting, int tunnelAuxTimeoutSetting) throws StreamedMediaException
	{
	  connect(pacservice, directHost, directHostPort, tunnelHost, tunnelHostPort, mount, session, user, token, null, bufferTimeMs, "", directTimeoutSetting, tunnelTimeoutSetting, tunnelAuxTimeoutSetting);
	}
	
	/**
	 * Stores all settings so startStream can reconnect later, starts the ticker thread, and builds
	 * the security token. It then gets network privileges, creates the player controllers and the
	 * RTSP client, and sends the first DESCRIBE. Each failing step calls shutdown(true) before it
	 * throws, so listeners receive event 3. Success here only means the DESCRIBE was sent; the
	 * result arrives in onDescribeResponse.
	 */
	public synchronized void connect(PACService pacservice, 
		              String directHost, 
					  int directHostPort, 
					  String tunnelHost, 
					  int tunnelHostPort,
					  String mount, 
					  String session, 
					  String user,
					  String token, 
					  String organization, 
					  int bufferTimeMs, 
					  String sessionOptions,
					  int directTimeoutSetting, 
					  int tunnelTimeoutSetting, 
					  int tunnelAuxTimeoutSetting) throws StreamedMediaException
	{
	    this.accessToken = token;
		this.bufferTimeSetting = bufferTimeMs;
		this.sessionOptions = sessionOptions;
		this.directTimeout = directTimeoutSetting;
		this.tunnelTimeout = tunnelTimeoutSetting;
		this.tunnelAuxTimeout = tunnelAuxTimeoutSetting;
		this.organizationName = organization;
		// running must be true before the thread starts, because run tests it on every pass.
		running = true;
		sessionEnded = false;
		bufferTime = 0;
		// The thread is created only when none is recorded. shutdown clears the field, so each
		// connect after a shutdown starts a fresh ticker.
		if (null == runnerThread)
		{
		   runnerThread = new Thread(this);
		   runnerThread.setName("StreamedMediaBroadcastComp - Runtimer");
		   runnerThread.start();
		}
		log.detail("  PacFileSupport = ["		 + pacservice	+ "]");
		log.detail("  DirectAddress = ["       + directHost 	 			+ "]");
		log.detail("  DirectPort = ["          + directHostPort 				+ "]");
		log.detail("  TunnelAddress = ["	     + tunnelHost 				+ "]");
		log.detail("  TunnelPort = ["          + tunnelHostPort				+ "]");
		log.detail("  DirectTimeout = ["       + directTimeoutSetting				+ "]");
		log.detail("  TunnelTimeout = ["       + tunnelTimeoutSetting				+ "]");		
		log.detail("  TunnelAuxTimeout = ["    + tunnelAuxTimeoutSetting				+ "]");
		log.detail("  MountPoint = ["          + mount 				+ "]");
		log.detail("  SessionName = ["         + session 				+ "]");
		log.detail("  SessionOptions = ["	   	 + sessionOptions	+ "]");
		log.detail("  UserName = ["            + user 				+ "]");
		// The access token is masked in the log; only whether it is null shows.
		log.detail("  AccessToken = ["         + (null == token ? null : "********") + "]");
		log.detail("  OrganizationName = ["    + organization 				+ "]");
		log.detail("  BufferTime = ["          + bufferTimeMs  				+ "]");
		log.detail("  Affinity ID = ["         + getAffinityId()	+ "]");
		
		pacService = pacservice;
		directAddress	= directHost;
		directPort 		= directHostPort;
		tunnelAddress 	= tunnelHost;
		tunnelPort 		= tunnelHostPort;
		mountPoint 		= mount;
		sessionName 	= session;
		userName 		= user;
		// A user named exactly "Anonymous" gets a fixed token string in place of the supplied
		// token. Any other name, and a null name, uses the supplied access token.
		if (null != userName)
	 	{
		 	if (userName.equals("Anonymous"))
		 	{
		    	log.detail("(SMBC) calling STSecurityToken - Anonymous");
		    	securityToken = new AuthInfo((byte) 2,
				     "(00000000000000000000000000000000)");
		 	}
			else
			{
			 	log.detail("(SMBC) calling STSecurityToken - non-Anonymous");
			 	securityToken = new AuthInfo((byte) 2,token);
	    	}
		}
		else
		{
		 	log.detail("(SMBC) calling STSecurityToken - non-Anonymous");
		 	securityToken = new AuthInfo((byte) 2,token);
	    }
	    
	    audioBufferTime = bufferTimeMs;
	    // Copies 16 bytes of the token into sessionKey. System.arraycopy throws
	    // IndexOutOfBoundsException if the token has fewer than 16 bytes.
	    System.arraycopy(securityToken.getBytes(), 0, sessionKey, 0, 16);
		// Calling connect twice without a disconnect in between is refused here. Note that the
		// settings and the key above have already been overwritten by this point.
		if (initialized)
		{
		    log.detail("StreamedMediaBroadcastComp.connect: Already Initialized");
		    throw new StreamedMediaException("Already Initialized");
		}
		initialized = true;
		rtspDropped = false;
		multicastStreams = 0;
		try
		{
			// only do the following if there is any
			if (null != JvmSettings.getPrivilegeMethod() &&
				null != JvmSettings.getPrivilegeClass())
			{
				if (null != JvmSettings.getNetioArgs())
		    	{
		     		JvmSettings.getPrivilegeMethod().invoke(
						JvmSettings.getPrivilegeClass(), 
						JvmSettings.getNetioArgs());
		    	}

		    	if (null != JvmSettings.getMulticastArgs())
		    	{
		     		JvmSettings.getPrivilegeMethod().invoke(
						JvmSettings.getPrivilegeClass(), 
						JvmSettings.getMulticastArgs());
		    	}
			}
		}
		catch (Exception exception)
		{
		   log.info("StreamedMediaBroadcastComp: Cannot Obtain Unicast/Multicast Security Privileges ***<FAILURE>***");
		   shutdown(true);
		   throw new StreamedMediaException("Cannot Obtain Unicast/Multicast Security Privileges");
		}
		try
		{
		    // Registers this object with all six controllers, so their pause and resume notices
		    // reach streamPaused and streamResumed.
		    players = new StreamedMediaControllers();
		    players.getAudioController().addMediaControllerListener(this);
			players.getVideoController().addMediaControllerListener(this);
		    players.getDataController().addMediaControllerListener(this);
			players.getSharingController().addMediaControllerListener(this);
			players.getUrlController().addMediaControllerListener(this);
			players.getApplicationController().addMediaControllerListener(this);
		}
		catch (Exception exception)
		{
	    	log.info("StreamedMediaBroadcastComp: Unable to create MediaPlayer ***<FAILURE>***");
		    shutdown(true);
		    throw new StreamedMediaException("Unable to create MediaPlayer");
		}
		try
		{
			// Event 1 reaches listeners before the RTSP connection attempt.
			fireEvent(1);
			// The client gets this object as its response handler, so every reply comes back
			// through the on* callbacks below.
			rtspClient = new RtspClient(pacService, directAddress, directPort, 
				tunnelAddress, tunnelPort, securityToken.getBytes(), sessionOptions,
				directTimeout, tunnelTimeout, tunnelAuxTimeout,
				this, getAffinityId());
		}
		catch (Exception exception)
		{
			log.info("StreamedMediaBroadcastComp: RTSPServer Connect ***<FAILURE>***");
		    shutdown(true);
		    throw new StreamedMediaException("StreamedMediaBroadcastComp: RTSPServer Connect Failed");
	 	}
		try
		{
			// The first DESCRIBE carries no credentials. A 407 reply leads to a second DESCRIBE
			// with a challenge answer in onDescribeResponse.
			rtspClient.describe(mountPoint, sessionName, userName, organizationName, null, null, null);
		}
		catch (Exception exception)
		{
			log.info("StreamedMediaBroadcastComp: RTSP describe request A ***<FAILURE>***");
		    shutdown(true);
			throw new StreamedMediaException("StreamedMediaBroadcastComp: Connect Describe Failed");
		}
	}

	/**
	 * Ends the session normally: a session-wide TEARDOWN is sent and listeners get event 4.
	 */
	public synchronized void disconnect()
	{
		shutdown(false);
	}

	/**
	 * Stops every player and transport, clears the entries and pending SETUP ids, and stops the
	 * RTSP client. When failed is false it first sends TEARDOWN for stream 0. Listeners then get
	 * event 4 on a normal end, event 5 on a failure after a good DESCRIBE, and event 3 on an
	 * earlier failure. If the component was never initialized it returns after clearing
	 * streamActive and leaves every other field as it is.
	 */
	private void shutdown(boolean failed)
	{
		streamActive = false;
		if (!initialized)
		{
			log.detail("StreamedMediaBroadcastComp.shutdown: Not Initialized");
			return;
		}
		else
		{
			StreamEntry streamentry = null;	
			Enumeration enumeration;
		    // The for-update calls stopPlayer on each entry after the body fetches it, so every
		    // entry is stopped before the table is cleared.
		    for (enumeration = entries.elements(); enumeration.hasMoreElements(); stopPlayer(streamentry))
		    {
		        streamentry = (StreamEntry)enumeration.nextElement();
		    }
		    entries.clear();
		    pendingSetupIds.removeAllElements();
			if (null != rtspClient)
			{
		    	if (!failed)
		    	{
		            try
		            {
		                Integer integer = new Integer(0);
		                // Stream id 0 with port 0 is what this class sends for a TEARDOWN of the
		                // whole session.
		                rtspClient.teardown(integer, (byte) 0, 0);
		            }
		            catch (IOException _ex)
		            {
				     	log.debug("StreamedMediaBroadcastComp: unable to issue TEARDOWN");				     
		            }
		        }
		        // Marked as dropped before stop, so a connection-lost callback raised by the stop
		        // does not shut down again.
		        rtspDropped = true;
				rtspClient.stop();
				rtspClient = null;
			}
			if (null != players)
			{
				// Only the audio, video and data listeners are removed before players is released.
				players.getAudioController().removeMediaControllerListener(this);
				players.getVideoController().removeMediaControllerListener(this);
		        players.getDataController().removeMediaControllerListener(this);

				players = null;	
			}
			if (true == failed)
			{
				if (true == describeSucceeded)
				{
					fireEvent(5);  
        		    describeSucceeded = false;
				}
				else
				{
		    		fireEvent(3);	   
				}
			}
			else
			{
		 		fireEvent(4);  
			}
		}
		initialized = false;
	    runnerThread = null;
	    running = false;
		playIssued = false;
		paused = false;
		// Back to STATE_STARTING so a later startStream reconnects with the stored settings.
		connectionState = STATE_STARTING;
	}

	/**
	 * Acts only once a DESCRIBE has moved the state to pending or ready. It resets targetPosition
	 * so the next start plays from the beginning.
	 */
	public void stopStream()
	{
		if (STATE_PENDING == connectionState ||
			STATE_READY   == connectionState)
		{
			disconnect();
			targetPosition = 0;
		}
	}

	/**
	 * When paused, sends PLAY again. When idle after a shutdown, reconnects with every stored
	 * setting and only logs a failure, because connect has already notified listeners through
	 * shutdown.
	 */
	public void startStream()
	{
		if (true == paused)
		{
			resumeStream();
		}
		else
		if (STATE_STARTING == connectionState)
		{
			try
			{	
				connect( 	pacService, 
							directAddress, 
							directPort, 
							tunnelAddress, 
							tunnelPort, 
							mountPoint, 
							sessionName, 
							userName, 
							accessToken, 
							organizationName, 
							bufferTimeSetting, 
							sessionOptions,
							directTimeout, 
							tunnelTimeout, 
							tunnelAuxTimeout);
			} 
			catch (StreamedMediaException e)
			{
				 log.info("connect exception... failed!");
			}			 		
		}
	}

	/**
	 * If paused at exactly the requested second, this only resumes. Otherwise it records the new
	 * position and forces paused so that seekTo flushes the players before asking for the new
	 * point.
	 */
	public void startStream(int position) 
	{
		if (true == paused &&
		    playPosition == position)
		{
			startStream();
		}
		else
		{
			playPosition = position;
			if (false == paused)
			{
				paused = true;
			}
			seekTo(position);
		}			
	}

	/**
	 * Without an RTSP client, for example after every stream went multicast, it tears down and
	 * reconnects. onSetupResponse then starts play at targetPosition. With a client it flushes
	 * buffered media when paused and sends PLAY at the position.
	 */
	private void seekTo(int position)
	{
		targetPosition = position;
		if ( null == rtspClient)
		{
			shutdown(true);
			// shutdown has just cleared streamActive, so this reconnect branch runs.
			if (false == streamActive)
			{
				paused = false;
				connectionState = STATE_STARTING;
				startStream();	
			}
		}
		else
		{
			if (true == paused)
			{
				flushAllPlayers();
				paused = false;
			}
			try
			{
				rtspClient.playAt(position);
			}
			catch (IOException _ex)
			{
				log.info("StreamedMediaBroadcastComp: can't issue PLAYAT");
			}
			// Event 9 is also fired by onSourceReady when a source begins delivering data.
			fireEvent(9);
		}
	}

	/**
	 * Ticker body. It sleeps so that passes start about one second apart, then, while media flows
	 * and is not paused, turns the requested position into a heard position and fires position
	 * events.
	 */
	public void run()
	{
		long now = System.currentTimeMillis();

		while (true == running && Thread.currentThread() == runnerThread)
		{
			try
			{
				// Subtracts the time used since the last wake. If the last pass ended 200 ms after
				// waking, it sleeps 800 ms; a late pass gives a negative value, which is clamped
				// to 0.
				long sleepTime = 1000 - (System.currentTimeMillis() - now);
				
				if (sleepTime < 0 )
				{
					sleepTime = 0;
				}
				Thread.sleep(sleepTime);
				now = System.currentTimeMillis(); 			
			}
			catch (InterruptedException interruptedexception)
			{
			}
			if (false != streamActive &&
				true  != paused)
			{
				// Example: bufferTime 10000 ms and playPosition 25 give currentPosition 25 - 10 =
				// 15.
				currentPosition = playPosition - (bufferTime / 1000);

				// Event 10 fires at the very start, or when the heard position lands on the
				// target.
				if (0 == currentPosition ||
					currentPosition == targetPosition)
				{
					fireEvent(10);
				}
				if (0 > currentPosition)
				{
					currentPosition = 0;
				}
				else
				if(currentPosition >= duration &&
					duration > 0)
				{
					// Stops once playback is past the end by more than the buffer. With duration
					// 60 and a 10 s buffer, currentPosition 71 disconnects, while 65 is held at
					// 60.
					if (currentPosition > (duration + (bufferTime / 1000)))
					{
						disconnect();
        					targetPosition = 0;
						continue;
					}
					currentPosition = duration;
				}
				// Event 12 carries currentPosition through fireEvent.
				if (currentPosition >= targetPosition)
				{
					fireEvent(12);   
				}
	  			// One more second has been requested. The counter is not capped, so the end check
	  			// above does the stopping.
	  			playPosition++;
			}
		}
	}

    /**
     * Finds the entry whose unicast timer slot holds the given timer. It returns null when none
     * matches, for example after the timer was cleared.
     */
    private StreamEntry findEntry(ScheduledTimer scheduledtimer)
    {
		StreamEntry streamentry = null;
		Enumeration enumeration = entries.elements();
		
        while (enumeration.hasMoreElements()) 
        {
            streamentry = (StreamEntry)enumeration.nextElement();
	
            if (streamentry.getTimer(STATE_DESCRIBE) == scheduledtimer)
            {
                break;
            }
            streamentry = null;
        }
        return streamentry;
    }

	/**
	 * Returns the first entry of the given media type, or null. onDescribeResponse lets each type
	 * into the table only once.
	 */
	private StreamEntry findEntryByType(int mediaType)
	{
		StreamEntry streamentry = null;
		Enumeration enumeration = entries.elements();

        while (enumeration.hasMoreElements())
        {
            streamentry = (StreamEntry)enumeration.nextElement();
            if (streamentry.getMediaType() == mediaType)
            {
                break;
            }
            streamentry = null;
        }
        return streamentry;
	}

    /**
     * Closes the TCP receiver and sends TEARDOWN for the interleaved channel streamId*2, the
     * channel setupInterleaved asked for. It does nothing unless the transport is active.
     */
    private void teardownInterleaved(StreamEntry streamentry)
    {
		StreamSource streamsource = null;
		Integer streamId = streamentry.getStreamId();
		if (streamentry.isActive(3))
		{
		    streamsource = streamentry.getSource(3);
	    	if (streamsource != null)
	    	{
	    	    streamsource.close();
				streamentry.clearSource(3);
	    	}
		    try
		    {
				if (null != rtspClient)
				{
			    	rtspClient.teardown(streamId, (byte) 1, streamId.intValue() * 2);
				}
		    }
		    catch (IOException _ex)
		    {
				log.info("StreamedMediaBroadcastComp: unable to send TEARDOWN exception I");
		    }
		    streamentry.setActive(3, false);
		}
    }

    /**
     * Sends TEARDOWN with the receiver's local port before closing the socket, then stops any
     * fallback timer. The TEARDOWN and the timer cleanup happen only when a source exists, but the
     * active flag is cleared either way.
     */
    private void teardownUnicast(StreamEntry streamentry)
    {
		ScheduledTimer scheduledtimer = null;
		StreamSource streamsource = null;
		Integer streamId = streamentry.getStreamId();
		if (streamentry.isActive(2))
		{
	    	streamsource = streamentry.getSource(2);
	    	if (streamsource != null)
	    	{
				try
				{
					if (null != rtspClient)
					{
						rtspClient.teardown(streamId, (byte) 0, ((UdpStreamReceiver)streamsource).getPort());
					}
				}
				catch (IOException _ex)
				{
					log.info("StreamedMediaBroadcastComp: unable to send TEARDOWN exception U");
				}
				streamsource.close();
				streamentry.clearSource(2);
				scheduledtimer = streamentry.getTimer(2);
				if (scheduledtimer != null)
				{
					scheduledtimer.stop();
			    	streamentry.clearTimer(2);
				}
	    	}
	    	streamentry.setActive(2, false);
		}
    }

    /**
     * Multicast needs no RTSP request; closing the listener is enough.
     */
    private void teardownMulticast(StreamEntry streamentry)
    {
		StreamSource streamsource = null;
		if (streamentry.isActive(1))
		{
		    streamsource = streamentry.getSource(1);
		    if (streamsource != null)
	    	{
				streamsource.close();
				streamentry.clearSource(1);
	    	}
		    streamentry.setActive(1, false);
		}
    }	
   
    /**
     * Drops media already buffered in the controller for this entry's type. flushAllPlayers uses
     * it before a seek.
     */
    private void flushPlayer(StreamEntry streamentry)
	{
		if (null != players &&
		    null != streamentry)
	 	{
	    	switch (streamentry.getMediaType())
	    	{
				case MEDIA_AUDIO:
				     players.getAudioController().RAPflushStream();
				     break;
				case MEDIA_VIDEO:
				     players.getVideoController().RAPflushStream();
				     break;
				case MEDIA_DATA:
			         players.getDataController().RAPflushStream();
				     break;
				case MEDIA_CHAT:
					 players.getSharingController().RAPflushStream();
					 break;
				case MEDIA_URL:
					 players.getUrlController().RAPflushStream();
					 break;
				case MEDIA_APPLICATION:
					 players.getApplicationController().RAPflushStream();
					 break;
		    	default:
			         log.info("flushPlayer - unknown media type...");
			         break;
	    	}
		}
	}

	/**
	 * sessionEnded is passed along so the controller knows whether the server has ended the
	 * session.
	 */
	private void resumePlayer(StreamEntry streamentry)
	{
		if (null != players && 
			null != streamentry)
	 	{
	    	switch (streamentry.getMediaType())
	    	{
		    	case MEDIA_AUDIO:
			     	 players.getAudioController().RAPresumeStream(sessionEnded);
			     	 break;
		     	case MEDIA_VIDEO:
			     	 players.getVideoController().RAPresumeStream(sessionEnded);
			     	 break;
		     	case MEDIA_DATA:
		     		 players.getDataController().RAPresumeStream(sessionEnded);
				     break;

				case MEDIA_CHAT:
					 players.getSharingController().RAPresumeStream(sessionEnded);
					 break;
				case MEDIA_URL:
					 players.getUrlController().RAPresumeStream(sessionEnded);
					 break;
				case MEDIA_APPLICATION:
					 players.getApplicationController().RAPresumeStream(sessionEnded);
					 break;
		     	default:
			     	 log.info("resumePlayer - unknown media type...");
			     	 break;
	    	}
		}
	}

	private void pausePlayer(StreamEntry streamentry)
	{
	
		if (null != players &&
		    null != streamentry)
	 	{
	    	switch (streamentry.getMediaType())
	    	{
	         	case MEDIA_AUDIO:
			     	 players.getAudioController().RAPpauseStream();
			     	 break;
		     	case MEDIA_VIDEO:
			     	 players.getVideoController().RAPpauseStream();
			     	 break;
		     	case MEDIA_DATA:
			    	 players.getDataController().RAPpauseStream();
				     break;

				case MEDIA_CHAT:
					 players.getSharingController().RAPpauseStream();
					 break;
				case MEDIA_URL:
					 players.getUrlController().RAPpauseStream();
					 break;
				case MEDIA_APPLICATION:
					 players.getApplicationController().RAPpauseStream();
					 break;
		     	default:
			     	 log.info("pausePlayer - unknown media type...");
			     	 break;
	    	}
		}
	}

	/**
	 * Detaches the sink for this type, tears down all three transports in the order multicast,
	 * unicast, interleaved, then calls the matching start method on the player manager.
	 */
	private void stopPlayer(StreamEntry streamentry)
	{	
		if (null != players &&
		    null != streamentry)
	 	{
	    	switch (streamentry.getMediaType())
	    	{
				case MEDIA_AUDIO:
				    players.clearAudioSink(null);
			    	players.setAudioSink((PlayerSinkListener) null);
			     	break;
		     	case MEDIA_VIDEO:
					players.clearVideoSink(null);
			     	players.setVideoSink( (PlayerSinkListener) null);
			     	break;
		     	case MEDIA_DATA:
			    	players.clearDataSink(null);
			     	players.setDataSink((PlayerSinkListener) null);
			     	break;

				case MEDIA_CHAT:
					 players.clearSharingSink(null);
					 players.setSharingSink((PlayerSinkListener) null);
					 break;

				case MEDIA_URL:
					players.clearUrlSink(null);
					players.setUrlSink((PlayerSinkListener) null);
					break;

				case MEDIA_APPLICATION:
					players.clearApplicationSink(null);
					players.setApplicationSink((PlayerSinkListener) null);
					break;
	
				default:
			     	 log.info("AA stopPlayer media type not supported t:" + streamentry.getMediaType());
			    	 break;
		    }
		    teardownMulticast(streamentry);
		    teardownUnicast(streamentry);
		    teardownInterleaved(streamentry);
		    switch (streamentry.getMediaType())
		    {
				case MEDIA_AUDIO:
				     players.startAudio();
				     break;
				case MEDIA_VIDEO:
				     players.startVideo();
				     break;
				case MEDIA_DATA:
				     players.startData();
				     break;

				case MEDIA_CHAT:
					 players.startSharing();
					 break;

				case MEDIA_URL:
					 players.startUrl();
					 break;

				case MEDIA_APPLICATION:
					 players.startApplication();
					 break;
				default:
				     log.info("BB stopPlayer media type not supported t:" + streamentry.getMediaType());
				     break;
		    }
		}
	}

    /**
     * Asks for the stream over the RTSP connection on channel streamId*2 and queues id
     * streamId*2+1. Example: stream 5 queues 11. On an IOException nothing is queued and the
     * transport stays allowed.
     */
    private void setupInterleaved(StreamEntry streamentry)
	{
		Integer streamId = streamentry.getStreamId();
		Integer pendingId = null;
		if (streamentry.isAllowed(3) && !streamentry.isActive(3))
		{
	    	try
	    	{
				rtspClient.setup(streamId, (byte) 1, streamId.intValue() * 2);
				pendingId = new Integer(streamId.intValue() * 2 + 1);
				pendingSetupIds.addElement(pendingId);
				streamentry.setActive(3, true);
	    	}
	    	catch (IOException _ex)
	  		{
		      log.info("StreamedMediaBroadcastComp: unable to issue SETUP");
	    	}
		}
    }

    /**
     * The receiver is created first because its local port goes into the SETUP. The queued id is
     * streamId*2, so stream 5 queues 10. If the socket cannot be opened, unicast is disallowed for
     * this entry.
     */
    private void setupUnicast(StreamEntry streamentry)
	{
		UdpStreamReceiver udpstreamreceiver = null;
		Integer streamId = streamentry.getStreamId();
		Integer pendingId = null;
		if (streamentry.isAllowed(2) && !streamentry.isActive(2))
		{
	    	try
	    	{
				udpstreamreceiver = new UdpStreamReceiver(RECEIVE_BUFFER_SIZE, streamId, 2, this);
				streamentry.setSource(2, udpstreamreceiver);
				rtspClient.setup(streamId, (byte) 0, udpstreamreceiver.getPort());
				pendingId = new Integer(streamId.intValue() * 2);
				pendingSetupIds.addElement(pendingId);
				streamentry.setActive(2, true);
	    	}
	    	catch (StreamedMediaException streamedmediaexception)
	    	{
		      log.info("StreamedMediaBroadcastComp: unable to listen for unicast stream");
		      streamentry.setAllowed(2, false);
	    	}
	    	catch (IOException _ex)
	    	{
		      log.info("StreamedMediaBroadcastComp: unable to issue SETUP");
	    	}
		}
    }

    /**
     * Listens on the address and port from the SDP block and adds nothing to the SETUP queue. It
     * runs only for entries whose SDP port was nonzero.
     */
    private void setupMulticast(StreamEntry streamentry)
	{
		Integer streamId = streamentry.getStreamId();
		UdpStreamReceiver udpstreamreceiver = null;
		if (streamentry.isAllowed(1) && !streamentry.isActive(1))
		{
	    	try
	    	{
				udpstreamreceiver = new UdpStreamReceiver(streamentry.getMulticastAddress(), streamentry.getPort(), RECEIVE_BUFFER_SIZE, streamId, 1, this);
				streamentry.setSource(1, udpstreamreceiver);
				streamentry.setActive(1, true);
	    	}
	    	catch (StreamedMediaException streamedmediaexception)
	    	{
		      log.info("StreamedMediaBroadcastComp: unable to listen for multicast stream");
		      streamentry.setAllowed(1, false);
	    	}
		}
    }

    /**
     * Configures the controller for the entry's type with bufferTime, then tries all three
     * transports. The SETUPs queued here are what onSetupResponse later consumes.
     */
    private void startPlayer(StreamEntry streamentry)
	{
		if (null != players &&
	    	null != streamentry)
	 	{
			switch (streamentry.getMediaType())
	    	{
				case MEDIA_AUDIO:
		     		 players.selectAudioDevice(null, bufferTime);
		     		 break;
				case MEDIA_VIDEO:
		     		 players.openVideo(null, bufferTime);
		     		 break;
				case MEDIA_DATA:
		     		 players.setDataState(bufferTime);
		     		 break;
				case MEDIA_CHAT:
		     		 players.setSharingState(bufferTime);
		     		 break;
				case MEDIA_URL:
		     		 players.setUrlState(bufferTime);
		     		 break;
				case MEDIA_APPLICATION:
		     		 players.setApplicationState(bufferTime);
		     		 break;
				default:
		     		 log.detail("startPlayer media type not supported t:"+streamentry.getMediaType());
		     		 break;
	    	}
	    	setupMulticast(streamentry);
	    	setupUnicast(streamentry);
	    	setupInterleaved(streamentry);
		}
    }

    /**
     * Fires when an interleaved stream has run for 10 s without being cancelled by unicast data.
     * Unicast is then disallowed and torn down for the entry, leaving the stream on TCP.
     */
    public void actionPerformed(ActionEvent actionevent)
	{
		StreamEntry streamentry = findEntry((ScheduledTimer)actionevent.getSource());
		if (streamentry != null)
		{
	    	streamentry.setAllowed(2, false);
	    	streamentry.clearTimer(2);
	    	teardownUnicast(streamentry);
		}
    }

    public void monitorInactivated(MediaControllerEvent mediacontrollerevent)
    {
    }

    public void monitorActivated(MediaControllerEvent mediacontrollerevent)
    {
    }

    public void monitorResumed(MediaControllerEvent mediacontrollerevent)
    {
    }

    public void monitorPaused(MediaControllerEvent mediacontrollerevent)
    {
    }

	/**
	 * Maps the controller that raised the event to the entry of its media type and runs
	 * startPlayer on it again, which sets up any transport not yet active.
	 */
	public void streamResumed(MediaControllerEvent e)
	{
		StreamEntry streamentry = null;
		if (null != players &&
			null != e)
		{
			if (e.getSource() == players.getAudioController())
			{
	    		streamentry = findEntryByType(MEDIA_AUDIO);
	    		if (streamentry != null)
	    		{
					startPlayer(streamentry);
				}						
			}
			else
			if (e.getSource() == players.getVideoController())
			{
				streamentry = findEntryByType(MEDIA_VIDEO);
				if (streamentry != null)
				{
					startPlayer(streamentry);
				}						
			}
			else
			if (e.getSource() == players.getDataController())
			{
				streamentry = findEntryByType(MEDIA_DATA);
				if (streamentry != null)
				{
					startPlayer(streamentry);
				}						
			}
			else
			if (e.getSource() == players.getSharingController())
			{
				streamentry = findEntryByType(MEDIA_CHAT);
				if (streamentry != null)
				{
		     		startPlayer(streamentry);
				}						
			}
			else
			if (e.getSource() == players.getUrlController())
			{
				streamentry = findEntryByType(MEDIA_URL);
				if (streamentry != null)
				{
		     		startPlayer(streamentry);
				}						
			}
			else
			if (e.getSource() == players.getApplicationController())
			{
				streamentry = findEntryByType(MEDIA_APPLICATION);
				if (streamentry != null)
				{
		     		startPlayer(streamentry);
				}						
			}
			else
			{
				log.detail("(SMBC) stream resumed... not supported yet...");
			}
		}
	}

	/**
	 * Maps the controller that raised the event to its entry and runs stopPlayer, which detaches
	 * the sink and tears down every transport for that stream.
	 */
	public void streamPaused(MediaControllerEvent e)
	{
		StreamEntry streamentry = null;
		if (null != players &&
			null != e)
		{
			if (e.getSource() == players.getAudioController())
			{
				streamentry = findEntryByType(MEDIA_AUDIO);
				if (streamentry != null)
				{
					stopPlayer(streamentry);
				}
			}
			else
			if (e.getSource() == players.getVideoController())
			{
				streamentry = findEntryByType(MEDIA_VIDEO);
				if (streamentry != null)
				{
					stopPlayer(streamentry);
				}
			}
			else
			if (e.getSource() == players.getDataController())
			{
				streamentry = findEntryByType(MEDIA_DATA);
				if (streamentry != null)
				{
					stopPlayer(streamentry);
				}
			}
			else
			if (e.getSource() == players.getSharingController())
			{
				streamentry = findEntryByType(MEDIA_CHAT);
				if (streamentry != null)
				{
					stopPlayer(streamentry);
				}
			}
			else
			if (e.getSource() == players.getUrlController())
			{
				streamentry = findEntryByType(MEDIA_URL);
				if (streamentry != null)
				{
					stopPlayer(streamentry);
				}
			}
			else
			if (e.getSource() == players.getApplicationController())
			{
				streamentry = findEntryByType(MEDIA_APPLICATION);
				if (streamentry != null)
				{
					stopPlayer(streamentry);
				}
			}
			else
			{
				log.detail("(SMBC) stream paused... not supported yet...");
			}
		}
	}

    public void stateChanged(MediaControllerEvent mediacontrollerevent)
    {
    }

	/**
	 * Called by a receiver when its first data arrives. It binds the receiver's sink to the
	 * controller, fires event 9, then narrows transports: interleaved data starts a 10 s unicast
	 * timer, unicast data drops interleaved, and multicast data drops both others. Unknown stream
	 * ids and transports with no source are ignored.
	 */
	public synchronized void onSourceReady(Integer streamId, 
		int transport)
	{
	
		StreamEntry streamentry = null;
	
		StreamSource streamsource = null;
		ScheduledTimer scheduledtimer = null;
		if (!entries.containsKey(streamId))
		{
	    	log.debug("StreamedMediaBroadcastComp: invalid stream id:"+streamId);
	    	return;
		}
		streamentry = (StreamEntry)entries.get(streamId);
		streamsource = streamentry.getSource(transport);
		if (streamsource == null)
		{
	    	log.detail("StreamedMediaBroadcastComp: invalid source ID:"+transport);
	    	return;
		}
		switch (streamentry.getMediaType()) 
		{
		case MEDIA_AUDIO:
			if (null != players)
			{
			    players.clearAudioSink(streamsource.getOldSink());
		    	players.setAudioSink(streamsource.getSink());
			}
			break;
		case MEDIA_VIDEO:
			if (null != players)
			{
			    players.clearVideoSink(streamsource.getOldSink());
		    	players.setVideoSink(streamsource.getSink());
			}
			break;
		case MEDIA_DATA:
			if (null != players)
			{
		    	players.clearDataSink(streamsource.getOldSink());
		    	players.setDataSink(streamsource.getSink());
			}
			break;
		case MEDIA_CHAT:
			if (null != players)
			{
			    players.clearSharingSink(streamsource.getOldSink());
			    players.setSharingSink(streamsource.getSink());
			}
			break;
		case MEDIA_URL:
			if (null != players)
			{
			    players.clearUrlSink(streamsource.getOldSink());
			    players.setUrlSink(streamsource.getSink());
			}
			break;
		case MEDIA_APPLICATION:
			if (null != players)
			{
			    players.clearApplicationSink(streamsource.getOldSink());
			    players.setApplicationSink(streamsource.getSink());
			}
			break;
		default:
	    	log.debug("(SMBC) ATTR media_type not supported yet... t:" + streamentry.getMediaType());
	 		break;
		}
		streamActive = true;
		fireEvent(9);
		switch (transport)
		{
			
		case 3:  
	    	log.detail("<STATUS-MSG> **** [BUFFERING - TCP/INTERLEAVED RX underway]");				    
	    	// The timer is stored in the unicast slot. If unicast data arrives first, case 2 stops
	    	// it; if it fires first, actionPerformed gives up on unicast.
	    	scheduledtimer = new ScheduledTimer(10000, this);
	    	streamentry.setTimer(2, scheduledtimer);
	    	scheduledtimer.start();
	    	break;

		case 2:  
		
	    	log.detail("<STATUS-MSG> **** [BUFFERING - UDP/UNICAST RX underway]");    
	    		    	
	    	scheduledtimer = streamentry.getTimer(2);
	    	if (scheduledtimer != null)
	    	{
				scheduledtimer.stop();
				streamentry.clearTimer(2);
	    	}
	    	streamentry.setAllowed(3, false);
			teardownInterleaved(streamentry);
	    	break;

		case 1:  
	    	log.detail("<STATUS-MSG> **** [BUFFERING - UDP/MULTICAST RX underway]");    
	    		    	
	    	streamentry.setAllowed(2, false);
	    	teardownUnicast(streamentry);
	    	streamentry.setAllowed(3, false);
	    	teardownInterleaved(streamentry);
	    	// Counts this entry as multicast. Example: with 3 entries the third multicast arrival
	    	// makes the count 3, and the RTSP session is torn down because no stream needs it any
	    	// more.
	    	if (null != rtspClient &&
				++multicastStreams == entries.size())
	    	{
				log.detail("StreamedMediaBroadcastComp:all streams multicast - dropping RTSP");
				try
				{
		    		rtspClient.teardown(new Integer(0), (byte) 0, 0);
				}
				catch (IOException _ex)
				{
		    		log.info("StreamedMediaBroadcastComp: unable to issue TEARDOWN");
				}
				rtspDropped = true;
				rtspClient.stop();
				rtspClient = null;
	    	}
	    	break;
	
		default:
			log.info("StreamedMediaBroadcastComp - invalid source ID: " + transport);
		}
	}

	/**
	 * Only records the flag; resumePlayer passes it to the controllers.
	 */
	public synchronized void onSessionEnded()
	{
		sessionEnded = true;		
	}

	/**
	 * Ignored after a deliberate drop, such as all streams going multicast or a finished shutdown.
	 */
	public synchronized void onConnectionLost()
	{
		if (!rtspDropped)
		{
	    	shutdown(true);
	    }
	}

	/**
	 * A non-200 reply ends the session, except while the connection is pending and paused, where a
	 * refused PLAY is tolerated.
	 */
	public synchronized void onPlayResponse(int statusCode)
	{
		if (statusCode != 200) 
		{
	    	if ((STATE_PENDING != connectionState ||
			   	 false		 == paused))	
	    	{
				playStarted = false;
		  		shutdown(true);
			}
		}
	}

	/**
	 * Matches the reply to the oldest queued SETUP id. id / 2 gives the stream and the low bit
	 * gives the transport: 11 means stream 5, interleaved. A good interleaved reply opens a TCP
	 * receiver on the RTSP connection. A failed reply closes the source and disallows that
	 * transport. When the queue empties, PLAY is sent if any SETUP succeeded.
	 */
	public synchronized void onSetupResponse(int statusCode)
	{
		int pendingId = 0;
		int transport = 0;
		if (pendingSetupIds.isEmpty())
		{
	    	log.debug("StreamedMediaBroadcastComp: unexpected SETUP response");
	    	return;
		}
		pendingId = ((Integer)pendingSetupIds.firstElement()).intValue();
		Integer streamId = new Integer(pendingId / 2);
		if ((pendingId & 1) == 0)
		{
	    	transport = 2;
		}
		else
		{
	    	transport = 3;
		}
		StreamEntry streamentry = (StreamEntry)entries.get(streamId);
		// A 200 for a transport that was deactivated in the meantime falls into the else branch
		// and counts as a failure too.
		if (statusCode == 200 && streamentry.isActive(transport))
		{
	    	if (transport == 3)
	    	{
				try
				{
		    		TcpStreamReceiver tcpstreamreceiver = new TcpStreamReceiver(rtspClient, streamId.intValue() * 2, streamId, 3, this);
		    		streamentry.setSource(3, tcpstreamreceiver);
				}
				catch (StreamedMediaException streamedmediaexception)
				{
		    		log.info("StreamedMediaBroadcastComp: unable to listen for RTSP stream");
		    		streamentry.setAllowed(3, false);
		    		teardownInterleaved(streamentry);
				}
	    	}
		}
		else
		{
	    	if (statusCode != 200)
	   		{
				if (transport == 2)
				{
		    		log.info("StreamedMediaBroadcastComp: SETUP failed - sid = " + streamId + "  Transport = UNICAST");
		    	}
		    	else
		    	{
		            log.info(
		            	"StreamedMediaBroadcastComp: SETUP failed - sid = " + streamId + "  Transport = INTERLEAVED");
		        }
		        StreamSource streamsource = streamentry.getSource(transport);
		        if (streamsource != null)
		        {
		    		streamentry.clearSource(transport);
		    		streamsource.close();
		        }
	   		}
	   		streamentry.setActive(transport, false);
	   		streamentry.setAllowed(transport, false);
	   		// Each failure lowers the count of SETUPs that can still carry data.
	   		pendingSetups--;
		}
		pendingSetupIds.removeElementAt(0);
		// playIssued keeps a later batch of SETUPs from streamResumed from sending a second PLAY.
		if (pendingSetupIds.isEmpty() && !playIssued)
		{
	    	if (pendingSetups > 0)
	    	{
				try
				{
					// A seek made before the session was up leaves a nonzero target, so play
					// starts there instead of at 0.
					playPosition = targetPosition;	
					if (0 == targetPosition)
					{
			    		rtspClient.play();
					}
					else
					{
				    	rtspClient.playAt(targetPosition);
					}
			    	playStarted = true;
			    	playIssued = true;
				    fireEvent(6);   
					// Events 8 (duration) and 10 fire only when the SDP gave a nonzero length.
					if (0 != duration)
					{
						fireEvent(8);      
						fireEvent(10);      
					}
				}
				catch (IOException _ex)
				{
		    		log.info("StreamedMediaBroadcastComp: can't issue PLAY");
		    		shutdown(true);
				}
	    	}
	    	else
	    	if (multicastStreams == 0)
	    	{
				log.info("StreamedMediaBroadcastComp: all SETUPs failed");
				shutdown(true);
	    	}
		}
	}

	/**
	 * A 407 reply is answered with credentials. Any other non-200 status ends the session, with
	 * events 14 to 16 for the three recorded-file errors. A 200 reply is parsed into entries,
	 * players are started, and the session moves to pending with event 2. A malformed SDP also
	 * ends the session.
	 */
	public synchronized void onDescribeResponse(int statusCode, 
		String tokenNonce, 
		String passwordNonce, 
		String publicKey, 
		String sdp)
	{
		int openedTypes = 0;
		String multicastAddress = null;
		int port = 0;
		String errorMessage = null;
		// With a password nonce the user must supply a password, so events 7 and 13 are fired and
		// setPassword sends the next DESCRIBE. Without one, the token is answered against the
		// challenge and sent at once.
		if (statusCode == 407)
		{
	    	challengeAuth = new AuthInfo((byte) 0, tokenNonce);
	    	if (passwordNonce != null)
	    	{
				secondAuth = new AuthInfo((byte) 0, passwordNonce);
				if (null != publicKey)
				{
		    		rtspClient.setRemotePublicKey(publicKey);
				}
				fireEvent(7);	   
				fireEvent(13);   
				return;
	    	}
	    	else
	    	{
	    		AuthInfo authinfo = null;
	    		// Type-4 tokens are answered from their string form; other tokens are answered
	    		// from their bytes.
	    		if (4 == 
	    			securityToken.getType())
	    		{
	    			authinfo = new AuthInfo((byte) 4, securityToken.getString());
					authinfo.configure(
							(byte) 5, challengeAuth.getBytes(), null);
	    		}
	    		else
	    		{
	    			authinfo = new AuthInfo((byte) 0, securityToken.getBytes());
					authinfo.configure(
							(byte) 2, challengeAuth.getBytes(), null);
				}
				try
				{
		    		rtspClient.describe(mountPoint, sessionName, userName, organizationName, authinfo, null, publicKey);
				}
				catch (Exception _ex)
				{
		    		log.info("StreamedMediaBroadcastComp: RTSP describe request C ***<FAILURE>***");
		    		shutdown(true);
				}
	    	}
	    	return;
		}
		if (statusCode != 200)
		{
	    	log.info("StreamedMediaBroadcastComp: DESCRIBE failed - status:" + statusCode);
	    	
	    	switch (statusCode)
	    	{
			    
			    case 482:
			    {
			    	errorMessage = "<RnP-Error> The file specified for playback [" + 
		        		 sessionOptions + 
		        		 "] contains an incompatible header version file format.";
		           	log.info(errorMessage);
		           	fireEvent(15);			    		
			    } break;
			    
			    case 481:
			    {
			    	errorMessage = "<RnP-Error> The file specified for playback [" + 
		        		 sessionOptions + 
		        		 "] is still being recorded on the Sametime server.";
		           	log.info(errorMessage);
		           	fireEvent(16);
			    } break;
			    
			    case 480:
			    {	
			    	errorMessage = "<RnP-Error> The file specified for playback [" + 
		        		 sessionOptions + 
		        		 "] cannot be found on the Sametime server.";
		           	log.info(errorMessage);
		           	fireEvent(14);
			    } break;
			    
			    default: ;
	    	}  
	    	    	
	    	shutdown(true);
	    	return;
		}
		try
		{
		// Reads the t= line "start end". Example: "t=100 400\r\n" gives a duration of 300.
		int timePos = indexAfter(sdp, "t=", 0);
		int spacePos = sdp.indexOf(' ', timePos);
		String startText = sdp.substring(timePos, spacePos);
		int start = (new Integer(startText)).intValue();
		timePos = spacePos + 1;
		String endText = sdp.substring(timePos, sdp.indexOf("\r\n", timePos));
		int end = (new Integer(endText)).intValue();
		duration = end - start;
	    int pos = 0;
	    // The for loop scans each m= block. A NumberFormatException inside a block is logged, and
	    // the loop restarts the scan from the current position. A break after the scan ends the
	    // loop.
	    while (true) 
	    {
	        try
	        {
	            // pos is left at or after the media name, so the next search finds the following
	            // block.
	            for (pos = sdp.indexOf("m=", pos); pos != -1; pos = sdp.indexOf("m=", pos))
	            {
	        		pos += 2;
	        		int mark = sdp.indexOf(' ', pos);
	        		String mediaName = sdp.substring(pos, mark);
	        		int mediaType = 0;
					if (mediaName.compareTo("audio") == 0)
					{
		    			mediaType = MEDIA_AUDIO;
						bufferTime = audioBufferTime;
					}
		    		else
					if (mediaName.compareTo("video") == 0)
					{
				    	mediaType = MEDIA_VIDEO;
					}
					else
					if (mediaName.compareTo("application") == 0)
					{
				    	// Application blocks are told apart by the encoding name after the first
				    	// space of the next a=rtpmap line, read up to the '/'.
				    	pos = mark;
				    	pos = indexAfter(sdp, "a=rtpmap", pos);
				    	pos = indexAfter(sdp, " ", pos);
				    	String encodingName = sdp.substring(pos, sdp.indexOf('/', pos));
				    	if (encodingName.compareTo("X-DBDATA") == 0)
				    	{
				    		mediaType = MEDIA_DATA;	
				    	}
				    	else
				    	if (encodingName.compareTo("X-DBCHAT") == 0)
				    	{
				    		mediaType = MEDIA_CHAT;		
				    	}
						else
						if (encodingName.compareTo("X-DBSENDWEBPAGE") == 0)
						{
				    		mediaType = MEDIA_URL;		
						}
						else
						if (encodingName.compareTo("X-DBPOLL") == 0)
						{
				    		mediaType = MEDIA_APPLICATION;		
						}
						else
						{
				    		log.info("StreamedMediaBroadcastComp: unknown sub media type ["+ encodingName+"]");	            
				    		continue;		
						}
					}
				    else
					{
			        	log.info("StreamedMediaBroadcastComp: unknown media type ["+mediaName+"]");
		        		continue;
		    		}
		    		// Only the first block of each media type is kept; later duplicates are
		    		// skipped.
		    		if ((openedTypes & mediaType) != 0)
		    		{
						log.debug("StreamedMediaBroadcastComp: media type already opened");
						continue;
		    		}
		    		openedTypes = openedTypes | mediaType;
		    		// The port is the text after the media name, up to the next space. A nonzero
		    		// port marks a multicast stream, whose address is read from the following c=IN
		    		// IP4 line up to the '/'.
		    		pos = mark + 1;
		    		String value = sdp.substring(pos, sdp.indexOf(' ', pos));
		    		port = (new Integer(value)).intValue();
		    		if (port != 0)
		    		{
						pos = indexAfter(sdp, "c=IN IP4 ", pos);
						value = sdp.substring(pos, sdp.indexOf("/", pos));
						multicastAddress = value;
						log.detail("(SMBC) - assigned multicast address ip:[" + multicastAddress + "] p:[" + port +"]");
		    		}
		    		// mark holds where the key search started. It is used to go back there if no key
		    		// line is found.
		    		mark = pos;
		    		int nextBlock = sdp.indexOf("m=", pos);
		    		// A k= line counts only if it comes before the next m=, so one block does not
		    		// take another block's key.
		    		if ((pos = sdp.indexOf("k=", pos)) != -1 &&
		    			(nextBlock == -1 || pos < nextBlock))
		    		{
						log.detail("(SMBC) - encrypting stream [" + value + "]");
						fireEvent(13);	 
						pos += 2;
						end = sdp.indexOf("\r\n", pos);
						// A usable key line has at least 32 characters. The first 16 configure the
						// key built from the rest, together with sessionKey, and the result is
						// handed to the controller for this media type. Shorter key lines are
						// skipped.
						if (end - pos >= 32)
						{
			    			AuthInfo authinfo1 = new AuthInfo((byte) 0, sdp.substring(pos, pos + 16));
			    			AuthInfo authinfo2 = new AuthInfo((byte) 3, sdp.substring(pos + 16, end));
			    			authinfo2.configure((byte) 0, authinfo1.getBytes(), sessionKey);
			    			switch (mediaType)
			    			{
			 					case MEDIA_AUDIO:
			     					 if (null != players)
			     					 {
		     						 	players.sendAudioData(authinfo2.getBytes());
			     					 }
			     					 break;
		     					case MEDIA_VIDEO:
		    						 if (null != players)
		    						 {
		     							players.sendVideoData(authinfo2.getBytes());
		    						 }
			     					 break;
		     					case MEDIA_DATA:
		    				         if (null != players)
		    				         {
				 		    			players.sendData(authinfo2.getBytes());
		    				         }
			      			         break;

		     					case MEDIA_CHAT:
			      				     if (null != players)
			      				     {
							    		players.sendSharingData(authinfo2.getBytes());
			      				     }
			      				     break;

								case MEDIA_URL:
			      				     if (null != players)
			      				     {
							    		players.sendUrlData(authinfo2.getBytes());
			      				     }
			      				     break;

								case MEDIA_APPLICATION:
			      				     if (null != players)
			      				     {
							    		players.sendApplicationData(authinfo2.getBytes());
			      				     }
			      				     break;

			    				default:
			         				 log.debug("(SMBC) media_type not supported yet... t:" + mediaType); 	 
			     					 break;
			    			}
						}
		    		}
		    		else
		    		{
						// no key line: keep searching from where the key search started
						pos = mark;
						log.detail("(SMBC) - no encryption for stream [" + value + "]");
		    		}
				    String sid;
		    		// The block's sid= attribute, up to the line end, becomes the stream id and
		    		// the table key.
		    		pos = indexAfter(sdp, "sid=", pos);
		    		sid = sdp.substring(pos, sdp.indexOf("\r\n", pos));
		    		Integer streamId = new Integer(sid);
		    		// multicastAddress is not reset between blocks, so a unicast entry may carry the previous
		    		// multicast address. It is only used when the port is nonzero.
		    		StreamEntry streamentry = new StreamEntry(streamId, mediaType, multicastAddress, port);
	   				entries.put(streamId, streamentry);
		    		// Multicast is allowed only when a port was given; unicast and interleaved are
		    		// allowed for every entry.
		    		if (port != 0)
		    		{
						streamentry.setAllowed(1, true);
					}
		    		streamentry.setAllowed(2, true);
		    		streamentry.setAllowed(3, true);
				} 
				break;
			}
			catch (NumberFormatException numberformatexception)
			{
			    log.info("StreamedMediaBroadcastComp: invalid number format");
				continue;
			}
		}
		}
		catch (StringIndexOutOfBoundsException malformed)
		{
			log.info("StreamedMediaBroadcastComp: malformed DESCRIBE response");
			shutdown(true);
			return;
		}
		catch (NumberFormatException malformedNumber)
		{
			log.info("StreamedMediaBroadcastComp: malformed DESCRIBE response");
			shutdown(true);
			return;
		}
	
		// startPlayer on each entry issues the SETUPs, and their count becomes the number
		// onSetupResponse waits for.
		for (Enumeration enumeration = entries.elements(); enumeration.hasMoreElements(); startPlayer((StreamEntry)enumeration.nextElement()));
		pendingSetups = pendingSetupIds.size();
		if (pendingSetups == 0)
		{
		   	log.debug("StreamedMediaBroadcastComp: no SETUPs issued");
	    	shutdown(true);
		}
		else
		{
	    	connectionState = STATE_PENDING;
	    	fireEvent(2);
	    	describeSucceeded = true;
		}
	}

	/**
	 * Returns the index just past the first token at or after from. Example: indexAfter("t=0 60",
	 * "t=", 0) returns 2. A missing token throws StringIndexOutOfBoundsException, which
	 * onDescribeResponse treats as a malformed reply.
	 */
	private static int indexAfter(String text, String token, int from)
	{
		int index = text.indexOf(token, from);
		if (index == -1)
		{
			throw new StringIndexOutOfBoundsException("missing " + token);
		}
		return index + token.length();
	}

	/**
	 * Builds one event and delivers it to every listener. Event 12 carries currentPosition and
	 * event 8 carries duration; any other code outside the listed set is logged.
	 */
	private void fireEvent(int eventType)
	{
		Vector vector = null;
		StreamedMediaBroadcastEvent event = null;
		Enumeration enumeration = null;
		event = new StreamedMediaBroadcastEvent(eventType, this);
		
		switch (eventType)
		{
	
		case 12: 
	    	event.setComponentState(currentPosition);
	    	break;
				
		case 8:  
	    	event.setComponentState(duration);
	    	break;

		case 3: 
		case 4: 
		case 7: 
		case 14:
		case 15: 
		case 16:
		case 13: 
		case 9: 
		case 10: 
		case 11: 
		case 6: 
		case 2: 
		case 1: 
		case 5:
		case 17:
	    	break;
	
		default: 
		log.detail("(SMBC) - STAT - default e:" + eventType);
		}
		synchronized (listeners)
		{
	    	// Copies the list under its lock, so a listener can add or remove listeners while
	    	// events are being delivered.
	    	vector = (Vector)listeners.clone();
		}
		for (enumeration = vector.elements(); enumeration.hasMoreElements(); event.deliver((StreamedMediaBroadcastListener)enumeration.nextElement()));
	}

	/**
	 * Meant to follow a 407 reply that had a password nonce, because it needs challengeAuth and
	 * secondAuth. It sends a DESCRIBE with the token answer and the password configured with
	 * secondAuth and sessionKey; a failure ends the session.
	 */
	public void setPassword(String password)
	{
		AuthInfo authinfo = null;
		if (4 == 
			securityToken.getType())
		{
	    	authinfo = new AuthInfo((byte) 4, securityToken.getString());
			authinfo.configure(
				(byte) 5, challengeAuth.getBytes(), null);
		}
		else
		{
	    	authinfo = new AuthInfo((byte) 0, securityToken.getBytes());
			authinfo.configure(
				(byte) 2, challengeAuth.getBytes(), null);
		}
		AuthInfo passwordAuth = new AuthInfo((byte) 1, password);
		passwordAuth.configure((byte) 3, secondAuth.getBytes(), sessionKey);
		try
		{
	    	rtspClient.describe(mountPoint, sessionName, userName, organizationName, authinfo, passwordAuth.getString(), null);
		}
		catch (Exception _ex)
		{
	    	log.info("StreamedMediaBroadcastComp: RTSP describe request B ***<FAILURE>***");
	    	shutdown(true);
		}
	}

	/**
	 * This and the other player getters return null before connect and after shutdown, since they
	 * read the current player manager.
	 */
	public AudioController getAudioPlayer()
	{
		if (players != null)
		{
			return players.getAudioController();
	    }
	    else
	    {
			return null;
	    }
	}

	public AudioDeviceInfo[] getAudioPlayerDeviceInfo()
	{
		if (players != null)
		{
			return players.getAudioDevices();
		}
		else
		{
			return null;
		}
	}

	/**
	 * The recorder getters return null; this component only plays.
	 */
	public AudioController getAudioRecorder()
	{
		return null;
	}

	public AudioDeviceInfo[] getAudioRecorderDeviceInfo()
	{
	    return null;
	}

	public DataController getDataPlayer()
	{
		if (players != null)
		{
			return players.getDataController();
		}
		else
		{
			return null;
		}
	}

	public DataController getDataRecorder()
	{
		return null;
	}

	public ChatController getChatPlayer()
	{
		if (players != null)
		{
		    return players.getSharingController();
		}
		else
		{
	    	return null;
		}
	}

	public ChatController getChatRecorder()
	{
		return null;
	}

	public QuestionController getQuestionPlayer()
	{
		if (players != null)
		{
		    return players.getApplicationController();
		}
		else
		{
	    	return null;
		}
	}

	public QuestionController getQuestionRecorder()
	{
		return null;
	}

	public VideoView getURLPlayer()
	{
		if (players != null)
		{
		    return players.getUrlController();
		}
		else
		{
	    	return null;
		}
	}

	public VideoView getURLRecorder()
	{
		return null;
	}

	public VideoController getVideoPlayer()
	{
		if (players != null)
		{
			return players.getVideoController();
		}
		else
		{
			return null;
		}
	}

	public VideoDeviceInfo[] getVideoPlayerDeviceInfo()
	{
		if (players != null)
		{
			return players.getVideoDevices();
		}
		else
		{
			return null;
		}
	}

	public VideoController getVideoRecorder()
	{
		return null;
	}

	public VideoDeviceInfo[] getVideoRecorderDeviceInfo()
	{
		return null;
	}

	public synchronized void removeStreamedMediaBroadcastListener(StreamedMediaBroadcastListener streamedmediabroadcastlistener)
	{
		listeners.removeElement(streamedmediabroadcastlistener);
	}

	public synchronized void addStreamedMediaBroadcastListener(StreamedMediaBroadcastListener streamedmediabroadcastlistener)
	{
		listeners.addElement(streamedmediabroadcastlistener);
	}

    /**
     * set the affinity identifier for this object
     * @see getAffinityId
     */
	public 	void             setAffinityId (String id) 
	{ 
		synchronized(this)
		{ 
			affinityId = id; 
		}
	}
	
    /**
     * get the affinity identifier for this object
     * @see setAffinityId 
     */
	public 	String             getAffinityId () 
	{ 	return affinityId; }	
		
	/**
	 * Sends PLAY, fires event 10 and resumes each controller, and only when paused. The target
	 * then moves back by the buffer time: 30 with a 10 s buffer becomes 20, and values below 0 are
	 * clamped to 0.
	 */
	private void resumeStream()
	{
		Enumeration enumeration;
		StreamEntry streamentry;
		if (null == rtspClient)
		{
		    return;
		}
		try
		{
			if (true == paused)
			{
			    paused = false;
				rtspClient.play();
				fireEvent(10);
				streamentry = null;
		    	for (enumeration = entries.elements(); enumeration.hasMoreElements(); resumePlayer(streamentry))
				{
		        	streamentry = (StreamEntry)enumeration.nextElement();
				}
			}
		}
 	   	catch (IOException _ex)
	   	{
           log.info("StreamedMediaBroadcastComp: can't issue PLAY or PAUSE");
	    }
		targetPosition -= bufferTime / 1000;
		if (0 > targetPosition)
		{
		    targetPosition = 0;
		}
	}

	/**
	 * Flushes every entry's controller and clears paused.
	 */
	private void flushAllPlayers()
	{
		StreamEntry streamentry = null;
		for(Enumeration enumeration = entries.elements(); enumeration.hasMoreElements(); flushPlayer(streamentry))
		{
	    	streamentry = (StreamEntry)enumeration.nextElement();
		}
		paused = false;
	}

	/**
	 * Fires event 11 before sending PAUSE, then pauses each controller. The current requested
	 * position becomes the target, so the ticker fires event 12 again from there.
	 */
	public void pauseStream()
	{
		Enumeration enumeration;
		StreamEntry streamentry;
		if (null == rtspClient)
		{
		    return;
		}
		try
	    {
			if (false == paused)
			{
		    	paused = true;
				fireEvent(11);
		    	rtspClient.pause();
		    	streamentry = null;
		    	for (enumeration = entries.elements(); enumeration.hasMoreElements(); pausePlayer(streamentry))
		    	{
		         	streamentry = (StreamEntry)enumeration.nextElement();
		    	}
			}
	    }
	    catch (IOException _ex)
	    {
	       log.info("StreamedMediaBroadcastComp: can't issue PAUSE");
	    }
		targetPosition = playPosition;
	}

	/**
	 * Sets every field to its idle value. audioBufferTime starts at 10000 ms until connect sets
	 * it, and sessionKey is sized to the 16 bytes connect copies into it.
	 */
	public StreamedMediaBroadcastComp()
	{
		listeners = new Vector();
		rtspClient = null;
		entries = new Hashtable();
		pendingSetupIds = new Vector();
		pendingSetups = 0;
		multicastStreams = 0;
		bufferTime = 0;
		playIssued = false;
		initialized = false;
		rtspDropped = false;
		describeSucceeded = false;
		directAddress = null;
		directPort = 0;
		tunnelAddress = null;
		tunnelPort = 0;
		mountPoint = null;
		sessionName = null;
		userName = null;
		accessToken = null;
		securityToken = null;
		organizationName = null;
		audioBufferTime = 10000;
		sessionKey = new byte[16];
		challengeAuth = null;
		secondAuth = null;
		pacService = null;
		playStarted = false;
		paused = false;
		streamActive = false;
		duration = 0;
		targetPosition = 0;
		playPosition = 0;
		running = false;
	    runnerThread = null;
		connectionState = STATE_STARTING;
		bufferTimeSetting = 0;
		sessionOptions = null;
		directTimeout = 0;
		tunnelTimeout = 0;
		tunnelAuxTimeout = 0;
		affinityId = null;
    }

}
