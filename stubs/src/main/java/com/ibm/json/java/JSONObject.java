// Stand-in for the application server's JSON4J JSONObject (not served by Maven Central):
// a map that serializes itself through org.json.
package com.ibm.json.java;

import java.util.HashMap;

public class JSONObject extends HashMap<Object, Object>
{
	public String serialize()
	{
		return new org.json.JSONObject(this).toString();
	}
}
