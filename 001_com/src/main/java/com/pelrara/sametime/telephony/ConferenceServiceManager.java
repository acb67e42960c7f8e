/*
 * Keeps a registry of conference services keyed by service provider id, which is getId() for an
 * AbstractConferenceService and the runtime class name for any other service. Each registered id
 * also gets a properties directory and a precomputed ConferenceIdPrefixer prefix, so conference
 * ids can be tagged with their provider and later routed back to it. startServices and
 * stopServices flip a started flag under lockObject, then start or stop each service outside the
 * lock; a service added while that flag is set is started at once. Lookups by id, class name,
 * prefixed conference id or conference document XML return a registered service, and
 * getDefaultService picks and caches a fallback.
 */
package com.pelrara.sametime.telephony;

import com.ibm.telephony.conferencing.Property;
import com.ibm.telephony.conferencing.spi.AbstractConferenceService;
import com.ibm.telephony.conferencing.spi.ConferenceService;
import com.ibm.telephony.conferencing.spi.event.ConferenceServiceEvent;
import com.ibm.telephony.conferencing.spi.event.ConferenceServiceListener;
import com.ibm.telephony.conferencing.util.ConferenceDocument;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The Class ConferenceServiceManager.
 */
public class ConferenceServiceManager implements IConferenceServiceManager, ConferenceServiceListener
{
  private static Logger logger =  Logger.getLogger(ConferenceServiceManager.class.getName()); 
  /**
   * Used as the source class name in the logp calls.
   */
  private static final String CNAME = ConferenceServiceManager.class.getName();

  /**
   * Primary registry: its keys decide which providers count as registered and which ids can be
   * prefixed.
   */
  private HashMap<String, ConferenceService> serviceMap;
  /**
   * Properties directory passed to addService for each provider id, read back by
   * getPropertiesDirFor.
   */
  private HashMap<String, File> idToDirMap;
  /**
   * Prefix built once at registration, e.g. id "abc" maps to "TCSPI_ID=[3]abc/", so encoding a
   * conference id is a plain concatenation.
   */
  private HashMap<String, String> idToPrefixMap;
  private ConferenceIdPrefixer prefixer = null;
  /**
   * Read without the lock on the getDefaultService fast path, so it is volatile.
   */
  private volatile ConferenceService defaultService = null;
  /**
   * First added service whose id does not start with INTERNAL_SERVICE_PREFIX; it is the first
   * fallback candidate for the default.
   */
  private volatile ConferenceService firstExternalService = null; 
  /**
   * Set only through setInternalServiceProviderId and cleared when the service with that id is
   * removed.
   */
  private String internalServiceProviderId = null;
  /**
   * Ids beginning with this prefix count as internal and are never taken as firstExternalService.
   */
  public static final String INTERNAL_SERVICE_PREFIX = "com.ibm.mediaserver.";
  
  /**
   * Guards registration, servicesStarted and default selection, but is never held while a
   * service's own methods run.
   */
  private Object lockObject = new Object();
  /**
   * True between startServices and stopServices; addService reads it to decide whether to start a
   * new service immediately.
   */
  private boolean servicesStarted = false;

