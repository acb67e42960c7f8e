package com.pelrara.sametime.diagnostics;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * A factory to create an instance of the Diagnostics interface.  The returned instance will either be the
 * default Diagnostics implementation or a custom implementation based on the properties file for this Diagnostics
 * factory.
 */
public class DiagnosticsFactory {
    /**
     * The SametimeDiagnostics.filepath Java property may be set to override the default and provide a
     * filepath for the diagnostics initialization properties resource file. 
     */
    private static final String DEFAULT_INITIALIZATION_FILEPATH = "SametimeDiagnostics.properties";
    private static final String INITIALIZATION_FILEPATH_KEY = "SametimeDiagnostics.filepath";

    private static final String SERVICE_PROVIDER_CLASS_NAME_KEY = "DiagnosticsServiceProvider.classname";
    
    protected DiagnosticsFactory(){
    }
    
    /**
     * A synchronized factory method that will return either the default diagnostics implementation or a custom one
	 * based on the properties file for this DiagnosticsFactory.
     * @return An instance of a Diagnostics implementation.
     */
    public static synchronized Diagnostics createDiagnostics(String name){
    	// Falls back to Java14LoggerDiagnostics whenever the properties file is absent, has no
    	// provider key, or the named class fails to load, cast or initialize.
    	Diagnostics diagnostics = null;

	        //determine the Diagnostics implementation
	        Properties props = readProperties();
	        if(null != props &&
	           props.containsKey(SERVICE_PROVIDER_CLASS_NAME_KEY)){
	            try{
	                diagnostics =
	                    (Diagnostics)Class.forName(props.getProperty(SERVICE_PROVIDER_CLASS_NAME_KEY)).newInstance();
                    // The catch also covers a failure inside initialize, so a provider that throws
                    // is replaced by the default one.
                    diagnostics.initialize(name);
	            }catch(Throwable t){
	                diagnostics = null; // will use the default impl.
	            }
	        }

	        //if the custom implementation could not be loaded, use the default provider
	        if(null == diagnostics){
	        	diagnostics = new Java14LoggerDiagnostics();
	        	diagnostics.initialize(name);
	        }

        return diagnostics;
    }
    
    
    /**
     * Reads the Diagnostics resource properties file.
     * @return The Diagnostics resource properties file.
     */
    protected static Properties readProperties(){
        Properties props = new Properties();
        
        try{
            String filepath = System.getProperty(INITIALIZATION_FILEPATH_KEY);            
            if(filepath == null){
                filepath = DEFAULT_INITIALIZATION_FILEPATH;
            }

            // The stream is never closed here. Any failure, including a missing resource, makes
            // this method return null, not empty Properties.
            props.load(loadResource(filepath));
        }catch(Exception e){
            //NOOP
            props = null;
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
		
        // Lookup order: this class's loader, then the system loader, then a plain file path. The
        // last step throws FileNotFoundException when nothing is found.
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
}
