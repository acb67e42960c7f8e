// Stand-in for the application server's AdminServiceFactory (not served by Maven Central):
// one AdminService and one MBeanFactory over the JVM's platform MBean server.
package com.ibm.websphere.management;

public class AdminServiceFactory
{
	private static final AdminService adminService = new AdminService();
	private static final MBeanFactory mbeanFactory = new MBeanFactory(adminService);

	public static AdminService getAdminService()
	{
		return adminService;
	}

	public static MBeanFactory getMBeanFactory()
	{
		return mbeanFactory;
	}
}
