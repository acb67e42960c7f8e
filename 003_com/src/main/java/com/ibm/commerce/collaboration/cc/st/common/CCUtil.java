/*
 * Static string helpers. decode undoes a fixed set of percent escapes by chaining replace. The
 * byte and string converters fall back to the platform default charset when the named encoding is
 * unsupported. The trim, parse and tokenize helpers turn null or blank input into a default, "" or
 * null instead of throwing. The private constructor keeps other classes from instantiating it.
 */
package com.ibm.commerce.collaboration.cc.st.common;

import java.io.UnsupportedEncodingException;
import java.util.StringTokenizer;

public class CCUtil 
{
	private CCUtil()
	{
		
	}
	
	public static String decode(String original)
	{

		original = replace(original, "%22", "\"");
		original = replace(original, "%27", "'");
		original = replace(original, "%26", "&");
		original = replace(original, "%3C", "<");
		original = replace(original, "%3E", ">");
		original = replace(original, "%2F", "/");
		original = replace(original, "%5C", "\\");
		// This runs last so an escaped percent is not decoded again: "%2522" becomes "%22",
		// whereas running this step first would turn it into a double quote. Matching is
		// case-sensitive, so "%3c" is left alone.
		original = replace(original, "%25", "%");
		return original;
	}
	public static final byte[] getByteArray(String original, String enc)
	{
		byte[] btReturn = (byte[])null;
		// Null gives null, and an unsupported encoding falls back to the default charset instead
		// of failing.
		if(original != null)
		{
			try{
				btReturn = original.getBytes(enc);
			}catch(UnsupportedEncodingException e){
				btReturn = original.getBytes();
			}
		}
		
		return btReturn;
		
	}
	
	public static String getDisplayFontName(String sDefaultFont, String sToTest)
	{
		return sDefaultFont;
	}
	public static final String getKeyString(int nKey)
	{
		return getString(nKey);
	}
	public static final String getString(byte[] original, String enc)
	{
		String sReturn = null;
		if(original != null)
		{
			try{
				sReturn = new String(original, enc);
			}catch(UnsupportedEncodingException e){
				sReturn = new String(original);
			}
		}
		
		return sReturn;
	}
	public static final String getString(int n)
    {
            String sReturn = new StringBuffer(String.valueOf(n)).toString();
            return sReturn.trim();
    }

	/**
	 * Null gives defaultValue, and so does whitespace-only text unless isEmptyStringValid is true,
	 * in which case "" comes back. Otherwise the trimmed text is returned, e.g. " ab " gives "ab".
	 */
	public static final String getString(String original, String defaultValue,
	                              boolean isEmptyStringValid)
	{
		String sReturn = null;
		if(original == null)
		{
			sReturn = defaultValue;
		}else{
			if(!isEmptyStringValid && original.trim().equals(""))
			{
				sReturn = defaultValue;
			}else{
				sReturn = original.trim();
			}
		}
		
		return sReturn;
	}
	public static final String trimString(String original)
	{
		if(original == null)
			return "";
		
		return original.trim();
	}
	
	public static final int getValue(String sValue, int nDefault)
    {
            int nTemp = nDefault;
            // The blank test trims but parseInt does not, so " 12" yields nDefault while "12"
            // yields 12. Unparsable or out-of-int-range text also yields nDefault.
            if(sValue != null && !sValue.trim().equals(""))
            {
                    try{
                            nTemp = Integer.parseInt(sValue);
                    }catch(Exception e){
                            nTemp = nDefault;
                    }
            }            
            
            return nTemp;
    }
	public final static String replace(String source, String pattern,
	                            String replacement)
	{
		if(source == null || pattern == null || replacement == null) return source;
            
		int index = 0;

		index = source.indexOf(pattern);
		while (index != -1)
		{
		    source = new StringBuffer(String.valueOf(source.substring(0,index))).append(replacement).append(source.substring(index+pattern.length())).toString();
		    // The search resumes past the inserted replacement, so the replacement is not
		    // rescanned: replace("aa","a","ba") gives "baa", then "baba", then stops.
		    index = source.indexOf(pattern,index + replacement.length());
		}
		
		return source;
	}
	/**
	 * Each character of sDelimiter splits on its own, and empty tokens are dropped: "a,,b" with
	 * "," gives {"a","b"}. Null input gives null.
	 */
	public static String[] getTokens(String sOriginal, String sDelimiter)
	{
		if(sOriginal == null) return null;
		
		StringTokenizer st = new StringTokenizer(sOriginal, sDelimiter); 
		
		String[] sArr = new String[st.countTokens()];
	
		int i = 0;
		while(st.hasMoreTokens()) 
		{ 
			sArr[i] = st.nextToken(); 
			i++;                          
		}
		return sArr;
	}
     /**
      * With returnTokens true, delimiters come back as one-character tokens and countTokens
      * includes them, so the array is filled exactly: "a,,b" gives {"a",",",",","b"}.
      */
     public static String[] getTokens(String sOriginal, String sDelimiter, boolean returnTokens)
     {
             if(sOriginal == null) return null;
             
             StringTokenizer st = new StringTokenizer(sOriginal, sDelimiter, returnTokens); 
             
             String[] sArr = new String[st.countTokens()];
     
             int i = 0;
             while(st.hasMoreTokens()) 
             { 
                     sArr[i] = st.nextToken(); 
                     i++;                          
             }
             return sArr;
     }

    public static final String COPYRIGHT = "(c) Copyright Example Vendor Ltd 1996,2006";
}
