package com.pelrara.sametime.offlinemessages;

import com.pelrara.sametime.core.comparch.STCompApi;

/**
 * The API of the offline messages component (OfflineMessageComp): fetches the messages kept for
 * the user while offline, and sends IMs to users who are offline.
 */
public interface OfflineMessageService extends STCompApi {
}
