package com.pelrara.sametime.guiutils.tree;

import com.pelrara.sametime.gdk.tooltip.STToolTip;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Vector;

/**
 * This class are part of the McListView object
 * it is resposible to paint the "title bar" of the view
 *
 */
public class McTitleView extends Canvas implements FocusListener, STToolTip, MouseMotionListener, MouseListener {

	/**
	 * Focus indices: the left columns are -1 (leftmost) to -n, the name column is 0, and the right
	 * columns are 1 to n. Integer.MAX_VALUE means no header has keyboard focus.
	 */
	Method transferFocusMethod;
	Method transferFocusBackwardMethod;
	boolean backward;
	boolean retainFocus;
	private int firstFocusIndex;
	private int lastFocusIndex;
	private int firstRightFocusIndex;
	int focusIndex;

	private int resizeColumn;
	private boolean resizing;
	private String nameTooltip;
	private Sorter nameSorter;

	public void setToolTipText(Component c, String str) {
	}

	/**
	 * Access the first column Object
	 * @return a CellData used to draw the column name
	 */
	public CellData getNameTitle()
	{
		return nameTitle;	
	}

	public void focusGained(FocusEvent evt)
	{
		// On first entry, a backward move lands on the last right column and a forward move on the
		// first column.
		if (focusIndex == Integer.MAX_VALUE)
		{
			focusIndex = (backward ? firstRightFocusIndex : firstFocusIndex);		
		}
		else if (backward)
		{
			// Moving backward, right columns step down toward the name column. From 0 it wraps to
			// the last left column, and other negative indices step up toward 0.
			if (focusIndex > 0)
			{
				--focusIndex;
			}
			else
			{
				focusIndex = (focusIndex == 0 ? lastFocusIndex : focusIndex + 1);
			}
		}	
		else
		{
			// Moving forward, the last left column wraps to the name column. Other left columns
			// step further negative, and non-negative indices step up.
			if (focusIndex < 0)
			{
				focusIndex = (focusIndex == lastFocusIndex ? 0 : focusIndex - 1);
			}
			else
			{
				++focusIndex;
			}
		}
			
		// Both flags hold for one focus transfer only.
		retainFocus = false;
		backward = false;
		repaint();
	}

	public boolean isHoverBased()
	{
		return true;
	}

	public void setSorterForNameColumn(Sorter sorter)
	{
		nameSorter = sorter;
	}

	public void setTooltipForNameColumn(String nametip)
	{
		nameTooltip = nametip;
	}

	public Dimension getPreferredSize()
	{
		return getMinimumSize();
	}

	public Dimension getMinimumSize() {
		Dimension minSize = listView.getMinimumSize();
		minSize.width -= 2 * listView.b();
		minSize.setSize( minSize.width, TreeView.eb);
		return minSize;
	}

        public void setHoverBased(boolean hoverBased) {}
        public void mouseExited(MouseEvent e) {}
        public void mouseEntered(MouseEvent e) {}
        public void update(Graphics g) {
		paint(g);
	}

	public void focusLost(FocusEvent evt)
	{
		// Focus is taken back while more headers remain in the direction of travel. Otherwise the
		// keyboard highlight is dropped.
		if ((focusIndex < firstRightFocusIndex) && retainFocus && !backward ||
	      	(focusIndex != firstFocusIndex) && retainFocus && backward)
		{
			requestFocus(); 
		}
		else
		{
			focusIndex = Integer.MAX_VALUE;
			repaint();
		}
	}

	/**
	 * Access the ColumnAttributes Objects list.  This list contains
	 * all of the columns to the right aligned of the Name column
	 * @return a Vector of ColumnAttributes
	 */
	public Vector getRightTitles() {
		return rightTitles;
	}

	/**
	 * addColumn 
	 * Allow for dynamic insertion of columns
	 * @param index Specify the column position 
	 * @param col a ColumnAttributes Object to insert
	 */
	public void addColumn( int index, ColumnAttributes col) {
		Vector titles;
		if( index > 0 ) titles = rightTitles;
		else titles = leftTitles;
		// The sign of index picks the side, and |index| - 1 is the vector slot. 1 inserts the
		// first right column; -2 inserts the second left column.
		titles.insertElementAt(col, java.lang.Math.abs(index) - 1);
		if (index > 0)
		{
			++nbOfRightColumns;
			// The focus bounds follow the column counts, so keyboard travel reaches the new
			// column.
			++firstRightFocusIndex;
		}
		else
		{
			++nbOfLeftColumns;
			--lastFocusIndex;
			firstFocusIndex = -1;
		}
	}

