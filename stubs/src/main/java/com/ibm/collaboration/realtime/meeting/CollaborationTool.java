// Stand-in for the rich meeting client's base of collaboration tools (not served by Maven
// Central): the meeting the tool works in and its description, set by ToolFactory.
package com.ibm.collaboration.realtime.meeting;

public abstract class CollaborationTool implements Tool
{
	protected Meeting _meeting;
	protected MediaInfo _info;

	public Meeting getMeeting()
	{
		return _meeting;
	}

	public MediaInfo getMediaInfo()
	{
		return _info;
	}
}
