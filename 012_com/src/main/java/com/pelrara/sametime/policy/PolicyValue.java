/*
 * Holds one policy attribute (an id, an optional display name, a type code from the ATTR_
 * constants, a string value and a selector from the SEL_ constants) and writes or reads it as one
 * marked block on an NDR stream. dump and load carry only the id, type and value. An object built
 * from a stream therefore has a null name and selector 0, whatever those fields were on the
 * sending side. equals and hashCode cover all five fields.
 */
package com.pelrara.sametime.policy;

import com.pelrara.sametime.core.util.NdrInputStream;
import com.pelrara.sametime.core.util.NdrOutputStream;

import java.io.IOException;

public class PolicyValue {
	
	public static final byte ATTR_NOTYPE  = 0;
	public static final byte ATTR_STRING  = 1;
	public static final byte ATTR_BOOL    = 2;
	public static final byte ATTR_INTEGER = 3;
	public static final byte ATTR_BINARY  = 4;
	
	public static final byte SEL_DISABLE	= 0;
	public static final byte SEL_OVERRIDE	= 1;
	public static final byte SEL_INHERIT	= 2;
	
	/** Unlimited value of Integer, the string form of Integer.MAX_VALUE. */
	public static final String UNLIMITED_INTEGER = (new Integer(java.lang.Integer.MAX_VALUE)).toString();

	private String _attrID   = null;
	private String _attrName = null;
	private byte  _attrType  = 0;
	private String _value	 = null;
	private byte _selector   = 0;
	
	
	/**
	 * Name stays null and selector stays 0 here; the longer constructors chain to this one and
	 * then set them.
	 */
	public PolicyValue(String attrID, byte attrType, String value) {
		_attrID = attrID;
		_attrType = attrType;
		_value = value; 
	}

	public PolicyValue(NdrInputStream input) throws IOException {
		load(input);
	}

	public PolicyValue(String attrID, byte attrType, String value, String attrName) {
		this(attrID, attrType, value);
		_attrName = attrName;
	}

	public PolicyValue(String attrID, byte attrType, String value,	String attrName, byte selector) {
		this(attrID, attrType, value);
		_attrName = attrName;
		_selector = selector;
	}
	
	public String getAttrID() {
		return _attrID;
	}

	public void setAttrID(String id) {
		_attrID = id;
	}

	public byte getAttrType() {
		return _attrType;
	}

	public void setAttrType(byte type) {
		_attrType = type;
	}

	public String getAttrValue() {
		return _value;
	}

	public void setAttrValue(String value) {
		_value = value;
	}

	public String getAttrName() {
		return _attrName;
	}

	public void setAttrName(String name) {
		_attrName = name;
	}

	public byte getSelector() {
		return _selector;
	}

	public void setSelector(byte selector) {
		_selector = selector;
	}

	/**
	 * Compares all five fields and treats two nulls as equal; hashCode uses the same fields,
	 * so equal values land in the same hash bucket.
	 */
	public boolean equals(Object o) {
		if (o != null && o instanceof PolicyValue) {
			PolicyValue pv = (PolicyValue) o;
			return (_attrID == pv._attrID || (_attrID != null && _attrID.equals(pv._attrID))) &&
					(_attrName == pv._attrName || (_attrName != null && _attrName.equals(pv._attrName))) &&
					_attrType == pv._attrType &&
					(_value == pv._value || (_value != null && _value.equals(pv._value)))  &&
					_selector == pv._selector;
		} else {
			return false;
		}
	}

	public int hashCode() {
		// A null field adds 0, matching equals, which treats two nulls as equal.
		int h = (_attrID != null) ? _attrID.hashCode() : 0;
		h = 31 * h + ((_attrName != null) ? _attrName.hashCode() : 0);
		// The byte type is widened to int, so for example ATTR_INTEGER adds 3 at this step.
		h = 31 * h + _attrType;
		h = 31 * h + ((_value != null) ? _value.hashCode() : 0);
		h = 31 * h + _selector;
		return h;
	}

	public void dump(NdrOutputStream out) throws IOException {
		// startMark and dumpMarks bracket the fields as one block, which load reads with loadMark
		// and skipMarks.
		out.startMark();
		out.writeUTF(_attrID);
		out.writeByte(_attrType);
		// A null value is written as the empty string, so after a round trip it is loaded as ""
		// rather than null, and equals then treats the two values as different.
		if(_value != null)
			out.writeUTF(_value);
		else
			out.writeUTF("");
		out.dumpMarks();
	}
	
	/**
	 * Reads the fields in exactly the order dump wrote them (id, type, value) and overwrites only
	 * those three, leaving name and selector as they were.
	 */
	public void load(NdrInputStream input) throws IOException {
		input.loadMark();
		_attrID = input.readUTF();
		_attrType = input.readByte();
		_value = input.readUTF();
		input.skipMarks();
	}

	/**
	 * Selector is not included; null fields print as "null".
	 */
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append("id:");
		buf.append(_attrID);
		buf.append(" value:");
		buf.append(_value);
		buf.append(" type:");
		buf.append(_attrType);
		buf.append(" name:");
		buf.append(_attrName);
		return buf.toString(); 
	}

	
}
