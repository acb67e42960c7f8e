package com.pelrara.stubs.applet;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AudioClip;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import netscape.javascript.JSObject;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.Wrapper;

/**
 * Stand-in for the browser page that holds applets: their AppletContext, and the page's JavaScript
 * window (JSObject) that runs the page's script, a PAC script and what the applets eval or call,
 * with Rhino. In the script, document.applets[name] is an applet of the page and
 * setInterval(code, ms) evaluates code every ms milliseconds. As in the browser, an applet's thread
 * evaluates in the page while the page waits in a call to the applet; the page's objects are
 * thread-safe.
 */
public class Page extends JSObject implements AppletContext {

	private final ScriptableObject scope;

	private final Scriptable applets;

	private final Hashtable byName = new Hashtable();

	private final Hashtable streams = new Hashtable();

	private final Timer timer = new Timer("page timer", true);

	private static final ContextFactory factory = new ContextFactory() {
		protected boolean hasFeature(Context cx, int featureIndex) {
			return featureIndex == Context.FEATURE_THREAD_SAFE_OBJECTS || super.hasFeature(cx, featureIndex);
		}
	};

	public Page() {
		Context cx = enter();
		try {
			scope = cx.initStandardObjects();
			Scriptable document = cx.newObject(scope);
			applets = cx.newObject(scope);
			document.put("applets", document, applets);
			scope.put("document", scope, document);
			scope.put("page", scope, Context.javaToJS(this, scope));
			// setInterval evaluates String(code), so a function argument is not called as a
			// browser would call it, and no interval id comes back for clearInterval.
			cx.evaluateString(scope, "function setInterval(code, ms) { page.setInterval(String(code), ms); }", "page", 1, null);
		} finally {
			Context.exit();
		}
	}

	private static Context enter() {
		Context cx = factory.enterContext();
		// Java strings come back to the script as JavaScript strings
		cx.getWrapFactory().setJavaPrimitiveWrap(false);
		return cx;
	}

	private static Object toJava(Object value) {
		if (value instanceof Wrapper) {
			return ((Wrapper) value).unwrap();
		}
		if (value instanceof Undefined) {
			return null;
		}
		return value instanceof CharSequence ? value.toString() : value;
	}

	public synchronized void addApplet(String name, Applet applet) {
		byName.put(name, applet);
		enter();
		try {
			applets.put(name, applets, Context.javaToJS(applet, scope));
		} finally {
			Context.exit();
		}
	}

	public Object eval(String script) {
		Context cx = enter();
		try {
			return toJava(cx.evaluateString(scope, script, "page", 1, null));
		} finally {
			Context.exit();
		}
	}

	public Object call(String methodName, Object[] args) {
		Context cx = enter();
		try {
			Object f = ScriptableObject.getProperty(scope, methodName);
			if (!(f instanceof Function)) {
				throw new IllegalArgumentException("no function " + methodName + " in the page");
			}
			Object[] jsArgs = new Object[args == null ? 0 : args.length];
			for (int i = 0; i < jsArgs.length; i++) {
				jsArgs[i] = Context.javaToJS(args[i], scope);
			}
			return toJava(((Function) f).call(cx, scope, scope, jsArgs));
		} finally {
			Context.exit();
		}
	}

	public void setInterval(final String code, long ms) {
		timer.schedule(new TimerTask() {
			public void run() {
				try {
					eval(code);
				} catch (RuntimeException e) {
					e.printStackTrace();
				}
			}
		}, ms, ms);
	}

	// AppletContext

	public Applet getApplet(String name) {
		return (Applet) byName.get(name);
	}

	public Enumeration getApplets() {
		return byName.elements();
	}

	public AudioClip getAudioClip(URL url) {
		return Applet.newAudioClip(url);
	}

	public Image getImage(URL url) {
		return Toolkit.getDefaultToolkit().getImage(url);
	}

	public void showDocument(URL url) {
		showDocument(url, "_self");
	}

	/**
	 * Only prints the request; a browser would load the URL in the target frame or window.
	 */
	public void showDocument(URL url, String target) {
		System.out.println("page: show " + url + " in " + target);
	}

	public void showStatus(String status) {
		System.out.println("page: status " + status);
	}

	public void setStream(String key, InputStream stream) {
		if (stream == null) {
			streams.remove(key);
		} else {
			streams.put(key, stream);
		}
	}

	public InputStream getStream(String key) {
		return (InputStream) streams.get(key);
	}

	public Iterator getStreamKeys() {
		return streams.keySet().iterator();
	}
}
