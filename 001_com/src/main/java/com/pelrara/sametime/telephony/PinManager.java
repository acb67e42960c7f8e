package com.pelrara.sametime.telephony;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * The Class PinManager.
 */
public class PinManager {

  /**
   * The template is a list of strings, one per PIN position, and each character of the PIN is
   * drawn from its string. An empty string in the list throws IllegalArgumentException from
   * nextInt.
   */
  private List lexicalTemplate = null;
  private Map pinsByName = new HashMap();
  private Map pinCache = new HashMap();
  private Random random = new SecureRandom();
  
  /**
   * Creates a new PinManager instance.
   */
  public PinManager() {
    super();
  }

  /**
   * Creates a new PinManager instance.
   * 
   * @param aLexicalTemplate
   *          the a lexical template
   */
  public PinManager(List aLexicalTemplate) {
    super();
    lexicalTemplate = aLexicalTemplate;
  }
  
  /**
   * Sets the pin.
   * 
   * @param aUserIdentifier
   *          the a user identifier
   * @param aPin
   *          the a pin
   */
  public synchronized void setPin(String aUserIdentifier, String aPin) {
    pinsByName.put(aUserIdentifier, aPin);
    // pinCache holds every issued PIN so that createPin can avoid duplicates across users.
    pinCache.put(aPin, aPin);
  }

  /**
   * Checks if a pin is set.
   * 
   * @param aUserIdentifier
   *          the a user identifier
   * 
   * @return true, if a pin is set
   */
  public boolean isSet(String aUserIdentifier) {
    // Not synchronized, unlike getPin and setPin, so it can read the HashMap while it is being
    // written.
    Object val = pinsByName.get(aUserIdentifier);
    return ((val != null) ? true : false);
  }

  /**
   * Gets the pin.
   * 
   * @param aUserIdentifier
   *          the a user identifier
   * 
   * @return the pin
   */
  public synchronized String getPin(String aUserIdentifier) {
    String pin = null;
    if (aUserIdentifier != null) {
      pin = (String) pinsByName.get(aUserIdentifier);
      if (pin == null) {
        pin = createPin(aUserIdentifier);
        setPin(aUserIdentifier, pin);
      }
    }
    return pin;
  }

  /**
   * Creates the pin.
   * 
   * @param aUserIdentifier
   *          the a user identifier
   * 
   * @return the string
   */
  protected String createPin(String aUserIdentifier) {
    String pin = null;
    // The loop retries until an unused PIN comes up. With the default five digits (100000 PINs),
    // once all are used it never ends.
    while ((pin = generateRandomPin(aUserIdentifier, getLexicalTemplate())) != null) {
      if (pinCache.get(pin) == null) {
        break;
      }
    }
    return pin;
  }

  /**
   * Generate random pin.
   * 
   * @param aUserIdentifier
   *          the a user identifier
   * @param aLexicalStructure
   *          the a lexical structure
   * 
   * @return the string
   */
  protected String generateRandomPin(String aUserIdentifier, List aLexicalStructure) {

    Iterator iter = aLexicalStructure.iterator();
    String currChars = null;
    int currIndex = 0;
    String pin = "";
    while (iter.hasNext()) {
      currChars = (String) iter.next();
      currIndex = random.nextInt(currChars.length());
      pin += currChars.charAt(currIndex);
    }
    return pin;
  }

  protected List getLexicalTemplate() {
    // The default template gives a five-digit numeric PIN, for example "40719".
    if (lexicalTemplate == null) {
      lexicalTemplate = new ArrayList();
      lexicalTemplate.add("0123456789");
      lexicalTemplate.add("0123456789");
      lexicalTemplate.add("0123456789");
      lexicalTemplate.add("0123456789");
      lexicalTemplate.add("0123456789");
    }

    return lexicalTemplate;
  }
}
