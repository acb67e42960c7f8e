/*
 * Builds an AWT table from a TableModel: a header above a ScrollPane whose viewport holds one
 * TableColumn component per model column, laid side by side and each as tall as all rows. Width
 * changes arrive from scroll pane resizes through distributeColumnWidths and from calls to
 * columnWidthChanged, and both end in resizeColumns, which places the columns and passes their
 * widths to the header. Mouse clicks on the viewport become a row index, update the single
 * selected row, and fire item events and, on a double click, an action event. Colors, grid flags
 * and the renderer are held here and exposed through getters.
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
import java.awt.Font;
import java.awt.Graphics;
import java.awt.ItemSelectable;
import java.awt.Rectangle;
import java.awt.ScrollPane;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * AWT table component with a header and a scrollable set of columns.
 */
public class StTable extends Container implements ItemSelectable
{
	private TableModel	tableModel;

	/**
	 * Starts empty so the loops over columns are safe before any model is set.
	 */
	private TableColumn tableColumns[] = new TableColumn[0];
	private TableHeader tableHeader;
	private Container   viewport;

	/**
	 * Also used as the vertical scroll unit, so one scroll step moves one row.
	 */
	private int rowHeight	= 18;

	private Color gridColor				= Color.gray;
	private Color selectionBackground	= new Color(0, 0, 128);
	private Color selectionForeground	= Color.white;

	private boolean showVerticalLines	 = true;
	private boolean showHorizontalLines	 = true;
	private boolean continuousGrid		 = false;

	public static final int AUTO_RESIZE_OFF			= 0;
	public static final int AUTO_RESIZE_NEXT_COLUMN	= 1;
	public static final int AUTO_RESIZE_LAST_COLUMN	= 2;	
	/**
	 * Sets how width changes spread: OFF lets the table grow wider and scroll, NEXT_COLUMN trades
	 * pixels with the neighbouring column, LAST_COLUMN with the final column.
	 */
	private int	autoResizeMode = AUTO_RESIZE_NEXT_COLUMN;

	private boolean selectionAllowed = true;
	/**
	 * -1 means no row is selected.
	 */
	private int		selectedRow = -1;
	private ItemListener		itemListener;
	private ActionListener		actionListener;

	private TableRenderer		renderer = new TableRenderer();

