package com.pelrara.sametime.accessibility;

/**
 * Each component that is to respond to an key press event should implement KeyHandler.
 *
 * @see AccessibilityManager
 */
public interface KeyHandler {

   /**
    Returns true if this item has been enabled.
    */
   public boolean isEnabled();

   /**
    Sets the item enabled or disabled.
    */
   public void setEnabled(boolean enabled);

   /**
    Activates the item.
   */
   public void activate();

   /**
    Returns the key code of this handler, or zero if it has none.
   */
   public int getKeyCode();

   /**
    * The manager maps key codes only in addHandler, so a new code does not take effect until the
    * handler is removed and added again.
    */
   public void setKeyCode(int m);

   public int getModifiers();

   /**
    * Must match KeyEvent.getKeyText for the key, since Ctrl shortcuts are looked up by that name.
    */
   public String getKeyText();
   /*
      key modifiers
   */
   public void setModifiers(int keyModifiers);

   /**
      Sets the key string of this handler.
   */
   public void setKeyString(String keys);

   public boolean isAvailable();

   /**
      Notifies the handler that accessibility mode was switched on or off.
   */
   public void setActive(boolean val);

   /**
    * Matched without regard to case against the characters typed in active mode; null means no
    * typed shortcut.
    */
   public String getKeyString();

   public void setLabel(String text);

   public int getPriority();

   public String getLabel();

  public void setDescription(String text);

   public void setPriority(int val);

   /*
      The manager this handler is registered with
   */
   public void setManager(AccessibilityManager mngr);

   /**
      Returns true if this handler accepted the key code.
   */
   public boolean matchesKeyCode(int kc);

   /**
      Returns true if this handler accepted the typed key string.
   */
   public boolean matchesKeyChar();

}
