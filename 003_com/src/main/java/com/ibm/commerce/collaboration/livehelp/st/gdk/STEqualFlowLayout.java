/*
 * Arranges a container's children in a single row or column. Every visible child registered with a
 * non-null constraint gets the same size along the flow axis, and the other children keep their
 * preferred size. calculateComponentDimensions measures the children and stores the shared size,
 * the visible count and the totals in fields. layoutContainer and preferredLayoutSize call it
 * first and read those fields straight after, so the values are recomputed on every call.
 * layoutContainer then picks a start point from the alignment and padding and walks the children,
 * placing each visible one and stepping by its size plus Component_Padding.
 */
package com.ibm.commerce.collaboration.livehelp.st.gdk;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager2;
import java.util.Hashtable;

public class STEqualFlowLayout implements LayoutManager2
{
	/**
	 * Horizontal_Alignment is only read as LEFT, CENTER or RIGHT, and Vertical_Alignment only as
	 * TOP, CENTER or BOTTOM; any other value leaves the start coordinate at 0.
	 */
	public static final int LEFT = 0;
	public static final int RIGHT = 1;
	public static final int CENTER = 2;
	public static final int TOP = 3;
	public static final int BOTTOM = 4;
	/**
	 * These share their values with LEFT and RIGHT, so only the parameter they are passed in tells
	 * them apart.
	 */
	public static final int HORIZONTAL = 0;
	public static final int VERTICAL = 1;

	private int Orientation;
	private int Horizontal_Alignment;
	private int Vertical_Alignment;

	private int Minimum_Component_Width;
	private int Minimum_Component_Height;

	private int Top_Padding;
	private int Bottom_Padding;
	private int Left_Padding;
	private int Right_Padding;
	private int Component_Padding;

	/**
	 * Common size of registered children from the last measurement; on the cross axis it is at
	 * least the parent's size less padding.
	 */
	private int Component_Width;
	private int Component_Height;

	/**
	 * Results of the last measurement, valid only until calculateComponentDimensions runs again.
	 */
	private int Visible_Component_Count;
	private int Total_Component_Width;
	private int Total_Component_Height;

	/**
	 * Keys are the registered children; only key presence is checked, so the constraint value
	 * itself never changes the layout.
	 */
	private Hashtable Component_Hashtable;

	public STEqualFlowLayout(int horizontal_alignment, int vertical_alignment,
	                         int minimum_component_width, int minimum_component_height,
	                         int component_padding,
	                         int top_padding, int left_padding, int bottom_padding,
	                         int right_padding)
	{
		// This form always lays the children out in a row.
		this(HORIZONTAL, horizontal_alignment, vertical_alignment,
		     minimum_component_width, minimum_component_height, component_padding,
		     top_padding, left_padding, bottom_padding, right_padding);
	}

	public STEqualFlowLayout( int orientation, int horizontal_alignment, int vertical_alignment,
	                          int minimum_component_width, int minimum_component_height, int component_padding,
	                          int top_padding, int left_padding, int bottom_padding,
	                          int right_padding)
	{
		// Initialize default values.  The caller can then adjust the values as needed.
		Orientation                  = VERTICAL;
		Horizontal_Alignment         = CENTER;
		Vertical_Alignment           = CENTER;
		Minimum_Component_Width      = 0;
		Minimum_Component_Height     = 0;
		Top_Padding                  = 0;
		Bottom_Padding               = 0;
		Left_Padding                 = 0;
		Right_Padding                = 0;
		Component_Padding            = 0;
		Component_Width              = 0;
		Component_Height             = 0;
		Visible_Component_Count      = 0;
		Total_Component_Width        = 0;
		Total_Component_Height       = 0;
		Component_Hashtable          = null;
		Horizontal_Alignment         = horizontal_alignment;
		Vertical_Alignment           = vertical_alignment;
		Component_Padding            = component_padding;
		Top_Padding                  = top_padding;
		Bottom_Padding               = bottom_padding;
		Left_Padding                 = left_padding;
		Right_Padding                = right_padding;
		Minimum_Component_Width      = minimum_component_width;
		Minimum_Component_Height     = minimum_component_height;
		// Replaces the VERTICAL default set above; an unknown orientation becomes HORIZONTAL.
		setOrientation(orientation);
		Component_Hashtable = new Hashtable();
	}

	public void setOrientation(int orientation)
	{
		switch(orientation)
		{
			case HORIZONTAL:
			case VERTICAL:
				Orientation = orientation;
				break;
			// Any value other than 0 or 1 falls back to a row.
			default:
				Orientation = HORIZONTAL;
				break;
		}
	}

