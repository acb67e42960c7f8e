package com.pelrara.sametime.telephony;

import com.ibm.telephony.conferencing.spi.ConferenceService;

import java.io.File;
import java.util.List;

/**
 * The Interface IConferenceServiceManager.
 */
public interface IConferenceServiceManager 
{
  /**
 * Adds the service.
 * 
 * @param newService
 *            the new service
 * @param propertiesDir
 *            the properties dir
 * 
 * @return true, if adds the service
 */
  public abstract boolean addService(ConferenceService newService, File propertiesDir);

  /**
 * Adds the service.
 * 
 * @param newService
 *            the new service
 * @param propertiesDir
 *            the properties dir
 * @param setAsDefault
 *            the set as default
 * 
 * @return true, if adds the service
 */
  public abstract boolean addService(ConferenceService newService, File propertiesDir, boolean setAsDefault);

  /**
 * Removes the service.
 * 
 * @param aServiceProviderId
 *            the a service provider id
 * 
 * @return true, if removes the service
 */
  public abstract boolean removeService(String aServiceProviderId);

  /**
 * Removes the all services.
 */
  public abstract void removeAllServices();

  /**
 * Checks for default service.
 * 
 * @return true, if has default service
 */
  public abstract boolean hasDefaultService();

  /**
 * Gets the default service.
 * 
 * @return the default service
 */
  public abstract ConferenceService getDefaultService();

  /**
 * Gets the service providers.
 * 
 * @return the service providers
 */
  public abstract List<String> getServiceProviders();

  /**
 * Gets the properties dir for.
 * 
 * @param conferenceService
 *            the conference service
 * 
 * @return the properties dir for
 */
  public abstract File getPropertiesDirFor(ConferenceService conferenceService);

  /**
 * Gets the service provider id for.
 * 
 * @param aConferenceService
 *            the a conference service
 * 
 * @return the service provider id for
 */
  public abstract String getServiceProviderIdFor(ConferenceService aConferenceService);

  /**
 * Encode provider id into conference id.
 * 
 * @param aServiceProvider
 *            the a service provider
 * @param aConferenceId
 *            the a conference id
 * 
 * @return the string
 */
  public abstract String encodeProviderIdIntoConferenceId(ConferenceService aServiceProvider, String aConferenceId);

  /**
 * Gets the original conference id.
 * 
 * @param possiblyEncodedConferenceId
 *            the possibly encoded conference id
 * 
 * @return the original conference id
 */
  public abstract String getOriginalConferenceId(String possiblyEncodedConferenceId);

  /**
 * Gets the service for provider id.
 * 
 * @param serviceProviderId
 *            the service provider id
 * 
 * @return the service for provider id
 */
  public abstract ConferenceService getServiceForProviderId(String serviceProviderId);

  /**
 * Gets the service for class name.
 * 
 * @param className
 *            the class name
 * 
 * @return the service for class name
 */
  public abstract ConferenceService getServiceForClassName(String className);

  /**
 * Gets the service for conference id.
 * 
 * @param conferenceId
 *            the conference id
 * 
 * @return the service for conference id
 */
  public abstract ConferenceService getServiceForConferenceId(String conferenceId);

  /**
 * Gets the service for conference document.
 * 
 * @param aConferenceDocumentXML
 *            the a conference document xml
 * 
 * @return the service for conference document
 */
  public abstract ConferenceService getServiceForConferenceDocument(String aConferenceDocumentXML);

  /**
 * Replace service provider in conference id.
 * 
 * @param aConferenceId
 *            the a conference id
 * @param aNewServiceProviderId
 *            the a new service provider id
 * 
 * @return the string
 */
  public abstract String replaceServiceProviderInConferenceId(String aConferenceId,
      String aNewServiceProviderId);

  /**
 * Start services.
 */
  public abstract void startServices();

  /**
 * Stop services.
 */
  public abstract void stopServices();

  /**
 * Gets the internal service provider id.
 * 
 * @return the internal service provider id
 */
  public abstract String getInternalServiceProviderId();
}
