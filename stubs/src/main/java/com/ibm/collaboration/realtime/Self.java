// Stand-in for the rich meeting client's local user (not served by Maven Central).
package com.ibm.collaboration.realtime;

public class Self
{
	private final String displayName;

	public Self(String displayName)
	{
		this.displayName = displayName;
	}

	public String getDisplayName()
	{
		return displayName;
	}
}
