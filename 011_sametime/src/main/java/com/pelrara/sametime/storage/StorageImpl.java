package com.pelrara.sametime.storage;

import com.pelrara.sametime.community.Channel;
import com.pelrara.sametime.community.ChannelEvent;
import com.pelrara.sametime.community.ChannelListener;
import com.pelrara.sametime.community.ChannelService;
import com.pelrara.sametime.community.CommunityService;
import com.pelrara.sametime.community.LoginEvent;
import com.pelrara.sametime.community.LoginListener;
import com.pelrara.sametime.community.OTMEvent;
import com.pelrara.sametime.community.OTMServiceListener;
import com.pelrara.sametime.community.OneTimeMsgService;
import com.pelrara.sametime.community.ServiceEvent;
import com.pelrara.sametime.community.ServiceListener;
import com.pelrara.sametime.core.comparch.DuplicateObjectException;
import com.pelrara.sametime.core.comparch.STCompImpl;
import com.pelrara.sametime.core.comparch.STCompPart;
import com.pelrara.sametime.core.comparch.STEvent;
import com.pelrara.sametime.core.comparch.STEventListener;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.constants.EncLevel;
import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.core.util.Debug;
import com.pelrara.sametime.core.util.NdrInputStream;
import com.pelrara.sametime.core.util.NdrOutputStream;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Implementation of the storage logic. Requests are sent over a storage
 * channel, and attribute updates are received as one-time messages.
 *
 * @see ChannelService
 * @see ChannelListener
 * @see OneTimeMsgService
 * @see OTMServiceListener
 */
public class StorageImpl extends STCompImpl implements OTMServiceListener, ServiceListener, ChannelListener, LoginListener  {

  /**
   * A handle to the channel service so we can create a Channel
   */
  private ChannelService  channelService;

  /**
   * The storage channel
   */
  private Channel         channel;

  /**
   * A handle to the CommunityService to hook both Service and Login Events
   */
  private CommunityService communityService;

  /**
   * Port for the channel to be opened on
   */
  private static final short SMB_STORAGE_KEY_PORT = 25;

  /**
   * Message type of the OTM indicating that attributes have been updated
   */
  public static final short ATTR_UPDATED_MSG_TYPE = (short)0x8003;

  /**
   * Alternate OTM message type.
   */
  public static final short ALT_OTM_MSG_TYPE      = (short)0x8002;

  /**
   * Message type of the OTM sent on login.
   */
  public static final short LOGIN_SYNC_MSG_TYPE   = (short)0x8001;

  /**
   * Not used
   */
  public static final short MSG_TYPE_7   = (short)7;

  /**
   * Outgoing Storage request to store attributes.
   */
  public static final short STORE_TYPE   = (short)6;

  /**
   * Not used
   */
  public static final short MSG_TYPE_5   = (short)5;

  /**
   * Outgoing Storage request to query an attribute.
   */
  public static final short QUERY_TYPE   = (short)4;

  /**
   *  A handle to the OTMService
   */
  private OneTimeMsgService otmService;

  /**
   * Table of sent requests waiting for responses
   */
  private Hashtable sentRequests = new Hashtable();

  /**
   * Table of pending requests not yet sent
   */
  private Hashtable pendingRequests = new Hashtable();

  /**
  * If true, the StorageComponent buffers storage requests
  * while the service is not available.  This
  * is default of false, requests then fail immediately.
  */
  protected boolean buffering;

  /**
   * Indicates that the client is currently logged in and the service
   * is present, we can only 'talk' to the service if this is true
   */
  private boolean serviceReady = false;

  /**
  * Constructor.
  *
  * @param session STCompSession of Component Architecture
  */
  public StorageImpl (
      STSession session)
    throws DuplicateObjectException
  {
    super(StorageService.COMP_NAME, session);

    // Should the Sametime Storage Component be buffering
    // requests that are made while there is no server connection
    buffering = false;
    // All three services come from the one "STBase" component. Each is null if that component is
    // not registered yet, and bindServices fills them in later.
    channelService = (ChannelService) session.getCompApi("STBase");
    communityService = (CommunityService) session.getCompApi("STBase");

    if (communityService != null)
    {
      communityService.addLoginListener(this);
      communityService.addServiceListener(this);
    }

    otmService = (OneTimeMsgService) session.getCompApi("STBase");
    if (otmService != null)
    {
      otmService.addOTMServiceListener(this);
    }
  }

