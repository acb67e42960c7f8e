/*
 * TableHeader draws the column titles and lets the user drag column borders to resize columns.
 * adjustWidths turns widths into cumulative right-edge sensor positions. x is the horizontal
 * scroll offset, added to mouse coordinates to map them into column space. Pressing within 5 px of
 * a border picks it as the runner, dragging reports the change to table.columnWidthChanged, and
 * releasing clears the runner.
 */
package com.pelrara.sametime.guiutils.sttable.table;

import com.pelrara.sametime.guiutils.sttable.StTable;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.SystemColor;
import java.awt.event.MouseEvent;

public class TableHeader extends Component {
	private StTable table;
	private int[] sensorPositions = null;
	private int runner = -1;
	private int headerHeight = 20;
	private int x = 0;

	public TableHeader(StTable table) {
		this.table = table;
		enableEvents(AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);
		setCursor(Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR));
		setBackground(SystemColor.menu);
		setForeground(SystemColor.menuText);
		setFont(new Font("Dialog", Font.PLAIN, 12));
	}	

	public void adjustWidths(int[] widths) {
		int offset = 0;
		// Widths of {50,80,60} give sensor positions {50,130,190}.
		sensorPositions = new int[widths.length];
		for(int i = 0; i < widths.length; i++) {
			offset += widths[i];
			sensorPositions[i] = offset;
		}
		Graphics g = getGraphics();
		if(g != null) 
			paint(g);
	}
	
	public boolean contains(int xp, int yp) {
		if(sensorPositions != null && sensorPositions.length > 0) {								
			xp += x;
			// The mouse hit-test only accepts points within 5 px of a border, so the header takes
			// mouse input only there. When auto-resize mode is nonzero, the last border is left
			// out.
			int limit = (table.getAutoResizeMode() != 0) ? sensorPositions.length - 1 : sensorPositions.length;
			for(int i = 0; i < limit; i++) {
				if((xp >= sensorPositions[i] - 5) && (xp <= sensorPositions[i] + 5))
					return true;
			}
			return false;	
		}
		return false;
	}
	
	public Dimension getPreferredSize() {
		return new Dimension(1, headerHeight);
	}
	
	public void paint(Graphics g) {
		super.paint(g);
		if(sensorPositions == null || sensorPositions.length == 0)
			return;
		// of is the on-screen x just past the last column's edge. The area to its right is filled
		// with the control color.
		int of = sensorPositions[sensorPositions.length - 1] - x + 2;
		g.setColor(SystemColor.control);
		g.fillRect(of, 0, getSize().width - of, headerHeight);
		if(sensorPositions == null) return;
		table.getTableRenderer().paintHeader(table, g, sensorPositions, x, of,
			headerHeight, getBackground(), getForeground(), getFont());
	}
	
	public void processMouseEvent(MouseEvent event) {
		if(event.getID() == MouseEvent.MOUSE_PRESSED) {
			if(runner == -1) {
				int xc = event.getX() + x;
				// The search runs from the right, so where two borders lie within 5 px of each
				// other, the rightmost one is picked.
				for(int i = sensorPositions.length - 1; i >= 0; i--) {
					if((xc > sensorPositions[i] - 5) && (xc < sensorPositions[i] + 5)) {
						runner = i;
						return;
					}
				}
			}
		}
		
		else if(event.getID() == MouseEvent.MOUSE_RELEASED) {
			runner = -1;
		}
	}
	
	public void processMouseMotionEvent(MouseEvent event) { 
		if(event.getID() == MouseEvent.MOUSE_DRAGGED) {
			if(runner != -1)
				table.columnWidthChanged(runner, (event.getX() + x) - sensorPositions[runner]);
			event.consume();
		}
	}

	public void setOffset(int offset) {
		x = offset;
		Graphics g = getGraphics();
		if(g != null)
			paint(g);
	}
}
