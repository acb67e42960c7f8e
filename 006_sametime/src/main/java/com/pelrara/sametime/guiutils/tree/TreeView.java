/*
 * Shows the nodes of a TreeModelMethods model as a flat list or a two-level tree inside an AWT
 * panel, painting rows into an offscreen image that is then drawn shifted by the horizontal scroll
 * offset. The visibleNodes vector holds the rows currently on screen, in display order, including
 * EmptyNode placeholders under expanded outer nodes that have no children. Model callbacks patch
 * that vector, then updateContentSize recomputes the content extent, recreates the offscreen image
 * and lays out the scrollbars. Mouse and keyboard handlers change the selection flags stored on
 * the nodes and notify every registered ViewListener. When wrapped by an McListView, rows are
 * painted as columns instead of as an indented tree.
 */
package com.pelrara.sametime.guiutils.tree;

import com.pelrara.sametime.core.util.StaticProps;
import com.pelrara.sametime.gdk.tooltip.STToolTip;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Panel;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Scrollbar;
import java.awt.SystemColor;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.ImageObserver;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Acts as its own listener for focus, mouse, keys, resizing and both scrollbars; the constructor
 * registers it for all of them.
 */
public class TreeView extends Panel implements STToolTip, ImageObserver, ComponentListener, KeyListener, MouseListener, FocusListener, AdjustmentListener, TreeModelListener {


  private TooltipProvider tooltipProvider;
  /**
   * Null for views built with the three-argument constructor; supplies column widths, the title
   * view and the minimum width in column mode.
   */
  protected McListView multiColumnView;
  /**
   * Number of CellData cells drawn to the right of the name column; each node's rightData must
   * hold at least this many.
   */
  private int rightColumnCount;
  /**
   * Number of CellData cells drawn before the icon and name; each node's leftData must hold at
   * least this many.
   */
  private int leftColumnCount;
  /**
   * True unless built through the McListView constructor. Selects paintTreeNodes or
   * paintColumnNodes, and how content size and resizing are handled.
   */
  private boolean standalone;
  private boolean bordered;
  private Vector viewListeners;
  /**
   * In tree mode, level-1 nodes expand and collapse, and their children occupy the rows directly
   * after them in visibleNodes.
   */
  private boolean treeMode;
  /**
   * False by default; enableMultiSelection(false) sets it, which makes handleNodeClick ignore Ctrl
   * and Shift.
   */
  private boolean singleSelection;
  private TreeModelMethods model;
  /**
   * Current row and anchor for Shift ranges. It can be deselected while still being the current
   * node, because handleNodeClick stores it even when Ctrl turns its flag off.
   */
  protected TreeNode selectedNode;
  /**
   * Ordered rows on screen. Index 0 is the first row, and firstVisibleIndex points into this
   * vector.
   */
  private Vector visibleNodes;
  /**
   * Position and time of the last non-meta click, used by mouseClicked to detect double clicks.
   */
  private Point lastClickPoint;
  private long lastClickTime;
  private boolean selectionVisible;
  private boolean focused;
  /**
   * Pixel extent of all rows, recomputed by updateContentSize; it drives scrollbar need and
   * offscreen image width.
   */
  private Dimension contentSize;
  /**
   * Makes the next paint clear the whole area once; it is set at construction.
   */
  private boolean needsClear;
  private boolean needsRedraw;
  /**
   * Zero or negative: the x position at which the offscreen image is drawn, the negation of the
   * horizontal scrollbar value.
   */
  protected int horizontalOffset;
  /**
   * Index in visibleNodes of the top row shown; kept equal to the vertical scrollbar value, since
   * that bar counts rows.
   */
  private int firstVisibleIndex;
  private Image offscreenImage;
  private Scrollbar verticalScrollbar;
  private Scrollbar horizontalScrollbar;
  /**
   * Width given to the icon and name in column mode; it is set from minNameWidth only in the
   * constructor.
   */
  protected int nameColumnWidth;
  protected int minNameWidth = 150;
  /**
   * Set to 2 by the main constructor, which matches the two-pixel bevel drawn by drawBorder, and
   * to 0 in column mode.
   */
  private int borderWidth;
  /**
   * Horizontal indent per tree level, so level 1 starts at x 20 and level 2 at x 40.
   */
  private short indentWidth = 20;
  private short textPadding = 3;
  /**
   * Static, so it is shared by every TreeView; it is the square reserved for icons and expander
   * boxes.
   */
  protected static short iconWidth = 16;
  /**
   * Static and shared by all instances. Painting raises it to the tallest font height met and
   * never lowers it.
   */
  protected static int itemHeight = 16;
  public static final short LIST_MODE = 1;
  public static final short TREE_MODE = 0;

  public void componentMoved(ComponentEvent e) {
  }

  /**
   * Uses the minimum size, so layouts that honour preferred size give exactly five rows.
   */
  public Dimension getPreferredSize() {
    return getMinimumSize();
  }

  /**
   * The height is five rows (5 × 16 = 80 by default). Standalone width is 30 + minNameWidth (180
   * by default); otherwise it is the McListView minimum width without its two borders.
   */
  public Dimension getMinimumSize() {

    Dimension dim = new Dimension();
    int fakeWidth;

    int h = 5 * TreeView.itemHeight;
    if (standalone) {
      fakeWidth = 30 + minNameWidth;
    } else {
      fakeWidth = multiColumnView.getMinimumSize().width - 2 * multiColumnView.getBorderWidth();
    }
    dim.setSize(fakeWidth, h);

    return dim;

  }

  /**
   * Notifies listeners in the order they were added.
   */
  private void fireNodeExpanded(TreeNode node) {
    Enumeration e1 = viewListeners.elements();
    while (e1.hasMoreElements()) {
      ViewListener l = (ViewListener)e1.nextElement();
      l.nodeExpanded(node);
    }

  }

  /**
   * Draws a two-pixel sunken bevel: gray and black on the top and left edges, light gray and white
   * on the bottom and right edges.
   */
  private void drawBorder(Graphics g) {

    Rectangle bounds = getBounds();

    // Left and Up
    g.setColor(Color.gray);
    g.drawLine(0, 0, bounds.width - 2, 0);
    g.drawLine(0, 0, 0, bounds.height - 2);
    g.setColor(Color.black);
    g.drawLine(1, 1, bounds.width - 2, 1);
    g.drawLine(1, 1, 1, bounds.height - 2);

    // Right and Bottom
    g.setColor(Color.lightGray);
    g.drawLine(bounds.width - 2, 0, bounds.width - 2, bounds.height - 2);
    g.drawLine(0, bounds.height - 2, bounds.width - 2, bounds.height - 2);
    g.setColor(Color.white);
    g.drawLine(bounds.width - 1, 0, bounds.width - 1, bounds.height - 1);
    g.drawLine(0, bounds.height - 1, bounds.width - 1, bounds.height - 1);

  }

  /**
   * The bar is skipped only when the content height fits and either the width still fits beside a
   * 15-pixel vertical bar or the height fits above a 15-pixel horizontal bar. Example: in a
   * 200×100 area, content 150×90 needs no bar, while 190×90 does, since 190 > 185 and 90 > 85.
   */
  private boolean needsVerticalScrollbar() {

    Rectangle bounds = getVisibleBounds();

    if (contentSize.height <= bounds.height && (contentSize.width <= bounds.width - 15 || contentSize.height <= bounds.height - 15))
      return false;

    return true;

  }

