// Stand-in for the converged SIP and HTTP servlet container that hosts the conference focus: it
// builds requests and responses from SIP messages (text) for one SipServlet, and writes what the
// servlet sends as text. The servlet API objects are proxies over a few fields; only the members
// the focus calls are served. Its servlet context holds a commonj TimerManager (TimerManagerImpl).
package stubs.sip;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.sip.Address;
import javax.servlet.sip.ServletTimer;
import javax.servlet.sip.SipApplicationSession;
import javax.servlet.sip.SipFactory;
import javax.servlet.sip.SipServlet;
import javax.servlet.sip.SipServletRequest;
import javax.servlet.sip.SipServletResponse;
import javax.servlet.sip.SipSession;
import javax.servlet.sip.SipURI;
import javax.servlet.sip.TelURL;
import javax.servlet.sip.TimerListener;
import javax.servlet.sip.TimerService;
import javax.servlet.sip.URI;
import javax.xml.parsers.DocumentBuilderFactory;

import commonj.timers.TimerManagerImpl;

import org.eclipse.jetty.ee8.servlet.ServletContextHandler;
import org.eclipse.jetty.server.Server;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Run: {@code SipContainer port servletClass [httpPort web.xml]} serves the servlet on a UDP port:
 * each datagram is one message; responses go back to where their request came from, requests to
 * the host and port of their Route or request URI. With an HTTP port, the HTTP servlets of the
 * web.xml are served there too. A request that the servlet sends and that gets no final response
 * within 64 x T1 gets a 408 response of the container's own, passed to the servlet as a received
 * response is; a response that comes later is dropped.
 */
public class SipContainer implements InvocationHandler {
    private final SipServlet m_servlet;
    private final String m_host;
    private final int m_port;
    private final Map<String, Object> m_attributes = new HashMap<String, Object>();
    /** Call-ID -> session */
    private final Map<String, Sess> m_sessions = Collections.synchronizedMap(new HashMap<String, Sess>());
    /** id -> application session, for requests to a URI it encoded */
    private final Map<String, AppSess> m_apps = Collections.synchronizedMap(new HashMap<String, AppSess>());
    /** "Call-ID CSeq" -> the request the servlet sent */
    private final Map<String, Msg> m_pending = Collections.synchronizedMap(new HashMap<String, Msg>());
    private final java.util.Timer m_timer = new java.util.Timer("SipContainer timers", true);
    /** 64 x T1 (setting sipcontainer.t1, ms, 500 by default): a request the servlet sent that has no final response by then ends with a 408 of the container's own */
    private final long m_transactionTimeout = 64 * Long.getLong("sipcontainer.t1", 500);
    private final DatagramSocket m_socket;
    private int m_next;

    /** Serves the servlet on a UDP socket, which takes what it sends from the start. */
    public SipContainer(SipServlet servlet, DatagramSocket socket) throws ServletException {
        m_servlet = servlet;
        m_host = host(socket);
        m_port = socket.getLocalPort();
        m_socket = socket;
        m_attributes.put(SipServlet.SIP_FACTORY, proxy(this, SipFactory.class));
        m_attributes.put(SipServlet.TIMER_SERVICE, proxy(this, TimerService.class));
        m_attributes.put("TimerManager", TimerManagerImpl.create()); // the commonj TimerManager
        servlet.init((ServletConfig) proxy(this, ServletConfig.class, ServletContext.class));
        serve(socket, this::receive);
    }

    public static void main(String[] args) throws Exception {
        if (args.length > 3) {
            serveHttp(Integer.parseInt(args[2]), new File(args[3]));
        }
        DatagramSocket socket = new DatagramSocket(Integer.parseInt(args[0]));
        new SipContainer((SipServlet) Class.forName(args[1]).getDeclaredConstructor().newInstance(), socket);
        System.out.println("SIP container listening on UDP port " + socket.getLocalPort());
    }

    /** What a UDP socket hands on: one message and where it came from. */
    interface Receiver {
        void receive(String text, SocketAddress from) throws Exception;
    }