	/**
	 * Access the ColumnAttributes Objects list.  This list contains
	 * all of the columns to the left aligned of the Name column
	 * @return a Vector of ColumnAttributes
	 */
	public Vector getLeftTitles() {
		return leftTitles;
	}

	/**
	 * Returns the signed focus-index scheme, or Integer.MIN_VALUE when x lies past the last
	 * column.
	 */
	private int columnIndexAt(int x)
	{
		int columnIndex;
		int totWidth = 0;
		Enumeration e;
		boolean found = false;

		for ( totWidth = 0, columnIndex = 0, e = getLeftTitles().elements() ;
					!found && e.hasMoreElements(); ) {
			ColumnAttributes col = (ColumnAttributes)e.nextElement();
			totWidth += col.a();
			if (x < totWidth)
			{
				found = true;
				// For example, x inside the second left column returns -2.
				columnIndex = -(columnIndex + 1);
			}
			else
			{
				++columnIndex;	
			}
		}

		if (!found)
		{
			totWidth += listView.c();

			if (x < totWidth)
			{
				found = true;
				columnIndex = 0;
			}
		
			// Right columns are numbered from 1, so the count restarts at 0.
			for (columnIndex = 0, e = getRightTitles().elements() ;
						!found && e.hasMoreElements();) {
				ColumnAttributes col = (ColumnAttributes)e.nextElement();
				totWidth += col.a();
				if (x < totWidth)
				{
					found = true;	
					columnIndex += 1;
				}
				else
				{
					++columnIndex;	
				}
			}
			if (!found)
			{
				columnIndex = Integer.MIN_VALUE;
			}
		}
		return columnIndex;
	}

	private boolean isOnResizeHandle(int x)
	{
		TreeView tv = listView.getTreeView();

		boolean onResizeHandle = false;
		// A border counts when x is strictly within 3 px of it: border - 2 to border + 2.
		int xInset = 3;
		int xPos = tv.ab;
		for (int j = 0; !onResizeHandle && j < nbOfLeftColumns; ++j)
		{
			xPos += ((ColumnAttributes)leftTitles.elementAt(j)).a();
			if (x > xPos - xInset && x < xPos + xInset)
			{
				onResizeHandle = true;
				resizeColumn = -(j + 1);
			}
		}	
		if (!onResizeHandle && nbOfRightColumns > 0)
		{
			xPos += listView.c();
			if (x > xPos - xInset && x < xPos + xInset)
			{
				onResizeHandle = true;
				resizeColumn = 0;
			}
			else
			{
				// The right edge of the last right column is left out, so only borders between two
				// columns can be dragged.
				for (int j = 0; !onResizeHandle && j < nbOfRightColumns - 1; ++j)
				{
					xPos += ((ColumnAttributes)rightTitles.elementAt(j)).a();
					if (x > xPos - xInset && x < xPos + xInset)
					{
						onResizeHandle = true;
						resizeColumn = j + 1;
					}
				}
			}	
		}

		return onResizeHandle;
	}

	private boolean isRaised(int index, int x, int y, int width, int height)
	{
		// While a resize drag is under way every header is drawn raised.
		if (resizing)
		{
			return true;	
		}
		boolean raised = true;
		// The focused header and the header under the mouse press are drawn sunken.
		if (index == focusIndex || pressX > x && pressX < x + width &&
	      pressY > y && pressY < y + height)
		{
			raised = false;	
		}
		return raised;
	}

