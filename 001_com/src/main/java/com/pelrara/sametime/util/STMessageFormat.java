/*
 * Formats text with MessageFormat after doubling every apostrophe, so that quotes in the text
 * print literally.
 */
package com.pelrara.sametime.util;

import java.text.MessageFormat;
import java.util.Locale;

public class STMessageFormat extends MessageFormat {
    
    public STMessageFormat(String pattern) {
        super(pattern);
    }

    public STMessageFormat(String pattern, Locale locale) {
        super(pattern, locale);
    }
    public static String format(String sText, Object... values) {
       return MessageFormat.format(validateString(sText), values); 
    }
    
    public static String validateString(String sText){
        // Collapsing first stops quotes that are already doubled from becoming four: "it's" and
        // "it''s" both end as "it''s" and print as it's.
        sText = sText.replaceAll("''", "'");
        sText = sText.replaceAll("'", "''");
        return sText;
    }

}
