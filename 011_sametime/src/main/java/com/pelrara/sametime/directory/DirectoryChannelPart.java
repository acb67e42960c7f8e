/*
 * Carries directory requests between the component tree and the directory server over one shared
 * channel. Request events arrive through processSTEvent and are routed by dispatchEvent to senders
 * that write NDR-encoded messages. If no channel is open yet, the senders queue the request, and
 * channelOpened replays the queue. Each sent request is kept in pendingEvents by request id until
 * its reply arrives; the reply handlers parse it into a new DirectoryEvent and post it. The
 * channel is torn down once no replies are outstanding and no directory handles remain open. When
 * the channel fails or closes with an error, every outstanding request is failed.
 */
package com.pelrara.sametime.directory;

import com.pelrara.sametime.community.Channel;
import com.pelrara.sametime.community.ChannelEvent;
import com.pelrara.sametime.community.ChannelListener;
import com.pelrara.sametime.community.ChannelService;
import com.pelrara.sametime.community.CommunityService;
import com.pelrara.sametime.community.LoginEvent;
import com.pelrara.sametime.community.LoginListener;
import com.pelrara.sametime.community.ServiceEvent;
import com.pelrara.sametime.community.ServiceListener;
import com.pelrara.sametime.core.comparch.DuplicateObjectException;
import com.pelrara.sametime.core.comparch.STCompPart;
import com.pelrara.sametime.core.comparch.STEvent;
import com.pelrara.sametime.core.comparch.STEventListener;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.constants.EncLevel;
import com.pelrara.sametime.core.constants.STError;
import com.pelrara.sametime.core.types.STGroup;
import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.core.types.STObject;
import com.pelrara.sametime.core.types.STUser;
import com.pelrara.sametime.core.util.Debug;
import com.pelrara.sametime.core.util.NdrInputStream;
import com.pelrara.sametime.core.util.NdrOutputStream;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/** Performs the communication with the directory server.
 *  It translates DirectoryEvents into Sametime protocol messages which are
 *  send over a channel. It also parses messages recieved from the directory
 *  server and converts them to directory events which are passed into the
 *  component tree. A channel is opened to the directory server whenever
 *  a request needs to be made. 
 */

public class DirectoryChannelPart extends STCompPart implements LoginListener, ServiceListener, ChannelListener {
	private CommunityService communityService;

	/**
	 * pendingEvents maps a request id to the request event that was sent and still awaits a reply.
	 * openHandles holds each handle reported by a successful open reply, with the same Integer as
	 * key and value. The channel is only destroyed when both are empty.
	 */
	private Hashtable pendingEvents, openHandles;
	/**
	 * Requests that arrived while the channel was missing or not yet open, in arrival order;
	 * channelOpened replays them and failAllPending fails them.
	 */
	private Vector queuedEvents;

	private ChannelService channelService;

  /** constructor called from the component */
  public DirectoryChannelPart (STSession session) throws DuplicateObjectException {
    super("Directory", session);
	this.queuedEvents = new Vector();
	this.pendingEvents = new Hashtable();
	this.openHandles = new Hashtable();

	// Both service fields come from the same "STBase" component API, cast to two different
	// interfaces.
	this.channelService = (ChannelService)session.getCompApi("STBase");
	this.communityService = (CommunityService)session.getCompApi("STBase");
  }

  /**
   * Event id 13 is routed by DirectoryComp to each listener's serviceAvailable.
   */
  public void serviceAvailable (ServiceEvent e) {
	  // 26 is the directory service type
	  if(e.getServiceType() == 26)
		  postEvent(new DirectoryEvent(this, 13));
  }

  /**
   * After login, asks the community service to sense service type 26; a matching serviceAvailable
   * callback then announces the directory service.
   */
  public void loggedIn (LoginEvent e) {
	  communityService.senseService(26);
  }

  public void loggedOut (LoginEvent e) {
  }

	/**
	 * Null whenever no channel exists: set by openChannel, and reset on open failure, on close,
	 * and when nothing remains pending or open.
	 */
	private Channel channel = null;

