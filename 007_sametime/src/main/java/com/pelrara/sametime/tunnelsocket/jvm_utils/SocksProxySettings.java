/*
 * Proxy setting for SOCKS with type code 3, bound to the socksProxyHost and socksProxyPort system
 * properties.
 */
package com.pelrara.sametime.tunnelsocket.jvm_utils;

public class SocksProxySettings extends ProxySetting
{
	public static final String PORT_PROPERTY = "socksProxyPort";
	public static final String HOST_PROPERTY = "socksProxyHost";

	public SocksProxySettings( String host, int port )
	{
		super( host, port, 3 );
		hostProperty = HOST_PROPERTY;
		portProperty = PORT_PROPERTY;
	}

	/**
	 * Builds the setting from the current system properties, parsing the port through
	 * ProxySetting.parsePort.
	 */
	public SocksProxySettings()
	{
		this( System.getProperty( HOST_PROPERTY ),
		      ProxySetting.parsePort( System.getProperty( PORT_PROPERTY ) ) );
	}
} // end of class SocksProxySettings
