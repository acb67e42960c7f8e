/*
 * Base SocketException for tunnel errors, so callers can catch either type.
 */
package com.pelrara.sametime.tunnelsocket;

import java.net.SocketException;

public class TunnelSocketException extends SocketException
{
    TunnelSocketException(String message) { super(message); }
    TunnelSocketException() { super(); }
}