  /**
   * Creates a new ConferenceServiceManager instance.
   */
  public ConferenceServiceManager()
  {
    this.serviceMap = new HashMap<String, ConferenceService>();
    this.idToDirMap = new HashMap<String, File>();
    this.idToPrefixMap = new HashMap<String, String>();
    
    // The prefixer has no instance state, so one instance serves all encoding and decoding.
    prefixer = new ConferenceIdPrefixer();
  }


  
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
  public boolean addService(ConferenceService newService, File propertiesDir)
  {
    // Stays false when the derived id is null or already registered; the first service under an id
    // keeps it, and a duplicate gets no map entries, no start and no notifications.
    boolean added = false;
    boolean sessionsActive = false;
    String serviceProviderId = null; 
    
    synchronized (lockObject)
    {
      // For a service that is not an AbstractConferenceService this is the class name, so two
      // instances of the same class derive the same id.
      serviceProviderId = getServiceProviderIdFor(newService);
      
      // Check for collisions, but allow for "foo" and "foobar" so don't just check for 
      // startsWith
      
      // Check for exact collision with serviceProviderId
        ConferenceService existing = serviceMap.get(serviceProviderId);
        // A null service derives a null id and is rejected here; HashMap.get(null) above simply
        // returns null.
        if ( serviceProviderId != null && existing == null )
        {
          serviceMap.put(serviceProviderId, newService);
          idToDirMap.put(serviceProviderId,  propertiesDir);
          idToPrefixMap.put(serviceProviderId, prefixer.getPrefixWithSeparator(serviceProviderId));
          // Remember the first external service
          if (firstExternalService == null && ! serviceProviderId.startsWith(INTERNAL_SERVICE_PREFIX))
          {
            firstExternalService = newService;
          }
            
          added = true;
          
          // remember if sessions are active
          sessionsActive = servicesStarted;
        }
      
    }
    
    // Start the service outside of the lock
    if (sessionsActive)
    {
      try
      {
        if (logger.isLoggable(Level.FINEST))
          logger.logp(Level.FINEST, "ConferenceServiceManager", "addService", "starting service "+newService);
        // The listener is attached before start() so events raised during start reach
        // serviceAvailable and serviceUnavailable.
        newService.addConferenceServiceListener(this);
        newService.start();
      }
      catch (Throwable t)
      {
          // A failed start is only logged; the service stays registered and added stays true.
          logger.log(Level.SEVERE, t.getMessage(), t);
      }
    }

    // After adding OK, call serviceStarted on the existing other services.
    ArrayList services = new ArrayList();

    // Nothing is collected if the add was rejected, so no service is notified then.
    synchronized (lockObject)
    {
      // collect all the services (do this to avoid issues with holding the lock in case there are callbacks).
      Iterator iter = serviceMap.values().iterator();
      while (added && iter.hasNext())
      {
        services.add(iter.next());
      }
    }
    int index = 0;
    while (index < services.size())
    {
      try
      {
        ConferenceService service = (ConferenceService)services.get(index);
        // Make sure not to call serviceStarted on the service just added
        if (service != newService)
        {
          // Each other AbstractConferenceService is told about the new service, and only then is
          // the new one told about it; an existing service of any other type gets neither call.
          if (service instanceof AbstractConferenceService)
          {
            ((AbstractConferenceService)service).serviceStarted(serviceProviderId, newService);

            // Call the other way as well
            if (newService instanceof AbstractConferenceService)
            {
              ((AbstractConferenceService)newService).serviceStarted(((AbstractConferenceService)service).getId(), service);
            }
          }
        }
      }
      catch (Throwable t)
      {
          // A failure with one service is logged and the loop goes on to the next.
          logger.log(Level.SEVERE, t.getMessage(), t);
      }
      ++index;
    }

    return added;
  }


  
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
  public boolean addService(ConferenceService newService, File propertiesDir, boolean setAsDefault)
  {
    // Registration comes first; the default is claimed only if that succeeded and no default
    // exists yet, so the first caller asking to be default wins and later ones are only logged.
    boolean added = addService(newService, propertiesDir);
    if (added && setAsDefault)
    {
        boolean defaultAlreadySet = false;
        // This is only job of the lock
        synchronized (lockObject)
      {
          if (defaultService == null)
        {
            defaultService = newService;
        }
          else
          {
            defaultAlreadySet = true;
          }
      }
          
        if (defaultAlreadySet) 
        {
          if (logger.isLoggable(Level.FINE))
            logger.logp(Level.FINE, CNAME, "addService", "Service "+newService+" not set as default. "+
              "Service "+defaultService+" already set as default.");    
        }
        else 
        {
          if (logger.isLoggable(Level.FINE))
            logger.logp(Level.FINE, CNAME, "addService", "Service "+newService+" set as default.");    
        }
    }

    return added;
  }


  
  /* (non-Javadoc)
 * @see IConferenceServiceManager#getServiceForProviderId(java.lang.String)
 */
  public ConferenceService getServiceForProviderId(String serviceProviderId ) {
    ConferenceService conferenceService = null;

    // Plain map lookup: an unknown or null id gives null, with no fallback to the default service.
    conferenceService = serviceMap.get(serviceProviderId);

    return conferenceService;
  }


  
  /* (non-Javadoc)
 * @see IConferenceServiceManager#getServiceForConferenceDocument(java.lang.String)
 */
  public ConferenceService getServiceForConferenceDocument(String aConferenceDocumentXML )
  {
    ConferenceService result = null;
    
    try
    {
      // Parses the XML and reads the ServiceProviderId property to choose the service.
      ConferenceDocument doc = new ConferenceDocument(aConferenceDocumentXML);
      Property providerIdProperty = doc.getProperty("com.ibm.telephony.conferencing.property.ServiceProviderId");
      if (logger.isLoggable(Level.FINER))
          logger.finer("providerIdProperty from conference document XML is "+providerIdProperty);

      if (providerIdProperty != null)
      {
        String serviceProviderId = providerIdProperty.getValue();
        
        if (logger.isLoggable(Level.FINER))
          logger.finer("serviceProviderId from conference document XML is "+serviceProviderId);

        if (serviceProviderId != null)
        {
          result = serviceMap.get(serviceProviderId);            
        }
      }
      
      // A missing property, a null value or an unregistered id all fall back to getDefaultService,
      // which may itself return null.
      if (result == null)
      {
        result = getDefaultService();
      }
    }
    catch (Throwable t)
    {
        // A parse failure skips the default fallback, so the method returns null.
        logger.log(Level.SEVERE, t.getMessage(), t);
    }

    return result;
  }


  
  /* (non-Javadoc)
 * @see IConferenceServiceManager#getServiceForConferenceId(java.lang.String)
 */
  public ConferenceService getServiceForConferenceId(String conferenceId ) {
    ConferenceService result = null;

    // E.g. "TCSPI_ID=[3]abc/123" decodes to "abc"; an unprefixed or malformed id decodes to null,
    // and there is no default fallback.
    String destinationServiceProviderId = prefixer.getServiceProviderIdFromConferenceId(conferenceId);
    if (destinationServiceProviderId != null)
    {
      result = serviceMap.get(destinationServiceProviderId);            
    }
    return result;
  }


  
  /* (non-Javadoc)
 * @see IConferenceServiceManager#replaceServiceProviderInConferenceId(java.lang.String, java.lang.String)
 */
  public String replaceServiceProviderInConferenceId(String aConferenceId, String aNewServiceProviderId)
  {
    // An unprefixed id passes through unchanged before the new prefix is added; e.g.
    // "TCSPI_ID=[3]abc/123" with "xy" gives "TCSPI_ID=[2]xy/123".
    String unprefixedId = prefixer.getUnprefixedIdFromConferenceId(aConferenceId);
    
    return prefixer.getPrefixedConferenceId(unprefixedId, aNewServiceProviderId);
  }
  
