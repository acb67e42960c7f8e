/*
 * Manages the life cycle of one video stream and reports it to listeners. open builds a
 * VideoStreamRenderer and a StreamReceiver fed by it, and close tears them down. The key, sink,
 * source and pause flags are stored on the player and pushed to the receiver when one exists; open
 * replays them onto each new receiver, so they may be set before or after opening. Every change of
 * state or pause flag becomes a MediaControllerEvent sent through handleEvent to a snapshot of the
 * registered listeners. The Swing component is created lazily and handed to the renderer whenever
 * both exist.
 */
package com.pelrara.sametime.streamedmedia.player;

import com.pelrara.sametime.streamedmedia.StreamedMediaException;
import com.pelrara.sametime.streamedmedia.VideoController;
import com.pelrara.sametime.streamedmedia.VideoDeviceInfo;
import com.pelrara.sametime.streamedmedia.event.MediaControllerEvent;
import com.pelrara.sametime.streamedmedia.event.MediaControllerListener;
import com.pelrara.sametime.streamedmedia.PlayerSinkListener;
import com.pelrara.sametime.streamedmedia.VideoRenderComponent;
import com.pelrara.sametime.streamedmedia.VideoSink;

import java.awt.Component;
import java.util.Enumeration;
import java.util.Vector;

/**
* Player of the video facility.
*/
public class VideoPlayer
	 implements SampleListener,
	 StreamStartListener,
     MediaEventSink,

     VideoController