	public void addLayoutComponent(Component component, Object constraints)
	{
		// A null constraint registers nothing and does not clear an earlier registration, so the
		// child keeps its shared sizing until removeLayoutComponent.
		if(constraints != null)
			Component_Hashtable.put(component, constraints);
	}

	/**
	 * Children added only by name are never registered and keep their preferred size.
	 */
	public void addLayoutComponent(String name, Component comp)
	{
	}

	private void calculateComponentDimensions(Component[] component_list,
	                                          Dimension parent_dimension)
	{
		Component component = null;
		// Starting from the minimums keeps the shared size at or above them even with no
		// registered children; minimum width 80 with registered preferred widths 60 and 100 gives
		// 100.
		int   component_width = Minimum_Component_Width;
		int   component_height = Minimum_Component_Height;

		int   total_component_width = 0;
		int   total_component_height = 0;

		Visible_Component_Count = 0;

		// Find the max link width and height for setting all link widths to the same size
		for(int count=0; count < component_list.length; count++)
		{
			component = component_list[count];

			if((component != null) && (component.isVisible()) )
			{
				// Every visible child counts, registered or not, and this count sets the number of
				// padding gaps.
				Visible_Component_Count ++;
				if(Component_Hashtable.containsKey(component))
				{
					component_width  = Math.max(component_width ,  component.getPreferredSize().width);
					component_height = Math.max(component_height , component.getPreferredSize().height);
				}
			}
		}

		Component_Width  = component_width;
		Component_Height = component_height;

		// The cross axis is widened to at least the parent's size less its padding. Vertical
		// components then fill the parent's width, and horizontal ones fill its height.
		if(Orientation == VERTICAL)
			Component_Width = Math.max(component_width, parent_dimension.width - Left_Padding - Right_Padding);
		else
			Component_Height = Math.max(component_height, parent_dimension.height - Top_Padding - Bottom_Padding);

		// Sum the total width and height taken up by the visible components
		for(int count=0; count < component_list.length; count++)
		{
			component = component_list[count];

			if( (component != null) && (component.isVisible() ) )
				if(Orientation == HORIZONTAL)
				{
					// In a row the widths add up while the height keeps the largest value; a
					// column swaps these roles below.
					if(Component_Hashtable.containsKey(component))
					{
						total_component_width += Component_Width;
						total_component_height = Math.max(total_component_height, Component_Height);
					}
					else
					{
						total_component_width += component.getPreferredSize().width;
						total_component_height = Math.max(total_component_height, component.getPreferredSize().height);
					}
				}
				else
					if(Component_Hashtable.containsKey(component))
					{
						total_component_height += Component_Height;
						total_component_width = Math.max(total_component_width, Component_Width);
					}
					else
					{
						total_component_height += component.getPreferredSize().height;
						total_component_width = Math.max(total_component_width, component.getPreferredSize().width);
					}
		}

		// For example, a row with shared width 100, two registered children and one unregistered
		// child of preferred width 50 gives a total width of 250.
		Total_Component_Width = total_component_width;
		Total_Component_Height = total_component_height;
	}

	/**
	 * These getters return values set by calculateComponentDimensions earlier in the same layout
	 * pass.
	 */
	private int getComponentWidth()
	{
		return(Component_Width);
	}

	private int getComponentHeight()
	{
		return(Component_Height);
	}

	private int getComponentPadding()
	{
		return(Component_Padding);
	}

