package com.pelrara.sametime.conference;

import com.pelrara.sametime.auth.AccessToken;
import com.pelrara.sametime.auth.ConnectionFactory;
import com.pelrara.sametime.auth.SametimeConnection;
import com.pelrara.sametime.community.CommunityService;
import com.pelrara.sametime.conference.event.MeetingFactoryEvent;
import com.pelrara.sametime.conference.event.MeetingFactoryListener;
import com.pelrara.sametime.core.comparch.DuplicateObjectException;
import com.pelrara.sametime.core.comparch.STComp;
import com.pelrara.sametime.core.comparch.STCompApi;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.types.STExtendedAttribute;
import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.core.util.NdrOutputStream;
import com.pelrara.sametime.diagnostics.Diagnostic;
import com.pelrara.sametime.places.Place;
import com.pelrara.sametime.places.UserInPlace;
import com.pelrara.sametime.status.ConnectionListener;
import com.pelrara.sametime.status.StatusServiceApi;
import com.pelrara.sametime.token.TokenService;
import com.pelrara.sametime.util.ConnectionManager;
import com.pelrara.sametime.util.pac.PACService;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/** This is the STComp implementation of the MeetingFactoryService
 * interface. It creates one ConferenceManager per Place, once both the
 * connection info and an access token are available, and fires
 * MeetingFactoryEvents to its listeners.
 */
