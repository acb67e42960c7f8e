package com.pelrara.sametime.accessibility;

import com.rallarex.ResourceResolver;
import com.pelrara.sametime.diagnostics.Diagnostic;
import com.pelrara.sametime.util.STResourceBundle;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**<b>
 * Control accessibility for managed trees of components.</b>
 * To manage accessibility for a tree of components:
 *
 * <ul class="graphless">
 *   <li>Create an AccessibilityManager.</li>
 *   <li>Add one or more key handlers to the AccessibilityManager.</li>
 *   <li>Call registerComponent to register each component that is part of the tree.</li>
 * </ul>
 * Registered components that implement {@link KeyHandler} are added as handlers.
 * A root component that implements {@link AccessibilityProvider} makes the manager
 * available to all of its nested components.
 *
 * @see KeyHandler
 */
public class AccessibilityManager {

  /**
   * The listener that this manager uses for key events.
   */
   private ManagerKeyListener keyListener = null;

   /**
    * The listener that this manager uses for mouse events.
    */
   private ManagerMouseListener mouseListener = null;

   /**
    * The listener that this manager uses to handle the addition of new components.
    */
   private ManagerContainerListener containerListener = null;
   private Vector   components = null;
   private Vector   handlers = null;
   private Hashtable charMap = null;
   private Hashtable keyCodeMap = null;
   private Hashtable keyTextMap = null;

   /**
    * Characters typed so far in active mode; reset whenever the mode changes.
    */
   private String typedPrefix = new String("");
   private boolean active = false;
   /**
    * Starts true so that the first Alt press can switch the mode on; it is cleared after each Alt
    * press and set again on Alt or Tab release.
    */
   private boolean altPressed = true;

   /**
    * Logger for debugging output.
    */
    private static Diagnostic logger = null;
   static {
      logger = Diagnostic.getDiagnostic("STAccessibilityManager");
      logger.setEnabledIfUnfiltered(true);
   }

    static void dispatchMousePressed(AccessibilityManager m, MouseEvent e) {
        m.handleMousePress(e);
    }

    static void dispatchKeyReleased(AccessibilityManager m, KeyEvent e) {
        m.handleKeyRelease(e);
    }

    static void dispatchKeyPressed(AccessibilityManager m, KeyEvent e) {
        m.handleKeyPress(e);
    }


    private void processKeyText(KeyEvent e)
    {

        KeyHandler handler=null;
        Vector v = null;
        String keyString = null;

        // Handlers are looked up by the locale-dependent key name, which must equal the string
        // returned by their getKeyText.
        keyString = KeyEvent.getKeyText(e.getKeyCode());

        v = (Vector)getKeyTextMap().get(keyString);

        if(v!= null)
        {
            // The event is consumed whenever some handler is mapped to the key text, even if none
            // of them is activated.
            e.consume();
            Enumeration ee = v.elements();
            while(ee.hasMoreElements())
            {
                handler = (KeyHandler)ee.nextElement();
                // With Shift held only enabled handlers are activated, otherwise only disabled ones.
                if((e.getModifiers() & InputEvent.SHIFT_MASK) == InputEvent.SHIFT_MASK)
                {
                   if(handler.isEnabled() == true) {
                    handler.activate();
                   }
                }
                else
                {
                     if(handler.isEnabled() != true) {
                     handler.activate();
                 }
                }
            }
        }
   }

   private void processTypedChar(KeyEvent e)
   {
        String keyString = null;
        String tryPrefix = null;
        KeyHandler handler=null;
        Vector     v = null;
        boolean    found = false;

        char c = e.getKeyChar();
        // Upper-casing matches addHandler and removeHandler, which store key strings upper-cased,
        // so typing is case-insensitive.
        keyString = ((new Character(c)).toString()).toUpperCase();
        e.consume();
        logger.detail("keyString " + keyString);

        // Typed characters build up a prefix. For example, with the key string "AB" registered,
        // typing "a" keeps "A" as the prefix and typing "b" then looks up "AB".
        tryPrefix = this.typedPrefix.concat(keyString);

        v = (Vector)getCharMap().get(tryPrefix);

        // With no exact match, the prefix is kept only if some key string starts with it;
        // otherwise the character is dropped and the old prefix stays.
        if(v == null)
        {
            Enumeration ke = getCharMap().keys();
            while(ke.hasMoreElements())
            { String k = null;
                k = (String)ke.nextElement();
                if(k.startsWith(tryPrefix) == true)        //Save the current prefix in the combined string
                {
                   this.typedPrefix = tryPrefix;
                   break;
                }
            }
        }
      else
      {
            Enumeration ee = v.elements();
            while(ee.hasMoreElements())
            {
                handler = (KeyHandler)ee.nextElement();
                if((true == handler.matchesKeyChar()))
                {
                      found = true;
                      break;
                }
            }
        }
        // A handler that accepted the typed string ends the mode, which also resets the prefix.
        if(true == found)
        {
            setActive(false);
          }

   }

