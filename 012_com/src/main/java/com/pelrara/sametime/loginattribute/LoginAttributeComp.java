package com.pelrara.sametime.loginattribute;

import com.pelrara.sametime.core.comparch.DuplicateObjectException;
import com.pelrara.sametime.core.comparch.STComp;
import com.pelrara.sametime.core.comparch.STEvent;
import com.pelrara.sametime.core.comparch.STSession;

import java.util.Enumeration;
import java.util.Vector;

/**
 * The login attribute component: hands publish and remove requests to LoginAttributeImpl and its
 * answers to the listeners.
 */
public class LoginAttributeComp extends STComp implements LoginAttributeService
{
   private LoginAttributeImpl m_impl;
   private Vector m_listeners = new Vector();

   public LoginAttributeComp(STSession session) throws DuplicateObjectException
   {
      super("com.pelrara.sametime.loginattribute.LoginAttributeComp", session);
      m_impl = new LoginAttributeImpl(session);
      // Registration comes last, so a failure while building m_impl leaves nothing registered with
      // the session.
      session.registerComponent(getName(), this);
   }

   public void publishLoginAttribute(int requestId, int attributeId, byte[] value)
   {
      // processSTEvent uses the same ids, 0 and 1, for the publish and remove answers.
      sendEvent(new LoginAttributeImplEvent(this, 0,
            new LoginAttributeMessage(LoginAttributeImpl.CHAN_PUBLISH_SEND, requestId, attributeId, value)));
   }

   public void removeLoginAttribute(int requestId, int attributeId)
   {
      sendEvent(new LoginAttributeImplEvent(this, 1,
            new LoginAttributeMessage(LoginAttributeImpl.CHAN_REMOVE_SEND, requestId, attributeId, null)));
   }

   public synchronized void addLoginAttrServiceListener(LoginAttributeServiceListener listener)
   {
      // This is copy-on-write, so processSTEvent can enumerate the old Vector while listeners
      // change.
      Vector v = (Vector) m_listeners.clone();
      v.addElement(listener);
      m_listeners = v;
   }

   public synchronized void removeLoginAttrServiceListener(LoginAttributeServiceListener listener)
   {
      Vector v = (Vector) m_listeners.clone();
      v.removeElement(listener);
      m_listeners = v;
   }

   protected void processSTEvent(STEvent event)
   {
      // Other events go to the default handling of STComp.
      if (!(event instanceof LoginAttributeEvent)) {
         super.processSTEvent(event);
         return;
      }
      LoginAttributeEvent e = (LoginAttributeEvent) event;
      for (Enumeration en = m_listeners.elements(); en.hasMoreElements();) {
         LoginAttributeServiceListener l = (LoginAttributeServiceListener) en.nextElement();
         // Only ids 0, 1, 50 and 51 reach a listener; any other LoginAttributeEvent is dropped
         // silently.
         switch (e.getId()) {
         case 0:
            l.publishLoginAttributeResponse(e);
            break;
         case 1:
            l.removeLoginAttributeResponse(e);
            break;
         case 50:
            l.serviceAvailable(e);
            break;
         case 51:
            l.serviceUnavailable(e);
            break;
         }
      }
   }
}
