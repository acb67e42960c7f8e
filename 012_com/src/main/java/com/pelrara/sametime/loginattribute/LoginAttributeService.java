package com.pelrara.sametime.loginattribute;

import com.pelrara.sametime.core.comparch.STCompApi;

/**
 * The login attribute service: publishes attributes of the own login and removes them again.
 * Each request carries an id that comes back in its LoginAttributeEvent.
 */
public interface LoginAttributeService extends STCompApi
{
   /**
    * The caller picks requestId; it comes back in the answer's event so answers can be matched to
    * requests.
    */
   public void publishLoginAttribute(int requestId, int attributeId, byte[] value);

   public void removeLoginAttribute(int requestId, int attributeId);

   public void addLoginAttrServiceListener(LoginAttributeServiceListener listener);

   public void removeLoginAttrServiceListener(LoginAttributeServiceListener listener);
}
