package com.ibm.commerce.collaboration.livehelp.st.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.Enumeration;
import java.util.Vector;

/**
 * This is an implementation of a menu bar that paints itself. The
 * selection is performed by the keyboard and the mouse.
 */
public class PanelMenuBar extends Component implements MouseMotionListener,
		MouseListener, FocusListener, KeyListener {

	/**
	 * Holds the PopupMenu objects in display order; an element's index is the value kept in
	 * currentMenu.
	 */
	private Vector menuList = new Vector();

	/**
	 * Left x offsets of each label plus one trailing entry for the total width, so entry i+1 minus
	 * entry i is the width of menu i.
	 */
	private int[] menuLocationList;

	private Dimension menuDimension;

	Component parent;

	//	padding between the text and the
	// rectangle
	private final int TEXT_PADDING = 8;

	//	gap between the rectangle and the
	// component
	private final int VERTICAL_GAP = 2;

	//	background color
	private Color bkColor = SystemColor.menu;

	//	background color of the selected rectangle
	private Color selectedBkColor = SystemColor.menu;

	//	the current menu being selected
	int currentMenu = -1;

	/**
	 * Constructor for PanelMenuBar.
	 */
	public PanelMenuBar(Component parent) {
		this.parent = parent;
		addMouseListener(this);
		addMouseMotionListener(this);
		addFocusListener(this);
		addKeyListener(this);
	}

	/**
	 * Add a predefined popup menu to the menu.
	 * 
	 * @param m
	 *            abstract menu
	 */
	public synchronized Menu add(Menu m) {
		//	convert the menu to a popup
		//	menu
		PopupMenu popupMenu = new PopupMenu(m.getLabel());
		// Adding an item to the popup takes it out of m, so index 0 is always the next unmoved
		// item and the loop ends once m is empty.
		while (m.getItemCount() > 0) {
			MenuItem menuItem = m.getItem(0);
			popupMenu.add(menuItem);
		}
		//	set the shortcut
		popupMenu.setShortcut(m.getShortcut());

		//	add the popup menu to the parent
		parent.add(popupMenu);
		// The popup returned is the one stored and shown, not the Menu passed in.
		menuList.addElement(popupMenu);
		// A bar already sized gets its sizes worked out again, so the new menu is painted and hit.
		if (menuDimension != null)
			calcMenuDimension();
		return popupMenu;

	}

	/**
	 * Recalculate the internal dimension of the menu.
	 */
	private void calcMenuDimension() {
		Font font = getFont();
		if (font != null) {
			// Two menus labelled 30 and 40 pixels wide give offsets {0, 46, 102}, with 2 *
			// TEXT_PADDING = 16 added to each label.
			menuLocationList = new int[menuList.size() + 1];
			int i = 0, x = 0;
			FontMetrics fontMetrics = getFontMetrics(font);
			for (Enumeration menu = menuList.elements(); menu.hasMoreElements();) {
				menuLocationList[i++] = x;
				String string = ((Menu) menu.nextElement()).getLabel();
				x += fontMetrics.stringWidth(string) + 2 * TEXT_PADDING;
			}
			menuLocationList[i] = x;
			// The height is the font height plus 6 pixels of gap and 2 for the two border lines
			// drawn at the bottom by paint.
			int y = fontMetrics.getHeight() + 3 * VERTICAL_GAP + 2;
			menuDimension = new Dimension(x, y);
		} else
			//	font is null
			menuDimension = new Dimension(0, 0);
	}

	/**
	 * @see FocusListener
	 */
	//	when the focus is gained
	public void focusGained(FocusEvent e) {
		//	use the current position if available
		if (currentMenu==-1)
			currentMenu = 0;
		Rectangle r = getBounds();
		repaint();
	}

	/**
	 * @see FocusListener
	 */
	//	when the focus is lost
	public void focusLost(FocusEvent e) {
		//	remove all the menus
		Enumeration menuEnum = menuList.elements();
		while (menuEnum.hasMoreElements()) {
			PopupMenu popupMenu = (PopupMenu) menuEnum.nextElement();
			// Each popup is removed from its peer so that no menu stays open after the bar loses
			// focus.
			popupMenu.removeNotify();
		}
		//	clear the selection
		currentMenu = -1;
		repaint();
	}

	/**
	 * Get the menu at a specific index. Index starts at 0.
	 * 
	 * @param index
	 *            the index of a menu
	 */
	public Menu getMenu(int index) {
		return (Menu) menuList.elementAt(index);
	}

	/**
	 * Return the menu index based on x-coordinate of the menu
	 * 
	 * @param x
	 *            the X coordinate
	 */
	private int getMenuAt(int x) {
		int index = -1;
		// Points at or past the total width give -1, so a press to the right of the labels clears
		// the selection.
		if (menuLocationList != null && x < menuDimension.width) {
			for (int i = menuLocationList.length - 1; i >= 0; i--) {
				// A strict comparison means x equal to an offset goes to the menu on its left, and
				// x = 0 returns -1.
				if (x > menuLocationList[i]) {
					index = i;
					break;
				}
			}
		}
		return index;
	}

	/**
	 * Return the menu count.
	 */
	public int getMenuCount() {
		return menuList.size();
	}

	/**
	 * @see Component#getMinimumSize()
	 */
	public Dimension getMinimumSize() {
		// The sizes are worked out on first use, and again by add for each menu added after that.
		if (menuDimension == null)
			calcMenuDimension();
		return menuDimension;
	}

	//	get the preferred size
	public Dimension getPreferredSize() {
		return getMinimumSize();
	}

	//	always focus traversable
	public boolean isFocusTraversable() {
		return true;
	}

	/**
	 * @see KeyListener
	 */
	//	when the key is pressed
	public void keyPressed(KeyEvent e) {
	}

	/**
	 * @see KeyListener
	 */
	//	when the key is released
	public void keyReleased(KeyEvent e) {
		System.out.println("Key released");
		// currentMenu is -1 when no menu is selected, and with no menus an index of 0 is outside the
		// list, so no menu is shown then.
		if ((e.getKeyCode() == KeyEvent.VK_DOWN
			|| e.getKeyCode() == KeyEvent.VK_SPACE
			|| e.getKeyCode() == KeyEvent.VK_ENTER)
			&& currentMenu >= 0 && currentMenu < menuList.size()) {
			//	show the selected menu
			//	get the menu and
			PopupMenu popupMenu = (PopupMenu) menuList.elementAt(currentMenu);
			// display the popup menu
			update(getGraphics());
			Rectangle r = getBounds();
			// The popup opens on the parent at the left edge of the selected label, just below the
			// bar.
			popupMenu.show(parent, menuLocationList[currentMenu], menuDimension.height);
			//	paint the selected menu
			repaint();

		} else if (
			e.getKeyCode() == KeyEvent.VK_LEFT
				|| e.getKeyCode() == KeyEvent.VK_RIGHT) {
			//	decrement the menu
			if (e.getKeyCode() == KeyEvent.VK_LEFT) {
				currentMenu--;
				// Left stops at the first menu and right stops at the last; the selection does not
				// wrap around.
				if (currentMenu < 0)
					currentMenu = 0;
			}
			//	increment the menu
			else {
				currentMenu++;
				if (currentMenu > menuList.size() - 1)
					currentMenu = menuList.size() - 1;
			}
			Rectangle r = getBounds();
			repaint();
		}
	}

	/**
	 * @see KeyListener
	 */
	//	when the key is typed
	public void keyTyped(KeyEvent e) {
	}

	/**
	 * @see MouseListener
	 * */
	//	When the button is just clicked.
	public void mouseClicked(MouseEvent e) {
	}

	/**
	 * @see MouseMotionListener
	 */
	//	dragged mouse
	public void mouseDragged(MouseEvent e) {
	}

	/**
	 * @see MouseListener
	 */
	//	enter the component
	public void mouseEntered(MouseEvent e) {
	}

	/**
	 * @see MouseListener
	 */
	//	exits the component
	public void mouseExited(MouseEvent e) {
	}

	/**
	 * @see MouseMotionListener
	 */
	//	the mouse has move on a component
	public void mouseMoved(MouseEvent e) {
	}

	/**
	 * @see MouseListener
	 */
	public void mousePressed(MouseEvent e) {
		int y = e.getPoint().y;
		//	remove all the menus on the stack
		if (y >= menuDimension.height) {
			Enumeration menuEnum = menuList.elements();
			while (menuEnum.hasMoreElements()) {
				PopupMenu popupMenu = (PopupMenu) menuEnum.nextElement();
				popupMenu.removeNotify();
			}
			//	clear the selection
			currentMenu = -1;
			repaint();
		} else {
			int x = e.getPoint().x;
			// getMenuAt may return -1, and then mouseReleased shows no popup.
			currentMenu = getMenuAt(x);
			repaint();
		}
	}

	/**
	 * @see MouseListener
	 */
	//	when the mouse released
	public void mouseReleased(MouseEvent e) {
		//	check if the menu is hit
		if (-1 != currentMenu) {
			//	show the popup menu
			//	get the menu and
			PopupMenu popupMenu = (PopupMenu) menuList.elementAt(currentMenu);
			// display the popup menu
			update(getGraphics());
			Rectangle r = getBounds();
			popupMenu.show(parent, menuLocationList[currentMenu], menuDimension.height);
			//	paint the selected menu
			repaint();
			// Focus is requested so that the arrow keys move the selection after a mouse
			// selection.
			requestFocus();
		}
	}

	//	paint the menu labels, the selection and the bottom border
	public void paint(Graphics g) {
		Enumeration enumeraion = menuList.elements();
		int i = 0;
		Font font = getFont();
		Rectangle r = getBounds();
		// Nothing is drawn until the sizes have been computed through getMinimumSize.
		while (menuLocationList != null && enumeraion.hasMoreElements()) {
			Color rectColor = bkColor, fontColor = SystemColor.menuText;
			//	paint the rectangle
			if (i == currentMenu) {
				//	paint the outer rectangle
				rectColor = SystemColor.textHighlight;
				fontColor = SystemColor.textHighlightText;
				g.setColor(rectColor);
				// The highlight is inset 2 pixels on each side so it stays clear of the border
				// lines at the bottom.
				g.fillRect(
					menuLocationList[i] + 2,
					2,
					menuLocationList[i + 1] - menuLocationList[i] - 5,
					menuDimension.height - 5);
			}
			//	paint the string
			Menu menu = (Menu) enumeraion.nextElement();
			g.setColor(fontColor);
			g.drawString(
				menu.getLabel(),
				menuLocationList[i++] + TEXT_PADDING,
				getFontMetrics(font).getAscent() + VERTICAL_GAP);
		}

		g.setColor(SystemColor.windowBorder);
		// Two lines at the bottom, a border colour over white, give the bar a raised edge.
		g.drawLine(0, r.height - 2, getBounds().width, r.height - 2);
		g.setColor(Color.white);
		g.drawLine(0, r.height - 1, getBounds().width, r.height - 1);
	}
}
