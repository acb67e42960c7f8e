package com.pelrara.sametime.stlinks.client;

import static org.junit.Assert.assertTrue;

import com.pelrara.stubs.applet.AppletHost;
import com.pelrara.stubs.applet.Page;
import com.pelrara.stubs.links.LinksServer;

import java.util.Properties;

import org.junit.Test;

public class STLinksAppletTest {

	private final StringBuilder commands = new StringBuilder();

	// the page polls getCommand() and runs what it gets
	private boolean pageGets(STLinksApplet applet, String command) throws InterruptedException {
		for (int i = 0; i < 400 && commands.indexOf(command) < 0; i++) {
			commands.append(applet.getCommand());
			Thread.sleep(50);
		}
		return commands.indexOf(command) >= 0;
	}

	@Test
	public void logsInWatchesUsersAndReportsTheirStatus() throws Exception {
		LinksServer server = new LinksServer(1000);
		server.addUser("alice", "secret", "Alice");
		server.addUser("bob", "pw", "Bob");
		int port = server.start(0);
		Properties params = new Properties();
		params.setProperty("name", "links");
		params.setProperty("STHost", "localhost");
		params.setProperty("port", Integer.toString(port));
		STLinksApplet applet = new STLinksApplet();
		AppletHost host = new AppletHost(new Page(), applet, params);
		host.start();
		try {
			applet.login("alice", "secret", false, "");
			assertTrue(commands.toString(), pageGets(applet, "appletLoggedIn('alice','Alice')"));

			applet.watchUsers("alice;bob", true);
			assertTrue(commands.toString(), pageGets(applet, "userStatusChanged('bob','Bob',0,'','')"));
			assertTrue(commands.toString(), pageGets(applet, "userStatusChanged('alice','Alice',32,'Active','')"));

			applet.setStatus("96", "Away");
			assertTrue(commands.toString(), pageGets(applet, "userStatusChanged('alice','Alice',96,'Away','')"));
		} finally {
			host.stop();
			server.stop();
		}
	}
}
