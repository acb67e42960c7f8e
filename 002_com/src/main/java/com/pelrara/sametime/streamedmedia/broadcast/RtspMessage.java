/*
 * Holds one RTSP request or response, parses it from received lines and renders it back to wire
 * text. The line constructor walks each line with nextToken, which moves the shared pos cursor,
 * and classes the start line as request or response. CSeq and Content-Length are kept as int
 * fields, not generic headers. toString writes the start line, then CSeq, the other headers in
 * insertion order, Content-Length, a blank line and the body. The other two constructors build
 * outgoing messages that addHeader and setBody then fill in.
 */
package com.pelrara.sametime.streamedmedia.broadcast;

import com.pelrara.sametime.diagnostics.Diagnostic;

import java.util.Hashtable;
import java.util.Vector;

public class RtspMessage {

  private byte    type = 0;
  private String  method = null;
  private String  uri = null;
  private String  version = null;
  private int     statusCode = 0;
  private String  reason = null;

  private int     cseq = 0;
  private int     contentLength = 0;
  private Vector  headerNames = new Vector();
  private Hashtable headers = new Hashtable();

  private String  body = null;
	
  /**
   * Cursor into the line being tokenized, set to -1 once the end is passed; used only while the
   * line constructor runs.
   */
  private int pos = 0;

  private static final String LINE_END = "\r\n";
  private static final String HEADER_SEPARATOR = ": ";
  private static final String TOKEN_SEPARATOR = " ";
	
  public static final byte    TYPE_RESPONSE = 0x02;
  public static final byte    TYPE_REQUEST = 0x01;
  public static final byte    TYPE_NONE = 0x00;

  private static Diagnostic log = Diagnostic.getDiagnostic(RtspMessage.class.getName());

  /**
   * Moves pos past every char found in skipCharSet; reaching the end sets pos to -1.
   */
  private void skipAny(String from, String skipCharSet) {
    while ((pos < from.length()) && 
           (skipCharSet.indexOf(from.charAt(pos)) != -1)){
      pos++;
    }

    if(pos >= from.length()) 
      pos = -1;
  }
	
  /**
   * Returns the first index at or after pos of any char in charSet, or -1; pos is unchanged.
   */
  private int indexOfAny(String from, String charSet) {
    int index = 0;

    for (index = pos; (index < from.length()) && 
           (charSet.indexOf(from.charAt(index)) == -1); index++);
                  if (index >= from.length()) index = -1;
    return index;
  }
	
  /**
   * Delimiter strings act as char sets, not literals, so ': ' splits at a colon or a space. The
   * method returns the text up to the next delimiter and skips the whole delimiter run. With no
   * delimiter it returns the rest and sets pos -1, and a delimiter right at pos yields null. For
   * "CSeq: 3\r\n", the first call returns CSeq and leaves pos at 3; a LINE_END call then returns 3
   * and sets pos -1.
   */
  private String nextToken(String from, String tokenDelims) {
    String result =null;
    int nextIndex = 0;

    if ((pos < 0) || (pos >= from.length())) {
      pos = -1;
      return null;
    }
    nextIndex = indexOfAny(from, tokenDelims);

    if (nextIndex == -1) {
      result = from.substring(pos);
      pos = -1;
      return result;
    }

    if (pos != nextIndex) {
      result = from.substring(pos, nextIndex);
    }
    pos = nextIndex;
    skipAny(from, tokenDelims);

    return result;
  }
	
  /**
   * Content-Length and the body are written only when contentLength is nonzero; otherwise one
   * blank line closes the headers.
   */
  public String toString() {
    String result = null;

    switch(type) {
    case TYPE_REQUEST:
// replace spaces at uri with '+'
      result = (new String(method)) + TOKEN_SEPARATOR;
      result += uri.replace(' ','+') + TOKEN_SEPARATOR;
      result += version;
      result += LINE_END;
      break;
    case TYPE_RESPONSE:
      result = (new String(version)) + TOKEN_SEPARATOR;
      result += statusCode + TOKEN_SEPARATOR;
      result += reason;
      result += LINE_END;
      break;
    default:
      break;
    }

    result += "CSeq" + HEADER_SEPARATOR + cseq;
    result += LINE_END;

    for (int i = 0; i < headerNames.size(); i++) {
      String hname = (String)headerNames.elementAt(i);
      // A name added twice is listed twice in headerNames, but the table keeps only its last
      // value, so both lines print that value.
      String hvalue = (String)headers.get(hname);
      result += hname + HEADER_SEPARATOR + hvalue;
      result += LINE_END;
    }

    if (contentLength != 0) {
      result += "Content-Length" + HEADER_SEPARATOR + contentLength;
      result += LINE_END;
      result += LINE_END;
      result += body;
    }
    else {
      result += LINE_END;
    }

    return result;
  }

  public String getBody() {
    return body;
  }

