/*
 * Looks up strings in a ResourceBundle under resources/ and derives ints, fonts, line arrays and
 * MessageFormat output from them. A missing key never throws: getString returns null, and each
 * derived getter passes this on as null or -1. timeAsLocalString is a static helper that does not
 * use the bundle.
 */
package com.ibm.commerce.collaboration.livehelp.st.wcsagent;

import java.awt.Font;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.TimeZone;

public class ResourceFile
{
    public static final String COPYRIGHT = "(c) Copyright Example Vendor 1996,2006";
    private ResourceBundle m_theBundle;

    public ResourceFile( String filename )
    {
        String name = "resources/" + filename;

        // ResourceBundle.getBundle throws MissingResourceException if no bundle with this base
        // name can be found.
        m_theBundle = ResourceBundle.getBundle( name );
    }

    public String getString( String key )
    {
        try
        {
            return (m_theBundle.getString( key ));
        }
        catch( MissingResourceException m )
        {
            return null;
        }
    }

    public int getInt( String key )
    {
        String temp = getString( key );
        // A missing key gives -1, and a non-numeric value throws NumberFormatException. A stored
        // value of -1 cannot be told apart from a missing key.
        return ( temp == null ? -1 : Integer.parseInt( temp ) );
    }

    public Font findFont( String fontName, String fontStyle, String fontSize )
    {
        String name = getString( fontName );
        String style = getString( fontStyle );
        int size = getInt( fontSize );
        // If any of the three parts is missing, the result is null rather than a default font.
        if( ( name == null ) || ( style == null ) || ( size == -1 ) )
        {
            return ( null );
        }
        else
        {
            // Style matching ignores case; any value other than italic or bold gives a plain font.
            if( style.equalsIgnoreCase( "italic" ) )
            {
                return ( new Font( name, Font.ITALIC, size ) );
            }
            else if( style.equalsIgnoreCase( "bold" ) )
            {
                return ( new Font( name, Font.BOLD, size ) );
            }
            else
            {
                return ( new Font( name, Font.PLAIN, size ) );
            }
        }
    }

  public    String[] getStringArray(String key) {
      String findIt=getString(key);
      if (findIt==null) return(null);
      // StringTokenizer drops empty lines, so "a\n\nb" gives two entries.
      java.util.StringTokenizer tok=new java.util.StringTokenizer(findIt,"\n");
      String ret[]=new String[tok.countTokens()];
      for(int i=0;i<ret.length;i++) {
        ret[i]=tok.nextToken();
      }
      return(ret);
  }

  public String formatString(String key, Object[] subs) {
    String findIt=getString(key);
    if (findIt==null) return(null);
    // Placeholders such as {0} are filled from subs, so "Chat with {0}" and "x" give "Chat with
    // x".
    MessageFormat form=new MessageFormat("");
    form.setLocale(Locale.getDefault());
    form.applyPattern(findIt);
    return(form.format(subs));
  }
  public String formatString(String key, String sub) {
    Object[] subs=new Object[1];
    subs[0]=sub;
    return(formatString(key,subs));
  }
  public String[] formatStringArray(String key,Object[] subs) {
    // Formats before splitting, so newlines inside substituted values also start new entries.
    String findIt=formatString(key,subs);
    if (findIt==null) return(null);
    java.util.StringTokenizer tok=new java.util.StringTokenizer(findIt,"\n");
    String ret[]=new String[tok.countTokens()];
    for(int i=0;i<ret.length;i++) {
      ret[i]=tok.nextToken();
    }
    return(ret);
  }
 public static String timeAsLocalString() {
    Calendar cal=Calendar.getInstance();
    Date date=cal.getTime();
    // Gives only the current time of day, in the default style and locale and the default time
    // zone.
    DateFormat format=DateFormat.getTimeInstance();
    TimeZone zone=TimeZone.getDefault();
    format.setTimeZone(zone);
    return(format.format(date));
  }

}
