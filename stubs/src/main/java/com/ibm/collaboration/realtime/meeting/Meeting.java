// Stand-in for the rich meeting client's meeting (not served by Maven Central): its id and name,
// the session it runs in and the tools added to it, told to its tools listeners.
package com.ibm.collaboration.realtime.meeting;

import com.ibm.collaboration.realtime.RtcSession;

import java.util.Arrays;
import java.util.Vector;

public class Meeting
{
	private final RtcSession session;
	private final String meetingId;
	private final String meetingName;
	private final Vector tools = new Vector();
	private final Vector listeners = new Vector();

	public Meeting(RtcSession session, String meetingId, String meetingName)
	{
		this.session = session;
		this.meetingId = meetingId;
		this.meetingName = meetingName;
	}

	public RtcSession getSession()
	{
		return session;
	}

	public String getMeetingId()
	{
		return meetingId;
	}

	public String getMeetingName()
	{
		return meetingName;
	}

	public Tool[] getTools()
	{
		return (Tool[]) tools.toArray(new Tool[0]);
	}

	public void addTools(Tool[] added)
	{
		tools.addAll(Arrays.asList(added));
		Object[] all = listeners.toArray();
		for (int i = 0; i < all.length; i++)
			((ToolsListener) all[i]).toolsAdded(new ToolsEvent(this, added));
	}

	public void removeTools(Tool[] removed)
	{
		tools.removeAll(Arrays.asList(removed));
		Object[] all = listeners.toArray();
		for (int i = 0; i < all.length; i++)
			((ToolsListener) all[i]).toolsRemoved(new ToolsEvent(this, removed));
	}

	public void addToolsListener(ToolsListener listener)
	{
		listeners.add(listener);
	}

	public void removeToolsListener(ToolsListener listener)
	{
		listeners.remove(listener);
	}
}
