/*
 * Drives the agent console end to end against a CommunityServer that reads a one-user file. The
 * console is an AgentManager inside an AppletHost and a visible Frame, and tearDown removes all of
 * it after each test. The helpers keep the order the console needs: start the host, point the
 * community service at the server and hand over the queue configuration, and only then call
 * setCompleted, after which waitForTheQueuePlace polls for the agent queue.
 */
package com.ibm.commerce.collaboration.livehelp.st.wcsagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.commerce.collaboration.livehelp.st.commerce.contactmanager.Agent;
import com.ibm.commerce.collaboration.livehelp.st.commerce.contactmanager.event.AgentAdapter;
import com.ibm.commerce.collaboration.livehelp.st.commerce.contactmanager.event.AgentEvent;
import com.ibm.commerce.collaboration.livehelp.st.gui.PanelMenuBar;
import com.pelrara.sametime.community.CommunityService;
import com.pelrara.sametime.community.LoginEvent;
import com.pelrara.sametime.community.LoginListener;
import com.pelrara.sametime.core.util.connection.Connection;
import com.pelrara.sametime.core.util.connection.SocketConnection;
import com.pelrara.stubs.applet.AppletHost;
import com.pelrara.stubs.applet.Page;

import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Menu;
import java.awt.TextField;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.community.CommunityServer;

/** The live-help agent console in the applet host, against the stand-in community server. */
public class AgentManagerTest {
	private CommunityServer server;
	private File users;
	private Frame frame;
	private AppletHost host;
	private AgentManager console;
	private Properties params;

	@Before
	public void setUp() throws Exception {
		// Each line gives a user id, a password and a display name, matching USER_ID and USER_PSWD
		// below.
		users = File.createTempFile("users", ".txt");
		FileWriter w = new FileWriter(users);
		w.write("agent1 agent1-pw Agent One\n");
		w.close();
		// Port 0 leaves the port to the server, and startTheConsole reads the bound port back
		// through getPort.
		server = new CommunityServer(0, users.getPath());
		server.registerServices();
		server.start();

		// the code base holds properties/Agent.properties, the console's labels
		URL labels = getClass().getResource("/properties/Agent.properties");
		params = new Properties();
		params.setProperty("name", "agent");
		// Resolving ".." against the labels file gives the folder holding properties/: a URL
		// ending in classes/properties/Agent.properties yields a code base ending in classes/.
		params.setProperty("codebase", new URL(labels, "..").toString());
		params.setProperty("SAMETIME_SERVER", "localhost");
		params.setProperty("USER_ID", "agent1");
		params.setProperty("USER_NAME", "agent1");
		params.setProperty("USER_PSWD", "agent1-pw");
		params.setProperty("PLACE_NAME", "store-monitor");
		params.setProperty("QUEUE_NAME", "store-queue");
		console = new AgentManager();
		host = new AppletHost(new Page(), console, params);
		frame = new Frame("agent");
		frame.add(console);
		frame.setSize(800, 600);
		frame.setVisible(true);
	}

	@After
	public void tearDown() throws Exception {
		host.stop();
		frame.dispose();
		server.stop();
		users.delete();
	}

	/** The page hands over its configurations, then tells the console to log in; waits for the queue place. */
	private CommunityService logInToTheQueue() throws Exception {
		CommunityService community = startTheConsole();
		console.setCompleted();
		waitForTheQueuePlace();
		return community;
	}

	private CommunityService startTheConsole() throws Exception {
		host.start();
		// getSession is called only after host.start, and the connection list is set before any
		// setCompleted call.
		CommunityService community = (CommunityService) console.getSession().getCompApi("com.pelrara.sametime.community.STBase");
		community.setConnectivity(new Connection[] { new SocketConnection(server.getPort(), 5000) });
		// Queue 7 is named Returns here, and logsInAndJoinsTheQueuePlace reads that name back.
		console.setQueueCfg("<WCS_CUSTOMERCARE><QUEUES><QUEUE ID=\"7\" NAME=\"Returns\" ALLCSR=\"1\"/></QUEUES></WCS_CUSTOMERCARE>");
		return community;
	}

	private void waitForTheQueuePlace() throws InterruptedException {
		// Polls every 100 ms for at most 200 rounds, about 20 seconds, and returns quietly on
		// timeout, so the caller's assertions report the failure.
		for (int i = 0; i < 200 && (console.getSessionBar() == null || console.getSessionBar().getAgentQueue() == null); i++) {
			Thread.sleep(100);
		}
	}

	@Test
	public void logsInAndJoinsTheQueuePlace() throws Exception {
		CommunityService community = logInToTheQueue();
		assertTrue("logged in", community.isLoggedIn());
		assertTrue("agent in the queue place", console.getSessionBar() != null && console.getSessionBar().getAgentQueue() != null);
		assertEquals("Returns", console.getQueueConfig().getQueueName("7"));
	}