	public StTable(TableModel tableModel)
	{
		super();

		this.tableModel = tableModel;

		tableHeader = new TableHeader(this);

		setBackground(Color.lightGray);
		setForeground(Color.black);
		setFont(new Font("Times-Roman", Font.PLAIN, 12));

		setLayout(new BorderLayout());

		add("North", tableHeader);

		// add returns the component it was given, so the cast is to the new ScrollPane.
		ScrollPane scroll = (ScrollPane)add("Center", new ScrollPane());

		/*
		 * Make the vertical scrollbar scroll by one row per unit.
		 */
		Adjustable vAdjustable = scroll.getVAdjustable();
		if (vAdjustable != null)
		{
			vAdjustable.setUnitIncrement(rowHeight);
		}	// end if

		Adjustable hAdjustable = scroll.getHAdjustable();
		if (hAdjustable != null)
		{
			// The listener below moves the header by the same horizontal scroll value, so its
			// titles stay above their columns.
			hAdjustable.setUnitIncrement(32);

			hAdjustable.addAdjustmentListener(new AdjustmentListener()
			{
				public void adjustmentValueChanged(AdjustmentEvent e)
				{
					if (tableHeader != null)
					{
						tableHeader.setOffset(e.getValue());

					}	// end if

				}	// adjustmentValueChanged

			});	// end anonymous inner class

		}	// end if

		viewport = new Container()
		{
			public Dimension getPreferredSize()
			{
				int totalWidth = 0;

				// Width is requested only with auto-resize off, as the sum of the column widths;
				// otherwise 0 is asked for and the columns are fitted to the pane width.
				if (autoResizeMode == AUTO_RESIZE_OFF)
				{
					for (int i = 0; i < tableColumns.length; i++)
					{
						totalWidth += tableColumns[i].getWidth();

					}	// end for

				}	// end if

				// Height is one row height per model row; for example, 10 rows give 180 pixels.
				return new Dimension(totalWidth,
									 rowHeight * tableModel.getRowCount());

			}	// getPreferredSize

			public void addNotify()
			{
				super.addNotify();

				/*
				 * Redistribute the column widths whenever the scroll pane
				 * is resized.
				 */
				getParent().addComponentListener(new ComponentAdapter()
				{
					public void componentResized(ComponentEvent e)
					{
						// Passes the scroll pane's new width, so with auto-resize on the columns
						// are refitted to it.
						distributeColumnWidths(e.getComponent().getSize().width);

						scroll.repaint();

					}	// componentResized

				});	// end anonymous inner class

			}	// end addNotify

			// restrict painting to the visible rows
			public void paint(Graphics g)
			{
				Adjustable vAdjustable = scroll.getVAdjustable();
				int value = vAdjustable.getValue();
				int width = getSize().width;
				int visibleAmount = vAdjustable.getVisibleAmount();

				// Clips to the band of the viewport currently scrolled into view, from the
				// vertical scroll value down by the visible amount, so off-screen rows are not
				// painted.
				Rectangle region = g.getClipBounds().
						intersection(new Rectangle(
								0, value,
								width, visibleAmount));

				g.setClip(region.x, region.y, region.width, region.height);
				super.paint(g);

			}	// paint

		};	// end anonymous inner class

		viewport.addMouseListener(new MouseAdapter()
		{
			public void mouseClicked(MouseEvent e)
			{
				// Integer division gives the row under the pointer; for example, y 40 with
				// 18-pixel rows is row 2.
				rowClicked(e.getY() / rowHeight, e.getClickCount());

			}	// mouseClicked

		});	// end anonymous inner class

		scroll.add(viewport);
		// Null layout, since resizeColumns places each column with setBounds.
		viewport.setLayout(null);

		// For a null model this returns at once, leaving the model to be set later.
		initializeColumns(viewport);

	}	// ctor

	private void rowClicked(int row, int clickCount)
	{
		// Clicks below the last row are ignored, as are all clicks while selection is off.
		if (selectionAllowed && (row < tableModel.getRowCount()))
		{
			int lastSelectedRow = selectedRow;
			setSelectedRow(row);

			if (itemListener != null)
			{
				// Listeners first get DESELECTED for the previous row, even when that same row was
				// clicked again, then SELECTED for the new one.
				if (lastSelectedRow != -1)
				{
					itemListener.itemStateChanged(new ItemEvent(this,
																  ItemEvent.ITEM_STATE_CHANGED,
																  new Integer(lastSelectedRow),
																  ItemEvent.DESELECTED));

				}	// end if

				itemListener.itemStateChanged(new ItemEvent(this,
															  ItemEvent.ITEM_STATE_CHANGED,
															  new Integer(selectedRow),
															  ItemEvent.SELECTED));

			}	// end if

			// A double click also fires an action whose command is the row number as text.
			if ((clickCount > 1) && (actionListener != null))
			{
				actionListener.actionPerformed(new ActionEvent(this,
															   ActionEvent.ACTION_PERFORMED,
															   selectedRow +
															   ""));

			}	// end if

		}	// end if

	}	// rowClicked

	public void addItemListener(ItemListener l)
	{
		// AWTEventMulticaster chains listeners, so one field can hold any number of them.
		itemListener = AWTEventMulticaster.add(itemListener, l);
		
	}	// addItemListener

	public void removeItemListener(ItemListener l)
	{
		itemListener = AWTEventMulticaster.remove(itemListener, l);
		
	}	// removeItemListener

