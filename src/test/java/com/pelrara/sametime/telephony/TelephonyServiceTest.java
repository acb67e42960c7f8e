package com.pelrara.sametime.telephony;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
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
import stubs.sip.SipProxy;

/**
 * The telephony service as the focus servlet starts it in the stand-in SIP container, against the
 * stand-in community server, registered with the stand-in SIP proxy and registrar; the test plays a
 * phone and alice's SIP client, which registers with the proxy.
 */
public class TelephonyServiceTest {
    /**
     * One community server for the whole class, since the focus servlet started once in start()
     * connects to it.
     */
    @ClassRule
    public static final StandInCommunity community = new StandInCommunity();
    private static DatagramSocket proxySocket;
    private static DatagramSocket focusSocket;
    /** the phone's and alice's client's */
    private static DatagramSocket ua;
    private static String registrar;
    private static FocusServlet focus;
    private static Server web;
    private static String base;
    /** the Call-ID of the last TelephonyInvite MESSAGE, and the start of each message on it */
    private static String messageCallId;
    /**
     * What alice's client got on messageCallId, by method; cleared on each new TelephonyInvite
     * MESSAGE, so a resent MESSAGE starts the record again.
     */
    private static final StringBuilder aliceGot = new StringBuilder();

    @BeforeClass
    public static void start() throws Exception {
        // All properties are set before the focus servlet and its container are created.
        System.setProperty("server.root", new File("001_com/src/main/server-root").getAbsolutePath());
        System.setProperty("SametimeCommunityServerHost", "127.0.0.1");
        System.setProperty("SametimeCommunityServerPort", String.valueOf(community.server.getPort()));
        // Loopback sockets on free ports; their ports become SIP_PROXY and SIP_DEFAULT_PORT.
        proxySocket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        new SipProxy(proxySocket);
        registrar = "127.0.0.1:" + proxySocket.getLocalPort();
        System.setProperty("SIP_PROXY", registrar);
        focusSocket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        System.setProperty("SIP_DEFAULT_PORT", String.valueOf(focusSocket.getLocalPort()));
        System.setProperty("HOST_SERVER_CONTACT", "127.0.0.1");
        System.setProperty("CF_TRANSPORT_TYPE", "UDP");
        System.setProperty("SIP_PROXY_REGISTRAR_HEARTBEAT", "36");
        System.setProperty("EXTERNAL_SIP_INBOUND_TRUNK_INVITE_TIMEOUT", "5"); // the wait for the mapped user's client
        System.setProperty("sipcontainer.t1", "100"); // an unanswered request ends after 6.4 s
        focus = new FocusServlet();
        new SipContainer(focus, focusSocket);
        ua = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        // A receive that waits over 30 seconds fails the test instead of hanging it.
        ua.setSoTimeout(30000);
        // Alice's client registers with the proxy from ua, so the focus can reach her there.
        send("REGISTER sip:" + registrar + " SIP/2.0\r\nVia: SIP/2.0/UDP 127.0.0.1:" + ua.getLocalPort() + ";branch=z9hG4bKreg"
                + "\r\nFrom: <sip:alice@" + registrar + ">;tag=a1\r\nTo: <sip:alice@" + registrar + ">\r\nCall-ID: reg-1@127.0.0.1"
                + "\r\nCSeq: 1 REGISTER\r\nContact: " + alice() + "\r\nExpires: 3600\r\nContent-Length: 0\r\n\r\n", proxySocket);
        // At most 300 x 200 ms = 60 seconds, and no assertion if the session never comes.
        for (int i = 0; i < 300 && ConferenceManager.getTelephonyService().getAvailableSession() == null; i++) {
            Thread.sleep(200); // until the proxy has answered the focus's REGISTER
        }

        // Jetty on a free loopback port, serving the pages the tests read.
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
        // The web server goes first, then the focus, then the sockets it and the proxy used.
        web.stop();
        focus.destroy();
        ua.close();
        focusSocket.close();
        proxySocket.close();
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
        // Sensing is repeated every 500 ms, up to 20 times (10 seconds), until the service answers
        // available.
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
        // Values show as numbers, not "?".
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
        // The phone offers audio on 40000; alice answers with 41000, and the phone's 200 OK must
        // carry hers.
        String sdp = "v=0\r\nc=IN IP4 127.0.0.1\r\nm=audio 40000 RTP/AVP 0\r\n";
        // The INVITE goes first; alice logs in and joins while the focus waits for her client.
        send(phone("INVITE", "", "Content-Type: application/sdp\r\nContent-Length: " + sdp.length() + "\r\n\r\n" + sdp), focusSocket);
        STSession alice = community.login("alice", "alice-pw", "com.pelrara.sametime.places.PlacesComp");
        final PlacesConferenceController client = new PlacesConferenceController(alice);
        client.addConferenceControllerListener((ConferenceControllerListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { ConferenceControllerListener.class }, (proxy, method, args) -> {
                    if (method.getName().equals("conferenceReady")) { // the activity is there: alice dials in
                        client.dial("alice", "Alice", "sip:alice@" + registrar, "com.ibm.telephony.conferencing.property.ParticipantUserRole",
                                "com.ibm.telephony.conferencing.dialmode.Default", 1);
                    }
                    return null;
                }));
        // Plays alice's client until the phone gets its 200 OK.
        String ok = answerUntil("SIP/2.0 200 OK", client);
        assertTrue(ok, ok.contains("m=audio 41000"));
        String page = get(base + "/status");
        assertTrue(page, page.contains("Current Number of Externally Invoked Conferences: 1"));
        assertTrue(page, page.contains("Current Number of Telephony Activities: 1"));
        JSONObject json = new JSONObject(get(base + "/monitor?method=AcrossConferenceData"));
        // The counts stay at 1 until the BYE, so they are checked here.
        assertEquals(json.toString(), "1", json.getJSONArray("ExternallyInvokedConferences").getString(0));

        // The focus's To tag from the 200 OK, which ACK and BYE must carry to be in the dialog;
        // for "To: <sip:x>;tag=f9;y\r\n" it gives "f9".
        String tag = ok.substring(ok.indexOf("tag=", ok.indexOf("\r\nTo:")) + 4).split("[;\r]")[0];
        send(phone("ACK", ";tag=" + tag, "Content-Length: 0\r\n\r\n"), focusSocket);
        send(phone("BYE", ";tag=" + tag, "Content-Length: 0\r\n\r\n"), focusSocket);
        // Answers alice's side meanwhile and returns on the next 200 OK on the phone's call, that
        // of the BYE.
        answerUntil("SIP/2.0 200 OK", client);
        // Teardown is not immediate: polls up to 50 x 200 ms = 10 seconds until no telephony
        // activity is left.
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
        // Each test uses its own Call-ID so late messages from an earlier call are not taken for
        // this one's.
        assertEquals("180 408 ", callUnanswered("call-2@", true, "408"));
    }

