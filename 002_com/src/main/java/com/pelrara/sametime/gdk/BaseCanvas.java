/*
 * An AWT Panel that bundles several roles for subclasses: it holds accessibility key attributes,
 * keeps a lazily created list of SizeableListeners told when the rendering mode changes, serves
 * one tooltip text for itself, and manages an offscreen image and Graphics pair that subclasses
 * refresh through updateBuffers before drawing. Painting clears the whole area only after
 * setClearPending(true), and update bypasses AWT's background fill by calling paint directly. On
 * the first addNotify the panel registers itself with the ToolTipManager that getRegistry returns.
 */
package com.pelrara.sametime.gdk;

import com.pelrara.sametime.accessibility.AccessibilityManager;
import com.pelrara.sametime.accessibility.AccessibilityUtilities;
import com.pelrara.sametime.accessibility.KeyHandler;
import com.pelrara.sametime.diagnostics.Diagnostic;
import com.pelrara.sametime.gdk.tooltip.STToolTip;
import com.pelrara.sametime.gdk.tooltip.ToolTipManager;
import com.pelrara.sametime.gdk.event.SizeableEvent;
import com.pelrara.sametime.gdk.event.SizeableListener;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.LayoutManager;
import java.awt.Panel;
import java.awt.Point;
import java.util.Enumeration;
import java.util.Vector;

public class BaseCanvas extends Panel implements KeyHandler, Sizeable, STToolTip
{
  private String caption = null;
  static private Diagnostic log = Diagnostic.getDiagnostic("STPanel");
  protected Dimension minimumSizeOverride = null;
  protected Dimension preferredSizeOverride = null;
  /**
   * Set on the first addNotify, so tooltip registration happens once even if the panel is removed
   * and added again.
   */
  private boolean notified = false;
  private String tooltipText = null;
  private boolean hoverEnabled = false;
  /**
   * Starts true so the first paint clears the whole area; paint resets it after clearing.
   */
  private boolean clearPending = true;
  private int renderingMode = 1;
  private int renderingHint = 1;
  private Vector sizeableListeners = null;
  private Image bufferImage = null;
  private Graphics bufferGraphics = null;
  /**
   * Starts at 0 by 0; updateBuffers copies the current size into it each time it rebuilds.
   */
  private Dimension cachedSize = new Dimension();
  private String overrideName = null;
  private String baseName = null;
  private int altCode = 0;
  private int level = 0;
  private String label = null;
  private int code = 0;
  private boolean layoutValid = false;
  private boolean dirty = false;
  
  public boolean matchesKeyCode(int keycode) { return false; }
  /**
   * The KeyHandler getters here each return a plain field: the key code lives in level, the
   * enabled flag in layoutValid and availability in dirty.
   */
  public int getKeyCode() 
  { 
    return this.level; 
  }

  /**
   * Sets the key code.
   * @param key the key code
   */
  public void setKeyCode(int key) 
  { 
    this.level = key; 
  }

  /**
   * @return true if enabled, false otherwise
   */
  public boolean isKeyEnabled() 
  { 
    return this.layoutValid; 
  }
  
  public void setKeyEnabled(boolean enable) 
  { 
    this.layoutValid = enable; 
  }
  
  public void activate() {}
  public void setActive(boolean active) {}
  public int getModifiers() { return this.code; }

  /**
   * Get the short name for this key
   *
   * @return Return the short name for this key
   */
  public String getKeyText()
  {
    return this.label;
  }

  /**
   * @return true if slot available, false otherwise
   */
  public boolean isAvailable() 
  { 
    return this.dirty; 
  }
  
  /**
   * set dirty
   * 
   * @param dirty the new state
   */
  public void setDirty(boolean dirty) { this.dirty = dirty; }
  public void setManager(AccessibilityManager accessibilitymanager) {}
  public boolean matchesKeyChar()
  {
    return false;
  }

  /**
   * Returns the getLabel string or overrideName
   *
   * @return The getLabel string or overrideName
   */
  public String getKeyString()
  {
    // An override from setLabel wins; otherwise the description from setDescription is returned,
    // which may itself be null.
    if (null != this.overrideName)
    {
      return this.overrideName;
    }
    return getLabel();
  }

  /**
   * Set the overriding Label
   *
   * @param overridingLabel
   */
  public void setLabel(String overridingLabel)
  {
    // Only the override changes here; getLabel still returns the description, so getKeyString and
    // getLabel can differ.
    this.overrideName = overridingLabel;
  }

