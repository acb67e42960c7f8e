// Stand-in for the SIP proxy and registrar that the telephony service registers with (the
// SIP_PROXY setting) and that the users' SIP clients register with: it keeps the contact each
// REGISTER gives for its user, forwards a request for a registered user to that contact and the
// responses back, and answers 404 for a user with no contact. Stateless, over UDP; messages are
// read and written as SipContainer's.
package stubs.sip;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import stubs.sip.SipContainer.Addr;
import stubs.sip.SipContainer.Msg;
import stubs.sip.SipContainer.Uri;

/**
 * Run: {@code SipProxy port}. A forwarded request gets the proxy's Via on top; a response loses it
 * and goes to the Via below.
 */
public class SipProxy {
    private final DatagramSocket m_socket;
    private final String m_sentBy;
    /** user -> the contact its last REGISTER gave */
    private final Map<String, Uri> m_contacts = Collections.synchronizedMap(new HashMap<String, Uri>());
    private long m_next;

    /** Serves on the socket, on a thread of its own. */
    public SipProxy(DatagramSocket socket) {
        m_socket = socket;
        m_sentBy = SipContainer.host(socket) + ":" + socket.getLocalPort();
        SipContainer.serve(socket, this::receive);
    }

    public static void main(String[] args) throws Exception {
        DatagramSocket socket = new DatagramSocket(Integer.parseInt(args[0]));
        new SipProxy(socket);
        System.out.println("SIP proxy and registrar listening on UDP port " + socket.getLocalPort());
    }

    private void receive(String text, SocketAddress from) throws IOException {
        Msg m = Msg.parse(null, text);
        if (m.method == null) {
            for (Iterator<String[]> i = m.headers.iterator(); i.hasNext();) {
                if (i.next()[0].equalsIgnoreCase("Via")) {
                    i.remove();
                    break;
                }
            }
            String via = m.header("Via");
            if (via != null) {
                String sentBy = via.trim().split("\\s+")[1].split(";")[0];
                int colon = sentBy.lastIndexOf(':');
                send(m, colon < 0 ? new InetSocketAddress(sentBy, 5060)
                        : new InetSocketAddress(sentBy.substring(0, colon), Integer.parseInt(sentBy.substring(colon + 1))));
            }
        } else if (m.method.equals("REGISTER")) {
            String contact = m.header("Contact");
            if (contact != null) {
                Addr c = Addr.parse(contact);
                String expires = c.params.containsKey("expires") ? c.params.get("expires") : m.header("Expires");
                if ("0".equals(expires)) {
                    m_contacts.remove(m.toAddr.uri.user);
                } else {
                    // Only the last contact is kept and it never lapses, unlike a SIP registrar,
                    // which holds several contacts per user and drops each when its expiry runs
                    // out.
                    m_contacts.put(m.toAddr.uri.user, c.uri);
                }
                System.out.println("REGISTER " + m.toAddr.uri + ": " + ("0".equals(expires) ? "no contact" : c.uri));
            }
            Msg ok = response(m, 200, "OK");
            Uri bound = m_contacts.get(m.toAddr.uri.user);
            if (bound != null) {
                ok.headers.add(new String[] { "Contact", "<" + bound + ">" });
            }
            send(ok, from);
        } else {
            Uri to = m_contacts.get(m.uri.user);
            if (to == null) {
                if (!m.method.equals("ACK")) {
                    send(response(m, 404, "Not Found"), from);
                }
                return;
            }
            m.uri = to.copy();
            // Max-Forwards is left as it came, unlike a SIP proxy, which decrements it and answers
            // 483 at zero.
            m.headers.add(0, new String[] { "Via", "SIP/2.0/UDP " + m_sentBy + ";branch=z9hG4bKp" + newId() });
            send(m, new InetSocketAddress(to.host, to.port > 0 ? to.port : 5060));
        }
    }

    /** The proxy's own response to a request. */
    private Msg response(Msg request, int status, String reason) {
        Msg r = new Msg(null, false);
        r.status = status;
        r.reason = reason;
        r.fromAddr = request.fromAddr.copy();
        r.toAddr = request.toAddr.copy();
        if (r.toAddr.tag() == null) {
            r.toAddr.params.put("tag", "p" + newId());
        }
        for (String name : new String[] { "Via", "Call-ID", "CSeq" }) {
            for (String v : request.headerValues(name)) {
                r.headers.add(new String[] { name, v });
            }
        }
        return r;
    }

    private synchronized String newId() {
        return Long.toHexString(++m_next) + "-" + Long.toHexString(System.nanoTime());
    }

    private void send(Msg m, SocketAddress to) throws IOException {
        byte[] b = m.toString().getBytes(StandardCharsets.UTF_8);
        m_socket.send(new DatagramPacket(b, b.length, to));
    }
}
