package com.pelrara.sametime.directory;

import com.pelrara.sametime.core.util.NdrInputStream;
import com.pelrara.sametime.core.util.NdrOutputStream;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * A directory of the community, as the server lists it: open it, then query its entries chunk by
 * chunk, forwards or backwards, or from the first entry that starts with a given text.
 */
public class Directory {

	private final int m_id;
	private final String m_title;
	private DirectoryComp m_directoryComp;
	private int m_maxEntries;
	private Vector m_listeners = new Vector();

	/** Reads a directory as the server lists it: its id and its title. */
	Directory(NdrInputStream in) throws IOException {
		// The id is read first, then the title. dump writes them in the same order, so the two
		// methods must change together.
		m_id = in.readInt();
		m_title = in.readUTF();
	}

	/** Writes the directory as an open request names it. */
	void dump(NdrOutputStream out) throws IOException {
		out.writeInt(m_id);
		out.writeUTF(m_title);
	}

	void setDirectoryComp(DirectoryComp directoryComp) {
		m_directoryComp = directoryComp;
	}

	public String getTitle() {
		return m_title;
	}

	/** The number of entries that each query asks for; the open reply sets the server's value. */
	public void setMaxEntries(int maxEntries) {
		m_maxEntries = maxEntries;
	}

	public int getMaxEntries() {
		return m_maxEntries;
	}

	public void open() {
		// setDirectoryComp must have been called first; open, close and both queries all go
		// through m_directoryComp.
		m_directoryComp.openDirectory(this);
	}

	public void close() {
		m_directoryComp.closeDirectory(this);
	}

	/**
	 * Queries the next chunk of entries, or the previous one.
	 * @return the id of the request, which the answering event carries
	 */
	public Integer queryEntries(boolean previous) {
		// The int is narrowed to short, so a value above 32767 wraps: 40000 becomes -25536.
		return m_directoryComp.queryEntries(this, previous, (short) m_maxEntries);
	}

	/**
	 * Queries a chunk of entries from the first one that starts with the given text.
	 * @return the id of the request, which the answering event carries
	 */
	public Integer queryEntries(String startWith) {
		return m_directoryComp.queryEntries(this, startWith, (short) m_maxEntries);
	}

	public synchronized void addDirectoryListener(DirectoryListener listener) {
		// This is copy-on-write. dispatchEvent enumerates the Vector it read, so a listener may
		// add or remove listeners during dispatch without changing the loop in progress.
		Vector v = (Vector) m_listeners.clone();
		v.addElement(listener);
		m_listeners = v;
	}

	public synchronized void removeDirectoryListener(DirectoryListener listener) {
		Vector v = (Vector) m_listeners.clone();
		v.removeElement(listener);
		m_listeners = v;
	}

	void dispatchEvent(DirectoryEvent event) {
		// The directory becomes the source, so getDirectory on the event returns this directory.
		event.setSource(this);
		Enumeration e = m_listeners.elements();
		while (e.hasMoreElements()) {
			DirectoryListener listener = (DirectoryListener) e.nextElement();
			// An id other than 9 to 12 reaches no listener, but the event is still marked
			// consumed.
			switch (event.getId()) {
			case 9:
				listener.directoryOpenFailed(event);
				break;
			case 10:
				listener.directoryOpened(event);
				break;
			case 11:
				listener.entriesQueryFailed(event);
				break;
			case 12:
				listener.entriesQueried(event);
				break;
			}
		}
		event.setConsumed(true);
	}
}
