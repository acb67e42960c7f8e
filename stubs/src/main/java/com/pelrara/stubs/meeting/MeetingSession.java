// Stand-in for the meeting server's side of one client connection (see MeetingServer): reads the
// frames auth.PacketOutputHandler writes, answers the control channel as auth.SametimeConnection
// expects and the MCS packets as auth.McsConnection reads them.
package com.pelrara.stubs.meeting;

import com.pelrara.sametime.auth.AccessToken;
import com.pelrara.sametime.core.util.enc.DiffieHellman;
import com.pelrara.sametime.core.util.enc.RC2Cipher;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Wire format, all numbers big endian. After the 4-byte direct tunnel marker each frame is
 * {@code length(2) flags(1) type(1) payload}; length 0 is a keep-alive. Type 0 is the control
 * channel: open {@code 0,0,...}, challenge {@code 6,0,0,len(2),DH public value},
 * answer {@code 7,0,tokenType,len(2),data}, status {@code 1,channel,status[,MCS packet]}, conflet open
 * {@code 0,channel,1,0,addUser,meeting(UTF)} and close {@code 4,channel,...}. Any other type is a
 * conflet channel carrying one MCS packet.
 */
class MeetingSession implements Runnable {
    private static final SecureRandom random = new SecureRandom();

    /** One attached conflet: its user id in the meeting and its RC2 session key. */
    class Attachment {
        final byte channel;
        final int userId;
        final String meeting;
        final byte[] sessionKey = new byte[16];

        Attachment(byte channel, String meeting) {
            this.channel = channel;
            this.meeting = meeting;
            this.userId = server.newUserId();
            random.nextBytes(sessionKey);
        }

        /** Sends an indication whose data is RC2-encrypted with this attachment's session key. */
        void sendData(byte type, int channelId, byte priority, int senderId, byte[] data) throws IOException {
            byte[] iv = new byte[8];
            random.nextBytes(iv);
            byte[] enc = rc2(0, sessionKey, iv, data);
            byte[] packet = new byte[14 + enc.length];
            packet[0] = type;
            packet[1] = (byte) (channelId >> 8);
            packet[2] = (byte) channelId;
            packet[3] = priority;
            packet[4] = (byte) (senderId >> 8);
            packet[5] = (byte) senderId;
            System.arraycopy(iv, 0, packet, 6, 8);
            System.arraycopy(enc, 0, packet, 14, enc.length);
            send(channel, priority, packet);
        }

        /** Sends an MCS packet to this attachment as it is. */
        void sendPacket(byte[] packet) throws IOException {
            send(channel, (byte) 0, packet);
        }
    }

    private final MeetingServer server;
    private final Socket socket;
    private final DataOutputStream out;
    private final Map attachments = new HashMap();
    private byte[] challenge;
    private byte[] dhPrivate;
    private byte[] tokenKey;

    MeetingSession(MeetingServer server, Socket socket) throws IOException {
        this.server = server;
        this.socket = socket;
        this.out = new DataOutputStream(socket.getOutputStream());
    }

    void close() {
        try {
            socket.close();
        } catch (IOException e) {
        }
    }