  /**
   * Called after a level-1 node has been marked expanded. It inserts its rows and repaints only if
   * the change starts on or above the last row that could be on screen.
   */
  public void nodeExpanded(TreeNode node) {

    boolean needsRepaint = false;

    // if the new nodes are in the current (revealed or possible) page

    // last index possibly revealed
    int last = firstVisibleIndex + ((int)Math.ceil((double)getVisibleBounds().height / TreeView.itemHeight)) - 1;

    // Insertion point is the row just after node. The last possibly shown row is firstVisibleIndex
    // plus the rounded-up rows per page minus one; e.g. top 10, height 100, rows 16 gives
    // ceil(6.25)=7, so last is 16.
    int nodeIndex = visibleNodes.indexOf(node) + 1;
    if (nodeIndex - 1 <= last)
      needsRepaint = true;

    // Takes the next getChildCount nodes that model.getNext yields after node, so it relies on
    // that walk listing the children directly after their parent.
    int nbOfChildren = model.getChildCount(node);

    if (nbOfChildren > 0) {

      TreeNode next = node;

      visibleNodes.ensureCapacity(visibleNodes.size() + nbOfChildren);

      while (nbOfChildren-- > 0) {

        next = model.getNext(next);
        // Newly revealed children always start unselected.
        next.setSelected(false);
        visibleNodes.insertElementAt(next, nodeIndex++);

      }

    } else {

      //insert empty node
      insertEmptyNode(node, new EmptyNode());

    }

    // Content size must be updated before the repaint so the scrollbars and offscreen image fit
    // the new row count.
    updateContentSize();
    fireSelectionChanged();
    fireNodeExpanded(node);

    if (needsRepaint)
      repaint();

  }

  /**
   * Repaints only on an actual change, because focus decides how selected rows are coloured.
   */
  public void focusLost(FocusEvent e) {

    if (focused) {

      focused = false;
      repaint();

    }

  }

  /**
   * Positive values add a column on the right; zero or negative values add one on the left.
   */
  public void addColumn(int which) {

    if (which > 0) {
      rightColumnCount++;
    } else {
      leftColumnCount++;
    }

  }


  /**
   * Removes one node's row and returns whether it was on or above the last possibly shown row. In
   * tree mode, an expanded outer node takes its child rows or placeholder with it. Removing a row
   * directly under an outer node adds a placeholder if the model now reports no children.
   */
  private boolean removeNode(TreeNode node) {

    boolean needsRepaint = false;

    // last index possibly revealed
    int last = firstVisibleIndex + ((int)Math.ceil((double)getVisibleBounds().height / TreeView.itemHeight)) - 1;
    int selectIndex = visibleNodes.indexOf(selectedNode);
    int index = visibleNodes.indexOf(node);

    if (index == -1)
      return false;

    if (index <= last)
      needsRepaint = true;

    if (treeMode) {

      if (node.getLevel() == 1) {

        if (node.isExpanded()) {

          int nbOfChildren = model.getChildCount(node);

          if (nbOfChildren > 0) {

            // Children sit right after the parent, so removing at the same index repeatedly
            // deletes them as later rows shift up.
            int i = Math.min(visibleNodes.size()-1, visibleNodes.indexOf(node) + 1);

            while (nbOfChildren-- > 0) {

              visibleNodes.removeElementAt(i);

            }

          } else {
            removeEmptyNode(node);
          }

        }

      } else {

        TreeNode prevNode = (TreeNode)visibleNodes.elementAt(index - 1);

        if (prevNode.getLevel() == 1) {

          if (model.getChildCount(prevNode) == 0) {
            insertEmptyNode(prevNode, new EmptyNode());
          }

        }

      }

    }

    // Removes the first occurrence of node, which is the row found above.
    visibleNodes.removeElement(node);

    // If the selection disappeared, the row now at the old selection index is selected, clamped to
    // the last row. Example: the selection was at 5 and four rows remain, so row 3 becomes
    // selected.
    if (!(visibleNodes.contains(selectedNode))) {

      selectedNode = null;

      if (!(visibleNodes.isEmpty())) {
        selectedNode = (TreeNode)visibleNodes.elementAt(Math.min(visibleNodes.size()-1, selectIndex));
        selectedNode.setSelected(true);
      }

    }

    return needsRepaint;

  }

  /**
   * Registers the placeholder with the model, then places it in the row right after parent.
   */
  public void insertEmptyNode(TreeNode parent, EmptyNode emptyNode) {

    model.insertEmptyNode(parent, emptyNode);
    int index = visibleNodes.indexOf(parent);
    visibleNodes.ensureCapacity(index + 2);
    visibleNodes.insertElementAt(emptyNode, index + 1);

  }

  /**
   * Hit-tests the rows starting at firstVisibleIndex against the bounds set during painting. It
   * returns null when nothing is hit or when the hit row is a placeholder.
   */
  public TreeNode getNodeAtPoint(Point point) {

    Rectangle bounds = getVisibleBounds();
    if (verticalScrollbar.isShowing()) bounds.height -= 15;
    int currentY = 0;
    int index = firstVisibleIndex;
    TreeNode next = null;
    TreeNode container = null;

    while (index < visibleNodes.size() && currentY < bounds.height) {

      container = (TreeNode)visibleNodes.elementAt(index);

      if (container.contains(point)) {
        if (!(container instanceof EmptyNode))
          next = container;
        break;
      } else {
        currentY += TreeView.itemHeight;
        ++index;
      }

    }

    return next;

  }

  /**
   * Paint order is border and clip, an optional full clear, the offscreen image at the scroll
   * offset, and finally the corner square between two visible scrollbars.
   */
  public void paint(Graphics g) {

    Rectangle bounds = getVisibleBounds();

    if (bordered) {

        drawBorder(g);
        // Clips to the inner area so later drawing cannot overwrite the bevel.
        g.setClip(borderWidth, borderWidth, bounds.width - borderWidth, bounds.height - borderWidth);

    }

    // make sure the background is entirely cleared
    if (needsClear || visibleNodes.isEmpty()) {
      // Clears once after construction and whenever there are no rows, since then no image is
      // drawn over the old content.
      g.clearRect(0, 0, bounds.width, bounds.height);
      needsClear = false;
    }

    // redraw the offscreen image and paint it
    if (!visibleNodes.isEmpty() && (offscreenImage != null)) {

      // Re-renders the rows on every paint, so the image always reflects current selection and
      // scroll state.
      redrawOffscreen();
      g.drawImage(offscreenImage, horizontalOffset, borderWidth, this);

    }

    // Fills the 15×15 square where the two bars meet with the scrollbar colour.
    if (verticalScrollbar.isVisible() && horizontalScrollbar.isVisible()) {
      g.setColor(verticalScrollbar.getBackground());
      g.fillRect(bounds.width-15, bounds.height-15, 15, 15);
    }

  }

  /**
   * Standalone views draw indented tree rows; wrapped views draw column rows.
   */
  private void redrawOffscreen() {

    if (standalone) {
      paintTreeNodes();
    } else {
      paintColumnNodes();
    }

  }

  /**
   * Builds a list-mode, unbordered view through the other constructor, then switches to column
   * mode. Column counts are copied once here, and the view puts itself in the centre of the
   * McListView.
   */
  public TreeView(McListView multiColumnView, TreeModelMethods model) {

    this(model, TreeView.LIST_MODE, false);

    this.multiColumnView = multiColumnView;
    this.leftColumnCount = multiColumnView.getNbOfLeftColumns();
    this.rightColumnCount = multiColumnView.getNbOfRightColumns();
    this.standalone = false;
    this.borderWidth = 0;
    this.multiColumnView.setTreeView(this);

    this.multiColumnView.add(this, BorderLayout.CENTER);

  }

