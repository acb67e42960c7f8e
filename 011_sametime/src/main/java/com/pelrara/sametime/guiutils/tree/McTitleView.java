/*
 * Paints the header row of a multi-column list view, made of a run of left columns, a name column
 * and a run of right columns, all shifted by the tree view's horizontal xOffset. Column widths are
 * stored in the ColumnAttributes objects, and the name column's width in the list view, so
 * resizing here also changes what the tree view draws. A press near a column border starts a
 * resize that later drags apply. A press elsewhere shows that header sunken, and its release picks
 * the column's sorter and hands it to the tree model. Tooltip text is looked up per column from
 * the same column layout.
 */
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
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.Enumeration;
import java.util.Vector;

public class McTitleView extends Canvas implements STToolTip, MouseMotionListener, MouseListener {

    /**
     * True from a press near a border until the next release; while it is set, drags resize
     * columns and every header paints raised.
     */
    private boolean resizing;
    /**
     * Position of the last press, or -1 when no press is in progress; during a resize, pressX
     * follows each applied drag step so that each delta is measured from the last step.
     */
    private int pressX = -1;
    private int pressY = -1;
    /**
     * Border found by isNearColumnBorder: -(i+1) for the border right of left column i, 0 for the
     * name column's right border, and k for the border right of right column k.
     */
    private int hoveredColumn;
    
    protected Vector rightTitles;
    
    protected Vector leftTitles;
    
    protected int nbOfRightColumns;
    
    protected int nbOfLeftColumns;
    
    protected CellData nameTitle;
    
    protected McListView listView;
    
    private String nameTooltip;
    private Sorter nameSorter;
    /**
     * Sorter last applied to the model; clicking a column whose sorter equals it does not sort
     * again.
     */
    private Sorter currentSorter = null;
    
    
    
    
    public void setToolTipText(Component component, String text) {
    }

    public CellData getNameTitle() {
	return nameTitle;
    }

    public boolean isHoverBased() {
	return true;
    }

    public void setSorterForNameColumn (Sorter sorter) {
	nameSorter = sorter;
    }

    public void setTooltipForNameColumn (String text) {
	nameTooltip = text;
    }
    
    public McTitleView(McListView listView, Vector leftTitles, Vector rightTitles) {
	nameSorter = new DefaultSorter();
	this.listView = listView;
	
	nbOfLeftColumns = leftTitles.size();
	nbOfRightColumns = rightTitles.size();
	this.leftTitles = leftTitles;
	this.rightTitles = rightTitles;
	
	resizing = false;
	nameTitle = new CellData("  Name");
	
	addMouseListener(this);
	addMouseMotionListener(this);
	setBackground(SystemColor.control);
    }

    /**
     * Width follows the list view minus its two borders, and height is one tree row.
     */
    public Dimension getPreferredSize() {
	return getMinimumSize();
    }

    public Dimension getMinimumSize() {
	Dimension d = listView.getMinimumSize();
	d.width = d.width - 2 * listView.getBorderWidth();
	d.setSize(d.width, TreeView.rowHeight);
	return d;
    }
    
    public void setHoverBased(boolean hoverBased) {
    }

    public void mouseExited(MouseEvent e) {}
    public void mouseEntered(MouseEvent e) {}
    /**
     * Paints directly and skips the background clear that the default update performs, because
     * paint fills each header and the leftover strip itself.
     */
    public void update(Graphics g) {paint(g);}
    
    public Vector getRightTitles() {
	return rightTitles;
    }
    
    /**
     * A positive index inserts into the right titles and a negative one into the left titles, at
     * position |index|-1, so -2 makes the column second among the left titles. The index must be
     * nonzero, because 0 gives position -1.
     */
    public void addColumn(int index, ColumnAttributes column) {
	int ind;
	Vector vect;
	if (index > 0) {
	    vect = rightTitles;
	} else {
	    vect = leftTitles;
	}
	ind = Math.abs(index) - 1;
	vect.insertElementAt(column, ind);
	if (index > 0) {
	    nbOfRightColumns++;
	} else {
	    nbOfLeftColumns++;
	}
    }
    
