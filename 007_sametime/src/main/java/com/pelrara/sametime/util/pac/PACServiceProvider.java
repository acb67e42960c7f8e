/*
 * Resolves proxies for a URL on a dedicated worker thread. findProxyForURL stores the URL in
 * Host_URL under the PAC_Request_Object monitor, wakes the worker and waits. run calls
 * ProxyResolver.findProxies, stores the result in Proxy_Info, clears Host_URL and notifies the
 * caller. Request_Pending lets only one caller hand over a URL at a time. cleanup sets
 * Thread_Shutdown and wakes every waiter so both sides stop waiting.
 */
package com.pelrara.sametime.util.pac;

import com.pelrara.sametime.logging.DebugLog;
import com.pelrara.sametime.tunnelsocket.jvm_utils.ProxyResolver;

import java.applet.Applet;
import java.net.URL;
import java.util.Vector;

import netscape.javascript.JSObject;

public class PACServiceProvider implements Runnable {
	// ---------------------------------------------------------------------------
	// Data members
	// ---------------------------------------------------------------------------

	/** the dispatcher thread */
	private Thread PAC_Processing_Thread = null;

	private Vector Proxy_Info;

	/**
	 * Non-null while a request waits for the worker; the worker sets it back to null to mark the
	 * result in Proxy_Info as ready.
	 */
	private URL Host_URL;

	private final Object PAC_Request_Object;

	/**
	 * Ensures the handler's Reset runs once, on the worker thread, before its first lookup.
	 */
	private boolean Script_is_Reset;

	private Object JS_Object;

	private Applet Pacfile_Applet;

	private boolean Thread_Shutdown;

	/**
	 * True while one caller owns the request slot; other callers wait until it is cleared.
	 */
	private boolean Request_Pending;

	// ---------------------------------------------------------------------------
	// Static data
	// ---------------------------------------------------------------------------

	/** the static diagnostics object */
	private static DebugLog Diagnostics;

	private static final String THREAD_NAME_ROOT =

	"Pacfile Thread #";

	/**
	 * Numbers the thread names, so the first worker is named "Pacfile Thread #0".
	 */
	private static long Thread_Count = 0;

	// ---------------------------------------------------------------------------
	// Static initialization
	// ---------------------------------------------------------------------------

	static {
		Diagnostics =

		DebugLog.create("PACServiceProvider");

	}

	public void cleanup() {
		Diagnostics.trace("cleanup()");

		Thread_Shutdown = true;

		if (PAC_Processing_Thread != null) {
			// Notifying under the monitor wakes the worker and any waiting caller, which then see
			// Thread_Shutdown and leave their loops.
			synchronized (PAC_Request_Object) {
				PAC_Request_Object.notifyAll();
				Host_URL = null;
				Proxy_Info = null;
			}
		}

		PAC_Processing_Thread = null;

		Pacfile_Applet = null;

		JS_Object = null;
	}

	protected void finalize() throws Throwable {
		Diagnostics.trace("finalize()");
		cleanup();
		super.finalize();
	}

	public void run() {
		Diagnostics.trace("run(): Starting");

		// The worker holds the monitor throughout; wait releases it so callers can post requests.
		synchronized (PAC_Request_Object) {

			try {
				while (!Thread_Shutdown) {
					while ((Host_URL == null) && (!Thread_Shutdown)) {
						PAC_Request_Object.wait();

						if (Thread_Shutdown) {
							Diagnostics.info("run(): Shutdown");
							break;
						}
					}

					if (Thread_Shutdown) {
						Diagnostics.info("run(): Shutdown");

						break;
					}

					if (!Script_is_Reset) {
						ProxyResolver.getHandler().Reset();
						Script_is_Reset = true;
					}

					Proxy_Info = null;

					// A RuntimeException is logged rather than ending the loop, leaving Proxy_Info
					// null for that request.
					try {
						Proxy_Info = ProxyResolver.findProxies(Pacfile_Applet,
								Host_URL, JS_Object);
					} catch (RuntimeException e) {
						Diagnostics.error("run(): " + e.getLocalizedMessage());
					}
					Host_URL = null;
					PAC_Request_Object.notifyAll();
				}
			} catch (InterruptedException e) {
			}
		}

		Diagnostics.trace("run(): Exiting");
	}

	public static Object getPacFileMethodProvider() {
		return ProxyResolver.getHandler();
	}

	public Vector findProxyForURL(URL Host_URL) {
		Vector v = null;

		// When JS_Object is null, as after a failed getWindow in the constructor, no lookup is
		// attempted and null is returned.
		if (null != JS_Object) {
			synchronized (PAC_Request_Object) {

				try {
					while (Request_Pending && !Thread_Shutdown) {
						PAC_Request_Object.wait();
					}
					Request_Pending = true;
					try {
						this.Host_URL = Host_URL;
						PAC_Request_Object.notifyAll();
						// Waits until the worker has cleared Host_URL for this request, or until
						// cleanup; in the latter case Proxy_Info may be null.
						while ((this.Host_URL != null) && !Thread_Shutdown) {
							PAC_Request_Object.wait();
						}
						v = Proxy_Info;
					} finally {
						// Released in finally so a waiting caller proceeds even if this one is
						// interrupted.
						Request_Pending = false;
						PAC_Request_Object.notifyAll();
					}
				} catch (InterruptedException e) {
				}
			}
		}

		return (v);
	}

	public PACServiceProvider(Applet applet) {
		super();

		Thread_Shutdown = false;

		PAC_Processing_Thread = null;

		Pacfile_Applet = null;

		JS_Object = null;

		Script_is_Reset = false;

		PAC_Request_Object = new Object();

		Host_URL = null;

		Proxy_Info = null;

		Diagnostics.trace("PACServiceProvider()");

		Pacfile_Applet = applet;

		Script_is_Reset = false;

		try {
			// Get the "window"

			JS_Object = JSObject.getWindow(Pacfile_Applet);

			PAC_Processing_Thread =

			new Thread(this, new String(THREAD_NAME_ROOT + Thread_Count++));

			PAC_Processing_Thread.start();
		} catch (Throwable t) {
			Diagnostics.error("PACServiceProvider" +

			t.getLocalizedMessage());

			Diagnostics.error("PACServiceProvider disabled");
		}
	}
}