	public Object[] getSelectedObjects()
	{
		if (getSelectedRow() == -1)
			return null;

		// Returns an array with one element: the selected row's values, as an array with one entry
		// per model column; null when nothing is selected.
		Object result[][] = new Object[1][
			getTableModel().getColumnCount()];

		for (int i = 0; i < getTableModel().getColumnCount(); i++)
		{
			result[0][i] = getTableModel().getValueAt(getSelectedRow(), i);

		}	// end for

		return result;
		
	}	// getSelectedObjects

	public void addActionListener(ActionListener l)
	{
		actionListener = AWTEventMulticaster.add(actionListener, l);
		
	}	// addActionListener

	public void removeActionListener(ActionListener l)
	{
		actionListener = AWTEventMulticaster.remove(actionListener, l);
		
	}	// removeActionListener

	public TableModel getTableModel()
	{
		return tableModel;

	}	// getTableModel

	public void setTableModel(TableModel tm)
	{
		// The old columns must leave the viewport before the array is replaced, since
		// initializeColumns only adds.
		for (int i = 0; i < tableColumns.length; i++)
			viewport.remove(tableColumns[i]);

		this.tableModel = tm;

		initializeColumns(viewport);

	}	// setTableModel

	private void initializeColumns(Container viewport)
	{
		if (tableModel == null)
		{
			return;

		}	// end if

		int numCols = tableModel.getColumnCount();
		// Builds a new column array; setTableModel has removed the old columns from the viewport.
		tableColumns = new TableColumn[numCols];

		for (int i = 0; i < numCols; i++)
		{
			// Each column gets its model index, and its identifier is the model's column name,
			// which getColumn matches on.
			tableColumns[i] = new TableColumn(this, i);
			viewport.add(tableColumns[i]);
			tableColumns[i].setIdentifier(tableModel.getColumnName(i));

		}	// end for

		resizeAndRepaint();
		
	}	// initializeColumns

	public void resizeAndRepaint()
	{
		resizeColumns();
		
	}	// resizeAndRepaint

	public int getSelectedRow()
	{
		return selectedRow;

	}	// getSelectedRow

	public void setSelectedRow(int row)
	{
		// Stores the new row and repaints only the old and new row bands, drawing at once rather
		// than through the event queue; with selection off it does nothing.
		if (selectionAllowed)
		{
			int oldRow = selectedRow;
			selectedRow = row;

			if (oldRow != -1)
			{
				repaintRow(oldRow);

			}	// end if

			if (selectedRow != -1)
			{
				repaintRow(selectedRow);

			}	// end if

		}	// end if

	}	// setSelectedRow 

	public TableColumn getColumn(Object obj)
	{
		for (int i = 0; i < tableColumns.length; i++)
		{
			// Linear search by equals on the identifier; returns null when no column matches.
			if (tableColumns[i].getIdentifier().equals(obj))
			{
				return tableColumns[i];

			}	// end if

		}	// end for

		return null;
		
	}	// getColumn

	public void setGridColor(Color c)
	{
		gridColor = c;
		
	}	// setGridColor

	public Color getGridColor()
	{
		return gridColor;
		
	}	// getGridColor

	public void setSelectionBackground(Color c)
	{
		selectionBackground = c;
		
	}	// setSelectionBackground

	public Color getSelectionBackground()
	{
		return selectionBackground;
		
	}	// getSelectionBackground

	public void setSelectionForeground(Color c)
	{
		selectionForeground = c;
		
	}	// setSelectionForeground

	public Color getSelectionForeground()
	{
		return selectionForeground;
		
	}	// getSelectionForeground

	public void setShowVerticalLines(boolean shouldShow)
	{
		showVerticalLines = shouldShow;
		
	}	// setShowVerticalLines

	public boolean getShowVerticalLines()
	{
		return showVerticalLines;
		
	}	// getShowVerticalLines