  /**
   * Fills channelService only if the constructor left it null and the listener is a
   * ChannelService; any other listener is ignored.
   */
  public void setListener(STEventListener l) {
	  if(channelService == null && l instanceof ChannelService)
		  channelService = (ChannelService)l;
  }

  /**
   * Creates a channel to service type 26 with no encryption and an empty STId. The listener is
   * added before open() so that the open, failure, close and message callbacks all reach this
   * object.
   */
  private void openChannel() {
	  channel = channelService.createChannel(26,
											 28,
											 5,
											 EncLevel.ENC_LEVEL_NONE, null, new STId("", ""));
	  channel.addChannelListener(this);
	  channel.open();
  }

	/**
	 * MORE and NONE are sent as list-request flags; CHUNKED and COMPLETE are tested as bits of the
	 * mask in list and search replies.
	 */
	static final public int FLAG_MORE     = 1;
	static final public int FLAG_NONE     = 0;
	static final public int FLAG_COMPLETE = 4;
	static final public int FLAG_CHUNKED  = 2;

	/**
	 * Written into the flags field of a search request; it is the only flags value for which
	 * sendRequest appends the search string.
	 */
	static final public int SEARCH_BY_NAME = 8;
	
	static final public int SORT_ASC  = 1;
	static final public int SORT_NONE = 0;

	/**
	 * MSG_SEARCH carries both list and search requests, and their replies arrive with the same
	 * type. MSG_CLOSE carries close requests.
	 */
	static final public short MSG_SEARCH = 3;
	static final public short MSG_CLOSE = 2;
	static final public short MSG_LIST = 1;
	static final public short MSG_OPEN = 0;


	/**
	 * Close is sent only on an open channel; otherwise the request is dropped rather than queued.
	 * No pending entry is added, so no reply is awaited, and the handle is removed from
	 * openHandles right away.
	 */
	private void sendCloseRequest(DirectoryEvent event) {
		if(channel == null || !channel.isOpen()) return;

		try {
			NdrOutputStream out = new NdrOutputStream();
			
			out.writeInt(event.getRequestId().intValue());
			out.writeInt(event.getHandle());
			
			channel.sendMsg(MSG_CLOSE, out.toByteArray(), false);
			openHandles.remove(new Integer(event.getHandle()));

			// If this was the last open handle and no replies are outstanding, the channel is
			// closed with reason 0 and forgotten, so the next request opens a new one.
			if(openHandles.isEmpty() && pendingEvents.isEmpty()) {
				Debug.println("destroying Directory channel");
				channel.close(0, null);
				channel.removeChannelListener(this);
				channel = null;
			}
		} catch (IOException e) { e.printStackTrace(); }
	}

	/**
	 * Sends the chunk size as the sortCode and SEARCH_BY_NAME as the flags, which makes
	 * sendRequest append the search string.
	 */
	private void handleSearch(DirectoryEvent event) {
		sendRequest(event, event.getRequestId(), event.getHandle(),
					event.getChunkSize(),
					SEARCH_BY_NAME, event.getSearchString());
	}


	/**
	 * Sends FLAG_MORE when the event asks for more entries and FLAG_NONE otherwise; with either
	 * flag the empty details string is not written.
	 */
	private void handleListRequest(DirectoryEvent event) {
		Integer requestId = event.getRequestId();
		int flags = event.isMore() ?
			FLAG_MORE :FLAG_NONE;
		sendRequest(event, requestId, event.getHandle(),
					event.getChunkSize(), flags, "");
	}

  /**
   * The queue is copied and cleared before replay, so any event queued during replay goes into the
   * fresh queue and not into the list being iterated. Replay keeps arrival order.
   */
  public void channelOpened (ChannelEvent event) {
	  Debug.assert_(event.getChannel() == channel);
	  if(!queuedEvents.isEmpty()) {
		  Vector l = (Vector)queuedEvents.clone();
		  queuedEvents.removeAllElements();
		  for(int i = 0; i < l.size(); ++i)
			  dispatchEvent((DirectoryEvent)(l.elementAt(i)));
	  }
  }

