package com.pelrara.sametime.resourceloader;

import com.pelrara.sametime.core.comparch.DuplicateObjectException;
import com.pelrara.sametime.core.comparch.STCompApi;
import com.pelrara.sametime.core.comparch.STEvent;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.util.Debug;
import com.pelrara.sametime.core.util.LoaderHelpers;

import java.awt.Image;
import java.awt.Toolkit;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
    ResourceLoaderComp class

    This class provides internationalized resources to clients, such as
    resource bundles and images.

    Clients should NOT call this comp directly.  Instead call the methods on the
    service object (ResourceLoader or ResourceLoaderService).  So to use this class,
    you would do the following:

    <CODE>
    <PRE>
      ResourceLoaderService svc;
      svc = (ResourceLoaderService)m_session.getCompApi("com.pelrara.sametime.resourceloader.ResourceLoaderComp");
    </PRE>
    </CODE>

    This comp needs no events.

   <p>
   This component is part of the <i> Sametime java API</i> product for approved
   applications accessing standardized services of the Sametime environment.
   These applications may reside on the Sametime client or on the Sametime server.
   The client or server package must be installed corresponding to the
   application environment.
 */

public class ResourceLoaderComp implements ResourceLoaderService, STCompApi {


    /*
    ==========================================================================
    ==                                                                      ==
    ==   PUBLIC METHODS                                                     ==
    ==                                                                      ==
    ==========================================================================
    */

    public ResourceLoaderComp(STSession session) throws DuplicateObjectException {
        // The DuplicateObjectException this constructor declares can only come from this call, so
        // a second instance on the same session fails here. The registered name is the key clients
        // pass to getCompApi.
        session.registerComponent("com.pelrara.sametime.resourceloader.ResourceLoaderComp", this);
    }

    /**
        Method used by framework to send this "comp" asynchronous events.
        Because this "comp" needs no events, you should not use this method.

        @param se   STEvent object
     */
    public void processSTEvent(STEvent se) {
        // Required by STCompApi; this comp needs no events.
    }

    /**
        Method used by framework to notify this "comp" when another "comp"
        has completed loading and processing its event.

        This methods allows two STComp objects that process events to cooperate
        by having one "comp" notified after another "comp" has been
        fully loaded and registered and has posted any asynchronous events.

        Must be implemented by comps that are registered using the
        registerComponent() method.

        @param api - STCompApi object of "comp" that has been loaded
     */
    public void componentLoaded(STCompApi api) {
        // Required by STCompApi; nothing to do here.
    }

    // ---------- ResourceLoaderService methods ----------

    /**
        Sets the namespace path for all resources searched from this ResourceLoader.

        <p>Setting the namespace clears the cached resources, the cached toc
        files and the list of missing toc files.

        @param namespace The namespace for this bundle.  Use the Java Properties
                path format "com.class.loader.impl"
     */
    public void setNamespace(String namespace) {
        // Every cache key and every loader lookup includes the namespace, so entries loaded under
        // the old one are stale. All three caches are dropped, and that includes the missing-TOC
        // markers, so a TOC that was absent under the old namespace is looked for again.
        m_namespace = namespace;

        m_resourceTable.clear();
        m_tocTable.clear();
        m_missingTocList.removeAllElements();
        }

    /**
        Returns the bundle for the current locale.  The search path is tried
        first (if any); if no bundle is found there, the class/resource path
        is tried instead.

        @param baseName The name of the properties resource bundle.
        @return the STBundle for the locale and the resource file name
     */
    public STBundle getBundle(String baseName) {
        // The search path is tried first. The class/resource path is tried only when a search path
        // was set and yielded nothing; with no search path the first call already used the class
        // path.
        STBundle bundle = getBundle(baseName, m_searchPath);

            if ((bundle == null) && (m_searchPath != null))
            bundle = getBundle(baseName, null);

        return bundle;
    }

