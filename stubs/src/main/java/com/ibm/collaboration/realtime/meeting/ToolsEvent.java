// Stand-in for the rich meeting client's event on a meeting's tools (not served by Maven Central).
package com.ibm.collaboration.realtime.meeting;

import java.util.EventObject;

public class ToolsEvent extends EventObject
{
	private final Tool[] tools;

	public ToolsEvent(Meeting meeting, Tool[] tools)
	{
		super(meeting);
		this.tools = tools;
	}

	public Tool[] getTools()
	{
		return tools;
	}
}
