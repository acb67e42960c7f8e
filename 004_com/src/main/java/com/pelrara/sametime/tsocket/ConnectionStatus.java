package com.pelrara.sametime.tsocket;

import com.pelrara.sametime.diagnostics.STDiagnostics;
import com.pelrara.sametime.status.StatusService;
import com.pelrara.sametime.status.event.StatusEvent;

/**
 * ConnectionStatus defines a set of utility methods to generate status events
 * based on changes to a TunnelConnection.
 */
public class ConnectionStatus
{
    private static final STDiagnostics diagnostics =
        STDiagnostics.createDiagnostics("ConnectionStatus");

    //###########################################################################
    // Status Definitions
    //###########################################################################

    /**
     * A message has been sent to the client when a connection type is skipped.
     */
    public static final String STATUS_SKIP = new String("ConnectionSkip");

    /**
     * A message has been sent to the client to describe connection parameters.
     */
    public static final String STATUS_OPTION =
        new String("ConnectionOption");

    /**
     * A message has been sent to the client when attempting to establish a
     * connection.
     */
    public static final String STATUS_INIT = new String("ConnectionInit");

    /**
     * A message has been sent to the client when a connection attempt has
     * failed.
     */
    public static final String STATUS_FAIL = new String("ConnectionFail");

    /**
     * A message has been sent to the client when a connection attempt has
     * succeeded.
     */
    public static final String STATUS_OPENED =
        new String("ConnectionOpen");

    /**
     * A message has been sent to the client when all connection attempts
     * have failed.
     */
    public static final String STATUS_ALL_FAIL =
        new String("ConnectionAllFail");

    /**
     * A message has been sent to the client when the connection is temporarily
     * lost. The connection will be restored after the system attempts several
     * retry attempts.
     */
    public static final String STATUS_WARNING =
        new String("ConnectionWarning");

    /**
     * A message has been sent to the client when the connection has been
     * reestablished.
     */
    public static final String STATUS_RESTORED =
        new String("ConnectionRestored");

    /**
     * A message has been sent to the client when the connection has failed.
     */
    public static final String STATUS_LOST = new String("ConnectionLost");

    //###########################################################################
    // Status Methods
    //###########################################################################

    /**
     * Notify the status service that the client has skipped
     * the indicated connection type.
     *
     * @param service the status service.
     * @param type the connection type.
     * @param host a string description of the connection host.
     * @see TunnelConnection#type()
     */
    public static void connectionSkip(StatusService service, int type,
        String host)
    {
        // Traced even when service is null, so diagnostics record the skip though no event is
        // fired.
        diagnostics.traceOutput("connectionSkip: type " + type + ", host " +
            host);
        // A null service is allowed; every method here then only traces and fires nothing.
        if (service != null) {
            // Event arguments are the type boxed as Integer then the host string, in that order;
            // listeners read them by position.
            service.fireStatusEvent(new StatusEvent(STATUS_SKIP,
                new Object[] {new Integer(type), host}));
        }
    }

    /**
     * Notify the status service about connection parameters.
     *
     * @param service the status service.
     * @param connection the connection option.
     * @see TunnelConnection
     */
    public static void connectionOption(StatusService service,
        TunnelConnection connection)
    {
        diagnostics.traceOutput("connectionOption: " + connection);
        // Only the service may be null; connection is dereferenced here, so a null connection
        // throws.
        if (service != null) {
            // Arguments are type, the connection's string form and its open timeout in
            // milliseconds as a Long, in that order.
            service.fireStatusEvent(new StatusEvent(STATUS_OPTION,
                new Object[] {new Integer(connection.type()),
                    connection.toString(),
                    new Long(connection.timeout())}));
        }
    }

    /**
     * Notify the status service that the client is attempting to establish a
     * connection.
     *
     * @param service the status service.
     * @param connection the connection to establish.
     * @see TunnelConnection
     */
    public static void connectionInit(StatusService service,
        TunnelConnection connection)
    {
        diagnostics.traceOutput("connectionInit: " + connection);
        if (service != null) {
            // Same argument layout as the option event: type, string form, timeout.
            service.fireStatusEvent(new StatusEvent(STATUS_INIT,
                new Object[] {new Integer(connection.type()),
                    connection.toString(), new Long(connection.timeout())}));
        }
    }

