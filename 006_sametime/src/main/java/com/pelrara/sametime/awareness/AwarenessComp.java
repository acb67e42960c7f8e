/*
 * Keeps watch requests, watched users and watched groups in step with a server-side awareness
 * channel. Login and service-availability callbacks lead to sensing service 17 and then opening a
 * channel. channelOpened marks the service up and resends every registry record; a close or failed
 * open resets the channel, posts a down status for each watched user, drops group records and
 * senses again. Watch requests arrive as StatusEvents through processSTEvent and dispatchStatus,
 * change the shared WatchRegistry, and send records as message 104 or 105. Incoming messages 500
 * to 502 update the registry and post StatusEvents to active watches; other messages and
 * AttributeEvents go to an optional AttributeHandler loaded by reflection.
 */
package com.pelrara.sametime.awareness;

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
import com.pelrara.sametime.core.comparch.STCompApi;
import com.pelrara.sametime.core.comparch.STCompImpl;
import com.pelrara.sametime.core.comparch.STCompPart;
import com.pelrara.sametime.core.comparch.STEvent;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.constants.EncLevel;
import com.pelrara.sametime.core.types.STGroup;
import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.core.types.STObject;
import com.pelrara.sametime.core.types.STUser;
import com.pelrara.sametime.core.types.STUserInstance;
import com.pelrara.sametime.core.types.STUserStatus;
import com.pelrara.sametime.core.util.Debug;
import com.pelrara.sametime.core.util.Dumpable;
import com.pelrara.sametime.core.util.NdrInputStream;
import com.pelrara.sametime.core.util.NdrOutputStream;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/// Awareness component: keeps the watched users and groups in sync over the
/// awareness service channel.
public class AwarenessComp extends STCompImpl implements ServiceListener, LoginListener, ChannelListener {

	/**
	 * Set true only at the end of channelOpened and false in resetChannel; read through
	 * isServiceUp.
	 */
	private boolean serviceUp;
	private CommunityService communityService;
	private ChannelService channelService;
	/**
	 * Guards startSensing against running twice; set by startSensing, cleared on logout and by
	 * closeChannel.
	 */
	private boolean loggedIn;
	/**
	 * Empty until a channel opens, then the community name reported by the channel's remote side.
	 */
	private String remoteCommunity = "";
    STUserInstance myUserInstance;
    /**
     * Holds the watch requests, watched entries and group records that every watch and message
     * path reads and changes.
     */
    WatchRegistry registry;
    WatchedObjectFactory objectFactory;
    Channel channel;
    /**
     * Read from the channel create data only when the protocol version is at least 196613;
     * otherwise it keeps its earlier value, 0 at first.
     */
    int createCode;
    /**
     * Stays null when the reflective load fails, so every use checks for null first.
     */
    private AttributeHandler attributeHandler;
    
    
    //////////////////
    // CONSTRUCTORS
    //////////////////

    public AwarenessComp(STSession session) throws DuplicateObjectException {
        super("com.pelrara.sametime.awareness.AwarenessComp", session);
        loggedIn = false;
        serviceUp = false;
        objectFactory = new WatchedObjectFactory();
        // Either service may be missing here; componentLoaded fills in whichever one is still null
        // once it loads.
        communityService = (CommunityService)
            session.getCompApi("com.pelrara.sametime.community.STBase");

        if (communityService != null) {
            communityService.addLoginListener(this);
            communityService.addServiceListener(this);
        }
        
        // Looked up under the same component name as communityService and cast to the channel
        // interface.
        channelService = (ChannelService) 
        	session.getCompApi("com.pelrara.sametime.community.STBase");
		
        registry = new WatchRegistry(this);
        // Runs last because the loaded class is constructed with this component as its argument.
        loadAttributeHandler();
    }

    
    //////////////////////
    // PROTECTED METHODS
    //////////////////////
    
	protected boolean isServiceUp() {
	    return serviceUp;
	}
	
	protected boolean isChannelOpen() {
		boolean result = false;
		if (channel != null && channel.isOpen())
			result = true;
		return result;
	}

