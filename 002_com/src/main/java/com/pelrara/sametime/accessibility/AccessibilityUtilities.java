package com.pelrara.sametime.accessibility;

import com.rallarex.ResourceResolver;

import java.awt.event.KeyEvent;

/**
 * This class contains static methods for mapping between key codes and key text.
 */
public class AccessibilityUtilities
{
    /**
     * Load a class by name, turning a missing class into a NoClassDefFoundError.
     * @param name               the class name to retrieve.
     * @return                   a class.
     */
    static Class classForName(String name) {
    try {
        return Class.forName(name);
        }
         catch(ClassNotFoundException e){
              throw new NoClassDefFoundError(e.getMessage());
        }
   }


    /**
     * Cached KeyEvent class.
     */
    static Class keyEventClass;

    public static final String keyPrefix =  new String("VK_");


    /**
     * Return the text that describes the given key.
     * @param key                the key code to get text for.
     * @return                   the key text.
     */
    public static String getKeyText(int key) {
        return KeyEvent.getKeyText(key);

    }

   /**
     * Get the key code for the text by looking up the matching VK_ constant of KeyEvent.
     * @param text               the key text.
     * @return                   the key code, or zero if none is found.
     */
    public static int getKeyCode(String text) {
        int retVal = 0;
        // The name is formed as "VK_" plus the text, upper-cased. For example, "enter" becomes
        // "VK_ENTER", which is read as a static field of KeyEvent.
        String keyText = keyPrefix.concat(text).toUpperCase();

        try {
            // keyEventClass is loaded on first use and cached; the static field is read with
            // getInt.
            retVal = keyEventClass==null?ResourceResolver.findField(keyEventClass=classForName("java.awt.event.KeyEvent"), keyText).getInt(keyEventClass==null?(keyEventClass=classForName("java.awt.event.KeyEvent")):keyEventClass):ResourceResolver.findField(keyEventClass==null?(keyEventClass=classForName("java.awt.event.KeyEvent")):keyEventClass, keyText).getInt(keyEventClass==null?(keyEventClass=classForName("java.awt.event.KeyEvent")):keyEventClass);
        } catch(IllegalAccessException e){
          System.out.println("STAccessibilityUtilities: " + e);
        }
        catch(NoSuchFieldException e) {
          System.out.println("STAccessibilityUtilities: " + e);
        }

        // Zero is returned when no field has that name or it cannot be read, which KeyHandler
        // treats as having no key code.
        return retVal;
    }
}