    /**
     * Notify the status service that the client has established a connection.
     *
     * @param service the status service.
     * @param connection the connection established.
     * @see TunnelConnection
     */
    public static void connectionOpened(StatusService service,
        TunnelConnection connection)
    {
        diagnostics.traceOutput("connectionOpened: " + connection);
        if (service != null) {
            // Carries only type and string form; no timeout is sent once the connection is open.
            service.fireStatusEvent(new StatusEvent(STATUS_OPENED,
                new Object[] {new Integer(connection.type()),
                    connection.toString()}));
        }
    }

    /**
     * Notify the status service that the client has failed to establish a
     * connection.
     *
     * @param service the status service.
     * @param connection the connection attempted.
     * @see TunnelConnection
     * @see StatusEvent#LEVEL_WARNING
     */
    public static void connectionFailed(StatusService service,
        TunnelConnection connection)
    {
        diagnostics.traceOutput("connectionFailed: " + connection);
        if (service != null) {
            // Unlike the earlier events this one sets LEVEL_WARNING and a last argument of 2; the
            // warning, restored and lost events pass 1 there.
            service.fireStatusEvent(new StatusEvent(STATUS_FAIL,
                new Object[] {new Integer(connection.type()),
                    connection.toString(), new Long(connection.timeout())},
                StatusEvent.LEVEL_WARNING, 2));
        }
    }

    /**
     * Placeholder for notifying that all connection attempts have failed;
     * does nothing.
     *
     * @param service the status service.
     */
    public static void connectionAllFail(StatusService service)
    {
    }

    /**
     * Notify the status service of a change in the connection status that is
     * of possible interest to the user.
     *
     * @param service the status service.
     * @param connection the connection that has failed.
     * @param min the minimum time, in milliseconds, the system is willing to
     * wait for a connection to be restored.
     * @param max the maximum time, in milliseconds, the system is willing to
     * wait for a connection to be restored.
     * @param retries the number of recent retry attempts which have failed.
     * @see TunnelConnection
     * @see StatusEvent#LEVEL_WARNING
     */
    public static void connectionWarning(StatusService service,
        TunnelConnection connection, long min, long max, int retries)
    {
        // The trace text puts no space between each label and its value, for example ", min15000".
        StringBuffer buffer = new StringBuffer("connectionWarning: ");
        buffer.append(connection.toString());
        buffer.append(", min" + min);
        buffer.append(", max" + max);
        buffer.append(", retries" + retries);
        diagnostics.traceOutput(buffer.toString());
        if (service != null) {
            // Times are passed in whole seconds by integer division: min 15000 ms gives 15 and
            // 1999 ms would give 1. Retries is widened to Long.
            service.fireStatusEvent(new StatusEvent(STATUS_WARNING,
                new Object[] {new Long(min / 1000), new Long(max / 1000),
                    connection.toString(), new Long(retries)},
                StatusEvent.LEVEL_WARNING, 1));
        }
    }

    /**
     * Notify the status service that a connection that had failed has been
     * successfully restored.
     *
     * @param service the status service.
     * @param connection the connection that has been restored.
     * @param duration the number of milliseconds since this connection had
     * been successfully used.
     * @param retries the number of recent retry attempts.
     * @see TunnelConnection
     * @see StatusEvent#LEVEL_INFO
     */
    public static void connectionRestored(StatusService service,
        TunnelConnection connection, long duration, int retries)
    {
        StringBuffer buffer = new StringBuffer("connectionRestored: ");
        buffer.append(connection.toString());
        buffer.append(", duration" + duration);
        buffer.append(", retries" + retries);
        diagnostics.traceOutput(buffer.toString());
        if (service != null) {
            // Argument order differs from the warning event: string form first, then retries, then
            // duration in whole seconds, so 61500 ms gives 61.
            service.fireStatusEvent(new StatusEvent(STATUS_RESTORED,
                new Object[] {connection.toString(),
                    new Long(retries), new Long(duration / 1000)},
                StatusEvent.LEVEL_INFO, 1));
        }
    }

    /**
     * Notify the client that the connection has failed.
     *
     * @param service the status service.
     * @param e connection failure that cannot be recovered.
     * @see StatusEvent#LEVEL_ERROR
     */
    public static void connectionLost(StatusService service, Exception e)
    {
        // The trace runs before the null check on service; e itself must not be null, since its
        // message is read when a service is present.
        diagnostics.traceOutput("connectionLost: exception: " + e);
        if (service != null) {
            // The only event sent at LEVEL_ERROR; its sole argument is the exception's localized
            // message.
            service.fireStatusEvent(new StatusEvent(STATUS_LOST,
                new Object[] {e.getLocalizedMessage()},
                StatusEvent.LEVEL_ERROR, 1));
        }
    }
}
