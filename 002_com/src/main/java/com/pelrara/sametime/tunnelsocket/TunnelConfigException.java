/*
 * Checked socket exception used for invalid tunnel configuration.
 */
package com.pelrara.sametime.tunnelsocket;

public class TunnelConfigException extends TunnelSocketException
{
    TunnelConfigException(String message)  {super(message); }
    TunnelConfigException() {super();}
}
