/*
 * Helpers for the name-to-value-list maps used by the monitoring API. Static methods wrap values
 * as one-element lists or single-entry maps, render maps and lists as text, and parse the first
 * stored value of a map back into a number. The two instance methods are non-empty checks, the
 * inverse of ConferenceMonitorManager's isInvalidInput.
 */
package com.pelrara.sametime.monitoring.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MonitorUtils {
	
	private static final int FIRST_ELEMENT = 0;
	private static final String EMPTY_STRING = "";
	
    /**
     * Returns true only for a non-null string of length one or more; whitespace counts as
     * non-empty.
     */
    public boolean isNonEmptyInput(String conferenceId) {
    	if(conferenceId != null && !conferenceId.isEmpty()){			
			return true;
		}
		return false;	
	}
	
	public boolean isNonEmptyInput(List<String> requestedValues){
		if(requestedValues != null && !requestedValues.isEmpty()){			
			return true;
		}
		return false;	
	}
	
	public static Map<String , List<String>> toMap(String key, List<String> value){
		Map<String , List<String>> map = new HashMap<String , List<String>>();
		map.put(key,value);			
		return map;
	}
	
	public static List<String> toList(String value){
		List<String> list = new ArrayList<String>();
		list.add(value);
		return list;
	}
	
	public static List<String> toList(int value){
		List<String> list = new ArrayList<String>();
		list.add(Integer.toString(value));
		return list;		
	}
	
	public static List<String> toList(long value){
		List<String> list = new ArrayList<String>();
		list.add(Long.toString(value));
		return list;		
	}
	
	/**
	 * Copies the array in order into a new list, keeping null elements; a null array throws
	 * NullPointerException.
	 */
	public static List<String> toList(String[] value){
		List<String> list = new ArrayList<String>();
		
		for(int i=0; i<value.length; i++)
			list.add(value[i]);

		
		return list;		
	}	
	
	public static List<String> toList(double value){
		List<String> list = new ArrayList<String>();
		
		list.add(Double.toString(value));
		
		return list;		
	}
	
	public static boolean isValidMap(Map<String, List<String>> map) {
		
		boolean isValid = false;
		
		if(map != null && !map.isEmpty())
			isValid = true;

		return isValid;	
	}		

	/**
	 * Example: {Title=[Demo, X]} renders as Title="[Demo, X]". Further entries are joined by ", "
	 * in the map's iteration order, which a HashMap does not fix. Null or empty maps give the
	 * empty string.
	 */
	public static String mapToString(Map<String,List<String>> map) {
		
		if(!isValidMap(map))
			return EMPTY_STRING;
				
	    StringBuilder result = new StringBuilder();
	    
	    Iterator iterator = map.entrySet().iterator();
	    
	    while (iterator.hasNext()) {
	    	Map.Entry entry = (Map.Entry) iterator.next();
	    	
	        result.append((String) entry.getKey()); //append parameter
	        result.append('=').append('\"'); //append param,value separator
	        result.append(Arrays.toString(((List) entry.getValue()).toArray())); //append param value as a string
	        result.append('\"');
	        
	        if (iterator.hasNext()) {
	            result.append(',').append(' ');
	        }
	    }
	    
	    return result.toString();
	}
	
	/**
	 * Parses the first value stored under ParamName. A missing key or an empty list throws instead
	 * of falling back to a default, and non-numeric text throws NumberFormatException.
	 */
	public static int MapToInt(Map<String,List<String>> Params, String ParamName) {
		
		int IntValue = Integer.parseInt(Params.get(ParamName).get(FIRST_ELEMENT));
		
		return IntValue;		
	}
	
	// Only the first value of the map is read
	public static int MapToInt(Map<String,List<String>> Params) {
		// An empty map gives 0. With several entries, which list is read depends on the map's
		// iteration order.
		Collection<List<String>> values = Params.values();
		int IntValue = 0;
		
	    Iterator<List<String>> iterator = values.iterator();
	    if (iterator.hasNext())
	    	IntValue = Integer.parseInt(iterator.next().get(FIRST_ELEMENT));
		
		return IntValue;		
	}
	
	
	public static long MapToLong(Map<String,List<String>> Params) {
		// Follows the same rule as MapToInt: an empty map gives 0, otherwise the first element of
		// the first list is parsed, so {Calls=[42]} gives 42.
		Collection<List<String>> values = Params.values();
		long LongValue = 0;
		
	    Iterator<List<String>> iterator = values.iterator();
	    if (iterator.hasNext())
	    	LongValue = Long.parseLong(iterator.next().get(FIRST_ELEMENT));
		
		return LongValue;		
	}
	

	public static double MapToDouble(Map<String,List<String>> Params) {
		// Follows the same rule using Double.parseDouble; an empty map gives 0.0.
		Collection<List<String>> values = Params.values();
		double DoubleValue = 0;
		
	    Iterator<List<String>> iterator = values.iterator();
	    if (iterator.hasNext())
	    	DoubleValue = Double.parseDouble(iterator.next().get(FIRST_ELEMENT));
		
		return DoubleValue;		
	}
	
	public static String ListToString(List<String> params) {

		// Returns the Arrays.toString form, so [Title, StartTime] becomes "[Title, StartTime]"; a
		// null list throws NullPointerException.
		return Arrays.toString(params.toArray());
	}	
}
