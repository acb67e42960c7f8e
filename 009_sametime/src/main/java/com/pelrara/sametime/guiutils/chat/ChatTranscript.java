package com.pelrara.sametime.guiutils.chat;

import com.pelrara.sametime.core.util.StaticProps;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Panel;
import java.awt.Point;
import java.awt.PopupMenu;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.ResourceBundle;
import java.util.Vector;

public final class ChatTranscript extends Panel implements AdjustmentListener, KeyListener, ActionListener 

{

  private String COPY_ITEM = "Copy";
  private String SELECT_ALL_ITEM = "Select All";
  /**
   * The height (three pixels) to add at the end of the text (under the last paragraph).
   */
  private static final int EXTRA_HEIGHT = 3;

  private ChatArea m_area = null;
  protected ChatParagraph[] m_paraArray = null;

  /**
   * Shared by every transcript: only the first instance to run init sets the font metrics, name
   * width and line height, so later fonts and name lengths are ignored.
   */
  private static FontMetrics m_fm = null;

  private static int m_nameWidth = 0;

  private PopupMenu m_popup;

  private static int m_textMargin = 2;

  protected static int m_lineHeight = 0;

  // maximum number of paragraphs
  private int m_maxNbOfPara = 0;

  // updateable
  private int m_paraCount = 0;

  private static int m_maxNbOfCharsInName = 0;

  protected ChatSelector m_selector;

  protected Image m_offscreenImage = null;

  // updateable
  protected int m_width = 0;
  // updateable
  protected int m_height = 0;

  // updateable, height of the text
  protected int m_textHeight = 0;

  private int m_lastScrollPosition = 0;

  private final String TAB_REPLACEMENT = "        ";

  protected boolean m_hasFocus = false;


  /*
    maxNbOfPara - maximum number of paragraph.
    font - font used in chat transcript. All lines are of equal height.
    maxNbOfCharsInName - maximum number of characters in a name.
  */
  ChatTranscript(ChatArea area, int maxNbOfPara, Font font, int maxNbOfCharsInName, ResourceBundle bundle){
      if (null != bundle) {
	      if(bundle.getString("MENUITEM_COPY") != null) {
		      COPY_ITEM = bundle.getString("MENUITEM_COPY");
	      }
	      if(bundle.getString("MENUITEM_SELECT_ALL") != null) {
		      SELECT_ALL_ITEM = bundle.getString("MENUITEM_SELECT_ALL");
	      }		
      }
      init(area, maxNbOfPara, font, maxNbOfCharsInName);
  }

  ChatTranscript(ChatArea area, int maxNbOfPara, Font font, int maxNbOfCharsInName, String copyItem, String selectAllItem){ 
      COPY_ITEM=copyItem;
      SELECT_ALL_ITEM=selectAllItem;
      init(area, maxNbOfPara, font, maxNbOfCharsInName);
  }

