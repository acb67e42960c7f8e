package com.pelrara.sametime.storagesa;

import com.pelrara.sametime.core.comparch.DuplicateObjectException;
import com.pelrara.sametime.core.comparch.STCompApi;
import com.pelrara.sametime.core.comparch.STCompImpl;
import com.pelrara.sametime.core.comparch.STEvent;
import com.pelrara.sametime.core.comparch.STSession;

/**
 * Carries out the storage requests of SAppStorageComp through a StorageExecuter on the server the
 * session is logged in to; that server finds the home server of each user.
 */
class StorageImpl extends STCompImpl {

    private StorageExecuter m_executer;

    StorageImpl(STSession session) throws DuplicateObjectException {
        super("com.pelrara.sametime.storagesa.SAppStorageComp", session);
        m_executer = new StorageExecuter(session, null);
    }

    /**
     * start and stop are passed straight to the executer, which does the actual work.
     */
    protected void start() {
        m_executer.start();
    }

    protected void stop() {
        m_executer.stop();
    }

    protected void componentLoaded(STCompApi compApi) {
        m_executer.componentLoaded(compApi);
    }

    void enableBuffering(boolean state) {
        // Sets the executer's flag directly; no event is queued for it.
        m_executer.m_enableBuffering = state;
    }

    /**
     * Requests always go to the server the session is logged in to, which locates the users
     * itself, so there is no locate of this component's own to disable.
     */
    void disableDefaultLocate() {
    }

    protected void processSTEvent(STEvent event) {
        if (event instanceof StorageEvent) {
            StorageEvent se = (StorageEvent) event;
            // Only STORAGE_GET and STORAGE_SET are run and consumed. Other StorageEvent ids are
            // dropped here and not passed to the superclass.
            switch (se.getId()) {
            case StorageEvent.STORAGE_GET:
                m_executer.get(se.m_requestId, se.m_requestList, se.m_stUser);
                se.setConsumed(true);
                break;
            case StorageEvent.STORAGE_SET:
                m_executer.set(se.m_requestId, se.m_requestList, se.m_stUser);
                se.setConsumed(true);
                break;
            }
        } else {
            super.processSTEvent(event);
        }
    }
}
