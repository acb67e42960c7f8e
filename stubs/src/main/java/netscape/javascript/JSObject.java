package netscape.javascript;

import java.applet.Applet;
import java.applet.AppletContext;

/**
 * Stand-in for the browser plug-in's netscape.javascript.JSObject (the JDK's jdk.jsobject module
 * has no getWindow; the build leaves that module out): a JavaScript object of the page. The
 * applet's window is its AppletContext when that is a JSObject, as the applet host's page is
 * (com.pelrara.stubs.applet.Page).
 */
public abstract class JSObject {

	public static JSObject getWindow(Applet applet) {
		AppletContext context = applet.getAppletContext();
		// Gives null where the context is no JSObject, unlike the plug-in's getWindow, which
		// throws JSException.
		return context instanceof JSObject ? (JSObject) context : null;
	}

	public abstract Object call(String methodName, Object[] args);

	public abstract Object eval(String script);
}
