package com.pelrara.sametime.guiutils.accessibility;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Vector;

/**
 * Runs the KeyAction of a pressed key. Mnemonic keys need Alt; other keys must come without it.
 * The first matching action runs and the key event is consumed.
 */
public class KeyHandler extends KeyAdapter {

    /**
     * Order matters: the first entry whose key and Alt state match wins, and no later entry runs.
     */
    private Vector keyActions;

    /** keyActions holds KeyAction entries. */
    public KeyHandler(Vector keyActions) {
        this.keyActions = keyActions;
    }

    public void keyPressed(KeyEvent e) {
        for (int i = 0; i < keyActions.size(); i++) {
            KeyAction action = (KeyAction) keyActions.elementAt(i);
            // Alt must be down for a mnemonic and up for any other key, so Alt+Enter runs no Enter
            // action.
            if (action.getKeyCode() == e.getKeyCode() && action.isMnemonic() == e.isAltDown()) {
                // Consumed so no other handler acts on the same press.
                e.consume();
                action.executeKeyMethod();
                return;
            }
        }
    }
}
