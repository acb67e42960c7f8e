/*
 * Shows a scrolling chat transcript inside a ChatArea, where each entry is a ChatParagraph with a
 * short first column and a wrapped second column. appendParagraph adds entries to a fixed-capacity
 * array and drops the older half when the array is full. It then resizes the panel and scrolls to
 * the bottom. getPreferredSize rebuilds the offscreen image and reflows paragraphs when the width
 * changes, and paint draws only the visible paragraphs through that image. lineY, indexAtY and
 * selectionAt turn paragraph geometry into y positions and map mouse points back to paragraph and
 * character indexes for the ChatSelector. The font metrics, line height and first-column width are
 * static and are set by the first instance created.
 */
package com.pelrara.sametime.guiutils.chat;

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
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

final public class ChatTranscript extends Panel
  implements ActionListener, KeyListener, AdjustmentListener {
  // Static Data that is used for computations.
  private static FontMetrics fontMetrics = null;    // Metrics used to display text.
  /**
   * Computed as columnCount times the width of 'n', so 20 columns with a 7-pixel 'n' give 140. It
   * is the truncation limit for a paragraph's first text and also the width that indent and
   * availableTextWidth reserve for that column.
   */
  private static int maxLineWidth = 0;              // Width of the longest line that is allowed without truncation.
  private static int margin = 2;                    // Margin used.
  protected static int lineHeight = 0;              // Line height of each line.
  private static int columnCount = 0;               // Number of columns. Used to compute the maximum allowed line width.
  // Image used for double buffering.
  protected int bufferHeight;               // Buffer Height.
  /**
   * getPreferredSize compares this with the newly computed width, and any change triggers
   * relayoutParagraphs because line wrapping depends on the width.
   */
  protected int bufferWidth;                // Buffer Width - used to determine when reflow is needed.
  protected Image offscreenImage = null;    // Image buffer.
  /**
   * updateHeight sets this to the bottom of the newest paragraph plus 3 pixels, and clearAll sets
   * it to 3. indexAtY treats those last 3 pixels as part of the last paragraph.
   */
  protected int contentHeight = 0;          // Height of the panel.
  // List of paragraphs to display.
  private int paragraphCount = 0;               // Cached size of paragraph list.
  /**
   * Capacity of the paragraphs array. appendParagraph calls removeOldParagraphs when
   * paragraphCount reaches this value.
   */
  private int maxParagraphs = 0;                // Maximum number of paragraphs we can display.
  private int lastScrollValue = 0;              // Store the last scroll value so we can compare it to the next one.
  protected ChatParagraph[] paragraphs = null;  // List of paragraphs.
  // Associated components.
  private ChatArea chatArea = null;
  protected ChatSelector selector;
  private PopupMenu popupMenu;

  ChatTranscript(ChatArea paramChatArea, int maxParagraphs, Font paramFont, int columnCount) {
    this.chatArea = paramChatArea;

    this.maxParagraphs = maxParagraphs;
    paragraphs = new ChatParagraph[maxParagraphs];

    setBackground(SystemColor.window);

    // Create the selector
    selector = new ChatSelector(this);

    // These fields are static, so only the first transcript sets them. Later instances keep that
    // font and column count whatever arguments they pass.
    if (fontMetrics == null) {
      this.fontMetrics = getFontMetrics(paramFont);
      this.columnCount = columnCount;
      this.maxLineWidth = columnCount * fontMetrics.charWidth('n');
      this.lineHeight = fontMetrics.getHeight();
    }

    // With this increment, one scroll unit moves the view by exactly one text line.
    this.chatArea.getVAdjustable().setUnitIncrement(this.lineHeight);

    addKeyListener(this);
    this.popupMenu = new PopupMenu();
    this.popupMenu.add("Copy");
    this.popupMenu.add("Select All");
    add(this.popupMenu);
    this.popupMenu.addActionListener(this);
    setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));

    chatArea.getVAdjustable().addAdjustmentListener(this);
  }

  protected void clearSelection() {
    selector.clearSelection();
  }

  /**
   * keep holds the number of oldest entries that are dropped, and the newer remainder moves to the
   * front. With a capacity of 100, entries 50..99 move to 0..49; with 101, the 51 entries from
   * index 50 move. Each survivor then receives the index shift keep and the vertical shift topY.
   */
  private void removeOldParagraphs() {
    int keep = maxParagraphs / 2;
    paragraphCount = maxParagraphs - keep;

    System.arraycopy(paragraphs, keep, paragraphs, 0, paragraphCount);
    ChatParagraph topp = paragraphs[0];
    int topY = (topp.getLinePosition(0)).y - topMargin();

    for (int i = 0; i < maxParagraphs; i++) {
      if (i >= paragraphCount) {
        paragraphs[i] = null;
      } else {
        paragraphs[i].adjustOffsets(keep, topY);
      }
    }
  }

  /**
   * If no line of the chosen paragraph lies under the point, the selection points past the
   * paragraph's last character. Otherwise it points at the character under x.
   */
  protected ChatSelection selectionAt(Point paramPoint) {
    int j;
    int i = indexAtY(paramPoint.y);
    ChatLine line = paragraphs[i].lineAt(paramPoint);
    if (line == null)
      j = paragraphs[i].getLength();
    else
      j = line.charIndexAt(fontMetrics, paramPoint.x);

    return new ChatSelection(i, j);
  }

  protected boolean isEmpty() {
    if (this.paragraphCount != 0) {
      return false;
    }

    return true;
  }

  protected void clearIfNonEmpty() {
    if (!isEmpty()) {
      clearAll();
    }
  }

  protected ChatArea getChatArea() {
    return this.chatArea;
  }

  protected int getLineHeight() {
    return this.lineHeight;
  }

  /* returns the preferred size of the ChatTranscript panel. Note, if the preferred size is
   * larger than the viewport size, we end up with a vScrollbar. 
   * In that case, the actual width is given in this.bufferWidth
   *
   */
  public Dimension getPreferredSize() {
    // The width is at least the first column plus 100 pixels and at least the viewport width. The
    // height is at least the viewport height, so a short transcript still fills the view.
    int newWidth = this.maxLineWidth + 100;
    int newHeight = this.contentHeight;
    int vpWidth = this.chatArea.getViewportSize().width;
    int vpHeight = this.chatArea.getViewportSize().height;

    if (vpWidth > newWidth)
      newWidth = vpWidth;

    if (vpHeight > newHeight)
      newHeight = vpHeight;

    // A scrollbar is shown only when the content is taller than the viewport, and only then is its
    // width subtracted. Example: a 400x300 viewport, a 140-pixel first column, 500 pixels of
    // content and a 16-pixel scrollbar give 384x500.
    int actualWidth = newWidth - (this.contentHeight > vpHeight ? this.chatArea.getVScrollbarWidth() : 0);

    // The buffer is rebuilt only when the size changes and the height is positive. Paragraphs are
    // reflowed only on a width change, because a height change does not alter wrapping.
    if ((newHeight > 0) &&
      ((actualWidth != this.bufferWidth) || (newHeight != this.bufferHeight))) {
      this.offscreenImage = createImage(actualWidth, newHeight);
      this.bufferHeight = newHeight;

      if (actualWidth != this.bufferWidth) {
        this.bufferWidth = actualWidth;

        if (this.paragraphCount > 0) {
          relayoutParagraphs();
        }
      }
      repaint();
    }

    return new Dimension(actualWidth, newHeight);
  }

  protected void selectAll() {
    selector.selectAll();
  }

  protected ChatParagraph getParagraph(int index) {
    return this.paragraphs[index];
  }

  /**
   * Returns the first paragraph that overlaps the span from the scroll y to the scroll y plus the
   * viewport height. If none overlaps it returns the last index, and it returns -1 when the
   * transcript is empty.
   */
  protected int firstVisibleIndex() {
    if (isEmpty()) {
      return -1;
    }

    int i = 0;
    int j = this.chatArea.getScrollPosition().y;

    for (int k = j + this.chatArea.getViewportSize().height; i < this.paragraphCount; i++) {
      if ((i >= this.paragraphCount - 1) || (this.paragraphs[i].overlapsRange(j, k))) {
        break;
      }
    }

    return i;
  }

  protected String[] getAllText() {
    String[] arrayOfString = new String[this.paragraphCount];

    for (int i = 0; i < this.paragraphCount; i++) {
      arrayOfString[i] = this.paragraphs[i].getText();
    }

    return arrayOfString;
  }

  /**
   * Column 0 starts at the margin of 2. Any other column starts after the first column plus three
   * margins, for example 140 + 6 = 146.
   */
  protected int indent(int paramInt) {
    if (paramInt == 0) {
      return margin;
    }

    return this.maxLineWidth + margin * 3;
  }

  /**
   * Continuing the example, a 384-pixel buffer leaves 384 - 140 - 8 = 236 pixels, so the second
   * column ends 2 pixels short of the right edge.
   */
  protected int availableTextWidth() {
    return this.bufferWidth - this.maxLineWidth - margin * 4;
  }

  protected FontMetrics getMetrics() {
    return fontMetrics;
  }

  /**
   * lineY(i + 1, 0) is the y just below paragraph i, so the loop stops at the first paragraph
   * whose bottom is at or below the point. Points above the top margin map to 0, and points in the
   * last 3 pixels or beyond map to the last paragraph. This keeps the loop inside the filled slots
   * while contentHeight comes from updateHeight on the newest paragraph.
   */
  protected int indexAtY(int paramInt) {
    int i = 0;

    if (paramInt >= topMargin()) {
      if (paramInt <= this.contentHeight - 3) {
        while (paramInt > lineY(i + 1, 0)) {
          i++;
        }
      } else
        i = this.paragraphCount - 1;
    }

    return i;
  }

  public void keyReleased(KeyEvent keyevent) {
  }

  /**
   * Starting from the given index, the range grows while the next paragraph still overlaps the
   * viewport, and it stops at the last paragraph.
   */
  protected int lastVisibleIndex(int paramInt) {
    if (isEmpty()) {
      return -1;
    }

    int i = paramInt;
    int top = this.chatArea.getScrollPosition().y;

    for (int bottom = top + this.chatArea.getViewportSize().height; i < this.paragraphCount - 1; i++)
      if (!this.paragraphs[(i + 1)].overlapsRange(top, bottom)) {
        break;
      }

    return i;
  }

  /**
   * Paragraphs paint in content coordinates, so the buffer's graphics is shifted up by the scroll
   * offset. The buffer is then drawn at that offset to cover the viewport, and the selection is
   * painted last, directly on the panel.
   */
  public void paint(Graphics paramGraphics) {
    if (this.offscreenImage == null) {
      return;
    }
    int i = this.chatArea.getScrollPosition().y;
    Graphics localGraphics = this.offscreenImage.getGraphics();
    localGraphics.setColor(getBackground());
    localGraphics.fillRect(0, 0, this.bufferWidth, this.bufferHeight);
    localGraphics.translate(0, -i);
    localGraphics.setFont(fontMetrics.getFont());

    int j = firstVisibleIndex();
    int k = lastVisibleIndex(j);

    boolean bool = j < 0 ? false : true;

    if (bool) {
      for (int m = j; m <= k; m++) {
        this.paragraphs[m].paintLines(localGraphics);
      }

    }

    localGraphics.translate(0, i);
    paramGraphics.drawImage(this.offscreenImage, 0, i, this);
    selector.paintSelection(paramGraphics, null, null);
  }

  public void keyTyped(KeyEvent keyevent) {
  }

  /**
   * The panel repaints only when the scroll value actually changes, and repaint(100L) requests
   * that repaint within 100 milliseconds.
   */
  public void adjustmentValueChanged(AdjustmentEvent paramAdjustmentEvent) {
    int i = paramAdjustmentEvent.getValue();
    if (i != this.lastScrollValue) {
      repaint(100L);
      this.lastScrollValue = i;
    }
  }

  /**
   * Room is made first so that paragraphCount is a free index. The first text is truncated to the
   * column width unless it is empty, and a null or empty second text becomes a single space.
   */
  protected void appendParagraph(Color paramColor, String paramString1, String paramString2) {
    if (this.paragraphCount == this.maxParagraphs) {
      removeOldParagraphs();
    }

    String str1 = paramString1;
    if (!paramString1.equals("")) {
      str1 = truncateText(paramString1);
    }

    String str2;
    if ((paramString2 == null) || (paramString2.equals("")))
      str2 = " ";
    else
      str2 = paramString2;

    // The new paragraph is given this transcript and its index and is not stored by this method.
    // The count is raised only afterwards, followed by resizing and scrolling to the bottom.
    new ChatParagraph(this, paramColor, str1, str2, this.paragraphCount);
    this.paragraphCount += 1;
    updateSize();
    repaint();
  }

  protected void updateHeight(ChatParagraph paramChatParagraph) {
    // The result is the bottom of this paragraph's last line plus 3 pixels, so the paragraph
    // passed in should be the newest one.
    this.contentHeight = (lineY(paramChatParagraph.getIndex() + 1, 0) + 3);
  }

  protected String getSelectedText() {
    return selector.getSelectedText();
  }

  protected void relayoutParagraphs() {
    for (int i = 0; i < this.paragraphCount; i++)
      this.paragraphs[i].reflow();
  }

  /**
   * A line argument of 0 gives the top of paragraph paramInt1: the top margin for the first
   * paragraph, otherwise one line height below the previous paragraph's last line. A line argument
   * of 1 gives this paragraph's first-line y, and n > 1 gives line n-1's y plus one line height.
   */
  protected int lineY(int paramInt1, int paramInt2) {
    int i;
    if (paramInt2 == 0) {
      if (paramInt1 == 0) {
        i = topMargin();
      } else {
        ChatParagraph localChatParagraph1 = this.paragraphs[(paramInt1 - 1)];
        i = (localChatParagraph1.getLinePosition(localChatParagraph1.getLineCount() - 1)).y + lineHeight;
      }
    } else {
      ChatParagraph localChatParagraph2 = this.paragraphs[paramInt1];
      if (paramInt2 == 1)
        i = (localChatParagraph2.getLinePosition(0)).y;
      else {
        i = (localChatParagraph2.getLinePosition(paramInt2 - 1)).y + lineHeight;
      }
    }

    return i;
  }

  protected void showContextMenu(int x, int y, boolean isOverLink) {
    // Copy is enabled only when the menu opens over a link and the selector has clipboard access.
    popupMenu.getItem(0).setEnabled(isOverLink && selector.hasClipboardAccess());
    popupMenu.show(this, x, y);
  }

  /**
   * charIndexAt returns a paragraph offset, while segment starts are relative to the line. The
   * line start is therefore subtracted before the lookup and added back to both bounds. The next
   * segment's start ends the substring, which is then fired as a clicked URL.
   */
  protected void selectWordAt(Point point) {
    ChatLine line;
    int paragraphIndex;
    int segmentStart;
    int segmentEnd;

    paragraphIndex = indexAtY(point.y);
    line = paragraphs[paragraphIndex].lineAt(point);

    int index = line.charIndexAt(fontMetrics, point.x);

    index = line.findSegmentIndex(index - line.getStart());
    segmentStart = line.getSegmentStart(index) + line.getStart();
    segmentEnd = line.getSegmentStart(index + 1) + line.getStart();

    String curl = paragraphs[paragraphIndex].getSubstring(segmentStart, segmentEnd);
    chatArea.fireURLClicked(curl);
  }

  /**
   * The width loses the scrollbar width when the content is taller than the viewport, and the
   * height is at least the viewport height. After validation the view scrolls to the bottom, so
   * 500 pixels of content in a 300-pixel viewport scroll to 200.
   */
  private void updateSize() {
    Dimension vpSize = this.chatArea.getViewportSize();
    int scrWidth = contentHeight > vpSize.height ? chatArea.getVScrollbarWidth() : 0;
    vpSize.width -= scrWidth;
    int scrHeight = contentHeight < vpSize.height ? vpSize.height : contentHeight;
    setSize(vpSize.width, scrHeight);
    this.chatArea.validate();

    if (contentHeight > vpSize.height) {
      int scrollBarTop = contentHeight - vpSize.height;
      this.chatArea.setScrollPosition(0, scrollBarTop);
    }
  }

  protected String truncateText(String paramString) {
    if (fontMetrics.stringWidth(paramString) <= maxLineWidth) {
      return paramString;
    }
    // Characters are dropped from the end one at a time until the rest plus ".." fits the first
    // column.
    String str = paramString;
    do {
      str = str.substring(0, str.length() - 1);
    } while (fontMetrics.stringWidth(str + "..") > maxLineWidth);

    return str + "..";
  }

  protected void clearAll() {
    this.paragraphCount = 0;
    // 3 matches the padding that updateHeight adds below the last paragraph.
    this.contentHeight = 3;
    for (int i = 0; i < this.maxParagraphs; i++) {
      this.paragraphs[i] = null;
    }

    updateSize();
    repaint();
  }

  protected int getParagraphCount() {
    return this.paragraphCount;
  }

  public void actionPerformed(ActionEvent actionevent) {
    String s = actionevent.getActionCommand();

    if ("Copy".equals(s)) {
      copySelection();
    } else if ("Select All".equals(s)) {
      selector.selectAll();
    }
  }

  public void update(Graphics paramGraphics) {
    paint(paramGraphics);
  }

  protected Rectangle visibleArea() {
    return new Rectangle(this.chatArea.getScrollPosition(), this.chatArea.getViewportSize());
  }

  protected int topMargin() {
    return 0;
  }

  public void keyPressed(KeyEvent keyevent) {
    // 65 and 67 are the key codes for A and C, so Ctrl+A selects all and Ctrl+C copies.
    if (keyevent.isControlDown()) {
      switch (keyevent.getKeyCode()) {
        case 65:
          selectAll();
          break;
        case 67:
          copySelection();
          break;
      }
    }
  }

  protected void copySelection() {
    selector.copySelection();
  }

  /**
   * Returns true only when the point is on a character of a line that has selections and that
   * character is selected. An index equal to the line length means the point is past the last
   * character.
   */
  protected boolean isOverLink(Point point) {
    boolean retVal = false;

    if (paragraphCount == 0)
      return false;

    int paragraphIndex = indexAtY(point.y);
    ChatLine line = paragraphs[paragraphIndex].lineAt(point);

    if (line == null)
      retVal = false;
    else if (line.getSelections() == null)
      retVal = false;
    else {
      int index = line.charIndexAt(fontMetrics, point.x);
      index -= line.getStart();
      if (index == line.getLength())
        retVal = false;
      else
        retVal = line.isSelectedAt(index);
    }

    return retVal;
  }
}
