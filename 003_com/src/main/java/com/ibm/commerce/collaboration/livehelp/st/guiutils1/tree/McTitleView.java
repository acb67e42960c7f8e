package com.ibm.commerce.collaboration.livehelp.st.guiutils1.tree;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.util.Vector;

/**
 * @see TreeView
 */
public class McTitleView extends Canvas
{
//	----------------------------------------------------
//	 ------------- Data ---------------------------------
//	----------------------------------------------------
	protected McListView m_mcListView;
	
	protected int m_nbOfLeftColumns;
	protected int m_nbOfRightColumns;
	protected Vector m_leftTitles;
	protected Vector m_rightTitles;	

	protected ColumnData m_nameTitle;
	
//	----------------------------------------------------
//	 ------------- Methods ------------------------------
//	----------------------------------------------------

    // Constructeur
    public McTitleView(McListView mcListView, Vector leftTitles, Vector rightTitles) {
        super();
        
        m_mcListView = mcListView;

    	// Both vectors must be non-null; McListView replaces null with empty vectors before
    	// calling.
    	m_nbOfLeftColumns = leftTitles.size();
		m_nbOfRightColumns = rightTitles.size();
		m_leftTitles = leftTitles;
		m_rightTitles = rightTitles;	
	
		m_nameTitle = new ColumnData("  Name");
	}
	
	public void addColumn(int realOrder, ColumnData data) 
	{
		Vector v;

		if (realOrder > 0)
			v = m_rightTitles;
		else
			v= m_leftTitles;

		// realOrder is 1-based for either side, so -1 and 1 both insert at index 0. Zero gives
		// index -1 and throws before any count changes.
		v.insertElementAt(data, Math.abs(realOrder)-1);	

		if (realOrder > 0)
			m_nbOfRightColumns++;
		else
			m_nbOfLeftColumns++;
	}

//	----------------------------------------------------
	
	public int getNbOfLeftColumns()
	{
		return m_nbOfLeftColumns;
	}

	public int getNbOfRightColumns()
	{
		return m_nbOfRightColumns;
	}

	public Vector getLeftTitles()
	{
		return m_leftTitles;
	}

	public Vector getRightTitles()
	{
		return m_rightTitles;
	}	

	public ColumnData getNameTitle()
	{
		return m_nameTitle;
	}
	
//	----------------------------------------------------
	// One line must be available for Title above tree
	// It must return the minimum space necessary to display the Container.
	public Dimension getMinimumSize()
    {
		Dimension theMinimumSize = m_mcListView.getMinimumSize();

		// Correct Height to be one line (item height) and Width recorded to exclude border
    	theMinimumSize.width -= 2*m_mcListView.getBorderSize(); 
    	// The height is always one item; the width excludes the two borders added by
    	// McListView.getMinimumSize.
    	theMinimumSize.setSize(theMinimumSize.width, TreeView.ITEM_HEIGHT);

		return theMinimumSize;
    }

    public Dimension getPreferredSize()
    {
        return getMinimumSize();
    }
	
//	----------------------------------------------------
	// We want to overload update to avoid default background from being repainted
    public void update(Graphics g) 
	{
		// Paints straight over without clearing first; the areas are filled here instead, which
		// avoids flicker.
		paint(g);
	}
	
    // Paint title of columns, re-using the full work done for items in tree view
	// Only difference is that column data is not associated witha node
    public void paint(Graphics g) 
	{
    	Rectangle r = this.getBounds();

		// Clip graphics to strictly what is displayed
		g.setClip(0, 0, r.width, r.height);
    	
    	// Initialize background
    	setBackground(new Color(224, 224, 224)); 		// light gray

		// Find horizontal offset (same as for tree view)
        int hOffset = m_mcListView.getTreeView().m_HorizontalOffset;
        int titleHeight = this.getSize().height;

		Rectangle dataRect = new Rectangle();

		// Display the left columns and their title, if any
		if (m_nbOfLeftColumns > 0)
		{
			for (int i=0; i<m_nbOfLeftColumns; i++)
			{
				// Draw column title
    			g.setColor(this.getBackground());
    			// Each fill is one pixel narrower and shorter than the cell, leaving a gap between
    			// the raised title cells.
    			g.fill3DRect(hOffset, 0, m_mcListView.m_columnWidth-1, titleHeight-1, true);
				dataRect.setLocation(hOffset, 0);
				dataRect.setSize(m_mcListView.m_columnWidth, titleHeight);
				// Assumes the vector holds at least m_nbOfLeftColumns ColumnData elements; the
				// count and vector change together only through addColumn.
				ColumnData data = (ColumnData)m_leftTitles.elementAt(i);
    			g.setColor(Color.black);
				data.drawData(g, this, dataRect);

				hOffset += m_mcListView.m_columnWidth;
			}
		}	

		// Draw name column title
    	g.setColor(this.getBackground());
    	g.fill3DRect(hOffset, 0, m_mcListView.m_nameWidth-1, titleHeight-1, true);
		dataRect.setLocation(hOffset, 0);
		dataRect.setSize(m_mcListView.m_nameWidth, titleHeight);
    	g.setColor(Color.black);
		m_nameTitle.drawData(g, this, dataRect);
		hOffset += m_mcListView.m_nameWidth;

		// Display the right columns and their title, if any
		if (m_nbOfRightColumns > 0)
		{
			for (int i=0; i<m_nbOfRightColumns; i++)
			{
				// Draw column title
    			g.setColor(this.getBackground());
    			g.fill3DRect(hOffset, 0, m_mcListView.m_columnWidth-1, titleHeight-1, true);
				dataRect.setLocation(hOffset, 0);
				dataRect.setSize(m_mcListView.m_columnWidth, titleHeight);
				ColumnData data = (ColumnData)m_rightTitles.elementAt(i);
    			g.setColor(Color.black);
				data.drawData(g, this, dataRect);

				hOffset += m_mcListView.m_columnWidth;
			}
		}

		// Fill remaining empty space (if any)
		if (hOffset < r.width)
		{
    		g.setColor(this.getBackground());
			// Clears the area to the right of the last column, which is visible when the view is
			// wider than the columns.
			g.fillRect(hOffset, 0, r.width-hOffset-1, titleHeight-1);
		}
	}
}
