package com.pelrara.sametime.gdk;

import java.awt.Button;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.Vector;

/**
 * A grid of labelled buttons, one per item. Pressing a button tells the listeners with an
 * ActionEvent whose source is the item and whose command is its label.
 */
public class Toolbar extends Panel {
	private final int itemWidth;
	private final int itemHeight;
	private final Vector listeners = new Vector();
	private final GridLayout layout;

	public void addListener(ActionListener listener) {
		listeners.addElement(listener);
	}

	public void addItem(final Object item, final String label) {
		// Each button reports the fixed item size as its preferred size, whatever its label's
		// length.
		Button button = new Button(label) {
			public Dimension getPreferredSize() {
				return new Dimension(itemWidth, itemHeight);
			}
		};
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The source is the item, not the button, and the command is the label.
				ActionEvent event = new ActionEvent(item, ActionEvent.ACTION_PERFORMED, label);
				// Delivery runs over a copy, so a listener added during delivery does not disturb
				// this round.
				Enumeration list = ((Vector) listeners.clone()).elements();
				while (list.hasMoreElements()) {
					((ActionListener) list.nextElement()).actionPerformed(event);
				}
			}
		});
		add(button);
	}

	/**
	 * The items fill rows of this many columns.
	 */
	public void setColumns(int columns) {
		// With rows 0 the column count governs and rows are added as needed: 7 items in 3 columns
		// make 3 rows.
		layout.setColumns(columns);
		layout.setRows(0);
		validate();
	}

	public Toolbar(int itemWidth, int itemHeight, int gap) {
		this.itemWidth = itemWidth;
		this.itemHeight = itemHeight;
		// Starts as a single row that takes as many columns as there are items.
		layout = new GridLayout(1, 0, gap, gap);
		setLayout(layout);
	}
}