    /**
        Returns the bundle for the current locale that is either in the
        class/resource path or in the search path set with setSearchPath().

        @param baseName The name of the properties resource bundle.
        @param userSearchPath Set to true if you want to look for a resource
        bundle in the user set search path.
        @return the STBundle for the locale and the resource file name
     */
    public STBundle getBundle(String baseName, boolean userSearchPath) {
        // Passing true while no search path is set behaves like false, because a null URL selects
        // the class/resource path.
        if (userSearchPath)
            return getBundle(baseName, m_searchPath);
        else
            return getBundle(baseName, null);
        }

    /**
        Gets the STBundle with the base name as the name and the Locale as
        returned from the getLocale() method.

        @param baseName The name of the properties resource bundle.
        @param searchPath The path from which the bundle will be loaded.
        @return the STBundle for the locale and the resource file name
     */
    public STBundle getBundle(String baseName, URL searchPath) {
        // The URL is reduced to its external form because cache keys and the loader take the root
        // as a string.
        if (searchPath == null)
            return getBundle(baseName, getLocale(), null);
        else
            return getBundle(baseName, getLocale(), searchPath.toExternalForm());
    }

    /**
        Gets the STBundle with the base name as the name and the given Locale.
        This looks along the search path to find the correct bundle.

        @param baseName The name of the properties resource bundle
        @param locale the locale of the properties resource bundle
        @param rootPath the path from which the bundle will be loaded
        @return the STBundle the locale and the base name or null if not found
     */
    public STBundle getBundle(String baseName, Locale locale, String rootPath) {
        STBundle parent = null;
        STBundle first = null;
        STBundle last = null;

        // Candidates run from most to least specific; for example, base "msgs" with locale en_US
        // gives msgs_en_US, msgs_en and msgs.
        Vector baseNameSearch = createSearchStrings(baseName, locale);

        // first look for a bundle that is already in the resource table
        boolean exactFound = false;
        // The cache probe uses the bare file name, which only matches bundles cached with a null
        // root path (key "" + name). A hit returns that bundle with whatever parent chain it got
        // when first loaded, and no further candidates are loaded.
        for (Enumeration e = baseNameSearch.elements(); e.hasMoreElements(); ) {
            String filename = (String)e.nextElement() + RESOURCE_FILE_EXTENSION;

            if (m_resourceTable.get(filename) != null){
                        if (m_logger.isLoggable(Level.FINEST)) {
                            m_logger.finest("Found existing bundle (" + filename + ") - no need to re-load.");
                        }
            exactFound = true;
            // This passes the root path, so a non-null root is looked up or loaded under the
            // root-prefixed key.
            first = fetchResourceBundle(rootPath, filename);
            break;
            }
        }

        // otherwise load the bundles from most to least specific and
        // chain each one to the next as its parent
        if (!exactFound) {
            // Each candidate that exists becomes the parent of the previous one found, giving for
            // example en_US -> en -> base with missing levels skipped. Lookups in the returned
            // bundle fall back along that chain.
            for (Enumeration e = baseNameSearch.elements(); e.hasMoreElements(); ) {
               String filename = (String)e.nextElement() + RESOURCE_FILE_EXTENSION;
               parent = fetchResourceBundle(rootPath, filename);

               if (parent != null) {
               // The first hit is the most specific existing file, and it is the one returned.
               if (first == null) {
                          first = parent;
               }

                   if (last != null) { last.setParent(parent); }

               last = parent;
               }
            }
        }

        // Null is returned when no candidate exists. The console line below is printed whatever
        // the log level.
        if (first == null) {
           if (m_logger.isLoggable(Level.FINER)) {
                      m_logger.logp(Level.FINER, this.getClass().getName(), "getBundle", "Warning: bundle " + baseName + " not found");
           }

           // run time output
           System.out.println("Failed to load the required resources, Check that the resource are available in your classpath");

        }
        return(first);
    }

