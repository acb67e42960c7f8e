package com.pelrara.sametime.telephony;

import com.pelrara.sametime.telephony.sipfocus.ConferenceInstance;

/**
 * The Class ConferenceLog.
 */
public class ConferenceLog extends com.ibm.telephony.conferencing.log.ConferenceLog {

    /**
     * Format arg.
     * 
     * @param arg
     *            the arg
     * 
     * @return the string
     */
    public static String formatArg(ConferenceInstance arg) {
        // A null instance is still passed on as a null place id rather than being skipped.
        String placeId = null;
        if (arg != null) {
            placeId = arg.getPlaceId();
        }
        return formatArg(placeId);
    }

    /**
     * Format throwable.
     * 
     * @param source
     *            the source
     * @param th
     *            the th
     * 
     * @return the throwable
     */
    public static Throwable formatThrowable(ConferenceInstance source, Throwable th) {
        String placeId = null;
        if (source != null) {
            placeId = source.getPlaceId();
        }
        return formatThrowable(placeId, th);
    }

    /**
     * Format result.
     * 
     * @param result
     *            the result
     * 
     * @return the object
     */
    public static Object formatResult(ConferenceInstance result) {
        // Unlike formatArg and formatThrowable, a null result throws NullPointerException here.
        return new com.ibm.telephony.conferencing.log.ConferenceLog.ResultWithId(result.getPlaceId());
    }

    /**
     * Format result.
     * 
     * @param result
     *            the result
     * @param data
     *            the data
     * 
     * @return the object
     */
    public static Object formatResult(ConferenceInstance result, Object data) {
        return new com.ibm.telephony.conferencing.log.ConferenceLog.ResultWithId(result.getPlaceId(), data);
    }
}