    public void run() {
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            in.readFully(new byte[4]);
            while (true) {
                int length = in.readUnsignedShort();
                in.readByte();
                byte type = in.readByte();
                if (length == 0) {
                    continue;
                }
                byte[] payload = new byte[length];
                in.readFully(payload);
                if (type == 0) {
                    control(payload);
                } else {
                    mcs((Attachment) attachments.get(Byte.valueOf(type)), payload);
                }
            }
        } catch (IOException e) {
            // connection closed
        } finally {
            Object[] all = attachments.values().toArray();
            for (int i = 0; i < all.length; i++) {
                server.leaveAll(all[i], ((Attachment) all[i]).meeting);
            }
            server.removed(this);
            close();
        }
    }

    synchronized void send(byte type, byte flags, byte[] payload) throws IOException {
        out.writeShort(payload.length);
        out.writeByte(flags);
        out.writeByte(type);
        out.write(payload);
        out.flush();
    }

    private void control(byte[] p) throws IOException {
        DataInputStream data = new DataInputStream(new ByteArrayInputStream(p));
        if (p[0] == 0 && p[1] == 0) {
            // The challenge is a Diffie-Hellman public value: an LTPA token answers with its own
            // and the token RC2-encrypted under the agreed key, other tokens with an MD5 hash.
            DiffieHellman dh = new DiffieHellman(DiffieHellman.Default_Modulus, DiffieHellman.Default_Base);
            dhPrivate = dh.generatePrivateKey(random);
            challenge = dh.generatePublicKey(dhPrivate);
            send((byte) 0, (byte) 0, status(6, 0, 0, challenge, true));
        } else if (p[0] == 7 && p[1] == 0) {
            byte tokenType = p[2];
            byte[] answer = Arrays.copyOfRange(p, 5, 5 + (((p[3] & 0xff) << 8) | (p[4] & 0xff)));
            String token = checkAnswer(tokenType, answer);
            if (token != null) {
                tokenKey = new AccessToken(token, tokenType).getBytes();
            }
            send((byte) 0, (byte) 0, new byte[] {1, 0, (byte) (token != null ? 0 : 4)});
        } else if (p[0] == 0) {
            byte channel = p[1];
            if (tokenKey == null) {
                send((byte) 0, (byte) 0, new byte[] {1, channel, 4});
                return;
            }
            data.skipBytes(5);
            Attachment a = new Attachment(channel, data.readUTF());
            attachments.put(Byte.valueOf(channel), a);
            server.members(a.meeting, a.userId).addElement(a);
            byte[] iv = new byte[8];
            random.nextBytes(iv);
            byte[] key = new byte[17];
            key[0] = 16;
            System.arraycopy(a.sessionKey, 0, key, 1, 16);
            byte[] enc = rc2(0, tokenKey, iv, key);
            byte[] confirm = new byte[12 + enc.length];
            confirm[0] = 2;
            confirm[2] = (byte) (a.userId >> 8);
            confirm[3] = (byte) a.userId;
            System.arraycopy(iv, 0, confirm, 4, 8);
            System.arraycopy(enc, 0, confirm, 12, enc.length);
            send((byte) 0, (byte) 0, status(1, channel, 0, confirm, false));
        } else if (p[0] == 4) {
            Attachment a = (Attachment) attachments.remove(Byte.valueOf(p[1]));
            if (a != null) {
                server.leaveAll(a, a.meeting);
            }
        }
    }

    /** Returns the token the answer proves, or null if it proves none the server takes. */
    private String checkAnswer(byte tokenType, byte[] answer) {
        String expected = server.getToken();
        try {
            if (tokenType == AccessToken.TYPE_LTPA) {
                byte[] peer = Arrays.copyOfRange(answer, 0, 64);
                byte[] agreed = new DiffieHellman(DiffieHellman.Default_Modulus, DiffieHellman.Default_Base)
                        .generateAgreedValue(dhPrivate, peer);
                int skip = agreed.length & 1;
                byte[] key = Arrays.copyOfRange(agreed, skip, skip + 16);
                byte[] token = rc2(1, key, Arrays.copyOf(challenge, 8),
                        Arrays.copyOfRange(answer, 64, answer.length));
                String got = new String(token);
                return (got.length() > 0 && (expected == null || expected.equals(got))) ? got : null;
            }
            if (expected == null) {
                return null;
            }
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(challenge);
            md5.update(new AccessToken(expected, tokenType).getBytes());
            return Arrays.equals(md5.digest(), answer) ? expected : null;
        } catch (Exception e) {
            return null;
        }
    }

    private void mcs(Attachment a, byte[] p) throws IOException {
        if (a == null) {
            return;
        }
        int id = p.length < 3 ? 0 : ((p[1] & 0xff) << 8) | (p[2] & 0xff); // a convene has no id
        switch (p[0]) {
        case 5: // channel join; id 0 asks for a new channel
            int joined = id != 0 ? id : server.newUserId();
            Vector members = server.members(a.meeting, joined);
            if (!members.contains(a)) {
                members.addElement(a);
            }
            send(a.channel, (byte) 0, new byte[] {6, 0, p[1], p[2], (byte) (joined >> 8), (byte) joined});
            break;
        case 7: // channel leave
            server.members(a.meeting, id).removeElement(a);
            break;
        case 17: // send data: to the other members of the channel
        case 19: // uniform send data: to every member, the sender too
            byte[] data = rc2(1, a.sessionKey, Arrays.copyOfRange(p, 4, 12), Arrays.copyOfRange(p, 12, p.length));
            if (id == SharedObjectStore.CHANNEL) { // shared objects: kept by the server
                SharedObjectStore.of(server, a.meeting).receive(a, server.members(a.meeting, id).toArray(), p[3], data);
                break;
            }
            Object[] to = server.members(a.meeting, id).toArray();
            for (int i = 0; i < to.length; i++) {
                if (to[i] != a || p[0] == 19) {
                    ((Attachment) to[i]).sendData((byte) (p[0] + 1), id, p[3], a.userId, data);
                }
            }
            break;
        case 9: // channel convene: a new private channel, the convener its first member
            int convened = server.newUserId();
            server.members(a.meeting, convened).addElement(a);
            a.sendPacket(new byte[] {10, 0, (byte) (convened >> 8), (byte) convened});
            break;
        case 11: // channel disband: its other members are told
            Object[] left = server.members(a.meeting, id).toArray();
            server.members(a.meeting, id).clear();
            for (int i = 0; i < left.length; i++) {
                if (left[i] != a) {
                    ((Attachment) left[i]).sendPacket(new byte[] {12, 0, p[1], p[2]});
                }
            }
            break;
        case 13: // channel admit: each listed user is told it may join
        case 15: // channel expel: each listed user leaves the channel and is told
            for (int i = 3; i + 1 < p.length; i += 2) {
                int user = ((p[i] & 0xff) << 8) | (p[i + 1] & 0xff);
                Object[] users = server.members(a.meeting, user).toArray();
                for (int j = 0; j < users.length; j++) {
                    Attachment u = (Attachment) users[j];
                    if (u.userId != user) {
                        continue;
                    }
                    if (p[0] == 13) {
                        u.sendPacket(new byte[] {14, (byte) (a.userId >> 8), (byte) a.userId, p[1], p[2]});
                    } else {
                        server.members(a.meeting, id).removeElement(u);
                        u.sendPacket(new byte[] {16, 0, p[1], p[2]});
                    }
                }
            }
            break;
        case 34: // token test: 0 free, 1 held by the asker, 2 held by another
            a.sendPacket(new byte[] {35, server.tokenStatus(a.meeting, id, a), p[1], p[2]});
            break;
        case 21: // token grab
        case 31: // token release
            byte result = server.token(a.meeting, id, a, p[0] == 21);
            byte confirm = p[0] == 21 ? (byte) 22 : (byte) 33;
            send(a.channel, (byte) 0, new byte[] {confirm, result, p[1], p[2]});
            break;
        default:
            break;
        }
    }

    private static byte[] status(int op, int channel, int code, byte[] data, boolean withLength) {
        int head = withLength ? 5 : 3;
        byte[] packet = new byte[head + data.length];
        packet[0] = (byte) op;
        packet[1] = (byte) channel;
        packet[2] = (byte) code;
        if (withLength) {
            packet[3] = (byte) (data.length >> 8);
            packet[4] = (byte) data.length;
        }
        System.arraycopy(data, 0, packet, head, data.length);
        return packet;
    }

    private static byte[] rc2(int mode, byte[] key, byte[] iv, byte[] data) {
        RC2Cipher cipher = new RC2Cipher();
        cipher.init(mode, Arrays.copyOf(key, 16));
        cipher.setIV(iv);
        return cipher.doFinal(data);
    }
}