	protected STUserStatus getUserStatus(STUser user) {
        STUserStatus status = null;
        // Returns null when the id is not in the registry or its entry holds something other than
        // a user.
        WatchedEntry entry = registry.getEntry(user.getId());
        
        if (entry != null) { // not null means the object for this user id was found!
            if (entry.getObject() instanceof STWatchedUser) {
                STWatchedUser wu = (STWatchedUser)entry.getObject();
            	status = wu.getStatus();
            } 
        }
        return status;
    }

	// Handles the watch requests that arrive as status events.
	protected void dispatchStatus(StatusEvent evt) {
		// Event ids 1, 2, 3, 5 and 6 map to add watch, remove watch, unwatch all entries, watch
		// objects and unwatch objects, and each is marked consumed; any other id returns with the
		// event left unconsumed.
		switch (evt.getId()) {
			case 1:
				addWatch(evt.getWatchId());
				evt.setConsumed(true);
				return;
			case 2:
				removeWatch(evt.getWatchId());
				evt.setConsumed(true);
				return;
			case 3:
				unwatchEntries(evt.getWatchId());
				evt.setConsumed(true);
				return;
			case 5:
				watchObjects(evt.getWatchId(), evt.getObjectList());
				evt.setConsumed(true);
				return;
			case 6:
				unwatchObjects(evt.getWatchId(), evt.getObjectList());
				evt.setConsumed(true);
				return;
			default:
				return;
		}
	}

	
	/////////////////////////////
	// Service Listener Methods
	/////////////////////////////
		
	public void serviceAvailable(ServiceEvent evt) {
	    // Either service type leads here; a channel is opened only if none exists and the user is
	    // logged in, so a repeated availability notice while a channel exists does nothing.
	    if (evt.getServiceType() == 17 || evt.getServiceType() == 196612) {
	        if (channel == null && communityService.isLoggedIn()) {
				openChannel();
			}
		}
	}

	private void openChannel() {
		// Service and type 17, protocol version 196613, no encryption and no create data; the
		// listener is added before open() so the open and failure callbacks for this channel come
		// here.
		channel = channelService.createChannel(17, 
											   17,
					196613, EncLevel.ENC_LEVEL_NONE, null, null);
		channel.addChannelListener(this);
		channel.open();
	}
	

	private void closeChannel() {
		// The channel field itself is cleared only in resetChannel; clearing loggedIn lets the
		// next loggedIn call sense the service again.
		channel.close(0, null);
		loggedIn = false;
	}

	/////////////////////////////
	// Other Overridden Methods
	/////////////////////////////

	public void initialize(String args[]) {	}

    public void processSTEvent(STEvent evt) {
        if (evt instanceof StatusEvent) {
            dispatchStatus((StatusEvent)evt);
        } else if (evt instanceof AttributeEvent && attributeHandler != null) {
            attributeHandler.onEvent(evt);
        } else {
            super.processSTEvent(evt);
        }
    }

	public void start() {
		Debug.println(this + ": Start Called.");
		Debug.stAssert(communityService != null);
	}

	public void stop() {
		Debug.println(this + ": Stop Called.");
		// Assumes communityService was found, either in the constructor or through
		// componentLoaded.
		communityService.removeLoginListener(this);
		communityService.removeServiceListener(this);
		if (channel != null) {
			closeChannel();
		}
	}

	public void componentLoaded(STCompApi comp) {
		// Covers the case where the base services were not yet loaded when this component was
		// built; only the first matching component is kept.
		if (communityService == null && comp instanceof CommunityService) {
            communityService = (CommunityService)comp;
            communityService.addLoginListener(this);
            communityService.addServiceListener(this);
        }
        if (channelService == null && comp instanceof ChannelService) {
        	channelService = (ChannelService) comp;        
        }
	}

	
	/////////////////////////
	// Channel Listener Methods
	/////////////////////////
	
	public void channelOpenFailed(ChannelEvent evt) {
		Channel repChannel = evt.getChannel();
		Debug.stAssert(channel == repChannel);
		
		// A failure whose reason equals the same code later posted as the service-down event does
		// not sense the service again; any other reason does.
		boolean shouldRestart = evt.getReason() != -2147483643;
		resetChannel(evt.getReason(), evt.getData(), shouldRestart);
	}
	

