package com.pelrara.sametime.chat.history.protocol;

import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.core.util.NdrInputStream;
import com.pelrara.sametime.core.util.STIdCacheInputStream;
import com.pelrara.sametime.core.util.StringCacheInputStream;

import java.io.IOException;

/**
 * Input stream used to decode responses from the Chat History Service.
 */
public class ChatHistoryResponseInputStream extends NdrInputStream {
	/**
	 * Both caches read through this same stream, so cached values are interleaved with the plain
	 * fields in stream order.
	 */
	private final STIdCacheInputStream m_stIdCache;
	private final StringCacheInputStream m_stringCache;

	/**
	 * @param data
	 */
	public ChatHistoryResponseInputStream(byte[] data) {
		super(data);
		m_stIdCache = new STIdCacheInputStream(this);
		m_stringCache = new StringCacheInputStream(this);
	}

	/**
	 * Read the next cached STId.
	 * 
	 * @return the cached STId
	 * @throws IOException
	 */
	public STId readCachedSTId() throws IOException {
		// Reads must occur in the same order as the matching writeCachedSTId calls on the encoding
		// side.
		return m_stIdCache.readCachedObject();
	}

	/**
	 * Read the next cached String.
	 * 
	 * @return the cached String
	 * @throws IOException
	 */
	public String readCachedString() throws IOException {
		return m_stringCache.readCachedObject();
	}

}
