package com.pelrara.sametime.telephony;

/**
 * The Class ConferenceIdPrefixer.
 */
public final class ConferenceIdPrefixer
{
  /** The Constant PREFIX_PREFIX. */
  public static final String PREFIX_PREFIX = "TCSPI_ID=";
  
  /** The Constant PREFIX_LENGTH_PREFIX. */
  public static final char PREFIX_LENGTH_PREFIX = '[';
  
  /** The Constant PREFIX_LENGTH_SUFFIX. */
  public static final char PREFIX_LENGTH_SUFFIX = ']';
  
  /** The Constant PREFIX_SEPARATOR. */
  public static final String PREFIX_SEPARATOR = "/";


  
  /**
 * Checks if is properly prefixed conference id.
 * 
 * @param aConferenceId
 *            the a conference id
 * 
 * @return true, if is properly prefixed conference id
 */
  public boolean isProperlyPrefixedConferenceId(String aConferenceId)
  {
    // Only the leading "TCSPI_ID=" is checked, so an id with a malformed length or missing
    // separator still counts as prefixed.
    return (aConferenceId != null && aConferenceId.startsWith(PREFIX_PREFIX));
  }


  
  /**
 * Gets the prefixed conference id.
 * 
 * @param aOriginalConferenceId
 *            the a original conference id
 * @param aServiceProviderId
 *            the a service provider id
 * 
 * @return the prefixed conference id
 */
  public String getPrefixedConferenceId(String aOriginalConferenceId,
                                        String aServiceProviderId)
  {
    // Example: id "ABC" with provider "foo" gives "TCSPI_ID=[3]foo/ABC".
    StringBuffer prefixed = new StringBuffer();
    
    prefixed.append(getPrefixWithSeparator(aServiceProviderId));
    
    prefixed.append(aOriginalConferenceId);
    return prefixed.toString();
  }



  
  /**
 * Gets the prefix with separator.
 * 
 * @param aServiceProviderId
 *            the a service provider id
 * 
 * @return the prefix with separator
 */
  public String getPrefixWithSeparator(String aServiceProviderId)
  {
    StringBuffer prefixWithSeparator = new StringBuffer();
    prefixWithSeparator.append(PREFIX_PREFIX);
    prefixWithSeparator.append(PREFIX_LENGTH_PREFIX);
    // The length is written in decimal so the parser can find where the provider id ends even when
    // it contains "/" or "]". A null provider id throws NullPointerException here.
    prefixWithSeparator.append(Integer.toString(aServiceProviderId.length()));
    prefixWithSeparator.append(PREFIX_LENGTH_SUFFIX);
    prefixWithSeparator.append(aServiceProviderId);
    
    prefixWithSeparator.append(PREFIX_SEPARATOR);
    return prefixWithSeparator.toString();
  }



  
  /**
 * Gets the service provider id from conference id.
 * 
 * @param aPrefixedConferenceId
 *            the a prefixed conference id
 * 
 * @return the service provider id from conference id
 */
  public String getServiceProviderIdFromConferenceId(String aPrefixedConferenceId)
  {
    String serviceProviderId = null;
    if (aPrefixedConferenceId != null
        && aPrefixedConferenceId.startsWith(PREFIX_PREFIX))
    {
      // An input that is exactly "TCSPI_ID=" makes charAt throw StringIndexOutOfBoundsException,
      // because nothing follows the prefix.
      int startIndex = PREFIX_PREFIX.length();
      // check for '['
      if ( aPrefixedConferenceId.charAt(startIndex) == PREFIX_LENGTH_PREFIX)
      {
        int endIndex = aPrefixedConferenceId.indexOf(PREFIX_LENGTH_SUFFIX, startIndex+1);
        if (endIndex > 0)
        {
          // determine length
          String spiLength = aPrefixedConferenceId.substring(startIndex+1, endIndex);
          int length = -1;
          try
          {
            // A length that is not a number stays -1, which the fit test below turns down.
            length = Integer.parseInt(spiLength);
          }
          catch (NumberFormatException nfe)
          {
          }

          // Does it fit?
          if (length >= 0 && aPrefixedConferenceId.length() > endIndex + length + 1)
          {
            serviceProviderId = aPrefixedConferenceId.substring(endIndex+1, endIndex+1+length);         
          }
        }
      }
    }
    return serviceProviderId;
  }



  
  /**
 * Gets the unprefixed id from conference id.
 * 
 * @param aPrefixedConferenceId
 *            the a prefixed conference id
 * 
 * @return the unprefixed id from conference id
 */
  public String getUnprefixedIdFromConferenceId(String aPrefixedConferenceId)
  {
    // Returns null for a null input or for a prefixed id that does not parse. An id without the
    // prefix is returned unchanged.
    String originalConferenceId = null;
    if (aPrefixedConferenceId != null)
    {
       if (aPrefixedConferenceId.startsWith(PREFIX_PREFIX)) {
        int startIndex = PREFIX_PREFIX.length();
        // check for '['
        if ( aPrefixedConferenceId.charAt(startIndex) == PREFIX_LENGTH_PREFIX)
        {
          int endIndex = aPrefixedConferenceId.indexOf(PREFIX_LENGTH_SUFFIX, startIndex+1);
          if (endIndex > 0)
          {
            // determine length
            String spiLength = aPrefixedConferenceId.substring(startIndex+1, endIndex);
            int length = -1;
            try
            {
              length = Integer.parseInt(spiLength);
            }
            catch (NumberFormatException nfe)
            {
            }

            // Does it fit?
            if (length >= 0 && aPrefixedConferenceId.length() > endIndex + length + 1)
            {
              // Does it have the separator?
              if (aPrefixedConferenceId.substring(endIndex+length+1).startsWith(PREFIX_SEPARATOR))
              {
                // Is there something after the prefix?
                if ( aPrefixedConferenceId.length() > endIndex+length+1+PREFIX_SEPARATOR.length())
                {
                  originalConferenceId = aPrefixedConferenceId.substring(endIndex+length+1+PREFIX_SEPARATOR.length());         
                }
              }
            }
          }
        }
      }
      else {
        // No PREFIX
        originalConferenceId = aPrefixedConferenceId;
      }
    }

    return originalConferenceId;
  }
  
  /**
   * The main method.
   * 
   * @param args
   *            the arguments
   */
  public static void main(String[] args)
  {
    String serviceProviderId = null;
    if (args.length == 0)
    {
      // With no argument, a fixed provider id is used for the self-test output.
      serviceProviderId = "com.ibm.mediaserver.telephony.conferencing.service.ConferenceService";
    }
    else
    {
      serviceProviderId = args[0];      
    }

    if (serviceProviderId != null)
    {
      ConferenceIdPrefixer
          prefixer = new ConferenceIdPrefixer();

      String testId = "MY_CONF_ID_0001";
      
      System.out.println("Prefix with separator is \""+prefixer.getPrefixWithSeparator(serviceProviderId)+"\"");
      
      String newId = prefixer.getPrefixedConferenceId(testId, 
                                                      serviceProviderId);
      System.out.println("Prefixed ConferenceId for unprefixed id \""+testId+"\" is \""+newId+"\"");
      
      String spId = prefixer.getServiceProviderIdFromConferenceId(newId);

      System.out.println("ServiceProviderId is \""+spId+"\"");
      

      String origId = prefixer.getUnprefixedIdFromConferenceId(newId);
      System.out.println("Unprefixed ID is \""+origId+"\"");

      origId = prefixer.getUnprefixedIdFromConferenceId(testId);
      System.out.println("Unprefixed ID for original (unprefixed) id is \""+origId+"\"");
    }

  }
}
