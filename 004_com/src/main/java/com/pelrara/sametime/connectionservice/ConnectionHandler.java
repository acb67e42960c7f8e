/*
 * Contract for building candidate connection lists, tracking the active connection's lifetime and
 * holding configuration properties.
 */
package com.pelrara.sametime.connectionservice;

import java.util.List;
import java.util.Map;

public interface ConnectionHandler {
	List getConnections(); 
	List getConnections(int connectionSequence); 
	Object connection();
	void start(Object connection); 
	void stop(); 
	long uptime(); 
	void setProperties(Map properties);
	Map getProperties();
}
