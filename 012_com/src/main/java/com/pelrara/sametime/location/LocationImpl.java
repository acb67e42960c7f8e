/*
 * Publishes the user's own location as an extended awareness attribute under LOCATION_ATTR_KEY,
 * and reports location changes of watched users, translating between API LocationEvents and the
 * awareness service. Requests enter through processSTEvent: a set serializes a Location into
 * attribute bytes, a remove drops the attribute, and add or remove watch edits a WatchList created
 * on first use. Results come back asynchronously through the inner listener classes, which decode
 * attribute bytes into Location objects in handleAttributeChangedEvent and emit LocationEvents
 * with sendEvent. The constructor registers the awareness and login handlers, and stop unregisters
 * them along with the watch list listener and attribute filter.
 */
package com.pelrara.sametime.location;

import com.pelrara.sametime.awareness.AttributeEvent;
import com.pelrara.sametime.awareness.AttributeListener;
import com.pelrara.sametime.awareness.AwarenessService;
import com.pelrara.sametime.awareness.AwarenessServiceEvent;
import com.pelrara.sametime.awareness.AwarenessServiceListener;
import com.pelrara.sametime.awareness.MyAttributeListener;
import com.pelrara.sametime.awareness.WatchList;
import com.pelrara.sametime.community.CommunityService;
import com.pelrara.sametime.community.LoginEvent;
import com.pelrara.sametime.community.LoginListener;
import com.pelrara.sametime.core.comparch.DuplicateObjectException;
import com.pelrara.sametime.core.comparch.STCompImpl;
import com.pelrara.sametime.core.comparch.STEvent;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.types.STExtendedAttribute;
import com.pelrara.sametime.core.types.STUser;
import com.pelrara.sametime.core.types.STUserInstance;
import com.pelrara.sametime.core.util.Debug;
import com.pelrara.sametime.core.util.NdrInputStream;
import com.pelrara.sametime.core.util.NdrOutputStream;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * LocationImpl Implementation
 */

public class LocationImpl extends STCompImpl {

   /**
    * The single attribute key this component reads and writes; every handler filters on it, so
    * other attributes arriving on the same events are ignored.
    */
   static final int LOCATION_ATTR_KEY = 0xAA;
   /**
    * Array form of the key, passed to addToAttrFilter in createWatchList and to
    * removeFromAttrFilter in stop, so both calls name the same keys.
    */
   static final int[] attrKeys = {LOCATION_ATTR_KEY};

   //
   // instance data
   //

   CommunityService          m_comm;
   /**
    * Null when the session had no awareness component at construction; each use checks it, and
    * setMyLocation reports a failure event instead.
    */
   private AwarenessService  m_awareness;
   /**
    * When true, msg also prints to standard output; nothing in this class sets it.
    */
   private boolean           m_verbose = false;
   /**
    * Created on the first addWatchedUser; removeWatchedUser before that does nothing.
    */
   private WatchList         m_watchList;
   /**
    * Set by the login handler to the logged-in user's own instance.
    */
   private STUserInstance    m_userInfo;
   // listener handlers
   private AttributeListenerHandlers          m_attributeListenerHandlers;
   /**
    * Handler instances are kept in fields so stop can unregister exactly the objects that were
    * added.
    */
   private MyAttributeListenerHandlers        m_myAttributeListenerHandlers;
   private AwarenessServiceListenerHandlers   m_awarenessServiceListenerHandlers;
   private LoginListenerHandlers              m_loginListenerHandlers;
   // logging
   private Logger m_logger = Logger.getLogger("com.pelrara.sametime.location");


   //
   // Constructor
   //

   /**
    * Constructor -- Creates an instance of a LocationImpl object
    * @param session STSession to which this LocationImpl is attached.
    * @throws DuplicateObjectException Only one of these objects per session.
    */
   public LocationImpl(STSession session) throws DuplicateObjectException {
      super("com.pelrara.sametime.location.LocationComp", session);
      // Looked up by component name; the cast requires that the registered component implement
      // AwarenessService.
      m_awareness = (AwarenessService)session.getCompApi(
         "com.pelrara.sametime.awareness.AwarenessComp");
      if (m_awareness != null) {
         // The handler is assigned inside the argument so the instance passed here is the one stop
         // later removes.
         m_awareness.addAwarenessServiceListener(
            m_awarenessServiceListenerHandlers = new AwarenessServiceListenerHandlers());
         m_awareness.addMyAttributeListener(
            m_myAttributeListenerHandlers = new MyAttributeListenerHandlers());
      }
      else {
         // Only logged; construction continues, and every later awareness use is skipped or
         // reported as failed.
         msg( "ctor: null AwarenessService" );
      }

      // The community service is used only to receive login notifications.
      m_comm = (CommunityService)session.getCompApi("com.pelrara.sametime.community.STBase");
      if ( null != m_comm ) {
         m_comm.addLoginListener( m_loginListenerHandlers = new LoginListenerHandlers() );
      }
      else {
         msg( "ctor: null CommunityService" );
      }
   }


