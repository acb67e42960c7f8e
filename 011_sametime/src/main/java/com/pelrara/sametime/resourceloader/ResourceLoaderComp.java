/*
 * Loads localized property bundles and images for a session from an explicit path, a configured
 * search path or the default location, and caches them by path plus file name. Before any fetch,
 * resourceExists checks an optional per-path resource index, and only then are bytes read through
 * ResourceLocator or STBundle. ZIP archives are unpacked into the same cache, so later getImage
 * and loadBundle calls with the same path find their entries without another read. The namespace
 * is passed to every fetch but is not part of any cache key, which is why setNamespace empties all
 * caches.
 */
package com.pelrara.sametime.resourceloader;

import com.pelrara.sametime.core.comparch.DuplicateObjectException;
import com.pelrara.sametime.core.comparch.STCompApi;
import com.pelrara.sametime.core.comparch.STEvent;
import com.pelrara.sametime.core.comparch.STEventListener;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.util.Debug;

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
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ResourceLoaderComp implements STCompApi, ResourceLoaderService {

    /**
     * Registers under "Resource loader", the same string as ResourceLoaderService.COMP_NAME, so
     * session lookups by that name find this instance.
     */
    public ResourceLoaderComp(STSession session)
            throws DuplicateObjectException {
        namespace = null;
        resourceCache = new Hashtable();
        indexCache = new Hashtable();
        failedLoads = new Vector();
        session.registerComponent("Resource loader", this);
    }

    public void processSTEvent(STEvent examinable) {
    }

    public void componentLoaded(STEventListener l) {
    }

    /**
     * Cache keys leave out the namespace, so all three caches are cleared here. Otherwise
     * resources loaded under the previous namespace would still be returned, and index loads that
     * failed there would never be retried.
     */
    public void setNamespace(String ns) {
        namespace = ns;
        resourceCache.clear();
        indexCache.clear();
        failedLoads.removeAllElements();
    }

    public void setSearchPath(URL url) {
        searchPath = url;
    }

    private URL searchPath = null;

    /**
     * A null URL selects the default location, which is passed on as a null path.
     */
    public boolean getResourceArchive(String baseName, URL url) {
        if (url == null) {
            return getResourceArchive(baseName, Locale.getDefault(), null);
        } else {
            return getResourceArchive(baseName, Locale.getDefault(), url.toExternalForm());
        }
    }

    /**
     * Reads the archive only if the index for path lists fileName or there is no index. Each entry
     * is stored under path plus its entry name through addResourceToTable. Returns false if any
     * read or conversion throws, though entries stored before the failure stay cached.
     */
    protected boolean loadArchive(String path, String fileName) {
        if (resourceExists(fileName, path)) {
            InputStream inputstream = null;
            try {
                inputstream = ResourceLocator.getResourceAsStream(path, namespace, fileName);
                ZipInputStream zipinputstream = new ZipInputStream(inputstream);
                DataInputStream datainputstream = new DataInputStream(zipinputstream);
                ZipEntry zipentry = null;
                while ((zipentry = zipinputstream.getNextEntry()) != null) {
                    // The size comes from the entry header; an entry whose size is not in the
                    // header reports -1 and is read to the end of the entry instead.
                    int size = (int) zipentry.getSize();
                    byte data[];
                    if (size >= 0) {
                        data = new byte[size];
                        datainputstream.readFully(data);
                    } else {
                        data = readAll(zipinputstream);
                    }
                    addResourceToTable(path, zipentry.getName(), data);
                }
                inputstream.close();
                return true;
            } catch (IOException ioexception) {
                // the archive could not be read
            }
        }
        return false;
    }

    /**
     * Entries ending in ".properties" become STBundle objects; everything else is handed to the
     * toolkit as image data. Key example: path "res/" and name "a.gif" give "res/a.gif", while a
     * null path gives just "a.gif".
     */
    public void addResourceToTable(String path, String name, byte data[])
            throws IOException {
        Object obj = null;
        if (name.endsWith(".properties")) {
            ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(data);
            obj = new STBundle(bytearrayinputstream);
        } else {
            obj = Toolkit.getDefaultToolkit().createImage(data);
        }
        String key = path == null ? "" : path;
        key = key + name;
        resourceCache.put(key, obj);
    }

    /**
     * Tries every locale variant, most specific first, and returns true if at least one archive
     * loaded. Because a later put replaces an earlier one, an entry found in both "ui_en.zip" and
     * "ui.zip" ends up holding the version from "ui.zip".
     */
    public boolean getResourceArchive(String baseName, Locale locale, String path) {
        boolean flag = false;
        for (Enumeration enumeration = getLocaleVariants(baseName, locale).elements();
                enumeration.hasMoreElements(); ) {
            String variantName = (String) enumeration.nextElement();
            flag |= loadArchive(path, variantName + ".zip");
        }

        if (!flag) {
            Debug.println("Couldn't load archive file: " + baseName + " from " + path);
        }
        return flag;
    }

    public boolean getResourceArchive(String baseName, boolean flag) {
        if (flag) {
            return getResourceArchive(baseName, searchPath);
        } else {
            return getResourceArchive(baseName, (URL) null);
        }
    }

    /**
     * Falls back to the default location only when a search path is set, because with no search
     * path the first call has already used the default location.
     */
    public boolean getResourceArchive(String baseName) {
        boolean flag = getResourceArchive(baseName, searchPath);
        if (!flag && searchPath != null) {
            flag = getResourceArchive(baseName, (URL) null);
        }
        return flag;
    }

    public STBundle getBundle(String baseName, URL url) {
        if (url == null) {
            return getBundle(baseName, Locale.getDefault(), null);
        } else {
            return getBundle(baseName, Locale.getDefault(), url.toExternalForm());
        }
    }

    /**
     * Loads each variant's bundle independently. The result is the most specific bundle found, or
     * null if no variant exists.
     */
    public STBundle getBundle(String baseName, Locale locale, String path) {
        STBundle bundle = null;
        Object previous = null;
        for (Enumeration enumeration = getLocaleVariants(baseName, locale).elements();
                enumeration.hasMoreElements(); ) {
            String variantName = (String) enumeration.nextElement();
            STBundle loaded = loadBundle(path, variantName + ".properties");
            if (loaded != null) {
                if (bundle == null) {
                    bundle = loaded;
                }
                if (previous != null) {
                    ((STBundle) previous).setFallback(loaded);
                }
                previous = loaded;
            }
        }
        if (bundle == null) {
            Debug.println("Warning: bundle " + baseName + " not found");
        }
        return bundle;
    }

    public STBundle getBundle(String baseName, boolean flag) {
        if (flag) {
            return getBundle(baseName, searchPath);
        } else {
            return getBundle(baseName, (URL) null);
        }
    }

    /**
     * Uses the same search-path-then-default order as getResourceArchive(String).
     */
    public STBundle getBundle(String baseName) {
        STBundle bundle = getBundle(baseName, searchPath);
        if (bundle == null && searchPath != null) {
            bundle = getBundle(baseName, (URL) null);
        }
        return bundle;
    }

    /**
     * Returns the cached object when present. Otherwise it reads the whole stream and caches the
     * created image. A name missing from the path's index yields null without any read. A failed
     * read is not cached, so the next call tries again.
     */
    public Image getImage(String name, String path) {
        String key = path == null ? "" : path;
        key = key + name;
        Image image = null;
        Object obj = resourceCache.get(key);
        if (obj != null) {
            Debug.assert_(obj instanceof Image);
            image = (Image) obj;
        } else if (resourceExists(name, path)) {
            try {
                InputStream inputstream = ResourceLocator.getResourceAsStream(path, namespace, name);
                Debug.assert_(inputstream != null);
                // Reads the stream to its end.
                byte data[] = readAll(inputstream);
                image = Toolkit.getDefaultToolkit().createImage(data);
            } catch (IOException ioexception) {
                Debug.println("Can't load image: " + name);
                ioexception.printStackTrace();
                return null;
            }
            resourceCache.put(key, image);
        }
        return image;
    }

    public Image getImage(String name, URL url) {
        return getImage(name, url.toExternalForm());
    }

    public Image getImage(String name, boolean flag) {
        if (flag) {
            return getImage(name, searchPath.toExternalForm());
        } else {
            return getImage(name, (String) null);
        }
    }

    /**
     * Goes to the default location when no search path is set or the image is missing there.
     */
    public Image getImage(String name) {
        Image image = null;
        if (searchPath != null) {
            image = getImage(name, searchPath.toExternalForm());
        }
        if (image == null) {
            image = getImage(name, (String) null);
        }
        return image;
    }

    /**
     * Example: base "msgs" with language "en", country "US" and no variant gives "msgs_en_US",
     * "msgs_en", "msgs". The bare base name always comes last, and a null locale gives only the
     * base name.
     */
    protected Vector getLocaleVariants(String baseName, Locale locale) {
        Vector vector = new Vector();
        if (locale != null) {
            String language = locale.getLanguage();
            String country = locale.getCountry();
            String variant = locale.getVariant();
            if (!"".equals(language) && !"".equals(country) && !"".equals(variant)) {
                vector.addElement(baseName + "_" + language + "_" + country + "_" + variant);
            }
            if (!"".equals(language) && !"".equals(country)) {
                vector.addElement(baseName + "_" + language + "_" + country);
            }
            if (!"".equals(language)) {
                vector.addElement(baseName + "_" + language);
            }
        }
        vector.addElement(baseName);
        return vector;
    }

    /**
     * When a path has no index, any name is treated as present and the actual fetch decides.
     */
    protected boolean resourceExists(String name, String path) {
        ResourceIndex resourceindex = loadIndex(path, null);
        if (resourceindex == null) {
            return true;
        } else {
            return resourceindex.contains(name);
        }
    }

    /**
     * Index lookups are keyed by path plus indexPath. A key whose load threw is kept in
     * failedLoads and is not retried until setNamespace clears the list. In that case null is
     * returned, which resourceExists treats as "no index".
     */
    protected ResourceIndex loadIndex(String path, String indexPath) {
        String key = path == null ? "" : path;
        key = key + (indexPath == null ? "" : indexPath);
        ResourceIndex resourceindex = (ResourceIndex) indexCache.get(key);
        if (resourceindex == null && !failedLoads.contains(key)) {
            try {
                resourceindex = ResourceIndex.load(path, namespace, indexPath);
                indexCache.put(key, resourceindex);
            } catch (IOException ioexception) {
                failedLoads.addElement(key);
            }
        }
        return resourceindex;
    }

    /**
     * Caches a bundle that loads successfully. On an IOException nothing is cached and null is
     * returned.
     */
    protected STBundle loadBundle(String path, String name) {
        String key = path == null ? "" : path;
        key = key + name;
        STBundle bundle = null;
        Object obj = resourceCache.get(key);
        if (obj != null) {
            Debug.assert_(obj instanceof STBundle);
            bundle = (STBundle) obj;
        } else if (resourceExists(name, path)) {
            try {
                bundle = STBundle.getBundle(path, namespace, name);
                resourceCache.put(key, bundle);
            } catch (IOException ex) {
                // the bundle could not be loaded
            }
        }
        return bundle;
    }

    /**
     * Copies the stream in 4096-byte chunks until read reports end of stream. The stream is left
     * open.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte buf[] = new byte[4096];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private String namespace;
    /**
     * Maps path plus file name to an STBundle or an Image. It is filled by addResourceToTable,
     * getImage and loadBundle.
     */
    private Hashtable resourceCache;
    private Hashtable indexCache;
    /**
     * Holds the keys of index loads that threw, so they are skipped on later lookups.
     */
    private Vector failedLoads;
}