    /** Hands each datagram that comes to the socket to the receiver, on a thread of its own, until the socket closes. */
    static void serve(final DatagramSocket socket, final Receiver receiver) {
        new Thread("SIP UDP " + socket.getLocalPort()) {
            public void run() {
                byte[] buf = new byte[65536];
                while (!socket.isClosed()) {
                    DatagramPacket p = new DatagramPacket(buf, buf.length);
                    try {
                        socket.receive(p);
                        receiver.receive(new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8), p.getSocketAddress());
                    } catch (Exception e) {
                        if (!socket.isClosed()) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }.start();
    }

    /** The address a socket is reached at, as messages name it. */
    static String host(DatagramSocket socket) {
        return socket.getLocalAddress().isAnyLocalAddress() ? "127.0.0.1" : socket.getLocalAddress().getHostAddress();
    }

    /** Serves the HTTP servlets that a web.xml names, at the paths it maps them to. */
    private static void serveHttp(int port, File webXml) throws Exception {
        Document d = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(webXml);
        Map<String, String> classes = new HashMap<String, String>();
        NodeList l = d.getElementsByTagName("servlet");
        for (int i = 0; i < l.getLength(); i++) {
            Element e = (Element) l.item(i);
            classes.put(text(e, "servlet-name"), text(e, "servlet-class"));
        }
        ServletContextHandler web = new ServletContextHandler();
        web.setContextPath("/");
        l = d.getElementsByTagName("servlet-mapping");
        for (int i = 0; i < l.getLength(); i++) {
            Element e = (Element) l.item(i);
            web.addServlet(classes.get(text(e, "servlet-name")), text(e, "url-pattern"));
        }
        Server server = new Server(port);
        server.setHandler(web);
        server.start();
    }

    private static String text(Element e, String tag) {
        return e.getElementsByTagName(tag).item(0).getTextContent().trim();
    }

    /** Hands one SIP message to the servlet, as a request or as the response to a request it sent. */
    private void receive(String text, SocketAddress from) throws ServletException, IOException {
        Msg m = Msg.parse(this, text);
        m.from = from;
        if (m.method != null) {
            Sess s = m_sessions.get(m.header("Call-ID"));
            if (s == null || m.method.equals("INVITE") && s.remote.tag() != null && !s.remote.tag().equals(m.fromAddr.tag())) {
                AppSess app = m_apps.get(m.uri.params.get("appsession"));
                s = new Sess(this, app != null ? app : new AppSess(this), m.header("Call-ID"), m.toAddr.copy(), m.fromAddr.copy());
                s.local.params.put("tag", Integer.toHexString(System.identityHashCode(s)));
            }
            s.target = m.header("Contact") != null ? Addr.parse(m.header("Contact")).uri : m.fromAddr.uri;
            m.session = s;
            m_servlet.service((SipServletRequest) m.proxy, null);
        } else {
            Msg req = m_pending.get(m.header("Call-ID") + " " + m.header("CSeq"));
            if (req == null) {
                return;
            }
            synchronized (req) {
                if (req.timedOut) {
                    return; // the transaction has ended with the container's 408
                }
                req.answered |= m.status >= 200;
            }
            m.request = req;
            m.session = req.session;
            if (m.toAddr.tag() != null) {
                req.session.remote.params.put("tag", m.toAddr.tag());
            }
            if (m.header("Contact") != null) {
                req.session.target = Addr.parse(m.header("Contact")).uri;
            }
            m_servlet.service(null, (SipServletResponse) m.proxy);
        }
    }

    /** Writes a message the servlet sends. */
    void send(Msg m) throws IOException {
        String text = m.toString();
        if (m.method != null) {
            m_pending.put(m.header("Call-ID") + " " + m.header("CSeq"), m);
            if (!m.method.equals("ACK")) {
                m_timer.schedule(new TimerTask() {
                    public void run() {
                        timedOut(m);
                    }
                }, m_transactionTimeout);
            }
        }
        SocketAddress to = m.method == null ? m.request.from : null;
        if (to == null) {
            Uri u = m.header("Route") != null ? Addr.parse(m.header("Route")).uri : m.uri;
            to = new InetSocketAddress(u.host, u.port > 0 ? u.port : 5060);
        }
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        m_socket.send(new DatagramPacket(b, b.length, to));
    }

    /** Hands the servlet a 408 for a request that got no final response in time, as a received response is. */
    private void timedOut(Msg req) {
        synchronized (req) {
            if (req.answered) {
                return;
            }
            req.timedOut = true;
        }
        Msg r = req.createResponse(408, "Request Timeout");
        r.toAddr = req.toAddr.copy();
        try {
            m_servlet.service(null, (SipServletResponse) r.proxy);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    synchronized String newId() {
        return Integer.toHexString(++m_next) + "-" + Long.toHexString(System.nanoTime());
    }

    /** A new request out of the servlet: a new dialog in the application session. */
    Msg newRequest(AppSess app, String method, Addr from, Addr to) {
        Sess s = new Sess(this, app, newId() + "@" + m_host, from, to);
        s.local.params.put("tag", newId());
        s.target = to.uri;
        return s.newRequest(method);
    }

    String via() {
        return "SIP/2.0/UDP " + m_host + ":" + m_port + ";branch=z9hG4bK" + newId();
    }

    String contact() {
        return "<sip:" + m_host + ":" + m_port + ">";
    }

    static Object proxy(InvocationHandler h, Class<?>... types) {
        return Proxy.newProxyInstance(SipContainer.class.getClassLoader(), types, h);
    }

    /** SipFactory, TimerService, ServletConfig and ServletContext. */
    public Object invoke(Object proxy, Method method, Object[] a) throws Throwable {
        switch (method.getName()) {
        case "createURI": return Uri.parse((String) a[0]).proxy();
        case "createAddress":
            Addr addr = a[0] instanceof String ? Addr.parse((String) a[0]) : new Addr(Uri.of(a[0]));
            if (a.length > 1) {
                addr.display = (String) a[1];
            }
            return addr.proxy();
        case "createApplicationSession": return new AppSess(this).proxy;
        case "createRequest":
            // The sameCallId argument is ignored: the copy always gets a new Call-ID, where the
            // servlet API keeps the original's Call-ID when it is true.
            if (a.length == 2) {
                Msg orig = Msg.of(a[0]);
                Msg r = newRequest(new AppSess(this), orig.method, orig.fromAddr.copy(), orig.toAddr.copy());
                r.content = orig.content;
                r.setHeader("Content-Type", orig.header("Content-Type"));
                return r.proxy;
            }
            Addr from = a[2] instanceof Address ? Addr.of(a[2]).copy() : a[2] instanceof String ? Addr.parse((String) a[2]) : new Addr(Uri.of(a[2]));
            Addr to = a[3] instanceof Address ? Addr.of(a[3]).copy() : a[3] instanceof String ? Addr.parse((String) a[3]) : new Addr(Uri.of(a[3]));
            return newRequest(AppSess.of(a[0]), (String) a[1], from, to).proxy;
        // The isPersistent argument is ignored. A repeating timer always runs with fixed delay
        // (java.util.Timer.schedule), even where the servlet API's fixedDelay argument is false
        // and asks for fixed-rate execution.
        case "createTimer": return new Tmr(this, AppSess.of(a[0]), (Long) a[1], a.length == 6 ? (Long) a[2] : 0, (Serializable) a[a.length - 1]).proxy;
        case "getServletContext":
            return proxy;
        case "getAttribute": return m_attributes.get(a[0]);
        case "setAttribute": m_attributes.put((String) a[0], a[1]); return null;
        case "getServletName": return m_servlet.getClass().getSimpleName();
        case "log": System.err.println(a[0]); return null;
        case "toString": return "SipContainer " + m_host + ":" + m_port;
        case "hashCode":
            return System.identityHashCode(proxy);
        case "equals": return proxy == a[0];
        }
        throw new UnsupportedOperationException(method.toString());
    }

    /** A sip:, sips: or tel: URI. */
    static class Uri implements InvocationHandler {
        String scheme;
        String user;
        String host;
        int port = -1;
        final LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
        private Object m_proxy;

        static Uri parse(String s) {
            Uri u = new Uri();
            int c = s.indexOf(':');
            u.scheme = s.substring(0, c).toLowerCase();
            String rest = s.substring(c + 1);
            int semi = rest.indexOf(';');
            if (semi >= 0) {
                for (String p : rest.substring(semi + 1).split(";")) {
                    int eq = p.indexOf('=');
                    u.params.put(eq < 0 ? p : p.substring(0, eq), eq < 0 ? "" : p.substring(eq + 1));
                }
                rest = rest.substring(0, semi);
            }
            int at = rest.lastIndexOf('@');
            if (at >= 0 || u.scheme.equals("tel")) {
                u.user = at >= 0 ? rest.substring(0, at) : rest;
                rest = rest.substring(at + 1);
            }
            int colon = rest.lastIndexOf(':');
            if (colon >= 0 && rest.indexOf(']', colon) < 0 && !u.scheme.equals("tel")) {
                u.port = Integer.parseInt(rest.substring(colon + 1));
                rest = rest.substring(0, colon);
            }
            u.host = u.scheme.equals("tel") ? null : rest;
            return u;
        }

        static Uri of(Object proxy) {
            return (Uri) Proxy.getInvocationHandler(proxy);
        }

        Object proxy() {
            if (m_proxy == null) {
                m_proxy = SipContainer.proxy(this, scheme.equals("tel") ? TelURL.class
                        : scheme.startsWith("sip") ? SipURI.class : URI.class);
            }
            return m_proxy;
        }

        Uri copy() {
            return parse(toString());
        }

        public String toString() {
            StringBuilder b = new StringBuilder(scheme).append(':');
            if (user != null) {
                b.append(user).append(host != null ? "@" : "");
            }
            if (host != null) {
                b.append(host);
            }
            if (port > 0) {
                b.append(':').append(port);
            }
            for (Map.Entry<String, String> p : params.entrySet()) {
                b.append(';').append(p.getKey()).append(p.getValue().length() > 0 ? "=" + p.getValue() : "");
            }
            return b.toString();
        }

        public Object invoke(Object proxy, Method method, Object[] a) throws Throwable {
            switch (method.getName()) {
            case "toString": case "getValue": return toString();
            case "getScheme":
                return scheme;
            case "isSipURI": return scheme.startsWith("sip");
            case "getUser": case "getPhoneNumber": return user;
            case "setUser": user = (String) a[0]; return null;
            case "getHost": return host;
            case "setHost": host = (String) a[0]; return null;
            case "getPort": return port;
            case "setPort": port = (Integer) a[0]; return null;
            case "getParameter": return params.get(a[0]);
            case "setParameter": params.put((String) a[0], (String) a[1]); return null;
            case "getTransportParam":
                return params.get("transport");
            case "setTransportParam": params.put("transport", (String) a[0]); return null;
            case "clone": return copy().proxy();
            case "hashCode":
                return toString().hashCode();
            // Compares the URIs' text, so URIs that differ only in host case or in parameter order
            // are unequal here, unlike the servlet API, which compares SIP URIs by the rules of
            // RFC 3261.
            case "equals": return a[0] != null && a[0].toString().equals(toString());
            }
            throw new UnsupportedOperationException(method.toString());
        }
    }

    /** A name-address: display name, URI and parameters. */
    static class Addr implements InvocationHandler {
        String display;
        Uri uri;
        final LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
        private Object m_proxy;

        Addr(Uri uri) {
            this.uri = uri;
        }

        static Addr parse(String s) {
            s = s.trim();
            int lt = s.indexOf('<');
            String display = null;
            String rest;
            Addr a;
            if (lt >= 0) {
                display = s.substring(0, lt).trim().replace("\"", "");
                int gt = s.indexOf('>', lt);
                a = new Addr(Uri.parse(s.substring(lt + 1, gt)));
                rest = s.substring(gt + 1);
            } else {
                int semi = s.indexOf(';');
                a = new Addr(Uri.parse(semi < 0 ? s : s.substring(0, semi)));
                rest = semi < 0 ? "" : s.substring(semi);
            }
            a.display = display == null || display.isEmpty() ? null : display;
            for (String p : rest.split(";")) {
                p = p.trim();
                if (!p.isEmpty()) {
                    int eq = p.indexOf('=');
                    a.params.put(eq < 0 ? p : p.substring(0, eq), eq < 0 ? "" : p.substring(eq + 1));
                }
            }
            return a;
        }

        static Addr of(Object proxy) {
            return (Addr) Proxy.getInvocationHandler(proxy);
        }

        Object proxy() {
            if (m_proxy == null) {
                m_proxy = SipContainer.proxy(this, Address.class);
            }
            return m_proxy;
        }

        String tag() {
            return params.get("tag");
        }

        Addr copy() {
            Addr a = new Addr(uri.copy());
            a.display = display;
            a.params.putAll(params);
            return a;
        }

        public String toString() {
            StringBuilder b = new StringBuilder();
            if (display != null) {
                b.append('"').append(display).append("\" ");
            }
            b.append('<').append(uri).append('>');
            for (Map.Entry<String, String> p : params.entrySet()) {
                b.append(';').append(p.getKey()).append(p.getValue().length() > 0 ? "=" + p.getValue() : "");
            }
            return b.toString();
        }

        public Object invoke(Object proxy, Method method, Object[] a) throws Throwable {
            switch (method.getName()) {
            case "toString": case "getValue": return toString();
            case "getURI":
                return uri.proxy();
            case "getDisplayName": return display;
            case "setDisplayName": display = (String) a[0]; return null;
            case "getParameter": return params.get(a[0]);
            case "setParameter": params.put((String) a[0], (String) a[1]); return null;
            case "setExpires": params.put("expires", String.valueOf(a[0])); return null;
            case "clone":
                return copy().proxy();
            case "hashCode": return toString().hashCode();
            case "equals":
                return a[0] != null && a[0].toString().equals(toString());
            }
            throw new UnsupportedOperationException(method.toString());
        }
    }

    /** A request (method set) or a response (status set). */
    static class Msg implements InvocationHandler {
        final SipContainer c;
        String method;
        Uri uri;
        int status;
        String reason;
        Addr fromAddr;
        Addr toAddr;
        /** name and value of each header but From and To, in order */
        final List<String[]> headers = new ArrayList<String[]>();
        byte[] content;
        Sess session;
        Msg request;
        SocketAddress from;
        /** of a request sent: whether a final response came, or the container ended it with a 408 */
        boolean answered, timedOut;
        final Map<String, Object> attributes = new HashMap<String, Object>();
        final Object proxy;

        Msg(SipContainer c, boolean request) {
            this.c = c;
            proxy = SipContainer.proxy(this, request ? SipServletRequest.class : SipServletResponse.class);
        }

        static Msg of(Object proxy) {
            return (Msg) Proxy.getInvocationHandler(proxy);
        }

        static Msg parse(SipContainer c, String text) {
            int end = text.indexOf("\r\n\r\n");
            String head = end < 0 ? text : text.substring(0, end);
            String[] lines = head.split("\r\n");
            String[] start = lines[0].split(" ", 3);
            Msg m = new Msg(c, !start[0].startsWith("SIP/"));
            if (m.proxy instanceof SipServletRequest) {
                m.method = start[0];
                m.uri = Uri.parse(start[1]);
            } else {
                m.status = Integer.parseInt(start[1]);
                m.reason = start.length > 2 ? start[2] : "";
            }
            for (int i = 1; i < lines.length; i++) {
                int colon = lines[i].indexOf(':');
                m.addHeader(lines[i].substring(0, colon).trim(), lines[i].substring(colon + 1).trim());
            }
            m.content = end < 0 || end + 4 >= text.length() ? null : text.substring(end + 4).getBytes(StandardCharsets.UTF_8);
            return m;
        }

        String header(String name) {
            if (name.equalsIgnoreCase("From") || name.equalsIgnoreCase("To")) {
                return String.valueOf(name.equalsIgnoreCase("From") ? fromAddr : toAddr);
            }
            for (String[] h : headers) {
                if (h[0].equalsIgnoreCase(name)) {
                    return h[1];
                }
            }
            return null;
        }

        void addHeader(String name, String value) {
            if (name.equalsIgnoreCase("From") || name.equalsIgnoreCase("f")) {
                fromAddr = Addr.parse(value);
            } else if (name.equalsIgnoreCase("To") || name.equalsIgnoreCase("t")) {
                toAddr = Addr.parse(value);
            } else {
                headers.add(new String[] { name, value });
            }
        }

        void setHeader(String name, String value) {
            removeHeader(name);
            if (value != null) {
                addHeader(name, value);
            }
        }

        void removeHeader(String name) {
            for (Iterator<String[]> i = headers.iterator(); i.hasNext();) {
                if (i.next()[0].equalsIgnoreCase(name)) {
                    i.remove();
                }
            }
        }

        List<String> headerValues(String name) {
            List<String> l = new ArrayList<String>();
            for (String[] h : headers) {
                if (h[0].equalsIgnoreCase(name)) {
                    l.add(h[1]);
                }
            }
            return l;
        }

        Msg createResponse(int status, String reason) {
            Msg r = new Msg(c, false);
            r.status = status;
            r.reason = reason != null ? reason : status == 100 ? "Trying" : status < 200 ? "Ringing" : status < 300 ? "OK" : "Error";
            r.request = this;
            r.session = session;
            r.fromAddr = fromAddr.copy();
            r.toAddr = toAddr.copy();
            if (status > 100 && r.toAddr.tag() == null) {
                r.toAddr.params.put("tag", session.local.tag());
            }
            for (String name : new String[] { "Via", "Call-ID", "CSeq", "Record-Route" }) {
                for (String v : headerValues(name)) {
                    r.headers.add(new String[] { name, v });
                }
            }
            if (method.equals("INVITE") && status > 100 && status < 300) {
                r.headers.add(new String[] { "Contact", c.contact() });
            }
            return r;
        }

        int contentLength() {
            return content == null ? 0 : content.length;
        }

        public String toString() {
            StringBuilder b = new StringBuilder();
            b.append(method != null ? method + " " + uri + " SIP/2.0" : "SIP/2.0 " + status + " " + reason).append("\r\n");
            b.append("From: ").append(fromAddr).append("\r\nTo: ").append(toAddr).append("\r\n");
            for (String[] h : headers) {
                if (!h[0].equalsIgnoreCase("Content-Length")) {
                    b.append(h[0]).append(": ").append(h[1]).append("\r\n");
                }
            }
            b.append("Content-Length: ").append(contentLength()).append("\r\n\r\n");
            if (content != null) {
                b.append(new String(content, StandardCharsets.UTF_8));
            }
            return b.toString();
        }

        public Object invoke(Object proxy, Method m, Object[] a) throws Throwable {
            switch (m.getName()) {
            case "toString": return toString();
            case "getMethod":
                return method != null ? method : request != null ? request.method : header("CSeq").split(" ")[1];
            case "getRequestURI": return uri.proxy();
            case "setRequestURI": uri = Uri.of(a[0]); return null;
            case "getStatus": return status;
            case "setStatus": status = (Integer) a[0]; return null;
            case "getReasonPhrase": return reason;
            case "getFrom": return fromAddr.proxy();
            case "getTo":
                return toAddr.proxy();
            case "getCallId": return header("Call-ID");
            case "getHeader":
                return header((String) a[0]);
            case "getHeaders": return headerValues((String) a[0]).listIterator();
            case "setHeader": setHeader((String) a[0], (String) a[1]); return null;
            case "addHeader":
                addHeader((String) a[0], (String) a[1]);
                return null;
            case "setAddressHeader": setHeader((String) a[0], a[1].toString()); return null;
            case "pushRoute":
                headers.add(0, new String[] { "Route", a[0] instanceof Address ? a[0].toString() : "<" + a[0] + ";lr>" });
                return null;
            case "setExpires": setHeader("Expires", String.valueOf(a[0])); return null;
            case "getContentType": return header("Content-Type");
            case "setContentType": setHeader("Content-Type", (String) a[0]); return null;
            case "getContentLength": return contentLength();
            case "getRawContent":
                return content;
            case "getContent": {
                String type = header("Content-Type");
                return content == null ? null : type != null && type.startsWith("text/") ? new String(content, StandardCharsets.UTF_8) : content;
            }
            case "setContent":
                content = a[0] == null ? null : a[0] instanceof byte[] ? (byte[]) a[0] : a[0].toString().getBytes(StandardCharsets.UTF_8);
                setHeader("Content-Type", (String) a[1]);
                return null;
            case "createResponse":
                return createResponse((Integer) a[0], a.length > 1 ? (String) a[1] : null).proxy;
            case "createAck": {
                Msg ack = request.session.newRequest("ACK");
                ack.setHeader("CSeq", request.header("CSeq").split(" ")[0] + " ACK");
                return ack.proxy;
            }
            case "createCancel": {
                Msg cancel = session.newRequest("CANCEL");
                cancel.uri = uri;
                cancel.setHeader("CSeq", header("CSeq").split(" ")[0] + " CANCEL");
                return cancel.proxy;
            }
            case "send": c.send(this); return null;
            case "getSession": return session.proxy;
            case "getApplicationSession":
                return session.app.proxy;
            case "getAttribute": return attributes.get(a[0]);
            case "setAttribute": attributes.put((String) a[0], a[1]); return null;
            case "isBranchResponse": return false;
            case "hashCode":
                return System.identityHashCode(proxy);
            case "equals": return proxy == a[0];
            }
            throw new UnsupportedOperationException(m.toString());
        }
    }

    /** A dialog: its Call-ID, its two parties and the next CSeq of the servlet's requests. */
    static class Sess implements InvocationHandler {
        final SipContainer c;
        final AppSess app;
        final String id;
        final String callId;
        final Addr local;
        final Addr remote;
        Uri target;
        int cseq;
        boolean valid = true;
        final Map<String, Object> attributes = new HashMap<String, Object>();
        final Object proxy;

        Sess(SipContainer c, AppSess app, String callId, Addr local, Addr remote) {
            this.c = c;
            this.app = app;
            this.callId = callId;
            this.local = local;
            this.remote = remote;
            id = c.newId();
            proxy = SipContainer.proxy(this, SipSession.class);
            app.sessions.add(this);
            c.m_sessions.put(callId, this);
        }

        Msg newRequest(String method) {
            Msg r = new Msg(c, true);
            r.method = method;
            r.uri = target.copy();
            r.session = this;
            r.fromAddr = local.copy();
            r.toAddr = remote.copy();
            r.headers.add(new String[] { "Via", c.via() });
            r.headers.add(new String[] { "Max-Forwards", "70" });
            r.headers.add(new String[] { "Call-ID", callId });
            r.headers.add(new String[] { "CSeq", ++cseq + " " + method });
            r.headers.add(new String[] { "Contact", c.contact() });
            return r;
        }

        public Object invoke(Object proxy, Method m, Object[] a) throws Throwable {
            switch (m.getName()) {
            case "getId": return id;
            case "getCallId":
                return callId;
            case "getLocalParty": return local.proxy();
            case "getRemoteParty":
                return remote.proxy();
            case "getApplicationSession": return app.proxy;
            case "createRequest":
                checkValid();
                return newRequest((String) a[0]).proxy;
            case "getAttribute": return attributes.get(a[0]);
            case "setAttribute": attributes.put((String) a[0], a[1]); return null;
            case "isValid": return valid;
            case "invalidate":
                checkValid();
                valid = false;
                c.m_sessions.remove(callId);
                return null;
            case "toString":
                return "SipSession " + id + " " + callId;
            case "hashCode": return System.identityHashCode(proxy);
            case "equals":
                return proxy == a[0];
            }
            throw new UnsupportedOperationException(m.toString());
        }

        /** An invalidated session makes no request and is not invalidated again. */
        void checkValid() {
            if (!valid) {
                throw new IllegalStateException("SipSession " + id + " is invalid");
            }
        }
    }

    /** An application session: attributes, its dialogs and its timers. */
    static class AppSess implements InvocationHandler {
        final String id;
        final List<Sess> sessions = Collections.synchronizedList(new ArrayList<Sess>());
        final List<Tmr> timers = Collections.synchronizedList(new ArrayList<Tmr>());
        final Map<String, Object> attributes = Collections.synchronizedMap(new HashMap<String, Object>());
        boolean valid = true;
        final Object proxy;

        AppSess(SipContainer c) {
            id = c.newId();
            proxy = SipContainer.proxy(this, SipApplicationSession.class);
            c.m_apps.put(id, this);
        }

        static AppSess of(Object proxy) {
            return (AppSess) Proxy.getInvocationHandler(proxy);
        }

        public Object invoke(Object proxy, Method m, Object[] a) throws Throwable {
            switch (m.getName()) {
            case "getId": return id;
            case "getAttribute":
                return attributes.get(a[0]);
            case "setAttribute": attributes.put((String) a[0], a[1]); return null;
            case "getSessions": {
                List<Object> l = new ArrayList<Object>();
                for (Sess s : sessions.toArray(new Sess[0])) {
                    l.add(s.proxy);
                }
                return l.iterator();
            }
            case "getTimers": {
                List<Object> l = new ArrayList<Object>();
                for (Tmr t : timers.toArray(new Tmr[0])) {
                    l.add(t.proxy);
                }
                return l;
            }
            case "isValid": return valid;
            // The servlet API throws IllegalStateException when an application session that is
            // already invalid is invalidated. This stub does not check, and invalidates again only
            // those of its dialogs that are still valid.
            case "invalidate":
                valid = false;
                for (Tmr t : timers.toArray(new Tmr[0])) {
                    t.task.cancel();
                }
                for (Sess s : sessions.toArray(new Sess[0])) {
                    if (s.valid) {
                        s.invoke(s.proxy, m, a);
                    }
                }
                return null;
            // Always returns 0, which in the servlet API means the expiry was not extended. This
            // stub sets no expiry at all, so an application session lasts until it is invalidated.
            case "setExpires": return 0;
            case "encodeURI": Uri.of(a[0]).params.put("appsession", id); return null;
            case "toString":
                return "SipApplicationSession " + id;
            case "hashCode": return System.identityHashCode(proxy);
            case "equals":
                return proxy == a[0];
            }
            throw new UnsupportedOperationException(m.toString());
        }
    }

    /** A timer of the TimerService: its expiry goes to the servlet, the container's TimerListener. */
    static class Tmr implements InvocationHandler {
        final AppSess app;
        final Serializable info;
        final TimerTask task;
        final Object proxy;

        Tmr(final SipContainer c, AppSess app, long delay, long period, Serializable info) {
            this.app = app;
            this.info = info;
            proxy = SipContainer.proxy(this, ServletTimer.class);
            task = new TimerTask() {
                public void run() {
                    ((TimerListener) c.m_servlet).timeout((ServletTimer) proxy);
                }
            };
            app.timers.add(this);
            if (period > 0) {
                c.m_timer.schedule(task, delay, period);
            } else {
                c.m_timer.schedule(task, delay);
            }
        }

        public Object invoke(Object proxy, Method m, Object[] a) throws Throwable {
            switch (m.getName()) {
            case "getInfo": return info;
            case "getApplicationSession":
                return app.proxy;
            case "cancel":
                task.cancel();
                app.timers.remove(this);
                return null;
            case "toString": return "ServletTimer " + info;
            case "hashCode":
                return System.identityHashCode(proxy);
            case "equals": return proxy == a[0];
            }
            throw new UnsupportedOperationException(m.toString());
        }
    }
}
