package com.pelrara.sametime.core.constants;

import com.pelrara.sametime.core.util.NdrInputStream;
import com.pelrara.sametime.core.util.NdrOutputStream;

import java.io.IOException;

/**
 * The kind of meeting an invitation is for; dump and load each move exactly one short.
 */
public class MeetingTypes
{
	private short value;

	public static final MeetingTypes ST_CHAT_MEETING = new MeetingTypes((short)1);
	public static final MeetingTypes ST_AUDIO_MEETING = new MeetingTypes((short)2);
	public static final MeetingTypes ST_VIDEO_MEETING = new MeetingTypes((short)3);
	public static final MeetingTypes ST_SHARE_MEETING = new MeetingTypes((short)4);
	public static final MeetingTypes ST_COLLABORATION_MEETING = new MeetingTypes((short)5);
	public static final MeetingTypes ST_AUDIOBRIDGE_MEETING = new MeetingTypes((short)6);
	public static final MeetingTypes ST_AUDIO_CALL = new MeetingTypes((short)7);

	/**
	 * Reads one short. Values other than those of the constants are kept as read.
	 */
	public MeetingTypes(NdrInputStream theStream) throws IOException
	{
		value = theStream.readShort();
	}

	/**
	 * Private, so a type comes only from these constants or from a stream.
	 */
	private MeetingTypes(short value)
	{
		this.value = value;
	}

	public void dump(NdrOutputStream theStream) throws IOException
	{
		theStream.writeShort(value);
	}

	/**
	 * Equality is by value, so a type read from a stream equals the matching constant even though
	 * it is another object.
	 */
	public boolean equals(Object other)
	{
		return (other instanceof MeetingTypes) && ((MeetingTypes)other).value == value;
	}

	public int hashCode()
	{
		// The short itself, which keeps hashCode consistent with equals.
		return value;
	}
}
