/*
 * Formats call summary records as one XML document per handler output. getHead writes the XML
 * declaration and the opening calls element, format writes each record's call element, and getTail
 * closes the calls element. CallSummaryParser reads this layout back, adding the closing tag
 * itself when the tail has not been written yet.
 */
package com.ibm.telephony.conferencing.log;

import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

/**
 * <p>Title: CallSummaryFormatter</p>
 * <p>Description: CallSummaryFormatter</p>
 */
public class CallSummaryFormatter extends Formatter
{
    public static final String XML_CONTAINER_ELEMENT_NAME = "calls";
    private static final String s_nl = System.getProperty("line.separator");
    //-----------------------------------------------------------------------
    @Override
    public String getHead(Handler h)
    {
        StringBuffer sb = new StringBuffer();
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"); sb.append(s_nl);
        sb.append('<');
        sb.append(XML_CONTAINER_ELEMENT_NAME);
        sb.append('>');
        sb.append(s_nl);
        return sb.toString();
    }
    //-----------------------------------------------------------------------
    @Override
    public String getTail(Handler h)
    {
        StringBuffer sb = new StringBuffer();
        sb.append("</");
        sb.append(XML_CONTAINER_ELEMENT_NAME);
        sb.append('>');
        sb.append(s_nl);
        return sb.toString();
    }
    //-----------------------------------------------------------------------
    @Override
    public String format(LogRecord rec)
    {
        // Uses the first CallSummary among the parameters. A record without one yields an empty
        // string, so nothing is written for it.
        String result = "";

        Object [] params = rec.getParameters();
        if (params != null && params.length > 0)
        {
            CallSummary summary = null;
            for (int i = 0; summary == null && i < params.length; i++)
            {
                if (params[i] instanceof CallSummary)
                {
                    summary = (CallSummary) params[i];
                }
            }
            if (summary != null)
            {
                result = summary.asXmlString();
            }
        }
        return result;
    }
    //-----------------------------------------------------------------------
}
