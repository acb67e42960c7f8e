/*
 * Loads locale-specific property bundles from class-path resources and caches them in static maps
 * shared by every caller. getBundle builds candidate names from the locale. For each name,
 * fetchResourceBundle resolves a path with createBundlePath, checks the directory's table of
 * contents through isAvailable, then loads and caches the first bundle found. The locale used when
 * none is passed is process-wide static state set through setLocale or setLocaleString. Lookups on
 * a bundle fall back through its parent chain and end in a sentinel string rather than null.
 */
package com.pelrara.sametime.util;

import com.pelrara.sametime.diagnostics.STDiagnostics;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.StringTokenizer;
import java.util.Vector;

public class STResourceBundle extends STProperties
{
    private static STDiagnostics Diagnostics = STDiagnostics.createDiagnostics("STResourceBundle");

	/**
	 * getProperty(key, defaultValue) compares against this by identity, so a stored value that
	 * happens to read the same text is still returned as a real value.
	 */
	private static final String VALUE_NOT_FOUND = new String("VALUE NOT FOUND");
	private static final String RESOURCE_DIR = new String("props/");
	private static final String RESOURCE_BUNDLE_TOC_NAME = new String("Properties");

	/**
	 * Keyed by the full resource path, e.g. "/props/" plus "Chat.properties". Only successful
	 * loads are stored, so a missing file is searched for again on each request.
	 */
	private static Map resourceMap = new HashMap();
	private static List tableOfContents = null;
	private static Map tableOfContentsMap = new HashMap();
	private static Locale locale = null;

	private String bundleName = null;
	private STResourceBundle parent = null;

	public STResourceBundle(){
		super();
	}

	public STResourceBundle(STProperties defaults){
		super(defaults);
	}

	public void setParent(STResourceBundle newParent){
		parent = newParent;
	}

	public void setBundleName(String name){
		bundleName = name;
	}

	public String getBundleName(){
	    return bundleName;
	}

	/**
	 * Never returns null: a key missing here is looked up in the parent chain, and if no bundle
	 * has it the VALUE_NOT_FOUND sentinel is returned.
	 */
	public String getProperty(String key){
		String value = super.getProperty(key);

		if ((value == null) && (parent != null))
			value = parent.getProperty(key);
		if (value == null)
			value = VALUE_NOT_FOUND;
		return value;
	}

	public String getProperty(String key, String defaultValue){
		String value = getProperty(key);
		if (value == null || value == VALUE_NOT_FOUND)
			value = defaultValue;
		return value;
	}

	public static void setLocale(Locale newLocale){
		locale = newLocale;
	}

    /**
     * Splits on underscores into language, country and variant, e.g. "fr_CA" gives Locale("fr",
     * "CA", "") and "en_US_WIN" gives Locale("en", "US", "WIN"). An empty string makes the first
     * nextToken throw, which is caught and logged, leaving the locale unchanged.
     */
    public static void setLocaleString(String localeString)
    {
        if (localeString != null)
        {
            StringTokenizer tokens = new StringTokenizer(localeString, "_");
            try
            {
                String language = tokens.nextToken();
                String country = "";
                String variant = "";
                if (tokens.hasMoreTokens())
                {
                    country = tokens.nextToken();
                }
                if (tokens.hasMoreTokens())
                {
                    variant = tokens.nextToken();
                }
                if (language == null)
                {
                    Diagnostics.errorOutput("setLocaleString:  Mal-formed locale string: " + localeString);
                }
                else
                {
                    // set the locale if language is not null...
                    if (variant != null)              	
                    {
                        setLocale(new Locale(language, country, variant));
                    }
                    else
                    {
                        setLocale(new Locale(language, country));
                    }
                }
            }
            catch (Exception ex)
            {
                Diagnostics.exceptionOutput("setLocaleString", ex);
            }
        }
    }

	/**
	 * The default is captured once on first use, so later changes to the JVM default do not reach
	 * this class unless setLocale is called.
	 */
	public static Locale getLocale(){
		if(locale == null){
			locale = Locale.getDefault();
		}

		return locale;
	}

	public synchronized static STResourceBundle getBundle(String baseName, String resourceDir) throws MissingResourceException{

		return getBundle(baseName, getLocale(), resourceDir);
	}

	public synchronized static STResourceBundle getBundle(String baseName) throws MissingResourceException{
		return getBundle(baseName, getLocale(), null);
	}

	/**
	 * Candidates are tried from most to least specific. For base "Chat" and locale fr_CA the files
	 * tried are Chat_fr_CA.properties, Chat_fr.properties, then Chat.properties, and the first one
	 * that loads is returned.
	 */
	public synchronized static STResourceBundle getBundle(String baseName, Locale locale, String resourceDir) throws MissingResourceException{

		STResourceBundle resource = null;
		Vector searchStrings = createSearchStrings(baseName, locale);

		for(Enumeration e = searchStrings.elements(); e.hasMoreElements();){
			String name = (String) e.nextElement();
			resource = fetchResourceBundle(resourceDir, name+".properties");

			if(resource != null)
				break;
		}

		if(resource == null)
			throw new MissingResourceException("Error fetching property file " + baseName,
						baseName, null);

		return resource;
	}

