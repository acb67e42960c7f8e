/*
 * Creates and tracks one STConference per Place, holding back each request until both a server
 * connection string and an access token are present. A logged-in user's token is fetched from the
 * token service in the background and reused for 3,600,000 ms (one hour), while an anonymous user
 * always gets one fixed anonymous token. The connection string arrives as an extended attribute
 * change on the user's own membership in the place. requestConferenceForPlace parks places in a
 * pending list, and checkForCompleteConnectionInfo drains that list once both inputs exist, so one
 * lazily created STConnection serves every conference. start must run before any request so the
 * handlers and anonymous token exist, and stop tears all of it down so a later start begins fresh.
 */
package com.pelrara.sametime.conference;

import com.pelrara.sametime.community.CommunityService;
import com.pelrara.sametime.community.LoginEvent;
import com.pelrara.sametime.community.LoginListener;
import com.pelrara.sametime.conference.event.MeetingFactoryEvent;
import com.pelrara.sametime.conference.event.MeetingFactoryListener;
import com.pelrara.sametime.conference.event.STConferenceEvent;
import com.pelrara.sametime.conference.event.STConferenceListener;
import com.pelrara.sametime.connection.STAccessToken;
import com.pelrara.sametime.connection.STConnection;
import com.pelrara.sametime.connection.STConnectionFactory;
import com.pelrara.sametime.core.comparch.DuplicateObjectException;
import com.pelrara.sametime.core.comparch.STComp;
import com.pelrara.sametime.core.comparch.STCompApi;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.types.STExtendedAttribute;
import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.core.types.STUserInstance;
import com.pelrara.sametime.core.util.NdrOutputStream;
import com.pelrara.sametime.diagnostics.STDiagnostics;
import com.pelrara.sametime.places.MyselfInPlace;
import com.pelrara.sametime.places.Place;
import com.pelrara.sametime.places.PlaceMemberEvent;
import com.pelrara.sametime.places.UserInPlaceAdapter;
import com.pelrara.sametime.status.Status;
import com.pelrara.sametime.status.StatusService;
import com.pelrara.sametime.token.TokenEvent;
import com.pelrara.sametime.token.TokenService;
import com.pelrara.sametime.token.TokenServiceAdapter;
import com.pelrara.sametime.util.STConnectionManager;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

/**
 * Registered with the session as its own component API, so other components reach it through
 * getCompApi under MeetingFactoryService.COMP_NAME.
 */
public class MeetingFactoryComp extends STComp implements MeetingFactoryService, STCompApi {

    private static final STDiagnostics Diagnostics = STDiagnostics.createDiagnostics("MeetingFactoryComp");
    /**
     * A non-anonymous token older than this is dropped and refetched on the next getAccessToken
     * call.
     */
    private static final long          ACCESS_TOKEN_TIMEOUT = 60*60*1000; // 1 hour
    private static final String        ANONYMOUS_USER_NAME = new String("Anonymous");

    /**
     * Listeners are copied before each firing, so a listener may add or remove listeners while an
     * event is delivered.
     */
    private Vector                 Factory_Listener_List = new Vector();
    /**
     * Place to STConference; entries are added only by createConference and removed by
     * removeConferenceForPlace or stop.
     */
    private Hashtable              Conferences_By_Place  = new Hashtable();

    private STConnectionFactory    Connection_Factory = null;
    /**
     * Shared by every conference; created on first use in createConnection and shut down only in
     * stop.
     */
    private STConnection           Connection_Handler = null;

    private String                 User_Name = null;
    private String                 organizationName = null;

    /**
     * Null while a token fetch is in progress or after a failed fetch, which keeps pending places
     * waiting.
     */
    private STAccessToken          Access_Token = null;

    private STAccessToken          Anonymous_Access_Token = null;
    private long                   Access_Token_Receive_Time = 0;
    /**
     * Blocks duplicate generateToken requests until tokenGenerated or generateTokenFailed clears
     * it.
     */
    private boolean                Fetching_Access_Token = false;

    /**
     * Set from the first connection string only; later strings are ignored until stop clears it.
     */
    private STConnectionManager    Connection_Info = null;
    private ConferenceHandler      Conference_Handler = null;

    private TokenService           Token_Service = null;

