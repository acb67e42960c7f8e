/*
 * Client-facing side of the directory service: callers list directories, open and close them and
 * page through their entries, and each request goes out through sendEvent as a DirectoryEvent with
 * a fresh unique request id, using the ids 0, 1, 2, 3 and 5 that DirectoryImpl's
 * processDirectoryEvent handles. Replies come back through processSTEvent. Service-wide results go
 * to every registered DirectoryServiceListener, while per-directory results are matched to their
 * Directory by request id. A Directory's open reply must arrive before its handle exists for
 * querying or closing.
 */
package com.pelrara.sametime.directory;

import com.pelrara.sametime.core.comparch.DuplicateObjectException;
import com.pelrara.sametime.core.comparch.STComp;
import com.pelrara.sametime.core.comparch.STEvent;
import com.pelrara.sametime.core.comparch.STSession;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DirectoryComp extends STComp implements DirectoryService {
    /**
     * Copy-on-write listener list: add and remove swap in a fresh Vector, so a dispatch loop keeps
     * iterating the snapshot it started with.
     */
    private Vector m_listeners = new Vector();
    private DirectoryImpl m_impl = null;
    /**
     * Directory to server handle (Integer), filled when an open succeeds (event id 10) and emptied
     * by closeDirectory.
     */
    private Hashtable m_dirsHandles = new Hashtable();
    /**
     * Request id to the Directory that issued it; each entry is removed when its reply arrives, so
     * a reply reaches its Directory once.
     */
    private Hashtable m_dirsRequestsTable = new Hashtable();
    private Logger m_logger = Logger.getLogger("com.pelrara.sametime.directory");

    public DirectoryComp(STSession session) throws DuplicateObjectException {
        super("com.pelrara.sametime.directory.DirectoryComp", session);
        this.m_impl = new DirectoryImpl(session);
        session.registerComponent(this.getName(), this);
    }

    protected void start() {
        if (this.m_logger.isLoggable(Level.FINER)) {
            this.m_logger.logp(Level.FINER, this.getClass().getName(), "start", "" + this + " Started");
        }

    }

    protected void stop() {
        super.stop();
        if (this.m_logger.isLoggable(Level.FINER)) {
            this.m_logger.logp(Level.FINER, this.getClass().getName(), "stop", "" + this + " Stopped");
        }

    }

    protected void processSTEvent(STEvent event) {
        if (event instanceof DirectoryEvent) {
            this.processDirectoryEvent((DirectoryEvent)event);
        } else {
            super.processSTEvent(event);
        }

    }

    /**
     * Ids 7 and 13 are service-wide, 8 is a successful directory list, 9 to 12 answer one
     * Directory's open or entries request, and 14 reports the service as down; any other id is
     * left untouched.
     */
    private void processDirectoryEvent(DirectoryEvent event) {
        switch (event.getId()) {
            case 7:
            case 13:
                this.dispatchServiceEvent(event);
                event.setConsumed(true);
                break;
            case 8:
                this.getDirectoriesSucceeded(event);
                break;
            case 9:
            case 10:
            case 11:
            case 12:
                this.dispatchDirectoryEvent(event);
                event.setConsumed(true);
                break;
            case 14:
                this.serviceDown(event);
        }

    }

    private void dispatchServiceEvent(DirectoryEvent event) {
        Enumeration listeners = this.m_listeners.elements();
        event.setSource(this);

        while (listeners.hasMoreElements()) {
            DirectoryServiceListener listener = (DirectoryServiceListener)listeners.nextElement();
            switch (event.getId()) {
                case 7:
                    listener.allDirectoriesQueryFailed(event);
                    break;
                case 8:
                    listener.allDirectoriesQueried(event);
                    break;
                case 13:
                    listener.serviceAvailable(event);
                    break;
                case 14:
                    listener.serviceUnavailable(event);
            }
        }

    }

    private void serviceDown(DirectoryEvent event) {
        this.dispatchServiceEvent(event);
    }

    /**
     * Binds each returned Directory to this component before the listeners receive the event; an
     * empty array skips straight to dispatch.
     */
    private void getDirectoriesSucceeded(DirectoryEvent event) {
        Directory[] directories = event.getDirectories();

        for(int i = 0; i < directories.length; ++i) {
            directories[i].setDirectoryComp(this);
        }

        this.dispatchServiceEvent(event);
    }

    /**
     * Removing the mapping makes it one-shot. Id 10 is a successful open: the handle is recorded
     * for later queries and closes, and the server's chunk size becomes the directory's entry
     * limit, all before the event reaches the Directory.
     */
    private void dispatchDirectoryEvent(DirectoryEvent event) {
        Directory directory = (Directory)this.m_dirsRequestsTable.remove(event.getRequestId());
        if (event.getId() == 10) {
            this.m_dirsHandles.put(directory, new Integer(event.getHandle()));
            directory.setMaxEntries(event.getChunkSize());
        }

        directory.dispatchEvent(event);
    }

    /**
     * The handle is removed before sending, so a second close finds none and sends nothing; a
     * directory that was never opened also sends nothing.
     */
    void closeDirectory(Directory directory) {
        Integer requestId = this.getUniqueId();
        Integer handle = (Integer)this.m_dirsHandles.remove(directory);
        if (null != handle) {
            this.sendEvent(new DirectoryEvent(this, 2, requestId, 0, handle.intValue()));
        }

    }

    /**
     * The request id is stored before the event is sent, so the open reply (id 9 or 10) can be
     * matched back to this Directory.
     */
    void openDirectory(Directory directory) {
        Integer requestId = this.getUniqueId();
        this.m_dirsRequestsTable.put(requestId, directory);
        this.sendEvent(new DirectoryEvent(this, 1, requestId, directory));
    }

    /**
     * Returns the request id so the caller can match the entries reply (id 11 or 12) to this call;
     * the reply itself is routed to the Directory through m_dirsRequestsTable.
     */
    Integer queryEntries(Directory directory, boolean previous, short chunkSize) {
        Integer handle = (Integer)this.m_dirsHandles.get(directory);
        if (null == handle) {
            System.err.println("Directory Error tried to query a directoywhich is not currentlly open");
            handle = new Integer(Integer.MAX_VALUE);
        }

        Integer requestId = this.getUniqueId();
        this.m_dirsRequestsTable.put(requestId, directory);
        this.sendEvent(new DirectoryEvent(this, 3, requestId, handle.intValue(), chunkSize, previous));
        return requestId;
    }

    /**
     * Prefix variant: surrounding whitespace is trimmed, e.g. " Sm " becomes "Sm", and a null
     * prefix is passed on as null.
     */
    Integer queryEntries(Directory directory, String startWith, short chunkSize) {
        Integer handle = (Integer)this.m_dirsHandles.get(directory);
        if (null == handle) {
            System.err.println("Directory Error tried to query a directoywhich is not currentlly open");
            handle = new Integer(Integer.MAX_VALUE);
        }

        Integer requestId = this.getUniqueId();
        this.m_dirsRequestsTable.put(requestId, directory);
        if (startWith != null) {
            startWith = startWith.trim();
        }

        this.sendEvent(new DirectoryEvent(this, 5, requestId, handle.intValue(), chunkSize, startWith));
        return requestId;
    }

    /**
     * Synchronized so two concurrent adds cannot both clone the same old list and lose one
     * listener.
     */
    public synchronized void addDirectoryServiceListener(DirectoryServiceListener listener) {
        Vector listeners = (Vector)this.m_listeners.clone();
        listeners.addElement(listener);
        this.m_listeners = listeners;
    }

    public synchronized void removeDirectoryServiceListener(DirectoryServiceListener listener) {
        Vector listeners = (Vector)this.m_listeners.clone();
        listeners.removeElement(listener);
        this.m_listeners = listeners;
    }

    /**
     * No table entry is kept: the reply (id 7 or 8) goes to the service listeners rather than to a
     * Directory.
     */
    public void queryAllDirectories() {
        this.sendEvent(new DirectoryEvent(this, 0, this.getUniqueId()));
    }
}
