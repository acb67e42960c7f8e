/*
 * Opens a direct socket to the configured host on a helper thread, with the JVM-wide SOCKS proxy
 * settings swapped for the configured proxy while it runs, and waits at most the connect timeout.
 * run() publishes the socket under inputLock, and connect() reads it there after the wait; a null
 * socket means failure. connect() must start in the IDLE state with no helper thread active. On
 * success it wraps the socket streams, may send a first packet, and moves to PENDING.
 */
package com.pelrara.sametime.tunnelsocket;

import com.pelrara.sametime.diagnostics.Diagnostic;
import com.pelrara.sametime.tunnelsocket.jvm_utils.JvmSettings;

import java.io.IOException;
import java.net.Socket;

class TunnelSocketImpl extends DirectSocketBase implements Runnable {
    private static Diagnostic logger = null;

    static {
        logger = Diagnostic.getDiagnostic("SocksSocketImpl");
    }

    void connect() throws TunnelSetupException {
        TunnelSetupException seReason = null;

        boolean reset = false;

        // Establish connection

        try {

            // Only IDLE may start a connect; any other state throws InvalidStateException.
            synchronized (inputLock) {
                if (state != TunnelMode.IDLE) {
                    throw new InvalidStateException("SocksSocketImpl.Connect(): Invalid State");
                }
            }
            // Network privileges are requested only when all three reflective settings exist;
            // failing here only logs, and the connect is still tried.
            if (JvmSettings.getPrivilegeMethod() != null
                        && JvmSettings.getPrivilegeClass() != null
                        && JvmSettings.getNetioArgs() != null) {
                try {
                    JvmSettings.getPrivilegeMethod().invoke(JvmSettings.getPrivilegeClass(),
                            JvmSettings.getNetioArgs());
                    logger.detail("Unicast I/O Privileges Enabled");
                } catch (Exception e) {
                    logger.debug("SocksSocketImpl.Connect(): *** WARNING: Cannot Enable Unicast I/O Privileges. This May Cause Connect Failure.");
                    e.printStackTrace();
                }
            } else {
                logger.debug("SocksSocketImpl.Connect(): *** WARNING: Cannot Enable Unicast I/O Privileges. This May Cause Connect Failure.");
            }
            // Holding stopLock across start, join and stop keeps a second connect() from launching
            // another helper thread meanwhile.
            synchronized (stopLock) {
                if (thread != null) {
                    throw new ThreadActiveException("Thread Already Active");
                }

                try {
                    // reset records whether the settings were changed, so that the finally block
                    // restores them only in that case.
                    if (((ProxyConfig) config).proxyUrl != null) {
                        reset = JvmSettings.changeSocksProxySettings(((ProxyConfig) config).proxyUrl.getHost(),
                                Integer.toString(((ProxyConfig) config).proxyUrl.getPort()));
                    }

                    thread = new Thread(this, "SocksSocketImpl Connect Thread");

                    logger.detail("Connect(): Starting Connect Attempt");

                    thread.start();

                    logger.detail("Connect(): Waiting " + config.connectTimeout + " ms. for Connection Attempt");

                    // Waits at most connectTimeout ms, e.g. 5000 waits up to five seconds; a value
                    // of 0 makes join wait with no limit.
                    thread.join(config.connectTimeout);

                    logger.detail("Connect(): Connection Wait Complete");

                    stopThread();

                    logger.detail("Connect(): Connection Attempt Ended");
                } finally {
                    // Restoring in finally puts the JVM-wide proxy settings back even if starting
                    // or joining throws.
                    if (reset) {
                        JvmSettings.replaceSocksProxySettings();
                        reset = false;
                    }
                }
            }

        }
        catch (InterruptedException e) {
            // An interrupted wait becomes TunnelSetupException("Interrupted"), which is held until
            // stopThread() in the finally block has run.
            logger.error("Connect():  *** Interrupted ***", e);
            seReason = new TunnelSetupException("Interrupted");
        } finally {
            stopThread();

            if (seReason != null) {
                throw seReason;
            }
        }

        // Finish setting up connection
        synchronized (inputLock) {
            // Set only by run(), under this lock; it is still null if the connect failed or did
            // not finish in time.
            if (socket == null) {
                // The connection attempt failed or did not finish in time

                throw new TunnelSetupException("Failed");
            }

            try {
                input = socket.getInputStream();
                output = socket.getOutputStream();
                tunnelStats = new TunnelInputStream(this);
                super.tunnelInfo = new TunnelOutputStream(this);

                // In packet mode one packet is written at once: the ack packet when keep-alives
                // are on, otherwise the keep-alive packet.
                if (packetIo) {
                    if (keepAliveEnabled) {
                        super.tunnelInfo.write(DirectSocketBase.KEEP_ALIVE_ACK);
                    } else {
                        super.tunnelInfo.write(DirectSocketBase.KEEP_ALIVE_PACKET);
                    }
                }
            } catch (IOException ioe) {
                // Stream failures are turned into TunnelSetupException, so callers see a single
                // setup exception type.
                logger.error("Connect(): *** Stream Failure ***", ioe);
                throw new TunnelSetupException("Stream Failure");
            }
        }

        synchronized (inputLock) {
            // The state becomes PENDING only after both streams are ready.
            state = TunnelMode.PENDING;
        }

    }

    /**
     * Connect thread body: opens the direct socket.
     */

    public void run() {
        logger.detail("SocksSocketImpl.run(): Starting");

        try {
            Socket directSocket = null;
            // Repeats the privilege request on this thread; a failure is logged with its exception
            // and the connect goes ahead.
            if (JvmSettings.getPrivilegeMethod() != null
                        && JvmSettings.getPrivilegeClass() != null
                        && JvmSettings.getNetioArgs() != null) {
                try {
                    JvmSettings.getPrivilegeMethod().invoke(JvmSettings.getPrivilegeClass(),
                            JvmSettings.getNetioArgs());
                    logger.detail("Unicast I/O Privileges Enabled");
                } catch (Exception e) {
                    logger.error("run(): *** WARNING: Cannot Enable Unicast I/O Privileges. This May Cause Connect Failure.", e);
                }
            } else {
                logger.debug("run(): *** WARNING: Cannot Enable Unicast I/O Privileges. This May Cause Connect Failure.");
            }

            logger.detail("run(): Connecting");

            // Blocks until connected or failed; a host URL with no port gives -1, which Socket
            // rejects with IllegalArgumentException, caught below.
            directSocket = new Socket(config.host.getHost(), config.host.getPort());

            logger.detail("run(): Connect Finished");

            if (directSocket != null) {
                // Publishing under inputLock lets connect() see the socket once join returns.
                synchronized (inputLock) {
                    socket = directSocket;

                    logger.detail("run(): Connect Successful");
                }
            } else {
                releaseResources();

                logger.debug("run(): Connect Unsuccessful");
            }
        } catch (Exception ex) {
            // Any failure, including refused or unknown hosts, is logged and releaseResources() is
            // called, leaving socket null.
            logger.error("run(): Exception", ex);
            releaseResources();
        }

    }

    protected void finalize() throws Throwable {
        super.finalize();
    }

    TunnelSocketImpl(ProxyConfig socketConfig) throws TunnelSetupException, TunnelConfigException {
        super(socketConfig);
    }
}
