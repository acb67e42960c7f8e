// Stand-in for the application server's UserMBeanCollaborator (not served by Maven Central):
// holds the object that implements an MBean.
package com.ibm.websphere.management;

public class UserMBeanCollaborator
{
	private final Object object;

	public UserMBeanCollaborator(Object object)
	{
		this.object = object;
	}

	Object getObject()
	{
		return object;
	}
}
