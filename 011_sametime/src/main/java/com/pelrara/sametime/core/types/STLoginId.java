package com.pelrara.sametime.core.types;

import com.pelrara.sametime.core.util.NdrInputStream;

import java.io.IOException;

/**
 * The id of one login of a user or server, unique within its community.
 */
public class STLoginId extends STId
{
    public STLoginId(String id, String communityName)
    {
        super(id, communityName);
    }

    public STLoginId(NdrInputStream in) throws IOException
    {
        // Reads only what STId reads, because this class adds no fields.
        super(in);
    }
}
