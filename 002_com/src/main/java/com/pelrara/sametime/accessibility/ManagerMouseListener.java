package com.pelrara.sametime.accessibility;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Deactivate accessibility when the mouse is pressed.   This class is mutually dependent on
 * AccessibilityManager.   ManagerMouseListeners are always contained
 * in AccessibilityManagers.
 * This allows us to share the same listener for each component in a managed
 * tree.
 *
 * @see AccessibilityManager
 */
class ManagerMouseListener extends MouseAdapter {
   private final AccessibilityManager manager;

   /**
    * Process a mousePressed event.
    * @param e an event specifying the mouse press.
    */
   public void mousePressed(MouseEvent e) {
      // Any mouse press in a registered component switches accessibility mode off.
      AccessibilityManager.dispatchMousePressed(manager, e);
   }

   /**
    * Shared by every component in the manager's tree, so removing it by reference removes exactly
    * this manager's listener.
    */
   ManagerMouseListener(AccessibilityManager owner) {
      super();
      manager = owner;
   }
}
