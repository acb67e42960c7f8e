// Stand-in for the application server's MBeanFactory (not served by Maven Central): registers the
// collaborator's object in the platform MBean server's default domain as type=<type>,name=<id>,
// with the read-only attributes that the descriptor (a class path resource) names, each read
// through its getMethod.
package com.ibm.websphere.management;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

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
		final Object impl = collaborator.getObject();
		InputStream in = impl.getClass().getClassLoader().getResourceAsStream(descriptor);
		if (in == null) throw new FileNotFoundException(descriptor);
		NodeList l;
		try
		{
			l = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getElementsByTagName("attribute");
		}
		finally
		{
			in.close();
		}
		final Map<String, Method> getters = new LinkedHashMap<String, Method>();
		List<MBeanAttributeInfo> attributes = new ArrayList<MBeanAttributeInfo>();
		for (int i = 0; i < l.getLength(); i++)
		{
			Element e = (Element) l.item(i);
			getters.put(e.getAttribute("name"), impl.getClass().getMethod(e.getAttribute("getMethod")));
			attributes.add(new MBeanAttributeInfo(e.getAttribute("name"), e.getAttribute("type"), e.getAttribute("name"), true, false, false));
		}
		final MBeanInfo info = new MBeanInfo(impl.getClass().getName(), type, attributes.toArray(new MBeanAttributeInfo[0]), null, null, null);
		// The MBean here is read-only: writes and every operation fail, whereas WebSphere also
		// offers the setters and operations its descriptor names.
		DynamicMBean mbean = new DynamicMBean()
		{
			public Object getAttribute(String name) throws AttributeNotFoundException, ReflectionException
			{
				Method m = getters.get(name);
				if (m == null) throw new AttributeNotFoundException(name);
				try
				{
					return m.invoke(impl);
				}
				catch (Exception e)
				{
					throw new ReflectionException(e);
				}
			}

			public AttributeList getAttributes(String[] names)
			{
				// as the MBean server does, an attribute that cannot be read is left out
				AttributeList list = new AttributeList();
				for (String name : names)
				{
					try
					{
						list.add(new Attribute(name, getAttribute(name)));
					}
					catch (Exception e)
					{
					}
				}
				return list;
			}

			public void setAttribute(Attribute attribute) throws AttributeNotFoundException
			{
				throw new AttributeNotFoundException(attribute.getName() + " is read-only");
			}

			public AttributeList setAttributes(AttributeList attributes)
			{
				return new AttributeList();
			}

			public Object invoke(String operation, Object[] params, String[] signature) throws ReflectionException
			{
				throw new ReflectionException(new NoSuchMethodException(operation));
			}

			public MBeanInfo getMBeanInfo()
			{
				return info;
			}
		};
		ObjectName name = new ObjectName(adminService.getServer().getDefaultDomain() + ":type=" + type + ",name=" + id);
		return adminService.getServer().registerMBean(mbean, name).getObjectName();
	}

	public void deactivateMBean(ObjectName name) throws Exception
	{
		adminService.getServer().unregisterMBean(name);
	}
}
