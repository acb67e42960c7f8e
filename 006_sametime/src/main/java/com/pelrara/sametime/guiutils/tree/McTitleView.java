/*
 * Paints a McListView's column header strip and turns clicks, drags and focus moves on it into
 * sorting and column resizing. The strip holds the left columns, then the name column, then the
 * right columns, shifted by the tree view's scrollX. Columns are addressed by a signed index:
 * -(i+1) for left column i, 0 for the name column, and i+1 for right column i; focusIndex,
 * dragColumn, shouldRaise and getColumnIndexAt all use this scheme. A press near a border starts a
 * resize that mouseDragged applies; any other release picks a column's sorter and installs it on
 * the tree model.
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
 * Header canvas that paints the column titles of a McListView and
 * handles sorting and column resizing.
 */
public class McTitleView extends Canvas 
	implements 	FocusListener, STToolTip, 
				MouseMotionListener, MouseListener {
	protected McListView listView;
	protected Vector leftTitles;
	protected Vector rightTitles;
	protected int leftColumnCount;
	protected int rightColumnCount;
	protected CellData nameTitle;
	private int pressX = -1;
	private int pressY = -1;
	private Sorter currentSorter = null;
	private Sorter nameSorter = new DefaultSorter();
	private boolean resizing = false;
	private String nameTooltip;
	private int dragColumn;

	/**
	 * Signed index of the keyboard-focused column; Integer.MAX_VALUE means no column has focus.
	 */
	private int focusIndex = Integer.MAX_VALUE;
	/**
	 * rightStart is the last right column's index, where backward traversal enters; leftStart (-1)
	 * is the first left column, where forward traversal enters; leftBound is the last left column.
	 * Each of these stays 0 when its side has no columns.
	 */
	private int rightStart = 0;
	private int leftBound = 0;
	private int leftStart = 0;
	/**
	 * Package-visible flags read by focusGained and focusLost; focusGained resets both to false.
	 */
	boolean focusTraversed = false;
	boolean reversed = false;
	Method forwardFocusMethod = null;
	Method backwardFocusMethod = null;
	
	public McTitleView(McListView listView, Vector leftTitles, Vector rightTitles) {
		super();
		this.listView = listView;		
		this.leftColumnCount = leftTitles.size();
		this.rightColumnCount = rightTitles.size();		
		this.leftTitles = leftTitles;		
		this.rightTitles = rightTitles;	
		
		if(leftColumnCount > 0)	{
			// With three left columns, leftBound is -3 and forward traversal visits -1, -2, -3.
			leftBound = -leftColumnCount;
			leftStart = -1;
		}
		if(rightColumnCount > 0) {
			rightStart = rightColumnCount;	
		}
			
		nameTitle = new CellData("  Name");
		addMouseListener(this);
		addMouseMotionListener(this);
		setBackground(SystemColor.control);

		// focus transfer methods are looked up reflectively
		try {
			Class c = this.getClass();
			forwardFocusMethod = 
				 c.getMethod("transferFocus",new Class[] {});
			backwardFocusMethod = 
				 c.getMethod("transferFocusBackward",new Class[] {});
		} 
		catch (NoSuchMethodException nsme) {
			forwardFocusMethod = null;
			backwardFocusMethod = null;
		}

		addFocusListener(this);
		addKeyListener(new FocusKeyListener(this));
		// turn off default traversal keys
		try {
			// setFocusTraversalKeysEnabled(false) is called reflectively. On a runtime without
			// that method, the exceptions are ignored and construction continues.
			Method m = this.getClass().getMethod(
				"setFocusTraversalKeysEnabled", 
				 new Class[] {Boolean.TYPE});
			m.invoke(this, new Object[] {Boolean.FALSE});
		} catch (NoSuchMethodException nsme) {
		} catch (IllegalAccessException iae) {
		} catch (InvocationTargetException ite) { }
	}

	public CellData getNameTitle() {
		return nameTitle;
	}
	public void focusGained(FocusEvent fe) {
			if(focusIndex == Integer.MAX_VALUE) {
				// The first focus gain enters at one end of the header. Going forward with left
				// columns it starts at -1; going backward with two right columns it starts at 2.
				focusIndex = reversed ? rightStart : leftStart;
			} else {
		
				if(reversed) {
					if(focusIndex > 0)
						focusIndex --;
					else {
						// Backward traversal from the name column (0) jumps to the last left
						// column (leftBound). Below 0 it climbs toward -1, so with leftBound -3
						// the order is 0, -3, -2, -1.
						focusIndex = focusIndex == 0 ? leftBound : focusIndex + 1;
					}
				} else {
					if(focusIndex < 0) {
						// Forward traversal from leftBound jumps to the name column. From any
						// other left column it moves one further left, so the order is -1, -2, -3,
						// 0, 1, 2.
						focusIndex = focusIndex == leftBound ? 0: focusIndex -1;
					} else {
						focusIndex ++;
					}
				}
			}
			focusTraversed = false;
			reversed = false;
			repaint();
	}
	/* (non-Javadoc)
	 * @see com.pelrara.sametime.gdk.tooltip.STToolTip#setToolTipText(Component, String)
	 */
	public void setToolTipText(Component listener, String tooltipString) {
	}
	
	/* (non-Javadoc)
	 * @see com.pelrara.sametime.gdk.tooltip.STToolTip#isHoverBased()
	 */
	public boolean isHoverBased() {
		return true;
	}
	
	public void setSorterForNameColumn(Sorter sorter) {
		nameSorter = sorter;
	}
	
	public void setTooltipForNameColumn(String text) {
		nameTooltip = text;
	}
	
	public Dimension getPreferredSize() {
		return getMinimumSize();
	}
	public Dimension getMinimumSize() {
		Dimension d = listView.getMinimumSize();
		// The list's minimum width, less a border on both sides, with the fixed title height.
		d.width -= (2 * listView.getBorderWidth());
		d.setSize(d.width, TreeView.titleHeight);
		return d;
	}
	
	/* (non-Javadoc)
	 * @see com.pelrara.sametime.gdk.tooltip.STToolTip#setHoverBased(boolean)
	 */
	public void setHoverBased(boolean state) {
	}
	public void mouseExited(MouseEvent e) {
	}
	public void mouseEntered(MouseEvent e) {
	}
	/**
	 * The default clear of the background is skipped; paint fills every cell and the area to the
	 * right of the last column itself.
	 */
	public void update(Graphics g) {
		paint(g);
	}

	public void focusLost(FocusEvent fe) {
			// Focus is reclaimed while a forward traversal has not yet reached rightStart, or a
			// backward one has not yet reached leftStart. Otherwise the header gives up focus and
			// drops its focused column.
			if((focusIndex < rightStart && focusTraversed && !reversed) || 
				(focusIndex != leftStart && focusTraversed && reversed)) {
				requestFocus();
			} else {
				focusIndex = Integer.MAX_VALUE;
				repaint();
			}
	}
	public Vector getRightTitles() {
		return rightTitles;
	}
	
	public void addColumn(int position, ColumnAttributes ca) {
		Vector vector = null;
		// A positive position inserts into the right titles at position-1; any other position
		// inserts into the left titles at |position|-1.
		int absPos = Math.abs(position);
		if(position > 0) {
			vector = rightTitles;			
		}
		else {
			vector = leftTitles;
		}
		vector.insertElementAt(ca, (absPos-1));
		if(position > 0) {
			rightColumnCount++;
			rightStart++;
		} else {
			leftColumnCount++;
			// leftStart is set to -1 because it stayed 0 while there were no left columns.
			// leftBound moves one further left for the new last left column.
			leftStart = -1;
			leftBound--;
		}
	}
	public Vector getLeftTitles() {
		return leftTitles;
	}
	
	private boolean shouldRaise(int index, int x, int y, int width, int height) {
		// During a resize every cell stays raised. Otherwise a cell is drawn sunken when it is
		// focused or holds the pressed point.
		if(resizing)
			return true;
		if(index == focusIndex || (pressX > x && pressX < x + width &&
			pressY > y && pressY < y + height) )
			return false;
		return true;
	}
	public void paint(Graphics g) {
		Rectangle b;
		b = getBounds();
		g.setClip(0,0,b.width, b.height);
		int offset;
		int currentSize;
		// Starting at scrollX keeps the headers aligned with the horizontally scrolled tree below.
		int x = listView.getTreeView().scrollX;
		int y = 0;
		int height = getSize().height; 
		ColumnAttributes ca;
		Rectangle rect = new Rectangle();
		CellData cd;
		if(leftColumnCount > 0) {		
			for(int i = 0; i < leftColumnCount; i++) {
				ca = (ColumnAttributes) leftTitles.elementAt(i);
				offset = ca.getWidth();
				// Each 3D box is one pixel narrower than its column, which leaves a separator line
				// between headers.
				currentSize = offset -1;
				g.setColor(getBackground());
				g.fill3DRect(x, y, currentSize, height-1, shouldRaise(-(i + 1), x, y, currentSize, height-1));
				rect.setLocation(x, y);
				rect.setSize(offset, height);
				cd = ca.getProvider().getColumnHeader(ca);
				g.setColor(Color.black);
				cd.drawData(g, this, rect);
				x += offset;				
			}
		}
		g.setColor(getBackground());
		g.fill3DRect(x, y, listView.getNameColumnWidth()-1, height-1, shouldRaise(0, x, y, listView.getNameColumnWidth() - 1, height - 1));
		rect.setLocation(x, y);
		rect.setSize(listView.getNameColumnWidth(), height);
		g.setColor(Color.black);
		nameTitle.drawData(g, this, rect);

		x += listView.getNameColumnWidth();

		if(rightColumnCount > 0) {
			for(int i =0; i < rightColumnCount; i++) {
				ca = (ColumnAttributes) rightTitles.elementAt(i);
				offset	= ca.getWidth();
				currentSize = offset -1;
				g.setColor(getBackground());
				g.fill3DRect(x, y, currentSize, height-1, shouldRaise(i+1, x, y, currentSize, height-1));
				rect.setLocation(x, y);
				rect.setSize(offset, height);
				cd = ca.getProvider().getColumnHeader(ca);
				g.setColor(Color.black);
				cd.drawData(g, this, rect);
				x += offset;
			}
		}
		// Any width left after the last column is filled with the background.
		if(x < b.width) {
			g.setColor(getBackground());
			g.fillRect(x, y, b.width - x - 1, height-1);
		}
	}
	
	private boolean isOnColumnBorder(int x) {
		int sum = listView.getTreeView().scrollX; // just the scroll xposition
		ColumnAttributes c;
		
		for(int i = 0; i < leftColumnCount; i++) {
			c = (ColumnAttributes) leftTitles.elementAt(i);
			sum += c.getWidth();
			// A border counts as hit within two pixels either side. dragColumn records the column
			// to the border's left, as a signed index.
			if(x > sum - 3 && x < sum + 3) {
				dragColumn = -(i+1);
				return true;
			}
		}
		// The name column's border and the right borders are tested only when right columns exist.
		// The last right column's outer edge is never a resize border.
		if(rightColumnCount > 0) {
		sum += listView.getNameColumnWidth();
		if(x > sum -3 && x < sum + 3) {			
			dragColumn = 0;
			return true;
		}
		for(int i = 0; i < rightColumnCount - 1; i++) {
			// last width is not resizable
			c = (ColumnAttributes) rightTitles.elementAt(i);
			sum += c.getWidth();
			if(x > sum - 3 && x < sum + 3) {
				dragColumn = i+1;
				return true;
			}
		}
		}
		return false;		
	}
	public void mouseMoved(MouseEvent me) {
		if(isOnColumnBorder(me.getPoint().x)) {
			setCursor(Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR));
		} else {
			setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		}		
	}
	
	public void mouseReleased(MouseEvent me) {
		ColumnAttributes c;
		Enumeration titles;
		Sorter sorter = null;
		
		if(resizing) {
			resizing = false;
			return;
		}		
		int index = 0;
		// A set focusIndex means the release acts on the focused column instead of the mouse
		// position.
		boolean keyboard = focusIndex != Integer.MAX_VALUE;
		int x = listView.getTreeView().scrollX;
		int y = 0;
		int height = getSize().height;
				
		// keyboard activation or a click inside the title area selects a sorter
		if(keyboard || (!keyboard && me.getY() > y && me.getY() < height && me.getX() > x)) {
				titles = leftTitles.elements();
			// Read as (keyboard && focusIndex < 0) || !keyboard: the left titles are scanned for
			// mouse clicks or a focused left column.
			if(keyboard && focusIndex < 0 || !keyboard) {
				while(titles.hasMoreElements()) {
					c = (ColumnAttributes) titles.nextElement();
					x += c.getWidth();
					if((!keyboard && me.getX() < x) ||	(keyboard && focusIndex == -(index+1))) {
						sorter = c.getSorter();
						index = -(index+1);
						break;
					}
					index++;
				}
			}
			if(sorter == null) {
				x += listView.getNameColumnWidth();
				if((!keyboard && me.getX() < x) || (keyboard && focusIndex == 0)) {
					sorter = nameSorter;
				}
			}
			if(sorter == null) {
				titles = rightTitles.elements();
				while(titles.hasMoreElements()) {
					c = (ColumnAttributes) titles.nextElement();
					x += c.getWidth();
					// On the keyboard path with focusIndex > 0 the left loop is skipped, so index
					// starts at 0 and focusIndex == i+1 matches right column i.
					if((!keyboard && me.getX() < x) ||	(keyboard && focusIndex == index+1)) {
						sorter = c.getSorter();
						index++;
						break;
					}
					index++;
				}
			}
		}
		// The model's sorter is replaced only when a different sorter, compared by equals, was
		// chosen.
		if(sorter != null && !sorter.equals(currentSorter)) {
			currentSorter = sorter;			
			if(currentSorter != null) {
				TreeView tree = listView.getTreeView();
				((TreeModel)tree.getModel()).setSorter(currentSorter);
			}	
		}
		pressX = -1;
		pressY = -1;
		
		if(keyboard){
			focusIndex = Integer.MAX_VALUE;
		}
		repaint();
	}
	public void setNameColData(CellData cellData) {
		nameTitle = cellData;
	}
	public int getNbOfRightColumns() {
		return rightColumnCount;
	}
	public int getNbOfLeftColumns() {
		return leftColumnCount;
	}
	
	public void mouseDragged(MouseEvent me) {
		int xPos = me.getX();
		// distance is measured from the last applied position, because pressX is advanced after
		// each step; each drag event applies only the increment.
		int distance = xPos - pressX;
		
		if(!resizing || distance == 0) return;
		
		Vector v;
		int left, right, c;
		
		// left and right are 1-based positions in v, where 0 means the name column. A border right
		// of the last left column has the name column on its right; dragColumn 0 makes the name
		// column the left side of right column 1.
		if(dragColumn < 0) {
			v = leftTitles;
			left = -dragColumn;
			if(left < leftColumnCount) {
				right = left + 1;
			} else {
				right = 0;
			}
		} else {
			v = rightTitles;
			left = dragColumn;
			right = left + 1;		
		}
		// The column that shrinks is left when dragging left and right when dragging right.
		if(distance < 0) {
			c = left;
		} else {
			c = right;
		}
		int maxDistance;
		int minDistance;
		
		if(c == 0) {
			maxDistance = listView.getNameColumnWidth();
			minDistance = listView.getTreeView().getMinNameWidth();
		} else {			
			ColumnAttributes cAttr = (ColumnAttributes) v.elementAt(c-1);
			maxDistance = cAttr.getWidth();
			minDistance = ColumnAttributes.getMinColumnWidth();
		}
		// The shrinking column may lose only its width above the minimum. For example, a 60-pixel
		// column with a 20-pixel minimum allows 40, so a drag of -55 becomes -40.
		maxDistance = maxDistance - minDistance;
		if(Math.abs(distance) > maxDistance) {
			if(distance < 0) distance = -maxDistance;
			else distance = maxDistance;
		}
		ColumnAttributes cAttr;
		if(Math.abs(distance) > 0) {
			// The left side grows by distance and the right side shrinks by the same amount, so
			// the total header width is unchanged.
			if(left == 0) {
				listView.setNameColumnWidth(listView.getNameColumnWidth() + distance);
			} else {
				cAttr = (ColumnAttributes) v.elementAt(left-1);
				cAttr.setWidth(cAttr.getWidth() + distance);				
			}
			if(right == 0) {
				listView.setNameColumnWidth(listView.getNameColumnWidth() - distance);
			} else {
				cAttr = (ColumnAttributes) v.elementAt(right-1);
				cAttr.setWidth(cAttr.getWidth() - distance);
			}
			repaint();
			listView.getTreeView().repaint();
			pressX = xPos;
		}
		
	}
	public void mousePressed(MouseEvent me) {
		pressX = me.getX();
		pressY = me.getY();
		int index = getColumnIndexAt(pressX);
		// A mouse press clears keyboard focus. A press on a border only arms resizing, with no
		// repaint.
		focusIndex = Integer.MAX_VALUE;
		if(isOnColumnBorder(pressX)) {
			resizing = true;			
			return;
		} 
		repaint();
	}
	
	public void mouseClicked(MouseEvent me) {		
	}
	
	public Vector getToolTipComponents() {
		Vector v = new Vector();
		v.addElement(this);
		return v;
	}
	
	public boolean isFocusTraversable() {
		return true;
	}
	
	public String getToolTipText(Component parentComponent, Point location) {
		String result = nameTooltip;
		ColumnAttributes c;
		// getColumnIndexAt yields Integer.MIN_VALUE past the last column, which gives no tooltip.
		// Index 0 gives the name tooltip, and other indices give the tooltip of the matching left
		// or right column.
		int index = getColumnIndexAt(location.x);
		switch(index) {
			case Integer.MIN_VALUE:
				result = null;
				break;
			case 0:
				result = nameTooltip;
				break;
			default:
				if(index < 0) {
					c = (ColumnAttributes) leftTitles.elementAt((-index) - 1);
				} else {
					c = (ColumnAttributes) rightTitles.elementAt(index - 1);
				}
				result = c.getTooltipText();
		}
		return result;
	}
	
	// Returns :
	// - -(i+1) for the left column i
	// - 0 if we're on the nametitle
	// - i+1 for the right column i
	// - Integer.MIN_VALUE if past the last right column
	private int getColumnIndexAt(int x) {
		Enumeration titles;
		ColumnAttributes titAttr;
		int index = 0, sum = 0;
		titles = getLeftTitles().elements();
		while(titles.hasMoreElements()) {
			titAttr = (ColumnAttributes) titles.nextElement();
			sum += titAttr.getWidth();
			if(x < sum) 
				return -(index+1);
			index++;
		}
		// The name column's span comes right after the left columns.
		sum += listView.getNameColumnWidth();
		if(x < sum) 
			return 0;	
		titles = getRightTitles().elements();
		// index restarts so that right column i returns i+1.
		index = 0;
		while(titles.hasMoreElements()) {
			titAttr = (ColumnAttributes) titles.nextElement();
			sum += titAttr.getWidth();
			if(x < sum) 
				return index+1;
			index++;
		}
		return Integer.MIN_VALUE; // out of bounds
	}
	

}
