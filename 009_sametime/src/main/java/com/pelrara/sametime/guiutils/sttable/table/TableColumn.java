/*
 * Paints one column of the table as a vertical strip of cells. Each cell value comes from the
 * table model at this column's index. Colors, font, row height, grid flags and the renderer are
 * read from the owning table on every paint. Width is kept as a preferred value and an actual
 * value that can be changed separately.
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
    /**
     * Both widths start at 20 pixels; setPreferredWidth moves them together, while setWidth
     * changes only the actual width.
     */
    private int preferredWidth = 20;
    private int actualWidth = preferredWidth;
    private StTable table;
    /**
     * Position of this column in the model, passed as the column argument to getValueAt.
     */
    private int index;

    public TableColumn(StTable table, int i) {
        super();
        this.table = table;
        index = i;
    }

    public void setPreferredWidth(int w) {
        preferredWidth = w;
        actualWidth = w;
    }

    public int getPreferredWidth() {
        return preferredWidth;
    }

    public void setWidth(int w) {
        actualWidth = w;
    }

    /**
     * Returns the stored actual width, not the on-screen size; paint uses getSize() instead.
     */
    public int getWidth() {
        return actualWidth;
    }

    public int getMinimumWidth() {
        return 0;
    }

    public Object getIdentifier() {
        return identifier;
    }

    public void setIdentifier(Object newIdentifier) {
        identifier = newIdentifier;
    }

    public void update(Graphics g) {
        paint(g);
    }

    public void paint(Graphics g) {
        int w = getSize().width;
        int rh = table.getRowHeight();
        TableRenderer renderer = table.getTableRenderer();
        Color sbg = table.getSelectionBackground();
        Color sfg = table.getSelectionForeground();
        Color bg = table.getBackground();
        Color fg = table.getForeground();
        Color grid = table.getGridColor();
        Font dFont = table.getFont();
        boolean showHorizontalLines = table.getShowHorizontalLines();
        boolean showVerticalLines = table.getShowVerticalLines();
        int nbOfRows = table.getTableModel().getRowCount();
        Rectangle clipBounds = g.getClipBounds();
        try {
            // Walks the rows from the top and paints only those whose band overlaps the clip. With
            // row height 16 and a clip from y 40 to 70, rows 2, 3 and 4 are painted, and row 5 at
            // y 80 ends the loop.
            for (int row = 0;; ++row) {
                int y = row * rh;
                if ((y + rh > clipBounds.y) && (y < clipBounds.y + clipBounds.height)) {
                    if (row < nbOfRows) {
                        renderer.paintCell(table, g, (table.getTableModel().getValueAt(row, index)), 0, y,
                            w, rh, row == table.getSelectedRow() ? sbg : bg,
                            row == table.getSelectedRow() ? sfg : fg, dFont, showHorizontalLines,
                            showVerticalLines, grid, this);
                    } else {
                        // Past the last model row, empty cells are painted only to carry the grid
                        // down to the clip bottom; otherwise painting stops at the first missing
                        // row.
                        if (table.getContinuousGrid() && (showHorizontalLines || showVerticalLines)) {
                            renderer.paintCell(table, g, "", 0, y, w, rh,
                                row == table.getSelectedRow() ? sbg : bg,
                                row == table.getSelectedRow() ? sfg : fg, dFont, showHorizontalLines,
                                showVerticalLines, grid, this);
                        } else {
                            return;
                        }
                    }
                }
                if (y >= clipBounds.y + clipBounds.height) {
                    return;
                }
            }
        } catch (Exception ex) {}
    }

}
