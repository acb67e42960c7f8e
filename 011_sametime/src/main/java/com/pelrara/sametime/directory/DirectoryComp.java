/*
 * Offers the public directory API and tracks which Directory objects are open or awaiting replies.
 * Each request draws a unique id, records the target Directory in pendingDirectories and posts a
 * DirectoryEvent, which DirectoryChannelPart turns into a server message. Reply events return
 * through processSTEvent: open, list and search replies go to the Directory that made the request,
 * and service and all-directory results go to the registered listeners. openDirectories supplies
 * the handle for list, search and close requests.
 */
package com.pelrara.sametime.directory;

import com.pelrara.sametime.core.comparch.DuplicateObjectException;
import com.pelrara.sametime.core.comparch.STComp;
import com.pelrara.sametime.core.comparch.STCompPart;
import com.pelrara.sametime.core.comparch.STEvent;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.util.Debug;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/** Implements DirectoryService.
 */
public class DirectoryComp extends STComp implements DirectoryService {
	/**
	 * Created in the constructor; the two parts communicate only through posted DirectoryEvents.
	 */
	private DirectoryChannelPart channelPart = null;

	/**
	 * openDirectories maps each opened Directory to its server handle. pendingDirectories maps a
	 * request id to the Directory awaiting that reply.
	 */
	private Hashtable openDirectories, pendingDirectories;
	/**
	 * Replaced with a fresh copy on each add or remove, so notifyListeners can iterate a snapshot
	 * without locking.
	 */
	private Vector listeners = new Vector();

  /** constructor.
   *	@param session the STSession associated with this component
   *	@exception DuplicateObjectException if there is an object of the same name at the current level
   */
  public DirectoryComp (STSession session) throws DuplicateObjectException {
	  super("Directory", session); // throws DuplicateObjectException
	  this.openDirectories = new Hashtable();
	  this.pendingDirectories = new Hashtable();
	  this.channelPart = new DirectoryChannelPart(session);
	  session.registerComponent(getName(), this);
  }

	private void relayEvent(DirectoryEvent e) {
		notifyListeners(e);
	}

	/** closes an open directory */
	void closeDirectory(Directory directory) {
		// A request id is drawn even when the directory is not open; in that case nothing is
		// posted. Because the handle is removed first, later list or search calls on this
		// directory send the MAX_VALUE handle.
		Integer requestId = STCompPart.getUniqueId();
		Integer handle = (Integer)openDirectories.remove(directory);
		if(handle != null)
			postEvent(new DirectoryEvent(this, 2, requestId, 0, handle.intValue()));
	}

	private void handleQueried(DirectoryEvent e) {
		// Links every returned Directory back to this component, so its later open, list and
		// search calls come here.
		Directory[] directories = e.getDirectories();
		for(int i = 0; i < directories.length; ++i)
			directories[i].setDirectoryComp(this);
		notifyListeners(e);
	}

	private void handleResponse(DirectoryEvent e) {
		// Event ids 9 to 12 reach this method; the pending entry is removed for each reply. On
		// success (id 10), the handle is recorded and the chunk size becomes the directory's
		// maximum entry count.
		Directory directory = (Directory)pendingDirectories.remove(e.getRequestId());

		// a successful open reply carries the directory handle
		if(e.getId() == 10){
			openDirectories.put(directory, new Integer(e.getHandle()));
			directory.setMaxEntries(e.getChunkSize());
		}
		directory.processResponse(e);
	}

	protected void processSTEvent(STEvent event) {
		if(event instanceof DirectoryEvent)
			dispatchEvent((DirectoryEvent)event);
		else
			super.processSTEvent(event);
	}

	protected void start() {
		com.pelrara.sametime.core.util.Debug.println(this + " Started");
	}