	/**
	 * Paints the title bar
	 */
	public void paint(Graphics g)
	{
		Rectangle clipRect = getBounds();
		// Bounds are in parent coordinates, so only their size is used, with the clip at this
		// canvas's origin.
		g.setClip(0, 0, clipRect.width, clipRect.height);

		TreeView tv = listView.getTreeView();

		int xPos = tv.ab;
		int h = getSize().height;
		Rectangle cellRect = new Rectangle();

		if (nbOfLeftColumns > 0)
		{
			int j;
			for (j = 0; j < nbOfLeftColumns; j++)
			{
				ColumnAttributes col = (ColumnAttributes)leftTitles.elementAt(j);
				int w = col.a();
				g.setColor(getBackground());
				g.fill3DRect(xPos, 0, w - 1, h - 1, isRaised(-(j + 1), xPos, 0, w - 1, h - 1));
				CellData cd = col.getProvider().getColumnHeader(col);
				cellRect.setLocation(xPos, 0);
				cellRect.setSize(w, h);
				g.setColor(Color.black);
				cd.drawData(g, this, cellRect);
				xPos += w;
			}
		}
		g.setColor(getBackground());
		// The name column is always drawn, between the left and right columns.
		g.fill3DRect(xPos, 0, listView.c() - 1, h - 1, isRaised(0, xPos, 0, listView.c() - 1, h - 1));
		cellRect.setLocation(xPos, 0);
		cellRect.setSize(listView.c(), h);
		g.setColor(Color.black);
		nameTitle.drawData(g, this, cellRect);
		xPos += listView.c();

		if (nbOfRightColumns > 0)
		{
			int j;
			for (j = 0; j < nbOfRightColumns; j++)
			{
				ColumnAttributes col = (ColumnAttributes)rightTitles.elementAt(j);
				int w = col.a();
				g.setColor(getBackground());
				g.fill3DRect(xPos, 0, w - 1, h - 1, isRaised(j + 1, xPos, 0, w - 1, h - 1));
				CellData cd = col.getProvider().getColumnHeader(col);
				cellRect.setLocation(xPos, 0);
				cellRect.setSize(w, h);
				g.setColor(Color.black);
				cd.drawData(g, this, cellRect);
				xPos += w;
			}
		}
		// Fills the area right of the last header with the background.
		if (xPos < clipRect.width)
		{
			g.setColor(getBackground());
			g.fillRect(xPos, 0, clipRect.width - xPos - 1, h - 1);
		}
	}