  /**
   * Builds a standalone view. Any type other than LIST_MODE leaves tree mode on. Both scrollbars
   * start hidden until layoutScrollbars decides they are needed.
   */
  public TreeView(TreeModelMethods model, short type, boolean bordered) {

    treeMode = true;           // the view is set in tree mode by default, unless specified otherwise in list mode

    setLayout(null);
    // The background depends on whether StaticProps reports a Unix system; paintTreeNodes repeats
    // this choice on every redraw.
    if (StaticProps.m_bUnixOS)
      this.setBackground(StaticProps.m_bgColorUnix);
    else
      this.setBackground(SystemColor.window);

    this.model = model;

    this.firstVisibleIndex = 0;
    this.nameColumnWidth = minNameWidth;
    this.bordered = bordered;
    this.borderWidth = 2;

    if (type == TreeView.LIST_MODE)
      this.treeMode = false;

    verticalScrollbar = new Scrollbar(Scrollbar.VERTICAL);
    verticalScrollbar.setUnitIncrement(1);
    verticalScrollbar.setBackground(Color.lightGray);
    add(verticalScrollbar);
    verticalScrollbar.setVisible(false);

    horizontalScrollbar = new Scrollbar(Scrollbar.HORIZONTAL);
    horizontalScrollbar.setUnitIncrement(1);
    // A block step of one pixel makes horizontal page clicks move the same as arrow clicks.
    horizontalScrollbar.setBlockIncrement(1);
    horizontalScrollbar.setBackground(Color.lightGray);
    add(horizontalScrollbar);
    horizontalScrollbar.setVisible(false);

    verticalScrollbar.addAdjustmentListener(this);
    horizontalScrollbar.addAdjustmentListener(this);

    addFocusListener(this);
    addMouseListener(this);
    addKeyListener(this);
    addComponentListener(this);

    lastClickTime = 0;
    lastClickPoint = new Point(0, 0);

    visibleNodes = new Vector();
    singleSelection = false;
    viewListeners = new Vector();

    // redraw and clear flags
    needsRedraw = true;
    needsClear = true;

    // initialize horizontal scroll offset
    horizontalOffset = 0;

    // initialize size of content
    contentSize = new Dimension();

    focused = false;
    selectionVisible = true;

    standalone = true;

  }

  public void mousePressed(MouseEvent e) {
  }

  /**
   * Takes focus, hit-tests the click in content coordinates and then chooses between plain
   * selection, the toggle-and-activate path, a popup request or clearing the selection. Only
   * non-meta clicks update the double-click reference.
   */
  public void mouseClicked(MouseEvent e) {

    requestFocus();

    if (!(visibleNodes.isEmpty())) {

      int currentY = 0;
      TreeNode clickedNode = null;
      boolean hCheck = horizontalScrollbar.isShowing();
      Rectangle bounds = getVisibleBounds();
      int maxHeight = (hCheck) ? bounds.height - 15 : bounds.height;
      int index = firstVisibleIndex;

      Point p = e.getPoint();

      // transform point of click to account for horizontal scrolling
      p = new Point(p.x - horizontalOffset, p.y);

      while (index < visibleNodes.size() && currentY < maxHeight) {

        TreeNode node = (TreeNode)visibleNodes.elementAt(index);

        if (node.contains(p)) {
          clickedNode = node;
          break;
        }

        currentY += TreeView.itemHeight;
        ++index;

      }

      if (clickedNode != null) {

        boolean doubleClick = false;

        // A double click is a non-meta click within 350 ms of the previous non-meta click and less
        // than 5 pixels away on each axis.
        if (!e.isMetaDown() && e.getWhen() - lastClickTime <= 350)
          if (Math.abs(e.getX() - lastClickPoint.x) < 5)
            if (Math.abs(e.getY() - lastClickPoint.y) < 5)
              doubleClick = true;

        // a click on the expand area of an outer-level node acts like a double click
        boolean onOuterLevel = clickedNode.getLevel() == 1 && treeMode && p.x < TreeView.iconWidth;

        // Double clicks and clicks on an outer node's expander strip go to selectNode, which
        // toggles expansion and fires nodeDoubleClicked.
        if (!doubleClick && !onOuterLevel) {
          handleNodeClick(clickedNode, e);
        } else {
          selectNode(clickedNode);
        }

        // Meta clicks (the right button in AWT) ask listeners for a popup, but only when something
        // is selected.
        if (e.isMetaDown()) {

          Vector selectedNodes = getSelectedNodes();
          if (!selectedNodes.isEmpty()) {
            // Paints synchronously so the updated selection shows before the popup opens.
            paint(getGraphics());
            firePopupMenuRequest(e, selectedNodes);
          }

        }

      } else {    //Deselect all nodes

        // A click below the last row clears every flag, but the current node keeps its own
        // highlight.
        Enumeration e1 = visibleNodes.elements();
        while (e1.hasMoreElements()) {
          TreeNode node = (TreeNode)e1.nextElement();
          node.setSelected(false);
        }

        if (selectedNode != null)
          selectedNode.setSelected(true);

        repaint();

      }

    }

    if (!e.isMetaDown()) {
      lastClickTime = e.getWhen();
      lastClickPoint.move(e.getX(), e.getY());
    }

  }

  /**
   * Makes node the only selected row and reports the change. For a real node it also toggles
   * expansion of an outer node in tree mode and then fires nodeDoubleClicked; a placeholder is
   * only selected.
   */
  protected void selectNode(TreeNode node) {

    Enumeration e1 = visibleNodes.elements();
    while (e1.hasMoreElements()) {
      TreeNode tmpNode = (TreeNode)e1.nextElement();
      tmpNode.setSelected(false);
    }

    node.setSelected(true);
    selectedNode = node;
    fireSelectionChanged();

    if (!(node instanceof EmptyNode)) {

      if (node.getLevel() == 1 && treeMode) {
        // The expansion flag is flipped before nodeExpanded or nodeCollapsed runs, since those
        // handlers only adjust rows.
        node.setExpanded(!(node.isExpanded()));

        if (node.isExpanded()) {
          nodeExpanded(node);
        } else {
          nodeCollapsed(node);
        }

      }

      fireNodeDoubleClicked(node);

    }

    repaint();

  }

  private void fireNodeDoubleClicked(TreeNode node) {

    Enumeration e1 = viewListeners.elements();
    while (e1.hasMoreElements()) {
      ViewListener l = (ViewListener)e1.nextElement();
      l.nodeDoubleClicked(node);
    }

  }

  private void firePopupMenuRequest(MouseEvent e, Vector nodes) {

    Enumeration e1 = viewListeners.elements();
    while (e1.hasMoreElements()) {
      ViewListener l = (ViewListener)e1.nextElement();
      l.popupMenuRequest(e, nodes);
    }

  }

  /**
   * The vertical bar counts rows, so its value becomes the top row index. The horizontal bar
   * counts pixels, so its value becomes a negative x offset. All five AWT adjustment types take
   * the same path.
   */
  public void adjustmentValueChanged(AdjustmentEvent e) {

    switch (e.getAdjustmentType()) {
      // let's make sure redrawing is performed no matter what type the scroll adjust is.
      case AdjustmentEvent.BLOCK_DECREMENT:
      case AdjustmentEvent.BLOCK_INCREMENT:
      case AdjustmentEvent.TRACK:
      case AdjustmentEvent.UNIT_DECREMENT:
      case AdjustmentEvent.UNIT_INCREMENT:

        if (e.getSource() == verticalScrollbar) {
          firstVisibleIndex = verticalScrollbar.getValue();
          needsRedraw = true;
        }

        if (e.getSource() == horizontalScrollbar)
          horizontalOffset = -horizontalScrollbar.getValue();
    }

    repaint();

    // Column headers are repainted so they follow horizontal scrolling.
    if ((multiColumnView != null) && (e.getSource() == horizontalScrollbar)) {
      multiColumnView.getTitleView().repaint();
    }

  }

