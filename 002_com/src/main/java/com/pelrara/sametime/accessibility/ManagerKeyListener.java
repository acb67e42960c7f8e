package com.pelrara.sametime.accessibility;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/**
 * Smart key distribution for acessibility.   This class is mutually dependent on
 * AccessibilityManager.   ManagerKeyListeners are always contained
 * in AccessibilityManagers.
 * This allows each component in a managed tree to share a key listener.
 *
 * @see AccessibilityManager
 */

class ManagerKeyListener extends KeyAdapter {
   private final AccessibilityManager manager;

   /**
    * Process a key release.
    * @param e an event specifying the key release.
    */
   public void keyReleased(KeyEvent e) {
      // Routing through the static dispatcher lets the private, synchronized handler run under the
      // manager's lock.
      AccessibilityManager.dispatchKeyReleased(manager, e);
   }

   /**
    * Process a key press.
    * @param e an event specifying the key press.
    */
   public void keyPressed(KeyEvent e) {
      // Key presses from every registered component end up in one manager, so mode state is shared
      // across the tree.
      AccessibilityManager.dispatchKeyPressed(manager, e);
   }

   /**
    * Created only by the AccessibilityManager constructor; one instance serves all registered
    * components.
    */
   ManagerKeyListener(AccessibilityManager owner) {
      super();
      manager = owner;
   }
}
