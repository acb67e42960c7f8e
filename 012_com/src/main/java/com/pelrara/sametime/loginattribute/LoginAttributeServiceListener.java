package com.pelrara.sametime.loginattribute;

import java.util.EventListener;

/**
 * Receives the answers of the login attribute service and its availability.
 */
public interface LoginAttributeServiceListener extends EventListener
{
   public void publishLoginAttributeResponse(LoginAttributeEvent event);

   public void removeLoginAttributeResponse(LoginAttributeEvent event);

   /**
    * Availability events carry no request id; for unavailable, getStatus holds the reason.
    */
   public void serviceAvailable(LoginAttributeEvent event);

   public void serviceUnavailable(LoginAttributeEvent event);
}
