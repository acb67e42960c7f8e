package com.pelrara.sametime.telephony.sipfocus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.eclipse.jetty.ee8.servlet.ServletContextHandler;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Serves SanityServlet from Jetty on the loopback address and reads its page while no conference
 * service adapter is installed under server.root.
 */
public class SanityServletTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void reportsAMissingAdapter() throws Exception
	{
		String oldRoot = System.getProperty("server.root");
		// server.root points at an empty temporary folder, so no adapter can be found there. The
		// finally block restores the old value so later tests in the same JVM see it unchanged.
		System.setProperty("server.root", tmp.getRoot().getPath());
		Server server = new Server();
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("127.0.0.1");
		// Port 0 lets the system choose a free port. getLocalPort gives the bound port only after
		// start.
		connector.setPort(0);
		server.addConnector(connector);
		ServletContextHandler context = new ServletContextHandler();
		context.setContextPath("/");
		context.addServlet(SanityServlet.class, "/sanity");
		server.setHandler(context);
		server.start();
		try
		{
			URL url = new URL("http://127.0.0.1:" + connector.getLocalPort() + "/sanity");
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			assertEquals(200, conn.getResponseCode());
			String page;
			try (InputStream in = conn.getInputStream())
			{
				page = new String(in.readAllBytes(), "UTF-8");
			}
			assertTrue(page, page.contains("<title>Conference Focus Sanity Servlet: "));
			assertTrue(page, page.contains("<td>FAIL</td>"));
			assertTrue(page, page.contains("<td>Arkadin Adapter Not Loaded</td>"));
		}
		finally
		{
			server.stop();
			if (oldRoot == null) System.clearProperty("server.root"); else System.setProperty("server.root", oldRoot);
		}
	}
}
