package com.pelrara.sametime.streamedmedia.broadcast;

public interface BroadcastComponent {
    /**
     * Receivers pass this callback, with the stream id and channel, to the sources they create.
     */
    void onSourceReady(Integer streamId, int channel);
}
