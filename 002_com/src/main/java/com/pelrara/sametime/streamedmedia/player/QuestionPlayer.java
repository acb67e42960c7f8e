package com.pelrara.sametime.streamedmedia.player;

import com.pelrara.sametime.diagnostics.Diagnostic;
import com.pelrara.sametime.streamedmedia.event.MediaControllerEvent;
import com.pelrara.sametime.streamedmedia.event.MediaControllerListener;
import com.pelrara.sametime.streamedmedia.QuestionController;
import com.pelrara.sametime.streamedmedia.PlayerSinkListener;

import java.awt.Component;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Special-purpose controller for the question stream.
 *
 */
public class QuestionPlayer implements StreamStartListener, MediaControllerEventReceiver, QuestionController {

	
	private QuestionStreamRenderer questionController = null;
	private StreamReceiver player = null;
	

	private int state = 0;

	private Vector listeners = new Vector();

	private PlayerSinkListener source = null;
	private PlayerSinkListener sink = null;
	
	/*
	 * Data passed to setData, kept here until the player is opened.
	 */
	private byte[] pendingData = null;


	/* 
	 * The flag variables are used to store requests for scrolling and resume/pause,etc.
	 * that happen before the player is open. If the player is open the requests
	 * used to resume/pause/pauseScroll are relayed directly to the player object.
	 */
	private boolean streamPaused = false;
	private boolean monitorPaused = false;
	
	
	
	private StreamQuestionComponent viewable = null;

	private static Diagnostic log = Diagnostic.getDiagnostic(QuestionPlayer.class.getName());
	
	/**
	 * Stream start notification; the question player does nothing here.
	 */
	public void onStreamStart() {
	}
	

	/**
	 * Changing state notifies listeners only when the value really changes, so repeated open/close
	 * calls do not fire duplicate state events.
	 */
	private void setState(int newState) {
		MediaControllerEvent event = null;
		if (state != newState) {
			state = newState;
			event = new MediaControllerEvent(1, this);
			event.setComponentState(state);
			onControllerEvent(event);
		}		
		return;
	}

	
    /**
     * Delivers a controller event to all registered listeners.
     * 
     */
	public void onControllerEvent(MediaControllerEvent event) {
		MediaControllerListener listener = null;
		Vector temp = null;
		Enumeration enumvar;
		
		synchronized (listeners) {
			// Listeners are delivered from a snapshot so a listener may add or remove listeners
			// during delivery without disturbing the loop.
			temp = (Vector)listeners.clone();
		}
		
		for (enumvar = temp.elements(); enumvar.hasMoreElements();) {
			listener = (MediaControllerListener)enumvar.nextElement();
			event.deliver(listener);
		}			
		
		return;
	}


    /**
     * Removes a controller listener.
     * 
     */
	public void removeMediaControllerListener(MediaControllerListener listener) {
		listeners.removeElement(listener);
		return;
	}


    /**
     * Adds a controller listener.
     * 
     */
	public void addMediaControllerListener(MediaControllerListener listener) {
		MediaControllerEvent event = null;
		
		// A new listener is immediately told the current state, so it never has to query before
		// the first change arrives.
		listeners.addElement(listener);
		event = new MediaControllerEvent(1, this);
		event.setComponentState(state);
		event.deliver(listener);	
		return;
	}


    /**
     * Returns the viewable component used to scroll through the questions.
     * 
     */
    public Component getViewableComponent() {
    	log.detail("STQP getViewableComponent - entry...");
    	// The component is created lazily and reused; if the renderer already exists it is
    	// attached now, otherwise open() attaches it later.
    	if (this.viewable == null) {
			this.viewable = new StreamQuestionComponent();
    	}
		if (questionController != null){
			questionController.setVisibleComponent(this.viewable);
		}
    	return this.viewable;
    }


