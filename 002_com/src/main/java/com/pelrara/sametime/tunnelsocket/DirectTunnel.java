/*
 * Direct-connection configuration that fixes the type to DIRECT and passes everything else to
 * TunnelBase.
 */
package com.pelrara.sametime.tunnelsocket;

import java.io.Serializable;
import java.net.URL;

public class DirectTunnel extends TunnelBase  implements Serializable {
	
	public DirectTunnel(DirectTunnel another) {
		super(another);
	}

	public DirectTunnel(URL host, long timeOut,
			TunnelOptionSetting[] sockOpts) {
		super(ConnectionType.DIRECT, host, timeOut, sockOpts);
	}
	
}