  private void init(ChatArea area, int maxNbOfPara, Font font, int maxNbOfCharsInName){
    m_area = area;
    
    m_maxNbOfPara = maxNbOfPara;

    // create paragraph array
    m_paraArray = new ChatParagraph[maxNbOfPara];

    // set the background color
    if(StaticProps.m_bUnixOS){
      setBackground(Color.white);
    } else {
      setBackground(SystemColor.window);
    }

    m_selector = new ChatSelector(this);

    // if not initialized
    if(m_fm == null){
      m_fm = getFontMetrics(font);

      m_maxNbOfCharsInName = maxNbOfCharsInName;
      // Name column width is a fixed count of 'n' widths, e.g. 10 chars at 7 px gives 70 px.
      m_nameWidth = m_maxNbOfCharsInName * m_fm.charWidth('n');

      m_lineHeight = m_fm.getHeight();
    }

    // overwrite the default value
    m_area.getVAdjustable().setUnitIncrement(m_lineHeight);

    // register the handlers
    addKeyListener(this);

    // create the pop-up
    m_popup = new PopupMenu();
    m_popup.add(COPY_ITEM);
    m_popup.add(SELECT_ALL_ITEM);
    add(m_popup);
    // register action listener
    m_popup.addActionListener(this);

    // Set the cursor.
    setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));

    // adjustment listener
    m_area.getVAdjustable().addAdjustmentListener(this);
		
    addFocusListener(
    	new FocusAdapter() 
    	{
      		public void focusGained(FocusEvent ignored) { m_hasFocus = true; }
      		public void focusLost(FocusEvent ignored) { m_hasFocus = false; }
    	});
  }

  /*************************************************************************/

  // returns the transcript name with added trailing ".."
  // input is tha name that should be truncated
  protected String truncateName(String str){

    // if length of str is short enough
    if(m_fm.stringWidth(str) <= m_nameWidth)
      return str;

    // Drops one character at a time until the text plus ".." fits, so the result always ends in
    // "..". This runs only when the full name is too wide.
    do{
      str = str.substring(0, str.length() - 1);
    } while(m_fm.stringWidth(str + "..") > m_nameWidth);

    return str + "..";
  }

  /*************************************************************************/

  // remove half of paragraphs from the paragraph array
  private void removeParagraphs(){

    // number of paragraphs to remove
    int cNbOfParaToRemove = m_maxNbOfPara / 2;
    // Keeps the newest half: with a maximum of 10, the first 5 are dropped and the remaining 5
    // move to indexes 0..4.
    m_paraCount = m_maxNbOfPara - cNbOfParaToRemove;
    // shift the array
    System.arraycopy(m_paraArray, cNbOfParaToRemove, m_paraArray, 0, m_paraCount);

    // first paragraphs top height
    int curTranscriptHeight = m_paraArray[0].getLinePosByLineNo(0).y;
    // Height that the dropped paragraphs took. Each kept paragraph is shifted up by this amount
    // and its index lowered by the removed count, so positions start again at the initial height.
    int cTranscriptHeightOfRemovedParas = curTranscriptHeight - getInitialHeight();

    // fix indexes and top offsets
    for(int i = 0; i < m_maxNbOfPara; i++){
      if(i < m_paraCount){
        m_paraArray[i].updatePara(cNbOfParaToRemove, cTranscriptHeightOfRemovedParas);
      }
      else{
        // Clears the tail slots so the shifted references are not held twice.
        m_paraArray[i] = null;
      }
    }
  }

  /*************************************************************************/

  protected void deleteAll(){

    m_paraCount = 0;
    // An empty transcript still keeps the bottom padding as its text height.
    m_textHeight = EXTRA_HEIGHT;

    for(int i = 0; i < m_maxNbOfPara; i++)
      m_paraArray[i] = null;

    setTranscriptHeight();
  }

  /*************************************************************************/

  private void setTranscriptHeight(){
    // get the viewport size
    Dimension viewportSize = m_area.getViewportSize();
    // The scrollbar takes width only when the text is taller than the viewport.
    int vScrollbarWidth = ((m_textHeight > viewportSize.height) ? m_area
            .getVScrollbarWidth() : 0);
    viewportSize.width -= vScrollbarWidth;
    //height can't be less than the viewPortSize height
    int height = ((m_textHeight < viewportSize.height) ? viewportSize.height : m_textHeight);
    setSize(viewportSize.width, height);
    //We need to do a validate after resizing the component
    m_area.validate();

    // If the transcript requires a scrollbar, then scroll to the bottom
    // to show the newest line.
    if (m_textHeight > viewportSize.height) {
      // Scroll so the bottom of the text meets the bottom of the viewport; e.g. text 500, viewport
      // 200 gives a position of 300.
      int vSetTo = m_textHeight - viewportSize.height;
      m_area.setScrollPosition(0, vSetTo);
    }

    repaint();
  }

  /*************************************************************************/

  /**
   * Add the specified paragraph.
   * 
   * @param col
   *          The color to use for the specified paragraph.
   * @param sid
   *          The sid (user name) to use for the specified paragraph.
   * @param line
   *          The text of the line to add.
   */
  protected void addParagraph(Color col, String sid, String line) {

    // if transcript is full
    if (m_paraCount == m_maxNbOfPara) {
      // A full array is halved before the new paragraph goes in, so the index m_paraCount is
      // always free below.
      removeParagraphs();
    }

    // Prepare the sid for display.
    if (!sid.equals("")) {
      // An empty sid is left as is and takes no truncation.
      sid = truncateName(sid);
    }

    String theLine;
    // an empty line is replaced by a single space
    if ((line == null) || line.equals("")) {
      theLine = " ";
    } else {
      theLine = line;
    }

    // Replace all tabs of given string with a predefined replacement.
    int end, start = 0;
    // Each tab becomes eight spaces, e.g. "a\tb" becomes "a" followed by eight spaces and "b".
    end = theLine.indexOf("\t", start);
    if (end != -1) {
      StringBuffer buffer = new StringBuffer();
      while (end != -1) {
        buffer.append(theLine.substring(start, end));
        buffer.append(TAB_REPLACEMENT);
        start = end + 1;
        end = theLine.indexOf("\t", start);
      }
      buffer.append(theLine.substring(start, theLine.length()));
      theLine = buffer.toString();
    }

    // The paragraph takes m_paraCount as its index, so the count must be raised only after it is
    // created.
    new ChatParagraph(this, col, sid, theLine, m_paraCount);

    m_paraCount++;

    // Resizes and scrolls to the bottom after every added paragraph.
    setTranscriptHeight();
  }

  /*************************************************************************/

  // get the index of the first visible paragraph
  protected int getFirstVisibleParaIdx() {

    if(empty())
      return -1;

    // on AIX painting always starts at the first paragraph
    if(StaticProps.m_bAIXOS )
    {
    	// On AIX the whole text is painted into a full-height image, so every paragraph from the
    	// first is drawn.
    	return 0;
    }

    int idx = 0;

    int scrPos = m_area.getScrollPosition().y;
    int viewPortPos = scrPos + m_area.getViewportSize().height;

    // Stops at the last paragraph even if none is visible, so a valid index is always returned for
    // a non-empty transcript.
    while((idx < m_paraCount - 1) && (m_paraArray[idx].IsVisible(scrPos, viewPortPos)) == false)
      idx++;

    return idx;
  }

  /*************************************************************************/

  // get the index of the last visible paragraph
  protected int getLastVisibleParaIdx(int firstVisibleParaIdx) {

    if(empty())
      return -1;

    // on AIX painting always runs to the last paragraph
    if(StaticProps.m_bAIXOS )
    {
    	return m_paraCount -1;
    }

    int idx = firstVisibleParaIdx;

    int scrPos = m_area.getScrollPosition().y;
    int viewPortPos = scrPos + m_area.getViewportSize().height;

    // Extends while the next paragraph is still in view; the result is never below the first index
    // passed in.
    while((idx < m_paraCount - 1) && (m_paraArray[idx + 1].IsVisible(scrPos, viewPortPos)) == true)
      idx++;

    return idx;
  }

  /*************************************************************************/

  // return the index of the paragraph containing the y coordinate
  protected int getParaIdxByPos(int y) {
    int i = 0;

    // A y above the initial height maps to paragraph 0.
    if(y >= getInitialHeight()){
      // if below the text
      if(y > m_textHeight - EXTRA_HEIGHT){
        i = m_paraCount - 1;
      }
      else{
        // Walks forward until the top of the next paragraph lies at or below y.
        while(y > computeLineYPos(i + 1, 0))
          i++;
      }
    }

    return i;
  }

  /*************************************************************************/

  // returns selection - the first member is paragraph index and the second is
  // offset
  protected ChatSelection getSelectionByPoint(Point pt) {

    int paraIdx = getParaIdxByPos(pt.y);

    // get the line index by y coordinate
    ChatLine l;
    l = m_paraArray[paraIdx].getLineByPos(pt);

    int offset;
    // if the line does not exist return the end of paragraph
    if(l == null){
      // A point past the paragraph's lines selects the paragraph end.
      offset = m_paraArray[paraIdx].getParaLength();
    }
    else{
      // get offset by x coordinate
      offset = l.getOffsetByPos(m_fm, pt.x);
    }

    return new ChatSelection(paraIdx, offset);
  }

  /*************************************************************************/

  public void update(Graphics g) {
    // Skips the default clear, since paint covers the area from its own image.
    paint(g);
  }

  /*************************************************************************/

  public void paint(Graphics g) {

    // The height of the view window.
    int viewWinHeight = m_area.getViewportSize().height;

    // Nothing is drawn before the first size pass sets the width or while the viewport has no
    // height.
    if ((m_width <= 0) || (viewWinHeight <= 0))
      return;

    int scrPos = m_area.getScrollPosition().y;

    // create image
    final int imageHeight = (StaticProps.m_bAIXOS) ? m_textHeight : viewWinHeight;
    Image havdoffscreenImage = createImage(m_width, imageHeight);

    Graphics gOffscreen = havdoffscreenImage.getGraphics();

    // fill background
    gOffscreen.setColor(getBackground());
    // what is really visible in the viewport
    gOffscreen.fillRect(0, 0, m_width, m_height);

    // shift the drawing by the scroll position
    gOffscreen.translate(0, -scrPos);

    // put the font to the graphic context
    gOffscreen.setFont(m_fm.getFont());

    boolean done = false;

    int i = getFirstVisibleParaIdx();
    int j = getLastVisibleParaIdx(i);

    done = (i >= 0);

    while(done){
      m_paraArray[i].paintParagraph(gOffscreen);
      if(i >= j)
        done = false;
      i++;
    }

    // paint the content of the staged image on the screen
    g.drawImage(havdoffscreenImage, 0, scrPos, this);
    gOffscreen.dispose();
    // The selection is drawn only while the transcript has focus.
    if(m_hasFocus) {
      // draw selection
      m_selector.highlightSelection(g, null, null);
    }

  }

  /*************************************************************************/

  // call the calculate lines method for all paragraphs
  protected void CalcTranscript() {
    for(int paraIdx = 0; paraIdx < m_paraCount; paraIdx++)
      m_paraArray[paraIdx].recalcLines();
  }

  /*************************************************************************/

  // returns true if pt is over URL
  protected boolean mouseIsOverURL(Point pt) {
	  
	  // Guards the array lookup below, which needs at least one paragraph.
	  if (0 == m_paraCount) 
		  return false;

    boolean bIsURL = false;

    int paraIdx = getParaIdxByPos(pt.y);

    // get the line for a given y coordinate
    ChatLine l = m_paraArray[paraIdx].getLineByPos(pt);
    if(l != null){
      if(l.getLineSegments() == null){
        return false;
      }

      // offset corresponding to the mouse position
      int offset = l.getOffsetByPos(m_fm, pt.x) - l.getStartOffset();

      // An offset equal to the line length lies past the last character, so it is not over a URL.
      if(offset == l.getLineLength()){
        return false;
      }

      bIsURL = l.offsetIsURL(offset);
    }
    return bIsURL;
  }

  /*************************************************************************/

  // get the string representing the URL
  protected void requestURL(Point pt) {
    // get the paragraph index for a given y coordinate
    int paraIdx = getParaIdxByPos(pt.y);

    ChatParagraph p = m_paraArray[paraIdx];
    // get the line for a given y coordinate
    ChatLine l = p.getLineByPos(pt);

    // segment index in which the URL lies
    int segIdx = l.getSegmentIdx(l.getOffsetByPos(m_fm, pt.x) - l.getStartOffset());

    // start/end offset of the URL
    int startOffset = l.getSegmentStart(segIdx) + l.getStartOffset();
    // The segment after the URL marks its end.
    int stopOffset = l.getSegmentStart(segIdx + 1) + l.getStartOffset();

    int lineIdx = p.findLineIdxByStartOffset(l.getStartOffset());

    // if start offset goes over two lines
    if(startOffset == l.getStartOffset()){

      int idx = lineIdx;
      // A URL wrapped from earlier lines is followed back while each previous line ends in a URL
      // segment; a line with more than one segment holds the URL's real start.
      while(idx > 1){
        ChatLine prevLine = p.getParaLine(idx - 1);
        Vector lineSegments = prevLine.getLineSegments();

        if(lineSegments == null)
          break;

        ChatSelection sel = (ChatSelection)lineSegments.lastElement();
        if(sel.getParaIdx() > 0){
          startOffset = sel.getOffset() + prevLine.getStartOffset();
          if(lineSegments.size() > 1)
            break;
        }

        idx--;
      }
    }
    if(stopOffset == l.getEndOffset()){
      int idx = lineIdx;
      // Same for a URL continued onto later lines; a later line with several segments ends the URL
      // at its second segment.
      while(idx < p.getNbOfLines() - 1){
        ChatLine nextLine = p.getParaLine(idx + 1);
        Vector lineSegments = nextLine.getLineSegments();

        if(lineSegments == null)
          break;

        ChatSelection sel = (ChatSelection)lineSegments.firstElement();
        if(sel.getParaIdx() > 0){
          if(lineSegments.size() > 1){
            stopOffset = nextLine.getSegmentStart(1) + nextLine.getStartOffset();
            break;
          }

          stopOffset = nextLine.getEndOffset();
        }
        idx++;
      }

    }
    // Offsets are within the paragraph, so a URL spanning lines is taken as one string.
    String urlText = p.getTextByOffsets(startOffset, stopOffset);

    // send URL to the link manager
    m_area.requestURL(urlText);
  }

  /*************************************************************************/

  // compute preferred size of the transcript
  public Dimension getPreferredSize() {

    // minimum width
    int minWidth = m_nameWidth + 100;
    // calculated height
    int total = m_textHeight;

    // size of the parent window
    int width = m_area.getViewportSize().width;
    int height = m_area.getViewportSize().height;

    width = Math.max(minWidth, width);
    total = Math.max(total, height);

    // if the text is longer than the window a vertical scrollbar is needed
    int vScrollBarWidth = 0;
    if(m_textHeight > height)
      vScrollBarWidth = m_area.getVScrollbarWidth();

    int panelWidth = width - vScrollBarWidth;

    // if the world has not changed
    if(total <= 0 || panelWidth == m_width && total == m_height)
      return new Dimension(panelWidth, total);

    // set transcript height to temp height
    m_height = total;

    // if the window has changed
    if(panelWidth != m_width){

      m_width = panelWidth;

      if(m_paraCount > 0){

        int oldVscrollbarWidth = vScrollBarWidth;

        // A new width rewraps every paragraph and can change the text height.
        CalcTranscript();

        // if no vertical scrollbar before recalculation
        // recalculate again, now I definitely know if I need vertical
        // scrollbar or not
        if (oldVscrollbarWidth == 0) {
          vScrollBarWidth = ((m_textHeight > height) ? m_area.getVScrollbarWidth() : 0);
          if(vScrollBarWidth > 0){
            panelWidth -= vScrollBarWidth;

            m_width = panelWidth;

            CalcTranscript();
          }
        }
        // The height is taken after rewrapping, since it follows the wrapped text.
        total = Math.max(m_textHeight, height);
        m_height = total;
      }
    }

    Rectangle r = this.getBounds();
    repaint(100, r.x, r.y, panelWidth, total);

    return new Dimension(panelWidth, total);
  }

  /*************************************************************************/

  public void adjustmentValueChanged(AdjustmentEvent e) {

    int newScrollPosition = e.getValue();

    // if the scroll position has changed
    if(newScrollPosition != m_lastScrollPosition){
      repaint(100);
      m_lastScrollPosition = newScrollPosition;
    }
  }

  /*************************************************************************/

  // returns the m_lineHeight static member
  protected int getLineHeight() {
    return m_lineHeight;
  }

  /*************************************************************************/

  // returns private static member m_textMargin
  protected int getTextMargin() {
    return m_textMargin;
  }

  /*************************************************************************/

  // returns the x coordinate of the top left corner of the line
  // lineNo is the number of line (0, 1, 2, etc.)
  protected int computeLineXPos(int lineNo) {
    // Line 0 holds the name at the left margin; all other lines start after the name column. E.g.
    // a margin of 2 and a name width of 70 give 2 + 70 + 4 = 76.
    if(lineNo == 0)
      return m_textMargin;
    return
    // text margin
    m_textMargin +
    // the width of the sid
    m_nameWidth +
    // margin before text
    m_textMargin * 2;
  }

  /*************************************************************************/

  // returns the y coordinate of the top left corner of the line
  // paraIdx is the index number of the parent paragraph (0, 1, 2 etc.)
  // lineNo is the number of line (0, 1, 2, etc.)
  protected int computeLineYPos(int paraIdx, int lineNo) {
    int topOffset;

    // A paragraph's first line starts just below the last line of the previous paragraph.
    if(lineNo == 0){
      // if I just want to paint the first line of the first paragraph
      if(paraIdx == 0){
        topOffset = getInitialHeight();
      }
      else{
        ChatParagraph p = m_paraArray[paraIdx - 1];
        topOffset = p.getLinePosByLineNo(p.getNbOfLines() - 1).y +
                    m_lineHeight;
      }
    }
    else{
      ChatParagraph p = m_paraArray[paraIdx];
      // Line 1 shares the top of line 0, since line 0 is the name and line 1 is the text beside
      // it.
      if(lineNo == 1){
        topOffset = p.getLinePosByLineNo(0).y;
      }
      else{
        topOffset = p.getLinePosByLineNo(lineNo - 1).y + m_lineHeight;
      }
    }

    // top
    return topOffset;
  }

  /*************************************************************************/

  // returns the transcript width
  // the width is truncated by the name width and four text margins
  protected int getTranscriptWidth() {
    // Room for text: width less the name column and four margins; e.g. 300 - 70 - 8 gives 222.
    return m_width - m_nameWidth - m_textMargin * 4;
  }

  /*************************************************************************/

  // returns the text height
  protected int getTextHeight() {
    return m_textHeight;
  }

  /*************************************************************************/

  // set the text height
  // the text height is set to the bottom of the given paragraph plus the extra height
  protected void setTextHeight(ChatParagraph p) {
    // The top of the next paragraph slot is the bottom of this one, so p must already have its
    // lines placed.
    m_textHeight = computeLineYPos(p.getParaIdx() + 1, 0) + EXTRA_HEIGHT;
  }

  /*************************************************************************/

  // returns the initial height of the transcript
  // that equals a top margin 
  protected int getInitialHeight() {
    // Always 0; there is no top margin.
    return 0 * (2 * m_textMargin);
  }

  /*************************************************************************/

  // returns the private static m_fm font metrics
  protected FontMetrics getFontMetrics() {
    return m_fm;
  }

  /*************************************************************************/

  protected ChatParagraph getParaByIdx(int i) {
    return m_paraArray[i];
  }

  /*************************************************************************/

  protected int getParaCount() {
    return m_paraCount;
  }

  /*************************************************************************/

  protected ChatArea getArea() {
    return m_area;
  }

  /*************************************************************************/

  // get the view port rectangle
  protected Rectangle getViewPortRect() {
    return new Rectangle(m_area.getScrollPosition(), m_area.getViewportSize());
  }

  protected void removeSelection() {
    m_selector.removeSelection();
  }

  /*************************************************************************/

  // copy text to the clipboard
  protected void copySelectionToClip() {
    m_selector.copySelectionToClip();
  }

  protected void selectAll() {
	    m_selector.selectAll();
	  }


  /*************************************************************************/

  protected String[] getAllText() {
    // One entry per paragraph, oldest first.
    String[] dope = new String[m_paraCount];
    for(int i = 0; i < m_paraCount; i++)
      dope[i] = m_paraArray[i].getParaText();
    return dope;
  }

  /*************************************************************************/

  // returns the selected text as a string
  protected String getSelectedText() {
    return m_selector.getSelectedText();
  }

  /*************************************************************************/

  protected void clear() {
    if(!empty())
      deleteAll();
  }

  protected boolean empty() {
    return (m_paraCount == 0);
  }

  /*************************************************************************/

  protected void showPopup(int x, int y, boolean bHasSelection) {
    // Enable the Copy item if 'bHasSelection' is true(that is, if an area is
    // selected) and this component has access to the clipboard.
    m_popup.getItem(0).setEnabled(bHasSelection && m_selector.hasClipboardAccess());
    m_popup.show(this, x, y);
  }

  /*************************************************************************/
  /*************************************************************************/

  // implementation of the key listener

  public void keyTyped(KeyEvent e) {}

  public void keyPressed(KeyEvent e) {
    if(e.isControlDown()){
      switch(e.getKeyCode()){
      case KeyEvent.VK_C:
        copySelectionToClip();
        break;
      case KeyEvent.VK_A:
        selectAll();
        break;
      }
    }
  }

  public void keyReleased(KeyEvent e) {}

  /*************************************************************************/
  public void actionPerformed(ActionEvent e) {
    String cmd = e.getActionCommand();
    
    // Menu items were added by label, so the action command is the label text.
    if(COPY_ITEM.equals(cmd))
      copySelectionToClip();
    else if(SELECT_ALL_ITEM.equals(cmd))
      m_selector.selectAll();
  }

  /*************************************************************************/

  public boolean isFocusTraversable() {
    // Lets the panel take keyboard focus so Ctrl+C and Ctrl+A reach keyPressed.
    return true;
  }
  public boolean hasFocus() {
    return m_hasFocus;
  }
}
