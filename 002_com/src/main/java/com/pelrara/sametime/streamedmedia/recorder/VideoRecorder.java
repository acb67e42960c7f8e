/*
 * Runs video capture for one session. open picks a device, opens it natively, builds an
 * H263Packetizer and starts a capture thread, which reads RTP packets, optionally RC2-encrypts
 * their payload and hands them to the stream sink. The thread coordinates with pause, resume and
 * close through the lock object and the paused and stopped flags. A recurring keep-alive timer
 * runs only while streaming and sends capture statistics to the preview sink. State, pause and
 * monitor changes reach MediaControllerListeners as events, and the stream sink has to be set
 * before open.
 */
package com.pelrara.sametime.streamedmedia.recorder;

import com.pelrara.sametime.diagnostics.Diagnostic;
import com.pelrara.sametime.streamedmedia.PlayerSinkListener;
import com.pelrara.sametime.streamedmedia.RecorderSinkListener;
import com.pelrara.sametime.streamedmedia.RtpPacket;
import com.pelrara.sametime.streamedmedia.RtpStatistics;
import com.pelrara.sametime.streamedmedia.StreamedMediaException;
import com.pelrara.sametime.streamedmedia.VideoController;
import com.pelrara.sametime.streamedmedia.VideoDeviceInfo;
import com.pelrara.sametime.streamedmedia.VideoRenderComponent;
import com.pelrara.sametime.streamedmedia.event.MediaControllerEvent;
import com.pelrara.sametime.streamedmedia.event.MediaControllerListener;
import com.pelrara.sametime.util.ScheduledTimer;
import com.pelrara.sametime.util.TimerManager;
import com.pelrara.sametime.util.VmPrivilegeSupport;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