	public void channelOpened(ChannelEvent evt) {
		Channel repChannel = evt.getChannel();
		Debug.stAssert(channel == repChannel);
		
		remoteCommunity = channel.getRemoteInfo().getCommunityName();
		
		// The create data is read only when the server agreed to at least the version asked for in
		// openChannel; on an IOException createCode keeps its old value but onProtocolReady is
		// still called.
		if (channel.getProtocolVersion() >= 196613)
		{
			try{
				NdrInputStream ndr2 = new NdrInputStream(channel.getCreateData());
				ndr2.loadMark();
				createCode = ndr2.readInt();
			} catch (IOException ie) {
                ie.printStackTrace();
			}
            if (attributeHandler != null) {
                attributeHandler.onProtocolReady();
            }
		}
		
		// The service-up event is posted before serviceUp is set to true.
		postEvent(new AwarenessServiceEvent(this, -2147483644));
		Debug.println ("WIO: SERVICE-UP");

		serviceUp = true; 
		
		// Records are resent, and onConnected called, only when something is being watched; this
		// replays all watches after a reconnect.
		if (!registry.isEmpty()) {	
			sendAllRecords();
			if (attributeHandler != null) {
				attributeHandler.onConnected();
			}
		}
	}

    /**
     * Drops the channel, marks all watched users offline, removes the group
     * records and, if asked to, senses the service again.
     */
    private void resetChannel(int reason, byte[] data, boolean shouldRestart) {
        // Perform post-open cleanup here:
		channel = null;
        // The channel is dropped first, so sendRecords sends nothing until a new channel opens.
        serviceUp = false;
		postEvent(new AwarenessServiceEvent(this, -2147483643));
		
		
		Enumeration e = registry.getEntries();
		// Status type 0, version 0 and empty text; every watched user's status is replaced with
		// it.
		STUserStatus statusDown = new STUserStatus((short)0, 0, "");
		
		while (e.hasMoreElements()) {
			WatchedEntry entry = (WatchedEntry)e.nextElement();			
			
			if (entry.getObject() instanceof STWatchedUser) {
				STWatchedUser watchedUser = (STWatchedUser)entry.getObject();
				watchedUser.updateStatus(statusDown);
			}
		}
        // Group records are removed because the server side of those group watches ended with the
        // channel.
        e = registry.getGroupRecords();
        while (e.hasMoreElements()) {
            GroupRecord record = (GroupRecord) e.nextElement();
		    registry.removeGroupRecord(record.getGroup());
        }
        // channelClosed always passes true; channelOpenFailed passes false for one reason code.
        if (shouldRestart) {
	        startSensing();
        }
    }

	public void channelClosed(ChannelEvent evt) {
		Channel repChannel = evt.getChannel();
		Debug.stAssert(channel == repChannel);
		// Every close, whatever its reason, resets and senses the service again.
		resetChannel(evt.getReason(), evt.getData(), true);
	}

	public void channelMsgReceived(ChannelEvent evt) {

		Channel repChannel = evt.getChannel();
		Debug.stAssert(channel == repChannel);

		boolean handled = true;

		// Messages 500 and 501 both carry user records; 502 ends a group watch; anything else goes
		// to the handler with evt.isEncrypted() as its third argument, and is dropped if no
		// handler is loaded.
		switch(evt.getMessageType()) {
			case 500 :
			case 501:
				handleWatchList(evt.getMessageType(), evt.getData());
                break;
			case 502 :
				handleUnwatch(evt.getData());
                break;
            default :
                handled = false;
		}
		
		if (!handled && attributeHandler != null) {
		    attributeHandler.onChannelFailed(evt.getMessageType(), evt.getData(), evt.isEncrypted());
		}
	}

