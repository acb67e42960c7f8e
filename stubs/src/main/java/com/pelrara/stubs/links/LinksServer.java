package com.pelrara.stubs.links;

import com.pelrara.sametime.core.util.RandomGenerator;
import com.pelrara.sametime.core.util.enc.DiffieHellman;
import com.pelrara.sametime.core.util.enc.RC2Cipher;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the links server that STLinksApplet polls (POST /CommunityCBR/CC.31.(login id)/),
 * on this machine at the port given:
 *   LinksServer port [id:password:display name ...] [group=id,id ...]
 * A request with session id 0 is a handshake: it gets a session id, a login id and, for a secure
 * client, the server's Diffie-Hellman key and a challenge. Later requests carry the session id and
 * the numbered requests of the client (RC2 with the agreed key); the reply acknowledges them and
 * holds the session's events the client has not acknowledged, waiting a while for some when there
 * are none. It answers login, logout, status, watching users and groups, resolve, IMs, typing
 * notices and places.
 */
public class LinksServer implements HttpHandler {

	static class User {
		String id, password, name;
		String statusType = "0", statusDesc = "";
		Session session;
		Vector watchers = new Vector();
	}

	static class Session {
		long id;
		boolean secure;
		RC2Cipher encryptor, decryptor;
		int challenge;
		int lastRequest = 0;
		int firstEvent = 1;
		Vector events = new Vector();
		User user;
	}

	private final Hashtable users = new Hashtable();
	private final Hashtable groups = new Hashtable();
	private final Hashtable sessions = new Hashtable();
	private final Hashtable places = new Hashtable();
	private final long holdMillis;
	private long lastSessionId = 0;
	private HttpServer server;
	private ExecutorService executor;

	public LinksServer(long holdMillis) {
		this.holdMillis = holdMillis;
	}

	public synchronized void addUser(String id, String password, String name) {
		User user = new User();
		user.id = id;
		user.password = password;
		user.name = name;
		users.put(id, user);
	}

	public synchronized void addGroup(String id, String members) {
		groups.put(id, members);
	}

	/** Listens on this machine's loopback address; port 0 takes a free one. Returns the port. */
	public int start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		executor = Executors.newCachedThreadPool();
		server.setExecutor(executor);
		server.createContext("/CommunityCBR/", this);
		server.start();
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	public void handle(HttpExchange exchange) throws IOException {
		byte[] reply;
		try {
			reply = reply(exchange.getRequestBody().readAllBytes());
		} catch (Exception e) {
			e.printStackTrace();
			reply = null;
		}
		if (reply == null) {
			exchange.sendResponseHeaders(500, -1);
		} else {
			exchange.sendResponseHeaders(200, reply.length);
			exchange.getResponseBody().write(reply);
		}
		exchange.close();
	}