	/**
	 * Rejects negative counts and counts above the bytes still unread, which bounds the array the
	 * caller allocates. For example, a count of 1000 with 40 bytes left throws IOException.
	 */
	private static int readCount(DataInputStream in) throws IOException {
		int count = in.readInt();
		if (count < 0 || count > in.available())
			throw new IOException("Invalid element count: " + count);
		return count;
	}

	/**
	 * Reply layout: request id, reason, and on success a count followed by that many Directory
	 * records. A reply whose id is not pending is ignored. Success posts event 8 with the
	 * directories, and failure posts event 7 with the reason.
	 */
	private void handleQueriedReply(byte [] data) {
		try {
			NdrInputStream in = new NdrInputStream(data);
			Integer requestId = new Integer(in.readInt());
			if(!pendingEvents.containsKey(requestId)) {
				return;
			}
			pendingEvents.remove(requestId);
			
			DirectoryEvent	event;

			int reason = in.readInt();
			if (STError.VpkSucceeded(reason)) {
				int len    = readCount(in);
				Directory[] dir = new Directory[len];
				for(int x = 0; x < len; ++x)
					dir[x] = new Directory(in);
				event = new DirectoryEvent(this, 8, requestId, dir);
			} else {
				event = new DirectoryEvent(this, 7, requestId, reason, 0);
			}
			postEvent(event);
		}
		catch (IOException e) { e.printStackTrace(); }
	}
		
	/**
	 * Reply layout: request id, reason, and on success an int, a chunk-size int and a short
	 * attribute. Success posts event 10, and failure posts event 9 with the reason.
	 */
	private void handleOpenReply(byte [] data) {
		try {
			DataInputStream in = new NdrInputStream(data);
			Integer requestId = new Integer(in.readInt());
			
			if(!pendingEvents.containsKey(requestId)) {
				return;
			}
			pendingEvents.remove(requestId);
			
			DirectoryEvent	event;

			int reason = in.readInt();
			if (STError.VpkSucceeded(reason)) {
				int entries= in.readInt();
				int max_chunk = in.readInt();
				short attr = in.readShort();
				event = new DirectoryEvent(this, 10, requestId, entries, max_chunk, attr);
				
				// The first int after the reason is recorded in openHandles, so the channel stays
				// up until a close request for that value is sent or the channel closes.
				Integer entriesHandle = new Integer(entries);
				openHandles.put(entriesHandle, entriesHandle);
			} else {
				event = new DirectoryEvent(this, 9, requestId, reason, 0);
			}
			postEvent(event);
		}
		catch (IOException e) { e.printStackTrace(); }
	}
		
	/**
	 * Reply layout: request id, reason, then on success an ignored int, a flag mask, an extra int
	 * only under protocol version 4, a count and the entries. A mask of 6 gives chunked and
	 * complete; a mask of 2 gives chunked only.
	 */
	private void handleListReply(byte [] data) {
		try {
			DataInputStream in = new NdrInputStream(data);
			Integer requestId = new Integer(in.readInt());
			
			if(!pendingEvents.containsKey(requestId)) {
				return;
			}
				
			pendingEvents.remove(requestId);
				
			DirectoryEvent	event;

			int reason = in.readInt();
			if (STError.VpkSucceeded(reason)) {
				boolean chunked, complete;
				int mask, count;
				
				in.readInt();
				mask = in.readInt();
				chunked  = ((mask & FLAG_CHUNKED) != 0x00);
				complete = ((mask & FLAG_COMPLETE) != 0x00);
				
				// protocol version 4 carries an extra field
				if (channel.getProtocolVersion() == 4)
					in.readInt();
				
				count = readCount(in);
				STObject [] directory = new STObject[count];
				// Type 1 entries read three strings into an STGroup. Type 0 entries read four
				// strings; the fourth is discarded and the STUser gets "" in its third argument.
				// Any other type reads nothing and leaves its slot null.
				for (int i = 0; i < count; ++i) {
					short type = in.readShort();
					if (type == 1)
						directory[i] = new STGroup(new STId(in.readUTF(), ""), in.readUTF(), in.readUTF());
					if (type == 0) {
						directory[i] = new STUser(new STId(in.readUTF(), ""), in.readUTF(), "", in.readUTF());
						in.readUTF();
					}
				}
				event = new DirectoryEvent(this, 12, requestId, directory, chunked, complete);
			} else {
				event = new DirectoryEvent(this, 11, requestId, reason, 0);
			}
			postEvent(event);
		}
		catch (IOException e) { e.printStackTrace(); }
	}

