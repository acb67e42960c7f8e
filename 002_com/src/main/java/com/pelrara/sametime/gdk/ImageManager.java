package com.pelrara.sametime.gdk;

import com.rallarex.ResourceResolver;
import com.pelrara.sametime.diagnostics.Diagnostic;
import com.pelrara.sametime.util.STProperties;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * This class loads images from the class path or from a URL and caches
 * them by name. The images can be packaged into an ImageSource holding up
 * to three state images per group; a tint filter is applied to the hover
 * state.<P>
 *
 * The base URL passed to the constructor is used as the root when an
 * image is loaded from a URL; the sub path and image name are appended
 * to it.
 *
 */
public class ImageManager
{
	private String basePath = null;
	private String defaultPath = null;
	private MediaTracker tracker = null;

	/**
	 * Cached lazily so that the reflective lookup of String is done once.
	 */
	static Class stringClass;
	static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			// Turns the checked exception into an Error so that callers need no handler.
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

    private Hashtable cache = null;

   /**
    * This method caches an image to avoid re-loading each time a
    * computation is needed.
    *
    */
    protected void cacheImage(String url, Image image)
    {
        // The key is the bare image name without base or sub path, so the same name under
        // different paths shares one entry.
        getCache().put(url, image);
    }

   /**
    * This method retrieves a cached image from the url.
    *
    */
    protected Image getCachedImage(String url)
    {
        return (Image) getCache().get(url);
    }

   /**
    * This method lazy instantiates the cache, returning the
    * instance. This method is synchronized as it could be called
    * from multiple threads at one time.
    *
    */
    protected synchronized Hashtable getCache ()
    {
        // Only the lazy creation is guarded here; put and get rely on Hashtable's own
        // synchronization.
        if (null == cache)
            cache = new Hashtable();
        return cache;
    }


   /**
    * This method is called by loadImage to wait until a newly loaded
    * image is ready.
    *
    */
	protected void prepareImage(Image image) {
		try {
			if (tracker != null) {
				// Every image uses ID 0, and waitForAll also waits for any image still loading
				// from earlier calls.
				tracker.addImage(image, 0);
				tracker.waitForAll();
			}
		} catch (Exception ignore) {
            // Failures are only logged, so loadImage still caches and returns the image.
            logger.error( "prepImage", ignore);
        }
	}

	/**
	 * This method retrieves an image from a URL.
	 *
	 * @param url The URL to the image location
	 */
	protected Image loadFromUrl(String url)
	{
		Image image = null;
		Toolkit toolkit = null;
		Class netscapePrivilegeManagerClazz = null;
		Method enableMethod = null;
		Object[] enableArguments = null;
		Class[] enablePrivilegeSignature = null;

		try
		{
			String vendorName = System.getProperty("java.vendor");
			// The privilege request is made only under a Netscape VM. Any failure is ignored and
			// the load is attempted anyway.
			if ((vendorName != null)
				&& (vendorName.indexOf("Netscape") != -1))
			{

				//load the netscape privilege manager class
				netscapePrivilegeManagerClazz = Class.forName(
					"netscape.security.PrivilegeManager");
				//instantiate the netscape privilege manager
				netscapePrivilegeManagerClazz.newInstance();
				//create the signature for the enable privilege method
				enablePrivilegeSignature = new Class[1];
				enablePrivilegeSignature[0] = (stringClass == null) ? (stringClass = classForName("java.lang.String")) : stringClass;
				//get the enable method
				enableMethod = ResourceResolver.findMethod(
					netscapePrivilegeManagerClazz,
					"enablePrivilege",
					enablePrivilegeSignature);
				//create the arguments for the call
				enableArguments = new Object[1];
				enableArguments[0] = new String("30Capabilities");
				//invoke the method
				enableMethod.invoke(netscapePrivilegeManagerClazz, enableArguments);
			}
		} catch (ClassNotFoundException e) {
			// privilege manager not available; continue
		} catch (Exception e) {
			// ignore and continue
		}

		try {
            toolkit = Toolkit.getDefaultToolkit();
			// Toolkit.getImage loads asynchronously. A malformed URL is logged and null is
			// returned.
			image = toolkit.getImage(new URL(url));

        } catch (Exception e) {
            logger.error("getImageFromURL", e);
		}
		return image;
	}

	protected Image loadFromClassPath(String url)
	{
		InputStream inputStream = null;
		Image image = null;
		int available = 0;
		byte[] dataByte = null;
		URL resURL = null;

		try {
			// All resource paths must start with a forward slash (/).
			if (url.startsWith("/") == false) {
			    // Adds the leading slash that resource paths require.
			    url = "/" + url;
			}

            resURL = ResourceResolver.findResourceUrl(getClass(), url);
            if (resURL != null) {
                image = Toolkit.getDefaultToolkit().getImage(resURL);
            }
            else {
                inputStream = ResourceResolver.openResourceStream(getClass(), url);
                if (null != inputStream) {
                    available = inputStream.available();
                    dataByte = new byte[available];
                    inputStream.read(dataByte);
                    image = Toolkit.getDefaultToolkit().createImage(dataByte);
                }
            }

		} catch (Exception e) {
				logger.error("getImageFromClassPath " + url , e);
		}

		return image;
	}

