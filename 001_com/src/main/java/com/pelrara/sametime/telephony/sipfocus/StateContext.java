/*
 * Marker interface with no methods, used purely as a type.
 */
package com.pelrara.sametime.telephony.sipfocus;

public interface StateContext {
}
