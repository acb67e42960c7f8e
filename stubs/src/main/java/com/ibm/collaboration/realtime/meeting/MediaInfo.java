// Stand-in for the rich meeting client's tool description (not served by Maven Central).
package com.ibm.collaboration.realtime.meeting;

public class MediaInfo
{
	private final String mediaName;

	public MediaInfo(String mediaName)
	{
		this.mediaName = mediaName;
	}

	public String getMediaName()
	{
		return mediaName;
	}
}