	public Image loadImage(String baseUrl, String subUrl, String url)
	{
		Image image = null;

        // return any cached image
        image = getCachedImage(url);
        // A cache hit returns before any path is built, so baseUrl and subUrl are ignored for a
        // cached name.
        if (null != image)
            return image;

        // Try to load it from class path first.
        if ((null != subUrl) && (true != subUrl.endsWith("/"))) {
            // Ensures the sub path and the name join as "sub/name".
            subUrl += "/";
        }

        if (null != subUrl) {
            image =  loadFromClassPath(subUrl + url);
        }
        else {
            image =  loadFromClassPath(url);
        }

        // Try to load it from the url
        if (null == image) {
            if ((null != baseUrl) && (true != baseUrl.endsWith("/"))) {
                baseUrl += "/";
            }

            if (null != subUrl) {
                image = loadFromUrl(baseUrl + subUrl+ url);
            }
            else {
                image = loadFromUrl(baseUrl + url);
            }
        }

        if (null != image) {
            // Only non-null images are waited on and cached, so a failed name is retried on the
            // next call.
            prepareImage(image);
            cacheImage(url, image);
        }

        return image;
	}

	public ImageSource createImageSet(int width, int height, Vector imageGroups,
		String baseUrl, String subUrl)
	{

		Enumeration iterator = null;
		String imageGroup = null;
		StringTokenizer tokenizer = null;
		Image[] stateImages = null;
		int index = 0;

		ImageSource imageSource = new ImageSource(new Dimension(width,height));
		for (iterator = imageGroups.elements(); iterator.hasMoreElements(); ) {
			// get the tokenizer
			imageGroup = (String)iterator.nextElement();
			tokenizer = new StringTokenizer(imageGroup, " ,;:\t");
			// Slots follow STATE_NORMAL, STATE_HOVER and STATE_PRESSED, so tokens are given in
			// that order.
			stateImages = new Image[3];
			index = 0;

			try {
				// load images until the tokens or the group slots run out
				while (true) {
					// The loop ends when the tokens run out or a fourth token overruns the array,
					// so extra tokens are ignored. "a.gif,b.gif" gives normal a, hover b and
					// pressed null.
					stateImages[index] = loadImage(baseUrl, subUrl, tokenizer.nextToken());
					index++;
				}
			} catch (Exception e) {
				// let the fall out go
			}

			// If the first image failed to load, addImages drops this whole group.
			imageSource.addImages(stateImages);
		}

		ColorTintFilter filter = new ColorTintFilter();
	    filter.setTintColor(SystemColor.control);
	    // Runs after all groups are added, so the tint reaches the hover image of every group.
	    imageSource.applyFilter2(ImageSource.STATE_HOVER, filter, tracker);

		return imageSource;
	}

	public ImageSource createImageSet(int width, int height, Vector imageGroups)
	{
		return createImageSet(width, height, imageGroups,
	                               basePath, defaultPath);
	}

	public ImageSource loadImageSet(String prefix, String baseUrl, String subUrl, STProperties stProperties)
	{
		int width=0;
		int height=0;
		int imageGroupCount = 0;
		Vector imageGroups = new Vector();

		// get the dimension of the image set
		width = stProperties.getIntProperty(prefix + "Width", 0);
		// Missing width or height properties default to 0 and become the base size.
		height = stProperties.getIntProperty(prefix + "Height", 0);

		// get the image group count
		imageGroupCount = stProperties.getIntProperty(prefix + "ImageGroupCount", 0);

		// Group properties are numbered from 1 to ImageGroupCount inclusive.
		for(int index = 1; index <= imageGroupCount; index++) {
			imageGroups.addElement(stProperties.getProperty(prefix + "ImageGroup" + index));
		}

		// create the images in the image set
		return createImageSet(width, height, imageGroups, baseUrl, subUrl);
	}


	public ImageSource loadImageSet(String prefix, STProperties stProperties)
	{
		return loadImageSet(prefix, basePath, defaultPath, stProperties);
	}

	public ImageManager(String baseUrl, String subUrl)
	{
		this.basePath = baseUrl;
		this.defaultPath = subUrl;
		tracker = new MediaTracker(new RenderingComponent());
	}

	public ImageManager(String baseUrl)
	{
		this(baseUrl, null);
	}

    /** Logging/Tracing */
	static private Diagnostic logger = null;

    static
    {
        logger = Diagnostic.getDiagnostic("IconManager1");
    }

}
