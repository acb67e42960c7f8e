/*
 * Wraps conference-related log records in a conference element carrying the place id, and
 * otherwise formats like SimpleFormatter. format finds the id in a ThrowableWithId, a trailing
 * ResultWithId or a trailing string containing '='. It rewrites the record so the wrapper no
 * longer shows, then passes it to formatFixedRecord, which adds begin and end lines around
 * SimpleFormatter's text. The record is changed in place, so any handler formatting the same
 * record later sees the unwrapped values.
 */
package com.ibm.telephony.conferencing.log;

import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

public class ConferenceLogFormatter extends SimpleFormatter
{
	public static final String RECORD_BEGIN_PREFIX = "<conference id=";
	public static final String RECORD_BEGIN_SUFFIX = ">";
	public static final String RECORD_END = "</conference>";
	private static final String s_nl = System.getProperty("line.separator");
    //-----------------------------------------------------------------------
    @Override
    public String format(LogRecord rec)
    {
        String result = null;

        Throwable thrown = rec.getThrown();
        if (thrown != null && thrown instanceof ConferenceLog.ThrowableWithId)
        {
        	ConferenceLog.ThrowableWithId wrapper = (ConferenceLog.ThrowableWithId) thrown;
        	String recordId = wrapper.id;
        	// Puts the real exception back on the record so SimpleFormatter prints its stack trace
        	// instead of the wrapper's.
        	rec.setThrown(wrapper.throwable);
        	result = formatFixedRecord(recordId, rec);
        }
        else
        {
            Object [] o = rec.getParameters();
            if (o != null && o.length > 0)
            {
                int lastIndex = o.length - 1;
                if (o[lastIndex] instanceof ConferenceLog.ResultWithId)
                {
                	ConferenceLog.ResultWithId wrapper = (ConferenceLog.ResultWithId) o[lastIndex];
                    Object [] adjustedParams;
                    // With a result, the wrapper's slot is replaced by the result, so a
                    // placeholder for that parameter still resolves. Without one, the wrapper is
                    // dropped and the message becomes RETURN.
                    if (wrapper.resultIncluded)
                    {
                        adjustedParams = new Object[o.length];
                        System.arraycopy(
                        	o, 0,
                        	adjustedParams, 0,
                        	(o.length - 1)
                        );
                        adjustedParams[o.length - 1] = wrapper.result;
                    }
                    else
                    {
                        // drop the wrapper from the parameters
                        adjustedParams = new Object[o.length - 1];
                        System.arraycopy(
                        	o, 0,
                        	adjustedParams, 0,
                        	(o.length - 1)
                        );
                        rec.setMessage("RETURN");
                    }
                    rec.setParameters(adjustedParams);
                    result = formatFixedRecord(wrapper.id, rec);
                }
                else if (o[lastIndex] instanceof String)
                {
                    String lastParam = (String) o[lastIndex];
                    int equalsPos = lastParam.indexOf('=');
                    // Any trailing string with '=' after its first character is taken as an id,
                    // not only placeid=. For "placeid=42", equalsPos is 7 and the id is "42".
                    if (equalsPos > 0)
                    {
                        Object [] adjustedParams = new Object[o.length - 1];
                        if (lastIndex > 0)
                        {
                            System.arraycopy(
                            	o, 0,
                            	adjustedParams, 0,
                            	(o.length - 1)
                            );
                        }
                        String message = rec.getMessage();
                        if (message != null && message.startsWith("ENTRY "))
                        {
                            // An ENTRY message names the id argument as a placeholder, which is
                            // removed so MessageFormat does not print it literally once the
                            // parameter is gone. For example, "ENTRY {0} {1}" with two parameters
                            // becomes "ENTRY {0} ".
                            String matchFor = "{" + lastIndex + "}";
                            int ndx = message.indexOf(matchFor);
                            if (ndx > 0)
                            {
                                message =
                                	message.substring(0, ndx)
                                	+ message.substring(ndx + matchFor.length());
                            }
                            rec.setMessage(message);
                        }
                        rec.setParameters(adjustedParams);
                        result = formatFixedRecord(lastParam.substring(equalsPos + 1), rec);
                    }
                }
            }
        }
        if (result == null)
        {
            // Records that carry no id, including those with a trailing string without '=', are
            // formatted exactly as SimpleFormatter would.
            result = super.format(rec);
        }
        return result;
    }
    //-----------------------------------------------------------------------
    private String formatFixedRecord(String id, LogRecord rec)
    {
        // Output is <conference id=42>, a line break, SimpleFormatter's text, then </conference>.
        // The id is written unquoted, and a null record gives an empty string.
        StringBuffer sb = new StringBuffer();
        if (rec != null)
        {
            String recString = super.format(rec);
            sb.append(RECORD_BEGIN_PREFIX);
            sb.append(id);
            sb.append(RECORD_BEGIN_SUFFIX);
            sb.append(s_nl);
            sb.append(recString);
            sb.append(RECORD_END);
            sb.append(s_nl);
        }
        return sb.toString();
    }
    //-----------------------------------------------------------------------
}
