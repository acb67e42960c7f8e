package com.pelrara.sametime.guiutils.tree;

import com.pelrara.sametime.core.util.StaticProps;
import com.pelrara.sametime.gdk.tooltip.STToolTip;

import java.awt.Adjustable;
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

/** TreeView is a scrolling tree component that has all the necessary methods to easily operate on the tree.
 *
 *  Use the addTreeView(Container container) method rather than container.add(treeview)
 *  to add the component to its parent container; for a multi column tree this adds
 *  the enclosing McListView instead of the TreeView itself.
 *
 *  The size of the tree is determined by the size of the created component
 *  and scrollbars are displayed as necessary if there are too many items to be displayed
 *  in the TreeView at any one time.
 *
 *  You can instantiate TreeView(...) with LIST_MODE or TREE_MODE. If you use the LIST_MODE
 *  option then the tree is displayed in list mode rather than tree mode.
 *
 *  To disable multiselection use enableMultiSelection(false)
 *
 *  @see com.pelrara.sametime.guiutils.tree.TreeNode
 *  @see com.pelrara.sametime.guiutils.tree.ViewListener
 *  @see com.pelrara.sametime.guiutils.tree.McListView
 */
public class TreeView extends Panel
   implements TreeModelListener,
              AdjustmentListener,
              FocusListener,
              MouseListener,
              KeyListener,
              ComponentListener,
              ImageObserver,
              STToolTip
{
  /** Indicates that you want to display all items arranged hierarchically.
   */
  public static final short TREE_MODE=0;
  /** Indicates that you want to display all items in a flat list.
   */
  public static final short LIST_MODE=1;

  /** Height of a each entry in the tree in pixels */
  protected static int ITEM_HEIGHT=16;
  /** Width of the icon in pixels */
  protected static short ICON_WIDTH=16;
  /** Distance in pixles from the left of the Cell to where the values are drawn */
  private short PADDING=3;
  /** Number of pixels used to tab out an entry in TREE_MODE */
  private short LEVELS_GAP=20;

  /** The width of each of the scrollbars in pixels, right aligned to any TreeView GUI components */
  protected static final int SCROLLBARS_WIDTH=15;
  /**
   * Milliseconds between two MouseEvent.getWhen() values.
   */
  private static final long DCLICK_INTERVAL=350L;
  /** Distance from the edge of the Graphics context to where the contents of the
      TreeView are drawn
   */
  private int m_bounds=2; // distance from edge of Graphics to draw Component
  protected int m_minNameWidth=150; // minimum width of the name column
  protected int m_nameWidth;

  private Scrollbar m_Hscrollbar;
  private Scrollbar m_Vscrollbar;
  private Image m_offscreen;
  /**
   * Index in m_items of the top visible row; kept equal to the vertical scrollbar value.
   */
  private int m_first=0; // index of first entry to paint
  /**
   * Pixels, zero or negative: the x at which the offscreen image is drawn.
   */
  protected int m_HorizontalOffset=0;
  private boolean m_clearOffscreen=true;
  private boolean m_clearBackground=true;
  private Dimension m_size = new Dimension();
  private boolean m_focus=false;
  private boolean m_firstPainted=true;
  private long m_lastClicked=0;
  private Point m_clicked=new Point(0,0);

  /**
   * Display rows in order, including EmptyNode placeholders and, in tree mode, the listed children
   * of expanded nodes.
   */
  private Vector m_items=new Vector();
  protected TreeNode m_lastSelection;
  private TreeModelMethods m_model;
  private boolean m_singleSelection = false;
  private boolean m_treeMode=true;
  private Vector m_listeners=new Vector();
  private boolean m_border=false;
  private boolean m_singleColumn=true;
  private int m_nbOfLeftColumns=0;
  private int m_nbOfRightColumns=0;
  protected McListView m_mcListView;
  private TooltipProvider m_tooltipProvider;

  /** Construct a tree component.
      Use the addViewListener() or removeViewListener() methods to register your instance
      for notification of various tree events such as a tree node expansion.
      When you are finished with the component use removeViewListener()
      @param model The data model for the tree defines the entries stored in the tree
      @param mode selects whether the Tree is viewed in a hierarchical fashion TREE_MODE or in a flat manner LIST_MODE.
      @param hasBorder true to display the border shadows of the component
   */
  public TreeView(TreeModelMethods model, short mode,boolean hasBorder) {
    // With no layout manager, the scrollbars are positioned by hand in setScrollbars.
    setLayout(null);
    if (StaticProps.m_bUnixOS)
    {
      setBackground(Color.white);
    }
    else
    {
      setBackground(SystemColor.window);
    }
    m_model = model;
    m_nameWidth=m_minNameWidth;
    m_border=hasBorder;
    if (mode==LIST_MODE) m_treeMode=false;
    m_Vscrollbar=new Scrollbar(Adjustable.VERTICAL);
    m_Vscrollbar.setUnitIncrement(1);
    m_Vscrollbar.setBackground(Color.lightGray);
    add(m_Vscrollbar);
    m_Vscrollbar.setVisible(false);
    m_Hscrollbar=new Scrollbar(Adjustable.HORIZONTAL);
    m_Hscrollbar.setUnitIncrement(1);
    m_Hscrollbar.setBlockIncrement(1);
    m_Hscrollbar.setBackground(Color.lightGray);
    add(m_Hscrollbar);
    m_Hscrollbar.setVisible(false);
    m_Vscrollbar.addAdjustmentListener(this);
    m_Hscrollbar.addAdjustmentListener(this);
    addFocusListener(this);
    addMouseListener(this);
    addKeyListener(this);
    addComponentListener(this);
  }

  /**
   * Create a Multi Column TreeView
   * @param mcListView is the Multicolumn view
   * @param model The data model for the tree
   */
  public TreeView(McListView mcListView, TreeModelMethods model)
  {
    // Multi-column views are always in list mode, without a border, and with m_bounds 0. The view
    // places itself in the centre of mcListView, so mcListView is what must be added to a parent.
    this(model, LIST_MODE, false);
    m_mcListView = mcListView;
    m_nbOfLeftColumns = mcListView.getNbOfLeftColumns();
    m_nbOfRightColumns = mcListView.getNbOfRightColumns();
    m_singleColumn= false;
    m_bounds=0;
    m_mcListView.setTreeView(this);
    m_mcListView.add(this,BorderLayout.CENTER);
  }

  public boolean isFocusTraversable() {
    return true;
  }

  public void addTreeView(Container container)
  {
    if (m_mcListView == null) container.add(this);
    else container.add(m_mcListView);
  }

  public void addColumn(int index)
  {
    // A positive index adds a right column; 0 or a negative index adds a left one.
    if (index > 0) m_nbOfRightColumns++;
    else m_nbOfLeftColumns++;
  }

  /** Call this method to receive notification of tree events.
      @param listener The ViewListener you wish to add
   */
  public void addViewListener(ViewListener listener){
    m_listeners.addElement(listener);
  }

  /** Remove the instance from the internal list that is sent details of certain tree events.
      @param listener The ViewListener you wish to remove
   */
  public void removeViewListener(ViewListener listener){
    m_listeners.removeElement(listener);
  }

  /** Get A Vector of all TreeNode's that are currently selected
      @return Vector of the selected nodes, empty if no node is selected
   */
  public Vector getSelectedNodes(){
    Vector itemsSelected=new Vector();
    Enumeration e=m_items.elements();
    TreeNode node;
    while (e.hasMoreElements()){
      node = (TreeNode)e.nextElement();
      // Placeholder rows are never reported as selected.
      if (node.isSelected() &&
          !(node instanceof EmptyNode))
        itemsSelected.addElement(node);
    }
    return itemsSelected;
  }

  private void setScrollbars() {
    boolean horizontal=isHorizontalScrollbarNeeded();
    boolean vertical=isVerticalScrollbarNeeded();
    Rectangle bounds;

    if (m_border) bounds=getInnerBounds();
    else bounds=getBounds();

    int width = vertical?bounds.width-SCROLLBARS_WIDTH:bounds.width;
    int height= horizontal?bounds.height-SCROLLBARS_WIDTH:bounds.height;

    if (vertical){
      if (width>0)
        m_Vscrollbar.setBounds(bounds.width-SCROLLBARS_WIDTH,m_bounds,SCROLLBARS_WIDTH,height);
      setVerticalScrollbar(horizontal);
      m_Vscrollbar.setVisible(true);
    }
    else{
      m_Vscrollbar.setVisible(false);
      // A hidden bar resets its scroll position, so the view returns to the top or the left edge.
      m_Vscrollbar.setValue(0);
      m_first = 0;
    }

    if (horizontal){
      if (height>0)
        m_Hscrollbar.setBounds(m_bounds, bounds.height-SCROLLBARS_WIDTH, width, SCROLLBARS_WIDTH);
      setHorizontalScrollbar(vertical);
      m_Hscrollbar.setVisible(true);

    }
    else{
      m_Hscrollbar.setVisible(false);
      m_Hscrollbar.setValue(0);
      m_HorizontalOffset = 0;
    }
  }

  private boolean isHorizontalScrollbarNeeded(){
    Rectangle innerBounds= getInnerBounds();
    // Each scrollbar takes SCROLLBARS_WIDTH from the other axis, so content that fits may still
    // need a bar once the other bar appears. A bar is dropped only when the content fits outright
    // and either the height also fits under a horizontal bar or the width also fits beside a
    // vertical one. isVerticalScrollbarNeeded is the mirror test.
    if (m_size.width <= innerBounds.width &&
        (m_size.height <= innerBounds.height - SCROLLBARS_WIDTH ||
         m_size.width  <= innerBounds.width - SCROLLBARS_WIDTH)
       )
      return false;
    return true;
  }

  private boolean isVerticalScrollbarNeeded(){
    Rectangle innerBounds= getInnerBounds();
    if (m_size.height <= innerBounds.height &&
        (m_size.width<=innerBounds.width-SCROLLBARS_WIDTH ||
         m_size.height<=innerBounds.height-SCROLLBARS_WIDTH)
       )
      return false;
    return true;
  }

  private void setHorizontalScrollbar(boolean verticalScrollbarVisible){
    int extent=getInnerBounds().width;

    if (verticalScrollbarVisible)
      extent-=SCROLLBARS_WIDTH;

    // keep the current value inside the new range
    int value=Math.min(m_Hscrollbar.getValue(),m_Hscrollbar.getMaximum()-1);
    // Horizontal units are pixels. For example, content 400 wide in a 250 wide viewport gives
    // maximum 150 and values 0..149. The floor of 2 keeps the range non-empty when the content
    // barely overflows.
    int maximum=Math.max(2,m_size.width-extent);
    m_Hscrollbar.setValues(value,1,0,maximum);
    // The offset is the negated value, so the offscreen image is drawn shifted left by the
    // scrolled amount.
    m_HorizontalOffset=-m_Hscrollbar.getValue();
  }

  private void setVerticalScrollbar(boolean horizontalScrollbarVisible){
    int extent=getInnerBounds().height;
    if (horizontalScrollbarVisible)
      extent-=SCROLLBARS_WIDTH;
    extent=extent/ITEM_HEIGHT;
    // keep the current value inside the new range
    int value=Math.min(m_first,m_items.size()-extent);
    m_Vscrollbar.setValues(value,1,0,m_items.size()-extent+1);
    // A page step moves one row less than the visible rows, so the previous last row stays on
    // screen.
    m_Vscrollbar.setBlockIncrement(extent-1);
    m_first=m_Vscrollbar.getValue();
  }

  /** Overridden to prevent erasing of the Component on refresh,
      simply displays the contents of the Graphics g in the Component
      @param g Current Graphics in which the Component is draw
   */
  public void update(Graphics g) {
    paint(g);
  }

  private void createImage() {
    Rectangle innerBounds=getInnerBounds();
    int height= isHorizontalScrollbarNeeded()?innerBounds.height-SCROLLBARS_WIDTH:innerBounds.height;
    height = Math.max(1, height );
    // Both dimensions are kept at least 1 pixel. Component.createImage returns null while the
    // component is not displayable, and the painting code checks for that.
    int width= Math.max(1, Math.max(m_size.width, innerBounds.width ));
    Image oldOffscreen= m_offscreen;
    m_offscreen = createImage(width, height);
    refreshOffscreen();
    // The old image is released only after the new one has been filled.
    if (null != oldOffscreen) oldOffscreen.flush(); // release the resources of the old image
  }

  private void setVirtualSize() {
    m_clearOffscreen=true;
    int width=0, height=0;
    if(m_singleColumn)
    {
      Enumeration e_items=m_items.elements();
      FontMetrics metrics;
      while (e_items.hasMoreElements()) {
        TreeNode node=(TreeNode) e_items.nextElement();
        metrics = getFontMetrics(node.getFont());
        height+=ITEM_HEIGHT;
        // Row width is text + 2 * PADDING + ICON_WIDTH, plus level times LEVELS_GAP in tree mode.
        // For example, 60 pixels of text at level 2 gives 60 + 6 + 16 + 40 = 122.
        width=Math.max(metrics.stringWidth(node.m_value)+2*PADDING+ICON_WIDTH+(m_treeMode?node.getLevel()* LEVELS_GAP :0),width);
      }
    }
    else
    {
      // Multi-column width is the name column plus every other column; height is one row per item.
      width = m_nameWidth + m_mcListView.getAllColumnsWidth();
      height = m_items.size() * ITEM_HEIGHT;
    }
    m_size=new Dimension(width,height);
    createImage();
    setScrollbars();
  }

  private void refreshOffscreen() {
    if(m_singleColumn) singleColOffscreen();
    else multiColOffscreen();
  }

  private void multiColOffscreen()
  {
    if (m_offscreen==null) {return;}
    TreeNode node;
    FontMetrics metrics;
    Graphics g;
    Rectangle colRectangle = new Rectangle();
    String name;
    int height_offscreen;

    // The multi-column view always uses SystemColor.window, unlike the Unix check in
    // singleColOffscreen.
    setBackground(SystemColor.window);
    Rectangle bounds=getBounds();
    int height=bounds.height;
    height= isHorizontalScrollbarNeeded()?height-SCROLLBARS_WIDTH:height;
    height_offscreen=height;
    g=m_offscreen.getGraphics();

    g.setClip(0,0,Math.max(m_size.width,bounds.width),height);
    g.setColor(getBackground());
    g.fillRect(0,0,Math.max(m_size.width,bounds.width),height);

    // Rows are drawn from a copy, so changes to m_items during painting do not affect this pass.
    Vector treeItems=(Vector)m_items.clone();
    boolean focus=m_focus;
    int i=m_first;
    int offset=0;
    McTitleView mcTitleView = m_mcListView.getTitleView();
    Vector leftTitles = mcTitleView.getLeftTitles();
    Vector rightTitles = mcTitleView.getRightTitles();

    while (i<treeItems.size() && height > 0) {
      node=(TreeNode)treeItems.elementAt(i);
      metrics = getFontMetrics(node.getFont());

      // ITEM_HEIGHT is static and only ever grows here: a row font taller than the current value
      // raises it for every later row, for every other TreeView, and for the row maths in
      // scrolling, hit testing and key handling. It never shrinks back.
      ITEM_HEIGHT=ITEM_HEIGHT>metrics.getHeight()?ITEM_HEIGHT:metrics.getHeight();


      /* set the node info */
      node.setArea(0, height_offscreen-height,m_size.width,ITEM_HEIGHT);
      offset = 0;

      /* draw the selected background */
      if (!focus && node.isSelected()) {
        g.setColor(node.getForeground());
      }
      else {
        g.setColor(node.getBackground());
      }
      g.fillRect(node.m_area.x,node.m_area.y, node.m_area.width, node.m_area.height);
      if (!focus && node.isSelected()) {
        g.setColor(node.getBackground());
        g.drawRect(node.m_area.x,node.m_area.y, node.m_area.width-1, node.m_area.height-1);
      }

      if (!focus && node.isSelected()) {g.setColor(node.getBackground());}
      else {
        g.setColor(node.getForeground());
      }

      g.setFont(node.getFont());
      int j;
      /**** draw the Left columns ****/
      if (m_nbOfLeftColumns >0)
      {
        for (j=0;j<m_nbOfLeftColumns;j++)
        {
          // Left columns advance the offset before drawing; right columns advance it after.
          colRectangle.setLocation(offset, height_offscreen-height);
          ColumnAttributes colAtt = (ColumnAttributes)leftTitles.elementAt(j);
          offset += colAtt.getWidth();
          colRectangle.setSize(colAtt.getWidth(),ITEM_HEIGHT);

          CellData data;
          // Each node needs at least m_nbOfLeftColumns entries in m_leftData, and the title view
          // as many left titles. The same holds for the right side.
          data = (CellData) node.m_leftData.elementAt(j);
          data.drawData(g,this,colRectangle);
        }
      }

      /**** draw the icon ****/
      if (node.m_icon!=null) {
        // The icon is centred in the ICON_WIDTH by ITEM_HEIGHT cell. While it is still loading,
        // its size reads -1 and this view receives imageUpdate calls.
        int diffy=(ITEM_HEIGHT-node.m_icon.getHeight(this))/2;
        int diffx=(ICON_WIDTH-node.m_icon.getWidth(this))/2;
        g.drawImage(node.m_icon,offset+diffx,height_offscreen-height+diffy,this);
      }

      /**** draw the name with truncation ****/
      int iconWidth=ICON_WIDTH;
      name=node.m_value;
      int xTextPos=iconWidth+PADDING;
      // The name gets m_nameWidth minus icon and padding. With the default 150 that is 150 - 16 -
      // 3 = 131 pixels.
      g.drawString(truncateName(m_nameWidth-xTextPos,name,metrics),offset + xTextPos,height_offscreen-height+metrics.getAscent());

      /**** draw the Right-aligned columns  ****/
      offset += m_nameWidth;
      if (m_nbOfRightColumns >0)
      {
        for (j=0;j<m_nbOfRightColumns;j++)
        {
          colRectangle.setLocation(offset, height_offscreen-height);
          ColumnAttributes colAtt = (ColumnAttributes)rightTitles.elementAt(j);

          colRectangle.setSize(colAtt.getWidth(), ITEM_HEIGHT);

          CellData data = (CellData)node.m_rightData.elementAt(j);
          data.drawData(g,this,colRectangle);
          offset += colAtt.getWidth();
        }
      }
      height-=ITEM_HEIGHT;
      i++;
    }
  }

  /**
   * Shortens value one character at a time until value plus ".." fits. The width must be at least
   * the width of ".."; otherwise the string is cut down to empty and substring(0, -1) throws
   * StringIndexOutOfBoundsException.
   */
  public String truncateName(int width, String value,FontMetrics metrics)
  {
    if (metrics.stringWidth(value) <= width) return value;

    do
    {
      value=value.substring(0,value.length()-1);
    }
    while (metrics.stringWidth(value + "..") > width);

    return value + "..";
  }

  private void singleColOffscreen() {
    if (StaticProps.m_bUnixOS)
    {
      setBackground(Color.white);
    }
    else
    {
      setBackground(SystemColor.window);
    }

    if (m_offscreen==null) {
      return;
    }
    FontMetrics metrics;
    TreeNode node;
    Graphics g;
    int height=isHorizontalScrollbarNeeded()?getInnerBounds().height-SCROLLBARS_WIDTH:getInnerBounds().height;
    int height_offscreen=height;
    Rectangle innerBounds=getInnerBounds();
    g=m_offscreen.getGraphics();

    /* init graphics */
    g.setClip(0,0,Math.max(m_size.width,innerBounds.width),height);
    g.setColor(getBackground());
    g.fillRect(0,0,Math.max(m_size.width,innerBounds.width),height);

    boolean inSubTree=false;
    int i=m_first;
    int temp=0,x_offset,sub;
    int max_x=0;
    // index of the last first level node
    int firstLevelZeroNode=0;
    Vector treeItems=(Vector)m_items.clone();
    boolean focus=m_focus;

    if (m_treeMode) {
      // -- find the last first level node
      for (sub=treeItems.size()-1;sub>=0;sub--) {
        node=(TreeNode)treeItems.elementAt(sub);
        if (node.getLevel()==1) {
          firstLevelZeroNode=sub;
          break;
        }
      }
    }

    // draw all nodes
    while (i<treeItems.size() && height > 0) {
      node=(TreeNode)treeItems.elementAt(i);
      metrics = getFontMetrics(node.getFont());
      ITEM_HEIGHT=ITEM_HEIGHT>metrics.getHeight()?ITEM_HEIGHT:metrics.getHeight();

      if (i>=firstLevelZeroNode) inSubTree=true;

      x_offset=metrics.stringWidth(node.m_value)+2*PADDING;
      // max_x becomes the node's hit area width: text plus padding, then plus the icon.
      max_x=x_offset;

      // List mode indents every row by a fixed 5 pixels. Tree mode indents by level times
      // LEVELS_GAP, for example 40 pixels at level 2.
      x_offset = m_treeMode?node.getLevel()* LEVELS_GAP :5;

      /* delete previous background */
      g.setColor(getBackground());
      g.fillRect(x_offset,height_offscreen-height,ICON_WIDTH,ICON_WIDTH);

      max_x+=ICON_WIDTH;

      /* draw the icon */
      if (node.m_icon!=null) {
        int diffy=(ITEM_HEIGHT-node.m_icon.getHeight(this))/2;
        int diffx=(ICON_WIDTH-node.m_icon.getWidth(this))/2;
        g.drawImage(node.m_icon,x_offset+diffx,
                    height_offscreen-height+diffy,this);
      }
      node.setArea(x_offset, height_offscreen-height,max_x,ITEM_HEIGHT);

      // draw the dashes
      if (m_treeMode) {
        if (node.getLevel()==1) {
          // Level-1 hit areas start at x 0 and are widened by ICON_WIDTH to include the expand
          // box.
          node.setArea(0, height_offscreen-height,max_x+ICON_WIDTH,ITEM_HEIGHT);
          if (treeItems.lastElement()!=node) {
            // Only reached when the node is not the last row, so index i + 1 exists.
            if (((TreeNode)treeItems.elementAt(i+1)).getLevel()==1) {
              temp=height_offscreen-height+13;
              g.setColor(Color.gray);
              for (sub=0;sub<=4;sub+=2) {
                g.drawLine(7,temp+sub,7,temp+sub);
              }
            }
          }
          temp=height_offscreen-height+3;
          g.setColor(Color.gray);
          // A 9 by 9 box at (3, row + 3). The horizontal bar is always drawn and the vertical bar
          // only while collapsed, giving a minus or a plus.
          g.drawRect(3,temp,8,8);
          g.drawLine(13,temp+4,13,temp+4);
          g.drawLine(15,temp+4,15,temp+4);
          g.drawLine(17,temp+4,17,temp+4);
          g.setColor(Color.black);
          g.drawLine(5,temp+4,9,temp+4);
          if (!node.isExpanded()) {
            g.drawLine(7,temp+6,7,temp+2);
          }
        }
        else {
          // == Level >1

          // vertical line for tree mode
          temp= height_offscreen-height;
          g.setColor(Color.gray);

          // The last child's connector stops 5 pixels short; a child followed by a sibling draws
          // it the full row height.
          sub= ITEM_HEIGHT-5;
          if ((treeItems.lastElement()!=node)&&
              (((TreeNode)treeItems.elementAt(i+1)).getLevel()!=1)) {
            sub= ITEM_HEIGHT;
          }
          for (int z=0;z<sub;z+=2) {
            // The connector column sits at 1.5 * ITEM_HEIGHT, which is x 24 at the default 16.
            g.drawLine((int)(1.5*ITEM_HEIGHT),temp+z,(int)(1.5*ITEM_HEIGHT),temp+z);
          }

          // small horizontal line for tree mode
          for (int z=0;z<ITEM_HEIGHT/2;z+=2) {
            g.drawLine((int)(1.5*ITEM_HEIGHT)+z,height_offscreen-height+10,(int)(1.5*ITEM_HEIGHT)+z,height_offscreen-height+10);
          }

          // vertical line for tree mode

          if (!inSubTree) {
            g.setColor(Color.gray);
            g.drawLine(7,temp+14,7,temp+14);
            for (int z=0;z<=ITEM_HEIGHT;z+=2) {
              g.drawLine(7,temp+z,7,temp+z);
            }
          }
        }
      }

      /* draw the selected background */
      x_offset += ICON_WIDTH;
      max_x = x_offset;

      // Inverted colours and an outline mark selected rows only while the component lacks focus;
      // with focus, selected rows use normal colours.
      if (!focus && node.isSelected()) {
        g.setColor(node.getForeground());
      }
      else {
        g.setColor(node.getBackground());
      }
      g.fillRect(x_offset, height_offscreen-height,2*PADDING+metrics.stringWidth(node.m_value),ITEM_HEIGHT);

      max_x += metrics.stringWidth(node.m_value)+2*PADDING;

      if (!focus && node.isSelected()) {
        g.setColor(node.getBackground());
        g.drawRect(x_offset,height_offscreen-height,max_x-x_offset-1,ITEM_HEIGHT-1);
      }

      /* draw the text */
      if (!focus && node.isSelected()) {
        g.setColor(node.getBackground());
      }
      else {
        g.setColor(node.getForeground());
      }
      g.setFont(node.getFont());
      g.drawString(node.m_value,x_offset+PADDING,height_offscreen-height+metrics.getAscent());

      height-=ITEM_HEIGHT;
      i++;
    }

  }

  /** Returns the minimum possible size of the Component.
      The minimum height is 5 * the current ITEM_HEIGHT.
      @return The minimum possible size of the TreeView Component
   */
  public Dimension getMinimumSize() {
    Dimension dimension=new Dimension();
    // The minimum height is five rows; the single-column width is 30 + m_minNameWidth, which is
    // 180 by default.
    int height= 5* ITEM_HEIGHT;
    int width;
    if(m_singleColumn)
    { width = 30 + m_minNameWidth; }
    else
    { width = m_mcListView.getMinimumSize().width - (2*m_mcListView.getBorderSize());}
    dimension.setSize(width,height);
    return dimension;
  }

  /** Returns the preferred size of the Component.
      @return The preferred size of the TreeView Component
  */
  public Dimension getPreferredSize() {
    return getMinimumSize();
  }

  /** Refreshes the display; overriden to prevent erasing on refreshing
      @param g The current Graphics in which the Component is draw
  */
  public void paint(Graphics g) {
    Rectangle innerBounds=getInnerBounds();

    if (m_border) {
      paintBorders(g);
      g.setClip(m_bounds,m_bounds, innerBounds.width-m_bounds,innerBounds.height-m_bounds);
    }

    // The background is cleared once after construction and whenever the list is empty, so no old
    // rows remain.
    if (m_clearBackground || m_items.isEmpty()){
      g.clearRect(0,0,innerBounds.width,innerBounds.height);
      m_clearBackground=false;
    }
    if (!m_items.isEmpty() && null != m_offscreen){ // don't refresh unnecessarily
      refreshOffscreen();
      g.drawImage(m_offscreen, m_HorizontalOffset, m_bounds, this);
    }

    // Fills the corner square between the two scrollbars when both are shown.
    if (m_Vscrollbar.isVisible() && m_Hscrollbar.isVisible()){
      g.setColor(m_Vscrollbar.getBackground());
      g.fillRect(innerBounds.width - SCROLLBARS_WIDTH,innerBounds.height - SCROLLBARS_WIDTH,SCROLLBARS_WIDTH,SCROLLBARS_WIDTH);
    }
  }

  private Rectangle getInnerBounds(){
    Rectangle innerBounds=getBounds();
    // With a border the inner area starts at (m_bounds, m_bounds) and is m_bounds smaller in each
    // direction. With m_bounds 0 the raw bounds are used, and only their width and height are
    // read.
    if (m_bounds != 0)
      innerBounds=new Rectangle(m_bounds, m_bounds, innerBounds.width-m_bounds, innerBounds.height-m_bounds);
    return innerBounds;
  }

  private void paintBorders(Graphics g){
    Rectangle innerBounds=getBounds();
    g.setColor(Color.gray);
    g.drawLine(0,0,innerBounds.width-2,0);
    g.drawLine(0,0,0,innerBounds.height-2);
    g.setColor(Color.black);
    g.drawLine(1,1,innerBounds.width-2,1);
    g.drawLine(1,1,1,innerBounds.height-2);
    g.setColor(Color.lightGray);
    g.drawLine(innerBounds.width-2,0,innerBounds.width-2,innerBounds.height-2);
    g.drawLine(0,innerBounds.height-2,innerBounds.width-2,innerBounds.height-2);
    g.setColor(Color.white);
    g.drawLine(innerBounds.width-1,0,innerBounds.width-1,innerBounds.height-1);
    g.drawLine(0,innerBounds.height-1,innerBounds.width-1,innerBounds.height-1);
  }

  /**  Deselects all TreeNodes and selects the first node
   */
  public void resetSelection(){
    if (!m_items.isEmpty()){
      Enumeration e=m_items.elements();
      while (e.hasMoreElements()) ((TreeNode)e.nextElement()).setSelected(false);
      m_lastSelection=(TreeNode)m_items.firstElement();
      m_lastSelection.setSelected(true);
      notifySelectionChanged();
      repaint();
     }
  }

  /** Calculate which node is located at this point
      Returns a TreeNode (none-EmptyNode) located at a Point in the TreeView
      @param location Point Container relative Point, typically obtained from a MouseEvent
      @return The object located at location, null if there is no item located at <I>location</I>
   */
  public TreeNode getNodeAtPoint(Point location){
    Rectangle innerBounds=getInnerBounds();
    int height=(m_Vscrollbar.isShowing())?innerBounds.height-SCROLLBARS_WIDTH:innerBounds.height;
    int i=m_first;
    int total=0;
    TreeNode jumpedTo=null,node;

    while (i<m_items.size() && total<height) {
      node=(TreeNode)m_items.elementAt(i);
      if (!node.contains(location))
      { // if no intersection then move onto next item
        total+=ITEM_HEIGHT;
        i++;
        continue;
      }
      // It is an intersection; an EmptyNode is not returned
      if (!(node instanceof EmptyNode)){
        jumpedTo=node;
      }
      break;
    }
    return jumpedTo;
  }

  /** Program control and general node handling after a node in the tree is clicked on.
      User can either overwrite this method to modify this behavior
      or call a method provided in interface
      @param node Node that was clicked on
      @param e MouseEvent passed to mouseClicked() method
   */
  protected void nodeClicked(TreeNode node, MouseEvent e){
    boolean selected=true;
    if(e.isControlDown())
      selected=!node.isSelected();

    // All rows are cleared unless Ctrl is held in multi-select mode, or the right (meta) button
    // hits a row that is already selected. The second case keeps a multi-selection intact so the
    // popup acts on all of it.
    if (((!(e.isMetaDown())) ||
         (!node.isSelected())) &&
        ((m_singleSelection) ||
         ((!m_singleSelection) &&
          (!e.isControlDown()))))
    {
      Enumeration en=m_items.elements();
      while (en.hasMoreElements()){
        ((TreeNode)en.nextElement()).setSelected(false);
      }
    }
    // multiselection with shift
    if (!m_singleSelection)
    {
      if (e.isShiftDown())
      {
        // update the selection to include the range from the last
        // selected node.
        int indexLast = m_items.indexOf(m_lastSelection);
        int indexClick= m_items.indexOf(node);
        int indexMin  = Math.min(indexLast, indexClick);
        int indexMax  = Math.max(indexLast, indexClick);
        int i;
        for (i=indexMin; i<=indexMax; ++i)
        {
          ((TreeNode)m_items.elementAt(i)).setSelected(true);
        }
      }
    }

    m_lastSelection=node;
    // With Ctrl held this toggles the clicked row; otherwise the row always ends up selected.
    m_lastSelection.setSelected(selected);
    notifySelectionChanged();
    repaint();
  }

  /** Program control and general node handling after a node in the tree is double clicked on.
      User can either overwrite this method to modify this behavior
      or call a method provided in interface
      @param node Node that was double clicked on
   */
  protected void nodeDoubleClicked(TreeNode node){
    Enumeration en=m_items.elements();
    while (en.hasMoreElements())
      ((TreeNode)en.nextElement()).setSelected(false);
    node.setSelected(true);
    m_lastSelection=node;
    notifySelectionChanged();
    if (!(node instanceof EmptyNode))
    {
      if ((node.getLevel()==1) && m_treeMode){
        node.setExpanded(!node.isExpanded());
        if (node.isExpanded())
          nodeExpanded(node);
        else
          nodeCollapsed(node);
      }
      notifyNodeDoubleClicked(node);
    }
    repaint();
  }

  private void notifyPopupMenuRequest(MouseEvent e,Vector nodes){
    Enumeration e_listeners=m_listeners.elements();
      while (e_listeners.hasMoreElements())
        ((ViewListener)e_listeners.nextElement()).popupMenuRequest(e,nodes);
  }

  private void notifyNodeDoubleClicked(TreeNode node) {
    Enumeration e_listeners=m_listeners.elements();
      while (e_listeners.hasMoreElements())
        ((ViewListener)e_listeners.nextElement()).nodeDoubleClicked(node);
  }

  private void notifyDeletePressed(Vector nodes) {
    Enumeration e_listeners=m_listeners.elements();
    while (e_listeners.hasMoreElements())
      ((ViewListener)e_listeners.nextElement()).deletePressed(nodes);
  }

  private void notifySelectionChanged() {
    Vector nodes = getSelectedNodes();
    Enumeration e_listeners=m_listeners.elements();
    while (e_listeners.hasMoreElements())
    {
      ((ViewListener)e_listeners.nextElement()).selectionChanged(nodes);
    }
  }

  private void notifyNodeExpanded(TreeNode node) {
    Enumeration e_listeners=m_listeners.elements();
      while (e_listeners.hasMoreElements())
        ((ViewListener)e_listeners.nextElement()).nodeExpanded(node);
  }

  private void notifyNodeCollapsed(TreeNode node) {
    Enumeration e_listeners=m_listeners.elements();
      while (e_listeners.hasMoreElements())
        ((ViewListener)e_listeners.nextElement()).nodeCollapsed(node);
  }

  /** Notifies the tree to display an empty node which appears as dashes
   *  under the parent node <code>parentNode</code>
   *
   *  @param parentNode TreeNode under which the empty node should appear
   *
   *  @param emptyNode EmptyNode indicating an Empty Node should appear
   */
  public void insertEmptyNode(TreeNode parentNode, EmptyNode emptyNode){
    m_model.insertEmptyNode(parentNode,emptyNode);
    int i=m_items.indexOf(parentNode);
    m_items.ensureCapacity(i+2);
    m_items.insertElementAt(emptyNode,i+1);
  }

  private void removeEmptyNode(TreeNode node){
    int i= m_items.indexOf(node);
    if (!(m_items.lastElement()==node) && ((m_items.elementAt(i+1)) instanceof EmptyNode))
      m_items.removeElementAt(i+1);
  }


  /** Expands the collection node
   *  @param node TreeNode to expand
   */
  public void nodeExpanded(TreeNode node){
    boolean visible=false;
    // The last visible index is m_first plus the rows that fit, rounding up, minus one. For
    // example, m_first 10, height 100 and ITEM_HEIGHT 16 give 10 + 7 - 1 = 16. Only the upper
    // bound is tested, so rows above m_first also count as visible.
    int last_visible=m_first+(int)Math.ceil((double)getInnerBounds().height/ ITEM_HEIGHT)-1;
    int index=m_items.indexOf(node)+1;
    if (index-1<=last_visible) {visible=true;}

    int count=m_model.getChildCount(node);
    if (count>0){
      TreeNode current_node=node;
      m_items.ensureCapacity(m_items.size()+count);
      // Children are taken by walking m_model.getNext from the node. They are inserted right after
      // it in that order and always deselected.
      while (count-->0) {
        current_node=m_model.getNext(current_node);
        current_node.setSelected(false);
        m_items.insertElementAt(current_node,index++);
      }
    }
    else
      insertEmptyNode(node,new EmptyNode());
    setVirtualSize();
    notifySelectionChanged();
    notifyNodeExpanded(node);
    if (visible) repaint();
  }

  /** Collapses the node
   * @param node The node to collapse
   */
  public void nodeCollapsed(TreeNode node){
    boolean visible=false;
    int last_visible=m_first+(int)Math.ceil((double)getInnerBounds().height/ ITEM_HEIGHT)-1;
    TreeNode node_to_remove;
    int index_selection=m_items.indexOf(m_lastSelection);
    int index=m_items.indexOf(node);
    if (index<=last_visible) {visible=true;}

    int count=m_model.getChildCount(node);
    if (count>0) {
      // remove the children of the node
      while (count-->0){
        // The children occupy the count rows directly after the node. Each pass removes the row
        // that has shifted into index + 1.
        node_to_remove=(TreeNode)m_items.elementAt(index+1);
        node_to_remove.setSelected(false);
        m_items.removeElement(node_to_remove);
      }
    }
    else
      removeEmptyNode(node);
    if (!(m_items.contains(m_lastSelection))) {
      // If the selection was among the removed rows, it moves to the row now at its old index,
      // clamped to the last row. m_items is not empty because the collapsed node remains.
      m_lastSelection=(TreeNode)m_items.elementAt(Math.min(m_items.size()-1,index_selection));
      m_lastSelection.setSelected(true);
    }
    setVirtualSize();
    notifySelectionChanged();
    notifyNodeCollapsed(node);
    if (visible) repaint();
  }

  /** Called by the model to insert new TreeNode's at specified positions in the tree.
      @param newNodes The nodes to insert
      @param parents The parent TreeNodes of the new TreeNodes
      @param indexes The indexes of the new Nodes
   */
  public void nodesInserted(TreeNode[] newNodes, TreeNode[] parents, int[] indexes){
    int i;
    boolean repaint=false;
    for (i=0;i<newNodes.length;i++){
      if (insertNode(newNodes[i],parents[i],indexes[i]))
        repaint=true;
    }
    setVirtualSize();
    notifySelectionChanged();
    if (repaint) repaint();
  }

  /** Called by the model to notify the tree of changes to particular nodes.
      @param nodesToChange The nodes that have changed.
   */
  public void nodesChanged(TreeNode[] nodesToChange){
    setVirtualSize();
    repaint();
    notifySelectionChanged();
  }

  /** Indicates that the nodes at the specified indexes have been deleted in the tree.
      @param nodesToRemove The nodes to remove.
   */
  public void nodesRemoved(TreeNode[] nodesToRemove) {
    int i;
    boolean repaint=false;
    for (i=0;i<nodesToRemove.length;i++){
      if (removeNode(nodesToRemove[i]))
        repaint=true;
    }
    setVirtualSize();
    notifySelectionChanged();
    if (repaint) repaint();
  }


  private boolean removeNode(TreeNode node){
    boolean visible=false;
    int last_visible=m_first+(int)Math.ceil((double)getInnerBounds().height/ ITEM_HEIGHT)-1;
    int index_selection=m_items.indexOf(m_lastSelection);
    int index=m_items.indexOf(node),sub,firstChildIndex;
    if (index==-1) return false;
    if (index<=last_visible) {visible=true;}
    if (m_treeMode){
      if (node.getLevel()==1) {
        if (node.isExpanded()) {
          sub=m_model.getChildCount(node);
          if (sub>0) {
            // The index is fixed; each removal shifts the next child into the same slot.
            firstChildIndex=Math.min(m_items.size()-1,m_items.indexOf(node)+1);
            while (sub-->0) {
              m_items.removeElementAt(firstChildIndex);
            }
          }
          else
            removeEmptyNode(node);
        }
      }
      else {
        // A removed child whose row above is a level-1 node that the model now reports as
        // childless leaves that node expanded and empty, so a placeholder is inserted.
        TreeNode previous=(TreeNode)m_items.elementAt(index-1);
        if (previous.getLevel()==1 && m_model.getChildCount(previous)==0)
          insertEmptyNode(previous, new EmptyNode());
      }
    }
    m_items.removeElement(node);
    if (!(m_items.contains(m_lastSelection))) {
      m_lastSelection=null;
      if (!m_items.isEmpty()){
        // The selection falls back to the row at its old index, clamped; it stays null only when
        // the list has become empty.
        m_lastSelection=(TreeNode)m_items.elementAt(Math.min(m_items.size()-1,index_selection));
        m_lastSelection.setSelected(true);
      }
    }
    return visible;
  }

  /**
   *
   * @return false if not visible
   */
  private boolean insertNode(TreeNode node, TreeNode parent, int index) {
    int i,insertIndex,last_visible=m_first+ (int)Math.ceil((double)getInnerBounds().height/ ITEM_HEIGHT)-1;
    if (m_treeMode){
      if (node.getLevel()==1) {
        i=0;
        if (index!=0){
          // A new level-1 node goes after its previous sibling and all of that sibling's
          // non-level-1 rows. It goes to the top when index is 0 or the sibling is not listed.
          ModelNode previous=m_model.getChild(parent,index-1);
          if (m_items.contains(previous)){
            i=m_items.indexOf(previous)+1;
            while (i<m_items.size() && ((TreeNode)m_items.elementAt(i)).getLevel()!=1) i++;
          }
        }
        insertIndex=i;
        m_items.ensureCapacity(insertIndex+1);
        m_items.insertElementAt(node,insertIndex);
        if (node.isExpanded())
          insertEmptyNode(node, new EmptyNode());
      }
      else {
        if (parent.isExpanded()) {
          i=m_items.indexOf(parent);
          if (!(m_items.lastElement()==parent) && ((m_items.elementAt(i+1)) instanceof EmptyNode))
            removeEmptyNode(parent);
          // Children are placed by index relative to the parent row, after any placeholder has
          // been removed. Children of collapsed parents are not listed.
          m_items.insertElementAt(node,i+index+1);
        }
      }
    }
    else {
      // In list mode, -1 or an index past the end appends.
      if (index==-1) index=m_items.size();
      if (index>m_items.size()) {
        m_items.addElement(node);
      }
      else {
        m_items.ensureCapacity(index+1);
        m_items.insertElementAt(node,index);
      }
    }
    // The first node inserted into a view with no selection becomes the selection.
    if (m_lastSelection ==null) {
      m_lastSelection=node;
      m_lastSelection.setSelected(true);
    }

    if (m_items.indexOf(node)<=last_visible) return true;
    return false;
  }

  /** Insert a TreeNode at a specified index into the tree
   *  @param node Node to insert
   *  @param index	Index at which to insert the node
   */
  protected void insertNodeAtIndex(TreeNode node, int index){
    boolean visible=insertNode(node,null,index);
    setVirtualSize();
    notifySelectionChanged();
    if (visible)
      repaint();
  }


  /** Called to notify the tree that model has been initialized.
   *  Please note: if there is an existing selected TreeNode when this method is called
   *  and after the tree view has been initialized this method tries to reselect
   *  this node using TreeNode.equals()
   */
  public void treeModelInitialized(){
    m_items.removeAllElements();
    TreeNode node;
    TreeNode previousSelect = m_lastSelection;
    m_lastSelection = null;
    node=m_model.getRoot();
    if (node!=null)
      node=m_model.getNext(node);
    while (node!=null){
      // Re-selection matches by equals(). m_lastSelection becomes the new node, the same object
      // that is stored as the row.
      if (previousSelect != null && node.equals(previousSelect))
      {
        node.setSelected(true);
        m_lastSelection = node;
        previousSelect = null;
      }
      else
      {
        node.setSelected(false);
      }
      m_items.addElement(node);
      // An expanded level-1 node without children gets a placeholder, as nodeExpanded does.
      if (m_treeMode && node.getLevel()==1 && node.isExpanded() && m_model.getChildCount(node)==0)
        insertEmptyNode(node,new EmptyNode());
      node=m_model.getNext(node);
    }
    if (!(m_items.isEmpty()))
    {
      if (null == m_lastSelection)
      {
        m_lastSelection=(TreeNode)m_items.firstElement();
        m_lastSelection.setSelected(true);
      }
    }
    setVirtualSize();
    notifySelectionChanged();
    repaint();
  }

  /** Called when the user uses the scrollbars to view different parts of the tree
      @param e The AdjustmentEvent sent when a scrollbar position is changed
   */
  public void adjustmentValueChanged(AdjustmentEvent e){
    // Only these adjustment types move the view, but every adjustment repaints. Horizontal moves
    // also repaint the column titles so they stay aligned with the cells.
    switch(e.getAdjustmentType()){
    case AdjustmentEvent.TRACK:
    case AdjustmentEvent.UNIT_INCREMENT:
    case AdjustmentEvent.UNIT_DECREMENT:
    case AdjustmentEvent.BLOCK_INCREMENT:
    case AdjustmentEvent.BLOCK_DECREMENT:
      if (e.getSource()==m_Vscrollbar){
        m_first=m_Vscrollbar.getValue();
        m_clearOffscreen=true;
      }
      if (e.getSource()==m_Hscrollbar){
        m_HorizontalOffset=-m_Hscrollbar.getValue();
      }
      break;
    }
    repaint();
    if (m_mcListView != null && e.getSource()==m_Hscrollbar)
    {
      m_mcListView.getTitleView().repaint();
    }
  }

  /** Repaints the tree when the Component loses focus
      @param e FocusEvent sent when the Component loses focus
   */
  public void focusLost(FocusEvent e){
    if (m_focus) {
      m_focus=false;
      repaint();
    }
  }

  /** Repaints the tree when the Component gains focus
      @param e FocusEvent sent when the Component gains focus
   */
  public void focusGained(FocusEvent e){
    if (!m_focus) {
      m_focus=true;
      repaint();
    }
  }


  /** Program control and general mouse handling for the tree. User can either overwrite this
      method to modify this behavior or call a method provided in interface
      @param e The MouseEvent sent by the mouseClicked() event
   */
  public void mouseClicked(MouseEvent e){
    requestFocus();
    if (!m_items.isEmpty()){
      int height=m_Hscrollbar.isShowing()?getInnerBounds().height-SCROLLBARS_WIDTH:getInnerBounds().height;
      TreeNode selected_node=null,node;
      Vector itemsSelected;
      int i=m_first;
      int total=0;
      boolean doubleClicked=false;
      boolean icon_clicked=false;

      Point currentLocation=e.getPoint();
      // Node areas are stored in offscreen coordinates, so the horizontal scroll is removed first.
      // For example, with m_HorizontalOffset at -40 a click at x 10 maps to 50.
      Point location=new Point(currentLocation.x-m_HorizontalOffset,currentLocation.y);

      while (i<m_items.size() && total<height) {
        node=(TreeNode)m_items.elementAt(i);
        if (!node.contains(location)){ // if no intersection, next
          total+=ITEM_HEIGHT;
          i++;
        }
        else{ // intersection
          selected_node=node;
          break;
        }
      }

      if (selected_node!=null){

        // A double click is a second non-meta click within DCLICK_INTERVAL milliseconds and under
        // 5 pixels on each axis from the last recorded click.
        if (!e.isMetaDown() &&	(e.getWhen() - m_lastClicked <= DCLICK_INTERVAL) &&
            Math.abs(e.getX() - m_clicked.x) < 5 && Math.abs(e.getY() - m_clicked.y) < 5) {
          doubleClicked=true;
        }
        // In tree mode a click left of x = ICON_WIDTH hits the expand box, which is drawn at x
        // 3..11. On a level-1 node this toggles it the same way a double click does.
        if (m_treeMode && location.x<ICON_WIDTH){
          icon_clicked=true;
        }
        if (doubleClicked || (selected_node.getLevel()==1 && icon_clicked))
          nodeDoubleClicked(selected_node);
        else
          nodeClicked(selected_node,e);

        if (e.isMetaDown())
        {
          // a right mouse click was done: paint the tree at once
          // before the popup menu is requested
          itemsSelected=getSelectedNodes();
          if (!itemsSelected.isEmpty())
          {
            // Paints synchronously so the new selection is visible before listeners open a popup
            // menu.
            paint(getGraphics());
            notifyPopupMenuRequest(e,itemsSelected);
          }
        }

      }
      else{
        Enumeration e_items=m_items.elements();
        while (e_items.hasMoreElements())
          ((TreeNode)e_items.nextElement()).setSelected(false);
        if (m_lastSelection!=null) m_lastSelection.setSelected(true);
        repaint();
      }
    }
    // Right clicks do not update the stored click, so a right click between two left clicks does
    // not break double-click detection.
    if (!e.isMetaDown()){ // metaDown mouse click should not change m_clicked, needed for double click
      m_lastClicked=e.getWhen();
      m_clicked.move(e.getX(),e.getY());
    }
  }

  /** Mouse events when the mouse button is pressed; currently not used
      @param e MouseEvent sent when the mouse button is pressed
   */
  public void mousePressed(MouseEvent e){}
  /** Mouse events when the mouse button is released; currently not used
      @param e MouseEvent sent when the mouse button is released
   */
  public void mouseReleased(MouseEvent e){}
  /** Mouse events when the mouse cursor enters the Component; currently not used
      @param e MouseEvent sent when the mouse cursor enters the Component
   */
  public void mouseEntered(MouseEvent e){}
  /** Mouse events when the mouse cursor leaves the Component; currently not used
      @param e MouseEvent sent when the mouse cursor leaves the Component
   */
  public void mouseExited(MouseEvent e){}

  /** Key events; currently always ignored
      @param e KeyEvent when the user is typing
   */
  public void keyTyped(KeyEvent e){
  }

  /** Program control and tree control handling. If the user presses a key on the keyBoard
      then keyPressed checks the 'meaning' of the key and takes the associated program
      action.
      'Right arrow' expands and 'left arrow' collapses the selected first level node.
      If 'spacebar' is used then the next node/entry in the tree is selected; if the last
      node is currently selected then the first node in the tree is selected. The view
      scrolls as necessary to show the selected node.
      'Up arrow', 'down arrow', 'page up', 'page down', 'home' and 'end' move the selection;
      with shift held down the range from the last selected node is selected.
      'Delete' notifies the listeners about the selected nodes.
      @param e KeyEvent sent when the user presses down a key
   */
  public void keyPressed(KeyEvent e) {
    if (m_items.isEmpty()) { return;}
    int lines=m_Hscrollbar.isShowing()?(getInnerBounds().height-SCROLLBARS_WIDTH)/ ITEM_HEIGHT:getInnerBounds().height/ ITEM_HEIGHT;
    int last_selected_node_index=0;
    if (m_lastSelection!=null)
      last_selected_node_index=m_items.indexOf(m_lastSelection);
    int index=0,maximum=0,value=0;
    if (m_Vscrollbar.isShowing()){
      maximum=m_Vscrollbar.getMaximum();
      value=m_Vscrollbar.getValue();
      // If the selection has scrolled out of view, the target value is recomputed to put it on the
      // last visible row. For example, with 10 lines and the selection at 25 the value becomes 16,
      // showing rows 16..25.
      if (last_selected_node_index<value || last_selected_node_index>=value+lines) value=Math.max(last_selected_node_index+1-lines,0);
    }
    boolean key_used=false;
    switch (e.getKeyCode()) {
    case KeyEvent.VK_UP:
      index=Math.max(last_selected_node_index-1,0);
      if (index<value) value=index;
      key_used=true;
      break;
    case KeyEvent.VK_DOWN:
      index=Math.min(last_selected_node_index+1,m_items.size()-1);
      // Scrollbar.setValue later clamps to maximum minus the visible amount, which is the row
      // count minus the visible rows.
      if (index>=value+lines) value=Math.min(value+1,maximum);
      key_used=true;
      break;
    case KeyEvent.VK_HOME:
      index=0;
      value=0;
      key_used=true;
      break;
    case KeyEvent.VK_END:
      index=m_items.size()-1;
      // maximum - 1 equals the row count minus the visible rows, which scrolls to the last page.
      value=maximum-1;
      key_used=true;
      break;
    case KeyEvent.VK_SPACE:
      if (last_selected_node_index==m_items.size()-1) {
        value=index=0;
      }
      else {
        index=Math.min(last_selected_node_index+1,m_items.size()-1);
        if (index>=value+lines) {
          value=Math.min(value+1,maximum-1);
        }
      }
      key_used=true;
      break;
    case KeyEvent.VK_PAGE_UP:
      index=Math.max(last_selected_node_index-lines+1,0);
      value=Math.min(index,value);
      key_used=true;
      break;
    case KeyEvent.VK_PAGE_DOWN:
      index=Math.min(last_selected_node_index+lines-1,m_items.size()-1);
      if (index>=value+lines) value=Math.min(value+lines-1,maximum-1);
      key_used=true;
      break;
    case KeyEvent.VK_RIGHT:
      // Right and Left reuse the double-click toggle. key_used stays false, so the selection code
      // below is skipped.
      if (m_lastSelection.getLevel()==1 && !m_lastSelection.isExpanded())
        nodeDoubleClicked(m_lastSelection);
      break;
    case KeyEvent.VK_LEFT:
      if (m_lastSelection.getLevel()==1 && m_lastSelection.isExpanded())
        nodeDoubleClicked(m_lastSelection);
      break;
    case KeyEvent.VK_DELETE:
      // Delete only notifies listeners; the selection and the rows are unchanged.
      Vector itemsSelected = getSelectedNodes();
      if (!itemsSelected.isEmpty())
      {
        notifyDeletePressed(itemsSelected);
      }
    }
    if (key_used){
      // Without Shift only the target row stays selected. With Shift the inclusive range from the
      // previous selection to the target is added.
      if (!(e.isShiftDown())){
        Enumeration e_items=m_items.elements();
        while (e_items.hasMoreElements()) ((TreeNode)e_items.nextElement()).setSelected(false);
      }
      else
      {   // multi selection
        // update the selection to include the range from the last
        // selected node.
        int indexMin  = index > last_selected_node_index ? last_selected_node_index : index;
        int indexMax  = index > last_selected_node_index ? index : last_selected_node_index;
        int i;
        for (i=indexMin; i<=indexMax; ++i)
        {
          ((TreeNode)m_items.elementAt(i)).setSelected(true);
        }
      }
      if (m_Vscrollbar.isShowing()){
        m_Vscrollbar.setValue(value);
        m_first=value;
      }
      m_lastSelection=(TreeNode)m_items.elementAt(index);
      m_lastSelection.setSelected(true);
      notifySelectionChanged();
      m_clearOffscreen=true;
      repaint();

    }
  }

  public void keyReleased(KeyEvent e){}
  public void componentShown(ComponentEvent e){}
/** Event handling when the Component is resized, for example if the Panel that
      the Component is in changes size
      @param e The ComponentEvent sent when the Component is resized
   */
  public void componentResized(ComponentEvent e) {
    // Multi-column widths depend on the columns, so the virtual size is recomputed; a single
    // column only needs a new image and scrollbars.
    if (!m_singleColumn)setVirtualSize();
    else
    {
      createImage();
      setScrollbars();
    }
    repaint();
  }

  public void componentHidden(ComponentEvent e){}
  public void componentMoved(ComponentEvent e){}
  public boolean imageUpdate(Image img, int infoflags, int x, int y, int width, int height){
    boolean result=true;
    // Compares for equality, not a bit test. Returning false stops further updates only when
    // exactly ALLBITS arrives.
    if (infoflags==ALLBITS){
      repaint();
      result=false;
    }
    return result;
  }

  public Vector getToolTipComponents() {
    Vector components=new Vector();
    components.addElement(this);
    return components;
  }
  public void setHoverBased(boolean hoverBased){
  }
  public boolean isHoverBased(){
    return true;
  }
  public void setToolTipText(java.awt.Component component,String toolTipText){
  }
  public String getToolTipText(java.awt.Component component, Point p) {
    TreeNode node = getNodeAtPoint(p);
    String toolTipText = null;

    if (null != node)
    {
      if (null != m_tooltipProvider)
      {
        toolTipText = m_tooltipProvider.getTooltipText(node);
      }
      else
      {
        toolTipText = node.getDescription();
      }
    }

    return toolTipText;
  }

  /**
   * Register a tooltip text provider, instead of the
   * standard tooltip text provider which uses the text from the
   * nodes itself.
   */
  public void setTooltipProvider(TooltipProvider p)
  {
    m_tooltipProvider = p;
  }

  public McListView getMultiColumnView() { return m_mcListView; }
  public TreeModelMethods getModel() { return m_model;}

  /** Returns the height used for each entry (TreeNode) in the tree.
      @return int height of each item in the tree
   */
  public int getItemHeight(){return ITEM_HEIGHT;}

  public int getMinNameWidth(){return m_minNameWidth;}

  public void setMinNameWidth(int minNameWidth){m_minNameWidth=minNameWidth;}


  /** Toggles whether or not the tree is in multi select mode.
      @param multi Determines if multi select is enabled
   */
  public void enableMultiSelection(boolean multi){
    // m_singleSelection starts false, so multi-selection is on by default.
    m_singleSelection = !multi;
  }
}
