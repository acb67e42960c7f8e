package com.pelrara.sametime.stlinks.client;

import java.util.Calendar;
import java.util.Date;

public class Debug
{
  public static void print(String value)
  {
    // Display a message in the Java console
    System.err.print(getDateStamp() + value);
  }
  public static void println(String value)
  {
    // Display a message in the Java console
    System.err.println(getDateStamp() + value);
  }
  public static void printByte(byte b)
  {
    // Masks to 0..255 and pads to two hex digits, so -1 prints as "ff" and 5 as "05".
    String sbuff = Integer.toHexString(((int)b) & 0xff);
    if (sbuff.length() < 2) {
      sbuff = "0" + sbuff;
    }
    print(sbuff);
  }
  // Display array as a hex dump to the console
  public static void printByte(byte []value)
  {
    int len = 16;
    // Each row is 16 bytes, led by a 2-byte offset; i >> 8 keeps only its low byte, so offsets
    // wrap after 0xFFFF.
    for (int i = 0; i < value.length; i += len) {
      println("");

      // Output group id
      printByte((byte) (i >> 8));
      printByte((byte) (i % 256));
      print(" -  ");

      // Calculate the length of the current line
      int lineLen = 16;

      if ((value.length - i) < 16) {
        lineLen = value.length - i;
      }

      // Display as a hex dump
      int j = 0;

      for (j = 0; j < lineLen; j++) {
        printByte(value[i+j]);
        print(" ");
      }
      // Pads short last rows, 3 characters per missing byte, so the ASCII column lines up.
      if (lineLen < 16) {
        for (j = lineLen; j < 16; j++) {
          print("   ");
        }
      }
      // Display as ascii
      for (j = 0; j < lineLen; j++) {
        // Only bytes 33..127 print as characters; space and control bytes print as ".". Signed
        // bytes above 127 are negative, so they also print as ".".
        if ((value[i+j] > 32) && (value[i+j] <= 127)) {
          print((char) value[i+j] + "");
        } else {
          print(".");
        }
      }
    }
    println("");
  }
  public static void assert_(boolean value)
  {
    if (!value) {
      throw new RuntimeException("Assertion failed.");
    }
  }
  public static void assert__2(boolean value, String message)
  {
    if (!value) {
      throw new RuntimeException("Assertion failed: " + message);
    }
  }
  // Return the date stamp for the debug output
  private static String getDateStamp()
  {
    // Update the calendar object according to the current time and date
    m_calend.setTime(new Date());

    // Calendar.MONTH counts from 0, so January shows as 0. HOUR is on a 12-hour clock with no
    // AM/PM marker.
    String dateStr = new String();

    // Generate the string
    dateStr += m_calend.get(Calendar.DAY_OF_MONTH) + "/" +
               m_calend.get(Calendar.MONTH) + "/" +
               m_calend.get(Calendar.YEAR) + ", ";

    dateStr += m_calend.get(Calendar.HOUR) + ":" +
               m_calend.get(Calendar.MINUTE) + ":" +
               m_calend.get(Calendar.SECOND) + " ";

    // m_calend is one shared static Calendar, so calls from several threads at once can mix up the
    // stamp.
    return dateStr;
  }

  // Debug members

  private static Calendar m_calend = Calendar.getInstance();
}