    private void handleEscape(KeyEvent e)
    {
        setActive(false);
    }



    private void dispatchKeyCode(KeyEvent e) {
        KeyHandler handler=null;
        Vector     v = null;

        int        keyCode = -1;

        keyCode = e.getKeyCode();

        // Handlers are looked up by key code and asked in insertion order, so the earliest handler
        // that accepts the code takes it.
        v = (Vector)getKeyCodeMap().get(new Integer(keyCode));

        if(v != null) {
            Enumeration ee = v.elements();
            // Stop at the first handler that accepts the key code.
            while(ee.hasMoreElements()) {
                handler = (KeyHandler)ee.nextElement();
                if((true == handler.matchesKeyCode(keyCode))) {
                      break;
                }
            }
        }

    }


    private void handleAltKey(KeyEvent e) {
        boolean notRightAlt = true;
        Class    evc=null;

        // Under a Polish locale the right Alt key does not toggle accessibility mode.
        if(STResourceBundle.getLocale().getLanguage().equals("pl") == true) {
          try
          {
              evc = e.getClass();

              // The key location is read by reflection, so a JVM without getKeyLocation lands in
              // the catch block and the key behaves like any other Alt key.
              Integer I = (Integer) ResourceResolver.findMethod(evc,"getKeyLocation",(Class[])null).invoke(e,(Object[])null);

              notRightAlt = ( ResourceResolver.findField(evc,"KEY_LOCATION_RIGHT").getInt(e) != I.intValue() );

              if(notRightAlt == false) {
                  logger.trace("Skipping right alt key processing");
              }
          }
          catch(Throwable ex)
          {
            notRightAlt = true;
          }
        }

      // Holding Alt produces repeated presses, and altPressed stops those from toggling again
      // until Alt is released, unless the mode is currently off.
      if((true == notRightAlt) && (altPressed || !isActive()))
      {

         toggle();
      }

      altPressed = false;
   }


   protected boolean isControlPressed(KeyEvent e)
   {
      boolean check = false;

      if((e.getModifiers() & InputEvent.CTRL_MASK) == InputEvent.CTRL_MASK)
      {
         check = true;
         if(STResourceBundle.getLocale().getLanguage().equals("pl") == true)
         {
           // Under a Polish locale, Ctrl+Alt is treated as not Ctrl, because that combination is
           // used for AltGr input.
           if((e.getModifiers() & InputEvent.ALT_MASK) == InputEvent.ALT_MASK) {
               check = false;
           }
         }

      }

      return check;
   }

  /**
   * Order matters: Alt and Escape are checked first, then active mode, where arrows end the mode
   * and other keys extend the prefix, then Ctrl text shortcuts, and last plain key codes.
   */
  private synchronized void handleKeyPress(KeyEvent e) {
      if(e.getKeyCode() == KeyEvent.VK_ALT) {
         handleAltKey(e);
      } else if(e.getKeyCode() == KeyEvent.VK_ESCAPE) {
       handleEscape(e);
      } else if(true == isActive()) {



       if(isNonArrowKey(e.getKeyCode()) == false) {
        setActive(false);
       } else {
         processTypedChar(e);
       }

      } else if(isControlPressed(e)) {

         processKeyText(e);
      } else {
         dispatchKeyCode(e);
      }
   }

  private synchronized void handleKeyRelease(KeyEvent e) {
    if((e.getKeyCode() == KeyEvent.VK_ALT)) {
      altPressed = true;
    } else if((e.getKeyCode() == KeyEvent.VK_TAB)) {
       if(isActive() == true) {
         toggle();
       }
       altPressed = true;
    }
  }

  /**
   * Returns false only for the four arrow keys.
   */
  private boolean isNonArrowKey(int keyCode) {
    boolean nonArrowKey = false;
    nonArrowKey = true;

    switch (keyCode){
    case KeyEvent.VK_LEFT       :
    case KeyEvent.VK_UP     :
    case KeyEvent.VK_RIGHT      :
    case KeyEvent.VK_DOWN       : nonArrowKey = false;
    }

    return(nonArrowKey);
  }

