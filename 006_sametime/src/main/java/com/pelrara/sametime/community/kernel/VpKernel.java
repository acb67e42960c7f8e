/*
 * Runs one client login session over a connection handler. connect sends either a Diffie-Hellman
 * key exchange or a plain handshake, and the handler then calls back onConnectionReady or
 * dispatchMessage. dispatchMessage routes each incoming message by type to a handle method, which
 * parses it and calls an overridable on hook. After the server hello, handleServerHello sends a
 * login or server-login request, and handleLoginSuccess sets the user instance that isLoggedIn
 * tests, so most send methods return false until it arrives. Channels sit in a table keyed by
 * channel id, each with its own encryption state and priority, and each is registered as a
 * listener on the handler. Disconnects clear the handler, user instance and channel table but keep
 * the previous name, credentials, community, quick token and agreed key, so buildLoginMessage can
 * try a quick relogin.
 */
package com.pelrara.sametime.community.kernel;

import com.pelrara.sametime.community.kernel.vpkmsg.AcceptChannelMsg;
import com.pelrara.sametime.community.kernel.vpkmsg.AddRequestorsMsg;
import com.pelrara.sametime.community.kernel.vpkmsg.CreateChannelMsg;
import com.pelrara.sametime.community.kernel.vpkmsg.DestroyChannelMsg;
import com.pelrara.sametime.community.kernel.vpkmsg.HandshakeMsg;
import com.pelrara.sametime.community.kernel.vpkmsg.IdRequestMsg;
import com.pelrara.sametime.community.kernel.vpkmsg.KeyExchangeMsg;
import com.pelrara.sametime.community.kernel.vpkmsg.LoginMsg;
import com.pelrara.sametime.community.kernel.vpkmsg.MultiSendOnChannelMsg;
import com.pelrara.sametime.community.kernel.vpkmsg.PipeInputStream;
import com.pelrara.sametime.community.kernel.vpkmsg.RedirectAckMsg;
import com.pelrara.sametime.community.kernel.vpkmsg.RefreshMsg;
import com.pelrara.sametime.community.kernel.vpkmsg.RemoveRequestorsMsg;
import com.pelrara.sametime.community.kernel.vpkmsg.SendMessageToMsg;
import com.pelrara.sametime.community.kernel.vpkmsg.SendOnChannelMsg;
import com.pelrara.sametime.community.kernel.vpkmsg.SendToMsg;
import com.pelrara.sametime.community.kernel.vpkmsg.SendToObjectsMsg;
import com.pelrara.sametime.community.kernel.vpkmsg.ServerLoginMsg;
import com.pelrara.sametime.community.kernel.vpkmsg.SetPrivacyListMsg;
import com.pelrara.sametime.community.kernel.vpkmsg.SetStatusMsg;
import com.pelrara.sametime.community.kernel.vpkmsg.SetUserNameMsg;
import com.pelrara.sametime.community.kernel.vpkmsg.ShortRequestMsg;
import com.pelrara.sametime.community.kernel.vpkmsg.StringMsg;
import com.pelrara.sametime.community.kernel.vpkmsg.VpkMessage;
import com.pelrara.sametime.core.comparch.STCompPart;
import com.pelrara.sametime.core.constants.EncLevel;
import com.pelrara.sametime.core.constants.STError;
import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.core.types.STLoginId;
import com.pelrara.sametime.core.types.STObject;
import com.pelrara.sametime.core.types.STPrivacyList;
import com.pelrara.sametime.core.types.STServer;
import com.pelrara.sametime.core.types.STUser;
import com.pelrara.sametime.core.types.STUserInstance;
import com.pelrara.sametime.core.types.STUserStatus;
import com.pelrara.sametime.core.util.Debug;
import com.pelrara.sametime.core.util.NdrOutputStream;
import com.pelrara.sametime.core.util.RandomGenerator;
import com.pelrara.sametime.core.util.UtilLibrary;
import com.pelrara.sametime.core.util.connection.Connection;
import com.pelrara.sametime.core.util.connection.ConnectionInfo;
import com.pelrara.sametime.core.util.enc.DiffieHellman;
import com.pelrara.sametime.core.util.enc.RC2Cipher;

import java.io.IOException;
import java.io.UTFDataFormatException;
import java.net.InetAddress;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