	private void dispatchEvent(DirectoryEvent e) {
	    switch(e.getId()) {
		case 7:  // all-directories query failed
		case 13: // service available
			notifyListeners(e);
			e.setConsumed(true);
			break;

		case 8:  // all directories queried
			handleQueried(e);
			break;

		case 9:  // open failed
		case 10: // open succeeded
		case 11: // list failed
		case 12: // list response
			handleResponse(e);
			e.setConsumed(true);
			break;

		case 14: // service unavailable
			relayEvent(e);
		}   
	}

	/**
	 * If the directory is not open, Integer.MAX_VALUE is sent as the handle. The returned request
	 * id lets the caller match the reply that processResponse later delivers.
	 */
	Integer searchDirectory(Directory directory, String string, short sortCode) {
		Integer handle = (Integer)openDirectories.get(directory);
		if(handle == null) {
            System.err.println("Directory Error tried to query a directoy"
                               + "which is not currentlly open");
			handle = new Integer(Integer.MAX_VALUE);
        }
		Integer requestId = STCompPart.getUniqueId();
		pendingDirectories.put(requestId, directory);
		postEvent(new DirectoryEvent(this, 5,
									 requestId, handle.intValue(), sortCode,
									 string));
		return requestId;

	}

	/**
	 * flag becomes the event's "more" setting, which the channel part sends as FLAG_MORE.
	 */
	Integer listDirectory(Directory directory, boolean flag, short sortCode) {
		Integer handle = (Integer)openDirectories.get(directory);
		if(handle == null) {
            System.err.println("Directory Error tried to query a directoy"
                               + "which is not currentlly open");
			handle = new Integer(Integer.MAX_VALUE);
        }

        Integer requestId = STCompPart.getUniqueId();
		pendingDirectories.put(requestId, directory);
		postEvent(new DirectoryEvent(this, 3, requestId,
									 handle.intValue(), sortCode, flag));
		return requestId;
	}

  // ****************** Beginning of DirectoryService implementation *******************

  /** registers a DirectoryServiceListener with this component
   */
    public synchronized void addDirectoryServiceListener (DirectoryServiceListener listener) {
	// Copy-on-write: a notification already in progress keeps iterating the old Vector.
	Vector l = (Vector)listeners.clone();
	l.addElement(listener);
	listeners = l;
  }
  /** removes a DirectoryServiceListener from the listener list of this component
   */
    public synchronized void removeDirectoryServiceListener (DirectoryServiceListener listener) {
	Vector l = (Vector)listeners.clone();
	l.removeElement(listener);
	listeners = l;
  }

	/**
	 * The pending mapping is recorded before posting, so the open reply (event 9 or 10) can find
	 * its directory.
	 */
	void openDirectory(Directory directory) {
		Integer requestId = STCompPart.getUniqueId();
		pendingDirectories.put(requestId, directory);
		postEvent(new DirectoryEvent(this, 1,
									 requestId, directory));
	}

  /** requests the list of all directories
   */
    public void queryAllDirectories () {

	// The request id is not stored, because replies 7 and 8 go to listeners rather than to a
	// Directory.
	postEvent(new DirectoryEvent(this, 0,
								 STCompPart.getUniqueId()));
  }

  /******************* Beginning of events processing *********************/

  private void notifyListeners(DirectoryEvent e) {
	  
	  // The source is set to this component before delivery. Only ids 7, 8, 13 and 14 reach
	  // listeners; other ids call no method.
	  Enumeration l = listeners.elements();
	  e.setSource(this);
	  
	  while(l.hasMoreElements()) {
		  DirectoryServiceListener listener = (DirectoryServiceListener)l.nextElement();
		  switch(e.getId()) {
		  case 8:
			listener.allDirectoriesQueried(e);
			break;
			
		  case 7:
			listener.allDirectoriesQueryFailed(e);
			break;
			
		  case 13:
			listener.serviceAvailable(e);
			break;
			
		  case 14:
			listener.serviceUnavailable(e);
		  }
      }
  } // notifyListeners

} // class DirectoryComp