	public void setShowHorizontalLines(boolean shouldShow)
	{
		showHorizontalLines = shouldShow;
		
	}	// setShowHorizontalLines

	public boolean getShowHorizontalLines()
	{
		return showHorizontalLines;
		
	}	// getShowHorizontalLines

	public void setSelectionAllowed(boolean allowSelection)
	{
		selectionAllowed = allowSelection;
		// Clears the selection without repainting or notifying listeners.
		selectedRow = -1;
		
	}	// setSelectionAllowed

	public boolean getSelectionAllowed()
	{
		return selectionAllowed;
		
	}	// getSelectionAllowed

	public void setAutoResizeMode(int resizeMode)
	{
		autoResizeMode = resizeMode;
		
	}	// setAutoResizeMode

	public int getAutoResizeMode()
	{
		return autoResizeMode;
		
	}	// getAutoResizeMode

	public TableHeader getTableHeader()
	{
		return tableHeader;

	}	// getTableHeader

	public void setTableHeader(TableHeader tableHeader)
	{
		// With a null argument the current header is only removed from the layout.
		if (this.tableHeader != null)
		{
			remove(this.tableHeader);

		}	// end if

		if (tableHeader != null)
		{
			this.tableHeader = tableHeader;
			add("North", tableHeader);
		}	// end if

	}	// setTableHeader

	public int getRowHeight()
	{
		return rowHeight;
		
	}	// getRowHeight

	public void setTableRenderer(TableRenderer renderer)
	{
		this.renderer = renderer;
		resizeAndRepaint(); 

	}	// setTableRenderer

	public TableRenderer getTableRenderer()
	{
		return renderer;

	}	// getTableRenderer

	public void setContinuousGrid(boolean continuousGrid)
	{
		this.continuousGrid = continuousGrid;

	}	// setContinuousGrid

	public boolean getContinuousGrid()
	{
		return continuousGrid;

	}	// getContinuousGrid

	private void distributeColumnWidths(int viewportWidth)
	{
		// Skips tables with no columns and widths under 50 pixels.
		if ((tableColumns.length == 0) || (viewportWidth < 50))
		{
			return;

		}	// end if

		if (autoResizeMode != AUTO_RESIZE_OFF)
		{
			int totalPreferredWidth = 0;
			int totalMinimumWidth	= 0;

			for (int i = 0; i < tableColumns.length; i++)
			{
				totalPreferredWidth += tableColumns[i].getPreferredWidth();
				totalMinimumWidth += tableColumns[i].getMinimumWidth();

			}	// end for

			// Each column except the last moves from its preferred width by factor times its slack
			// above its minimum; for example, two columns with preferred 100 and minimum 50 in a
			// 300-pixel pane give factor (300 - 200) / (200 - 100) = 1, so the first becomes 150
			// and the last gets the other 150.
			float factor = (float)(viewportWidth - totalPreferredWidth) /
						   (totalPreferredWidth - totalMinimumWidth);

			int distributedWidth = 0;
			for (int i = 0; i < tableColumns.length - 1; i++)
			{
				int colPreferredWidth = tableColumns[i].getPreferredWidth();

				int colNewWidth = colPreferredWidth +
								  (int)(factor *
								(colPreferredWidth -
								 tableColumns[i].getMinimumWidth()));

				tableColumns[i].setWidth(colNewWidth);
				distributedWidth += colNewWidth;

			}	// end for

			// the last column takes whatever width remains
			tableColumns[tableColumns.length - 1].setWidth(
					viewportWidth - distributedWidth);

		}	// end if

		// With auto-resize off the widths are left unchanged and only laid out again.
		resizeColumns();

	}	// distributeColumnWidths