    /**
        Loads the resource archive for the current locale.  The search path is
        tried first (if any); if nothing is loaded from there, the
        class/resource path is tried instead.

        @param baseName The name of the archive resource file.
        @return true if we loaded the archive, otherwise false.
     */
    public boolean getResourceArchive(String baseName) {
        // Same fallback order as getBundle(String): search path first, then the class/resource
        // path only if a search path is set.
        boolean resourceFileLoaded = getResourceArchive(baseName, m_searchPath);

                if (!resourceFileLoaded && (m_searchPath != null))
                resourceFileLoaded = getResourceArchive(baseName, null);

        return resourceFileLoaded;
        }

    /**
        Loads the resource archive for the current locale that is either in the
        class/resource path or in the search path set with setSearchPath().

        @param baseName The name of the archive resource file.
        @param userSearchPath Set to true if you want to look for a resource
        archive in the user set search path.
        @return true if the archive was loaded
     */
    public boolean getResourceArchive(String baseName, boolean userSearchPath) {
        if (userSearchPath)
            return getResourceArchive(baseName, m_searchPath);
        else
            return getResourceArchive(baseName, null);
        }

    /**
        Loads the resource archive with the base name as the name and the
        Locale as returned from the getLocale() method.

        @param baseName The name of the archive resource file.
        @param searchPath The path from which the archive will be loaded.
        @return true if the archive was loaded
     */
    public boolean getResourceArchive(String baseName, URL searchPath) {
        if (searchPath == null)
            return getResourceArchive(baseName, getLocale(), null);
        else
            return getResourceArchive(baseName, getLocale(), searchPath.toExternalForm());
        }

    /**
        Loads the resource archives with the base name as the name and the
        given Locale.  This looks along the search path to find all matching
        archives.

        @param baseName The name of the archive resource file.
        @param locale the locale of the archive resource.
        @param rootPath the path from which the archive resource will be loaded.
        @return true if any archive was loaded
     */
    public boolean getResourceArchive(String baseName, Locale locale, String rootPath) {
        // Unlike bundles, every candidate archive is loaded, not only the first one found. Entries
        // go into the table under root + entry name, so an entry in a later, less specific archive
        // replaces a same-named entry from an earlier one.
        Vector baseNameSearch = createSearchStrings(baseName, locale);

        // try to get all resource archives
        boolean resourceFileLoaded = false;
        for (Enumeration e = baseNameSearch.elements(); e.hasMoreElements(); ) {
               String filename = (String)e.nextElement() + ARCHIVE_FILE_EXTENSION;
               // The non-short-circuit |= keeps every candidate being tried after one succeeds.
               // The result is true if any archive loaded.
               resourceFileLoaded |= fetchResourceArchive(rootPath, filename);
               }

        if (!resourceFileLoaded) {
           if (m_logger.isLoggable(Level.FINER)) {
                      m_logger.logp(Level.FINER, this.getClass().getName(), "getResourceArchive", "Couldn't load archive file: " + baseName + " from " + rootPath);
           }
           }

        return(resourceFileLoaded);
    }

    /**
        Gets the image or returns null if not present

        @param img the name of the image file
        @param useSearchPath Set to true if you want to look for an
                image in the user-set search path.
        @return an Image object or null if image isn't present
     */
    public Image getImage(String img, boolean useSearchPath) {
        // When useSearchPath is true, m_searchPath must already be set, because toExternalForm is
        // called on it directly.
        if (useSearchPath)
            return getImage(img, m_searchPath.toExternalForm());
        else
            return getImage(img, (String)null);
        }

    /**
        Gets the image or returns null if not present

        @param img the name of the image file
        @return an Image object or null if image isn't present
     */
    public Image getImage(String img) {
        Image image = null;

        // Results are cached per root, so a search-path image and a class-path image with the same
        // name are separate entries.
        if (m_searchPath != null)
            image = getImage(img, m_searchPath.toExternalForm());

        if (image == null)
            image = getImage(img, (String)null);

        return image;
    }

    /**
        Gets the image or returns null if not present

        @param img the name of the image file
        @param searchPath the URL of the search path
        @return an Image object or null if image isn't present
     */
    public Image getImage(String img, URL searchPath) {
        // searchPath must be non-null here.
        return getImage(img, searchPath.toExternalForm());
        }