	public void layoutContainer(Container parent)
	{
		Component component = null;
		Component [] component_list = (Component [])null;
		int   component_count = 0;
		Dimension     parent_dimension = null;
		int   x_coordinate = 0;
		int   y_coordinate = 0;
		int   component_width = 0;
		int   component_height = 0;

		parent_dimension = parent.getSize();
		component_list = parent.getComponents();
		component_count = component_list.length;
		// Must run before the alignment step, which reads the totals and the count this fills in.
		calculateComponentDimensions(component_list, parent_dimension);

		if(Orientation == HORIZONTAL)
		{
			switch (Horizontal_Alignment)
			{
				case LEFT:
					x_coordinate = Left_Padding;
					break;

				case CENTER:
					// Centres using the visible gaps and ignores Left/Right padding; width 300,
					// total 150, padding 10 and three visible children give (300-150-20)/2 = 65.
					x_coordinate = (parent_dimension.width  - Total_Component_Width - (getComponentPadding() * (Visible_Component_Count -1))) / 2;
					break;

				case RIGHT:
					// Right alignment subtracts the padding gaps between components. The gap count
					// uses every child, including hidden ones, so the row can end short of
					// Right_Padding.
					x_coordinate = parent_dimension.width  - (Total_Component_Width + (getComponentPadding() * (component_count -1)) + Right_Padding );
					break;
			}
			// Every child in a row, registered or not, gets this height, so the cross axis fills
			// the parent less Top/Bottom padding.
			component_height = parent_dimension.height - Top_Padding - Bottom_Padding;
			y_coordinate = Top_Padding;
		}

		if(Orientation == VERTICAL)
		{
			switch (Vertical_Alignment)
			{
				case TOP:
					y_coordinate = Top_Padding;
					break;

				case CENTER:
				{
					// Gaps are counted over every child, hidden ones included; height 200, total
					// 100, padding 5, three children and Bottom_Padding 10 give (200-100-10-10)/2
					// = 40.
					y_coordinate = (parent_dimension.height - Total_Component_Height - (getComponentPadding() * (component_count -1)) - Bottom_Padding) / 2;
					break;
				}

				case BOTTOM:
				{
					y_coordinate = parent_dimension.height - (Total_Component_Height + (getComponentPadding() * (component_count -1)) + Bottom_Padding );
					break;
				}
			}
			// Column children likewise all get the parent width less Left/Right padding.
			component_width = parent_dimension.width - Left_Padding - Right_Padding;
			x_coordinate = Left_Padding;
		}

		// Null and hidden children are skipped and take no space; the padding follows each placed
		// child.
		for(int count=0; count < component_count; count++)
		{
			component = component_list[count];

			if( (component != null) && (component.isVisible() ) )
				if(Component_Hashtable.containsKey(component))
				{
					// Registered children step by the shared size from
					// calculateComponentDimensions.
					if( Orientation == HORIZONTAL)
					{
						component.setBounds(x_coordinate, y_coordinate, getComponentWidth(), component_height);
						x_coordinate += (getComponentWidth() + getComponentPadding());
					}
					else
					{
						component.setBounds(x_coordinate, y_coordinate, component_width, getComponentHeight());
						y_coordinate += (getComponentHeight() + getComponentPadding());
					}
				}
				else
				{
					// Unregistered children use their own preferred size on the flow axis.
					if( Orientation == HORIZONTAL)
					{
						component.setBounds(x_coordinate, y_coordinate, component.getPreferredSize().width, component_height );
						x_coordinate += ((component.getPreferredSize().width ) + getComponentPadding());
					}
					else
					{
						component.setBounds(x_coordinate, y_coordinate, component_width, component.getPreferredSize().height);
						y_coordinate += ((component.getPreferredSize().height ) + getComponentPadding());
					}
				}
		}
	}

	public Dimension minimumLayoutSize(Container parent)
	{
		// Minimum equals preferred, so the container never asks for less room than the full row or
		// column.
		return preferredLayoutSize(parent);
	}

	public Dimension preferredLayoutSize(Container parent)
	{
		Dimension dimension = null;

		// Measuring against the current parent size means that when a visible registered child
		// exists, the preferred cross size is at least the parent's current size.
		calculateComponentDimensions(parent.getComponents(), parent.getSize());

		// Gaps here count only visible children; a row total of 250, padding 10, three visible
		// children and Left/Right padding 5 each give 250+20+10 = 280.
		if(Orientation == HORIZONTAL)
			dimension = new Dimension((Total_Component_Width + (getComponentPadding() * (Visible_Component_Count -1)) + (Right_Padding + Left_Padding )),
			                          (Total_Component_Height + Top_Padding + Bottom_Padding));
		else
			dimension = new Dimension((Total_Component_Width  + Right_Padding + Left_Padding ),
			                          (Total_Component_Height + (getComponentPadding() * (Visible_Component_Count -1)) + (Top_Padding + Bottom_Padding)));
		return(dimension);
	}

	public void removeLayoutComponent(Component component)
	{
		// After removal the child is laid out at its preferred size.
		Component_Hashtable.remove(component);
	}

	/**
	 * Returns the alignment along the x axis.  This specifies how
	 * the component would like to be aligned relative to other
	 * components.  The default implementation returns 0.5 (centered).
	 *
	 * @returns   the x alignment
	 */
	public float getLayoutAlignmentX(Container parent)
	{
		return(0.5f);
	}

	/**
	 * Returns the alignment along the y axis.  This specifies how
	 * the component would like to be aligned relative to other
	 * components.  The default implementation returns 0.5 (centered).
	 *
	 * @returns   the y alignment
	 */
	public float getLayoutAlignmentY(Container parent)
	{
		return(0.5f);
	}

	/**
	 * Invalidates the layouts.
	 */
	public void invalidateLayout(Container target)
	{
	}

	/**
	 * Places no upper limit on the container's size.
	 */
	public Dimension maximumLayoutSize(Container target)
	{
		return(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));
	}
}
