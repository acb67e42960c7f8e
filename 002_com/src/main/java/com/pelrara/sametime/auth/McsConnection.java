/*
 * Runs the client side of an MCS session over a SametimeConnection. attachUser opens a channel and
 * registers this object as its handler. After that, each send method checks initialized and any ID
 * ranges, then packs a one-byte type and big-endian 16-bit fields and hands the packet to the
 * transport. Incoming packets reach dispatch, which either maps a transport failure to a state
 * code or passes the packet to process, where the type byte picks a handler that decodes fields
 * and calls the McsListener. The init response (type 2) sets the user token and, when it carries a
 * valid session key, two RC2/CBC ciphers that then wrap data payloads behind an 8-byte IV.
 */
package com.pelrara.sametime.auth;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

public class McsConnection
    implements MessageHandler, McsDataHandler, McsResultCodes, McsPacketTypes
{

    /**
     * Channel handle returned by transport.openChannel in attachUser; 0 until then, and passed as
     * the first argument to every transport call and listener callback.
     */
    private byte sessionId;
    private int sequence;
    /**
     * Last result code, taken from byte 1 of a type 1 or 2 packet or mapped by dispatch from a
     * transport result; starts at 14.
     */
    private byte state;
    private boolean connected;
    private McsListener listener;
    private String name;
    /**
     * User token from bytes 2 and 3 of the init response, returned by getUserId; 0 until that
     * packet arrives.
     */
    private int token;
    /**
     * Null until handleInitResponse accepts a session key; while null, sendData and
     * sendUniformData put the payload in plain right after the 4-byte header.
     */
    SymmetricCipher encryptCipher;
    /**
     * Built from the same session key as encryptCipher; while null, incoming data payloads start
     * at byte 6 with no IV in front.
     */
    SymmetricCipher decryptCipher;
    private SametimeConnection transport;
    private byte buffer[];
    private Thread thread;
    /**
     * True from attachUser until detach or a nonzero init result; every public send method throws
     * while it is false.
     */
    private boolean initialized;
    public static final byte LEVEL_FIVE = 5;
    public static final byte LEVEL_FOUR = 4;
    public static final byte LEVEL_THREE = 3;
    public static final byte LEVEL_TWO = 2;
    public static final byte LEVEL_ONE = 1;
    public static final byte LEVEL_ZERO = 0;
    public static final byte KIND_SEVEN = 7;
    public static final byte KIND_SIX = 6;
    public static final byte KIND_FIVE = 5;
    public static final byte KIND_FOUR = 4;
    public static final byte KIND_THREE = 3;
    public static final byte KIND_TWO = 2;
    public static final byte KIND_ONE = 1;
    public static final byte KIND_ZERO = 0;
    public static final byte STEP_THREE = 3;
    public static final byte STEP_TWO = 2;
    public static final byte STEP_ONE = 1;
    public static final byte STEP_ZERO = 0;

    public byte getAttachResult()
    {
        return state;
    }

    public String getStatus()
    {
        return name;
    }

    public int getUserId()
    {
        return token;
    }

    /**
     * Every outgoing packet except detach's goes through here; the priority is 0 for control
     * packets and the caller's checked 0–3 value for data.
     */
    private void sendPacket(byte priority, byte packet[])
        throws Exception
    {
        transport.sendControl(sessionId, priority, packet);
    }

    /**
     * Layout shared by the code-plus-ID handlers: byte 1 is a code, bytes 2–3 a big-endian ID.
     */
    private boolean handleTokenInhibitAck(byte packet[])
    {
        byte code = packet[1];
        // Masking with 0xff stops sign extension, so bytes 0x03, 0xE9 give (3 << 8) + 233 = 1001
        // rather than a negative sum.
        int id = ((packet[2] & 0xff) << 8) + (packet[3] & 0xff);
        return listener.onTokenInhibitAck(sessionId, code, id);
    }

    private boolean handleTokenGrabAck(byte packet[])
    {
        byte code = packet[1];
        int id = ((packet[2] & 0xff) << 8) + (packet[3] & 0xff);
        return listener.onTokenGrabAck(sessionId, code, id);
    }

    private boolean handleTokenPlaceAck(byte packet[])
    {
        byte code = packet[1];
        int id = ((packet[2] & 0xff) << 8) + (packet[3] & 0xff);
        return listener.onTokenPlaceAck(sessionId, code, id);
    }

    /**
     * Two big-endian IDs at bytes 1–2 and 3–4, with no code byte.
     */
    private boolean handleUserChannelEvent(byte packet[])
    {
        int firstId = ((packet[1] & 0xff) << 8) + (packet[2] & 0xff);
        int secondId = ((packet[3] & 0xff) << 8) + (packet[4] & 0xff);
        return listener.onUserChannelEvent(sessionId, firstId, secondId);
    }

    private boolean handleTokenReleaseEvent(byte packet[])
    {
        byte code = packet[1];
        int id = ((packet[2] & 0xff) << 8) + (packet[3] & 0xff);
        return listener.onTokenReleaseEvent(sessionId, code, id);
    }

    private boolean handleUserListEvent(byte packet[])
    {
        int firstId = ((packet[1] & 0xff) << 8) + (packet[2] & 0xff);
        int secondId = ((packet[3] & 0xff) << 8) + (packet[4] & 0xff);
        return listener.onUserListEvent(sessionId, firstId, secondId);
    }

    private boolean handleChannelLeaveEvent(byte packet[])
    {
        byte code = packet[1];
        int id = ((packet[2] & 0xff) << 8) + (packet[3] & 0xff);
        return listener.onChannelLeaveEvent(sessionId, code, id);
    }

    private boolean handleChannelJoinEvent(byte packet[])
    {
        byte code = packet[1];
        int id = ((packet[2] & 0xff) << 8) + (packet[3] & 0xff);
        return listener.onChannelJoinEvent(sessionId, code, id);
    }

    /**
     * Header is channel at 1–2, priority at 3 and sending user at 4–5; with decryptCipher set,
     * bytes 6–13 are the IV and ciphertext runs from 14, so an encrypted packet shorter than 14
     * bytes throws on the array allocation.
     */
    private boolean handleDataIndication(byte packet[])
    {
        int channelId = ((packet[1] & 0xff) << 8) + (packet[2] & 0xff);
        byte priority = packet[3];
        int userId = ((packet[4] & 0xff) << 8) + (packet[5] & 0xff);
        byte data[];
        byte iv[];
        if(decryptCipher == null)
        {
            data = new byte[packet.length - 6];
            System.arraycopy(packet, 6, data, 0, packet.length - 6);
        } else
        {
            iv = new byte[8];
            System.arraycopy(packet, 6, iv, 0, 8);
            byte encrypted[] = new byte[packet.length - 14];
            System.arraycopy(packet, 14, encrypted, 0, packet.length - 14);
            // The IV comes from each packet's own header before doFinal, so every payload is
            // decrypted with the IV the sender placed in front of it.
            decryptCipher.setIV(iv);
            data = decryptCipher.doFinal(encrypted);
        }
        return listener.onDataIndication(sessionId, channelId, priority, userId, data);
    }

    /**
     * Same layout and decryption as handleDataIndication; only the listener callback differs.
     */
    private boolean handleUniformDataIndication(byte packet[])
    {
        int channelId = ((packet[1] & 0xff) << 8) + (packet[2] & 0xff);
        byte priority = packet[3];
        int userId = ((packet[4] & 0xff) << 8) + (packet[5] & 0xff);
        byte data[];
        byte iv[];
        if(decryptCipher == null)
        {
            data = new byte[packet.length - 6];
            System.arraycopy(packet, 6, data, 0, packet.length - 6);
        } else
        {
            iv = new byte[8];
            System.arraycopy(packet, 6, iv, 0, 8);
            byte encrypted[] = new byte[packet.length - 14];
            System.arraycopy(packet, 14, encrypted, 0, packet.length - 14);
            decryptCipher.setIV(iv);
            data = decryptCipher.doFinal(encrypted);
        }
        return listener.onUniformDataIndication(sessionId, channelId, priority, userId, data);
    }

    private boolean handleChannelConveneEvent(byte packet[])
    {
        byte code = packet[1];
        int id = ((packet[2] & 0xff) << 8) + (packet[3] & 0xff);
        return listener.onChannelConveneEvent(sessionId, code, id);
    }

    private boolean handleUserAttachEvent(byte packet[])
    {
        int firstId = ((packet[1] & 0xff) << 8) + (packet[2] & 0xff);
        int secondId = ((packet[3] & 0xff) << 8) + (packet[4] & 0xff);
        return listener.onUserAttachEvent(sessionId, firstId, secondId);
    }

    private boolean handleChannelReleaseEvent(byte packet[])
    {
        byte code = packet[1];
        int id = ((packet[2] & 0xff) << 8) + (packet[3] & 0xff);
        return listener.onChannelReleaseEvent(sessionId, code, id);
    }

    private boolean handleDisconnectEvent(byte packet[])
    {
        byte code = packet[1];
        int id = ((packet[2] & 0xff) << 8) + (packet[3] & 0xff);
        return listener.onDisconnectEvent(sessionId, code, id);
    }

    private boolean handleTokenTestEvent(byte packet[])
    {
        byte code = packet[1];
        int id = ((packet[2] & 0xff) << 8) + (packet[3] & 0xff);
        return listener.onTokenTestEvent(sessionId, code, id);
    }

    /**
     * A code at byte 1 followed by two IDs at 2–3 and 4–5, so this packet needs at least 6 bytes.
     */
    private boolean handleTokenGiveEvent(byte packet[])
    {
        byte code = packet[1];
        int firstId = ((packet[2] & 0xff) << 8) + (packet[3] & 0xff);
        int secondId = ((packet[4] & 0xff) << 8) + (packet[5] & 0xff);
        return listener.onTokenGiveEvent(sessionId, code, firstId, secondId);
    }

    private boolean handleChannelStateEvent(byte packet[])
    {
        byte code = packet[1];
        int id = ((packet[2] & 0xff) << 8) + (packet[3] & 0xff);
        return listener.onChannelStateEvent(sessionId, code, id);
    }

    /**
     * A zero state is consumed without telling the listener; any other state is reported as a
     * failed result with token 0 and no encryption, and the listener's answer decides whether
     * process retries.
     */
    private boolean handleConnectionState(byte packet[])
    {
        state = packet[1];
        boolean handled;
        if(state == 0)
        {
            handled = true;
        } else
        {
            handled = listener.onConnectionResult(sessionId, state, 0, false);
        }
        return handled;
    }

    /**
     * Layout: state at 1, token at 2–3, IV at 4–11, and from 12 a block encrypted under a key
     * taken from the transport's access token.
     */
    private boolean handleInitResponse(byte packet[])
    {
        boolean secure = false;
        state = packet[1];
        if(state != 0)
        {
            // Clearing initialized makes later sends throw and lets attachUser run again.
            initialized = false;
        }
        // The token is parsed whatever the state; e.g. bytes 0x03, 0xE9 give 1001.
        token = packet[2] & 0xff;
        token <<= 8;
        token |= packet[3] & 0xff;
        if(state == 0)
        {
            byte key[] = new byte[16];
            // The key is the first 16 bytes of the access token's default-charset encoding; a
            // token shorter than 16 bytes makes arraycopy throw.
            System.arraycopy(transport.getAccessToken().getBytes(), 0, key, 0, 16);
            byte iv[] = new byte[8];
            System.arraycopy(packet, 4, iv, 0, 8);
            byte encrypted[] = new byte[packet.length - 12];
            System.arraycopy(packet, 12, encrypted, 0, packet.length - 12);
            SymmetricCipher symmetricCipher = null;
            symmetricCipher = SymmetricCipher.create("RC2/CBC/PKCS5Padding");
            // Mode 1 is the mode decryptCipher gets below; this cipher only unwraps the session
            // key.
            symmetricCipher.init(1, key);
            symmetricCipher.setIV(iv);
            byte decrypted[] = symmetricCipher.doFinal(encrypted);
            // The first byte holds the length of the session key that follows
            if(decrypted.length != 0 && decrypted[0] != 0 && decrypted[0] == decrypted.length - 1)
            {
                // Accepted only when the length byte is nonzero and accounts for every remaining
                // byte, e.g. 17 bytes starting with 16 give a 16-byte key; otherwise secure stays
                // false and the ciphers keep their current values.
                secure = true;
                byte sessionKey[] = new byte[decrypted[0]];
                System.arraycopy(decrypted, 1, sessionKey, 0, decrypted[0]);
                encryptCipher = SymmetricCipher.create("RC2/CBC/PKCS5Padding");
                encryptCipher.init(0, sessionKey);
                decryptCipher = SymmetricCipher.create("RC2/CBC/PKCS5Padding");
                decryptCipher.init(1, sessionKey);
            }
        }
        // The listener gets the state, the token and whether session ciphers were set; its answer
        // decides whether process retries the packet.
        boolean handled = listener.onConnectionResult(sessionId, state, token, secure);
        return handled;
    }

    /**
     * IDs outside 1–65535 are rejected first, so the two one-byte casts below never drop bits.
     */
    public void sendTokenGive(int tokenId)
        throws Exception
    {
        if(!initialized)
        {
            throw new Exception("MCS not initialized - 15");
        }
        if(tokenId < 1 || tokenId > 65535)
        {
            throw new Exception("Invalid token ID");
        } else
        {
            byte packet[] = new byte[3];
            packet[0] = 34;
            // High byte first, e.g. token 1001 (0x03E9) becomes 0x03, 0xE9.
            packet[1] = (byte)(tokenId >> 8);
            packet[2] = (byte)tokenId;
            sendPacket((byte)0, packet);
            return;
        }
    }

    public void sendTokenGrab(int tokenId)
        throws Exception
    {
        if(!initialized)
        {
            throw new Exception("MCS not initialized - 14");
        }
        if(tokenId < 1 || tokenId > 65535)
        {
            throw new Exception("Invalid token ID");
        } else
        {
            byte packet[] = new byte[3];
            packet[0] = 31;
            packet[1] = (byte)(tokenId >> 8);
            packet[2] = (byte)tokenId;
            sendPacket((byte)0, packet);
            return;
        }
    }

    public void sendTokenInhibit(int tokenId)
        throws Exception
    {
        if(!initialized)
        {
            throw new Exception("MCS not initialized - 13");
        }
        if(tokenId < 1 || tokenId > 65535)
        {
            throw new Exception("Invalid token ID");
        } else
        {
            byte packet[] = new byte[3];
            packet[0] = 29;
            packet[1] = (byte)(tokenId >> 8);
            packet[2] = (byte)tokenId;
            sendPacket((byte)0, packet);
            return;
        }
    }

    /**
     * The caller's code byte comes before the token ID, the same code-then-ID order as the
     * acknowledgements decoded above.
     */
    public void sendTokenPlace(int tokenId, byte code)
        throws Exception
    {
        if(!initialized)
        {
            throw new Exception("MCS not initialized - 12");
        }
        if(tokenId < 1 || tokenId > 65535)
        {
            throw new Exception("Invalid token ID");
        } else
        {
            byte packet[] = new byte[4];
            packet[0] = 27;
            packet[1] = code;
            packet[2] = (byte)(tokenId >> 8);
            packet[3] = (byte)tokenId;
            sendPacket((byte)0, packet);
            return;
        }
    }

    /**
     * The user ID must be 1001 or higher and goes first at bytes 1–2, with the tokenId argument at
     * 3–4.
     */
    public void sendChannelInvite(int tokenId, int userId)
        throws Exception
    {
        if(!initialized)
        {
            throw new Exception("MCS not initialized - 11");
        }
        if(tokenId < 1 || tokenId > 65535)
        {
            throw new Exception("Invalid token ID");
        }
        if(userId < 1001 || userId > 65535)
        {
            throw new Exception("Invalid user ID");
        } else
        {
            byte packet[] = new byte[5];
            packet[0] = 25;
            packet[1] = (byte)(userId >> 8);
            packet[2] = (byte)userId;
            packet[3] = (byte)(tokenId >> 8);
            packet[4] = (byte)tokenId;
            sendPacket((byte)0, packet);
            return;
        }
    }

    public void sendTokenRelease(int tokenId)
        throws Exception
    {
        if(!initialized)
        {
            throw new Exception("MCS not initialized - 10");
        }
        if(tokenId < 1 || tokenId > 65535)
        {
            throw new Exception("Invalid token ID");
        } else
        {
            byte packet[] = new byte[3];
            packet[0] = 23;
            packet[1] = (byte)(tokenId >> 8);
            packet[2] = (byte)tokenId;
            sendPacket((byte)0, packet);
            return;
        }
    }

    public void sendTokenTest(int tokenId)
        throws Exception
    {
        if(!initialized)
        {
            throw new Exception("MCS not initialized - 9");
        }
        if(tokenId < 1 || tokenId > 65535)
        {
            throw new Exception("Invalid token ID");
        } else
        {
            byte packet[] = new byte[3];
            packet[0] = 21;
            packet[1] = (byte)(tokenId >> 8);
            packet[2] = (byte)tokenId;
            sendPacket((byte)0, packet);
            return;
        }
    }

    /**
     * Sends the whole data array, which must not be empty. A plain packet is type 19, channel,
     * priority, then data from byte 4, so 10 data bytes give 14. An encrypted packet puts the
     * 8-byte IV at 4–11 and the ciphertext from 12.
     */
    public void sendUniformData(int channelId, byte priority, byte data[])
        throws Exception
    {
        if(!initialized)
        {
            throw new Exception("MCS not initialized - 8");
        }
        if(channelId < 1 || channelId > 65535)
        {
            throw new Exception("Invalid channel ID");
        }
        if(priority < 0 || priority > 3)
        {
            throw new Exception("Invalid priority");
        }
        if(data.length <= 0)
        {
            throw new Exception("Invalid user data");
        }
        byte packet[] = null;
        if(encryptCipher == null)
        {
            packet = new byte[data.length + 4];
            packet[0] = 19;
            packet[1] = (byte)(channelId >> 8);
            packet[2] = (byte)channelId;
            packet[3] = priority;
            System.arraycopy(data, 0, packet, 4, data.length);
        } else
        {
            byte iv[] = new byte[8];
            // The IV is copied out before encrypting and placed ahead of the ciphertext, where the
            // receiver reads it back with setIV.
            System.arraycopy(encryptCipher.getIV(), 0, iv, 0, 8);
            byte encrypted[] = encryptCipher.doFinal(data);
            packet = new byte[encrypted.length + 12];
            packet[0] = 19;
            packet[1] = (byte)(channelId >> 8);
            packet[2] = (byte)channelId;
            packet[3] = priority;
            System.arraycopy(iv, 0, packet, 4, 8);
            System.arraycopy(encrypted, 0, packet, 12, encrypted.length);
        }
        // Data goes out at the caller's priority, while control packets always use 0.
        sendPacket(priority, packet);
    }

    /**
     * Works like sendUniformData but uses type 17 and sends only data[offset, offset+length); e.g.
     * offset 2 and length 5 on a 10-byte array give a 9-byte plain packet. A range past the
     * array's end makes arraycopy throw.
     */
    public void sendData(int channelId, byte priority, byte data[], int offset, int length)
        throws Exception
    {
        if(!initialized)
        {
            throw new Exception("MCS not initialized - 7");
        }
        if(channelId < 1 || channelId > 65535)
        {
            throw new Exception("Invalid channel ID");
        }
        if(priority < 0 || priority > 3)
        {
            throw new Exception("Invalid priority");
        }
        if(data.length <= 0)
        {
            throw new Exception("Invalid user data");
        }
        // Offset and length both zero means the whole array
        if(offset == 0 && length == 0)
            length = data.length;
        byte packet[] = null;
        byte iv[];
        if(encryptCipher == null)
        {
            packet = new byte[length + 4];
            packet[0] = 17;
            packet[1] = (byte)(channelId >> 8);
            packet[2] = (byte)channelId;
            packet[3] = priority;
            System.arraycopy(data, offset, packet, 4, length);
        } else
        {
            iv = new byte[8];
            System.arraycopy(encryptCipher.getIV(), 0, iv, 0, 8);
            // Only the selected slice is copied out and encrypted.
            byte chunk[] = new byte[length];
            System.arraycopy(data, offset, chunk, 0, length);
            byte encrypted[] = encryptCipher.doFinal(chunk);
            packet = new byte[encrypted.length + 12];
            packet[0] = 17;
            packet[1] = (byte)(channelId >> 8);
            packet[2] = (byte)channelId;
            packet[3] = priority;
            System.arraycopy(iv, 0, packet, 4, 8);
            System.arraycopy(encrypted, 0, packet, 12, encrypted.length);
        }
        sendPacket(priority, packet);
    }

    /**
     * The channel and every user ID must lie in 1001–65535. All IDs are checked before the packet
     * is built, so one bad ID sends nothing.
     */
    public void sendUserListInvite(int channelId, int userIds[])
        throws Exception
    {
        if(!initialized)
        {
            throw new Exception("MCS not initialized - 6");
        }
        if(channelId < 1001 || channelId > 65535)
        {
            throw new Exception("Invalid channel ID");
        }
        if(userIds.length <= 0)
        {
            throw new Exception("Invalid user list");
        }
        for(int j = 0; j < userIds.length; j++)
            if(userIds[j] < 1001 || userIds[j] > 65535)
            {
                throw new Exception("Invalid user ID in list");
            }

        // Three header bytes plus two per user, e.g. three users give 9 bytes.
        byte packet[] = new byte[3 + userIds.length * 2];
        packet[0] = 15;
        packet[1] = (byte)(channelId >> 8);
        packet[2] = (byte)channelId;
        for(int l = 0; l < userIds.length; l++)
        {
            // User l fills bytes 3+2l and 4+2l, high byte first.
            packet[3 + l * 2] = (byte)(userIds[l] >> 8);
            packet[3 + l * 2 + 1] = (byte)userIds[l];
        }

        sendPacket((byte)0, packet);
    }

    /**
     * Same checks and layout as sendUserListInvite, with type 13.
     */
    public void sendUserListEject(int channelId, int userIds[])
        throws Exception
    {
        if(!initialized)
        {
            throw new Exception("MCS not initialized - 5");
        }
        if(channelId < 1001 || channelId > 65535)
        {
            throw new Exception("Invalid channel ID");
        }
        if(userIds.length <= 0)
        {
            throw new Exception("Invalid user list");
        }
        for(int j = 0; j < userIds.length; j++)
            if(userIds[j] < 1001 || userIds[j] > 65535)
            {
                throw new Exception("Invalid user ID in list");
            }

        byte packet[] = new byte[3 + userIds.length * 2];
        packet[0] = 13;
        packet[1] = (byte)(channelId >> 8);
        packet[2] = (byte)channelId;
        for(int l = 0; l < userIds.length; l++)
        {
            packet[3 + l * 2] = (byte)(userIds[l] >> 8);
            packet[3 + l * 2 + 1] = (byte)userIds[l];
        }

        sendPacket((byte)0, packet);
    }

    /**
     * Channel IDs below 1001 are rejected here, while leave and data accept 1 upward.
     */
    public void sendChannelConvene(int channelId)
        throws Exception
    {
        if(!initialized)
        {
            throw new Exception("MCS not initialized - 4");
        }
        if(channelId < 1001 || channelId > 65535)
        {
            throw new Exception("Invalid channel ID");
        } else
        {
            byte packet[] = new byte[3];
            packet[0] = 11;
            packet[1] = (byte)(channelId >> 8);
            packet[2] = (byte)channelId;
            sendPacket((byte)0, packet);
            return;
        }
    }

    /**
     * A bare one-byte type 9 packet with no fields.
     */
    public void sendDisconnect()
        throws Exception
    {
        if(!initialized)
        {
            throw new Exception("MCS not initialized - 3");
        } else
        {
            byte packet[] = new byte[1];
            packet[0] = 9;
            sendPacket((byte)0, packet);
            return;
        }
    }

    public void sendChannelLeave(int channelId)
        throws Exception
    {
        if(!initialized)
        {
            throw new Exception("MCS not initialized - 2");
        }
        if(channelId < 1 || channelId > 65535)
        {
            throw new Exception("Invalid channel ID");
        } else
        {
            byte packet[] = new byte[3];
            packet[0] = 7;
            packet[1] = (byte)(channelId >> 8);
            packet[2] = (byte)channelId;
            sendPacket((byte)0, packet);
            return;
        }
    }

    public void sendChannelJoin(int channelId)
        throws Exception
    {
        if(!initialized)
        {
            throw new Exception("MCS not initialized - 1");
        }
        // Join alone accepts channel 0; the other channel operations start at 1 or 1001.
        if(channelId < 0 || channelId > 65535)
        {
            throw new Exception("Invalid channel ID");
        } else
        {
            byte packet[] = new byte[3];
            packet[0] = 5;
            packet[1] = (byte)(channelId >> 8);
            packet[2] = (byte)channelId;
            sendPacket((byte)0, packet);
            return;
        }
    }

    /**
     * Does nothing unless initialized. Sends a one-byte type 3 packet through closeChannel rather
     * than sendPacket. A failure there is printed, and initialized is still cleared.
     */
    public void detach()
    {
        if(initialized)
        {
            if(transport != null)
                try
                {
                    byte packet[] = new byte[1];
                    packet[0] = 3;
                    transport.closeChannel(sessionId, packet);
                }
                catch(Exception exception)
                {
                    System.out.println("Exception occured on shutdown.");
                    exception.printStackTrace();
                }
            initialized = false;
        }
    }

    /**
     * The payload is a zero byte, an add-user flag byte (1 or 0), then the caller's data; e.g.
     * addUser true with 2 data bytes gives 4 bytes. It needs the transport from the one-argument
     * constructor.
     */
    public byte attachUser(byte channelType, byte data[], McsListener mcslistener, boolean addUser)
        throws Exception
    {
        if(initialized)
            throw new Exception("MCS already initialized");
        ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
        DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
        // Stored before openChannel, since this object is passed there as handler and dispatch,
        // process, describe and handle all read the listener.
        listener = mcslistener;
        dataoutputstream.writeByte(0);
        if(addUser)
            dataoutputstream.writeByte(1);
        else
            dataoutputstream.writeByte(0);
        dataoutputstream.write(data);
        sessionId = transport.openChannel(this, channelType, (byte)1, bytearrayoutputstream.toByteArray());
        // Set only after openChannel returns, so if it throws the connection stays uninitialized
        // and attachUser can be called again.
        initialized = true;
        return sessionId;
    }

    /**
     * Like handle, this delegates to the listener and so needs attachUser to have run first.
     */
    public String describe(byte code)
    {
        return listener.describeCode(code);
    }

    public void handle(byte newState)
    {
        listener.updateState(sessionId, newState);
    }

    /**
     * Byte 0 picks the handler, and each handler returns the listener's answer. Unknown types are
     * printed and counted as handled so they never loop.
     */
    public void process(byte packet[])
    {
        boolean handled = false;
        // Retry every 250 ms until the handler reports the packet as handled
        while(!handled) 
        {
            switch(packet[0])
            {
            case 1:
                handled = handleConnectionState(packet);
                break;

            case 2:
                handled = handleInitResponse(packet);
                break;

            case 4:
                handled = handleChannelStateEvent(packet);
                break;

            case 6:
                handled = handleTokenGiveEvent(packet);
                break;

            case 8: // '\b'
                handled = handleTokenTestEvent(packet);
                break;

            case 10: // '\n'
                handled = handleDisconnectEvent(packet);
                break;

            case 12: // '\f'
                handled = handleChannelReleaseEvent(packet);
                break;

            case 14:
                handled = handleUserAttachEvent(packet);
                break;

            case 16:
                handled = handleChannelConveneEvent(packet);
                break;

            case 18:
                handled = handleUniformDataIndication(packet);
                break;

            case 20:
                handled = handleDataIndication(packet);
                break;

            case 22:
                handled = handleChannelJoinEvent(packet);
                break;

            case 24:
                handled = handleChannelLeaveEvent(packet);
                break;

            case 26:
                handled = handleUserListEvent(packet);
                break;

            case 28:
                handled = handleTokenReleaseEvent(packet);
                break;

            case 30:
                handled = handleUserChannelEvent(packet);
                break;

            case 32: // ' '
                handled = handleTokenPlaceAck(packet);
                break;

            case 33: // '!'
                handled = handleTokenGrabAck(packet);
                break;

            case 35: // '#'
                handled = handleTokenInhibitAck(packet);
                break;

            default:
                System.out.println((new StringBuffer()).append("MCSIF:run -- unknown packet type ").append(packet[0]).toString());
                handled = true;
                break;
            }
            if(!handled)
                try
                {
                    // The calling thread sleeps and then runs the same handler again, so nothing
                    // else on this thread proceeds meanwhile; an interrupt is printed and the loop
                    // continues.
                    Thread.sleep(250L);
                }
                catch(InterruptedException interruptedexception)
                {
                    interruptedexception.printStackTrace();
                }
        }
    }

    /**
     * A zero result passes the packet to process. Any other result is mapped to a state code and
     * reported as a failed connection result with token 0, e.g. result 3 gives 14, the same as the
     * default and the constructor's start value.
     */
    public void dispatch(byte result, byte packet[])
    {
        if(result == 0)
        {
            process(packet);
        } else
        {
            switch(result)
            {
            case 1:
                state = 8;
                break;

            case 2:
                state = 18;
                break;

            case 3:
                state = 14;
                break;

            case 4:
                state = 16;
                break;

            case 5:
                state = 15;
                break;

            case 6:
                state = 13;
                break;

            default:
                state = 14;
                System.out.println("MCSInterface: ERROR: Unkown result received.");
                break;
            }
            listener.onConnectionResult(sessionId, state, 0, false);
        }
    }

    protected void setConnected(boolean connected)
    {
        this.connected = connected;
    }

    protected boolean getConnected()
    {
        return connected;
    }

    /**
     * Stores the transport that attachUser and detach use; state starts at 14, the ciphers at null
     * and initialized at false.
     */
    public McsConnection(SametimeConnection sametimeconnection)
    {
        transport = null;
        connected = false;
        thread = null;
        initialized = false;
        sequence = 0;
        sessionId = 0;
        token = 0;
        name = null;
        state = 14;
        encryptCipher = null;
        decryptCipher = null;
        transport = sametimeconnection;
    }

    /**
     * Leaves transport null: detach skips sending in that case, and attachUser throws
     * NullPointerException on openChannel.
     */
    public McsConnection()
    {
        transport = null;
        connected = false;
        thread = null;
        initialized = false;
        sequence = 0;
        sessionId = 0;
        token = 0;
        name = null;
        state = 14;
        encryptCipher = null;
        decryptCipher = null;
    }
}
