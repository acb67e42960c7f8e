package com.pelrara.sametime.conference;

import com.pelrara.sametime.conference.event.STConferenceEvent;
import com.pelrara.sametime.conference.event.STConferenceListener;
import com.pelrara.sametime.connection.MCSInterface;
import com.pelrara.sametime.connection.MCSUserApplication;
import com.pelrara.sametime.connection.STConnection;
import com.pelrara.sametime.connection.STExceptionAuthenticationFailure;
import com.pelrara.sametime.connection.STExceptionResourceFailure;
import com.pelrara.sametime.connection.STExceptionTooManyUsers;
import com.pelrara.sametime.diagnostics.STDiagnostics;
import com.pelrara.sametime.places.Place;
import com.pelrara.sametime.status.StatusService;
import com.pelrara.sametime.status.event.StatusEvent;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * STConference is one of the core conferencing objects. It provides a set of methods
 * for connecting conflet applications to an MCS format conference.
 */
public class STConference extends STConferenceObject implements MCSUserApplication {
	//
	//
	//  Diagnostic Class
	//
	//------------------------------------------------------------------------------
	private static STDiagnostics Diagnostics1 = null;
	//
	//  Instance Fields
	//
	//------------------------------------------------------------------------------
	private STMeetingID               Meeting_Id          = null;
	private STChannelFactory          Channel_Factory     = null;
	private STTokenFactory            Token_Factory       = null;
	private Hashtable                 Conflet_Hashtable      = null;
	private Hashtable Core_Conflet_Hashtable = null;
	private STConnection              MCS_Connection      = null;
	private boolean                   Conference_Initialized = false;
	private Place                     Conference_Place       = null;
	
	// Status event fired when the MCS reports too many users
    
    private static final String STATUS_MCS_TOO_MANY_USERS =
    	            new String("MCSTooManyUsers");