    private Vector                 Pending_Place_List = null;

    private Object                 Applet_Instance = null;

    /**
     * True once the pending list has been drained; cleared when a new token fetch starts, so the
     * next token drains the list again.
     */
    private boolean                Connection_Info_Complete = false;

    private String                 Resource_Path = null;
    private String                 Resource_Namespace = null;
    private String                 connectionString = null;

    private LoginHandler           Login_Handler = null;
    private TokenServiceHandler    Token_Service_Handler = null;

    /**
     * Reads the user id and community name from the current login, so the community service must
     * already be available when this runs.
     */
    public MeetingFactoryComp(STSession session, String resourcePath, String resourceNamespace, Object appletInstance) throws DuplicateObjectException {
        super(MeetingFactoryService.COMP_NAME, session);
        Resource_Path = resourcePath;
        Resource_Namespace = resourceNamespace;
        session.registerComponent(getName(), this);

        STUserInstance instance = ((CommunityService)session.getCompApi("com.pelrara.sametime.community.STBase")).getLogin().getMyUserInstance();
        User_Name = instance.getId().getId();
        organizationName = instance.getCommunityName();

        Applet_Instance = appletInstance;
    }

    /**
     * Wires the login and token listeners; Token_Service and Anonymous_Access_Token are used by
     * getAccessToken, so this must run before requestConferenceForPlace.
     */
    public void start() {
        CommunityService ck = (CommunityService)getSession().getCompApi("com.pelrara.sametime.community.STBase");
        Login_Handler = new LoginHandler();
        ck.addLoginListener(Login_Handler);

        //Get the API to handle token requests
        Token_Service = (TokenService)getSession().getCompApi("com.pelrara.sametime.token.TokenComp");
        Token_Service_Handler = new TokenServiceHandler();
        Token_Service.addTokenServiceListener(Token_Service_Handler);

        //Create the anonymous token and store for later
        Conference_Handler = new ConferenceHandler();
        // Built without a payload and handed out for every anonymous request.
        Anonymous_Access_Token = new STAccessToken();
    }

    /**
     * Each conference is shut down inside its own try, so one failure does not stop the rest from
     * shutting down.
     */
    public void stop() {
        Enumeration elements = getConferencesByPlace().elements();
        Object  value = null;

        while (elements.hasMoreElements()) {
            STConference conference =(STConference)elements.nextElement();
            try {
                conference.shutdown();
            } catch (Exception e) {
                Diagnostics.exceptionOutput("stop", e);
            }

        }


        Conference_Handler = null;
        Anonymous_Access_Token = null;
        Connection_Factory = null;
        Connection_Info_Complete = false;
        Fetching_Access_Token = false;
        Access_Token_Receive_Time = 0;
        Access_Token = null;

        Factory_Listener_List.clear();

        if (Pending_Place_List != null) {
            Pending_Place_List.clear();
            Pending_Place_List = null;
        }

        Connection_Info = null;
        connectionString = null;
        getConferencesByPlace().clear();

        // The shared connection is closed only after every conference using it has been shut down.
        if (Connection_Handler != null) {
            Connection_Handler.stop();
            Connection_Handler.shutdownConnection();
            Connection_Handler = null;
        }

        // The login listener is removed only if the community service can still be reached.
        if (Login_Handler != null) {
            //If there is a community service then remove the login listener
            if ((CommunityService)getSession().getCompApi("com.pelrara.sametime.community.STBase") != null) {
                ((CommunityService)getSession().getCompApi("com.pelrara.sametime.community.STBase")).removeLoginListener(Login_Handler);
            }
            Login_Handler = null;
        }
        if(Token_Service != null) {
            Token_Service.removeTokenServiceListener(Token_Service_Handler);
            Token_Service_Handler = null;
            Token_Service = null;
        }
        Conferences_By_Place.clear();
        super.stop();
    }

    public String getResourcePath() {
        return Resource_Path;
    }

    public String getResourceNamespace() {
        return Resource_Namespace;
    }

    public Object getAppletInstance() {
        return Applet_Instance;
    }


    protected boolean isAnonymous() {
        return ((CommunityService)getSession().getCompApi("com.pelrara.sametime.community.STBase")).getLogin().getMyUserInstance().isAnon();
    }


