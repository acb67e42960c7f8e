package com.pelrara.sametime.chat.history.protocol;

import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.core.util.NdrOutputStream;
import com.pelrara.sametime.core.util.STIdCacheOutputStream;
import com.pelrara.sametime.core.util.StringCacheOutputStream;

import java.io.IOException;

/**
 * Output stream used to encode a response to a chat history query.
 */
public class ChatHistoryResponseOutputStream extends NdrOutputStream {
	/**
	 * The caches write into this stream itself, so a stream instance should encode only one
	 * response for its cache state to match the decoder.
	 */
	private final STIdCacheOutputStream m_stIdCache;
	private final StringCacheOutputStream m_stringCache;

	public ChatHistoryResponseOutputStream() {
		super();
		m_stIdCache = new STIdCacheOutputStream(this);
		m_stringCache = new StringCacheOutputStream(this);
	}

	/**
	 * Write a cached STId.
	 * 
	 * @throws IOException
	 */
	public boolean writeCachedSTId(STId stId) throws IOException {
		// The returned flag comes from the cache stream as is.
		return m_stIdCache.writeCachedObject(stId);
	}
	
	/**
	 * Write a cached String.
	 * 
	 * @throws IOException
	 */
	public boolean writeCachedString(String string) throws IOException {
		return m_stringCache.writeCachedObject(string);
	}

}
