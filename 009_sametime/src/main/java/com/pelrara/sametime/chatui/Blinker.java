package com.pelrara.sametime.chatui;

import java.awt.Frame;

/**
 * Blinks a frame's title on its own thread until terminateThread is called.
 */
public class Blinker implements Runnable {

	private static final String THREAD_NAME = "Kim's Thread #";

	private static int c_threadCount = 0;
	private Frame      m_frame;
	private boolean    m_blinkNow   = false;
	private boolean    m_continue   = true;
	private String     m_frameTitle;
	private String     m_blinkingMsg;
	private Thread     m_thread;


	///////////////////////////////////////////////////////////////////////////


	public Blinker (Frame frame, String blinkingMsg) {
		m_frame = frame;
		m_blinkingMsg = blinkingMsg;
		// The thread starts at once, so run() reads the frame title here, before any blinking
		// begins.
		m_thread = new Thread ( this, THREAD_NAME + (++c_threadCount) );
		m_thread.start();
	}

	public void run () {
		m_frameTitle = m_frame.getTitle();
		while ( m_continue ) {
			try {
				// Each pass alternates the message with and without two leading spaces; that is
				// the blink, one change every 500 ms.
				if ( m_blinkNow ) {
					m_frame.setTitle ( m_blinkingMsg );
					Thread.sleep (500);
					m_frame.setTitle ( "  " + m_blinkingMsg );
					Thread.sleep (500);
				}
				else { // not told to blink = go to bed.
					m_frame.setTitle ( m_frameTitle );
					// Sleeps until startBlinking or terminateThread calls notify; stopBlinking
					// alone does not wake it, so the title is restored only at the end of the
					// current blink pass.
					synchronized (this) { wait(); }
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Start the blink, wake up the thread!
	 *
	 */
	synchronized public void startBlinking() {
		m_blinkNow = true;
		this.notify();
	}

	/**
	 * Stop the blink.  Thread will go to wait state.
	 *
	 */
	public void stopBlinking() {
		m_blinkNow = false;
	}

	/**
	 * Shutdown the thread.
	 *
	 */
	synchronized public void terminateThread () {
		m_continue = false;

      // If we're in the sleep state (wait), wake up.
      notify();
	}


}