    /**
     * An anonymous user gets the anonymous token at once and this may drain the pending list;
     * otherwise a stale or missing token starts a fetch and null is returned, with the result
     * arriving later through processToken. Example: a token received at time 0 and checked at
     * 3,600,001 ms exceeds the timeout, so it is cleared and null is returned.
     */
    protected synchronized STAccessToken getAccessToken() {
        Diagnostics.notifyOutput("MFC getAccessToken - entry...");
        if (isAnonymous()) {
            Access_Token = Anonymous_Access_Token;
            checkForCompleteConnectionInfo();
        } else {
            if ((!Fetching_Access_Token) && (Access_Token == null || (System.currentTimeMillis() - Access_Token_Receive_Time) > ACCESS_TOKEN_TIMEOUT)) {

                // Clearing the flag lets the incoming token drain the pending list again.
                Connection_Info_Complete = false;
                Access_Token = null;
                Fetching_Access_Token = true;

                Token_Service.generateToken();
            }
        }
        return Access_Token;
    }
  /**
   * Stores the new token, ends the fetch, stamps the receive time for the timeout check and then
   * tries to drain the pending places.
   */
  protected synchronized void processToken(String payload) {
    Diagnostics.notifyOutput("MFC processToken - entry...");
    Access_Token = new STAccessToken(payload, (byte)1);
    
    Fetching_Access_Token = false;
    Access_Token_Receive_Time = System.currentTimeMillis();

    checkForCompleteConnectionInfo();

  }//end processToken

  /**
   * Only the first connection string is used; the check keeps a repeated attribute change from
   * replacing it.
   */
  protected synchronized void processConnectionString(String connStr) {
    if (Connection_Info == null) {
      connectionString = connStr;
      Connection_Info = new STConnectionManager(connStr);

      checkForCompleteConnectionInfo();
    }

  }//end processConnectionString

  /**
   * Returns early unless both a token and connection info exist and the list has not been drained
   * yet; the flag is set before the loop so the drain runs once per completion.
   */
  protected void checkForCompleteConnectionInfo() {
    if (Connection_Info_Complete || (Connection_Info == null || Access_Token == null)) { return; }

    Connection_Info_Complete = true;

    Vector place_list   = getPendingPlaceList();
    Enumeration places  = place_list.elements();

    while (places.hasMoreElements()) {
      Place place = (Place)places.nextElement();
      getConferenceForPlace(place);
    }

    // The whole list is cleared after the loop, so a place whose conference could not be created
    // is dropped and not retried here.
    place_list.removeAllElements();
  }

  /**
   * An existing conference means nothing happens; if token and connection info are ready the
   * conference is built now, otherwise the place is parked, a listener waits for the connection
   * string, and the connecting server id is published as attribute 12.
   */
  protected synchronized void requestConferenceForPlace(Place place) {

    STConference conference = (STConference)getConferencesByPlace().get(place);

    if (conference == null) {
      // getAccessToken runs first, so this check can also start a token fetch; if it returns null,
      // Connection_Info is not consulted.
      if (getAccessToken() != null && Connection_Info != null) {
        getConferenceForPlace(place);
      } else {
        Vector place_list = getPendingPlaceList();

        // The contains check stops a repeated request from adding a second listener or a second
        // attribute change for the same place.
        if (!place_list.contains(place)) {
          place_list.addElement(place);

          MyselfInPlace myself = place.getMyselfInPlace();
          myself.addUserInPlaceListener(new UserInPlaceHandler());

          STId connecting_server_id = ((CommunityService)getSession().getCompApi("com.pelrara.sametime.community.STBase")).getLogin().getConnectingServer().getId();

          // Convert the STId for connecting_server_id into a byte array that can be passed in Extended Attributes
          // when MyselfInPlace.changeAttribute is called.
          NdrOutputStream output_stream = new NdrOutputStream();

          // If dumping fails, the attribute is still sent with whatever bytes the stream holds.
          try {
            connecting_server_id.dump(output_stream);
          } catch (IOException e) {
            Diagnostics.exceptionOutput("Error dumping server id", e);
          }

          STExtendedAttribute attr = new STExtendedAttribute(12, output_stream.toByteArray());
          Diagnostics.traceOutput("Server Id == " + connecting_server_id.toString());

          myself.changeAttribute(attr);

        }
      }
    }
  }


