/*
 * Reads cached STId values, loading each new slot's STId from the stream.
 */
package com.pelrara.sametime.core.util;

import com.pelrara.sametime.core.types.STId;

import java.io.IOException;

public class STIdCacheInputStream extends CacheInputStream <STId> {

    public STIdCacheInputStream(NdrInputStream inStream) {
	super(inStream);
    }
    
    protected STId deserializeObject(NdrInputStream inStream) 
	throws IOException {
	return new STId(inStream);
    }
}
