/*
 * Client-side component that sends place-management requests to a server service over an admin
 * channel and turns the replies into PlacesAdminEvent, PlaceEvent and SectionEvent notifications.
 * The requests cover creating and destroying places, activities, sections, allowed users and type
 * defaults. A second channel feeds a directory of places, which is cached as PlaceInfo objects in
 * m_placesToGo. The constructor or componentLoaded finds the services and registers for login and
 * service events. A login or load triggers senseService, the reply arrives in serviceAvailable,
 * which opens the admin channel, and channelOpened then marks the service up. Request events
 * arrive through processSTEvent and are dispatched to methods that serialize fields into an
 * NdrOutputStream and send them with a message type. Replies come back through channelMsgReceived,
 * where a handler decodes each message type and fires an event.
 */
package com.pelrara.sametime.placessa;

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
import com.pelrara.sametime.core.comparch.STEvent;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.constants.EncLevel;
import com.pelrara.sametime.core.constants.STError;
import com.pelrara.sametime.core.types.STUser;
import com.pelrara.sametime.core.util.Debug;
import com.pelrara.sametime.core.util.NdrInputStream;
import com.pelrara.sametime.core.util.NdrOutputStream;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Listens to its own channels, to service availability and to login state. All listener wiring
 * happens in the constructor or in componentLoaded, and stop detaches only from the community
 * service.
 */