	/**
	 * Returns a path with leading and trailing slashes plus the props/ subdirectory: null gives
	 * "/props/", "res" gives "/res/props/", and "/res/" also gives "/res/props/".
	 */
	protected static String createBundlePath(String resourceDir)
	{
        String bundlePath = "";
        if (resourceDir == null || !resourceDir.startsWith("/"))
        {
            bundlePath = "/";
        }
        if (resourceDir != null)
        {
            bundlePath += resourceDir;
        }
        if (!bundlePath.endsWith("/"))
        {
            bundlePath += "/";
        }

		return bundlePath + RESOURCE_DIR;
	}

	protected static STResourceBundle fetchResourceBundle(String resourceDir, String file)
	{
        String bundlePath = createBundlePath(resourceDir);

		STResourceBundle bundle = (STResourceBundle) resourceMap.get(bundlePath+file);

		// On a cache miss a null stream leaves bundle null without caching it. A loaded bundle is
		// cached inside addResourceBundleFromStream before its name is set.
		if(bundle == null){
			try{
				InputStream istream = getResourceBundleInputStream(resourceDir, file);

				if(istream != null) {
					bundle = addResourceBundleFromStream(resourceDir, file, istream);
					bundle.setBundleName(file);
					istream.close();
				}
			}
			catch(MalformedURLException e){
                Diagnostics.exceptionOutput("fetchResourceBundle:", e);
			}
			catch(IOException e){
                Diagnostics.warningOutput("fetchResourceBundle: Can't fetch " + file);
			}
		}

		return bundle;
	}

	protected static InputStream getResourceBundleInputStream(String resourceDir, String file)
	                                              throws MalformedURLException, IOException
	{
        String bundlePath = createBundlePath(resourceDir);
		InputStream istream = null;

		// The TOC check runs before the resource is opened, and the TOC itself is read from the
		// computed bundle path, e.g. "/props/Properties".
		if(isAvailable(file, bundlePath)){
			istream = STResourceBundle.class.getResourceAsStream(bundlePath + file);
		}

		return istream;
	}

	protected static STResourceBundle addResourceBundleFromStream(String resourceDir,
	                                                              String file,
	                                                              InputStream istream)
	                                               throws IOException
	{
		STResourceBundle bundle = new STResourceBundle();

		bundle.load(istream);
        String bundlePath = createBundlePath(resourceDir);

		resourceMap.put(bundlePath+file, bundle);

		return bundle;
	}

	/**
	 * The TOC is read once per directory and then reused for later requests on that directory.
	 */
	protected static List fetchResourceBundleTOC(String resourceDir)
	{
		// The empty list is placed in the map before reading, so a missing or unreadable TOC is
		// cached as empty and never retried. The static tableOfContents field is overwritten on
		// each call.
		tableOfContents = (List) tableOfContentsMap.get(resourceDir);
		if (tableOfContents == null)
        {
			try{
				tableOfContents = new ArrayList();
				tableOfContentsMap.put(resourceDir, tableOfContents);
				InputStream istream = STResourceBundle.class.getResourceAsStream(resourceDir + RESOURCE_BUNDLE_TOC_NAME);

				if(istream != null) {
					BufferedReader reader = new BufferedReader(new InputStreamReader(istream));
	                // Each line is one entry, compared later by exact string match against file
	                // names such as "Chat_fr.properties".
	                for (String line = reader.readLine(); line != null; line = reader.readLine())
					{
	                    tableOfContents.add(line);
					}
	                istream.close();
				}
                else
                {
                    Diagnostics.errorOutput("fetchResourceBundleTOC: TOC not found: " +
                                             resourceDir + RESOURCE_BUNDLE_TOC_NAME);
                }
			}
			catch(IOException e){
                Diagnostics.errorOutput("fetchResourceBundleTOC: Can't fetch " + resourceDir +
                                        RESOURCE_BUNDLE_TOC_NAME);
			}
		}

        return tableOfContents;
	}

	/**
	 * Returns false only when the directory's TOC has at least one entry and does not list the
	 * file. An empty TOC, including one that failed to load, allows every file.
	 */
	protected static boolean isAvailable(String file, String resourceDir)
	{
		boolean found = true;
		List resourceBundleTOC = fetchResourceBundleTOC(resourceDir);

		if (   resourceBundleTOC != null
            && resourceBundleTOC.size() != 0
            && !resourceBundleTOC.contains(file))
        {
			found = false;
        }

		return found;
	}

	/**
	 * Empty locale parts skip the levels that need them, so a language-only locale yields
	 * base_language and base, and a null locale yields only base.
	 */
	protected static Vector createSearchStrings(String base, Locale locale)
	{
		Vector localeVector = new Vector();

		if(locale != null){
			String language = locale.getLanguage();
			String country = locale.getCountry();
			String variant = locale.getVariant();

			if(!"".equals(language) && !"".equals(country) && !"".equals(variant))
				localeVector.addElement(base+"_"+language+"_"+country+"_"+variant);
			if(!"".equals(language) && !"".equals(country))
				localeVector.addElement(base+"_"+language+"_"+country);
			if(!"".equals(language))
				localeVector.addElement(base+"_"+language);
		}

		localeVector.addElement(base);

		return localeVector;
	}
}