public class VpKernel
    implements
        com.pelrara.sametime.community.kernel.connhandler.MessageListener,
        com.pelrara.sametime.community.kernel.connhandler.ConnectionListener
{
    /**
     * Diffie-Hellman state created by buildKeyMessage; handleKeyAgreement reuses this same
     * instance with privateKey to derive the connection key from the server's public key.
     */
    DiffieHellman diffieHellman;
    /**
     * Private value from the last buildKeyMessage; handleKeyAgreement asserts it is set, so a key
     * agreement message must follow a key exchange sent by connect.
     */
    byte privateKey[];
    
    /**
     * Sent in the handshake and login messages. Bit 0x2000 makes handleServerHello send a server
     * login: loginToServer sets it, and loginWithPassword and loginWithToken clear it together
     * with bit 0x800 through the mask 0xffffd7ff. loginWithPasskey sets 0x800.
     */
    private short loginType = 0x1001;
    /**
     * Status put into an encrypted handshake when sendStatusAtLogin is true; set by
     * setStatusForLogin and overwritten by every status update from the server.
     */
    private STUserStatus loginStatus;
    private boolean sendStatusAtLogin;
    /**
     * Both version parts come from the server hello and are reset to 0 by handleDisconnect.
     */
    private short minorVersion;
    private short majorVersion;
    /**
     * Current credentials; handleServerHello may replace them with an encrypted or agreed-key
     * form, while savedCredentials keeps the ones the caller gave.
     */
    private Credentials credentials;
    /**
     * Login id from the last login success, used only for a quick relogin; null when the optional
     * tail of that message could not be read.
     */
    private String loginId;
    /**
     * Key from AgreedKeyCredentials, used by buildLoginMessage to decrypt and re-encrypt the quick
     * token; cleared at each server hello before the credentials may be upgraded.
     */
    private byte agreedKey[];
    private byte quickToken[];
    /**
     * Lifetime of the quick token in seconds, compared with lastDisconnectTime, which is also in
     * seconds.
     */
    private long quickTokenCacheTime;
    /**
     * Seconds since the epoch when handleDisconnect last ran; 0 until the first disconnect, which
     * keeps a quick relogin from being tried before then.
     */
    long lastDisconnectTime;
    /**
     * Decides whether connect starts with a key exchange; loginWithCredentials sets it to true,
     * and handleDisconnect clears it once for one reason code to retry without encryption.
     */
    private boolean encryptionEnabled;

    public short getLoginType2()
    {
        return loginType;
    }

    /**
     * Stores the timeout for the next connect and passes it to an existing handler at once;
     * connect also applies it to each new handler it creates.
     */
    public synchronized void setConnectTimeout(long timeout)
    {
        connectTimeout = timeout;
        if(connectionHandler != null)
            connectionHandler.setTimeout(connectTimeout);
    }

    /**
     * Handles the server's first reply: stores the protocol version, fills in the address if none
     * was chosen, then sends a server login or a user login. Example: major 2 and minor 30 give
     * version 0x2001E, because the major part is shifted into the high 16 bits.
     */
    final void handleServerHello(PipeInputStream message)
        throws IOException
    {
        majorVersion = message.readShort();
        minorVersion = message.readShort();
        InetAddress serverAddr = message.readInetAddress();
        version = majorVersion << 16 | minorVersion;
        Debug.println(3, describe() + ": Logging in as " + userName);
        // The address reported by the server is used only when setAddress, connect or
        // onConnectionReady has not already set one.
        if(address == null)
            address = serverAddr;
        // Server logins skip credential handling and ask for requestedIds; they are allowed only
        // for the kernel with id 0, the one that created the handler.
        if((loginType & 0x2000) != 0)
        {
            Debug.stAssert(kernelId == 0);
            Debug.println(3, "VpKernel: Attempting server login");
            ServerLoginMsg requestIds = new ServerLoginMsg(kernelId, loginType, userName, requestedIds);
            sendPacket(requestIds, (byte)0);
            return;
        }
        // Clears the key from an earlier login, so a key survives only if this login upgrades the
        // credentials below.
        agreedKey = null;
        short credType = credentials.getType();
        LoginMsg loginRequest;
        // From minor version 26 on, password (type 0) and token (type 1) credentials become
        // agreed-key credentials built from the nonce and package that follow in the hello. Older
        // servers get passwords wrapped as EncryptedCredentials and tokens left unchanged.
        if(minorVersion >= 26 &&
             (credType == 0 || credType == 1))
        {
            // The 4-byte nonce comes before the package on the wire, so it must be read first.
            byte nonce[] = new byte[4];
            message.read(nonce);
            byte attPackage[] = message.readBytes();
            if(attPackage.length == 0)
                closeChannel(0, -2147483116, ((byte []) (null)));
            upgradeCredentials(attPackage, nonce);
        } else
        if(credType == 0)
        {
            byte attPackage[] = credentials.getData();
            credentials = new EncryptedCredentials(attPackage, RandomGenerator.getRandomGenerator());
        }
        // While redirecting, no login request is sent here; the flag is then reset so the next
        // hello logs in normally.
        if(!redirecting)
        {
            Debug.println(3, "VpKernel: Attempting full login");
            loginRequest = new LoginMsg(kernelId, loginType, userName, credentials, community);
            sendPacket(loginRequest, (byte)0);
        }
        redirecting = false;
    }

    /**
     * Returns false when not logged in or when the message cannot be built; otherwise it returns
     * the result of sendPacket at priority 0, like most send methods here.
     */
    public final synchronized boolean sendIdRequest(int requestorId)
    {
        if(!isLoggedIn())
            return false;
        IdRequestMsg requestId;
        try
        {
            requestId = new IdRequestMsg(kernelId, requestorId);
        }
        catch(IOException x)
        {
            return false;
        }
        return sendPacket(requestId, (byte)0);
    }

    /**
     * Packs the password as an NDR UTF string into type-0 credentials, clears bits 0x2000 and
     * 0x800 of the login type, and starts a login that sends status. Returns false if encoding
     * fails, otherwise the result of loginWithCredentials.
     */
    public synchronized boolean loginWithPassword(String host, String userName, String password, String community)
    {
        boolean retVal = false;
        try
        {
            NdrOutputStream dout = new NdrOutputStream();
            dout.writeUTF(password);
            Credentials encCred = new Credentials((short)0, dout.toByteArray());
            loginType &= 0xffffd7ff;
            retVal = loginWithCredentials(host, userName, encCred, community, true);
        }
        catch(IOException ioex) { }
        return retVal;
    }

    /**
     * Logs in as a server application asking for the given service ids.
     */
    public synchronized boolean loginToServer(String server, short serviceId, String name, int desiredServices[])
    {
        // The whole short is replaced by the service id with bit 0x2000 added, so bits set
        // earlier, such as 0x800, are dropped; handleServerHello checks 0x2000 to send a
        // ServerLoginMsg.
        loginType = (short)(serviceId | 0x2000);

        // A null list becomes an empty array, so ServerLoginMsg receives an array rather than
        // null.
        requestedIds = (desiredServices == null ? new int[0] : desiredServices);
        // Credentials and community are null here; connect turns the null community into an empty
        // string, and no status is sent at login.
        return loginWithCredentials(server, name, null, null, false);
    }

    public final synchronized boolean sendShortRequest(short msgType)
    {
        if(!isLoggedIn())
            return false;
        ShortRequestMsg requestMsg;
        try
        {
            requestMsg = new ShortRequestMsg(kernelId, msgType);
        }
        catch(IOException x)
        {
            return false;
        }
        return sendPacket(requestMsg, (byte)0);
    }

    public short getPrivacyMode()
    {
        return privacyMode;
    }

    public String getHost()
    {
        return host;
    }

    /**
     * A handler set here makes connect reuse it: if it is connected, connect gives this kernel a
     * fresh unique id and registers it; otherwise connect reports a dropped connection.
     */
    protected synchronized void setConnectionHandler(com.pelrara.sametime.community.kernel.connhandler.ConnectionHandler handler)
    {
        connectionHandler = handler;
    }

    public com.pelrara.sametime.community.kernel.connhandler.ConnectionHandler getConnectionHandler()
    {
        return connectionHandler;
    }

    final void handleSendToDenied(PipeInputStream message)
        throws IOException
    {
        // Java evaluates arguments left to right, so the reads follow the wire order: requestor
        // id, sender id, reason.
        onSendToDenied(message.readInt(), new STId(message), message.readInt());
    }

    final void handleSentTo(PipeInputStream message)
        throws IOException
    {
        // Same left-to-right read order: requestor, sender, original type and lengths, new type,
        // then the data bytes.
        onSentTo(message.readInt(), new STId(message), message.readInt(), message.readInt(), message.readInt(), message.readShort(), message.readBytes());
    }

    protected void onSetPrivacyDenied(int reason)
    {
        Debug.println(describe() + "onSetPrivacyDenied: reason = " + reason);
    }

    /**
     * Starts logged out with no handler, kernel id 0, encryption on and an empty channel table;
     * connectTimeout -1 is passed unchanged to each new handler.
     */
    protected VpKernel()
    {
        userInstance = null;
        majorVersion = 0;
        minorVersion = 0;
        address = null;
        host = null;
        userName = null;
        credentials = null;
        community = null;
        requestedIds = null;
        userStatus = null;
        version = 0;
        channels = new Hashtable();
        reloginOnRedirect = false;
        redirecting = false;
        server = null;
        serverKnown = false;
        kernelId = 0;
        connectionHandler = null;
        connections = null;
        connectTimeout = -1L;
        quickToken = null;
        quickTokenCacheTime = 0L;
        agreedKey = null;
        prevName = null;
        prevSavedCredentials = null;
        prevCommunity = null;
        loginId = null;
        lastDisconnectTime = 0L;
        lastAddress = null;
        location = null;
        prevLocation = null;
        sendStatusAtLogin = false;
        loginStatus = null;
        encryptionEnabled = true;
    }

    protected void onLogin()
    {
        Debug.println(describe() + "onLogin: UserInstance = " + userInstance + "\n");
    }

    final void handleAdminMessage(PipeInputStream message)
        throws IOException
    {
        // A malformed UTF string is logged and dropped instead of ending processing; other
        // IOExceptions still reach the caller of dispatchMessage.
        try
        {
            String adminMsg = message.readUTF();
            onAdminMessage(adminMsg);
        }
        catch(UTFDataFormatException exc)
        {
            Debug.println(describe() + "A bad admin message was received and ignored.");
        }
    }

    /**
     * Sends with id 0 whether or not logged in; a failure to build the message and the send result
     * are both ignored, so the caller gets no feedback.
     */
    public synchronized void sendAddRequestors(int addIds[])
    {
        try
        {
            AddRequestorsMsg addReq = new AddRequestorsMsg(0, addIds);
            sendPacket(addReq, (byte)0);
        }
        catch(IOException x)
        {
            return;
        }
    }

    final void handleCommunities(PipeInputStream message)
        throws IOException
    {
        // A negative count is rejected as malformed; a count of 0 gives the hook an empty array.
        int nCommunities = message.readInt();
        if(nCommunities < 0)
            throw new IOException("Invalid communities count");
        Vector communities = new Vector();
        for(int i = 0; i < nCommunities; i++)
            communities.addElement(message.readUTF());

        String communitiesList[] = new String[communities.size()];
        communities.copyInto(communitiesList);
        onCommunitiesMessage(communitiesList);
    }

    protected void onAdminMessage(String adminMsg)
    {
        Debug.println(describe() + "admin message receive: {" + adminMsg + "}");
    }

    public boolean isReloginOnRedirect()
    {
        return reloginOnRedirect;
    }

    /**
     * Honoured only by handleRedirect while kernelId is 0; for any other kernel id, handleRedirect
     * resets it to false.
     */
    public void setReloginOnRedirect(boolean relogin)
    {
        reloginOnRedirect = relogin;
    }

    /**
     * Returns false when not logged in or when the string message cannot be built.
     */
    public boolean sendString(String str)
    {
        if(!isLoggedIn())
            return false;
        StringMsg stringMsg;
        try
        {
            stringMsg = new StringMsg(kernelId, str);
        }
        catch(IOException x)
        {
            return false;
        }
        return sendPacket(stringMsg, (byte)0);
    }

    /**
     * Default implementation only logs the requestor, sender id, new type and data length.
     */
    protected void onSentTo(int requestorId, STId sender, int originalType, int originalLen, int newLen, short newType, byte msg[])
    {
        Debug.println(4, describe() + "SentTo: reqId = " + Integer.toHexString(requestorId) + ", from (id) = " + sender.getId() + ", msgType " + Integer.toHexString(newType) + ", data (len) = " + (msg == null ? "<None>" : Integer.toHexString(msg.length)));
    }

    protected void onSetPrivacyList(STPrivacyList privacyList)
    {
        Debug.print(describe() + "onSetPrivacyList: privacyList = " + (privacyList.isExcluding() ? "Excluding" : "Including") + " { ");
        // Each element is cast to STUser, so the list's enumeration must yield STUser objects.
        for(Enumeration elements = privacyList.elements(); elements.hasMoreElements();)
        {
            STId id = ((STUser)elements.nextElement()).getId();
            Debug.print("( " + id.getId() + ", " + id.getCommunityName() + ") ");
        }

        Debug.println("}");
    }

    /**
     * Prefix for log lines; shows kernelId, which stays 0 unless connect reused a connected
     * handler.
     */
    public String describe()
    {
        return "VPKernel(" + kernelId + ")";
    }

    /**
     * Like sendAddRequestors: sent with id 0 whether or not logged in, and every failure is
     * ignored.
     */
    public synchronized void sendRemoveRequestors(int addIds[])
    {
        try
        {
            RemoveRequestorsMsg removeReq = new RemoveRequestorsMsg(0, addIds);
            sendPacket(removeReq, (byte)0);
        }
        catch(IOException x)
        {
            return;
        }
    }

    /**
     * Maps password credentials (type 0) to type 4 and token credentials (type 1) to type 5,
     * builds AgreedKeyCredentials from the original data, the server package and the nonce, and
     * keeps its agreed key for a later quick relogin. The caller passes only types 0 and 1; any
     * other type trips the assertion.
     */
    private void upgradeCredentials(byte attPackage[], byte nonce[])
    {
        short currentType = credentials.getType();
        short credType = 0;
        if(currentType == 0)
            credType = 4;
        else
        if(currentType == 1)
            credType = 5;
        else
            Debug.stAssert(false);
        byte encCred[] = credentials.getData();
        AgreedKeyCredentials newCred = new AgreedKeyCredentials(credType, encCred, attPackage, nonce, RandomGenerator.getRandomGenerator());
        agreedKey = newCred.getAgreedKey();
        credentials = newCred;
    }

    public void onConnectionReset(com.pelrara.sametime.community.kernel.connhandler.ConnectionHandler csHandler)
    {
        // A reset is treated as a full logout: channel 0 closes the whole login with a fixed
        // reason code.
        closeChannel(0, -2147483623, null);
    }

    final void handlePrivacyMode(PipeInputStream message)
        throws IOException
    {
        // The stored mode is updated before the hook runs, so getPrivacyMode already returns the
        // new value inside it.
        privacyMode = message.readShort();
        onSetPrivacyMode(privacyMode);
    }

    protected void onCommunitiesMessage(String communities[])
    {
        Debug.println(describe() + "Communities message receive:");
        for(int i = 0; i < communities.length; i++)
            Debug.println(communities[i]);

    }

    protected void onSendToDenied(int requestorId, STId sender, int reason)
    {
        Debug.println(describe() + "SendToDenied: reqId = " + Integer.toHexString(requestorId) + ", from (id) = " + sender.getId() + ", reason = " + Integer.toHexString(reason));
    }

    /**
     * Parses the required fields first: user instance, privacy mode and list, and status; setting
     * userInstance makes isLoggedIn true. The rest is an optional tail, and if any part of it
     * cannot be read, all quick-relogin state is cleared, so buildLoginMessage will not try a
     * quick relogin with half-read data.
     */
    final void handleLoginSuccess(PipeInputStream message)
        throws IOException
    {
        userInstance = new STUserInstance(message);
        privacyMode = message.readShort();
        privacyList = new STPrivacyList(message, false);
        short userStatusType = message.readShort();
        int userStatusTime = message.readInt();
        String userStatusDescription = message.readUTF();
        userStatus = new STUserStatus(userStatusType, userStatusTime, userStatusDescription);
        // A server learned from a redirect is kept; otherwise it comes from the user instance. The
        // flag is then reset, so the next login starts without a known server.
        if(!serverKnown)
            server = userInstance.getServerId();
        serverKnown = false;
        try
        {
            m_serverMessage = message.readUTF();
            quickToken = message.readBytes();
            // Read as an int of seconds; buildLoginMessage adds it to lastDisconnectTime to decide
            // whether the token is still valid.
            quickTokenCacheTime = message.readInt();
            // Remembers who logged in, so a later connect with the same name, saved credentials
            // and community can use the quick token.
            prevName = userName;
            prevSavedCredentials = savedCredentials;
            prevCommunity = community;
            loginId = userInstance.getLoginId().getId();
            privacyList.loadRequestors(message);
        }
        catch(IOException x)
        {
            m_serverMessage = "";
            quickToken = null;
            quickTokenCacheTime = 0L;
            prevName = null;
            prevSavedCredentials = null;
            prevCommunity = null;
            loginId = null;
        }
        // The address and location of this login are saved for reconnect and for a quick relogin.
        lastAddress = address;
        prevLocation = location;
        // Hooks fire only after all state is stored, in the order login, privacy mode, privacy
        // list, status.
        onLogin();
        onSetPrivacyMode(privacyMode);
        onSetPrivacyList(privacyList);
        onSetStatus(userStatus);
    }

    /**
     * Stores the connections that connect passes to each new handler and always returns true; the
     * list is logged only at debug level 5.
     */
    public boolean setConnections(Connection protocols[])
    {
        if(Debug.isDebugLevel(5))
        {
            Debug.println("setConnectivity: list of connections to try:");
            for(int i = 0; i < protocols.length; i++)
            {
                ConnectionInfo connInfo = protocols[i].getConnectionInfo();
                Debug.println(i + " - " + connInfo.toString());
            }

            Debug.println("setConnectivity: end of connection list.");
        }
        connections = protocols;
        return true;
    }

    final void handleUserStatus(PipeInputStream message)
        throws IOException
    {
        // A status update from the server also becomes the status sent in the next encrypted
        // handshake, because loginStatus is overwritten too.
        loginStatus = userStatus = new STUserStatus(message);
        onSetStatus(userStatus);
    }

    /**
     * Returns true at once when logged in, and false when the name, saved credentials or host is
     * missing. Otherwise it restores the address and location from the last login success and
     * calls connect directly, so encryptionEnabled keeps its value, including false after a
     * fallback.
     */
    public final synchronized boolean reconnect()
    {
        if(isLoggedIn())
            return true;
        if(this.userName == null || this.savedCredentials == null || this.host == null)
            return false;
        this.address = this.lastAddress;
        this.location = this.prevLocation;
        return connect(this.host, this.userName, this.savedCredentials, this.community, true);
    }

    public void setLocation(String locName)
    {
        location = locName;
    }

    /**
     * Updates the name on the current user instance; a login success must already have set
     * userInstance.
     */
    final void handleSetUserName(PipeInputStream message)
        throws IOException
    {
        String newName = message.readUTF();
        userInstance.setName(newName);
        onSetUserName(newName);
    }

    final void handleUserNameDenied(PipeInputStream message)
        throws IOException
    {
        onSetUserNameDenied(message.readInt());
    }

    /**
     * Reads a count of channel ids, then the ids, the type and the data; a negative count is
     * rejected. The data is passed on as is, without decryption.
     */
    final void handleMultiSend(PipeInputStream message)
        throws IOException
    {
        int nIds = message.readInt();
        if(nIds < 0)
            throw new IOException("Invalid channel count");
        Vector ids = new Vector();
        for(int i = 0; i < nIds; i++)
            ids.addElement(new Integer(message.readInt()));

        int channelIds[] = new int[ids.size()];
        for(int i = 0; i < channelIds.length; i++)
            channelIds[i] = ((Integer)ids.elementAt(i)).intValue();

        onMultiSendOnChannel(channelIds, message.readShort(), message.readBytes());
    }

    /**
     * Encrypted data is decrypted with the channel's encryption state. A message for a channel not
     * in the table is dropped silently, and a decryption error, seen through getLastError, aborts
     * with an IOException.
     */
    final void handleSendOnChannel(PipeInputStream message)
        throws IOException
    {
        short msgType = message.readShort();
        byte data[] = message.readBytes();
        int channelId = message.getChannelId();
        if(message.isEncrypted())
        {
            Channel channel = (Channel)channels.get(new Integer(channelId));
            if(channel == null)
                return;

            data = com.pelrara.sametime.community.kernel.enc.ChannelEncryption.decrypt(data, channel.getEncryption());
            if(com.pelrara.sametime.community.kernel.enc.ChannelEncryption.getLastError() != 0)
                throw new IOException("Cannot decrypt message");
        }
        onSendOnChannel(channelId, msgType, data, message.isEncrypted());
    }

    /**
     * Completes a channel this kernel created with createChannel. The boolean before the creator
     * must be true; then the peer's encryption state and an optional priority are read. On failure
     * the channel is closed and reported as destroyed; on success onChannelCreated gets the
     * negotiated levels.
     */
    final void handleAcceptChannel(PipeInputStream message)
        throws IOException
    {
        int serviceId = message.readInt();
        int prType = message.readInt();
        int prVersion = message.readInt();
        byte encData[] = message.readBytes();
        if(!message.readBoolean())
            throw new IOException();
        STUserInstance creator = new STUserInstance(message);
        int channelId = message.getChannelId();
        Channel channel = (Channel)channels.get(new Integer(channelId));
        if(channel == null)
            throw new IOException("Accept on a non-existing channel");
        com.pelrara.sametime.community.kernel.enc.EncryptionState enc = channel.getEncryption();
        // The requested level is captured before readFrom overwrites the state, because
        // completeCreate needs both the old and the new values.
        EncLevel oldEnc = enc.getRequestedLevel();
        enc.setReceiverId(creator.getLoginId().getId());
        // The encryption block and priority are optional; if they cannot be read, the state and
        // priority stay as they were.
        try
        {
            enc.readFrom(message);
            byte newPrioLevel = message.readByte();
            // Priority only rises here: a channel at 3 stays at 3 if the peer answers 2, and
            // becomes 5 if it answers 5.
            if(newPrioLevel > channel.getPriority())
                channel.setPriority(newPrioLevel);
        }
        catch(IOException x) { }
        // completeCreate's result is translated by mapError, so the STError tests below see kernel
        // error codes.
        int reason = mapError(com.pelrara.sametime.community.kernel.enc.ChannelEncryption.completeCreate(oldEnc, enc));
        if(STError.VpkFailed(reason))
        {
            closeChannel(channelId, reason, null);
            onChannelDestroyed(channelId, reason, null);
            return;
        } else
        {
            onChannelCreated(channelId, serviceId, prType, prVersion, enc.getEncLevel(), enc.getMinEncLevel(), encData, creator, channel.getPriority());
            return;
        }
    }

    /**
     * Handles a channel opened by a peer. It skips fields it does not use, reads the creator and
     * the optional encryption, priority and trailing fields, registers the channel and its
     * listener, and then asks onAcceptChannel how to answer.
     */
    final void handleCreateChannel(PipeInputStream message)
        throws IOException
    {
        // Values read and discarded keep the stream aligned with the wire layout.
        message.readInt();
        int channelId = message.readInt();
        new STId(message);
        int serviceId = message.readInt();
        int prType = message.readInt();
        int prVersion = message.readInt();
        message.readInt();
        byte encData[] = message.readBytes();
        if(!message.readBoolean())
            throw new IOException();
        STUserInstance creator = new STUserInstance(message);
        com.pelrara.sametime.community.kernel.enc.EncryptionState enc = new com.pelrara.sametime.community.kernel.enc.EncryptionState(EncLevel.ENC_LEVEL_NONE);
        // Default priority 7 is used when the optional block is missing or the value is outside 0
        // to 15; for example, a received 20 or -1 becomes 7.
        byte priority = 7;
        try
        {
            enc.readFrom(message);
            message.readInt();
            message.readBoolean();
            message.readBytes();
            priority = message.readByte();
            if(priority > 15 || priority < 0)
            {
                priority = 7;
                Debug.println(3, "handleCreateChannel with invalid priority level, chnaging to default level");
            }
        }
        catch(IOException x)
        {
            if(Debug.isDebug())
                Debug.println(describe() + "handleCreateChannel: Couldn't read of of the " + "following: encData, snatching info, priority level");
        }
        // Creator and receiver ids bind the encryption state to both ends; the receiver is this
        // kernel's login id, so a login success must have been processed first.
        enc.setCreatorId(creator.getLoginId().getId());
        enc.setReceiverId(userInstance.getLoginId().getId());
        Channel channel = new Channel(channelId, enc, priority);
        // The channel is registered before the hook runs, so a deferred answer through
        // acceptChannel or closeChannel finds it.
        channels.put(new Integer(channelId), channel);
        connectionHandler.addListener(channelId, this);
        EncLevel minEncLevel = enc.getRequestedLevel();
        // Passed as null, and Java passes the array reference by value, so the hook cannot supply
        // reply data through it; acceptChannel below receives null.
        byte response[] = null;
        int respStatus = onAcceptChannel(channelId, serviceId, prType, prVersion, minEncLevel, encData, response, creator, priority);
        // 1 means the answer is given later through acceptChannel or closeChannel
        if(1 == respStatus)
            return;
        // Any success code other than 1 accepts at once; a failure code removes the channel and
        // its listener, then sends a destroy carrying that code.
        if(STError.VpkSucceeded(respStatus))
        {
            acceptChannel(channelId, serviceId, prType, prVersion, minEncLevel, response, creator, priority);
            return;
        } else
        {
            channels.remove(new Integer(channelId));
            connectionHandler.removeListener(channelId);
            closeChannel(channelId, respStatus, null);
            return;
        }
    }

    /**
     * Every outgoing message goes through here; returns false when there is no handler, for
     * example before connect or after logout.
     */
    private final synchronized boolean sendPacket(VpkMessage packet, byte priority)
    {
        if(connectionHandler != null)
            return connectionHandler.send(packet, priority);
        else
            return false;
    }

    protected void onAckVisibilityRequested(STUser requestors[])
    {
        // Default implementation only logs the id and community of each new requestor.
        Debug.print(describe() + "onAckVisibilityRequested");
        Debug.print(" requestors list = { ");
        for(int i = 0; i < requestors.length; i++)
        {
            STId id = requestors[i].getId();
            Debug.print("( " + id.getId() + ", " + id.getCommunityName() + ") ");
        }

        Debug.println("}");
    }

    /**
     * Returns false when not logged in or when the message cannot be built.
     */
    public final synchronized boolean sendTo(int originalType, STId destination, int destType)
    {
        if(!isLoggedIn())
            return false;
        SendToMsg sendTo;
        try
        {
            sendTo = new SendToMsg(kernelId, originalType, destination, destType);
        }
        catch(IOException x)
        {
            return false;
        }
        return sendPacket(sendTo, (byte)0);
    }

    /**
     * Opens a channel to loginId; a null target becomes an id with an empty id and community.
     * Encryption is set up before anything is sent, and a failure is reported through
     * onChannelDestroyed without sending. The channel and listener are registered only after the
     * message is built, so a build failure leaves no entry. The request goes at priority 0
     * whatever prioLevel is.
     */
    public final synchronized boolean createChannel(int channelId, STId loginId, int serviceId, int prType, int prVersion, EncLevel minEncLevel, byte encData[], int newMessageType, byte prioLevel)
    {
        if(!isLoggedIn() || connectionHandler == null)
            return false;
        if(loginId == null)
            loginId = new STId("", "");
        Channel channel = new Channel(channelId, minEncLevel, prioLevel);
        com.pelrara.sametime.community.kernel.enc.EncryptionState enc = channel.getEncryption();
        enc.setCreatorId(userInstance.getLoginId().getId());
        int reason = mapError(com.pelrara.sametime.community.kernel.enc.ChannelEncryption.initCreate(enc));
        if(STError.VpkFailed(reason))
        {
            onChannelDestroyed(channelId, reason, null);
            return false;
        }
        CreateChannelMsg createChannel;
        try
        {
            createChannel = new CreateChannelMsg(kernelId, channelId, loginId, serviceId, prType, prVersion, newMessageType, encData, enc, prioLevel);
        }
        catch(IOException e)
        {
            return false;
        }
        channels.put(new Integer(channelId), channel);
        connectionHandler.addListener(channelId, this);
        return sendPacket(createChannel, (byte)0);
    }

    /**
     * Called by the handler once connected. Fills in the address and location if still unset, then
     * sends a plain handshake only for a non-zero kernel id; kernel 0 already gave its first
     * message to the handler in connect. If the send fails, the whole login is closed.
     */
    public void onConnectionReady(com.pelrara.sametime.community.kernel.connhandler.ConnectionHandler csHandler)
    {
        if(address == null)
            address = getLocalAddress();
        if(location == null)
            location = getLocalHostName();
        Debug.println(4, describe() + ": IP sent on handshake: " + (address != null ? address.getHostAddress() : null) + " Location: " + location);
        if(kernelId != 0)
        {
            HandshakeMsg loginMsg = buildLoginMessage(false);
            if(!sendPacket(loginMsg, (byte)0))
                closeChannel(0, -2147483623, null);
        }
    }

    /**
     * Passkey credentials are type 3, hold an empty UTF string and set bit 0x800 of the login
     * type. A null user name becomes an empty string, which buildLoginMessage needs because it
     * calls userName.equals.
     */
    public synchronized boolean loginWithPasskey(String host, String userName, String community)
    {
        boolean retVal = false;
        if(userName == null)
            userName = "";
        try
        {
            NdrOutputStream dout = new NdrOutputStream();
            dout.writeUTF("");
            Credentials passKeyCred = new Credentials((short)3, dout.toByteArray());
            loginType |= 0x800;
            retVal = loginWithCredentials(host, userName, passKeyCred, community, true);
        }
        catch(IOException ioex) { }
        return retVal;
    }

    /**
     * Returns false when not logged in or when the refresh message cannot be built.
     */
    public boolean sendRefresh()
    {
        if(!isLoggedIn())
            return false;
        RefreshMsg refreshMsg;
        try
        {
            refreshMsg = new RefreshMsg(kernelId);
        }
        catch(IOException x)
        {
            return false;
        }
        return sendPacket(refreshMsg, (byte)0);
    }

    final void handleMultiCast(PipeInputStream message)
        throws IOException
    {
        // Expects the broadcast flag to be true. Any exception from parsing or from the hook is
        // printed and swallowed, so a bad multicast never reaches the caller of dispatchMessage.
        try
        {
            boolean broadcast = message.readBoolean();
            com.pelrara.sametime.core.util.Debug.stAssert(broadcast);
            onMultiCast(new STUserInstance(message), message.readShort(), message.readBytes());
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * The trailing data is optional and stays null if absent. A destroy for channel 0 or this
     * kernel's id ends the whole login through closeChannel; any other id removes that channel and
     * its listener and calls onChannelDestroyed without sending anything back.
     */
    final void handleDestroyChannel(PipeInputStream message)
        throws IOException
    {
        int reason = message.readInt();
        byte data[] = null;
        try
        {
            data = message.readBytes();
        }
        catch(IOException exc) { }
        if(message.getChannelId() == 0 || message.getChannelId() == kernelId)
        {
            closeChannel(0, reason, data);
            return;
        } else
        {
            channels.remove(new Integer(message.getChannelId()));
            if(connectionHandler != null)
                connectionHandler.removeListener(message.getChannelId());
            onChannelDestroyed(message.getChannelId(), reason, data);
            return;
        }
    }

    /**
     * Completes the Diffie-Hellman exchange started by buildKeyMessage, turns the agreed value
     * into a 16-byte key for the connection, then sends a handshake built as encrypted so it may
     * carry the login status.
     */
    final void handleKeyAgreement(PipeInputStream message)
        throws IOException
    {
        byte serverKey[] = message.readBytes();
        com.pelrara.sametime.core.util.Debug.stAssert(privateKey != null);
        byte agreedKey[] = diffieHellman.generateAgreedValue(privateKey, serverKey);
        Debug.println(5, "---------->Connection agreed key = ");
        Debug.printByte(5, agreedKey);
        // Zero-filled so that an agreed value shorter than 16 bytes is padded at the front.
        byte aesKey[] = new byte[16];
        for(int i = 0; i < aesKey.length; i++)
            aesKey[i] = 0;

        // Take at most the last 16 bytes of the agreed value, right-aligned in the key
        int destPos = 0;
        int len;
        int srcPos;
        if(16 >= agreedKey.length)
        {
            srcPos = 0;
            len = agreedKey.length;
        } else
        {
            srcPos = agreedKey.length - 16;
            len = 16;
        }
        // Example: a 128-byte value copies bytes 112 to 127 into positions 0 to 15; a 10-byte
        // value is copied into positions 6 to 15 behind six zero bytes.
        destPos = 16 - len;
        System.arraycopy(agreedKey, srcPos, aesKey, destPos, len);
        Debug.println(4, "Switching on connection encrypting - server public key = ");
        Debug.printByte(4, serverKey);
        // The key is given to the handler before the handshake is passed to it; a failed send
        // closes the whole login.
        connectionHandler.setEncryptionKey(aesKey);
        HandshakeMsg loginMessage = buildLoginMessage(true);
        if(!sendPacket(loginMessage, (byte)0))
            closeChannel(0, -2147483623, null);
    }

    /**
     * Logged in means a login success has set userInstance; handleDisconnect and
     * onConnectionDropped set it back to null.
     */
    public boolean isLoggedIn()
    {
        if(userInstance == null)
            return false;
        else
            return true;
    }

    protected void onMultiSendOnChannel(int chIds[], short msgType, byte msg[])
    {
        // Default implementation only logs the message type.
        Debug.println(4, describe() + "onMultiSendOnChannel" + " msgType = " + msgType);
    }

    protected void onSendOnChannel(int channelId, short msgType, byte msg[], boolean encrypted)
    {
        if(Debug.isDebug())
            Debug.println(4, describe() + "onSendOnChannel chId = " + channelId + " msgType = " + msgType + " encrypted = " + encrypted);
    }

    /**
     * Default implementation defers the answer by returning 1. A subclass can return a success
     * code to accept at once or a failure code to reject, as handleCreateChannel shows.
     */
    protected int onAcceptChannel(int chId, int serviceId, int prType, int prVersion, EncLevel encLevel, byte msg[], byte respData[], STUserInstance from, byte prioLevel)
    {
        if(Debug.isDebug())
            Debug.println(describe() + "Accept channel: chId = " + Integer.toHexString(chId) + ", serviceType = " + Integer.toHexString(serviceId) + ", prType = " + Integer.toHexString(prType) + ", prVersion = " + Integer.toHexString(prVersion) + ", encLevel = " + Integer.toHexString(encLevel.getValue()) + ", creator user Instance = " + from + " Priority = " + prioLevel);
        return 1;
    }

    protected void onChannelCreated(int chId, int serviceId, int prType, int prVersion, EncLevel encLevel, EncLevel minEncLevel, byte msg[], STUserInstance to, byte prioLevel)
    {
        if(Debug.isDebug())
            Debug.println(describe() + "Channel created: chId = " + Integer.toHexString(chId) + ", serviceType = " + Integer.toHexString(serviceId) + ", prType = " + Integer.toHexString(prType) + ", prVersion = " + Integer.toHexString(prVersion) + ", encLevel = " + encLevel.getValue() + ", minEncLevel = " + minEncLevel.getValue() + ", data len = " + (msg == null ? "<None>" : Integer.toHexString(msg.length)) + ", remote User Instance = " + to + ", Priority = " + prioLevel);
    }

    /**
     * Returns false when not logged in or when the message cannot be built.
     */
    public boolean sendToObjects(STObject to[], short m_type, byte data[])
    {
        if(!isLoggedIn())
            return false;
        SendToObjectsMsg sendReq;
        try
        {
            sendReq = new SendToObjectsMsg(kernelId, to, m_type, data);
        }
        catch(IOException exc)
        {
            return false;
        }
        return sendPacket(sendReq, (byte)0);
    }

    /**
     * Bundling happens only when the user instance's login type has bit 0x2000 and the data is not
     * encrypted. Otherwise each channel is sent separately, and the result is true only if every
     * send succeeded.
     */
    public final synchronized boolean sendMultiOnChannel(int chIds[], short msgType, byte msg[], boolean encrypted)
    {
        if(!isLoggedIn())
            return false;
        boolean channelsToBundle = (userInstance.getLoginType() & 0x2000) != 0;
        boolean success = true;
        if(!channelsToBundle || encrypted)
        {
            for(int i = 0; i < chIds.length; i++)
                success &= sendOnChannel(chIds[i], msgType, msg, encrypted);

            return success;
        }
        try
        {
            // Group the channels by priority and send one bundled message per priority
            int bucketPerPriority[][] = new int[16][chIds.length];
            // Each row is sized to hold every id, so it cannot overflow. Example: channels 10 and
            // 11 at priority 3 and channel 12 at priority 0 give row 3 = {10, 11} and row 0 =
            // {12}, so two bundled messages are sent, at priorities 0 and 3.
            int bucketNumPerPriority[] = new int[16];
            for(int i = 0; i < chIds.length; i++)
            {
                Channel channel = (Channel)channels.get(new Integer(chIds[i]));
                // Unknown channels and out-of-range priorities fall back to a single
                // sendOnChannel, which returns false for an unknown id.
                if(channel == null || channel.getPriority() < 0 || channel.getPriority() > 15)
                {
                    success &= sendOnChannel(chIds[i], msgType, msg, encrypted);
                    continue;
                }
                byte priority = channel.getPriority();
                bucketPerPriority[priority][bucketNumPerPriority[priority]++] = chIds[i];
            }

            // Each non-empty row is trimmed to its count and sent once, with the row index as the
            // packet priority.
            for(int i = 0; i < bucketPerPriority.length; i++)
            {
                if(bucketNumPerPriority[i] > 0)
                {
                    int ids[] = new int[bucketNumPerPriority[i]];
                    System.arraycopy(bucketPerPriority[i], 0, ids, 0, bucketNumPerPriority[i]);
                    MultiSendOnChannelMsg sendOnChannel = new MultiSendOnChannelMsg(ids, msgType, msg);
                    success &= sendPacket(sendOnChannel, (byte)i);
                }
            }

            return success;
        }
        catch(IOException exc)
        {
            success = false;
        }
        return success;
    }

    /**
     * Creates fresh Diffie-Hellman state and a new private key on each call, so every encrypted
     * connect uses a new key pair; the private key is kept for handleKeyAgreement. A failed build
     * returns null after the assertion.
     */
    private KeyExchangeMsg buildKeyMessage()
    {
        diffieHellman = new DiffieHellman(DiffieHellman.Default_Modulus, DiffieHellman.Default_Base);
        Random rand = RandomGenerator.getRandomGenerator();
        privateKey = diffieHellman.generatePrivateKey(rand);
        byte myPublicKey[] = diffieHellman.generatePublicKey(privateKey);
        KeyExchangeMsg keyMsg = null;
        try
        {
            keyMsg = new KeyExchangeMsg(myPublicKey);
        }
        catch(IOException ex)
        {
            Debug.stAssert(false);
        }
        return keyMsg;
    }

    /**
     * Answers a channel offered through handleCreateChannel. The channel must still be in the
     * table; otherwise onChannelDestroyed is reported with a fixed code. The encryption state is
     * set up for the requested level, and a failure closes the channel. onChannelCreated fires
     * before the accept message is sent, and a failure to build that message closes the channel.
     */
    public final synchronized boolean acceptChannel(int chId, int serviceId, int prType, int prVersion, EncLevel encLevel, byte msg[], STUserInstance from, byte prioLevel)
    {
        if(!isLoggedIn())
            return false;
        Channel channel = (Channel)channels.get(new Integer(chId));
        if(channel == null)
        {
            onChannelDestroyed(chId, -2147483647, null);
            return false;
        }
        com.pelrara.sametime.community.kernel.enc.EncryptionState enc = channel.getEncryption();
        int encResult = mapError(com.pelrara.sametime.community.kernel.enc.ChannelEncryption.initAccept(encLevel, enc));
        if(STError.VpkFailed(encResult))
        {
            closeChannel(chId, encResult, null);
            return false;
        }
        // Priority only rises: the higher of the local and the requested priority is kept and sent
        // in the accept.
        if(prioLevel > channel.getPriority())
            channel.setPriority(prioLevel);
        onChannelCreated(chId, serviceId, prType, prVersion, enc.getEncLevel(), enc.getMinEncLevel(), msg, from, channel.getPriority());
        AcceptChannelMsg acceptChannel;
        try
        {
            acceptChannel = new AcceptChannelMsg(chId, serviceId, prType, prVersion, msg, enc, channel.getPriority());
        }
        catch(IOException exc)
        {
            closeChannel(chId, -2147483623, null);
            return false;
        }
        return sendPacket(acceptChannel, (byte)0);
    }

    /**
     * Clears the session state except the name, saved credentials, host, community and
     * quick-relogin fields, and records the disconnect time. One reason code, while encryption is
     * still enabled, triggers a single retry without encryption instead of onLogout; it cannot
     * repeat, because encryptionEnabled is then false.
     */
    public synchronized void handleDisconnect(int clientId, com.pelrara.sametime.community.kernel.connhandler.ConnectionHandler connectionHandler)
    {
        // The parameter shadows the field: the handler passed in is unregistered, and the field is
        // cleared on the next line.
        connectionHandler.unregister(kernelId);
        this.connectionHandler = null;
        userInstance = null;
        majorVersion = 0;
        minorVersion = 0;
        credentials = null;
        userStatus = null;
        server = null;
        channels.clear();
        address = null;
        location = null;
        // Stored in seconds to match quickTokenCacheTime in buildLoginMessage's expiry check.
        lastDisconnectTime = (new Date().getTime()) / 1000L;
        if(encryptionEnabled && clientId == -2147483136)
        {
            encryptionEnabled = false;
            Debug.println(3, "Trying to connect w/out encryption");
            // connect is called directly rather than through loginWithCredentials, which would
            // switch encryption back on.
            connect(host, userName, savedCredentials, community, true);
            return;
        } else
        {
            onLogout(clientId);
            return;
        }
    }

    /**
     * Same as loginWithPassword, but builds type-1 credentials from the token.
     */
    public synchronized boolean loginWithToken(String host, String userName, String token, String community)
    {
        boolean retVal = false;
        try
        {
            NdrOutputStream dout = new NdrOutputStream();
            dout.writeUTF(token);
            Credentials tokenCred = new Credentials((short)1, dout.toByteArray());
            loginType &= 0xffffd7ff;
            retVal = loginWithCredentials(host, userName, tokenCred, community, true);
        }
        catch(IOException ioex) { }
        return retVal;
    }

    /**
     * Returns false when not logged in or when the privacy message cannot be built.
     */
    public final synchronized boolean sendPrivacyList(STPrivacyList newPrivacyList)
    {
        if(!isLoggedIn())
            return false;
        SetPrivacyListMsg privacyMsg;
        try
        {
            privacyMsg = new SetPrivacyListMsg(kernelId, newPrivacyList);
        }
        catch(IOException x)
        {
            return false;
        }
        return sendPacket(privacyMsg, (byte)0);
    }

    /**
     * Returns a clone, so callers cannot change the stored list; null before the first login
     * success or privacy update.
     */
    public STPrivacyList getPrivacyList()
    {
        if(privacyList == null)
            return null;
        return (STPrivacyList)privacyList.clone();
    }

    /**
     * Returns false when not logged in or when the message cannot be built.
     */
    public final synchronized boolean sendMessageTo(int originalType, STId destination, int destType, int originalLen, int newLen, short newType, byte msg[])
    {
        if(!isLoggedIn())
            return false;
        SendMessageToMsg sendReq;
        try
        {
            sendReq = new SendMessageToMsg(kernelId, originalType, destination, destType, originalLen, newLen, newType, msg);
        }
        catch(IOException exc)
        {
            return false;
        }
        return sendPacket(sendReq, (byte)0);
    }

    /**
     * Entry point from the connection handler for every message addressed to this kernel; it
     * routes by message type to exactly one handle method. Unknown types trip the assertion and
     * are not handled, and IOExceptions from the handlers reach the caller.
     */
    public void dispatchMessage(PipeInputStream message)
        throws IOException
    {
        if(Debug.isDebug())
            Debug.println(5, describe() + ": Received message " + message.getMessageType());
        switch(message.getMessageType())
        {
        case -32768: 
            handleServerHello(message);
            break;

        case -32767: 
            handleLoginSuccess(message);
            break;

        case 30: // '\036'
            handleSetUserName(message);
            break;

        case 31: // '\037'
            handleUserNameDenied(message);
            break;

        case 25: // '\031'
            handleAdminMessage(message);
            break;

        case 9: // '\t'
            handleUserStatus(message);
            break;

        case 11: // '\013'
            handlePrivacyList(message);
            break;

        case 10: // '\n'
            handlePrivacyMode(message);
            break;

        case 12: // '\f'
            handlePrivacyDenied(message);
            break;

        case 26: // '\032'
            handleCommunities(message);
            break;

        case 37: // '%'
            handleKeyAgreement(message);
            break;

        case 34: // '"'
            handleMultiCast(message);
            break;

        case 2: // '\002'
            handleCreateChannel(message);
            break;

        case 6: // '\006'
            handleAcceptChannel(message);
            break;

        case 7: // '\007'
            handleSentTo(message);
            break;

        case 8: // '\b'
            handleSendToDenied(message);
            break;

        case 4: // '\004'
            handleSendOnChannel(message);
            break;

        case 5: // '\005'
            handleMultiSend(message);
            break;

        case 3: // '\003'
            handleDestroyChannel(message);
            break;

        case 24: // '\030'
            handleRedirect(message);
            break;

        case 17: // '\021'
            handleServiceSensed(message);
            break;

        default:
            Debug.stAssert(false);
            break;
        }
    }

    protected void onVisibilityCancelled(STUser cancellers[])
    {
        // Default implementation only logs the id and community of each canceller.
        Debug.print(describe() + "onVisibilityCancelled");
        Debug.print(" requestors list = { ");
        for(int i = 0; i < cancellers.length; i++)
        {
            STId id = cancellers[i].getId();
            Debug.print("( " + id.getId() + ", " + id.getCommunityName() + ") ");
        }

        Debug.println("}");
    }

    /**
     * Unlike handleDisconnect, this keeps the credentials, version, server, status and address,
     * and it reports a fixed reason code through onLogout.
     */
    public void onConnectionDropped(com.pelrara.sametime.community.kernel.connhandler.ConnectionHandler csHandler)
    {
        csHandler.unregister(kernelId);
        connectionHandler = null;
        userInstance = null;
        channels.clear();
        onLogout(-2147483129);
    }

    final void handleServiceSensed(PipeInputStream message)
        throws IOException
    {
        // The service id is the only field read; it is passed straight to the hook.
        onServiceSensed(message.readInt());
    }

    protected void onSetStatus(STUserStatus userStatus)
    {
        Debug.println(describe() + "onSetStatus: type = " + Integer.toHexString(userStatus.getStatusType()) + ", time = " + userStatus.getTime() + ", description = " + userStatus.getStatusDescription());
    }

    /**
     * Returns false when not logged in or when the status message cannot be built.
     */
    public final synchronized boolean sendStatus(STUserStatus newStatus)
    {
        if(!isLoggedIn())
            return false;
        SetStatusMsg userStatusMsg;
        try
        {
            userStatusMsg = new SetStatusMsg(kernelId, newStatus);
        }
        catch(IOException e)
        {
            return false;
        }
        return sendPacket(userStatusMsg, (byte)0);
    }

    /**
     * Any failure to resolve the local host gives null instead of an exception.
     */
    public InetAddress getLocalAddress()
    {
        InetAddress address = null;
        try
        {
            address = InetAddress.getLocalHost();
        }
        catch(Exception e)
        {
            return null;
        }
        return address;
    }

    /**
     * Takes effect only for handshakes built as encrypted: in handleKeyAgreement, or in connect
     * with encryption off when the sendStatus argument is true.
     */
    public void setStatusForLogin(boolean send, STUserStatus status)
    {
        sendStatusAtLogin = send;
        loginStatus = status;
    }

    protected void onSetPrivacyMode(short privacyMode)
    {
        Debug.println(describe() + "onSetPrivacyMode: privacyMode = " + Integer.toHexString(privacyMode));
    }

    /**
     * Closes the whole login with the given reason; returns closeChannel's result, which is true
     * only when a handler existed.
     */
    public final synchronized boolean logoutWithReason(int reason)
    {
        return closeChannel(0, reason, null);
    }

    /**
     * When closeChannel returns false, no handler existed, so onLogout(0) is called here; when it
     * returns true, the logout is left to the teardown closeChannel started.
     */
    public synchronized boolean logout()
    {
        boolean onLogoutAlreadyCalled = closeChannel(0, 0, null);
        if(!onLogoutAlreadyCalled)
            onLogout(0);
        return onLogoutAlreadyCalled;
    }

    public STServer getServer()
    {
        return server;
    }

    public STUserStatus getUserStatus()
    {
        return userStatus;
    }

    /**
     * Returns null when no handler exists.
     */
    public synchronized ConnectionInfo getConnectionInfo2()
    {
        if(connectionHandler == null)
            return null;
        else
            return connectionHandler.getConnectionInfo();
    }

    public STUserInstance getUserInstance()
    {
        return userInstance;
    }

    final void handlePrivacyDenied(PipeInputStream message)
        throws IOException
    {
        onSetPrivacyDenied(message.readInt());
    }

    protected void onSetUserNameDenied(int reason)
    {
        Debug.println(describe() + "onSetUserNameDenied: reason = " + reason);
    }

    /**
     * Translates encryption results 0 to 4 into kernel error codes: 0 stays 0, and any other value
     * maps to one catch-all code. Callers then test the result with STError.VpkFailed.
     */
    private int mapError(int encResult)
    {
        switch(encResult)
        {
        case 0: // '\0'
            encResult = 0;
            break;

        case 2: // '\002'
            encResult = -2147483617;
            break;

        case 3: // '\003'
            encResult = -2147483616;
            break;

        case 4: // '\004'
            encResult = -2147483615;
            break;

        case 1: // '\001'
            encResult = -2147483618;
            break;

        default:
            encResult = -2147483619;
            break;
        }
        return encResult;
    }

    protected void onAckVisibilityAccepted(STUser addedPeople[])
    {
        Debug.print(describe() + "onAckVisibilityAccepted");
        Debug.print(" requestors list = { ");
        for(int i = 0; i < addedPeople.length; i++)
        {
            STId id = addedPeople[i].getId();
            Debug.print("( " + id.getId() + ", " + id.getCommunityName() + ") ");
        }

        Debug.println("}");
    }

    protected void onLogout(int reason)
    {
        Debug.println(describe() + "onLogout: reason = " + Integer.toHexString(reason));
    }

    /**
     * Builds the handshake and tries a quick relogin when the last successful login used the same
     * name, saved credentials and community and the cached token has not expired. Example:
     * disconnect at 1000, cache time 600, now 1500 allows it, now 1700 does not. Status is
     * included only when built as encrypted.
     */
    private HandshakeMsg buildLoginMessage(boolean isEncrypted)
    {
        STUserStatus initialUserStatus = null;
        boolean sendStatus = false;
        String savedLoginId = null;
        byte savedQuickToken[] = null;
        long currentTime = (new Date().getTime()) / 1000L;
        HandshakeMsg loginMsg = null;
        Debug.println("m_name = " + userName + "m_prevCommunity = " + prevCommunity + "m_prevLoginId = " + loginId + "m_prevAgreedKey = " + agreedKey + "m_quickTokenEncrypted = " + quickToken + "m_quickTokenCacheTime = " + quickTokenCacheTime);
        // Quick relogin is only possible with the same user and a still valid cached token
        if(userName.equals(prevName) && savedCredentials != null && savedCredentials.equals(prevSavedCredentials) && community.equals(prevCommunity) && loginId != null && agreedKey != null && quickToken != null && quickTokenCacheTime != 0L && lastDisconnectTime + quickTokenCacheTime > currentTime)
        {
            // The quick token is decrypted with the agreed key to recover the login key, which is
            // sent back behind a random int and followed by the login id, all encrypted again with
            // the same key.
            byte loginKey[] = RC2Cipher.decryptOT(quickToken, agreedKey, 16);
            try
            {
                NdrOutputStream dout = new NdrOutputStream();
                dout.writeInt(RandomGenerator.getRandomGenerator().nextInt());
                dout.write(loginKey);
                dout.writeUTF(loginId);
                savedQuickToken = RC2Cipher.encryptOT(dout.toByteArray(), agreedKey, 16);
                savedLoginId = loginId;
                Debug.println(3, "VpKernel: Attempting quick relogin");
                // A quick relogin reuses the address of the last successful login.
                address = lastAddress;
            }
            catch(IOException ioex) { }
        }
        try
        {
            if(isEncrypted)
            {
                initialUserStatus = loginStatus;
                sendStatus = sendStatusAtLogin;
            }
            // savedLoginId and savedQuickToken stay null when no quick relogin is possible, which
            // gives an ordinary handshake.
            loginMsg = new HandshakeMsg(kernelId, (short)30, (short)7000, loginType, address, savedLoginId, savedQuickToken, location, sendStatus, initialUserStatus);
        }
        catch(IOException ioex)
        {
            // On a build failure the assertion trips and null is returned.
            Debug.stAssert(false);
        }
        return loginMsg;
    }

    protected void onMultiCast(STUser from, short msgType, byte msg[])
    {
        // Default implementation only logs the message type.
        Debug.println(describe() + "MultiCast message received, type: " + "{" + msgType + "}");
    }

    public int getVersion()
    {
        return version;
    }

    /**
     * Keeps only the first label of the local host name: alpha.beta gives alpha, while a name
     * without a dot, or one starting with a dot, is kept whole. Returns null when the local
     * address is unknown.
     */
    private String getLocalHostName()
    {
        String locationName = null;
        InetAddress address = getLocalAddress();
        if(address != null)
        {
            locationName = address.getHostName();
            if(locationName != null)
            {
                int dotIndex = locationName.indexOf('.');
                if(dotIndex > 0)
                    locationName = locationName.substring(0, dotIndex);
            }
        }
        return locationName;
    }

    /**
     * Reads the new host. Relogin on redirect is honoured only for kernel id 0, through
     * loginWithCredentials, which returns at once if already logged in. Otherwise the optional
     * server name is recorded if no server is known yet, redirecting is set so the next server
     * hello sends no login request, and an acknowledgement is sent.
     */
    final void handleRedirect(PipeInputStream message)
        throws IOException
    {
        String host;
        host = message.readUTF();
        if(kernelId != 0)
            reloginOnRedirect = false;
        if(reloginOnRedirect)
        {
            Debug.println(describe() + "Re-login to " + host);
            loginWithCredentials(host, userName, credentials, community, true);
        } else
        {
            Debug.println(describe() + "Login redirected by the server to " + host);
            if(!serverKnown)
            {
                try
                {
                    String serverName = message.readUTF();
                    STLoginId id = new STLoginId(serverName, "");
                    server = new STServer(id, "", "");
                }
                catch(IOException e1)
                {
                    Debug.println(3, describe() + "connecting server data unavailable");
                }
                // Set even when the server name could not be read, so the next login success keeps
                // the server as recorded here, which may still be null.
                serverKnown = true;
            }
            redirecting = true;
            RedirectAckMsg redirAck = new RedirectAckMsg(kernelId);
            sendPacket(redirAck, (byte)0);
        }
        return;
    }

    protected void onSetUserName(String newName)
    {
        Debug.println(describe() + "onSetUserName: new name = " + newName);
    }

    protected void onServiceSensed(int serviceId)
    {
        Debug.println(describe() + "Service sensed: serviceType = " + serviceId);
    }

    /**
     * An address set here goes into the next handshake; handleDisconnect clears it.
     */
    public void setAddress(InetAddress ia)
    {
        address = ia;
    }

    public InetAddress getAddress()
    {
        return address;
    }

    protected void onChannelDestroyed(int chId, int reason, byte msg[])
    {
        if(Debug.isDebug())
            Debug.println(describe() + "Channel destroyed: chId = " + Integer.toHexString(chId) + ", reason = " + Integer.toHexString(reason) + ", data len = " + (msg == null ? "<None>" : Integer.toHexString(msg.length)));
    }

    /**
     * Returns true at once if logged in; otherwise switches encryption back on, so each fresh
     * login starts with a key exchange, then connects.
     */
    public final synchronized boolean loginWithCredentials(String host, String userName, Credentials credentials, String community, boolean sendStatus)
    {
        if(isLoggedIn())
        {
            return true;
        } else
        {
            encryptionEnabled = true;
            return connect(host, userName, credentials, community, sendStatus);
        }
    }

    /**
     * Stores the login parameters, with a null community as an empty string, then takes one of
     * three paths. With no handler, a new one is made for kernel id 0, given the first message and
     * connected. With a connected handler, the kernel gets a new unique id and sends its handshake
     * through onConnectionReady. With a disconnected handler, the drop is reported. Returns true
     * in every case.
     */
    private final synchronized boolean connect(String host, String userName, Credentials credentials, String community, boolean sendStatus)
    {
        if(isLoggedIn())
        {
            return true;
        } else
        {
            this.userName = userName;
            this.credentials = credentials;
            // Keeps the credentials as given, because handleServerHello may replace credentials
            // with an upgraded form; reconnect and the quick-relogin check use the saved ones.
            this.savedCredentials = credentials;
            this.host = host;
            this.community = community != null ? community : "";
            if(connectionHandler == null)
            {
                Debug.stAssert(kernelId == 0);
                if(address == null)
                    address = getLocalAddress();
                if(location == null)
                    location = getLocalHostName();
                VpkMessage loginRequest;
                // With encryption the first message is a key exchange and the handshake follows in
                // handleKeyAgreement; without it, the handshake is sent at once.
                if(encryptionEnabled)
                    loginRequest = buildKeyMessage();
                else
                    loginRequest = buildLoginMessage(sendStatus);
                connectionHandler = new com.pelrara.sametime.community.kernel.connhandler.ConnectionHandler();
                // Registered before connecting so that messages for id 0 reach dispatchMessage.
                connectionHandler.addListener(kernelId, this);
                connectionHandler.setTimeout(connectTimeout);
                connectionHandler.connect(host, connections, loginRequest);
            } else
            if(connectionHandler.isConnected())
            {
                kernelId = STCompPart.getUniqueId();
                connectionHandler.addListener(kernelId, this);
                onConnectionReady(connectionHandler);
            } else
            {
                onConnectionDropped(connectionHandler);
            }
            return true;
        }
    }

    /**
     * Channel 0 is the login itself and cannot carry data. A channel whose state forces encryption
     * always gets the encrypted flag, but the data is encrypted only when the state can encrypt;
     * the packet goes at the channel's priority.
     */
    public final synchronized boolean sendOnChannel(int chId, short msgType, byte msg[], boolean encrypted)
    {
        if(!isLoggedIn() || chId == 0)
            return false;
        Channel channel = (Channel)channels.get(new Integer(chId));
        if(channel == null)
            return false;
        com.pelrara.sametime.community.kernel.enc.EncryptionState enc = channel.getEncryption();
        encrypted |= enc.isEncryptionForced();
        byte encInputMsg[] = msg;
        if(encrypted && enc.canEncrypt())
            encInputMsg = com.pelrara.sametime.community.kernel.enc.ChannelEncryption.encrypt(encInputMsg, enc);
        SendOnChannelMsg sendOnChannel;
        try
        {
            sendOnChannel = new SendOnChannelMsg(chId, msgType, encInputMsg, encrypted);
        }
        catch(IOException exc)
        {
            return false;
        }
        return sendPacket(sendOnChannel, channel.getPriority());
    }

    /**
     * Closes one channel or, for id 0 or kernelId, the whole login. For the whole login a destroy
     * is sent, then the handler is closed for kernel 0 or torn down through handleDisconnect;
     * returns true only if a handler existed. For a single channel, it is removed, a destroy is
     * sent at its priority, the listener is removed and onChannelDestroyed is called.
     */
    public final synchronized boolean closeChannel(int chId, int reason, byte msg[])
    {
        if(!isLoggedIn() && chId != 0)
            return false;
        byte channelPriority = 0;
        boolean isLoggingOut = false;
        // Channel 0 or the kernel's own id closes the whole login
        if(chId == 0 || chId == kernelId)
        {
            try
            {
                // A build failure is ignored, so the local teardown still happens.
                sendPacket(new DestroyChannelMsg(kernelId, reason, msg), (byte)0);
            }
            catch(IOException exc) { }
            channelPriority = 0;
            isLoggingOut = true;
            if(connectionHandler != null)
            {
                if(kernelId == 0)
                    connectionHandler.close(reason);
                else
                    handleDisconnect(reason, connectionHandler);
                connectionHandler = null;
                channels.clear();
            } else
            {
                isLoggingOut = false;
            }
        } else
        {
            try
            {
                Channel channel = (Channel)channels.remove(new Integer(chId));
                if(channel == null)
                    channelPriority = 0;
                else
                    channelPriority = channel.getPriority();
                DestroyChannelMsg closeChannel = new DestroyChannelMsg(chId, reason, msg);
                // True only if still logged in and the destroy message was handed to the handler.
                isLoggingOut = isLoggedIn() && sendPacket(closeChannel, channelPriority);
                if(connectionHandler != null)
                    connectionHandler.removeListener(chId);
            }
            catch(IOException exc)
            {
                return false;
            }
            onChannelDestroyed(chId, reason, msg);
        }
        return isLoggingOut;
    }

    /**
     * Compares requestor tables when the new message carries them; the stored list must already
     * exist from a login success. New requestors go to onAckVisibilityRequested; vanished ones now
     * among the list's people go to onAckVisibilityAccepted, and the others to
     * onVisibilityCancelled. Example: old {A, B}, new {B, C}, with A now in the list: C is
     * requested and A accepted.
     */
    final void handlePrivacyList(PipeInputStream message)
        throws IOException
    {
        STPrivacyList privacyList = new STPrivacyList(message, false);
        if(privacyList.loadRequestors(message))
        {
            Hashtable addedRequestors = UtilLibrary.subtractTables(privacyList.getRequestors(), this.privacyList.getRequestors());
            Hashtable removedRequestors = UtilLibrary.subtractTables(this.privacyList.getRequestors(), privacyList.getRequestors());
            Hashtable newPrivacyLPeople = privacyList.getPeople();
            if(addedRequestors.size() > 0)
            {
                int i = 0;
                STUser added[] = new STUser[addedRequestors.size()];
                for(Enumeration addedEnum = addedRequestors.keys(); addedEnum.hasMoreElements();)
                {
                    Object addedKey = addedEnum.nextElement();
                    STUser addedUser = (STUser)addedRequestors.get(addedKey);
                    added[i++] = addedUser;
                }

                onAckVisibilityRequested(added);
            }
            if(removedRequestors.size() > 0)
            {
                // Removed requestors now in the list were accepted, the others were cancelled
                Hashtable userToAkc = UtilLibrary.existInBothTables(removedRequestors, newPrivacyLPeople);
                if(userToAkc.size() > 0)
                {
                    int i = 0;
                    STUser akced[] = new STUser[userToAkc.size()];
                    for(Enumeration akcEnum = userToAkc.keys(); akcEnum.hasMoreElements();)
                    {
                        Object akcKey = akcEnum.nextElement();
                        STUser akcUser = (STUser)userToAkc.get(akcKey);
                        akced[i++] = akcUser;
                    }

                    onAckVisibilityAccepted(akced);
                }
                Hashtable userToCancel = UtilLibrary.subtractTables(removedRequestors, newPrivacyLPeople);
                if(userToCancel.size() > 0)
                {
                    int i = 0;
                    STUser cancelled[] = new STUser[userToCancel.size()];
                    for(Enumeration cancelEnum = userToCancel.keys(); cancelEnum.hasMoreElements();)
                    {
                        Object cancelKey = cancelEnum.nextElement();
                        STUser cancelUser = (STUser)userToCancel.get(cancelKey);
                        cancelled[i++] = cancelUser;
                    }

                    onVisibilityCancelled(cancelled);
                }
            }
        }
        // A clone is stored, so changes a hook makes to the list it receives do not affect the
        // kernel's copy.
        this.privacyList = (STPrivacyList)privacyList.clone();
        onSetPrivacyList(privacyList);
    }

    public void setLoginType(short loginType)
    {
        this.loginType = loginType;
    }

    /**
     * Allowed only when the current user instance's login type has bit 0x800, the bit
     * loginWithPasskey adds to the requested login type; otherwise onSetUserNameDenied(0) is
     * called and false is returned.
     */
    public final synchronized boolean sendCommunityName(String communityName)
    {
        if(!isLoggedIn() || (getUserInstance().getLoginType() & 0x800) == 0)
        {
            onSetUserNameDenied(0);
            return false;
        }
        SetUserNameMsg setUserName;
        try
        {
            setUserName = new SetUserNameMsg(kernelId, communityName);
        }
        catch(IOException x)
        {
            return false;
        }
        return sendPacket(setUserName, (byte)0);
    }

    /**
     * Set from a login success or a privacy mode message.
     */
    private short privacyMode;
    STPrivacyList privacyList;
    /**
     * Text from the optional tail of a login success; empty if that tail could not be read.
     */
    private String m_serverMessage;
    private long connectTimeout;
    /**
     * Set by handleRedirect so the next server hello sends no login request; reset by
     * handleServerHello.
     */
    private boolean redirecting;
    private boolean reloginOnRedirect;
    /**
     * Service ids sent in a server login; never null after loginToServer.
     */
    private int requestedIds[];
    private String host;
    private Connection connections[];
    private String userName;
    private Credentials savedCredentials;
    /**
     * The name, saved credentials and community of the last login success; buildLoginMessage
     * compares them with the current ones before trying a quick relogin.
     */
    private String prevName;
    private Credentials prevSavedCredentials;
    private String community;
    private String prevCommunity;
    private STUserInstance userInstance;
    private STUserStatus userStatus;
    private InetAddress address;
    /**
     * The address and location of the last login success, restored by reconnect.
     */
    private InetAddress lastAddress;
    private String location;
    private String prevLocation;
    private STServer server;
    /**
     * True after a redirect recorded the server, so the next login success keeps that server; it
     * is reset afterwards.
     */
    private boolean serverKnown;
    /**
     * Maps Integer channel ids to Channel objects; cleared on every teardown of the whole login.
     */
    private Hashtable channels;
    /**
     * 0 for the kernel that created the handler, and a unique id when an already connected handler
     * is reused; used as the listener key and as the id in outgoing messages.
     */
    private int kernelId;
    private int version;
    private com.pelrara.sametime.community.kernel.connhandler.ConnectionHandler connectionHandler;
}