    /**
     * Used to query if the question stream scroll is paused.
     * 
     */
	public boolean isMonitorPaused() {
		return monitorPaused;
	}

	
    /**
     * Used to resume scrolling through the question stream.
     * 
     */
	public void resumeMonitor() {
		MediaControllerEvent event = null;
		// Events fire only on an actual transition, so repeated calls are no-ops.
		if (monitorPaused == true) {
			monitorPaused = false;
	    	if (player != null) {
	    		player.disableRenderer();
	    	}
			event = new MediaControllerEvent(9, this);
			onControllerEvent(event);
		}
		return;
	}

	
    /**
     * Used to pause scrolling through the question stream.
     * 
     */
	public void pauseMonitor() {
		MediaControllerEvent event = null;
		// Pausing the monitor enables the receiver's renderer while resuming disables it; this
		// pairing matches what open() applies when monitorPaused is set.
		if (monitorPaused == false) {
			monitorPaused = true;
	    	if (player != null) {
	    		player.enableRenderer();
	    	}
			event = new MediaControllerEvent(8, this);
			onControllerEvent(event);
		}
		return;
	}

	
    /**
     * Queries if the question stream is paused.
     * 
     */
	public boolean isStreamPaused() {
		return streamPaused;
	}
	
	
    /**
     * Used for RAP only! Flushes the question stream.
     * 
     */
	public void RAPflushStream() {
		if (player != null) {
    		player.flushStreams();
		}
		return;
	}
	
	
    /**
     * Resumes the question stream.
     * 
     */
	public void resumeStream() {
		MediaControllerEvent event = null;
		// The flag is kept even with no receiver so open() can replay the paused state.
		if (streamPaused == true) {
			streamPaused = false;
			if (player != null) {
				player.resume();
			}		
			event = new MediaControllerEvent(3, this);
			onControllerEvent(event);
		}
		return;
	}
	
	
    /**
     * Used for RAP only! Passes the paused flag on to the receiver.
     * 
     */
	public void RAPresumeStream(boolean pauseStream) {
		if (player != null) {
			player.setStreamsPaused(pauseStream);
		}
		return;
	}

	
    /**
     * Pauses the question stream.
     * 
     */
	public void pauseStream() {
		MediaControllerEvent event = null;
		if (streamPaused == false) {
			streamPaused = true;
			if (player != null) {
				player.pause();
			}
			event = new MediaControllerEvent(2, this);
			onControllerEvent(event);
		}
		return;
	}
	
	
    /**
     * Used for RAP only! Stops the question stream.
     * 
     */
	public void RAPpauseStream() {
		if (player != null) {
			player.stopStreams();
		}
		return;
	}

	
    /**
     * Returns the current state of the player.
     * 
     * @return the current state of the player.
     * @see MediaController
     */
	public int getState() {
		return state;
	}

	
    /**
     * Returns the question stream.
     * 
     * @return the question stream.
     */
	public QuestionController getController() {
		return this;
	}
	
	
    /**
     * Sets the key data for the stream.
     * 
     */
	public void setData(byte[] data) {
		// Key data is kept so a later open() can hand it to the new receiver.
		pendingData = data;
		if (player != null) {
			player.setCipherKey(pendingData);
		}
		return;
	}

	
    /**
     * Sets the sink listener.
     * 
     */	
	public void setSink(PlayerSinkListener sink) {
		this.sink = sink;
		if (this.player != null) {
			this.player.setSink(this.sink);
		}
		return;
	}
	
	
    /**
     * Sets the source listener.
     * 
     */
	public void setSource(PlayerSinkListener source) {
		this.source = source;
		if (this.player != null) {

			this.player.setSource(this.source);
		}
		return;
	}

	
    /**
     * Closes the stream.
     * 
     */
	public void close() {
		// Both objects are created together in open() and cleared together here; state 0 is only
		// entered after both are released.
		if (questionController != null && player != null) {
	    	player.reset();
			player = null;
			questionController.clearStreams();
			questionController = null;
			this.setState(0);
		}
		else {
			log.info("STQuestionPlayer: question player not open");
		}
		return;
	}


    /**
     * Opens up the question stream connection.
     * 
     */
	public void open(int streamId) {	
		// Open only when fully closed; a second open is logged and ignored rather than replacing
		// the live receiver.
		if (questionController == null && player == null) {
			questionController = new QuestionStreamRenderer(this);
			this.questionController.startStream(streamId);
			// viewable may still be null here if getViewableComponent has not been called yet;
			// that call attaches it later.
			questionController.setVisibleComponent(viewable);
			player = new StreamReceiver(questionController, this, 5);
			
			// Requests made before opening (pause, monitor pause, source, sink, key) are replayed
			// onto the new receiver before the state becomes 1.
			if (streamPaused) {
				player.pause();
			}
			if (monitorPaused) {
				player.enableRenderer();
			}
			if (source != null) {
				player.setSource(source);
			}
			if (sink != null) {
				player.setSink(sink);
			}
			if (pendingData != null) {
				player.setCipherKey(pendingData);
			}
			this.setState(1);
		}
		else {
			log.info("STQuestionPlayer: question player already open");
		}
		return;
	}
	
}