	@Test
	public void agentLoggedOutOfTheQueueIsNotValid() throws Exception {
		logInToTheQueue();
		Agent agent = console.getSessionBar().getAgentQueue();
		agent.logout();
		// after logout the agent cannot be made ready, and reports that it is not valid
		agent.ready();
		// The array lets the anonymous listener store a value the test reads, and -1 stays there
		// if no state change arrives.
		final int[] state = { -1 };
		agent.addAgentListener(new AgentAdapter() {
			public void stateChanged(AgentEvent event) {
				state[0] = event.getAgentState();
			}
		});
		// ready ran before the listener was added, so this holds only if the agent reports a state
		// to a listener once it is added.
		assertEquals(Agent.AGENT_NOT_VALID, state[0]);
	}

	@Test
	public void menuKeysAfterAClickBesideTheLabelsOpenNoMenu() throws Exception {
		logInToTheQueue();
		PanelMenuBar bar = console.getMenu();
		// a press right of the labels clears the selection; Enter and Down then have no menu to show
		bar.dispatchEvent(new MouseEvent(bar, MouseEvent.MOUSE_PRESSED, 0, 0, bar.getWidth() - 1, 5, 1, false));
		bar.dispatchEvent(new KeyEvent(bar, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_ENTER, '\n'));
		bar.dispatchEvent(new KeyEvent(bar, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_DOWN, KeyEvent.CHAR_UNDEFINED));
	}

	@Test
	public void menuAddedAfterTheBarIsShownIsPaintedWhenSelected() throws Exception {
		logInToTheQueue();
		PanelMenuBar bar = console.getMenu();
		bar.add(new Menu("View"));
		// right selects the first menu, then the added one
		bar.dispatchEvent(new KeyEvent(bar, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_RIGHT, KeyEvent.CHAR_UNDEFINED));
		bar.dispatchEvent(new KeyEvent(bar, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_RIGHT, KeyEvent.CHAR_UNDEFINED));
		// Painting into an off-screen image runs the paint code with the added menu selected, and
		// passes if paint throws nothing.
		bar.paint(new BufferedImage(bar.getWidth(), bar.getHeight(), BufferedImage.TYPE_INT_RGB).getGraphics());
	}

	/** With LDAP on, the page's password is dropped and the logon dialog asks for it. */
	@Test
	public void cancelOnTheLogonDialogAttemptsNoLogin() throws Exception {
		// The host got this Properties object in setUp, so the flag is in place when
		// startTheConsole starts it.
		params.setProperty("LDAP_ENABLED", "1");
		// Synchronized because login events may arrive on a thread other than the test's.
		final List<String> events = Collections.synchronizedList(new ArrayList<String>());
		startTheConsole().addLoginListener(new LoginListener() {
			public void loggedIn(LoginEvent event) {
				events.add("in");
			}
			public void loggedOut(LoginEvent event) {
				events.add("out " + event.getReason());
			}
		});
		console.setCompleted();
		// In dialog order, index 1 is the password field, 2 the Logon button and 3 the Cancel
		// button.
		List<Component> fields = logonDialogFields();
		((Button) fields.get(3)).dispatchEvent(new ActionEvent(fields.get(3), ActionEvent.ACTION_PERFORMED, "cancel"));
		// the page shows the dialog again and the agent logs on; the events come in the order of the logins
		console.setCompleted();
		fields = logonDialogFields();
		((TextField) fields.get(1)).setText("agent1-pw");
		((Button) fields.get(2)).dispatchEvent(new ActionEvent(fields.get(2), ActionEvent.ACTION_PERFORMED, "logon"));
		waitForTheQueuePlace();
		// A single login event is expected: the cancelled dialog must produce neither a login nor
		// a logout.
		assertEquals("[in]", events.toString());
	}

	/** The user name and password fields and the Logon and Cancel buttons of the open logon dialog. */
	private List<Component> logonDialogFields() {
		List<Component> fields = new ArrayList<Component>();
		// Only showing logon dialogs owned by the frame are searched, so a dialog closed by Cancel
		// contributes nothing.
		for (Window w : frame.getOwnedWindows()) {
			if (w instanceof CCLogonDialog && w.isShowing()) {
				for (Component row : w.getComponents()) {
					// Each child of the dialog is cast to a Container row, and its text fields and
					// buttons are collected in layout order.
					for (Component c : ((Container) row).getComponents()) {
						if (c instanceof TextField || c instanceof Button) {
							fields.add(c);
						}
					}
				}
			}
		}
		return fields;
	}
}
