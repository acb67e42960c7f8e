/*
 * Provides the public storage API: each query or store call wraps its keys or attributes in a
 * Vector, packs it into a StorageEvent with a new request id, sends the event and returns that id
 * at once. StorageImpl, built in the constructor under the same component name, handles the
 * STORAGE_GET, STORAGE_SET and STORAGE_TIMEOUT events. It answers with STORAGE_QUERIED,
 * STORAGE_STORED and service events, which processSTEvent passes on to the registered listeners.
 * start launches a timeout thread and stop halts it. Listener registration replaces the listener
 * Vector with a modified copy rather than changing it in place.
 */
package com.pelrara.sametime.storage;

import com.pelrara.sametime.core.comparch.DuplicateObjectException;
import com.pelrara.sametime.core.comparch.STComp;
import com.pelrara.sametime.core.comparch.STEvent;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.types.STAttribute;

import java.util.Enumeration;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class StorageComp extends STComp implements StorageService
{
	private StorageImpl m_impl = null;
	/**
	 * Never modified in place: add and remove build a changed clone and swap it in, so
	 * dispatchEvent can walk the Vector it read without holding the lock.
	 */
	private Vector m_storageListeners = new Vector();

	/**
	 * Milliseconds. It goes to the timeout thread and into every STORAGE_TIMEOUT event, where
	 * StorageImpl.checkTimeout uses it as the maximum age of a sent request.
	 */
	private int m_timeout = 60000;
	private TimeoutThread m_timeoutThread;
	private Logger m_logger = Logger.getLogger("com.pelrara.sametime.storage"); //$NON-NLS-1$

	protected void start() {
		m_timeoutThread = new TimeoutThread(m_timeout, this);
		m_timeoutThread.start();
	}

	public StorageComp(STSession stSession) throws DuplicateObjectException {
		super("com.pelrara.sametime.storage.StorageComp", stSession); //$NON-NLS-1$
		m_impl = new StorageImpl(stSession);
		stSession.registerComponent(getName(), this);
	}

	protected void stop() {
		super.stop();
		// The null check covers stop being called before start ever created the thread.
		if (m_timeoutThread != null)
			m_timeoutThread.halt();
	}

	/* (non-Javadoc)
	 * @see com.pelrara.sametime.storage.StorageService#queryAttr(int)
	 */
	public java.lang.Integer queryAttr(int key){
		// The key is boxed as an Integer, so the request list holds bare keys; the result arrives
		// later through attrQueried, with the same id returned by getRequestId.
		Vector v = new Vector(1);
		v.addElement(new Integer(key));
		return  queryAttrList(v);
	}

	/* (non-Javadoc)
	 * @see com.pelrara.sametime.storage.StorageService#queryAttr(int, byte[])
	 */
	public Integer queryAttr(int key, byte[] checksum){
		Vector v = new Vector(1);
		// The key and checksum travel together as one STAttribute. StorageImpl.generateDiffList
		// reads keys from both Integer and STAttribute elements.
		v.addElement(new STAttribute(key, checksum));
		return  queryAttrListWithChecksum(v);
	}

	/* (non-Javadoc)
	 * @see com.pelrara.sametime.storage.StorageService#queryAttrList(java.util.Vector)
	 */
	public java.lang.Integer queryAttrList(java.util.Vector attrList){
		Integer requestId = getUniqueId();
		StorageEvent event = new StorageEvent(this,
									attrList,
									StorageEvent.STORAGE_GET,
									requestId,
									null);
		if( m_logger.isLoggable(Level.FINEST))
			m_logger.logp(Level.FINEST, getClass().getName(), "queryAttrList", //$NON-NLS-1$
							"StorageComp.queryAttrList : Send Event"); //$NON-NLS-1$
		// The call returns before any reply exists, so callers must match the later
		// STORAGE_QUERIED event by the returned request id.
		sendEvent(event);
		return requestId;
	}

	/* (non-Javadoc)
	 * @see com.pelrara.sametime.storage.StorageService#queryAttrListWithChecksum(java.util.Vector)
	 */
	public java.lang.Integer queryAttrListWithChecksum(java.util.Vector attrList){
		Integer requestId = getUniqueId();
		StorageEvent event = new StorageEvent(this,
									attrList,
									StorageEvent.STORAGE_GET,
									requestId,
									null);
		if( m_logger.isLoggable(Level.FINEST))
			m_logger.logp(Level.FINEST, getClass().getName(), "queryAttrListWithChecksum", //$NON-NLS-1$
							"StorageComp.queryAttrListWithChecksum : Send Event"); //$NON-NLS-1$
		// Built with the same STORAGE_GET id as queryAttrList, so StorageImpl treats both through
		// its get path.
		sendEvent(event);
		return requestId;
	}

	/* (non-Javadoc)
	 * @see com.pelrara.sametime.storage.StorageService#storeAttr(com.pelrara.sametime.core.types.STAttribute)
	 */
	public Integer storeAttr(STAttribute attrib){
		Vector v = new Vector(1);
		v.addElement(attrib);
		return storeAttrList(v);
	}

	/* (non-Javadoc)
	 * @see com.pelrara.sametime.storage.StorageService#storeAttrList(java.util.Vector)
	 */
	public Integer storeAttrList(Vector attrList){
		Integer requestId = getUniqueId();
		StorageEvent event = new StorageEvent(this,
									attrList,
									StorageEvent.STORAGE_SET,
									requestId,
									null);
		if( m_logger.isLoggable(Level.FINEST))
			m_logger.logp(Level.FINEST, getClass().getName(), "storeAttrList", //$NON-NLS-1$
							"StorageComp.storeAttrList : Send Event"); //$NON-NLS-1$
		// The reply is a STORAGE_STORED event whose attribute list is the Vector passed in here.
		sendEvent(event);
		return requestId;
	}

	void checkTimeout(){
		StorageEvent event = new StorageEvent(this,
											  StorageEvent.STORAGE_TIMEOUT);
		// StorageImpl.processSTEvent passes this value to its checkTimeout(int), which fails sent
		// requests older than it.
		event.m_timeout = m_timeout;
		sendEvent(event);
	}

	public synchronized void addStorageServiceListener(StorageServiceListener listener){
		Vector l = (Vector) m_storageListeners.clone();
		l.addElement(listener);
		m_storageListeners = l;
		// The STORAGE_SERVICE_AVAILABLE event goes through dispatchEvent, so every registered
		// listener receives it again, not only the one just added.
		if( m_impl.isServiceUp()){
		 	STEvent evt = new StorageEvent(this,StorageEvent.STORAGE_SERVICE_AVAILABLE);
		 	sendEvent(evt);
		}
	}


	public synchronized void removeStorageServiceListener(StorageServiceListener listener){
		Vector l = (Vector) m_storageListeners.clone();
		l.removeElement(listener);
		m_storageListeners = l;
	}

	public void enableBuffering(boolean enableBuffering){
		// When true, StorageImpl queues requests while the service is down instead of failing them
		// at once.
		m_impl.m_enableBuffering = enableBuffering;
	}

   	protected void processSTEvent(STEvent stEvent)	{
		if (stEvent instanceof StorageEvent)
			dispatchEvent((StorageEvent) stEvent);
		else
			super.processSTEvent(stEvent);
	}

	private void dispatchEvent(StorageEvent stEvent){
		Enumeration e = m_storageListeners.elements();
			while(e.hasMoreElements()){
				StorageServiceListener l = (StorageServiceListener)e.nextElement();
				// Ids outside these cases, such as the request ids STORAGE_GET and STORAGE_SET,
				// reach no listener method.
				switch (stEvent.getId()){
					case StorageEvent.STORAGE_QUERIED:
						l.attrQueried(stEvent);
						break;
					case StorageEvent.STORAGE_STORED:
						l.attrStored(stEvent);
						break;
					case StorageEvent.STORAGE_SERVICE_AVAILABLE:
						l.serviceAvailable(stEvent);
						break;
					case StorageEvent.STORAGE_SERVICE_UNAVAILABLE:
						l.serviceUnavailable(stEvent);
						break;
					case StorageEvent.STORAGE_ATTRIB_UPDATED:
						l.attrUpdated(stEvent);
				}
			}
		}
}
