package com.pelrara.sametime.diagnostics;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * This class represents a singleton factory for creating diagnostics solution
 * instances.
 */
public class DiagnosticsFactory{

   /**
    * This is the property key string specifying a file path for the an override
    * of the default properties resources associated with this diagnostics factory.
    */
   private static final String INITIALIZATION_FILEPATH_KEY="SametimeDiagnostics.filepath";

   /**
    * This is the default file path associated with factory's initialization
    * properties.
    */
   private static final String DEFAULT_INITIALIZATION_FILEPATH="SametimeDiagnostics.properties";

   /**
    * This is the property key string specifying the classname of the service provider's
    * diagnostics solution to be associated with this diagnostics factory.
    */
   private static final String SERVICE_PROVIDER_CLASS_NAME_KEY="DiagnosticsServiceProvider.classname";

   /**
    * The default constructor is protected.
    */
   protected DiagnosticsFactory() {}

   /**
    * Creates and initializes a diagnostics solution with the given logical name
    * representing the name for the source of the tagged data.
    *
    * @param diagnosticsName the logical name representing the name for the source
    * of the tagged data.
    * @return the newly created and initialized diagnostics solution.
    */
   public static synchronized Diagnostics createDiagnostics(String diagnosticsName) {
      Diagnostics solution=null;

      Properties properties=readProperties();
      // Any failure here, whether the class is missing, is of the wrong type or fails in
      // initialize, is swallowed so that the console fallback below is used instead.
      if (properties!=null && properties.containsKey(SERVICE_PROVIDER_CLASS_NAME_KEY)) try {
         String classname=properties.getProperty(SERVICE_PROVIDER_CLASS_NAME_KEY);

         // The configured class must extend Diagnostics and have a public no-argument constructor,
         // or the cast or newInstance fails and falls through.
         Class clazz=Class.forName(classname);
         solution=(Diagnostics)clazz.newInstance();

         solution.initialize(diagnosticsName);
      }
      catch (Throwable throwable) {
         solution=null;
      }

      // Reached when no properties file was found, when the key is absent, or when creating the
      // provider failed.
      if (solution==null) {
         solution=new SystemOutDiagnostics();

         solution.initialize(diagnosticsName);
      }

      return (solution);
   }

   /**
    * Reads and returns the properties for the diagnostics solution factory's initialization
    * properties resource file.
    *
    * @return the properties for the factory's initialization properties resource file.
    */
   protected static Properties readProperties() {
      Properties properties=new Properties();

      try {
         // A system property can point at another file; otherwise the default name is resolved as
         // a classpath resource and then as a file.
         String filepath=System.getProperty(INITIALIZATION_FILEPATH_KEY);
         if (filepath==null) filepath=DEFAULT_INITIALIZATION_FILEPATH;

         // If the resource cannot be found, loadResource throws and the properties become null,
         // which tells the caller there is no configuration.
         properties.load(loadResource(filepath));
      }
      catch (Exception exception) {
         properties=null;
      }

      return (properties);
   }

   /**
    * Loads and returns the given resource file using this class's ClassLoader
    * delegation hierarchy.
    *
    * @param filepath the resource file to be loaded and returned.
    * @return an InputStream to the named resource file.
    * @exception IOException on any failure to find the named resource file.
    */
   protected static InputStream loadResource(String filepath) throws IOException {
      InputStream inputStream=null;

      ClassLoader classLoader=DiagnosticsFactory.class.getClassLoader();
      // The defining loader can be null, for example for bootstrap classes, so the system loader
      // is tried next.
      if (classLoader!=null) try {
         inputStream=classLoader.getResourceAsStream(filepath);
      }
      catch (Throwable throwable) {
      }

      if (inputStream==null) try {
         // try using the system ClassLoader
         inputStream=ClassLoader.getSystemResourceAsStream(filepath);
      }
      catch (Throwable throwable) {
      }

      // The last resort is the local file system, resolved relative to the working directory; if
      // the file is not there, a FileNotFoundException reaches the caller.
      if (inputStream==null) {
         // if we fail to find the file as a resource we will attempt to
         // find the file from the local file system
         inputStream=new FileInputStream(filepath);
      }

      return (inputStream);
   }
}
