/*
 * Loads the native media library once for the whole process. getInstance lazily creates the single
 * instance, and both methods are synchronized.
 */
package com.pelrara.sametime.streamedmedia.recorder;

import com.pelrara.sametime.util.Launchable;
import com.pelrara.sametime.util.LibraryLoader;

public class NativeRuntime implements Launchable 
{
	
	private boolean Is_DLL_Loaded = false;
	private static NativeRuntime Instance = null;
	
	
	public synchronized void loadDLL(String path)
	{
		// Only the first path is loaded; later calls are ignored, whatever path they pass.
		if (!Is_DLL_Loaded)
		{
			LibraryLoader.loadLibrary(path, Launchable.LAUNCH_MODE);
			Is_DLL_Loaded = true;
		}
				
	}

	static public synchronized NativeRuntime getInstance() 
	{
			if (Instance == null)
			{
				Instance = new NativeRuntime();
			}
			return Instance;
	}

    public static native boolean boostMyThreadPriority();
    public static native String getMyThreadID();
}
