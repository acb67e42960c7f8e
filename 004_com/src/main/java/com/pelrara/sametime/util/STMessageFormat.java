package com.pelrara.sametime.util;

import java.text.MessageFormat;
import java.util.Locale;

/**
    Extends java.text.MessageFormat functionality by doing a pre-applying a formatting
    to the pattern passed to the static format method.
**/
public class STMessageFormat extends MessageFormat
{
    /**
        {@link MessageFormat#MessageFormat(String)}
    **/
    public STMessageFormat(String pattern)
    {
        super(pattern);
    }

    /**
        {@link MessageFormat#MessageFormat(String, java.util.Locale)}
    **/
    public STMessageFormat(String pattern, Locale locale)
    {
        super(pattern, locale);
    }

    /**
        {@link MessageFormat#format(String, Object[])}
    **/
    public static String format(String pattern, Object [] arguments)
    {
        return MessageFormat.format(validateString(pattern), arguments);
    }

    /**
        Identifies special characters used in Format strings and
        format them so they aren't interpreted as a string that must be
        substituted.
    **/
    public static String validateString(String pattern)
    {
        // The first step turns quotes already doubled back into single ones, so quotes end up
        // doubled exactly once. For example, "it's" and "it''s" both become "it''s" and format as
        // "it's". Braces are not escaped, so {0} placeholders still substitute. A null pattern
        // throws NullPointerException.
        return (pattern.replaceAll("''", "'").replaceAll("'", "''"));
    }
}
