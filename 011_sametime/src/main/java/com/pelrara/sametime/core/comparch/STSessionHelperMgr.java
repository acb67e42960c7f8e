package com.pelrara.sametime.core.comparch;

import java.util.HashMap;

/**
 * Process-wide holder of one STSessionHelper per session name (null included), made on first request.
 */
public class STSessionHelperMgr {

    private static STSessionHelperMgr instance = new STSessionHelperMgr();
    /**
     * Keyed by session name. Unlike Hashtable, HashMap accepts the null key.
     */
    private HashMap helpers = new HashMap();

    public static STSessionHelperMgr getInstance()
    {
        return instance;
    }

    /**
     * Synchronized so that two callers asking for the same name get the same helper. Helpers are
     * never removed.
     */
    public synchronized STSessionHelper getSTSessionHelper(String sessionName)
    {
        STSessionHelper helper = (STSessionHelper)helpers.get(sessionName);
        if (helper == null) {
            helper = new STSessionHelper();
            helpers.put(sessionName, helper);
        }
        return helper;
    }
}
