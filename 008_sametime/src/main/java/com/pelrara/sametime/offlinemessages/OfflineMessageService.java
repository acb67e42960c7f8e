package com.pelrara.sametime.offlinemessages;

import com.pelrara.sametime.core.comparch.STCompApi;
import com.pelrara.sametime.core.constants.EncLevel;
import com.pelrara.sametime.core.types.STUser;
import com.pelrara.sametime.im.Im;

/**
 * Fetches the messages kept for the user while offline, and sends IMs to users who are offline.
 */
public interface OfflineMessageService extends STCompApi {

	boolean isServiceUp();

	void addOfflineMessageListener(OfflineMessageListener listener);

	void removeOfflineMessageListener(OfflineMessageListener listener);

	Im createOfflineIm(STUser user, EncLevel encLevel, int maxRecipients);

	void getOfflineMessages();
}
