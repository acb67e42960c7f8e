package com.pelrara.sametime.userinfo;

import com.pelrara.sametime.core.comparch.DuplicateObjectException;
import com.pelrara.sametime.core.comparch.STCompPart;
import com.pelrara.sametime.core.comparch.STEvent;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.types.STUser;
import com.pelrara.sametime.core.util.AsyncExecutionQueue;

import java.net.URI;
import java.net.URL;
import java.util.Hashtable;

/**
 * Runs the queries UserInfoComp posts (event 0) and posts their outcome: 1 with the fields parsed
 * from the server's userinfo document, 2 with the reason of the failure.
 */
class UserInfoImpl extends STCompPart {
   /** Content handlers by lowercased field type; "_default" serves the types without one. */
   private Hashtable m_handlers = new Hashtable();
   private UserInfoServletConnector m_servletConnector = new UserInfoServletConnector();
   private AsyncExecutionQueue m_queue = new AsyncExecutionQueue();
   private boolean m_useWNet = false;
   private String m_proxyPAC;
   private short m_proxyType;
   private String m_proxyUserName;
   private String m_proxyPassword;
   private URL m_reverseProxyURL;
   private String m_reverseProxyUserName;
   private String m_reverseProxyPassword;

   UserInfoImpl(STSession session) throws DuplicateObjectException {
      super("com.pelrara.sametime.userinfo.UserInfoComp", session);
      // Registered under "_default", this keeps the content text as the field value; removing that
      // key takes it away.
      this.m_handlers.put("_default", new ContentHandler() {
         public UserInfoField createFieldObject(String type, String name, String content) {
            return new UserInfoField(name, type, content);
         }
      });
   }

   protected void processSTEvent(STEvent ev) {
      // Only query requests are run here; every other event goes to the base class.
      if (ev instanceof UserInfoEvent && ev.getId() == 0) {
         UserInfoEvent uiEvent = (UserInfoEvent) ev;
         // One new query object for each request.
         new UserInfoQuery(uiEvent.getUser(), uiEvent.getFieldNames(), this).executeQuery();
      } else {
         super.processSTEvent(ev);
      }
   }

   void onServerResponseReceived(String queryResponse, STUser user) {
      UserInfoXMLParser parser = new UserInfoXMLParser();
      // A document that fails to parse, or parses with an error recorded, becomes a failure event.
      // If parse fails with no error recorded, the reason is 0.
      if (!parser.parse(queryResponse, this.m_handlers) || parser.getLastError() != 0) {
         this.onQueryFailed(user, parser.getLastError());
         return;
      }
      this.sendEvent(new UserInfoEvent(this, 1, user, parser.getUserInfoFields()));
   }

   void onQueryFailed(STUser user, int reason) {
      this.sendEvent(new UserInfoEvent(this, 2, user, reason));
   }

   AsyncExecutionQueue getQueue() {
      return this.m_queue;
   }

   UserInfoServletConnector getUserInfoServletConnector() {
      return this.m_servletConnector;
   }

   void setURI(URI serviceURI) {
      this.m_servletConnector.setServletURI(serviceURI);
   }

   /**
    * Types are lowercased, so "Text/Plain" and "text/plain" share one handler. A later handler for
    * the same type replaces the earlier one.
    */
   void addContentHandler(String mimeType, ContentHandler contentHandler) {
      this.m_handlers.put(mimeType.toLowerCase(), contentHandler);
   }

   void removeContentHandler(String mimeType) {
      this.m_handlers.remove(mimeType.toLowerCase());
   }

   void setUseWNet(boolean useWNet) {
      this.m_useWNet = useWNet;
   }

   void setProxyParameters(String PAC, short proxyType, String userName, String password) {
      this.m_proxyPAC = PAC;
      this.m_proxyType = proxyType;
      this.m_proxyUserName = userName;
      this.m_proxyPassword = password;
   }

   void setReverseProxyParameters(URL reverseProxyURL, String userName, String password) {
      this.m_reverseProxyURL = reverseProxyURL;
      this.m_reverseProxyUserName = userName;
      this.m_reverseProxyPassword = password;
   }
}
