/*
 * Holds a 16-bit encryption level that is written to and read from the NDR streams as a single
 * short, with shared instances for the predefined levels. load and setValue can replace the value
 * after construction, and both comparisons use the raw number.
 */
package com.pelrara.sametime.core.constants;

import com.pelrara.sametime.core.util.NdrInputStream;
import com.pelrara.sametime.core.util.NdrOutputStream;

import java.io.IOException;

public class EncLevel
{
	private short value;
	
	public static final EncLevel ENC_LEVEL_NONE = new EncLevel((short)0);
	public static final EncLevel ENC_LEVEL_DONT_CARE = new EncLevel((short)1);
	public static final EncLevel ENC_LEVEL_ALL = new EncLevel((short)2);
	public static final EncLevel ENC_LEVEL_RC2_40 = new EncLevel((short)0x1000);
	public static final EncLevel ENC_LEVEL_RC2_128 = new EncLevel((short)0x2000);
	
	public void dump(NdrOutputStream theStream) throws IOException
	{
		theStream.writeShort(value);
	}

	/**
	 * Compares the raw shorts as signed values, so ENC_LEVEL_NONE (0) is lower than
	 * ENC_LEVEL_RC2_40 (4096). aLevel is dereferenced, so it must not be null.
	 */
	public boolean isLower(EncLevel aLevel)
	{
		if(getValue() < aLevel.getValue())
			return true;
		return false;
	}
	
	public void load(NdrInputStream theStream) throws IOException
	{
		value = theStream.readShort();
	}

	/**
	 * Reads exactly one short from the stream, the same width that dump writes.
	 */
	public EncLevel(NdrInputStream theStream) throws IOException
	{
		load(theStream);
	}

	public EncLevel(short value)
	{
		this.value = value;
	}

	public String toString()
	{
		return super.toString() + " Value = {" + getValue() + "}";
	}
	/**
	 * This method returns true if levels are equal
	 */
	public boolean isEqual(EncLevel other)
	{
		if(getValue() != other.getValue())
			return false;
		return true;
	}
	
	/**
	 * This method sets the value
	 */
	public void setValue(short m_value)
	{
		this.value = m_value;
	}
	
	/**
	 * This method returns the value
	 */
	public short getValue()
	{
		return value;
	}
}
