/*
 * Loads a native library by name through System.loadLibrary. When the java.vendor property
 * contains "Netscape", it first tries to enable the UniversalLinkAccess privilege by reflection on
 * netscape.security.PrivilegeManager. MissingResourceException and UnsatisfiedLinkError are logged
 * and rethrown to the caller, while other exceptions are logged and swallowed. The loadLibrary
 * overloads end in loadNativeLib, and release does nothing.
 */
package com.pelrara.sametime.util;

import com.pelrara.sametime.diagnostics.Diagnostic;
import com.rallarex.ResourceResolver;

import java.lang.reflect.Method;
import java.util.MissingResourceException;

public class LibraryLoader implements Launchable
{
    // Log
    //
    private static Diagnostic           log                         =   null;
    private static Diagnostic           warnLog                     =   null;

    public void release()
    {

    }
    public static void loadNativeLib( String libRoot, String libName )
        throws MissingResourceException, UnsatisfiedLinkError
    {
        // for netscape, need to enable granular privileges
        //
        Class               privilegeClass                      =   null;
        Method              method                              =   null;

        try
        {
            // On other vendors the privilege step is skipped; any failure inside it is ignored, so
            // loading still proceeds.
            String navigatorCheck = System.getProperty("java.vendor");
            if ( ( navigatorCheck != null ) && ( navigatorCheck.indexOf("Netscape") != -1 ) )
            {
                privilegeClass = Class.forName("netscape.security.PrivilegeManager");
                privilegeClass.newInstance();
                
                // The String class object is looked up once and cached in stringClass for later
                // calls.
                Class tmpClass[] = { (stringClass == null ? (stringClass = loadClass("java.lang.String")) : stringClass) };
                method = ResourceResolver.findMethod( privilegeClass, "enablePrivilege", tmpClass );
                Object  tmpObject[] = { new String("UniversalLinkAccess")  };
                method.invoke( privilegeClass, tmpObject );
            }
        }
        catch ( Exception e )
        {
            // Privileges are optional; failures are ignored.
        }

        try
        {
            // The platform maps the bare name to a library file and searches the library path for
            // it.
            System.loadLibrary(libName);
        }
        catch ( MissingResourceException xError )
        {
            // MissingResourceException is a RuntimeException, so it must be caught before the
            // Exception clause below for it to be rethrown. UnsatisfiedLinkError is an Error, so
            // it passes that clause and reaches its own handler.
            log.info("STNativeLibLoader.loadNativeLib() Error: " + xError);
            throw xError;
        }
        catch ( Exception xError )
        {
            log.error("STNativeLibLoader.loadNativeLib()", xError);
        }
        catch ( UnsatisfiedLinkError xError )
        {
            log.info("STNativeLibLoader.loadNativeLib() Error: " + xError);
            throw xError;
        }
    }
    public static void loadLibrary( String fileName )
        throws MissingResourceException, UnsatisfiedLinkError
    {
        loadNativeLib(null, fileName);
    }

    /**
     * Loads the named library for a caller started in the given launch mode (see
     * Launchable.LAUNCH_MODE); the loading itself is the same in every mode.
     */
    public static void loadLibrary( String fileName, int launchMode )
        throws MissingResourceException, UnsatisfiedLinkError
    {
        loadLibrary(fileName);
    }

    /**
     * Turns ClassNotFoundException into the unchecked NoClassDefFoundError, so callers need no
     * checked-exception handling.
     */
    static Class loadClass(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch (ClassNotFoundException exception)
        {
            throw new NoClassDefFoundError(exception.getMessage());
        }
    }

    // Initialization.
    //
    static
    {
        log = Diagnostic.getDiagnostic("STNativeLibLoader1");
    }
    /**
     * Filled lazily by loadNativeLib and null until a Netscape run first needs it.
     */
    static Class stringClass;
}