    /**
     * Two calls to the mapped number in the same second get a place each: alice's client takes both
     * TelephonyInvite MESSAGEs, and each phone hears 180, and 408 once the wait is over.
     */
    @Test
    public void twoCallsInOneSecondAreKeptApart() throws Exception {
        String sdp = "v=0\r\nc=IN IP4 127.0.0.1\r\nm=audio 40004 RTP/AVP 0\r\n";
        String invite = phone("INVITE", "", "Content-Type: application/sdp\r\nContent-Length: " + sdp.length() + "\r\n\r\n" + sdp);
        // One offer on two Call-IDs, sent back to back so both arrive within one second.
        send(invite.replace("call-1@", "call-4@"), focusSocket);
        send(invite.replace("call-1@", "call-5@"), focusSocket);
        StringBuilder four = new StringBuilder(), five = new StringBuilder();
        // Runs until both phones got 408; everything else that arrives is still answered by
        // receive.
        while (!four.toString().contains("408") || !five.toString().contains("408")) {
            String m = receive(true);
            StringBuilder got = m.contains("Call-ID: call-4@") ? four : m.contains("Call-ID: call-5@") ? five : null;
            if (got != null && m.startsWith("SIP/2.0")) {
                got.append(m.split(" ")[1]).append(' ');
            }
        }
        assertEquals("180 408 ", four.toString());
        assertEquals("180 408 ", five.toString());
    }

