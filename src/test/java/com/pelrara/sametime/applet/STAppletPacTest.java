package com.pelrara.sametime.applet;

import static org.junit.Assert.assertEquals;

import com.pelrara.sametime.util.pac.ProxyInfo;
import com.pelrara.stubs.applet.AppletHost;
import com.pelrara.stubs.applet.Page;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.Properties;
import java.util.Vector;

import org.junit.Test;

public class STAppletPacTest {

	private static void assertProxy(Object proxy, int type, String host, int port) {
		assertEquals(type, ((ProxyInfo) proxy).getType());
		assertEquals(host, ((ProxyInfo) proxy).getHost());
		assertEquals(port, ((ProxyInfo) proxy).getPort());
	}

	@Test
	public void findProxyForURLGivesWhatThePagesPacScriptPicks() throws Exception {
		File pac = File.createTempFile("proxy", ".pac");
		pac.deleteOnExit();
		Files.write(pac.toPath(), ("function FindProxyForURL(url, host) {\n"
				+ "  if (dnsDomainIs(host, '.intranet.test')) return 'DIRECT';\n"
				+ "  if (shExpMatch(host, '*.example.org')) return 'PROXY proxy.example.org:8080; DIRECT';\n"
				+ "  return 'SOCKS socks.example.org:1080';\n"
				+ "}\n").getBytes("UTF-8"));
		// what the Java Plug-in sets when the browser uses a PAC script
		System.setProperty("javaplugin.proxy.config.type", "auto");
		System.setProperty("javaplugin.proxy.auto.url", pac.toURI().toString());
		Properties params = new Properties();
		params.setProperty("name", "pacApplet");
		STApplet applet = new STApplet();
		AppletHost host = new AppletHost(new Page(), applet, params);
		host.start();
		try {
			Vector proxies = applet.findProxyForURL(new URL("http://www.example.org/index.html"));
			assertEquals(2, proxies.size());
			assertProxy(proxies.elementAt(0), 1, "proxy.example.org", 8080);
			assertEquals(0, ((ProxyInfo) proxies.elementAt(1)).getType());

			proxies = applet.findProxyForURL(new URL("http://wiki.intranet.test/"));
			assertEquals(1, proxies.size());
			assertEquals(0, ((ProxyInfo) proxies.elementAt(0)).getType());

			proxies = applet.findProxyForURL(new URL("http://elsewhere.test/"));
			assertEquals(1, proxies.size());
			assertProxy(proxies.elementAt(0), 3, "socks.example.org", 1080);
		} finally {
			host.stop();
		}
	}
}
