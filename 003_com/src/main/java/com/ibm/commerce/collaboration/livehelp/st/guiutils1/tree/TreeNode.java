package com.ibm.commerce.collaboration.livehelp.st.guiutils1.tree;

import java.awt.Color;
import java.awt.Font;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.util.Vector;

/**
 * A drawable tree entry holding a key, a display value, optional icon and optional left and right
 * column data.
 */
public class TreeNode {

	protected static Font FONT;
	protected static Color BACKGROUND = Color.white;
	protected static Color FOREGROUND = SystemColor.textText;
	protected static Color SELECTION_BACKGROUND = SystemColor.textHighlight;
	protected static Color SELECTION_FOREGROUND = SystemColor.textHighlightText;
	
	static {
		// Takes the first name from the toolkit's font list as the shared font, so every node
		// draws with the same font.
		FONT = Font.decode(Toolkit.getDefaultToolkit().getFontList()[0]);
	}
	
	protected Object m_key;
	protected String m_value;
	protected String m_desc;
	protected Image m_icon;
	private boolean m_selected = false;
	protected Rectangle m_area = new Rectangle();
	/**
	 * Nodes start expanded.
	 */
	private boolean m_expanded = true;
	
	/**
	 * Column counts stay 0 and the data vectors stay null unless the five-argument constructor is
	 * used.
	 */
	protected int m_nbOfLeftColumns = 0;
	protected int m_nbOfRightColumns = 0;
	protected Vector m_leftData = null;
	protected Vector m_rightData = null;
	
	/**
	 * Create a new node using the key and the value of the node.
	 */
	public TreeNode(Object key, String value) {
		m_key = key;
		m_value = value;
	}
	
	/**
	 * Create a new node using the key and the value of the node. An icon is specified for this node.
	 */
	public TreeNode(Object key, String value, Image icon) {
		this(key, value);
		m_icon = icon;
	}
	
	/**
	 * Create a new node using the key and the value of the node. An icon is specified for this node and the left and right data of this node.
	 */
	public TreeNode(Object key, String value, Image icon, Vector leftData, Vector rightData) {
		this(key, value, icon);
		// A null vector is replaced by an empty one, so the count becomes 0 and the getters never
		// return null for nodes built this way.
		if (leftData == null) 
			leftData = new Vector();
		m_nbOfLeftColumns = leftData.size();
		if (rightData == null) 
			rightData = new Vector();
		m_nbOfRightColumns = rightData.size();
		m_leftData = leftData;
		m_rightData = rightData;
	}
	
	/**
	 * Create a new node using the key, the value and the meta value (description) of the node.
	 */
	public TreeNode(Object key, String value, String desc) {
		// This constructor does not chain to the others, so the icon and column data keep their
		// defaults.
		m_key = key;
		m_value = value;
		m_desc = desc;
	}
	
	/**
	 * Hit-testing uses the area last stored by setArea.
	 */
	public boolean contains(Point p) {
		return m_area.contains(p);
	}
	
	/**
	 * Overloads rather than overrides Object.equals, so collections still compare by identity.
	 * Throws NullPointerException if the argument, or its key or value, is null.
	 */
	public boolean equals(TreeNode node) {
		if (node.m_key.equals(m_key) == true &&
			node.m_value.equals(m_value) == true) 
		{
			return true;
		}
		return false;
	}
	
	protected Color getBackground() {
		if (m_selected == true) {
			return SELECTION_BACKGROUND;
		}
		return BACKGROUND;
	}
	

	/**
	 * Returns the meta value (description) of the node.
	 */
	public String getDescription() {
		return m_desc;
	}
	
	protected Font getFont() {
		return FONT;
	}

	protected Color getForeground() {
		if (m_selected == true) {
			return SELECTION_FOREGROUND;
		}
		return FOREGROUND;
	}
	
	/**
	 * Returns the key of the node.
	 */
	public Object getKey() {
		return m_key;
	}
	 
	public Vector getLeftData() {
		return m_leftData;
	}
	
	/**
	 * Always 0 here.
	 */
	public int getLevel() {
		return 0;
	}
	
	public int getNbOfLeftColumns() {
		return m_nbOfLeftColumns;
	}
	
	public int getNbOfRightColumns() {
		return m_nbOfRightColumns;
	}
	
	public Vector getRightData() {
		return m_rightData;
	}
	
	public String getValue() {
		return m_value;
	}
	
	public boolean isExpanded() {
		return m_expanded;
	}
	
	public boolean isSelected() {
		return m_selected;
	}
	
	/**
	 * Records where the node was last drawn, for later hit-testing through contains.
	 */
	protected void setArea(int x, int y, int w, int h) {
		m_area.x = x;
		m_area.y = y;
		m_area.width = w;
		m_area.height = h;
	}
	
	public void setExpanded(boolean state) {
		m_expanded = state;
	}
	
	/**
	 * Set the icon to be displayed for this node.
	 * 
	 * @param  icon  the new icon.
	 */
	public void setIcon(Image icon) {
		m_icon = icon;
	}
	
	/**
	 * Set the key of the node.
	 */
	public void setKey(Object key) {
		m_key = key;
	}
	
	protected void setSelected(boolean state) {
		m_selected = state;
	}
	
	/**
	 * Set the value of the node.
	 * 
	 * @param  newValue  the new value.
	 */
	public void setValue(String newValue) {
		m_value = newValue;
	}
	
}
