package com.pelrara.sametime.accessibility;

/**
 * Components may belong to a managed subtree. The managed subtree has a root that provides
 * access to the AccessibilityManager for the subtree. Each such provider should
 * implement this interface.
 * <br>
 * <br><b>Accessibility</b>
 */
public interface AccessibilityProvider {
    /**
     * Register an AccessibilityManager with this provider.
     *
     *
     * @param m an accessibility manager.
     */
    public void setManager(AccessibilityManager m);

    /**
     * Get the accessibilty manager for the tree of components that is represented by this provider.
     *
     *
     * @return the accessibilty manager for the tree of components that is represented by this provider.
     */
    public AccessibilityManager getManager();
}
