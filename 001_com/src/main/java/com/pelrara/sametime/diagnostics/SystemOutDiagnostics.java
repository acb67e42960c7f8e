package com.pelrara.sametime.diagnostics;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

/**
 * A simple implementation of the Diagnostics interface that writes to System.out.  
 * To set the output level, set the SystemOutDiags.level property to the value of one of the integer
 * level constants defined in this class.  All the output levels below or equal to that specified level will be output.
 * 
 * The SystemOutDiags and SystemOutDiags.level values may be provided in a properties resource file, which takes
 * precedence over the system properties of the same names. 
 */

public class SystemOutDiagnostics extends Diagnostics{
	
	/**
	 * Property key for enabling output. The properties file takes precedence over the system
	 * property of the same name.
	 */
	public static final String SYSTEM_OUT_DIAGNOSTICS_ENABLED = "SystemOutDiags";
	
    /**
     * The SametimeDiagnostics.filepath Java property may be set to override the default and provide a
     * filepath for the diagnostics initialization properties resource file. 
     */
    private static final String DEFAULT_INITIALIZATION_FILEPATH = "SametimeDiagnostics.properties";
    private static final String INITIALIZATION_FILEPATH_KEY = "SametimeDiagnostics.filepath";

    /*
     * Output level property key
     */
    public static final String SYSTEM_OUT_DIAGNOSTICS_LEVEL	= SystemOutDiagnostics.SYSTEM_OUT_DIAGNOSTICS_ENABLED + ".level";
    public static final String DATE_TIME_FORMAT = "MM/dd/yy H:mm:ss.SSS";
    /**
     * Static state: every instance shares it, and each initialize call overwrites it for all
     * instances.
     */
    private static boolean systemOutEnabled=true;
    /**
     * MAX_VALUE lets every level pass until initialize sets a level.
     */
    private static int systemOutLevel=Integer.MAX_VALUE;
    public static final int LEVEL_PERF_LOG=6;
    /*
     * Output levels
     */
    public static final int LEVEL_TRACE = 5;
    public static final int LEVEL_NOTIFY = 4;
    public static final int LEVEL_WARNING = 3;
    public static final int LEVEL_ERROR = 2;
    public static final int LEVEL_CRITICAL = 1;
    
    /*
     * The diagnostics initialization properties
     */
    private Properties properties = null;
    
    /*
     * The name shown in the output
     */
    private String name = null;

	/**
	 * name is not set here. getFormattedOutput prints "null" unless setName is called.
	 */
	public void initialize(String name)  {

        //set the output options
        properties = readProperties();
        
        //check if enabled
        boolean bSystemOutEnabled = false;
        // Output defaults to enabled when neither source sets the key. Boolean.valueOf gives false
        // for any text other than "true", ignoring case.
        String strSystemOutEnabled = "true";
        if(properties.containsKey(SYSTEM_OUT_DIAGNOSTICS_ENABLED)){
        	strSystemOutEnabled = properties.getProperty(SYSTEM_OUT_DIAGNOSTICS_ENABLED);
        }else if(System.getProperties().containsKey(SYSTEM_OUT_DIAGNOSTICS_ENABLED)){
        	strSystemOutEnabled = System.getProperty(SYSTEM_OUT_DIAGNOSTICS_ENABLED);
        }
        try {
        	bSystemOutEnabled = Boolean.valueOf(strSystemOutEnabled).booleanValue();
        }catch(Exception e){
        	
        }
		setSystemOutEnabled(bSystemOutEnabled);
        
        //check the debug level
        String strDebugLevel = Integer.toString(Integer.MAX_VALUE);
        // A value that is not an integer leaves MAX_VALUE, which means everything is printed.
        int iDebugLevel = Integer.MAX_VALUE;
        if(properties.containsKey(SYSTEM_OUT_DIAGNOSTICS_LEVEL)){
        	strDebugLevel = properties.getProperty(SYSTEM_OUT_DIAGNOSTICS_LEVEL);
        }else if(System.getProperties().containsKey(SYSTEM_OUT_DIAGNOSTICS_LEVEL)){
        	strDebugLevel = System.getProperty(SYSTEM_OUT_DIAGNOSTICS_LEVEL);
        }
        try {
        	iDebugLevel = Integer.parseInt(strDebugLevel);
        }catch(Exception e){
        	
        }
       	setSystemOutLevel(iDebugLevel);
    }

	protected void setName(String name) {
		this.name  = name;
	}
    
    protected String getName() {
    	return name;
    }

    // Performance logging is not supported; these methods do nothing.
	public void logPerfOutput(String message) {
		
	}
	
	public void logPerfOutput(String message, Properties properties) {
		
	}
	
    public void traceOutput(String message){
    	if(isSystemOutEnabled() && (LEVEL_TRACE <= getSystemOutLevel())){
    		// Locking System.out keeps each message line together with its stack trace when
    		// several threads write at once.
    		synchronized(System.out) {
    			System.out.println(getFormattedOutput("Trace ", message));
    		}
    	}
    }
    
    public void traceOutput(String message, Throwable exception){
    	if(isSystemOutEnabled() && (LEVEL_TRACE <= getSystemOutLevel())){
        	synchronized(System.out) {
    			System.out.println(getFormattedOutput("Trace ", message));
    			// The exception must be non-null, or this throws NullPointerException.
    			exception.printStackTrace(System.out);
        	}
    	}
    }

    public void notifyOutput(String message){
    	if(isSystemOutEnabled() && (LEVEL_NOTIFY <= getSystemOutLevel())){
        	synchronized(System.out) {
        		System.out.println(getFormattedOutput("Notify", message));
        	}
    	}
    }
    
