package com.ibm.telephony.conferencing;

/**
 * A named, typed value held by a PropertyContainer (a conference or a user). The type tells
 * system properties from properties published to the applications; a read-only property is one
 * that clients may not change.
 */
public class Property
{
	/**
	 * Type given to properties created without one.
	 */
	private static final String DEFAULT_TYPE = "com.ibm.telephony.conferencing.property.ApplicationPublicPropertyType";

	private String type = null;
	private String name = null;
	private String value = null;
	private boolean readOnly = false;

	/**
	 * The state this property replaced in its container, or null.
	 */
	private Property previousState = null;

	public Property(String name, String value)
	{
		// Properties made from a name and value alone are public application properties and
		// writable.
		this(DEFAULT_TYPE, name, value, false);
	}

	public Property(String type, String name, String value)
	{
		this(type, name, value, false);
	}

	public Property(String type, String name, String value, boolean readOnly)
	{
		this.type = type;
		this.name = name;
		this.value = value;
		this.readOnly = readOnly;
	}

	/**
	 * Copy constructor; the previous state is not copied.
	 */
	public Property(Property property)
	{
		// Type, name, value and read-only flag are copied, so setting the copy's value leaves the
		// original as it was.
		this(property.type, property.name, property.value, property.readOnly);
	}

	public String getType()
	{
		return type;
	}

	public String getName()
	{
		return name;
	}

	public String getValue()
	{
		return value;
	}

	/**
	 * The read-only flag is not checked here.
	 */
	public void setValue(String value)
	{
		this.value = value;
	}

	/**
	 * The value read as a boolean: true only for "true", ignoring case.
	 */
	public boolean getBooleanValue()
	{
		// A null value, "yes" or "1" all give false; "TRUE" gives true.
		return Boolean.valueOf(value).booleanValue();
	}

	public boolean isReadOnly()
	{
		return readOnly;
	}

	public void setPreviousState(Property previousState)
	{
		this.previousState = previousState;
	}

	public String toString()
	{
		return "Property[" + name + "=" + value + ", " + type + (readOnly ? ", readOnly" : "") + "]";
	}
}