    /**
        Gets the image or returns null if not present

        @param img the name of the image file
        @param searchPath the String of the search path
        @return an Image object or null if image isn't present
     */
    public Image getImage(String img, String searchPath) {
        Image image = null;
        // The key is the root string followed by the name, with "" for a null root; for example,
        // root "R/" and "a.gif" give "R/a.gif". Class-path images share these plain-name keys with
        // bundles and archive entries.
        String key = ((searchPath == null) ? "" : searchPath) + img;

        // get from resource table
        Object o = m_resourceTable.get(key);
        if (o != null) {
            // Images, bundles and archive entries share one table, so a key that already holds a
            // bundle trips this assertion.
            Debug.stAssert(o instanceof Image);
            image = (Image)o;

        } else if (isAvailable(img, searchPath)) {
            // if not already in table and is available, then load it
            try {
                // The file is read only when the root's TOC lists it, or when no TOC is found for
                // that root.
                InputStream in = LoaderHelpers.getResourceAsStream(searchPath, m_namespace, img);
                Debug.stAssert(in != null);

                ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
                int c;
                // The whole resource is copied into memory before the image is created.
                while ((c = in.read()) != -1) {
                    byteOut.write(c);
                }

                image = Toolkit.getDefaultToolkit().createImage(byteOut.toByteArray());

            } catch (IOException e) {
                if (m_logger.isLoggable(Level.FINER)) {
                    m_logger.logp(Level.FINER, this.getClass().getName(), "getImage", "Can't load image: " + img);
                }
                e.printStackTrace();
                // A failed read is not cached, so the next call tries again.
                return null;
            }

            // Only an image that was actually read is cached. A name the TOC does not list returns
            // null on every call without being stored.
            m_resourceTable.put(key, image);
        }

        return image;
    }

        /**
                Sets the root search path of an URL to load resources such as resource bundles
                or images from.

                Note that if you don't call to set the search path, then the
                loader searches the current classpath.<P>

                @param path the URL of the search path
         */
    public void setSearchPath(URL path) {
        // The caches are not cleared. Entries are keyed by root, so those loaded under an earlier
        // path stay in the table but are not reached through the new one.
        m_searchPath = path;
    }

        /**
                Sets/overrides the locale of the current platform.

                @param locale the locale to set.
         */
    public void setLocale(Locale locale) {
        // Only later lookups are affected. Cached bundles are keyed by file names that carry the
        // locale suffix, so nothing needs clearing.
        m_locale = locale;
    }

        /**
                Returns the Locale object, or the default locale if none was set.

                @return the Locale object
         */
    public Locale getLocale() {
         // The default locale is read on every call, so while no locale is set, a change to the
         // JVM default takes effect on the next lookup.
         return (m_locale != null) ? m_locale : Locale.getDefault();
    }

    /*
    ==========================================================================
    ==                                                                      ==
    ==   PROTECTED METHODS                                                  ==
    ==                                                                      ==
    ==========================================================================
    */

        /**
                Loads and gets the resource bundle.

                If it's not in the cache, it will try to load it and remember it.

                @param rootPath the path from which the bundle will be loaded
                @param bundleName the name of the bundle
                @return the STBundle or null if an IOException occurs
         */
    protected STBundle fetchResourceBundle(String rootPath, String bundleName) {
        // Same key scheme as getImage: the root, or "" when it is null, followed by the file name.
        String key = (rootPath == null) ? "" : rootPath;
        key += bundleName;
        STBundle bundle = null;

        Object o = m_resourceTable.get(key);
        if (o != null) {
            // The table is shared with images and archive entries, so the type is asserted before
            // the cast.
            Debug.stAssert(o instanceof STBundle);
            bundle = (STBundle)o;
        } else if (isAvailable(bundleName, rootPath)) {
            try {
                // A file the TOC does not list returns null without being cached, so a later call
                // checks the TOC again.
                bundle = STBundle.getBundle(rootPath, m_namespace, bundleName);
                bundle.setLoader(this);

            } catch (IOException e) {
                // A load failure is not cached, so the next call retries.
                return null;
            }

            m_resourceTable.put(key, bundle);
        }
            return bundle;
        }