  public String getHeader(String tag) {
    String result = null;
    if (headers.containsKey(tag)) {
      result = (String)headers.get(tag);
    }
    return result;
  }

  /**
   * Returns 0 when the header is missing or not a decimal int; for example, "abc" is logged and
   * gives 0.
   */
  public int getIntHeader(String tag) {
    String result = null;
    int iResult = 0;

    if(headers.containsKey(tag)) {
      try {
        result = (String)headers.get(tag);
        iResult = (new Integer(result)).intValue();
      } catch (NumberFormatException e) {
        log.info("TextMessage: invalid number format");
      }
    }
    return iResult;
  }

  public int getContentLength() {
    return contentLength;
  }

  public int getCSeq() {
    return cseq;
  }

  public String getReason() {
    return reason;
  }

  public int getStatusCode() {
    return statusCode;
  }

  public String getVersion() {
    return version;
  }

  public String getUri() {
    return uri;
  }

  public String getMethod() {
    return method;
  }

  public byte getType() {
    return type;
  }

  /**
   * Content-Length follows the string's char count, so the argument must not be null.
   */
  public void setBody(String argBody) {
    body = argBody;
    contentLength = body.length();
  }

  public void addHeader(String field, String value) {
    headerNames.addElement(field);
    headers.put(field, value);
  }
	
  /**
   * Expects at least one line, each ending in \r\n as RtspChannel stores them, with the start line
   * first; a bad token or number ends in TextMessageException.
   */
  public RtspMessage(Vector lines) throws TextMessageException {

    String field = null;
    String value = null;
    String fline = null;
    String item = null;
    String line = null;

    try {
      fline = (String)lines.elementAt(0);

      pos = 0;
      item = nextToken(fline, TOKEN_SEPARATOR);

      // A start line with a single token leaves pos at -1 and is rejected.
      if ((item == null) || (pos == -1)) {
        throw new TextMessageException("invalid message");
      }

      // A slash in the first token marks a version such as RTSP/1.0, so the line is a response;
      // otherwise the token is a method.
      if (item.indexOf('/') == -1) {
        type = TYPE_REQUEST;
        method = item;
        uri = nextToken(fline, TOKEN_SEPARATOR);

        if (uri == null || (pos == -1)) { 
          throw new TextMessageException("invalid message");
        }

// change all occurrences of '+' chars in the request to ' '
        uri = uri.replace('+',' ');

        // With LINE_END as delimiters, the token runs up to the CR, so the version must be the
        // last token.
        version = nextToken(fline, LINE_END);
        if (version == null) {
          throw new TextMessageException("invalid message");
        }
      }
    else {
        type = TYPE_RESPONSE;
        version = item;
        // reason first holds the status token, e.g. 200 in "RTSP/1.0 200 OK", and is then replaced
        // by the rest of the line, spaces included.
        reason = nextToken(fline, TOKEN_SEPARATOR);

        if (reason == null || (pos == -1)) {
          throw new TextMessageException("invalid message");
        }
        statusCode = (new Integer(reason)).intValue();

        reason = nextToken(fline, LINE_END);
        if (reason == null) {
          throw new TextMessageException("invalid message");
        }
      }

      for (int i = 1; i < lines.size(); i++) {
        line = (String)lines.elementAt(i);
        pos = 0;

        field = nextToken(line, HEADER_SEPARATOR);
        if (field == null || (pos == -1)) {
          throw new TextMessageException("invalid message");
        }

        value = nextToken(line, LINE_END);
        if (value == null) {
          throw new TextMessageException("invalid message");
        }

        // Names match case-insensitively; these two fill int fields and never enter headers.
        if (field.equalsIgnoreCase("CSeq")) {
          cseq = (new Integer(value)).intValue();
        }
    else if (field.equalsIgnoreCase("Content-Length")) {
          contentLength = (new Integer(value)).intValue();
          // A zero length means no body follows.
          if (contentLength < 0) {
            throw new TextMessageException("invalid message");
          }
        }
    else {
          headerNames.addElement(field);
          headers.put(field, value);
        }
      }
    } catch (NumberFormatException e) {
      // A non-numeric CSeq, Content-Length or status code ends up here.
      throw new TextMessageException("invalid message");
    }
  }
	
  /**
   * Builds an outgoing request; the URI is kept as given, and spaces become '+' only in toString.
   */
  public RtspMessage(String aMethod, String aUri, String aVersion, int aSeq) {
    type = TYPE_REQUEST;
    method = aMethod;
    uri = aUri;
    version = aVersion;
    cseq = aSeq;
  }

  public RtspMessage(String aVersion, int aResponseCode, String aReason, int aSeq) {
    type = TYPE_RESPONSE;
    version = aVersion;
    statusCode = aResponseCode;
    reason = aReason;
    cseq = aSeq;
  }
}