  /**
   * The node array is not examined; sizes are recomputed and the whole view repainted.
   */
  public void nodesChanged(TreeNode[] nodes) {

    updateContentSize();
    repaint();
    fireSelectionChanged();

  }

  /**
   * Example: 30 rows and a 100-pixel page give 6 rows per page, maximum 25 and visible amount 1,
   * so the top row ranges over 0..24. Block steps are 5, keeping one row of overlap.
   */
  private void updateVerticalScrollbar(boolean horizontalIsShowing) {

    boolean hCheck = horizontalIsShowing;
    Rectangle bounds = getVisibleBounds();
    int pageHeight = (hCheck) ? bounds.height - 15 : bounds.height;

    int nbOfVisibleItems = pageHeight / TreeView.itemHeight;
    int value = Math.min(firstVisibleIndex, visibleNodes.size() - nbOfVisibleItems);

    verticalScrollbar.setValues(value, 1, 0, visibleNodes.size() - nbOfVisibleItems + 1);
    verticalScrollbar.setBlockIncrement(nbOfVisibleItems - 1);

    // Reads the value back so firstVisibleIndex picks up any clamping the scrollbar applied.
    firstVisibleIndex = verticalScrollbar.getValue();

  }

  /**
   * Lets the panel take keyboard focus so keyPressed receives arrow keys.
   */
  public boolean isFocusTraversable() {
    return true;
  }

  public McListView getMultiColumnView() {
    return multiColumnView;
  }

  public boolean isHoverBased() {
    return true;
  }

  /**
   * Returns the name unchanged if it fits. Otherwise it drops one character at a time until the
   * shortened name plus ".." fits. Example: with width 40, "Documents" might become "Docu..".
   */
  public String truncateName(int width, String name, FontMetrics fm) {

    String ret = name;

    if (fm.stringWidth(ret) <= width)
      return ret;

    do {
      ret = ret.substring(0, ret.length() - 1);
    } while (fm.stringWidth(ret + "..") > width);

    return ret + "..";

  }

  /**
   * Skips the background clear done by the default update, since paint covers the rows with the
   * offscreen image.
   */
  public void update(Graphics g) {
    paint(g);
  }

  public void mouseEntered(MouseEvent e) {
  }

  public void mouseExited(MouseEvent e) {
  }

  /**
   * Repaints and stops receiving notifications only when the flags equal ALLBITS exactly; any
   * other flag value keeps notifications coming.
   */
  public boolean imageUpdate(Image img, int infoflags, int x, int y, int w, int h) {
    boolean done = true;

    // stop listening once the image is complete
    if (infoflags == ImageObserver.ALLBITS) {

      repaint();
      done = false;

    }

    return done;

  }

  public void componentHidden(ComponentEvent e) {
  }

  public void componentShown(ComponentEvent e) {
  }

  /**
   * Draws the column-mode rows into the offscreen image. Each row spans the full content width:
   * left cells, icon, truncated name, then right cells. While the view lacks focus, selected rows
   * are drawn inverted, with the text colour as fill and the background colour for the outline and
   * text.
   */
  private void paintColumnNodes() {

    if (offscreenImage == null)
      return;

    setBackground(SystemColor.window);
    Rectangle localBounds = getBounds();
    int topLimit = localBounds.height;
    // Uses the full component bounds, since column mode has no border.
    topLimit = (needsHorizontalScrollbar()) ? topLimit - 15 : topLimit;

    Graphics og = offscreenImage.getGraphics();
    og.setClip(0, 0, Math.max(contentSize.width, localBounds.width), topLimit);
    og.setColor(getBackground());
    og.fillRect(0, 0, Math.max(contentSize.width, localBounds.width), topLimit);

    // Draws from a snapshot, so listener code that changes visibleNodes cannot disturb the loop.
    Vector nodes = (Vector)visibleNodes.clone();
    int index = firstVisibleIndex;
    boolean highlightSelectedNodes = focused;

    Rectangle r = new Rectangle();
    int currentY = 0;

    McTitleView title = multiColumnView.getTitleView();

    Vector leftColumns = title.getLeftTitles();
    Vector rightColumns = title.getRightTitles();

    while (index < nodes.size() && currentY < topLimit) {

      TreeNode node = (TreeNode)nodes.elementAt(index);
      FontMetrics fm = getFontMetrics(node.getFont());
      // Row height grows to the font height, and because the field is static this affects every
      // view.
      TreeView.itemHeight = (TreeView.itemHeight > fm.getHeight()) ? TreeView.itemHeight : fm.getHeight();
      // These bounds are what getNodeAtPoint and mouseClicked test against.
      node.setBounds(0, currentY, contentSize.width, TreeView.itemHeight);

      if (!highlightSelectedNodes && node.isSelected()) {
        og.setColor(node.getTextColor());
      } else {
        og.setColor(node.getBackgroundColor());
      }

      og.fillRect(node.bounds.x, node.bounds.y, node.bounds.width, node.bounds.height);

      if (!highlightSelectedNodes && node.isSelected()) {

        og.setColor(node.getBackgroundColor());
        og.drawRect(node.bounds.x, node.bounds.y, node.bounds.width - 1, node.bounds.height - 1);

      }

      int currentColumnX = 0;

      if (!highlightSelectedNodes && node.isSelected()) {
        og.setColor(node.getBackgroundColor());
      } else {
        og.setColor(node.getTextColor());
      }

      og.setFont(node.getFont());

      if (leftColumnCount > 0) {

        for (int i = 0; i < leftColumnCount; i++) {

          r.setLocation(currentColumnX, currentY);

          ColumnAttributes atts = (ColumnAttributes)leftColumns.elementAt(i);
          currentColumnX += atts.getWidth();
          r.setSize(atts.getWidth(), TreeView.itemHeight);
          CellData c = (CellData)node.leftData.elementAt(i);
          c.drawData(og, this, r);

        }

      }

      if (node.icon != null) {

        // Centres the icon within the iconWidth square and the row height.
        int y = (TreeView.itemHeight - node.icon.getHeight(this)) / 2;
        int x = (TreeView.iconWidth - node.icon.getWidth(this)) / 2;
        og.drawImage(node.icon, currentColumnX + x, currentY + y, this);

      }

      String name = node.value;
      int offset = TreeView.iconWidth + textPadding;
      // Example: with a 150-pixel name column, 16 + 3 = 19 pixels go to the icon and padding,
      // leaving 131 for the text.
      String truncatedName = truncateName(nameColumnWidth - offset, name, fm);
      og.drawString(truncatedName, currentColumnX + offset, currentY + fm.getAscent());

      currentColumnX += nameColumnWidth;

      if (rightColumnCount > 0) {

        for (int i = 0; i < rightColumnCount; i++) {

          r.setLocation(currentColumnX, currentY);

          ColumnAttributes atts = (ColumnAttributes)rightColumns.elementAt(i);

          r.setSize(atts.getWidth(), TreeView.itemHeight);
          CellData c = (CellData)node.rightData.elementAt(i);

          c.drawData(og, this, r);

          currentColumnX += atts.getWidth();

        }

      }

      currentY += TreeView.itemHeight;
      ++index;

    }

  }