  private void handleMousePress(MouseEvent e) {
     setActive(false);
  }

  private void toggle()
  {
     setActive(!(isActive()));
  }

   public boolean isActive()
   {
       return this.active;
   }

  /**
   * Handlers are notified even when the state does not change, but the prefix is reset only on a
   * real change.
   */
  private void setActive(boolean activate) {
     if(active != activate) {
         typedPrefix = new String("");
     }

     active = activate;
     notifyHandlers(activate);
  }

  private void notifyHandlers(boolean activate) {
     Enumeration ee = getHandlers().elements();
     while(ee.hasMoreElements())
     {
        ((KeyHandler)ee.nextElement()).setActive(activate);
      }
  }

  /*
      A container has been found in the tree - unregister it and all of its children
  */
  private void unregisterContainer(Container container) {

      container.removeContainerListener(this.containerListener);

      Component scr[] = container.getComponents();
      for(int i = 0; i < scr.length; i++) {
        unregisterComponent(scr[i]);
      }
  }

  /*
      A container has been found in the tree - register it and all of its children
  */
  private void registerContainer(Container container) {

      container.addContainerListener(this.containerListener);

      Component scr[] = container.getComponents();
      for(int i = 0; i < scr.length; i++) {
        registerComponent(scr[i]);
      }
  }

    /**
        Completely remove a component from this accessibility manager.
        @param component the component to unregister.

    */
    public synchronized void unregisterComponent(Component component) {
        Component c= component;

        // Taking the AWT tree lock keeps the child list from changing while the subtree is walked.
        synchronized (c.getTreeLock()) {
            getComponents().removeElement(c);

            // registerComponent adds a key listener to every component, so it is removed from
            // every component here as well.
            c.removeKeyListener(this.keyListener);

            c.removeMouseListener(this.mouseListener);

            if(c instanceof KeyHandler) {
                removeHandler((KeyHandler)c);
            }

            if(c instanceof Container) {
                unregisterContainer((Container)c);
            }
        }
    }

   /**
    * Add a single component to this manager. This method handles
    * the mechanics of making the manager the key event handler for this
    * component and its children.
	* @param component the component to manage.
    */
  public synchronized void registerComponent(Component component) {
      Component c = component;


      // Hold the AWT tree lock while walking the component hierarchy.
      synchronized(c.getTreeLock()) {
            // The contains check stops double registration, so adding a container and then its
            // child attaches each listener only once.
            if(!getComponents().contains(c)) {
                getComponents().addElement(c);
                c.addKeyListener(this.keyListener);

                c.addMouseListener(this.mouseListener);

                if(c instanceof KeyHandler) {
                    addHandler((KeyHandler)c);
                }

                if(c instanceof Container) {
                    registerContainer((Container)c);
                }
           }
      }
  }

  /**
   * Removes a handler from thie accessibility manager.
   * @param h the key handler to remove.
   */
   public synchronized void removeHandler(KeyHandler h) {
      Vector v=null;
      String keyString = null;

      getHandlers().removeElement(h);

      keyString = h.getKeyString();
      if(null != keyString) {
            keyString = keyString.toUpperCase();
            v = (Vector) getCharMap().get(keyString);
            if(null != v) {
                v.removeElement(h);
            }
      }

      keyString = h.getKeyText();
      if(null != keyString ) {
            v = (Vector) getKeyTextMap().get(keyString);
            if(null != v) {
                v.removeElement(h);
            }
      }


      int code = h.getKeyCode();
      // A key code of zero means the handler has none, and it is skipped here as it is in
      // addHandler.
      if(0 != code) {
            v = (Vector) getKeyCodeMap().get(new Integer(code));
            if(null != v) {
                v.removeElement(h);
            }
      }



    }

