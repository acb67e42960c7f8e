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
import com.pelrara.sametime.telephony.remote.controller.PlacesConferenceController;
import com.pelrara.sametime.telephony.remote.controller.event.ConferenceControllerListener;
import com.pelrara.sametime.telephony.sipfocus.ConferenceManager;
import com.pelrara.sametime.telephony.sipfocus.FocusServlet;
import com.pelrara.sametime.telephony.sipfocus.MonitorServlet;
import com.pelrara.sametime.telephony.sipfocus.StatusServlet;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Proxy;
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
import org.junit.ClassRule;
import org.junit.Test;

import stubs.sip.SipContainer;

/**
 * The telephony service as the focus servlet starts it in the stand-in SIP container, against the
 * stand-in community server; the test answers the focus's REGISTER as the SIP proxy would.
 */
public class TelephonyServiceTest {
    @ClassRule
    public static final StandInCommunity community = new StandInCommunity();
    private static SipContainer sip;
    private static FocusServlet focus;
    private static Server web;
    private static String base;

    @BeforeClass
    public static void start() throws Exception {
        System.setProperty("server.root", new File("001_com/src/main/server-root").getAbsolutePath());
        System.setProperty("SametimeCommunityServerHost", "127.0.0.1");
        System.setProperty("SametimeCommunityServerPort", String.valueOf(community.server.getPort()));
        System.setProperty("SIP_PROXY", "127.0.0.1:5062");
        System.setProperty("HOST_SERVER_CONTACT", "127.0.0.1");
        System.setProperty("CF_TRANSPORT_TYPE", "UDP");
        System.setProperty("SIP_PROXY_REGISTRAR_HEARTBEAT", "36");
        System.setProperty("EXTERNAL_SIP_INBOUND_TRUNK_INVITE_TIMEOUT", "5"); // the wait for the mapped user's client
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

    /**
     * A phone calls a mapped number: the focus creates a place whose activity the community server
     * opens to the service, asks the mapped user's client (alice) by MESSAGE, invites her with the
     * phone's offer once she dials from the place, and answers the phone with her answer; the
     * phone's BYE ends the conference.
     */
    @Test
    public void inviteToAMappedNumberIsAnsweredAndByeEndsTheConference() throws Exception {
        String register = sip.sent.poll(60, TimeUnit.SECONDS);
        assertNotNull("no REGISTER", register);
        assertTrue(register, register.startsWith("REGISTER sip:127.0.0.1:5062 SIP/2.0"));
        sip.receive(reply(register, "200 OK", ""));
        for (int i = 0; i < 50 && ConferenceManager.getTelephonyService().getAvailableSession() == null; i++) {
            Thread.sleep(200);
        }
        String sdp = "v=0\r\nc=IN IP4 127.0.0.1\r\nm=audio 40000 RTP/AVP 0\r\n";
        sip.receive(phone("INVITE", "", "Content-Type: application/sdp\r\nContent-Length: " + sdp.length() + "\r\n\r\n" + sdp));
        STSession alice = community.login("alice", "alice-pw", "com.pelrara.sametime.places.PlacesComp");
        final PlacesConferenceController client = new PlacesConferenceController(alice);
        client.addConferenceControllerListener((ConferenceControllerListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { ConferenceControllerListener.class }, (proxy, method, args) -> {
                    if (method.getName().equals("conferenceReady")) { // the activity is there: alice dials in
                        client.dial("alice", "Alice", "sip:alice@127.0.0.1:5062", "com.ibm.telephony.conferencing.property.ParticipantUserRole",
                                "com.ibm.telephony.conferencing.dialmode.Default", 1);
                    }
                    return null;
                }));
        String ok = answerUntil("SIP/2.0 200 OK", client);
        assertTrue(ok, ok.contains("m=audio 41000"));
        String page = get(base + "/status");
        assertTrue(page, page.contains("Current Number of Externally Invoked Conferences: 1"));
        assertTrue(page, page.contains("Current Number of Telephony Activities: 1"));
        JSONObject json = new JSONObject(get(base + "/monitor?method=AcrossConferenceData"));
        assertEquals(json.toString(), "1", json.getJSONArray("ExternallyInvokedConferences").getString(0));

        String tag = ok.substring(ok.indexOf("tag=", ok.indexOf("\r\nTo:")) + 4).split("[;\r]")[0];
        sip.receive(phone("ACK", ";tag=" + tag, "Content-Length: 0\r\n\r\n"));
        sip.receive(phone("BYE", ";tag=" + tag, "Content-Length: 0\r\n\r\n"));
        answerUntil("SIP/2.0 200 OK", client);
        for (int i = 0; i < 50 && !(page = get(base + "/status")).contains("Current Number of Telephony Activities: 0"); i++) {
            Thread.sleep(200);
        }
        assertTrue(page, page.contains("Current Number of Externally Invoked Conferences: 0"));
        assertTrue(page, page.contains("Current Number of Telephony Activities: 0"));
    }

    /**
     * The mapped user's client takes the TelephonyInvite MESSAGE but never dials in: the phone hears
     * 180, and once the wait for the client (timed by the container's TimerManager) is over, 408.
     */
    @Test
    public void inviteThatNoClientAnswersEndsAfterTheWait() throws Exception {
        for (int i = 0; i < 300 && ConferenceManager.getTelephonyService().getAvailableSession() == null; i++) {
            String m = sip.sent.poll(200, TimeUnit.MILLISECONDS);
            if (m != null && m.startsWith("REGISTER")) {
                sip.receive(reply(m, "200 OK", ""));
            }
        }
        String sdp = "v=0\r\nc=IN IP4 127.0.0.1\r\nm=audio 40002 RTP/AVP 0\r\n";
        sip.receive(phone("INVITE", "", "Content-Type: application/sdp\r\nContent-Length: " + sdp.length() + "\r\n\r\n" + sdp)
                .replace("call-1@", "call-2@"));
        StringBuilder phoneGot = new StringBuilder();
        for (String m; !phoneGot.toString().contains("408") && (m = sip.sent.poll(20, TimeUnit.SECONDS)) != null;) {
            if (m.contains("Call-ID: call-2@127.0.0.1") && m.startsWith("SIP/2.0")) {
                phoneGot.append(m.split(" ")[1]).append(' ');
            } else if (m.contains("key=\"placeId\">")) { // the client takes the MESSAGE, and does no more
                sip.receive(reply(m, "200 OK", "Contact: <sip:alice@127.0.0.1:5062>;+sip.instance=\"<urn:uuid:1>\"\r\n"));
            } else if (!m.startsWith("SIP/2.0") && !m.startsWith("ACK")) {
                sip.receive(reply(m, "200 OK", ""));
            }
        }
        assertEquals("180 408 ", phoneGot.toString());
    }

    /** The phone's request in its call to the mapped number 5551234. */
    private static String phone(String method, String toTag, String rest) {
        return method + " sip:5551234@127.0.0.1 SIP/2.0\r\nVia: SIP/2.0/UDP 127.0.0.1:5070;branch=z9hG4bK" + method
                + "\r\nFrom: \"Phone\" <sip:6667777@127.0.0.1:5070>;tag=p1\r\nTo: <sip:5551234@127.0.0.1>" + toTag
                + "\r\nCall-ID: call-1@127.0.0.1\r\nCSeq: " + (method.equals("BYE") ? 2 : 1) + " " + method
                + "\r\nContact: <sip:6667777@127.0.0.1:5070>\r\nMax-Forwards: 70\r\n" + rest;
    }

    /**
     * Answers what the focus sends, as the SIP proxy and alice's client would (alice joins the
     * place that a TelephonyInvite MESSAGE names), until the focus sends the phone the response.
     */
    private static String answerUntil(String phoneResponse, PlacesConferenceController client) throws Exception {
        for (String m; (m = sip.sent.poll(30, TimeUnit.SECONDS)) != null;) {
            if (m.startsWith(phoneResponse) && m.contains("Call-ID: call-1@127.0.0.1")) {
                return m;
            }
            if (m.contains("key=\"placeId\">")) { // a TelephonyInvite MESSAGE
                sip.receive(reply(m, "200 OK", "Contact: <sip:alice@127.0.0.1:5062>;+sip.instance=\"<urn:uuid:1>\"\r\n"));
                client.joinConference(m.split("key=\"placeId\">")[1].split("<")[0]);
            } else if (m.startsWith("INVITE")) {
                String sdp = "v=0\r\nc=IN IP4 127.0.0.1\r\nm=audio 41000 RTP/AVP 0\r\n";
                sip.receive(reply(m, "200 OK", "Contact: <sip:alice@127.0.0.1:5062>\r\nContent-Type: application/sdp\r\n", sdp));
            } else if (!m.startsWith("SIP/2.0") && !m.startsWith("ACK")) {
                sip.receive(reply(m, "200 OK", ""));
            }
        }
        throw new AssertionError("no " + phoneResponse);
    }

    /** A response to a request the focus sent, as the SIP proxy sends it. */
    private static String reply(String request, String status, String headers, String... body) {
        StringBuilder b = new StringBuilder("SIP/2.0 ").append(status).append("\r\n");
        for (String line : request.substring(0, request.indexOf("\r\n\r\n")).split("\r\n")) {
            if (line.startsWith("Via:") || line.startsWith("From:") || line.startsWith("Call-ID:")
                    || line.startsWith("CSeq:")) {
                b.append(line).append("\r\n");
            } else if (line.startsWith("To:")) {
                b.append(line).append(";tag=proxy\r\n");
            }
        }
        String content = body.length > 0 ? body[0] : "";
        return b.append(headers).append("Content-Length: ").append(content.length()).append("\r\n\r\n").append(content).toString();
    }

    private static String get(String url) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, conn.getResponseCode());
        try (InputStream in = conn.getInputStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }
}