  public TreeModelMethods getModel() {
    return model;
  }

  private void fireNodeCollapsed(TreeNode node) {

    Enumeration e1 = viewListeners.elements();
    while (e1.hasMoreElements()) {
      ViewListener l = (ViewListener)e1.nextElement();
      l.nodeCollapsed(node);
    }

  }

  /**
   * Builds the selected list once and passes the same Vector to every listener.
   */
  private void fireSelectionChanged() {

    Vector v = getSelectedNodes();
    Enumeration e1 = viewListeners.elements();
    while (e1.hasMoreElements()) {
      ViewListener l = (ViewListener)e1.nextElement();
      l.selectionChanged(v);
    }

  }

  private void fireDeletePressed(Vector selectedNodes) {

    Enumeration e1 = viewListeners.elements();
    while (e1.hasMoreElements()) {
      ViewListener l = (ViewListener)e1.nextElement();
      l.deletePressed(selectedNodes);
    }

  }

  /**
   * Moves the selection with navigation keys while keeping it on screen, extends it with Shift,
   * and forwards Delete, Right and Left. Nothing happens when there are no rows.
   */
  public void keyPressed(KeyEvent e) {

    if (visibleNodes.isEmpty())
      return;

    // number of items we can see on the page
    int nbOfVisibleItems;

    // Rows that fully fit; e.g. a 100-pixel area gives 6, or 5 when the horizontal bar takes 15
    // pixels.
    if (horizontalScrollbar.isShowing()) {
      nbOfVisibleItems = (getVisibleBounds().height - 15) / TreeView.itemHeight;
    } else {
      nbOfVisibleItems = getVisibleBounds().height / TreeView.itemHeight;
    }

    // Row index of the current node, or 0 when there is none.
    int value = 0;
    // position (index) of selection in term of visible nodes
    if (selectedNode != null)
      value = visibleNodes.indexOf(selectedNode);

    int max = 0;
    int newValue = 0;

    // if we have to scroll
    if (verticalScrollbar.isShowing()) {

      // maximum value of scrolling position
      // note: this is set to 'visibleNodes size - nbOfVisibleItems + 1'
      max = verticalScrollbar.getMaximum();
      // actual scrolling position
      newValue = verticalScrollbar.getValue();

      // we make sure the current selection is in
      if (value < newValue || value >= newValue + nbOfVisibleItems)
        newValue = Math.max(value + 1 - nbOfVisibleItems, 0);

    }

    // index is the target row; newValue is the target top row for the scrollbar.
    int index = 0;
    boolean scroll = false;

    switch (e.getKeyCode()) {

      case KeyEvent.VK_UP:

        index = Math.max(value - 1, 0);

        // move scroll up if necessary
        if (index < newValue)
          newValue = index;

        scroll = true;

        break;

      // Moves up one page less a row, keeping one row of overlap. Example: row 10 with 6 rows per
      // page goes to row 5.
      case KeyEvent.VK_PAGE_UP:

        index = Math.max(value - nbOfVisibleItems + 1, 0);

        // handle scroll value
        newValue = Math.min(index, newValue);

        scroll = true;

        break;

      case KeyEvent.VK_DOWN:

        index = Math.min(value + 1, visibleNodes.size() - 1);

        // moves scroll down if necessary
        if (index >= newValue+nbOfVisibleItems)
          newValue = Math.min(newValue + 1, max);

        scroll = true;

        break;

      // Moves down one page less a row, clamped to the last row. The top row shifts by the same
      // amount, capped at max - 1.
      case KeyEvent.VK_PAGE_DOWN:

        index = Math.min(value + nbOfVisibleItems - 1, visibleNodes.size() - 1);

        // handles scroll value
        if (index >= newValue+nbOfVisibleItems)
          newValue = Math.min(newValue + nbOfVisibleItems - 1, max - 1);

        scroll = true;

        break;

      case KeyEvent.VK_HOME:

        index = 0;
        newValue = 0;

        scroll = true;

        break;

      case KeyEvent.VK_END:

        index = visibleNodes.size() - 1;
        // max is rows - page + 1, so max - 1 is the last valid top row.
        newValue = max - 1;

        scroll = true;

        break;

      case KeyEvent.VK_SPACE:

        // Space advances like Down but wraps from the last row back to the first.
        if (value == visibleNodes.size() - 1) {

          index = 0;
          newValue = 0;

        } else {

          index = Math.min(value + 1, visibleNodes.size() - 1);

          if (index >= newValue+nbOfVisibleItems)
            newValue = Math.min(newValue + 1, max - 1);

        }

        scroll = true;

        break;

      case KeyEvent.VK_DELETE:

        // Only notifies listeners; any removal has to come back through the model callbacks.
        Vector selectedNodes = getSelectedNodes();
        if (!selectedNodes.isEmpty())
          fireDeletePressed(selectedNodes);

        break;

      case KeyEvent.VK_RIGHT:

        // selectNode toggles, so Right expands only a collapsed outer node, and Left below
        // collapses only an expanded one. Both also reset the selection to that node and fire
        // nodeDoubleClicked.
        if (selectedNode.getLevel() == 1 && !(selectedNode.isExpanded()))
          selectNode(selectedNode);

        break;

      case KeyEvent.VK_LEFT:

        if (selectedNode.getLevel() == 1 && selectedNode.isExpanded())
          selectNode(selectedNode);

        break;

    }


    if (scroll) {

      // Without Shift, only the target row ends up selected. With Shift, every row between the old
      // and new positions is added. Example: from row 3, pressing Shift+Down twice selects rows
      // 3..5.
      if (!e.isShiftDown()) {

        Enumeration e1 = visibleNodes.elements();
        while (e1.hasMoreElements()) {
          TreeNode n = (TreeNode)e1.nextElement();
          n.setSelected(false);
        }

      } else {

        int start = (index > value) ? value : index;
        int end = (index > value) ? index : value;

        for (int i = start; i <= end; i++) {
          TreeNode n = (TreeNode)visibleNodes.elementAt(i);
          n.setSelected(true);
        }

      }

      // Without a visible bar, firstVisibleIndex is left as it is.
      if (verticalScrollbar.isShowing()) {
        verticalScrollbar.setValue(newValue);
        firstVisibleIndex = newValue;
      }

      selectedNode = (TreeNode)visibleNodes.elementAt(index);
      selectedNode.setSelected(true);
      fireSelectionChanged();

      // needed in case we just scrolled
      needsRedraw = true;
      repaint();

    }

  }

  public void mouseReleased(MouseEvent e) {
  }

  /**
   * Called after an outer node has been marked collapsed. It removes the getChildCount rows
   * directly after it, or its placeholder, then restores a selection and notifies listeners.
   */
  public void nodeCollapsed(TreeNode node) {

    boolean needsRepaint = false;

    // last index possibly revealed
    int last = firstVisibleIndex + ((int)Math.ceil((double)getVisibleBounds().height / TreeView.itemHeight)) - 1;
    int selectIndex = visibleNodes.indexOf(selectedNode);
    int i = visibleNodes.indexOf(node);
    if (i <= last)
      needsRepaint = true;

    int nbOfChildren = model.getChildCount(node);
    int index = i;

    if (nbOfChildren > 0) {

      while (nbOfChildren-- > 0) {

        // Always reads the row after node, since each removal shifts the next child into that
        // slot.
        TreeNode treeNode = (TreeNode)visibleNodes.elementAt(index + 1);
        treeNode.setSelected(false);
        visibleNodes.removeElement(treeNode);

      }

    } else {
      removeEmptyNode(node);
    }

    // If the selection was among the removed rows, the row now at its old index takes over,
    // clamped to the last row.
    if (!(visibleNodes.contains(selectedNode))) {
      selectedNode = (TreeNode)visibleNodes.elementAt(Math.min(visibleNodes.size()-1, selectIndex));
      selectedNode.setSelected(true);
    }

    updateContentSize();
    fireSelectionChanged();
    fireNodeCollapsed(node);

    if (needsRepaint)
      repaint();

  }

