package com.pelrara.sametime.core.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/*
 * Sametime sort of PropertyResourceBundle.
 * Loads through the class loader from the resources folder if URL==null, otherwise from the given URL.
 *
 * Checks Property table of contents if defined, before looking for resource.
 *
 */
public class STResourceBundle extends PropertyResourceBundle
{
   /**
    * Folder under the class-loader root used when no URL prefix is given, so class-loader paths
    * take the form "/resources/<fileName>".
    */
   private static String   resourcesFolder = "resources";
   
   // name of the table of contents file listing the available resource names,
   // including the _<locales> variations
   private static final String RESOURCE_BUNDLE_TOC_NAME = new String( "properties" );

   // table of cached resource bundles
   private static Hashtable Resource_Bundle_Table = new Hashtable( );

   // table of cached TOCs
   private static Hashtable Resource_Bundle_TOC_Table = new Hashtable( );

   // logger
   private static Logger m_logger = Logger.getLogger("com.pelrara.sametime.core.util");

   /**
    * Parses the whole stream as a properties file; the caller still owns the stream and closes it.
    */
   private STResourceBundle( InputStream stream ) throws IOException
   {
      super( stream );
   }

   /*
    * Returns a new or cached STResourceBundle.
    * baseName    : name of the resource file - without the extension.
    * locale      : used to locate possible locale specific resource bundles - nationalization
    * URL         : location prefix of the resource files
    *               or null, load through the class loader from the resources folder
    * throws MissingResourceException if no bundle is found
    */
   public synchronized static STResourceBundle getBundle( String baseName, Locale locale, String URL ) throws MissingResourceException
   {
      // Synchronized on the class so the cache check and load run for one caller at a time.
      // Example: base "msgs" with Locale("fr", "CA") tries msgs_fr_CA.properties, then
      // msgs_fr.properties, then msgs.properties.
      STResourceBundle bundle = null;
      String searchName = null;

      // get search strings
      Vector searchList = createSearchStrings( baseName, locale );

      // try each possible name, most specific first
      for( Enumeration enumeration = searchList.elements(); true == enumeration.hasMoreElements(); )
      {
         // for each possible search string
         searchName = (String) enumeration.nextElement();
         // The first file found wins. No parent bundle is set, so a key absent from that file is
         // not looked up in the less specific files.
         bundle = fetchResourceBundle( URL, searchName + ".properties" );
         if( null != bundle )
         {
            // found one
            break;
         }
      }

      // Reached only when every candidate name failed: it was not listed in the TOC, could not be
      // read, or could not be parsed.
      if( null == bundle )
      {
    	 // did not find anything
         throw new MissingResourceException( "Error fetching property file " + baseName, baseName, null );
      }

      return( bundle );
   }

   /*
    * Returns a new or cached STResourceBundle.
    * URL: the URL path the the resource file
    *      null means pull it using the class loader and assumes a "resources" directory
    * fileName: the resource file
    */
   protected static STResourceBundle fetchResourceBundle( String URL, String fileName )
   {
      // have we already fetched this resource bundle?
      STResourceBundle bundle = null;
      InputStream stream = null;

      // The cache key is the prefix concatenated with the file name. A null prefix concatenates as
      // "null", so class-loader entries are keyed like "nullmsgs.properties".
      bundle = (STResourceBundle) Resource_Bundle_Table.get( URL + fileName );
      // Failed loads are not cached, so a missing file is looked up again on every call.
      if( null == bundle )
      {

         // is it in our list of available resource bundles?
         if( true == isAvailable( fileName, URL ))
         {
            // try to get the resource bundle
            try
            {
               URLConnection urlConn = null;
               stream = null;

               // for class loader resources, pull the stream
               if ( URL == null )
               {
            	   stream = STResourceBundle.class.getResourceAsStream("/" + resourcesFolder + "/" + fileName);
               }
               else // URL
               {
                  // try to open the URL
            	  URL loadURL = new URL( URL + fileName );
            	  // The URL is built by plain concatenation, so the prefix must end with "/"
            	  // before a name such as "msgs_fr.properties".
            	  urlConn = loadURL.openConnection( );
	              // Lets the protocol handler prompt the user while connecting, for example for
	              // authentication.
	              urlConn.setAllowUserInteraction(true);
	              InputStream openStream = urlConn.getInputStream( );
	              stream = openStream;
               }

               if( null == stream )
               {
                  return( null );
               }

               // Cached under the same key checked above.
               bundle = addResourceBundleFromStream( URL + fileName, stream );
               stream.close( );
            }
            catch ( MalformedURLException e )
            {
               // Errors are only logged. The method then returns null, and getBundle moves on to
               // the next name.
               if( m_logger.isLoggable(Level.WARNING ))
               {
                  m_logger.log( Level.WARNING, e.getLocalizedMessage(), e );
               }
            }
            catch ( IOException f )
            {
        	   if( m_logger.isLoggable(Level.WARNING ))
               {
        		   m_logger.log( Level.WARNING, f.getLocalizedMessage(), f );
               }
            }
         }
      }
      return( bundle );
   }

