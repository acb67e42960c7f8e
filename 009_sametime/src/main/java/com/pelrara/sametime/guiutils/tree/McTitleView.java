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
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Vector;

public class McTitleView extends Canvas implements MouseListener, MouseMotionListener,
        STToolTip, FocusListener {

    protected McListView m_mcListView;

    protected int m_nbOfLeftColumns;

    protected int m_nbOfRightColumns;

    protected Vector m_leftTitles;

    protected Vector m_rightTitles;

    protected CellData m_nameTitle;

    private int m_mouseX = -1;

    private int m_mouseY = -1;

    private Sorter m_sorter = null;

    private Sorter m_nameSorter = new DefaultSorter();

    private String m_nameTooltip;

    private boolean m_dragging = false;

    /**
     * Sign convention: negative for a border among the left columns (-1 after the first), 0 for
     * the border after the Name column, positive for a border between right columns. Only
     * meaningful while m_dragging is true.
     */
    private int m_borderNo; // positive value means border on right side of

    // title for returned row

    private int m_columnNoPressed = Integer.MAX_VALUE; // positive value

                                                       // means right side

                                                       // of McListView,

                                                       // 0 means Name

    private int m_highestColumnNo = 0;

    private int m_lowestColumnNo = 0;

    private int m_leftMostColumnNo = 0;

    private boolean m_tabPressed = false;

    private boolean m_shiftPressed = false;

    private Method m_transferFocus = null;

    private Method m_transferFocusBackward = null;

    /**
     * Creates McTitleView object. IN THE OVERRIDDEN METHODS THE NAME TITLE COLUMN MUST NOT BE
     * MANIPULATED IN ANY WAY! The name title data is used as it was set in the constructor.
     * 
     * @param mcListView McListView object managing this object
     * @param leftTitles first(leftmost) column title
     * @param rightTitles tools,activity columns title
     * 
     * @see #setNameColData
     */
    public McTitleView(McListView mcListView, Vector leftTitles, Vector rightTitles) {
        m_mcListView = mcListView;
        
        m_nbOfLeftColumns = leftTitles.size();
        m_nbOfRightColumns = rightTitles.size();
        m_leftTitles = leftTitles;
        m_rightTitles = rightTitles;
        // Left columns are numbered -1 (nearest Name) down to -count; with none, Tab starts at
        // Name (0).
        if(m_nbOfLeftColumns > 0) {
            m_lowestColumnNo = -m_nbOfLeftColumns;
            m_leftMostColumnNo = -1;
        }
        if(m_nbOfRightColumns > 0)
            m_highestColumnNo = m_nbOfRightColumns;
        
        m_nameTitle = new CellData("  Name");
        addMouseListener(this);
        addMouseMotionListener(this);
        setBackground(SystemColor.control);
        try {
            Class c = getClass();
            // Looked up reflectively so the class still loads on runtimes without these methods;
            // if either is missing both stay null and Tab does nothing here.
            m_transferFocus = c.getMethod("transferFocus", null);
            m_transferFocusBackward = c.getMethod("transferFocusBackward",
                    null);
        } catch (NoSuchMethodException nsme) {
            m_transferFocus = null;
            m_transferFocusBackward = null;
        }
        addFocusListener(this);
        addKeyListener(new KeyAdapter() {

            public void keyPressed(KeyEvent evt) {
                if (evt.getKeyCode() == KeyEvent.VK_TAB) {
                    m_tabPressed = true;
                    m_shiftPressed = ((evt.getModifiers() & InputEvent.SHIFT_MASK) != 0);
                    // Only m_transferFocus is null-checked; the catch above nulls both together,
                    // so the backward method is present whenever this one is.
                    if (m_transferFocus != null) {
                        try {
                            if (m_shiftPressed)
                                m_transferFocusBackward.invoke(McTitleView.this,
                                        null);
                            else
                                m_transferFocus.invoke(McTitleView.this, null);
                        } catch (IllegalAccessException iae) {
                            System.out.println(iae);
                        } catch (InvocationTargetException ite) {
                            System.out.println(ite);
                        }
                    }
                } else if (evt.getKeyCode() == KeyEvent.VK_SPACE) {
                    // m_columnNoPressed is MAX_VALUE unless the header was entered via Tab, so
                    // Space acts only on a keyboard-selected column; the synthetic release at
                    // (0,0) relies on the keyboard branch of mouseReleased ignoring coordinates.
                    if (m_columnNoPressed != Integer.MAX_VALUE) {
                        MouseEvent me = new MouseEvent(McTitleView.this,
                                MouseEvent.MOUSE_RELEASED, 0, 0, 0, 0, 1, false);
                        mouseReleased(me);
                    }
                }
            }
        });
        // turn off focus traversal keys where the runtime supports it
        try {
            // Disabling traversal keys lets Tab reach keyPressed, so this component walks its own
            // columns before handing focus on. Where the method is absent, the failure is ignored.
            getClass().getMethod("setFocusTraversalKeysEnabled",
                    new Class[] { Boolean.TYPE }).invoke(this,
                    new Object[] { Boolean.FALSE });
        } catch (NoSuchMethodException nsme) {
        } catch (IllegalAccessException iae) {
        } catch (InvocationTargetException ite) {
        }
    }

    public boolean isFocusTraversable() {
        return true;
    }

    /**
     * 
     * Appends new column to TreeView. If columnNo is positive then new column appears on right
     * hand side. If columnNo is negative, then new column appears in left hand side. For example,
     * if method is called with negative columnNo column added will be the last on left. If column
     * is appended before M-1th column then M+1 column become next to the right hand from new column
     * 
     * @param columnNo number of added column
     * @param columnAttributes attributes of new column
     */
    public void addColumn(int columnNo, ColumnAttributes columnAttributes) {

        Vector titles;

        if (columnNo > 0) {
            titles = m_rightTitles;
        } else {
            titles = m_leftTitles;
        }

        // Position is |columnNo|-1, so columnNo 1 or -1 inserts at the front of its side and must
        // not exceed the side's size plus one. Zero takes the left branch and yields index -1.
        titles.insertElementAt(columnAttributes, Math.abs(columnNo) - 1);

        if (columnNo > 0) {
            ++m_nbOfRightColumns;
            ++m_highestColumnNo;
        } else {
            ++m_nbOfLeftColumns;
            --m_lowestColumnNo;
            // Keyboard traversal always restarts at the left column next to Name once a left
            // column exists.
            m_leftMostColumnNo = -1;
        }

    }

    /**
     * Returns number of left hand side columns
     * 
     * @return number of left hand side columns
     */
    public int getNbOfLeftColumns() {
        return m_nbOfLeftColumns;
    }

    /**
     * Returns number of right hand side columns
     * 
     * @return number of right hand side columns
     */
    public int getNbOfRightColumns() {
        return m_nbOfRightColumns;
    }

    /**
     * Returns attributes for left hand side columns
     * 
     * @return vector of left hand side columns (type of ColumnAttributes)
     */
    public Vector getLeftTitles() {
        return m_leftTitles;
    }

    /**
     * Returns attributes for right hand side columns
     * 
     * @return vector of right hand side columns (type of ColumnAttributes)
     */
    public Vector getRightTitles() {
        return m_rightTitles;
    }

    /**
     * Returns attributes for Name (0 column) column
     * 
     * @return Name column attributes
     */
    public CellData getNameTitle() {
        return m_nameTitle;
    }

    /**
     * Returns minimumSize of this component. Returned value is calculated as Mclistview.minimumSize
     * - border size.
     * 
     */
    public Dimension getMinimumSize() {
        // The width is reduced by the border on both sides; the height is fixed at one tree row.
        Dimension d = m_mcListView.getMinimumSize();
        d.width -= 2 * m_mcListView.getBorderSize();
        d.setSize(d.width, TreeView.ITEM_HEIGHT);
        return d;
    }

    public Dimension getPreferredSize() {
        return getMinimumSize();
    }

    public void update(Graphics g) {
        paint(g);
    }

    /**
     * Paints the left column titles, the Name title and the right column titles
     */
    public void paint(Graphics g) {
        Rectangle boundsRect = getBounds();
        // The horizontal offset can be negative when the tree is scrolled, so drawing is clipped
        // to this component.
        g.setClip(0, 0, boundsRect.width, boundsRect.height);
        int horizontalOffset = m_mcListView.getTreeView().m_HorizontalOffset;
        int height = getSize().height;
        Rectangle shapeRect = new Rectangle();

        if (m_nbOfLeftColumns > 0) { // if there are any columns to left of
                                     // name

            for (int i = 0; i < m_nbOfLeftColumns; i++) {
                ColumnAttributes columnAttributes = (ColumnAttributes) m_leftTitles
                        .elementAt(i);
                int width = columnAttributes.getWidth();

                g.setColor(getBackground());
                // isTitlePressed returns the raised flag, so a column is drawn sunk when it is the
                // keyboard column or holds the mouse.
                g.fill3DRect(horizontalOffset, 0, width - 1, height - 1,
                        isTitlePressed(-(i + 1), horizontalOffset, 0,
                                width - 1, height - 1));
                shapeRect.setLocation(horizontalOffset, 0);
                shapeRect.setSize(width, height);
                CellData headerData = columnAttributes.getProvider()
                        .getColumnHeader(columnAttributes);
                g.setColor(Color.black);
                headerData.drawData(g, this, shapeRect);

                horizontalOffset += width;
            }
        } // if

        g.setColor(getBackground());
        g.fill3DRect(horizontalOffset, 0, m_mcListView.getNameWidth() - 1,
                height - 1, isTitlePressed(0, horizontalOffset, 0,
                        m_mcListView.getNameWidth() - 1, height - 1));
        shapeRect.setLocation(horizontalOffset, 0);
        shapeRect.setSize(m_mcListView.getNameWidth(), height);
        g.setColor(Color.black);
        m_nameTitle.drawData(g, this, shapeRect);
        horizontalOffset += m_mcListView.getNameWidth();

        if (m_nbOfRightColumns > 0) { // if there are any columns to right of
                                      // name

            for (int i = 0; i < m_nbOfRightColumns; i++) {
                ColumnAttributes columnAttributes = (ColumnAttributes) m_rightTitles
                        .elementAt(i);
                int width = columnAttributes.getWidth();

                g.setColor(getBackground());
                g.fill3DRect(horizontalOffset, 0, width - 1, height - 1,
                        isTitlePressed(i + 1, horizontalOffset, 0, width - 1,
                                height - 1));
                shapeRect.setLocation(horizontalOffset, 0);
                shapeRect.setSize(width, height);
                CellData headerData = columnAttributes.getProvider()
                        .getColumnHeader(columnAttributes);
                g.setColor(Color.black);
                headerData.drawData(g, this, shapeRect);

                horizontalOffset += width;
            }
        } // if
        // Space to the right of the last column is cleared because update() does not erase the
        // background.
        if (horizontalOffset < boundsRect.width) {
            g.setColor(getBackground());
            g.fillRect(horizontalOffset, 0, boundsRect.width - horizontalOffset
                    - 1, height - 1);
        }
    } // paint

    public void mousePressed(MouseEvent e) {

        m_mouseX = e.getX();
        m_mouseY = e.getY();
        // The result is discarded; the pressed column is recomputed from the x position on
        // release.
        getColNumberByXLoc(m_mouseX);
        // A mouse press clears any keyboard selection, so mouseReleased takes the mouse path.
        m_columnNoPressed = Integer.MAX_VALUE;

        if (mouseIsOverColumnBorder(m_mouseX)) {
            m_dragging = true;
        } else { // mouse pressed over some column

            repaint();
        }

    } // mousePressed

    public void mouseReleased(MouseEvent e) {

        if (m_dragging) {
            m_dragging = false;
            return;
        }

        // A release counts as keyboard-driven only when a column was chosen through Tab; its
        // coordinates are then ignored.
        boolean keyboard = m_columnNoPressed != Integer.MAX_VALUE;
        Sorter values = null;
        int columnNo = 0;
        int horizontalOffset = m_mcListView.getTreeView().m_HorizontalOffset;
        int height = getSize().height;

        if (keyboard
                || (!keyboard && e.getY() > 0 && e.getY() < height && e.getX() > horizontalOffset)) {
            // the action is actually within the column headers
            Enumeration left = m_leftTitles.elements();
            if (!keyboard || m_columnNoPressed < 0) {
                while (left.hasMoreElements()) {
                    ColumnAttributes columnAttributes = (ColumnAttributes) left
                            .nextElement();
                    horizontalOffset += columnAttributes.getWidth();
                    // Mouse: the first column whose right edge lies past x. Keyboard: the column
                    // whose number matches. columnNo counts the columns already passed.
                    if (!keyboard && e.getX() < horizontalOffset || keyboard
                            && m_columnNoPressed == -(columnNo + 1)) {
                        columnNo = -(columnNo + 1);
                        values = columnAttributes.getSorter();
                        break;
                    }
                    columnNo++;
                }
            }

            if (null == values) {
                horizontalOffset += m_mcListView.getNameWidth();
                if (!keyboard && e.getX() < horizontalOffset || keyboard
                        && m_columnNoPressed == 0) {
                    values = m_nameSorter;
                }
            }

            if (null == values) {
                Enumeration right = m_rightTitles.elements();
                while (right.hasMoreElements()) {
                    ColumnAttributes columnAttributes = (ColumnAttributes) right
                            .nextElement();
                    horizontalOffset += columnAttributes.getWidth();
                    // columnNo still holds the left-column count here, so the right-side match
                    // against m_columnNoPressed is offset by that count whenever left columns
                    // exist.
                    if (!keyboard && e.getX() < horizontalOffset || keyboard
                            && m_columnNoPressed == (columnNo + 1)) {
                        columnNo++;
                        values = columnAttributes.getSorter();
                        break;
                    }
                    columnNo++;
                }
            }
        }

        // The model's sorter is replaced only when a different one is chosen; clicking the active
        // column again does not re-sort.
        if (values != null && !values.equals(m_sorter)) {
            m_sorter = values;
            if (null != m_sorter)
                ((TreeModel) m_mcListView.getTreeView().getModel())
                        .setSorter(m_sorter);
        }

        m_mouseX = -1;
        m_mouseY = -1;
        if (keyboard) {
            columnNo = 0;
            m_columnNoPressed = Integer.MAX_VALUE;
        }
        repaint();

    } // mouseReleased

    private boolean isTitlePressed(int colNoPressed, int x, int y, int width,
            int height) {

        // During a border drag every title is drawn raised.
        if (m_dragging)
            return true;


        boolean res = true;

        // The y test uses the offsets passed in, which paint always gives as 0 and height-1, so a
        // press on the very top or bottom pixel row does not sink a title.
        if (colNoPressed == m_columnNoPressed || m_mouseX > x
                && m_mouseX < x + width && m_mouseY > y && m_mouseY < y + height)
            res = false;

        return res;

    } // isTitlePressed

    /**
     * 
     * Sets tooltip text which will appear when user hovers over column name with his mouse
     * 
     * @param tooltip text
     */
    public void setTooltipForNameColumn(String tooltip) {
        m_nameTooltip = tooltip;
    }

    public Vector getToolTipComponents() {
        Vector vector = new Vector();
        vector.addElement(this);
        return vector;
    }

    public void setHoverBased(boolean hb) {
    }

    public boolean isHoverBased() {
        return true;
    }

    public void setToolTipText(Component component, String str) {
    }

    /**
     * Unlike the mouse handlers this ignores the horizontal scroll offset, so x must be relative
     * to the unscrolled header. Returns -n for the n-th left column, 0 for Name, +n for the n-th
     * right column, and MIN_VALUE past the last column.
     */
    private int getColNumberByXLoc(int x_loc) {
        // go through the left titles first.
        Enumeration left = getLeftTitles().elements();
        int width = 0;
        int columnNo = 0;
        while (left.hasMoreElements()) {
            ColumnAttributes col = (ColumnAttributes) left.nextElement();
            width += col.getWidth();
            if (x_loc < width) {
                columnNo = -(columnNo + 1);
                return columnNo;
            }
            columnNo++;
        }
        // next is the name column
        width += m_mcListView.getNameWidth();
        if (x_loc < width) {
            columnNo = 0;
            return columnNo;
        }
        // finally the right titles
        Enumeration right = getRightTitles().elements();
        columnNo = 0;
        while (right.hasMoreElements()) {
            ColumnAttributes col = (ColumnAttributes) right.nextElement();
            width += col.getWidth();
            if (x_loc < width) {
                columnNo += 1;
                return columnNo;
            }
            columnNo += 1;
        }
        return Integer.MIN_VALUE;
    }

    public String getToolTipText(Component component, Point point) {
        String m_tooltipText = m_nameTooltip;
        int columnNo = getColNumberByXLoc(point.x);

        switch (columnNo) {
        // MIN_VALUE means a point beyond all columns; no tooltip is shown there.
        case Integer.MIN_VALUE://this is not within column header - it is in blank space within the tree
            m_tooltipText = null;
            break;
        case 0:
            m_tooltipText = m_nameTooltip;
            break;
        default:
            ColumnAttributes col;
            if (columnNo < 0)
                col = (ColumnAttributes) m_leftTitles.elementAt(-columnNo - 1);
            else
                col = (ColumnAttributes) m_rightTitles.elementAt(columnNo - 1);
            m_tooltipText = col.getTooltipText();
            break;
        }
        return m_tooltipText;
    }

    /**
     * Sets sorter for Name column
     * 
     * @param nameSorter sorter of Name column
     */
    public void setSorterForNameColumn(Sorter nameSorter) {
        m_nameSorter = nameSorter;
    }

    /**
     * 
     * Sets the title data of Name column.
     * 
     * @param nameTitle title data of Name column
     */
    public void setNameColData(CellData nameTitle) {
        m_nameTitle = nameTitle;
    }

    /**
     * Returns true if mouse pointer is over border of column. Setting
     * m_borderNo to have negative value if border is on left side of Name column, 0 for the
     * right border of Name column and positive if mouse pointer is on right
     * 
     * @param xloc x location of mouse within this component
     * @return true or false
     */
    private boolean mouseIsOverColumnBorder(int xloc) {

        int horizontalOffset = m_mcListView.getTreeView().m_HorizontalOffset;
        int columnNo; //used only as tmp above the for loops
        //first detect left X location of a column whose width is to be changed
        for (columnNo = 0; columnNo < m_nbOfLeftColumns; columnNo++) {
            horizontalOffset += ((ColumnAttributes) m_leftTitles
                    .elementAt(columnNo)).getWidth();
            // A border grabs within 2 pixels on either side of the column edge.
            if (xloc > horizontalOffset - 3 && xloc < horizontalOffset + 3) {
                m_borderNo = -(columnNo + 1);
                return true;
            }
        }
        // The border after Name and the borders between right columns are only resizable when
        // right columns exist, and the right edge of the last right column is never grabbed.
        if (m_nbOfRightColumns > 0) {
            horizontalOffset += m_mcListView.getNameWidth();
            if (xloc > horizontalOffset - 3 && xloc < horizontalOffset + 3) {
                m_borderNo = 0;
                return true;
            }
            //now check columns on right
            for (columnNo = 0; columnNo < m_nbOfRightColumns - 1; columnNo++) {
                horizontalOffset += ((ColumnAttributes) m_rightTitles
                        .elementAt(columnNo)).getWidth();
                if (xloc > horizontalOffset - 3 && xloc < horizontalOffset + 3) {
                    m_borderNo = columnNo + 1;
                    return true;
                }
            }
        }
        return false;

    }

    /**
     * Dragging moves width between the two columns next to the border, keeping the total width
     * constant. The column that shrinks is clamped at its minimum: for example, a width of 60 with
     * a minimum of 20 caps a drag at 40 pixels.
     */
    public void mouseDragged(MouseEvent e) {
         
        int xLoc = e.getX();
        int dragDistance = xLoc - m_mouseX;
        if(!m_dragging || dragDistance == 0)
            return;
        
        Vector columns;  // columns vector on left or right (recognized by m_borderNo)
        int col1;        // index of the column left of the dragged border (beginning with 1 !)
        int col2;        // index of the column right of the dragged border (beginning with 1 !)

        if(m_borderNo < 0) { //drag the border of a left column
            columns = m_leftTitles;
            col1 = -m_borderNo;
            // The outermost left border sits beside Name, so Name (index 0) takes the other side
            // of the drag.
            if(col1 < m_nbOfLeftColumns)
                col2 = col1 + 1;
            else
                col2 = 0;    // to be interpreted as on Name column
        } else {    //drag the border of a right column
            columns = m_rightTitles;
            col1 = m_borderNo;
            // Right borders have index 0 at the Name border, so col1 0 means Name grows or shrinks
            // there.
            col2 = col1 + 1;
        }
        
        int incDecCol;   // the column index which width is decreased
        
        if(dragDistance < 0)
            incDecCol = col1;
        else
            incDecCol = col2;
        
        int w1;  // current width of the column which width is decreased
        int wRes;  // minimum resulting width of the column which width is decreased

        if(incDecCol == 0) {
            w1 = m_mcListView.getNameWidth();
            wRes = m_mcListView.getTreeView().getMinNameWidth();
        } else {
            w1 = ((ColumnAttributes)columns.elementAt(incDecCol - 1)).getWidth();
            wRes = ColumnAttributes.getMinColumnWidth();
        }
        
        int maxDelta = w1 - wRes;//maximum delta for increase of dragged-out column size
        if( Math.abs(dragDistance) > maxDelta) {
            if(dragDistance < 0)
                dragDistance = -maxDelta;
            else
                dragDistance = maxDelta;
        }
        if(Math.abs(dragDistance) > 0) {
            ColumnAttributes colAttr;
            
            if(col1 == 0)
                m_mcListView.setNameWidth(m_mcListView.getNameWidth() + dragDistance);
            else {
                colAttr = ((ColumnAttributes)columns.elementAt(col1 - 1));
                colAttr.setWidth(colAttr.getWidth() + dragDistance);
            }
            if(col2 == 0)
                m_mcListView.setNameWidth(m_mcListView.getNameWidth() - dragDistance);
            else {
                colAttr = ((ColumnAttributes)columns.elementAt(col2 - 1));
                colAttr.setWidth(colAttr.getWidth() - dragDistance);
            }

            repaint();
            m_mcListView.getTreeView().repaint();
            // The anchor advances only when width actually moved, so a clamped drag does not
            // accumulate distance.
            m_mouseX = xLoc;
        }
    }

    public void mouseMoved(MouseEvent e) {
        if (mouseIsOverColumnBorder(e.getPoint().x)) {
            setCursor(Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR));
        } else {
            setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        }
    }

    /* Unused mouse handlers in impl */
    public void mouseClicked(MouseEvent e) {
    }

    public void mouseEntered(MouseEvent e) {
    }

    public void mouseExited(MouseEvent e) {
    }

    /**
     * Each focus gain moves the keyboard column one step. Column numbers run lowestColumnNo..-1
     * for left columns, 0 for Name, 1..highestColumnNo for right ones, but the visual order is -1,
     * -2, ..., lowest, 0, 1, .... With two left and two right columns, forward Tab visits -1, -2,
     * 0, 1, 2 and Shift+Tab visits 2, 1, 0, -2, -1.
     */
    public void focusGained(FocusEvent event) {
        if (m_columnNoPressed == Integer.MAX_VALUE)
            m_columnNoPressed = (m_shiftPressed ? m_highestColumnNo
                    : m_leftMostColumnNo);
        else if (m_shiftPressed) {
            if (m_columnNoPressed > 0)
                m_columnNoPressed--;
            else
                m_columnNoPressed = (m_columnNoPressed == 0 ? m_lowestColumnNo
                        : m_columnNoPressed + 1);
        } else {
            if (m_columnNoPressed >= 0)
                m_columnNoPressed++;
            else
                m_columnNoPressed = (m_columnNoPressed == m_lowestColumnNo ? 0
                        : m_columnNoPressed - 1);
        }
        m_tabPressed = false;
        m_shiftPressed = false;
        repaint();
    }

    /**
     * While more columns remain in the Tab direction, focus is taken back so focusGained advances
     * one column; at the last column the selection is cleared and focus is allowed to leave.
     */
    public void focusLost(FocusEvent e) {
        if (m_columnNoPressed < m_highestColumnNo && m_tabPressed
                && !m_shiftPressed || m_columnNoPressed != m_leftMostColumnNo
                && m_tabPressed && m_shiftPressed)
            requestFocus();
        else {
            m_columnNoPressed = Integer.MAX_VALUE;
            repaint();
        }
    }

} // class McTitleView
