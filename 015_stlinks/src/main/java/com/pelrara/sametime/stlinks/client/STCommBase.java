/*
 * Keeps an HTTP polling session with a server: outgoing messages are framed and queued, and a
 * background thread sends them in numbered batches. Responses come back through the
 * responseReceived and connectionFailed callbacks. The first request is a handshake that yields a
 * session id and, when secure, an RC2 key agreed by Diffie-Hellman. Later requests carry the
 * queued requests and acknowledge the responses received so far. Responses are applied only in
 * sequence order and passed to every registered listener. The queue, session id, sequence
 * counters, keys and ciphers are static, so all instances in the JVM share one session. The thread
 * does nothing until start is called.
 */
package com.pelrara.sametime.stlinks.client;

import com.pelrara.sametime.core.util.RandomGenerator;
import com.pelrara.sametime.core.util.enc.DiffieHellman;
import com.pelrara.sametime.core.util.enc.RC2Cipher;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

public class STCommBase implements Runnable, HttpConnectionListener
{

    public STCommBase(String serverUrl, int svcType, boolean isSecure, int maxNumOfConnAttempts, int timeBetweenFailedConn)
    {
        m_thread = null;
        m_run = true;
        m_suspended = true;
        m_usingAlternateConn = false;
        m_listeners = new Vector();
        m_isSecure = true;
        m_susspendOnNextResponse = false;
        m_racingConnTimeout = 500;
        m_date = new Date();
        m_isTAM_env = false;
        if(!serverUrl.regionMatches(true, 0, "http://", 0, "http://".length()) && !serverUrl.regionMatches(true, 0, "https://", 0, "https://".length()))
            serverUrl = (new StringBuffer()).append("http://").append(serverUrl).toString();
        m_serverUrl = serverUrl;
        m_svcType = svcType;
        m_isSecure = isSecure;
        m_maxNumOfConnAttempts = maxNumOfConnAttempts;
        m_timeBetweenFailedConn = timeBetweenFailedConn;
    }

    public STCommBase(String serverUrl, int svcType, boolean isSecure, int maxNumOfConnAttempts, int timeBetweenFailedConn, boolean isTAMEnv, int racingConnTimeout)
    {
        this(serverUrl, svcType, isSecure, maxNumOfConnAttempts, timeBetweenFailedConn);
        m_isTAM_env = isTAMEnv;
        m_racingConnTimeout = racingConnTimeout;
        // m_prefereSTURLConnection is static, so a TAM instance clears this preference for every
        // instance.
        if(m_isTAM_env)
        {
            // In a TAM environment the racing timeout is at least 5 seconds
            if(m_racingConnTimeout < 5000)
                m_racingConnTimeout = 5000;
            m_prefereSTURLConnection = false;
        }
    }

    /**
     * Copy-on-write: handleResponse enumerates m_listeners without holding the lock, so the Vector
     * it is walking is never changed; a new copy replaces it instead.
     */
    public synchronized void addSTCommBaseListener(STCommBaseListener stcommbaselistener)
    {
        Vector vector = (Vector)m_listeners.clone();
        vector.addElement(stcommbaselistener);
        m_listeners = vector;
    }

    public synchronized void removeSTCommBaseListener(STCommBaseListener stcommbaselistener)
    {
        Vector vector = (Vector)m_listeners.clone();
        vector.removeElement(stcommbaselistener);
        m_listeners = vector;
    }

    /**
     * Each string is written with writeUTF, which puts a 2-byte length before the modified UTF-8
     * bytes, and the strings are simply joined; a null array gives an empty payload. IOException
     * is printed, not thrown.
     */
    public void sendMsg(short msgType, String args[])
    {
        try
        {
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
            if(null != args)
            {
                for(int i = 0; i < args.length; i++)
                    dataoutputstream.writeUTF(args[i]);

            }
            byte data[] = bytearrayoutputstream.toByteArray();
            bytearrayoutputstream.close();
            sendMsg(msgType, data);
        }
        catch(IOException ioexception)
        {
            ioexception.printStackTrace();
        }
    }

    /**
     * Builds the frame: 2-byte type, 4-byte length, then the payload; for example, type 5 with 3
     * bytes gives 9 bytes, and null data gives 6. The frame is appended to the shared queue, and
     * notify wakes the run thread if it is waiting on this instance.
     */
    public synchronized void sendMsg(short msgType, byte data[])
    {
        try
        {
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
            dataoutputstream.writeShort(msgType);
            if(null != data)
            {
                dataoutputstream.writeInt(data.length);
                dataoutputstream.write(data);
            } else
            {
                dataoutputstream.writeInt(0);
            }
            dataoutputstream.close();
            byte msg[] = bytearrayoutputstream.toByteArray();
            c_requestQueue.addElement(msg);
            notify();
        }
        catch(IOException ioexception)
        {
            ioexception.printStackTrace();
        }
    }

