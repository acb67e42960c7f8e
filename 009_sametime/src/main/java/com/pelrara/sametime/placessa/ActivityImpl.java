package com.pelrara.sametime.placessa;

import com.pelrara.sametime.community.Channel;
import com.pelrara.sametime.community.ChannelEvent;
import com.pelrara.sametime.community.ChannelListener;
import com.pelrara.sametime.community.ChannelService;
import com.pelrara.sametime.community.ChannelServiceListener;
import com.pelrara.sametime.community.CommunityService;
import com.pelrara.sametime.community.LoginEvent;
import com.pelrara.sametime.community.LoginListener;
import com.pelrara.sametime.core.comparch.DuplicateObjectException;
import com.pelrara.sametime.core.comparch.STCompApi;
import com.pelrara.sametime.core.comparch.STCompImpl;
import com.pelrara.sametime.core.comparch.STCompPart;
import com.pelrara.sametime.core.comparch.STEvent;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.constants.STError;
import com.pelrara.sametime.core.types.STAttribute;
import com.pelrara.sametime.core.types.STExtendedAttribute;
import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.core.types.STLoginId;
import com.pelrara.sametime.core.util.NdrInputStream;
import com.pelrara.sametime.core.util.NdrOutputStream;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 *	Description :
 *	This is the main implementation class for the S.A. Component that represents the platform extension
 *  functionality for the Sametime Places service.
 *
 */