    /**
     * The mapped user's client is registered but does not answer the TelephonyInvite MESSAGE: the
     * container ends the MESSAGE with 408 after 64 x T1, the focus ends the conference and the phone
     * gets 404. The client answers nothing: the focus's BYE to it ends with 408 too, and is not sent
     * again.
     */
    @Test
    public void inviteWhoseMessageTheClientDoesNotAnswerGetsAFinalAnswer() throws Exception {
        // The MESSAGE is never answered, so the phone gets 404 once the container ends it after 64
        // x T1 = 6.4 seconds.
        assertEquals("404 ", callUnanswered("call-3@", false, "404"));
        String page = get(base + "/status");
        assertTrue(page, page.contains("Current Number of Externally Invoked Conferences: 0"));
        long end = System.currentTimeMillis() + 3 * 6400; // a few more 64 x T1
        try {
            for (long left; (left = end - System.currentTimeMillis()) > 0;) {
                // The socket timeout shrinks to the time left, so the loop ends with
                // SocketTimeoutException after about 19.2 seconds, long enough to see a resent
                // BYE.
                ua.setSoTimeout((int) left);
                receive(false);
            }
        } catch (SocketTimeoutException e) {
            // the wait is over
        } finally {
            ua.setSoTimeout(30000);
        }
        // Since the last MESSAGE, alice got one BYE on its dialog and no resend of it.
        assertEquals("MESSAGE BYE ", aliceGot.toString());
    }

    /**
     * A call to the mapped number that alice's client does not complete: she takes the
     * TelephonyInvite MESSAGE, or lets it and its dialog be. Returns the statuses the phone gets, up
     * to the last one.
     */
    private static String callUnanswered(String callId, boolean takeMessage, String last) throws Exception {
        String sdp = "v=0\r\nc=IN IP4 127.0.0.1\r\nm=audio 40002 RTP/AVP 0\r\n";
        send(phone("INVITE", "", "Content-Type: application/sdp\r\nContent-Length: " + sdp.length() + "\r\n\r\n" + sdp)
                .replace("call-1@", callId), focusSocket);
        StringBuilder phoneGot = new StringBuilder();
        // Requests and responses on other calls are skipped; only responses on this Call-ID count.
        while (!phoneGot.toString().contains(last)) {
            String m = receive(takeMessage);
            if (m.contains("Call-ID: " + callId + "127.0.0.1") && m.startsWith("SIP/2.0")) {
                phoneGot.append(m.split(" ")[1]).append(' ');
            }
        }
        return phoneGot.toString();
    }

    /**
     * Receives what comes to the phone or alice's client. She takes a TelephonyInvite MESSAGE and
     * does no more, or lets it and what comes on its dialog be; all else she answers at once.
     */
    private static String receive(boolean takeMessage) throws Exception {
        // 65536 bytes hold any UDP datagram.
        DatagramPacket p = new DatagramPacket(new byte[65536], 65536);
        ua.receive(p);
        String m = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
        // A TelephonyInvite MESSAGE, told by its placeId key; its Call-ID becomes the dialog
        // tracked in aliceGot.
        if (m.contains("key=\"placeId\">")) {
            messageCallId = m.split("Call-ID: ")[1].split("\r\n")[0];
            aliceGot.setLength(0);
            if (takeMessage) {
                send(reply(m, "200 OK", "Contact: " + alice() + ";+sip.instance=\"<urn:uuid:1>\"\r\n"), p.getSocketAddress());
            }
        } else if (!m.startsWith("SIP/2.0") && !m.startsWith("ACK") && (takeMessage || !m.contains("Call-ID: " + messageCallId + "\r\n"))) {
            // Requests are answered 200 OK; responses and ACKs never are. When the MESSAGE is not
            // taken, requests on its dialog go unanswered too, which is why the focus's BYE ends
            // with 408.
            send(reply(m, "200 OK", ""), p.getSocketAddress());
        }
        // Counted whether answered or not, by the first word of the start line.
        if (m.contains("Call-ID: " + messageCallId + "\r\n")) {
            aliceGot.append(m.split(" ")[0]).append(' ');
        }
        return m;
    }

