/*
 * Public entry point for user-information queries. queryUser posts a UserInfoEvent with id 0
 * through sendEvent, and processSTEvent hands UserInfoEvents with ids 1 and 2 to each registered
 * listener as results or failures. Proxy, provider URI and content-handler settings are passed
 * straight to a UserInfoImpl built in the constructor. The listener list is copy-on-write: add and
 * remove swap in a modified clone under the object lock, and dispatch iterates a further snapshot,
 * so listeners may add or remove themselves during a callback.
 */
package com.pelrara.sametime.userinfo;

import com.pelrara.sametime.core.comparch.DuplicateObjectException;
import com.pelrara.sametime.core.comparch.STComp;
import com.pelrara.sametime.core.comparch.STEvent;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.types.STUser;

import java.net.URI;
import java.net.URL;
import java.util.Enumeration;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UserInfoComp extends STComp implements UserInfoService {
   private Vector m_listeners = new Vector(5);
   private UserInfoImpl m_impl = null;
   private Logger m_logger = Logger.getLogger("com.pelrara.sametime.userinfo");

   public UserInfoComp(STSession session) throws DuplicateObjectException {
      super("com.pelrara.sametime.userinfo.UserInfoComp", session);
      this.m_impl = new UserInfoImpl(session);
      // Registers itself with the session, and starts at once only if the session is already
      // active.
      session.registerComponent(this.getName(), this);
      if (session.isActive()) {
         this.start();
      }

   }

   public UserInfoComp(STSession session, boolean shouldUseWNet) throws DuplicateObjectException {
      this(session);
      // Runs the main constructor first, so m_impl exists before the flag is set on it.
      this.m_impl.setUseWNet(shouldUseWNet);
   }

   public synchronized void addUserInfoListener(UserInfoListener l) {
      // The assertion blocks duplicates only when assertions are enabled; otherwise the Vector
      // keeps both entries, that listener receives each event twice, and a single remove drops
      // only the first copy.
      assert !this.m_listeners.contains(l);

      Vector newv = (Vector) this.m_listeners.clone();
      newv.addElement(l);
      this.m_listeners = newv;
   }

   public synchronized void removeUserInfoListener(UserInfoListener l) {
      assert this.m_listeners.contains(l);

      Vector newv = (Vector) this.m_listeners.clone();
      newv.removeElement(l);
      this.m_listeners = newv;
   }

   public void setProxyParameters(String PAC, short proxyType, String userName, String password) {
      this.m_impl.setProxyParameters(PAC, proxyType, userName, password);
   }

   public void setReverseProxyParameters(URL reverseProxyURL, String userName, String password) {
      this.m_impl.setReverseProxyParameters(reverseProxyURL, userName, password);
   }

   protected void start() {
      if (this.m_logger.isLoggable(Level.FINER)) {
         this.m_logger.logp(Level.FINER, this.getClass().getName(), "start",
               "" + this + " Started");
      }

   }

   protected void stop() {
      if (this.m_logger.isLoggable(Level.FINER)) {
         this.m_logger.logp(Level.FINER, this.getClass().getName(), "stop",
               "" + this + " Stopped");
      }

   }

   public synchronized void addContentHandler(String mimeType, ContentHandler contentHandler) {
      this.m_impl.addContentHandler(mimeType, contentHandler);
   }

   public void removeContentHandler(String mimeType) {
      this.m_impl.removeContentHandler(mimeType);
   }

   public void setUserInfoProviderURI(URI serviceURI) {
      this.m_impl.setURI(serviceURI);
   }

   public void queryUser(STUser user, String[] fieldNames) {
      if (this.m_logger.isLoggable(Level.FINEST)) {
         this.m_logger.logp(Level.FINEST, this.getClass().getName(), "queryUser",
               "UserInfo::query user called for user " + user);
      }

      UserInfoEvent ev = new UserInfoEvent(this, 0, user, fieldNames);
      this.sendEvent(ev);
   }

   public void queryUser(STUser user) {
      // A null field list makes UserInfoQuery send a card query instead of a field query.
      this.queryUser(user, (String[]) null);
   }

   protected void processSTEvent(STEvent ev) {
      if (ev instanceof UserInfoEvent) {
         this.processUserInfoEvent((UserInfoEvent) ev);
      } else {
         super.processSTEvent(ev);
      }

   }

   private void processUserInfoEvent(UserInfoEvent ev) {
      Vector evCopy = (Vector) this.m_listeners.clone();

      for (Enumeration e = evCopy.elements(); e.hasMoreElements();) {
         UserInfoListener uiListener = (UserInfoListener) e.nextElement();
         // Events with any other id, including the id 0 query events posted by queryUser, reach no
         // listener.
         switch (ev.getId()) {
         case 1:
            // The source is reset to this component before each call, so listeners see the
            // component no matter what posted the event.
            ev.setSource(this);
            uiListener.userInfoQueried(ev);
            break;
         case 2:
            ev.setSource(this);
            uiListener.userInfoQueryFailed(ev);
         }
      }

   }
}
