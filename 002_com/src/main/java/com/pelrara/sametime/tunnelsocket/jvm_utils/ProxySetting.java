package com.pelrara.sametime.tunnelsocket.jvm_utils;

import com.pelrara.sametime.util.pac.ProxyInfo;

/**
 * Proxy description; type indexes typeNames (0 DIRECT to 3 SOCKS) and method indexes methodNames
 * (0 MANUAL, 1 AUTO).
 */
public class ProxySetting implements ProxyInfo {
	
	protected String host = null;
	protected int port = 0;
	protected int type = 0;
	protected int method = 0;

	protected String scriptUrl = null;
	protected String pacUrl = null;

	// names of the system properties a subclass's host and port come from
	protected String hostProperty = null;
	protected String portProperty = null;

	private static final String[] typeNames = { "DIRECT", "HTTP", "HTTPS", "SOCKS"
	};
	
	private static final String[] methodNames = { "MANUAL", "AUTO"
	};

	/**
	 * A null or empty string gives 0; non-numeric text still throws NumberFormatException.
	 */
	protected static int parsePort(String num) {
		int retval = 0;
		if (num != null && num.length() > 0) {
			retval = Integer.parseInt(num);
		}
		return retval;
	}

    /**
     * A type or method outside the name arrays throws ArrayIndexOutOfBoundsException.
     */
    public String toString() {
        return typeNames[type] + " " + getHost() + ":" + getPort()  
			+ " [" + methodNames[method] + "]";
    }

	/**
	 * A type outside 0 to 3 throws ArrayIndexOutOfBoundsException.
	 */
	public String getTypeName() {
		return typeNames[type];
	}

	public String getPacUrl() {
		return pacUrl;
	}

	public String getScriptUrl() {
		return scriptUrl;
	}

	/**
	 * Sets method, the index into methodNames.
	 */
	public void setSource(int meth) {
		method = meth;
	}

	public int getMethod() {
		return method;
	}
	
	public int getType() {
		return type;
	}

	public int getPort() {
		return port;
	}

	/**
	 * Never null; an unset host gives "", so callers may call length() without a check.
	 */
	public String getHost() {
		return ((host != null) ? host : "");
	}

	public boolean isValid() {
		boolean isValid = false;
		
		// a direct connection needs no host or port
		if (getType() == 0) {
			isValid = true;
		}
		else {
			// Any non-direct type needs a non-empty host and a positive port.
			if (getHost().length() > 0 && getPort() > 0) {
				isValid = true;
			}
		}
		return isValid;
	}

	public ProxySetting(String host, int port, int type) {
		this.host = host;
		this.port = port;
		this.type = type;
	}

	/**
	 * A DIRECT setting with no host or port, which isValid accepts.
	 */
	public ProxySetting() {
		this(null, 0, 0);
	}
}
