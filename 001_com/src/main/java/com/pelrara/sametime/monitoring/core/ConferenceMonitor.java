/*
 * Base class for monitors that answer with maps from a parameter name to a list of string values.
 * Subclasses supply getAllValues and getRequestedValues for an identifier. They build results with
 * the protected helpers here: one looks up a conference through the ConferenceManager singleton,
 * others wrap a single value of any type as a one-element list or put that list under one key, and
 * one checks that a result map has entries. The helpers share only the class logger and keep no
 * other state.
 */
package com.pelrara.sametime.monitoring.core;

import com.pelrara.sametime.telephony.sipfocus.ConferenceInstance;
import com.pelrara.sametime.telephony.sipfocus.ConferenceManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

public abstract class ConferenceMonitor {
	
    private static final String CNAME = ConferenceMonitor
            .class.getName();	
    
	private static final Logger logger = Logger.getLogger(CNAME);
	
	protected ConferenceInstance getInstanceForId(String conferenceId){		 
		 return ConferenceManager.getInstance().getInstanceForConferenceId(conferenceId);		 
	 }
	
	/**
	 * The default is Collections.emptyMap(), which is immutable, so a caller that adds to this
	 * result fails unless a subclass overrides the method.
	 */
	public Map<String , List<String>> getConferenceIds(){		
		return Collections.emptyMap();
	}
	
	public abstract Map<String , List<String>> getAllValues(String identifier);
	
	public abstract Map<String , List<String>> getRequestedValues(String identifier, List<String> requestedValues);
	
	/**
	 * Builds a new mutable HashMap with exactly one entry. For example, toMap("Title", ["Demo"])
	 * gives {Title=[Demo]}. The list is stored by reference, not copied.
	 */
	protected Map<String , List<String>> toMap(String key, List<String> value){
		logger.entering(CNAME, "toMap");
		
		Map<String , List<String>> map = new HashMap<String , List<String>>();
		map.put(key,value);
		logger.exiting(CNAME, "toMap","List : " + value + " converted to Map : " + map);
		
		return map;
	}
	
	/**
	 * Always returns a new one-element list; a null value is stored as a null element, not
	 * rejected.
	 */
	protected List<String> toList(String value){
		logger.entering(CNAME, "toList");

		List<String> list = new ArrayList<String>();
		list.add(value);
		
		logger.exiting(CNAME, "toList","String : " + value + " converted to List : " + list);

		return list;
	}
	
	protected List<String> toList(int value){
		logger.entering(CNAME, "toList");
		
		List<String> list = new ArrayList<String>();
		list.add(Integer.toString(value));
		
		logger.exiting(CNAME, "toList","Int : " + value + " converted to List : " + list);

		return list;		
	}
	
	protected List<String> toList(long value){
		logger.entering(CNAME, "toList");
		
		List<String> list = new ArrayList<String>();
		list.add(Long.toString(value));
		
		logger.exiting(CNAME, "toList","Long : " + value + " converted to List : " + list);
		
		return list;		
	}
	
	protected List<String> toList(double value){
		logger.entering(CNAME, "toList");
		
		List<String> list = new ArrayList<String>();
		list.add(Double.toString(value));
		
		logger.exiting(CNAME, "toList","Double : " + value + " converted to List : " + list);
		
		return list;		
	}
	
	/**
	 * Null and empty are treated alike: the result is true only when the map has at least one
	 * entry.
	 */
	protected boolean isValidMap(Map map) {
		
		logger.entering(CNAME,"isValidMap");
		
		boolean isValid = false;
		
		if(map != null && !map.isEmpty())
			isValid = true;

		logger.exiting(CNAME,"isValidMap", "Is Map : " + map + " valid? : " + isValid );
		
		return isValid;
		
	}
	
}