  /**
   * Removes the row after node only when that row is a placeholder and node is not the last row.
   */
  private void removeEmptyNode(TreeNode node) {

    int index = visibleNodes.indexOf(node);

    if (!(visibleNodes.lastElement() == node) && visibleNodes.elementAt(index + 1) instanceof EmptyNode)
      visibleNodes.removeElementAt(index + 1);

  }

  /**
   * Affects only getMinimumSize; nameColumnWidth is not recomputed.
   */
  public void setMinNameWidth(int minWidth) {
    minNameWidth = minWidth;
  }

  public int getMinNameWidth() {
    return minNameWidth;
  }

  /**
   * Column-mode content size depends on column widths, so it is recomputed. Standalone content
   * size does not depend on the view size, so only the image and scrollbars are rebuilt.
   */
  public void componentResized(ComponentEvent e) {

    if (!(standalone)) {
      updateContentSize();
    } else {
      recreateOffscreenImage();
      layoutScrollbars();
    }

    repaint();

  }

  /**
   * With a border the area starts at (borderWidth, borderWidth) and shrinks by borderWidth once.
   * Example: 200×100 with border 2 gives (2, 2, 198, 98).
   */
  private Rectangle getVisibleBounds() {

    Rectangle bounds = getBounds();
    Rectangle visibleBounds = bounds;

    if (borderWidth != 0)
      visibleBounds = new Rectangle(borderWidth, borderWidth, bounds.width - borderWidth, bounds.height - borderWidth);

    return visibleBounds;

  }

  /**
   * The image is as wide as the larger of content and view, and as tall as the view minus any
   * horizontal bar, with at least 1 pixel each way. The new image is drawn before the old one is
   * flushed.
   */
  private void recreateOffscreenImage() {

    Rectangle bounds = getVisibleBounds();

    int h = Math.max(1, (needsHorizontalScrollbar()) ? bounds.height - 15 : bounds.height);
    int w = Math.max(1, Math.max(contentSize.width, bounds.width));

    Image oldImage = offscreenImage;

    offscreenImage = createImage(w, h);
    redrawOffscreen();

    if (oldImage != null)
      oldImage.flush();

  }

  /**
   * Draws the standalone rows into the offscreen image. Tree mode adds dotted connectors, an
   * expander box for outer rows and indentation by level; list mode starts every row at x 5.
   * Selected rows are drawn inverted while the view lacks focus, the same rule as in column mode.
   */
  private void paintTreeNodes() {

    if (StaticProps.m_bUnixOS)
      setBackground(StaticProps.m_bgColorUnix);
    else
      setBackground(SystemColor.window);

    if (offscreenImage == null)
      return;

    int maxHeight = needsHorizontalScrollbar() ? getVisibleBounds().height - 15 : getVisibleBounds().height;

    Rectangle localBounds = getVisibleBounds();
    Graphics og = offscreenImage.getGraphics();

    og.setClip(0, 0, Math.max(contentSize.width, localBounds.width), maxHeight);
    og.setColor(getBackground());
    og.fillRect(0, 0, Math.max(contentSize.width, localBounds.width), maxHeight);

    int index = firstVisibleIndex;
    int currentY = 0;
    int xOffsetText;
    int currentX;
    int heightText;
    int widthText;
    // Becomes 1 once the row index reaches the last outer node, after which the x 7 trunk line is
    // no longer drawn.
    int pastLastRootNode = 0;   // set once past the last outer-level node

    int lastIndex = 0;

    // clone visibleNodes as to make sure they don't change while drawing
    Vector nodes = (Vector)visibleNodes.clone();
    boolean highlightSelectedNodes = focused;

    if (treeMode) {

      // variable index to be reused in the loop
      for (index = nodes.size()-1; index >= 0; index--) {

        if (((TreeNode)nodes.elementAt(index)).getLevel() == 1) {
          lastIndex = index;
          break;
        }

      }

      index = firstVisibleIndex;

    }

    while (index < nodes.size() && currentY < maxHeight) {

      TreeNode node = (TreeNode)nodes.elementAt(index);
      FontMetrics fm = getFontMetrics(node.getFont());
      TreeView.itemHeight = (TreeView.itemHeight > fm.getHeight()) ? TreeView.itemHeight : fm.getHeight();

      if (index >= lastIndex)
        pastLastRootNode = 1;

      // Text background width is the string width plus padding on both sides.
      widthText = fm.stringWidth(node.value) + textPadding * 2;

      heightText = currentY;

      if (!treeMode) {
        currentX = 5;
      } else {
        currentX = node.getLevel() * indentWidth;
      }

      xOffsetText = (currentX + TreeView.iconWidth);
      og.setColor(getBackground());
      // Clears the icon square so an icon from an earlier frame does not remain.
      og.fillRect(currentX, currentY, TreeView.iconWidth, TreeView.iconWidth);

      int width = widthText + TreeView.iconWidth;

      if (node.icon != null) {

        int y = (TreeView.itemHeight - node.icon.getHeight(this)) / 2;
        int x = (TreeView.iconWidth - node.icon.getWidth(this)) / 2;
        og.drawImage(node.icon, currentX + x, heightText + y, this);

      }

      // Hit bounds cover the icon and text of the row.
      node.setBounds(currentX, currentY, width, TreeView.itemHeight);

      currentX = xOffsetText;

      if (treeMode) {

        // Child rows get a dotted vertical line at x = 1.5 × itemHeight (24 at 16-pixel rows). It
        // is cut to itemHeight - 5 when the next row is an outer node or this is the last row,
        // which forms the elbow, and a dotted stub runs right at y + 10.
        if (node.getLevel() != 1) {

          og.setColor(Color.gray);

          int sze = TreeView.itemHeight - 5;

          if (!(nodes.lastElement() == node))

            if (((TreeNode)nodes.elementAt(index + 1)).getLevel() != 1)
              sze = TreeView.itemHeight;

          for (int j = 0; j < sze; j += 2)
            og.drawLine((int)(1.5 * TreeView.itemHeight), heightText + j, (int)(1.5 * TreeView.itemHeight), heightText + j);

          for (int j = 0; j < TreeView.itemHeight / 2; j += 2)
            og.drawLine((int)(1.5 * TreeView.itemHeight) + j, heightText + 10, (int)(1.5 * TreeView.itemHeight) + j, heightText + 10);

          if (pastLastRootNode == 0) {

            og.setColor(Color.gray);
            og.drawLine(7, heightText + 14, 7, heightText + 14);

            for (int j = 0; j <= TreeView.itemHeight; j += 2)
              og.drawLine(7, heightText + j, 7, heightText + j);

          }

        } else {

          // Outer rows start their hit bounds at x 0 so the expander strip checked in mouseClicked
          // is inside them.
          node.setBounds(0, currentY, width + TreeView.iconWidth, TreeView.itemHeight);

          // Continues the trunk below the expander box when the next row is another outer node.
          if (!(nodes.lastElement() == node))

            if (((TreeNode)nodes.elementAt(index + 1)).getLevel() == 1) {

              og.setColor(Color.gray);
              int j = 0;

              do
                og.drawLine(7, heightText + 13 + j, 7, heightText + 13 + j);
              while ((j += 2) <= 4);

            }

          og.setColor(Color.gray);
          // An 8×8 box at (3, 3) with a dotted lead to the right, a horizontal minus stroke, and a
          // vertical stroke added only when collapsed, which makes a plus.
          og.drawRect(3, heightText + 3, 8, 8);
          og.drawLine(13, heightText + 7, 13, heightText + 7);
          og.drawLine(15, heightText + 7, 15, heightText + 7);
          og.drawLine(17, heightText + 7, 17, heightText + 7);

          og.setColor(Color.black);
          og.drawLine(5,7+heightText, 9, 7+heightText);

          if (!(node.isExpanded()))
            og.drawLine(7, heightText + 5 + 4, 7, heightText + 5);

        }

      }

      if (!highlightSelectedNodes && node.isSelected()) {
        og.setColor(node.getTextColor());
      } else {
        og.setColor(node.getBackgroundColor());
      }

      // The selection fill covers only the text, starting after the icon.
      og.fillRect(currentX, heightText, widthText, TreeView.itemHeight);

      if (!highlightSelectedNodes && node.isSelected()) {

        og.setColor(node.getBackgroundColor());
        og.drawRect(currentX, heightText, widthText - 1, TreeView.itemHeight - 1);

      }

      if (!highlightSelectedNodes && node.isSelected()) {
        og.setColor(node.getBackgroundColor());
      } else {
        og.setColor(node.getTextColor());
      }

      og.setFont(node.getFont());
      og.drawString(node.value, currentX + textPadding, heightText + fm.getAscent());

      currentY += TreeView.itemHeight;
      ++index;

    }

  }

