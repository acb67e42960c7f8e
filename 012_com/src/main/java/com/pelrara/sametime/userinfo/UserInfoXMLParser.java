/*
 * Parses a user-information XML document held in a string with a SAX parser. Each field element
 * becomes a UserInfoField built by a ContentHandler, which is chosen from a caller-supplied map by
 * the field's lowercased type, with "_default" as the fallback. The class is its own SAX handler:
 * startElement pushes a text buffer, characters fills the innermost buffer, and endElement pops
 * it. Callers run parse first, then read getUserInfoFields, getUserId and getLastError, which hold
 * the results of the latest parse.
 */
package com.pelrara.sametime.userinfo;

import com.pelrara.sametime.core.util.Debug;

import java.io.IOException;
import java.io.StringReader;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

class UserInfoXMLParser extends DefaultHandler
{
  private String m_userId = null;
  private String m_name = null;
  private String m_type = null;
  private String m_fieldError = null;
  private boolean m_unknownUser = false;
  private List m_userInfoFields;
  /**
   * Zero unless parse or startElement stores one of their negative codes.
   */
  int m_lastError;
  /**
   * One StringBuffer per open element, with the innermost last, so text of nested elements stays
   * apart.
   */
  private LinkedList m_contentStack = new LinkedList();
  private Map m_handlerMap;
  private Logger m_logger;

  public UserInfoXMLParser()
  {
    this.m_logger = Logger.getLogger("com.pelrara.sametime.userinfo");
  }

  public boolean parse(String contentString, Map piMap) {
    // Cleared first so a code from an earlier parse is not reported for this one.
    this.m_lastError = 0;

    this.m_handlerMap = piMap;
    XMLReader parser;
    try {
      SAXParserFactory factory = SAXParserFactory.newInstance();
      // Do not resolve external entities from the received content
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      SAXParser saxParser = factory.newSAXParser();
      parser = saxParser.getXMLReader();
      // The same object gets both content and error events, so the callbacks below fill this
      // parser's state.
      parser.setContentHandler(this);
      parser.setErrorHandler(this);
      StringReader contentReader = new StringReader(contentString);
      parser.parse(new InputSource(contentReader));
    }
    catch (ParserConfigurationException e) {
      if (this.m_logger.isLoggable(Level.FINER)) {
        this.m_logger.logp(Level.FINER, getClass().getName(), "parse", "Sax parser configuration exception: ", e);
      }

      // Configuration failures are logged at FINER and return true, leaving m_lastError at 0.
      return true;
    }
    catch (FactoryConfigurationError e) {
      if (this.m_logger.isLoggable(Level.FINER)) {
        this.m_logger.logp(Level.FINER, getClass().getName(), "parse", "Sax factory configuration exception: ", e);
      }

      return true;
    }
    catch (SAXParseException e) {
      if (this.m_logger.isLoggable(Level.FINER)) {
        this.m_logger.logp(Level.FINER, getClass().getName(), "parse", "Exception on parsing: ", e);
      }

      this.m_lastError = -2147483646;
      return false;
    }
    catch (SAXException e) {
      if (this.m_logger.isLoggable(Level.FINER)) {
        this.m_logger.logp(Level.FINER, getClass().getName(), "parse", "Exception on parsing: ", e);
      }

      this.m_lastError = -2147483645;
      return false;
    }
    catch (IOException e) {
      if (this.m_logger.isLoggable(Level.FINER)) {
        this.m_logger.logp(Level.FINER, getClass().getName(), "parse", "Exception on parsing: ", e);
      }

      // I/O failures share the general SAX code.
      this.m_lastError = -2147483645;
      return false;
    }

    return true;
  }

  public UserInfoField[] getUserInfoFields() {
    // The array is sized from the list, so toArray fills it in document order.
    UserInfoField[] returnFields = new UserInfoField[this.m_userInfoFields.size()];

    return (UserInfoField[])this.m_userInfoFields.toArray(returnFields);
  }

  public void startDocument()
  {
    // A new list per document keeps fields from an earlier parse out of the result.
    this.m_userInfoFields = new LinkedList();
  }

  public void endDocument() { }

  public void startElement(String uri, String localName, String qualifiedName, Attributes attrs)
  {
    // Pushed before any early return, so every element, userinfo included, has a buffer for
    // endElement to pop.
    this.m_contentStack.addLast(new StringBuffer());
    if (qualifiedName == null) {
      qualifiedName = localName;
    }

    if (qualifiedName.equals("userinfo"))
      return;
    if (qualifiedName.equals("user")) {
      // When several user elements appear, the id of the last one is kept.
      this.m_userId = getAttributeByName(attrs, "id");

      String userError = getAttributeByName(attrs, "error");
      if ((userError != null) && (userError.equals("UNKNOWN"))) {
        this.m_lastError = -2147483643;
        this.m_userInfoFields = null;
      }

    }
    else if (qualifiedName.equals("field")) {
      // Kept until the field's endElement, since its content arrives between the two events.
      this.m_name = getAttributeByName(attrs, "name");
      this.m_type = getAttributeByName(attrs, "type");
      this.m_fieldError = getAttributeByName(attrs, "error");
    }
  }

  public void endElement(String uri, String localName, String qualifiedName) throws SAXParseException
  {
    if (qualifiedName == null) {
      qualifiedName = localName;
    }

    Debug.stAssert(this.m_contentStack.size() > 0);
    // Trimmed, so content " 42 " is passed on as "42".
    String contentString = this.m_contentStack.removeLast().toString().trim();

    if (qualifiedName.equals("field")) {
      // A field with an error attribute adds nothing to the list.
      if (this.m_fieldError != null) {
        return;
      }
      // A type "Text" looks up key "text"; if that key is absent, the "_default" handler is used.
      String contentHandlerKey = this.m_type.toLowerCase();
      Object object = null;
      if (this.m_handlerMap.containsKey(contentHandlerKey))
        object = (ContentHandler)this.m_handlerMap.get(contentHandlerKey);
      else {
        object = (ContentHandler)this.m_handlerMap.get("_default");
      }
      ContentHandler contentHandler = (ContentHandler)object;
      if (contentHandler != null) {
        UserInfoField userInfoField = contentHandler.createFieldObject(this.m_type, this.m_name, contentString);
        this.m_userInfoFields.add(userInfoField);
      } else {
        Debug.stAssert(false);
        // This aborts the parse, and parse catches it in its SAXParseException clause and returns
        // false.
        throw new SAXParseException(new StringBuffer().append("No handler for type ").append(this.m_type).append(" and default handler not found").toString(), null);
      }
    }
  }

  public void characters(char[] ch, int start, int length)
  {
    // The parser may deliver one element's text in several calls, and appending joins the pieces.
    StringBuffer contentBuffer = (StringBuffer)this.m_contentStack.getLast();
    contentBuffer.append(ch, start, length);
  }

  private String getAttributeByName(Attributes attrs, String attrName)
  {
    // getIndex returns -1 for an absent attribute, so the result is null then.
    int index = attrs.getIndex(attrName);
    String returnString = null;
    if (index >= 0)
      returnString = attrs.getValue(index);
    return returnString;
  }

  public String getUserId() {
    return this.m_userId;
  }

  public int getLastError() {
    return this.m_lastError;
  }
}
