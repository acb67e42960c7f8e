package com.pelrara.sametime.gdk;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.util.Hashtable;

/**
 * Lays the components of a tool bar out in one column (orientation 0) or one row (orientation 1),
 * each at its preferred size. The alignment places the line along the bar: 0 at the start, 1 at
 * the end, 2 centred, 3 fills it, sharing the spare length among the components added with the
 * constraint Boolean.TRUE. The cross alignment does the same across the bar, where 3 stretches
 * every component to the bar's width (or height).
 */
public class ToolbarLayout implements LayoutManager2
{
  private final int orientation;
  private int alignment;
  private final int crossAlignment;
  private int horizontalGap;
  private int verticalGap;
  private final Insets margins;
  private final int cellSize;
  /**
   * Keyed by component; holds only those added with the constraint Boolean.TRUE.
   */
  private final Hashtable stretched = new Hashtable();

  public ToolbarLayout(int orientation, int alignment, int crossAlignment, int horizontalGap, int verticalGap,
      int top, int left, int bottom, int right, int cellSize)
  {
    this.orientation = orientation;
    this.alignment = alignment;
    this.crossAlignment = crossAlignment;
    this.horizontalGap = horizontalGap;
    this.verticalGap = verticalGap;
    this.margins = new Insets(top, left, bottom, right);
    this.cellSize = cellSize;
  }

  public void setHorizontalGap(int gap)
  {
    horizontalGap = gap;
  }

  public void setVerticalGap(int gap)
  {
    verticalGap = gap;
  }

  public void setAlignment(int align)
  {
    alignment = align;
  }

  public void addLayoutComponent(Component component, Object constraints)
  {
    // Any other constraint, null included, leaves the component unstretched. A marked component
    // stays marked until it is removed.
    if (Boolean.TRUE.equals(constraints))
    {
      stretched.put(component, Boolean.TRUE);
    }
  }

  /**
   * Components added by name alone are never stretched.
   */
  public void addLayoutComponent(String name, Component component)
  {
  }

  public void removeLayoutComponent(Component component)
  {
    stretched.remove(component);
  }

  private boolean isRow()
  {
    return orientation == 1;
  }

  /** Preferred size of a component as {length along the bar, breadth across it}. */
  private int[] measure(Component component)
  {
    Dimension size = component.getPreferredSize();
    int along = isRow() ? size.width : size.height;
    int across = isRow() ? size.height : size.width;
    // A positive cell size is a minimum length along the bar; zero or less has no effect. Example:
    // cell size 24 makes a 16-high button in a column 24 long.
    if (cellSize > 0)
    {
      along = Math.max(along, cellSize);
    }
    return new int[] {along, across};
  }

  public Dimension preferredLayoutSize(Container parent)
  {
    int along = 0;
    int across = 0;
    int count = 0;
    Component[] components = parent.getComponents();
    for (int i = 0; i < components.length; i++)
    {
      // Hidden components take neither space nor a gap.
      if (components[i].isVisible())
      {
        int[] size = measure(components[i]);
        along += size[0];
        across = Math.max(across, size[1]);
        count++;
      }
    }
    int gap = isRow() ? horizontalGap : verticalGap;
    // Gaps fall only between components: 3 visible ones with gap 4 add 8.
    along += Math.max(0, count - 1) * gap;
    Insets insets = parent.getInsets();
    // Both the parent's insets and this layout's margins are added on each side.
    int width = (isRow() ? along : across) + insets.left + insets.right + margins.left + margins.right;
    int height = (isRow() ? across : along) + insets.top + insets.bottom + margins.top + margins.bottom;
    return new Dimension(width, height);
  }

  public Dimension minimumLayoutSize(Container parent)
  {
    // Minimum equals preferred, so the bar never asks for less than its full line.
    return preferredLayoutSize(parent);
  }

  public Dimension maximumLayoutSize(Container parent)
  {
    return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
  }

  public void layoutContainer(Container parent)
  {
    synchronized (parent.getTreeLock())
    {
      Insets insets = parent.getInsets();
      Dimension bounds = parent.getSize();
      int left = insets.left + margins.left;
      int top = insets.top + margins.top;
      // The inner area after insets and margins; it can be negative when the parent is too small.
      int width = bounds.width - left - insets.right - margins.right;
      int height = bounds.height - top - insets.bottom - margins.bottom;
      int length = isRow() ? width : height;
      int breadth = isRow() ? height : width;
      int gap = isRow() ? horizontalGap : verticalGap;

      Dimension preferred = preferredLayoutSize(parent);
      // Length the components and gaps need, with insets and margins taken back out. Example:
      // preferred width 120 with 10 of insets and margins gives 110; in a 200-wide row that is 190
      // inside, spare is 80.
      int used = isRow() ? preferred.width - (bounds.width - width) : preferred.height - (bounds.height - height);
      // Spare is zero when the bar is too short; components then run past the end rather than
      // shrink.
      int spare = Math.max(0, length - used);
      int stretchCount = 0;
      Component[] components = parent.getComponents();
      for (int i = 0; i < components.length; i++)
      {
        if (components[i].isVisible() && stretched.containsKey(components[i]))
        {
          stretchCount++;
        }
      }

      int position = 0;
      // Alignment 1 puts all the spare before the line; fill with no stretched components falls
      // back to centring; any other value starts at 0.
      if (alignment == 1)
      {
        position = spare;
      }
      else if (alignment == 2 || (alignment == 3 && stretchCount == 0))
      {
        position = spare / 2;
      }

      for (int i = 0; i < components.length; i++)
      {
        Component component = components[i];
        if (!component.isVisible())
        {
          continue;
        }
        int[] size = measure(component);
        int along = size[0];
        if (alignment == 3 && stretchCount > 0 && stretched.containsKey(component))
        {
          // Each stretched component takes an equal share, and the rest of the integer division
          // stays unused: spare 10 among 3 gives 3 each, 1 left at the end.
          along += spare / stretchCount;
        }
        // Cross alignment 3 takes the full breadth; otherwise the preferred breadth is capped at
        // it. Cross alignment 0 or an unknown value gives offset 0.
        int across = (crossAlignment == 3) ? breadth : Math.min(size[1], breadth);
        int offset = 0;
        if (crossAlignment == 1)
        {
          offset = breadth - across;
        }
        else if (crossAlignment == 2)
        {
          offset = (breadth - across) / 2;
        }
        if (isRow())
        {
          component.setBounds(left + position, top + offset, along, across);
        }
        else
        {
          component.setBounds(left + offset, top + position, across, along);
        }
        // The gap is added after every component, the last included; only later positions depend
        // on it.
        position += along + gap;
      }
    }
  }

  /**
   * Both axes report centred, whatever the alignments.
   */
  public float getLayoutAlignmentX(Container parent)
  {
    return 0.5f;
  }

  public float getLayoutAlignmentY(Container parent)
  {
    return 0.5f;
  }

  /**
   * Nothing is cached; every layout measures the components afresh.
   */
  public void invalidateLayout(Container parent)
  {
  }
}