  /**
   * Returns a new Vector of the flagged rows in display order, leaving out placeholders and
   * anything not in visibleNodes.
   */
  public Vector getSelectedNodes() {

    Vector selectedNodes = new Vector();

    Enumeration e = visibleNodes.elements();
    while (e.hasMoreElements()) {
      TreeNode node = (TreeNode)e.nextElement();
      if (node.isSelected() && !(node instanceof EmptyNode)) {
        selectedNodes.addElement(node);
      }
    }

    return selectedNodes;

  }

  public void enableMultiSelection(boolean enable) {
    singleSelection = !(enable);
  }

  /**
   * Selects the first row and notifies listeners; does nothing when there are no rows.
   */
  public void resetSelection() {

    if (!(visibleNodes.isEmpty())) {

      Enumeration e1 = visibleNodes.elements();
      while (e1.hasMoreElements()) {
        TreeNode node = (TreeNode)e1.nextElement();
        node.setSelected(false);
      }

      selectedNode = (TreeNode)visibleNodes.firstElement();
      selectedNode.setSelected(true);
      fireSelectionChanged();
      repaint();

    }

  }

  public void focusGained(FocusEvent e) {

    if (!focused) {
      focused = true;
      repaint();
    }

  }

  /**
   * The three arrays are parallel: element i of each describes one insertion. A repaint happens if
   * any inserted row lands on or above the last possibly shown row.
   */
  public void nodesInserted(TreeNode[] nodes, TreeNode[] parents, int[] indices) {

    boolean needsRepaint = false;

    for (int i = 0; i < nodes.length; i++)
      if (addNodeAfter(nodes[i], parents[i], indices[i]))
        needsRepaint = true;

    updateContentSize();
    fireSelectionChanged();

    if (needsRepaint)
      repaint();

  }

  public void setTooltipProvider(TooltipProvider provider) {
    tooltipProvider = provider;
  }

  /**
   * Ctrl toggles the clicked node. Other rows are cleared unless the click is a meta click on an
   * already selected node, or Ctrl is held in multi-selection mode. Shift in multi-selection
   * selects the range from the previous current node to the clicked one, and the clicked node
   * always becomes current.
   */
  protected void handleNodeClick(TreeNode node, MouseEvent e) {

    boolean isSelected = true;

    if (e.isControlDown())
      isSelected = !(node.isSelected());

    if ((!e.isMetaDown() || !node.isSelected())
      && (singleSelection || (!singleSelection && !e.isControlDown()))) {

      Enumeration e1 = visibleNodes.elements();
      while (e1.hasMoreElements()) {
        TreeNode n = (TreeNode)e1.nextElement();
        n.setSelected(false);
      }

    }

    if (!singleSelection && e.isShiftDown()) {

      int selectedIndex = visibleNodes.indexOf(this.selectedNode);
      int nodeIndex = visibleNodes.indexOf(node);
      int start = Math.min(selectedIndex, nodeIndex);
      int end = Math.max(selectedIndex, nodeIndex);

      for (int i = start; i <= end; i++) {
        TreeNode n = (TreeNode)visibleNodes.elementAt(i);
        n.setSelected(true);
      }

    }

    this.selectedNode = node;
    this.selectedNode.setSelected(isSelected);
    fireSelectionChanged();
    repaint();

  }

  /**
   * Adds the McListView wrapper when there is one, so the columns and titles are shown with the
   * rows.
   */
  public void addTreeView(Container container) {

    if (multiColumnView == null) {
      container.add(this);
    } else {
      container.add(multiColumnView);
    }

  }

  public void setHoverBased(boolean val) {
  }

  public void keyReleased(KeyEvent e) {
  }

  /**
   * Rebuilds every row by walking model.getNext from the root, with the root itself not added.
   * Selection is restored to the first node equal to the previous one, otherwise the first row is
   * selected. Expanded outer nodes without children get a placeholder.
   */
  public void treeModelInitialized() {

    visibleNodes.removeAllElements();

    TreeNode selectedNodeCpy = this.selectedNode;
    this.selectedNode = null;

    TreeNode root = model.getRoot();

    if (root != null) {

      TreeNode next = model.getNext(root);

      while (next != null) {

        if (selectedNodeCpy != null && next.equals(selectedNodeCpy)) {

          next.setSelected(true);
          this.selectedNode = next;
          // Clearing the copy makes sure only one matching node is restored.
          selectedNodeCpy = null;

        } else {
          next.setSelected(false);
        }

        visibleNodes.addElement(next);

        if (treeMode && next.getLevel() == 1 && next.isExpanded() && (model.getChildCount(next) == 0))
          insertEmptyNode(next, new EmptyNode());

        next = model.getNext(next);

      }

      if (!visibleNodes.isEmpty() && this.selectedNode == null) {
        this.selectedNode = (TreeNode)visibleNodes.firstElement();
        this.selectedNode.setSelected(true);
      }

    }

    updateContentSize();
    fireSelectionChanged();
    repaint();

  }

  /**
   * Column mode uses rows × itemHeight for height and the name column plus all column widths for
   * width. Standalone uses the widest row: text + 6 + 16 + level × 20. Example: an 80-pixel name
   * at level 2 gives 142. The image and scrollbars are rebuilt afterwards because both depend on
   * contentSize.
   */
  private void updateContentSize() {

    needsRedraw = true;

    int w = 0;
    int h = 0;

    if (!(standalone)) {

      int columnsWidth = multiColumnView.getColumnsWidth();

      h = visibleNodes.size() * TreeView.itemHeight;
      w = nameColumnWidth + columnsWidth;

    } else {

      Enumeration e = visibleNodes.elements();
      while (e.hasMoreElements()) {

        TreeNode node = (TreeNode)e.nextElement();

        FontMetrics fm = getFontMetrics(node.getFont());
        h += TreeView.itemHeight;
        w = Math.max(fm.stringWidth(node.value) + textPadding * 2 + TreeView.iconWidth
          + ((treeMode) ? ( node.getLevel() * this.indentWidth) : 0), w);

      }

    }

    contentSize = new Dimension(w, h);

    recreateOffscreenImage();
    layoutScrollbars();

  }