  /**
   * Get the accessible Priority Level
   *
   * @return The accessible Priority Level
   */
  public int getPriority()
  {
    return altCode;
  }

  /**
   * @return Returns the Description
   */
  public String getLabel()
  {
    return baseName;
  }

  /**
   * Set the Description text
   *
   * @param description
   */  
  public void setDescription(String description) 
  { 
    // The field is set before the priority check, so the setPriority call below sees a non-null
    // label and does not call back. A description fills in the priority only while the priority is
    // still 0.
    baseName = description; 
    if (null != description)
    {
      if (this.getPriority() == 0)
      {
        setPriority(AccessibilityUtilities.getKeyCode(description));
      }
    }
  }

  /**
   * Set the priority of this key
   *
   * @param key
   */
  public void setPriority(int key)
  {
    // Set before the label check. With no description, one is derived from the key text; a null
    // text leaves the description null and ends the calls. For key 0 that text reaches
    // setDescription while the priority is still 0, so one nested setPriority runs, finds the
    // label set and stops.
    this.altCode = key;
    if (getLabel() == null)
    {
      setDescription(AccessibilityUtilities.getKeyText(key));
    }
  }

  /**
   * Set the String that represents this key combination
   *
   * @param key 
   */
  public void setKeyString(String key)
  {
    // Same pairing as setDescription and setPriority, applied to key text and modifiers: a
    // non-null string fills in the modifiers only while they are 0, and the field is set first so
    // setModifiers ends the mutual calls.
    this.label = key;
    if (null != key)
    {
      if (this.getModifiers() == 0)
      {
        setModifiers(AccessibilityUtilities.getKeyCode(key));
      }
    }
  }

  /**
   * Set the modifier key sequence for this key
   *
   * @param mod
   */
  public void setModifiers(int mod)
  {
    this.code = mod;
    if (this.getKeyText() == null)
    {
      setKeyString(AccessibilityUtilities.getKeyText(mod));
    }
  }  

  /**
   * fire this event. 
   *
   * @param event the event to fire
   */
  protected void fireSizeableEvent(SizeableEvent event)
  {
    // Delivers to a copy of the list, so a listener that adds or removes listeners during delivery
    // does not disturb the loop. An exception from one listener is logged and the rest still get
    // the event.
    for (Enumeration e = ((Vector)getSizeableListeners().clone()).elements(); true == e.hasMoreElements(); )
    {
      try
      {
        event.deliver((SizeableListener)e.nextElement());
      }
      catch (Exception exception)
      {
        log.error("fireSizeableEvent", exception);
      }
    }
  }
  
  /**
   * Synchronized so that two threads cannot each create a separate list on first use.
   */
  protected synchronized Vector getSizeableListeners()
  {
    if (null == this.sizeableListeners)
    {
      this.sizeableListeners = new Vector();
    }
    return this.sizeableListeners;
  }
  
  public void removeSizeableListener(SizeableListener listener)
  {
    // Removing a listener that was never added changes nothing, while adding one twice makes it
    // receive each event twice.
    getSizeableListeners().removeElement(listener);
  }

  public void addSizeableListener(SizeableListener listener)
  {
    getSizeableListeners().addElement(listener);
  }
  
  public int getRenderingHint() 
  { 
    return this.renderingHint; 
  }
  
  /**
   * Unlike setRenderingMode, this fires no event.
   */
  public void setRenderingHint(int renderingHint)
  {
    this.renderingHint = renderingHint;
  }
  
  public int getRenderingMode() 
  { 
    return this.renderingMode; 
  }
  
  public void setRenderingMode(int renderingMode)
  {
    this.renderingMode = renderingMode;
    // Listeners are told on every call, even when the mode is unchanged; the event carries the new
    // mode.
    fireSizeableEvent(new SizeableEvent(2, this.renderingMode, this));
  }
  
  public Dimension getPreferredSize()
  {
    // The stored Dimension itself is returned, so a caller that changes it changes the override;
    // null falls back to Panel's layout-based size.
    if (this.preferredSizeOverride != null)
    {
      return this.preferredSizeOverride;
    }
    return super.getPreferredSize();
  }
  public Dimension getMinimumSize()
  {
    if (this.minimumSizeOverride != null)
    {
      return this.minimumSizeOverride;
    }
    return super.getMinimumSize();
  }

