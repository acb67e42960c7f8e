/*
 * Writes STIds through the slot cache, using STId.dump for the first write of each.
 */
package com.pelrara.sametime.core.util;

import com.pelrara.sametime.core.types.STId;

import java.io.IOException;

public class STIdCacheOutputStream extends CacheOutputStream <STId> {

    public STIdCacheOutputStream(NdrOutputStream outStream) {
	super(outStream);
    }
    
    protected void serializeObject(NdrOutputStream outStream,STId id) 
	throws IOException {
	id.dump(outStream);
    }
}
