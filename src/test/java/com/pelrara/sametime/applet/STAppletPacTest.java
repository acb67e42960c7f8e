package com.pelrara.sametime.applet;

import static org.junit.Assert.assertTrue;

import com.pelrara.stubs.applet.AppletHost;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.Test;

public class STAppletPacTest {

	@Test(timeout = 60000)
	public void thePacPageAsksTheAppletFromItsOnload() throws Exception {
		String dir = "stubs/src/main/java/com/pelrara/stubs/applet/";
		// what the Java Plug-in sets when the browser uses a PAC script
		System.setProperty("javaplugin.proxy.config.type", "auto");
		System.setProperty("javaplugin.proxy.auto.url", new File(dir + "proxy.pac").toURI().toString());
		// The applet host prints the page's output to System.out, so it is captured here. The
		// finally block restores the real stream even if main throws.
		PrintStream out = System.out;
		ByteArrayOutputStream page = new ByteArrayOutputStream();
		System.setOut(new PrintStream(page, true));
		try {
			AppletHost.main(new String[] { "-page", dir + "pac-page.js", STApplet.class.getName(), "name=pac" });
		} finally {
			System.setOut(out);
		}
		String shown = page.toString();
		// Each expected line is a URL followed by the proxy list the PAC script gave it. Passing
		// the whole output as the message shows it on a failure.
		assertTrue(shown, shown.contains("http://www.example.org/index.html: [HTTP proxy.example.org:8080 [AUTO], DIRECT"));
		assertTrue(shown, shown.contains("http://wiki.intranet.test/: [DIRECT"));
		assertTrue(shown, shown.contains("http://elsewhere.test/: [SOCKS socks.example.org:1080 [AUTO]]"));
	}
}