  public void setPreferredSizeOverride(Dimension preferredSizeOverride)
  {
    this.preferredSizeOverride = preferredSizeOverride;
  }

  public void setMinimumSizeOverride(Dimension minimumSizeOverride)
  {
    this.minimumSizeOverride = minimumSizeOverride;
  }
  
  public String getToolTipText(Component component, Point point) 
  { 
    // The component and point are ignored, so the same text shows wherever the pointer is; it is
    // null until setToolTipText is called.
    return this.tooltipText; 
  }
  
  public boolean isHoverBased()
  {
    return this.hoverEnabled;
  }
  public void setHoverBased(boolean active)
  {
    this.hoverEnabled = active;
  }
  public ToolTipManager getRegistry()
  {
    return ToolTipManager.getManager(this);
  }

  public void setToolTipText(Component component, String text)
  {
    this.tooltipText = text;
  }
  
  /**
   * Builds a new one-element Vector on each call.
   */
  public Vector getToolTipComponents() 
  {
    Vector vector = null;
    vector = new Vector();
    vector.addElement(this);
    return vector; 
  }
  
  public void paint(Graphics g)
  {
    // Clears once, then drops the flag, so later paints draw over the existing pixels until
    // setClearPending(true) is called again.
    if (isClearPending() == true)
    {
      Dimension size = this.getSize();
      g.clearRect(0, 0, size.width, size.height); 
      setClearPending(false);
    }
    super.paint(g);
  }

  /**
   * @return true if a change to the offscreen or cached buffers was made, false otherwise.
   */
  protected boolean updateBuffers()
  {
    boolean devolved = false;
    Dimension currentSize = this.getSize();
    // Rebuilds when either buffer is missing or the size has changed. For example, a panel grown
    // from 100 by 40 to 100 by 50 gets a new pair and true is returned, while an unchanged size
    // keeps the old pair and returns false.
    if ((null == this.bufferGraphics) ||
        (null == this.bufferImage)     ||
        (currentSize.width != this.cachedSize.width) ||
        (currentSize.height != this.cachedSize.height))
    {
      devolved = true;
      // The old Graphics and image are released before they are replaced, so each resize frees the
      // previous buffers.
      if (null != this.bufferGraphics)
      {
        this.bufferGraphics.dispose();
      }
      if (null != this.bufferImage)
      {
        this.bufferImage.flush();
      }
      // setSize copies the values, so cachedSize stays separate from the Dimension that getSize
      // returned.
      this.cachedSize.setSize(currentSize);
      this.bufferImage = this.createImage(this.cachedSize.width, this.cachedSize.height);
      this.bufferGraphics = this.bufferImage.getGraphics();
    }
    return devolved;
  }

  protected Image getBufferImage()
  {
    return this.bufferImage;
  }
  protected Graphics getBufferGraphics()
  {
    return this.bufferGraphics;
  }
  /**
   * Returns the live Dimension that updateBuffers compares against, so changing it affects whether
   * the next call rebuilds.
   */
  protected Dimension getCachedSize()
  {
    return this.cachedSize;
  }
  
  public boolean isClearPending()
  {
    return clearPending;
  }

  public void setClearPending(boolean clearPending)
  {
    this.clearPending = clearPending;
  }

  public void addNotify()
  {
    super.addNotify();

    // super.addNotify runs first to create the peer; the flag limits registration to the first
    // call.
    if (this.notified == false)
    {
      ToolTipManager manager =  null;
      this.notified = true;
      manager = this.getRegistry();
      if (manager != null)
      {
        manager.register(this);
      }
    }
  }
  
  public void update(Graphics g)
  {
    // Calls paint directly instead of AWT's default update, which fills the background first;
    // clearing then happens only through the clear-pending flag.
    paint(g);
  }

  protected void finalize() throws Throwable 
  {
    // Releases the offscreen image and graphics if the panel is collected while it still holds
    // them.
    super.finalize();
    if (null != this.bufferImage)
    {
      this.bufferImage.flush();
      this.bufferImage = null;
    }
    if (null != this.bufferGraphics)
    {
      this.bufferGraphics.dispose();
      this.bufferGraphics = null;
    }
  }

  public BaseCanvas(LayoutManager layout)
  {
    // Passes the layout manager to Panel; the no-argument form keeps Panel's default layout.
    super(layout);
  }

  public BaseCanvas()
  {
  }
}
