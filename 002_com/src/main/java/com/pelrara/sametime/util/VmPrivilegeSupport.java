package com.pelrara.sametime.util;

import com.pelrara.sametime.diagnostics.Diagnostic;
import com.rallarex.ResourceResolver;

import java.lang.reflect.Method;

/**
 * <p>Title: VmPrivilegeSupport</p>
 * <p>Description: when running under a Netscape VM, holds the PrivilegeManager, its
 * enablePrivilege method and the argument arrays for requesting privileges.</p>
 */
public class VmPrivilegeSupport
{
    private static Diagnostic vmSecurityLog = null;
    /** Netscape's PrivilegeManager class, when available. */
    public static Class privilegeManagerClass = null;
    static Object privilegeManager = null;
    public static Method enablePrivilegeMethod = null;
    static Class[] enablePrivilegeParamTypes = null;
    public static Object[] capabilityArgs = null;
    public static Object[] fileAccessArgs = null;
    public static Object[] execAccessArgs = null;
    public static Object[] clipboardAccessArgs = null;
    public static boolean netscapeDetected = false;

    /**
     * Runs once on class load; on any other VM every field stays null and netscapeDetected stays
     * false.
     */
    static
    {
        vmSecurityLog = Diagnostic.getDiagnostic( "VMSecurity" );
        vmSecurityLog.setEnabledIfUnfiltered( false );

        // if Netscape VM is detected, then prepare privilege requests
        try
        {
            String jVendor = System.getProperty("java.vendor");
            // Detection only checks that the vendor property contains "Netscape".
            boolean isNetscape = ( ( jVendor != null ) && ( jVendor.indexOf("Netscape") != -1 ) );
            if ( isNetscape )
            {
                // Set before the reflective calls, so it stays true even if loading
                // PrivilegeManager fails.
                netscapeDetected = true;
                // under netscape VM, build a manager to acquire priviledges
                privilegeManagerClass = Class.forName("netscape.security.PrivilegeManager");
                privilegeManager = privilegeManagerClass.newInstance();
                enablePrivilegeParamTypes =  new Class[1];
                enablePrivilegeParamTypes[0] = String.class;
                // Callers invoke this method with one of the argument arrays below, each holding a
                // single privilege name.
                enablePrivilegeMethod = ResourceResolver.findMethod( privilegeManagerClass, "enablePrivilege", enablePrivilegeParamTypes );
                capabilityArgs = new Object[1];
                capabilityArgs[0] = new String( "30Capabilities" );
                fileAccessArgs = new Object[1];
                fileAccessArgs[0] = new String( "UniversalFileAccess" );
                execAccessArgs = new Object[1];
                execAccessArgs[0] = new String( "UniversalExecAccess" );
                clipboardAccessArgs = new Object[1];
                clipboardAccessArgs[0] = new String( "UniversalSystemClipboardAccess" );
            }
        }
        catch (java.lang.ClassNotFoundException cnfe)
        {
            // PrivilegeManager is not available; ignore it.
        }
        catch (java.lang.Exception e)
        {
            // Other failures after detection leave the later fields null; callers must check them
            // before use.
            vmSecurityLog.debug( "VMSecurity: unable to gain 30Capabilities and Universal File Access privileges: " + e );
        }
    }
}
