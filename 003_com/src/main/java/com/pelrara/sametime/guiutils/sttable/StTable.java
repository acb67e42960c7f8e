/*
 * AWT table built from a TableModel: a TableHeader sits above a ScrollPane whose viewport holds
 * one TableColumn component per model column, placed side by side with absolute bounds. Widths
 * flow from distributeColumnWidths, which runs when the scroll pane is resized, or from
 * columnWidthChanged into resizeColumns, which places the columns, passes their widths to the
 * header and repaints. The selected row index is shared by mouse clicks, arrow keys and focus
 * handling, and every change goes through setSelectedRow for repainting. Enter or a double click
 * sends an action event whose command is that row index.
 */
package com.pelrara.sametime.guiutils.sttable;

import com.pelrara.sametime.guiutils.sttable.table.TableColumn;
import com.pelrara.sametime.guiutils.sttable.table.TableHeader;
import com.pelrara.sametime.guiutils.sttable.table.TableModel;
import com.pelrara.sametime.guiutils.sttable.table.TableRenderer;

import java.awt.AWTEventMulticaster;
import java.awt.Adjustable;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.ItemSelectable;
import java.awt.Rectangle;
import java.awt.ScrollPane;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Custom Table Component.
 */
public class StTable extends Container implements ItemSelectable
{
    /**
     * Every field is set before the header, scroll pane and viewport are built. initializeColumns
     * runs last because the resize it triggers uses the viewport and the header. autoResizeMode 1
     * is AUTO_RESIZE_NEXT_COLUMN.
     */
    public StTable(TableModel tablemodel)
    {
	tableColumns = new TableColumn[0];
	rowHeight = 18;
        gridColor = SystemColor.windowBorder;
        selectionBackground = SystemColor.textHighlight;
        selectionForeground = SystemColor.textHighlightText;
        showVerticalLines = true;
        showHorizontalLines = true;
        continuousGrid = false;
        autoResizeMode = 1;
        selectionAllowed = true;
        selectedRow = -1;
        renderer = new TableRenderer();
        tableModel = tablemodel;
        tableHeader = new TableHeader(this);
	setBackground(SystemColor.window);
        setForeground(SystemColor.windowText);
        setLayout(new BorderLayout());
        add("North", tableHeader);
        sp = (ScrollPane)add("Center", new ScrollPane());
        Adjustable adjustable = sp.getVAdjustable();
        if(adjustable != null)
            adjustable.setUnitIncrement(rowHeight);
        adjustable = sp.getHAdjustable();
        if(adjustable != null) {
            adjustable.setUnitIncrement(32);
            adjustable.addAdjustmentListener(new AdjustmentListener() {

		    public void adjustmentValueChanged(AdjustmentEvent adjustmentevent)
		    {
                        // Keeps the header sections aligned with the horizontally scrolled body.
                        tableHeader.setOffset(adjustmentevent.getValue());
		    }

		});
        }
        viewport = new Container() {

		public Dimension getPreferredSize()
		{
		    // Height is rowHeight times the row count, e.g. 18 * 10 = 180, which sets the vertical
		    // scroll range. Width is the column total only with AUTO_RESIZE_OFF, and 0 otherwise.
		    int pref = 0;
		    if ( autoResizeMode== AUTO_RESIZE_OFF) {
			for (int i=0;i<tableColumns.length;i++) {
			    pref+=tableColumns[i].getWidth();
                    }
		    }
		    return new Dimension(pref, rowHeight * tableModel.getRowCount());
		}

		public void addNotify()
		{
		    super.addNotify();
		    // Listens to the viewport's parent, the scroll pane, so each resize of it
		    // redistributes the column widths to its new width.
		    getParent().addComponentListener(new ComponentAdapter() {
			    public void componentResized(ComponentEvent componentevent)
			    {
				int width = componentevent.getComponent().getSize().width;
                                distributeColumnWidths(width);
                                sp.repaint();
			    }
			});
		}

		public void paint(Graphics g)
		{
		    // On Microsoft VMs, clip painting to the visible part of the scroll pane
		    if(System.getProperty("java.vendor").indexOf("Microsoft") != -1)
		    {
			// Intersects the existing clip with the visible vertical band, from the scroll value
			// over the visible amount; with no clip, nothing is painted.
			Adjustable adjustable = sp.getVAdjustable();
			int y = adjustable.getValue();
			int w = getSize().width;
			int h = adjustable.getVisibleAmount();
			Rectangle r = g.getClipBounds();
                        if(r == null)
                            return;
                        r = r.intersection(new Rectangle(0, y, w, h));
                        g.setClip(r.x, r.y, r.width, r.height);
		    }
		    super.paint(g);
		}

	    };

        viewport.addMouseListener(new MouseAdapter() {

		public void mouseClicked(MouseEvent mouseevent)
		{
                    // The row is the click's y divided by the row height, e.g. y 40 with 18-pixel
                    // rows gives row 2; rowClicked ignores rows past the end.
                    rowClicked(mouseevent.getY() / rowHeight, mouseevent.getClickCount());
                    requestFocus();
		}

	    });
        addFocusListener(new FocusAdapter() {

		    public void focusGained(FocusEvent focusevent)
		    {
			// On focus, a missing or out-of-range selection moves to row 0 and fires item events.
			// The highlight colors restored next are the ones focusLost dims.
			if( tableModel.getRowCount()>0 
			    && (selectedRow ==-1 
				|| selectedRow >tableModel.getRowCount()-1) )
			    selectNewRow(selectedRow, 0);
                        setSelectionBackground(SystemColor.textHighlight);
                        setSelectionForeground(SystemColor.textHighlightText);
                        viewport.repaint();
		    }

		    public void focusLost(FocusEvent focusevent)
		    {
                        // Losing focus dims the selection background to
                        // SystemColor.textInactiveText.
                        setSelectionBackground(SystemColor.textInactiveText);
                        setSelectionForeground(SystemColor.textHighlightText);
                        viewport.repaint();
		    }

		});
	
        addKeyListener(new KeyAdapter() {

		public void keyPressed(KeyEvent keyevent)
		{
		    keyAction(keyevent);
		}

	    });
        sp.add(viewport);
        // Null layout, because resizeColumns positions each column itself with setBounds.
        viewport.setLayout(null);
        initializeColumns(viewport);
    }

