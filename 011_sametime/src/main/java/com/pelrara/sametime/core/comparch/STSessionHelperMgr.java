package com.pelrara.sametime.core.comparch;

import java.util.Hashtable;

/**
 * Process-wide holder of one STSessionHelper per session name, made on first request.
 */
public class STSessionHelperMgr {

    private static STSessionHelperMgr instance = new STSessionHelperMgr();
    private Hashtable helpers = new Hashtable();

    public static STSessionHelperMgr getInstance()
    {
        return instance;
    }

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
