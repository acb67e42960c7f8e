package com.pelrara.sametime.configuration;

import com.pelrara.sametime.core.util.NdrInputStream;
import com.pelrara.sametime.core.util.NdrOutputStream;

import java.io.IOException;

/**
 * A configuration attribute whose value is a string, such as the address of a server of the
 * cluster. ConfigAttribute.load builds it from the stream, positioned at the value.
 */
public class ConfigAttributeString extends ConfigAttribute
{
	private String m_value;

	public ConfigAttributeString(String groupPath, String objectName, String instanceId, String name, NdrInputStream in)
		throws IOException
	{
		super(groupPath, objectName, instanceId, name);
		// Reads the value right after the superclass's fields, so the stream must be at the value.
		m_value = in.readUTF();
	}

	public Object getValue()
	{
		return m_value;
	}

	protected short getType()
	{
		return STCONFIG_ATTRIBUTE_STRING;
	}

	/**
	 * dumpValue declares no IOException, so a write failure is only printed here.
	 */
	protected void dumpValue(NdrOutputStream out)
	{
		try
		{
			out.writeUTF(m_value);
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
	}
}
