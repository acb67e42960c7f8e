package com.pelrara.sametime.guiutils.tree;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Per-column settings: shown attributes, order, width, sorter, content provider and tooltip.
 */
public class ColumnAttributes
{
    // the attributes of the objects displayed under the column
    private java.util.Hashtable attributes    = new java.util.Hashtable();

    // the pseudoOrder is a number from 1 to n.
    // 1 for the first left column
    // -1 for the first right column
    // 2 for the second left column
    // -2 for the second right column
    // ....
    private int           pseudoOrder;

    private ContentProvider provider;
    private Sorter          sorter          = new DefaultSorter();

    /**
     * Shared by every column. Changing it affects only later setWidth calls; existing widths are
     * not clamped again.
     */
    private static int        minColumnWidth  = 30;

    private int        width;
    private String     tooltipText;

    public String   getTooltipText() {
        return tooltipText;
    }

    /**
     * set the width of the column, never below the minimum column width
     * @param width  the width to be set
     */
    protected void setWidth(int width) {
        this.width = width;
        // Example: with the minimum at 30, setWidth(10) stores 30.
        if (this.width < minColumnWidth) this.width = minColumnWidth;
    }

    protected int  getWidth() {
        return width;
    }

    /**
     * Attributes are stored as Integer keys, so duplicates in the constructor array collapse into
     * one.
     */
    public boolean containsAttribute(int attribute) {
        return attributes.containsKey(new Integer(attribute));
    }

    /**
     * retrieve the real order of the column
     *
     * @param rightTitles	the titles of the right columns
     */
    public int getRealOrder(Vector rightTitles)
    {
        int realOrder   = 1;
        // A column already in rightTitles gets order 1, negated when its pseudoOrder is negative.
        if ((rightTitles != null) && (rightTitles.indexOf(this) == -1))
        {
            int pseudoOrder = Math.abs(this.pseudoOrder);
            Enumeration titles = rightTitles.elements();
            // Counting stops at the first right title with a larger absolute pseudoOrder. Example:
            // pseudoOrder 2 and right titles -1, -3 give 2.
            while (titles.hasMoreElements() && (Math.abs(((ColumnAttributes)titles.nextElement()).pseudoOrder) <= pseudoOrder)) {
                realOrder++;
            }
        }
        if (this.pseudoOrder < 0)
            realOrder = -realOrder;
        return realOrder;
    }

    public static void setMinColumnWidth(int width) {
        minColumnWidth = width;
    }

    public static int  getMinColumnWidth()	{return minColumnWidth;}

    /**
     * Set the sorter for this column
     *
     * @param sorter  the sorter to be set
     */
    public void setSorter(Sorter sorter) {
        this.sorter = sorter;
    }

    /**
     * Retrieve the sorter for this column
     *
     * @return the sorter of this column
     */
    public Sorter getSorter() {
        return sorter;
    }

    public ContentProvider getProvider() {
        return provider;
    }

    /**
     * Construct a ColumnAttributes
     *
     * @param attributes    the list of attributes to be displayed under this column
     * @param originOfOrder the pseudo order of the column
     */
    public ColumnAttributes(int attributes[], int originOfOrder, ContentProvider provider)
    {
        // Starts at the current minimum width.
        this(attributes, originOfOrder, provider, minColumnWidth);
    }

    public ColumnAttributes(int attributes[], int originOfOrder, ContentProvider provider, int width)
    {
        this.pseudoOrder = originOfOrder;
        this.provider   = provider;
        setWidth(width);

        // A null attribute array leaves the column with no attributes.
        for (int i = 0; (attributes != null) && (i < attributes.length); i++) {
            Integer objAttribute = new Integer(attributes[i]);
            this.attributes.put(objAttribute, objAttribute);
        }
    }

    public int	getPseudoOrder() {
        return pseudoOrder;
    }

    public void setTooltipText(String tooltipText) {
        this.tooltipText = tooltipText;
    }
}