	static {
		Diagnostics1 = STDiagnostics.createDiagnostics("Conference1");
	}
	/**
	 * Create the STConference object and initialize some of the fields.
	 * No MCS calls are made in this constructor.
	 */
	public STConference() {
		Meeting_Id          = null;
		Channel_Factory     = new STChannelFactory();
		Token_Factory       = new STTokenFactory();
		Conflet_Hashtable      = new Hashtable();
		Core_Conflet_Hashtable = new Hashtable();
	}
	/**
	 * Create the STConference object and set some of the instance fields
	 *
	 * @param  conn                 This is the STConnection object that this conference uses to make
	 *		 MCS calls. This interface is used with the MCSInterface
	 *		 object to create unique user attachments for each conflet.
	 * @param  place			 The place object for the conference. Its name identifies
	 *                              the meeting.
	 * @exception  STExceptionObjectCreationFailed                      Thrown if the conference
	 *		 object cannot be created.
	 */
	public STConference(STConnection  conn, Place place)
			throws STExceptionObjectCreationFailed {
		// The constructor's caller must pass a non-null place, since its name and password are
		// read here and in authenticateRequest.
		super();
		MCS_Connection      = conn;
		Meeting_Id          = null;
		Channel_Factory     = new STChannelFactory();
		Token_Factory       = new STTokenFactory();
		Conflet_Hashtable      = new Hashtable();
		Core_Conflet_Hashtable = new Hashtable();
		Conference_Place    = place;
		// The meeting id comes only from the place name, so two places with the same name map to
		// the same conference.
		Meeting_Id          = new STMeetingID(place.getName());
		// This marks only the conference object valid. Each conflet still attaches separately
		// through registerConflet.
		setValidityState(IS_VALID);
	}
	/**
	 * Initialize a STConference object. Calls after the first one are ignored.
	 * The method waitForIsValid should be called by client programs before any
	 * other call is made on this object. The listener passed on the initialize call
	 * is registered for the NodeController so that the client program will receive
	 * the conference started event for the conference.
	 *
	 * @param  cl                   The node controller conference listener object for the conference.
	 * @exception  STExceptionObjectCreationFailed                      Declared for callers; not thrown here.
	 */
	public synchronized void initialize(STConferenceListener cl)
			throws STExceptionObjectCreationFailed {
		STConfletInfo        conflet_info   = null;
		// Handle 0 is reserved for the NodeController. attachUserConfirm looks up key 0 to find
		// the listener for event 206.
		Integer              conflet_handle = new Integer(0);
		if (Conference_Initialized == false) {
			// The NodeController entry has no MCSInterface. cleanupConference and
			// unregisterConflet skip the detach when the interface is null.
			conflet_info = new STConfletInfo("NodeController", cl, null);
			Conflet_Hashtable.put(conflet_handle, conflet_info);
			// Only the first listener is kept. Later calls leave the table unchanged.
			Conference_Initialized = true;
		}
	}
	/**
	 * Called by the NodeController's shutdown() method to cleanup and disconnect from the server.
	 */
	public void shutdown() {
		// Without a prior initialize call this does nothing, so the connection is not shut down.
		if (Conference_Initialized == true) {
			Diagnostics1.notifyOutput("Conference Shutdown...");
			cleanupConference(new String("Node Controller Shutdown"));
		}
	}
	/**
	 * Shutdown all conflets for this connection and disconnect from the server.
	 */
	private synchronized void cleanupConference(String disconnectReason) {
		STConfletInfo  conflet_info  = null;
		MCSInterface   mcs_interface = null;
		STConferenceEvent  cl_event      = null;
		Diagnostics1.notifyOutput("cleanupConference: Conference is being shutdown");
		// Event 207 - Notify NC and other listeners that conference is being torn down
		cl_event = new STConferenceEvent(207,
					   this,
					   null);
		deliverConferenceEvent(cl_event);

		Hashtable  copy_hashtable = null;
		// The loop works on a copy, so listeners that unregister during their callback do not
		// disturb the enumeration.
		synchronized (Conflet_Hashtable) {
			copy_hashtable = (Hashtable) Conflet_Hashtable.clone();
		}
		Enumeration conflet_info_e = copy_hashtable.elements();
		while (conflet_info_e.hasMoreElements() == true) {
			conflet_info = (STConfletInfo) (conflet_info_e.nextElement());
			// The interface variable is not reset on each pass. An entry without an interface,
			// such as the NodeController, is skipped only because its slot in the table holds
			// null.
			if (conflet_info != null)
				mcs_interface = conflet_info.getMCSInterface();
			if (mcs_interface != null)
				mcs_interface.detachUserRequest();
			// Each conflet gets its own event 201 carrying the disconnect reason, delivered
			// directly rather than posted.
			cl_event = new STConferenceEvent(201, this, null);
			cl_event.setEventMessage(disconnectReason);
			try {
				conflet_info.getConferenceListener().handleConferenceEvent(cl_event);
			} catch (Exception e) {
				Diagnostics1.exceptionOutput("cleanupConference ", e);
			}
		}
		// The connection is closed only after every conflet has been detached and told. Event 208
		// follows, so listeners know no further MCS traffic will arrive.
		MCS_Connection.shutdownConnection();
		// Event 208 - Notify NC and other listeners that conference is completely dead
		cl_event = new STConferenceEvent(208,
					   this,
					   null);
		deliverConferenceEvent(cl_event);
		// The table is cleared last so that the 208 delivery above still reaches every listener.
		Conflet_Hashtable.clear();
	}
	/**
	 * Attach a core conflet to this conference object and generate user_handle. The confletName
	 * parameter must be one of the "core conflets". Registering a conflet will cause a MCS
	 * attach request to be generated.
	 *
	 * @exception  Exception                                            Thrown if an internal error occurs.
	 * @exception  STExceptionObjectCreationFailed                      Thrown if the MCS connection fails.
	 * @exception  STExceptionAuthenticationFailure                     Thrown if the MCS authentication failed.
	 * @param  cl                   The conference listener object for the conference.
	 * @param  type                 The type field for the STConflet object. The type value must be the correct
	 *			value and also corresponds to the conflet type defined in MCS.
	 * @param  confletName          The actual name of the conflet. (e.g., "NodeController").
	 * @return                      A unique handle that can be used in methods on this object
	 *		 which refer to the conflet -- which must have been registered by a
	 *		 registerConflet call.
	 */
	public int registerCoreConflet(STConferenceListener cl, byte type, String confletName) throws STExceptionObjectCreationFailed, STExceptionAuthenticationFailure, Exception {
		// Attachment happens first. If it throws, the name is never recorded as a core conflet.
		int conf_handle = registerConflet(cl,type,confletName);
		// Core entries are keyed by name. A second core conflet with the same name replaces the
		// first, and detaching a core conflet ends the whole conference.
		Core_Conflet_Hashtable.put(confletName,cl);
		return conf_handle;
	}
	/**
	 * Attach a conflet to this conference object and generate user_handle. Registering a conflet
	 * causes a MCS attach request to be generated.
	 *
	 * @exception  Exception                                            Thrown if an internal error occurs.
	 * @exception  STExceptionObjectCreationFailed                      Thrown if the MCS connection fails.
	 * @exception  STExceptionAuthenticationFailure                     Thrown if the MCS authentication failed.
	 * @param  cl                   The conference listener object for the conference.
	 * @param  type                 The type field for the STConflet object. The type value must be the correct
	 *			value and also corresponds to the conflet type defined in MCS.
	 * @param  confletName          The actual name of the conflet. (e.g., "NodeController").
	 * @return                      A unique handle that can be used in methods on this object
	 *		 which refer to the conflet -- which must have been registered by a
	 *		 registerConflet call.
	 */
	public int registerConflet(STConferenceListener cl, byte type, String confletName) throws STExceptionObjectCreationFailed, STExceptionAuthenticationFailure, Exception {
	   // With no encrypt argument, the connection is encrypted.
	   return (registerConflet(cl,type,confletName,true));
	}