   /**
    * Removes a handler from the accessibility manager.
    * @param h the key handler to removed from the key code of interest.
    * @param keyCode the key code of interest.
    */
   public synchronized void removeHandlerForCode(int  keyCode, KeyHandler h) {
          Vector v=null;

          // A null handler is ignored; the key code is used without any check.
          if(null != h) {
            v = (Vector) getKeyCodeMap().get(new Integer(keyCode));

                if(null != v) {
                    v.removeElement(h);
                }
          }
   }
   /**
    * Add another key handler that is to be notified when a key with the specified key code is pressed.
    * @param h the key handler to register to the key code of interest.
    * @param keyCode the key code of interest.
    */
   public synchronized void addHandlerForCode(int  keyCode, KeyHandler h) {
         Vector v=null;
         if(null != h)
         {
               v = (Vector) getKeyCodeMap().get(new Integer(keyCode));

             if(null == v) {
               v = new Vector();
               getKeyCodeMap().put(new Integer(keyCode), v);
             }

       v.addElement(h);
         }
   }
   /**
    * Add another key handler to the accessibility manager.
    * @param h the key handler to register.
    */
   public synchronized void addHandler(KeyHandler h) {
      Vector v=null;
      String keyString = null;

      // A handler already present is ignored, so it never appears twice in any map.
      if(getHandlers().contains(h) == false) {
            getHandlers().addElement(h);

            keyString = h.getKeyString();
            if(null != keyString)
            {
            // Stored upper-cased so that it matches processTypedChar and removeHandler.
            keyString = keyString.toUpperCase();
           v = (Vector) getCharMap().get(keyString);

           if(null == v)
             {
                  v = new Vector();
                  getCharMap().put(keyString, v);
           }

           v.addElement(h);
            }
            keyString = h.getKeyText();
            if(null != keyString ) {
                    v = (Vector) getKeyTextMap().get(keyString);
                     if(null == v) {
                       v = new Vector();
                     getKeyTextMap().put(keyString, v);
                  }

                  v.addElement(h);

            }

            int code = h.getKeyCode();
            if(0 != code)
            {
                v = (Vector) getKeyCodeMap().get(new Integer(code));

                 if(null == v) {
                  v = new Vector();
                  getKeyCodeMap().put(new Integer(code), v);
                }

           v.addElement(h);
            }

            // The manager is set last, only after every map holds the handler.
            h.setManager(this);
      }
   }

  private Hashtable getKeyTextMap() {

      if(null == keyTextMap) {
            keyTextMap = new Hashtable();
      }

      return(keyTextMap);
   }
  private Hashtable getCharMap() {

      if(null == this.charMap) {
            this.charMap = new Hashtable();
      }

      return(this.charMap);
   }

   private Hashtable getKeyCodeMap() {

      if(null == this.keyCodeMap) {
            this.keyCodeMap = new Hashtable();
      }

      return(this.keyCodeMap);
   }


  private Vector getHandlers() {

      if(null == this.handlers) {
            this.handlers = new Vector();
      }

      return(this.handlers);
   }

  private Vector getComponents() {

      if(null == this.components) {
            this.components = new Vector();
      }

      return(this.components);
   }


       public synchronized void clear()

         {
            // This empties every map and detaches this manager's listeners from each registered
            // component, but the mode flag and prefix are left as they are.
            getHandlers().removeAllElements();

            Enumeration ee = getKeyTextMap().elements();
            while(ee.hasMoreElements() == true)
            {
            (  (Vector) ee.nextElement()).removeAllElements();
            }
            getKeyTextMap().clear();

            ee = getKeyCodeMap().elements();
            while(ee.hasMoreElements() == true)
            {
            (  (Vector) ee.nextElement()).removeAllElements();
            }
            getKeyCodeMap().clear();

            ee = getCharMap().elements();
            while(ee.hasMoreElements() == true)
            {
            (  (Vector) ee.nextElement()).removeAllElements();
            }
            getCharMap().clear();
            ee = getComponents().elements();
            while(ee.hasMoreElements()) {
                Component c = (Component)ee.nextElement();

                c.removeKeyListener(this.keyListener);

                c.removeMouseListener(this.mouseListener);

                if(c instanceof Container) {
                    ((Container)c).removeContainerListener(this.containerListener);
                }

            }

            getComponents().removeAllElements();
         }

   /**
    * Find the accessibility manager for a nested component.
    * @param nestedChild a component nested in a managed accessibility tree.
    * @return the accessibility manager for the supplied component.
    */
  public static AccessibilityManager findManager(Component nestedChild) {
     // The walk starts at the parent, so the component itself is never treated as its own
     // provider.
     Component parent = nestedChild.getParent();

     while (  (parent != null) && (!(parent instanceof AccessibilityProvider)) )
         parent = parent.getParent();

     // If no ancestor implements AccessibilityProvider, parent is null here and this line throws
     // NullPointerException.
     return( ((AccessibilityProvider)parent).getManager() );
  }

   /**
   * Create a new AccessibilityManager.
   */
  public AccessibilityManager() {
     super();

     // The listeners are built once and shared, so every add and remove call uses the same
     // references.
     keyListener = new ManagerKeyListener(this);
     mouseListener = new ManagerMouseListener(this);
     containerListener = new ManagerContainerListener(this);
  }
}
