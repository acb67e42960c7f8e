package com.pelrara.sametime.directory;

import com.pelrara.sametime.core.comparch.STEvent;
import com.pelrara.sametime.core.types.STObject;

/**
 * An event of the directory service. Ids 0 to 5 are requests from the directory component to its
 * channel part (query all directories, open, close, query entries, query entries from a text);
 * the others are answers: all directories queried (8) or not (7), directory opened (10) or not (9),
 * entries queried (12) or not (11), service available (13) or unavailable (14).
 */
public class DirectoryEvent extends STEvent {

	/**
	 * A field that a constructor does not set keeps its default of null, 0 or false; for example,
	 * getReason on an opened event is 0.
	 */
	private Integer m_requestId;
	private int m_reason;
	private int m_handle;
	private short m_chunkSize;
	private boolean m_previous;
	private String m_startWith;
	private Directory m_directory;
	private Directory[] m_directories;
	private STObject[] m_entries;
	private boolean m_atStart;
	private boolean m_atEnd;

	/** Service available (13). */
	DirectoryEvent(Object source, int id) {
		super(source, id);
	}

	/** Query all directories (0). */
	DirectoryEvent(Object source, int id, Integer requestId) {
		super(source, id);
		m_requestId = requestId;
	}

	/** Service unavailable (14). */
	DirectoryEvent(Object source, int id, int reason) {
		super(source, id);
		m_reason = reason;
	}

	/** Close a directory (2), or a failed request (7, 9, 11). */
	DirectoryEvent(Object source, int id, Integer requestId, int reason, int handle) {
		super(source, id);
		m_requestId = requestId;
		m_reason = reason;
		m_handle = handle;
	}

	/** Open a directory (1). */
	DirectoryEvent(Object source, int id, Integer requestId, Directory directory) {
		super(source, id);
		m_requestId = requestId;
		m_directory = directory;
	}

	/** Query the next or previous chunk of entries (3). */
	DirectoryEvent(Object source, int id, Integer requestId, int handle, short chunkSize, boolean previous) {
		super(source, id);
		m_requestId = requestId;
		m_handle = handle;
		m_chunkSize = chunkSize;
		m_previous = previous;
	}

	/** Query a chunk of entries from a text (5). */
	DirectoryEvent(Object source, int id, Integer requestId, int handle, short chunkSize, String startWith) {
		super(source, id);
		m_requestId = requestId;
		m_handle = handle;
		m_chunkSize = chunkSize;
		m_startWith = startWith;
	}

	/** All directories queried (8). */
	DirectoryEvent(Object source, int id, Integer requestId, Directory[] directories) {
		super(source, id);
		m_requestId = requestId;
		m_directories = directories;
	}

	/** Directory opened (10): its handle and the chunk size of its queries (its size is not kept). */
	DirectoryEvent(Object source, int id, Integer requestId, int handle, int size, short chunkSize) {
		// The size parameter is dropped; only the handle and the chunk size reach the getters.
		super(source, id);
		m_requestId = requestId;
		m_handle = handle;
		m_chunkSize = chunkSize;
	}

	/** Entries queried (12): the entries, and whether they are the first or the last chunk. */
	DirectoryEvent(Object source, int id, Integer requestId, STObject[] entries, boolean atStart, boolean atEnd) {
		super(source, id);
		m_requestId = requestId;
		m_entries = entries;
		m_atStart = atStart;
		m_atEnd = atEnd;
	}

	void setSource(Object source) {
		// This replaces the source field directly. Directory.dispatchEvent uses it, so listeners
		// see the directory as the source.
		this.source = source;
	}

	public Integer getRequestId() {
		return m_requestId;
	}

	public int getReason() {
		return m_reason;
	}

	int getHandle() {
		return m_handle;
	}

	short getChunkSize() {
		return m_chunkSize;
	}

	boolean isPrevious() {
		return m_previous;
	}

	String getStartWith() {
		return m_startWith;
	}

	/** The directory of the request or of the answer. */
	public Directory getDirectory() {
		// Once a Directory is the source, it wins over m_directory. An event whose source is
		// something else falls back to the directory it was built with, which may be null.
		return getSource() instanceof Directory ? (Directory) getSource() : m_directory;
	}

	public Directory[] getDirectories() {
		return m_directories;
	}

	/** The users (STUser) and groups (STGroup) of a queried chunk. */
	public STObject[] getEntries() {
		return m_entries;
	}

	public boolean isAtStart() {
		return m_atStart;
	}

	public boolean isAtEnd() {
		return m_atEnd;
	}
}