	/**
	 * Attach a conflet to this conference object and generate user_handle. Registering a conflet
	 * causes a MCS attach request to be generated.
	 * <br> <br>
	 * This method is identical to the method above, but also takes an encrypt parameter. If the encrypt parameter is
	 * true, then the connection to the meeting server for this attached conflet will be encrypted. If the
	 * parameter is false, then the connection is not encrypted. The method above (with out the encrypt parameter)
	 * results in an encrypted connection.
	 *
	 * @exception  Exception                                            Thrown if an internal error occurs.
	 * @exception  STExceptionObjectCreationFailed                      Thrown if the MCS connection fails.
	 * @exception  STExceptionAuthenticationFailure                     Thrown if the MCS authentication failed.
	 * @param  cl                   The conference listener object for the conference.
	 * @param  type                 The type field for the STConflet object. The type value must be the correct
	 * 			value and also corresponds to the conflet type defined in MCS.
	 * @param  confletName          The actual name of the conflet. (e.g., "NodeController").
	 * @param encrypt				Specify whether the connection to the meeting component of the server should be encrypted
	 * @return                      A unique handle that can be used in methods on this object
	 *		 which refer to the conflet -- which must have been registered by a
	 *		 registerConflet call.
	 */
	public int registerConflet(STConferenceListener cl, byte type, String confletName, boolean encrypt) throws STExceptionObjectCreationFailed, STExceptionAuthenticationFailure, Exception {
		STConfletInfo        conflet_info   = null;
		MCSInterface         mcs_interface  = null;
		byte                 conflet_handle = 0;
		// Each conflet gets its own MCSInterface, so each gets a separate MCS user attachment and
		// user id.
		mcs_interface = new MCSInterface(MCS_Connection);
		// The lock is taken before the attach request. attachUserConfirm can then only reach
		// notifyAll once this thread is waiting, so the wake-up is never lost.
		synchronized (mcs_interface) {
			// attachUserConfirm's lookup waits for the table's lock, so it cannot run before the put.
			synchronized (Conflet_Hashtable) {
				conflet_handle = mcs_interface.attachUserRequest(type, Meeting_Id.toByteArray(), this, encrypt);
				conflet_info = new STConfletInfo(confletName, cl, mcs_interface);
				// The entry must be in the table before waiting, because attachUserConfirm finds the
				// interface to notify by this handle.
				Conflet_Hashtable.put(new Integer(conflet_handle), conflet_info);
			}
			try {
				// This blocks until attachUserConfirm wakes it. There is no timeout.
				mcs_interface.wait();
			} catch (InterruptedException ie) {
				ie.printStackTrace();
				throw new Exception("Exception occured while waiting for attach.");
			}
		}
		// A user id of 0 after the wake-up means the attach failed. The entry is removed, so the
		// handle is never returned to the caller.
		if (mcs_interface.getUserID() == 0) {
			byte attach_result = mcs_interface.getAttachResult();
			Diagnostics1.errorOutput("registerConflet failed:" +confletName);
			Diagnostics1.errorOutput("Attach Result:"+ attach_result);
			Conflet_Hashtable.remove(new Integer(conflet_handle));
			switch (attach_result) {
			case 13:	// MCS TOO MANY USERS
				Diagnostics1.errorOutput("STConference - TOO MANY USERS");
		    	// Only the too-many-users case is reported to the status service, with code 13 as
		    	// its argument.
		    	fireStatusEvent(new StatusEvent(STATUS_MCS_TOO_MANY_USERS, 
		    									new Object[] {new Integer(13) }, 
		    									StatusEvent.LEVEL_ERROR, 1));
				throw new STExceptionTooManyUsers("Failure attaching to MCS. Too Many Users.");
			// Results 15 and 18 are both treated as a server resource failure.
			case 15:
			case 18:
				Diagnostics1.errorOutput("Server Allocation Failure");
				throw new STExceptionResourceFailure("Failure attaching to MCS. Server resource failure.");
			case 16:
				Diagnostics1.errorOutput("Conference Authentication Failure");
				throw new STExceptionAuthenticationFailure("Failure attaching to MCS. Status:" +mcs_interface.getObjectStatus());
			default:
				// Any other non-zero result becomes a general creation failure carrying the
				// interface status.
				throw new STExceptionObjectCreationFailed("Failure attaching to MCS. Status:" +mcs_interface.getObjectStatus());
			}
		}
		// The byte handle is widened to int with sign extension. Callers pass it back unchanged,
		// so the Integer key still matches the one used by MCS callbacks.
		return (conflet_handle);
	}
	/**
	 * Detach the conflet from the conference.
	 *
	 * @param  conflet_handle       The handle that was generated for this conflet when the conflet was
	 *		 registered.
	 */
	public synchronized void unregisterConflet(int conflet_handle) {
		// The handle must be the exact value returned by registerConflet, or the lookup misses and
		// only the factory cleanup below runs.
		Integer              user_handle_object = new Integer(conflet_handle);
		STConfletInfo        conflet_info       = null;
		MCSInterface         mcs_interface      = null;
		conflet_info = (STConfletInfo) Conflet_Hashtable.get(user_handle_object);
		if (conflet_info != null) {
			mcs_interface = conflet_info.getMCSInterface();
			if (mcs_interface != null)
				mcs_interface.detachUserRequest();
			Conflet_Hashtable.remove(user_handle_object);
			// Removing the name here means a later detach of another conflet with the same name no
			// longer counts as a core detach.
			Core_Conflet_Hashtable.remove(conflet_info.getConfletName());
		}
		// Channels and tokens are removed even if the handle was unknown, so stale factory entries
		// for that handle are still cleared.
		Channel_Factory.removeChannels(conflet_handle);
		Token_Factory.removeTokens(conflet_handle);
	}
	/**
	 * Return the STConnection object associated with this conference
	 *
	 */
	public STConnection getConnection() {
		return (MCS_Connection);
	}
	/**
	 * Return the Place object associated with this conference
	 *
	 */
	public Place getConferencePlace() {
		return (Conference_Place);
	}
	/**
	 * This method returns the conference handle.
	 *
	 */
	public int getConferenceHandle() {
		return (Meeting_Id.getMeetingHandle());
	}
	/**
	 * This method returns the conference listener of the core conflet, or null if
	 * no core conflet is registered under that name.
	 */
	public Object getCoreConflet(String coreConfletName) {
		return Core_Conflet_Hashtable.get(coreConfletName);
	}
	/**
	 * Create a channel object.
	 *
	 * @exception  STExceptionObjectCreationFailed					Thrown if there was a problem creating the
	 * 		channel object.
	 * @param  conflet_handle       The handle that was generated for this conflet when the conflet was
	 *		 registered.
	 * @param  channel_handle       The MCS channel handle that is known by the server.
	 * @return                      The channel object for the conflet specified by the conflet handle
	 *		 parameter and used with the channel handle parameter.
	 */
	public STChannel createChannel(int conflet_handle, int channel_handle)
			throws STExceptionObjectCreationFailed {
		STConfletInfo        conflet_info       = null;
		MCSInterface         mcs_interface      = null;
		STChannel            new_channel        = null;
		Integer              user_handle_object = new Integer(conflet_handle);
		conflet_info = (STConfletInfo) Conflet_Hashtable.get(user_handle_object);
		if (conflet_info != null) {
			mcs_interface = conflet_info.getMCSInterface();
			new_channel = Channel_Factory.createChannel(conflet_handle, mcs_interface, channel_handle);
			// This blocks until the channel's join is confirmed through channelJoinConfirm. It may
			// wait indefinitely.
			new_channel.waitForIsValid();	// wait for channel to become valid.
			return (new_channel);
		} else {
			throw new STExceptionObjectCreationFailed("Invalid conflet handle.");
		}
	}
	/**
	 * Create a private channel object.
	 *
	 * @exception  STExceptionObjectCreationFailed					Thrown if there was a problem creating the
	 * 		private channel object.
	 * @param  conflet_handle       The handle that was generated for this conflet when the conflet was
	 *		 registered.
	 */
	public STChannelPrivate createPrivateChannel(int conflet_handle) throws STExceptionObjectCreationFailed {
		STConfletInfo        conflet_info       = null;
		MCSInterface         mcs_interface      = null;
		STChannelPrivate     new_channel        = null;
		Integer              user_handle_object = new Integer(conflet_handle);
		conflet_info = (STConfletInfo) Conflet_Hashtable.get(user_handle_object);
		if (conflet_info != null) {
			mcs_interface = conflet_info.getMCSInterface();
			// The private channel stays pending until channelConveneConfirm takes it in request
			// order.
			new_channel = Channel_Factory.createPrivateChannel(conflet_handle, mcs_interface);
			new_channel.waitForIsValid();
		} else {
			throw new STExceptionObjectCreationFailed("Invalid conflet handle.");
		}
		return (new_channel);
	}
	/**
	 * Create a channel object representing the user channel.
	 *
	 * @exception  STExceptionObjectCreationFailed					Thrown if there was a problem creating the
	 * 		user channel object.
	 * @param  conflet_handle       The handle that was generated for this conflet when the conflet was
	 *		 registered.
	 * @return                      The user channel object for the conflet specified by the conflet handle
	 *		 parameter.
	 */
	public STChannel createUserChannel(int conflet_handle)
			throws STExceptionObjectCreationFailed {
		STConfletInfo        conflet_info       = null;
		MCSInterface         mcs_interface      = null;
		STChannel            user_channel       = null;
		Integer              user_handle_object = new Integer(conflet_handle);
		conflet_info = (STConfletInfo) Conflet_Hashtable.get(user_handle_object);
		if (conflet_info != null) {
			mcs_interface = conflet_info.getMCSInterface();
			// The user channel is identified by the conflet's own MCS user id, so the conflet must
			// be fully attached first.
			user_channel = Channel_Factory.createChannel(conflet_handle, mcs_interface, mcs_interface.getUserID());
			user_channel.waitForIsValid();
			return (user_channel);
		} else {
			throw new STExceptionObjectCreationFailed("Invalid conflet handle.");
		}
	}
	/**
	 * Create a token object.
	 *
	 * @exception  STExceptionObjectCreationFailed					Thrown if there was a problem creating
     *      the token object.
	 * @param  conflet_handle       The handle that was generated for this conflet when the conflet was
	 *		 registered.
	 * @param  token_handle         The MCS token handle that is known by the server.
	 * @return                      The token object for the conflet specified by the conflet handle
	 *		 and used with the token handle parameter.
	 */
	public STToken createToken(int conflet_handle, int token_handle)
			throws STExceptionObjectCreationFailed {
		// Unlike channels, a token is returned without waiting for it to become valid.
		STConfletInfo        conflet_info       = null;
		MCSInterface         mcs_interface      = null;
		Integer              user_handle_object = new Integer(conflet_handle);
		conflet_info = (STConfletInfo) Conflet_Hashtable.get(user_handle_object);
		if (conflet_info != null) {
			mcs_interface = conflet_info.getMCSInterface();
			return Token_Factory.createToken(conflet_handle, mcs_interface, token_handle);
		} else {
			throw new STExceptionObjectCreationFailed("Invalid conflet handle.");
		}
	}
	/**
	 * Method to find the user id for the corresponding conflet handle
	 *
	 * @param  conflet_handle       The handle that was generated for this conflet when the registerConflet
	 *		 method was called.
	 * @return                      The MCS user_id, for the user. 0 if the handle is not associated with a user.
	 */
	public int getUserID(int conflet_handle) {
		int                  user_id            = 0;
		STConfletInfo        conflet_info       = null;
		Integer              user_handle_object = new Integer(conflet_handle);
		conflet_info = (STConfletInfo) Conflet_Hashtable.get(user_handle_object);
		// The stored interface is dereferenced without a check, so this relies on the handle
		// belonging to an attached conflet.
		if (conflet_info != null)
			user_id = conflet_info.getMCSInterface().getUserID();
		return (user_id);
	}
	/**
	 * Called by MCS to confirm an attach request.
	 */
	public boolean attachUserConfirm(byte user_handle, byte attach_result, int user_id, boolean encrypt) {
		STConfletInfo       conflet_info;
		MCSInterface		mcsInterface;

		// The byte handle is sign-extended the same way as in registerConflet, so the keys match.
		conflet_info = (STConfletInfo) Conflet_Hashtable.get(new Integer(user_handle));
		if (conflet_info != null) {
			if (attach_result != 0) {
				Diagnostics1.errorOutput("attachUserConfirm: FAILED: result = " +attach_result + ":" +conflet_info.getConfletName());
			}
			mcsInterface = conflet_info.getMCSInterface();
			// The waiter is woken on both success and failure. registerConflet tells them apart by
			// checking the user id.
			synchronized (mcsInterface) {
				mcsInterface.notifyAll();
			}
			// fire event to NodeController to notify that conference is attached.
			if (attach_result == 0) {
				// Event 206 goes only to the NodeController at handle 0, and only when an attach
				// succeeds. It tells the NodeController whether the link is encrypted.
				conflet_info = (STConfletInfo) Conflet_Hashtable.get(new Integer(0));
				if (conflet_info != null) {
					STConferenceListener conflet_listener = null;
					Vector conflet_v = null;
					conflet_listener = conflet_info.getConferenceListener();
					conflet_v = new Vector();
					conflet_v.addElement(conflet_listener);
					STConferenceEvent cl_event = new STConferenceEvent(206, this, conflet_v);
					cl_event.setIsEncrypted(encrypt);
					cl_event.post();
				}
			}
			
		}
		return (true);
	}
	/**
	 * Called by MCS to indicate that a user has been detached.
	 */
	public boolean detachUserIndication(byte user_handle, byte detach_reason, int user_id) {
		STConfletInfo        conflet_info       = null;
		Integer              user_handle_object = new Integer(user_handle);
		STConferenceListener conflet_listener   = null;
		MCSInterface         mcs_interface      = null;
		Vector               conflet_v          = null;
		STConferenceEvent        cl_event           = null;
		conflet_info = (STConfletInfo)Conflet_Hashtable.get(user_handle_object);
		if (conflet_info != null) {
			conflet_listener = conflet_info.getConferenceListener();
			mcs_interface = conflet_info.getMCSInterface();
			conflet_v = new Vector();
			conflet_v.addElement(conflet_listener);
			// A match with this conflet's own user id means this conflet was detached. Any other
			// id is another user leaving, reported as 202 with that id.
			if (user_id == mcs_interface.getUserID()) {
				// this conflet itself was detached; a detached core conflet ends the conference
				cl_event = new STConferenceEvent(201, this, conflet_v);
				cl_event.setEventMessage("Detach User Indication");
				// Only core conflets trigger a full cleanup. Ordinary conflets just receive event
				// 201.
				if (Core_Conflet_Hashtable.get(conflet_info.getConfletName()) != null)
					cleanupConference(new String("Server initiated shutdown"));
			} else {
				cl_event = new STConferenceEvent(202, this, conflet_v);
				cl_event.setDetachedUserId(user_id);
			}
			cl_event.post();
		}
		return (true);
	}
	/**
	 * Called by the MCS to confirm a channel join request.
	 */
	public boolean channelJoinConfirm(byte user_handle, byte join_result, int channel_handle, int channel_id) {
		STChannel            channel_object;

		// A channel handle of 0 means a dynamically assigned channel. The confirm is matched to
		// the oldest pending dynamic join for this user handle.
		if (channel_handle == 0) {
			channel_object = Channel_Factory.nextPendingDynamicChannel(user_handle);
		} else {
			channel_object = Channel_Factory.getChannel(user_handle, channel_handle);
		}
		if (channel_object != null) {
			if (join_result == 0) {
				channel_object.channelJoinConfirm(true, channel_id);
			} else {
				channel_object.channelJoinConfirm(false, channel_id);
			}
		}
		return (true);
	}
	/**
	 * Called by MCS to indicate that a channel that was previously joined
	 * has now been left.
	 */
	public boolean channelLeaveIndication(byte user_handle, byte why, int channel_handle) {
		STChannel            channel_object;

		channel_object = Channel_Factory.getChannel(user_handle, channel_handle);
		if (channel_object != null)
			channel_object.channelLeaveIndication(why);
		return (true);
	}
	/**
	 * Called by MCS to convene a private channel.
	 */
	public boolean channelConveneConfirm(byte user_handle, byte convene_result, int channel_handle) {
		STChannelPrivate        private_channel;
		// Convene confirms carry no request key, so they are matched in the order the private
		// channels were requested.
		private_channel = Channel_Factory.nextPendingPrivateChannel(user_handle);
		Diagnostics1.notifyOutput("Channel convene confirm " + user_handle +" "+channel_handle);
		if (private_channel != null) {
			if (convene_result == 0)
				private_channel.channelConveneConfirm(true, channel_handle);
			else
				private_channel.channelConveneConfirm(false, channel_handle);
		}
		return (true);
	}
	/**
	 * Called by MCS to admit as user to a channel.
	 */
	public boolean channelAdmitIndication(byte user_handle, int user_id, int channel_handle) {
		STConfletInfo        conflet_info       = null;
		Integer              user_handle_object = new Integer(user_handle);
		STConferenceListener conflet_listener   = null;
		Vector               conflet_v          = null;
		STConferenceEvent        cl_event           = null;
		conflet_info = (STConfletInfo)Conflet_Hashtable.get(user_handle_object);
		if (conflet_info != null) {
			conflet_listener = conflet_info.getConferenceListener();
			conflet_v = new Vector();
			conflet_v.addElement(conflet_listener);
			cl_event = new STConferenceEvent(203, this, conflet_v);
			cl_event.setEventMessage("Channel Admit Indication");
			cl_event.setChannelManagerId(user_id);
			cl_event.setChannelId(channel_handle);
			cl_event.post();
		}
		return (true);
	}
	/**
	 * Called by MCS to indicate disbandment of a channel.
	 */
	public boolean channelDisbandIndication(byte user_handle, byte disband_reason, int channel_handle) {
		STConfletInfo        conflet_info       = null;
		Integer              user_handle_object = new Integer(user_handle);
		STConferenceListener conflet_listener   = null;
		Vector               conflet_v          = null;
		STConferenceEvent        cl_event           = null;
		STChannel            channel_object     = null;
		conflet_info = (STConfletInfo)Conflet_Hashtable.get(user_handle_object);
		if (conflet_info != null) {
			conflet_listener = conflet_info.getConferenceListener();
			conflet_v = new Vector();
			conflet_v.addElement(conflet_listener);
			cl_event = new STConferenceEvent(204, this, conflet_v);
			cl_event.setEventMessage("Channel Disband Indication");
			cl_event.setChannelId(channel_handle);
			// A disband also marks the local channel as left, using the disband reason.
			channel_object = Channel_Factory.getChannel(user_handle, channel_handle);
			if (channel_object != null)
				channel_object.channelLeaveIndication(disband_reason);
			cl_event.post();
		}
		return (true);
	}
	/**
	 * Called by MCS to indicate the expulsion of a user from a channel.
	 */
	public boolean channelExpelIndication(byte user_handle, byte expel_reason, int channel_handle) {
		STConfletInfo        conflet_info       = null;
		Integer              user_handle_object = new Integer(user_handle);
		STConferenceListener conflet_listener   = null;
		Vector               conflet_v          = null;
		STConferenceEvent        cl_event           = null;
		STChannel            channel_object     = null;
		conflet_info = (STConfletInfo)Conflet_Hashtable.get(user_handle_object);
		if (conflet_info != null) {
			conflet_listener = conflet_info.getConferenceListener();
			conflet_v = new Vector();
			conflet_v.addElement(conflet_listener);
			cl_event = new STConferenceEvent(205, this, conflet_v);
			cl_event.setEventMessage("Channel Expel Indication");
			cl_event.setChannelId(channel_handle);
			// An expel also marks the local channel as left, using the expel reason.
			channel_object = Channel_Factory.getChannel(user_handle, channel_handle);
			if (channel_object != null)
				channel_object.channelLeaveIndication(expel_reason);
			cl_event.post();
		}
		return (true);
	}
	/**
	 * Called by MCS to receive data on a channel.
	 */
	public boolean sendDataIndication(byte user_handle, int channel_handle, byte data_priority, int sender_id, byte[] data) {
		STChannel            channel_object;

		channel_object = Channel_Factory.getChannel(user_handle, channel_handle);
		if (channel_object != null) {
			channel_object.receiveData(data, data_priority, sender_id);
		} else {
			(new Throwable("Channel "+channel_handle +" for conflet "+user_handle +" is null")).printStackTrace();
		}
		return (true);
	}
	/**
	 * Called by MCS to receive data that was sent with uniform send mode.
	 */
	public boolean uniformSendDataIndication(byte user_handle, int channel_handle, byte data_priority, int sender_id, byte[] data) {
		STChannel            channel_object;
		channel_object = Channel_Factory.getChannel(user_handle, channel_handle);
		if (channel_object != null) {
			channel_object.receiveData(data, data_priority, sender_id);
		}
		return (true);
	}
	/**
	 * Called by MCS to confirm a token grab request.
	 */
	public boolean tokenGrabConfirm(byte user_handle, byte grab_result, int token_handle) {
		STToken              token_object;
		token_object = Token_Factory.getToken(user_handle, token_handle);
		if (token_object != null) {
			token_object.grabConfirm(grab_result);
		}
		return (true);
	}
	/**
	 * Called by MCS to confirm a token inhibit request.
	 */
	public boolean tokenInhibitConfirm(byte user_handle, byte inhibit_result, int token_handle) {
		STToken              token_object;
		token_object = Token_Factory.getToken(user_handle, token_handle);
		if (token_object != null) {
			token_object.inhibitConfirm(inhibit_result);
		}
		return (true);
	}
	/**
	 * Called by MCS to indicate the acquisition of the token object.
	 */
	public boolean tokenGiveIndication(byte user_handle, int user_id, int token_handle) {
		STToken              token_object;
		STConfletInfo        conflet_info = null;
		MCSInterface         mcs_interface = null;
		Integer              interface_id = null;
		token_object = Token_Factory.getToken(user_handle, token_handle);
		if (token_object != null) {
			token_object.giveIndication(user_id);
		} else {
			// No token object exists for this handle, so decline the give.
			interface_id = new Integer(user_handle);
			conflet_info = (STConfletInfo) Conflet_Hashtable.get(interface_id);
			if (conflet_info != null) {
				mcs_interface = conflet_info.getMCSInterface();
				try {
				mcs_interface.tokenGiveResponse(token_handle, (byte)(15));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return (true);
	}
	/**
	 * Called by MCS to confirm a token give request.
	 */
	public boolean tokenGiveConfirm(byte user_handle, byte give_result, int token_handle) {
		STToken              token_object;
		token_object = Token_Factory.getToken(user_handle, token_handle);
		if (token_object != null) {
			token_object.giveConfirm(give_result);
		}
		return (true);
	}
	/**
	 * Called by MCS to indicate that a user asks for a token to be released.
	 */
	public boolean tokenPleaseIndication(byte user_handle, int requestor_user_id, int token_handle) {
		// Please requests are acknowledged and otherwise ignored.
		return (true);
	}
	/**
	 * Called by MCS to indicate token has been discarded
	 */
	public boolean tokenReleaseIndication(byte user_handle, byte token_reason, int token_handle) {
		return (true);
	}
	/**
	 * Called by MCS to confirm relase on a token
	 */
	public boolean tokenReleaseConfirm(byte user_handle, byte token_result, int token_handle) {
		STToken              token_object;
		token_object = Token_Factory.getToken(user_handle, token_handle);
		if (token_object != null) {
			token_object.releaseConfirm(token_result);
		}
		return (true);
	}
	/**
	 * Called by MCS to confirm a test on a token object
	 */
	public boolean tokenTestConfirm(byte user_handle, byte test_result, int token_handle) {
		STToken              token_object;
		token_object = Token_Factory.getToken(user_handle, token_handle);
		if (token_object != null) {
			token_object.testConfirm(test_result);
		}
		return (true);
	}
	/**
	 * Called by MCS to inform the application of an asynchronous socket/connection
	 * error. This marks the conference invalid and shuts it down.
	 */
	public void connectionLost(byte reason_category, byte reason_code) {
		String connectReason = "";
		// The conference is marked invalid before cleanup, so later callers of waitForIsValid
		// block instead of using a dead conference.
		setValidityState(IS_INVALID);
		// Only the reason code picks the message. The category is ignored, and unknown codes fall
		// back to "Disconnected".
		switch (reason_code) {
			case 0: connectReason = "Disconnected: MCS_SOCKET_NO_ERROR";
				break;
			case 1: connectReason = "Conference does not exist";
				break;
			case 2: connectReason = "Disconnected";
				break;
			case 3: connectReason = "Disconnected: MCS_SOCKET_INPUT_INTR";
				break;
			case 4: connectReason = "Disconnected: MCS_SOCKET_OUTPUT_IO";
				break;
			case 5: connectReason = "Disconnected: MCS_SOCKET_OUTPUT_INTR";
				break;
			default:
				connectReason = "Disconnected";
		}
		// Unlike shutdown, this runs the cleanup even if initialize was never called.
		cleanupConference(connectReason);
	}
	/**
	 * Called by MCS to authenticate a user.
	 * Returns the meeting password of the place.
	 */
	public String authenticateRequest(byte user_handle) {
		return (Conference_Place.getPassword());
	}

	/**
	 * Return the local address of this conference.
	 * @return InetAddress local address
	 */
    public InetAddress getLocalAddress() {
    	return MCS_Connection.getLocalAddress();
    }
    
    /**
     * Deliver an event to the NC and all conference listeners.
     */
    protected void deliverConferenceEvent(STConferenceEvent cev) {
    	// fire event to all conference listeners.
    	// we must copy the hash table since someone may register / unregister at this
    	// point.
    	
		Hashtable  copy_hashtable = null;
		// The table is cloned so listeners can register or unregister while events are being
		// delivered.
		copy_hashtable = (Hashtable) Conflet_Hashtable.clone();
		
		Enumeration listener_enum = copy_hashtable.elements();
		STConferenceListener cl;
		while (listener_enum.hasMoreElements() == true) {
			cl = ((STConfletInfo) (listener_enum.nextElement())).getConferenceListener();
			try {
				// A failing listener is logged and does not stop delivery to the others.
				cl.handleConferenceEvent(cev);
			} catch (Exception e) {
				Diagnostics1.exceptionOutput("deliverConferenceEvent ", e);
			}
		}

    }
    
    /**
     * Return the remote address, resolved from the connection's direct host.
     * @return InetAddress remote address, or null if the host cannot be resolved
     */
    public InetAddress getRemoteAddress() {
    	InetAddress sockAddress = null;
    	try{
    		sockAddress = InetAddress.getByName(MCS_Connection.getDirectHost());
    	} catch (UnknownHostException uhe) {
    		Diagnostics1.exceptionOutput("getRemoteAddress ", uhe);
    		uhe.printStackTrace();
    	}
    	// The result is null when the host cannot be resolved, so callers must check for it.
    	return sockAddress;
    }

	// User Interface Status Support
    // ---------------------------------------------------

    /**
     * Return the status service associated with this conference.
     * 
     * @return An instance of the status service. 
     */
    public synchronized StatusService getStatusService() {
   		return statusService;
    }
    
    /**
     * Set a new status service.
     * 
     * @param ss An instance of the status service.
     */
    public synchronized void setStatusService(StatusService ss) {
    	statusService = ss;
    }
    
	/**
	 * @param event		The status event to send
	 */
    protected void fireStatusEvent(StatusEvent event) {
    	// When no status service is set, status events are dropped silently.
    	if (getStatusService() != null)
    		getStatusService().fireStatusEvent(event);
    }
    
    // STConference user interface status module.
    private StatusService statusService = null;
}
