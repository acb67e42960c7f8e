/*
 * Shows one panel at a time in a ContPane in the centre, above a strip of TabPane tabs that share
 * the m_tabs vector. addTab registers a TabService view under a name and adds its tab. Left and
 * right keys, on the strip or on a tab, go through setNextTab to setTab, which raises the matching
 * tab and tells the ContPane. tabChanged, the callback registered with the ContPane, moves
 * lostFocus and gainedFocus between services and records m_currentTab. Names are compared with ==,
 * so lookups need the same String instance, not merely equal text.
 */
package com.ibm.commerce.collaboration.livehelp.st.gui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Panel;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class TabsView extends Panel implements TabListener {
	
	private static FontMetrics fm = Toolkit.getDefaultToolkit().getFontMetrics (new Font("Dialog", Font.PLAIN, 12));

	ContPane m_contPane;
	TabPane  m_tabPane; 
	TabListener m_listener;
	Panel m_tabsTitlePane;
	Vector m_tabs;
	String m_currentTab; 
	Hashtable m_tabToPanel;

	public TabsView() {
		super();
		setLayout(new BorderLayout());
		m_tabsTitlePane = 
			new Panel() {
				public void paint(Graphics g) {
					int width = getSize().width;
					g.setColor(SystemColor.control);
					g.drawLine(0, 0, width - 3, 0);
					g.setColor(SystemColor.controlShadow);
					g.drawLine(0, 0, width - 2, 0);
				}
				public boolean isFocusTraversable() {
					return true;
				}
			};
		m_tabsTitlePane.setLayout (new FlowLayout(FlowLayout.LEFT, 0, 0));

		m_tabs = new Vector();
		m_tabToPanel = new Hashtable();
		m_contPane = new ContPane();
		m_contPane.addTabListener(this);

		add("Center", m_contPane);
		add("South", m_tabsTitlePane);

		// Focus on the strip shows or clears the focus mark on the current tab only.
		m_tabsTitlePane.addFocusListener (new FocusAdapter() {
							public void focusGained (FocusEvent evt) {
								setTabFocus(true);
							}
							public void focusLost (FocusEvent evt) {
								setTabFocus(false);
								}
						});

		m_tabsTitlePane.addKeyListener (new KeyAdapter() {
							public void keyPressed (KeyEvent e) {
								switch (e.getKeyCode()) {
									case KeyEvent.VK_LEFT:
										setNextTab(false);
										break;
									case KeyEvent.VK_RIGHT: 
										setNextTab(true);
										break;
								}
							}
						});
	}

	
	public void addTab(String name, TabService tabPanel) {
		m_contPane.add (name, tabPanel.getView());	
		// The first tab added becomes current, which matches TabPane raising the first element of
		// the shared vector.
		if (m_tabToPanel.size() == 0 )
			m_currentTab = name;
		m_tabToPanel.put(name, tabPanel);

		m_tabPane =new TabPane(name, m_tabs, m_contPane, this);
		m_tabsTitlePane.add(m_tabPane);	
	}

	/**
	 * Add a listener to the list
	 */
	public synchronized void addTabListener(TabListener listener) {
			m_contPane.addTabListener (listener);
	}	

	public String getCurrentTab() {
		return m_currentTab;
	}

	/**
	 * Remove the listener from the list
	 */
	public synchronized void removeTabListenerListener(TabListener listener) {
		m_contPane.removeTabListenerListener (listener);
	} 

	/**
	 * Tabs A, B, C with B current: A sets sName1, B sets sName2, C sets sName3 and stops, so true
	 * gives C and false gives A. At the first or last tab the choice stays on the current tab, and
	 * an unmatched current name changes nothing.
	 */
	public void setNextTab(boolean direction) {
		if (!m_tabs.isEmpty()) {
			Enumeration e = m_tabs.elements();
			
			// get names of the previous, current and next tab
			String sName1 = null;
			String sName2 = null;
			String sName3 = null;
			String sName4 = null;
			while (e.hasMoreElements()) {
				TabPane tp = (TabPane) e.nextElement();
				if (tp.name() == m_currentTab) {
					sName2 = m_currentTab;
					if (sName1 == null)
						sName1 = m_currentTab;
				} else {
					if (sName2 != null)  { 
						sName3 = tp.name();
							break;
					}
						sName1 = tp.name();
				}
			}
		
			if (sName2 != null) {
				if (direction) {
					// get the next
					if (sName3 == null) 
						sName3 = sName2;
						sName4 = sName3;
				} else
						sName4 = sName1;

				setTab(sName4);
			}
		}
	}
				
	public void setTab(String tab) {

		//	find the tab pane and pop it up.
		Enumeration e = m_tabs.elements();
		// popUp raises the tab without calling ContPane, so ContPane is told only once, at the
		// end.
		while (e.hasMoreElements()) {
			TabPane tp = (TabPane) e.nextElement();
			if (tp.name() == tab) {
				tp.setOnFocus(true);
				tp.popUp();
				break;
			}
		}
		m_contPane.setTab(tab); 
	}


	public void setTabFocus(boolean onFocus) {
		//	find the current tab pane and update its focus state.
		Enumeration e = m_tabs.elements();
		while (e.hasMoreElements()) {
			TabPane tp = (TabPane) e.nextElement();
			if (tp.name() == m_currentTab) {
				tp.setOnFocus (onFocus);
				tp.repaint();
				break;
			}
		}
	}

	/**
	 * The same name returns early, so a service never gets lostFocus and gainedFocus together;
	 * both names must have been added with addTab, since get gives null otherwise.
	 */
	public void tabChanged(String name) {
		if (name == m_currentTab)
			return; 
		((TabService)m_tabToPanel.get(m_currentTab)).lostFocus();
		((TabService)m_tabToPanel.get(name)).gainedFocus();
		m_tabsTitlePane.requestFocus();
		m_currentTab = name; 
	}
}
