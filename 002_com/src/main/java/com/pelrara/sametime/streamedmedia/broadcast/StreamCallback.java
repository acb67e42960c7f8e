package com.pelrara.sametime.streamedmedia.broadcast;

public interface StreamCallback {
    void onUnclaimedData(Integer streamId, int channel);
}
