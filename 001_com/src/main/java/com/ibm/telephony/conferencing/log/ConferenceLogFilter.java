/*
 * Lets a record through only when it carries a conference id in one of the forms ConferenceLog
 * produces. These are a ThrowableWithId as the thrown value, or a ResultWithId or a string
 * starting with placeid= as the last parameter. ConferenceLogFormatter unwraps records that pass.
 */
package com.ibm.telephony.conferencing.log;

import java.util.logging.Filter;
import java.util.logging.LogRecord;

public class ConferenceLogFilter implements Filter
{
	public static final String LOG_ID_PREFIX = "placeid=";
    @Override
    public boolean isLoggable(LogRecord rec)
    {
        final int f_len;
        boolean result = false;

        Throwable thrown = rec.getThrown();
        if (thrown != null && thrown instanceof ConferenceLog.ThrowableWithId)
        {
        	if (thrown != null && thrown instanceof ConferenceLog.ThrowableWithId)
            {
                result = true;
            }
        }
        else
        {
            Object [] o = rec.getParameters();
            if (o != null && (f_len = o.length) > 0)
            {
                final int f_last = f_len - 1;
                // Only the last parameter is checked. For example, parameters {"x", "placeid=42"}
                // pass, but {"placeid=42", "x"} do not.
                if (o[f_last] instanceof ConferenceLog.ResultWithId)
                {
                    result = true;
                }
                else if (o[f_last] instanceof String)
                {
                    String lastParam = (String) o[f_last];
                    if (lastParam != null && lastParam.startsWith(LOG_ID_PREFIX))
                    {
                        result = true;
                    }
                }
            }
        }
        return result;
    }
    //-----------------------------------------------------------------------
}
