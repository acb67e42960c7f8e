/*
 * Outcome callback for a state change: success, or failure with a reason string.
 */
package com.pelrara.sametime.telephony.sipfocus;

public interface StateChangeCallback {
	void handleSuccess();
	void handleFailure(String failureString);
}
