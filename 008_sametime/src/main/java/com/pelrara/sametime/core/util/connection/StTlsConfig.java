package com.pelrara.sametime.core.util.connection;

import java.security.Key;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECKey;
import java.security.interfaces.RSAKey;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSessionContext;

/**
 * Settings of the TLS engines: the SSL context that creates them, the protocols they enable and
 * the security level the peer certificates must meet. Protocols and cipher suites are the defaults
 * of the context; no client authentication is asked for, no extra trusted hosts are checked and
 * sessions do not age.
 *
 * @see StTlsEngine
 */
public class StTlsConfig
{
    /**
     * NONE accepts any certificate the context trusts. STRICT also needs every certificate of the
     * peer chain to carry an RSA key of at least 2048 bits or an elliptic curve key of at least
     * 256 bits, and a signature that uses neither MD2, MD5 nor SHA-1.
     */
    public enum SecurityLevel { NONE, STRICT }

    private static final Logger s_log = Logger.getLogger("com.pelrara.sametime.core.util.connection");

    private final SSLContext m_sslContext;
    private final SecurityLevel m_securityLevel;

    public StTlsConfig(SSLContext sslContext, SecurityLevel securityLevel)
    {
        m_sslContext = sslContext;
        m_securityLevel = securityLevel;
    }

    public SSLEngine createSslEngine(String peerHost, int peerPort)
    {
        // Host and port serve the engine as hints for session reuse; no connection is made here.
        return m_sslContext.createSSLEngine(peerHost, peerPort);
    }

    /**
     * @return null, so the engine keeps the cipher suites the context enables
     */
    public String[] getEnabledCipherSuites()
    {
        // A null list leaves the cipher suites of the context.
        return null;
    }

    public String[] getEnabledProtocols()
    {
        // getDefaultSSLParameters returns a new object, so each call gives a fresh array of the
        // context's default protocols.
        return m_sslContext.getDefaultSSLParameters().getProtocols();
    }

    public boolean getWantClientAuth()
    {
        // No client certificate is requested or required.
        return false;
    }

    public boolean getNeedClientAuth()
    {
        return false;
    }

    /**
     * @return null: no hosts besides the one set on each engine are checked
     */
    public String[] getTrustedHosts()
    {
        return null;
    }

    public SecurityLevel getSecurityLevel()
    {
        return m_securityLevel;
    }

    /**
     * @return the maximum age of a session in seconds; 0 means no limit
     */
    public int getMaxSessionAge()
    {
        // 0 means sessions are never aged out.
        return 0;
    }

    /**
     * @return the size of the client session cache of the context; 0 means no limit
     */
    public int getSessionCacheSize()
    {
        // Read from the client session context, since the engines act as clients.
        return m_sslContext.getClientSessionContext().getSessionCacheSize();
    }

    public void logSessionCacheState()
    {
        // The check avoids building the message when FINEST is off.
        if (s_log.isLoggable(Level.FINEST))
        {
            SSLSessionContext sessions = m_sslContext.getClientSessionContext();
            s_log.logp(Level.FINEST, s_log.getName(), "logSessionCacheState", "session cache size ["
                + sessions.getSessionCacheSize() + "] timeout [" + sessions.getSessionTimeout() + ']');
        }
    }

    /**
     * @param protocol a protocol name such as "TLSv1.2"
     * @return the protocol version as major * 256 + minor, such as 0x0303, or 0 for an unknown name
     */
    public static int getVersionNumber(String protocol)
    {
        // The constant is compared first, so a null name gives 0. "TLSv1.2" gives 3 * 256 + 3 =
        // 771 = 0x0303.
        if ("SSLv3".equals(protocol))
            return 0x0300;
        if ("TLSv1".equals(protocol))
            return 0x0301;
        if ("TLSv1.1".equals(protocol))
            return 0x0302;
        if ("TLSv1.2".equals(protocol))
            return 0x0303;
        if ("TLSv1.3".equals(protocol))
            return 0x0304;
        return 0;
    }

    /**
     * @return the version as four hex digits, such as "0303"
     */
    public static String getVersionHexString(int version)
    {
        // Pads to four digits: 0x0303 gives "0303", 0 gives "0000"; a negative value prints as 8
        // digits.
        return String.format("%04x", version);
    }

    /**
     * @param chain the certificates of the peer
     * @param securityLevel the level to meet
     * @param logLevel the level at which a failing certificate is logged
     * @return whether every certificate of the chain meets the level
     */
    public static boolean isCertificateChainSecure(Certificate[] chain, SecurityLevel securityLevel, Level logLevel)
    {
        // Returns before the chain is read, so at NONE a null chain passes.
        if (securityLevel == SecurityLevel.NONE)
            return true;

        // An empty chain passes. The first failing certificate ends the check.
        for (Certificate certificate : chain)
        {
            String failure = null;
            Key key = certificate.getPublicKey();
            // A key neither RSA nor EC counts as size 0 and so always fails.
            int keySize = keySize(key);
            // EC keys need 256 bits; RSA and any other key need 2048.
            int minSize = (key instanceof ECKey) ? 256 : 2048;
            // The signature is checked only once the key passes, so one failure is reported per
            // certificate.
            if (keySize < minSize)
                failure = "key size " + keySize;
            else if (certificate instanceof X509Certificate)
            {
                // Upper-cased, so "sha1withRSA" matches like "SHA1withRSA", while "SHA256withRSA"
                // passes.
                String algorithm = ((X509Certificate) certificate).getSigAlgName().toUpperCase();
                if (algorithm.startsWith("MD2") || algorithm.startsWith("MD5") || algorithm.startsWith("SHA1"))
                    failure = "signature " + algorithm;
            }

            if (failure != null)
            {
                // The message names the level by ordinal: NONE is 0 and STRICT is 1.
                if (s_log.isLoggable(logLevel))
                    s_log.logp(logLevel, s_log.getName(), "isCertificateChainSecure", "certificate with "
                        + failure + " fails security level [" + securityLevel.ordinal() + ']');
                return false;
            }
        }
        return true;
    }

    private static int keySize(Key key)
    {
        if (key instanceof RSAKey)
            return ((RSAKey) key).getModulus().bitLength();
        if (key instanceof ECKey)
            return ((ECKey) key).getParams().getOrder().bitLength();
        return 0;
    }
}