  /**
   * Duplicates are kept, so a listener added twice is notified twice.
   */
  public void addViewListener(ViewListener l) {

    viewListeners.addElement(l);

  }

  /**
   * Returns the shared static height, which reflects the largest font height painted so far.
   */
  public int getItemHeight() {
    return TreeView.itemHeight;
  }

  public void keyTyped(KeyEvent e) {
  }

  public void nodesRemoved(TreeNode[] nodes) {

    boolean needsRepaint = false;

    // Each removal is applied in order, so later indices are looked up in the already updated
    // rows.
    for (int i = 0; i < nodes.length; i++)
      if (removeNode(nodes[i]))
        needsRepaint = true;

    updateContentSize();
    fireSelectionChanged();

    if (needsRepaint)
      repaint();

  }

  public void setToolTipText(Component c, String toolTipText) {
  }

  /**
   * A configured provider takes precedence over the node's own description; null is returned when
   * the point hits no row or a placeholder.
   */
  public String getToolTipText(Component c, Point p) {

    TreeNode node = getNodeAtPoint(p);

    if (node != null) {
      Object val = null;
      if (tooltipProvider != null) {
        val = (String)tooltipProvider.getTooltipText(node);
      } else {
        val = node.getDescription();
      }

      return (String)val;
    }

    return null;

  }

  /**
   * Passes no parent, so in list mode index is the row position and -1 appends.
   */
  protected void insertNodeAt(TreeNode node, int index) {

    boolean needsRepaint = addNodeAfter(node, null, index);

    updateContentSize();
    fireSelectionChanged();

    if (needsRepaint)
      repaint();

  }

  /**
   * Tree mode: an outer node goes after the block of its previous sibling, or at row 0 when index
   * is 0 or that sibling is not shown; a child is inserted only under an expanded parent,
   * replacing its placeholder, at parentIndex + index + 1. List mode: -1 or an index past the end
   * appends. Returns whether the row is on or above the last possibly shown row.
   */
  private boolean addNodeAfter(TreeNode node, TreeNode parent, int index) {

    //gets the last index possibly revealed
    int last = firstVisibleIndex + ((int)Math.ceil((double)getVisibleBounds().height / TreeView.itemHeight)) - 1;

    if (treeMode) {

      if (node.getLevel() == 1) {

        int pos = 0;

        //Find the position where to add in visible nodes
        if (index != 0) {

          ModelNode temp = model.getChild(parent, index - 1);

          if (visibleNodes.contains(temp)) {

            int myIndex = visibleNodes.indexOf(temp);
            myIndex++;

            // skip the children of the previous outer-level node
            while (myIndex < visibleNodes.size() &&
              ((TreeNode)visibleNodes.elementAt(myIndex)).getLevel() != 1) {
              myIndex++;
            }
            pos = myIndex;

          }

        }

        visibleNodes.ensureCapacity(pos + 1);
        visibleNodes.insertElementAt(node, pos);

        // A newly inserted expanded outer node starts with a placeholder until children are
        // inserted.
        if (node.isExpanded())
          insertEmptyNode(node, new EmptyNode());

      } else {

        if (parent.isExpanded()) {

          int parentIndex = visibleNodes.indexOf(parent);

          if (!(visibleNodes.lastElement() == parent) && visibleNodes.elementAt(parentIndex + 1) instanceof EmptyNode)
            removeEmptyNode(parent);

          visibleNodes.insertElementAt(node, parentIndex + index + 1);

        }

      }

    } else {

      if (index == -1)
        index = visibleNodes.size();

      if (index > visibleNodes.size()) {
        visibleNodes.addElement(node);
      } else {
        visibleNodes.ensureCapacity(index + 1);
        visibleNodes.insertElementAt(node, index);
      }

    }

    // The first node added while nothing is current becomes the selection.
    if (this.selectedNode == null) {

      this.selectedNode = node;
      this.selectedNode.setSelected(true);

    }

    return !(visibleNodes.indexOf(node) > last);

  }

  /**
   * Decides whether each bar is needed, puts the vertical bar on the right edge and the horizontal
   * bar along the bottom, and shortens each by 15 when both show. A bar that is not needed is
   * hidden and its scroll position reset to 0.
   */
  private void layoutScrollbars() {

    boolean hCheck = needsHorizontalScrollbar();
    boolean vCheck = needsVerticalScrollbar();

    Rectangle bounds;
    if (bordered) {
      bounds = getVisibleBounds();
    } else {
      bounds = getBounds();
    }

    int width = (vCheck) ? bounds.width - 15 : bounds.width;
    int height = (hCheck) ? bounds.height - 15 : bounds.height;

    if (vCheck) {

      if (width > 0)
        verticalScrollbar.setBounds(bounds.width - 15, borderWidth, 15, height);

      // Needs the horizontal decision to know how many rows fit on a page.
      updateVerticalScrollbar(hCheck);

      verticalScrollbar.setVisible(true);

    } else {

      verticalScrollbar.setVisible(false);
      verticalScrollbar.setValue(0);
      firstVisibleIndex = 0;

    }

    if (hCheck) {

      if (height > 0)
        horizontalScrollbar.setBounds(borderWidth, bounds.height - 15, width, 15);

      updateHorizontalScrollbar(vCheck);

      horizontalScrollbar.setVisible(true);

    } else {

      horizontalScrollbar.setVisible(false);
      horizontalScrollbar.setValue(0);
      horizontalOffset = 0;

    }

  }

  /**
   * The mirror of needsVerticalScrollbar. Example: in a 200×100 area, content 210×50 needs the
   * bar, while 190×50 does not.
   */
  private boolean needsHorizontalScrollbar() {

    Rectangle bounds = getVisibleBounds();
    boolean needsHorizontalBar = true;

    if (contentSize.width <= bounds.width && (contentSize.height <= bounds.height - 15 || contentSize.width <= bounds.width - 15))
      needsHorizontalBar = false;

    return needsHorizontalBar;

  }

  /**
   * The bar counts pixels. Its maximum is the hidden width, at least 2. Example: content 300 in a
   * 200 area with a vertical bar gives 300 - 185 = 115, so values run 0..114. The old value is
   * clamped first so it stays in range.
   */
  private void updateHorizontalScrollbar(boolean verticalIsShowing) {

    int width = getVisibleBounds().width;

    if (verticalIsShowing)
      width -= 15;

    int newValue = Math.min(horizontalScrollbar.getValue(), horizontalScrollbar.getMaximum() - 1);
    int max = Math.max(2, contentSize.width - width);

    horizontalScrollbar.setValues(newValue, 1, 0, max);

    horizontalOffset = -horizontalScrollbar.getValue();

  }

  public void removeViewListener(ViewListener l) {

    viewListeners.removeElement(l);

  }

  /**
   * Only this panel registers for tooltips; getToolTipText resolves the text per node.
   */
  public Vector getToolTipComponents() {

    Vector vect = new Vector();
    vect.addElement(this);

    return vect;

  }

}