    /**
     * While running, stop queues an empty type-0 message and sets the suspend flag, so the next
     * response ends the loop. It then sleeps c_sleep_before_exit ms so that request can go out
     * before destroy. After a NullPointerException in responseReceived, it goes straight to
     * destroy.
     */
    public void stop()
    {
        if(!m_suspended && !m_responseReceived_npe)
        {
            m_susspendOnNextResponse = true;
            sendMsg((short)0, (byte[])null);
            try
            {
                Thread.currentThread();
                Thread.sleep(c_sleep_before_exit);
            }
            catch(InterruptedException interruptedexception)
            {
                interruptedexception.printStackTrace();
            }
        }
        destroy();
    }

    /**
     * A thread is created only when none exists; destroy clears m_thread, so start after destroy
     * makes a fresh thread.
     */
    public synchronized void start()
    {
        m_run = true;
        m_suspended = false;
        m_susspendOnNextResponse = false;
        if(m_thread == null)
        {
            m_thread = new Thread(this, "STCommBase");
            m_thread.start();
        }
        notify();
    }

    /**
     * The loop sees m_run false only when it next checks it; notify wakes it if it is waiting so
     * it can exit.
     */
    public synchronized void destroy()
    {
        m_run = false;
        m_thread = null;
        notify();
    }

    public void run()
    {
        m_httpConnection = null;
        // The connector is built once per thread from the static preference in effect at that
        // moment.
        ConnectionInitializer connectioninitializer = new ConnectionInitializer(m_prefereSTURLConnection, m_racingConnTimeout, 1.0F);
        while(m_run) 
            try
            {
                // With no session and an empty queue there is nothing to send, so no handshake is
                // attempted until sendMsg queues something.
                if(m_suspended || c_sessionId == 0L && c_requestQueue.size() == 0)
                {
                    synchronized(this)
                    {
                        if(m_run)
                            wait();
                    }
                    continue;
                }
                if(null != m_httpConnection && !m_httpConnection.isAvailable())
                {
                    // The connection is still busy, but requests have been queued beyond those in
                    // the last sent batch. In that case the busy connection is dropped and a new
                    // one opened so they are not held back. m_usingAlternateConn allows only one
                    // such switch until a response or failure clears it.
                    if(c_sessionId != 0L && !m_usingAlternateConn && c_requestQueue.size() - c_numberOfReqInLastMsg > 0)
                    {
                        m_usingAlternateConn = true;
                        m_httpConnection.destroy();
                        m_httpConnection = connectioninitializer.getHttpConnection(this, m_serverUrl, m_svcType, c_saLoginId);
                        com.pelrara.sametime.core.util.Debug.println("Creating an alternate connection");
                        continue;
                    }
                    synchronized(this)
                    {
                        if(m_run)
                            wait();
                    }
                    continue;
                }
                byte msg[];
                if(c_sessionId == 0L)
                {
                    msg = generateHandshakeMsg();
                    if(null == m_httpConnection)
                    {
                        // With no connection yet, the handshake is passed to getFastestConnection;
                        // whether the winning connection uses the custom URL connection is
                        // remembered for later threads, except in TAM mode.
                        m_httpConnection = connectioninitializer.getFastestConnection(this, m_serverUrl, m_svcType, c_saLoginId, msg);
                        if(m_isTAM_env)
                            m_prefereSTURLConnection = false;
                        else
                            m_prefereSTURLConnection = m_httpConnection.isUsingSTURLConnection();
                    } else
                    {
                        String s = Float.toString(1.0F);
                        m_httpConnection.setRequestProperoty("Client-Version", s);
                        m_httpConnection.sendMessage(msg);
                    }
                } else
                {
                    // Requests stay in the queue after sending and are removed only when the
                    // server acknowledges them. This means a batch is resent in full after a
                    // failure.
                    msg = generateMessage();
                    if(null == m_httpConnection)
                        m_httpConnection = connectioninitializer.getHttpConnection(this, m_serverUrl, m_svcType, c_saLoginId);
                    m_httpConnection.sendMessage(msg);
                }
                com.pelrara.sametime.core.util.Debug.println((new StringBuffer()).append("Sending message ,length: ").append(msg.length).toString());
            }
            catch(InterruptedException interruptedexception)
            {
                interruptedexception.printStackTrace();
            }

        // Runs once the loop ends; the thread then sleeps getRunTimeout() ms (10 by default)
        // before finishing.
        m_httpConnection.destroy();
        m_thread = null;
        try
        {
            Thread.sleep(getRunTimeout());
        }
        catch(InterruptedException interruptedexception1) { }
        com.pelrara.sametime.core.util.Debug.println(3, (new StringBuffer()).append("Exiting STCommBase Run()").append(this).toString());
    }

