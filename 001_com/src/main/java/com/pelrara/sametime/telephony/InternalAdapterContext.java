package com.pelrara.sametime.telephony;

import com.ibm.telephony.conferencing.spi.ConferenceService;

import java.util.Properties;

/**
 * This class contains information provided to the internal adapter ConferenceAdapters (because
 * they relate to internal services in this container) by some central component.
 */
public interface InternalAdapterContext
{
  /**
   * Returns true if the given class is an internal service of this container.
   * @param clazz the class to test
   * @return true if the given class is an internal service.
   */
  public boolean isInternalAdapterService ( Class clazz );
  
  /**
   * Returns the Web server base uri of the context, for example  
   * "http://hostname:port/context".
   * 
   * @return return the base context path
   */
  public String getBaseContextPath();
  
  /**
   * A handle to the servlet context.
   *  
   * @return Return the servletContext.
   */
  public Object getServletContext();
  
  /**
   * @return Returns the AudioVideo policies.
   */
  public Properties getAVPolicies();




  /**
   * @param aService
   *          the conference service
   * @param aConferenceId
   *          the conference ID to dispose
   */
  public void disposeConferenceForService(ConferenceService aService, String aConferenceId,
      boolean aRemoveFromService);
  
}
