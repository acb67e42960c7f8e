package com.pelrara.sametime.guiutils.tree;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ComponentEvent;
import java.util.Vector;

/**
 * The container class for the whole tree view.
 *
 */
public class McListView extends java.awt.Panel
        implements com.pelrara.sametime.gdk.tooltip.STToolTip, java.awt.event.ComponentListener
{
    /**
     * the width in pixels of the border around the listview; 0 if unbordered
     */
    private int     borderWidth;

    private TreeView        treeView;
    private McTitleView     titleView;

    /**
     * Set the treeview associated to this listview
     */
    public void setTreeView(TreeView treeView) {
        this.treeView = treeView;
    }

    public TreeView getTreeView() {
        return treeView;
    }

    public int getNbOfLeftColumns() {
        return nbOfLeftColumns;
    }

    // the next two integers contains the numbers of the columns, on the right and on the left, without taking into
    // account the size of the tree
    private int nbOfLeftColumns = 0, nbOfRightColumns = 0;

    /**
     * retrieve the width of the columns
     */
    protected int getColumnsWidth()
    {
        int   width = 0;
        java.util.Enumeration leftColumns	= titleView.getLeftTitles().elements();
        java.util.Enumeration rightColumns	= titleView.getRightTitles().elements();

        while (leftColumns.hasMoreElements())
            width	+= ((ColumnAttributes)leftColumns.nextElement()).getWidth();

        while (rightColumns.hasMoreElements())
            width	+= ((ColumnAttributes)rightColumns.nextElement()).getWidth();

        return width;
    }

    /**
     * Always hover based; setHoverBased ignores its argument.
     */
    public boolean isHoverBased() {return true;}
    public void	   setHoverBased(boolean hoverBased) {;}

    // STTooltip specific methods
    public Vector getToolTipComponents()
    {
        // Tree components are appended to the Vector obtained from the title view.
        Vector toolTipComponents = titleView.getToolTipComponents();

        if (treeView != null)
        {
            Vector treeComponents = treeView.getToolTipComponents();
            for(int i=0; i<treeComponents.size(); i++)
                toolTipComponents.addElement(treeComponents.elementAt(i));
            return toolTipComponents;
        }
        else
            return toolTipComponents;
    }

    public void setToolTipText(Component c, String s){}

    /**
     * Only the title view and tree view give tooltips; any other component gets null.
     */
    public String getToolTipText(Component c, Point p){
        String tooltip = null;

        if (c == titleView){
            tooltip = titleView.getToolTipText(c, p);
        } else if (c == treeView)
        {
            tooltip = treeView.getToolTipText(c, p);
        }

        return tooltip;
    }
    // STTooltip specific methods (end)

    /**
     * Construct the listview.
     *
     * @param hasBorder if true adds a shaded border around the listview
     * @param leftColumnTitles a vector of the header information of the columns. Each element of the
     * vector is of class ColumnAttribute. If this parameter is set to null, no columns are displayed.
     * @param rightColumnTitles a vector of the header information of the columns. Each element of the
     * vector is of class ColumnAttribute. If this parameter is set to null, no columns are displayed.
     * Each left colulnm and right column has to provide a origin of the order. See the description of
     * ColumnAttributes.
     */
    public McListView(boolean hasBorder, Vector leftColumnTitles, Vector rightColumnTitles)
    {
        borderWidth	= (hasBorder) ? 2 : 0;
        setLayout(new java.awt.BorderLayout());

        // A null vector counts as no columns.
        if (leftColumnTitles == null)
            leftColumnTitles	= new Vector();
        nbOfLeftColumns	= leftColumnTitles.size();

        if (rightColumnTitles == null)
            rightColumnTitles	= new Vector();
        nbOfRightColumns	= rightColumnTitles.size();

        // setTreeView must be called before the panel is sized or resized, because getMinimumSize
        // and componentResized read treeView.
        titleView = new McTitleView(this, leftColumnTitles, rightColumnTitles);
        add(titleView, java.awt.BorderLayout.NORTH);
        addComponentListener(this);
    }

    public McListView(boolean hasBorder)
    {
        this(hasBorder, null, null);
    }

    /**
     * retrieve the bordersize in pixels
     */
    protected int getBorderWidth() {
        return borderWidth;
    }

    /**
     * set the width of the tree
     */
    protected void setTreeWidth(int treeWidth)
    {
        treeView.nameColumnWidth = treeWidth;
    }

    /**
     *	Retrieve the width of the tree
     */
    protected int getTreeWidth() {
        return treeView.nameColumnWidth;
    }

    public void componentResized(ComponentEvent e)
    {
        java.awt.Dimension size	= getSize();
        java.awt.Dimension minSize= getMinimumSize();

        // At or below the minimum width, the name column keeps its minimum.
        if (size.width <= minSize.width)
        {
            treeView.nameColumnWidth = treeView.minNameWidth;
        }
        else
        {
            int totalWidth	= size.width - (2 * borderWidth);      // trim the border out
            int treeWidth;

            // This 15 matches the scroll bar allowance in getMinimumSize, so the two must change
            // together.
            totalWidth	       -= 15;                   // get rid of the scroll bar
            // Above the minimum this is always larger than minNameWidth. Example: width 200,
            // border 2, columns 60 gives 200 - 4 - 15 - 60 = 121.
            treeWidth		= totalWidth - getColumnsWidth();
            treeView.nameColumnWidth = treeWidth;
        }

        repaint();
    }

    public void componentMoved(ComponentEvent arg0) {}
    public void componentHidden(ComponentEvent arg0) {}
    public void componentShown(ComponentEvent arg0) {}

    /**
     * Preferred equals minimum, so layouts that honour preferred size give the view only its
     * minimum.
     */
    public Dimension getPreferredSize() {
        return getMinimumSize();
    }

    public java.awt.Dimension getMinimumSize()
    {
        Dimension minSize= new Dimension();
        // Example: border 2, minNameWidth 100, two 30-wide columns gives 4 + 15 + 100 + 60 = 179.
        int       width	 = (2 * borderWidth) + 15 + treeView.minNameWidth + getColumnsWidth();
        // Room for six rows plus the top and bottom border.
        int       height = (2 * borderWidth) + (6 * TreeView.itemHeight);

        minSize.setSize(width,height);
        return minSize;
    }

    public void addColumn(int nodeType, ColumnAttributes attributes)
    {
        // The title view is updated before the tree view, then the counts.
        getTitleView().addColumn(nodeType, attributes);
        getTreeView().addColumn(nodeType);

        // Positive node types count as right columns; zero or negative count as left.
        if (nodeType > 0) {
            nbOfRightColumns++;
        } else {
            nbOfLeftColumns++;
        }
    }

    public Insets getInsets()
    {
        // inset the border inside the treeview
        Insets realInset = (Insets)super.getInsets().clone();

        realInset.top += borderWidth;
        realInset.left+= borderWidth;
        realInset.bottom+= borderWidth;
        realInset.right += borderWidth;

        return realInset;
    }

    /**
     * Retrieve the number of right columns
     */
    public int getNbOfRightColumns() {
        return nbOfRightColumns;
    }

    public McTitleView getTitleView() {
        return titleView;
    }

    public void paint(Graphics g)
    {
        if (borderWidth > 0) {
            // super.getInsets excludes the border, so the rings are drawn inside the border space
            // that getInsets reserves.
            Insets insets       =super.getInsets();
            int    canvasWidth  =getSize().width-insets.left-insets.right;
            int    canvasHeight =getSize().height-insets.top-insets.bottom;

            g.setColor(java.awt.Color.gray);
            for (int i= 0; i < borderWidth; ++i) {
                // Each ring is one pixel further in. The first half are raised; with width 2, ring
                // 0 is raised and ring 1 is sunken.
                g.draw3DRect(i+insets.left, i+insets.top, canvasWidth-2*i-1, canvasHeight-2*i-1,
                        i < (borderWidth/2));
            }
        }
    }
}
