package com.ibm.commerce.collaboration.livehelp.st.gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Panel;
import java.awt.SystemColor;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Class for a window tab
 */

public final class TabPane extends Panel implements MouseListener, FocusListener,
		KeyListener {
	//	the vector of tabs
	private Vector tabs;
	//	flag whether it is poped up
	private boolean poped = false;
	//	name of the tab
	private String name;
	//	container of the tabs
	private ContPane contPane;

	// the container
	private TabsView myContainer =  null;
	
	//	when on current focus
	private boolean onFocus = false;

	/**
	 * Creates a tab pane object. It associates it with a list of tabs and the
	 * tab holder.
	 */
	public TabPane(String name, Vector tabs, ContPane contPane) {
		// Every TabPane made with the same vector joins one group, and only one member of the
		// group is popped at a time.
		this.tabs = tabs;
		this.name = name;
		this.contPane = contPane;
		//	if is the first tab, pop it out
		synchronized (tabs) {
			// Adding the tab and checking the first element happen under one lock on the shared
			// vector, so only the first tab added starts out popped.
			tabs.addElement(this);
			if (tabs.firstElement() == this)
				poped = true;
		}
		//	add the mouse listener
		addMouseListener(this);
		addFocusListener(this);
	}

	/**
	 * Creates a tab pane object. It associates it with a list of tabs and the
	 * tab holder.
	 */
	public TabPane(String name, Vector tabs, ContPane contPane, TabsView tabview) {
		this.tabs = tabs;
		this.name = name;
		this.contPane = contPane;
		// if is the first tab, pop it out
		synchronized (tabs) {
					tabs.addElement(this);
			if (tabs.firstElement() == this)
				poped = true;
		}
		//	add the mouse listener
		addMouseListener(this);
		addFocusListener(this);
		addKeyListener(this);
		// Only this constructor sets a container and adds a key listener, so tabs built with the
		// other constructor ignore the arrow keys.
		myContainer = tabview; 
	}

	/**
	 * @see FocusListener
	 */
	//	Invoked when a component gains the keyboard focus.
	public void focusGained(FocusEvent e) {
				setOnFocus(true);
				repaint();
	}

	/**
	 * @see FocusListener
	 */
	//	Invoked when a component loses the keyboard focus.
	public void focusLost(FocusEvent e) {
				setOnFocus(false);
				repaint();
	}

	/**
	 * @see Panel
	 */
	// get the minimum size
	public Dimension getMinimumSize() {
		// Width is the name plus 15 pixels of margin; paint uses the same width for its outline.
		return new Dimension(
			getFontMetrics(getFont()).stringWidth(name) + 15,
			getFontMetrics(getFont()).getHeight() + 10);
	}

	/**
	 * @see TabPane
	 */
	//	return the name of the tab
	public String getName() {
		return name;
	}

	/**
	 * @see Panel
	 */
	//	return the preferred size
	public Dimension getPreferredSize() {
		return getMinimumSize();
	}

						/**
	 * The tab can always receive the keyboard focus.
	 */	
	public boolean isFocusTraversable() {
		return true;
	}

	/**
	 * @see TabPane
	 */
	//	is the tab on focus
	public boolean isOnFocus() {
		return onFocus;
	}

	/**
	 * @see TabPane
	 */
	//	if the tab is popped up
	public synchronized boolean isPoped() {
		return poped;
	}

	
	/**
	 * Invoked when a key is pressed.
	 */
	public void keyPressed(KeyEvent e) {
        if (myContainer != null)
			switch (e.getKeyCode()) {
				case KeyEvent.VK_LEFT:
				 	// select the previous tab 
					myContainer.setNextTab(false);
					break;
				case KeyEvent.VK_RIGHT: 
					// select the next tab
					myContainer.setNextTab(true);
					break;
				}		

	}

	/**
	 * Invoked when a key is released.
	 */
	public void keyReleased(KeyEvent e) {
		
	}

	/**
	 * Invoked when a key is typed.
	 */
	public void keyTyped(KeyEvent e) {
	}

						/**
	 * @see MouseListener
	 */
	//	Invoked when the mouse button has been clicked (pressed
	//	and released) on a component.
	public void mouseClicked(MouseEvent e) {

		//	set on focus
		setOnFocus(true);
		//	pop me
		pop();
		requestFocus();
	}

	/**
	 * @see MouseListener
	 */
				//	Invoked when the mouse enters a component.
	public void mouseEntered(MouseEvent e) {
	}
	
	/**
	 * @see MouseListener
	 */
	//	Invoked when the mouse exits a component.
	public void mouseExited(MouseEvent e) {
	}
	
	/**
	 * @see MouseListener
	 */
	//	Invoked when a mouse button has been pressed on a component.
	public void mousePressed(MouseEvent event) {
	}


	/**
	 * @see MouseListener
	 */
	//	Invoked when a mouse button has been released on a component.
	public void mouseReleased(MouseEvent e) {
	}

	/**
	 * @see TabPane
	 */
	//	return the exact name of the tab
	public String name() {
		return name;
	}

	/**
	 * @see TabPane
	 * @see Color
	 */
	//	Paints the component
	public synchronized void paint(Graphics g) {
		int width = getFontMetrics(getFont()).stringWidth(name) + 15;
		int height = getSize().height;
		//	when the tab is poped up
		if (poped) {
			g.setColor(Color.white);
			// The popped outline reaches the full height, while an unpopped one stops 2 pixels
			// short, so the active tab looks raised.
			g.drawRoundRect(0, -2, width - 1, height, 5, 5);
			g.setColor(Color.black);
			g.drawLine(width - 2, 0, width - 2, height - 3);
			g.setColor(Color.gray);
			g.drawLine(width - 2, 0, width - 2, height - 4);
			g.setColor(Color.black);
			g.drawLine(width - 1, 0, width - 1, height - 4);

			g.setColor(SystemColor.controlText);
			//	paint the focus rect if on current focus
			if (isOnFocus()) {
				g.setColor(SystemColor.controlShadow);
				g.drawRect(2, 2, width - 5, height - 6);
			}
			g.setColor(SystemColor.controlText);
			// The label baseline is fixed at 15 pixels rather than taken from the font metrics.
			g.drawString(name, 4, 15);

		}
		//	if not poped up
		else {
			g.setColor(Color.white);
			g.drawRoundRect(0, -2, width - 1, height - 2, 5, 5);
			g.setColor(Color.black);
			g.drawLine(width - 2, 0, width - 2, height - 5);
			g.setColor(Color.gray);
			g.drawLine(width - 2, 0, width - 2, height - 6);
			g.setColor(Color.black);
			g.drawLine(width - 1, 0, width - 1, height - 6);

			g.setColor(SystemColor.control);
			// The top line drawn on unpopped tabs joins the title strip's own top line, which only
			// the popped tab leaves open.
			g.drawLine(0, 0, getSize().width - 3, 0);
			g.setColor(SystemColor.controlShadow);
			g.drawLine(0, 0, getSize().width - 2, 0);

			g.setColor(SystemColor.controlText);
			g.drawString(name, 4, 15);

		}
	}

	/**
	 * @see TabPane
	 * @see TabListener
	 */
	//	pop up the current tab and reset all others
	public void pop() {
		//	reset all the others tabs
		if (!poped) {
			// Only the first popped tab found is reset, which is enough while at most one tab is
			// popped.
			synchronized (tabs) {
				Enumeration e = tabs.elements();
				while (e.hasMoreElements()) {
					TabPane tp = (TabPane) e.nextElement();
					if (tp.isPoped()) {
						tp.resetState();
						break;
					}
				}
			}
			poped = true;
			repaint();
			//	tell the container to set the new current tab
			contPane.setTab(name);
		}
	}

	/**
	 * @see TabPane
	 * @see TabListener
	 */
					//	pop up this tab and reset all others without notifying the container
	public void popUp() {
		//	reset all the others tabs
			synchronized (tabs) {
				Enumeration e = tabs.elements();
				while (e.hasMoreElements()) {
					TabPane tp = (TabPane) e.nextElement();
					if (tp.isPoped()) {
						tp.resetState();
						break;
					}
				}
			}
			poped = true;
			repaint();
 	}


	/**
	 * @see TabPane
	 * @see TabListener
	 */
	//	reset the active state and repaint
	public synchronized void resetState() {
		if (poped) {
			poped = false;
			repaint();
		}
	}

	/**
	 * @see TabPane
	 */
	public void setOnFocus(boolean newOnFocus) {
		onFocus = newOnFocus;
	}
}
