package com.pelrara.sametime.tunnelsocket.jvm_utils;

public class SocksProxySettings extends ProxySetting
{
	public static final String PORT_PROPERTY = "socksProxyPort";
	public static final String HOST_PROPERTY = "socksProxyHost";

	public SocksProxySettings( String host, int port )
	{
		// The property names replace the values passed to super as this object's host and port
		// fields.
		super( host, port, 3 );
		this.host = HOST_PROPERTY;
		this.port = PORT_PROPERTY;
	}

	public SocksProxySettings()
	{
		// The settings are read from the JVM system properties, for example those that
		// NetscapeVMHandler sets for SOCKS.
		this( System.getProperty( HOST_PROPERTY ),
		      ProxySetting.parsePort( System.getProperty( PORT_PROPERTY ) ) );
	}
} // end of class SocksProxySettings