public class VideoRecorder
	implements Runnable, ActionListener, VideoController
{
	private static Diagnostic log = null;
	private TimerManager callbackHandler;
	private VideoDeviceInfo devices[];
	private MediaCipher cipher;
	/**
	 * Resolution code for NativeVideoDevice.open; it starts at 2, and a 360 camera sets it to 4,
	 * which then carries over to later opens.
	 */
	private int resolution;
	private int recordMode;
	private RtpPacketizer captureSource;
	private PlayerSinkListener videoSink;
	private RecorderSinkListener previewSink;
	private RecorderSinkListener streamSink;
	private boolean ready;
	private boolean stopped;
	private Thread thread;
	/**
	 * Shared by the capture thread and pause, resume and close; the thread holds it for its whole
	 * loop and releases it only inside wait or on exit.
	 */
	private Object lock;
	private boolean paused;
	private ScheduledTimer keepAliveTimer;
	private Vector listeners;
	private H263FrameBuffer bitRateSettings;
	private VideoDeviceInfo currentDevice;
	private NativeVideoDevice nativeDevice;
	private int state;	// 0 == CLOSED, 1 ==  OPENED, 2 == FAILED, 4==StoppedDueToException
	private static final int TIMEOUT_MS = 5000;

	public void run()
	{
		if (VmPrivilegeSupport.netscapeDetected)
		{
			try
			{
				VmPrivilegeSupport.enablePrivilegeMethod.invoke(VmPrivilegeSupport.privilegeManagerClass, VmPrivilegeSupport.capabilityArgs);
			}
			catch (Exception exception)
			{
				System.out.println("30Capabilities exception caught " + exception);
			}
		}
		Thread.currentThread().setName(Thread.currentThread().getName() + " : " + NativeRuntime.getMyThreadID());
		log.trace("run(): " + thread.getName() + " has started");
		synchronized (lock)
		{
			do
			{
				if (stopped)
					break;
				// While paused the thread waits with the lock released; resumeStream and close
				// wake it with notifyAll, and the stopped check tells a close apart from a resume.
				if (paused)
				{
					try
					{
						lock.wait();
						if (stopped)
							break;
					} catch (InterruptedException ie)
					{
						log.info("run(): Exception: " + ie);
					}
				}
				try
				{
					RtpPacket packet = captureSource.readPacket();
					// Packets with an empty payload are read but not forwarded.
					if (packet.getPayloadLength() != 0){
						if (cipher != null)
							packet = encryptPacket(packet);

						streamSink.onData(packet.getBuffer(), packet.getLength());
					}

				} catch (StreamedMediaException e)
				{
					// A media error ends the loop without changing state or firing an event, so
					// listeners still see the recorder as opened.
					log.trace("run(): Exception: "+ e);
					log.trace("run(): Shutting down video recorder to catch exception");
					stopped = true;
				}
				catch (Exception e){
					e.printStackTrace();
					log.info("run(): Exception"+ e);
					log.info("run(): Shutting down video recorder to catch exception");
					stopped = true;
					// Any other error sets state 4 and notifies listeners, which lets close still
					// join the thread and close the native device.
					state = 4;
					MediaControllerEvent mediacontrollerevent = new MediaControllerEvent(1, this);
					mediacontrollerevent.setComponentState(state);
					fireEvent(mediacontrollerevent);
				}
			} while (true);
		}
		log.trace("run(): " + thread.getName() + " has exited");
	}


	public void setVideoDocked(boolean videoIsDocked) {

		((VideoRenderComponent)nativeDevice.getMonitorComponent()).setDocked(videoIsDocked);
	}


	/**
	 * Called when open is given no device. It tries the first device flagged as preferred, then
	 * each non-preferred device in list order, and stores whichever opens in currentDevice. It
	 * returns 0 when there are no devices. NativeVideoDevice.open signals failure by throwing, so
	 * a failed open goes to the catch and the method returns 0.
	 */
	private int openDevice()
	{
		int instance = 0;
		try
		{
			if (devices == null)
				return instance;
			for (int i = 0; i < devices.length; i++)
			{
				if (!devices[i].isPreferredDevice())
					continue;
				if (devices[i].isDevice360Camera())
					resolution = 4;
				instance = nativeDevice.open(devices[i], resolution);
				if (instance != 0) {
				    currentDevice = devices[i];
				}
				//
				// Only the first preferred device is tried; if it could not
				// be opened, the remaining devices are tried below.
				//
				break;
			}

			if (instance != 0)
				return instance;

			for (int i = 0; i < devices.length; i++)
			{
				if (devices[i].isPreferredDevice())
					continue;
				if (devices[i].isDevice360Camera())
					resolution = 4;
				instance = nativeDevice.open(devices[i], resolution);
				if (instance != 0)
				{
					currentDevice = devices[i];
					return instance;
				}
			}
		} catch (Exception exception)
		{
			exception.printStackTrace();
		}

		return instance;
	}

	/**
	 * Builds a new packet: the original 12-byte RTP header, then 8 bytes of the cipher IV read
	 * before transform, then the encrypted payload; the input packet is left as it is. Example: a
	 * 112-byte packet has a 100-byte payload, and if transform returns 104 bytes the result is 12
	 * + 8 + 104 = 124 bytes.
	 */
	RtpPacket encryptPacket(RtpPacket rtppacket)
	{
		byte payload[] = null;
		byte encrypted[] = null;
		byte iv[] = null;
		int payloadLength = rtppacket.getLength() - 12;
		payload = new byte[payloadLength];
		iv = null;
		iv = new byte[8];
		System.arraycopy(cipher.getIv(), 0, iv, 0, 8);
		System.arraycopy(rtppacket.getBuffer(), 12, payload, 0, payloadLength);
		encrypted = cipher.transform(payload);
		int packetLength = encrypted.length + 12 + iv.length;
		byte packetBytes[] = new byte[packetLength];
		RtpPacket encryptedPacket = new RtpPacket(packetBytes);
		encryptedPacket.setLength(packetLength);
		System.arraycopy(rtppacket.getBuffer(), 0, packetBytes, 0, 12);
		System.arraycopy(iv, 0, packetBytes, 12, iv.length);
		System.arraycopy(encrypted, 0, packetBytes, 12 + iv.length, encrypted.length);
		return encryptedPacket;
	}

	/**
	 * On each keep-alive tick, when a preview sink is set, sends the packetizer's statistics
	 * buffer to it; any exception is printed and not rethrown.
	 */
	public void actionPerformed(ActionEvent actionevent)
	{
		try
		{
			if (VmPrivilegeSupport.netscapeDetected)
			{
				try
				{
					VmPrivilegeSupport.enablePrivilegeMethod.invoke(VmPrivilegeSupport.privilegeManagerClass, VmPrivilegeSupport.capabilityArgs);
				}
				catch (Exception exception)
				{
					System.out.println("30Capabilities exception caught " + exception);
				}
			}
			if (previewSink != null)
			{
				RtpStatistics rtpstatistics = captureSource.getFinalStatistics();
				previewSink.onData(rtpstatistics.getBuffer(), rtpstatistics.getLength());
			}
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	public int getBitRate()
	{
		return bitRateSettings.getVideoBitrate();
	}

	/**
	 * Accepts 1 to 512 inclusive; anything else is only logged and the old bitrate is kept.
	 */
	public void setBitRate(int bitrate)
	{
		if ((bitrate > 0) && (bitrate <= 512))
			bitRateSettings.setVideoBitrate(bitrate);
		else
			log.trace("<<<- !!! setBitRate: Bit Rate out of valid range: " + bitrate + " ->>>");
	}

	public synchronized void resetCapture()
	{
		if (captureSource != null)
			captureSource.reset();
	}

	public void showFormatDialog()
		throws StreamedMediaException
	{
		// Requires an opened device, since the dialog acts on currentDevice; otherwise
		// StreamedMediaException(0) is thrown.
		if (state == 1)
			nativeDevice.showVideoFormatDialog(currentDevice);
		else
			throw new StreamedMediaException(0);
	}

	public void showConfigDialog()
		throws StreamedMediaException
	{
		if (state == 1)
			nativeDevice.showVideoConfigDialog(currentDevice);
		else
			throw new StreamedMediaException(0);
	}

	/**
	 * Delivers to a copy taken under the vector's lock, so listeners can be added or removed
	 * during delivery without upsetting this loop.
	 */
	protected void fireEvent(MediaControllerEvent mediacontrollerevent)
	{
		Vector vector = null;
		synchronized (listeners)
		{
			vector = (Vector) listeners.clone();
		}
		int i = vector.size();
		for (int j = 0; j < i; j++)
		{
			MediaControllerListener mediacontrollerlistener = (MediaControllerListener) vector.elementAt(j);
			mediacontrollerevent.deliver(mediacontrollerlistener);
		}

	}

	public void removeMediaControllerListener(MediaControllerListener mediacontrollerlistener)
	{
		listeners.removeElement(mediacontrollerlistener);
	}

	/**
	 * A new listener at once receives the current state, then a paused or resumed event.
	 */
	public void addMediaControllerListener(MediaControllerListener mediacontrollerlistener)
	{
		listeners.addElement(mediacontrollerlistener);
		MediaControllerEvent mediacontrollerevent = new MediaControllerEvent(1, this);
		mediacontrollerevent.setComponentState(state);
		mediacontrollerevent.deliver(mediacontrollerlistener);

		if (paused)
			mediacontrollerevent = new MediaControllerEvent(2, this);
		else
			mediacontrollerevent = new MediaControllerEvent(3, this);
		mediacontrollerevent.deliver(mediacontrollerlistener);
	}

	public Component getViewableComponent()
	{
		return nativeDevice.getMonitorComponent();
	}

	public boolean isMonitorPaused()
	{
		if (nativeDevice.isMonitorOn())
			return false;
		return true;
	}

	/**
	 * Event 10 goes out only while opened and not paused, the same rule that open and resumeStream
	 * follow.
	 */
	public void resumeMonitor()
	{
		((VideoRenderComponent)nativeDevice.getMonitorComponent()).setActive(true);
		nativeDevice.setMonitorOn();
		if (state == 1 && !paused)
			fireEvent(new MediaControllerEvent(10, this));
	}

	public void pauseMonitor()
	{
		((VideoRenderComponent)nativeDevice.getMonitorComponent()).setActive(false);
		nativeDevice.setMonitorOff();
		if (state == 1)
			fireEvent(new MediaControllerEvent(11, this));
	}

	public boolean isStreamPaused()
	{
		return paused;
	}

	/**
	 * Clears paused under the lock and wakes the capture thread. Entering the lock blocks until
	 * that thread is waiting or has exited, since it holds the lock at all other times.
	 */
	public void resumeStream()
	{
		if (paused == true)
		{
			synchronized (lock)
			{
				paused = false;
				lock.notifyAll();
				log.trace("resumeStream: Stream is resumed");
			}
			if (keepAliveTimer != null)
				keepAliveTimer.start();
			fireEvent(new MediaControllerEvent(3, this));
			if (state == 1 && nativeDevice.isMonitorOn())
				fireEvent(new MediaControllerEvent(10, this));
		}
	}

	/**
	 * paused is set before the lock is taken, and taking the lock waits until the capture thread
	 * reaches wait or exits. So at most one packet already being read is still sent.
	 */
	public void pauseStream()
	{
		if (paused == false)
		{
			if (keepAliveTimer != null)
				keepAliveTimer.stop();
			paused = true;
			synchronized (lock)
			{
				log.trace("pauseStream: Stream is paused");
			}
			fireEvent(new MediaControllerEvent(2, this));
			if (state == 1)
				fireEvent(new MediaControllerEvent(11, this));
		}
	}

	public synchronized void RAPresumeStream(boolean flag)
	{
	}

	public synchronized void RAPpauseStream()
	{
	}

	public synchronized void RAPflushStream()
	{
	}

	public int getState()
	{
		return state;
	}

	/**
	 * Acts only when opened, or in state 4 while the thread is still referenced; in state 0 or 2
	 * it does nothing. The thread is stopped and joined before the native device closes, so no
	 * capture is running when the native instance goes away. A failed native close is only logged,
	 * and state still becomes 0.
	 */
	public synchronized void close()
	{
		log.trace("close: TOP");
		if (state == 1 || (state == 4 && thread != null))
		{
			if (keepAliveTimer != null)
				keepAliveTimer.stop();
			if (thread != null)
			{
				log.trace("close: closing video recorder");
				stopped = true;
				synchronized (lock)
				{
					lock.notifyAll();
				}
				try
				{
					thread.join();
				} catch (InterruptedException interruptedexception)
				{
					log.info("shutdown(): Exception: " + interruptedexception);
				}
				thread = null;
			}
			try
			{
				nativeDevice.close(currentDevice, bitRateSettings.getCompressorInstanceNumber());
			} catch (Exception e){
				log.info("close: Failed due to exception: " + e);
				e.printStackTrace();
			}
			fireEvent(new MediaControllerEvent(11, this));
			state = 0;
			MediaControllerEvent mediacontrollerevent = new MediaControllerEvent(1, this);
			mediacontrollerevent.setComponentState(state);
			fireEvent(mediacontrollerevent);
		}
	}

	/**
	 * Proceeds only from state 0 with a stream sink set; otherwise it logs and returns
	 * currentDevice unchanged. A null device lets openDevice choose one. Record modes other than
	 * 1, a native failure or an exception set state 2, which close does not reset. Because paused
	 * starts true, the thread goes straight into wait and the timer does not start until
	 * resumeStream.
	 */
	public synchronized VideoDeviceInfo open(VideoDeviceInfo videodeviceinfo, int mode, int ssrc)
	{
		int nativeVideoInstance = 0;

		if (streamSink == null || state != 0)
		{
			if (streamSink == null)
				log.info("open: No RTP stream sink");
			else
				log.info("open: Failed due to invalid state");
			return currentDevice;
		}
		try
		{
			log.trace("open: opening video recorder");
			recordMode = mode;
			currentDevice = videodeviceinfo;
			if (currentDevice == null)
				nativeVideoInstance = openDevice();
			else
			{
				if (currentDevice.isDevice360Camera())
					resolution = 4;
				nativeVideoInstance = nativeDevice.open(currentDevice, resolution);
			}
			if (nativeVideoInstance != 0)
				switch (recordMode)
				{
					case 1:
						captureSource = new H263Packetizer(bitRateSettings,
						        nativeDevice, currentDevice, resolution, ssrc);
						bitRateSettings.setCompressorInstanceNumber(nativeVideoInstance);
						if (keepAliveTimer == null)
						{
							keepAliveTimer = new ScheduledTimer(5000, this, callbackHandler);
							keepAliveTimer.setRecurring(true);
						}
						if (paused != true)
							keepAliveTimer.start();
						stopped = false;
						thread = new Thread(this, "STVideoRecorder");
						thread.start();
						state = 1;
						MediaControllerEvent mediacontrollerevent = new MediaControllerEvent(1, this);
						mediacontrollerevent.setComponentState(state);
						fireEvent(mediacontrollerevent);
						if (paused != true && nativeDevice.isMonitorOn())
							fireEvent(new MediaControllerEvent(10, this));
						break;

					default:
						throw new StreamedMediaException(1);
				}
			else
			{
				log.info("open: Failed due to Compressor Instance is 0");
				state = 2;
				MediaControllerEvent failureEvent = new MediaControllerEvent(1, this);
				failureEvent.setComponentState(state);
				fireEvent(failureEvent);
			}
		} catch (Exception exception)
		{
			log.info("open: Failed due to exception: " + exception);
			state = 2;
			MediaControllerEvent failureEvent = new MediaControllerEvent(1, this);
			failureEvent.setComponentState(state);
			fireEvent(failureEvent);
		}

		return currentDevice;
	}

	/**
	 * Allowed only while not opened: a null or empty key throws code 1, and an opened recorder
	 * throws code 0. Nothing here clears a cipher once it is set.
	 */
	public void setEncryptionKey(byte key[])
		throws StreamedMediaException
	{
		if (state != 1)
		{
			if (key != null && key.length > 0)
			{
				cipher = MediaCipher.getInstance("RC2/CBC/PKCS5Padding");
				cipher.init(0, key);
			}
			else
			{
				throw new StreamedMediaException(1);
			}
		} else
		{
			throw new StreamedMediaException(0);
		}
	}

	/**
	 * Allowed while paused or not opened; an opened, streaming recorder throws code 0.
	 */
	public void setVideoSink(PlayerSinkListener playersinklistener)
		throws StreamedMediaException
	{
		if (paused || state != 1)
			videoSink = playersinklistener;
		else
			throw new StreamedMediaException(0);
	}

	public void setPreviewSink(RecorderSinkListener recordersinklistener)
		throws StreamedMediaException
	{
		if (paused || state != 1)
			previewSink = recordersinklistener;
		else
			throw new StreamedMediaException(0);
	}

	public void setStreamSink(RecorderSinkListener recordersinklistener)
		throws StreamedMediaException
	{
		if (paused || state != 1)
			streamSink = recordersinklistener;
		else
			throw new StreamedMediaException(0);
	}

	/**
	 * Starts closed and paused, at resolution code 2 and record mode 1. Devices are listed once
	 * here, and devices stays null if native code reports none.
	 */
	VideoRecorder( NativeVideoDevice nativeDevice, TimerManager tm )
	{
		state = 0;
		this.nativeDevice = null;
		currentDevice = null;
		bitRateSettings = null;
		listeners = new Vector();
		keepAliveTimer = null;
		paused = true;
		lock = new Object();
		thread = null;
		stopped = false;
		ready = true;
		streamSink = null;
		previewSink = null;
		videoSink = null;
		captureSource = null;
		recordMode = 1;
		resolution = 2;
		cipher = null;
		devices = null;
		
		callbackHandler = tm;
		this.nativeDevice = nativeDevice;
		bitRateSettings = new H263FrameBuffer();
		devices = this.nativeDevice.getDeviceInfo();
	}

    static 
    {
        log = null;
        log = Diagnostic.getDiagnostic("STVideoRecorder");
        log.setEnabledIfUnfiltered(true);
    }
}