    public Vector getLeftTitles() {
	return leftTitles;
    }

    // Negative for left columns, 0 for the name column, positive for right columns, -1 past the end.
    private int columnIndexAt (int x) {


	// Walks the right edges of the columns from x=0: with left widths 30 and 40 and a name width
	// of 100, x=50 gives -2 and x=120 gives 0.
	Enumeration iter = getLeftTitles().elements();
	int currentColumnRight = 0;
	int currentColumnIndex = 0;
	while (iter.hasMoreElements()) {
	    ColumnAttributes ca = (ColumnAttributes)iter.nextElement();
	    currentColumnRight += ca.getWidth();
	    currentColumnIndex++;
	    if (x < currentColumnRight) {
		return - currentColumnIndex;
	    }
	}
	int columnNameIndex = 0;
	currentColumnRight += listView.getNameColumnWidth();
	if (x < currentColumnRight) {
	    return columnNameIndex;
	}

	iter = getRightTitles().elements();
	currentColumnIndex = 0;
	while (iter.hasMoreElements()) {
	    ColumnAttributes ca = (ColumnAttributes)iter.nextElement();
	    currentColumnRight += ca.getWidth();
	    currentColumnIndex++;
	    if (x < currentColumnRight) {
		return currentColumnIndex;
	    }
	}
	return -1;
    }
    /**
     * A border counts within 2 pixels on either side: with xOffset 0 and a first left column 30
     * wide, any x from 28 to 32 sets hoveredColumn to -1. The name column's border is tested only
     * when right columns exist, and the outer border of the last right column is never tested.
     */
    private boolean isNearColumnBorder(int x) {
        int tempXpos = listView.getTreeView().xOffset;
        ColumnAttributes ca;
	int columnIndex;
	
        for (columnIndex = 0; columnIndex < nbOfLeftColumns; columnIndex++) {
	    ca = (ColumnAttributes)leftTitles.elementAt(columnIndex);
	    tempXpos += ca.getWidth();
	    if (x > tempXpos - 3 && x < tempXpos + 3) {
		hoveredColumn = - (columnIndex + 1);
		return true;
	    }
	}

	if (nbOfRightColumns > 0) {
	    tempXpos += listView.getNameColumnWidth();
	    if (x > tempXpos - 3 && x < tempXpos + 3) {
		hoveredColumn = 0;
		return true;
	    }
	    for (columnIndex = 0; columnIndex < nbOfRightColumns - 1; columnIndex++) {
		ca = (ColumnAttributes)rightTitles.elementAt(columnIndex);
		tempXpos += ca.getWidth();
		if (x > tempXpos - 3 && x < tempXpos + 3) {
		    hoveredColumn = columnIndex + 1;
		    return true;
		}
	    }
	}
        return false;
    }

    /**
     * A header paints raised unless a press that did not start a resize lies strictly inside it,
     * so only the pressed header looks sunken.
     */
    private boolean isOutsidePress (int x, int y, int w, int h) {
	if (resizing) {
	    return true;
	}
	boolean outsidePress = true;
	if (pressX > x && pressX < x + w && pressY > y && pressY < y + h) {
	    outsidePress = false;
	}
	return outsidePress;
    }