    public void addActionListener(ActionListener actionlistener)
    {
	// Listeners are chained with AWTEventMulticaster, so the field stays null until one is added;
	// event firing therefore checks for null.
	actionListener = AWTEventMulticaster.add(actionListener, actionlistener);
    }

    public void addItemListener(ItemListener itemlistener)
    {
	itemListener = AWTEventMulticaster.add(itemListener, itemlistener);
    }

    /**
     * Applies a change of delta pixels by adjusting preferred widths, then lays the columns out
     * again. Shrinking is clamped so a column cannot go below zero. In the paired modes the amount
     * is taken from, or given to, another column, so the total stays the same.
     */
    public void columnWidthChanged(int column, int delta)
    {
        if(delta == 0)
            return;
        switch(autoResizeMode)
        {
        case AUTO_RESIZE_OFF:
            // Growth is unlimited here; e.g. width 80 with delta -100 gives -80, leaving a
            // preferred width of 0.
            int moveOff = delta >= 0 ? delta : Math.max(delta, -tableColumns[column].getWidth());
	    tableColumns[column].setPreferredWidth(tableColumns[column].getWidth() + moveOff);
            break;

        case AUTO_RESIZE_LAST_COLUMN:
            int moveLast = 0;
            if(delta < 0)
                moveLast = Math.max(delta, -tableColumns[column].getWidth());
            else
            {
		// Growth is capped by the last column's width; e.g. column 60, last 40 and delta 50 move
		// 40 pixels, giving 100 and 0.
		moveLast = Math.min(delta, tableColumns[tableColumns.length - 1].getWidth());
            }
	    tableColumns[column].setPreferredWidth(tableColumns[column].getWidth() + moveLast);
	    tableColumns[tableColumns.length - 1].setPreferredWidth(tableColumns[tableColumns.length - 1].getWidth() - moveLast);
            break;

        // Covers AUTO_RESIZE_NEXT_COLUMN and any other mode value. Column + 1 must exist, so the
        // last column cannot be resized on this path.
        default:
	    int moveNext = 0;
            if(delta < 0)
                moveNext = Math.max(delta, -tableColumns[column].getWidth());
            else
            {
		moveNext = Math.min(delta, tableColumns[column + 1].getWidth());
            }
	    tableColumns[column].setPreferredWidth(tableColumns[column].getWidth() + moveNext);
	    tableColumns[column + 1].setPreferredWidth(tableColumns[column + 1].getWidth() - moveNext);
            break;
        }
        resizeColumns();
    }

