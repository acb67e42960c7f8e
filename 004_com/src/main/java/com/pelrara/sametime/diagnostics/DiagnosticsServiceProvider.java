package com.pelrara.sametime.diagnostics;

import java.util.Properties;

/**
 * This interface represents the contract for the diagnostics service provider solution
 * associated with tagged data from multiple sources.
 */
public interface DiagnosticsServiceProvider{

   /**
    * Initializes this diagnostics solution with the given name/value pair representing
    * the configuration input for this diagnostics service provider solution.
    *
    * @param properties the name/value pair representing the configuration input for this
    * diagnostics service provider solution.
    */
   public void initialize(Properties properties);

   /**
    * Reports tagged data associated with a particular category associated with diagnostics
    * status and information supporting a client.
    *
    * @param diagnosticsName the name associated for the source of the given tagged data.
    * @param outputType the type associated with the given tagged data.
    * @param message the tagged data to be logged.
    */
   public void print(String diagnosticsName,int outputType,String message);

   /**
    * Reports tagged data and exception stack associated with a particular category associated
    * with diagnostics status and information supporting a client.
    *
    * @param diagnosticsName the name associated for the source of the given tagged data.
    * @param outputType the type associated with the given tagged data.
    * @param message the tagged data to be logged.
    * @param exception the exception data to be logged.
    */
   public void print(String diagnosticsName,int outputType,String message,Throwable exception);
}
