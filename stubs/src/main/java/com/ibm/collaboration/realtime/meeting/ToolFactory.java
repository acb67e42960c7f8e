// Stand-in for the rich meeting client's tool factory (not served by Maven Central). The platform
// finds a tool's class among its registered extensions; here /meeting-tools.properties maps each
// tool's media name to the class, which is built with no arguments and joined to the meeting.
package com.ibm.collaboration.realtime.meeting;

import java.io.InputStream;
import java.util.Properties;

public class ToolFactory
{
	public static Tool createTool(MediaInfo info, Meeting meeting, String provider)
	{
		try (InputStream in = ToolFactory.class.getResourceAsStream("/meeting-tools.properties"))
		{
			Properties tools = new Properties();
			tools.load(in);
			Tool tool = (Tool) Class.forName(tools.getProperty(info.getMediaName())).getDeclaredConstructor().newInstance();
			if (tool instanceof CollaborationTool)
			{
				((CollaborationTool) tool)._meeting = meeting;
				((CollaborationTool) tool)._info = info;
			}
			return tool;
		}
		catch (Exception e)
		{
			throw new IllegalArgumentException("no tool for " + info.getMediaName() + " from " + provider, e);
		}
	}
}
