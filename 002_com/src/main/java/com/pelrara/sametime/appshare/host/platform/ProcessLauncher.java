package com.pelrara.sametime.appshare.host.platform;

import com.pelrara.sametime.core.util.StaticProps;
import com.pelrara.sametime.diagnostics.Diagnostic;
import com.pelrara.sametime.tunnelsocket.jvm_utils.JvmSettings;
import com.pelrara.sametime.util.Launchable;

import java.io.File;
import java.io.IOException;

/**
 * Starts the platform helper executable for the given port and keeps its Process so stop() can
 * destroy it.
 */
public class ProcessLauncher implements Launchable {

	private Process process = null;
	private int timeout, port;
	static {
		// The logger is set up in a static block, so it exists before any instance is built.
		log = Diagnostic.register(ProcessLauncher.class.getName()); 
		}

	private static Diagnostic log;
	private static String helperName = Launchable.HELPER_NAME;

	/**
	 * Does nothing if start() never launched a process.
	 */
	public void stop() {
		if (this.process != null)
			{
				this.process.destroy();
			}
	}	

	public Process getProcess() {
		return process;
	}

	public Process start() {
		
		// Any exception in the privilege calls is only logged. Launching is still tried
		// afterwards.
		log.setEnabledIfUnfiltered(true); 
		
		
		try {
			// The privilege calls run only when the JvmSettings method, class and exec arguments
			// are all present.
			if (			(JvmSettings.getPrivilegeMethod() 
					!= null) 
					&& (JvmSettings.getPrivilegeClass() != null) 
					&& (JvmSettings.getExecArgs() != null)
					) 
			{
					// The capability, exec and file-read grants are requested in that order, all
					// on the same privilege class.
					JvmSettings.getPrivilegeMethod().invoke(
					JvmSettings.getPrivilegeClass(), 
					JvmSettings.getCapabilityArgs());
					JvmSettings.getPrivilegeMethod().invoke(
					JvmSettings.getPrivilegeClass(), 
					JvmSettings.getExecArgs());
					JvmSettings.getPrivilegeMethod().invoke(
					JvmSettings.getPrivilegeClass(), 
					JvmSettings.getFileReadArgs());
			}
		} catch (Exception e) {
			log.debug("JVMSettings.static() " + e);
			log.info("Error enabling the UniversalExec privilege...");
		}
		
		
		
		String user_home = System.getProperty("user.home");

		log.trace("user_home is: " + user_home);
		// Adds a trailing separator so that appending a name cannot merge with the last directory.
		if (user_home.charAt(user_home.length()-1) != File.separatorChar) {
			user_home = user_home + File.separator;
		}
		// Appends ".mozilla" only when the path does not already contain "mozilla". Example:
		// "/home/u" becomes "/home/u/.mozilla/".
		if (user_home.indexOf("mozilla") == -1) {
			user_home += ".mozilla" + File.separator;
		}
		// The helper name is suffixed with the OS name, so each platform looks for its own file.
		String executable = user_home + helperName + "-" + StaticProps.m_osName;
		File exe = new File(executable);
		try {
			//Determine whether file exists
			if (exe.exists()) {
						
				String chmodCmdString = "chmod 700 " + executable;
						
				log.trace(" chmodCmdString is: " + chmodCmdString);
							
				// The chmod is not waited on. The 100 ms sleep gives it time before the launch.
				Runtime.getRuntime().exec(new String[] { "chmod", "700", executable });
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {}
						
				// The port is passed as the helper's only argument.
				String cmdString = executable + " " + port;
								
				log.trace(" cmdString is: " + cmdString);
						
				process = Runtime.getRuntime().exec(new String[] { executable, String.valueOf(port) });
										//now you have a process.
						
				log.trace("running PID " + process);
						
			} else {
						
				log.info(executable + " doesn't exist");
										//make sure the pointer is still null if you're not going to
										//actually launch an application.
				process = null;
			}
				
		} catch (SecurityException ex1) {
			log.info("Security Exception: " + ex1);
		} catch (IOException ex1) {			
			log.error("Fail to execute " + executable, ex1);
		}
		// Returns null when the file is missing or the launch throws, so callers must check.
		return process;
	}

	/**
	 * The timeout is stored but not read anywhere in this class.
	 */
	public ProcessLauncher(int port, int timeout){
		this.port = port;
		this.timeout = timeout;
	}

	
}