    /**
        Loads and gets the resource archive.

        Every entry of the archive is added to the resource table.

        @param rootPath the path from which the bundle will be loaded
        @param archiveName the name of the archive file
        @return true if the resources within the archive were loaded
     */
    protected boolean fetchResourceArchive(String rootPath, String archiveName) {
                if (isAvailable(archiveName, rootPath)) {
        try {
            InputStream in = LoaderHelpers.getResourceAsStream(rootPath, m_namespace, archiveName);

            // Each buffer is sized from the entry's declared size when it is known, else the entry
            // is read to its end. Reading through DataInputStream
            // lets readFully fill the buffer across short reads of the zip stream.
            ZipInputStream zipIn = new ZipInputStream(in);
            DataInputStream din = new DataInputStream(zipIn);
            byte[] b;
            ZipEntry entry = null;
            while ((entry = zipIn.getNextEntry()) != null) {
                if (entry.getSize() >= 0) {
                    b = new byte[(int)entry.getSize()];
                                din.readFully(b);
                } else {
                    ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
                    int c;
                    while ((c = zipIn.read()) != -1) {
                        byteOut.write(c);
                    }
                    b = byteOut.toByteArray();
                }
                                // Entries go in under root + entry name, the same keys getImage
                                // and fetchResourceBundle look up, so later requests for them hit
                                // the cache.
                                addResourceToTable(rootPath, entry.getName(), b);
            }
            in.close();
            return true;
        } catch (IOException e) {
            // Entries added before the failure stay in the table.
            return false;
        }
        } else {
                return false;
        }
        }

    /**
        Gets TocFile.

        Loads and gets the resource toc file. If it's not in the cache,
        it will try to load it and remember it.

        @param rootPath the path from which the bundle will be loaded
        @param tocName the name of the toc file
        @return the TocFile or null if an IOException occurs
     */
    protected synchronized TocFile fetchResourceBundleTOC(String rootPath, String tocName) {
        // isAvailable always passes a null TOC name, so in practice there is one TOC per root.
        String key = ((rootPath == null) ? "" : rootPath);
        key += ((tocName == null) ? "" : tocName);

        // Synchronized so the check, the load and the put, or the missing mark, happen as one
        // step. Hashtable and Vector only lock per call.
        TocFile toc = (TocFile)m_tocTable.get(key);
        // A TOC that failed to load is remembered, so each root costs one attempt until
        // setNamespace clears the list.
        if (toc == null && !m_missingTocList.contains(key)) {
            try {
                toc = TocFile.getTocFile(rootPath, m_namespace, tocName);
                m_tocTable.put(key, toc);

            } catch (IOException e) {
                m_missingTocList.addElement(key);
            }
        }
        return toc;
    }

        /**
                Returns true if object is in this resource bundle.

                @param filename the name of the file
                @param rootPath the path from which the bundle will be loaded
                @return true if object is in this resource bundle
         */
    protected boolean isAvailable(String filename, String rootPath) {
        TocFile toc = fetchResourceBundleTOC(rootPath, null);
        // if we can't find toc, then search and hope for best
        if (toc == null) return true;
        // With no TOC for the root, every name counts as available and the load is attempted.
        return toc.contains(filename);
    }