public class ActivityImpl extends STCompImpl
      implements ChannelListener, ChannelServiceListener, LoginListener {
  private Hashtable m_myActivities;
  private ChannelService m_cnlService;
  private CommunityService m_commService;
  private Logger m_logger;

  public ActivityImpl(STSession session)
      throws DuplicateObjectException {
    super("com.pelrara.sametime.placessa.ActivityComp", session);
    m_myActivities = new Hashtable();
    m_logger = Logger.getLogger("com.pelrara.sametime.placessa");

    // pick up ChannelService and add as a listener
    m_cnlService = (ChannelService) session.getCompApi("com.pelrara.sametime.community.STBase");
    // Both services come from the same STBase component. A null result is picked up later in
    // componentLoaded.
    m_commService = (CommunityService) session.getCompApi("com.pelrara.sametime.community.STBase");
    if ( null != m_commService ) {
      m_commService.addLoginListener(this);
    }
    if (null != m_cnlService) {
      m_cnlService.addChannelServiceListener(this);
    }
  }

  public void start() {
    // No special start procedures...
    if (m_logger.isLoggable(Level.FINER)) {
      m_logger.logp(Level.FINER, getClass().getName(), "start", this + ": Start Called.");
    }
  }

  public void stop() {
    // No special stop procedures...
    if (m_logger.isLoggable(Level.FINER)) {
      m_logger.logp(Level.FINER, getClass().getName(), "stop", this + ": Stop Called.");
    }
  }

  public void componentLoaded(STCompApi compApi) {
    // Either service may load after construction. The null checks register the listener once for
    // each service.
    if(null == m_cnlService && compApi instanceof ChannelService) {
      m_cnlService = (ChannelService) compApi;
      m_cnlService.addChannelServiceListener(this);
    }
    if ( null == m_commService && compApi instanceof CommunityService ) {
      m_commService = (CommunityService)compApi;
      m_commService.addLoginListener( this );
    }
  }

  protected void acceptActivity(MyActivity activity, byte[] status) {
    NdrOutputStream out = new NdrOutputStream();
    int MAJOR_VERSION = 2;

    try {
      // Pack the status information
      out.writeBytes(status);
      // The status bytes come first, then the major version 2, in the accept data.
      out.writeInt(MAJOR_VERSION);
    } catch (IOException ex) {
      if (m_logger.isLoggable(Level.WARNING))
        m_logger.log(Level.WARNING, ex.getLocalizedMessage(), ex);
      return;
    }

    Channel cnl = activity.getChannel();

    // Add this activity to the list of my activities
    m_myActivities.put(cnl, activity);

    // Add ourselves as listeners to this channel
    cnl.addChannelListener(this);

    // Create the channel accept
    cnl.accept(cnl.getEncLevel(), out.toByteArray());

    // Add the channel opened on the activity to the place
    activity.getPlace().addChannel(cnl);
  }

  protected void declineActivity(MyActivity activity, int iReason) {
    activity.getChannel().close(iReason, null);
  }

  protected void addUser(
      Place place,
      String externalUserId,
      String externalUserName,
      boolean supportsInstantMessages,
      boolean onStage) {
    // Build the message data
    NdrOutputStream out = new NdrOutputStream();
    try {
      out.writeUTF(externalUserId);
      out.writeUTF(externalUserName);
      out.writeBoolean(supportsInstantMessages);
      out.writeBoolean(onStage);
    } catch (IOException ex) {
      if (m_logger.isLoggable(Level.WARNING))
        m_logger.log(Level.WARNING, ex.getLocalizedMessage(), ex);
      return;
    }

    Channel masterChannel = place.getMasterChannel();
    if (masterChannel != null) {
      masterChannel.sendMsg((short) 40, out.toByteArray(), false);
    }
  }

  protected void removeUser(Place place, Integer userMemberId) {
    // Build the message data
    NdrOutputStream out = new NdrOutputStream();
    try {
      out.writeInt(userMemberId.intValue());
    } catch (IOException ex) {
      if (m_logger.isLoggable(Level.WARNING))
        m_logger.log(Level.WARNING, ex.getLocalizedMessage(), ex);
      return;
    }

    Channel masterChannel = place.getMasterChannel();
    if (masterChannel != null) {
      masterChannel.sendMsg((short) 41, out.toByteArray(), false);
    }
  }

  protected void setAttribute(Place place, Integer caller, STAttribute attribute) {
    NdrOutputStream out = new NdrOutputStream();
    try {
      out.writeInt(caller.intValue());
      // Attributes are always sent in a dumped state
      attribute.dump(out);
    } catch (IOException ex) {
      if (m_logger.isLoggable(Level.WARNING))
        m_logger.log(Level.WARNING, ex.getLocalizedMessage(), ex);
    }

    // Send the message to the proper set of hosts
    Channel masterChannel = place.getMasterChannel();
    if (masterChannel != null) {
      masterChannel.sendMsg((short) 10, out.toByteArray(), false);
    }
  }

  protected void removeAttribute(Place place, Integer caller, int iAttrId) {
    NdrOutputStream out = new NdrOutputStream();
    try {
      out.writeInt(caller.intValue());
      out.writeInt(iAttrId);
    } catch (IOException ex) {
      if (m_logger.isLoggable(Level.WARNING))
        m_logger.log(Level.WARNING, ex.getLocalizedMessage(), ex);
    }

    // Send the message to the proper set of hosts
    Channel masterChannel = place.getMasterChannel();
    if (masterChannel != null) {
      masterChannel.sendMsg((short) 11, out.toByteArray(), false);
    }
  }

  protected void getAttributeContent(Place place, Integer caller, int iAttrId) {
    NdrOutputStream out = new NdrOutputStream();
    try {
      out.writeInt(caller.intValue());
      out.writeInt(iAttrId);
    } catch (IOException ex) {
      if (m_logger.isLoggable(Level.WARNING))
        m_logger.log(Level.WARNING, ex.getLocalizedMessage(), ex);
    }

    // Send the message to the proper set of hosts
    Channel masterChannel = place.getMasterChannel();
    if (masterChannel != null) {
      masterChannel.sendMsg((short) 12, out.toByteArray(), false);
    }
  }

  protected void subscribeOnMember(Place place, Integer memberId) {
    // An existing or pending subscription is not sent again. This keeps one unique id per member,
    // and handleSnapshot and handleSubscribe match replies against that id.
    if (place.isSubscribed(memberId) || place.isWaitingSubscriber(memberId)) {
      return; // we are already subscribed
    }

    // record the waiting subscriber
    int uniqueId = STCompPart.getUniqueId();
    place.addWaitingSubscriber(memberId, uniqueId);

    NdrOutputStream out = new NdrOutputStream();
    try {
      int PLACES_MASTER_EVENT_SUBSCRIBE = 2;
      out.writeShort(PLACES_MASTER_EVENT_SUBSCRIBE);
      // Get the member info
      out.writeInt(memberId.intValue());
      out.writeBoolean(false); // allowMembersLogout
      // a unique ID for this request
      out.writeInt(uniqueId);
    } catch (IOException ex) {
      if (m_logger.isLoggable(Level.WARNING))
        m_logger.log(Level.WARNING, ex.getLocalizedMessage(), ex);
      return;
    }

    // Send it to the master and it will forward the message appropriately
    Channel masterChannel = place.getMasterChannel();
    if (masterChannel != null) {
      masterChannel.sendMsg((short) 20, out.toByteArray(), false);
    }
  }

  protected void unsubscribeOnMember(Place place, Integer memberId) {
    // Only a member with a completed subscription is unsubscribed. A member still waiting gets no
    // unsubscribe message.
    if (!place.isSubscribed(memberId)) {
      return; // we are not subscribed
    }
    place.removeSubscriber(memberId);

    NdrOutputStream out = new NdrOutputStream();
    try {
      int PLACES_MASTER_EVENT_UNSUBSCRIBE = 3;
      out.writeShort(PLACES_MASTER_EVENT_UNSUBSCRIBE);
      // Get the member id
      out.writeInt(memberId.intValue());
      out.writeBoolean(false); // allowMembersLogout
    } catch (IOException ex) {
      if (m_logger.isLoggable(Level.WARNING))
        m_logger.log(Level.WARNING, ex.getLocalizedMessage(), ex);
      return;
    }

    // Send it to the master and it will forward the message appropriately
    Channel masterChannel = place.getMasterChannel();
    if (masterChannel != null) {
      // Unsubscribe goes out on message type 20 with subtype 3, the same type the subscribe
      // request uses.
      masterChannel.sendMsg((short) 20, out.toByteArray(), false);
    }
  }

  protected void subscribeOnEvent(Place place, short type) {
    NdrOutputStream out = new NdrOutputStream();
    try {
      short PLACES_MASTER_EVENT_SUBSCRIBE = 2;
      out.writeShort(PLACES_MASTER_EVENT_SUBSCRIBE);
      out.writeShort(type);
    } catch (IOException ex) {
      if (m_logger.isLoggable(Level.WARNING))
        m_logger.log(Level.WARNING, ex.getLocalizedMessage(), ex);
      return;
    }

    // Send it to the master and it will forward the message appropriately
    Channel masterChannel = place.getMasterChannel();
    if (masterChannel != null) {
      masterChannel.sendMsg((short) 22, out.toByteArray(), false);
    }
  }

  protected void unsubscribeOnEvent(Place place, short type) {
    NdrOutputStream out = new NdrOutputStream();
    try {
      int PLACES_MASTER_EVENT_UNSUBSCRIBE = 3;
      out.writeShort(PLACES_MASTER_EVENT_UNSUBSCRIBE);
      out.writeShort(type);
    } catch (IOException ex) {
      if (m_logger.isLoggable(Level.WARNING))
        m_logger.log(Level.WARNING, ex.getLocalizedMessage(), ex);
      return;
    }

    // Send it to the master and it will forward the message appropriately
    Channel masterChannel = place.getMasterChannel();
    if (masterChannel != null) {
      masterChannel.sendMsg((short) 22, out.toByteArray(), false);
    }
  }

  protected void moveToSection(Place place, UserInPlace userToMove, Section section) {
    NdrOutputStream out = new NdrOutputStream();
    try {
      Integer userMID = userToMove.getMemberId();
      Integer sectionMID = section.getMemberId();

      // Write out the data
      out.writeInt(userMID.intValue());
      out.writeInt(sectionMID.intValue());
    } catch (IOException ex) {
      if (m_logger.isLoggable(Level.WARNING))
        m_logger.log(Level.WARNING, ex.getLocalizedMessage(), ex);
      return;
    }

    // Send it to the master and it will forward the message appropriately
    Channel masterChannel = place.getMasterChannel();
    if (masterChannel != null) {
      masterChannel.sendMsg((short) 1, out.toByteArray(), false);
    }
  }

  protected void sendText(Place place, Integer target, String text) {
    // Build our message
    byte messageData[] = buildTextMessage(text);
    // buildTextMessage and buildDataMessage return null when writing fails. That null is then
    // passed straight on as the message.
    sendToMember(place, target, messageData);
  }

  protected void sendData(Place place, Integer target, int type, byte[] data) {
    // Build our message
    byte[] message = buildDataMessage(type, data);
    sendToMember(place, target, message);
  }

  protected void sendToMember(Place place, Integer target, byte[] message) {
    // Build the message to send it
    NdrOutputStream out = new NdrOutputStream();
    try {
      
      out.writeInt(target.intValue());
      // Write out the message itself
      out.writeBytes(message);
    } catch (IOException ex) {
      if (m_logger.isLoggable(Level.WARNING))
        m_logger.log(Level.WARNING, ex.getLocalizedMessage(), ex);
      return;
    }

    // Send it to the master and it will forward the message appropriately
    Channel masterChannel = place.getMasterChannel();
    if (masterChannel != null) {
      // This is the only send whose third sendMsg argument is true.
      masterChannel.sendMsg((short) 3, out.toByteArray(), true);
    }
  }

  /**
   * ChannelListener interface methods.
   */
  public void channelOpened(ChannelEvent evt) {
    // don't need to do anything here
  }

  public void channelOpenFailed(ChannelEvent evt) {
    // don't need to do anything here
  }

  public void channelReceived(ChannelEvent evt) {
    // Pick out the channel
    Channel cnl = evt.getChannel();

    // Trap out anything except channels that represent places
    if (cnl.getProtocolType() != 0)
      return;

    // Retrieve all of the information sent on the channel and
    // wrap this up in the activity object and send to the user
    byte[] status = null;
    Integer place = null;
    int mypid = -1;
    String user_name = "";

    // Get the service
    int service = cnl.getServiceType();

    try {
      // Parse it
      NdrInputStream in = new NdrInputStream(cnl.getCreateData());
      
      // Place name first, then an id and then the status data
      String place_name = in.readUTF();
      place = new Integer(in.readInt());
      status = in.readBytes();

      // We can receive two other pieces of information
      if (in.available() != 0) {
        mypid = in.readInt();
      }

      if (in.available() != 0) {
        user_name = in.readUTF();
      }
      
      // Fetch the place object
      Place pseudo_place = this.getPlace(place_name, mypid);

      // If we couldn't find the place, then we should create a new place
      if (pseudo_place == null) {
        pseudo_place = new Place(getSession(), place_name, mypid, user_name);
      }

      // Create our activity
      MyActivity myact =  new MyActivity(getSession(), pseudo_place, place, service, status, cnl);
      // The channel is pended only after the event has been sent. The listener then answers with
      // accept or decline through processActivityEvent.
      pseudo_place.addManagedActivity(myact);

      // Dispatch the event
      sendEvent(
          new ActivityServiceEvent(
          this,
          -2147483647,
          myact,
          pseudo_place));

      // Pend the channel
      cnl.pend();

    } catch (IOException ex) {
      if (m_logger.isLoggable(Level.WARNING))
        m_logger.log(Level.WARNING, ex.getLocalizedMessage(), ex);
      return;
    }
  }

  public void channelClosed(ChannelEvent evt) {
    // Get the channel
    Channel cnl = evt.getChannel();

    // Forget the activity tied to this channel
    Activity act = (Activity) (m_myActivities.remove(cnl));

    // Send a message that we left the place
    Place place = act.getPlace();
    place.processEvent(
        new PlaceEvent(
        place,
        -2147483647,
        evt.getReason()));
  }

  public void channelMsgReceived(ChannelEvent evt) {
    // Round up some event cookies
    Channel cnl = evt.getChannel();
    // Messages on channels with no accepted activity are dropped.
    Activity act = (Activity) m_myActivities.get(cnl);
    if(act == null)
      return;

    Place place = act.getPlace();

    // Setup the incoming stream
    NdrInputStream in = new NdrInputStream(evt.getData());

    // Demultiplex the message
    switch (evt.getMessageType()) {
      case 40:
        handleAddUser(place, in);
        break;
      case 41:
        handleDeleteUser(place, in);
        break;
      case 2:
        handleGetProperties(place, in);
        break;
      case 12:
        handleGetAttrContent(place, in);
        break;
      case 3:
        handleSendToMember(place, in);
        break;
      case 4:
        handleMsgFromMember(place, in);
        break;
      case 10:
        handleSetAttr(place, in);
        break;
      case 11:
        handleRemoveAttr(place, in);
        break;
      case 1:
        handleMoveToSection(place, in);
        break;
      case 20:
        handleEventMembers(place, in);
        break;
      case 22:
        handleEventMessages(place, in);
        break;
    }
  }

  /**
   * LoginListener interface methods.
   */
  public void loggedIn(LoginEvent arg0) {
    //not needed
  }

  public void loggedOut(LoginEvent evt) {
    //Not currently needed. 

  }

  /**
   * Workers - makes life much easier...
   */
  private byte[] buildTextMessage(String msg) {
    // Create a NDR stream and write the message type header
    NdrOutputStream out = new NdrOutputStream();
    try {
      int PLACES_TRANSCEIVER_MSG_TEXT = 1;
      out.writeInt(PLACES_TRANSCEIVER_MSG_TEXT);
      // Write the text
      out.writeUTF(msg);
    } catch (IOException ex) {
      if (m_logger.isLoggable(Level.WARNING))
        m_logger.log(Level.WARNING, ex.getLocalizedMessage(), ex);
      return null;
    }
    return out.toByteArray();
  }

  private byte[] buildDataMessage(int type, byte[] data) {
    // Create a NDR stream and write the message type header
    NdrOutputStream out = new NdrOutputStream();
    try {
      int PLACES_TRANSCEIVER_MSG_DATA =  2;
      out.writeInt(PLACES_TRANSCEIVER_MSG_DATA);
      // Write the data type and the data
      out.writeInt(type);
      out.writeBytes(data);
    } catch (IOException ex) {
      if (m_logger.isLoggable(Level.WARNING))
        m_logger.log(Level.WARNING, ex.getLocalizedMessage(), ex);
      return null;
    }
    return out.toByteArray();
  }
  
  private void getProperties(Place place, Integer memberId) {
    NdrOutputStream out = new NdrOutputStream();
    try {
      // Write the Member ID
      out.writeInt(memberId.intValue());
    } catch (IOException ex) {
      if (m_logger.isLoggable(Level.WARNING))
        m_logger.log(Level.WARNING, ex.getLocalizedMessage(), ex);
      return;
    }

    // Send it to the master and it will forward the message appropriately
    Channel masterChannel = place.getMasterChannel();
    if (masterChannel != null) {
      masterChannel.sendMsg((short) 2, out.toByteArray(), false);
    }
  }
  
  /*
   * Receivers
   */
  protected void handleAddUser(Place place, NdrInputStream in) {
    // Extract the information from the message; it is read but not used
    try {
      Integer user_id;
      Integer section_id;

      String external_id = in.readUTF();
      user_id = new Integer(in.readInt());
      int bSupportsInstantMsgs = in.readInt();
      section_id = new Integer(in.readInt());
    } catch (IOException ex) {
      if (m_logger.isLoggable(Level.WARNING))
        m_logger.log(Level.WARNING, ex.getLocalizedMessage(), ex);
      return;
    }
  }

  protected void handleDeleteUser(Place place, NdrInputStream in) {
    // The information is read but not used
    try {
      Integer user_id = new Integer(in.readInt());
      int iReason = in.readInt();
    } catch (IOException ex) {
        if (m_logger.isLoggable(Level.WARNING))
          m_logger.log(Level.WARNING, ex.getLocalizedMessage(), ex);
        return;
    }
  }

  protected void handleGetProperties(Place place, NdrInputStream in) {
    Integer memberId;
    int iStatus;
    
    try {
      // The member id and status sit in their own marked block, so skipMarks places the stream at
      // the member record that loadMember reads.
      in.loadMark();
      memberId = new Integer (in.readInt());
      iStatus = in.readInt();
      
      in.skipMarks();
      if(STError.VpkFailed(iStatus))
        return;

      boolean known = place.getMember(memberId) != null;
      PlaceMember member = loadMember(place, in, memberId);
      // A user new to a section that this application watches is told of by that section, whose
      // snapshot is on its way: her messages stay buffered and follow her there (handleSnapshot)
      if(!known && member instanceof UserInPlace && ((UserInPlace)member).getSection() != null
          && ((UserInPlace)member).getSection().isWatched()) {
        place.removeMember(memberId);
        return;
      }
      
      // If we found a member, then process the potential set of messages
      if(member != null)
        dispatchBufferedMessages(place, member);
      
    } catch (IOException ex) {
      if (m_logger.isLoggable(Level.WARNING))
        m_logger.log(Level.WARNING, ex.getLocalizedMessage(), ex);
      return;
    }
  }

  private void dispatchBufferedMessages(Place place, PlaceMember member) {
    // Fetch the buffered messages and dispatch them
    BufferedMessage message;
    // After the member is known, the messages buffered while its identity was unknown are
    // replayed in stored order. Each keeps its incoming or outgoing direction.
    Vector messages = place.getMessages(member.getMemberId());
    if(messages == null)
      return;
    Enumeration e = messages.elements();
    while(e.hasMoreElements()){
      message = (BufferedMessage)e.nextElement();
      
      if(message.isIncoming())
        dispatchIncomingMessage(place, member, message.getKnownParty(), message.getMessage());
      else
        dispatchOutgoingMessage(place, message.getKnownParty(), member, message.getMessage());
    }
  }

  protected void handleGetAttrContent(Place place, NdrInputStream in) {
    Integer user_id;
    int iStatus;
    int attrKey;
    
    try {
      // Fetch the user ID, error code and the attribute key
      user_id = new Integer (in.readInt());
      iStatus = in.readInt();
      attrKey = in.readInt();
    } catch (IOException ex) {
      if (m_logger.isLoggable(Level.WARNING))
        m_logger.log(Level.WARNING, ex.getLocalizedMessage(), ex);
      return;
    }

    // Fetch the place member
    PlaceMember member = place.getMember(user_id);
    if(member == null) {
      if (m_logger.isLoggable(Level.FINER))
        m_logger.logp(Level.FINER, getClass().getName(), "handleGetAttrContent", "PLACES: Got attribute content on an unknown member");
      return;
    }
    
    // See if we in fact got an error, if so signal an event
    if(STError.VpkFailed(iStatus)) {
      this.dispatchEvent(
        member,
        new PlaceMemberEvent(
        member,
        -2147483641,
        attrKey,
        iStatus));
      return;
    }
    
    // Get the byte array and put it into an extended attribute
    byte rgBuffer[];
    try {
      // Fetch the byte array and create the attribute
      rgBuffer = in.readBytes();
    } catch (IOException ex) {
      // Create an attribute failure event - could not read attribute
      this.dispatchEvent(
        member,
        new PlaceMemberEvent(
        member,
        -2147483641,
        attrKey,
        -2147483641));
      return;
    }
    STExtendedAttribute attr = new STExtendedAttribute(attrKey, rgBuffer);

    // Dispatch the attribute content usage
    this.dispatchEvent(
      member,
      new PlaceMemberEvent(
      member,
      -2147483647,
      attr));
  }

  protected void handleSendToMember(Place place, NdrInputStream in) {
    Integer member_id;
    int errorCode;
    try {
      member_id = new Integer(in.readInt());
      errorCode = in.readInt();
    } catch (IOException ex) {
      if (m_logger.isLoggable(Level.WARNING))
        m_logger.log(Level.WARNING, ex.getLocalizedMessage(), ex);
      return;
    }

    // Fetch the member
    PlaceMember member = place.getMember(member_id);
    if(member == null) {
      if (m_logger.isLoggable(Level.FINER))
        m_logger.logp(Level.FINER, getClass().getName(), "handleSendToMember", "Places: Send to member failed on an unknown member");
      return;
    }
    
    // Dispatch the send to service message
    dispatchEvent(
      member,
      new PlaceMemberEvent(
        member,
        -2147483642,
        errorCode));
  }

  protected void handleMsgFromMember(Place place, NdrInputStream in) {
    // Extract the information from the message
    Integer sender;
    Integer recipient;
    byte rgBuffer[];
    try {
      sender = new Integer(in.readInt());
      recipient = new Integer(in.readInt());
      rgBuffer = in.readBytes();
    } catch (IOException ex) {
      if (m_logger.isLoggable(Level.WARNING))
        m_logger.log(Level.WARNING, ex.getLocalizedMessage(), ex);
      return;
    }

    // Get the intended recipient and the sender
    PlaceMember to_member = place.getMember(recipient);
    if(to_member == null) {
      if (m_logger.isLoggable(Level.FINER))
        m_logger.logp(Level.FINER, getClass().getName(), "handleMsgFromMember", "PlacesActivity: Unknown message receiver.");
      return;
    }

    // Now check the sending party
    PlaceMember from_member = place.getMember(sender);
    if(from_member == null) {
      // Add it to the pending list
      if(!place.addMessage(new BufferedMessage(sender, to_member, rgBuffer, true)))
        getProperties(place, sender);
    } else {
        // Send this message on to the receiver
        dispatchIncomingMessage(place, from_member, to_member, rgBuffer);
    }
  }
  
  protected void dispatchIncomingMessage(Place place, PlaceMember from, PlaceMember to, byte rgBuffer[]) {
    // Fetch the data and decipher the information
    NdrInputStream in = new NdrInputStream(rgBuffer);
    try {
      // Are we text or data?
      PlacesServerEvent evt;
      // The leading int is the message kind that buildTextMessage or buildDataMessage wrote: 1
      // means text and 2 means typed data.
      switch (in.readInt()) {
        case 1:
          String text = in.readUTF();
          evt = new MessageEvent(
              to,
              -2147483647,
              from,
              to,
              text);
          break;

      case 2:
        int type;
        byte[] data;
        
          type = in.readInt();
          data = in.readBytes();
          evt = new MessageEvent(
              to,
              -2147483646,
              from,
              to,
              type,
              data);
          break;
        default:
          if (m_logger.isLoggable(Level.FINER))
            m_logger.logp(Level.FINER, getClass().getName(), "dispatchIncomingMessage", "Places: Message with an unknown message type");
          return;
      }

      // Dispatch the message
      dispatchEvent(to, evt);
    } catch (IOException ex) {
      if (m_logger.isLoggable(Level.WARNING))
        m_logger.log(Level.WARNING, ex.getLocalizedMessage(), ex);
    }
  }
  
  protected void dispatchOutgoingMessage(Place place, PlaceMember from, PlaceMember to, byte rgBuffer[]) {
    // Fetch the data and decipher the information
    NdrInputStream in = new NdrInputStream(rgBuffer);
    try {
      // Are we text or data?
      PlacesServerEvent evt;
      switch (in.readInt()) {
      case 1:
        String text;
        text = in.readUTF();
        evt = new MessageEvent(
            from,
            -2147483645,
            from,
            to,
            text);
          break;
        case 2:
          int type = in.readInt();
          byte[] data = in.readBytes();
          evt = new MessageEvent(
              from,
              -2147483644,
              from,
              to,
              type,
              data);
          break;
        default:
          if (m_logger.isLoggable(Level.FINER))
            m_logger.logp(Level.FINER, getClass().getName(), "dispatchOutgoingMessage", "Places: Message with an unknown message type");
          return;
      }

      // Dispatch the message
      dispatchEvent(from, evt);
    } catch (IOException ex) {
      if (m_logger.isLoggable(Level.WARNING))
        m_logger.log(Level.WARNING, ex.getLocalizedMessage(), ex);
    }
  }

  protected void handleSetAttr(Place place, NdrInputStream in) {
    Integer mid;
    int ec;
    int iAttrId;
    
    try {
      // Extract our member data and error code
      mid = new Integer(in.readInt());
      ec = in.readInt();
      iAttrId = in.readInt();
    } catch (IOException ex) {
      if (m_logger.isLoggable(Level.WARNING))
        m_logger.log(Level.WARNING, ex.getLocalizedMessage(), ex);
      return;
    }

    // Fetch the member to signal the event on
    PlaceMember member = place.getMember(mid);
    if(member == null) {
      if (m_logger.isLoggable(Level.FINER))
        m_logger.logp(Level.FINER, getClass().getName(), "handleSetAttr", "Places: Attr change failed on an unknown member");
      return;
    }

    // Dispatch the set attribute result event
    dispatchEvent(
      member,
      new PlaceMemberEvent(
      member,
      -2147483640,
      iAttrId,
      ec));
  }

  protected void handleRemoveAttr(Place place, NdrInputStream in) {
    Integer mid;
    int ec;
    int iAttrId;
    
    try {
      // Extract our member data and error code
      mid = new Integer(in.readInt());
      ec = in.readInt();
      iAttrId = in.readInt();
    } catch (IOException ex) {
      if (m_logger.isLoggable(Level.WARNING))
        m_logger.log(Level.WARNING, ex.getLocalizedMessage(), ex);
      return;
    }

    // Fetch the member to signal the event on
    PlaceMember member = place.getMember(mid);
    if(member == null) {
      if (m_logger.isLoggable(Level.FINER))
        m_logger.logp(Level.FINER, getClass().getName(), "handleRemoveAttr", "Places: Attr remove failed on an unknown member");
      return;
    }

    // Dispatch the remove attribute result event
    dispatchEvent(
      member,
      new PlaceMemberEvent(
      member,
      -2147483639,
      iAttrId,
      ec));
  }

  protected void handleMoveToSection(Place place, NdrInputStream in) {
    Integer mid;
    int ec;
    
    try {
      // Extract our member data and error code
      mid = new Integer(in.readInt());
      ec = in.readInt();
    } catch (IOException ex) {
      if (m_logger.isLoggable(Level.WARNING))
        m_logger.log(Level.WARNING, ex.getLocalizedMessage(), ex);
      return;
    }

    // Fetch the member to signal the event on
    PlaceMember member = place.getMember(mid);
    if(member == null || !(member instanceof UserInPlace)) {
      if (m_logger.isLoggable(Level.FINER))
        m_logger.logp(Level.FINER, getClass().getName(), "handleMoveToSection", "Places: Move to section on an unknown member");
      return;
    }
    UserInPlace user = (UserInPlace) member;

    // If we got a failure error, signal the failure
    UserInPlaceEvent evt;
    if(STError.VpkFailed(ec)) {
      evt = new UserInPlaceEvent(
          user,
          -2147483646,
          ec);
    } else {
      // Otherwise we are moving - hopefully we can fetch the member;
      int iNewSection;
      try {
        iNewSection = in.readInt();
      } catch (IOException ex) {
        if (m_logger.isLoggable(Level.WARNING))
          m_logger.log(Level.WARNING, ex.getLocalizedMessage(), ex);
        return;
      }

      // Look up the new section
      PlaceMember pmNewSection = place.getMember(new Integer(iNewSection));
      if(pmNewSection == null || !(pmNewSection instanceof Section)) {
        if (m_logger.isLoggable(Level.FINER))
          m_logger.logp(Level.FINER, getClass().getName(), "handleMoveToSection", "Places: Move to section on an unknown section");
        return;
      }

      // And move the member
      evt = new UserInPlaceEvent(
          user,
          -2147483647,
          (Section)pmNewSection);
    }

    // Dispatch the event on the user
    dispatchEvent(user, evt);
  }
  
  protected void handleEventMembers(Place place, NdrInputStream in) {
    short sSubtype;
    
    // Fetch the subtype of the event and continue
    try {
      sSubtype = in.readShort();
    } catch (IOException ex) {
      if (m_logger.isLoggable(Level.WARNING))
        m_logger.log(Level.WARNING, ex.getLocalizedMessage(), ex);
      return;
    }
    
    // Depending on the subtype, we continue
    switch (sSubtype) {
      // Snapshot
      case 0:
        handleSnapshot(place, in);
        break;

      // Subscribed members event
      case 1:
        handleEventOnSubscribedMember(place, in);
        break;

      // Subscribe result
      case 2:
        handleSubscribe(place, in);
        break;

      // Unsubscribe result
      case 3:
        handleUnsubscribe(place, in);
        break;

      // Unknown
      default:
        if (m_logger.isLoggable(Level.FINER))
          m_logger.logp(Level.FINER, getClass().getName(), "handleEventMembers", "Places: Got an unknown eventMembers event.");
        break;
      }
    }
    
    protected void handleEventMessages(Place place, NdrInputStream in) {
      short sSubtype;
      
      // Fetch the subtype of the event and continue
      try {
        sSubtype = in.readShort();
      } catch (IOException ex) {
        if (m_logger.isLoggable(Level.WARNING))
          m_logger.log(Level.WARNING, ex.getLocalizedMessage(), ex);
        return;
      }
      
      // Depending on the subtype, we continue
      switch (sSubtype) {
        // Subscribed message
        case 2:
          handleSubscribedMessage(place, in);
          break;

        // Unknown
        default:
          if (m_logger.isLoggable(Level.FINER))
            m_logger.logp(Level.FINER, getClass().getName(), "handleEventMessages", "Places: Got an unknown eventMessages event.");
          break;
      }
    }
    
    protected void handleSubscribedMessage(Place place, NdrInputStream in) {
      Integer sender;
      Integer receiver;
      byte[] text;

      try {
        sender = new Integer(in.readInt());
        receiver = new Integer(in.readInt());
        text = in.readBytes();
      } catch (IOException ex) {
        if (m_logger.isLoggable(Level.WARNING))
          m_logger.log(Level.WARNING, ex.getLocalizedMessage(), ex);
        return;
      }

      // Fetch our sender
      PlaceMember from = place.getMember(sender);
      PlaceMember to = place.getMember(receiver);

      // Forward it along if we have listeners
      if((from != null) && hasOutgoingListeners(from)) {
        // Now check the sending party
        if(to != null) {
          // Send this message on to the receiver
          dispatchOutgoingMessage(place, from, to,    text);
        } else {
          // Add it to the pending list
          if(!place.addMessage(new BufferedMessage(receiver, from, text, false)))
            getProperties(place, receiver);
        }
      }

      // Forward it along if we have listeners
      if((to != null) && hasIncomingListeners(to)) {
        // Don't hook incoming messages to a place or to my activity
        if(to instanceof Place)
          return;
        if(to instanceof MyActivity)
          return;

        // Now check the sending party
        if(from != null) {
          // Send this message on to the receiver
          dispatchIncomingMessage(place, from, to, text);
        } else {
          // Add it to the pending list
          if(!place.addMessage(new BufferedMessage(sender, to, text, true)))
            getProperties(place, sender);
        }
      }
    }


  /**
   * Receivers - from events on the master
   */
  protected void handleSnapshot(Place place, NdrInputStream in) {
    // The reads between loadMark and skipMarks are bracketed so skipMarks can move past any
    // trailing data in that block. The next block is then read from its start, even if this server
    // reads fewer fields than were sent.
    Integer memberId;
    int uniqueId;
    
    // Unpack the information pertinent to this server
    try {
      // Pull of the subscriber and process
      in.loadMark();
      memberId = new Integer(in.readInt());
      uniqueId = in.readInt();
      in.skipMarks();
    } catch (IOException ex) {
      if (m_logger.isLoggable(Level.WARNING))
        m_logger.log(Level.WARNING, ex.getLocalizedMessage(), ex);
      return;
    }

    // If we don't recognize this cookie, ignore
    if(place.getWaitingSubscriber(memberId) != uniqueId)
      return;

    // Remove the waiting subscriber and record it as subscribed
    place.removeWaitingSubscriber(memberId);
    place.addSubscriber(memberId, uniqueId);
    // Fetch the subscribed member
    PlaceMember target = place.getMember(memberId);

    // Unpack the information pertinent to this server
    Vector sections = new Vector();
    // These counts default to 0, so the member and attribute loops run no times if the stream is
    // short.
    int iSnapshot = 0;
    int iAttributes = 0;
    try {
      PlaceMember parsed;
      in.loadMark();
      iSnapshot = in.readInt();
      iAttributes = in.readInt();
      in.skipMarks();

      // Fetch each member in the snapshot
      in.loadMark();
      // Each loadMember call brackets its own record with marks. Snapshot members must therefore
      // be read one after another, in the order sent.
      for(int ii = 0; ii < iSnapshot; ii++) {
        parsed = loadMember(place, in, memberId);
        // UserInPlace members are collected and sent as one SectionEvent at the end. Every other
        // parsed member, including null, goes through memberAdded, which logs and ignores null.
        if((parsed != null) && (parsed instanceof UserInPlace))
          sections.addElement(parsed);
        else
          memberAdded(place, parsed);
      }
      in.skipMarks();
      
      // Retrieve all of the attributes
      in.loadMark();
      for(int ii = 0; ii < iAttributes; ii++) {
        STExtendedAttribute attr = new STExtendedAttribute(in);

        // Stick it into the event for processing
        dispatchEvent(
          target,
          new PlaceMemberEvent(
          target,
          -2147483647,
          attr));
        }
      in.skipMarks();

    } catch (IOException ex) {
      if (m_logger.isLoggable(Level.WARNING))
        m_logger.log(Level.WARNING, ex.getLocalizedMessage(), ex);
      return;
    }

    // If we got users, dispatch the event
    if(sections.size() != 0) {
      // We want the list of users to come across as an array
      UserInPlace[] usersArray = new UserInPlace[sections.size()];
      sections.copyInto(usersArray);

      dispatchEvent(
        target,
        new SectionEvent(
        target,
        -2147483647,
        usersArray));
      // then the messages the users sent before the section told of them
      for(int ii = 0; ii < usersArray.length; ii++)
        dispatchBufferedMessages(place, usersArray[ii]);
    }
  }
  
  protected void handleSubscribe(Place place, NdrInputStream in) {
    Integer mid;
    int ec;
    int unique_id;
    
    try {
      // Extract our member data and error code
      mid = new Integer (in.readInt());
      ec = in.readInt();
      unique_id = in.readInt();
    } catch (IOException ex) {
        if (m_logger.isLoggable(Level.WARNING))
          m_logger.log(Level.WARNING, ex.getLocalizedMessage(), ex);
        return;
    }

    // Get the unique id
    if(place.removeWaitingSubscriber(mid) != unique_id)
      return;

    // Fetch the member to signal the event on
    PlaceMember member = place.getMember(mid);
    if(member == null) {
      if (m_logger.isLoggable(Level.FINER))
        m_logger.logp(Level.FINER, getClass().getName(), "handleSubscribe", "Places: Subscribe failed on an unknown member");
      return;
    }

    // Dispatch the subscribe failure event
    dispatchEvent(
      member,
      new PlaceMemberEvent(
      member,
      -2147483645,
      ec));
  }

  protected void handleUnsubscribe(Place place, NdrInputStream in) {
    Integer mid;
    
    // Get the member ID
    try {
      mid = new Integer (in.readInt());
    } catch (IOException ex) {
      if (m_logger.isLoggable(Level.WARNING))
        m_logger.log(Level.WARNING, ex.getLocalizedMessage(), ex);
      return;
    }

    // Optimistically assume we remove no matter what the result -- OK!
    place.removeSubscriber(mid);
    // The member is removed from the place whatever result the reply carries.
    PlaceMember member = place.removeMember(mid);
    if(member == null) {
      if (m_logger.isLoggable(Level.FINER))
        m_logger.logp(Level.FINER, getClass().getName(), "handleUnsubscribe", "Places: unsubscribe failed on an unknown member");
      return;
    }

    // Send off the appropriate event
    if(member instanceof UserInPlace) {
      UserInPlace user = (UserInPlace)member;
      Section section = user.getSection();
      if (section == null) {
        if (m_logger.isLoggable(Level.WARNING))
          m_logger.logp(Level.WARNING, getClass().getName(), "handleUnsubscribe", "section is null for user, will not create section event: " + user);
      } else {
        dispatchEvent(
          section,
          new SectionEvent(
          section,
          -2147483646,
          user));
      }
    }
    else if (m_logger.isLoggable(Level.FINER))
      m_logger.logp(Level.FINER, getClass().getName(), "handleUnsubscribe", "Places: Unknown member unsubscribed");
  }

  protected void handleEventOnSubscribedMember(Place place, NdrInputStream in) {
    // Fetch the subtype
    Integer mid;
    short sEventType;
    
    try {
      sEventType = in.readShort();
      mid = new Integer (in.readInt());
    } catch (IOException ex) {
      if (m_logger.isLoggable(Level.WARNING))
        m_logger.log(Level.WARNING, ex.getLocalizedMessage(), ex);
      return;
    }

    // If we are not subscribed, then we don't care
    if(!place.isSubscribed(mid))
      return;

    // Process the additional information required if we are subscribed
    PlaceMember member = place.getMember(mid);
    // Member added
    if(sEventType == 0) {
      PlaceMember added = loadMember(place, in, mid);
      // Bail if we don't know who is being added
      if (added == null) {
        if (m_logger.isLoggable(Level.FINER))
          m_logger.logp(Level.FINER, getClass().getName(), "handleEventOnSubscribedMember", "Places: Type mismatch on add member");
        return;
      }
      
      // Dispatch the new member event
      memberAdded(place, added);
    }
    // Member removed
    else if(sEventType == 1) {        
      Integer removedId;
      try {
        removedId = new Integer(in.readInt());
      } catch (IOException ex) {
        if (m_logger.isLoggable(Level.WARNING))
          m_logger.log(Level.WARNING, ex.getLocalizedMessage(), ex);
        return;
      }

      // Remove the member; nothing to do if it is unknown
      PlaceMember removed = place.removeMember(removedId);
      if(removed == null)
        return;

      PlacesServerEvent evt = null;
      // If it is a user being removed from the section then we have to notify the section
      if(removed instanceof UserInPlace) {
        UserInPlace user = (UserInPlace)removed;
        // member is the subscribed member; a removed user is assumed to be in it, and it is cast
        // to Section without a check.
        Section section = (Section)member;

        // Dispatch on the target section of the target event
        evt = new SectionEvent(
          section,
          -2147483646,
          user);
      } else {
        if(removed instanceof Activity)
          evt = new PlaceEvent(
            place,
            -2147483645,
            (Activity)removed);    
      }
      if(evt == null) {
        if (m_logger.isLoggable(Level.FINER))
          m_logger.logp(Level.FINER, getClass().getName(), "handleEventOnSubscribedMember", "Places: Unknown member on delete member");
        return;
      }
      dispatchEvent(member, evt);
    }
    // Member attribute updated
    else if(sEventType == 4) {    
      // The attribute value is directly as a NDR Stream
      STExtendedAttribute attr;
      Integer ui;
      try {
        attr = new STExtendedAttribute(in);
        ui = new Integer (in.readInt());
      } catch (IOException ex) {
        if (m_logger.isLoggable(Level.WARNING))
          m_logger.log(Level.WARNING, ex.getLocalizedMessage(), ex);
        return;
      }

      // Stick it into the event for processing
      dispatchEvent(
        member,
        new PlaceMemberEvent(
        member,
        -2147483647,
        attr));        
    }
    // Member attribute removed
    else if(sEventType == 3) {    
      int iAttrId;
      Integer ui;
      
      try {
        iAttrId = in.readInt();
        ui = new Integer (in.readInt());
      } catch (IOException ex) {
        if (m_logger.isLoggable(Level.WARNING))
          m_logger.log(Level.WARNING, ex.getLocalizedMessage(), ex);
        return;
      }
      
      // Dispatch the event from this member level
      dispatchEvent(
        member,
        new PlaceMemberEvent(
        member,
        -2147483646,
        iAttrId));        
    }
  }

  /*
   * Create the member based on the data ahead in the byte array.
   */
  protected PlaceMember loadMember(Place place, NdrInputStream in, Integer parentId) {
    PlaceMember member = null;
    Integer section_internal_id;
    Integer mid;
    Section section;
    
    try {
      // Get the internal id from the stream and the mid
      in.loadMark();
      mid = new Integer(in.readInt());

      // Depending on the type of the member, do the right thing
      switch(in.readShort()) {

        // Create an activity
        case 4:
          // Based on activity data
          int type = in.readInt();
           byte rgCreationData[] = in.readBytes();

          // Adder information
          Integer pidAdder = new Integer(in.readInt());
          boolean bSupportsInstantMsgs = in.readBoolean();

          // Try to get our list of activities, if not found create a non-managed activity
          PlaceMember adder = place.getMember(pidAdder);
          // When this server holds its own activity of that type, that MyActivity is reused with
          // its adder updated and is not created again.
          Activity activity = place.getMyActivity(type);

          // And based on that member create the activity
          if(activity == null) {
            activity = new Activity(getSession(), place, mid, type, rgCreationData, adder, bSupportsInstantMsgs );
          } else {
            MyActivity myactivity = (MyActivity)activity;
            myactivity.setAdder( adder );
            activity = myactivity;
          }
          member = activity;
          break;

        // Create a section and fill out the member id
        case 2:
          // Based on section data
          int sectionData = in.readInt();

          member = new Section(getSession(), place, mid, sectionData);
          break;

        // Create a user and fill out the anon ID
        case 3 :

          //Internal Id
          Integer iId = mid;

          // We need to get the x500
          STId stid = new STId(in);

          // Fetch the community and user of the member id
          String user_name = in.readUTF();
          STLoginId loginId = new STLoginId(user_name, stid.getCommunityName());

          // Fetch the name of the user and our section
          String fullname = in.readUTF();
          short sPopularity = in.readShort();
          int iAttr = in.readInt();
          section_internal_id  = new Integer(in.readInt());
          // The section must already be in the place before its users are loaded. Otherwise the
          // user gets a null section.
          section = ((Section)place.getMember(section_internal_id));

          // Create our basic user
          member = new UserInPlace(
              getSession(),
              iId,
              place,
              section,
              stid,
              fullname,
              loginId,
              sPopularity,
              iAttr);

          break;
      }

      // Move back to the ready for next data location
      in.skipMarks();

      // Add the place member into place
      if(member != null)
        place.addMember(member);

    } catch (IOException ex) {
      if (m_logger.isLoggable(Level.WARNING))
        m_logger.log(Level.WARNING, ex.getLocalizedMessage(), ex);
      return null;
    }

    // Return the new member that got created
    return member;
  }
  
  protected void memberAdded(Place place, PlaceMember newOne) {
    if(newOne == null) {
      if (m_logger.isLoggable(Level.FINER))
        m_logger.logp(Level.FINER, getClass().getName(), "memberAdded", "Places: OnAddMember with a null member.");
      return;
    }

    // Send an event about the new item
    if(newOne instanceof UserInPlace) {
      UserInPlace user = (UserInPlace)newOne;
      UserInPlace[] usersArray = { user };

      Section section = user.getSection();
      dispatchEvent(
        section,
        new SectionEvent(
        section,
        -2147483647,
        usersArray));
    }
    else if(newOne instanceof Activity) {
      Activity activity = (Activity)newOne;
      dispatchEvent(
        place,
        new PlaceEvent(
        place,
        -2147483646,
        activity));
    }
    else if(newOne instanceof Section) {
      Section section = (Section)newOne;
      dispatchEvent(
        place,
        new PlaceEvent(
        place,
        -2147483644,
        section));
    }
  }

  /*
   * Helper methods
   */
  Place getPlace(String strName, int iType) {
    // Only places reachable through activities that are still accepted can be found.
    Enumeration e = m_myActivities.elements();

    // Walk the set of activities
    while(e.hasMoreElements()) {
      Activity activity = (Activity)e.nextElement();
      Place pseudo_place = activity.getPlace();

      // return the place if we have found an equivalent place
      if(pseudo_place.getName().equals(strName) && (pseudo_place.getType() == iType))
        return pseudo_place;
    }
    return null;
  }
  
  /*
   * Helper methods
   */
  boolean hasOutgoingListeners(PlaceMember member) {
    if(member instanceof PlaceMemberImpl)
      return ((PlaceMemberImpl)member).hasOutgoingListeners();
    if(member instanceof UserInPlace)
      return ((UserInPlace)member).hasOutgoingListeners();     
    return false;
  }
  
  /*
   * Helper methods
   */
  boolean hasIncomingListeners(PlaceMember member) {
    if(member instanceof PlaceMemberImpl)
      return ((PlaceMemberImpl)member).hasIncomingListeners();
    if(member instanceof UserInPlace)
      return ((UserInPlace)member).hasIncomingListeners();     
    return false;
  }

  /*
   * Targeted event dispatch
   */
   void dispatchEvent(PlaceMember target, PlacesServerEvent evt) {
    // Targets that are neither PlaceMemberImpl nor UserInPlace get no event.
    if(target instanceof PlaceMemberImpl)
      ((PlaceMemberImpl)target).processEvent(evt);
    else if(target instanceof UserInPlace)
      ((UserInPlace)target).processEvent(evt);
  }

  /*
   * Dispatch the Places event
   */
  public void processSTEvent(STEvent evt) {
    // Only dispatch PlacesServerEvents here
    if(evt instanceof PlacesServerEvent)
       processPlacesEvent((PlacesServerEvent)evt);
    else
      super.processSTEvent(evt);
  }
  
  protected void processPlacesEvent(PlacesServerEvent evt) {
    // Order matters only if an event class extends another; a subclass must be tested before its
    // parent or the parent branch takes it. Events matching none of the four types are dropped
    // silently.
    if(evt instanceof ActivityServiceEvent)
      processActivityEvent((ActivityServiceEvent)evt);
    else if(evt instanceof PlaceEvent)
      processPlaceEvent((PlaceEvent)evt);
    else if(evt instanceof PlaceMemberEvent)
      processPlaceMemberEvent((PlaceMemberEvent)evt);
    else if(evt instanceof UserInPlaceEvent)
      processUserEvent((UserInPlaceEvent)evt);
  }

  protected void processActivityEvent(ActivityServiceEvent evt) {
    switch(evt.getId()) {
      // Activity accepted
      case 1:
        // Accept and decline are the activity answers to the pended channel from channelReceived.
        acceptActivity(evt.getMyActivity(), evt.getData());
        evt.setConsumed(true);
        break;

      // Activity declined
      case 2:
        declineActivity(evt.getMyActivity(), evt.getReason());
        evt.setConsumed(true);
        break;
    }
  }
  
  protected void processPlaceEvent(PlaceEvent evt) {
    switch(evt.getId()) {
      // Add user to place
      case 1:         
        // Instant-message support is always sent as true here.
        addUser(evt.getPlace(), evt.getExternalUserId(), evt.getExternalUserName(), true, evt.isOnStage());
        evt.setConsumed(true);
        break;

      // Remove user
      case 2:
        removeUser(evt.getPlace(), evt.getExternalUser().getMemberId());
        evt.setConsumed(true);
        break;

      // Subscribe on all Places items
      case 6:
        // Subscribing and unsubscribing on all items both use event type 1.
        subscribeOnEvent(evt.getPlace(), (short)1);
        evt.setConsumed(true);
        break;

      // Unsubscribe on all places items
      case 7:
        unsubscribeOnEvent(evt.getPlace(), (short)1);
        evt.setConsumed(true);
        break;
   }
  }

  protected void processUserEvent(UserInPlaceEvent evt) {
    switch(evt.getId()) {
      // Move user into section
      case 1:
        moveToSection(evt.getPlace(), evt.getUserToMove(), evt.getSection());
        evt.setConsumed(true);
        break;
   }
  }

  protected void processPlaceMemberEvent(PlaceMemberEvent evt) {
    // Based on the type, do the right thing
    switch(evt.getId()) {
      // Subscribe on a member
      case 1:
        subscribeOnMember(evt.getPlace(), evt.getMemberId());
        evt.setConsumed(true);
        break;

      // Unsubscribe from a member
      case 2:
        unsubscribeOnMember(evt.getPlace(), evt.getMemberId());
        evt.setConsumed(true);
        break;

      // send text to a member
      case 3:
        sendText(evt.getPlace(), evt.getMemberId(), evt.getText());
        evt.setConsumed(true);
        break;

      // send data to a member
      case 4:
        sendData(evt.getPlace(), evt.getMemberId(), evt.getType(), evt.getData());
        evt.setConsumed(true);
        break;

      // Set attribute on a member
      case 5:
        setAttribute(evt.getPlace(), evt.getMemberId(), evt.getAttributeToSet());
        evt.setConsumed(true);
        break;

      // Remove attribute on a member
      case 6:
        removeAttribute(evt.getPlace(), evt.getMemberId(), evt.getAttributeKey());
        evt.setConsumed(true);
        break;
   
      // Get the attribute content
      case 7:
        getAttributeContent(evt.getPlace(), evt.getMemberId(), evt.getAttributeKey());
        evt.setConsumed(true);
        break;

      // Add a member listener
      case 8: {
        PlaceMember member = evt.getMember();
        dispatchEvent(
          member,
          new PlaceMemberEvent(
          member,
          -2147483638,
          evt.getListener()));
        evt.setConsumed(true);
        break;
      }
    }
  }
}
