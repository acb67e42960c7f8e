package com.pelrara.sametime.core.util.connection;

import java.io.IOException;

import javax.net.ssl.SSLContext;

/**
 * Holds the SSL context of the TLS socket connections. The application sets it up from a PKCS#12
 * key store through getSSLContext(keyStore, password, server), which uses the JSSEManager with the
 * peer certificates checked; until then getSSLContext() returns null.
 */
public class SSLContextMgr
{
    /**
     * The instance is created when the class loads, so getInstance never returns null and needs no
     * lock.
     */
    private static SSLContextMgr c_instance = new SSLContextMgr();

    private SSLContext m_sslContext = null;

    private SSLContextMgr()
    {
    }

    public static SSLContextMgr getInstance()
    {
        return c_instance;
    }

    /**
     * @return the context set up by the application, or null
     */
    public synchronized SSLContext getSSLContext()
    {
        return m_sslContext;
    }

    /**
     * Sets up the context from a key store.
     *
     * @param keyStore path of the PKCS#12 key store file
     * @param password password of the key store
     * @param server whether the context is for the server side; a JSSE context serves both sides
     * @return the context
     * @exception IOException the context could not be set up
     */
    public synchronized SSLContext getSSLContext(String keyStore, String password, boolean server)
        throws IOException
    {
        JSSEManager jsseMgr = JSSEManager.getInstance();
        // A null password is passed on as null, not as an empty array. The server flag is not
        // passed on; the third argument here is false.
        jsseMgr.initJSSE(keyStore, password == null ? null : password.toCharArray(), false);
        // If the manager throws, m_sslContext keeps whatever context it held before this call.
        try
        {
            m_sslContext = jsseMgr.getSSLContext();
        }
        catch (Exception e)
        {
            // Only the message is carried over; the original exception is not attached as the
            // cause.
            throw new IOException(e.getMessage());
        }
        // A null from the manager has already been stored, so getSSLContext() returns null
        // afterwards too.
        if (m_sslContext == null)
            throw new IOException("No SSL context for key store " + keyStore);
        return m_sslContext;
    }
}
