package com.pelrara.sametime.core.comparch;

/**
 * Told of each component registered with a session after the listener was added.
 */
public interface ComponentListener {

    /**
     * compApi is the API the loaded component registered with its session.
     */
    public void componentLoaded(STCompApi compApi);
}