    public void paint(Graphics g) {
	Rectangle bounds = getBounds();
	// Clips drawing to this canvas, so headers scrolled past its edge stay inside it.
	g.setClip(0, 0, bounds.width, bounds.height);

	// Starts at the tree view's horizontal offset, so the headers stay aligned with the scrolled
	// rows.
	int x = listView.getTreeView().xOffset;
	int h = getSize().height;

	int columnIndex;
	Rectangle r = new Rectangle();
	int colWidth;
	ColumnAttributes ca;
	
	if (nbOfLeftColumns > 0) {
	    for (columnIndex = 0; columnIndex < nbOfLeftColumns; columnIndex++) {
		ca = (ColumnAttributes)leftTitles.elementAt(columnIndex);
		colWidth = ca.getWidth();
		g.setColor(getBackground());
		g.fill3DRect(x, 0, colWidth-1, h-1, isOutsidePress(x, 0, colWidth-1, h-1));
		r.setLocation(x, 0);
		r.setSize(colWidth, h);
		// Each header's contents come from its column's provider, not from the title objects
		// themselves.
		CellData dataObj = ca.getProvider().getColumnHeader(ca);
		g.setColor(Color.black);
		dataObj.drawData(g, this, r);
		x += colWidth;
	    }
	}
	g.setColor(getBackground());
	g.fill3DRect(x, 0, listView.getNameColumnWidth()-1, h-1, isOutsidePress(x, 0, listView.getNameColumnWidth()-1, h-1));
	r.setLocation(x, 0);
	r.setSize(listView.getNameColumnWidth(), h);
	g.setColor(Color.black);
	nameTitle.drawData(g, this, r);
	x += listView.getNameColumnWidth();
	
	if (nbOfRightColumns > 0) {
	    for (columnIndex = 0; columnIndex < nbOfRightColumns; columnIndex++) {
		ca = (ColumnAttributes)rightTitles.elementAt(columnIndex);
		colWidth = ca.getWidth();
		g.setColor(getBackground());
		g.fill3DRect(x, 0, colWidth-1, h-1, isOutsidePress(x, 0, colWidth-1, h-1));
		r.setLocation(x, 0);
		r.setSize(colWidth, h);
		CellData dataObj = ca.getProvider().getColumnHeader(ca);
		g.setColor(Color.black);
		dataObj.drawData(g, this, r);
		x += colWidth;
	    }
	}
	
	// Fills the space to the right of the last column, because update does not clear the
	// background first.
	if (x < bounds.width) {
	    g.setColor(getBackground());
	    g.fillRect(x, 0, bounds.width - x - 1, h - 1);
	}
    }
    
