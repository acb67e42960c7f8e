package com.ibm.commerce.collaboration.livehelp.st.guiutils1.tree;

import com.ibm.commerce.collaboration.livehelp.st.guiutils.tooltip.DBToolTip;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Panel;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Scrollbar;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.ImageObserver;
import java.util.Enumeration;
import java.util.Vector;

/**
 * TreeView is a view of a data model that represents a hierarchy of nodes. It can
 * display the hierarchy in tree or list modes and can contain multiple columns
 * of data associated to each node.<br>
 * TreeView can contain scrollbars, is <code>ScrollPane</code>-like.
 */
public class TreeView extends Panel implements TreeModelListener,
		AdjustmentListener, FocusListener, MouseListener, KeyListener,
		ComponentListener, ImageObserver, DBToolTip
{

	/**
	 * Viewing mode for the tree. TreeView has two different viewing modes :
	 * <li>TreeView.TREE_MODE : SOURCE is displayed as a tree
	 * <li>TreeView.LIST_MODE : SOURCE is displayed as a list
	 */
	public static final short TREE_MODE = 0;
	public static final short LIST_MODE = 1;

	/**
	 * Border style to set around the tree :
	 * <li>TreeView.NO_BORDER : no border
	 * <li>TreeView.CHECKED_BORDER : a border that looks like a checked
	 * <TextArea>
	 * <li>TreeView.NOT_CHECKED_BORDER : a border that looks like an unchecked
	 * <TextArea>
	 */
	public static final short NO_BORDER = 2;
	public static final short CHECKED_BORDER = 3;
	public static final short NOT_CHECKED_BORDER = 4;

	// Layout constants
	protected static short ITEM_HEIGHT = 16;
	protected static short ICON_WIDTH = 16;
	private static short PADDING = 3;
	private static short LEVELS_GAP = 20;
	protected static final int SCROLLBARS_WIDTH = 15;
	private static final long DCLICK_INTERVAL = 350;

	private int m_bounds = 2; // offset used for the border size

	// Scrollbars and offscreen buffer
	private Scrollbar m_Hscrollbar; // Horizontal scrollbar
	private Scrollbar m_Vscrollbar; // Vertical scrollbar
	private Image m_offscreen; // Offscreen buffer for double buffering
	private int m_first = 0; // Index of first displayed item in the buffer
	protected int m_HorizontalOffset = 0; // Pixel offset to apply to graphics

	private boolean m_clearOffscreen = true; // internal state values
	private boolean m_clearBackground = true;
	private Dimension m_size = new Dimension();
	private boolean m_focus = false;
	private boolean m_firstPainted = true;
	private long m_lastClicked = 0;
	private Point m_clicked = new Point(0, 0);
	private Vector m_items = new Vector(); // the list of displayed items
											// (TreeNodes)
	protected TreeNode m_lastSelection; // Last selected item

	// Model
	private TreeModelMethods m_model; // The data model
	private boolean m_singleSelection = false; // Single selection ?
	private boolean m_treeMode = true; // List or Tree mode ?
	private Vector m_listeners = new Vector(); // Listeners

	private boolean m_border = false; // Should TreeView paint a border ?
	private boolean m_checked = false; // with what style ?

	// number of columns
	private boolean m_singleColumn = true;
	private int m_nbOfLeftColumns = 0;
	private int m_nbOfRightColumns = 0;

	protected McListView m_mcListView;

	/**
	 * Constructs a TreeView for Data Model <code>model</code>, in mode
	 * <code>mode</code>, with a border style <code>border</code>
	 * 
	 * @param model
	 *            data source
	 * @param mode
	 *            List or Tree mode
	 * @param border
	 *            border type
	 * 
	 * @see TreeView#TREE_MODE
	 * @see TreeView#CHECKED_BORDER
	 */
	public TreeView(TreeModelMethods model, short mode, short border)
	{
		setLayout(null); // We have a null layout !
		setBackground(Color.white);

		m_model = model;

		switch (border)
		{
			case NO_BORDER :
				m_border = false;
				break;

			case CHECKED_BORDER :
				m_border = true;
				m_checked = true;
				break;

			case NOT_CHECKED_BORDER :
				m_border = true;
				m_checked = false;
		}

		if (mode == LIST_MODE)
		{
			m_treeMode = false;
		}

		// Add vertical scrollbar
		m_Vscrollbar = new Scrollbar(Scrollbar.VERTICAL);
		m_Vscrollbar.setUnitIncrement(1);
		m_Vscrollbar.setBackground(Color.lightGray);
		add(m_Vscrollbar);
		m_Vscrollbar.setVisible(false);

		// Add horizontal scrollbar 
		m_Hscrollbar = new Scrollbar(Scrollbar.HORIZONTAL);
		m_Hscrollbar.setUnitIncrement(1);
		m_Hscrollbar.setBlockIncrement(1);
		m_Hscrollbar.setBackground(Color.lightGray);
		add(m_Hscrollbar);
		m_Hscrollbar.setVisible(false);

		// Add listeners on scrollbars
		m_Vscrollbar.addAdjustmentListener(this);
		m_Hscrollbar.addAdjustmentListener(this);

		// add listeners to follow events on TreeView
		addFocusListener(this);
		addMouseListener(this);
		addKeyListener(this);
		addComponentListener(this);

	}

	/** create a TreeView inside a McListView
	 *
	 *
	 *  @param mcListView container for the TreeView
	 *      @param model - data model
	 */
	public TreeView(McListView mcListView, TreeModelMethods model)
	{
		this(model, LIST_MODE, NO_BORDER);
		m_mcListView = mcListView;

		// The column counts are copied at construction; addColumn changes them only here, not in
		// mcListView.
		m_nbOfLeftColumns = mcListView.getNbOfLeftColumns();
		m_nbOfRightColumns = mcListView.getNbOfRightColumns();
		m_singleColumn = false;
		m_bounds = 0;

		m_mcListView.setTreeView(this);
		m_mcListView.add(this, "Center");
	}

	public void addTreeView(Container container)
	{
		if (m_mcListView == null)
			container.add(this);
		else
			container.add(m_mcListView);
	}

	/**
	 * add a column to the model
	 * @param realOrder an integer define the side of the column(- for left + for right) and the order
	 */
	public void addColumn(int realOrder)
	{
		// A positive order adds a right column; zero or negative adds a left one.
		if (realOrder > 0)
			m_nbOfRightColumns++;
		else
			m_nbOfLeftColumns++;
	}
	/**
	 * Adds ViewListener <code>listener</code> to the list of listeners. It
	 * will get all events that occur on the view.
	 * 
	 * @param listener
	 *            listener to add
	 */
	public void addViewListener(ViewListener listener)
	{
		m_listeners.addElement(listener);
	}

	/**
	 * Removes ViewListener <code>listener</code> from the list of listeners.
	 * 
	 * @param listener
	 *            listener to remove
	 */
	public void removeViewListener(ViewListener listener)
	{
		m_listeners.removeElement(listener);
	}

	/**
	 * Gets the list of selected items as a Vector
	 * 
	 * @return Vector
	 */
	public Vector getSelectedNodes()
	{
		Vector selectedNodes = new Vector();
		TreeNode node;
		for (Enumeration e = m_items.elements(); e.hasMoreElements();)
		{
			node = (TreeNode) e.nextElement();
			// EmptyNode placeholders are never returned even when marked selected.
			if (node.isSelected() && !(node instanceof EmptyNode))
				selectedNodes.addElement(node);
		}
		return selectedNodes;
	}

	/**
	 * Should we display scrollbars, and if so, of what size ?
	 */
	private void setScrollbars()
	{

		boolean horizontal = isHorizontalScrollbarNeeded();
		boolean vertical = isVerticalScrollbarNeeded();
		Rectangle r;
		if (m_border)
			r = getInnerBounds();
		else
			r = getBounds();

		int w = vertical ? r.width - SCROLLBARS_WIDTH : r.width;
		int h = horizontal ? r.height - SCROLLBARS_WIDTH : r.height;

		if (vertical)
		{
			// bounds for vertical scrollbar
			if (w > 0)
				m_Vscrollbar.setBounds(r.width - SCROLLBARS_WIDTH, m_bounds,
						SCROLLBARS_WIDTH, h);
			setVerticalScrollbar(horizontal);
			m_Vscrollbar.setVisible(true);
		}
		else
		{
			m_Vscrollbar.setVisible(false);
			m_Vscrollbar.setValue(0);
			m_first = 0;
		}

		if (horizontal)
		{
			// bounds for Hscrollbar
			if (h > 0)
				m_Hscrollbar.setBounds(m_bounds, r.height - SCROLLBARS_WIDTH,
						w, SCROLLBARS_WIDTH);

			setHorizontalScrollbar(vertical);
			m_Hscrollbar.setVisible(true);

		}
		else
		{
			m_Hscrollbar.setVisible(false);
			m_Hscrollbar.setValue(0);
			m_HorizontalOffset = 0;
		}
	}

	/** 
	 * Is an horizontal scrollbar needed ?
	 */
	private boolean isHorizontalScrollbarNeeded()
	{
		Rectangle r = getInnerBounds();

		// For horizontal, we must take care of the width AND the height of the
		// virtual size
		if (m_size.width > r.width
			&& (m_size.height > r.height - SCROLLBARS_WIDTH || m_size.width > (r.width
					- SCROLLBARS_WIDTH)))
		{
			return true;
		}

		return false;
	}

	/** 
	 * Is an vertical scrollbar needed ?
	 */
	private boolean isVerticalScrollbarNeeded()
	{
		Rectangle r = getInnerBounds();

		if (m_size.height > r.height
			&& (m_size.width > r.width - SCROLLBARS_WIDTH || m_size.height > r.height
					- SCROLLBARS_WIDTH))
		{
			return true;
		}

		return false;
	}

	/**
	 * Sets the values of the horizontal scrollbar.
	 */
	private void setHorizontalScrollbar(boolean vertical)
	{
		Rectangle r = getInnerBounds();

		int w = r.width;
		if (vertical)
		{
			w -= SCROLLBARS_WIDTH;
		}

		// Clamp the current value below the old maximum before the new range is set. The maximum
		// is at least 2, so the scrollbar always has a usable range even when the content barely
		// overflows.
		int val = Math.min(m_Hscrollbar.getValue(), m_Hscrollbar.getMaximum()
				- 1);
		int max = Math.max(2, m_size.width - w);
		m_Hscrollbar.setValues(val, 1, 0, max);
		// The offscreen image is drawn shifted left by the scroll value, so the offset is the
		// negated value.
		m_HorizontalOffset = -m_Hscrollbar.getValue();
	}

	/**
	 * Sets the values of the vertical scrollbar.
	 */
	private void setVerticalScrollbar(boolean horizontal)
	{
		int visibleHeight;
		if (horizontal)
		{
			visibleHeight = (getInnerBounds().height - SCROLLBARS_WIDTH);
		}
		else
		{
			visibleHeight = (getInnerBounds().height);
		}
		// do we scroll to a border ? (vertical only)
		boolean lastClipped = ((float) visibleHeight / (float) ITEM_HEIGHT) != (visibleHeight / ITEM_HEIGHT);
		int visibleAmount = visibleHeight / ITEM_HEIGHT;
		// This clamps the first row so the view never scrolls past the last full page. With 30
		// items and 12 visible rows, m_first is at most 18.
		int max = Math.min(m_first, m_items.size() - visibleAmount);

		// The maximum is items - visible + 1 with a visible amount of 1, so every value from 0 to
		// items - visible can be reached. With 30 items and 12 visible rows the range is 0..18
		// inside a maximum of 19.
		m_Vscrollbar.setValues(max, 1, 0, (m_items.size() - visibleAmount) + 1);
		// A page step keeps one row of overlap between successive pages.
		m_Vscrollbar.setBlockIncrement(visibleAmount - 1);
		m_first = m_Vscrollbar.getValue();
	}

	public void update(Graphics g)
	{

		paint(g);
	}

	/**
	 * Create the offscreen buffer.
	 */
	private void createImage()
	{
		Rectangle r = getInnerBounds();
		int h = isHorizontalScrollbarNeeded() ? (r.height - SCROLLBARS_WIDTH)
				: r.height;
		h = Math.max(1, h);
		// The buffer is as wide as the content or the panel, whichever is larger, and at least
		// 1x1, because createImage cannot make an empty image.
		int w = Math.max(m_size.width, r.width);
		w = Math.max(1, w);
		m_offscreen = createImage(w, h);
	}

	/**
	 * Recomputes the virtual size of the display, then rebuilds the offscreen
	 * buffer and the scrollbars.
	 */
	private void setVirtualSize()
	{

		m_clearBackground = true;
		m_clearOffscreen = true;

		int width = 0;
		int maxWidth = 0;
		int height = 0;

		if (m_singleColumn)
		{
			TreeNode node;
			FontMetrics fm;
			for (Enumeration enumeration = m_items.elements(); enumeration
					.hasMoreElements();)
			{
				node = (TreeNode) enumeration.nextElement();
				fm = getFontMetrics(node.getFont());

				height += ITEM_HEIGHT;
				width = fm.stringWidth(node.m_value) + 2 * PADDING + ICON_WIDTH;
				width += (m_treeMode ? (node.getLevel() * LEVELS_GAP) : 0);
				maxWidth = Math.max(width, maxWidth);
			}
		}
		else
		{
			// The multi-column width is the name column plus one shared column width per extra
			// column.
			maxWidth = m_mcListView.m_nameWidth
					+ m_mcListView.m_columnWidth
					* (m_nbOfLeftColumns + m_nbOfRightColumns);
			height = m_items.size() * ITEM_HEIGHT;
		}
		// set size of virtual display
		m_size = new Dimension(maxWidth, height);
		createImage();
		setScrollbars();
	}

	/**
	 * Refreshes the offscreen buffer with items to display.
	 */
	private void refreshOffscreen()
	{
		// It paints the MozillaBars if needed.
		if (m_singleColumn)
			singleColOffscreen();
		else
			multiColOffscreen();
	}

	/** 
	 * paints the offscreen buffer in the case of a multicolumn tree
	 */
	private void multiColOffscreen()
	{
		setBackground(Color.white);
		Rectangle r = getBounds();

		int visibleHeight = r.height;
		if (isHorizontalScrollbarNeeded())
			visibleHeight -= SCROLLBARS_WIDTH;

		if (m_offscreen == null)
		{
			return;
		}

		Graphics g = m_offscreen.getGraphics();
		g.setClip(0, 0, Math.max(m_size.width, r.width), visibleHeight);
		g.setColor(getBackground());
		g.fillRect(0, 0, Math.max(m_size.width, r.width), visibleHeight);

		TreeNode node;
		int y;
		int hOffset;

		// The items are cloned so painting walks a fixed snapshot.
		Vector temp = (Vector) m_items.clone();

		boolean focus = m_focus;

		int i = m_first;

		Rectangle dataRect = new Rectangle();

		for (y = 0; i < temp.size() && y < visibleHeight; y += ITEM_HEIGHT, i++)
		{
			node = (TreeNode) temp.elementAt(i);

			hOffset = 0;
			node.setArea(0, y, m_size.width, ITEM_HEIGHT);

			// draw a background colour if the item is selected and the view
			// doesnt have the focus
			if (!focus && node.isSelected())
			{
				g.setColor(node.getForeground());
			}
			else
			{
				g.setColor(node.getBackground());
			}
			g.fillRect(node.m_area.x, node.m_area.y, node.m_area.width,
					node.m_area.height);

			// draw a border if the item is selected but the view doesnt have
			// the focus
			if (!focus && node.isSelected())
			{
				g.setColor(node.getBackground());
				g.drawRect(node.m_area.x, node.m_area.y, node.m_area.width - 1,
						node.m_area.height - 1);
			}
			// draw string in the right color
			if (!focus && node.isSelected())
			{
				g.setColor(node.getBackground());
			}
			else
			{
				g.setColor(node.getForeground());
			}

			g.setFont(node.getFont());

			// draw left columns
			if (m_nbOfLeftColumns > 0)
			{
				ColumnData data;

				for (int j = 0; j < m_nbOfLeftColumns; j++)
				{
					dataRect.setLocation(hOffset, y);
					hOffset += m_mcListView.m_columnWidth;
					dataRect.setSize(m_mcListView.m_columnWidth,
							ITEM_HEIGHT);
				
					data = (ColumnData) node.m_leftData.elementAt(j);
					data.drawData(g, this, dataRect);
				}
			}

			//draw image
			if (node.m_icon != null)
				g.drawImage(node.m_icon, hOffset, y, this);

			FontMetrics fm = getFontMetrics(node.getFont());
			g.drawString(node.m_value, hOffset + ICON_WIDTH + PADDING, y
					+ fm.getAscent());
			hOffset += m_mcListView.m_nameWidth;

			//draw right columns
			if (m_nbOfRightColumns > 0)
			{
				ColumnData data;

				for (int k = 0; k < m_nbOfRightColumns; k++)
				{

					dataRect.setLocation(hOffset, y);
					dataRect.setSize(m_mcListView.m_columnWidth,
							ITEM_HEIGHT);
					data = (ColumnData) node.m_rightData.elementAt(k);

					data.drawData(g, this, dataRect);

					hOffset += m_mcListView.m_columnWidth;
				}
			}
		}
	}

	/**
	 * paints the offscreen buffer in the case of a single-column tree
	 */
	private void singleColOffscreen()
	{

		setBackground(Color.white);

		if (m_offscreen == null)
		{
			return;
		}
		int visibleHeight;
		if (isHorizontalScrollbarNeeded())
		{
			visibleHeight = (getInnerBounds().height) - SCROLLBARS_WIDTH;
		}
		else
		{
			visibleHeight = getInnerBounds().height;
		}

		Rectangle r = getInnerBounds();

		Graphics g = m_offscreen.getGraphics();
		g.setClip(0, 0, Math.max(m_size.width, r.width), visibleHeight);
		g.setColor(getBackground());
		g.fillRect(0, 0, Math.max(m_size.width, r.width), visibleHeight);

		TreeNode node;
		FontMetrics fm;
		int y;
		int stringOffset;
		int nodeWidth;
		int stringWidth;
		int i = m_first;
		int depth;
		boolean inLastGroup = false;
		int lastGroupIndex = 0;

		Vector temp = (Vector) m_items.clone();

		boolean focus = m_focus;

		if (m_treeMode)
		{
			// Find the last level-1 group. Rows from it onward do not draw the vertical connector
			// on the left.
			for (int j = temp.size() - 1; j >= 0; j--)
			{
				if (((TreeNode) temp.elementAt(j)).getLevel() == 1)
				{
					lastGroupIndex = j;
					break;
				}
			}
		}

		for (y = 0; i < temp.size() && y < visibleHeight; y += ITEM_HEIGHT, i++)
		{

			node = (TreeNode) temp.elementAt(i);
			fm = getFontMetrics(node.getFont());

			if (i >= lastGroupIndex)
			{ //draw the bar
				inLastGroup = true;
			}

			stringWidth = fm.stringWidth(node.m_value) + (2 * PADDING);
			nodeWidth = stringWidth; //the whole length of the line

			depth = (m_treeMode ? (node.getLevel() * LEVELS_GAP) : 0);
			stringOffset = depth;

			//erase old expander
			g.setColor(getBackground());
			g.fillRect(depth, y, ICON_WIDTH, ICON_WIDTH);
			stringOffset += ICON_WIDTH;
			nodeWidth += ICON_WIDTH;

			//draw icon
			if (node.m_icon != null)
				g.drawImage(node.m_icon, depth, y, this);

			node.setArea(depth, y, nodeWidth, ITEM_HEIGHT);

			if (m_treeMode)
			{

				//check node level for proper align
				//for now, depth is just tested against 1 but it could be multidepth (tree)
				if (node.getLevel() != 1)
				{
					//draw top line item
					g.setColor(Color.gray);

					int height = ITEM_HEIGHT - 5;
					// The dotted vertical line runs the full row height only when the next row is
					// another child; otherwise it stops short, ending the branch.
					if ((temp.lastElement() != (Object) node)
						&& ((TreeNode) temp.elementAt(i + 1)).getLevel() != 1)
					{
						height = ITEM_HEIGHT;
					}

					for (int j = 0; j < height; j += 2)
						g.drawLine((int) (1.5 * ITEM_HEIGHT), //offset from group
								y + j, (int) (1.5 * ITEM_HEIGHT), //offset from group
								y + j);

					//draw connector line item
					for (int j = 0; j < ITEM_HEIGHT / 2; j += 2)
						g.drawLine(
								(int) (1.5 * ITEM_HEIGHT) + j, //offset from group
								y + (10), (int) (1.5 * ITEM_HEIGHT) + j, //offset from group
								y + (10));

					if (!inLastGroup)
					{

						g.setColor(Color.gray);
						g.drawLine(7, y + (14), 7, y + 14);

						for (int j = 0; j <= ITEM_HEIGHT; j += 2)
							g.drawLine(7, y + j, 7, y + j);

					}

				}
				else
				{

					//fix expander selection
					nodeWidth += ICON_WIDTH;
					// For a group row, the clickable area starts at x=0 and is an extra ICON_WIDTH
					// wide, so it covers the expander box.
					node.setArea(0, y, nodeWidth, ITEM_HEIGHT);

					//draw connecting line down to the next group -------------------------
					if ((temp
							.lastElement() != (Object) node)
							&& ((TreeNode) temp.elementAt(i + 1)).getLevel() == 1)
					{

						g.setColor(Color.gray);

						for (int j = 0; j <= 4; j += 2)
							g.drawLine(7, y + 13 + j, 7, y + 13 + j);
					}

					//draw the expander box of the current group ------------
					g.setColor(Color.gray);
					g.drawRect(3, y + 3, 8, 8);
					g.drawLine(13, y + 7, 13, y + 7);
					g.drawLine(15, y + 7, 15, y + 7);
					g.drawLine(17, y + 7, 17, y + 7);
					g.setColor(Color.black);
					g.drawLine(5, y + 7, 9, y + 7);
					// The vertical stroke turns the minus into a plus, so collapsed groups show
					// "+".
					if (!node.isExpanded())
						g.drawLine(7, y + 9, 7, y + 5);

				} //if group

			} // draw structure lines

			if (!focus && node.isSelected())
			{
				g.setColor(node.getForeground());
			}
			else
			{
				g.setColor(node.getBackground());
			}

			g.fillRect(stringOffset, y, stringWidth, ITEM_HEIGHT);

			if (!focus && node.isSelected())
			{
				g.setColor(node.getBackground());
				g.drawRect(stringOffset, y, stringWidth - 1, ITEM_HEIGHT - 1);
			}

			if (!focus && node.isSelected())
			{
				g.setColor(node.getBackground());
			}
			else
			{
				g.setColor(node.getForeground());
			}

			g.setFont(node.getFont());
			g.drawString(node.m_value, stringOffset + PADDING, y
					+ fm.getAscent());
		}
	}

	/** 
	 * 	  This method returns the minimum size of this component
	 *    if the component is single column then return a sized
	 *	(but resizeable) object with just enough area to draw
	 *  if the component is inside a multicolumn view, then that multicolumn view
	 *    is responsible for the minimum size
	 */
	public Dimension getMinimumSize()
	{
		Dimension theMinimumSize = new Dimension();

		int height = 5 * ITEM_HEIGHT;
		int width;
		if (m_singleColumn)
		{
			// The minimum single-column width allows 30 pixels for the left bars plus 150 for the
			// name.
			width = 30 + 150; //30 pixels for mozilla bar; 150 for the name
		}
		else
		{
			Dimension itsParentSize = m_mcListView.getMinimumSize();
			// In a McListView the minimum width is the parent's less its border on both sides.
			width = itsParentSize.width - (2 * m_mcListView.getBorderSize());
		}
		theMinimumSize.setSize(width, height);

		return theMinimumSize;
	}

	public Dimension getPreferredSize()
	{
		return getMinimumSize();
	}

	/**
	 * Paints the component.
	 */

	public void paint(Graphics g)
	{
		Rectangle r = getInnerBounds();

		if (m_border)
		{
			paintBorders(g, true);
			// The clip is set inside the border so item drawing cannot overwrite it.
			g.setClip(m_bounds, m_bounds, r.width - m_bounds, r.height
					- m_bounds);
		}

		// An empty list clears the panel every time, so stale rows do not stay after all items are
		// removed.
		if (m_clearBackground || m_items.isEmpty())
		{
			g.clearRect(0, 0, r.width, r.height);

			m_clearBackground = false;
		}

		if (!m_items.isEmpty() && m_offscreen != null)
		{

			refreshOffscreen();
			g.drawImage(m_offscreen, m_HorizontalOffset, m_bounds, this);
		}
		// When both scrollbars show, the corner square between them is filled to match.
		if (m_Vscrollbar.isVisible() && m_Hscrollbar.isVisible())
		{
			g.setColor(m_Vscrollbar.getBackground());
			g.fillRect(r.width - SCROLLBARS_WIDTH, r.height
					- SCROLLBARS_WIDTH, SCROLLBARS_WIDTH, SCROLLBARS_WIDTH);
		}
	}

	private Rectangle getInnerBounds()
	{
		Rectangle r = getBounds();

		// m_bounds is the border inset; in a McListView it is 0 and the plain bounds are used.
		if (m_bounds != 0)
		{
			return new Rectangle(m_bounds, m_bounds, r.width - m_bounds,
					r.height - m_bounds);
		}

		return r;
	}

	/**
	 * Paints the borders around TreeView.
	 */

	private void paintBorders(Graphics g, boolean checked)
	{
		Rectangle r = getBounds();

		if (!checked)
		{
			g.setColor(Color.white);
			g.drawLine(0, 0, r.x + r.width - 1, 0);
			g.drawLine(0, 0, 0, r.height - 1);

			g.setColor(Color.lightGray);
			g.fillRect(1, 1, r.width - 3, r.height - 3);

			g.setColor(Color.gray);
			g.drawLine(r.width - 2, 1, r.width - 2, r.height - 2);
			g.drawLine(1, r.height - 2, r.width - 2, r.height - 2);

			g.setColor(Color.black);
			g.drawLine(r.width - 1, 0, r.width - 1, r.height - 1);
			g.drawLine(0, r.height - 1, r.width - 1, r.height - 1);

		}
		else
		{
			g.setColor(Color.gray);
			g.drawLine(0, 0, r.width - 2, 0);
			g.drawLine(0, 0, 0, r.height - 2);

			g.setColor(Color.black);
			g.drawLine(1, 1, r.width - 2, 1);
			g.drawLine(1, 1, 1, r.height - 2);

			g.setColor(Color.lightGray);
			g.drawLine(r.width - 2, 0, r.width - 2, r.height - 2);
			g.drawLine(0, r.height - 2, r.width - 2, r.height - 2);

			g.setColor(Color.white);
			g.drawLine(r.width - 1, 0, r.width - 1, r.height - 1);
			g.drawLine(0, r.height - 1, r.width - 1, r.height - 1);

		}
	}

	/*
	 * 
	 * ------------------------------------------------------------------ Public
	 * methods
	 * THese methods can be called outside of the TreeView, and let you access TreeView's internals 
	 * ------------------------------------------------------------------
	 */

	/**
	 * Selects first item on the list.
	 */
	public void resetSelection()
	{
		if (!m_items.isEmpty())
		{
			for (Enumeration enumeration = m_items.elements(); enumeration
					.hasMoreElements();)
			{
				((TreeNode) enumeration.nextElement()).setSelected(false);
			}

			m_lastSelection = (TreeNode) m_items.firstElement();
			m_lastSelection.setSelected(true);

			notifySelectionChanged();

			refreshOffscreen();
			repaint();
		}
	}

	/**
	 * Gets the node that contains the Point <code>location</code>
	 * 
	 * @return TreeNode
	 */
	protected TreeNode getNodeAtPoint(Point location)
	{
		Rectangle r = getInnerBounds();

		// The visible height is reduced when the vertical scrollbar shows. This mirrors, not
		// matches, the horizontal check used by mousePressed.
		r.height -= (m_Vscrollbar.isShowing() ? SCROLLBARS_WIDTH : 0);

		TreeNode pointedNode = null;
		TreeNode node = null;
		int y = 0;

		for (int i = m_first; (i < m_items.size() && y < r.height); i++)
		{
			node = (TreeNode) m_items.elementAt(i);
			if (node.contains(location))
			{
				if (!(node instanceof EmptyNode))
				{
					pointedNode = node;
				}
				break;
			}

			y += ITEM_HEIGHT;
		}
		return pointedNode;
	}

	/*
	 * 
	 * ------------------------------------------------------------------
	 * Protected methods
	 * for internal use only : they can be used inside TreeView only
	 * ------------------------------------------------------------------
	 */

	/**
	 * Is called when a single click occurs on node (<code>source</code>).
	 * Does selection.
	 * 
	 * @param source
	 *            the clicked upon node
	 */
	protected void nodeClicked(TreeNode source, MouseEvent e)
	{
		boolean state = true;
		if (e.isControlDown())
		{
			state = !source.isSelected();
		}

		// A right press on an already selected row keeps the current selection, so a popup applies
		// to all selected nodes.
		if (!e.isMetaDown() || !source.isSelected())
		{
			if (m_singleSelection
				|| (!m_singleSelection && !e.isControlDown()))
			{
				for (Enumeration enumeration = m_items.elements(); enumeration
						.hasMoreElements();)
				{
					((TreeNode) enumeration.nextElement()).setSelected(false);
				}
			}
		}

		if (!m_singleSelection && e.isShiftDown())
		{
			// A shift range uses list indices from the previous anchor. If the anchor is not in
			// the list, indexOf returns -1.
			int index1 = m_items.indexOf(m_lastSelection);
			int index2 = m_items.indexOf(source);
			int lower = Math.min(index1, index2);
			int upper = Math.max(index1, index2);
			TreeNode node;
			for (int i = lower; i <= upper; i++)
			{
				node = (TreeNode) m_items.elementAt(i);
				node.setSelected(true);
			}
		}
		m_lastSelection = source;
		m_lastSelection.setSelected(state);
		notifySelectionChanged();

		refreshOffscreen();
		repaint();
	}

	/**
	 * Is called when a double click occurs on node (<code>source</code>). It
	 * expands and contracts group nodes
	 * 
	 * @param source
	 *            the clicked upon node
	 */

	protected void nodeDoubleClicked(TreeNode source)
	{
		for (Enumeration enumeration = m_items.elements(); enumeration
				.hasMoreElements();)
		{
			((TreeNode) enumeration.nextElement()).setSelected(false);
		}

		source.setSelected(true);
		m_lastSelection = source;

		notifySelectionChanged();

		if (!(source instanceof EmptyNode))
		{
			if ((source.getLevel() == 1) && m_treeMode)
			{
				source.setExpanded(!source.isExpanded());

				if (source.isExpanded())
				{
					nodeExpanded(source);
				}
				else
				{
					nodeCollapsed(source);
				}
			}

			notifyNodeDoubleClicked(source);
		}
		refreshOffscreen();
		repaint();
	}

	/*
	 * 
	 * ------------------------------------------------------------------ Notify
	 * methods
	 * notify interested listeners about View's events
	 * ------------------------------------------------------------------
	 */

	/**
	 * Notifies interested ViewListeners of a popup request. The listeners get
	 * all the info they might need. popupMenuRequest(MouseEvent e, Vector
	 * selectedNodes)
	 */
	private void notifyPopupMenuRequest(MouseEvent event, Vector selectedNodes)
	{
		ViewListener listener;
		for (Enumeration listeners = m_listeners.elements(); listeners
				.hasMoreElements();)
		{
			listener = (ViewListener) listeners.nextElement();
			listener.popupMenuRequest(event, selectedNodes);
		}
	}

	/**
	 * Notifies interested ViewListeners of node double clicks.
	 * nodeDoubleClicked(TreeNode node)
	 */
	private void notifyNodeDoubleClicked(TreeNode node)
	{
		ViewListener listener;
		for (Enumeration listeners = m_listeners.elements(); listeners
				.hasMoreElements();)
		{
			listener = (ViewListener) listeners.nextElement();
			listener.nodeDoubleClicked(node);
		}
	}

	/**
	 * Notifies interested ViewListeners of a DELETE key press.
	 * deletePressed(Vector selectedNodes)
	 */
	private void notifyDeletePressed(Vector selectedNodes)
	{
		ViewListener listener;
		for (Enumeration listeners = m_listeners.elements(); listeners
				.hasMoreElements();)
		{
			listener = (ViewListener) listeners.nextElement();
			listener.deletePressed(selectedNodes);
		}
	}

	/**
	 * Notifies interested ViewListeners that selection has changed. 
	 * selectionChanged(Vector selectedNodes) 
	 */
	private void notifySelectionChanged()
	{
		Vector selectedNodes = getSelectedNodes();
		ViewListener listener;
		for (Enumeration listeners = m_listeners.elements(); listeners
				.hasMoreElements();)
		{
			listener = (ViewListener) listeners.nextElement();
			listener.selectionChanged(selectedNodes);
		}
	}

	/**
	 * Notifies interested ViewListeners of a node expansion. 
	 * nodeExpanded(TreeNode node)
	 */
	private void notifyNodeExpanded(TreeNode node)
	{
		ViewListener listener;
		for (Enumeration listeners = m_listeners.elements(); listeners
				.hasMoreElements();)
		{
			listener = (ViewListener) listeners.nextElement();
			listener.nodeExpanded(node);
		}
	}

	/**
	 * Notifies interested ViewListeners of a node contraction.
	 * nodeCollapsed(TreeNode node)
	 */
	private void notifyNodeCollapsed(TreeNode node)
	{

		ViewListener listener;
		for (Enumeration listeners = m_listeners.elements(); listeners
				.hasMoreElements();)
		{
			listener = (ViewListener) listeners.nextElement();
			listener.nodeCollapsed(node);
		}
	}

	/*
	 * Adds a EmptyNode<code>node</code> on an expanded node that has no
	 * children.
	 */
	protected void insertEmptyNode(TreeNode parent, EmptyNode node)
	{
		int index = m_items.indexOf(parent);
		// EmptyNode sits directly after its parent and stands for an expanded group with no
		// children. It is never reported as selected or clickable.
		m_items.ensureCapacity(index + 2);
		m_items.insertElementAt(node, index + 1);
	}

	/**
	 * Removes an EmptyNode from beneath an expanded node.
	 */
	private void removeEmptyNode(TreeNode parent)
	{
		int index = m_items.indexOf(parent);
		// The lastElement check keeps index + 1 inside the list.
		if ((m_items.lastElement() != (Object) parent)
				&& (m_items.elementAt(index + 1) instanceof EmptyNode))
		{
			m_items.removeElementAt(index + 1);
		}
	}

	/**
	 * Is called when the parent node <code>source</code> is expanding.
	 * Inserts subitems.
	 */
	public void nodeExpanded(TreeNode source)
	{
		boolean changesVisibleToUser = false;
		// lastVisible counts a partly shown bottom row as visible. With a height of 200 and
		// m_first = 5, lastVisible = 5 + ceil(12.5) - 1 = 17.
		int lastVisible = m_first
				+ (int) Math.ceil((double) getInnerBounds().height
						/ (double) ITEM_HEIGHT) - 1;

		int index = m_items.indexOf(source) + 1;
		if ((index - 1 <= lastVisible))
		{
			changesVisibleToUser = true;
		}

		TreeNode child;
		int num = m_model.getChildCount(source);
		if (num > 0)
		{
			// getNext is called from source, so the model must return the children in order
			// straight after their group.
			child = source;
			m_items.ensureCapacity(m_items.size() + num);
			while (num-- > 0)
			{
				child = m_model.getNext(child);
				child.setSelected(false);
				m_items.insertElementAt(child, index++);
			}
		}
		else
		{
			insertEmptyNode(source, new EmptyNode());
		}
		setVirtualSize();
		notifySelectionChanged();
		notifyNodeExpanded(source);

		if (changesVisibleToUser)
		{
			refreshOffscreen();
			repaint();
		}
	}

	/**
	 * Is called when the parent node <code>source</code> is contracting.
	 * Removes subitems.
	 */
	public void nodeCollapsed(TreeNode source)
	{
		boolean changesVisibleToUser = false;
		int lastVisible = m_first
				+ (int) Math.ceil((double) getInnerBounds().height
						/ (double) ITEM_HEIGHT) - 1;
		TreeNode tmp;

		int anchor = m_items.indexOf(m_lastSelection);
		int index = m_items.indexOf(source);
		if (index <= lastVisible)
		{
			changesVisibleToUser = true;
		}

		int num = m_model.getChildCount(source);
		if (num > 0)
		{
			// The children are taken to be the num rows right after source, so the model's child
			// count must still match what was inserted when the group expanded.
			while (num-- > 0)
			{
				tmp = (TreeNode) m_items.elementAt(index + 1);
				tmp.setSelected(false);
				m_items.removeElement(tmp);
			}
		}
		else
		{
			removeEmptyNode(source);
		}

		// If the anchor row was among the removed children, the selection moves to the row now at
		// the old anchor index, clamped to the end of the list.
		if (!m_items.contains(m_lastSelection))
		{
			m_lastSelection = (TreeNode) m_items.elementAt(Math.min(
					m_items.size() - 1, anchor));
			m_lastSelection.setSelected(true);
		}

		setVirtualSize();
		notifySelectionChanged();
		notifyNodeCollapsed(source);

		if (changesVisibleToUser)
		{
			refreshOffscreen();
			repaint();
		}
	}

	/**
	 * Is called by the Model when nodes are inserted.
	 * 
	 * @param source
	 *            inserted TreeNodes
	 * @param parent
	 *            their parent TreeNodes
	 * @param index
	 *            their indices
	 */
	public void nodesInserted(TreeNode[] source, TreeNode[] parent, int[] index)
	{
		boolean changesVisibleToUser = false;

		boolean tmp;
		for (int i = 0; i < source.length; i++)
		{
			tmp = insertNode(source[i], parent[i], index[i]);
			if (tmp)
			{
				changesVisibleToUser = true;
			}
		}

		setVirtualSize();
		notifySelectionChanged();

		if (changesVisibleToUser)
		{
			refreshOffscreen();
			repaint();
		}
	}

	/**
	 * Is called by the Model when nodes are changed.
	 * 
	 * @param source
	 *            changed TreeNodes
	 */
	public void nodesChanged(TreeNode[] source)
	{
		setVirtualSize();
		refreshOffscreen();
		repaint();
		notifySelectionChanged();
	}

	/**
	 * Is called by the Model when nodes are removed.
	 * 
	 * @param source
	 *            removed TreeNodes
	 */
	public void nodesRemoved(TreeNode[] source)
	{
		boolean changesVisibleToUser = false;
		boolean tmp;
		for (int i = 0; i < source.length; i++)
		{
			tmp = removeNode(source[i]);
			if (tmp)
			{
				changesVisibleToUser = true;
			}
		}

		setVirtualSize();
		notifySelectionChanged();
		if (changesVisibleToUser)
		{
			refreshOffscreen();
			repaint();
		}
	}

	/**
	 * Removes the TreeNode <code>source</code>
	 */
	private boolean removeNode(TreeNode source)
	{
		boolean changesVisibleToUser = false;
		int lastVisible = m_first
				+ (int) Math.ceil((double) getInnerBounds().height
						/ (double) ITEM_HEIGHT) - 1;
		TreeNode tmp;

		int anchor = m_items.indexOf(m_lastSelection);
		int index = m_items.indexOf(source);
		if (index == -1)
			return false;
		if (index <= lastVisible)
		{
			changesVisibleToUser = true;
		}

		if (m_treeMode)
		{
			int childIndex;
			int num;
			if (source.getLevel() == 1)
			{
				if (source.isExpanded())
				{
					num = m_model.getChildCount(source);
					if (num > 0)
					{
						// Removal happens at a fixed index because each removal shifts the
						// following rows up.
						childIndex = Math.min(m_items.size() - 1, m_items
								.indexOf(source) + 1);
						while (num-- > 0)
						{
							m_items.removeElementAt(childIndex);
						}
					}
					else
					{
						removeEmptyNode(source);
					}
				}
			}
			else
			{
				// Removing a child whose previous row is its group leaves a group with no
				// children. An EmptyNode placeholder is inserted so the expanded group still shows
				// a row. This relies on the model already reflecting the removal.
				tmp = (TreeNode) m_items.elementAt(index - 1);
				if (tmp.getLevel() == 1)
				{
					if (m_model.getChildCount(tmp) == 0)
					{
						insertEmptyNode(tmp, new EmptyNode());
					}
				}
			}
		}

		m_items.removeElement(source);

		// If the anchor was removed, it moves to the row at the old anchor index, or becomes null
		// when the list is empty.
		if (!m_items.contains(m_lastSelection))
		{
			m_lastSelection = null;
			if (!m_items.isEmpty())
			{
				m_lastSelection = (TreeNode) m_items.elementAt(Math.min(
						m_items.size() - 1, anchor));
				m_lastSelection.setSelected(true);
			}
		}

		return changesVisibleToUser;
	}

	/**
	 * Inserts a node as a child of another node at a given index
	 */
	private boolean insertNode(TreeNode source, TreeNode parent, int index)
	{
		int lastVisible = m_first
				+ (int) Math.ceil((double) getInnerBounds().height
						/ (double) ITEM_HEIGHT) - 1;
		int i;
		if (m_treeMode)
		{
			if (source.getLevel() == 1)
			{
				int offset = 0;
				TreeNode prevGroup;

				if (index != 0)
				{
					prevGroup = (TreeNode) m_model.getChild(parent, index - 1);
					if (m_items.contains(prevGroup))
					{
						// This walks past the previous group's rows to the next level-1 node;
						// offset is the row before it. If no later group exists, i runs to the end
						// of the list, and the insert position becomes the end.
						for (i = m_items.indexOf(prevGroup) + 1; i < m_items.size()
								&& ((TreeNode) m_items.elementAt(i)).getLevel() != 1; i++)
							;

						offset = i - 1;
					}
				}
				m_items.ensureCapacity(offset + 1);

				// When offset is at or past the end the node is appended; otherwise it goes just
				// after offset.
				if (offset >= m_items.size())
				{
					m_items.insertElementAt(source, offset);
				}
				else
				{
					m_items.insertElementAt(source, offset + 1);
				}
				if (source.isExpanded())
				{
					insertEmptyNode(source, new EmptyNode());
				}
			}
			else
			{
				if (parent.isExpanded())
				{
					i = m_items.indexOf(parent);
					if ((m_items.lastElement() != (Object) parent)
							&& (m_items.elementAt(i + 1) instanceof EmptyNode))
					{
						removeEmptyNode(parent);
					}
					// A child is shown only if its parent is expanded. It goes at parent position
					// + index + 1, after any placeholder EmptyNode has been removed.
					m_items.insertElementAt(source, i + index + 1);
				}
			}
		}
		else
		{
			// In list mode an index of -1 means append.
			if (index == -1)
				index = m_items.size();

			m_items.ensureCapacity(index + 1);
			m_items.insertElementAt(source, index);
		}
		// The first inserted node becomes the anchor and is selected when nothing was selected, so
		// keyboard navigation has a starting row.
		if (m_lastSelection == null)
		{
			m_lastSelection = source;
			m_lastSelection.setSelected(true);

		}

		if (m_items.indexOf(source) <= lastVisible)
		{
			return true;
		}
		return false;

	}

	/**
	 * Inserts a node at a given index, without a parent node
	 */
	protected void insertNodeAtIndex(TreeNode node, int index)
	{
		boolean changesVisibleToUser;
		changesVisibleToUser = insertNode(node, null, index);

		setVirtualSize();
		notifySelectionChanged();

		if (changesVisibleToUser)
		{
			refreshOffscreen();
			repaint();
		}

	}

	/*
	 * 
	 * ------------------------------------------------------------------ Update
	 * methods ------------------------------------------------------------------
	 */

	/**
	 * Rebuilds the view when the model is initialized.
	 */
	public void treeModelInitialized()
	{
		// Rebuilds m_items
		TreeNode tmp;

		m_items.removeAllElements();
		m_lastSelection = null;
		TreeNode root = m_model.getRoot();
		if (root != null)
		{
			tmp = m_model.getNext(root);
			while (tmp != null)
			{
				tmp.setSelected(false);
				m_items.addElement(tmp);
				if (m_treeMode)
				{
					if (tmp.getLevel() == 1)
					{
						if (tmp.isExpanded())
						{
							if (m_model.getChildCount(tmp) == 0)
							{
								insertEmptyNode(tmp, new EmptyNode());
							}
						}
					}
				}

				tmp = m_model.getNext(tmp);
			}

			if (!m_items.isEmpty())
			{
				m_lastSelection = (TreeNode) m_items.firstElement();
				m_lastSelection.setSelected(true);
			}
		}

		setVirtualSize();

		notifySelectionChanged();
		refreshOffscreen();
		repaint();
	}

	/*
	 * 
	 * ------------------------------------------------------------------
	 * Event handling methods
	 * The View does the event dispatching, and defines what the response will be
	 * But it notifies interested listeners.
	 * ------------------------------------------------------------------
	 */

	/**
	 * Handles scrollbars events.
	 */
	public void adjustmentValueChanged(AdjustmentEvent event)
	{
		switch (event.getAdjustmentType())
		{

			case AdjustmentEvent.BLOCK_DECREMENT :
			case AdjustmentEvent.BLOCK_INCREMENT :
			case AdjustmentEvent.TRACK :
			case AdjustmentEvent.UNIT_DECREMENT :
			case AdjustmentEvent.UNIT_INCREMENT :
				if (event.getSource() == m_Vscrollbar)
				{
					m_first = m_Vscrollbar.getValue();
					m_clearOffscreen = true;
				}
				if (event.getSource() == m_Hscrollbar)
				{
					m_HorizontalOffset = -m_Hscrollbar.getValue();
				}
		}
		refreshOffscreen();
		repaint();

		if (m_mcListView != null && event.getSource() == m_Hscrollbar)
		{
			McTitleView titleView = m_mcListView.getTitleView();
			titleView.repaint();
		}
	}

	/**
	 * Handles TreeView focus lost events.
	 */
	public void focusLost(FocusEvent event)
	{
		if (m_focus)
		{
			m_focus = false;
			refreshOffscreen();
			repaint();
		}
	}

	/**
	 * Handles TreeView focus gained events.
	 */
	public void focusGained(FocusEvent event)
	{
		if (!m_focus)
		{
			m_focus = true;
			refreshOffscreen();
			repaint();
		}
	}

	/**
	 * Handles mouse presses.
	 */

	public void mousePressed(MouseEvent event)
	{

		if (!m_items.isEmpty())
		{

			int offscreenHeight;

			if (m_Hscrollbar.isShowing())
			{
				offscreenHeight = (getInnerBounds().height) - SCROLLBARS_WIDTH;
			}
			else
			{
				offscreenHeight = getInnerBounds().height;
			}

			TreeNode node;
			int y;
			TreeNode clickedNode = null;
			int i = m_first;

			Point p = event.getPoint();
			// Node areas are stored in offscreen (unscrolled) coordinates, so the horizontal
			// scroll offset is undone before hit testing. With an offset of -40, a click at x=10
			// tests x=50.
			Point virtualPoint = new Point(p.x - m_HorizontalOffset, p.y);
			for (y = 0; i < m_items.size() && y < offscreenHeight; y += ITEM_HEIGHT, i++)
			{

				node = (TreeNode) m_items.elementAt(i);

				if (node.contains(virtualPoint))
				{
					clickedNode = node;
					break;
				}

			}

			if (clickedNode != null)
			{
				boolean doubleClick = false;

				// A second press counts as a double click only within DCLICK_INTERVAL ms and under
				// 5 pixels of the previous press; right-button presses never do, and they do not
				// update the stored time and point either.
				if (!event.isMetaDown()
					&& (-m_lastClicked + event.getWhen()) <= DCLICK_INTERVAL
					&& Math.abs(event.getX() - m_clicked.x) < 5
					&& Math.abs(event.getY() - m_clicked.y) < 5)
				{
					doubleClick = true;
				}

				// On a level-1 group row, a press left of ICON_WIDTH (the expander box) acts like
				// a double click, so one click on the box toggles the group.
				if (!doubleClick
					&& (clickedNode.getLevel() != 1 || virtualPoint.x >= ICON_WIDTH))
				{

					nodeClicked(clickedNode, event);
				}
				else
				{
					nodeDoubleClicked(clickedNode);
				}

				if (event.isMetaDown())
				{
					Vector selectedNodes = getSelectedNodes();

					if (!selectedNodes.isEmpty())
					{
						paint(getGraphics());
						notifyPopupMenuRequest(event, selectedNodes);
					}
				}
			}
			else
			{
				Enumeration e = m_items.elements();
				while (e.hasMoreElements())
				{
					((TreeNode) e.nextElement()).setSelected(false);
				}

				if (m_lastSelection != null)
				{
					m_lastSelection.setSelected(true);
				}
				refreshOffscreen();
				repaint();
			}
		}

		if (!event.isMetaDown())
		{
			m_lastClicked = event.getWhen();
			m_clicked.move(event.getX(), event.getY());
		}
	}

	public void mouseClicked(MouseEvent event)
	{
	}

	public void mouseReleased(MouseEvent event)
	{
	}

	public void mouseEntered(MouseEvent event)
	{
	}

	public void mouseExited(MouseEvent event)
	{
	}

	public void keyTyped(KeyEvent event)
	{
	}

	/**
	 * Handles key events (VK_UP, VK_DOWN, VK_HOME, VK_END, VK_PGUP, VK_PGDN).
	 */
	public void keyPressed(KeyEvent e)
	{
		if (m_items.isEmpty())
		{
			return;
		}

		int visualAmount = (m_Hscrollbar.isShowing() ? ((getInnerBounds().height - SCROLLBARS_WIDTH) / ITEM_HEIGHT)
				: (getInnerBounds().height / ITEM_HEIGHT));

		int anchor = 0;
		if (m_lastSelection != null)
		{
			anchor = m_items.indexOf(m_lastSelection);
		}

		int max = 0;
		int index = 0;

		if (m_Vscrollbar.isShowing())
		{
			max = m_Vscrollbar.getMaximum();
			index = m_Vscrollbar.getValue();

			// If the anchor is off screen, the computed top index is first moved so that the
			// anchor is on the last visible row.
			if (anchor < index || anchor >= index + visualAmount)
			{
				index = Math.max(anchor + 1 - visualAmount, 0);
			}
		}

		int newAnchor = 0;
		boolean VK_pressed = false;

		switch (e.getKeyCode())
		{

			case KeyEvent.VK_ENTER :

				// Enter reports a double click only for leaves or list rows, never for groups or
				// placeholders.
				if (!(m_lastSelection instanceof EmptyNode)
					&& ((m_treeMode && (m_lastSelection.getLevel() != 1)) || (!m_treeMode)))
				{
					notifyNodeDoubleClicked(m_lastSelection);
				}
				break;

			case KeyEvent.VK_SPACE :
				// Space wraps from the last row back to the first.
				if (anchor == m_items.size() - 1)
				{
					newAnchor = 0;
					index = 0;
				}
				else
				{
					newAnchor = Math.min(anchor + 1, m_items.size() - 1);
					if (newAnchor >= index + visualAmount)
					{
						index = Math.min(index + 1, (max - 1));
					}
				}
				VK_pressed = true;
				break;

			// Left collapses an expanded group and Right expands a collapsed one, both by reusing
			// the double-click toggle.
			case KeyEvent.VK_LEFT :

				if (m_lastSelection.getLevel() == 1
					&& m_lastSelection.isExpanded())
				{
					nodeDoubleClicked(m_lastSelection);
				}
				break;

			case KeyEvent.VK_RIGHT :
				if (m_lastSelection.getLevel() == 1
					&& !m_lastSelection.isExpanded())
				{
					nodeDoubleClicked(m_lastSelection);
				}
				break;

			case KeyEvent.VK_UP :
				newAnchor = Math.max(anchor - 1, 0);
				if (newAnchor < index)
				{
					index = newAnchor;
				}

				VK_pressed = true;
				break;

			case KeyEvent.VK_DOWN :
				newAnchor = Math.min(anchor + 1, m_items.size() - 1);
				if (newAnchor >= index + visualAmount)
				{
					index = Math.min(index + 1, max);
				}

				VK_pressed = true;
				break;

			case KeyEvent.VK_PAGE_UP :
				newAnchor = Math.max(anchor - visualAmount + 1, 0);
				index = Math.min(newAnchor, index);
				VK_pressed = true;
				break;

			case KeyEvent.VK_PAGE_DOWN :
				newAnchor = Math.min(anchor + visualAmount - 1, m_items.size()
						- 1);
				if (newAnchor >= index + visualAmount)
				{
					index = Math.min(index + visualAmount - 1, max - 1);
				}
				VK_pressed = true;
				break;

			case KeyEvent.VK_HOME :
				newAnchor = 0;
				index = 0;
				VK_pressed = true;
				break;

			case KeyEvent.VK_END :
				newAnchor = m_items.size() - 1;
				index = max - 1;
				VK_pressed = true;
				break;

			case KeyEvent.VK_DELETE :
				Vector selectedNodes = getSelectedNodes();
				if (!selectedNodes.isEmpty())
				{
					notifyDeletePressed(selectedNodes);
				}
				break;
		}

		if (VK_pressed)
		{
			if (!e.isShiftDown())
			{
				for (Enumeration enumeration = m_items.elements(); enumeration
						.hasMoreElements();)
				{
					((TreeNode) enumeration.nextElement()).setSelected(false);
				}
			}
			else
			{
				// With shift held, every row between the old and new anchor is added to the
				// selection rather than replacing it.
				int lower = ((newAnchor > anchor) ? anchor : newAnchor);
				int upper = ((newAnchor > anchor) ? newAnchor : anchor);
				for (int i = lower; i <= upper; i++)
				{
					((TreeNode) m_items.elementAt(i)).setSelected(true);
				}
			}

			if (m_Vscrollbar.isShowing())
			{
				m_Vscrollbar.setValue(index);
				m_first = index;
			}

			m_lastSelection = (TreeNode) m_items.elementAt(newAnchor);
			m_lastSelection.setSelected(true);
			notifySelectionChanged();

			m_clearOffscreen = true;

			refreshOffscreen();
			repaint();
		}
	}

	public void keyReleased(KeyEvent event)
	{
	}

	/**
	 * Handles component events (COMPONENT_SHOWN, COMPONENT_RESIZED).
	 */
	public void componentShown(ComponentEvent event)
	{
	}

	public void componentResized(ComponentEvent event)
	{
		// In multi-column mode, width comes from the column layout, so a full recompute is needed.
		// In single-column mode, only the buffer and scrollbars depend on the size.
		if (!m_singleColumn)
			setVirtualSize();
		else
		{
			createImage();
			setScrollbars();
		}
		repaint();
	}

	public void componentHidden(ComponentEvent event)
	{
	}

	public void componentMoved(ComponentEvent event)
	{
	}

	/**
	 * Handles image updates.
	 */
	public boolean imageUpdate(
		Image img,
		int infoflags,
		int x,
		int y,
		int width,
		int height)
	{
		boolean rc = true;

		// Repaint only when the image has fully loaded; returning false stops further updates for
		// it.
		if (infoflags == ImageObserver.ALLBITS)
		{
			refreshOffscreen();
			repaint();
			rc = false;
		}

		return rc;
	}

	/* Classes implementing DBToolTip MUST have 2 other methods */
	// each returning a component
	public Component getComponent()
	{
		return this;
	}
	//get the component that should display the tooltip
	public Component getDisplayComponent()
	{
		return this;
	}
	//have to tell the tooltip display that it is hover based
	public void setIsHoverBased(boolean is_hover_based)
	{
	}
	public boolean isHoverBased()
	{
		return true;
	}
	//sets the tooltip text - we won't allow this
	public void setToolTipText(String tooltip)
	{
	}

	//gets the description of the node at a particular location
	public String getToolTipText(Point location)
	{
		TreeNode pointedNode = getNodeAtPoint(location);
		if (pointedNode != null)
		{
			return pointedNode.getDescription();
		}
		else
			return null;
	}
	public McListView getMultiColumnView()
	{
		return m_mcListView;
	}

	public boolean isFocusTraversable()
	{
		return true;
	}
}
