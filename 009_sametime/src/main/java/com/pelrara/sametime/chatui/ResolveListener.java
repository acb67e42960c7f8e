package com.pelrara.sametime.chatui;

import com.pelrara.sametime.core.types.STUser;

/**
 * Told when a Resolver has resolved all its names, or when one of them failed.
 */
interface ResolveListener {

    /** users holds the match of each name, in the order the names were given. */
    public void resolved(Resolver resolver, STUser[] users);

    /**
     * reason is the failure code; no users are passed in this case.
     */
    public void resolveFailed(Resolver resolver, int reason);
}
