package com.ibm.commerce.collaboration.livehelp.st.guiutils1.tree;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.util.Vector;

/**
 *
 * MuLtI-COlumns List View 
 */
public class McListView extends Panel implements ComponentListener
{
//	----------------------------------------------------
//	 ------------- Data ---------------------------------
//	----------------------------------------------------

    // Choices available for the border
    public final static int NO_BORDER = 0;
    public final static int CLASSIC_BORDER = 1;
    public final static int THIN_BORDER = 4;
    public final static int FAT_BORDER = 8;

	public final static int MIN_NAME_WIDTH = 150;
	public final static int MIN_COL_WIDTH = 30;

	// Number of left and right columns in which to insert data
	private int m_nbOfLeftColumns = 0;
	private int m_nbOfRightColumns = 0;

    private McTitleView m_titleView; 
    private TreeView m_treeView; 

	// Width for Name column and for each data column
	// Must be revalidated if size of view changes
	protected int m_nameWidth;
	protected int m_columnWidth;

	// Size of border to render view with
	private int m_borderSize = NO_BORDER; 

//	----------------------------------------------------
//	 ------------- Methods ------------------------------
//	----------------------------------------------------

    public McListView(int aBorderSize, Vector LeftTitlesVector, Vector RightTitlesVector) 
    {
        super();

		m_borderSize = aBorderSize;

        m_nameWidth = MIN_NAME_WIDTH;
        m_columnWidth = MIN_COL_WIDTH;
            
        setLayout(new BorderLayout());

        if (LeftTitlesVector == null) {
            LeftTitlesVector = new Vector();
        }
        m_nbOfLeftColumns = LeftTitlesVector.size();

        if (RightTitlesVector == null) {
            RightTitlesVector = new Vector();
        }
        m_nbOfRightColumns = RightTitlesVector.size();

        m_titleView = new McTitleView(this, LeftTitlesVector, RightTitlesVector);
        add(m_titleView, BorderLayout.NORTH);

		addComponentListener(this);
    }

    public McListView(int aBorderSize) 
    {
        this(aBorderSize, null, null);
    }

	public void addColumn(int realOrder, ColumnData data) 
	{
        getTitleView().addColumn(realOrder, data);
        // Needs a tree view set through setTreeView first; the constructor does not create one.
        getTreeView().addColumn(realOrder);

		// A positive realOrder is a right column and zero or negative a left one; this must match
		// the split in McTitleView.addColumn so both views count the same columns.
		if (realOrder > 0)
			m_nbOfRightColumns++;
		else
			m_nbOfLeftColumns++;
	}
	
//	----------------------------------------------------
   
    public McTitleView getTitleView()
    {
        return m_titleView;
    }

    public TreeView getTreeView()
    {
        return m_treeView;
    }

    public TreeView setTreeView(TreeView treeView)
    {
        m_treeView = treeView;
		return treeView;
    }

	public int getNbOfLeftColumns()
	{
		return m_nbOfLeftColumns;
	}

	public int getNbOfRightColumns()
	{
		return m_nbOfRightColumns;
	}

	public int getBorderSize()
	{
		return m_borderSize;
	}

//	----------------------------------------------------
	// It must return the minimum space necessary to display the Container.
	public Dimension getMinimumSize()
    {
		Dimension theMinimumSize = new Dimension();

		// Height is 1 title and 5 view
		int height = 2*m_borderSize + 6 * TreeView.ITEM_HEIGHT;
		
		// Width is minimum for name, plus a fixed margin and the minimum for each left and right column
        int width = 2*m_borderSize + 15 + MIN_NAME_WIDTH + MIN_COL_WIDTH*(m_nbOfLeftColumns + m_nbOfRightColumns);
        theMinimumSize.setSize(width, height);

		return theMinimumSize;
    }

    public Dimension getPreferredSize()
    {
        return getMinimumSize();
    }

	public Insets getInsets()
	{
		// Cloned so that adding the border does not change the Insets object returned by the
		// superclass.
		Insets insets = (Insets) super.getInsets().clone();

		insets.top += m_borderSize;
		insets.left += m_borderSize;
		insets.bottom += m_borderSize;
		insets.right += m_borderSize;

		return insets;
	}
    
//	----------------------------------------------------
    public void paint(Graphics g) 
	{
		// A zero or negative border size draws nothing.
		if (m_borderSize <= 0)
		{
			return;
		}
		else if (m_borderSize != CLASSIC_BORDER)
		{
			// Uses the superclass insets, not this class's own, so the border is drawn in the band
			// that getInsets reserves.
			Insets insets = super.getInsets();
			int w = getSize().width - insets.left - insets.right;
			int h = getSize().height - insets.top - insets.bottom;

			// Draw border lines
    		g.setColor(Color.gray);
			for (int i=0; i< m_borderSize; i++)
			{
    			// The first half of the rings are drawn raised and the rest sunk. With size 4,
    			// rings 0 and 1 are raised and rings 2 and 3 sunk.
    			g.draw3DRect(i+insets.left, i+insets.top, w-2*i-1, h-2*i-1, (i<(m_borderSize/2)));
			}
		}
        else	// Must be classic
        {
			paintBorders(g);
        }
	}
	
	// ------------------------------------------------
	private void paintBorders(Graphics g) 
	{
    	// Draws in bounds coordinates from 0,0 and ignores insets. A classic border of 1 reserves
    	// only one pixel but these lines cover two on each side.
    	Rectangle r = this.getBounds();
    	g.setColor(Color.gray);
    	g.drawLine(0, 0, r.width-2, 0);
    	g.drawLine(0, 0, 0, r.height-2);
    	g.setColor(Color.black);
    	g.drawLine(1, 1, r.width-2, 1);
    	g.drawLine(1, 1, 1, r.height-2);
    	g.setColor(Color.lightGray); 
    	g.drawLine(r.width-2, 0, r.width-2, r.height-2);
    	g.drawLine(0, r.height-2, r.width-2, r.height-2);
    	g.setColor(Color.white); 
    	g.drawLine(r.width-1, 0, r.width-1, r.height-1);
    	g.drawLine(0, r.height-1, r.width-1, r.height-1);
	}
	
//	----------------------------------------------------
	// Whenever the view is resized, we have to eventually 
	// recompute column width's so that none shrinks too small.
    public void componentResized(ComponentEvent event) 
    {
        Dimension itsSize = getSize();
		Dimension itsMinSize = getMinimumSize();

		// At or below the minimum width the fixed minimums are used, so columns never shrink below
		// them; any extra width goes unused.
		if (itsSize.width <= itsMinSize.width)
		{
			m_nameWidth = MIN_NAME_WIDTH;
			m_columnWidth = MIN_COL_WIDTH;
		}
		else
		{
			// Name column gets five shares, each data column one share
			int netSize = itsSize.width - 2*m_borderSize - 15;
			// The name column takes five shares, and the remainder of the division also goes to
			// it. With net 400 and 3 columns: 400/8 = 50 per column, and the name gets 400 - 150 =
			// 250.
			m_columnWidth = netSize / (m_nbOfLeftColumns + m_nbOfRightColumns + 5);
			m_nameWidth = netSize - (m_nbOfLeftColumns + m_nbOfRightColumns)*m_columnWidth;
		}

		repaint();
    }
    
	// Required by ComponentListener interface
    public void componentHidden(ComponentEvent event) 
    {
    }
    
    public void componentMoved(ComponentEvent event) 
    {
    }
    
    public void componentShown(ComponentEvent event) 
    {
    }
    
}