   //
   // API entry points
   //


   // inheritted from STCompImpl
   public void processSTEvent(STEvent event) {
      // LocationEvent from API
      if ( event instanceof LocationEvent ) {
         LocationEvent locationEvent = (LocationEvent)event;
         // Id 22 sets the own location, 250 removes the own location attribute, 400 and 401 add or
         // remove a watched user; other ids are dropped.
         switch ( locationEvent.getId() ) {
            case 22:
               setMyLocation(locationEvent.getLocation());
               break;
            case 250:
               if (m_awareness != null) {
                  // The outcome arrives later through MyAttributeListenerHandlers, as event 251
                  // from myAttrRemoved or 252 from removeMyAttrFailed.
                  m_awareness.removeMyAttr(LOCATION_ATTR_KEY);
               }
               break;
            case 400:
               addWatchedUser(locationEvent.getSTUser());
               break;
            case 401:
               removeWatchedUser(locationEvent.getSTUser());
               break;
         }
      }
      else {
         // Events that are not LocationEvents go to the base component.
         super.processSTEvent(event);
      }
   }

   // --------------------------------------------------------------------------
   // method: setMyLocation
   //         Sets the users location
   // --------------------------------------------------------------------------
   private void setMyLocation(Location location) {
      // A null location or missing awareness service is reported at once as event 220 with no
      // reason.
      if (location == null || m_awareness == null) {
         handleSetMyLocationFailed();
         return;
      }
      NdrOutputStream stream = new NdrOutputStream();
      try {
         msg("LocationServiceImpl.setLocation:" + location);
         // Location.dump writes the bytes that loadLocation later reads back with Location.load,
         // so the two must keep the same format.
         location.dump(stream);
         STExtendedAttribute otherLocation = new STExtendedAttribute(LOCATION_ATTR_KEY, stream.toByteArray());
         // The awareness service was checked above; a failure of this
         // request arrives later through changeMyAttrFailed, not here.
         m_awareness.changeMyAttr(otherLocation);
      }
      catch (IOException e) {
         // A serialization failure is reported as event 220 rather than thrown to the caller.
         e.printStackTrace();
         handleSetMyLocationFailed();
      }
      finally {
         // Close failures are only printed; the outcome already sent or requested is unaffected.
         try {
            if (stream != null) stream.close();
         }
         catch (IOException e) {
            e.printStackTrace();
         }
      }
   }

   // --------------------------------------------------------------------------
   // method: loadLocation
   // --------------------------------------------------------------------------
   private void loadLocation(Location location, STExtendedAttribute extendedAttribute)
           throws IOException, ClassNotFoundException {
      NdrInputStream in = null;
      in = new NdrInputStream(extendedAttribute.getValue());
      // Fills the caller's Location from the attribute's byte value; IOException and
      // ClassNotFoundException propagate, and each caller decides how to report them.
      location.load(in);
      in.close();
   }

   // --------------------------------------------------------------------------
   // method: handleAttributeChangedEvent
   //         Fired when an attribute is updated
   // --------------------------------------------------------------------------
   private void handleAttributeChangedEvent(STExtendedAttribute extendedAttribute, int locationEventMask, STUser stUser)
           throws IOException, ClassNotFoundException {
      // Null attributes and attributes under other keys return silently, so callers can pass any
      // attribute through.
      if (extendedAttribute == null || extendedAttribute.getKey() != LOCATION_ATTR_KEY) {
         return;
      }
      // A fresh Location is decoded per event, so listeners never share one object.
      Location location = new Location();
      loadLocation(location, extendedAttribute);
      msg("LocationServiceImpl.handleAttributeChangedEvent:" + location);
      // The caller picks the event id: watched-user paths pass 300 with the watched user, and the
      // own-attribute path passes 221 with a null user.
      sendEvent(new LocationEvent(this, locationEventMask, location, stUser));
   }