    public void notifyOutput(String message, Throwable exception){
    	if(isSystemOutEnabled() && (LEVEL_NOTIFY <= getSystemOutLevel())){
        	synchronized(System.out) {
        		System.out.println(getFormattedOutput("Notify", message));
        		exception.printStackTrace(System.out);
        	}
    	}
    }
    
    public void warningOutput(String message){
    	if(isSystemOutEnabled() && (LEVEL_WARNING <= getSystemOutLevel())){
        	synchronized(System.out) {
        		System.out.println(getFormattedOutput("Warn  ", message));
        	}
    	}
    }
    
    public void warningOutput(String message, Throwable exception){
    	if(isSystemOutEnabled() && (LEVEL_WARNING <= getSystemOutLevel())){
        	synchronized(System.out) {
        		System.out.println(getFormattedOutput("Warn  ", message));
        		exception.printStackTrace(System.out);
        	}
    	}
    }

    public void errorOutput(String message){
    	if(isSystemOutEnabled() && (LEVEL_ERROR <= getSystemOutLevel())){
        	synchronized(System.out) {
        		System.out.println(getFormattedOutput("Error ", message));
        	}
    	}
    }
    
    public void errorOutput(String message, Throwable exception){
    	if(isSystemOutEnabled() && (LEVEL_ERROR <= getSystemOutLevel())){
        	synchronized(System.out) {
        		System.out.println(getFormattedOutput("Error ", message));
        		exception.printStackTrace(System.out);
        	}
    	}
    }

    public void exceptionOutput(String message){
    	if(isSystemOutEnabled() && (LEVEL_CRITICAL <= getSystemOutLevel())){
        	synchronized(System.out) {
        		System.out.println(getFormattedOutput("Crit  ", message));
        	}
    	}
    }

    public void exceptionOutput(String message, Throwable exception){
    	if(isSystemOutEnabled() && (LEVEL_CRITICAL <= getSystemOutLevel())){
        	synchronized(System.out) { 
        		System.out.println(getFormattedOutput("Crit  ", message));
        		exception.printStackTrace(System.out);
        	}
    	}
    }
    
    /**
     * Reads the Diagnostics resource properties file.
     * @return The Diagnostics resource properties file.
     */
    protected static Properties readProperties(){
        // Unlike DiagnosticsFactory, this returns empty Properties on failure, never null, so
        // initialize can call containsKey directly.
        Properties props = new Properties();
        
        try{
        	String filepath = DEFAULT_INITIALIZATION_FILEPATH;
            if(System.getProperties().containsKey(INITIALIZATION_FILEPATH_KEY)){
            	filepath = System.getProperty(INITIALIZATION_FILEPATH_KEY);            
            }

            props.load(loadResource(filepath));
        }catch(Throwable t){
            //NOOP
        }

        return props;
    }


    /**
     * Load an input stream to a resource.
     * @param resourceName the name of the resource whose input stream is to be read.
     * @return The stream of the requested resource.
     */
    protected static InputStream loadResource(
    	String resourceName)
	throws IOException {
		
        InputStream is = null;
        
        // Check for a ClassLoader for this class
        ClassLoader cl = DiagnosticsFactory.class.getClassLoader(); 

        // For the classloader, read the resource using it's method 
        if(null != cl) {
	        try{
	            is = cl.getResourceAsStream(resourceName);
	        }catch(Throwable t){
	            //NOOP - is still null
	        }
        }

        // For the getSystemResourceAsStream, read the resource using it's method (if the other failed)  
        if(null == is) {
	        try{
	            is = ClassLoader.getSystemResourceAsStream(resourceName);
	        }catch(Throwable t) {
	            //NOOP - is still null
	        }
        }

        // read the resource as file (if all else fails)
        if(null == is){
            is = new FileInputStream(resourceName);
        }

        return is;
    }
    
	/**
	 * Returns true if system.out diagnostics is enabled
	 * 
	 * @return True if enabled, false if not
	 */
	public static boolean isSystemOutEnabled() {
		return systemOutEnabled;
	}
	
	/**
	 * Set this to true to enable System.out output
	 * @param enabled True if enabled, false otherwise
	 */
	public static void setSystemOutEnabled(boolean enabled) {
		SystemOutDiagnostics.systemOutEnabled = enabled;
	}


	/**
	 * Gets the system output debug level
	 * @return The output debug level
	 */
	public static int getSystemOutLevel() {
		return systemOutLevel;
	}

	/**
	 * Sets the system output debug level
	 * @param level The debug level to set.
	 */
	public static void setSystemOutLevel(int level) {
		SystemOutDiagnostics.systemOutLevel = level;
	}
	
	/**
	 * Prefixes the message with timestamp, thread and name info
	 * @param logType The log level
	 * @param message The message content
	 * @return The formatted output
	 */
	protected String getFormattedOutput(String logType, String message) {

        Date date = new java.util.Date();
		Thread t = Thread.currentThread();
       	StringBuffer buf = new StringBuffer();
       	// A new formatter is made per call. SimpleDateFormat is not thread-safe, so one shared
       	// instance would need locking. Sample output: 01/02/03 4:05:06.007.
       	buf.append((new SimpleDateFormat(DATE_TIME_FORMAT)).format(date));
       	buf.append(" [");
		buf.append(logType);
		buf.append("] [ ");
		buf.append(t.getName());
		buf.append(" ] [ ");
		buf.append(getName());
		buf.append(" ] ");
		buf.append(message);

        return buf.toString();
	}

}
