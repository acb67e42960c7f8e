/*
 * TableColumn paints one column of an StTable as a vertical strip of cells. It reads colors, font,
 * row height and grid settings from the table, and cell values from the model at its column index.
 * Only rows that cross the clip rectangle are drawn. The width values kept here are separate from
 * the component's AWT size, which paint uses.
 */
package com.pelrara.sametime.guiutils.sttable.table;

import com.pelrara.sametime.guiutils.sttable.StTable;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Rectangle;

public class TableColumn extends Component {
	private Object identifier;
	private int preferredWidth = 20;
	/**
	 * Both widths start at 20, and setPreferredWidth resets both together.
	 */
	private int actualWidth = preferredWidth;
	private StTable table;
	private int index;
	
	public TableColumn(StTable table, int index) {
		this.table = table;
		this.index = index;
	}
	
	public void setPreferredWidth(int width) {
		preferredWidth = width;
		actualWidth = width;
	}
	
	public int getPreferredWidth() {
		return preferredWidth;
	}
		
	public void setWidth(int width) {
		actualWidth = width;
	}
	
	public int getWidth() {
		return actualWidth;
	}
	
	public int getMinimumWidth() {
		return 0;
	}
	
	public Object getIdentifier() {
		return identifier;
	}
		
	public void setIdentifier(Object o) {
		identifier = o;
	}
		
	/**
	 * update goes straight to paint.
	 */
	public void update(Graphics g) {
		paint(g);
	}
				
	public void paint(Graphics g) {
		int width = getSize().width;
		int height = table.getRowHeight();
		TableRenderer renderer = table.getTableRenderer();
		Color selbg = table.getSelectionBackground();
		Color selfg = table.getSelectionForeground();
		Color bg = table.getBackground();
		Color fg = table.getForeground();
		Color gridfg = table.getGridColor();
		Font f = table.getFont();
		boolean showhoriz = table.getShowHorizontalLines();
		boolean showvert = table.getShowVerticalLines();
		int rows = table.getTableModel().getRowCount();
		Rectangle r = g.getClipBounds();
		int i = 0;
		try {
			while(true) {
                // Row i starts at i * height. With a height of 16 and a clip from y=40 to 70, rows
                // 2 to 4 are painted, and at row 5 (y=80) the loop stops.
                int y = i * height;
				if((y + height > r.y) && (y < r.y + r.height)) {
	                // Past the model's last row, empty cells are drawn only when the table asks
	                // for a continuous grid with some lines showing. Otherwise painting ends.
	                if(i < rows)
						renderer.paintCell(table, g,
							table.getTableModel().getValueAt(i, index),
							0, y, width, height,
							(i == table.getSelectedRow()) ? selbg : bg,
							(i == table.getSelectedRow()) ? selfg : fg,
							f, showhoriz, showvert, gridfg, this);
					else if(table.getContinuousGrid() && (showhoriz || showvert))
						renderer.paintCell(table, g, "", 0, y, width, height,
							(i == table.getSelectedRow()) ? selbg : bg,
							(i == table.getSelectedRow()) ? selfg : fg,
							f, showhoriz, showvert, gridfg, this);
					else
						return;
				}
                // This ends the otherwise endless loop once a row starts below the clip area.
                if(y >= r.y + r.height)
                	return;
				i++;
			}
		} catch(Exception e) {
			// painting errors are ignored
		}										
	}
}
