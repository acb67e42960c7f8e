package com.pelrara.sametime.util;

import com.pelrara.sametime.diagnostics.Diagnostic;
import com.rallarex.ResourceResolver;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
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
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** This class encapsulates a Sametime specific set of resourcebundles and provides 
 *  the methods for retrieving the objects (strings) from the resourcebundle files, 
 *  which can be specific to a certain locale.
 
 In addition to providing methods for retrieval, this class also provides 
 methods for retrieving resourcebundles and resource archives from a web server
 or, when no archive location is given, from the class path.
 */
public class
STResourceBundle
  extends STProperties
{
    /**
     * Bundle consulted by getProperty when a key is missing here; null ends the chain.
     */
    private STResourceBundle parent = null;
    private String bundleName = null;
    
  /**
   * Resource Bundle diagnostic selector.
   *  
   */
  private static Diagnostic Diagnostics1   = Diagnostic.getDiagnostic("ResourceBundle1");
 
  /**
   * Resource Bundle diagnostic selector.
   *  
   */
  private static Diagnostic Diagnostics2   = Diagnostic.getDiagnostic("ResourceBundle2");
 
  /**
   * Resource Bundle diagnostic selector.
   *  
   */
  private static Diagnostic Diagnostics3   = Diagnostic.getDiagnostic("ResourceBundle3");
 
  /**
   * A separate instance built with new String, so getProperty(key, default) can tell the marker
   * from a stored value with the same text by identity.
   */
  private final static String VALUE_NOT_FOUND= new String("VALUE NOT FOUND");
  
  private final static String RESOURCE_DIR = new String("properties/");
  private final static String RESOURCE_BUNDLE_TOC_NAME = new String("Properties");
  
  /**
   * Loaded bundles keyed by bundle path plus file name; shared by all callers and never cleared.
   */
  private static Hashtable Resource_Bundle_Table = new Hashtable();
  
  /**
   * Table-of-contents lists keyed by archive URL plus RESOURCE_BUNDLE_TOC_NAME; a failed fetch is
   * cached as an empty list.
   */
  private static Hashtable Resource_Bundle_TOC_Table = new Hashtable();
  
 private static Locale locale = null;

    static {
        Diagnostics1.setEnabledIfUnfiltered(true);
        Diagnostics2.setEnabledIfUnfiltered(false);
        Diagnostics3.setEnabledIfUnfiltered(false);
    }
  
  /**
   * Builds candidate names from most to least specific, e.g. "Res" with en_US gives Res_en_US,
   * Res_en; the plain base name is always last. With no locale only the base name is returned.
   */
  protected static Vector
  createSearchStrings( String baseName , Locale locale ) {
    
    String language = null , country = null , variant = null;
    Vector propertiesList = new Vector();
    
    if( null!= locale) {
      language   = locale.getLanguage();
      country   = locale.getCountry();
      variant    = locale.getVariant();
      
      // The full three-part name is added only when all three parts are non-empty, so a variant
      // without a country is never used.
      if( (false == "".equals(language))  &&
          (false == "".equals(country))   &&
          (false == "".equals(variant)) )   {
        propertiesList.addElement(baseName+"_"+language+"_"+country+"_"+variant);
      }
      
      if( (false == "".equals(language))  &&
          (false == "".equals(country)) )  {
        propertiesList.addElement(baseName+"_"+language+"_"+country);
      }
      
      if( false == "".equals(language) ) {
        propertiesList.addElement(baseName+"_"+language);
      }
      
    }
    propertiesList.addElement(baseName);
    return propertiesList;
  }
  
  protected static boolean
  isAvailable ( String filename , String archive ) {
    
    // Defaults to true so that an empty or unreachable table of contents lets the fetch be
    // attempted anyway.
    boolean ret = true;
    
    Vector listFromServer = fetchResourceBundleTOC(archive);
    
    if( null != listFromServer && listFromServer.size() != 0 ) {
      if( false == listFromServer.contains(filename) )
        ret = false;
    }
    
    return ret;
  }
  
  /**
   * Fetches a list of the available bundles in a specified archive. If the list can't be fetched,
   * an empty list is added to the cache.
   * @param archive The URL where the archive resides.
   */
  protected static Vector
  fetchResourceBundleTOC( String archive ) {
    
    Vector list = null;
    
    list = (Vector) Resource_Bundle_TOC_Table.get(archive+RESOURCE_BUNDLE_TOC_NAME);
    
    if( null == list ) {
      
      try {
        String vendor = System.getProperty("java.vendor");
        if ((null != vendor) && (vendor.indexOf("Netscape") != -1)) {
          VmPrivilegeSupport.enablePrivilegeMethod.invoke(VmPrivilegeSupport.privilegeManagerClass, VmPrivilegeSupport.capabilityArgs);
        }
      } catch (Exception excep) {
        Diagnostics3.debug("DBResourceBundle.fetchResourceBundle()  Unable to gain 30Capabilities priviledges: " + excep);
      }
      
      try {
        //Fetch the table of contents at a given URL.
        list = new Vector();
        Resource_Bundle_TOC_Table.put(archive+RESOURCE_BUNDLE_TOC_NAME,list);
        URL url = new URL(archive+RESOURCE_BUNDLE_TOC_NAME);
        URLConnection connection = url.openConnection();
        InputStreamReader reader = null;
        BufferedReader    bfile  = null;
        InputStream is = null;
        // The connection is kept open to allow user interaction in case the server asks for
        // something such as credentials.
        connection.setAllowUserInteraction(true);
        is = connection.getInputStream();
        reader = new InputStreamReader(is);
        bfile = new BufferedReader (reader);
        String value = null;
        value = bfile.readLine();
        
        // Add each line to the list
        while( null != value ) {
          Diagnostics2.detail("fetchResourceBundleList: "+"Adding "+value);
          list.addElement(value);
          value = bfile.readLine();
        }
        // The stream is closed only on success; on an IOException it is left open.
        is.close();
      } catch( MalformedURLException excep ) {
        Diagnostics3.error("fetchResourceBundleList", excep);
      } catch( IOException ioerro ) {
          Diagnostics1.debug("fetchResourceBundleList: "+"Can't fetch "+archive+RESOURCE_BUNDLE_TOC_NAME);
      }
    } 
    
    return list;
    
  }

  protected static STResourceBundle
  addResourceBundleFromStream( String archive , String props , String filename , InputStream stream )
  throws IOException {
    
    STResourceBundle bundle = new STResourceBundle();
    Diagnostics2.detail("addResourceBundleFromStream: "+filename);
    bundle.load(stream);
    Diagnostics1.detail("addResourceBundleFromStream: "+"Adding "+filename+" to cache table");
    archive = createBundlePath(archive,props);
    // The cache key uses createBundlePath(archive, props), the same key fetchResourceBundle looks
    // up, so a bundle can be found later from either path.
    Resource_Bundle_Table.put(archive+filename,bundle);
    //Let's print the localized instances.
    Diagnostics3.detail(bundle.toString());
    return bundle;
    
  }
  

  protected static boolean
  fetchResourceArchive( String archivename, String archivedirectory , String filename ) {
    //Fetch Bundle at a given URL.
    boolean ret = false;
    if( true == isAvailable(filename,archivedirectory ) ) {
      try {
        String vendor = System.getProperty("java.vendor");
        if ((null != vendor) && (vendor.indexOf("Netscape") != -1)) {
          VmPrivilegeSupport.enablePrivilegeMethod.invoke(VmPrivilegeSupport.privilegeManagerClass, VmPrivilegeSupport.capabilityArgs);
        }
      } catch (Exception excep) {
        Diagnostics3.debug("DBResourceBundle.fetchResourceBundle()  Unable to gain 30Capabilities priviledges: " + excep);
      }
      
      try {
        URL url = new URL(archivedirectory+filename);
        URLConnection connection = url.openConnection();
        InputStream inputstream = null;
        connection.setAllowUserInteraction(true);
        connection.getContent();
        inputstream = connection.getInputStream();
        ZipInputStream zstream = new ZipInputStream( inputstream );
        try {
          ZipEntry file = null;
          byte chunk[] = new byte[4096];
          // Each zip entry becomes its own bundle, cached under its entry name.
          while( (file = zstream.getNextEntry()) != null ) {
            Diagnostics2.detail("ZipEntry: "+file);
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            int count;
            // The whole entry is buffered first because load reads to end of stream and would
            // otherwise run into the next entry.
            while( (count = zstream.read(chunk, 0, chunk.length)) != -1 ) {
              buffer.write(chunk, 0, count);
            }
            ByteArrayInputStream byteis = new ByteArrayInputStream(buffer.toByteArray());
            // props is null here, so archive entries are cached under archivename +
            // "/properties/".
            addResourceBundleFromStream(archivename,null,file.getName(),byteis);
          }
        } catch (IOException ioexcep) {
          // A read error stops the loop but keeps the entries already cached, and ret still
          // becomes true.
          Diagnostics1.detail("fetchResourceArchive: "+"Archive not available: "+filename);
        }
        inputstream.close();
        ret = true;
      } catch( MalformedURLException excep ) {
    Diagnostics1.error("fetchResourceArchive:",excep);
      } catch( IOException ioerro ) {
    Diagnostics2.detail("fetchResourceArchive: "+"Archive not available: "+filename);
      }
    }
    return ret;
  }
  
  
  protected static InputStream
  getResourceBundleInputStream( String archive , String props, String filename ) 
    throws IOException, MalformedURLException { 
      
    String str = createBundlePath(archive,props);

    InputStream ret= null;
    // An empty or null archive means the bundle is read from the class path under "/properties/",
    // relative to this class.
    if( (archive == null) || archive.equals("") ) {

      // No archive location: load the bundle from the class path
      str = str+filename;
      ret = ResourceResolver.openResourceStream(
        STResourceBundle.class,
        str
        );
    } else {
        // When the table of contents does not list the file, null is returned without a network
        // request.
        if( (true == isAvailable(filename,str)) ) {
            try {
                String vendor = System.getProperty("java.vendor");
                if ((null != vendor) && (vendor.indexOf("Netscape") != -1)) {
                    VmPrivilegeSupport.enablePrivilegeMethod.invoke(VmPrivilegeSupport.privilegeManagerClass, VmPrivilegeSupport.capabilityArgs);
                }
            } catch (Exception excep) {
                Diagnostics3.debug("DBResourceBundle.fetchResourceBundle()  Unable to gain 30Capabilities priviledges: " + excep);
          }
          URL url = new URL(str+filename);
          URLConnection urlConnection = url.openConnection();
          urlConnection.setAllowUserInteraction(true);
          ret = urlConnection.getInputStream();
        } 
    } 
    return ret;
  }
  
  /**
   * Fetches a resourcebundle from a given URL.
   * @param archive The URL where the archive resides.
   * @param filename The name of the resourcebundle.
   * @return A <code>ResourceBundle</code> if one was found, <code>null</code> otherwise.
   */
  protected static STResourceBundle
  fetchResourceBundle( String archive , String props , String filename ) {
    
    STResourceBundle bundle = null;
    
    String path = createBundlePath(archive,props);
    // A cached bundle is returned as is, so later changes on the server are not picked up.
    bundle = (STResourceBundle) Resource_Bundle_Table.get(path+filename);
    
    if( null == bundle ) {
      try {
        InputStream is = getResourceBundleInputStream( archive , props , filename );
        if( is != null ) {
          bundle = addResourceBundleFromStream( archive, props , filename , is);
          bundle.setBundleName(filename);
          // The stream is closed only after a successful load; if load throws, it is left open.
          is.close();
        }
      } catch( MalformedURLException excep ) {
        Diagnostics1.error("fetchResourceBundle:",excep);
      } catch( IOException ioerro ) {
          Diagnostics2.debug("fetchResourceBundle: "+"Can't fetch "+archive+filename);
      }
    }
    return bundle;
  }
  
  protected static String 
  createBundlePath( String archive , String props ) {
    if( null == archive ) {
      archive = "/";
    }
  
    String str = archive;
    if( true != str.endsWith("/") ) {
      str += "/";
    }
    if( null != props ) {
      str+=props;
    }
    if( true != str.endsWith("/") ) {
      str += "/";
    }
    str += RESOURCE_DIR;
    return str;
  }
  
  
  /**
   * Fetches a resourcebundle zip file from a given directory into a resourcebundle Cache table.
   * The zip file must be of the format:
   * <pre>
   *     [ResourcePathname]_[local].zip
   * </pre>
   * The contents of which are a resourcebundle files of the format:
   <pre>
   *      [ResourceName]_[local].properties
   </pre>
   * <p>EX:
   <pre>
   *      STResources_nl.zip
   </pre>
   * contents:
   <pre>
   *      resource1_nl.properties
   *      resource2_nl.properties
   *      resource3_nl.properties
   </pre>
   * @param baseName The resource pathname.
   * @param locale The resource local.
   * @param archiveLocation The URL where the archive resides.
   */
  public static synchronized void
  loadResourceArchive ( String baseName, Locale locale, String archiveLocation ) {
    
    Diagnostics2.detail("loadResourceArchive("+baseName+","+locale+","+archiveLocation+")");

    Vector propertiesList = createSearchStrings(baseName,locale);
    
    // A null archiveLocation makes endsWith throw a NullPointerException.
    String filename = archiveLocation;
    if( true != filename.endsWith("/") ) {
      filename += "/";
    }
    
    String archiveName = filename + RESOURCE_DIR;
    Enumeration list = propertiesList.elements();
    
    while( true == list.hasMoreElements() ) {
      filename = (String)list.nextElement();
        // Archives are tried from most to least specific locale name, and the loop stops at the
        // first that fetchResourceArchive reports as loaded.
        if( true == fetchResourceArchive(archiveLocation,archiveName,filename+".zip") )
          break;
    }
  }
  
  
  /**
   * Fetches a resourcebundle zip file from a given directory into a resourcebundle Cache table.
   * The zip file must be of the format:
   * <pre>
   *     [ResourcePathname]_[local].zip
   * </pre>
   * The contents of which are a resourcebundle files of the format:
   <pre>
   *      [ResourceName]_[local].properties
   </pre>
   * <p>EX:
   <pre>
   *      STResources_nl.zip
   </pre>
   * contents:
   <pre>
   *      resource1_nl.properties
   *      resource2_nl.properties
   *      resource3_nl.properties
   </pre>
   * @param baseName The resource pathname.
   * @param archiveLocation The URL where the archive resides.
   */
  public static synchronized void
  loadResourceArchive ( String baseName, String archiveLocation ) {
    loadResourceArchive ( baseName, getLocale(), archiveLocation );
  }
  
  /**
   * Fetches a resourcebundle from a given directory into a resourcebundle Cache table.
   * The resourcebundle must be of the format:
   * <pre>
   *      [ResourceName]_[local].properties
   * </pre>
   * <p>EX:
   <pre>
   *      STResources_nl.properties
   </pre>
   * where [local] is the locale suffix.
   * @param baseName The resource pathname.
   * @param locale The locale used to determine the suffix of resourcebundle.
   * @param propertiesArchiveLocation The URL where resourcebundle to download resides.
   * @param props An optional subdirectory of the archive location.
   * @return a <code>STResourceBundle</code> if one could be retreived.
   */
  public static synchronized STResourceBundle
  getBundle( String baseName, Locale locale, String propertiesArchiveLocation, String props)
  throws MissingResourceException {
    
    STResourceBundle bundle = null;
    String filename = null;
    Vector propertiesList = createSearchStrings(baseName,locale);
    Enumeration list = propertiesList.elements();
      
    while( true == list.hasMoreElements() ) {
      filename = (String)list.nextElement();
      // The first candidate found wins, so the more specific locale file hides the less specific
      // ones completely; no parent chain is set.
      bundle = fetchResourceBundle(propertiesArchiveLocation,props,filename+".properties");
      if( null != bundle ) {
        break;
      }
    }

      if( null == bundle ) {
        throw new MissingResourceException("Error fetching property file "+baseName,baseName,null);
    }
    
    return bundle;

  }
  
  /**
   * Fetches a resourcebundle from a given directory into a resourcebundle Cache table.
   * The resourcebundle must be of the format:
   * <pre>
   *      [ResourceName]_[local].properties
   * </pre>
   * <p>EX:
   <pre>
   *      STResources_nl.properties
   </pre>
   * where [local] is the locale suffix.
   * @param baseName The resource pathname.
   * @param propertiesArchiveLocation The URL where resourcebundle to download resides.
   * @return a <code>STResourceBundle</code> if one could be retreived.
   */
  public static synchronized STResourceBundle
  getBundle( String baseName, String propertiesArchiveLocation)
  throws MissingResourceException {
    return getBundle( baseName, getLocale(), propertiesArchiveLocation, null);
  }
  
  public static synchronized STResourceBundle
  getBundle( String baseName, String propertiesArchiveLocation, String props)
  throws MissingResourceException {
    return getBundle( baseName, getLocale(), propertiesArchiveLocation, props);
  }
  
  /**
   * Returns the current locale used to retrieve the correct bundle.
   */
  public static Locale getLocale() {
    // The default locale is read lazily and then kept, so later changes to Locale.getDefault() are
    // not seen until setLocale is called.
    if(locale == null){
      locale = Locale.getDefault();
    }
    return locale;
  }
    
  public static void setLocaleString(String localeString) {
    if (localeString == null)
      return;
    StringTokenizer st = new StringTokenizer(localeString,"_");
    try {
      // An empty string has no token, so nextToken throws and the failure is only logged; the
      // locale is left unchanged.
      String language = st.nextToken();
      String country = "";
      String variant = "";
      if(st.hasMoreTokens())
        country = st.nextToken();
      if(st.hasMoreTokens())
        variant = st.nextToken();
      if( language == null )
        Diagnostics1.info("setLocaleString:  Mal-formed locale string: " + localeString);
      else{
        // variant is initialised to "", so it is never null and the three-argument constructor is
        // always the one used.
        if(variant != null)
          setLocale(new Locale(language,country,variant));
        else
          setLocale(new Locale(language,country));
      }
    } catch( Exception excep ) {
      Diagnostics1.error("setLocaleString",excep);
    }
  }
  
  public static void setLocale(Locale newLocale) {
    locale = newLocale;
  }

  public String
  getProperty(String key, String defaultValue)
  {
    String value = getProperty(key);
    // Identity comparison on purpose: only the marker instance from getProperty counts as missing.
    if (value == null || value == VALUE_NOT_FOUND)
      value = defaultValue;

    return value;

  }
/**
 * getPropeties - returns the property associated with this resource bundle.
 */

public String
  getProperty(String key)
  {
    // Properties.getProperty already looks into the defaults, so the parent is asked only when
    // both are missing.
    String value = super.getProperty(key);
    if (value==null) {
      if (null!=parent)
        value = parent.getProperty(key);
    }
    if (value == null) {
      // A missing key returns the marker string, never null; callers that want null or a default
      // must use getProperty(key, defaultValue).
      value = VALUE_NOT_FOUND;
      Diagnostics2.debug(key+" not found");
    }

    return value;
  }

/**
 * getBundleName - returns the name of this resource bundle.
 */

public String
  getBundleName()
  {
    return bundleName;
  }
  
/**
 * setBundleName - sets the name of this resource bundle.
 */

public void
  setBundleName(String name)
  {
    bundleName = name;
  }
  
/**
 * Sets the parent bundle that is consulted for keys missing in this one.
 */

public void
  setParent(STResourceBundle parent)
  {
    this.parent = parent;
  }
  
  /**
 * Class constructor
 */
  public
    STResourceBundle(STProperties defaults) 
  {
      super(defaults);
      parent = null;
  }

  /**
 * Class constructor
 */
  public
    STResourceBundle() 
  {
      super();
      parent = null;
  }

}
