/*
 * TableRenderer draws single cells and the header strip with AWT Graphics. A cell's value becomes
 * an StLabel: an StLabel is used as it is, an StLabelAndIcon is wrapped, and any other object
 * becomes its toString text with no icon. The header draws a beveled box for each column between
 * consecutive sensor positions.
 */
package com.pelrara.sametime.guiutils.sttable.table;

import com.pelrara.sametime.guiutils.sttable.StLabel;
import com.pelrara.sametime.guiutils.sttable.StLabelAndIcon;
import com.pelrara.sametime.guiutils.sttable.StTable;

import com.pelrara.sametime.guiutils.helpers.TextHelpers;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;

public class TableRenderer {
	public void paintCell(StTable table, Graphics g, Object data, int x, int y, int width, int height, Color bg, Color fg, Font f, boolean showHorizontalLines, boolean showVerticalLines, Color gridColor, Component c) {
		StLabel lab;
		if(data instanceof StLabel)
			lab = (StLabel)data;
		else {
			StLabelAndIcon li;
			if(data instanceof StLabelAndIcon)
				li = (StLabelAndIcon)data;
			else
				li = new StLabelAndIcon(data.toString(), null);
			
			lab = new StLabel(li, f, fg);
		}

		g.setColor(bg);
		// After the background fill, the grid lines go on the cell's last pixel row and column, so
		// neighboring cells do not draw over each other.
		g.fillRect(x, y, width, height);
		g.setColor(gridColor);
		if(showHorizontalLines)
			g.drawLine(x, y+height-1, x+width-1, y+height-1);
		if(showVerticalLines)
			g.drawLine(x+width-1, y, x+width-1, y+height-1);
 
		lab.setBounds(x, y, width, height);
		lab.paint(g);
	}
	
	public void paintHeader(StTable table, Graphics g, int[] sensorPositions, int x, int width, int height, Color bg, Color fg, Font f) {
		if(table.getTableModel() == null)
			return;
		g.setColor(bg);
		g.fillRect(1, 1, width - 2, height - 2);
		
		g.setColor(new Color(0, 0, 128));
		// offset is the left x of the current column in header coordinates, moved by the scroll
		// offset x, and xe is its right edge.
		int offset = 2 - x;
		height -= 2;
		for(int i = 0; i < sensorPositions.length; i++) {			
			int xe = sensorPositions[i] + 1 - x;
	
			g.setColor(Color.white);
			g.drawLine(offset, 1, xe, 1);
			g.drawLine(offset, 1, offset, height);
			
			g.setColor(Color.darkGray);
			g.drawLine(xe, height, xe, 1);	
			g.drawLine(xe, height, offset+1, height);
			g.setColor(fg);
			g.setFont(f);
			// The title is cut to the column's inner width minus 4 px of padding, and is drawn on
			// a fixed baseline at y=14.
			g.drawString(TextHelpers.truncateText(table.getTableModel().getColumnName(i), g.getFontMetrics(), xe - offset - 4), offset + 2, 14);	
			offset = sensorPositions[i] + 2 - x;
		}
		// After the loop, the outer frame is drawn: dark top and left edges and a white bottom
		// edge, up to the end of the last column.
		height++;
		g.setColor(Color.darkGray);
		g.drawLine(1, 0, offset, 0);	
		g.drawLine(1, 0, 1, height);
		
		g.setColor(Color.white);
		g.drawLine(offset, height, 1, height);
		
	}
}