    public void responseReceived(byte data[], HttpConnection httpconnection)
    {
        m_date.setTime(System.currentTimeMillis());
        com.pelrara.sametime.core.util.Debug.println((new StringBuffer()).append("Response recieved, Length ").append(data.length).append(" , Time").append(m_date).toString());
        m_usingAlternateConn = false;
        // A pending stop or suspension takes the response only as a signal to end the loop; the
        // data is not processed.
        if(m_susspendOnNextResponse || m_suspended)
        {
            m_suspended = true;
            synchronized(this)
            {
                m_run = false;
                notify();
            }
            return;
        }
        try
        {
            // A zero session id means this response answers the handshake.
            if(c_sessionId == 0L)
                handleHandshake(data, httpconnection);
            else
            {
                handleStandardMsg(data);
                // The batch is now answered, so none of the queued requests count as in flight for
                // the alternate-connection check in run.
                c_numberOfReqInLastMsg = 0;
            }
            synchronized(this)
            {
                notify();
            }
        }
        catch(IOException ioexception)
        {
            System.err.println("Failed to interpet response");
            ioexception.printStackTrace();
            // A response that cannot be parsed is counted as a failed connection attempt.
            connectionFailed(httpconnection);
        }
        catch(NullPointerException nullpointerexception)
        {
            // The flag makes stop skip the goodbye message and destroy at once.
            m_responseReceived_npe = true;
            com.pelrara.sametime.core.util.Debug.println("STCommBase responseReceived(): Failed to handle message");
            stop();
        }
    }

    private void handleResponse(short msgType, byte data[])
    {
        // Type 1002 clears the session before listeners run, so they already see the reset state.
        if(msgType == 1002)
            resetConnection();
        for(Enumeration enumeration = m_listeners.elements(); enumeration.hasMoreElements(); ((STCommBaseListener)enumeration.nextElement()).msgReceived(msgType, data));
    }

    /**
     * Returns all shared session state to its pre-handshake values and drops unsent requests. The
     * loop then waits until a new sendMsg starts another handshake.
     */
    private void resetConnection()
    {
        c_sessionId = 0L;
        c_requestQueue.removeAllElements();
        c_privateKey = null;
        c_publicKey = null;
        c_lastReceivedRes = 0;
        m_failedConnAttempts = 0;
        c_firstReqNum = 1;
        c_saLoginId = "";
        c_decryptor = null;
        c_encryptor = null;
        if(null != m_httpConnection)
            m_httpConnection.setSALoginId("");
    }

    /**
     * Response layout: 8-byte session id, a UTF login id, and, when secure, a 4-byte key length,
     * the peer key and a 4-byte challenge. c_sessionId is set only after the ciphers exist, so the
     * run thread cannot build a standard message without them.
     */
    private synchronized void handleHandshake(byte data[], HttpConnection httpconnection)
        throws IOException
    {
        DataInputStream datainputstream = new DataInputStream(new ByteArrayInputStream(data));
        long sessionId = datainputstream.readLong();
        String loginId = datainputstream.readUTF();
        if(m_isSecure)
        {
            byte peerKey[] = new byte[datainputstream.readInt()];
            datainputstream.readFully(peerKey);
            byte agreedValue[] = c_diffieHellman.generateAgreedValue(c_privateKey, peerKey);
            // The RC2 key is taken from the last bytes of the agreed value
            byte key[] = new byte[16];
            // With a 128-byte agreed value, for example, bytes 112 to 127 become the key.
            System.arraycopy(agreedValue, agreedValue.length - key.length, key, 0, key.length);
            c_encryptor = new RC2Cipher();
            c_encryptor.init(0, key);
            c_decryptor = new RC2Cipher();
            c_decryptor.init(1, key);
            c_challenge = datainputstream.readInt();
        }
        c_sessionId = sessionId;
        c_saLoginId = loginId;
        httpconnection.setSALoginId(c_saLoginId);
    }

