// Stand-in for the rich meeting client's listener to a meeting's tools (not served by Maven Central).
package com.ibm.collaboration.realtime.meeting;

public interface ToolsListener
{
	void toolsAdded(ToolsEvent event);

	void toolsRemoved(ToolsEvent event);

	void toolsAddFailed(ToolsEvent event);

	void toolsRemoveFailed(ToolsEvent event);
}