  /**
  * Start method.
  */
  public void start (
  )
  {
    // Nothing starts here; the channel is opened lazily on login or when requests arrive.
    Debug.assert_(channelService != null);
    Debug.assert_(communityService != null);
  }

  /**
  * Stop method.
  */
  public void stop (
  )
  {
    // Requests dropped here never get a response event.
    closeChannel();
    sentRequests.clear();
    pendingRequests.clear();
  }

  /**
  * Debug method to print out the state of the channel.
  */
  public String toString (
  )
  {
    return("{StorageImpl}");
  }

  /**
  * Process incoming events.
  *
  * @param evt STEvent to process
  */
  public void processSTEvent (
      STEvent evt)  {

    // Only ids 1-3 are handled; any other StorageEvent falls through unconsumed.
    if (evt instanceof StorageEvent) {
      StorageEvent se = (StorageEvent)evt;
      switch(se.getId()) {
        case 1: // store request
          queueStore(se.requestId, se.attrs);
          se.setConsumed(true);
          break;
        case 2: // query request
          queueQuery(se.requestId, se.attrs);
          se.setConsumed(true);
          break;
        case 3: // expire stale requests
          expireStaleRequests(se.timeout);
          se.setConsumed(true);
          break;
      }
    } else super.processSTEvent(evt);
  }

  /**
   * Submitting the query to the Storage service.  If the channel is currently
   * opened the request is sent immediately.  If not, the request is queued for
   * transmission once the channel is opened later.  If the service is not
   * ready and buffering is turned off, the storage request will fail.
   *
   * @param requestId The request id
   * @param keys The keys to query
   */
  public void queueQuery (
      Integer requestId,
      Vector keys) {

    StorageRequest sr = new StorageRequest(requestId, StorageImpl.QUERY_TYPE, keys);

    // The request goes into pendingRequests before any send, so flushPending picks it up. If the
    // channel exists but is still opening, it waits there until channelOpened.
    if (serviceReady || buffering) {
      pendingRequests.put(sr.requestId, sr);
      if (serviceReady && channel == null) {
        openChannel();
      }
      else if (channel != null && channel.isOpen())
        flushPending();
    }
    // With the service down and buffering off, the request fails at once with the
    // service-unavailable code and never enters either table.
    if (!serviceReady && !buffering){
       // service unavailable
       sr.resultCode = -2147483635;
       dispatchResponse(sr);
    }
  }


  /**
   * Check if the current server supports this functionality.
   *
   * @return boolean if version can work
   */
  private boolean isServerVersionSupported() {

    // first grab the version from the server
    int ver = communityService.getLogin().getServerVersion();

    // top 16 bits for major 16 bits for minor version number
    short majorVersion = (short) (ver >> 16);

    // Example: ver 0x001E0019 gives major 30, minor 25, which is supported; 0x001E0018 gives minor
    // 24, which is not.
    if (majorVersion > 30)
      return (true);

    if (majorVersion == 30) {

      if ((short)(ver & 0x0000ffff) >= 25) {
        return (true);
      }
    }

    return false;  
  }

  /**
   * Submitting the store to the Storage service.  If the channel is currently
   * opened the request is sent immediately.  If not, the request is queued for
   * transmission once the channel is opened later.
   *<P>
   * If the service is not ready and buffering is turned off, the storage
   * request will fail.
   *
   * @param requestId The request id
   * @param records The attributes to store
   */
  public void queueStore (
      Integer requestId,
      Vector records) {

    StorageRequest sr = new StorageRequest(requestId, StorageImpl.STORE_TYPE, records);

    if (serviceReady || buffering) {
      pendingRequests.put(sr.requestId, sr);
      if (serviceReady && channel == null) {
        openChannel();
      }
      else  if (channel != null && channel.isOpen())
        flushPending();
    }

    if(!serviceReady && !buffering) {
       // service unavailable
       sr.resultCode = -2147483635;
       dispatchResponse(sr);
    }

  }

  /**
   * Part of OTMServiceListener, nothing to do.
   */
  public void

  sendOTMDenied (
      OTMEvent otmEvent
  )
  {

  }

  /**
   * Responds to an OTM sent to us indicating an attribute was updated.
   *
   * @param otmEvent An OTMEvent
   * @see OTMEvent
   */
  public void

