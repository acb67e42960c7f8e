package com.pelrara.sametime.resourceloader;

import java.awt.Image;
import java.net.URL;
import java.util.Locale;

/**
 * The resource loader allows you loading resource bundles and images
 * from resource files.
 * @see STBundle
 */
public interface ResourceLoaderService {

    /**
     * The version number of this component's implementation.
     */
    public static final String COMP_VERSION = "2.0.0";
    /**
     * The full name of this component as it is used by
     * {@link com.pelrara.sametime.core.comparch.STSession#getCompApi}
     */
    public static final String COMP_NAME = "Resource loader";

    /**
     * Get a bundle. Load the bundle corresponding to the current default locale.<br>
     * The bundle is looked up in the search path first; if it is not found
     * there, the default location is used.
     *<br>
     * @param name the bundle name
     * @return the bundle loaded
     * @see STBundle
     * @see #setSearchPath
     * @see #getBundle
     */
    public STBundle getBundle(String name);

    /**
     * Get an image. The image is looked up in the search path first, if one
     * is set; if it is not found there, the default location is used.
     *
     * @param imageName the full file name.<br>
     * For example for loading a file ABC.gif, you should pass "ABC.gif".
     *
     * @return an Image corresponding to <code>imageName</code>, or null if not found
     * @see #setSearchPath
     * @see #getImage(String, boolean)
     * @see #getImage(String, URL)
     */
    public Image getImage(String imageName);

    /**
     * Get an image.
     *
     * @param imageName the full file name.<br>
     * For example for loading a file ABC.gif, you should pass "ABC.gif".
     * @param inComponent if <code>true</code> the image is picked from the
     * <code>SearchPath</code>, otherwise from the default location.
     * @return the Image corresponding to <code>imageName</code>, or null if not found
     * @see #setSearchPath
     * @see #getImage(String, String)
     */
    public Image getImage(String imageName, boolean inComponent);

    /**
     * Get an image, loaded from a custom location.
     *
     * @param imageName the full file name.<br>
     * For example for loading a file ABC.gif, you should pass "ABC.gif".
     * @param path the location of the <code>imageName</code> file,
     * or null for the default location.
     * @return the Image corresponding to "path/imageName", or null if not found
     * @see #setSearchPath
     */
    public Image getImage(String imageName, String path);

    /**
     * Get an image, loaded from a custom location.
     *
     * @param imageName the full file name.<br>
     * For example for loading a file ABC.gif, you should pass "ABC.gif".
     * @param url the URL of the directory containing the <code>imageName</code> file.
     * @return the Image corresponding to "url/imageName", or null if not found
     */
    public Image getImage(String imageName, URL url);

    /**
     * Set the current namespace of the resources.
     * Clears all cached resources.
     */
    public void setNamespace(String namespace);
    public void setLocale(Locale locale);

    /**
     * Set the search path from which images and bundles should be loaded from.
     * By default it is <code>null</code>.
     */
    public void setSearchPath(URL path);

    /**
     * Allows reading a resource file (or set of files) from a ZIP archive.
     * The user should pass a basic name for the zip file (without locale) and a
     * path to the archive file.
     * The content of the zip file is coalesced into the resources cache to work with
     * all loading and caching facilities.
     */
    public boolean getResourceArchive(String baseName, Locale locale, String SearchPath);

    /**
     * Same as <code>getResourceArchive(baseName, Locale.getDefault(), path)</code>,
     * using the default location if <code>SearchPath</code> is null.
     * @see #setSearchPath
     * @see #getResourceArchive
     */
    public boolean getResourceArchive(String baseName, URL SearchPath);

    /**
     * Load a zip archive.
     * @param baseName the archive name. the language extension will be concatenated.
     * @param useSearchPath if true uses the defined searchpath, otherwise ignores it.
     * @return true on success.
     * @see #setSearchPath
     * @see #getResourceArchive(String)
     */
    public boolean getResourceArchive(String baseName, boolean useSearchPath);

    /**
     * Load a zip archive.
     * The archive is looked up in the search path first; if it is not found
     * there, the default location is used.
     * @return true on success.
     * @see #setSearchPath
     * @see #getResourceArchive(String, boolean)
     */
    public boolean getResourceArchive(String baseName);

    /**
     * Get a bundle for the current default locale.
     * @param baseName the bundle name. the language extension will be concatenated.
     * @param useSearchPath if true uses the defined searchpath, otherwise ignores it.
     * @see #getBundle
     */
    public STBundle getBundle(String baseName, boolean useSearchPath);

    /**
     * Load a bundle explicitly from the specified path.
     * The bundles of all variants of the locale are loaded, each more specific
     * bundle falling back to the next less specific one.
     * @param baseName base name of the file to load.
     * @param locale the locale whose variants are appended to the base name after "_"
     * @param path the location of the bundle files, or null for the default location.
     */
    public STBundle getBundle(String baseName, Locale locale, String path);

    /**
     * Load a bundle explicitly from a URL, for the current default locale.
     * @param url the location of the bundle files, or null for the default location.
     * @see #getBundle(String, Locale, String)
     */
    public STBundle getBundle(String baseName, URL url);
 

}
