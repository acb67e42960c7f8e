package com.pelrara.sametime.util;

import com.pelrara.sametime.core.util.StaticProps;
import com.pelrara.sametime.diagnostics.STDiagnostics;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.MissingResourceException;
import java.util.Properties;

/**
 *           Utility class for loading native libraries.
 *          
 */

public class STNativeLibLoader implements STNativeLibResourceKeys 	
{
	private static STDiagnostics diagnostics = null;

	private static String LIBRARY_NAMES_FILE = "/STNativeResources.properties";
	private static Object mutex = new Object();
	private static Properties libraryNames = null;

	private static String TEMPORARY_FILE_PREFIX 		= "st_";
	private static String DEFAULT_SAVE_DIRECTORY 		= "SametimeMeetings";
	private static String DEFAULT_NATIVE_LIB_DIRECTORY 	= "NativeLibraries";

	static
	{
		diagnostics = STDiagnostics.createDiagnostics("STNativeLibLoader1");
	}
	
	/**
	 * Load a native library.  Reads in library names from the default file if the file hasn't been loaded.
	 * Gets the library name from the file based on the name passed in.  If found, installs the library in the default location.
	 * System.load().
	 * @param libName the app share library key to load from STNativeResources.properties
	 * @throws UnsatisfiedLinkError when unable to load this library.
	 */
	public static void loadNativeLib(String libName) throws UnsatisfiedLinkError, MissingResourceException {
		loadNativeLib(null, libName);
	}
	
	/**
	 * Load a native library.  Reads in library names from the default file if the file hasn't been loaded.
	 * Gets the library name from the file based on the name passed in.  If found, installs the library in the default location.
	 * System.load().
	 * @param locale the locale of the native library's saved location
	 * @param libName the app share library key to load from STNativeResources.properties
	 * @throws UnsatisfiedLinkError when unable to load this library.
	 */
	public static void loadNativeLib(String locale, String libName) throws UnsatisfiedLinkError, MissingResourceException 
	{	    	    
		String loadName = null;
		String tempName = null;
		// request link access from the Netscape privilege manager when running under Netscape
		try {
	    	String vendor = System.getProperty("java.vendor");
	    	if(vendor != null && vendor.indexOf("Netscape") != -1) {
					Class s_PrivilegeManager =
					    Class.forName("netscape.security.PrivilegeManager");
					s_PrivilegeManager.newInstance();
					Method s_enablePrivilege =
					    s_PrivilegeManager.getMethod("enablePrivilege",
														   new Class[] {String.class});
					s_enablePrivilege.invoke(s_PrivilegeManager,
													new Object[]
													{new String("UniversalLinkAccess")});
			}
		} catch (Exception e) {
			//an error denotes either we're not running under netscape or inability to run privilege manager
		}
		try
		{
			loadName = installNativeLibraryFromKey(getDefaultInstallLocation(locale), libName);
			// The path returned here is the extracted copy; if loading it fails with a link error,
			// a temporary copy of that file is tried next.
			System.load(loadName);
		}
		catch (MissingResourceException e)
		{
			diagnostics.errorOutput("STNativeLibLoader.loadNativeLib() Missing Resource: " + e);
			throw e;
		}
		catch (Exception e)
		{
			diagnostics.exceptionOutput("STNativeLibLoader.loadNativeLib()", e);
		}
		catch (UnsatisfiedLinkError e)
		{
			// A null load name means the failure came before any file was extracted, so there is
			// nothing to copy and the error is rethrown as is.
			if (loadName == null)
			{
				diagnostics.errorOutput("loadNativeLib() Error: " + e);
				throw e;
			}

			// A fresh copy under a new name is tried because the installed file may be held by
			// another process or refused by the loader.
			tempName = getTempNativeFile(loadName);
			if (tempName != null)
			{
				try
				{
					diagnostics.notifyOutput("Unable to load " + loadName + ".  Loading as " + tempName + ", instead.");
					System.load(tempName);
				}
				catch (Throwable t)
				{
					diagnostics.errorOutput("loadNativeLib() Error loading library: " + e + ".  Unable to load temp lib. " + t);
					// The original link error is rethrown rather than the temporary copy's
					// failure, so callers see the first cause.
					throw e;
				}
			}
			else
			{
				diagnostics.errorOutput("loadNativeLib() Error loading library, unable to generate temp lib. " + e);
				throw e;
			}
		}
	}

