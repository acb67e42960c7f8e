// Stand-in for the video manager connector's room provisioning (not served by Maven Central):
// no video manager is connected here, so every request fails with a provisioning error.
package com.ibm.vmgrconnector.core;

import com.ibm.vmgrconnector.exception.ProvisioningServiceException;

public class ProvisioningService
{
	private static final ProvisioningService instance = new ProvisioningService();

	public static ProvisioningService getInstance()
	{
		return instance;
	}

	public String doProvisioning(String uuid, String actionType, String templates) throws ProvisioningServiceException
	{
		throw new ProvisioningServiceException("com.ibm.telephony.conferencing.error.ProvisioningUnavailable",
				"No video manager is connected");
	}
}