    /**
     * Fits the columns to the viewport width unless auto resize is off. No columns, or a width
     * under 50 pixels, leaves everything unchanged. With AUTO_RESIZE_OFF it only lays out the
     * current widths again.
     */
    final void distributeColumnWidths(int viewportWidth)
    {
        if(tableColumns.length == 0 || viewportWidth < 50)
            return;
        if(autoResizeMode != AUTO_RESIZE_OFF)
        {
            int sumPref = 0;
	    int sumMin=0;
            for(int i = 0; i < tableColumns.length; i++)
            {
		sumPref += tableColumns[i].getPreferredWidth();
		sumMin+= tableColumns[i].getMinimumWidth();
            }
	    // Each column gets its preferred width plus ratio times its slack above its minimum. E.g.
	    // two columns, preferred 100 and minimum 50, in a 300-pixel viewport give ratio
	    // (300-200)/(200-100) = 1, so the first column becomes 150.
	    float ratio = ((float)(viewportWidth - sumPref)) / (sumPref-sumMin);
            int sofar = 0;
            for(int i = 0; i < tableColumns.length - 1; i++)
            {
		int prefW = tableColumns[i].getPreferredWidth();
		int minW = tableColumns[i].getMinimumWidth();
                int width=prefW+(int)(ratio*(prefW-minW));
                tableColumns[i].setWidth(width);
		sofar += width;
            }
            // The last column takes the remainder, so truncation of the other widths never leaves
            // the total off the viewport width; here 300 - 150 = 150.
            tableColumns[tableColumns.length - 1].setWidth(viewportWidth - sofar);
        }
        resizeColumns();
     }

    public int getAutoResizeMode()
    {
	return autoResizeMode;
    }

    public TableColumn getColumn(Object identifier)
    {
	for(int i = 0; i < tableColumns.length; i++) {
	   // Identifiers are the model's column names set in initializeColumns, compared with equals;
	   // the result is null when none matches.
	   if( tableColumns[i].getIdentifier().equals(identifier) ) {
	   	return tableColumns[i];
	   }
	}
	return null;
    }

    public boolean getContinuousGrid()
    {
        return continuousGrid;
    }

    public Color getGridColor()
    {
	return gridColor;
    }

    public int getRowHeight()
    {
	return rowHeight;
    }

    public Object[] getSelectedObjects()
    {
	// Returns a one-element array whose only entry is an Object[] holding every column value of
	// the selected row, or null when no row is selected.
	if (getSelectedRow() == -1) return null;
	int cols =getTableModel().getColumnCount();
	
	Object[][] res = new Object[1][cols];
	for (int i=0;i<cols;i++) res[0][i] = getTableModel().getValueAt(getSelectedRow(),i);
	return res;
    }

    public int getSelectedRow()
    {
	return selectedRow;
    }

    public boolean getSelectionAllowed()
    {
	return selectionAllowed;
    }

    public Color getSelectionBackground()
    {
	return selectionBackground;
    }

    public Color getSelectionForeground()
    {
	return selectionForeground;
    }

    public boolean getShowHorizontalLines()
    {
	return showHorizontalLines;
    }

    public boolean getShowVerticalLines()
    {
	return showVerticalLines;
    }

    public TableHeader getTableHeader()
    {
	return tableHeader;
    }
  
    public TableModel getTableModel()
    {
	return tableModel;
    }

    public TableRenderer getTableRenderer()
    {
	return renderer;
    }

    private void initializeColumns(Container parent)
    {
        if(tableModel == null)
        {
            return;
        } else
        {
            // Model column i becomes TableColumn i, added to the given container in that order.
            int cols = tableModel.getColumnCount();
            tableColumns = new TableColumn[cols];
            for(int i = 0; i < cols; i++)
            {
		tableColumns[i] = new TableColumn(this, i);
		parent.add(tableColumns[i]);
		tableColumns[i].setIdentifier(tableModel.getColumnName(i));
            }

            resizeAndRepaint();
            return;
        }
    }

    public boolean isFocusTraversable()
    {
        return true;
    }