  /* (non-Javadoc)
 * @see IConferenceServiceManager#getServiceForClassName(java.lang.String)
 */
  public ConferenceService getServiceForClassName(String className ) {
    ConferenceService result = null;

    Iterator iter = serviceMap.values().iterator();
    // Linear scan that stops at the first service whose runtime class name equals className
    // exactly; a superclass or interface name does not match.
    while (result == null && iter.hasNext())
    {
      ConferenceService service = (ConferenceService)iter.next();
      // Get the class name
      String serviceClassName = service.getClass().getName();
      // Exact match only
      if (serviceClassName.equals(className))
      {
        result = service;
      }
      
    }

    return result;
  }






  
  /* (non-Javadoc)
 * @see IConferenceServiceManager#getServiceProviderIdFor(com.ibm.telephony.conferencing.spi.ConferenceService)
 */
  public String getServiceProviderIdFor(ConferenceService aConferenceService)
  {
    String spi = null;
    if (aConferenceService != null)
    {
      // Uses the same id derivation as addService, so later lookups for a service find the key it
      // was registered under.
      if (aConferenceService instanceof AbstractConferenceService)
      {
        spi = ((AbstractConferenceService)aConferenceService).getId();
      }
      else
      {
        spi = aConferenceService.getClass().getName();
      }
    }
    return spi;
  }



  
  /* (non-Javadoc)
 * @see IConferenceServiceManager#removeService(java.lang.String)
 */
  public boolean removeService(String aServiceProviderId)
  {
    boolean removed = false;

    if (aServiceProviderId !=null)
    {
        // idToDirMap is not cleared here.
        ConferenceService removedService = serviceMap.remove(aServiceProviderId);
        // Only a registered id has any effect; its prefix is dropped and any default or
        // first-external reference to it is cleared, so getDefaultService chooses again on its
        // next call.
        if (removedService != null)
        {
          idToPrefixMap.remove(aServiceProviderId);
          if (defaultService == removedService)
            defaultService = null;
          if (firstExternalService == removedService)
            firstExternalService = null;
          removed = true;
          if (internalServiceProviderId != null && 
              aServiceProviderId.equals(internalServiceProviderId))
          {
            // we're removing the internal service, so null the internal service provider id
            internalServiceProviderId = null;
          }
        }
      }

    return removed;
  }






  
  /* (non-Javadoc)
 * @see IConferenceServiceManager#removeAllServices()
 */
  public void removeAllServices()
  {
      // servicesStarted is left as it was.
      serviceMap.clear();
      // With the registry empty and both references cleared, getDefaultService returns null until
      // services are added again.
      idToPrefixMap.clear();
      defaultService = null;
      firstExternalService = null;
  }



  
  /**
 * Gets the services.
 * 
 * @return the services
 */
  protected Map<String, ConferenceService> getServiceMap()
  {
    // Returns the live map rather than a copy, so changes through it affect the registry directly.
    return serviceMap;
  }

  
  /* (non-Javadoc)
 * @see IConferenceServiceManager#hasDefaultService()
 */
  public boolean hasDefaultService()
  {
    // Reports only a default already chosen; it does not run the fallback selection, so it can be
    // false while getDefaultService would still return a service.
    return defaultService != null;
  }
  