        /**
                Creates search strings for loading properties.

                This sequence of search strings is used to find the correct bundle for the locale.<BR>
                For example, if the locale is "en_US" for the file "com.ibm.im.resources.myResource", the following
                sequence is returned in the Vector from most specific to less specific:<P>
        <UL>
                        <LI>com.ibm.im.resources.myResource_en_US</LI>
                        <LI>com.ibm.im.resources.myResource_en</LI>
                        <LI>com.ibm.im.resources.myResource</LI>
                </UL>

                @param baseName the base name of the bundle
                @param locale the locale to use to create the search strings
                @return the string used to find the correct bundle for the locale
         */
    protected Vector createSearchStrings(String baseName, Locale locale) {
        Vector baseNameStrings = new Vector();
        String name;

        // A null locale yields only the bare base name.
        if (locale != null) {
            String lang = locale.getLanguage();
            String count = locale.getCountry();
            String var = locale.getVariant();

            // The variant form needs all three parts. For example, language "de" with an empty
            // country and variant "POSIX" gives only the "_de" form and the base name.
            if (!"".equals(lang) && !"".equals(count) && !"".equals(var)) {
                name = baseName + "_" + lang + "_" + count + "_" + var;
                        baseNameStrings.addElement(name);
            }

            if (!"".equals(lang) && !"".equals(count)) {
                    name = baseName + "_" + lang + "_" + count;
                        baseNameStrings.addElement(name);
            }

            if (!"".equals(lang)) {
                name = baseName+ "_" + lang;
                    baseNameStrings.addElement(name);
            }
        }

        // add the exact name at the end
        baseNameStrings.addElement(baseName);

        return baseNameStrings;
    }

        /**
                Adds resource to the resource table.

                @param rootPath the root of the resource table
                @param filename the file name
                @param contents the contents to add to the resource table
                @throws IOException if the contents cannot be added
         */
    public void addResourceToTable(String rootPath, String filename, byte[] contents) throws IOException {
        Object o = null;

        // Only ".properties" entries become bundles. Every other entry, whatever it holds, is
        // passed to createImage.
        if (filename.endsWith(RESOURCE_FILE_EXTENSION)) {
            ByteArrayInputStream in = new ByteArrayInputStream(contents);

            // build a single bundle straight from the archive contents
            o = new STBundle(in);

        } else {
            o = Toolkit.getDefaultToolkit().createImage(contents);
        }

        // Same key scheme as fetchResourceBundle and getImage, so these entries are found by later
        // lookups.
        String key = (rootPath == null) ? "" : rootPath;
        key += filename;
        m_resourceTable.put(key, o);
    }

    /**
        Gets the resource stream or returns null if not present.

        The search path is tried first (if any), then the class/resource path.

        @param name the name of the resource file
        @return an InputStream object or null if resource isn't present
     */
    public InputStream getResourceAsStream(String name) {
        InputStream is = null;

        // Same order as getImage(String): search path first, then the class/resource path if that
        // yields null.
        if (m_searchPath != null)
            is = getResourceAsStream(name, m_searchPath.toExternalForm());

        if (is == null)
            is = getResourceAsStream(name, (String)null);

        return is;
    }

    /**
        Returns  the resource as a stream or returns null if not present.

        @param name the name of the resource file
        @param searchPath the String of the search path
        @return an InputStream object or null if resource isn't present
     */
    public InputStream getResourceAsStream(String name, String searchPath) {
        InputStream is = null;

        // A loader IOException is logged and printed, and null is returned. Unlike getImage, there
        // is no TOC check and no caching.
        try {
            is = LoaderHelpers.getResourceAsStream(searchPath, m_namespace, name);
            Debug.stAssert(is != null);

        } catch (IOException e) {

            if (m_logger.isLoggable(Level.FINER)) {
                m_logger.logp(Level.FINER, this.getClass().getName(), "getResourceAsStream", "Can't load resource: " + name);
            }

            e.printStackTrace();
        }


        return is;
    }

    private final static String RESOURCE_FILE_EXTENSION = ".properties";
    private final static String ARCHIVE_FILE_EXTENSION = ".zip";

    // the localized properties and images shared by the same namespace
    private Locale m_locale = null; // can be set by the client
    /**
     * Kept as a URL and converted to its external form on each use.
     */
    private URL m_searchPath = null; // can be set by the client

    private String m_namespace = null; // should be set by a component
    /**
     * Holds both STBundle and Image values, keyed by root string + file name.
     */
    private Hashtable m_resourceTable = new Hashtable();
    private Hashtable m_tocTable = new Hashtable();

    // keep list of missing toc files so we don't have to rescan
    private Vector m_missingTocList = new Vector();

    private Logger m_logger = Logger.getLogger("com.pelrara.sametime.resourceloader");
}