    /**
     * Body layout after decryption: 4-byte ack, 4-byte count and, if count > 0, a 4-byte first
     * response number followed by count entries. Each entry is a 2-byte type, a 4-byte length and
     * the payload. The cipher IV is reset before each message.
     */
    private void handleStandardMsg(byte data[])
        throws IOException
    {
        DataInputStream datainputstream = null;
        if(m_isSecure)
        {
            c_decryptor.setIV(RC2Cipher.Default_IV);
            byte decrypted[] = c_decryptor.doFinal(data);
            datainputstream = new DataInputStream(new ByteArrayInputStream(decrypted));
        } else
        {
            datainputstream = new DataInputStream(new ByteArrayInputStream(data));
        }
        m_failedConnAttempts = 0;
        int ack = datainputstream.readInt();
        com.pelrara.sametime.core.util.Debug.println((new StringBuffer()).append("Ack: ").append(ack).toString());
        // Drop the requests the server has acknowledged
        synchronized(c_requestQueue)
        {
            // Removes requests numbered c_firstReqNum through ack from the head. For example, with
            // firstReqNum 3 and ack 5, three frames are dropped and firstReqNum becomes 6; an ack
            // below firstReqNum removes nothing.
            for(; c_firstReqNum <= ack; c_firstReqNum++)
                c_requestQueue.removeElementAt(0);
        }

        int count = datainputstream.readInt();
        if(count > 0)
        {
            int resNum = datainputstream.readInt();
            short msgType = 0;
            for(int index = 0; index < count; index++)
            {
                msgType = datainputstream.readShort();
                byte payload[] = new byte[datainputstream.readInt()];
                datainputstream.readFully(payload);
                // Responses are numbered one after another from resNum, and only the exact next
                // number is delivered. With last = 7 and a batch of three starting at 6, #6 and #7
                // are skipped and #8 is delivered, making last 8. Skipped payloads are still read
                // so the stream stays aligned.
                if(resNum == c_lastReceivedRes + 1)
                {
                    c_lastReceivedRes = resNum++;
                    handleResponse(msgType, payload);
                    com.pelrara.sametime.core.util.Debug.println(3, (new StringBuffer()).append("handleStandardMsg: msgType: ").append(msgType).toString());
                } else
                {
                    com.pelrara.sametime.core.util.Debug.println((new StringBuffer()).append("Ignored response #").append(resNum).append(" Expected to receive req #").append(c_lastReceivedRes + 1).toString());
                    resNum++;
                }
            }

        }
    }

    /**
     * Called by the connection on failure and by responseReceived on a parse error.
     */
    public void connectionFailed(HttpConnection httpconnection)
    {
        if(m_susspendOnNextResponse)
        {
            m_suspended = true;
            synchronized(this)
            {
                m_run = false;
                notify();
            }
            return;
        }
        m_date.setTime(System.currentTimeMillis());
        com.pelrara.sametime.core.util.Debug.println((new StringBuffer()).append("Failed to create a connection, ").append(m_date).toString());
        m_usingAlternateConn = false;
        c_numberOfReqInLastMsg = 0;
        m_failedConnAttempts++;
        // Gives up in two cases: the server answered 200 but the exchange still failed, or the
        // attempt count reached the maximum. With a maximum of 3, failures 1 and 2 wait and retry,
        // and the 3rd stops. Giving up hands listeners a synthetic 1002 message whose payload is
        // writeUTF("-1"), which also resets the session.
        if(m_httpConnection.getResponseCode() == 200 || m_failedConnAttempts >= m_maxNumOfConnAttempts)
        {
            stop();
            try
            {
                ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
                DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
                dataoutputstream.writeUTF("-1");
                handleResponse((short)1002, bytearrayoutputstream.toByteArray());
            }
            catch(IOException ioexception)
            {
                ioexception.printStackTrace();
            }
        } else
        {
            synchronized(this)
            {
                try
                {
                    // wait releases the monitor during the delay; the notify afterwards wakes the
                    // run thread to retry.
                    wait(m_timeBetweenFailedConn);
                }
                catch(InterruptedException interruptedexception)
                {
                    interruptedexception.printStackTrace();
                }
                notify();
            }
        }
    }

