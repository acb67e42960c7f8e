package com.pelrara.sametime.loginattribute;

import com.pelrara.sametime.core.comparch.STEvent;

/**
 * A request from LoginAttributeComp to its implementation: publish (0) or remove (1).
 */
class LoginAttributeImplEvent extends STEvent
{
   private LoginAttributeMessage m_lam;

   /**
    * The message holds the request itself; the event id tells publish from remove.
    */
   LoginAttributeImplEvent(Object source, int id, LoginAttributeMessage lam)
   {
      super(source, id);
      m_lam = lam;
   }

   LoginAttributeMessage getLAM()
   {
      return m_lam;
   }
}
