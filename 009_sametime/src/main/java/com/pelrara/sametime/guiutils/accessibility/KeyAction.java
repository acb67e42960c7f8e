package com.pelrara.sametime.guiutils.accessibility;

import java.awt.event.KeyEvent;

/**
 * A key and what to do when it is pressed. A letter or digit key is a mnemonic and fires only
 * with Alt held; any other key (Enter, Escape, ...) fires on a plain press. See KeyHandler.
 */
public abstract class KeyAction {

    private int keyCode;

    public KeyAction(int keyCode) {
        this.keyCode = keyCode;
    }

    public int getKeyCode() {
        return keyCode;
    }

    /** Runs the action of the key. */
    public abstract void executeKeyMethod();

    /**
     * Returns the key code of the first character of a mnemonic string, such as "S" for a Send
     * button, or VK_UNDEFINED when the string is empty.
     */
    public static int getKeyCodeByString(String mnemonic) {
        if (mnemonic == null || mnemonic.length() == 0)
            return KeyEvent.VK_UNDEFINED;
        // Upper-casing first makes "s" and "S" give the same code, since VK_A to VK_Z are the
        // upper-case letters.
        return KeyEvent.getExtendedKeyCodeForChar(Character.toUpperCase(mnemonic.charAt(0)));
    }

    boolean isMnemonic() {
        // Latin digits and letters are mnemonics, and so are other letters and digits, whose
        // extended codes lie above 0xFFFF; the cast to char keeps the low 16 bits, the character
        // itself.
        return (keyCode >= KeyEvent.VK_0 && keyCode <= KeyEvent.VK_9)
                || (keyCode >= KeyEvent.VK_A && keyCode <= KeyEvent.VK_Z)
                || (keyCode > 0xFFFF && Character.isLetterOrDigit((char) keyCode));
    }
}
