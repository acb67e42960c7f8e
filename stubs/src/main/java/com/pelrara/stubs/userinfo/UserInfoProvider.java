package com.pelrara.stubs.userinfo;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the user information servlet (the HTTP provider URI that UserInfoComp queries when
 * no user information service answers on the community server), on this machine at the port given.
 * A POST to /userinfo carries {@code <userinfo><user id="..."><field name="..."/>...</user></userinfo>}
 * (or a user element with card="true" for all fields); the reply is
 * {@code <userinfo><user id="..."><field name="..." type="text">value</field>...</user></userinfo>},
 * with error="UNKNOWN" on an unknown user and error="NOT_FOUND" on a field the user lacks.
 */
public class UserInfoProvider implements HttpHandler {
    private final HttpServer m_server;
    private final Map<String, Map<String, String>> m_users = new LinkedHashMap<String, Map<String, String>>();

    public UserInfoProvider(int port) throws IOException {
        m_server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        m_server.createContext("/userinfo", this);
    }

    public synchronized void put(String userId, String field, String value) {
        Map<String, String> fields = m_users.get(userId);
        if (fields == null) {
            fields = new LinkedHashMap<String, String>();
            m_users.put(userId, fields);
        }
        fields.put(field, value);
    }

    public URI getURI() {
        return URI.create("http://localhost:" + m_server.getAddress().getPort() + "/userinfo");
    }

    public void start() {
        m_server.start();
    }

    public void stop() {
        m_server.stop(0);
    }

    public void handle(HttpExchange exchange) throws IOException {
        byte[] reply;
        int status = 200;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setExpandEntityReferences(false);
            Document query = factory.newDocumentBuilder().parse(exchange.getRequestBody());
            Element user = (Element) query.getElementsByTagName("user").item(0);
            reply = answer(user).getBytes("UTF-8");
        } catch (Exception e) {
            status = 400;
            reply = String.valueOf(e).getBytes("UTF-8");
        }
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
        exchange.sendResponseHeaders(status, reply.length);
        OutputStream out = exchange.getResponseBody();
        out.write(reply);
        out.close();
    }

    private synchronized String answer(Element user) {
        String id = user.getAttribute("id");
        StringBuilder sb = new StringBuilder("<userinfo><user id=\"").append(escape(id)).append('"');
        Map<String, String> fields = m_users.get(id);
        if (fields == null) {
            return sb.append(" error=\"UNKNOWN\"/></userinfo>").toString();
        }
        sb.append('>');
        NodeList asked = user.getElementsByTagName("field");
        if ("true".equals(user.getAttribute("card"))) {
            for (Map.Entry<String, String> f : fields.entrySet()) {
                field(sb, f.getKey(), f.getValue());
            }
        } else {
            for (int i = 0; i < asked.getLength(); i++) {
                String name = ((Element) asked.item(i)).getAttribute("name");
                field(sb, name, fields.get(name));
            }
        }
        return sb.append("</user></userinfo>").toString();
    }

    private static void field(StringBuilder sb, String name, String value) {
        sb.append("<field name=\"").append(escape(name)).append('"');
        if (value == null) {
            sb.append(" error=\"NOT_FOUND\"/>");
        } else {
            sb.append(" type=\"text\">").append(escape(value)).append("</field>");
        }
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
