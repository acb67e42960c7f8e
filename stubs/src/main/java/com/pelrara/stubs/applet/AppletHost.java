package com.pelrara.stubs.applet;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.util.Properties;

/**
 * Stand-in for the browser's applet viewer: gives an applet the parameters of its applet tag and
 * a Page (its AppletContext and JavaScript window). Run one applet in a frame with
 *   AppletHost [-page script.js] AppletClass [name=value ...]
 * The parameter "name" names the applet in the page's document.applets; the page script is
 * evaluated before the applet starts, and its onload() is called after.
 */
public class AppletHost implements AppletStub {

	private final Applet applet;

	private final Page page;

	private final Properties params;

	private boolean active = false;

	public AppletHost(Page page, Applet applet, Properties params) {
		this.page = page;
		this.applet = applet;
		this.params = params;
		applet.setStub(this);
		page.addApplet(params.getProperty("name", applet.getClass().getName()), applet);
	}

	/** Runs init() and start() as the browser does when the page loads. */
	public void start() {
		applet.init();
		active = true;
		applet.start();
	}

	public void stop() {
		applet.stop();
		active = false;
		applet.destroy();
	}

	public boolean isActive() {
		return active;
	}

	/**
	 * The document base is the code base here, unlike a browser, where it is the URL of the page
	 * that holds the applet.
	 */
	public URL getDocumentBase() {
		return getCodeBase();
	}

	public URL getCodeBase() {
		try {
			return new URL(params.getProperty("codebase", new File(".").toURI().toString()));
		} catch (MalformedURLException e) {
			throw new IllegalArgumentException(e.toString());
		}
	}

	public String getParameter(String name) {
		return params.getProperty(name);
	}

	public AppletContext getAppletContext() {
		return page;
	}

	public void appletResize(int width, int height) {
		applet.setSize(width, height);
	}

	public static void main(String[] args) throws Exception {
		int i = 0;
		Page page = new Page();
		if (args.length > 1 && args[0].equals("-page")) {
			page.eval(new String(Files.readAllBytes(new File(args[1]).toPath()), "UTF-8"));
			i = 2;
		}
		final Applet applet = (Applet) Class.forName(args[i++]).getDeclaredConstructor().newInstance();
		Properties params = new Properties();
		for (; i < args.length; i++) {
			int eq = args[i].indexOf('=');
			params.setProperty(args[i].substring(0, eq), args[i].substring(eq + 1));
		}
		final AppletHost host = new AppletHost(page, applet, params);
		Frame frame = new Frame(applet.getClass().getName());
		frame.add(applet);
		frame.setSize(Integer.parseInt(params.getProperty("width", "400")),
				Integer.parseInt(params.getProperty("height", "300")));
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				host.stop();
				System.exit(0);
			}
		});
		frame.setVisible(true);
		host.start();
		if (Boolean.TRUE.equals(page.eval("typeof onload == 'function'"))) {
			page.call("onload", new Object[0]);
		}
	}
}
