package com.pelrara.sametime.commui;

import com.pelrara.sametime.core.comparch.STEvent;
import com.pelrara.sametime.core.types.STUser;

/**
 * Sent by a resolve view (the resolve panel or the add dialog) when the name the user typed is
 * resolved to a user or fails to resolve.
 */
public class ResolveViewEvent extends STEvent {

    /** The name was resolved to a user. */
    public static final int RESOLVED = 1;
    /** The name could not be resolved. */
    public static final int RESOLVE_FAILED = 2;

    private String resolvedName;
    private STUser user;
    private int reason;

    /**
     * Success event: the id is RESOLVED and reason stays 0.
     */
    public ResolveViewEvent(Object source, String resolvedName, STUser user) {
        super(source, RESOLVED);
        this.resolvedName = resolvedName;
        this.user = user;
    }

    /**
     * Failure event: the id is RESOLVE_FAILED and user stays null.
     */
    public ResolveViewEvent(Object source, String resolvedName, int reason) {
        super(source, RESOLVE_FAILED);
        this.resolvedName = resolvedName;
        this.reason = reason;
    }

    public String getResolvedName() {
        return resolvedName;
    }

    public STUser getUser() {
        return user;
    }

    /**
     * Meaningful only on a RESOLVE_FAILED event; it is 0 on a resolved one.
     */
    public int getReason() {
        return reason;
    }
}