	private synchronized byte[] reply(byte[] request) throws IOException, InterruptedException {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(request));
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		long sessionId = in.readLong();
		if (sessionId == 0) {
			Session session = new Session();
			session.id = ++lastSessionId;
			session.secure = in.readBoolean();
			sessions.put(Long.valueOf(session.id), session);
			out.writeLong(session.id);
			out.writeUTF(Long.toString(session.id));
			if (session.secure) {
				byte[] peerKey = new byte[in.readInt()];
				in.readFully(peerKey);
				DiffieHellman dh = new DiffieHellman(DiffieHellman.Default_Modulus, DiffieHellman.Default_Base);
				byte[] privateKey = dh.generatePrivateKey(RandomGenerator.getRandomGenerator());
				byte[] publicKey = dh.generatePublicKey(privateKey);
				byte[] agreed = dh.generateAgreedValue(privateKey, peerKey);
				byte[] key = new byte[16];
				System.arraycopy(agreed, agreed.length - key.length, key, 0, key.length);
				session.encryptor = new RC2Cipher();
				session.encryptor.init(RC2Cipher.ENCRYPT_MODE, key);
				session.decryptor = new RC2Cipher();
				session.decryptor.init(RC2Cipher.DECRYPT_MODE, key);
				session.challenge = RandomGenerator.getRandomGenerator().nextInt();
				out.writeInt(publicKey.length);
				out.write(publicKey);
				out.writeInt(session.challenge);
			}
			return bytes.toByteArray();
		}
		Session session = (Session) sessions.get(Long.valueOf(sessionId));
		if (session == null) {
			return null;
		}
		byte[] body = in.readAllBytes();
		if (session.secure) {
			session.decryptor.setIV(RC2Cipher.Default_IV);
			body = session.decryptor.doFinal(body);
		}
		in = new DataInputStream(new ByteArrayInputStream(body));
		if (session.secure && in.readInt() != session.challenge) {
			return null;
		}
		int lastReceived = in.readInt();
		for (; session.firstEvent <= lastReceived && !session.events.isEmpty(); session.firstEvent++) {
			session.events.removeElementAt(0);
		}
		int count = in.readInt();
		int number = count > 0 ? in.readInt() : 0;
		for (int i = 0; i < count; i++, number++) {
			short type = in.readShort();
			byte[] data = new byte[in.readInt()];
			in.readFully(data);
			if (number > session.lastRequest) {
				session.lastRequest = number;
				DataInputStream args = new DataInputStream(new ByteArrayInputStream(data));
				Vector v = new Vector();
				while (args.available() > 0) {
					v.addElement(args.readUTF());
				}
				String[] a = new String[v.size()];
				v.copyInto(a);
				request(session, type, a);
			}
		}
		notifyAll();
		long end = System.currentTimeMillis() + holdMillis;
		for (long left; session.events.isEmpty() && sessions.get(Long.valueOf(session.id)) == session
				&& (left = end - System.currentTimeMillis()) > 0;) {
			wait(left);
		}
		out.writeInt(session.lastRequest);
		out.writeInt(session.events.size());
		if (!session.events.isEmpty()) {
			out.writeInt(session.firstEvent);
			for (Enumeration e = session.events.elements(); e.hasMoreElements();) {
				out.write((byte[]) e.nextElement());
			}
		}
		if (!session.secure) {
			return bytes.toByteArray();
		}
		session.encryptor.setIV(RC2Cipher.Default_IV);
		return session.encryptor.doFinal(bytes.toByteArray());
	}

	private void event(Session session, int type, String[] args) throws IOException {
		if (session == null) {
			return;
		}
		ByteArrayOutputStream payload = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(payload);
		for (int i = 0; i < args.length; i++) {
			out.writeUTF(args[i]);
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		out = new DataOutputStream(bytes);
		out.writeShort(type);
		out.writeInt(payload.size());
		payload.writeTo(out);
		session.events.addElement(bytes.toByteArray());
	}

	private void status(User user) throws IOException {
		for (Enumeration e = user.watchers.elements(); e.hasMoreElements();) {
			event((Session) e.nextElement(), 2002, new String[] { user.id, user.name, user.statusType, user.statusDesc });
		}
	}

	private void request(Session session, short type, String[] args) throws IOException {
		User me = session.user;
		switch (type) {
		case 0: // release the connection
			sessions.remove(Long.valueOf(session.id));
			break;
		case 1: // login: name, key, login type, organization, address, location
			User user = (User) users.get(args[0]);
			if (args[2].equals("anonymous") && user == null) {
				addUser(args[0], "", args[0]);
				user = (User) users.get(args[0]);
			} else if (user == null || !user.password.equals(args[1])) {
				event(session, 1002, new String[] { Integer.toString(user == null ? 0x80000006 : 0x80000003) });
				break;
			}
			session.user = user;
			user.session = session;
			user.statusType = "32";
			user.statusDesc = "Active";
			event(session, 1001, new String[] { user.name, user.id, user.statusType, user.statusDesc });
			status(user);
			break;
		case 2: // logout
			if (me != null) {
				me.session = null;
				me.statusType = "0";
				me.statusDesc = "";
				status(me);
				session.user = null;
			}
			event(session, 1002, new String[] { "0" });
			break;
		case 10: // set status: type, text
			if (me != null) {
				me.statusType = args[0];
				me.statusDesc = args[1];
				event(session, 1003, args);
				status(me);
			}
			break;
		case 3: // watch users: ids, can subscribe
		case 34: // watch groups: ids
			for (StringTokenizer tk = new StringTokenizer(args[0], ";"); tk.hasMoreTokens();) {
				String name = tk.nextToken();
				String members = groups.containsKey(name) ? (String) groups.get(name) : name;
				for (StringTokenizer m = new StringTokenizer(members, ","); m.hasMoreTokens();) {
					User u = (User) users.get(m.nextToken());
					if (u != null) {
						u.watchers.addElement(session);
						event(session, 2001, new String[] { name, u.id, u.name });
						event(session, 2002, new String[] { u.id, u.name, u.statusType, u.statusDesc });
					}
				}
			}
			break;
		case 4: // stop watching: ids
			for (StringTokenizer tk = new StringTokenizer(args[0], ";"); tk.hasMoreTokens();) {
				User u = (User) users.get(tk.nextToken());
				if (u != null) {
					u.watchers.removeElement(session);
				}
			}
			break;
		case 17: // resolve: name
			User found = (User) users.get(args[0]);
			event(session, 6001, new String[] { args[0], found == null ? "" : found.id, found == null ? "" : found.name });
			break;
		case 5: // send an IM: partner id, text
			User partner = (User) users.get(args[0]);
			if (me == null || partner == null || partner.session == null) {
				event(session, 3002, new String[] { args[0], Integer.toString(0x80000006) });
			} else {
				event(partner.session, 3001, new String[] { me.id, me.name, args[1], "0", me.statusType });
			}
			break;
		case 6: // typing to a partner: partner id
		case 7: // no longer typing: partner id
			User to = (User) users.get(args[0]);
			if (me != null && to != null) {
				event(to.session, type == 6 ? 3003 : 3004, new String[] { me.id });
			}
			break;
		case 25: // enter a place: place id
			Vector in = (Vector) places.get(args[0]);
			if (in == null) {
				in = new Vector();
				places.put(args[0], in);
			}
			if (me != null && !in.contains(me)) {
				in.addElement(me);
				for (Enumeration e = in.elements(); e.hasMoreElements();) {
					User u = (User) e.nextElement();
					event(u.session, 8003, new String[] { args[0], me.id, me.name });
					if (u != me) {
						event(session, 8003, new String[] { args[0], u.id, u.name });
					}
				}
			}
			break;
		case 26: // leave a place: place id
		case 36: // leave a place later: place id, delay
			Vector left = (Vector) places.get(args[0]);
			if (left != null && left.removeElement(me)) {
				event(session, 8001, new String[] { args[0] });
				for (Enumeration e = left.elements(); e.hasMoreElements();) {
					event(((User) e.nextElement()).session, 8004, new String[] { args[0], me.id });
				}
			}
			break;
		case 27: // text to a place: place id, text
			Vector there = (Vector) places.get(args[0]);
			if (there != null && there.contains(me)) {
				for (Enumeration e = there.elements(); e.hasMoreElements();) {
					event(((User) e.nextElement()).session, 8006, new String[] { args[0], me.id, args[1] });
				}
			}
			break;
		}
	}

	public static void main(String[] args) throws IOException {
		LinksServer server = new LinksServer(5000);
		for (int i = 1; i < args.length; i++) {
			int eq = args[i].indexOf('=');
			if (eq > 0) {
				server.addGroup(args[i].substring(0, eq), args[i].substring(eq + 1));
			} else {
				String[] user = args[i].split(":", 3);
				server.addUser(user[0], user[1], user[2]);
			}
		}
		System.out.println("links server on port " + server.start(Integer.parseInt(args[0])));
	}
}