    /**
     * Plaintext layout: the challenge (when secure), the last received response number as an ack
     * to the server, the request count and, if any, the first request number and the queued frames
     * in order. This is encrypted, and the buffer is then rewritten as an 8-byte session id in
     * clear followed by the body.
     */
    private byte[] generateMessage()
    {
        ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
        DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
        try
        {
            if(m_isSecure)
                dataoutputstream.writeInt(c_challenge);
            dataoutputstream.writeInt(c_lastReceivedRes);
            synchronized(c_requestQueue)
            {
                dataoutputstream.writeInt(c_requestQueue.size());
                // Recorded so run can tell whether requests were queued after this batch.
                c_numberOfReqInLastMsg = c_requestQueue.size();
                if(c_requestQueue.size() > 0)
                {
                    dataoutputstream.writeInt(c_firstReqNum);
                    for(Enumeration enumeration = c_requestQueue.elements(); enumeration.hasMoreElements(); dataoutputstream.write((byte[])enumeration.nextElement()));
                }
            }
            byte body[] = null;
            if(m_isSecure)
            {
                c_encryptor.setIV(RC2Cipher.Default_IV);
                body = c_encryptor.doFinal(bytearrayoutputstream.toByteArray());
            } else
            {
                body = bytearrayoutputstream.toByteArray();
            }
            // Rewrite the buffer as session id followed by the body
            bytearrayoutputstream.reset();
            dataoutputstream.writeLong(c_sessionId);
            dataoutputstream.write(body);
            dataoutputstream.close();
        }
        catch(IOException ioexception)
        {
            System.err.println("Failed to generate a message to send");
            ioexception.printStackTrace();
        }
        return bytearrayoutputstream.toByteArray();
    }

    /**
     * Layout: 8-byte zero session id, the secure flag and, when secure, the 4-byte length and
     * bytes of a freshly generated public key.
     */
    private byte[] generateHandshakeMsg()
    {
        ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
        DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
        try
        {
            dataoutputstream.writeLong(0L);
            dataoutputstream.writeBoolean(m_isSecure);
            if(m_isSecure)
            {
                generateKeys();
                dataoutputstream.writeInt(c_publicKey.length);
                dataoutputstream.write(c_publicKey);
            }
            dataoutputstream.close();
        }
        catch(IOException ioexception)
        {
            System.err.println("Failed to generate an handshake message");
            ioexception.printStackTrace();
        }
        return bytearrayoutputstream.toByteArray();
    }

    /**
     * A new key pair is made for every handshake; the private key stays in static state until
     * handleHandshake derives the agreed value.
     */
    private void generateKeys()
    {
        c_diffieHellman = new DiffieHellman(DiffieHellman.Default_Modulus, DiffieHellman.Default_Base);
        Random random = RandomGenerator.getRandomGenerator();
        c_privateKey = c_diffieHellman.generatePrivateKey(random);
        c_publicKey = c_diffieHellman.generatePublicKey(c_privateKey);
    }

    public boolean isRunning()
    {
        // True only between start and a suspension or destroy.
        return m_run && !m_suspended;
    }

    /**
     * Static: changes the post-loop sleep for every instance.
     */
    public static void setRunTimeout(int timeout)
    {
        c_runTimeout = timeout;
        System.err.println((new StringBuffer()).append("run timeout set to ").append(c_runTimeout).toString());
    }

    public static int getRunTimeout()
    {
        return c_runTimeout;
    }

    public static void setTimeToSleepBeforeExit(int millis)
    {
        // Values of zero or below are ignored, and the previous delay is kept.
        if(millis > 0)
            c_sleep_before_exit = millis;
    }

    private static int c_runTimeout = 10;
    private Thread m_thread;
    /**
     * Framed requests not yet acknowledged; the head always carries number c_firstReqNum.
     */
    private static Vector c_requestQueue = new Vector();
    private static long c_sessionId;
    private static int c_firstReqNum = 1;
    private static int c_lastReceivedRes = 0;
    private volatile boolean m_run;
    private boolean m_suspended;
    private String m_serverUrl;
    private int m_svcType;
    private static String c_saLoginId = "";
    private HttpConnection m_httpConnection;
    private int m_failedConnAttempts;
    private int m_maxNumOfConnAttempts;
    private int m_timeBetweenFailedConn;
    private static DiffieHellman c_diffieHellman;
    private static byte c_privateKey[];
    private static byte c_publicKey[];
    private static RC2Cipher c_decryptor;
    private static RC2Cipher c_encryptor;
    private static final int ENCRYPTION_STRENGTH = 16;
    private boolean m_usingAlternateConn;
    private static int c_numberOfReqInLastMsg = 0;
    private Vector m_listeners;
    private boolean m_isSecure;
    private boolean m_susspendOnNextResponse;
    private static int c_challenge;
    private int m_racingConnTimeout;
    /**
     * Static despite its prefix, so it is shared by all instances.
     */
    private static boolean m_prefereSTURLConnection = true;
    private Date m_date;
    private static final float CLIENT_VERSION = 1F;
    private boolean m_isTAM_env;
    private static int c_sleep_before_exit = 1000;
    private boolean m_responseReceived_npe;

}