    /**
     * Returns the cached conference, or builds one; the result is null when connection or
     * conference creation fails.
     */
    protected synchronized STConference getConferenceForPlace(Place place) {

        STConference conference = (STConference)getConferencesByPlace().get(place);
        if (conference == null) {
            Diagnostics.notifyOutput("DisplayName " + place.getDisplayName());
            Diagnostics.notifyOutput("PlaceName " + place.getName());
            long now = System.currentTimeMillis();
            STConnection connection = createConnection(place);
            conference = createConference(place, connection);
            Diagnostics.notifyOutput("Conference object create time " + (System.currentTimeMillis() - now));
        }

        return conference;
    }

    /**
     * Remove the place from conference factory. Shutdown the conference object
     * as well.
     * @param place
     * @return STConference The shutdown conference object
     */
    public synchronized STConference removeConferenceForPlace(Place place) {
        // When no conference exists yet the place may still be pending, so it is removed from that
        // list instead and null is returned.
        STConference conference = (STConference)getConferencesByPlace().remove(place);
        Diagnostics.notifyOutput("removeConferenceForPlace " + place.getName());

        if (conference != null) {
            conference.shutdown();
        } else {
            getPendingPlaceList().removeElement(place);
        }

        return conference;
    }

    /**
     * Fires event 1 before connecting, 2 on success and 4 on any exception, returning null on
     * failure; a reused connection is switched to this place's status service before being
     * reopened.
     */
    protected STConnection     createConnection(Place place) {
        Object                 lock = null;
        int                    connection_type = 0;
        STConnection           connection = null;

        try {
            fireMeetingFactoryEvent(new MeetingFactoryEvent(1, place, this));

            connection_type = ((CommunityService)getSession().getCompApi("com.pelrara.sametime.community.STBase")).getConnectionInfo().getConnectionType();

            if (Connection_Handler == null) {
                Connection_Handler = getConnectionFactory().createConnection(getStatusService(place));
            } else {
                Connection_Handler.setStatusService(getStatusService(place));
            }

            Map props = new HashMap();

            props.put("connectionList", connectionString);
            props.put("connectionHint", "" + connection_type);
            props.put("appletInstance", Applet_Instance);
            props.put("accessToken", Access_Token );

            Connection_Handler.setProperties(props);

            // Called for every new place, with the current user name, organization and token, even
            // when the handler is reused.
            Connection_Handler.openConnection(User_Name,organizationName,Access_Token);

            connection = Connection_Handler;

            fireMeetingFactoryEvent(new MeetingFactoryEvent(2, place, this));
        } catch (Exception e) {
            Diagnostics.exceptionOutput("createConnection: EXCEPTION: " + e, e);
            fireMeetingFactoryEvent(new MeetingFactoryEvent(4, place, this));
        }
        return connection;
    }


    /**
     * Fires event 5 first, then 6 on success or 7 on failure; a null connection is turned into an
     * exception so it takes the same failure path and null is returned.
     */
    protected synchronized STConference createConference(Place place, STConnection connection) {

        STConference conference = null;

        Diagnostics.notifyOutput("Joining meeting " + place.getName());

        try {

            fireMeetingFactoryEvent(new MeetingFactoryEvent(5, place, this));

            if (connection == null) {
                throw new Exception("Not connected to server");
            }

            conference = new STConference(connection, place);

            conference.setStatusService(getStatusService(place));
            conference.initialize(Conference_Handler);

            // The conference is cached only after initialize succeeds, so a failed one is not
            // returned by later lookups.
            getConferencesByPlace().put(place, conference);

            fireMeetingFactoryEvent(new MeetingFactoryEvent(6, place, this));

        } catch (Exception e) {

            Diagnostics.exceptionOutput("joinConference", e);
            fireMeetingFactoryEvent(new MeetingFactoryEvent(7, place, this));

        }

        return conference;
    }

    /**
     * Created lazily and cleared by stop.
     */
    protected STConnectionFactory getConnectionFactory() {
        if (Connection_Factory == null) {
            Connection_Factory = new STConnectionFactory();
        }
        return Connection_Factory;
    }

