package com.ibm.telephony.conferencing;

/**
 * The credentials a conference request is made with: the user's name and the client id and
 * password of the application acting for it.
 */
public class Login
{
	private String name = null;
	private String clientId = null;
	private String clientPassword = null;

	/**
	 * Any of the three may be null; the getters return them as given.
	 */
	public Login(String name, String clientId, String clientPassword)
	{
		this.name = name;
		this.clientId = clientId;
		this.clientPassword = clientPassword;
	}

	public String getName()
	{
		return name;
	}

	public String getClientId()
	{
		return clientId;
	}

	public String getClientPassword()
	{
		return clientPassword;
	}
}
