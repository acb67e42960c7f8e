/*
 * Opens a plain TCP socket to the configured host for a direct tunnel, using a helper thread so
 * the attempt is bounded by the connect timeout. connect checks under inputLock that the state is
 * IDLE and tries to enable I/O privileges. Under stopLock it clears the SOCKS proxy settings, runs
 * run on a new thread, waits up to connectTimeout, stops the thread and restores the settings. run
 * publishes any socket it opens under inputLock. connect then builds the streams from that socket
 * and moves the state to PENDING.
 */
package com.pelrara.sametime.tunnelsocket;

import com.pelrara.sametime.diagnostics.Diagnostic;
import com.pelrara.sametime.tunnelsocket.jvm_utils.JvmSettings;

import java.io.IOException;
import java.net.Socket;

class DirectConnection extends DirectSocketBase implements Runnable {
   
    /**
     * Throws InvalidStateException unless the state is IDLE, ThreadActiveException if a connect
     * thread already exists, and TunnelSetupException on interruption, on no socket, or on stream
     * failure.
     */
    void connect() throws TunnelSetupException {
        TunnelSetupException localTunnelSetupException = null;

        try {
            synchronized (inputLock) {
                if (state != TunnelMode.IDLE) {
                    throw new InvalidStateException(
                            "DirectSocketImpl.Connect(): Invalid State");
                }
            }

           // Try to enable unicast I/O privileges through the reflected
           // privilege method, when all of its parts are available
           if ((  JvmSettings.getPrivilegeMethod() != null )
             && ( JvmSettings.getPrivilegeClass() != null )
             && ( JvmSettings.getNetioArgs() != null ) )
           {
               try {
                   JvmSettings.getPrivilegeMethod().
                               invoke( JvmSettings.getPrivilegeClass(),
                                       JvmSettings.getNetioArgs() ) ;
                   log5.detail( "Unicast I/O Privileges Enabled");
               }
               catch ( Exception ex ) {
                   // A privilege failure is only logged, and the connection attempt goes on.
                   log5.error("Connect(): *** WARNING: Cannot Enable Unicast "
                            +"I/O Privileges. This May Cause Connect Failure.",
                            ex ) ;
               }
           }
           else {
               log5.debug("Connect(): *** WARNING: Cannot Enable Unicast "
                          +"I/O Privileges. This May Cause Connect Failure." ) ;
           }
            // Checking and creating the thread under stopLock keeps connect attempts from
            // overlapping.
            synchronized (stopLock) {
                if (thread != null)
                    throw new ThreadActiveException("Thread Already Active");
                try {
                    // The SOCKS settings are cleared only for the attempt. The finally block
                    // restores them even if start or join throws.
                    JvmSettings.removeSocksProxySettings();
                    thread = new Thread(this,
                            "DirectSocketImpl Connect Thread");

                    log5.detail("Connect(): Connect Attempt Started");
                    thread.start();

                    log5.detail("Connect(): Waiting "
                            + config.connectTimeout
                            + " ms. for Connection Attempt");
                    // join returns after connectTimeout ms even if the socket is still connecting.
                    // With a 30000 ms timeout and a slow host, connect moves on after 30 s and
                    // relies on socket still being null.
                    thread.join(config.connectTimeout);
                    log5.detail("Connect(): Connection Wait Complete");

                    // The outer finally calls stopThread again, which covers the path where join
                    // is interrupted.
                    stopThread();

                    log5.detail("Connect(): Connection Attempt Ended");

                } finally {
                    JvmSettings.replaceSocksProxySettings();
                }
            }

        } catch (InterruptedException localInterruptedException) {
            log5.error("Connect(): *** Interrupted ***",
                    localInterruptedException);
            localTunnelSetupException = new TunnelSetupException("Interrupted");

        } finally {
            stopThread();

            if (localTunnelSetupException != null) {

                // The interrupt is rethrown only after stopThread, so the helper thread is stopped
                // before the exception leaves.
                throw localTunnelSetupException;
            }
        }

        synchronized (inputLock)

        {
            // A socket still null here means the attempt was refused, failed or did not finish in
            // time.
            if (socket == null) {

                throw new TunnelSetupException("Failed");
            }
            try {
                input = socket.getInputStream();
                output = socket.getOutputStream();
                tunnelStats = new TunnelInputStream(this);
                tunnelInfo = new TunnelOutputStream(this);

                // In packet mode, the first write is the acknowledgement packet when keep-alive is
                // enabled and the keep-alive packet otherwise.
                if (packetIo) {
                    if (keepAliveEnabled)
                        tunnelInfo.write(KEEP_ALIVE_ACK);
                    else
                        tunnelInfo.write(KEEP_ALIVE_PACKET);
                }

            } catch (IOException localIOException1) {
                log5.error("Connect(): *** Stream Failure ***",
                        localIOException1);
                throw new TunnelSetupException("Stream Failure");
            }
        }

        synchronized (inputLock) {
            // PENDING is set only after the streams and the initial packet succeed. Any earlier
            // failure leaves the state unchanged.
            state = TunnelMode.PENDING;
        }
    }

    public void run() {
        Socket localSocket = null;

        log5.trace("DirectSocketImpl.run(): Starting");

        try {
           // Try to enable unicast I/O privileges through the reflected
           // privilege method, when all of its parts are available
           if ((  JvmSettings.getPrivilegeMethod() != null )
             && ( JvmSettings.getPrivilegeClass() != null )
             && ( JvmSettings.getNetioArgs() != null ) )
           {
               try {
                   JvmSettings.getPrivilegeMethod().
                               invoke( JvmSettings.getPrivilegeClass(),
                                       JvmSettings.getNetioArgs() ) ;
                   log5.detail( "Unicast I/O Privileges Enabled");
               }
               catch ( Exception ex ) {
                   log5.error("run(): *** WARNING: Cannot Enable Unicast "
                            +"I/O Privileges. This May Cause Connect Failure.",
                            ex ) ;
               }
           }
           else {
               log5.debug("run(): *** WARNING: Cannot Enable Unicast "
                          +"I/O Privileges. This May Cause Connect Failure." ) ;
           }

           log5.trace( "run(): Connect Started") ;

            // If the URL has no port, getPort returns -1 and the Socket constructor throws. The
            // catch below then logs the error and releases resources.
            localSocket = new Socket(config.host.getHost(),
                    config.host.getPort());
            
           log5.trace( "run(): Connect Ended") ;

            if (localSocket != null)

            {
                synchronized (inputLock) {

                    // Storing the socket under inputLock is what lets connect read it after join.
                    socket = localSocket;

                    log5.detail("run(): Connect Successful");
                }

            } else {
                releaseResources();

                log5.debug("run(): Connect Unsuccessful");
            }
        } catch (Exception ex) {
            // Any failure, including a refused connection, is logged and resources are released.
            // socket is not assigned on this path, so connect reports "Failed".
            log5.error("run(): " + ex.getLocalizedMessage(), ex);

            releaseResources();

        } finally {
            log5.trace("run(): Ending");
        }
    }

    protected void finalize() throws Throwable {
        super.finalize();
    }

    public DirectConnection(DirectTunnel tunnel)
            throws TunnelSetupException, TunnelConfigException {
        super(tunnel);
    }

    /**
     * Created once in the static initializer under the same "DirectSocketImpl" name the log
     * messages use.
     */
    private static Diagnostic log5 = null;
    static {
        log5 = Diagnostic.getDiagnostic("DirectSocketImpl");

    }
}
