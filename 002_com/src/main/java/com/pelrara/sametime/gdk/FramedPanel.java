/*
 * Draws a framed panel that holds an optional label component and an optional content component,
 * each placed in a GridBagLayout. The constructor stores the style, alignment, placement, insets
 * and both components, then calls layoutComponents once to set the grid constraints and add the
 * children. paint works out the frame rectangle from the label's preferred height, the label
 * placement and the label insets. It then fills that rectangle with the fill colour, if one is
 * set, and draws a border chosen by the style number.
 */
package com.pelrara.sametime.gdk;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.SystemColor;

/**
 * The base class for framed panels
 */

public class FramedPanel extends BaseCanvas
{
  /**
   * These flags ensure the label and the content are each added to the container only once,
   * although layoutComponents can run many times.
   */
  private boolean contentAdded = false;
  private boolean labelAdded = false;
  private GridBagLayout layout = null;
  private Color fillColor = null;
  /**
   * Must be non-null before any paint, because paint reads it to build the frame rectangle, and
   * before any layout with content present, because the content insets add its values.
   */
  private Insets labelInsets;
  private Insets contentInsets;
  private int borderStyle = STYLE_NONE;
  public static final int STYLE_ETCHED_SUNKEN = 5;
  public static final int STYLE_ETCHED_RAISED = 4;
  public static final int STYLE_SUNKEN = 3;
  public static final int STYLE_RAISED = 2;
  public static final int STYLE_LINE = 1;
  public static final int STYLE_NONE = 0;
  private int labelPlacement;
  private int labelAlignment;
  public static final int ALIGN_END = 2;
  public static final int ALIGN_CENTER = 1;
  public static final int ALIGN_START = 0;
  public static final int STYLE_GROUP = 7;
  public static final int STYLE_DOUBLE_RAISED = 6;
  public static final int LABEL_BOTTOM_INDENT = 5;
  public static final int LABEL_BOTTOM_ALT = 4;
  public static final int LABEL_BOTTOM = 3;
  public static final int LABEL_TOP_INDENT = 2;
  public static final int LABEL_TOP_WIDE = 1;
  public static final int LABEL_TOP = 0;
  private Component content = null;
  private Component label = null;

  /**
   * The frame's top edge depends on where the label sits, so the label's preferred size is read
   * first; with no label a zero size is used.
   */
  public void paint(Graphics g)
  {
    super.paint(g);
    Dimension d = null;
    int offsetX = 0;
    int offsetY = 0;
    Dimension size = getSize();
    if(label != null)
      d = label.getPreferredSize();
    else
      d = new Dimension(0, 0);
    // For a label preferred height of 14 and labelInsets.top of 4, placement 0 starts the frame at
    // y 18 (below the label), placement 1 at y 11 (through the label's middle), and placement 2 at
    // y 4 (the label sits inside). Any other placement leaves both offsets at 0.
    switch(labelPlacement)
        {
    case 0:
        offsetY = d.height + labelInsets.top;
        offsetX = labelInsets.left;
        break;
    case 1:
      offsetY = d.height / 2 + labelInsets.top;
      offsetX = labelInsets.left;
      break;
    case 2:
      offsetY = labelInsets.top;
      offsetX = labelInsets.left;
      break;
    }
    // Width and height subtract the offsets and the right and bottom label insets; for example, a
    // 200-wide panel with left 4 and right 4 gives a frame 192 wide starting at x 4.
    Rectangle r = new Rectangle(offsetX, offsetY, (size.width - offsetX - labelInsets.right),
                      (size.height - offsetY - labelInsets.bottom));
    // The fill is drawn before the border so that the border lines stay visible on top of it.
    if(fillColor != null)
    {
      g.setColor(fillColor);
      g.fillRect(r.x, r.y, r.width, r.height);
    }
    // Style numbers with no case here draw no border, but the fill above still applies.
    switch(borderStyle)
        {
        case 7:
            GdkDrawing.drawChamferedBox(g, r, getBackground(), fillColor, true, fillColor);
            break;
        case 1:
            g.setColor(java.awt.SystemColor.controlDkShadow);
            g.drawRect(r.x, r.y, r.width, r.height);
            break;
        case 2:
            GdkDrawing.drawSunkenFrame(g, r, false, null);
            break;
        case 3:
            GdkDrawing.drawSunkenBorder(g, r, false, null);
            break;
        case 4:
            GdkDrawing.drawRaisedBorder(g, r, false, null);
            break;
        case 5:
            GdkDrawing.drawRecessedBorder(g, r, false, null);
            break;
        case 6:
            GdkDrawing.drawEtchedBorder(g, r, false, null);
            break;
        }
  }

  /**
   * Routes repaint requests straight to paint, so only what paint draws is rendered.
   */
  public void update(Graphics g)
  {
    paint(g);
  }

  public void setLabelInsets(Insets insets, boolean autoLayout)
  {
    labelInsets = insets;
    if(autoLayout)
      layoutComponents();
  }

  public void setContentInsets(Insets insets, boolean autoLayout)
  {
    contentInsets = insets;
    if(autoLayout)
      layoutComponents();
  }

