package com.pelrara.sametime.guiutils.misc;

import java.awt.Button;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Panel;
import java.awt.Toolkit;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;

/**
 * Panel that positions its buttons itself, with no layout manager. Every button gets the same
 * width, with 10 px between neighbours.
 */
public class ButtonsPanel extends Panel
{
  private ActionListener actionListener;
  private short          alignment;

  private int            minButtonWidth = 50;

  private Button[]       buttons;

  public static final short RIGHT  = 2, CENTER = 1, LEFT = 0;

  /**
   * Sets the bounds for this panel. Unlike with java.awt.Panel,
   * buttons will be relaid out at the new bounds, which means that
   * changing the bounds of this panel for the purpose of changing the
   * bounds of the buttons will not work.
   */
  public void setBounds(int x, int y, int width, int height)
  {
    super.setBounds(x, y, width, height);

    layoutButtons();
  }

  /**
   * Of the all the panel's buttons, this panel will equalize buttons
   * to the width of the button with greatest requested width.
   * This is used to calculate a preferred size.
   */
  public Dimension getPreferredSize()
  {
    // The smallest button width follows the font: a 12 pt font gives 72 px.
    minButtonWidth = 6 * getFont().getSize();
    int maxButtonWidth = minButtonWidth;
    Dimension preferredSize = new Dimension();

    if (buttons == null) return preferredSize;

    for (int j = 0; j < buttons.length; ++j)
    {
      Dimension buttonSize = buttons[j].getPreferredSize();
      maxButtonWidth = Math.max(maxButtonWidth, buttonSize.width);
    }

    // For 3 buttons at 80 px: 2 + 3*80 + 10*2 = 262.
    preferredSize.width = 2 + buttons.length * maxButtonWidth + 10
        * (buttons.length - 1);
    preferredSize.height = buttons[0].getPreferredSize().height;

    return preferredSize;
  }

  public Dimension getMinimumSize()
  {
    minButtonWidth = 6 * getFont().getSize();

    Dimension minimumSize = new Dimension();

    if (buttons == null) return minimumSize;

    minimumSize.width = 2 + buttons.length * minButtonWidth + 10
        * (buttons.length - 1);
    minimumSize.height = buttons[0].getPreferredSize().height;

    return minimumSize;
  }

  /**
   * Returns a button in this panel. Buttons are matched
   * to the argument label (which is why this method will NOT
   * work prior to invocation of a setButtons method).
   * @param label The button label identifies the button to
   * this panel.
   * @returns The matching button, or null if no button with the
   * given label was found.
   */
  public Button getButton(String label)
  {
    if (buttons == null) return null;

    Button matchingButton = null;
    // The loop stops at the first match, so with duplicate labels the earliest button is returned.
    for (int j = 0; matchingButton == null
        && j < buttons.length; ++j)
    {
      if (buttons[j].getLabel().equals(label))
      {
        matchingButton = buttons[j];
      }
    }

    return matchingButton;
  }

  public void setButtons(String[] labels, ActionListener listener,
      short alignment)
  {
    this.alignment = alignment;
    actionListener = listener;
    // Buttons are added in label order, all wired to the same listener. The array is replaced only
    // after every button is built.
    Button[] buddyButtons = new Button[labels.length];
    for (int j = 0; j < labels.length; ++j)
    {
      buddyButtons[j] = new Button(labels[j]);
      add(buddyButtons[j]);
      buddyButtons[j].addActionListener(listener);
    }
    buttons = buddyButtons;
  }

  public void setFont(Font font)
  {
    super.setFont(font);
    minButtonWidth = 6 * getFont().getSize();
  }

  private void layoutButtons()
  {
    if (buttons == null) return;

    minButtonWidth = 6 * getFont().getSize();
    int widestButtonRequestedWidth = minButtonWidth;
    for (int j = 0; j < buttons.length; ++j)
    {
      widestButtonRequestedWidth = Math.max(widestButtonRequestedWidth, buttons[j]
          .getPreferredSize().width);
    }
    int buttonWidth = widestButtonRequestedWidth;
    int lump = buttons.length * buttonWidth;
    int buttonX = 0;
    Dimension size = getSize();
    switch (alignment)
    {
    case CENTER: // center panel
      // For a 300 px panel and 3 buttons of 80 px: (300 - (240 + 20)) / 2 = 20.
      buttonX = (size.width - (lump + (buttons.length - 1) * 10)) / 2;
      break;
    case RIGHT: // right-justify panel
      // Leaves a 1 px right margin, mirroring the 1 px left margin of LEFT.
      buttonX = size.width - (lump + 1 + (buttons.length - 1) * 10);
      break;
    case LEFT: // left-justify panel
      buttonX = 1;
      break;
    }

    int buttonHeight = buttons[0].getPreferredSize().height;
    // Height is capped at the panel height but never drops below 21, so 21 wins even in a shorter
    // panel.
    buttonHeight = Math.max(21, Math.min(size.height, buttonHeight));
    int buttonY = (size.height - buttonHeight) / 2;

    for (int j = 0; j < buttons.length; ++j)
    {
      int buttonRequestedWidth = buttons[j].getPreferredSize().width;
      buttons[j].setBounds(buttonX, buttonY, buttonWidth, buttonHeight);

      buttonX += 10 + buttonWidth;
    }
  }

  /**
   * Convenience constructor which presets the button labels and their
   * action listener. buttonLabels will appear on separate buttons, but
   * buttons are vertically centered and equal-width.
   * @param buttonLabels Labels for this panel's buttons.
   * @param listener Action listener which this panel's buttons will
   * be pre-wired to.
   * @param alignment CENTER, LEFT or RIGHT alignment of buttons
   */
  public ButtonsPanel(String[] buttonLabels,
      ActionListener listener, short alignment)
  {
    this();

    setButtons(buttonLabels, listener, alignment);
  }

  /**
   * Convenience constructor which presets the button labels and their
   * action listener. buttonLabels will appear on separate buttons, but
   * buttons are vertically centered and equal-width.
   * @param buttonLabels Labels for this panel's buttons.
   * @param listener Action listener which this panel's buttons will
   * be pre-wired to.
   */
  public ButtonsPanel(String[] buttonLabels, ActionListener listener)
  {
    this(buttonLabels, listener,CENTER);
  }

  public ButtonsPanel()
  {
    alignment = RIGHT;
    // With no layout manager, buttons are placed again only from here and from setBounds.
    addComponentListener(new ComponentResizeListener(this));

    setLayout(null);
    // The first font the toolkit lists sets the initial font, so the width rules have a font size
    // from construction on.
    String[] names = Toolkit.getDefaultToolkit().getFontList();
    setFont(Font.decode(names[0]));
  }

  void onComponentResized(ComponentEvent evt)
  {
    layoutButtons();
    repaint();
  }

  /**
   * As well as removing all components from this panel, this method removes
   * any action listeners on buttons of this panel.
   */
  public void removeAll()
  {
    super.removeAll();
    // Only the listener from the latest setButtons is detached.
    if (buttons != null)
    {
      for (int j = 0; j < buttons.length; ++j)
      {
        buttons[j].removeActionListener(actionListener);
      }
    }
  }
}