   // --------------------------------------------------------------------------
   // method: createWatchList
   //         Creates a WatchList
   // --------------------------------------------------------------------------
   private void createWatchList() {
      // The list is created only once, and only while the awareness service exists.
      if (m_watchList == null && m_awareness != null) {
         m_watchList = m_awareness.createWatchList();
      }
      // Registers the attribute handler on the list and adds the location key to the awareness
      // service's attribute filter; without a list or service both are skipped.
      if (m_watchList != null && m_awareness != null) {
         m_watchList.addAttrListener(m_attributeListenerHandlers = new AttributeListenerHandlers());
         m_awareness.addToAttrFilter(attrKeys);
      }
      else {
         msg("createWatchList() failed");
      }
   }

   // --------------------------------------------------------------------------
   // method: handleSetMyLocationFailed
   //         Reports that setting the users location failed
   // --------------------------------------------------------------------------
   private void handleSetMyLocationFailed(AttributeEvent attributeEvent) {
      // Carries the reason supplied by the awareness service's failure event.
      sendEvent(new LocationEvent(this, 220, attributeEvent.getReason()));
   }

   private void handleSetMyLocationFailed() {
      // Used when the failure is detected locally, so no reason is available.
      sendEvent(new LocationEvent(this, 220));
      msg("LocationServiceImpl.handleSetMyLocationFailed()");
   }


   //
   // lifecycle support
   //

   protected void start() {
      msg(" Started");
   }

   protected void stop() {
      // Base shutdown runs first, then each handler registered in the constructor or
      // createWatchList is removed if its service exists.
      super.stop();
      msg(" Stopped");

      if (m_awareness != null) {
         m_awareness.removeAwarenessServiceListener(m_awarenessServiceListenerHandlers);
         m_awareness.removeFromAttrFilter(attrKeys);
         m_awareness.removeMyAttributeListener(m_myAttributeListenerHandlers);
      }
      if (null != m_watchList) {
         m_watchList.removeAttrListener(m_attributeListenerHandlers);
      }
      if ( m_comm != null ) {
         m_comm.removeLoginListener( m_loginListenerHandlers );
      }

   }


   //
   // utilty methods
   //

   private void addWatchedUser(STUser peer) {
      // The watch list is created lazily here, on the first user to watch.
      if (m_watchList == null) {
         createWatchList();
      }
      if (m_watchList != null) {
         m_watchList.addItem(peer);
      }
      else {
         // With no awareness service the user is not watched, and only a log line records it.
         msg("addWatchedUser() failed");
      }
   }

   private void removeWatchedUser(STUser peer) {
      // Before any list exists there is nothing to remove, so the call is a no-op.
      if (m_watchList != null)
         m_watchList.removeItem(peer);

   }

   private void msg(String s) {
      // The two outputs are independent: standard output when verbose, and the logger at FINER
      // when that level is enabled.
      if (m_verbose)
         System.out.println("LocationImpl: " + s);
      if (m_logger.isLoggable(Level.FINER)) {
         m_logger.logp(Level.FINER, getClass().getName(), "msg", "LocationImpl: " + s);
      }
   }


   //
   // local "helper" classes
   //

   // --------------------------------------------------------------------------
   // class: AttributeListenerHandlers
   //        location changes and removals of watched users
   // --------------------------------------------------------------------------
   private class AttributeListenerHandlers implements AttributeListener {

      /**
       * Each location attribute is decoded at once if it carries content (existential or non-zero
       * actual size); otherwise its content is requested with queryAttributeContent, and the
       * answer returns through attrContentQueried.
       */
      public void attrChanged(AttributeEvent event) {
         try {
            STExtendedAttribute[] attributes = event.getAttributeList();
            // The loop below needs a non-null list; this asserts that before iterating.
            Debug.stAssert(attributes != null);
            for (int i = 0; i < attributes.length; i++) {
               if (attributes[i].getKey() == LOCATION_ATTR_KEY) {
                  if (attributes[i].isExistential() || attributes[i].getActualSize() != 0) {
                     handleAttributeChangedEvent(attributes[i], 300,(STUser)event.getWatchedObject());
                  }
                  else {
                     // For example, an attribute that is not existential and reports an actual
                     // size of 0 has its value fetched from the watch list instead of being
                     // decoded.
                     m_watchList.queryAttributeContent(event.getWatchedObject(), attributes[i].getKey());
                  }
               }
            }
         }
         catch (IOException e) {
            // A decode error leaves the loop, so the later attributes in the same event are not
            // processed; the error is only printed.
            e.printStackTrace();
         }
         catch (ClassNotFoundException e) {
            e.printStackTrace();
         }
      }

