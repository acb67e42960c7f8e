/*
 * Unchecked error type for tunnel socket failures, with optional message.
 */
package com.pelrara.sametime.tunnelsocket;

public class TunnelSocketError extends Error
{
    TunnelSocketError(String message)  {super(message); }
    TunnelSocketError() {super();}
}
