/*
 * Reads cached strings, each new slot's string read as UTF.
 */
package com.pelrara.sametime.core.util;

import java.io.IOException;

public class StringCacheInputStream extends CacheInputStream<String> {
 
    public StringCacheInputStream(NdrInputStream inStream) {
	super(inStream);
    }

    protected String deserializeObject(NdrInputStream inStream) 
	throws IOException {
	return inStream.readUTF();
    }
}
