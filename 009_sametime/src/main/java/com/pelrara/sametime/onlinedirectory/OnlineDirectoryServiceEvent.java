package com.pelrara.sametime.onlinedirectory;

import com.pelrara.sametime.core.comparch.STEvent;

/**
 * The online directory service came up (-2147483647) or went down (-2147483646).
 */
public class OnlineDirectoryServiceEvent extends STEvent {

    /**
     * Carries only the id; no data travels with it.
     */
    public OnlineDirectoryServiceEvent(Object source, int id) {
        super(source, id);
    }
}
