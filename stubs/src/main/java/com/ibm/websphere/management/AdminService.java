// Stand-in for the application server's AdminService (not served by Maven Central):
// hands queries on to the JVM's platform MBean server.
package com.ibm.websphere.management;

import java.lang.management.ManagementFactory;
import java.util.Set;
import javax.management.AttributeList;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.QueryExp;

public class AdminService
{
	private final MBeanServer server = ManagementFactory.getPlatformMBeanServer();

	public Set queryNames(ObjectName name, QueryExp query)
	{
		return server.queryNames(name, query);
	}

	public AttributeList getAttributes(ObjectName name, String[] attributes) throws Exception
	{
		return server.getAttributes(name, attributes);
	}

	MBeanServer getServer()
	{
		return server;
	}
}
