// Stand-in for the rich meeting client's meeting tool (not served by Maven Central).
package com.ibm.collaboration.realtime.meeting;

public interface Tool
{
	MediaInfo getMediaInfo();
}
