/*
 * Routes diagnostics messages to a java.util.logging Logger named by initialize. Each output
 * method maps to a level: trace to FINEST, notify to INFO, warning to WARNING, and both error and
 * exception to SEVERE. The one-argument forms pass a null Throwable through. initialize must run
 * before any output call, since logger starts null.
 */
package com.pelrara.sametime.diagnostics;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * An implementation of the Diagnostics interface that relies on the java.util.logging API.
 * Which messages are written, and where, follows the logging configuration of the JVM.
 */

public class Java14LoggerDiagnostics extends Diagnostics{

    private Logger logger = null;

	@Override
	public void initialize(String name) {
		// Later calls keep the first logger, so the name cannot change after the first initialize.
		if (logger == null) {
			this.logger = Logger.getLogger(name);
		}
	}

	protected void output(Level level, String message, Throwable exception){
        // A null exception uses the log overload that takes no Throwable.
        if(null != exception){
            logger.log(level, message, exception);
        }else{
            logger.log(level, message);
        }
    }
    
	/**
	 * Performance messages are discarded by both overloads.
	 */
	public void logPerfOutput(String message) {
		
	}
	
	public void logPerfOutput(String message, Properties properties) {
		
	}
	
    public void traceOutput(String message){
        traceOutput(message, null);
    }
    
    public void traceOutput(String message, Throwable exception){
        output(Level.FINEST, message, exception);
    }

    public void notifyOutput(String message){
        notifyOutput(message, null);
    }
    
    public void notifyOutput(String message, Throwable exception){
        output(Level.INFO, message, exception);
    }

    public void warningOutput(String message){
        warningOutput(message, null);
    }
    
    public void warningOutput(String message, Throwable exception){
        output(Level.WARNING, message, exception);
    }
    
    public void errorOutput(String message){
        errorOutput(message, null);
    }
    
    public void errorOutput(String message, Throwable exception){
        output(Level.SEVERE, message, exception);
    }

    public void exceptionOutput(String message){
        exceptionOutput(message, null);
    }

    public void exceptionOutput(String message, Throwable exception){
        output(Level.SEVERE, message, exception);
    }
}
