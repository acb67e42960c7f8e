/*
 * Abstract base for a connection handled by a native agent library, with each instance known to
 * the native side by the id m_id. The constructor takes the next id from a static counter. When it
 * creates the first live instance it also starts the shared RespondThread, and it then calls
 * initPeer. destroy releases the native peer, and when the last live instance goes it stops the
 * respond thread. connect, sendData and disconnect pass m_id to their native counterparts.
 * Subclasses supply the on* event handlers. Static helpers install the agent executable for a user
 * and register it natively.
 */
package com.pelrara.sametime.core.util.connection;

import com.pelrara.sametime.core.util.Debug;
import com.pelrara.sametime.core.util.LoaderHelpers;
import com.pelrara.sametime.core.util.StaticProps;
import com.pelrara.sametime.core.util.UtilLibrary;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class AgentLink {

    public static final int CONNECTION_TYPE_COMMUNITY   = 0;
    public static final int CONNECTION_TYPE_MEETING     = 1;

    private static final String AGENT_INSTALL_DIR   = "\\Lotus\\Sametime\\";
    private static final String AGENT_INSTALL_NAME  = "StConnAgent31.exe";

    private static RespondThread    m_thread;
    /**
     * Number of instances constructed but not yet destroyed; the respond thread runs while this is
     * above zero.
     */
    private static int              c_runningAgents = 0;

    private boolean  m_destroyed = false;
    private static int c_counter = 0;
    /**
     * Unique per instance and passed to every native call, so it keys this object's peer on the
     * native side.
     */
    protected int    m_id;
    private static Logger m_logger = Logger.getLogger("com.pelrara.sametime.core.util.connection");

    public AgentLink(String user, String version, int serial, String agentPipe,
                    int agentConnTimeout, String secret, int connType, boolean enableLog,
                    String logDir, String logDirOverwrite, boolean logOverwriteExisting,
                    int logAgentLevel) {

        if (m_logger.isLoggable(Level.FINEST)) {
            m_logger.logp(Level.FINEST, getClass().getName(), "<init>", "AgentLink ctor in");
        }
        // The id and the live count are updated before initPeer, so the respond thread is already
        // running when the first peer is created.
        m_id = c_counter++;       
        if (c_runningAgents++ == 0) {
            enableResponds();
        }
        if (m_logger.isLoggable(Level.FINEST)) {
            m_logger.logp(Level.FINEST, getClass().getName(), "<init>", "initPeer " + m_id);
        }
        initPeer(user, m_id, version, serial, agentPipe, agentConnTimeout, secret, connType, enableLog,
        	logDir, logDirOverwrite, logOverwriteExisting, logAgentLevel);
        if (m_logger.isLoggable(Level.FINEST)) {
            m_logger.logp(Level.FINEST, getClass().getName(), "<init>", "AgentLink ctor out");
        }
    }

    /**
     * Idempotent: m_destroyed stops a later call, such as finalize after an explicit destroy, from
     * decrementing the live count twice.
     */
    public void destroy() {
        if (!m_destroyed) {
            m_destroyed = true;            
            // The respond thread is stopped before the last peer is destroyed.
            if (--c_runningAgents == 0) {
                stopRespondTread();
            }
            destroyPeer(m_id);
        }
    }

    public void finalize() {
        destroy();
    }

    private void enableResponds() {

        if (m_logger.isLoggable(Level.FINEST)) {
            m_logger.logp(Level.FINEST, getClass().getName(), "enableResponds", "enableResponds() in");
        }

        m_thread = new RespondThread();
        m_thread.start();
        if (m_logger.isLoggable(Level.FINEST)) {
            m_logger.logp(Level.FINEST, getClass().getName(), "enableResponds", "enableResponds() out");
        }
    }

    private native void initPeer(String user, int id, String version, int serial, String agentPipe,
        int agentConnTimeout, String secret, int connType, boolean enableLog,
        String logDir, String logDirOverwrite, boolean logOverwriteExisting, int logAgentLevel);

    private native void destroyPeer(int id);

    public void connect() {
        if (m_logger.isLoggable(Level.FINEST)) {
            m_logger.logp(Level.FINEST, getClass().getName(), "connect", "AgentLink connect in");
        }
        connect(m_id);
        if (m_logger.isLoggable(Level.FINEST)) {
            m_logger.logp(Level.FINEST, getClass().getName(), "connect", "AgentLink connect out");
        }
    }

    private native void connect(int id);

    public void sendData(byte[] data) {
        sendData(m_id, data);
    }

    private native void sendData(int id, byte[] data);

    public void disconnect() {
        disconnect(m_id);
    }

    private native void disconnect(int id);

    static native void respondThread();

    static native void stopRespondTread();

    static native boolean registerAgent(String agentID, String agentFullPath);

    static native boolean isAgentInstalled(String userName);

    static native String getCommonFilesDir();

    /**
     * Calls the AgentInstaller path only when the native check reports no agent installed for this
     * user.
     */
    public static void installAgentIfNeeded(String userID) throws IOException {
        if (!isAgentInstalled(userID))
            new AgentInstaller().install(userID);
    }

    /**
     * Copies the bundled agent executable into "<Common Files>" + AGENT_INSTALL_DIR + "<userID>\"
     * and registers it under the user id; it throws IOException off Windows or if registration
     * fails.
     */
    static void installAndRegisterAgent(String userID) throws IOException {

        if (!StaticProps.m_bWindowsOS) {
            throw new IOException("AgentConnection runs on MS-windows only");
        }

        if (m_logger.isLoggable(Level.FINER)) {
            m_logger.logp(Level.FINER, AgentLink.class.getName(), "installAndRegisterAgent",
                "Installing agent...");
        }

        String pathCommonFiles = getCommonFilesDir();

        // If the native lookup gives no folder, the assertion is reported and a fixed default path
        // is used.
        if (pathCommonFiles == null) {
            Debug.stAssert(false);
            pathCommonFiles = "c:\\program files\\Common Files";
        }

        // make the correct sub-dirs
        String agentInstallDir = pathCommonFiles +
            AGENT_INSTALL_DIR + userID + "\\";

        File f = new File(agentInstallDir);
        if (!f.exists()) f.mkdirs();

        String agentInstallPath = agentInstallDir + AGENT_INSTALL_NAME;

        if (m_logger.isLoggable(Level.FINER)) {
                    m_logger.logp(Level.FINER, AgentLink.class.getName(), "installAndRegisterAgent",
                        "Installing agent to " + agentInstallPath);
        }
        // get an input stream to the agent installer file,
        // and copy the data to the above location
        InputStream is = LoaderHelpers.getResourceAsStream(null, null,  AGENT_INSTALL_NAME);

        // get a file output stream for the above location
        FileOutputStream out =
            new FileOutputStream(agentInstallPath);
            // copy data from is to out
            byte[] buf = new byte[1024];
            int nBytesRead;
            // read returns -1 at end of stream, which ends the copy; each pass writes only the
            // bytes actually read.
            while ((nBytesRead = is.read(buf)) > 0)
                out.write(buf, 0, nBytesRead);
            out.flush();
            out.close();
            is.close();

        // register the new agent
        if (m_logger.isLoggable(Level.FINER)) {
                    m_logger.logp(Level.FINER, AgentLink.class.getName(), "installAndRegisterAgent",
                        "Registering agent...");
        }
        if (!registerAgent(userID, agentInstallPath)) {
            if (m_logger.isLoggable(Level.FINER)) {
                    m_logger.logp(Level.FINER, AgentLink.class.getName(), "installAndRegisterAgent",
                        "Couldn't register agent");
            }
            throw new IOException("Couldn't register agent");
        }
    }

    protected abstract void onConnected();
    protected abstract void onConnectFailed(int errorCode);
    protected abstract void onDisconnected(int closeReason);
    protected abstract void onDataReceived(byte[] buffer);
    protected abstract void onSendDataFailed(int errorCode);
    protected abstract void onStatusReport(String status);

    static {
        // Loads the native library once when the class is initialized, so the native methods are
        // bound before any instance is built. Because runWithPermissions catches and logs every
        // Throwable, a load failure does not stop class initialization.
        Runnable r = new Runnable() {
            public void run() {
                System.loadLibrary("StConnAgent31");
            }
        };
        try {
            UtilLibrary.runWithPermissions("30Capabilities", r);
        } catch (RuntimeException e) {
            if (StaticProps.m_bNSVendor && m_logger.isLoggable(Level.WARNING))
              m_logger.log(Level.WARNING, e.getLocalizedMessage(), e);
            throw e;
        }
    }
}
