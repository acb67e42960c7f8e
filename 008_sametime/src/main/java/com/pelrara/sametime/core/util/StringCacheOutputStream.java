/*
 * Writes strings through the slot cache, as UTF the first time each appears.
 */
package com.pelrara.sametime.core.util;

import java.io.IOException;

public class StringCacheOutputStream extends CacheOutputStream<String> {

    public StringCacheOutputStream(NdrOutputStream outStream) {
	super(outStream);
    }
    
    protected void serializeObject(NdrOutputStream outStream,String str) 
	throws IOException {
	outStream.writeUTF(str);
    }
}
