package com.pelrara.sametime.stlinks.client;

import static org.junit.Assert.assertTrue;

import com.pelrara.stubs.applet.AppletHost;
import com.pelrara.stubs.links.LinksServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class STLinksAppletTest {

	@Test(timeout = 90000)
	public void thePageLogsInAndShowsThePartnersStatusTypingAndText() throws Exception {
		LinksServer server = new LinksServer(1000);
		server.addUser("alice", "secret", "Alice");
		server.addUser("bob", "pw", "Bob");
		// The port the server returns is passed to both pages.
		String port = "port=" + server.start(0);
		String page = "stubs/src/main/java/com/pelrara/stubs/applet/links-page.js";
		String[] alice = { "-page", page, STLinksApplet.class.getName(), "name=links", "STHost=localhost", port,
				"loginName=alice", "password=secret", "partner=bob", "say=hi Bob" };
		String[] bob = { "-page", page, STLinksApplet.class.getName(), "name=links", "STHost=localhost", port,
				"loginName=bob", "password=pw", "say=hello Alice" };
		// bob's page runs in a host of its own, as the applet keeps its login in static fields
		List<String> cmd = new ArrayList<String>();
		// The same java binary, JVM arguments and class path as this test, so bob's host loads the
		// same classes.
		cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
		cmd.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());
		cmd.addAll(Arrays.asList("-cp", System.getProperty("java.class.path"), AppletHost.class.getName()));
		cmd.addAll(Arrays.asList(bob));
		// Bob's output is discarded; only alice's page, in this JVM, is checked.
		Process partner = new ProcessBuilder(cmd).redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		PrintStream out = System.out;
		ByteArrayOutputStream shown = new ByteArrayOutputStream();
		// Alice's page prints to System.out; the stream flushes on each line so the loop below
		// sees lines as they come.
		System.setOut(new PrintStream(shown, true));
		try {
			AppletHost.main(alice);
			// Bob's reply is the last thing shown; the 90 second timeout bounds this loop.
			while (shown.toString().indexOf("Bob: hello Alice") < 0) {
				Thread.sleep(100);
			}
		} finally {
			// Restored, and bob's process and the server stopped, whether or not the reply came.
			System.setOut(out);
			partner.destroy();
			server.stop();
		}
		String s = shown.toString();
		assertTrue(s, s.contains("logged in: Alice (alice)"));
		assertTrue(s, s.contains("Bob (bob): 32 Active"));
		// The typing notice must come before the text it precedes.
		assertTrue(s, s.indexOf("bob is typing") >= 0 && s.indexOf("bob is typing") < s.indexOf("Bob: hello Alice"));
	}
}