    public void mouseMoved(MouseEvent e) {
	if (isNearColumnBorder(e.getPoint().x)) {
	    setCursor(Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR));
	} else {
	    setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
	}
    }
    
    public void mouseReleased(MouseEvent e) {
	if (resizing) {
	    resizing = false;
	    return;
	}
	Sorter sorter = null;

	// A click counts only inside the header height and to the right of the scroll offset; the walk
	// matches column edges as paint lays them out.
	int x = listView.getTreeView().xOffset;
	int h = getSize().height;
	
	if (e.getY() > 0 && e.getY() < h && e.getX() > x) {
	    
	    ColumnAttributes ca;
	    Enumeration iter = leftTitles.elements();
	    while (iter.hasMoreElements()) {
		ca = (ColumnAttributes)iter.nextElement();
		x += ca.getWidth();
		if (e.getX() < x) {
		    sorter = ca.getSorter();
		    break;
		}
	    }
	    if (sorter == null) {
		x += listView.getNameColumnWidth();
		if (e.getX() < x) {
		    sorter = nameSorter;
		}
	    }
	    if (sorter == null) {
		iter = rightTitles.elements();
		while (iter.hasMoreElements()) {
		    ca = (ColumnAttributes)iter.nextElement();
		    x += ca.getWidth();          
		    if (e.getX() < x) {
			sorter = ca.getSorter();
			break;
		    }
		}
	    }
	}
	if (sorter != null) {
	    // Only a sorter not equal to the current one is passed to the model, so a second click on
	    // the same column does nothing.
	    if (sorter.equals(currentSorter) == false) {
		currentSorter = sorter;
		System.out.println("Sort by :" + currentSorter);
		if (currentSorter != null) {
		    ((TreeModel)listView.getTreeView().getModel()).setSorter(currentSorter);
		}
	    }
	}
	// Clearing the press makes the sunken header paint raised again on the repaint.
	pressX = -1;
	pressY = -1;
	repaint();
    }
    
    public void mouseDragged(MouseEvent e) 
    {
	int x = e.getX();
	int dx = x - pressX;
	// Drags do nothing unless mousePressed started a resize.
	if (!resizing || dx == 0) {
	    return;
	}
	
        int limitIndex1;
        int limitIndex2;
        Vector vect;
	
	// limitIndex1 is the column left of the border and limitIndex2 the column right of it, each
	// 1-based within vect, with 0 meaning the name column. The border after the last left column
	// therefore pairs that column with the name column, and hoveredColumn 0 pairs the name column
	// with the first right column.
	if (hoveredColumn < 0) {
	    vect = leftTitles;
	    limitIndex1 = - hoveredColumn;
	    if (limitIndex1 < nbOfLeftColumns) {
		limitIndex2 = limitIndex1 + 1;
	    } else {
	        limitIndex2 = 0;
	    }
	} else {
	    vect = rightTitles;
	    limitIndex1 = hoveredColumn;
	    limitIndex2 = limitIndex1 + 1;
	}
	
	int shrinkingIndex;
	int colWidth;
	int minWidth;

        // The column the border moves into is the one that shrinks: the left column on a leftward
        // drag, the right column on a rightward drag.
        if (dx < 0) {
	    shrinkingIndex = limitIndex1;
	} else {
	    shrinkingIndex = limitIndex2;
        }
	
	if (shrinkingIndex == 0) {
	    colWidth = listView.getNameColumnWidth();
	    minWidth = listView.getTreeView().getMinNameWidth();
	} else {
	    ColumnAttributes ca = (ColumnAttributes)vect.elementAt(shrinkingIndex - 1);
	    colWidth = ca.getWidth();
	    minWidth = ColumnAttributes.getMinColumnWidth();
	}
	 
        // Limits the step so the shrinking column keeps at least its minimum width: dragging +10
        // against a right column 50 wide with a minimum of 20 gives maxDx 30, so the full 10
        // applies.
        int maxDx = colWidth - minWidth;
        if (Math.abs(dx) > maxDx) {
	    if (dx < 0) {
		dx = -maxDx;
	    } else {
		dx = maxDx;
	    }
	}
	// One side grows by dx and the other shrinks by dx, so the total width stays the same. When
	// the limit leaves dx at 0, pressX does not move, so later drags are measured from the old
	// point.
	if (Math.abs(dx) > 0) {
	    if (limitIndex1 == 0) {
		listView.setNameColumnWidth(listView.getNameColumnWidth() + dx);
	    } else {
		ColumnAttributes ca = (ColumnAttributes)vect.elementAt(limitIndex1 - 1);
		ca.setWidth(ca.getWidth() + dx);
	    }
	    if (limitIndex2 == 0) {
		listView.setNameColumnWidth(listView.getNameColumnWidth() - dx);
	    } else {
		ColumnAttributes ca = (ColumnAttributes)vect.elementAt(limitIndex2 - 1);
		ca.setWidth(ca.getWidth() - dx);                
	    }
	    repaint();
	    listView.getTreeView().repaint();
	    pressX = x;
	}
    }
    
    /**
     * A press near a border starts resize mode; any other press repaints so the header under it
     * shows sunken.
     */
    public void mousePressed(MouseEvent e) {
	pressX = e.getX();
	pressY = e.getY();
	if (isNearColumnBorder(pressX)) {
	    resizing = true;
	} else {
	    repaint();
	}
    }

    public void mouseClicked(MouseEvent e) {}
    
    public void setNameColData(CellData cd) {
	nameTitle = cd;
    }

    public int getNbOfRightColumns() {
	return nbOfRightColumns;
    }
    
    public int getNbOfLeftColumns() {
	return nbOfLeftColumns;
    }
    
    
    /**
     * Only this canvas takes part in tooltip tracking.
     */
    public Vector getToolTipComponents() {
	Vector components = new Vector();
	components.addElement(this);
	return components;
    }
    
    /**
     * Index -1 gives no tooltip, 0 gives the name column's text, and any other index gives that
     * column's own tooltip text.
     */
    public String getToolTipText(Component component, Point point) {
	
	String text = nameTooltip;
	int index = columnIndexAt(point.x);
	switch (index) {
	  case -1:
	    text = null;
	    break;
	  case 0:
	    text = nameTooltip;
	    break;
	  default:
	    ColumnAttributes ca;
	    if (index < 0) {
		ca = (ColumnAttributes)leftTitles.elementAt(-index - 1);
	    } else {
		ca = (ColumnAttributes)rightTitles.elementAt(index - 1);
	    }
	    text = ca.getTooltipText();
	}
	return text;
    }
}