    /**
     * Replays event 6 for every existing conference so a late listener learns about them; the loop
     * stops early if the listener removes itself during delivery.
     */
    public void addMeetingFactoryListener(MeetingFactoryListener listener) {
        Factory_Listener_List.addElement(listener);
        Enumeration places = getConferencesByPlace().keys();
        while (places.hasMoreElements() && Factory_Listener_List.contains(listener)) {
            new MeetingFactoryEvent(6, (Place)places.nextElement(), this).deliver(listener);
        }
    }


    public void removeMeetingFactoryListener(MeetingFactoryListener listener) {
        Factory_Listener_List.removeElement(listener);
    }


    /**
     * Exceptions from one listener are printed and swallowed so the remaining listeners still
     * receive the event.
     */
    protected void fireMeetingFactoryEvent(MeetingFactoryEvent fire_event) {
        Enumeration  listeners = ((Vector)Factory_Listener_List.clone()).elements();
        Object       lock = null;

        while (listeners.hasMoreElements()) {
            MeetingFactoryListener listener = (MeetingFactoryListener)listeners.nextElement();

            try {
                fire_event.deliver(listener);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    protected synchronized Vector getPendingPlaceList() {
        if (Pending_Place_List == null) {
            Pending_Place_List = new Vector();
        }
        return Pending_Place_List;
    }

    protected Hashtable getConferencesByPlace() {
        return Conferences_By_Place;
    }


    /**
     * Returns null when no status component is registered; that null is passed on to the
     * connection and conference.
     */
    protected StatusService getStatusService(Place place) {
        Status status = (Status)getSession().getCompApi("Sametime Status Service");
        StatusService status_service = null;

        if (status != null) {
            status_service = status.getStatusServiceForPlace(place);
        }
        return status_service;
    }

    /**
     * Waits for attribute 13 on the user's own membership and hands its string to
     * processConnectionString; it detaches only once connection info is complete, so if the token
     * has not arrived yet it stays attached.
     */
    class UserInPlaceHandler extends UserInPlaceAdapter {
      public void attributeChanged(PlaceMemberEvent place_member_event) {
        // If we get the Connection List in this Place's Extended Attributes, set it so we can stop listening.
        if (13 == place_member_event.getAttribute().getKey()) {
          processConnectionString(place_member_event.getAttribute().getString());

          if (Connection_Info_Complete) {
            MyselfInPlace myself = (MyselfInPlace)place_member_event.getSource();
            myself.removeUserInPlaceListener(this);
          }
        }
      }
    }

    /**
     * Passes conference events 200 and 201 on to factory listeners as event 3 for that
     * conference's place, with this handler as the event source.
     */
    class ConferenceHandler implements STConferenceListener {
        public void handleConferenceEvent(STConferenceEvent event) {
          if (event.getEventType() == 201
              || event.getEventType() == 200) {
            fireMeetingFactoryEvent(new MeetingFactoryEvent(3, event.getConference().getConferencePlace(), this));
          }
        }
    }

    /**
     * On failure only the fetch flag is cleared, leaving Access_Token null so the next
     * getAccessToken call retries.
     */
    class TokenServiceHandler extends TokenServiceAdapter {
        public void tokenGenerated(TokenEvent event) {
          processToken(event.getToken().getTokenString());
        }
        public void generateTokenFailed(TokenEvent event) {
          Diagnostics.traceOutput("generate token failed!");
          synchronized (MeetingFactoryComp.this) {
            Fetching_Access_Token = false;
          }
        }
    }

    /**
     * Refreshes the user name on each login; an anonymous login keeps the previous organization
     * name.
     */
    class LoginHandler implements LoginListener {
        public void loggedIn(LoginEvent event) {
            if (isAnonymous()) {
              User_Name = ANONYMOUS_USER_NAME;
            } else {
                STUserInstance instance = ((CommunityService)getSession().getCompApi("com.pelrara.sametime.community.STBase")).getLogin().getMyUserInstance();
                User_Name = instance.getId().getId();
                organizationName = instance.getCommunityName();

            }
        }

        public void loggedOut(LoginEvent event) {
          System.out.println("LoginHandler::loggedOut()");
          // The place is null here, so listeners that read the place from event 3 must handle
          // null.
          fireMeetingFactoryEvent(new MeetingFactoryEvent(3, null, this));
        }
    }
}
