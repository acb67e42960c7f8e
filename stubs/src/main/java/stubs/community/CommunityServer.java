// Stand-in for the community server: a small TCP server that speaks the kernel's framing and
// messages (community.kernel.vpkmsg), checks logins against a users file and routes channels
// between logged-in users and to the services registered with it.
package stubs.community;

import com.pelrara.sametime.community.kernel.enc.EncData;
import com.pelrara.sametime.community.kernel.enc.EncMngr;
import com.pelrara.sametime.community.kernel.vpkmsg.VpkMsgCreateCnl;
import com.pelrara.sametime.community.kernel.vpkmsg.VpkMsgDestroyCnl;
import com.pelrara.sametime.community.kernel.vpkmsg.VpkMsgEncKey;
import com.pelrara.sametime.community.kernel.vpkmsg.VpkMsgIn;
import com.pelrara.sametime.community.kernel.vpkmsg.VpkMsgSendOnCnl;
import com.pelrara.sametime.community.kernel.vpkmsg.VpkMsgSenseService;
import com.pelrara.sametime.community.kernel.vpkmsg.VpkMsgSetNewPrivacyList;
import com.pelrara.sametime.community.kernel.vpkmsg.VpkMsgSetPrivacyMode;
import com.pelrara.sametime.community.kernel.vpkmsg.VpkMsgSetUserName;
import com.pelrara.sametime.community.kernel.vpkmsg.VpkMsgSetUserStatus;
import com.pelrara.sametime.core.constants.EncLevel;
import com.pelrara.sametime.core.constants.STError;
import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.core.types.STLoginId;
import com.pelrara.sametime.core.types.STPrivacyList;
import com.pelrara.sametime.core.types.STServer;
import com.pelrara.sametime.core.types.STUserInstance;
import com.pelrara.sametime.core.types.STUserStatus;
import com.pelrara.sametime.core.util.NdrInputStream;
import com.pelrara.sametime.core.util.NdrOutputStream;
import com.pelrara.sametime.core.util.enc.DiffieHellman;
import com.pelrara.sametime.core.util.enc.RC2Cipher;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Run: {@code CommunityServer port [usersFile]}, or set the system properties
 * {@code communityserver.port} and {@code communityserver.users}. Port 0 picks a free port.
 * The users file holds lines {@code user password [display name]}.
 */
public class CommunityServer implements Runnable {
    static final short MAJOR_VERSION = 30;
    static final short MINOR_VERSION = 0x2328;
    /** channel ids the server gives to the accepting side, apart from the clients' own ids */
    private static final int FIRST_CHANNEL_ID = 0x40000000;

    private final ServerSocket m_socket;
    /** user id -> {password, display name} */
    final Hashtable m_users = new Hashtable();
    /** the logged-in sessions */
    final Vector m_sessions = new Vector();
    /** service type (Integer) -> ServiceHandler, or the Session of a server application */
    private final Hashtable m_services = new Hashtable();
    /** service type (Integer) -> the Sessions whose sense waits for the service to come up */
    private final Hashtable m_senses = new Hashtable();
    /** user id -> the user's privacy list (STPrivacyList) and privacy mode (Short), kept from login to login */
    final Hashtable m_privacy = new Hashtable();
    final Hashtable m_privacyModes = new Hashtable();
    private final STServer m_serverId = new STServer(new STId("community-server", ""), "", "");
    private final SecureRandom m_random = new SecureRandom();
    private int m_nextChannelId = FIRST_CHANNEL_ID;
    private int m_nextLoginId = 1;

