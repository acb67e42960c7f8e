package com.pelrara.sametime.diagnostics;

import java.util.Properties;

/**
 * This class represents a diagnostics solution for the tagged collection of data
 * associated with a logging framework. A diagnostics implementation uses a specific
 * server provider's output stream associated with reporting (rich) tagged data from
 * multiple sources.
 */
public class Diagnostics{

   /**
    * Initializes this diagnostics solution with the logical name for the source
    * of the tagged data.
    *
    * @param diagnosticsName the logical name for the source of the tagged data
    * reported by this diagnostics solution.
    */
   public void initialize(String diagnosticsName) {
      // Every method of this base class throws, so a usable solution must override initialize and
      // each output method it expects to be called.
      throw new RuntimeException( "method not implemented" );
   }

   /**
    * Logs the given tagged data in a server provider specific output stream associated
    * with the provision of historical performance data.
    *
    * @param message the tagged data.
    */
   public void logPerfOutput(String message) {
      // Throws here as well; callers that hold a bare Diagnostics instance get a RuntimeException
      // on every log call.
      throw new RuntimeException( "method not implemented" );
   }

   /**
    * Logs the given rich tagged data in a server provider specific output stream
    * associated with the provision of historical performance data.
    *
    * @param message the base tagged data.
    * @param extensions the name/value pairs for the rich tagged data.
    */
   public void logPerfOutput(String message, Properties extensions) {
      // The extensions are name/value pairs carried alongside the base message; this base version
      // only throws.
      throw new RuntimeException( "method not implemented" );
   }

   /**
    * Reports the given tagged data associated with a status supporting trace-level diagnostics
    * information.
    *
    * @param message the tagged data.
    */
   public void traceOutput(String message) {
      // Overloads come in pairs, with and without a Throwable, and a subclass must override both
      // to avoid the exception.
      throw new RuntimeException( "method not implemented" );
   }

   /**
    * Reports the given tagged data and exception associated with a status supporting trace-level
    * diagnostics information.
    *
    * @param message the tagged data.
    * @param exception the exception to be logged.
    */
   public void traceOutput(String message,Throwable exception) {
      throw new RuntimeException( "method not implemented" );
   }

   /**
    * Reports the given tagged data associated with a status supporting notification information.
    *
    * @param message the tagged data.
    */
   public void notifyOutput(String message) {
      // Notification output throws until overridden, just like the other levels.
      throw new RuntimeException( "method not implemented" );
   }

   /**
    * Reports the given tagged data and exception associated with a status supporting notification
    * information.
    *
    * @param message the tagged data.
    * @param exception the exception to be logged.
    */
   public void notifyOutput(String message,Throwable exception) {
      throw new RuntimeException( "method not implemented" );
   }

   /**
    * Reports the given tagged data associated with a status supporting warning-level diagnostics
    * information.
    *
    * @param message the tagged data.
    */
   public void warningOutput(String message) {
      // Warning output throws until overridden.
      throw new RuntimeException( "method not implemented" );
   }

   /**
    * Reports the given tagged data and exception associated with a status supporting warning-level
    * diagnostics information.
    *
    * @param message the tagged data.
    * @param exception the exception to be logged.
    */
   public void warningOutput(String message,Throwable exception) {
      throw new RuntimeException( "method not implemented" );
   }

   /**
    * Reports the given tagged data associated with a status supporting error-level diagnostics
    * information.
    *
    * @param message the tagged data.
    */
   public void errorOutput(String message) {
      // Error output throws until overridden.
      throw new RuntimeException( "method not implemented" );
   }

   /**
    * Reports the given tagged data and exception associated with a status supporting error-level
    * diagnostics information.
    *
    * @param message the tagged data.
    * @param exception the exception to be logged.
    */
   public void errorOutput(String message,Throwable exception) {
      throw new RuntimeException( "method not implemented" );
   }

   /**
    * Reports the given tagged data associated with a status supporting exception-level diagnostics
    * information.
    *
    * @param message the tagged data.
    */
   public void exceptionOutput(String message) {
      // Exception output throws until overridden, including the variant without a Throwable.
      throw new RuntimeException( "method not implemented" );
   }

   /**
    * Reports the given tagged data and exception associated with a status supporting exception-level
    * diagnostics information.
    *
    * @param message the tagged data.
    * @param exception the exception to be logged.
    */
   public void exceptionOutput(String message,Throwable exception) {
      throw new RuntimeException( "method not implemented" );
   }
}