  /**
   * Sets the border style of the FramedPanel
   *
   * @param style One of FramedPanel.STYLE_ETCHED_SUNKEN, FramedPanel.STYLE_ETCHED_RAISED,
   * FramedPanel.STYLE_SUNKEN, FramedPanel.STYLE_RAISED, FramedPanel.STYLE_LINE,
   * or FramedPanel.STYLE_NONE
   */
  public void setBorderStyle(int style, boolean autoLayout)
  {
    // Every int is stored as given. A value outside 0 to 7 draws no border in paint and gives zero
    // border thickness in layoutComponents.
    switch(style)
        {
        case 7:
        case 6:
        case 5:
        case 4:
        case 3:
        case 2:
        case 1:
        case 0:
            borderStyle = style;
            break;
        default:
            borderStyle = style;
            break;
    }
    if(autoLayout)
      layoutComponents();
  }

  /**
   * sets the fill color of the content area to be drawn as a box behind the content.
   * If the color is null, no fill will be done and the default color (grey) will be used
   *
   * @param color the color of the void area behind the content
   */
  public void setFillColor(Color color)
  {
    fillColor = color;
  }

  /**
   * Builds one GridBagConstraints and uses it for the label first, then for the content. The grid
   * rows are label on row 0 (top placements) or row 2 (bottom placements), and content on row 1
   * with full fill and weight.
   */
  private void layoutComponents()
  {
    int top = 0;
    int bottom = 0;
    int left = 0;
    int right = 0;
    int borderThickness = 0;
    int labelLeft = 0;
    if(layout == null)
    {
      layout = new GridBagLayout();
      setLayout(layout);
    }
    GridBagConstraints c = new GridBagConstraints();
    // Thickness in pixels that is added to every content inset so the content clears the border: 1
    // for styles 1, 3 and 4; 2 for styles 2, 5 and 6; 3 for style 7; otherwise 0.
    switch(borderStyle)
        {
        case 1:
        case 3:
        case 4:
            borderThickness = 1;
            break;
        case 2:
        case 5:
        case 6:
            borderThickness = 2;
            break;
        case 7:
            borderThickness = 3;
            break;
    }
    if(label != null)
    {
      // top carries the label's top inset into the content calculation below, where it is
      // subtracted again so the label's space is not counted twice.
      top = top + labelInsets.top;
      labelLeft = left + labelInsets.left;
      // anchors: 10 = CENTER, 17 = WEST, 13 = EAST
      switch(labelAlignment)
          {
      case 1:
          c.anchor = 10;
          break;
      case 0:
        labelLeft += 10;
        c.anchor = 17;
        break;
      case 2:
        right += 10;
        c.anchor = 13;
        break;
      }
      // Placement 2 adds 2 extra pixels above the label. The bottom placements 3 to 5 move the
      // label to row 2, below the content row.
      switch(labelPlacement)
          {
      case 0:
      case 1:
          c.gridy = 0;
          break;
      case 2:
          top += 2;
          c.gridy = 0;
          break;
      case 3:
      case 4:
      case 5:
          c.gridy = 2;
          break;
      default:
          break;
      }
      c.insets = new Insets(top, labelLeft, bottom, right);
      c.fill = 0;
      layout.setConstraints(label, c);
      if(!labelAdded)
      {
        add(label);
        labelAdded = true;
      }
    }
    // Runs only on the first layout that has content, so the content's constraints are fixed at
    // that point; later inset or style changes with autoLayout recompute only the label's
    // constraints.
    if(content != null && !contentAdded)
    {
      c.anchor = 10;
      c.fill = 1;
      c.weightx = 1.0D;
      c.weighty = 1.0D;
      c.gridy = 1;
      // Example with contentInsets.top 2, labelInsets.top 4, border thickness 2 and placement 0:
      // the label's top is 4, so the content's top is 2+4+2-4 = 4; with placement 2 the label's
      // top becomes 6 and the content's top becomes 2.
      c.insets = new Insets((contentInsets.top + labelInsets.top + borderThickness - top),
                            (contentInsets.left + labelInsets.left + borderThickness),
                            (contentInsets.bottom + labelInsets.bottom + borderThickness),
                            (contentInsets.right + labelInsets.right + borderThickness));
      layout.setConstraints(content, c);
      add(content);
      contentAdded = true;
    }
  }

    /**
     * All fields are stored with autoLayout false and a single layoutComponents call comes last,
     * because layout reads both inset objects and both components; laying out earlier would find
     * the insets still null.
     */
    public FramedPanel(int borderStyle, int labelAlignment, int labelPlacement, Insets contentInsets, Insets labelInsets, Component label, Component content)
    {
        this.labelInsets = null;
        this.contentInsets = null;
        fillColor = null;
        layout = null;
        labelAdded = false;
        contentAdded = false;

        this.labelAlignment = labelAlignment;
        this.labelPlacement = labelPlacement;
        this.label = label;
        this.content = content;
        setBackground(SystemColor.control);
        setBorderStyle(borderStyle, false);
        setContentInsets(contentInsets, false);
        setLabelInsets(labelInsets, false);
        layoutComponents();
    }
}