	/**
	 * Extracts the native library as specified by the key from the jar file and saves
	 * it to the specified directory.
	 * @param destinationDir the directory into which to save the native library
	 * @param nativeLibKey the key for the native library
	 * @returns the path to the extracted library
	 */
	public static String installNativeLibraryFromKey(String destinationDir, String nativeLibKey)
		throws MissingResourceException
	{
		String libName = null;
		libName = getNativeLibraryName(nativeLibKey);
		if (libName == null) {
			MissingResourceException ex = new MissingResourceException("Unable to determine native library name: "+nativeLibKey,
																	    null, null);
			ex.fillInStackTrace();
			throw ex;
		}
		return installNativeLibrary(destinationDir, libName);
	}
	/**
	 * Extracts the native library from the jar file and saves it to the specified dir.
	 * @param destinationDir the directory into which to save the native library.  Defaults to the
	 *        SametimeMeetings/NativeLibraries directory under the user's directory.
	 * @param nativeLibName the name of the native library to extract
	 * @returns the path to the extracted library
	 */
	public static String installNativeLibrary(String destinationDir, String nativeLibName)
		throws MissingResourceException
	{
	    
		InputStream inStream = null;
		FileOutputStream outStream = null;
		File destFile = null;
		boolean error = false;
		byte buffer[] = new byte[1024];
		String libPath = null;
		
		try {
			String tmpinstdir = null;
			// A null or empty directory falls back to the user directory plus
			// SametimeMeetings/NativeLibraries; for example "/home/u" gives
			// "/home/u/SametimeMeetings/NativeLibraries/".
			if (destinationDir == null || destinationDir.equals(""))
			    tmpinstdir = getNativeUserDirectory()+File.separator+DEFAULT_SAVE_DIRECTORY+File.separator+DEFAULT_NATIVE_LIB_DIRECTORY+File.separator;
			else 
			    tmpinstdir = destinationDir.endsWith(File.separator) ? destinationDir : destinationDir+File.separator;

			libPath = tmpinstdir+nativeLibName;

			diagnostics.notifyOutput("Install native library from " + STNativeLibLoader.class.getResource("/"+nativeLibName) + " to " + libPath);

			// create directory to hold library
		      new File(tmpinstdir).mkdirs();

		      destFile = new File(libPath);
		      // An existing file is never overwritten, so a stale or partial library at this path
		      // is reused as is.
		      if (!destFile.exists())
		      {
			    // save library to specified path
			    inStream = STNativeLibLoader.class.getResourceAsStream("/" + nativeLibName);
			    outStream = new FileOutputStream(destFile);
			    int bytesRead = 0;
			    while ((bytesRead = inStream.read(buffer)) != -1)
			      outStream.write(buffer, 0, bytesRead);
			 }
		}
		catch (Throwable e)
		{
			// Set before rethrowing so the finally block deletes the partly written file.
			error = true;
			MissingResourceException mre = null;
			if (e.getMessage() != null)
			    mre = new MissingResourceException("Unable to install native library "+nativeLibName+" "+e.getMessage(),
												   libPath,
												   null);
			else
			    mre = new MissingResourceException("Unable to install native library "+nativeLibName,
												   libPath,
												   null);
			mre.fillInStackTrace();
			
			throw mre;
		}
		finally
		{
			try
			{
				if (inStream != null)
					inStream.close();

				if (outStream != null)
				{
					outStream.flush();
					outStream.close();
				}

				// The file is deleted only after the output stream is closed, since an open handle
				// can block deletion on Windows.
				if (error && destFile != null && destFile.exists())
					destFile.delete();
			}
			catch (Exception e)
			{}
		}

		return libPath;
	}

	/** The full path to the Sametime installed native library **/
	public static String getPathForLibrary(String nativeLibKey) {
	    String tmpinstdir = null;
	    String nativeLibName = getNativeLibraryName(nativeLibKey);
	    
	    // The library name may be null for an unknown key, which leaves the text "null" at the end
	    // of the path.
	    tmpinstdir = getNativeUserDirectory()+File.separator+DEFAULT_SAVE_DIRECTORY+File.separator+DEFAULT_NATIVE_LIB_DIRECTORY+File.separator+nativeLibName;
	    return tmpinstdir;
	}
	
