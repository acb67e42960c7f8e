package com.pelrara.sametime.conference;

import com.pelrara.sametime.conference.event.STTokenEvent;
import com.pelrara.sametime.conference.event.STTokenListener;
import com.pelrara.sametime.connection.MCSInterface;

import java.util.Vector;

/**
 * Each request blocks on Thread_Monitor until the matching confirm callback sets Token_Status and
 * calls notifyAll.
 */
public class STToken extends STConferenceObject {

	//
	// Token States
	//
	public static final byte TOKEN_STATUS_UNKNOWN = -1;
	public static final byte TOKEN_NOT_IN_USE = 0;           // token not currently in use, anyone can grab it
	public static final byte TOKEN_SELF_GRABBED = 1;         // token currently held by self
	public static final byte TOKEN_OTHER_GRABBED = 2;        // token currently held by another place member
	public static final byte TOKEN_SELF_INHIBITED = 3;       // token currently inhibited by self
	public static final byte TOKEN_OTHER_INHIBITED = 4;      // token currently inhibited by another place member
	public static final byte TOKEN_SELF_RECIPIENT = 5;       // token destined for self
	public static final byte TOKEN_SELF_GIVING = 6;          // token being given by self to someone else
	public static final byte TOKEN_OTHER_GIVING = 7;         // token being given by another user

	//
	// Instance Data
	//
  private int Token_ID = 0;
  private Vector Token_Listeners = new Vector();
  private MCSInterface MCS_Interface = null;

  /**
   * The callbacks lock only this monitor and never the token itself, so they can run while a
   * synchronized request method holds the token.
   */
  private Object Thread_Monitor = new Object();	// lock waited on during synchronous calls
  /**
   * The status stays unknown until the first confirm arrives.
   */
  private byte Token_Status = TOKEN_STATUS_UNKNOWN;	// current token status
  private boolean Give_Pending = false;

	////////////////////////////////////////////////////////////////
	//    C O N S T R U C T O R       S E C T I O N              //
	////////////////////////////////////////////////////////////////
  protected STToken(int id, MCSInterface mcs) {
  	Token_ID = id;
  	MCS_Interface = mcs;
  }

	////////////////////////////////////////////////////////////////
	//    M C S     I N T E R F A C E        S E C T I O N       //
	////////////////////////////////////////////////////////////////
  public synchronized int test() throws Exception {
  	// The request is sent while this monitor is held. A confirm on another thread then waits until
  	// wait() releases the lock, so its notifyAll is not lost.
  	synchronized(Thread_Monitor) {
	    try {
      	MCS_Interface.tokenTestRequest(Token_ID);
        // There is no timeout; the call returns only after a confirm callback notifies.
        Thread_Monitor.wait();
      }
    	catch (InterruptedException ie) {
      	// Only the interruption message survives in the new exception.
      	throw new Exception(ie.getMessage());
      }
    }

    // This is the raw status byte that testConfirm stored.
    return Token_Status;
  }


  public synchronized boolean grab() throws Exception {
  	synchronized(Thread_Monitor) {
	    try {
      	MCS_Interface.tokenGrabRequest(Token_ID);
        Thread_Monitor.wait();
      }
      catch (InterruptedException ie) {
      	throw new Exception(ie.getMessage());
      }
    }

    // True only when grabConfirm received status 0.
    return ((Token_Status == TOKEN_SELF_GRABBED) ? true : false);
  }

  public synchronized boolean inhibit() throws Exception {
  	synchronized(Thread_Monitor) {
	    try {
      	MCS_Interface.tokenInhibitRequest(Token_ID);
        Thread_Monitor.wait();
      }
      catch (InterruptedException ie) {
      	throw new Exception(ie.getMessage());
      }
    }

    return ((Token_Status == TOKEN_SELF_INHIBITED) ? true : false);
  }

  public synchronized boolean give(int placeMemberID) throws Exception {
    boolean      rv = false;

    // The give is sent only while we hold the token; otherwise it returns false without a request.
    if (Token_Status == TOKEN_SELF_GRABBED) {
      synchronized(Thread_Monitor) {
        try {
          MCS_Interface.tokenGiveRequest(Token_ID, placeMemberID);
          Thread_Monitor.wait();
        }
        catch (InterruptedException ie) {
          throw new Exception(ie.getMessage());
        }
      }

      // A failed give leaves the status unchanged, so it normally stays TOKEN_SELF_GRABBED.
      rv = ((Token_Status == TOKEN_OTHER_GRABBED) ? true : false);
    }

    return rv;
  }

