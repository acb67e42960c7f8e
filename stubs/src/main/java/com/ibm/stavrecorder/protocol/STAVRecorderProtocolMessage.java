// Stand-in for the meeting recorder's protocol message (not served by Maven Central): a message
// of the recorder protocol; type 1 is a URIMessage.
package com.ibm.stavrecorder.protocol;

public class STAVRecorderProtocolMessage
{
	private final int messageType;

	protected STAVRecorderProtocolMessage(int messageType)
	{
		this.messageType = messageType;
	}

	public int getMessageType()
	{
		return messageType;
	}
}