      public void attrRemoved(AttributeEvent event) {
         if (event.getAttributeKey() == LOCATION_ATTR_KEY) {
            msg("LocationServiceImpl.attrRemoved:" + event);
            // Event 301 with a null location reports that the watched user's location was removed.
            sendEvent(new LocationEvent(this, 301, null,(STUser)event.getWatchedObject()));
         }
      }

      public void attrContentQueried(AttributeEvent event) {
         try {
            // Queried content goes through the same decode path as attrChanged and is also sent as
            // event 300.
            handleAttributeChangedEvent(event.getAttribute(), 300,(STUser)event.getWatchedObject());
         }
         catch (IOException e) {
            msg("LocationServiceImpl.attrContentQueried():" + e);
            e.printStackTrace();
         }
         catch (ClassNotFoundException e) {
            msg("LocationServiceImpl.attrContentQueried():" + e);
            e.printStackTrace();
         }
      }

      public void queryAttrContentFailed(AttributeEvent event) {
         // A failed query is only logged; listeners receive no event.
         msg("LocationServiceImpl.queryAttrContentFailed():" + event);
      }
   }

   // --------------------------------------------------------------------------
   // class: MyAttributeListenerHandlers
   //         changes and removals of the users own location
   // --------------------------------------------------------------------------
   private class MyAttributeListenerHandlers implements MyAttributeListener {

      public void changeMyAttrFailed(AttributeEvent event) {
         msg("LocationServiceImpl.changeMyAttrFailed():" + event);
         // Only failures for the location key become event 220; other keys are just logged above.
         if (event.getAttributeKey() == LOCATION_ATTR_KEY) {
            handleSetMyLocationFailed(event);
         }
      }

      public void myAttrChanged(AttributeEvent event) {
         try {
            // The user's own location change is sent as event 221 with no user attached.
            handleAttributeChangedEvent(event.getAttribute(), 221, null);
         }
         catch (IOException e) {
            // If the user's own attribute can't be decoded, the error is reported as a
            // set-location failure carrying the event's reason.
            handleSetMyLocationFailed(event);
            e.printStackTrace();
         }
         catch (ClassNotFoundException e) {
            handleSetMyLocationFailed(event);
            e.printStackTrace();
         }
      }

      public void removeMyAttrFailed(AttributeEvent event) {
         if (event.getAttributeKey() == LOCATION_ATTR_KEY) {
            msg("LocationServiceImpl.removeMyAttrFailed():" + event);
            // Event 252 carries the service's reason for the failed removal.
            sendEvent(new LocationEvent(this, 252, event.getReason()));
         }
      }

      public void myAttrRemoved(AttributeEvent event) {
         if (event.getAttributeKey() == LOCATION_ATTR_KEY) {
            msg("LocationServiceImpl.myAttrRemoved:" + event);
            // Event 251 confirms that the user's own location attribute was removed.
            sendEvent(new LocationEvent(this, 251));
         }
      }
   }

   // --------------------------------------------------------------------------
   // class: AwarenessServiceListenerHandlers
   //        awareness service availability
   // --------------------------------------------------------------------------
   private class AwarenessServiceListenerHandlers implements AwarenessServiceListener {

      public void serviceAvailable(AwarenessServiceEvent stEvent) {
         msg( "serviceAvailable(AwarenessServiceEvent event)" );
         // Awareness availability is forwarded as event 102, and unavailability as event 101.
         sendEvent(new LocationEvent(this, 102));
      }

      public void serviceUnavailable(AwarenessServiceEvent stEvent) {
         sendEvent(new LocationEvent(this, 101));
      }
   }

   private class LoginListenerHandlers implements LoginListener {
      public void loggedIn( LoginEvent event ) {
         msg( "loggedIn(LoginEvent event)" );
         // Replaced on every login with the session's own user instance.
         m_userInfo = event.getLogin().getMyUserInstance();
      }


      public void loggedOut(LoginEvent loginEvent) {
         // ignore
      }
   }
}