public class MeetingFactoryComp extends STComp implements STCompApi, 
  MeetingFactoryService
{
	// --- Internal content ---
  // -- Pac File Support --
  private String Resource_Namespace; 
  private String Resource_Path;   
  // -- Marker indicating if the connection info is complete --
  private boolean Connection_Info_Complete;
  // -- PAC File support object -- 
  private PACService Pacfile_Support_Object;
  // -- Vector list of places that have requested a Meeting object --
  private Vector Pending_Place_List;
  // -- Local reference to the TokenService, used in generating new tokens --
  private TokenService Token_Service;
  // -- Handler passed to each conference as its event forwarder --
  private MeetingFactoryEventForwarder Conference_Handler;
  // -- ConnectionManager object that contains all current connection info --
  private ConnectionManager Connection_Info;
  // -- Marker indicating if this object is fetching an access token --
  private boolean Fetching_Access_Token;
  // -- Cache of the time that the Access_Token was received --
  private long Access_Token_Receive_Time;
  // -- The ANON Token --
  private AccessToken Anonymous_Access_Token;
  // -- Access Token object, built from the token of the TokenService --
  private AccessToken Access_Token;
  // -- Organization name --
  String organizationName;
  // -- User Name --
  String User_Name; 
  // -- Connection Factory --
  private ConnectionFactory Connection_Factory;
	// -- ConferenceManager objects, keyed by Place --
	private Hashtable Conferences_By_Place;
  // -- Factory Listener List --
  private Vector Factory_Listener_List = null;
  // -- Reserved Words --
	private static final String ANONYMOUS_USER_NAME = new String ("Anonymous");

	// --- class-static data elements ---
    static Diagnostic Diagnostics = Diagnostic.getDiagnostic ("MeetingFactoryComp");
    /**
     * 60*60*1000 = 3,600,000 ms. A token older than this is requested again by getAccessToken.
     */
    private static final long ACCESS_TOKEN_TIMEOUT = 60*60*1000; // Sixty Minutes -- 

    private static final byte CREATE_CONFERENCE_RESPONSE = 1;
    private static final byte CREATE_CONFERENCE_REQUEST = 0;  
    private static final byte RESULT_SUCCESSFUL = 0;

  /**
   * The status service is optional. Null is returned when it is absent and is passed on unchanged
   * to setEventSink and createConnection.
   */
  protected ConnectionListener getStatusService(Place place) {
    // Get the status service from the session.
    StatusServiceApi statusService =
      (StatusServiceApi)getSession().getCompApi
      ("Sametime Status Service");
		// We don't actually have to have a StatusService
    ConnectionListener connectionListener = null;
		if (statusService != null) {
			connectionListener = statusService.getMessageBundle(place);
		}
    return connectionListener;
  }
  
   protected synchronized Hashtable getConferencesByPlace()
    {
        if( null == Conferences_By_Place ) {
            Conferences_By_Place = new Hashtable();
        }
        return Conferences_By_Place;
    }

  protected synchronized Vector getPendingPlaceList()
  {
    if( null == Pending_Place_List ) {
      Pending_Place_List = new Vector();
    }
    return Pending_Place_List;
  }

  // -- Gets the service factory listener list --
  protected synchronized Vector  getFactroyListenerList () 
  {
      if ( null == Factory_Listener_List)
        Factory_Listener_List = new Vector(); 
      return Factory_Listener_List;
  }
  // -- Fires the specified MeetingFactoryEvent --
  protected void fireMeetingFactoryEvent (MeetingFactoryEvent event)
  {
      // Copy the list -- 
      Vector list = (Vector)(getFactroyListenerList().clone());
      // Iterates over a copy, so listeners may add or remove themselves during delivery. An
      // exception from one listener is printed and the others still receive the event.
      for( Enumeration e = list.elements(); e.hasMoreElements();) {
         Object listener = e.nextElement();
         try {
             event.deliver ((MeetingFactoryListener)listener);
         }
         catch (Exception ex) {
             ex.printStackTrace();
         }
      }
  }

  // ---- MeetingFactoryService API ----
  public void removeMeetingFactoryListener (MeetingFactoryListener listener) 
  {
    Vector factoryList = getFactroyListenerList();
    // Need to remove item from list, because it is no 
    // longer interested in the events fired by this factory --
    factoryList.removeElement( listener );
  }
  // -- registers the specified MeetingFactoryListener --
  public void addMeetingFactoryListener(MeetingFactoryListener listener) 
  {
    // Replays event 6 to the new listener for every existing conference. Replay stops early if the
    // listener removes itself, and a delivery exception here reaches the caller.
    Vector factoryList = getFactroyListenerList();
    factoryList.addElement( listener );
    // Fire events for any conferences that already exist --
    Hashtable hashtable = getConferencesByPlace(); 
    Enumeration keys =  hashtable.keys();
    while( true == keys.hasMoreElements()
      && true == factoryList.contains( listener ) )
    {
      Place place = (Place)keys.nextElement();
      MeetingFactoryEvent factoryEvent = new MeetingFactoryEvent(
        6, place, this); 
      factoryEvent.deliver(listener);
    }
  }
  
  // -- Returns the ConnectionFactory object associated with 
  //    this MeetingFactoryComp object --
  protected ConnectionFactory getConnectionFactory() {
    if( null == Connection_Factory )
    {
      Connection_Factory = new ConnectionFactory();
    }
    return Connection_Factory;
  }

   //  -- Create a Conference based off of the data in the connection object.
   protected synchronized ConferenceManager createConference (
      Place place, SametimeConnection connection) 
    {
      // Event 5 is always fired first. Event 6 is fired only after the conference is in the table,
      // so listeners can look it up. A null connection or any failure fires event 7 and returns
      // null. Nothing is stored in that case, so a later request tries again.
      ConferenceManager conference = null;
      Diagnostics.detail(
        "Joining meeting " + place.getName ());
      try {
        // Pass the event out --
        fireMeetingFactoryEvent (new MeetingFactoryEvent (
            5, place, this));
        // If the connection object is null, we have failed log-in somehow --
        if (null == connection) {
          throw new Exception ("Not connected to server");
        }
        // Create the engine --
        conference = new ConferenceManager (connection, place);
        // Connect the Status Service as its connection listener --
        conference.setEventSink (getStatusService(place));
        // Set up the event forwarder --
        conference.attachNodeController (Conference_Handler);            
        // Add this place to the place hash table --
        getConferencesByPlace().put( place, conference );
        // Pass the event out --
        fireMeetingFactoryEvent (new MeetingFactoryEvent (
            6, place, this));
      }
      catch ( Exception e) {
        Diagnostics.error("joinConference", e);
        fireMeetingFactoryEvent (new MeetingFactoryEvent (
            7, place, this));
      }
      return conference;
    }

    // -- Create the Connection Object --
   protected SametimeConnection createConnection (Place place) {
      // Event 1 is fired before connecting and event 2 on success. Any exception, including a
      // NullPointerException from missing connection info, fires event 4 and returns null. Both
      // direct and tunnel settings are always passed.
      SametimeConnection conn = null;
      CommunityService cs;
      // -- NEXT: Create a connection on behalf of a connection factory --
      try {
        fireMeetingFactoryEvent (new MeetingFactoryEvent (
            1,  place, this));
          // cache all of the required items --                   
        cs = (CommunityService)getSession().getCompApi("com.pelrara.sametime.community.STBase");
        int connectionType = cs.getConnectionInfo().getConnectionType();
      conn = getConnectionFactory().createConnection (
          Pacfile_Support_Object, 
              User_Name,
              organizationName,
              Access_Token,
              Connection_Info.getHost(ConnectionManager.directType),
              Connection_Info.getPort(ConnectionManager.directType),
              Connection_Info.getTimeout(ConnectionManager.directType),
              Connection_Info.getRxTimeout(ConnectionManager.directType),
              Connection_Info.getTxTimeout(ConnectionManager.directType),
              Connection_Info.getIoTimeout(ConnectionManager.directType),
              Connection_Info.getHost(ConnectionManager.tunnelType),
              Connection_Info.getPort(ConnectionManager.tunnelType),
              Connection_Info.getTimeout(ConnectionManager.tunnelType),
              Connection_Info.getAuxTimeout(ConnectionManager.tunnelType),
              Connection_Info.getRxTimeout(ConnectionManager.tunnelType),
              Connection_Info.getTxTimeout(ConnectionManager.tunnelType),
              Connection_Info.getIoTimeout(ConnectionManager.tunnelType),
              connectionType,
              getStatusService(place),
              Connection_Info.getAffinityId(ConnectionManager.directType) );
              fireMeetingFactoryEvent (new MeetingFactoryEvent (
              2, place, this));
       } catch ( Exception e) {
          Diagnostics.error("connect", e);
          fireMeetingFactoryEvent (new MeetingFactoryEvent (
              4, place, this));
        }
        return conn; 
   }

    // -- Remove a ConferenceManager from the conf table -- 
    public synchronized ConferenceManager removeConferenceForPlace(Place place) 
    {
      // If the place has no conference it is only dropped from the pending list, and null is
      // returned. A null place throws from Hashtable.remove.
      ConferenceManager conf =  
        ( ConferenceManager ) getConferencesByPlace().remove(place);
      Diagnostics.detail(
        "removeConferenceForPlace " + place.getName ());
      if( null != conf ) {
        // Shut the conference down --
        conf.shutdown();
      } else {
        // Remove from the pending list, we have not fetched this one yet --
        getPendingPlaceList().removeElement( place );
      }
      return conf;
    }

    protected synchronized ConferenceManager getConferenceForPlace(Place place)
    {
      // Creates a conference whenever none is cached, without checking the token. A failed
      // creation returns null and caches nothing, so the next call retries.
      ConferenceManager conf = 
        (ConferenceManager)getConferencesByPlace().get(place);
      if (null == conf) {
        Diagnostics.detail("DisplayName "  + place.getDisplayName());
        Diagnostics.detail("PlaceName "  + place.getName());
        long start_time = System.currentTimeMillis();
        conf = createConference(place, createConnection(place));
        Diagnostics.detail("Conference object create time " + (System.currentTimeMillis() - start_time));
      }
      return conf;
    }

    protected synchronized void requestConferenceForPlace(Place place) 
    {
        // getAccessToken() is evaluated first, so it may start a token request even when
        // Connection_Info is still null.
        ConferenceManager meeting = (ConferenceManager) getConferencesByPlace().get( place );
        if( null == meeting )
        {
            // Check to see if there is connection info now.  If connection 
            // info is not available, add the request to our pending list.  
            if( null == getAccessToken() || null == Connection_Info ) {
                Vector pendingList = getPendingPlaceList();
                // Each place is queued only once, so the user-in-place listener and attribute 12
                // are also added only once per place.
                if( false == pendingList.contains( place ) ) {
                    
                    // Add this place to our list of place that are requesting 
                    // a meeting.  
                    pendingList.addElement( place );
                    
                    //  Become a UserInPlaceListener of our myself UserInPlace. 
                    UserInPlace myselfInPlace = place.getMyselfInPlace();
                    myselfInPlace.addUserInPlaceListener(new MeetingFactoryConnectionListener (this)); 
                   
                    // Publish the connecting server's id as attribute 12 --
                    CommunityService cs = (CommunityService)getSession().
                        getCompApi("com.pelrara.sametime.community.STBase");
                    STId serverId = cs.getLogin().getConnectingServer().getId();
                    NdrOutputStream os = new NdrOutputStream();
                    try {
                        // If dumping fails, the attribute is still published with whatever bytes
                        // were written.
                        serverId.dump(os);
                    } catch (IOException ex) {
                        Diagnostics.error("Error dumping server id", ex);
                    }
                    STExtendedAttribute connectAttr = new STExtendedAttribute(12, os.toByteArray());
                    Diagnostics.trace( "Server Id == " + serverId.toString() );
                    myselfInPlace.changeAttribute(connectAttr);
                }
            } 
            // Otherwise, connectionInfo is available, and we can get the 
            // place to start connecting now.  
            else {

                // Create the conference --
                meeting = getConferenceForPlace( place ) ;
            }
        } 
      // Else--we do nothing, 'cause we already have an existing meeting --
    }

    // --This method checks to see if the connection info is complete,
    //   i.e. the Connection Manager object is not null, and the
    //   Access_Token is not null.  If the connection info is complete, 
    //   this object goes through the pending place list and creates a 
    //   conference for any place that requested it --
    protected void checkForCompleteConnectionInfo() 
    {
        // Reads Access_Token directly rather than through getAccessToken(), so no token request
        // starts here. The flag keeps the pending list from being drained twice per token.
        if( false == Connection_Info_Complete
          && null != Connection_Info && null != Access_Token )
        {
            // Set the marker for completeness --
            Connection_Info_Complete = true;
            // Get the places list --
            Vector list = getPendingPlaceList();
            // The list is cleared after the loop. Places whose conference could not be created are
            // not queued again.
            Enumeration places = list.elements();
            // Join the meetings now -- 
            while( true == places.hasMoreElements() ) {
                Place place = (Place)places.nextElement();
                getConferenceForPlace(place);
            }
            // Finally, clear out the original list -- 
            list.removeAllElements();
        } 
    }
    /** This method builds the ConnectionManager object from the connection string. */
    protected synchronized void processConnectionString(String cstring)
    {
        // Only the first connection string is used; later ones are ignored.
        if( null == Connection_Info )
        {
            Connection_Info = new ConnectionManager( cstring );
            // Check the connection info now -- 
            checkForCompleteConnectionInfo();
        }
    }
    /**  This method assigns an access token for use by the component in the future. */
    protected synchronized void processToken( String token ) 
    {
        Diagnostics.detail("MFC processToken - entry..." );

        // Every token replaces the previous one and restarts the 60-minute expiry clock.
        Access_Token = new AccessToken( token, (byte) 1 );
        // Clear the marker -- 
        Fetching_Access_Token = false;
        Access_Token_Receive_Time = System.currentTimeMillis();
        // Check the connection info now -- 
        checkForCompleteConnectionInfo();
    }

    /** Clears the marker after a failed token request, so that a later request asks again. */
    protected synchronized void processTokenFailed()
    {
        Fetching_Access_Token = false;
    }

    /** This method checks the cached access token for validity, and returns it  
      * to the caller.  If a new token is needed, it is requested from the
      * TokenService and null is returned until it arrives. */
    protected synchronized AccessToken getAccessToken()
    {
        Diagnostics.detail("MFC getAccessToken - entry..." );

        // Anonymous users use the anonymous token --
        if( true == isAnonymous() )
        {
            // Anonymous users always use the anonymous token, which never expires here. The
            // pending list is checked on each call.
            Access_Token = Anonymous_Access_Token;   
            checkForCompleteConnectionInfo();        
        }
        // Else, if there is no token or it has expired, request a new one --  
        else if( false == Fetching_Access_Token && 
          ( null == Access_Token ||
          (System.currentTimeMillis() - Access_Token_Receive_Time)
          > ACCESS_TOKEN_TIMEOUT ) )
        {
            // Clearing the flag lets processToken drain the pending list again once the new token
            // arrives. Null is returned until then. Example: a token received at t=0 is refreshed
            // on the first call after t=3,600,000 ms.
            Connection_Info_Complete = false;
            Access_Token = null;
            // Set the marker to true --
            Fetching_Access_Token = true;
            // Fetching_Access_Token blocks further requests while one is outstanding.
            // Token_Service is assigned only in start(), so start() must run before a
            // non-anonymous user needs a token.
            Token_Service.generateToken();
        }
        return Access_Token;
    }

    // -- The user name an anonymous user joins meetings under --
    static String getAnonymousId(){
        return ANONYMOUS_USER_NAME;
    }

    // -- True once the connection info and the access token are both in --
    boolean isConnectionPropertiesInit(){
        return Connection_Info_Complete;
    }

    protected boolean isAnonymous(){
        CommunityService cs = (CommunityService)getSession().
            getCompApi("com.pelrara.sametime.community.STBase");
        return cs.getLogin().getMyUserInstance().isAnon();
    }

    // ---- STCompApi API ----
    // -- Return the PacSupport object from the service creator --
    public PACService getPacSupport() 
    {
        return ( this.Pacfile_Support_Object );
    }
    public String getResourceNamespace ()
    {
        return ( Resource_Namespace );
    }
    public String getResourcePath ()
    {
        return ( Resource_Path );
    }
    /**
    ** Shuts down all conferences run by this factory.
    */
    public void stop () 
    {      
        // Each shutdown failure is logged so the remaining conferences are still shut down.
        Enumeration places = getConferencesByPlace().elements();
        // Close each place in turn ... 
        while (true == places.hasMoreElements()) 
        {
            ConferenceManager meeting = 
                ( ConferenceManager) places.nextElement();
            try {
                meeting.shutdown ();
            }
            catch ( Exception e ) {
                Diagnostics.error("stop", e);
            }

        }
        super.stop();
    }
    /** Register a login listener with the CommunityService object, and a
    ** token listener with the TokenService. --
    */
    public void start() 
    {

        // Registers the login and token listeners that later deliver the connection string and
        // token to this component.
        CommunityService cs_api = 
            (CommunityService)getSession().getCompApi(
            "com.pelrara.sametime.community.STBase");
        // Add a loginListener to the CS object.
        cs_api.addLoginListener(new MeetingFactoryLoginListener (this));
        
        // Add our TokenService listener --
        Token_Service =  (TokenService)getSession().
            getCompApi("com.pelrara.sametime.token.TokenComp" );
        Token_Service.addTokenServiceListener( 
            new MeetingFactoryTokenListener( this ) );
    }

    public MeetingFactoryComp (STSession session, 
                         String resource_Path, 
                         String resource_NameSpace,
                         PACService PACfile) throws DuplicateObjectException
    {
        super( MeetingFactoryService.COMP_NAME, session );
        this.Conferences_By_Place = null;
        this.Connection_Factory = null;
        // -- The current user instance --
        this.User_Name = null;
        // -- The organization name for this user --
        this.organizationName = null;
        this.Access_Token = null;
        this.Anonymous_Access_Token = null;
        this.Access_Token_Receive_Time = 0;
        this.Fetching_Access_Token = false;
        this.Connection_Info = null; 
        this.Conference_Handler = null;
        this.Token_Service = null;
        this.Pending_Place_List = null;
        this.Pacfile_Support_Object = null;
        this.Connection_Info_Complete = false;
        this.Resource_Path = null;
        this.Resource_Namespace = null; 
        this.Resource_Path = resource_Path;
        this.Resource_Namespace = resource_NameSpace;
        
        // Conference_Handler and the anonymous token are set after registration. Both are non-null
        // once the constructor returns.
        session.registerComponent (getName(), this);
        this.Pacfile_Support_Object = PACfile;
        this.Conference_Handler = new MeetingFactoryEventForwarder( this );
        this.Anonymous_Access_Token = new AccessToken();
    }
}