    final void keyAction(KeyEvent keyevent)
    {
        // Does nothing when selection is off, the key is neither an action key nor Enter, or the table is empty.
        if(!selectionAllowed || (!keyevent.isActionKey() && keyevent.getKeyCode() != KeyEvent.VK_ENTER) || tableModel.getRowCount() <= 0)
            return;
        // Only Enter, Up and Down act; other action keys fall to the default branch.
        switch(keyevent.getKeyCode())
        {
        default:
            break;

        case KeyEvent.VK_ENTER:
            if(actionListener != null)
                actionListener.actionPerformed(new ActionEvent(this, 1001, (new StringBuffer()).append(selectedRow).toString()));
            break;
	case KeyEvent.VK_UP:
            // From row 0 or from no selection, Up selects row 0.
            if(selectedRow <= 0)
                selectNewRow(selectedRow, 0);
            else
            {
                selectNewRow(selectedRow, selectedRow - 1);
		// Visible rows are the visible amount over the unit increment, rounded up by the + 0.5;
		// e.g. 100 pixels of 18-pixel rows gives rint(5.56 + 0.5) = 6.
		int nunit = (int)Math.rint(
                      (double) sp.getVAdjustable().getVisibleAmount() / 
		      sp.getVAdjustable().getUnitIncrement() + 0.5D);
		int nunittotal = tableModel.getRowCount();
		// Index of the first visible row, from the scroll value in units.
		int nunitstart = (int)Math.rint(
		              (double) sp.getVAdjustable().getValue() / 
			      sp.getVAdjustable().getUnitIncrement());
		// scroll up when the selection moves above the visible rows
		if (nunittotal >= nunit) {
		    if (selectedRow-nunitstart < 0) {
			// Scrolls so the newly selected row sits at the top of the view.
			sp.setScrollPosition(0, selectedRow*sp.getVAdjustable().getUnitIncrement());
			sp.repaint();
		    }
		}
            }
            break;

        case KeyEvent.VK_DOWN:
            // On the last row, Down reselects it and still fires item events with the same old and
            // new row.
            if(selectedRow >= tableModel.getRowCount() - 1)
                selectNewRow(tableModel.getRowCount() - 1, tableModel.getRowCount() - 1);
            else
            {
                selectNewRow(selectedRow, selectedRow + 1);
		int nunit = (int)Math.rint(
                      (double) sp.getVAdjustable().getVisibleAmount() / 
		      sp.getVAdjustable().getUnitIncrement() + 0.5D);
		int nunittotal = tableModel.getRowCount();
		int nunitstart = (int)Math.rint(
		              (double) sp.getVAdjustable().getValue() / 
			      sp.getVAdjustable().getUnitIncrement());
		// scroll down one row when the selection moves below the visible rows
		if (nunittotal >= nunit) {
		    // Scrolls one row when the new row reaches the bottom visible slot; e.g. with 6
		    // visible rows starting at row 0, moving to row 5 gives 5 - 0 + 1 = 6.
		    if (selectedRow-nunitstart+1 >= nunit) {
			sp.setScrollPosition(0, sp.getVAdjustable().getValue()+sp.getVAdjustable().getUnitIncrement());
			sp.repaint();
		    }
		}
		
            }
            break;
        }
    }

    public void removeActionListener(ActionListener actionlistener)
    {
	actionListener = AWTEventMulticaster.remove(actionListener, actionlistener);
    }

    public void removeItemListener(ItemListener itemlistener)
    {
	itemListener = AWTEventMulticaster.remove(itemListener, itemlistener);
    }

    /**
     * Paints one row band at once through the viewport's Graphics, clipped to rowHeight pixels at
     * row * rowHeight across the table's width. Does nothing while the viewport has no Graphics.
     */
    protected void repaintRow(int row)
    {
        Graphics g = viewport.getGraphics();
        if(g == null)
        {
            return;
        } else
        {
	    g.setClip(0, row * rowHeight, getSize().width, rowHeight);
	    viewport.paint(g);
            return;
        }
    }

    public void resizeAndRepaint()
    {
        resizeColumns();
    }

    private void resizeColumns()
    {
        if(tableModel == null)
        {
            System.out.println("resizeCols: null tableModel");
            return;
        }
        // Column height covers all rows. In continuous-grid mode it extends to the viewport
        // height, so the grid also fills the space below the last row.
        int rows = tableModel.getRowCount();
        int height = rowHeight * rows;
        if(continuousGrid)
            height = Math.max(height, viewport.getSize().height);
        int offset = 0;
        int widths[] = new int[tableColumns.length];
        for(int j = 0; j < tableColumns.length; j++)
        {
            widths[j] = tableColumns[j].getWidth();
            // Columns are placed left to right from x 0 at their current widths; e.g. widths 100
            // and 150 start at 0 and 100.
            tableColumns[j].setBounds(offset, 0, widths[j], height);
            offset += widths[j];
        }

        // The header gets the same widths, so its sections line up with the columns.
        tableHeader.adjustWidths(widths);
        validate();
        viewport.repaint();
    }

