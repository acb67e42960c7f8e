/*
 * Serves an HTML diagnostic page and treats GET and POST the same way: both go to handleRequest.
 * handleRequest titles the page with the local host name and loads the adapter class through a
 * class loader built over the sametime_tcspi directory under the server.root system property. It
 * then calls the class's no-argument sanityCheck method by reflection on a fresh instance. The
 * returned table maps each check name to a "result#description" string, and printHashTable turns
 * each entry into one HTML row. If the class cannot be loaded, one FAIL row is shown instead; if
 * the reflective call fails, no table is printed.
 */
package com.pelrara.sametime.telephony.sipfocus;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/* Servlet Implementation class to check sanity of TCSPI Impl */

public class SanityServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
	
    /**
     * Used as the source class in the reflective helpers' log records; getArkadinAdapterServices
     * declares a local variable with the same name that hides this field.
     */
    private static String classFullName = SanityServlet.class.getName();
    private static final Logger logger = Logger.getLogger(SanityServlet.class.getName());
    
	/**
	 * Passed as the source-class argument of logp in createServiceClassLoader, so those log
	 * records carry no class name.
	 */
	private static final String CNAME = null;
	/**
	 * Holds the class resolved by the latest request, and is overwritten on each call to
	 * handleRequest; null means loading failed.
	 */
	private Class arkadinConferenceService =   null;

	@Override
	public void init(ServletConfig config) throws ServletException {
		if (logger.isLoggable(Level.FINE))
			logger.logp(Level.FINE, this.getClass().getName(), "doPost", "init entered");
		super.init(config);
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		if (logger.isLoggable(Level.FINE))
		logger.logp(Level.FINE, this.getClass().getName(), "doPost", "path is " + request.getContextPath() + request.getServletPath());
		handleRequest(request, response);
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		if (logger.isLoggable(Level.FINE))
		logger.logp(Level.FINE, this.getClass().getName(), "doGet", "path is " + request.getContextPath() + request.getServletPath() + ", queryString is " + request.getQueryString());
		handleRequest(request, response);
	}

	private void handleRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		
		String character_set = "UTF-8";
		response.setContentType("text/html");
		// getLocalHost can throw UnknownHostException, which is an IOException, so it propagates
		// out before any HTML has been written.
		String pageTitle = InetAddress.getLocalHost().getHostName();
		Locale locale = new Locale ("en", "US");
		response.setLocale(locale);
		response.setCharacterEncoding(character_set);
		// Content type, locale and encoding are all set before getWriter because the writer's
		// charset is fixed once it is obtained; setCharacterEncoding comes after setLocale, so
		// UTF-8 wins over any charset the locale implies.
		PrintWriter out = response.getWriter();
		out.println("<html>");
		out.println("<head>");
		out.println("<title>Conference Focus Sanity Servlet: " + pageTitle + "</title>");
		out.println("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=" + character_set + "\">");
		out.println("</head>");
		out.println("<body>");
		

		Hashtable<String, String> sanityCheck = null;
        arkadinConferenceService = getArkadinAdapterServices();
        
        // Starts as an empty table so the not-loaded branch has a place for its single FAIL entry;
        // if the reflective call throws, this empty table stays and is rendered as a heading with
        // no rows.
        sanityCheck =  new Hashtable<String, String>();
        if ( null !=  arkadinConferenceService ) {
	        try {
	        	sanityCheck =  sanityCheck( arkadinConferenceService);
	        }catch (Exception e) {
	        	e.printStackTrace();
	        }
        } else {
        	sanityCheck.put("Arkadin Conferencing Service", "FAIL#Arkadin Adapter Not Loaded");
        }
        
        // Null here comes from sanityCheck(Class) when lookup or invocation failed; in that case
        // neither heading nor table is printed, only an empty body.
        if (null != sanityCheck) {
            printHashTable(sanityCheck, out);
        }  
		
		out.println("</body>");
		out.println("</html>");
		out.close();
		return;
	}
	  
	/**
	 * Rows come out in Hashtable iteration order, not insertion order. Each value must contain
	 * '#', because it is split at the first '#' into a result cell and a description cell.
	 */
	private void printHashTable(Hashtable<String, String> sanityCheck, PrintWriter out) {
		Set<Entry<String, String>> set = sanityCheck.entrySet(); 
		Iterator<Entry<String, String>> iterator = set.iterator();
		Map.Entry me = null;
		
		out.println("<h3>Arkadin Adapter Sanity Test</h3>");
		out.println("<table border=\"1\">");
		while(iterator.hasNext()) {
			me = (Map.Entry)iterator.next();
			 
			out.println("<tr>");
			out.println("<th>" + (String)me.getKey() + "</th>");
			// For example, "FAIL#Arkadin Adapter Not Loaded" yields the cells "FAIL" and "Arkadin
			// Adapter Not Loaded"; text after a second '#' stays in the description.
			String checkRes = ((String)me.getValue()).substring(0, ((String)me.getValue()).indexOf("#"));
			String errorDesc = ((String)me.getValue()).substring(((String)me.getValue()).indexOf("#")+1);
			out.println("<td>" + checkRes + "</td>");
			out.println("<td>" + errorDesc + "</td>");
			out.println("</tr>");
		}
		out.println("</table>");
	}
	  
	 /**
	  * Returns the adapter class, or null after printing the stack trace when no loader in the
	  * chain can find it.
	  */
	 public Class getArkadinAdapterServices() {
		    String classFullName = "com.arkadin.tcspi.conferencing.audio.ArkadinConferencingService";
		    Class clazz = null;
		    

	        // With server.root set to /opt/srv, the loader covers /opt/srv/sametime_tcspi and
	        // every .jar file directly inside it.
	        URLClassLoader tcspiClassLoader = createServiceClassLoader(new File(System.getProperty("server.root") + File.separator + "sametime_tcspi"));
	        try {
	        	if (tcspiClassLoader != null) {
	        		clazz = tcspiClassLoader.loadClass(classFullName);
	        	} else {
	        		clazz = Class.forName(classFullName);
	        	}
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	        return clazz;
	 }
	 
	 /**
	  * Always returns a loader: the directory URL comes first, followed by one URL per jar. A URL
	  * that fails to build is logged and left out rather than aborting the whole list.
	  */
	 private URLClassLoader createServiceClassLoader(File libDir) {
	        ArrayList<URL> urlList = new ArrayList<URL>();
	        URL url = null;
	        try {
	        url = libDir.toURI().toURL();
	        urlList.add(url);
	        } catch (Exception e) {
	        logger.logp(Level.SEVERE, CNAME, "createServiceClassLoader", e.getMessage(), e);
	                                      }
	        // listFiles returns null when the directory is missing or unreadable, which leaves
	        // only the directory URL in the list.
	        File[] libs = libDir.listFiles(new JarFileFilter());
	        if (libs != null && libs.length > 0) {
	        for (int i = 0; i < libs.length; ++i) {
	        try {
	                url = libs[i].toURI().toURL();
	                urlList.add(url);
	             } catch (Exception e) {
	                 logger.logp(Level.SEVERE, CNAME, "createServiceClassLoader", e.getMessage(), e);
	                 }
	              }
	         }
	         URL[] urls = urlList.toArray(new URL[0]);
	         // The servlet's own loader is the parent, so under standard delegation a class
	         // visible there is used before any copy in the jars.
	         return new URLClassLoader(urls, SanityServlet.class.getClassLoader());
	    }
	 
	 /**
	  * Filter that accepts jar files only.
	  */
	 class JarFileFilter implements FileFilter {
	    @Override
	    public boolean accept(File jarFile) {
	         boolean result = false;
	         // The suffix test is case-sensitive, so "lib.JAR" is skipped, and a directory named
	         // "x.jar" is rejected.
	         if ((!jarFile.isDirectory())
	                     && (jarFile.getName().endsWith(".jar"))) {
	                  result = true;
	                  }
	         return result;
	    }
	 }
	 
	 /**
	  * Looks up the public no-argument method sanityCheck and invokes it. Every failure, including
	  * the method being missing, the instance failing to construct or the adapter method throwing,
	  * is reported and turned into a null return.
	  */
	 private Hashtable<String, String> sanityCheck(Class instanceClass) throws Exception {
    	Hashtable<String, String> sanityCheck =  new Hashtable<String, String>();
		Method method = null;
		
    	try {
    		method = instanceClass.getMethod("sanityCheck");
    		final String methodName = "sanityCheck";
            if(logger.isLoggable(Level.FINEST)) {
                logger.logp(Level.FINEST, classFullName, methodName, "At = " + new Date());
            }
            System.out.println("sanityCheck At = " + new Date());
			try {
				method.setAccessible(true);
				// newInstance needs an accessible no-argument constructor and builds a new adapter
				// for every call; the unchecked cast is not verified against the table's element
				// types.
				sanityCheck = (Hashtable<String, String>) method.invoke(instanceClass.newInstance());
			} catch (InvocationTargetException it) {
				Throwable cause = it.getCause();
				if(logger.isLoggable(Level.FINE)) {
					logger.logp(Level.FINE, classFullName, methodName, "sanityCheck failed cause = " + cause.getMessage());
	            }
				System.out.format("invocation of %s failed: %s%n", "sanityCheck", cause.getMessage());
				return null;
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			} 
		} catch (Exception e1) {
			e1.printStackTrace();
			return null;
		}
		
		return sanityCheck;
	 }
	 
	 /**
	  * Unlike sanityCheck, a missing method escapes as NoSuchMethodException because getMethod
	  * runs outside the try; invocation failures only leave the result false.
	  */
	 public boolean checkBambooGetServerAPI(Class instanceClass) throws  Exception {
    	boolean pingBambooServer =  false;
		Method method = null;
		
    	method =  instanceClass.getMethod("checkBambooGetServerAPI");
        final String methodName = "checkBambooGetServerAPI";
        if(logger.isLoggable(Level.FINEST)) {
            logger.logp(Level.FINEST, classFullName, methodName, "At = " + new Date());
        }
        System.out.println("checkBambooGetServerAPI At = " + new Date());
		try {
			method.setAccessible(true);
			// A null result fails unboxing; the general catch prints it and false is returned.
			pingBambooServer = (Boolean) method.invoke(instanceClass.newInstance());
		} catch (InvocationTargetException it) {
			Throwable cause = it.getCause();
			if(logger.isLoggable(Level.FINE)) {
				logger.logp(Level.FINE, classFullName, methodName, "Get Bamboo Server failed cause = " + cause.getMessage());
            }
			System.out.format("invocation of %s failed: %s%n", "checkBambooGetServerAPI", cause.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
		} 
		
		
		return pingBambooServer;
	 }
    
    /**
     * Follows the same pattern as checkBambooGetServerAPI for the method
     * checkAdapterWithResponseURL: a missing method is thrown, and any invocation failure yields
     * false.
     */
    public boolean checkAdapterWithResponseURL(Class instanceClass) throws  Exception {
    	boolean responseURLTest =  false;
		Method method = null;
		
    	method =  instanceClass.getMethod("checkAdapterWithResponseURL");
        final String methodName = "checkAdapterWithResponseURL";
        if(logger.isLoggable(Level.FINEST)) {
            logger.logp(Level.FINEST, classFullName, methodName, "At = " + new Date());
        }
        System.out.println("checkAdapterWithResponseURL At = " + new Date());
		try {
			method.setAccessible(true);
			responseURLTest = (Boolean) method.invoke(instanceClass.newInstance());
		} catch (InvocationTargetException it) {
			Throwable cause = it.getCause();
			if(logger.isLoggable(Level.FINE)) {
				logger.logp(Level.FINE, classFullName, methodName, "Get Response URL failed cause = " + cause.getMessage());
            }
			System.out.format("invocation of %s failed: %s%n", "checkAdapterWithResponseURL", cause.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
		} 
		
		
		return responseURLTest;
    }
}
