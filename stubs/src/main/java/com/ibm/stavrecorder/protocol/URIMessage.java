// Stand-in for the meeting recorder's URI message (not served by Maven Central): names the
// conference to record and the recorder's SIP URI.
package com.ibm.stavrecorder.protocol;

public class URIMessage extends STAVRecorderProtocolMessage
{
	private final String conferenceUri;
	private final String recorderUri;

	public URIMessage(String conferenceUri, String recorderUri)
	{
		super(1);
		this.conferenceUri = conferenceUri;
		this.recorderUri = recorderUri;
	}

	public String getConferenceUri()
	{
		return conferenceUri;
	}

	public String getSTAVRecorderUri()
	{
		return recorderUri;
	}
}