    /**
     * Notifies the watchers of a group that the group left and removes its record.
     */
    private void handleUnwatch(byte[] data) {
       
        STId groupId = null;
        NdrInputStream ndr = new NdrInputStream(data);
        
        try {
            // A leading short is read and ignored before the group id.
            ndr.readShort();
            groupId = new STId(ndr);
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        Enumeration watches = registry.getWatchIds(groupId);
        
        // A group with no watches in the registry is ignored.
        if (watches == null) {
           return;
        }
		
        STGroup group = registry.getGroupRecord(groupId).getGroup();
		
        while (watches.hasMoreElements()) {
            Integer id = (Integer)watches.nextElement();
            // Each watch of the group gets its own event carrying the group, before the record is
            // removed.
            postEvent(new StatusEvent(this, -2147483642, id, group));
        }
		
		registry.removeGroupRecord(group);
    }


    /**
     * Reads the user records of a watch list (or a single record) and notifies the watchers.
     */
    private void handleWatchList(short messageType, byte[] data) {

		NdrInputStream ndr = new NdrInputStream(data);
		Vector v = new Vector();
		Vector attributeRecords = new Vector();
		
		// Message 500 starts with a record count; 501 holds exactly one record, so a 500 with
		// count 3 runs the loop three times.
		int listSize = 1;
		try {
			if (messageType == 500) {
			  listSize = ndr.readInt();
			}
			
			while (listSize > 0) {
				// Each record is bracketed by loadMark and skipMarks; a record whose tag is not 2
				// is not parsed but still counts against listSize.
				ndr.loadMark();
				short recordTag = ndr.readShort();
				if (recordTag == 2) {
					STId userId = new STId(ndr);
					// The group name is read as a plain string in the user's community; an empty
					// name means the user is watched outside any group.
					STId groupId = new STId(ndr.readUTF(), userId.getCommunityName());
					boolean statusKnown = (ndr.readByte() != 0);
					
					short statusType = 0;
					int statusVersion = 0;
					String statusText = "";
					String htmlText = "";
					
					// With no known status, type and version stay 0 and both texts empty.
					if (statusKnown) {
					    String clientVersion = ndr.readUTF(); //Not in use
					    statusType = ndr.readShort();
					    
					    // A reported type of 0 is stored as 0x8000, so type 0 only appears when
					    // the status is unknown.
					    if (statusType == 0) {
					        statusType = (short)0x8000;
					    }
					    
					    statusVersion = ndr.readInt();
					    statusText = ndr.readUTF();
					    htmlText = ndr.readUTF();
					} 
					 
					boolean notifyAttributes = false;
					
					if (attributeHandler != null) {
					    // Computed before registry.newEntry, so it looks at the entry as it was
					    // before this record.
					    notifyAttributes = needsAttributeUpdate(userId, groupId, statusKnown);
					}
					
					WatchedEntry entry = registry.newEntry(userId, groupId, htmlText, statusType, statusText);
					
					if (!statusKnown) {
					    // An unknown status also wipes the attributes on the registry's own
					    // object, not on a copy.
					    entry.getObject().getAttributes().clear();
					}

					// Watchers get a clone tagged with the group, so the registry object is not
					// handed out.
					STWatchedUser wu = cloneUserForGroup(entry, groupId);
					v.addElement(wu);
								
					// For a real group, the group's own internal request is made to watch the user
					// if it does not yet, which sends message 104 for that user.
					if (!groupId.getId().equalsIgnoreCase("")) { // not global
						GroupRecord groupRecord = registry.getGroupRecord(groupId);
						if (!entry.hasWatcher(groupRecord.getId())) { 
							// we are not watching this one yet
							watchObjects(groupRecord.getId(), new STObject [] { entry.getObject() });
						}
					} 
					
					if (notifyAttributes) {
					    attributeRecords.addElement(wu);
					}
					
				}
				ndr.skipMarks();
				listSize--;
			}
			
			// Notifications go out only after the whole list parses; an IOException part way
			// through means none are sent.
			notifyWatchers(v);
			
			if (attributeRecords.size() > 0) {
			    attributeHandler.onUsersChanged(attributeRecords);
			}
		} catch (IOException e1) {
			e1.printStackTrace();
		}

    }

    

    /**
     * True only when the status is known, the user already has an entry with attributes, and that
     * entry is not yet a member of the group, e.g. a user with two attributes first seen in a
     * second group.
     */
    private boolean needsAttributeUpdate(STId userId, STId groupId, boolean statusKnown) {
        boolean update = false;

        if (statusKnown) {
            WatchedEntry entry = registry.getEntry(userId);
            
            if (entry != null) {
                boolean hasAttributes = entry.getObject().getAttributes().size() > 0;
                
                if (hasAttributes && !entry.isMember(groupId)) {
                    update = true;
                }
            }
        }
        return update;
    }


    private STWatchedUser cloneUserForGroup(WatchedEntry entry, STId groupId) {
        STWatchedUser wu = (STWatchedUser)entry.getObject().clone();
		// A null or empty group id leaves the clone without a group.
		if (groupId != null && !groupId.getId().equalsIgnoreCase("")) {
		    wu.assignGroup(registry.getGroupRecord(groupId).getGroup());
		}
		return wu;
    }
    
    /**
     * Sends the changed users to every active watch that covers them.
     */
    private void notifyWatchers(Vector v) {
        // Users are gathered per watch id so each watch receives one event holding all its changed
        // users; Hashtable key order means the order of events across watches is not defined.
        Hashtable notifications = new Hashtable(); 

        Enumeration attributes = v.elements();
        while (attributes.hasMoreElements()) {
            STWatchedUser obj = (STWatchedUser)attributes.nextElement(); 

            Enumeration watches;
            
            // A group-tagged user goes to the group's watches; an untagged user goes to the
            // watches of that user id.
            if (obj.getGroup() != null) {
                watches = registry.getWatchIds(obj.getGroup().getId());
            } else {
                watches = registry.getUserWatchIds(obj.getId());
            }
            while (watches != null && watches.hasMoreElements()) {
                Integer id = (Integer)watches.nextElement();

                // Inactive requests, such as the internal request made for each group in
                // watchGroup, never receive status events.
                if (registry.getRequest(id).isActive()) {
                    Vector sv = (Vector)notifications.get(id);
                    if (sv == null) {
                        sv = new Vector();
                        notifications.put(id, sv);
                    }
                    sv.addElement(obj);
                }
            }
        }   

        Enumeration watches = notifications.keys();
        while (watches.hasMoreElements()) {
            Integer id = (Integer)watches.nextElement();
            Vector rawList = (Vector)notifications.get(id);
            STWatchedUser[] wu = new STWatchedUser[rawList.size()];
            rawList.copyInto(wu);
            postEvent(new StatusEvent(this, -2147483647, id, wu));
        }
    }


    /**
     * The class is looked up by name and must have a public constructor whose parameter type is
     * exactly this object's runtime class, because getClass() is used rather than
     * AwarenessComp.class.
     */
    private void loadAttributeHandler() {
        
       try {
           Class handlerClass = Class.forName("com.pelrara.sametime.awareness.h");
           Class [] paramTypes = new Class[1];
           paramTypes[0] = getClass();
           Constructor handlerCons = handlerClass.getConstructor(paramTypes);
           Object [] args = new Object[1];
           args[0] = this;
           attributeHandler = (AttributeHandler)handlerCons.newInstance(args);
       } catch (final ClassNotFoundException e) {
           // A missing class is reported and the component runs with attributeHandler left null;
           // any other failure only prints its stack trace.
           System.err.println("Failed to load Attribute Protocol Implementation WIO Component is functional but with limited features");
       } catch (final Exception e) {
           e.printStackTrace();
       } 
    }


    /**
     * Returns the record only when the requester had one for the group and the registry then holds
     * no record for the group id; in that case the group's own request also stops watching the
     * members.
     */
    private GroupRecord detachGroupRecord(Integer requesterId, STGroup group) {
        GroupRecord record = null;
        
        GroupRecord groupRecord = registry.findGroupRecord(group, requesterId);
		if (groupRecord != null) { 
			// we are watching this one
			if (registry.getGroupRecord(group.getId()) == null) { 
				// this was THE LAST watch
				record = groupRecord;
				unwatchEntries(groupRecord.getId());
			} 
		} 
        return record;
    }


    private GroupRecord watchGroup(Integer requesterId, STGroup group) {
        GroupRecord record = null;
        
        // That's a watch against a GROUP
        GroupRecord groupRecord = registry.getGroupRecord(group.getId());
		// The first watcher creates the record and an inactive internal request with a fresh id,
		// and the record is returned to be sent to the server.
		if (groupRecord == null) {
            groupRecord = registry.createGroupRecord(group, requesterId);
            record = groupRecord;
            WatchRequest request = new WatchRequest(STCompPart.getUniqueId(), false);
            registry.submitRequest(request);
            groupRecord.setRequestId(request.getId());
		} else {
		    // cheap way to watch a group without asking the server
            groupRecord.addWatcher(requesterId);
            // Later watchers are answered from the cached member entries, each cloned and tagged
            // with the group; null is returned so nothing is sent.
            WatchedEntry[] groupUsers = registry.getEntriesFor(group);
						
			if (groupUsers != null) {
				STWatchedUser[] members = new STWatchedUser[groupUsers.length];
				for (int i = 0; i < groupUsers.length; ++i) {
					members[i] = (STWatchedUser)groupUsers[i].getObject().clone();
					members[i].assignGroup(group);
				}
				postEvent(new StatusEvent(this, -2147483647, requesterId, members));
				
				if (attributeHandler != null) {
                    for (int i = 0; i < groupUsers.length; ++i) {
                        attributeHandler.objectChanged(members[i], requesterId);
                    }				    
				}
			}
		}
        return record;
    }


    private WatchedEntry watchObject(Integer requesterId, STObject object) {
        WatchedEntry wentry = null;
        
            // an object that is already watched is not asked from the server again;
            // its current state is sent at once

        	WatchedEntry entry = registry.getEntry(object.getId());
        	        	
			// For an entry already known and pending, the requester is added and, if its request
			// is active, gets the current status and attributes at once; nothing is returned, so
			// nothing is sent to the server.
			if (entry != null && entry.isPending()) { 
				// there was already a watch request in progress
				entry.addWatcher(requesterId);
				
				if (registry.getRequest(requesterId).isActive()) {
                    Object wobj = entry.getObject();	
					if (wobj instanceof STWatchedUser) {
					    STWatchedUser watcheduser = (STWatchedUser)wobj;
                        // A user whose status has not arrived yet produces no status event.
                        if (watcheduser.getStatus() != null) {
                            STWatchedUser[] members = new STWatchedUser[1];
                            members[0] = (STWatchedUser)watcheduser.clone();
                            postEvent(new StatusEvent(this, -2147483647, requesterId, members));
                        }
                    }
                    if (attributeHandler != null && entry.getObject().getAttributes().size() > 0) {
                        STWatchedObject watchedObject  = entry.getObject();
	                    STWatchedObject dispatchObject = (STWatchedObject)watchedObject.clone();
	                    attributeHandler.objectChanged(dispatchObject, requesterId);
                    }
                }
						        
			} else { 
			    
			    // Any other object gets a new entry, which is returned so watchObjects sends it.
			    STWatchedObject watchedObject = objectFactory.createWatchedObject(object);
				wentry = registry.createEntry(watchedObject, objectFactory.getIdOf(object), requesterId);
			}
        return wentry;
    }


    void watchObjects(Integer requesterId, STObject[] objList) {
        
		// Requests never added through addWatch, or already removed, are ignored.
		if (!registry.hasRequest(requesterId)) {
			return;
		}
		Vector vEntries = new Vector();
		WatchedEntry entry = null;
		GroupRecord groupRecord = null;
		
		for (int i = 0; i < objList.length; ++i) {
			if (objList[i] instanceof STGroup) {
			    groupRecord = watchGroup(requesterId, (STGroup)objList[i]);
			    entry = null;
			} else {
			    entry = watchObject(requesterId, objList[i]);
			    groupRecord = null;
			}
			if (entry != null) {
				vEntries.addElement(entry);
			} else if (groupRecord != null) {
				vEntries.addElement(groupRecord);
			}
		}

		if (vEntries.size() == 0) {
			return;
		}

		// Only newly created entries and group records are sent, all in one message 104; if none
		// were created nothing is sent.
		sendRecords(vEntries, (short) 104);			
	}
    
    
    
    public void addWatch(Integer requesterId) {
		// A duplicate add is ignored, so an existing request keeps its watches; requests made here
		// are always active.
		if (registry.hasRequest(requesterId)) {
			return;
		}
		WatchRequest request = new WatchRequest(requesterId, true);
		registry.submitRequest(request);
    }


	public void removeWatch(Integer requesterId) {

		if (!registry.hasRequest(requesterId)) {
			return;
		}
		
		// Runs before removeRequest because unwatchEntries returns early once the request is gone.
		unwatchEntries(requesterId);

		registry.removeRequest(requesterId);
	}

    public void unwatchEntries(Integer requesterId) {
        
		if (!registry.hasRequest(requesterId)) {
			return;
		}

		Vector entries = registry.getObjectsFor(requesterId);
		Vector groups = registry.getGroupsFor(requesterId);

		// The registry vectors are copied into arrays first; plain objects are unwatched before
		// groups.
		STObject[] objects = new STObject[entries.size()];
		entries.copyInto(objects);
		unwatchObjects(requesterId, objects);

		objects = new STObject[groups.size()];
		groups.copyInto(objects);
		unwatchObjects(requesterId, objects);
    }
	
    
    void unwatchObjects(Integer requesterId, STObject[] objList) {
        
		Vector v = new Vector();
		WatchedEntry entry = null;
		GroupRecord groupRecord = null;

		for (int i = 0; i < objList.length; ++i) {

			if (objList[i] instanceof STGroup) {
			    entry = null;
				groupRecord = detachGroupRecord(requesterId, (STGroup)objList[i]);
			} else {
			    groupRecord = null;
				entry = getPendingWatch(requesterId, objList[i]);
			}
			if (entry != null) {
				v.addElement(entry);
			} else if (groupRecord != null) {
				v.addElement(groupRecord);
			}
		}

		if (v.size() == 0) {
			return;
		}

		// Only records that this requester's removal leaves unwatched are sent, in one message
		// 105.
		sendRecords(v, (short) 105);			

    }


    
	private WatchedEntry getPendingWatch(Integer requesterId, STObject watchedObject) {
        WatchedEntry result = null;
		// Returns the entry only when the requester has one for the object and it is no longer
		// pending.
		WatchedEntry entry = registry.findEntry(watchedObject, requesterId);
		if (entry != null) { 
			// we are watching this one
			if (!entry.isPending()) {
                // this was THE LAST watch
			    result = entry;
			} 
		} 
        return result;
    }

    private void startSensing() {
        // Does nothing while logged out; the flag is set only when sensing actually starts.
        if (communityService.isLoggedIn()) {
            loggedIn = true;
            communityService.senseService(17);
        }
		
	}


	public void loggedIn(LoginEvent evt) {
		Debug.stAssert(channel == null);
		
		// The flag stops a second login event from sensing the service twice.
		if (!loggedIn) {
			startSensing();
		}
        myUserInstance = communityService.getLogin().getMyUserInstance();
	}


	public void loggedOut(LoginEvent evt) {
		loggedIn = false;
	}

	
	private byte[] serializeRecords(Vector v) {
       NdrOutputStream ndr = new NdrOutputStream();

       try {
           // Format is an int count followed by each record's own dump, so every element must be
           // Dumpable; an IOException still returns the bytes written so far.
           ndr.writeInt(v.size());
           
           Enumeration e = v.elements();
           while (e.hasMoreElements()) {
               Dumpable dum = (Dumpable) e.nextElement();
               dum.dumpToStream(ndr);
           }
       } catch (IOException e1) {
           e1.printStackTrace();
       }
    
       return ndr.toByteArray();
	}
	

	private void sendAllRecords() {

		// Sends every registry record as one message 104.
		byte [] data = serializeRecords(registry.getAllRecords());
		channel.sendMsg((short) 104, data, false);
    }



    private void sendRecords(Vector records, short msgType) {

       // With no open channel the records are dropped here; channelOpened later resends all
       // records when the registry is not empty.
       if (channel == null || !channel.isOpen() || records.size() <= 0) {
           return;
       }
       
	   byte[] data = serializeRecords(records);
	   channel.sendMsg(msgType, data, false);   
    }	
	
}