    /** The phone's request in its call to the mapped number 5551234. */
    private static String phone(String method, String toTag, String rest) {
        String me = "127.0.0.1:" + ua.getLocalPort();
        return method + " sip:5551234@127.0.0.1 SIP/2.0\r\nVia: SIP/2.0/UDP " + me + ";branch=z9hG4bK" + method
                + "\r\nFrom: \"Phone\" <sip:6667777@" + me + ">;tag=p1\r\nTo: <sip:5551234@127.0.0.1>" + toTag
                + "\r\nCall-ID: call-1@127.0.0.1\r\nCSeq: " + (method.equals("BYE") ? 2 : 1) + " " + method
                + "\r\nContact: <sip:6667777@" + me + ">\r\nMax-Forwards: 70\r\n" + rest;
    }

    /** Alice's client's contact. */
    private static String alice() {
        return "<sip:alice@127.0.0.1:" + ua.getLocalPort() + ">";
    }

    private static void send(String message, SocketAddress to) throws Exception {
        byte[] b = message.getBytes(StandardCharsets.UTF_8);
        ua.send(new DatagramPacket(b, b.length, to));
    }

    private static void send(String message, DatagramSocket to) throws Exception {
        send(message, new InetSocketAddress(InetAddress.getLoopbackAddress(), to.getLocalPort()));
    }

    /**
     * Answers what comes to the phone and alice's client as she would (she joins the place that a
     * TelephonyInvite MESSAGE names), at once, until the phone gets the response.
     */
    private static String answerUntil(String phoneResponse, PlacesConferenceController client) throws Exception {
        byte[] buf = new byte[65536];
        while (true) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            ua.receive(p);
            String m = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
            // Returns only on the phone's call; responses on other calls and alice's requests are
            // handled below.
            if (m.startsWith(phoneResponse) && m.contains("Call-ID: call-1@127.0.0.1")) {
                return m;
            }
            if (m.contains("key=\"placeId\">")) { // a TelephonyInvite MESSAGE
                send(reply(m, "200 OK", "Contact: " + alice() + ";+sip.instance=\"<urn:uuid:1>\"\r\n"), p.getSocketAddress());
                // Alice joins the place the MESSAGE names; she dials once conferenceReady arrives.
                client.joinConference(m.split("key=\"placeId\">")[1].split("<")[0]);
            } else if (m.startsWith("INVITE")) {
                // Alice's answer on 41000, which the phone's 200 OK must carry.
                String sdp = "v=0\r\nc=IN IP4 127.0.0.1\r\nm=audio 41000 RTP/AVP 0\r\n";
                send(reply(m, "200 OK", "Contact: " + alice() + "\r\nContent-Type: application/sdp\r\n", sdp), p.getSocketAddress());
            } else if (!m.startsWith("SIP/2.0") && !m.startsWith("ACK")) {
                send(reply(m, "200 OK", ""), p.getSocketAddress());
            }
        }
    }

    /** Alice's client's response to a request. */
    private static String reply(String request, String status, String headers, String... body) {
        // Copies Via, From, Call-ID and CSeq, and To with tag a2 added; other headers are dropped.
        // A request without a blank line makes indexOf give -1 and substring throw.
        StringBuilder b = new StringBuilder("SIP/2.0 ").append(status).append("\r\n");
        for (String line : request.substring(0, request.indexOf("\r\n\r\n")).split("\r\n")) {
            if (line.startsWith("Via:") || line.startsWith("From:") || line.startsWith("Call-ID:")
                    || line.startsWith("CSeq:")) {
                b.append(line).append("\r\n");
            } else if (line.startsWith("To:")) {
                b.append(line).append(";tag=a2\r\n");
            }
        }
        // Content-Length is the body's String length, equal to its byte count only because the
        // bodies here are ASCII.
        String content = body.length > 0 ? body[0] : "";
        return b.append(headers).append("Content-Length: ").append(content.length()).append("\r\n\r\n").append(content).toString();
    }

    private static String get(String url) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // Any status but 200 fails the test before the body is read.
        assertEquals(200, conn.getResponseCode());
        try (InputStream in = conn.getInputStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }
}