   /*
    * Add a resource bundle to the table from an input stream.
    */
   protected static STResourceBundle addResourceBundleFromStream( String resourceName, InputStream stream ) throws IOException
   {
      if( m_logger.isLoggable(Level.FINER ))
      {
    	  m_logger.logp( Level.FINER, STResourceBundle.class.getName(), "addResourceBundleFromStream", "addResourceBundleFromStream: " + resourceName);
      }
      STResourceBundle bundle = new STResourceBundle( stream );
      if( m_logger.isLoggable(Level.FINER ))
      {
    	  m_logger.logp( Level.FINER, STResourceBundle.class.getName(), "addResourceBundleFromStream", "addResourceBundleFromStream: Adding " + resourceName + " to cache table");
      }
      Resource_Bundle_Table.put( resourceName, bundle );
      if( m_logger.isLoggable(Level.FINER ))
      {
    	  m_logger.logp( Level.FINER, STResourceBundle.class.getName(), "addResourceBundleFromStream", bundle.toString( ));
      }
      return( bundle );
   }

   /*
    * Returns a the new or cached Vector of TOC entries
    */
   protected static Vector fetchResourceBundleTOC( String URL )
   {
      String line = null;
      Vector TOC_Vector = null;
      InputStream stream = null;
      InputStreamReader streamReader = null;
      BufferedReader reader = null;

      // check the table of resource bundles
      TOC_Vector = (Vector) Resource_Bundle_TOC_Table.get( URL + RESOURCE_BUNDLE_TOC_NAME );
      // A TOC that failed to load is not cached, so each lookup retries the fetch.
      if( null == TOC_Vector )
      {
         try
         {
            // fetch the TOC
            URLConnection urlConn = null;
            stream = null;
            if ( URL == null )
            {
            	stream = STResourceBundle.class.getResourceAsStream("/" + resourcesFolder + "/" + RESOURCE_BUNDLE_TOC_NAME );
            }
            else // URL
            {
               // try to open the URL
	           URL loadURL = new URL( URL + RESOURCE_BUNDLE_TOC_NAME );
	           urlConn = loadURL.openConnection( );
	           urlConn.setAllowUserInteraction(true);
	           InputStream openStream = urlConn.getInputStream( );
     	       stream = openStream;
            }
            if( null == stream )
            {
               return( null );
            }
            // Decoded with the platform default charset.
            streamReader = new InputStreamReader( stream );
            reader = new BufferedReader( streamReader );

            // read in the file names, one per line
            TOC_Vector = new Vector( );
            // Each line is stored verbatim, blank lines included. isAvailable matches whole lines,
            // so entries must carry the ".properties" extension and no trailing spaces.
            for( line = reader.readLine(); null != line; line = reader.readLine( ))
            {
               if( m_logger.isLoggable(Level.FINER ))
               {
            	   m_logger.logp( Level.FINER, STResourceBundle.class.getName(), "fetchResourceBundleTOC", "fetchResourceBundleList: Adding " + line);
               }
               TOC_Vector.addElement( line );
            }
            // The handles are set to null after closing so the finally block does not close them a
            // second time.
            reader.close( );
            reader = null;

            stream.close( );
            stream = null;

            // Cached only after the whole file was read without error.
            Resource_Bundle_TOC_Table.put( URL + RESOURCE_BUNDLE_TOC_NAME, TOC_Vector );
         }
         catch ( MalformedURLException e )
         {
        	 if( m_logger.isLoggable(Level.WARNING ))
             {
        		 m_logger.log( Level.WARNING, e.getLocalizedMessage(), e );
             }
         }
         catch( IOException e )
         {
            if( m_logger.isLoggable(Level.WARNING ))
            {
            	m_logger.log( Level.WARNING, e.getLocalizedMessage(), e );
            }
         }
         finally
         {
            // Handles are still non-null here only after an exception; failures while closing are
            // ignored.
            if( null != reader )
            {
               try
               {
                  reader.close( );
               }
               catch( IOException e )
               {
               }
            }
            if( null != stream )
            {
               try
               {
                  stream.close( );
               }
               catch( IOException e )
               {
               }
            }
         }
      }

      return( TOC_Vector );
   }

   /*
    * Determine if a given resource bundle is in the list of available resources.
    */
   protected static boolean isAvailable( String resource, String URL )
   {
      // Defaults to true, so when no TOC could be loaded every resource counts as available and
      // the load is attempted anyway.
      boolean correct = true;

      // get the Table of Contents
      Vector TOC_Vector = fetchResourceBundleTOC( URL );

      // search the list for the specified resource
      if( null != TOC_Vector )
      {
         correct = TOC_Vector.contains( resource );
      }

      return( correct );
   }

   /*
    * Create a search strings for the resource.
    * The search order is: most specific first,
    *     <base>_language_country_variant
    *     <base>_language_country
    *     <base>_language
    *     <base>
    *
    * returns a Vector of strings
    */
   protected static Vector createSearchStrings( String base, Locale locale )
   {
      String language;
      String country;
      String variant;
      Vector searchList = new Vector( );

      // A null locale yields only the base name.
      if( null != locale )
      {
          language = locale.getLanguage( );
          country  = locale.getCountry( );
          variant  = locale.getVariant( );


          // Each level needs all the more general parts. A variant without a country adds nothing,
          // and a country without a language adds only the base.
          if(( false == "".equals( language )) &&
                  ( false == "".equals( country )) &&
                  ( false ==  "".equals( variant )))
          {
             // generate base_language_country_variant
             searchList.addElement( base + "_" + language + "_" + country + "_" + variant );
          }

          if(( false == "".equals( language )) &&
                  ( false == "".equals( country )))
          {
            // generate base_language_country
            searchList.addElement( base + "_" + language + "_" + country );
          }

          if( false == "".equals( language ))
          {
             // generate base_language
             searchList.addElement( base + "_" + language );
          }
      }

      searchList.addElement( base );
      return( searchList );
   }
}
