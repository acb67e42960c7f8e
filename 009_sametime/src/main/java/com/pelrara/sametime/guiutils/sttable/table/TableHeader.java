/*
 * Draws the column header strip and lets the user drag column boundaries to resize columns.
 * adjustWidths turns column widths into boundary positions and setOffset records the horizontal
 * scroll offset; both repaint at once. A mouse press near a boundary picks it, drags report the
 * pointer's distance from that boundary to the table, and a release drops it. The drawing itself
 * is done by the table's renderer.
 */
package com.pelrara.sametime.guiutils.sttable.table;

import com.pelrara.sametime.guiutils.sttable.StTable;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.event.MouseEvent;

public class TableHeader extends Component {
    private StTable table;
    /**
     * Right edge of each column in unscrolled coordinates, kept as running sums of the widths;
     * widths 50 and 30 give 50 and 80.
     */
    private int[] sensorPositions = null;
    /**
     * Index of the boundary being dragged, or -1 when none is.
     */
    private int runner = -1;
    private int headerHeight = 20;

    /**
     * Horizontal scroll offset, added to a mouse x to map it into boundary coordinates.
     */
    private int x = 0;

    public TableHeader(StTable t) {
        super();
        table = t;
        enableEvents(AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);
        setCursor(Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR));
        setBackground(Color.lightGray);
        setForeground(Color.black);
        setFont(new Font("Times-Roman", Font.PLAIN, 14));
    }

    public void processMouseEvent(MouseEvent e) {

        if ((e.getID() == MouseEvent.MOUSE_PRESSED) && (runner == -1)) {
            int xp = e.getX() + x;
            // Scans from the last boundary, so where two 5-pixel bands overlap the rightmost one
            // wins; the test is strict, so a point exactly 5 pixels away misses.
            for (int i = sensorPositions.length - 1; i >= 0; --i) {
                if ((xp > (sensorPositions[i] - 5)) && (xp < (sensorPositions[i] + 5))) {
                    runner = i;
                    return;
                }
            }
        } else if (e.getID() == MouseEvent.MOUSE_RELEASED) {
            runner = -1;
        }
    }

    public void processMouseMotionEvent(MouseEvent e) {
        if (e.getID() == MouseEvent.MOUSE_DRAGGED) {
            if (runner != -1) {
                // Passes the pointer's distance from the dragged boundary, positive when the
                // pointer is to the right of it.
                table.columnWidthChanged(runner, (e.getX() + x) - sensorPositions[runner]);
            }
            e.consume();
        }
    }

    public boolean contains(int x, int y) {
        if ((sensorPositions != null) && (sensorPositions.length > 0)) {
            x = x + this.x;
            // Only points within 5 pixels of a boundary count as inside, matching the resize
            // cursor; when the auto-resize mode is nonzero, the last boundary is left out.
            int max = table.getAutoResizeMode() != 0 ? sensorPositions.length - 1
                : sensorPositions.length;
            for (int i = 0; i < max; ++i) {
                if ((x >= (sensorPositions[i] - 5)) && (x <= (sensorPositions[i] + 5))) {
                    return true;
                }
            }
        }
        return false;
    }

    public Dimension getPreferredSize() {
        return new Dimension(1, headerHeight);
    }

    public void paint(Graphics g) {
        super.paint(g);
        if ((sensorPositions == null) || (sensorPositions.length == 0)) {
            return;
        }

        // fill the rest of the header with the parent's background color
        int newWidth = sensorPositions[sensorPositions.length - 1] - x + 2;
        // The area right of the last boundary plus 2 pixels takes the grandparent's background
        // instead of the header's own color.
        Container c = getParent().getParent();
        if (c != null) {
            g.setColor(c.getBackground());
            g.fillRect(newWidth, 0, getSize().width - newWidth, headerHeight);
        }

        if (sensorPositions == null) {
            return;
        }

        table.getTableRenderer().paintHeader(table, g, sensorPositions, x, newWidth,
            headerHeight, getBackground(), getForeground(), getFont());
    }

    public void adjustWidths(int[] widthArray) {
        int sum = 0;
        sensorPositions = new int[widthArray.length];
        for (int i = 0; i < widthArray.length; ++i) {
            sum = sum + widthArray[i];
            sensorPositions[i] = sum;
        }
        Graphics g = getGraphics();
        if (g != null) {
            paint(g);
        }
    }

    public void setOffset(int x) {
        this.x = x;
        Graphics g = getGraphics();
        if (g != null) {
            paint(g);
        }
    }
}
