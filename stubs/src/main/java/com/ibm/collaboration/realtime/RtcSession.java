// Stand-in for the rich meeting client's session (not served by Maven Central): hands out the
// toolkit session it runs on and the local user.
package com.ibm.collaboration.realtime;

public class RtcSession
{
	private final Object protocolSession;
	private final Self self;

	public RtcSession(Object protocolSession, Self self)
	{
		this.protocolSession = protocolSession;
		this.self = self;
	}

	public Object getProtocolSession()
	{
		return protocolSession;
	}

	public Self getSelf()
	{
		return self;
	}
}