	/**
	 * Shows a resize cursor while the pointer is over a column border
	 * @param evt the mouse event
	 */	
	public void mouseMoved(MouseEvent evt)
	{
	  if (isOnResizeHandle(evt.getPoint().x))
	  {
		setCursor(Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR)); 
	  }
	  else
	  {
		setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
	  }
	}

	public void mouseReleased(MouseEvent evt)
	{
		if (resizing)
		{
			resizing = false;
		}
		else
		{	
			// focusIndex is MAX_VALUE after any mouse press. Anything else means the release
			// stands for a keyboard action on the focused header.
			boolean kbAction = (focusIndex != Integer.MAX_VALUE);
			Sorter sorter = null;
			int columnIndex = 0;
			int totWidth = 0;
			TreeView tv = listView.getTreeView();

			int xPos = tv.ab;
			int h = getSize().height;

			// only keyboard actions or clicks inside the title bar pick a sorter
			if (kbAction || !kbAction && evt.getY() > 0 && evt.getY() < h && evt.getX() > xPos)
			{
				Enumeration e = leftTitles.elements();
				if (kbAction && focusIndex < 0 || !kbAction)
				{
					while (e.hasMoreElements())
					{
						ColumnAttributes col = (ColumnAttributes)e.nextElement();
						totWidth += col.a();
						if (kbAction && focusIndex == -(columnIndex + 1) ||
									!kbAction && evt.getX() < xPos + totWidth)
						{
							columnIndex = -(columnIndex + 1);
							sorter = col.getSorter();
							break;
						}
						else
						{
							++columnIndex;
						}
					}
				}
				if (sorter == null)
				{
					totWidth += listView.c();

					if (kbAction && focusIndex == 0 ||
								!kbAction && evt.getX() < xPos + totWidth)
					{
						sorter = nameSorter;
					}
				}
				if (sorter == null)
				{
					for (e = rightTitles.elements() ;
								e.hasMoreElements();) {
						ColumnAttributes col = (ColumnAttributes)e.nextElement();
						totWidth += col.a();
						if (kbAction && focusIndex == columnIndex + 1 ||
									!kbAction && evt.getX() < xPos + totWidth)
						{
							++columnIndex;
							sorter = col.getSorter();
							break;
						}
						else
						{
							++columnIndex;	
						}
					}
				}
			}
			// The model is re-sorted only when a different sorter is chosen.
			if (sorter != null && !sorter.equals(currentSorter))
			{
				currentSorter = sorter;
				if (currentSorter != null)
				{
					TreeModel tm = (TreeModel)listView.getTreeView().getModel();
					tm.setSorter(currentSorter);
				}	
			}

			// Clearing the press point lets every header be drawn raised again.
			pressX = -1;
			pressY = -1;
			if (kbAction)
			{
				columnIndex = 0;
				focusIndex = Integer.MAX_VALUE;
			}
			repaint();
		}
	}

	/**
	 * Instiantiate a McTitleView object
	 * @param lv a McListView Object used to make the linkage with other components
	 * @param leftCols A list of <code>ColumnAttributes</code> objects of columns on the left of the name
	 * @param rightCols A list of <code>ColumnAttributes</code> objects of columns on the right of the name
	 * 
	 */    
	public McTitleView( McListView lv, Vector leftCols, Vector rightCols ) {

		super();
		nameSorter = new DefaultSorter();
		// Starts with no keyboard-focused header.
		focusIndex = Integer.MAX_VALUE;
		listView = lv;
		this.nbOfLeftColumns = leftCols.size();
		this.nbOfRightColumns = rightCols.size();
		this.leftTitles = leftCols;
		this.rightTitles = rightCols;

		if (nbOfLeftColumns > 0)
		{
			lastFocusIndex = -nbOfLeftColumns;
			firstFocusIndex = -1;
		}
		else
		{
			firstRightFocusIndex = 0;
			firstFocusIndex = 0;
			lastFocusIndex = 0;
		}

		if (nbOfRightColumns > 0)
		{
			// firstRightFocusIndex holds the index of the rightmost column, where backward
			// traversal starts.
			firstRightFocusIndex = nbOfRightColumns;
		}

		nameTitle = new CellData("  Name");
		addMouseListener( this );
		addMouseMotionListener( this );
		setBackground( SystemColor.control );

		try
		{
			Class c = getClass();
			// Looked up by reflection. Both stay null if the runtime lacks either method.
			transferFocusMethod = c.getMethod("transferFocus", null);
			transferFocusBackwardMethod = 
				c.getMethod("transferFocusBackward", null);
		}
		catch(NoSuchMethodException e)
		{
			transferFocusMethod = null;
			transferFocusBackwardMethod = null;
			System.out.println(e);
		}

		addFocusListener(this);
		addKeyListener( new TitleKeyListener(this) );

		try{
			// Turns off focus traversal keys so Tab reaches the key listener. On runtimes without
			// the method, the failure is only printed.
			Method m = this.getClass().getMethod("setFocusTraversalKeysEnabled",
				new Class[]{boolean.class});
			m.invoke(this, new Object[]{Boolean.FALSE});
		} 
        	catch ( NoSuchMethodException nsme ) {
			System.out.println(nsme);
		} 
		catch ( IllegalAccessException iae ) {
			System.out.println(iae);
		}
		catch ( InvocationTargetException ite ) {
			System.out.println(ite);
		}
	}

	/**
	 * If the cursor is in the middle of two columns, it allows to
	 * resize the two columns if the cursor is dragged
	 * @param evt the mouse event
	 */    
	public void mouseDragged(MouseEvent evt)
	{
	  int x = evt.getX();
	  int shift = x - pressX;
	  if (!resizing || shift == 0) return;

	  Vector columns;
	  int columnIndex;
	  int columnIndex2;

	  if (resizeColumn < 0)
	  {
		columns = leftTitles;
		// resizeColumn -(j+1) is the border right of left column j+1. Its partner is the next left
		// column, or the name column (0) for the last left column.
		columnIndex = -resizeColumn;
		if (columnIndex < nbOfLeftColumns)
		{
			columnIndex2 = columnIndex + 1;
		}
		else
		{
			columnIndex2 = 0;
		}
	  }
	  else
	  {
		columns = rightTitles;
		columnIndex = resizeColumn;
		// For right columns, resizeColumn 0 is the border between the name column and right column
		// 1. A value k is the border between right columns k and k+1.
		columnIndex2 = columnIndex + 1;
	  }

	  // A drag to the left shrinks the column left of the border, and a drag to the right shrinks
	  // the one right of it. The shift is capped so the shrinking column keeps its minimum: width
	  // 60, minimum 20, shift -50 gives -40.
	  int columnOfInterest = (shift < 0 ? columnIndex : columnIndex2);
	  int columnWidth, minColumnWidth;
	  if (columnOfInterest == 0)
	  {
		TreeView tv = listView.getTreeView();
	  	columnWidth = listView.c();
		minColumnWidth = tv.getMinNameWidth();
	  }
	  else
	  {
	  	ColumnAttributes col = (ColumnAttributes)columns.elementAt(columnOfInterest - 1);
	  	columnWidth = col.a();
	  	minColumnWidth = ColumnAttributes.getMinColumnWidth();
	  }
	  int maxShift = columnWidth - minColumnWidth;
	  if (java.lang.Math.abs(shift) > maxShift)
	  {
		if (shift < 0)
		{
			shift = -maxShift;	
		}
		else
		{
			shift = maxShift;
		}
	  }

	  if (java.lang.Math.abs(shift) > 0)
	  {
	    if (columnIndex == 0)
	    {
		listView.a(listView.c() + shift);	
	    }
	    else
	    {
	  	ColumnAttributes col = (ColumnAttributes)columns.elementAt(columnIndex - 1);
	  	int leftWidth = col.a();
		col.a(leftWidth + shift);
	    }

	    // The two widths change by opposite amounts, so their total stays the same.
	    if (columnIndex2 == 0)
	    {
		listView.a(listView.c() - shift);	
	    }
	    else
	    {
	  	ColumnAttributes col2 = (ColumnAttributes)columns.elementAt(columnIndex2 - 1);
	  	int rightWidth = col2.a();
		col2.a(rightWidth - shift);
	    }
	    repaint();
            TreeView tv = listView.getTreeView();
	    tv.repaint();
	    // Later drag deltas are measured from the last applied position.
	    pressX = x;
	  }
	}

	/**
	 * Records where the mouse was pressed and starts a column resize
	 * when the press is on a column border
	 * @param evt the mouse event
	 */
	public void mousePressed(MouseEvent evt)
	{
		pressX = evt.getX();
		pressY = evt.getY();
		int columnIndex = columnIndexAt(pressX);

		// A mouse press clears keyboard focus, so the release is handled as a click.
		focusIndex = Integer.MAX_VALUE;

		if (isOnResizeHandle(pressX))
		{
			resizing = true;
		}
		else
		{

	  		repaint();
		}
	}
	public void mouseClicked(MouseEvent evt) {}

	/**
	 * Set the first column CellData Object
	 * @param name a <code>CellData</code> Object which contain the first column header information
	 */
	public void setNameColData( CellData name ) {
		nameTitle = name;
	}

	/**
	 * Access the number of right columns  
	 * @return the number of right columns
	 */
	public int getNbOfRightColumns() {
		return nbOfRightColumns;
	}

	/**
	 * Access the number of left columns  
	 * @return the number of left columns
	 */
	public int getNbOfLeftColumns() {
		return nbOfLeftColumns;
	}

	/**
	 * Provide the Vector object where to draw a tooptip for this component  
	 * @return a Vector containing the components used to paint the tooltip
	 */
	public Vector getToolTipComponents() {
		Vector comps = new Vector();
		comps.addElement( this );
		return comps;
	}

	public boolean isFocusTraversable()
	{
		return true;
	}

	public String getToolTipText(Component probedComponent, Point probedPoint)
	{
		String tipString = nameTooltip;

		int columnIndex = columnIndexAt(probedPoint.x);
		switch(columnIndex)
		{
			case Integer.MIN_VALUE:
				tipString = null;
				break;
			case 0:
				tipString = nameTooltip;
				break;
			default:
			{
				ColumnAttributes col;	
				if (columnIndex < 0)
				{
					col = (ColumnAttributes)leftTitles.elementAt(-columnIndex - 1);
				}
				else
				{
					col = (ColumnAttributes)rightTitles.elementAt(columnIndex - 1);
				}
				tipString = col.getTooltipText();
				break;
			}	
		}
		return tipString;
	}

	protected CellData nameTitle;
	private Sorter currentSorter = null;
	protected Vector rightTitles;
	protected Vector leftTitles;
	protected int nbOfRightColumns;
	protected int nbOfLeftColumns;
	protected McListView listView;
	private int pressX = -1;
	private int pressY = -1;
}