  /**
   * Directory events coming down the component tree are routed to dispatchEvent; all other events
   * go to the superclass.
   */
  public void processSTEvent(STEvent event) {
	  if(event instanceof DirectoryEvent)
		  dispatchEvent((DirectoryEvent)event);
	  else
		  super.processSTEvent(event);
  }
		
	/** Routes a directory request event to the method that sends it. */
  protected void dispatchEvent(DirectoryEvent e) {
	    // Ids not listed here, such as the reply events 7 to 14 that this part posts itself, are
	    // left unconsumed.
	    switch(e.getId()) {
		case 0: // query all directories
			sendAllRequest(e);
			e.setConsumed(true);
			break;

		case 2: // close
			sendCloseRequest(e);
			e.setConsumed(true);
			break;

		case 3: // list
			handleListRequest(e);
			e.setConsumed(true);
			break;

		// An open request goes to sendListRequest, which sends message type 1.
		case 1: // open
			sendListRequest(e);
			e.setConsumed(true);
			break;

		case 5: // search
			handleSearch(e);
			e.setConsumed(true);
			break;

	    }
	    
  } // dispatchEvent

  /**
   * Request ids are mapped to failure ids: query-all 0 becomes 7, open 1 becomes 9, and list 3
   * and search 5 become 11. Close (2) requests get no failure event.
   */
  private void failPending(Enumeration l, int reason) {
	  // Both the pendingEvents values and the queued elements are original request events, so
	  // their ids select the matching failure id.
	  while(l.hasMoreElements()) {
		  DirectoryEvent old = (DirectoryEvent)(l.nextElement());
		  int failID = 0;
		  switch(old.getId()) {
		  case 0:
			  failID = 7; break;
		  case 1:
			  failID = 9; break;
		  case 3:
		  case 5:
			  failID = 11; break;
		  }
		  if(failID != 0)
			  postEvent(new DirectoryEvent(this, failID, old.getRequestId(), reason, 0));
	  }
  }

  /**
   * Pending and queued requests are failed with the same reason. Both containers are then emptied,
   * so later replies for those ids fail the containsKey checks and are ignored.
   */
  private void failAllPending(int reason) {
	  failPending(pendingEvents.elements(), reason);
	  failPending(queuedEvents.elements(), reason);
	  queuedEvents.removeAllElements();
	  pendingEvents.clear();
  }

	/**
	 * With a nonzero reason, the failure events for outstanding requests are posted before event
	 * 14, and for one specific reason code the service is sensed again. With reason 0, queued
	 * requests are left in place.
	 */
	public void channelOpenFailed (ChannelEvent e) {
	  Debug.assert_(e.getChannel() == channel);
	  Debug.println("DirectoryImpl.onOpenFailed(Channel, reason, data)");
	  Debug.println("open Channel failed. reason = " + e.getReason());
	  if(e.getReason() != 0) {
		  DirectoryEvent event = new DirectoryEvent(this, 14, e.getReason());
		  failAllPending(e.getReason());
		  if(e.getReason() == -2147483635)
			  communityService.senseService(26);

		  postEvent (event);
	  }
	  // Dropping the channel reference makes the next request open a new channel.
	  channel.removeChannelListener(this);
	  channel = null;
  }

  /**
   * Unlike an open failure, event 14 is posted here before the per-request failures, and the
   * service is always sensed again for a nonzero reason. With reason 0, pending and queued
   * requests are kept.
   */
  public void channelClosed(ChannelEvent e) {
	  Debug.assert_(e.getChannel() == channel);
	  Debug.println("DirectoryImpl.onClosed(Channel, reason, data)");
	  Debug.println("Channel closed. reason = " + e.getReason());
	  if(e.getReason() != 0) {
		  DirectoryEvent event = new DirectoryEvent(this, 14, e.getReason());

		  postEvent(event);
		  failAllPending(e.getReason());
		  communityService.senseService(26);
	  }
	  // Handles belong to the closed channel, so they are cleared regardless of reason; this stops
	  // them from keeping a later channel alive.
	  openHandles.clear();
	  channel.removeChannelListener(this);
	  channel = null;
  }

