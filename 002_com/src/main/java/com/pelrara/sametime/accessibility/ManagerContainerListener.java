package com.pelrara.sametime.accessibility;

import java.awt.event.ContainerAdapter;
import java.awt.event.ContainerEvent;

/**
 * Listen for addition or removal of components to a container being managed
 * for accessibility purposes.   This class is mutually dependent on
 * AccessibilityManager.   ManagerContainerListeners are always contained
 * in AccessibilityManagers.
 * This allows us to share the same listener for each container in a managed
 * component tree.
 *
 * @see AccessibilityManager
 */



class ManagerContainerListener extends ContainerAdapter {
   private final AccessibilityManager manager;

   /**
    * Unregister a removed component.
    * @param e an event specifying the container and the removed object.
    */
   public void componentRemoved(ContainerEvent e) {
      // Removing a container unregisters its whole subtree, because unregisterComponent recurses
      // into containers and drops this same listener from them.
      manager.unregisterComponent(e.getChild());
   }

   /**
    * Register a newly added component.
    * @param e an event specifying the container and the added object.
    */
   public void componentAdded(ContainerEvent e) {
      // Registering an added container also registers its descendants and attaches this listener
      // to it, so components added later deeper in the tree are picked up too.
      manager.registerComponent(e.getChild());
   }

   /**
    * One instance is created per manager and shared by every container in its tree.
    */
   ManagerContainerListener(AccessibilityManager owner) {
      super();
      manager = owner;
   }
}