class PlacesAdminImpl extends STCompImpl
    implements ChannelListener, ServiceListener, LoginListener
{

  /**
   * Looks up both services from the session under one component name and casts the same result to
   * both interfaces. If the community service is present, it registers for service and login
   * notices. When the user is already logged in, it senses the service right away so that
   * serviceAvailable can open the admin channel.
   */
  public PlacesAdminImpl( STSession session)
      throws DuplicateObjectException
  {
    super( "com.pelrara.sametime.placessa.PlacesAdminComp", session);

    // Either lookup may come back null when that component is not loaded yet; componentLoaded
    // fills in whichever reference is still missing.
    m_service = (ChannelService)session.getCompApi("com.pelrara.sametime.community.STBase");

    m_commService =
      (CommunityService)session.getCompApi( "com.pelrara.sametime.community.STBase");

    if ( m_commService != null)
    {
      m_commService.addServiceListener( this);
      m_commService.addLoginListener( this);

      // A component created after login never receives loggedIn, so without this call it would
      // never learn the service is available.
      if ( m_commService.isLoggedIn())
      {
        m_commService.senseService( -2147483614);
      }
    }
  }

  /**
   * Only logs and asserts that the channel service was found. No channel is opened here, because
   * channels are created in serviceAvailable.
   */
  public void start()
  {
    if (m_logger.isLoggable(Level.FINER)) 
    {
        m_logger.logp(Level.FINER, this.getClass().getName(), "start",this
            + ": Start Called.");
    }

    Debug.stAssert( m_service != null);
  }

  /**
   * Detaches from service and login notices so no new channel gets created. Channels already open
   * are left as they are.
   */
  public void stop() 
  {

    if (m_logger.isLoggable(Level.FINER)) 
    {
        m_logger.logp(Level.FINER, this.getClass().getName(), "stop",this
            + ": Stop Called.");
    }

    if ( m_commService != null)
    {
      m_commService.removeServiceListener( this);
      m_commService.removeLoginListener( this);
    }
  }

  /**
   * Called as other components load. Each service reference is filled only while it is still null,
   * so the first match is kept. For the community service it repeats the constructor's
   * registration, and it senses the service only when it is not already up and the user is logged
   * in.
   */
  public void componentLoaded( STCompApi api)
  {
    if ( m_service == null && ( api instanceof ChannelService))
    {
      m_service = (ChannelService)api;
    }

    if ( m_commService == null && ( api instanceof CommunityService))
    {
      m_commService = (CommunityService)api;

      m_commService.addServiceListener(this);
      m_commService.addLoginListener(this);

      if ( !m_serviceUp && m_commService.isLoggedIn())
      {
        m_commService.senseService(-2147483614);
      }
    }
  }

  /**
   * True from the admin channel's channelOpened until an open failure, a service-unavailable
   * close, or logout.
   */
  public boolean isServiceUp()
  {
    return m_serviceUp;
  }

  /**
   * Writes fields in this order: place name, display name, password, type, encryption level, a
   * zero short, org name. The request goes out as admin message type 1, and handlePlaceAdded
   * decodes the reply. Nothing is returned; success or failure reaches the caller only as an
   * event.
   */
  public void createPersistentPlace( String placeName, String orgName, String display, int type, String password, EncLevel level)
  {
        NdrOutputStream out = new NdrOutputStream();

        try
        {
            out.writeUTF(placeName);
            out.writeUTF(display);
            out.writeUTF(password);
            out.writeInt(type);
            // level is dereferenced here, so it must be non-null; its own dump writes the wire
            // form.
            level.dump(out);
            // A literal zero short sits between the encryption level and the org name, and the
            // field order must match what the server reads.
            out.writeShort(0);
            out.writeUTF(orgName);
        }
        catch(IOException e)
        {
            // If a write fails, the request is logged and dropped, and no failure event is sent to
            // listeners.
            if(m_logger.isLoggable(Level.WARNING))
                m_logger.log(Level.WARNING, e.getLocalizedMessage(), e);
            return;
        }

        // m_adminChannel is set only in createAdminChannel, so a request before the service is
        // sensed has no channel to use and fails through the listeners.
        if ( m_adminChannel == null)
        {
          sendEvent( new PlacesAdminEvent( this, -2147483643, placeName, type, orgName, STError.ST_SERVICE_NONAVAIL));
          return;
        }
        // The trailing false is passed to sendMsg unchanged by every request method in this class.
        m_adminChannel.sendMsg((short) 1, out.toByteArray(), false);
  }

  /**
   * Sends place name, type and org name as admin message type 2, with the reply decoded by
   * handlePlaceRemoved. When the admin channel does not exist yet, listeners get the same event id
   * that a server-reported destroy failure produces.
   */
  public void destroyPlace( String placeName, String orgName, int type)
  {
        NdrOutputStream out = new NdrOutputStream();

        try
        {
            out.writeUTF(placeName);
            out.writeInt(type);
            out.writeUTF(orgName);
        }
        catch(IOException e)
        {
            if(m_logger.isLoggable(Level.WARNING))
                m_logger.log(Level.WARNING, e.getLocalizedMessage(), e);
            return;
        }

        if ( m_adminChannel == null)
        {
          sendEvent( new PlacesAdminEvent( this, -2147483642, placeName, type, orgName, STError.ST_SERVICE_NONAVAIL));
          return;
        }
        m_adminChannel.sendMsg((short) 2, out.toByteArray(), false);
  }

  /**
   * Sends type, activity type and the raw activity bytes as message type 11, and
   * handleDefaultActivity handles the reply. It dereferences m_adminChannel directly, so it
   * requires that serviceAvailable has already created the channel.
   */
  public void setDefaultActivity(int type, int activityType, byte[] data)
  {
        NdrOutputStream out = new NdrOutputStream();

        try
        {
            out.writeInt(type);
            out.writeInt(activityType);
            out.writeBytes(data);
        }
        catch(IOException e)
        {
            if(m_logger.isLoggable(Level.WARNING))
                m_logger.log(Level.WARNING, e.getLocalizedMessage(), e);
            return;
        }

        m_adminChannel.sendMsg((short) 11, out.toByteArray(), false);
  }

  /**
   * Sends type, default section count and default capacity as message type 7, with the reply
   * decoded by handleDefaultSections. Like setDefaultActivity, it requires the admin channel to
   * exist.
   */
  public void setDefaultSections(int type, int defSections, int defSectionCapacity)
  {
        NdrOutputStream out = new NdrOutputStream();

        try
        {
            out.writeInt(type);
            out.writeInt(defSections);
            out.writeInt(defSectionCapacity);
        }
        catch(IOException e)
        {
            if(m_logger.isLoggable(Level.WARNING))
                m_logger.log(Level.WARNING, e.getLocalizedMessage(), e);
            return;
        }

        m_adminChannel.sendMsg((short) 7, out.toByteArray(), false);
  }

  /**
   * The wire order differs from the argument order: place name, place type, activity type, data,
   * then org name last. It goes out as message type 8, and handleAddActivity decodes the reply. A
   * missing channel yields the same failure id and argument layout as a server-reported failure.
   */
  public void addActivity(String placeName, int placeType,
                          String orgName, int activityType,
                          byte[] data)
  {
    NdrOutputStream out = new NdrOutputStream();

    try
    {
      out.writeUTF(placeName);
      out.writeInt(placeType);
      out.writeInt(activityType);
      out.writeBytes(data);
      out.writeUTF(orgName);
    }
    catch(IOException e)
    {
      if(m_logger.isLoggable(Level.WARNING))
        m_logger.log(Level.WARNING, e.getLocalizedMessage(), e);
      return;
    }
    if ( m_adminChannel == null)
    {
      sendEvent( new PlacesAdminEvent( this, -2147483637, placeName, activityType, placeType, orgName, STError.ST_SERVICE_NONAVAIL));
      return;
    }
    m_adminChannel.sendMsg((short) 8, out.toByteArray(), false);
  }

  /**
   * Same layout as addActivity without the data bytes, sent as message type 9;
   * handleRemoveActivity decodes the reply.
   */
  public void removeActivity(String placeName, int placeType, String orgName,
                             int activityType)
  {
    NdrOutputStream out = new NdrOutputStream();

        try
        {
            out.writeUTF(placeName);
            out.writeInt(placeType);
            out.writeInt(activityType);
            out.writeUTF(orgName);
        }
        catch(IOException e)
        {
            if(m_logger.isLoggable(Level.WARNING))
                m_logger.log(Level.WARNING, e.getLocalizedMessage(), e);
            return;
        }

        if ( m_adminChannel == null)
        {
          sendEvent( new PlacesAdminEvent( this, -2147483635, placeName, activityType, placeType, orgName, STError.ST_SERVICE_NONAVAIL));
          return;
        }
        m_adminChannel.sendMsg((short) 9, out.toByteArray(), false);
  }

  /**
   * Sends place name, type, section count, capacity and org name as message type 5.
   * handleAddSections only logs the reply, so callers get no event confirming the result.
   */
  public void addSections( String placeName,
                           int type,
                           String orgName,
                           int sectionsCount,
                           int sectionsCapacity)
  {
    NdrOutputStream out = new NdrOutputStream();

    try
    {
      out.writeUTF(placeName);
      out.writeInt(type);
      out.writeInt(sectionsCount);
      out.writeInt(sectionsCapacity);
      out.writeUTF(orgName);
    }
    catch(IOException e)
    {
      if(m_logger.isLoggable(Level.WARNING))
        m_logger.log(Level.WARNING, e.getLocalizedMessage(), e);
      return;
    }

    m_adminChannel.sendMsg((short) 5, out.toByteArray(), false);
  }

  /**
   * sectionId is unboxed, so it must be non-null. It goes out as message type 6, and
   * handleSetCapacity turns the reply into a SectionEvent.
   */
  public void setSectionCapacity( String placeName,
                                  int type,
                                  String orgName,
                                  Integer sectionId,
                                  int capacity)
  {
    NdrOutputStream out = new NdrOutputStream();

    try
    {
      out.writeUTF(placeName);
      out.writeInt(type);
      out.writeInt(sectionId.intValue());
      out.writeInt(capacity);
      out.writeUTF(orgName);
    }
    catch(IOException e)
    {
      if(m_logger.isLoggable(Level.WARNING))
        m_logger.log(Level.WARNING, e.getLocalizedMessage(), e);
      return;
    }

    m_adminChannel.sendMsg((short) 6, out.toByteArray(), false);
  }

  /**
   * Writes place name, type, section id, user count, each user's id through its own dump, then org
   * name, as message type 3. Section id 0 addresses the place as a whole: processPlaceEvent passes
   * 0, and handleAddAllowedUsers maps a 0 reply to a PlaceEvent. For example, two users for
   * section 5 produce: name, type, 5, 2, id1, id2, org.
   */
  public void addAllowedUsers( String placeName,
                               int type,
                               String orgName,
                               Integer id,
                               STUser[] users)
  {
    NdrOutputStream out = new NdrOutputStream();

    try
    {
      out.writeUTF(placeName);
      out.writeInt(type);
      out.writeInt(id.intValue());
      // The count comes before the ids so the reader knows how many entries follow. The array and
      // every element must be non-null.
      out.writeInt(users.length);

      for (int i = 0; i < users.length; i++)
        users[i].getId().dump(out);

      out.writeUTF(orgName);
    }
    catch(IOException e)
    {
      if(m_logger.isLoggable(Level.WARNING))
        m_logger.log(Level.WARNING, e.getLocalizedMessage(), e);
      return;
    }

    m_adminChannel.sendMsg((short) 3, out.toByteArray(), false);
  }

  /**
   * Same wire layout as addAllowedUsers, sent as message type 4; handleRemoveAllowedUsers decodes
   * the reply.
   */
  public void removeAllowedUsers( String placeName,
                                  int type,
                                  String orgName,
                                  Integer id,
                                  STUser[] users)
  {
    NdrOutputStream out = new NdrOutputStream();

    try
    {
      out.writeUTF(placeName);
      out.writeInt(type);
      out.writeInt(id.intValue());
      out.writeInt(users.length);

      for (int i = 0; i < users.length; i++)
        users[i].getId().dump(out);

      out.writeUTF(orgName);
    }
    catch(IOException e)
    {
      if(m_logger.isLoggable(Level.WARNING))
        m_logger.log(Level.WARNING, e.getLocalizedMessage(), e);
      return;
    }

    m_adminChannel.sendMsg((short) 4, out.toByteArray(), false);
  }

  /**
   * Receives open notices for both channels, but only the admin channel marks the service up and
   * notifies listeners. The directory channel opening fires no event.
   */
  public void channelOpened(ChannelEvent event)
  {
    Channel channel = event.getChannel();
    if ( !channel.equals( m_adminChannel)) return;

    m_serviceUp = true;

    sendEvent( new PlacesAdminEvent( this,
                                     -2147483645));
  }

  /**
   * When the admin channel fails to open, the service is marked down and the same event id is
   * fired that channelClosed uses for a lost service.
   */
  public void channelOpenFailed(ChannelEvent event)
  {
    Channel channel = event.getChannel();
    if ( !channel.equals( m_adminChannel)) return;

    m_serviceUp = false;

    sendEvent( new PlacesAdminEvent( this,
                                     -2147483644));
  }

  /**
   * Only a service-unavailable close while the service was up counts as going down. Any other
   * close reason leaves the flag unchanged and sends nothing.
   */
  public void channelClosed(ChannelEvent event)
  {
    Channel channel = event.getChannel();
    if ( !channel.equals( m_adminChannel)) return;

    if ( event.getReason() == STError.ST_SERVICE_NONAVAIL &&
         m_serviceUp)
    {
      m_serviceUp = false;

      sendEvent( new PlacesAdminEvent( this,
                                       -2147483644));

      // Sense if service is available
      m_commService.senseService( -2147483614);
    }
  }

  /**
   * Routes each message by the channel it came on; messages from any other channel are ignored.
   */
  public void channelMsgReceived(ChannelEvent event)
  {
    Channel channel = event.getChannel();

    if ( channel.equals( m_adminChannel))
    {
      adminMsgReceived( event.getMessageType(), event.getData());
    }
    else if ( channel.equals( m_ptgChannel))
    {
      ptgMsgReceived( event.getMessageType(), event.getData());
    }
  }

  /**
   * Reply types match the request types: 1 create, 2 destroy, 3 and 4 add and remove allowed
   * users, 5 sections, 6 capacity, 7 default sections, 8 and 9 add and remove activity, 11 default
   * activity. Any other type is dropped by the default branch.
   */
  protected void adminMsgReceived( short msgType, byte[] bMsg)
  {
    NdrInputStream in = new NdrInputStream(bMsg);
    switch(msgType)
    {
      default:
        break;

      case 1:
        handlePlaceAdded(in);
        break;

      case 2:
        handlePlaceRemoved(in);
        break;

      case 3:
        handleAddAllowedUsers(in);
        break;

      case 4:
        handleRemoveAllowedUsers(in);
        break;

      case 5:
        handleAddSections(in);
        break;

      case 6:
        handleSetCapacity(in);
        break;

      case 7:
        handleDefaultSections(in);
        break;

      case 8:
        handleAddActivity(in);
        break;

      case 9:
        handleRemoveActivity(in);
        break;

      case 11:
        handleDefaultActivity(in);
        break;
    }
  }

  /**
   * Directory messages: 1 is a batch of places added, 2 is a single place removed, 3 is a batch of
   * updates to places already cached. Other types are ignored.
   */
  protected void ptgMsgReceived( short msgType, byte[] bMsg)
  {
    NdrInputStream in = new NdrInputStream(bMsg);

    switch(msgType)
    {
      default:
        break;

      case 1:
        handlePtgPlacesAdded( in);
        break;

      case 2:
        handlePtgPlaceRemoved( in);
        break;

      case 3:
        handlePtgPlacesUpdated(in);
        break;
    }
  }

  /**
   * Each login re-senses the service, and the answer arrives later in serviceAvailable.
   */
  public void loggedIn( LoginEvent event)
  {
    m_commService.senseService( -2147483614);
  }

  /**
   * Only clears the flag. No event is sent, and the channel references are kept until
   * serviceAvailable replaces the admin channel after the next login.
   */
  public void loggedOut( LoginEvent event)
  {
    m_serviceUp = false;
  }

  /**
   * Notices for other service types are ignored. Each accepted notice creates a new admin channel
   * and replaces the earlier reference. The directory channel opens here only if startPTG asked
   * for it while logged out.
   */
  public void serviceAvailable(ServiceEvent event)
  {
    int serviceType = event.getServiceType();
    if ( serviceType != -2147483614) return;

    createAdminChannel();

    if ( m_ptgRequested) createPTGChannel();
  }

  /**
   * Reply layout: place name, error code, then an optional place type and org name, each read only
   * while bytes remain. When absent, the type stays -1 and the org name stays empty.
   * STError.VpkFailed chooses between the failure event, which carries the error, and the success
   * event.
   */
  private void handlePlaceAdded( NdrInputStream in)
  {
    String placeName;
    int error;

    int placeType = -1;
    String orgName = "";

    try
    {
      placeName = in.readUTF();
      error = in.readInt();

      // Place type and organization name are optional
      if ( in.available() != 0) placeType = in.readInt();
      if ( in.available() != 0) orgName = in.readUTF();
    }
    catch(IOException e)
    {
      if(m_logger.isLoggable(Level.WARNING))
        m_logger.log(Level.WARNING, e.getLocalizedMessage(), e);
      return;
    }

    PlacesAdminEvent event;

    if ( STError.VpkFailed( error))
    {
      event = new PlacesAdminEvent( this,
                                    -2147483643,
                                    placeName,
                                    placeType,
                                    orgName,
                                    error);
    }
    else
    {
      event = new PlacesAdminEvent( this,
                                    -2147483647,
                                    placeName,
                                    placeType,
                                    orgName);
    }

    sendEvent(event);
  }

  /**
   * Same layout and defaults as handlePlaceAdded, using the destroy event ids.
   */
  private void handlePlaceRemoved( NdrInputStream in)
  {
    String placeName;
    int error;

    int placeType = -1;
    String orgName = "";

    try
    {
      placeName = in.readUTF();
      error = in.readInt();

      // Place type and organization name are optional
      if ( in.available() != 0) placeType = in.readInt();
      if ( in.available() != 0) orgName = in.readUTF();
    }
    catch(IOException e)
    {
      if(m_logger.isLoggable(Level.WARNING))
        m_logger.log(Level.WARNING, e.getLocalizedMessage(), e);
      return;
    }

    PlacesAdminEvent event;
    if ( STError.VpkFailed( error))
    {
      event = new PlacesAdminEvent( this,
                                    -2147483642,
                                    placeName,
                                    placeType,
                                    orgName,
                                    error);
    }
    else
    {
      event = new PlacesAdminEvent( this,
                                    -2147483646,
                                    placeName,
                                    placeType,
                                    orgName);
    }

    sendEvent(event);
  }

  /**
   * The reply holds only place type and error. The same id values also appear on other event
   * classes in this file; processEvent and listeners tell them apart by event class.
   */
  private void handleDefaultActivity( NdrInputStream in)
  {
    int placeType = 0;
    int error;

    try
    {
      placeType = in.readInt();
      error = in.readInt();
    }
    catch(IOException e)
    {
      if(m_logger.isLoggable(Level.WARNING))
        m_logger.log(Level.WARNING, e.getLocalizedMessage(), e);
      return;
    }
        
    PlacesAdminEvent event;

    if ( STError.VpkFailed( error))
    {
      event = new PlacesAdminEvent( this,
                                    -2147483640,
                                    placeType,
                                    error);
    }
    else
    {
      event = new PlacesAdminEvent( this,
                                    -2147483641,
                                    placeType);
    }

    sendEvent(event);
  }

  /**
   * Same two-field reply as handleDefaultActivity, with its own pair of event ids.
   */
  private void handleDefaultSections( NdrInputStream in)
  {
    int placeType;
    int error;

    try
    {
      placeType = in.readInt();
      error = in.readInt();
    }
    catch(IOException e)
    {
      if(m_logger.isLoggable(Level.WARNING))
        m_logger.log(Level.WARNING, e.getLocalizedMessage(), e);
      return;
    }

    PlacesAdminEvent event;
    if ( STError.VpkFailed( error))
    {
      event =
        new PlacesAdminEvent( this,
                              -2147483638,
                              placeType,
                              error);
    }
    else
    {
      event =
        new PlacesAdminEvent( this,
                              -2147483639,
                              placeType);
    }
    sendEvent(event);
  }

  /**
   * Every field here is required: place name, type, error, activity type and org name. A shorter
   * message throws IOException, which is logged and dropped without any event.
   */
  private void handleAddActivity(NdrInputStream in)
  {
    int placeType = 0;
    String placeName = "";
    int error;

    int activityType;
    String orgName = "";

    try
    {
      placeName = in.readUTF();
      placeType = in.readInt();
      error = in.readInt();
      activityType = in.readInt();
      orgName = in.readUTF();
    }
    catch(IOException e)
    {
      if(m_logger.isLoggable(Level.WARNING))
        m_logger.log(Level.WARNING, e.getLocalizedMessage(), e);
      return;
    }

    PlacesAdminEvent event;
    if ( STError.VpkFailed( error))
    {
      event =
        new PlacesAdminEvent( this,
                              -2147483637,
                              placeName,
                              activityType,
                              placeType,
                              orgName,
                              error);
    }
    else
    {
      event =
        new PlacesAdminEvent( this,
                              -2147483636,
                              placeName,
                              activityType,
                              placeType,
                              orgName);
    }

    sendEvent(event);
  }

  /**
   * Same required layout as handleAddActivity, with the remove-activity event ids.
   */
  private void handleRemoveActivity(NdrInputStream in)
  {
    int placeType = 0;
    String placeName = "";
    int error;

    int activityType;
    String orgName = "";

    try
    {
      placeName = in.readUTF();
      placeType = in.readInt();
      error = in.readInt();
      activityType = in.readInt();
      orgName = in.readUTF();
    }
    catch(IOException e)
    {
      if(m_logger.isLoggable(Level.WARNING))
        m_logger.log(Level.WARNING, e.getLocalizedMessage(), e);
      return;
    }

    PlacesAdminEvent event;
    if ( STError.VpkFailed( error))
    {
      event =
        new PlacesAdminEvent( this,
                              -2147483635,
                              placeName,
                              activityType,
                              placeType,
                              orgName,
                              error);
    }
    else
    {
      event =
        new PlacesAdminEvent( this,
                              -2147483634,
                              placeName,
                              activityType,
                              placeType,
                              orgName);
    }

    sendEvent(event);
  }

  /**
   * Decodes the start section id, the count and the optional trailing fields, but only logs the
   * place name and start id at FINER.
   */
  private void handleAddSections( NdrInputStream in)
  {
    int placeType;
    String orgName;

    String placeName;

    int sectionCount;
    int sectionStart;

    try
    {
      placeName = in.readUTF();
      sectionStart = in.readInt();
      sectionCount = in.readInt();

      // Might have Orgname
      if ( in.available() != 0) placeType = in.readInt();
      if ( in.available() != 0) orgName = in.readUTF();
    }
    catch(IOException e)
    {
      if(m_logger.isLoggable(Level.WARNING))
        m_logger.log(Level.WARNING, e.getLocalizedMessage(), e);
      return;
    }

    if(m_logger.isLoggable(Level.FINER)) 
    {
      m_logger.logp(Level
                              .FINER, this.getClass().getName(),"handleAddSections",
         "Places Admin: Add Sections response: Place: " + placeName + "id = " + sectionStart);
    }

    // We are currently not generating events for add sectons.
    return;
  }

  /**
   * Reply: place name, section id, error, then optional type and org name. The result is always a
   * SectionEvent, even though the ids match those of the default-activity events.
   */
  private void handleSetCapacity( NdrInputStream in)
  {
    int placeType = -1;
    String orgName = "";

    String placeName;
    Integer sectionId;

    int error;

    try
    {
      placeName = in.readUTF();
      sectionId = new Integer(in.readInt());
      error = in.readInt();

      // Place type and organization name are optional
      if ( in.available() != 0) placeType = in.readInt();
      if ( in.available() != 0) orgName = in.readUTF();
    }
    catch(IOException e)
    {
      if(m_logger.isLoggable(Level.WARNING))
        m_logger.log(Level.WARNING, e.getLocalizedMessage(), e);
      return;
    }

    SectionEvent event;
    if ( STError.VpkFailed( error))
    {
      event = new SectionEvent( this,
                                -2147483640,
                                placeName,
                                placeType,
                                orgName,
                                sectionId,
                                error);
    }
    else
    {
      event = new SectionEvent( this,
                                -2147483641,
                                placeName,
                                placeType,
                                orgName,
                                sectionId);
    }

    sendEvent(event);
  }

  /**
   * A reply with section id 0 produces a PlaceEvent, and any other id produces a SectionEvent
   * carrying that id. For example, a success for section 0 fires PlaceEvent -2147483641, while a
   * success for section 7 fires SectionEvent -2147483643.
   */
  private void handleAddAllowedUsers( NdrInputStream in)
  {
    int placeType = -1;
    String orgName = "";

    String placeName;
    Integer sectionId;

    int error;

    try
    {
      placeName = in.readUTF();
      sectionId = new Integer(in.readInt());
      error = in.readInt();

      // Place type and organization name are optional
      if ( in.available() != 0) placeType = in.readInt();
      if ( in.available() != 0) orgName = in.readUTF();
    }
    catch(IOException e)
    {
      if(m_logger.isLoggable(Level.WARNING))
        m_logger.log(Level.WARNING, e.getLocalizedMessage(), e);
      return;
    }

    if ( STError.VpkFailed( error))
    {
      // The early return stops a place-level result from also being sent as a SectionEvent.
      if ( sectionId.intValue() == 0)
      {
        // Place Admin Event.
        PlaceEvent event = new PlaceEvent( this,
                                           -2147483643,
                                           placeName,
                                           placeType,
                                           orgName,
                                           error);
        sendEvent( event);
        return;
      }

      SectionEvent event =
        new SectionEvent( this,
                          -2147483645,
                          placeName,
                          placeType,
                          orgName,
                          sectionId,
                          error);
      sendEvent( event);
    }
    else
    {
      if ( sectionId.intValue() == 0)
      {
        // Place admin
        PlaceEvent event =
          new PlaceEvent( this,
                          -2147483641,
                          placeName,
                          placeType,
                          orgName);
        sendEvent( event);
        return;
      }

      SectionEvent event =
        new SectionEvent( this,
                          -2147483643,
                          placeName,
                          placeType,
                          orgName,
                          sectionId);
      sendEvent( event);
    }
  }

  /**
   * Uses the same 0-versus-section split as handleAddAllowedUsers, but builds a single event
   * through the common supertype and sends it once at the end.
   */
  private void handleRemoveAllowedUsers( NdrInputStream in)
  {
    int placeType = -1;
    String orgName = "";
    String placeName;
    Integer sectionId;
    int error;

    try
    {
      placeName = in.readUTF();
      sectionId = new Integer( in.readInt());
      error = in.readInt();

      // Place type and organization name are optional
      if ( in.available() != 0) placeType = in.readInt();
      if ( in.available() != 0) orgName = in.readUTF();
    }
    catch(IOException e)
    {
      if(m_logger.isLoggable(Level.WARNING))
        m_logger.log(Level.WARNING, e.getLocalizedMessage(), e);
      return;
    }

    PlacesServerEvent event;

    if ( STError.VpkFailed( error))
    {
      if ( sectionId.intValue() == 0)
      {
        event = new PlaceEvent( this,
                                -2147483642,
                                placeName,
                                placeType,
                                orgName,
                                error);
      }
      else
      {
        event = new SectionEvent( this,
                                  -2147483644,
                                  placeName,
                                  placeType,
                                  orgName,
                                  sectionId,
                                  error);
      }
    }
    else
    {
      if ( sectionId.intValue() == 0)
      {
        // Is a place event
        event = new PlaceEvent( this,
                                -2147483640,
                                placeName,
                                placeType,
                                orgName);
      }
      else
      {
        event = new SectionEvent( this,
                                  -2147483642,
                                  placeName,
                                  placeType,
                                  orgName,
                                  sectionId);
      }
    }

    sendEvent( event);
  }

  /**
   * Reads a count followed by that many records, each read between loadMark and skipMarks. Each
   * PlaceInfo is cached under its name concatenated with its type; "Lobby" with type 3 becomes
   * "Lobby3". A later record with the same key replaces the earlier one. The whole batch then goes
   * out as one event.
   */
  protected void handlePtgPlacesAdded( NdrInputStream in)
  {
    PlaceInfo[] newPlaces;

    try
    {
      int count = in.readInt();
      // A negative count makes array creation throw NegativeArraySizeException, which this catch
      // does not handle.
      newPlaces = new PlaceInfo[ count];

      for ( int i = 0; i < count; i++)
      {
        in.loadMark();

        String placeName = in.readUTF();
        int placeType = in.readInt();
        String orgName = in.readUTF();
        boolean isFull = in.readBoolean();
        boolean isStageFull = in.readBoolean();
        boolean canCreateStage = in.readBoolean();
        boolean hasStage = in.readBoolean();
        int userCount = in.readInt();
        int stageCount = in.readInt();

        in.skipMarks();

        newPlaces[i] = new PlaceInfo( placeName,
                                      orgName,
                                      placeType,
                                      isFull,
                                      isStageFull,
                                      canCreateStage,
                                      hasStage,
                                      userCount,
                                      stageCount);
        // If an IOException occurs partway through a batch, the entries already stored stay
        // cached, but no event is sent.
        m_placesToGo.put( placeName + placeType, newPlaces[i]);
      }
    }
    catch( IOException e)
    {
      if ( m_logger.isLoggable( Level.WARNING))
      {
        m_logger.log( Level.WARNING, e.getLocalizedMessage(), e);
      }

      return;
    }

    sendEvent( new PlacesDirectoryEvent( this,
                                         -2147483647,
                                         newPlaces));
  }

  /**
   * Removes the entry under the same name-plus-type key used when adding. Hashtable.remove simply
   * returns null for an unknown key, and the event is sent either way.
   */
  protected void handlePtgPlaceRemoved( NdrInputStream in)
  {
    String placeName;
    int placeType;

    try
    {
      placeName = in.readUTF();
      placeType = in.readInt();
    }
    catch( IOException e)
    {
      if ( m_logger.isLoggable( Level.WARNING))
      {
        m_logger.log( Level.WARNING, e.getLocalizedMessage(), e);
      }

      return;
    }

    m_placesToGo.remove( placeName + placeType);

    sendEvent( new PlacesDirectoryEvent( this,
                                         -2147483646,
                                         placeName,
                                         placeType));
  }

  /**
   * Updates each cached PlaceInfo in place and fires one event per record, unlike the single batch
   * event for additions. The lookup assumes the place was added earlier by a type 1 message with
   * the same name and type.
   */
  protected void handlePtgPlacesUpdated( NdrInputStream in)
  {
    String placeName;
    int placeType;
    boolean isFull;
    boolean isStageFull;
    int userCount;
    int stageCount;
    int count;

    PlaceInfo update;

    try
    {
      count = in.readInt();

      for ( int i = 0; i < count; i++)
      {
        in.loadMark();

        placeName = in.readUTF();
        placeType = in.readInt();
        isFull = in.readBoolean();
        isStageFull = in.readBoolean();
        userCount = in.readInt();
        stageCount = in.readInt();

        in.skipMarks();

        // Listeners receive the cached object itself, so they see later updates to the same entry.
        update = (PlaceInfo)( m_placesToGo.get( placeName + placeType));

        update.setFull( isFull);
        update.setStageFull( isStageFull);
        update.setUserCount( userCount);
        update.setStageUserCount( stageCount);

        sendEvent( new PlacesDirectoryEvent( this,
                                             -2147483645,
                                             update));
      }
    }
    catch( IOException e)
    {
      if ( m_logger.isLoggable( Level.WARNING))
      {
        m_logger.log( Level.WARNING, e.getLocalizedMessage(), e);
      }

      return;
    }
  }

  /**
   * Creates the admin channel for the sensed service type, with the fixed values 34 and 4 and no
   * encryption preference.
   */
  private void createAdminChannel()
  {
    m_adminChannel =
      m_service.createChannel( -2147483614,
                               34,
                               4,
                               EncLevel.ENC_LEVEL_DONT_CARE,
                               null,
                               null);
    // The listener is added before open so the channelOpened or channelOpenFailed result reaches
    // this object.
    m_adminChannel.addChannelListener( this);
    m_adminChannel.open();
  }

  /**
   * Built the same way as the admin channel but with 35 and 1. Messages on it are routed to
   * ptgMsgReceived.
   */
  private void createPTGChannel()
  {
    m_ptgChannel =
      m_service.createChannel( -2147483614,
                               35,
                               1,
                               EncLevel.ENC_LEVEL_DONT_CARE,
                               null,
                               null);
    m_ptgChannel.addChannelListener( this);
    m_ptgChannel.open();
  }

  /**
   * Requires that the directory channel exists. The listener is removed before closing, then the
   * reference and the cache are cleared, so a later start begins with an empty directory.
   */
  private void destroyPTGChannel()
  {
    Debug.stAssert( m_ptgChannel != null);

    m_ptgChannel.removeChannelListener( this);
    m_ptgChannel.close( 0, null);
    m_ptgChannel = null;
    m_placesToGo.clear();
  }

  /**
   * Copies the cached values into an array and sends it as an event addressed to the given
   * listener. An empty cache yields an empty array, and the order follows Hashtable enumeration,
   * which is undefined.
   */
  private void sendPTGSnapshot( PlacesDirectoryListener listener)
  {
    Vector collector = new Vector();
    PlaceInfo[] snapshot;

    for ( Enumeration en = m_placesToGo.elements(); en.hasMoreElements();)
    {
      collector.addElement( en.nextElement());
    }

    snapshot = new PlaceInfo[ collector.size()];
    collector.copyInto( snapshot);

    sendEvent( new PlacesDirectoryEvent( this,
                                         -2147483644,
                                         listener,
                                         snapshot));
  }

  /**
   * Entry point for events posted to this component: places events go to processEvent, and
   * anything else goes to the superclass.
   */
  public void processSTEvent(STEvent event)
  {
    if ( event instanceof PlacesServerEvent)
    {
      processEvent( (PlacesServerEvent)event);
    }
    else
    {
      super.processSTEvent( event);
    }
  }

  /**
   * Dispatches by event class. Any other PlacesServerEvent subclass is ignored.
   */
  protected void processEvent( PlacesServerEvent event)
  {
    if ( event instanceof PlacesAdminEvent)
    {
      processAdminEvent( (PlacesAdminEvent)event);
    }
    else if ( event instanceof PlacesDirectoryEvent)
    {
      processPTGEvent( (PlacesDirectoryEvent)event);
    }
    else if ( event instanceof PlaceEvent)
    {
      processPlaceEvent( (PlaceEvent)event);
    }
    else if ( event instanceof SectionEvent)
    {
      processSectionEvent( (SectionEvent)event);
    }
  }

  /**
   * Request ids map to the request methods: 1 create, 2 destroy, 3 default activity, 4 default
   * sections, 5 add activity, 6 remove activity. Each handled event is marked consumed, while
   * unknown ids are left unconsumed.
   */
  protected void processAdminEvent( PlacesAdminEvent event)
  {
    switch( event.getId())
    {
      default:
        break;

      case 1:
        {
          createPersistentPlace( event.getPlaceName(),
                                 event.getOrganizationName(),
                                 event.getDisplayName(),
                                 event.getPlaceType(),
                                 event.getPassword(),
                                 event.getEncLevel());
          event.setConsumed( true);
        }
        break;

      case 2:
        {
          destroyPlace( event.getPlaceName(),
                        event.getOrganizationName(),
                        event.getPlaceType());
          event.setConsumed( true);
        }
        break;

      case 3:
        {
          setDefaultActivity( event.getPlaceType(),
                              event.getActivityType(),
                              event.getActivityData());

          event.setConsumed( true);
        }
        break;

      case 4:
        {
          setDefaultSections( event.getPlaceType(),
                              event.getSectionsNum(),
                              event.getSectionsCapacity());
          event.setConsumed( true);
        }
        break;

      case 5:
        {
          addActivity( event.getPlaceName(),
                       event.getPlaceType(),
                       event.getOrganizationName(),
                       event.getActivityType(),
                       event.getActivityData());

          event.setConsumed( true);
        }
        break;

      case 6:
        {
          removeActivity( event.getPlaceName(),
                          event.getPlaceType(),
                          event.getOrganizationName(),
                          event.getActivityType());

          event.setConsumed( true);
        }
        break;
    }
  }

  /**
   * Directory request ids: 1 starts the directory, 2 stops it, and 3 sends a snapshot to the
   * listener carried by the event.
   */
  protected void processPTGEvent( PlacesDirectoryEvent event)
  {
    switch( event.getId())
    {
      default:
        break;

      case 1:
        {
          startPTG();
          event.setConsumed( true);
        }
        break;

      case 2:
        {
          // The pending flag is cleared before teardown so a later serviceAvailable does not
          // reopen the channel.
          m_ptgRequested = false;
          destroyPTGChannel();
          event.setConsumed( true);
        }
        break;

      case 3:
        {
          sendPTGSnapshot( event.getSnapshotListener());
          event.setConsumed( true);
        }
        break;
    }
  }

  /**
   * When logged in, the channel opens immediately without setting m_ptgRequested, so a later
   * serviceAvailable reopens only the admin channel. When logged out, the request is remembered,
   * and each serviceAvailable opens the directory channel until a stop request clears the flag.
   */
  void startPTG()
  {
    if ( m_commService.isLoggedIn())
    {
      createPTGChannel();
    }
    else
    {
      m_ptgRequested = true;
    }
  }

  /**
   * Place-level requests: 3 adds sections, and 4 and 5 add or remove allowed users with section id
   * 0, which addresses the whole place.
   */
  protected void processPlaceEvent( PlaceEvent event)
  {
    switch( event.getId())
    {
      default:
        break;

      case 3:
        {
          addSections( event.getPlaceName(),
                       event.getType(),
                       event.getOrganizationName(),
                       event.getSectionsCount(),
                       event.getSectionsCapacity());
          event.setConsumed( true);
        }
        break;

      case 4:
        {
          addAllowedUsers( event.getPlaceName(),
                           event.getType(),
                           event.getOrganizationName(),
                           new Integer(0),
                           event.getAllowedUsers());
          event.setConsumed( true);
        }
        break;

      case 5:
        {
          removeAllowedUsers( event.getPlaceName(),
                              event.getType(),
                              event.getOrganizationName(),
                              new Integer(0),
                              event.getAllowedUsers());
          event.setConsumed( true);
        }
        break;
    }
  }

  /**
   * Section-level requests: 1 and 2 add or remove allowed users for the event's section id, and 3
   * sets that section's capacity.
   */
  protected void processSectionEvent( SectionEvent event)
  {
    switch( event.getId())
    {
      default:
        break;

      case 1:
        {
          addAllowedUsers( event.getPlaceName(),
                           event.getPlaceType(),
                           event.getOrganizationName(),
                           event.getSectionId(),
                           event.getAllowedUsers());
          event.setConsumed( true);
        }
        break;

      case 2:
        {
          removeAllowedUsers( event.getPlaceName(),
                              event.getPlaceType(),
                              event.getOrganizationName(),
                              event.getSectionId(),
                              event.getAllowedUsers());
          event.setConsumed( true);
        }
        break;

      case 3:
        {
          setSectionCapacity( event.getPlaceName(),
                              event.getPlaceType(),
                              event.getOrganizationName(),
                              event.getSectionId(),
                              event.getCapacity());
          event.setConsumed( true);
        }
        break;
    }
  }

  /**
   * One logger for the package. This class logs only at FINER and WARNING.
   */
  private Logger m_logger  = Logger.getLogger("com.pelrara.sametime.placessa");

  /**
   * Changed only by the admin channel's open, open-failed and close notices and by loggedOut.
   */
  private boolean m_serviceUp = false;

  /**
   * Filled from the session in the constructor, or later in componentLoaded if the lookup was null
   * at first.
   */
  private ChannelService m_service;
  private CommunityService m_commService;

  /**
   * Replaced each time serviceAvailable runs. While it is null, the request methods that check it
   * send a failure event instead of a message.
   */
  private Channel m_adminChannel;
  /**
   * Non-null from createPTGChannel until destroyPTGChannel.
   */
  private Channel m_ptgChannel;
  /**
   * Keys are the place name concatenated with the place type, and values are PlaceInfo objects.
   * Directory messages add, remove and update entries, snapshots read them, and stopping the
   * directory clears them.
   */
  private Hashtable m_placesToGo = new Hashtable();
  /**
   * Set when the directory is requested while logged out, read by serviceAvailable, and cleared
   * only by a stop request.
   */
  private boolean m_ptgRequested = false;
}