{

		/**
		 * Passed to each renderer built in open and closed in close; the player keeps it across
		 * open and close cycles.
		 */
		private VideoSink videoDevice;

		private VideoRenderComponent videoComponent;

		private boolean monitorPaused;

		/**
		 * Kept, like sink and source below, so that a receiver created later by open can be given
		 * it.
		 */
		private byte[] key;

		private PlayerSinkListener sink;

		private PlayerSinkListener source;

		private Vector listeners = new Vector();

		/**
		 * Starts at 11 from the constructor and afterwards holds whichever of type 10 or 11 was
		 * handled last, for replay to new listeners.
		 */
		private int lastEventType;


		private int state;

		private VideoStreamRenderer renderer;

		private StreamReceiver receiver;

		private boolean streamPaused;
		/**
		 * Added to the type given to open before it reaches startWatchdog, so type 5 becomes 205.
		 */
		private static final int portOffset = 200;

		 public void setVideoDocked(boolean fullScale) {
				 ((VideoRenderComponent) getViewableComponent()).setDocked(fullScale);
		 }

		 /**
		  * Samples arriving while the player is closed, with no renderer, are dropped.
		  */
		 public void onSample(Long ssrc, int elapsed) {
				 if (null != renderer) {
						 renderer.onSample(ssrc, elapsed);
				 }

		 }
  
  // StreamStartListener callback
		public void onStreamStart() {
		}

    private void setState(int s) {
        MediaControllerEvent evt = null;

        // Events fire only on a real change, so open followed by close emits state 1 then state 0,
        // while a repeated setState(0) emits nothing.
        if (this.state != s) {
            this.state = s;
            evt = new MediaControllerEvent(1, this);
            evt.setComponentState(this.state);
  
            handleEvent(evt);
        }
    }

    public void handleEvent(MediaControllerEvent ev){
				MediaControllerListener listener = null;
				Vector v = null;
				int eventType = ev.getType();

			// Remember the last event of type 10 or 11 for new listeners
				if(eventType == 10 || eventType == 11){
						lastEventType = eventType;
				}

				// Clone the vector for multithreading purposes
				synchronized (listeners){
						v = (Vector)listeners.clone();
				}

				// Iterating the copy means a listener that adds or removes listeners during
				// delivery does not disturb this loop.
				Enumeration e = v.elements();
				while(e.hasMoreElements()){
						listener = (MediaControllerListener)e.nextElement();
						ev.deliver(listener);
				}
		}


    public void removeMediaControllerListener(MediaControllerListener listener){
			 listeners.removeElement(listener);
	 }


    /**
     * A new listener is sent the current state as a type 1 event, then an event of the remembered
     * lastEventType, which is type 11 if no type 10 or 11 event has been handled yet.
     */
    public void addMediaControllerListener(MediaControllerListener listener){
			 listeners.addElement(listener);
			 MediaControllerEvent evt = new MediaControllerEvent(1, this);
			 evt.setComponentState(state);
			 evt.deliver(listener);
			 evt = new MediaControllerEvent(lastEventType, this);
			 evt.deliver(listener);

		}

		public void setDocked(boolean fullScale){
			 ((VideoRenderComponent) getViewableComponent()).setDocked(fullScale);
		}

    /**
     * The component is created on first call only, and is given to the renderer here because open
     * may have passed a null component if this method had not yet been called.
     */
    public Component getViewableComponent(){

				if (null == this.videoComponent) {
					videoComponent = new VideoRenderComponent();
				}

				if (null != this.renderer) {
					this.renderer.setVisibleComponent(videoComponent);

				}
        return (Component)this.videoComponent;
    }

    /**
		* Represents an unsupported function.
	  *
		*@exception StreamedMediaException  - this exception is always thrown
		*/
		public void showFormatDialog() throws StreamedMediaException {
			 throw new StreamedMediaException("Unsupported method");
		}

    /**
		*Represents an unsupported function.
		*
		*@exception StreamedMediaException  - this exception is always thrown.
		*/
		public void showConfigDialog() throws StreamedMediaException {
			 throw new StreamedMediaException("Unsupported method");
		}


    public boolean isMonitorPaused(){
        return monitorPaused;
    }
		public void resumeMonitor(){

			MediaControllerEvent evt = null;

			// Acts only when the flag changes, so repeated calls emit one type 9 event at most.
			if (monitorPaused) {
					videoComponent.setActive(true);
					monitorPaused = false;
					if (receiver != null) {
							receiver.disableRenderer();
					}
					evt = new MediaControllerEvent(9, this);
					handleEvent(evt); 

			}
		}
		public void pauseMonitor(){
			MediaControllerEvent evt = null;
			// The flag and the type 8 event change even with no receiver; open then calls
			// enableRenderer on the next receiver.
			if (!monitorPaused){
					((VideoRenderComponent) getViewableComponent()).setActive(false);
					monitorPaused = true;
					if (receiver != null){
							receiver.enableRenderer();
					}
					evt = new MediaControllerEvent(8, this);
					handleEvent(evt);  
			}
		}



		public boolean isStreamPaused(){
			return streamPaused;
		}

		/**
		 * These RAP methods act only on an existing receiver; they change no pause flag and fire
		 * no event.
		 */
		public void RAPflushStream(){
				if (receiver != null) {
						receiver.flushStreams();
				}
		}

		public void resumeStream(){
				MediaControllerEvent evt = null;
				// The flag is cleared even when closed, so the next open will not pause its new
				// receiver.
				if (streamPaused){
						streamPaused = false;
						if (receiver != null){
								receiver.resume();
						}
						evt = new MediaControllerEvent(3, this);
						handleEvent(evt);  
				}
		}
		public void RAPresumeStream(boolean resume){
				if (receiver != null) {
						receiver.setStreamsPaused(resume);
				}
		}

		public void pauseStream(){
				MediaControllerEvent evt = null;
				// The flag is set even when closed, so open pauses the next receiver at once.
				if (!streamPaused){
						streamPaused = true;
						if (receiver != null){
								receiver.pause();
						}
						evt = new MediaControllerEvent(2, this);
						handleEvent(evt);  
				}
		}
		public void RAPpauseStream(){
			if (receiver != null) {
				receiver.stopStreams();
			}
		}

    public int getState(){
        return state;
    }

  public VideoController getController(){
    return (VideoController)this;
  }

  /**
   * A key set while closed is stored and applied by open; setSink and setSource below follow the
   * same rule.
   */
  public void setKey(byte[] k){
        key = k;
        if (receiver != null){
          receiver.setCipherKey(key);
        }
  }

  public void setSink(PlayerSinkListener s){
      sink = s;
        if (receiver != null){
          receiver.setSink(sink);
        }
  }

  public void setSource(PlayerSinkListener s){
      source = s;
        if (receiver != null){
          receiver.setSource(source);
        }
  }

  /**
   * Does nothing but print a message unless both renderer and receiver exist.
   */
  public void close(){

			// If the renderer or receiver are null, then
      // the stream has not been opened.
      if ((renderer == null) || (receiver == null)) {
          System.out.println("STVideoPlayer: video player not open");
      } else {
          // The receiver is reset and dropped before the renderer is cleared; nulling both lets
          // open run again.
          receiver.reset();
          receiver = null;

          renderer.clearStreams();
          renderer = null;

       		if (null != videoDevice) {
            	videoDevice.close();
        	}
        	if(null != videoComponent){
        	    videoComponent.releaseAll();
            }

          // Emits a state 0 event only if the state was not already 0.
          setState(0);
      }
  }

  public void open(VideoDeviceInfo info, int type){

      // Opening again while either part exists only prints a message; close must run first.
      if (renderer != null || receiver != null ) {
          System.out.println("STVideoPlayer: video player already open");
      } else {
			 renderer = new VideoStreamRenderer(this, videoDevice);
			 renderer.startWatchdog(type+portOffset);
			 renderer.setVisibleComponent(videoComponent);

       // The receiver is built on the renderer, so the renderer must exist first; the stored pause
       // flags, source, sink and key are applied to the receiver before state 1 is announced.
       receiver = new StreamReceiver(renderer, this,  5);

       if (streamPaused){
           receiver.pause();
       }
			 if (monitorPaused){
					 receiver.enableRenderer();
			 }

       if (source != null){
           receiver.setSource(source);
       }
       if (sink != null){
           receiver.setSink(sink);
       }

       if (key != null){
           receiver.setCipherKey(key);
       }

       setState(1); 
     }
  }
	public VideoDeviceInfo[] getVideoDevices(){

		// Always returns a new one-element array describing one available, preferred device with
		// ID 0.
		VideoDeviceInfo[] tempRet = new VideoDeviceInfo[1];
		tempRet[0] = new VideoDeviceInfo();
		tempRet[0].setDeviceName("Default Video Device");
		tempRet[0].setPreferredDevice(true);
		tempRet[0].setDeviceAvailable(true);
		tempRet[0].setDeviceID(0);
		return tempRet;
	}
  /**
   * Starts closed in state 0, with no component, receiver settings or pause flags; the given sink
   * is held for later renderers.
   */
  public VideoPlayer(VideoSink videoDevice){
		renderer = null;
		receiver = null;
		state = 0;
		lastEventType = 11;
		source=null;
		sink=null;
		key = null;
		streamPaused = false;
		monitorPaused = false;
		videoComponent = null;
		this.videoDevice = null;
		this.videoDevice = videoDevice;
  }
}
