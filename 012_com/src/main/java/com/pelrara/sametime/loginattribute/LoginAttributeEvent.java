package com.pelrara.sametime.loginattribute;

import com.pelrara.sametime.core.comparch.STEvent;

/**
 * An answer of the login attribute service to a publish (0) or remove (1) request, with the
 * request's id and the server's status; or the service available (50) or unavailable (51).
 */
public class LoginAttributeEvent extends STEvent
{
   private int m_requestId;
   private int m_status;

   public LoginAttributeEvent(Object source, int id)
   {
      super(source, id);
   }

   /**
    * For the availability events: the reason is kept as the status and the request id stays 0.
    */
   public LoginAttributeEvent(Object source, int id, int reason)
   {
      super(source, id);
      m_status = reason;
   }

   /**
    * Answer to a request: the caller's request id and the server's status for it.
    */
   public LoginAttributeEvent(Object source, int id, int requestId, int status)
   {
      super(source, id);
      m_requestId = requestId;
      m_status = status;
   }

   public int getRequestId()
   {
      return m_requestId;
   }

   /** The server's status for the request, or the reason the service went down. */
   public int getStatus()
   {
      return m_status;
   }
}
