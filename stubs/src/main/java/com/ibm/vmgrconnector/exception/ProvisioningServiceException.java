// Stand-in for the video manager connector's provisioning error (not served by Maven Central).
package com.ibm.vmgrconnector.exception;

public class ProvisioningServiceException extends Exception
{
	private final String provisioningErrorCode;

	public ProvisioningServiceException(String provisioningErrorCode, String message)
	{
		super(message);
		this.provisioningErrorCode = provisioningErrorCode;
	}

	public String getProvisioningErrorCode()
	{
		return provisioningErrorCode;
	}
}