  /* (non-Javadoc)
 * @see IConferenceServiceManager#getDefaultService()
 */
  public ConferenceService getDefaultService()
  {
    // Fast path: once a default is cached, no lock is taken.
    ConferenceService result = defaultService;
    if (result == null) 
    {
      // This is only job of the lock
      synchronized (lockObject)
    {
      if (defaultService == null)
      {
          // Fallback order is the first external service, then the only registered service if
          // there is exactly one; with two or more services and none external, the result stays
          // null.
          result = firstExternalService;
          
          // If still null then check to see if there is a single service there
          if (result == null)
          {
          
            Set keys = serviceMap.keySet();
            if (keys.size() == 1)
            {
              String serviceProviderId = (String)(keys.iterator().next());
              if (serviceProviderId != null)
              {
                result = serviceMap.get(serviceProviderId);
              }
            }
          }
          
        if (result != null)
        {
          // Caches the choice so later calls take the fast path.
          defaultService = result;
        }
      }
      }
      }
      
      if (logger.isLoggable(Level.FINER))
        logger.finer("getDefaultService returns "+result);

    return result;
  }
  
  /* (non-Javadoc)
 * @see IConferenceServiceManager#encodeProviderIdIntoConferenceId(com.ibm.telephony.conferencing.spi.ConferenceService, java.lang.String)
 */
  public String encodeProviderIdIntoConferenceId(ConferenceService aServiceProvider, String aConferenceId)
  {
    String prefixedConferenceId = aConferenceId;
    String serviceProviderId = getServiceProviderIdFor(aServiceProvider); 
    if (serviceProviderId != null)
    {
      // A service never added, or already removed, has no stored prefix, so its id comes back
      // unchanged; e.g. provider "abc" and "123" gives "TCSPI_ID=[3]abc/123".
      String prefix = idToPrefixMap.get(serviceProviderId);
      if (prefix != null)
      {
        prefixedConferenceId = prefix + aConferenceId;
      }
    }
    return prefixedConferenceId;
  }

  /* (non-Javadoc)
 * @see IConferenceServiceManager#getOriginalConferenceId(java.lang.String)
 */
  public String getOriginalConferenceId(String possiblyEncodedConferenceId)
  {
    String originalConferenceId = possiblyEncodedConferenceId;
    // Only ids starting with "TCSPI_ID=" are decoded; others are returned as given, and a prefixed
    // but malformed id decodes to null.
    if (prefixer.isProperlyPrefixedConferenceId(possiblyEncodedConferenceId))
    {
      originalConferenceId = prefixer.getUnprefixedIdFromConferenceId(possiblyEncodedConferenceId);
    }
    return originalConferenceId;
  }
  
