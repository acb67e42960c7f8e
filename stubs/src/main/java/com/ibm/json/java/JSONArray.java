// Stand-in for the application server's JSON4J JSONArray (not served by Maven Central):
// a list that JSONObject.serialize writes as a JSON array.
package com.ibm.json.java;

import java.util.ArrayList;

public class JSONArray extends ArrayList<Object>
{
}
