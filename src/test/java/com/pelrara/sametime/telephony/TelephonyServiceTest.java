package com.pelrara.sametime.telephony;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.pelrara.sametime.StandInCommunity;
import com.pelrara.sametime.community.CommunityService;
import com.pelrara.sametime.community.ServiceEvent;
import com.pelrara.sametime.community.ServiceListener;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.monitoring.rest.MonitoringRestServlet;
import com.pelrara.sametime.telephony.sipfocus.ConferenceManager;
import com.pelrara.sametime.telephony.sipfocus.FocusServlet;
import com.pelrara.sametime.telephony.sipfocus.MonitorServlet;
import com.pelrara.sametime.telephony.sipfocus.StatusServlet;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.ee8.servlet.ServletContextHandler;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.community.AwarenessHandler;
import stubs.community.ConfigHandler;
import stubs.community.GeneralAwarenessHandler;
import stubs.community.PlacesHandler;
import stubs.sip.SipContainer;

/**
 * The telephony service as the focus servlet starts it in the stand-in SIP container, against the
 * stand-in community server; the test answers the focus's REGISTER as the SIP proxy would.
 */
public class TelephonyServiceTest {
    private static StandInCommunity community;
    private static SipContainer sip;
    private static FocusServlet focus;
    private static Server web;
    private static String base;

    @BeforeClass
    public static void start() throws Exception {
        community = new StandInCommunity();
        community.server.registerService(ConfigHandler.SERVICE_TYPE, new ConfigHandler());
        community.server.registerService(PlacesHandler.SERVICE_TYPE, new PlacesHandler(community.server)); // and its admin protocol
        community.server.registerService(GeneralAwarenessHandler.SERVICE_TYPE, new GeneralAwarenessHandler(new AwarenessHandler(community.server)));
        community.server.start();
        System.setProperty("server.root", new File("001_com/src/main/server-root").getAbsolutePath());
        System.setProperty("SametimeCommunityServerHost", "127.0.0.1");
        System.setProperty("SametimeCommunityServerPort", String.valueOf(community.server.getPort()));
        System.setProperty("SIP_PROXY", "127.0.0.1:5062");
        System.setProperty("HOST_SERVER_CONTACT", "127.0.0.1");
        System.setProperty("CF_TRANSPORT_TYPE", "UDP");
        System.setProperty("SIP_PROXY_REGISTRAR_HEARTBEAT", "36");
        focus = new FocusServlet();
        sip = new SipContainer(focus, "127.0.0.1", 5060);

        web = new Server();
        ServerConnector connector = new ServerConnector(web);
        connector.setHost("127.0.0.1");
        connector.setPort(0);
        web.addConnector(connector);
        ServletContextHandler context = new ServletContextHandler();
        context.setContextPath("/");
        context.addServlet(StatusServlet.class, "/status");
        context.addServlet(MonitoringRestServlet.class, "/monitor");
        context.addServlet(MonitorServlet.class, "/MonitorServlet");
        web.setHandler(context);
        web.start();
        base = "http://127.0.0.1:" + connector.getLocalPort();
    }

    @AfterClass
    public static void stop() throws Exception {
        web.stop();
        focus.destroy();
        community.close();
    }

    @Test
    public void logsInWithItsActivityRegistered() throws Exception {
        STSession alice = community.login("alice", "alice-pw");
        CommunityService service = (CommunityService) alice.getCompApi("com.pelrara.sametime.community.STBase");
        final BlockingQueue<Integer> available = new LinkedBlockingQueue<Integer>();
        service.addServiceListener(new ServiceListener() {
            public void serviceAvailable(ServiceEvent event) {
                available.add(event.getServiceType());
            }
        });
        Integer type = null;
        for (int i = 0; i < 20 && type == null; i++) {
            service.senseService(38101);
            type = available.poll(500, TimeUnit.MILLISECONDS);
        }
        assertEquals(Integer.valueOf(38101), type);
    }

    @Test
    public void monitorPageShowsTheFocusValues() throws Exception {
        String page = get(base + "/MonitorServlet");
        assertTrue(page, page.contains("SIP is available: true"));
        assertTrue(page, page.contains("<td>0</td>"));
        assertFalse(page, page.contains("<td>?</td>"));
    }

    /** The phone's call creates a place whose activity the community server opens to the service. */
    @Test
    public void inviteCreatesAConferenceThatTheServletsShow() throws Exception {
        String register = sip.sent.poll(60, TimeUnit.SECONDS);
        assertNotNull("no REGISTER", register);
        assertTrue(register, register.startsWith("REGISTER sip:127.0.0.1:5062 SIP/2.0"));
        sip.receive(reply(register, "200 OK"));
        for (int i = 0; i < 50 && ConferenceManager.getTelephonyService().getAvailableSession() == null; i++) {
            Thread.sleep(200);
        }
        sip.receive("INVITE sip:conf@127.0.0.1 SIP/2.0\r\n"
                + "Via: SIP/2.0/UDP 127.0.0.1:5070;branch=z9hG4bK1\r\n"
                + "From: \"Phone\" <sip:5551234@127.0.0.1:5070>;tag=p1\r\n"
                + "To: <sip:conf@127.0.0.1>\r\n"
                + "Call-ID: call-1@127.0.0.1\r\n"
                + "CSeq: 1 INVITE\r\n"
                + "Contact: <sip:5551234@127.0.0.1:5070>\r\n"
                + "Max-Forwards: 70\r\n"
                + "Content-Length: 0\r\n\r\n");
        for (int i = 0; i < 50 && ConferenceManager.getTelephonyService().getTelephonyActivityCount() == 0; i++) {
            Thread.sleep(200);
        }

        String page = get(base + "/status");
        assertTrue(page, page.contains("Current Number of Externally Invoked Conferences: 1"));
        assertTrue(page, page.contains("Current Number of Telephony Activities: 1"));
        JSONObject json = new JSONObject(get(base + "/monitor?method=AcrossConferenceData"));
        assertEquals(json.toString(), "1", json.getJSONArray("ExternallyInvokedConferences").getString(0));
    }

    /** A response to a request the focus sent, as the SIP proxy sends it. */
    private static String reply(String request, String status) {
        StringBuilder b = new StringBuilder("SIP/2.0 ").append(status).append("\r\n");
        for (String line : request.substring(0, request.indexOf("\r\n\r\n")).split("\r\n")) {
            if (line.startsWith("Via:") || line.startsWith("From:") || line.startsWith("Call-ID:")
                    || line.startsWith("CSeq:")) {
                b.append(line).append("\r\n");
            } else if (line.startsWith("To:")) {
                b.append(line).append(";tag=proxy\r\n");
            }
        }
        return b.append("Content-Length: 0\r\n\r\n").toString();
    }

    private static String get(String url) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, conn.getResponseCode());
        try (InputStream in = conn.getInputStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }
}