  /* (non-Javadoc)
 * @see IConferenceServiceManager#startServices()
 */
  public void startServices()
  {

    if (logger.isLoggable(Level.FINER)) 
        logger.entering("ConferenceServiceManager","startServices");

    ArrayList services = new ArrayList();
    
    synchronized (lockObject)
    {
      // The flag is set in the same locked block as the snapshot, so a concurrent addService
      // either lands in this snapshot or sees the flag and starts its service itself, and each
      // service is started once.
      servicesStarted = true;
      // collect all the services (do this to avoid issues with holding the lock in case there are callbacks).
      Iterator iter = serviceMap.values().iterator();
      while (iter.hasNext())
      {
        services.add(iter.next());
      }
    }
    int index = 0;
    while (index < services.size())
    {
      try
      {
        ConferenceService service = (ConferenceService)services.get(index);
        if (logger.isLoggable(Level.FINEST))
          logger.logp(Level.FINEST, "ConferenceServiceManager", "startServices", "starting service "+service);
        // The listener is attached before start(), as in addService.
        service.addConferenceServiceListener(this);
        service.start();
      }
      catch (Throwable t)
      {
          // A failure with one service is logged and the remaining services are still started.
          logger.log(Level.SEVERE, t.getMessage(), t);
      }
      ++index;
    }  
    
    if (logger.isLoggable(Level.FINER)) 
        logger.exiting("ConferenceServiceManager","startServices");
  }

  
  /* (non-Javadoc)
 * @see IConferenceServiceManager#stopServices()
 */
  public void stopServices()
  {
    ArrayList services = new ArrayList();
    synchronized (lockObject)
    {
      // Cleared under the lock so services added from now on are registered but not started.
      servicesStarted = false;
      // collect all the services (do this to avoid issues with holding the lock in case there are callbacks).
      Iterator iter = serviceMap.values().iterator();
      while (iter.hasNext())
      {
        services.add(iter.next());
      }
    }
    int index = 0;
    while (index < services.size())
    {
      try
      {
        ((ConferenceService)services.get(index)).stop();
        ((ConferenceService)services.get(index)).removeConferenceServiceListener(this);
      }
      catch (Throwable t)
      {
          // If stop() throws, removing the listener is skipped for that service; the error is
          // logged and the loop continues.
          logger.log(Level.SEVERE, t.getMessage(), t);
      }
      ++index;
    } 
  }
  
  /* (non-Javadoc)
 * @see IConferenceServiceManager#getPropertiesDirFor(com.ibm.telephony.conferencing.spi.ConferenceService)
 */
  public File getPropertiesDirFor(ConferenceService conferenceService)
  {
    File propertiesDir = null;
    // Non-Abstract services share a class-name id, so any instance of a registered class finds the
    // registered directory.
    String serviceProviderId = getServiceProviderIdFor(conferenceService);
    if (serviceProviderId != null)
    {
      propertiesDir = idToDirMap.get(serviceProviderId);
    }
    return propertiesDir;
  }

  
  /* (non-Javadoc)
 * @see IConferenceServiceManager#getServiceProviders()
 */
  public List<String> getServiceProviders() 
  {
    // Builds a new list of the keys in HashMap iteration order, so callers can change it without
    // touching the registry.
    List<String> serviceProviders = new ArrayList<String>();

    Iterator iter = serviceMap.keySet().iterator();
    while (iter.hasNext())
    {
      serviceProviders.add((String)iter.next());
    }
    return serviceProviders;
  }


  
  /* (non-Javadoc)
 * @see IConferenceServiceManager#getInternalServiceProviderId()
 */
  public String getInternalServiceProviderId()
  {
    // Null until setInternalServiceProviderId is called, and again after that provider is removed.
    return internalServiceProviderId;
  }


  
  /**
 * Sets the internal service provider id.
 * 
 * @param internalServiceProviderId
 *            the internalServiceProviderId to set
 */
  protected void setInternalServiceProviderId(String internalServiceProviderId)
  {
    this.internalServiceProviderId = internalServiceProviderId;
  }

  /* (non-Javadoc)
 * @see com.ibm.telephony.conferencing.spi.event.ConferenceServiceListener#serviceAvailable(com.ibm.telephony.conferencing.spi.event.ConferenceServiceEvent)
 */
  public void serviceAvailable(ConferenceServiceEvent anEvent)
  {
      // Only logs at FINE; no registry state changes.
      if (logger.isLoggable(Level.FINE))
          logger.logp(Level.FINE, CNAME, "serviceAvailable", "serviceAvailable received for " + anEvent.getServiceProviderId());    
  }

  /* (non-Javadoc)
 * @see com.ibm.telephony.conferencing.spi.event.ConferenceServiceListener#serviceUnavailable(com.ibm.telephony.conferencing.spi.event.ConferenceServiceEvent)
 */
  public void serviceUnavailable(ConferenceServiceEvent anEvent)
  {
      // Only logs at FINE; the service stays registered and can still be chosen as default.
      if (logger.isLoggable(Level.FINE))
          logger.logp(Level.FINE, CNAME, "serviceUnavailable", "serviceUnavailable received for " + anEvent.getServiceProviderId());    
      } 
}
