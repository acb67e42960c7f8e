/*
 * A bordered panel that shows a title view of left and right column titles at the top. It sizes
 * the name column of its tree view to fill whatever width the columns leave. The tree view must be
 * set through setTreeView before sizing or resizing, because the minimum size and the resize
 * handler read its name widths directly. Tooltip requests are passed to the title view or the tree
 * view, depending on which component is asked.
 */
package com.pelrara.sametime.guiutils.tree;

import com.pelrara.sametime.gdk.tooltip.STToolTip;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Panel;
import java.awt.Point;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.util.Enumeration;
import java.util.Vector;

public class McListView
	extends Panel
	implements ComponentListener, STToolTip {

// Member variables

	private TreeView m_treeView;
	private McTitleView m_titleView;
	/**
	 * Border thickness in pixels on each side: 2 with a border, 0 without.
	 */
	private int m_borderSize;
	private int m_nbOfLeftColumns = 0;
	private int m_nbOfRightColumns = 0;

	// constructors

	public McListView(boolean border) {
		this(border, null, null);
	}
	
	public McListView(boolean border, Vector vLeftTitles, Vector vRightTitles) {
		super();
		if (border)
			m_borderSize = 2;
		else
			m_borderSize = 0;
		setLayout(new BorderLayout());
		if (vLeftTitles == null)
			vLeftTitles = new Vector();
		m_nbOfLeftColumns = vLeftTitles.size();
		if (vRightTitles == null)
			vRightTitles = new Vector();
		m_nbOfRightColumns = vRightTitles.size();
		m_titleView = new McTitleView(this, vLeftTitles, vRightTitles);
		add(m_titleView, "North");
		addComponentListener(this);
	}

	// Public API

	public void addColumn(int i, ColumnAttributes attributes)
	{
		getTitleView().addColumn(i, attributes);
		getTreeView().addColumn(i);
		// Positive indexes count as right columns; zero and negative indexes count as left
		// columns.
		if (i > 0)
			m_nbOfRightColumns++;
		else
			m_nbOfLeftColumns++;
	}	

	public McTitleView getTitleView()
	{
		return m_titleView;
	}
	

	public TreeView getTreeView()
	{
		return m_treeView;
	}

	public void setTreeView(TreeView treeView)
	{
		m_treeView = treeView;
	}

	public int getNbOfLeftColumns()
	{
		return m_nbOfLeftColumns;
	}
	
	public int getNbOfRightColumns()
	{
		return m_nbOfRightColumns;
	}
	
	protected int getBorderSize()
	{
		return m_borderSize;
	}
	
	public Dimension getMinimumSize() {
		Dimension d = new Dimension();
		int rowHeight = TreeView.ITEM_HEIGHT;

		// Height is fixed at six rows plus the border, whatever the number of items.
		int borderAndListBodyHeight =
			2 * m_borderSize + (6 * rowHeight);

		// The same 15 pixels are subtracted in componentResized, so just above the minimum width
		// the name column grows on from its minimum.
		int borderAndListBodyWidth =
			2 * m_borderSize + 15 + m_treeView.m_minNameWidth + getAllColumnsWidth();

		d.setSize(borderAndListBodyWidth, borderAndListBodyHeight);
		return d;
	}

	public Dimension getPreferredSize() {
		return getMinimumSize();
	}

	public Insets getInsets() {
		// Works on a clone, so the insets returned by the superclass are left unchanged.
		Insets i = (Insets)super.getInsets().clone();
		i.top += m_borderSize;
		i.left += m_borderSize;
		i.bottom += m_borderSize;
		i.right += m_borderSize;
		return i;
	}

	public void paint(Graphics g) {
		if (m_borderSize > 0) {
			Insets i = super.getInsets();
			int w = getSize().width - i.left - i.right;
			int h = getSize().height - i.top - i.bottom;
			g.setColor(Color.gray);
			// Draws one nested rectangle per pixel of border, with the outer half raised and the
			// inner half sunk; a 2-pixel border gives one raised line and one sunk line.
			for (int j = 0; j < m_borderSize; j++)
				g.draw3DRect(
					j + i.left,
					j + i.top,
					w - 2 * j - 1,
					h - 2 * j - 1,
					j < (m_borderSize / 2));
		}
	}

	protected int getAllColumnsWidth()
	{
		Enumeration leftColumns = m_titleView.getLeftTitles().elements();
		Enumeration rightColumns = m_titleView.getRightTitles().elements();
		
		int nNumber = 0;
		while (leftColumns.hasMoreElements())
		{
			ColumnAttributes attr = (ColumnAttributes)leftColumns.nextElement();
			nNumber += attr.getWidth();
		}
		
		while (rightColumns.hasMoreElements())
		{
			ColumnAttributes attr = (ColumnAttributes)rightColumns.nextElement();
			nNumber += attr.getWidth();
		}
		
		return nNumber;
	}
	
	protected int getNameWidth()
	{
		return m_treeView.m_nameWidth;
	}
	
	protected void setNameWidth(int nWidth)
	{
		m_treeView.m_nameWidth = nWidth;
	}
	
	
	public void componentResized(ComponentEvent ev) {
		Dimension d = getSize();
		Dimension dMin = getMinimumSize();
		if (d.width <= dMin.width)
			m_treeView.m_nameWidth = m_treeView.m_minNameWidth;
		else {
			// The name column takes all the width left after the borders, the 15 pixels and the
			// columns. At width 400, with a 2-pixel border and columns of 100 and 50, it gets 400
			// - 4 - 15 - 150 = 231.
			int nameWidth = d.width - 2 * m_borderSize - 15;
			m_treeView.m_nameWidth = nameWidth - getAllColumnsWidth();
		}
		repaint();
	}
	
    public void componentHidden(ComponentEvent e) { }
    public void componentMoved(ComponentEvent e) { }
    public void componentShown(ComponentEvent e) {}
    
    public Vector getToolTipComponents() 
	{
		 // collect the tooltip components of the title view and the tree view
 		 Vector vTemp = m_titleView.getToolTipComponents();
 		 if (m_treeView != null)
 		 	{
 		 	Vector vTemp2 = m_treeView.getToolTipComponents();
 		 	// Appends the tree view's components to the vector returned by the title view, and
 		 	// that vector is what the caller receives.
 		 	for (int i = 0; i < vTemp2.size(); i++)
 		 		{
 		 		vTemp.addElement(vTemp2.elementAt(i));
 		 		}
 		 	} 
		return vTemp;
   }
    
   public void setHoverBased(boolean hoverBased) 
    {
    }
	    
	public boolean isHoverBased() 
	{
		// Always reports hover-based tooltips; setHoverBased above has no effect.
		return true;
	}
	    	    
	public void setToolTipText(Component component, String text) 
	{
		// ignore
	}
	  
	public String getToolTipText(Component component, Point position) 
	{
		// let contained components handle this
		String tooltip = null;
	 	// Any other component gets null.
	 	if (component == m_titleView) 
	 	{
		 tooltip = m_titleView.getToolTipText(component, position);
			}
	 	else if (component == m_treeView) 
	 	{
		 tooltip = m_treeView.getToolTipText(component, position);
		 	}
	    return tooltip;
	}

}