    /**
     * Mouse-driven selection, ignored when selection is off or the row is past the end. It fires a
     * deselect for the previous row, if any, then a select. A double or later click also fires an
     * action event.
     */
    final void rowClicked(int row, int clickCount)
    {
        if(!selectionAllowed || row >= tableModel.getRowCount())
        {
            return;
        } else
        {
	    int prev = selectedRow;
            setSelectedRow(row);
            if(itemListener != null)
            {
                if(prev != -1)
                    itemListener.itemStateChanged(new ItemEvent(this, 701, new Integer(prev), 2));
                itemListener.itemStateChanged(new ItemEvent(this, 701, new Integer(selectedRow), 1));
            }
            if(clickCount > 1 && actionListener != null)
                actionListener.actionPerformed(new ActionEvent(this, 1001, (new StringBuffer()).append(selectedRow).toString()));
            return;
        }
    }

    /**
     * Fires the same item events as rowClicked, but for a caller-supplied old row. They are sent
     * even when selection is off and setSelectedRow changed nothing.
     */
    final void selectNewRow(int oldRow, int newRow)
    {
        setSelectedRow(newRow);
        if(itemListener != null)
        {
            if(oldRow != -1)
                itemListener.itemStateChanged(new ItemEvent(this, 701, new Integer(oldRow), 2));
            itemListener.itemStateChanged(new ItemEvent(this, 701, new Integer(newRow), 1));
        }
    }

    public void setAutoResizeMode(int mode)
    {
	autoResizeMode = mode;
    }

    public void setContinuousGrid(boolean continuous)
    {
        continuousGrid = continuous;
    }

    public void setGridColor(Color color)
    {
	gridColor = color;
    }

    /**
     * Changes the row only while selection is allowed, repainting the old and new rows at once.
     * Fires no events itself.
     */
    public void setSelectedRow(int row)
    {
        if(selectionAllowed)
        {
	    int prev = selectedRow;
            selectedRow = row;
            if(prev != -1)
                repaintRow(prev);
            if(selectedRow != -1)
                repaintRow(selectedRow);
        }
    }

    public void setSelectionAllowed(boolean allowed)
    {
        // Clears the selection without repainting or firing item events.
        selectionAllowed = allowed;
	selectedRow = -1;
    }

    public void setSelectionBackground(Color color)
    {
	selectionBackground = color;
    }

    public void setSelectionForeground(Color color)
    {
	selectionForeground = color;
    }

    public void setShowHorizontalLines(boolean show)
    {
        showHorizontalLines = show;
    }

    public void setShowVerticalLines(boolean show)
    {
        showVerticalLines = show;
    }

    /**
     * Rebuilds the columns from the new model. The old TableColumn components are removed from
     * the viewport first.
     */
    public void setTableModel(TableModel tablemodel)
    {
        // Old columns leave the viewport before the new ones are added. selectedRow is kept, so it
        // can point past the new model's rows until focusGained resets it.
        for(int i = 0; i < tableColumns.length; i++)
            viewport.remove(tableColumns[i]);
        tableModel = tablemodel;
        initializeColumns(viewport);
    }

    public void setTableRenderer(TableRenderer tablerenderer)
    {
        renderer = tablerenderer;
        resizeAndRepaint();
    }

    // for accessing tableColumns;
    TableColumn[] tableColumns;
    private TableHeader tableHeader;
    Container viewport;

    // DEFAULT_ROW_HEIGHT
    int rowHeight;

    private Color gridColor;
    private Color selectionBackground;
    private Color selectionForeground;
    private boolean showVerticalLines;
    private boolean showHorizontalLines;
    private boolean continuousGrid;
    
    public static final int AUTO_RESIZE_OFF = 0;
    public static final int AUTO_RESIZE_NEXT_COLUMN = 1;
    public static final int AUTO_RESIZE_LAST_COLUMN = 2;

    /**
     * Holds one of the AUTO_RESIZE constants. setAutoResizeMode does not lay the columns out
     * again; that waits for the next resize.
     */
    int autoResizeMode;

    private boolean selectionAllowed;
   
    TableModel tableModel;
    /**
     * Selected row index, -1 for none.
     */
    int selectedRow;

    private ItemListener itemListener;
    private ActionListener actionListener;
    private TableRenderer renderer;
    private ScrollPane sp;
    
}