  /**
   * Message types 0, 1 and 3 go to their reply parsers, and other types are ignored.
   */
  public void channelMsgReceived(ChannelEvent event) {
	  Debug.assert_(event.getChannel() == channel);
	  
	  byte [] data = event.getData();
	  switch (event.getMessageType()) {
	  case 0: // reply to the all-directories query
		  handleQueriedReply(data);
		  break;
		  
	  case 1: // reply to an open request
		  handleOpenReply(data);
		  break;
		  
    case MSG_SEARCH:
		handleListReply(data);
		break;

	}
	// This check runs after every message. For example, when the reply to an all-directories query
	// removes the only pending entry and no handles are open, the channel closes at once.
	if(openHandles.isEmpty() && pendingEvents.isEmpty()) {
		Debug.println("destroying Directory channel");
		channel.close(0, null);
		channel.removeChannelListener(this);
		channel = null;
	}
  } // channelMsgReceived

  /**
   * start and stop register and unregister this part for service and login callbacks; loggedIn is
   * what triggers service sensing.
   */
  public void start() {
	  Debug.println(this + ": Start Called.");
	  Debug.assert_(channelService != null);

	  communityService.addServiceListener(this);
	  communityService.addLoginListener(this);
  } // start

  public void stop() {
	  Debug.println(this + ": Stop Called.");
	  communityService.removeServiceListener(this);
	  communityService.removeLoginListener(this);
  } // stop

	/**
	 * With no channel, this opens one and queues the event for channelOpened to replay. The event
	 * is stored in pendingEvents before sending so that handleOpenReply can match it. The body is
	 * the request id followed by the directory's own writeTo encoding.
	 */
	private void sendListRequest(DirectoryEvent e) {
		if(channel == null) {
			openChannel();
			queuedEvents.addElement(e);
			return;
		}
		if(!channel.isOpen()){ queuedEvents.addElement(e); return; }
		Integer requestId = e.getRequestId();
		pendingEvents.put(requestId, e);
		try {
			NdrOutputStream out = new NdrOutputStream();
			out.writeInt(requestId.intValue());
			e.getDirectory().writeTo(out);

			// message type 1: open request
			channel.sendMsg((short) 1, out.toByteArray(), false);
		} catch (IOException ex) { ex.printStackTrace(); }
	}

	/**
	 * Shared by list and search requests. sortCode is written as a short and flags as an int, and
	 * the details string follows only when flags equals SEARCH_BY_NAME.
	 */
	private void sendRequest(DirectoryEvent e, Integer requestId,
							 int handle, short sortCode,
							 int flags, String details) {
		if(channel == null) {
			queuedEvents.addElement(e);
			openChannel();
			return;
		}
		if(!channel.isOpen()){ queuedEvents.addElement(e); return; }
		pendingEvents.put(requestId, e);
		try {
			NdrOutputStream out = new NdrOutputStream();
			out.writeInt(requestId.intValue());
			out.writeInt(handle);
			out.writeShort(sortCode);
			out.writeInt(flags);
			if(flags == SEARCH_BY_NAME)
				out.writeUTF(details);
			channel.sendMsg(MSG_SEARCH, out.toByteArray(), false);
		} catch (IOException ex) { ex.printStackTrace(); }
	}

	/**
	 * The body is just the request id; handleQueriedReply parses the reply.
	 */
	private void sendAllRequest(DirectoryEvent e) {
		if(channel == null) {
			openChannel();
			queuedEvents.addElement(e);
			return;
		}
		if(!channel.isOpen()){ queuedEvents.addElement(e); return; }

		Integer requestId = e.getRequestId();
		pendingEvents.put(requestId, e);
		try {
			NdrOutputStream out = new NdrOutputStream();
			out.writeInt(requestId.intValue());
			// message type 0: all-directories query
			channel.sendMsg((short) 0, out.toByteArray(), false);
		} catch (IOException ex) { ex.printStackTrace(); }
	}

} // class DirectoryChannelPart