  /**
   * Fire and forget: no confirm is awaited.
   */
  public synchronized void pleaseRequest() throws Exception {
  	MCS_Interface.tokenPleaseRequest(Token_ID);
  }

  public synchronized boolean release() throws Exception {

  	// This is checked locally; if the token is not held, no request is sent.
  	if (Token_Status != TOKEN_SELF_GRABBED)
    	return false;

  	synchronized(Thread_Monitor) {
    	try {
      	MCS_Interface.tokenReleaseRequest(Token_ID);
        Thread_Monitor.wait();
      }
    	catch (InterruptedException ie) {
      	throw new Exception(ie.getMessage());
      }
    }

    return ((Token_Status == TOKEN_NOT_IN_USE) ? true : false);
  }

  /**
   * Acts only after giveIndication set Give_Pending, so repeated calls are ignored. 0 accepts and
   * 0x0F rejects. An accept marks the token held locally without waiting for a confirm.
   */
  public synchronized void giveResponse(boolean decision) throws Exception {
    if (Give_Pending) {
      MCS_Interface.tokenGiveResponse(Token_ID, (byte)((decision == true) ? 0 : 0x0F));	// accept : reject
      if (decision == true)
      	Token_Status = TOKEN_SELF_GRABBED;
      Give_Pending = false;
    }
  }

	////////////////////////////////////////////////////////////////
	//     B E A N     S E C T I O N                              //
	////////////////////////////////////////////////////////////////
  public int getTokenID() {
  	return Token_ID;
  }

  public void addTokenListener(STTokenListener l) {
  	Token_Listeners.addElement(l);
  }

  public void removeTokenListener(STTokenListener l) {
  	Token_Listeners.removeElement(l);
  }

	////////////////////////////////////////////////////////////////
	//     C A L L B A C K    S E C T I O N                       //
	////////////////////////////////////////////////////////////////
 /** testConfirm callback */
  protected void testConfirm(byte status) {
  	synchronized(Thread_Monitor) {
	    Token_Status = status;
	    Thread_Monitor.notifyAll();
    }
  }

 /** grabConfirmed callback */
  protected void grabConfirm(byte status) {
  	// Status 0 means success. A failure resets only a self-grabbed status; any other state is
  	// kept.
  	synchronized(Thread_Monitor) {
	    if (status == 0)
      	Token_Status = TOKEN_SELF_GRABBED;
	    else {
      	if (Token_Status == TOKEN_SELF_GRABBED)
        	Token_Status = TOKEN_STATUS_UNKNOWN;
      }
	    Thread_Monitor.notifyAll();
    }
  }

 /** inhibitConfirmed callback */
  protected void inhibitConfirm(byte status) {
  	synchronized(Thread_Monitor) {
	    if (status == 0)
      	Token_Status  = TOKEN_SELF_INHIBITED;
	    else {
      	if (Token_Status == TOKEN_SELF_INHIBITED)
        	Token_Status = TOKEN_STATUS_UNKNOWN;
      }
	    Thread_Monitor.notifyAll();
    }
  }

 /** giveConfirmed callback */
  protected void giveConfirm(byte status) {
  	// A failed give leaves Token_Status as it was.
  	synchronized(Thread_Monitor) {
	    if (status == 0)
      	Token_Status = TOKEN_OTHER_GRABBED;
	    Thread_Monitor.notifyAll();
    }
  }

 /** releaseConfirmed callback */
  protected void releaseConfirm(byte status) {
   	synchronized(Thread_Monitor) {
	    if (status == 0)
      	Token_Status = TOKEN_NOT_IN_USE;
	    else {
        // the release failed
        if (Token_Status == TOKEN_NOT_IN_USE)
          Token_Status = TOKEN_STATUS_UNKNOWN;
      }
    	Thread_Monitor.notifyAll();
    }
  }
 /** giveIndicated callback */
  protected void giveIndication(int from) {
    // With listeners, the answer arrives later through giveResponse, after the event of type 400
    // is handled. Without listeners the give is rejected at once, and a send failure is only
    // printed.
    if (Token_Listeners.size() > 0) {	  // any listeners ?
      // ask user if they will receive the token; send a TokenEvent to the
      // UI listeners and wait for their response

      Give_Pending = true;
      STTokenEvent te = new STTokenEvent(400,
      																	 this, Token_Listeners);
      te.setGiverId(from);
      te.post();
    }
    else {	// no listeners - silently deny request
      try {
        MCS_Interface.tokenGiveResponse(Token_ID,
        														 (byte)(0x0F)); // reject
      }
      catch (Exception e) {
      	e.printStackTrace();
      }
    }

  }
} // STToken
