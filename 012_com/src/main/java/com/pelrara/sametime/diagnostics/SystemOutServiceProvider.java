package com.pelrara.sametime.diagnostics;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

/**
 * Sends diagnostic output to System out or the default java output.
 * 
 * <p>
 * Enabled by setting the system property 'SystemOutDiags'. Defaults to true.
 * By default the system out level is set the maximum to trace out all output
 * destined for system out.
 * 
 * <p>
 * The 'SystemOutDiags.level' system property allows for the control of how much
 * diagnostic data will go to system out. A low level indicates to send only
 * very high level information while a high number indicates to output
 * everything.
 */
public class SystemOutServiceProvider implements DiagnosticsServiceProvider {
    
    /** Run time switch to turn on system out redirection of diagnostics */
    public static final String SYSTEM_OUT_DIAGNOSTICS_ENABLED = "SystemOutDiags";
    
    /** Run time switch to set the SystemOut level. */
    public static final String SYSTEM_OUT_DIAGNOSTICS_LEVEL = "SystemOutDiags.level";
    
    /** Date format sent out to system out */
    public static final String DATE_TIME_FORMAT = "MM/dd H:mm:ss.SSS";
    
    /** Indicates if system out is enabled */
    private static boolean systemOutEnabled = true;

    /** Holds the SystemOut level */
    private static int systemOutLevel = Integer.MAX_VALUE;
    
    /* (non-Javadoc)
     * @see DiagnosticsServiceProvider#initialize(Properties)
     */
    public void initialize(Properties props) {
        // Setup default value of system out diagnostics
        String systemOutDiagnostics = "true";
        // Stays false only when the chosen setting does not parse to true; with no setting at all
        // the "true" default above wins and output is enabled.
        boolean sod = false;
        String defaultLevel = Integer.toString(Integer.MAX_VALUE);
        int defLevel = Integer.MAX_VALUE;
    
        // Find run time setting for system out diagnostics
        if (props.containsKey(SYSTEM_OUT_DIAGNOSTICS_ENABLED)) {
            // A key in the passed properties overrides the system property of the same name.
            systemOutDiagnostics = props.getProperty(SYSTEM_OUT_DIAGNOSTICS_ENABLED);
        }
        else if (System.getProperties().containsKey(SYSTEM_OUT_DIAGNOSTICS_ENABLED)) {
            systemOutDiagnostics = System.getProperty(SYSTEM_OUT_DIAGNOSTICS_ENABLED);
        }
        try {
            // Boolean.valueOf never throws and returns false for null or any text other than
            // "true" in any case, so "yes" or "1" disables output.
            sod = Boolean.valueOf(systemOutDiagnostics).booleanValue();
        }
        catch(Exception e) {}
        // Turn on or off system out diagnostics
        setSystemOutEnabled(sod);

        // Find the log level
        if (props.containsKey(SYSTEM_OUT_DIAGNOSTICS_LEVEL)) {
            defaultLevel = props.getProperty(SYSTEM_OUT_DIAGNOSTICS_LEVEL);
        }
        else if (System.getProperties().containsKey(SYSTEM_OUT_DIAGNOSTICS_LEVEL)) {
            defaultLevel = System.getProperty(SYSTEM_OUT_DIAGNOSTICS_LEVEL);
        }
        try {
            // A level that is not a valid integer, or a null property value, leaves defLevel at
            // Integer.MAX_VALUE, so everything is printed.
            defLevel = Integer.parseInt(defaultLevel);
        }
        catch(Exception e) {}
        // Set the diaganostics log level
        setSystemOutLevel(defLevel);
    }

    /* (non-Javadoc)
     * @see DiagnosticsServiceProvider#print(String, int, String)
     */
    public void print(String componentName, int level, String diagInfo) {
        // If system out is turned off just return
        if (!isSystemOutEnabled()) {
            return;
        }
        
        // If they don't want this info then return
        if (level > getSystemOutLevel()) {
            return;
        }
        
        // Get a properly formatted output
        String output = this.getFormattedOutput(componentName, level, diagInfo);

        // Send the output to system out
        System.out.println(output);
    }
    
    /* (non-Javadoc)
     * @see DiagnosticsServiceProvider#print(String, int, String, Throwable)
     */
    public void print(String componentName, int level, String diagInfo, Throwable ex) {
        // If system out is turned off just return
        if (!isSystemOutEnabled()) {
            return;
        }
        
        // If they don't want this info then return
        if (level > getSystemOutLevel()) {
            return;
        }
        
        // Get a properly formatted output
        String output = this.getFormattedOutput(componentName, level, diagInfo);

        // Send the output to system out
        System.out.println(output);
        
        // Print the stacktrace.
        ex.printStackTrace();
    }
        

    /**
     * Formats the output as date, component name, level and diagnostic info.
     * 
     * @param componentName Name of component
     * @param level Log level
     * @param diagInfo Diagnostic info describing the event.
     * 
     * @return Formatted output
     */
    protected String getFormattedOutput(String componentName, int level, String diagInfo) {
    	StringBuffer sb = new StringBuffer();    		
        
        // A new formatter is built on each call because SimpleDateFormat is not thread safe, and
        // print may be called from several threads. Example output: "03/07 9:05:02.041 Comp[3]
        // text".
        sb.append((new SimpleDateFormat(DATE_TIME_FORMAT)).format(new Date()));
        sb.append(" ");
        sb.append(componentName);
        sb.append("[");
        sb.append(Integer.toString(level));
        sb.append("] ");
        sb.append(diagInfo);

        return sb.toString();
    }
    
    /**
     * Determines if system out is enabled
     * 
     * @return True if system out is enabled
     */
    public static boolean isSystemOutEnabled() {
        return systemOutEnabled;
    }
    /**
     * Sets if system out is enabled or disabled. 
     * 
     * @param systemOutEnabled True if system out is enabled
     */
    public static void setSystemOutEnabled(boolean systemOutEnabled) {
        // Static state: this setting is shared by every instance, so initialize on any instance
        // changes output for all of them.
        SystemOutServiceProvider.systemOutEnabled = systemOutEnabled;
    }
    /**
     * Gets the system out log level
     * 
     * @return SystemOutLevel level number
     */
    public static int getSystemOutLevel() {
        return systemOutLevel;
    }
    /**
     * Sets the system out level for determining what is pushed out to system
     * out.
     * 
     * @param systemOutLevel Maximum level that is printed
     */
    public static void setSystemOutLevel(int systemOutLevel) {
        SystemOutServiceProvider.systemOutLevel = systemOutLevel;
    }
}
