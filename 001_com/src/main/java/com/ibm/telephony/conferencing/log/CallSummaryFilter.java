/*
 * Lets a record through only when its level is INFO or higher and at least one of its parameters
 * is a CallSummary, so a handler using it receives just the records that CallSummaryFormatter
 * turns into call elements.
 */
package com.ibm.telephony.conferencing.log;

import java.util.logging.Filter;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * <p>Title: CallSummaryFilter</p>
 * <p>Description: CallSummaryFilter</p>
 */
public class CallSummaryFilter implements Filter
{
	@Override
	public boolean isLoggable(LogRecord rec)
    {
        boolean result = false;
        if (rec.getLevel().intValue() >= Level.INFO.intValue())
        {
            Object [] params = rec.getParameters();
            if (params != null && params.length > 0)
            {
                for (int i = 0; !result && i < params.length; i++)
                {
                    result = params[i] instanceof CallSummary;
                }
            }
        }
        return result;
    }
    //-----------------------------------------------------------------------
}