    public CommunityServer(int port, String usersFile) throws IOException {
        BufferedReader reader = new BufferedReader(new FileReader(usersFile));
        try {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                String[] f = line.trim().split("\\s+", 3);
                if (f.length >= 2 && !f[0].startsWith("#")) {
                    m_users.put(f[0], new String[] { f[1], f.length > 2 ? f[2] : f[0] });
                }
            }
        } finally {
            reader.close();
        }
        m_socket = new ServerSocket(port);
    }

    public static void main(String[] args) throws IOException {
        String port = args.length > 0 ? args[0] : System.getProperty("communityserver.port");
        String users = args.length > 1 ? args[1] : System.getProperty("communityserver.users", "stubs/users.txt");
        if (port == null) {
            System.err.println("usage: CommunityServer port [usersFile]");
            System.exit(2);
        }
        CommunityServer server = new CommunityServer(Integer.parseInt(port), users);
        server.registerServices();
        System.out.println("community server listening on port " + server.getPort());
        server.run();
    }

    /** Registers the service handlers of this server; the settings name the files some of them serve. */
    public void registerServices() throws IOException {
        registerService(ResolveHandler.SERVICE_TYPE, new ResolveHandler(this));
        AwarenessHandler awareness = new AwarenessHandler(this);
        registerService(AwarenessHandler.SERVICE_TYPE, awareness);
        registerService(UserAttributeHandler.SERVICE_TYPE, new UserAttributeHandler(awareness));
        registerService(LoginAttributeHandler.SERVICE_TYPE, new LoginAttributeHandler(awareness));
        registerService(WihHandler.SERVICE_TYPE, new WihHandler());
        registerService(StorageHandler.SERVICE_TYPE, new StorageHandler());
        registerService(PlacesHandler.SERVICE_TYPE, new PlacesHandler(this)); // and its admin protocol
        registerService(TokenHandler.SERVICE_TYPE, new TokenHandler());
        registerService(UserDetailsHandler.SERVICE_TYPE, new UserDetailsHandler(this));
        // the directory, chat history and offline messages services serve the files these properties name
        if (System.getProperty("communityserver.directory") != null) {
            registerService(DirectoryHandler.SERVICE_TYPE,
                    new DirectoryHandler(System.getProperty("communityserver.directory")));
        }
        if (System.getProperty("communityserver.history") != null) {
            registerService(ChatHistoryHandler.SERVICE_TYPE,
                    new ChatHistoryHandler(System.getProperty("communityserver.history")));
        }
        if (System.getProperty("communityserver.offlinemessages") != null) {
            registerService(OfflineMessageHandler.SERVICE_TYPE,
                    new OfflineMessageHandler(this, System.getProperty("communityserver.offlinemessages")));
        }
        registerService(ConfigHandler.SERVICE_TYPE, new ConfigHandler());
        registerService(ConfHandler.SERVICE_TYPE, new ConfHandler(this));
        registerService(StatisticsHandler.SERVICE_TYPE, new StatisticsHandler(this));
        registerService(CommunityEventsHandler.SERVICE_TYPE,
                new CommunityEventsHandler(this, new int[] { StatisticsHandler.SERVICE_TYPE }));
        registerService(GeneralAwarenessHandler.SERVICE_TYPE, new GeneralAwarenessHandler(awareness));
        registerService(SelectiveStatusHandler.SERVICE_TYPE, new SelectiveStatusHandler(this));
    }

    public int getPort() {
        return m_socket.getLocalPort();
    }

    /** Serves on a thread of its own. */
    public void start() {
        Thread t = new Thread(this, "CommunityServer");
        t.setDaemon(true);
        t.start();
    }

    public void stop() throws IOException {
        m_socket.close();
        Object[] sessions = m_sessions.toArray();
        for (int i = 0; i < sessions.length; i++) {
            ((Session) sessions[i]).m_sock.close();
        }
    }

    /** Channels to this service type that name no user go to the handler. */
    public void registerService(int serviceType, ServiceHandler handler) {
        serviceUp(serviceType, handler);
    }

    /** The service is served by a handler or a server application's session: the senses that waited for it are answered. */
    void serviceUp(int serviceType, Object server) {
        Object[] waiting;
        synchronized (this) {
            m_services.put(new Integer(serviceType), server);
            Vector v = (Vector) m_senses.remove(new Integer(serviceType));
            waiting = v != null ? v.toArray() : new Object[0];
        }
        for (int i = 0; i < waiting.length; i++) {
            try {
                ((Session) waiting[i]).send(new VpkMsgSenseService(0, serviceType));
            } catch (IOException e) {
                // the user went away
            }
        }
    }

    /** Whether the service is served; if it is down, the session's sense is answered once it comes up. */
    synchronized boolean sensed(Session s, int serviceType) {
        if (m_services.get(new Integer(serviceType)) != null) {
            return true;
        }
        Vector waiting = (Vector) m_senses.get(new Integer(serviceType));
        if (waiting == null) {
            waiting = new Vector();
            m_senses.put(new Integer(serviceType), waiting);
        }
        if (!waiting.contains(s)) {
            waiting.addElement(s);
        }
        return false;
    }

    public void run() {
        try {
            while (true) {
                Socket s = m_socket.accept();
                Thread t = new Thread(new Session(this, s), "CommunityServer session");
                t.setDaemon(true);
                t.start();
            }
        } catch (IOException e) {
            // closed by stop()
        }
    }

    /** The handler or server application's session that serves the service type, or null. */
    synchronized Object service(int serviceType) {
        return m_services.get(new Integer(serviceType));
    }

    synchronized Session findUser(String id) {
        for (int i = 0; i < m_sessions.size(); i++) {
            Session s = (Session) m_sessions.elementAt(i);
            if (s.m_user.getId().getId().equals(id)) {
                return s;
            }
        }
        return null;
    }

    synchronized int addRoute(Session a, int aId, Session b, ServiceChannel service) {
        Route r = new Route();
        r.a = a;
        r.aId = aId;
        r.service = service;
        a.m_routes.put(new Integer(aId), r);
        if (b != null) {
            r.b = b;
            r.bId = m_nextChannelId++;
            b.m_routes.put(new Integer(r.bId), r);
        }
        return r.bId;
    }

    synchronized Route removeRoute(Session s, int id) {
        Route r = (Route) s.m_routes.get(new Integer(id));
        if (r != null) {
            r.a.m_routes.remove(new Integer(r.aId));
            if (r.b != null) {
                r.b.m_routes.remove(new Integer(r.bId));
            }
        }
        return r;
    }

    synchronized void removeSession(Session s) {
        m_sessions.removeElement(s);
        for (Enumeration e = m_senses.elements(); e.hasMoreElements();) {
            ((Vector) e.nextElement()).removeElement(s);
        }
        m_services.values().removeAll(Arrays.asList(new Object[] { s }));
    }

    /** Tells the services that watch users of a session's new status, login or logout. */
    void userChanged(Session s) {
        Object[] services;
        synchronized (this) {
            services = m_services.values().toArray();
        }
        for (int i = 0; i < services.length; i++) {
            if (services[i] instanceof StatusWatcher) {
                ((StatusWatcher) services[i]).userChanged(s.m_user, m_sessions.contains(s) ? s.m_status : null);
            }
        }
    }

    /** Opens a channel from a service to a logged-in user; null if the user is not logged in. */
    public ServiceChannel openChannel(String userId, ServiceHandler handler, int serviceType, int prType,
            int prVersion, byte[] data) throws IOException {
        Session s = findUser(userId);
        return s == null ? null : openChannel(s, handler, serviceType, prType, prVersion, data);
    }

    /** Opens a channel from a service to a session; the handler's channelCreated hears of its acceptance. */
    ServiceChannel openChannel(Session s, ServiceHandler handler, int serviceType, int prType, int prVersion,
            byte[] data) throws IOException {
        int id;
        synchronized (this) {
            id = m_nextChannelId++;
        }
        EncData enc = new EncData(EncLevel.ENC_LEVEL_NONE);
        ServiceChannel channel = new ServiceChannel(s, id, handler, enc, serviceType, prType, prVersion, data);
        addRoute(s, id, null, channel);
        s.send(new VpkMsgCreateCnl(0, id, s.m_user.getId(), serviceType, prType, prVersion, 0, data, enc, (byte) 0,
                serviceUser(serviceType, s.m_ip), s.m_ng));
        return channel;
    }

    /** The user id of the server application that serves the service type, or null. */
    synchronized String serviceApp(int serviceType) {
        Object s = m_services.get(new Integer(serviceType));
        return s instanceof Session && ((Session) s).m_user != null ? ((Session) s).m_user.getId().getId() : null;
    }

    /** The user instance a service answers channels with. */
    STUserInstance serviceUser(int serviceType, InetAddress ip) {
        String id = "service-" + Integer.toHexString(serviceType);
        return new STUserInstance(new STLoginId(id, ""), (short) 0x2000, new STId(id, ""), id, "", ip, m_serverId);
    }

    /** A channel between two sessions, or between a session (a) and a service. */
    static class Route {
        Session a;
        int aId;
        Session b;
        int bId;
        ServiceChannel service;
        int serviceType;
    }

    /** One client connection. */
    static class Session implements Runnable {
        final CommunityServer m_server;
        final Socket m_sock;
        final Hashtable m_routes = new Hashtable();
        private final InputStream m_rawIn;
        private final OutputStream m_out;
        private InputStream m_in;
        private RC2Cipher m_enc;
        boolean m_ng;
        private short m_loginType;
        private InetAddress m_ip;
        STUserStatus m_status;
        private DiffieHellman m_authDh = new DiffieHellman(DiffieHellman.Default_Modulus, DiffieHellman.Default_Base);
        private byte[] m_authPrivate;
        private byte[] m_salt = new byte[4];
        STUserInstance m_user;
        /** a user login carried over a server application's connection: that session, and its master channel id */
        Session m_app;
        int m_master;
        /** master channel id -> the user logins carried over this connection */
        final Hashtable m_lights = new Hashtable();

        Session(Session app, int master) throws IOException {
            this(app.m_server, app.m_sock);
            m_app = app;
            m_master = master;
        }

        Session(CommunityServer server, Socket sock) throws IOException {
            m_server = server;
            m_sock = sock;
            m_rawIn = sock.getInputStream();
            m_in = m_rawIn;
            m_out = sock.getOutputStream();
            InetAddress ip = sock.getInetAddress();
            // the older format carries IPv4 addresses only
            m_ip = ip instanceof Inet4Address ? ip : InetAddress.getByAddress(new byte[4]);
            m_authPrivate = m_authDh.generatePrivateKey(server.m_random);
            server.m_random.nextBytes(m_salt);
        }

        public void run() {
            try {
                while (true) {
                    handle(new VpkMsgIn(readFrame(m_in)));
                }
            } catch (IOException e) {
                // the client went away or logged out
            } finally {
                end();
                try {
                    m_sock.close();
                } catch (IOException e) {
                }
            }
        }

        /** Closes the session's channels and tells its watchers it left, with the logins carried over its connection. */
        private void end() {
            Object[] lights = m_lights.values().toArray();
            for (int i = 0; i < lights.length; i++) {
                ((Session) lights[i]).end();
            }
            Object[] ids = m_routes.keySet().toArray();
            for (int i = 0; i < ids.length; i++) {
                try {
                    closeRoute(((Integer) ids[i]).intValue(), STError.ST_PARTY_LEFT, null);
                } catch (IOException e) {
                    // the other side went away too
                }
            }
            m_server.removeSession(this);
            if (m_user != null) {
                m_server.userChanged(this);
            }
        }

        /** Reads one frame: a 4-byte length and the message. A byte with the high bit set is a keep-alive. */
        static byte[] readFrame(InputStream in) throws IOException {
            while (true) {
                int len = in.read();
                if (len < 0) {
                    throw new EOFException();
                }
                if ((len & 0x80) != 0) {
                    continue;
                }
                DataInputStream d = new DataInputStream(in);
                for (int i = 0; i < 3; i++) {
                    len = (len << 8) | d.readUnsignedByte();
                }
                if (len > 0) {
                    byte[] msg = new byte[len];
                    d.readFully(msg);
                    return msg;
                }
            }
        }

        synchronized void send(NdrOutputStream msg) throws IOException {
            if (m_app != null) {
                // the carried login's own messages go on its master channel
                byte[] b = msg.toByteArray();
                NdrOutputStream o = new NdrOutputStream();
                o.write(b, 0, 4);
                if ((b[4] | b[5] | b[6] | b[7]) == 0) {
                    o.writeInt(m_master);
                } else {
                    o.write(b, 4, 4);
                }
                o.write(b, 8, b.length - 8);
                m_app.send(o);
                return;
            }
            NdrOutputStream frame = new NdrOutputStream();
            frame.writeBytes(msg.toByteArray());
            byte[] bytes = frame.toByteArray();
            if (m_enc == null) {
                m_out.write(bytes);
            } else {
                // an encrypted connection sends each chunk of at most 4096 bytes as a frame of its own
                for (int i = 0; i < bytes.length; i += 4096) {
                    byte[] chunk = Arrays.copyOfRange(bytes, i, Math.min(bytes.length, i + 4096));
                    NdrOutputStream c = new NdrOutputStream();
                    c.writeBytes(m_enc.doFinal(chunk));
                    m_out.write(c.toByteArray());
                }
            }
            m_out.flush();
        }

        static NdrOutputStream header(int type, int channelId) throws IOException {
            NdrOutputStream o = new NdrOutputStream();
            o.writeShort(type);
            o.writeShort(0);
            o.writeInt(channelId);
            return o;
        }

        static byte[] rest(VpkMsgIn msg) throws IOException {
            byte[] b = new byte[msg.available()];
            msg.readFully(b);
            return b;
        }

        void handle(VpkMsgIn msg) throws IOException {
            Session light = light(msg);
            if (light != null) {
                try {
                    light.handle(msg);
                } catch (EOFException e) {
                    m_lights.values().remove(light); // the carried login logged out
                    light.end();
                }
                return;
            }
            switch (msg.getType()) {
            case 37:
                keyExchange(msg);
                return;
            case 0:
            case 39:
                handshake(msg);
                return;
            case 1:
                login(msg);
                return;
            }
            if (m_user == null) {
                return;
            }
            switch (msg.getType()) {
            case 3:
                int reason = msg.readInt();
                if (msg.getChannelId() == m_master) {
                    throw new EOFException("logout");
                }
                closeRoute(msg.getChannelId(), reason, msg.readBytes());
                break;
            case 2:
            case 41:
                createChannel(msg);
                break;
            case 6:
            case 42:
                acceptChannel(msg);
                break;
            case 4:
                sendOnChannel(msg);
                break;
            case 5:
                multiSendOnChannels(msg);
                break;
            case 9:
                m_status = new STUserStatus(msg);
                send(new VpkMsgSetUserStatus(0, m_status));
                m_server.userChanged(this);
                break;
            case 10:
                short mode = msg.readShort();
                m_server.m_privacyModes.put(m_user.getId().getId(), new Short(mode));
                send(new VpkMsgSetPrivacyMode(0, mode));
                break;
            case 38:
                STPrivacyList privacy = STPrivacyList.loadNewList(msg);
                m_server.m_privacy.put(m_user.getId().getId(), privacy);
                send(new VpkMsgSetNewPrivacyList(0, privacy));
                m_server.userChanged(this); // the watchers see the user as the list shows it now
                break;
            case 30:
                m_user.setName(msg.readUTF());
                send(new VpkMsgSetUserName(0, m_user.getName()));
                break;
            case 34:
                MultiCast.deliver(this, msg);
                break;
            case 17:
                int serviceType = msg.readInt();
                if (m_server.sensed(this, serviceType)) {
                    send(new VpkMsgSenseService(0, serviceType));
                }
                break;
            case 32:
            case 33:
                for (int n = msg.readInt(); n > 0; n--) {
                    if (msg.getType() == 32) {
                        m_server.serviceUp(msg.readInt(), this);
                    } else {
                        m_server.m_services.remove(new Integer(msg.readInt()));
                    }
                }
                break;
            }
        }

        /** The user login carried over this connection that the message is for, or null. */
        private Session light(VpkMsgIn msg) throws IOException {
            Integer id = new Integer(msg.getChannelId());
            if (m_user != null && id.intValue() != 0 && (msg.getType() == 0 || msg.getType() == 39)) {
                m_lights.put(id, new Session(this, id.intValue()));
            }
            Object[] lights = m_lights.values().toArray();
            for (int i = 0; i < lights.length; i++) {
                Session s = (Session) lights[i];
                if (s.m_master == id.intValue() || s.m_routes.containsKey(id)) {
                    return s;
                }
            }
            return null;
        }

        /** Answers the client's public key with ours; from then on both directions are RC2 encrypted. */
        private void keyExchange(VpkMsgIn msg) throws IOException {
            byte[] clientKey = msg.readBytes();
            DiffieHellman dh = new DiffieHellman(DiffieHellman.Default_Modulus, DiffieHellman.Default_Base);
            byte[] priv = dh.generatePrivateKey(m_server.m_random);
            send(new VpkMsgEncKey(dh.generatePublicKey(priv), false, false));
            // the key is the last 16 bytes of the agreed value, left-padded with zeros
            byte[] agreed = dh.generateAgreedValue(priv, clientKey);
            byte[] key = new byte[16];
            int len = Math.min(16, agreed.length);
            System.arraycopy(agreed, agreed.length - len, key, 16 - len, len);
            m_enc = new RC2Cipher();
            m_enc.init(0, key);
            final RC2Cipher dec = new RC2Cipher();
            dec.init(1, key);
            m_in = new InputStream() {
                private byte[] m_buf = new byte[0];
                private int m_pos;

                public int read() throws IOException {
                    while (m_pos >= m_buf.length) {
                        m_buf = dec.doFinal(readFrame(m_rawIn));
                        m_pos = 0;
                        if (m_buf == null) {
                            throw new IOException("cannot decrypt");
                        }
                    }
                    return m_buf[m_pos++] & 0xff;
                }
            };
        }

        private void handshake(VpkMsgIn msg) throws IOException {
            m_ng = msg.getType() == 39;
            msg.readShort();
            msg.readShort();
            msg.readInt();
            msg.readInt();
            m_loginType = msg.readShort();
            msg.readInetAddress(m_ng);
            try {
                if (msg.readBoolean()) {
                    msg.readUTF();
                    msg.readBytes();
                }
                msg.readUTF();
                msg.readBoolean();
                if (msg.readBoolean()) {
                    m_status = new STUserStatus(msg);
                }
            } catch (IOException e) {
                // the optional fields are missing
            }
            NdrOutputStream ack = header(m_ng ? -32729 : -32768, 0);
            ack.writeShort(MAJOR_VERSION);
            ack.writeShort(MINOR_VERSION);
            ack.writeInetAddress(m_ip, m_ng);
            if ((m_loginType & 0x2000) != 0) {
                ack.writeBoolean(false); // no TLS upgrade
            }
            // challenge and public key for the client to seal its credentials with
            ack.write(m_salt);
            ack.writeBytes(m_authDh.generatePublicKey(m_authPrivate));
            send(ack);
        }

        private void login(VpkMsgIn msg) throws IOException {
            short loginType = msg.readShort();
            String name = msg.readUTF();
            String id = name;
            String display = name;
            int loginId;
            synchronized (m_server) {
                loginId = m_server.m_nextLoginId++;
            }
            if ((loginType & 0x2000) != 0) {
                // a server application: no credentials, then the service types it serves
                for (int n = msg.readInt(); n > 0; n--) {
                    m_server.serviceUp(msg.readInt(), this);
                }
            } else {
                byte[] auth = msg.readBytes();
                short authType = msg.readShort();
                if (authType == 3) {
                    id = "anon-" + loginId;
                } else if (authType != 6 || m_app == null) { // a login without credentials needs a server application's connection
                    String password = null;
                    if (authType == 0) {
                        password = new NdrInputStream(auth).readUTF();
                    } else if (authType == 4) {
                        password = diffiePassword(auth);
                    }
                    String[] user = (String[]) m_server.m_users.get(name);
                    if (user == null || !user[0].equals(password)) {
                        send(new VpkMsgDestroyCnl(0, STError.ST_CONNECT_BAD_LOGIN, null));
                        return;
                    }
                    display = user[1];
                }
            }
            m_user = new STUserInstance(new STLoginId("login-" + loginId, ""), loginType, new STId(id, ""), display,
                    "", m_ip, m_server.m_serverId);
            if (m_status == null) {
                m_status = new STUserStatus(STUserStatus.ST_USER_STATUS_ACTIVE, (int) (System.currentTimeMillis() / 1000), "");
            }
            NdrOutputStream ack = header(m_ng ? -32728 : -32767, 0);
            m_user.dump(ack, true, m_ng);
            Short mode = (Short) m_server.m_privacyModes.get(id);
            ack.writeShort(mode != null ? mode.shortValue() : 1); // privacy mode: visible unless the user set another
            // the user's list, or nobody excluded; a server application reads the older list of users only
            STPrivacyList privacy = (STPrivacyList) m_server.m_privacy.get(id);
            (privacy != null ? privacy : new STPrivacyList(true)).dump(ack, (loginType & 0x2000) == 0);
            m_status.dump(ack);
            ack.writeUTF(""); // cluster name
            ack.writeBytes(new byte[0]); // no quick re-login token
            ack.writeInt(0);
            ack.writeUTF(""); // community id
            synchronized (this) { // a channel routed to the login as soon as it is added goes out after the ack
                m_server.m_sessions.addElement(this);
                send(ack);
            }
            m_server.userChanged(this);
        }

        /** The password sealed with the Diffie-Hellman key agreed on the handshake's public key. */
        private String diffiePassword(byte[] auth) throws IOException {
            NdrInputStream in = new NdrInputStream(auth);
            in.readShort();
            byte[] clientKey = in.readBytes();
            byte[] sealed = RC2Cipher.decryptOT(in.readBytes(), m_authDh.generateAgreedValue(m_authPrivate, clientKey), 16);
            if (sealed == null || sealed.length < 4 || !Arrays.equals(m_salt, Arrays.copyOf(sealed, 4))) {
                return null;
            }
            return new NdrInputStream(new ByteArrayInputStream(sealed, 4, sealed.length - 4)).readUTF();
        }

        private void createChannel(VpkMsgIn msg) throws IOException {
            msg.readInt();
            int channelId = msg.readInt();
            STId to = new STId(msg);
            int serviceType = msg.readInt();
            int prType = msg.readInt();
            int prVersion = msg.readInt();
            int flags = msg.readInt();
            byte[] data = msg.readBytes();
            if (msg.readBoolean()) {
                new STUserInstance(msg, m_ng);
            }
            byte[] tail = rest(msg); // encryption, options and priority
            // a channel to the login a service answers with goes to the service
            boolean toUser = to.getId().length() > 0
                    && !to.getId().equals(m_server.serviceUser(serviceType, m_ip).getLoginId().getId())
                    && !to.getId().equals(m_server.m_serverId.getId().getId());
            Object target = toUser ? m_server.findUser(to.getId()) : m_server.m_services.get(new Integer(serviceType));
            if (target == null) {
                send(new VpkMsgDestroyCnl(channelId, toUser ? STError.ST_USER_NOT_FOUND : STError.ST_SERVICE_NONAVAIL, null));
            } else if (target instanceof Session) {
                Session peer = (Session) target;
                NdrOutputStream o = header(peer.m_ng ? 41 : 2, 0);
                o.writeInt(0);
                o.writeInt(m_server.addRoute(this, channelId, peer, null));
                to.dump(o);
                o.writeInt(serviceType);
                o.writeInt(prType);
                o.writeInt(prVersion);
                o.writeInt(flags);
                o.writeBytes(data);
                o.writeBoolean(true);
                m_user.dump(o, true, peer.m_ng);
                o.write(tail);
                ((Route) m_routes.get(new Integer(channelId))).serviceType = serviceType;
                peer.send(o);
            } else {
                openService((ServiceHandler) target, channelId, serviceType, prType, prVersion, data, tail);
            }
        }

        /** Accepts a channel to a local service, agreeing on its encryption as a client would. */
        private void openService(ServiceHandler handler, int channelId, int serviceType, int prType, int prVersion,
                byte[] data, byte[] tail) throws IOException {
            NdrInputStream in = new NdrInputStream(tail);
            EncData enc = new EncData(EncLevel.ENC_LEVEL_NONE);
            enc.load(in);
            in.readInt();
            in.readBoolean();
            in.readBytes();
            byte priority = in.readByte();
            STUserInstance service = m_server.serviceUser(serviceType, m_ip);
            enc.setCreatorId(m_user.getLoginId().getId());
            enc.setAcceptorId(service.getLoginId().getId());
            ServiceChannel channel = new ServiceChannel(this, channelId, handler, enc, serviceType, prType, prVersion, data);
            int error = EncMngr.localizeRequest(enc.getEncLevel(), enc) == 0 ? handler.channelCreated(channel)
                    : STError.ST_ENCRYPTION_FAILED;
            if (error != 0) {
                send(new VpkMsgDestroyCnl(channelId, error, null));
                return;
            }
            m_server.addRoute(this, channelId, null, channel);
            NdrOutputStream o = header(m_ng ? 42 : 6, channelId);
            o.writeInt(serviceType);
            o.writeInt(prType);
            o.writeInt(prVersion);
            o.writeBytes(channel.m_acceptData);
            o.writeBoolean(true);
            service.dump(o, true, m_ng);
            enc.writeTo(o);
            o.writeInt(0);
            o.writeBoolean(false);
            o.writeBytes(new byte[0]);
            o.writeByte(priority);
            send(o);
            channel.accepted();
        }

        private void acceptChannel(VpkMsgIn msg) throws IOException {
            Route r = (Route) m_routes.get(new Integer(msg.getChannelId()));
            if (r != null && r.service != null) {
                r.service.m_handler.channelCreated(r.service);
                r.service.accepted();
                return;
            }
            if (r == null || r.b != this) {
                return;
            }
            NdrOutputStream o = header(r.a.m_ng ? 42 : 6, r.aId);
            o.writeInt(msg.readInt());
            o.writeInt(msg.readInt());
            o.writeInt(msg.readInt());
            o.writeBytes(msg.readBytes());
            if (msg.readBoolean()) {
                new STUserInstance(msg, m_ng);
            }
            o.writeBoolean(true);
            m_user.dump(o, true, r.a.m_ng);
            o.write(rest(msg));
            r.a.send(o);
        }

        /** A message on several channels: their count and ids, then the type and data of the message. */
        private void multiSendOnChannels(VpkMsgIn msg) throws IOException {
            int[] ids = new int[msg.readInt()];
            for (int i = 0; i < ids.length; i++) {
                ids[i] = msg.readInt();
            }
            short type = msg.readShort();
            byte[] data = msg.readBytes();
            for (int i = 0; i < ids.length; i++) {
                sendOnChannel(ids[i], type, data, msg.isEncrypted());
            }
        }

        private void sendOnChannel(VpkMsgIn msg) throws IOException {
            sendOnChannel(msg.getChannelId(), msg.readShort(), msg.readBytes(), msg.isEncrypted());
        }

        private void sendOnChannel(int channelId, short type, byte[] data, boolean encrypted) throws IOException {
            Route r = (Route) m_routes.get(new Integer(channelId));
            if (r == null) {
                return;
            }
            // the chat history service records the plain IM text that users send each other
            Object history = m_server.m_services.get(new Integer(ChatHistoryHandler.SERVICE_TYPE));
            if (r.service == null && r.serviceType == 4096 && !encrypted && history instanceof ChatHistoryHandler) {
                ((ChatHistoryHandler) history).imSent(m_user.getId().getId(),
                        (r.a == this ? r.b : r.a).m_user.getId().getId(), type, data);
            }
            if (r.service != null) {
                if (encrypted) {
                    data = EncMngr.decrypt(data, r.service.m_encData);
                }
                r.service.m_handler.received(r.service, type, data);
            } else if (r.a == this) {
                r.b.send(new VpkMsgSendOnCnl(r.bId, type, data, encrypted));
            } else {
                r.a.send(new VpkMsgSendOnCnl(r.aId, type, data, encrypted));
            }
        }

        /** Closes a channel of this session and tells the other end. */
        void closeRoute(int channelId, int reason, byte[] data) throws IOException {
            Route r = m_server.removeRoute(this, channelId);
            if (r == null) {
                return;
            }
            if (r.service != null) {
                r.service.m_handler.channelClosed(r.service, reason);
            } else if (r.a == this) {
                r.b.send(new VpkMsgDestroyCnl(r.bId, reason, data));
            } else {
                r.a.send(new VpkMsgDestroyCnl(r.aId, reason, data));
            }
        }
    }
}