  otmRecieved (
      OTMEvent otmEvent
  )
  {
    // Only attribute-update OTMs of this service type are handled; everything else is ignored.
    if (otmEvent.getServiceType() == -2147483610 &&
        otmEvent.getPrVersion() >= 0 &&
          otmEvent.getMsgType() == ATTR_UPDATED_MSG_TYPE)
    {
      try{
        DataInputStream inputStream = new NdrInputStream(otmEvent.getData());
        int s = inputStream.readInt();
        // Each key is a 4-byte int, so the count is capped by the bytes left. With 12 bytes after
        // the count, at most 3 keys are accepted, which keeps a bad count from allocating a huge
        // array.
        if (s < 0 || s > inputStream.available() / 4) {
          throw new java.io.IOException("Invalid updated keys count: " + s);
        }

        // The event is posted only after every key is read; a truncated payload throws and nothing
        // is posted.
        StorageEvent attrUpdatedEvent = new StorageEvent(this, StorageEvent.STORAGE_ATTRIB_UPDATED);
        attrUpdatedEvent.updatedKeys = new int[s];
        for (int i = 0; i < s; i++){
          attrUpdatedEvent.updatedKeys[i] = inputStream.readInt();
        }
        postEvent(attrUpdatedEvent);
      }
      catch(java.io.IOException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * When the storage service becomes available we open the channel
   * if there are pending requests.
   *
   * @param evt ServiceEvent
   * @see ServiceEvent
   */
  public void

  serviceAvailable (
      ServiceEvent evt)
  {
    // 24 is the storage service type
    if (!serviceReady && evt.getServiceType() == 24)
    {
      // The serviceReady check makes repeated availability notices a no-op, so
      // STORAGE_SERVICE_AVAILABLE is posted once per transition.
      serviceReady = true;
      postEvent(new StorageEvent(this, StorageEvent.STORAGE_SERVICE_AVAILABLE));
      if (pendingRequests.size() > 0){

        openChannel();

        // Reset my request timers
        Enumeration ee = pendingRequests.elements();
        // Buffered requests may have waited a long time. Restarting their clocks gives each one
        // the full timeout once it is sent, since expiry only scans sentRequests.
        while (ee.hasMoreElements())
        {
          StorageRequest sr = (StorageRequest)ee.nextElement();
          sr.timestamp = System.currentTimeMillis();
        }
      }
    }
  }

  /**
  * bindServices method.
  *
  */
  public void bindServices (
    STEventListener api
  )
  {
    // Each service is bound only once, to the first matching api offered. senseService(24) asks to
    // be told when the storage service appears, which leads to serviceAvailable.
    if (communityService == null && api instanceof CommunityService)
    {
      communityService = (CommunityService) api;

      // Subscribe for service availability changes
      communityService.addLoginListener(this);
      communityService.addServiceListener(this);
      communityService.senseService(24);
    }

    if (channelService == null && api instanceof ChannelService) {
      channelService = (ChannelService) api;
    }

    if (otmService == null && api instanceof OneTimeMsgService)
    {
      otmService = (OneTimeMsgService) api;
      otmService.addOTMServiceListener(this);
    }
  }

  /**
   * loggedIn method, sends the login sync OTM and, if the server supports
   * it, opens the storage channel and senses the service.
   *
   * @param evt LoginEvent event that occurred
   * @see LoginEvent
   */

  public void loggedIn (
      LoginEvent evt)  {
    // The login sync OTM goes out on every login, before the server version check.
    otmService.sendOTM(STCompPart.getUniqueId(), new STId("", ""), -2147483610, 0, 0, LOGIN_SYNC_MSG_TYPE, new byte[0]);

    // only servers that support it get the storage channel
    if (isServerVersionSupported()) {
      
      // now open the storage channel and sense the service
      openChannel();
      communityService.senseService(24);
    }
  }

  /**
   * loggedOut method, drops all requests.
   *
   * @param evt LoginListener event that occurred
   * @see LoginEvent
   */
  public void

  loggedOut (
      LoginEvent evt
  )
  {
    // clear the sentRequests
    sentRequests.clear();
    // clear the pendingRequests
    pendingRequests.clear();
    // now set the service not ready
    serviceReady = false;

  }

  /**
   * Utility function for subtracting one vector from another in situations
   * where the client has failed to retrieve some or all of the attributes that
   * they are requesting.
   *
   * @param minuend Vector to subtract from
   * @param subtrahend Vector to be subtracted
   * @return Element difference between the two vectors
   */
  private Vector
  subtractVectors(
      Vector minuend,
      Vector subtrahend)
  {
      // The two vectors hold different types here (Integer keys and returned STAttributes), so
      // equality is tried in both directions. A null subtrahend subtracts nothing.
      Enumeration ee = minuend.elements();
      Vector result = new Vector();

      while (ee.hasMoreElements()){
          boolean found = false;

          Object element = ee.nextElement();

          for (int i=0; (subtrahend != null) && !found && i < subtrahend.size(); i++) {
              if (subtrahend.elementAt(i).equals(element))
                found = true;
              if (element.equals(subtrahend.elementAt(i)))
                found = true;
          }

          if (!found)
            result.addElement(element);
      }

      return (result);
  }


  /**
  * fireStored
  * @param sRequest StorageRequest holding the requestId to return
  */
  private void fireStored(StorageRequest sRequest)
  {
    // The stored attributes themselves are passed back as the event's attribute list.
    StorageEvent passEvent = new StorageEvent(this,
                                              StorageEvent.STORAGE_STORED,
                                              sRequest.requestId,
                                              sRequest.resultCode,
                                              sRequest.keys);

    // re-queue the event
    postEvent(passEvent);
  }

  /**
   * fireQueried, post up the query event
   */
  private void fireQueried(StorageRequest sRequest){
    Vector missing = null;
    Vector list = null;

    // 0 means all keys were returned, and 17 means some are missing. Any other code, including
    // timeout and service unavailable, reports every key missing with a null list.
    switch (sRequest.resultCode)
    {
      case 0:
        list = sRequest.attributes;
        break;
      case 17: // some attributes unavailable
        list = sRequest.attributes;
        missing = subtractVectors(sRequest.keys, sRequest.attributes);
        break;
      default:
        missing = sRequest.keys;
    }

    StorageEvent passEvent = new StorageEvent(this,
                                              StorageEvent.STORAGE_QUERIED,
                                              sRequest.requestId,
                                              sRequest.resultCode,
                                              list,
                                              missing);

    postEvent(passEvent);
  }



  /**
   * Opens the storage channel.
   */
  private void openChannel() {

    // Callers must open only when no channel exists, including one that is still opening.
    Debug.assert_(this.channel == null);

    this.channel = channelService.createChannel(24, SMB_STORAGE_KEY_PORT, 1, EncLevel.ENC_LEVEL_NONE, null, null);
    channel.addChannelListener(this);
    channel.open();
  }

  /**
   * Closes the storage channel.
   */
  private void closeChannel() {
    // Does nothing when there is no channel.
    if (this.channel != null){
      channel.close(0, null);
      channel.removeChannelListener(this);
      channel = null;
    }
  }


  /**
   * flush Pending
   */
   private void flushPending(){

     // Requests stay pending until the channel reports open.
     if (channel == null || pendingRequests.size() <= 0 || !channel.isOpen()) return;

     // iterate over requests and send them
     Enumeration ee = pendingRequests.elements();
     while (ee.hasMoreElements())
     {
       StorageRequest pq = (StorageRequest)ee.nextElement();
       sendRequest(pq);
       // A request whose encoding failed inside sendRequest still moves here, and fails later
       // through expiry. The pending table is cleared once after the loop instead of removing
       // entries during enumeration.
       sentRequests.put(pq.requestId, pq);
     }

     // clear the queue
     pendingRequests.clear();
   }


  /**
   * sendRequest
   */
   private void sendRequest(StorageRequest sRequest){

      try {
        NdrOutputStream out = new NdrOutputStream();

        // write other stuff
        sRequest.writeTo(out);

        byte [] data = out.toByteArray();

        channel.sendMsg(sRequest.type, data, false);
      } catch(java.io.IOException re) {
        re.printStackTrace();
      }
   }

   /**
    * loop through sentRequests and fail requests older than the timeout.
    * this is to avoid clients waiting indefinitely.
    */
   public void expireStaleRequests (int timeout){

     // The scan runs over a clone so entries can be removed from sentRequests as they expire.
     long now = System.currentTimeMillis();
     // expire all those outstanding
     Hashtable toScan = (Hashtable)sentRequests.clone();
     for (Enumeration ee = toScan.elements(); ee.hasMoreElements(); ) {

       StorageRequest r = (StorageRequest)ee.nextElement();

       // With a 60000 ms timeout, a request stamped at 1000 expires on the first scan with now at
       // or after 61000.
       if (r.timestamp + timeout <= now) {
         r.resultCode = Integer.MIN_VALUE;
         dispatchResponse(r);
         sentRequests.remove(r.requestId);
       }
     }
   }



  /**
   * @param e incoming channel event to process
   */
  public void channelMsgReceived(
      ChannelEvent e)
  {
    // get the data
    NdrInputStream in = new NdrInputStream(e.getData());
    StorageRequest sRequest = null;

    try
    {
      // Every response starts with the request id. An id no longer in sentRequests, because it
      // expired or failed, is dropped, so a late response never yields a second event.
      int reqID = in.readInt();

      // grab the original request then decode the response
      sRequest = (StorageRequest)sentRequests.remove(new Integer(reqID));
      if (sRequest != null)
      {
        sRequest.readFrom(in);
        dispatchResponse(sRequest);
      }
    }
    catch(java.io.IOException re)
    {
      re.printStackTrace();
    }

    // we close the channel once there are no pending or waiting requests
    if (pendingRequests.isEmpty() && sentRequests.isEmpty())
      closeChannel();
  }

  /**
   * dispatchResponse, determine the request type, fire different events
   */
  private void dispatchResponse(StorageRequest sRequest)
  {
    // determine what event to
    switch (sRequest.type)
    {
      case QUERY_TYPE:
        fireQueried(sRequest);
        break;
      case STORE_TYPE:
        fireStored(sRequest);
        break;
      default:
        System.err.println("StorageComp: Unhandled send response type");
    }
  }

  /**
   * We've just opened the channel, now lets launch any pending requests
   *
   * @param e a ChannelEvent that occurred
   * @see com.pelrara.sametime.community.ChannelEvent
   */
  public void channelOpened(
      ChannelEvent e)
  {
    // now issue any requests
    if (pendingRequests.size() > 0)
    {
      // A channel opened with nothing pending is closed at once.
      flushPending();
    }
    else
    {
      // no pending requests, close it
      closeChannel();
    }
  }

  /**
   * bail out on any request, thus make the request fail.
   *
   * @param e a ChannelEvent that occurred
   * @see com.pelrara.sametime.community.ChannelEvent
   */
  public void channelClosed(
      ChannelEvent e)
  {
    onChannelDestroyed(e.getReason());
  }

  private void onChannelDestroyed(int reason)
  {
    // remove this channel listener
    channel.removeChannelListener(this);
    // The field is cleared before anything else so openChannel can run again, including from
    // listeners reacting to the failures dispatched below.
    this.channel = null;

    // first we fail any outstanding requests that are in flight
    Enumeration enm = sentRequests.elements();
    while (enm.hasMoreElements())
    {
      StorageRequest sR = (StorageRequest)enm.nextElement();
      sR.resultCode = Integer.MIN_VALUE;
      dispatchResponse(sR);
    }
    // clear all the sent requests
    sentRequests.clear();

    // then we handle any pending requests
    int resultCode;
    // Only the service-unavailable reason is passed through; any other reason becomes
    // Integer.MIN_VALUE.
    if (reason == -2147483635) // service unavailable
    {
      resultCode = -2147483635;
    }

    else {
      resultCode = Integer.MIN_VALUE;
      Debug.println("Storage Impl, Channel destroyed reason:" + reason);
    }

    // now go through and invalidate everyone
    Enumeration enum1 = pendingRequests.elements();
    // In buffering mode the pending requests get this failure event but are kept, and are sent
    // when the channel next opens. Listeners can therefore see a failure and then a real result
    // for the same request id.
    while (enum1.hasMoreElements())
    {
      StorageRequest pendingRequest = (StorageRequest)enum1.nextElement();
      pendingRequest.resultCode = resultCode;
      dispatchResponse(pendingRequest);
    }

    // pending requests are kept only in buffering mode
    if (!buffering)
    {
      pendingRequests.clear();
    }

    // if the channel was destroyed because the service is unavailable
    // then the service is also unavailable
    if (resultCode == -2147483635)
    {
      // New requests are now buffered or failed at once. senseService asks to be told when the
      // service returns, which is handled in serviceAvailable.
      serviceReady  = false;

      // now post up the unavailable
      postEvent(new StorageEvent(this, StorageEvent.STORAGE_SERVICE_UNAVAILABLE));

      // and sense it back
      if (isServerVersionSupported()) 
        communityService.senseService(24);
    }
  }

  /**
   * We've encountered a problem opening the channel
   *
   * @param e a ChannelEvent that occurred
   * @see com.pelrara.sametime.community.ChannelEvent
   */
  public void channelOpenFailed(
      ChannelEvent e)
  {
    onChannelDestroyed(e.getReason());
  }
}
