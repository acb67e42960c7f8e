package com.pelrara.sametime.guiutils.tree;

import java.awt.Color;
import java.awt.Font;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.util.Vector;

/**
 * Display data for one tree row. The key identifies the node, and value is the text shown.
 */
public class TreeNode {

    /**
     * Keeps the left data for the node
     */
    protected Vector m_leftData;

    /**
     * Keeps the right data for the node
     */
    protected Vector m_rightData;

    /**
     * The size of the left data vector
     */
    protected int m_leftCount = 0;

    /**
     * The size of the right data vector
     */
    protected int m_rightCount = 0;

    /**
     * Indicates if node is expanded
     */
    private boolean expanded = true;

    /**
      * Icon for the node (left)
      */
    protected Image m_icon;

    /**
     * The description of the node
     */
    protected String m_value;

    /**
     * The node's key
     */
    protected Object m_key = null;

    /*
     * Indicates if the node is selected
     */
    private boolean selected = false;

    /**
     * The invisible bounding rectangle for the node (used for
     * selection etc')
     */
    protected Rectangle m_area = new Rectangle();

    /**
     * Static objects determining the node graphics
     */
    protected static Font font = new Font("Dialog", Font.PLAIN, 12);
    /**
     * Colors and font are static, so changing them affects every node.
     */
    protected static Color background = SystemColor.window;
    protected static Color foreground = Color.black;
    /**
     * These capture the initial values when the class loads. They do not follow later changes to
     * foreground or background.
     */
    protected static Color defaultForeground = foreground;
    protected static Color defaultBackground = background;

    /**
     * Gets the node's level in the tree
     */
    protected int getLevel() 
    {
        // Always 0 in this class.
        return 0;
    }

    /**
     * Gets the node's text color (selected or not selected)
     */
    protected Color getForeground() 
    {
        // Selection swaps the colors: selected text uses the background color, and the selected
        // row uses the foreground color.
        return  selected ? background : foreground;
    }

    /**
     * Get the node's key
     */
    public Object getKey() 
    {
        return m_key;
    }

    /**
     * Sets the nodes key
     * 
     * @param newKey the node's key
     */
    public void setKey(Object newKey) 
    {
        m_key = newKey;
    }

    /**
     * Sets node's bounds
     */
    protected void setArea(int x, int y, int w, int h) 
    {
        m_area.x = x;
        m_area.y = y;
        m_area.width = w;
        m_area.height = h;
    }

    /**
     * Compares key and value with another node
     */
    public boolean equals(TreeNode node) 
    {
        // This overloads equals rather than overriding equals(Object), so Vector lookups and calls
        // through an Object reference never reach it. It throws if node's key or value is null.
        if (node.m_key.equals(m_key) && node.m_value.equals(m_value)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns vector of objects (StringPair, strings, numbers, figures etc') 
     * containing right side data of the node stored in the model
     * 
     * @return A vector containing the right data
     */
    public Vector getRightData() 
    {
        return m_rightData;
    }

    /**
     * Returns the node's font
     * 
     * @return The nodes font
     */
    protected Font getFont() {
        return font;
    }

    /**
     * Returns vector of objects (StringPair, strings, numbers, figures etc') 
     * containing left side data of the node stored in the model
     * 
     * @return A vector containing the left data
     */
    public Vector getLeftData() 
    {
        return m_leftData;
    }

    public void setIcon(Image im) {
        m_icon = im;
    }

    /**
     * Tests if a point on screen is contained in the node's area
     * 
     * @param point The point to be tested
     * @return true/false - if the point is contained in the node's area
     */
    protected boolean contains(Point point) 
    {
        return m_area.contains(point);
    }

    /**
     * Returns whether selected
     * 
     * @return whether selected
     */
    protected boolean isSelected() 
    {
        return selected;
    }

    /**
     * Returns the default node's background color or the selected color
     */
    protected Color getBackground() 
    {
        return  selected ? foreground : background;
    }

    /**
     * Returns if the node is expanded or collapsed
     * 
     * @return whether expanded
     */
    protected boolean isExpanded() {
        return expanded;
    }

    /**
     * constructor
     * 
     * @param key        The node's key (identifier)
     */
    protected TreeNode(Object key, String value, Image icon, Vector left, Vector right) 
    {
        this(key, value, icon);
        // A null left or right becomes an empty vector. Nodes built with the shorter constructors
        // keep both vectors null.
        if (left == null) {
            left = new Vector();
        }
        // The counts are snapshots taken at construction. They do not track later changes to the
        // vectors.
        m_leftCount = left.size();
        if (right == null) {
            right = new Vector();
        }
        m_rightCount = right.size();
        m_leftData = left;
        m_rightData = right;
    }

    protected TreeNode(Object key, String value, Image icon) 
    {
        this(key, value);
        this.m_icon = icon;
    }

    protected TreeNode(Object key, String value) 
    {
        this.m_key = key;
        this.m_value = value;
    }

    public String getValue() 
    {
        return m_value;
    }

    protected void setSelected(boolean selected) 
    {
        this.selected = selected;
    }

    public void setExpanded(boolean expanded) 
    {
        this.expanded = expanded;
    }

    public void setValue(String someValue) 
    {
        m_value = someValue;
    }

    public String getDescription() 
    {
        // Returns the same string as getValue.
        return m_value;
    }
}