	private static String getDefaultInstallLocation(String locale)
	{
		String location = null;

		// A null locale skips the bundle, so the default user directory is used.
		if (locale != null)
		{
			try
			{
				STProperties bundle = STResourceBundle.getBundle(INSTALL_LOCATION_BUNDLE_NAME, locale);

				if (bundle != null)
				{
					location = bundle.getProperty(INSTALL_LOCATION, null);

					// A configured location that does not exist is discarded so the default
					// directory is used instead.
					if (location != null && !new File(location).exists()) 
					{
						diagnostics.notifyOutput("Installation location "+location+" doesn't exist.");
						location = null;
					}
				}
			}
			catch (Throwable e)
			{
				diagnostics.notifyOutput("Unable to open resource bundle "+INSTALL_LOCATION_BUNDLE_NAME+" cb "+locale);
			}
		}

		return location;
	}

	/**
	 * Gets the native library name associated with the specified key.
	 * @param String nativeLibKey  one of the native library keys defined in STNativeResources.properties
	 */
	public static String getNativeLibraryName(String nativeLibKey)
	{
		String libName = null;
		String baseName = null;
		loadNativeNames();

		baseName = libraryNames.getProperty(nativeLibKey);
		if (baseName != null)
		{
		    // On Unix and Mac OS X the OS name is appended as a suffix, for example base "foo"
		    // gives "foo-" plus m_osName; other systems get "foo.dll".
		    if (StaticProps.m_bUnixOS || StaticProps.m_bMacOSX) {
		        libName = baseName+ "-"+StaticProps.m_osName;
		    } else {
		        libName = baseName + ".dll";
		    }
		}
		else
			diagnostics.errorOutput("STNativeLibLoader.getNativeLibraryName() " + nativeLibKey + " doesn't exist.");

		return libName;
	}

	/**
	 * Loads names of native library from STNativeResources.properties file if it hasn't already been loaded.
	 **/
	private static void loadNativeNames()
	{
		InputStream in;
		// The names are read only once; a missing or unreadable file still leaves an empty,
		// non-null table, so later calls never retry.
		synchronized(mutex)
		{
			if (libraryNames == null)
			{
				in = null;
				libraryNames = new Properties();
				try
				{
					in = STNativeLibLoader.class.getResourceAsStream(LIBRARY_NAMES_FILE);
					if (in != null)
						libraryNames.load(in);
				}
				catch (Throwable t)
				{
					diagnostics.errorOutput("STNativeLibLoader.loadNativeNames() Error reading file. " + t);
				}
				finally
				{
					if (in != null)
					{
						try
						{
							in.close();
						}
						catch (Throwable t)
						{
							diagnostics.errorOutput("STNativeLibLoader.loadNativeNames() Error closing file. " + t);
						}
					}
				}
			}
		}
	}

	/**
	 * Copies the library to a temporary file that is deleted on exit.
	 * @param libPath the path of the library to copy
	 * @return the path of the temporary copy, or null if copying failed
	 */
	private static String getTempNativeFile(String libPath)
	{
		File nativeFile = null;
		FileInputStream inStream = null;
		FileOutputStream outStream = null;
		byte buffer[] = new byte[1024];
		int bytesRead = -1;

		try
		{
			nativeFile = File.createTempFile(TEMPORARY_FILE_PREFIX, null);
			// Marked for deletion when the JVM exits so temporary copies do not pile up.
			nativeFile.deleteOnExit();
		
			inStream = new FileInputStream(libPath);
			outStream = new FileOutputStream(nativeFile);
			while ((bytesRead = inStream.read(buffer)) != -1)
			{
				outStream.write(buffer, 0, bytesRead);
		}
			inStream.close();
			outStream.flush();
			outStream.close();
		} catch (Throwable ex) {
			// Any copy failure returns null, which the caller treats as "no temporary copy".
			nativeFile = null;
			diagnostics.errorOutput("STNativeLibLoader.getTempNativeFile() Error copying file. " + ex);
		}

		return (nativeFile != null) ? nativeFile.getAbsolutePath() : null;
	}

    /**
     * The user's home directory; on Windows Vista, its AppData\locallow subdirectory.
     */
	private static String getNativeUserDirectory() {
	    StringBuffer sb = new StringBuffer(System.getProperty("user.home"));
	    String osname = System.getProperty("os.name");
	    // Only an exact "Windows Vista" match, ignoring case, gets the AppData\locallow
	    // subdirectory; other Windows versions use the home directory itself.
	    if (osname.equalsIgnoreCase("Windows Vista")) {
	        sb.append(File.separator);
	        sb.append("AppData");
	        sb.append(File.separator);
	        sb.append("locallow");
	    }
	    return sb.toString();
	}
    
    public static String getDefaultSaveDirectoryLocation() {
        return getNativeUserDirectory() +
            File.separator + DEFAULT_SAVE_DIRECTORY + File.separator;
    }
}
