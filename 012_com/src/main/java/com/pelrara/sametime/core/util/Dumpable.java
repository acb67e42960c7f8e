package com.pelrara.sametime.core.util;

import java.io.IOException;

/**
 * An object that writes itself to an NDR stream.
 */
public interface Dumpable
{
    /**
     * Implementations write their own fields to out; a failed write comes back as IOException.
     */
    public void dumpToStream(NdrOutputStream out) throws IOException;
}
