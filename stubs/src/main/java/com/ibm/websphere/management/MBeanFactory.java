// Stand-in for the application server's MBeanFactory (not served by Maven Central): registers the
// collaborator's object in the platform MBean server's default domain as type=<type>,name=<id>,
// with the object's *MBean interface as management interface (the descriptor file is not read).
package com.ibm.websphere.management;

import javax.management.ObjectName;
import javax.management.StandardMBean;

public class MBeanFactory
{
	private final AdminService adminService;

	MBeanFactory(AdminService adminService)
	{
		this.adminService = adminService;
	}

	public ObjectName activateMBean(String type, UserMBeanCollaborator collaborator, String id, String descriptor)
			throws Exception
	{
		Object impl = collaborator.getObject();
		Class mbeanInterface = null;
		for (Class c : impl.getClass().getInterfaces())
		{
			if (c.getName().endsWith("MBean")) mbeanInterface = c;
		}
		ObjectName name = new ObjectName(adminService.getServer().getDefaultDomain() + ":type=" + type + ",name=" + id);
		return adminService.getServer().registerMBean(new StandardMBean(impl, mbeanInterface), name).getObjectName();
	}

	public void deactivateMBean(ObjectName name) throws Exception
	{
		adminService.getServer().unregisterMBean(name);
	}
}
