package com.pelrara.sametime.appshare.host.tcppeer;

import com.pelrara.sametime.diagnostics.STDiagnostics;
import com.pelrara.sametime.util.STNativeLibLoader;
import com.pelrara.sametime.util.STNativeLibResourceKeys;

import java.io.IOException;
import java.util.MissingResourceException;

/**
 * Launches and manages the native app share helper process.
 */

public class AutoProcessManager implements STNativeLibResourceKeys {

    /**
     * A single diagnostics instance is shared by every manager; init() force-enables it, so
     * tracing stays on for all instances afterwards.
     */
    private static STDiagnostics diagnostics = STDiagnostics.createDiagnostics(AutoProcessManager.class);

    private int m_portNumber =  0;
    private Process m_process = null;

    /**
     * @param portNumber The port number passed to the helper process.
     * @param flags Unused.
     */

    public AutoProcessManager(int portNumber, int flags) 
    {
        m_portNumber = portNumber;
    }

    /**
     * Starts the helper process and returns it, or null if it could not be started.
     */
    public Process init() {
        
        diagnostics.setEnabled(true);

        // Ensure that the library is installed.
        STNativeLibLoader.installNativeLibraryFromKey(null, APPSHARE_LIBRARY);

		String mylibPath = null;

		try {
		    mylibPath = STNativeLibLoader.getPathForLibrary(APPSHARE_LIBRARY);
            
		    //
            // Change file permissions.
            //
            String chmodCmdString = "chmod 700 " + mylibPath;
            diagnostics.traceOutput(10, " chmodCmdString is: " + chmodCmdString);

			// The chmod runs as a separate process and is not waited on, so it may still be
			// running when the helper is launched below.
			Runtime.getRuntime().exec(new String[] {"chmod", "700", mylibPath});
			
            // Pause briefly before launching the helper.
            try {
                // An interrupt here is only logged; the launch still goes ahead and the thread's
                // interrupt status is not restored.
                Thread.sleep(100);
            }
            catch (InterruptedException e) {
                diagnostics.exceptionOutput("init()", e);
            }
		    
            // 
            // construct command line with port number
            //
            String cmdString = mylibPath + " " + m_portNumber;
            diagnostics.traceOutput(10, " cmdString is: " + cmdString);

			// Attempt to run external process
            m_process = Runtime.getRuntime().exec(new String[] {mylibPath, String.valueOf(m_portNumber)});
            diagnostics.traceOutput(10, "running PID " + m_process);
            
		} catch (MissingResourceException e) {
        	diagnostics.exceptionOutput(mylibPath + " doesn't exist", e);
        	// Only this path resets m_process; after a SecurityException or IOException, any
        	// process from an earlier init() call is still returned.
        	m_process = null;
		} catch (SecurityException e) {
        	diagnostics.exceptionOutput("Security Exception: ", e);
		} catch (IOException e) { 
        	diagnostics.exceptionOutput("Fail to execute " + mylibPath, e);
		} 
		
        return m_process;
    }
    
    
    /**
     * Return the helper process.
     */
    public Process getProcess() {
        return m_process;
    }

    /**
     * Stop the process.
     */
    public void stopProcess()
    {
        // This only destroys the process and does not clear m_process, so getProcess() still
        // returns the destroyed process afterwards.
        if(m_process != null)
        {
            m_process.destroy();
        }
    }

}