	public void columnWidthChanged(int colNumber, int pixels)
	{
		// A zero move changes nothing and is ignored.
		if (pixels == 0)
		{
			return;

		}	// end if

		int actualPixels = 0;
		switch (autoResizeMode)
		{
			case AUTO_RESIZE_OFF:
			{
				// In OFF mode a shrink is capped at the column's own width, so the width cannot go
				// negative; a growth is taken in full because the table can widen.
				actualPixels = (pixels < 0) ? Math.max(pixels, -(tableColumns[colNumber].getWidth())) : pixels;
				tableColumns[colNumber].setPreferredWidth(tableColumns[colNumber].getWidth() + actualPixels);
				break;
			}
			
			case AUTO_RESIZE_LAST_COLUMN:
			{
				if (pixels < 0)
				{
					actualPixels = Math.max(pixels, -(tableColumns[colNumber].getWidth()));
					
				}	// end if
				else
				{
					// Growth is capped at the last column's width, and the last column gives up
					// the same pixels.
					actualPixels = Math.min(pixels, tableColumns[tableColumns.length-1].getWidth());
					
				}	// end else
				tableColumns[colNumber].setPreferredWidth(tableColumns[colNumber].getWidth() + actualPixels);
				tableColumns[tableColumns.length-1].setPreferredWidth(tableColumns[tableColumns.length-1].getWidth() - actualPixels);
				break;
			}
			
			case AUTO_RESIZE_NEXT_COLUMN:
			default:
			{
				if (pixels < 0)
				{
					actualPixels = Math.max(pixels, -(tableColumns[colNumber].getWidth()));
					
				}	// end if
				else
				{
					// Growth is capped at the next column's width, and colNumber must not be the
					// last column here; for example, widths 80 and 60 with pixels 100 give 60, so
					// the preferred widths become 140 and 0.
					actualPixels = Math.min (pixels, tableColumns[colNumber+1].getWidth());
					
				}	// end else
				tableColumns[colNumber].setPreferredWidth(tableColumns[colNumber].getWidth() + actualPixels);
				tableColumns[colNumber+1].setPreferredWidth(tableColumns[colNumber+1].getWidth() - actualPixels);
				break;

			}	// end default

		}	// end switch

		// Each branch sets preferred widths from the current widths; resizeColumns then lays out
		// the columns from each one's getWidth.
		resizeColumns();
		
	}	// columnWidthChanged

	private void resizeColumns()
	{
		if (tableModel == null)
		{
			System.out.println("resizeCols: null tableModel");

			return;

		}	// end if

		int numRows = tableModel.getRowCount();
		// Every column is as tall as all rows; with continuousGrid it is stretched to at least the
		// viewport height, so the columns also cover the empty area below the last row.
		int totalHeight = rowHeight * numRows;

		if (continuousGrid)
		{
			Dimension viewportSize = viewport.getSize();
			totalHeight = Math.max(totalHeight, viewportSize.height);

		}	// end if

		int right = 0;
		int[] widths = new int[tableColumns.length];
		for (int i = 0; i < tableColumns.length; i++)
		{
			int width = tableColumns[i].getWidth();
			widths[i] = width;
			// Columns sit edge to edge from x 0; for example, widths 100, 50 and 80 give left
			// edges 0, 100 and 150.
			tableColumns[i].setBounds(right, 0, width, totalHeight);
			right += width;

		}	// end for

		if (tableHeader != null)
		{
			// The header gets the same widths, so its titles line up with the columns.
			tableHeader.adjustWidths(widths);

		}	// end if
		
		// validate lays the container out again after the bounds changes.
		validate();
		viewport.repaint();

	}	// resizeColumns

	protected void repaintRow(int rowNumber)
	{
		// getGraphics is null while the viewport is not displayable, and then nothing is painted.
		Graphics g = viewport.getGraphics();

		if (g != null)
		{
			// Clips to the row's band, from rowNumber times rowHeight down by one row, so paint
			// redraws only that row.
			g.setClip(0, rowNumber * rowHeight,
					  getSize().width, rowHeight);
			viewport.paint(g);
		}	// end if

	}	// repaintRow

}	// class StTable
