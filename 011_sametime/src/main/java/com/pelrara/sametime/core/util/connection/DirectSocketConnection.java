/*
 * Opens a direct socket while keeping the JVM-wide SOCKS proxy system properties out of the way,
 * so the connection does not go through SOCKS. safeGetSocket first tries to enable a browser
 * privilege through a class found by reflection, pausing the initializer around that call. It then
 * saves and removes the proxy properties, lets the superclass create the socket, and puts the
 * properties back on both success and failure. close restores them as well if they are still
 * removed.
 */
package com.pelrara.sametime.core.util.connection;

import com.pelrara.sametime.core.util.Debug;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Properties;

public class DirectSocketConnection extends SocketConnection {
    /**
     * A non-null savedProxyHost means the proxy properties are currently removed and still need to
     * be put back.
     */
    String savedProxyHost = null;
    String savedProxyPort = null;

    /**
        If necessary enable() netscape privileges.

        @param host host name

        @return the address of the host
    */
    protected InetAddress resolveAddress(String host, ConnectionInitializer ci)
            throws IOException {
        // In a netscape browser resolving the address requires priviledges
        try {
            // If this class or method is not present, the exception is only logged and work
            // continues without the privilege.
            Class priviledgeManagerClass = Class
                    .forName("netscape.security.PrivilegeManager");
            Class strClass = Class.forName("java.lang.String");
            Class[] enablePrivArgs = new Class[1];
            enablePrivArgs[0] = strClass;
            Method enablePriviledgeMeth = priviledgeManagerClass.getMethod(
                    "enablePrivilege", enablePrivArgs);
            Object[] args = new Object[1];
            args[0] = "30Capabilities";

            ci.pause();
            enablePriviledgeMeth.invoke(priviledgeManagerClass, args);
            ci.resume();
        } catch (Exception e) {
            Debug.printException(4, "Couldn't get netscape priviledge", e);
        }

        // Resolution runs whether or not the privilege step succeeded.
        return InetAddress.getByName(host);
    }

    /**
     *  Restores the socksProxyHost and socksProxyPort
     *
     */

    void restoreProxySettings() throws SecurityException {
        Debug.println(5, "restoreProxySettings called");
        // Clearing savedProxyHost afterwards makes a second call do nothing, so the restore here
        // and the one in close never apply the values twice. The port is written back only if one
        // was saved.
        if (savedProxyHost != null) {
            Properties sysProps = System.getProperties();
            sysProps.put("socksProxyHost", savedProxyHost);
            if (savedProxyPort != null)
                sysProps.put("socksProxyPort", savedProxyPort);
            System.setProperties(sysProps);
            savedProxyHost = null;
        }
    }

    public DirectSocketConnection(int soTimeout, long timeout) {
        super(soTimeout, timeout);
        savedProxyPort = null;
    }

    public DirectSocketConnection(String host, int port, long timeout) {
        super(host, port, timeout);
    }

    protected Socket safeGetSocket(String host, int port,
            ConnectionInitializer ci) throws IOException {

        try {
            Class priviledgeManagerClass = Class
                    .forName("netscape.security.PrivilegeManager");
            Class strClass = Class.forName("java.lang.String");
            Class[] enablePrivArgs = new Class[1];
            enablePrivArgs[0] = strClass;
            Method enablePriviledgeMeth = priviledgeManagerClass.getMethod(
                    "enablePrivilege", enablePrivArgs);
            Object[] args = new Object[1];
            args[0] = "30Capabilities";

            ci.pause();
            enablePriviledgeMeth.invoke(priviledgeManagerClass, args);
            ci.resume();
        } catch (Exception e) {
            Debug.printException(4, "Couldn't get netscape priviledge", e);
        }

        Socket socket;

        // try creating the socket.
        try {
            // Removal sits inside the try so that a failure in removal or in socket creation still
            // restores the properties. Any Throwable is turned into a plain IOException, and the
            // original cause is only logged.
            removeProxySettings();
            socket = super.safeGetSocket(host, port, ci);
        } catch (Throwable e2) {
            Debug.println("safeGetSocket:Exception " + e2);
            restoreProxySettings();
            throw new IOException("Exception while trying to open socket");
        }

        // restore the proxy settings.
        restoreProxySettings();

        return socket;
    }

    /**
     * Close the connection and restore the proxy settings if needed.
     */
    public void close() {
        super.close();
        // After safeGetSocket returns, the settings are already restored and savedProxyHost is
        // null, so this restores only when a removal has not yet been undone.
        if (savedProxyHost != null)
            restoreProxySettings();
    }

    /**
     *  Removes the socksProxyHost and socksProxyPort
     *
     */

    void removeProxySettings() throws SecurityException {
        Debug.println(5, "removeProxySettings called");
        Properties sysProps = System.getProperties();

        // Both values are read before anything is removed. With no host set, nothing is removed
        // and savedProxyHost stays null.
        savedProxyHost = (String) sysProps.get("socksProxyHost");
        savedProxyPort = (String) sysProps.get("socksProxyPort");

        // remove the proxy Host/Port and restore it later
        // if the host is available.
        // This is to insure that SOCKS is not used while
        // opening the socket directly.

        if (savedProxyHost != null) {
            // The port is removed only together with a host; a port set without a host is left in
            // place.
            sysProps.remove("socksProxyHost");
            sysProps.remove("socksProxyPort");
            System.setProperties(sysProps);
        }
    }
}
