/*
 * Turns mouse, arrow-key and focus events on the transcript into a selection between two
 * ChatSelection positions, start and end, kept ordered around a fixed anchor. A left press sets a
 * point, and drags move the other end. Drags scroll the view when the pointer goes above or below
 * it. A release turns a bare click into a one-character selection. Arrow keys are replayed as
 * synthetic press and drag events, each change repaints only the affected ranges through
 * paintSelection, and the selection can be read as text or copied to the system clipboard.
 */
package com.pelrara.sametime.guiutils.chat;

import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

public class ChatSelector implements FocusListener, MouseMotionListener,
    MouseListener {
  /**
   * mouseDragged stores the higher of anchor and the drag point here and the lower in start.
   */
  protected ChatSelection end = new ChatSelection(0, 0);

  protected ChatSelection start = new ChatSelection(0, 0);

  /**
   * The fixed end of a drag; the moving end is dragSelection.
   */
  private ChatSelection anchor = new ChatSelection(0, 0);

  protected ChatTranscript transcript;

  /**
   * False until the first drag after a press, which only copies start into anchor and
   * dragSelection.
   */
  private boolean dragPending = false;

  /**
   * Whether a selection existed at the last press; mouseReleased reports availability only when
   * this changes.
   */
  private boolean hadSelection = false;

  private boolean pressSetPoint = false;

  private boolean clipboardAccess = false;

  private Clipboard clipboard;

  private ChatSelection dragSelection = new ChatSelection(0, 0);

  private ChatSelection lastDragged = new ChatSelection(0, 0);

  /**
   * Bounds before the current drag step, used to paint only the ranges that changed.
   */
  private ChatSelection savedStart = new ChatSelection(0, 0);

  private ChatSelection savedEnd = new ChatSelection(0, 0);

  /**
   * Every paragraph, including the last, is followed by a newline. Only the first starts at
   * start.m_offset, and only the last stops at end.m_offset.
   */
  protected String getSelectedText() {
    String result = "";
    if (start.equal(end)) { return result; }
    StringBuffer strBuf = new StringBuffer();
    ChatParagraph para = null;
    int paraStart = start.m_offset;
    for (int j = start.m_paraIdx; j <= end.m_paraIdx; ++j) {
      int paraEnd = -1;
      if (j > start.m_paraIdx) {
        paraStart = 0;
      }
      para = transcript.paragraphs[j];
      if (j == end.m_paraIdx) {
        paraEnd = end.m_offset;
      }
      else {
        paraEnd = para.getLength();
      }
      strBuf.ensureCapacity(strBuf.length() + paraEnd - paraStart);
      strBuf.append(para.substring(paraStart, paraEnd) + "\n");
    }
    return strBuf.toString();
  }

  public void focusGained(FocusEvent evt) {
   paintSelection(transcript.getGraphics(), null, null);    
  }

  /**
   * Selects from the start of paragraph 0 to the end of the last paragraph, painting the old range
   * first when focused. Availability is reported only when nothing was selected before.
   */
  protected void selectToEnd() {
    if (transcript.isSelectionBlocked()) { return; }
    boolean hadSelection = !start.equal(end);
    if (transcript.focused && hadSelection) {
      paintSelection(transcript.getGraphics(), start, end);
    }
    start.setSelection(0, 0);
    int last = transcript.getParagraphCount() - 1;
    ChatParagraph para = transcript.getParagraph(last);
    end.setSelection(last, para.getLength());
    if (transcript.focused) {
      paintSelection(transcript.getGraphics(), start, end);
    }
    if (!hadSelection) {
      transcript.getChatArea().setSelectionAvailable(true);
    }
  }

  public void keyReleased(KeyEvent evt) {
  }

  public void mouseExited(MouseEvent e) {
  } 

  public void mouseEntered(MouseEvent e) {
  }

  public void focusLost(FocusEvent evt) {
   paintSelection(transcript.getGraphics(), null, null);    
  }

  public boolean hasClipboardAccess() {
    return clipboardAccess;
  }

  /**
   * Key codes outside 37 to 40 return at once, and only left and right change the selection; with
   * shift, only the synthetic drag is sent.
   */
  public void keyPressed(KeyEvent evt) {
    int vk = evt.getKeyCode();
    if ((vk < 37) || (vk > 40)) { return; }
    ChatParagraph para = null;
    ChatSelection boundary = null;
    int paraIdx = 0;
    start.equal(end);
    boolean shift = evt.isShiftDown();
    // arrow keys are turned into synthetic press/drag events marked with KEY_PRESSED
    switch (vk) {

    // The moving edge is start when it lies before anchor or the selection is empty. Example: at
    // (2, 5) without shift, a press is replayed at offset 5 and a drag at 4, giving (2, 4) to (2,
    // 5). At offset 0 the step goes to the last character of the previous paragraph.
    case KeyEvent.VK_LEFT: {
        boundary = (start.lessThan(anchor) || end.equal(start))
          ? start
          : end;
        paraIdx = boundary.getParaIdx();
        para = transcript.paragraphs[paraIdx];
        int inc = 0;
        if (boundary.getOffset() == 0) {
          if (paraIdx == 0) {
            Toolkit.getDefaultToolkit().beep();
            return;
          }
          para = transcript.paragraphs[paraIdx - 1];
          inc = -1;
          inc += para.getLength();
        }
        else {
          inc = -1;
          inc += boundary.getOffset();
        }
        Point pt = null;
        if (!shift) {
          pt = para.offsetToPoint(inc + 1, false);
          // The synthetic press carries KEY_PRESSED as its id, which mousePressed treats like a
          // left press but without opening a link. dragPending is then set, so the drag is
          // hit-tested instead of only seeding anchor.
          mousePressed(new MouseEvent(transcript,
            KeyEvent.KEY_PRESSED, 0, 0, pt.x, pt.y + 2, 1, false));
          dragSelection.setSelection(end);
          anchor.setSelection(end);
          dragPending = true;
        }
        pt = para.offsetToPoint(inc, false);
        mouseDragged(new MouseEvent(transcript, MouseEvent.MOUSE_DRAGGED, 0,
          0, pt.x, pt.y + 2, 1, false));
        break;
      }

    // Mirrors the left case, with end as the moving edge. At a paragraph's end the step goes to
    // offset 1 of the next paragraph, with the press replayed at its offset 0; at the end of the
    // last paragraph it beeps.
    case KeyEvent.VK_RIGHT: {
        boundary = (end.greaterThan(anchor) || end.equal(start)) ? end : start;
        paraIdx = boundary.getParaIdx();
        para = transcript.paragraphs[paraIdx];
        int inc = 0;
        if (boundary.getOffset() == para.getLength()) {
          if (paraIdx == (transcript.getParagraphCount() - 1)) {
            Toolkit.getDefaultToolkit().beep();
            return;
          }
          para = transcript.paragraphs[paraIdx + 1];
          inc = 1;
        }
        else {
          inc = 1;
          inc += boundary.getOffset();
        }
        Point pt = null;
        if (!shift) {
          pt = para.offsetToPoint(inc - 1, true);
          mousePressed(new MouseEvent(transcript,
            KeyEvent.KEY_PRESSED, 0, 0, pt.x, pt.y + 2, 1, false));
          dragSelection.setSelection(end);
          anchor.setSelection(end);
          dragPending = true;
        }
        pt = para.offsetToPoint(inc, true);
        mouseDragged(new MouseEvent(transcript, MouseEvent.MOUSE_DRAGGED, 0,
          0, pt.x, pt.y + 2, 1, false));
        break;
      }

    case KeyEvent.VK_UP:

      case KeyEvent.VK_DOWN: break;
    }
  }

  public void mouseMoved(MouseEvent evt) {
    if (transcript.isOverUrl(evt.getPoint())) {
      transcript.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    }
    else {
      transcript.setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
    }
  }

  /**
   * A press that set a point, without a drag, becomes a one-character selection. At the paragraph
   * end start steps back one; otherwise end steps forward one. Availability is reported only when
   * it differs from the state recorded at the press.
   */
  public void mouseReleased(MouseEvent e) {
    dragPending = false;
    if (pressSetPoint && !transcript.isSelectionBlocked() && start.equal(end)) {
      ChatParagraph para = transcript.paragraphs[start.getParaIdx()];
      if (start.getOffset() == para.getLength()) {
        start.setOffset(para.getLength() - 1); // last one
      }
      else {
        end.setOffset(start.getOffset() + 1);
      }
      paintSelection(transcript.getGraphics(), start, end);
      // The one-character selection's lower bound becomes the new anchor.
      anchor.setSelection(start);
    }
    boolean nowHasSelection = !start.equal(end);
    if (nowHasSelection != hadSelection) {
      transcript.getChatArea().setSelectionAvailable(nowHasSelection);
    }
  }

  /**
   * Registers itself for mouse, motion and focus events, and registers a ChatSelectorKeyHandler
   * for keys. If a SecurityException refuses the clipboard, clipboard stays null and
   * copyToClipboard does nothing.
   */
  protected ChatSelector(ChatTranscript transcript) {
    this.transcript = transcript;
    this.transcript.addMouseListener(this);
    this.transcript.addMouseMotionListener(this);
    this.transcript.addFocusListener(this);
    try {
      clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
      clipboardAccess = true;
    }
    catch (SecurityException x) {
      System.out.println("Security violation on getSystemClipboard");
      clipboardAccess = false;
    }

    ChatSelectorKeyHandler handler = new ChatSelectorKeyHandler(this);
    this.transcript.addKeyListener(handler);
  }

  public void mouseDragged(MouseEvent evt) {
    if (transcript.getParagraphCount() == 0) return;
    boolean shouldScroll = false;
    int scrollAmount = 0;
    if (!dragPending) {
      dragSelection.setSelection(start);
      anchor.setSelection(start);
      dragPending = true;
    }
    else {
      Point mouseLoc = evt.getPoint();
      Rectangle vis = transcript.getViewRect();
      // Outside the view, a point below it is clamped to the bottom-right visible corner and the
      // view scrolls 15 down. A point above is clamped to the top-left plus one and the view
      // scrolls 15 up. Any other point outside the view is ignored.
      if (!vis.contains(mouseLoc)) {
        shouldScroll = true;
        Point curPos = transcript.getChatArea().getScrollPosition();
        if (mouseLoc.y >= (curPos.y + vis.height)) {
          mouseLoc.y = curPos.y + vis.height - 1;
          mouseLoc.x = curPos.x + vis.width - 1;

          scrollAmount = 15;
        }
        else if (mouseLoc.y > curPos.y) {
          return;
        }
        else {
          mouseLoc.y = curPos.y + 1;
          mouseLoc.x = curPos.x + 1;

          scrollAmount = -15;
        }
      }
      dragSelection = transcript.selectionAt(mouseLoc);
      // An unchanged drag position skips all painting.
      if (dragSelection.equal(lastDragged)) { return; }
    }
    savedStart.setSelection(start);
    savedEnd.setSelection(end);
    if (dragSelection.lessThan(anchor)) {
      start.setSelection(dragSelection);
      end.setSelection(anchor);
    }
    else {
      start.setSelection(anchor);
      end.setSelection(dragSelection);
    }
    // Paints only what changed. Example with anchor (1, 5) and selection (1, 5) to (1, 9),
    // dragging to (1, 2): start moves left, so (1, 2) to (1, 5) is painted. Because the old end
    // lay past anchor, (1, 5) to (1, 9) is painted too.
    if (start.lessThan(savedStart)) {
      paintSelection(transcript.getGraphics(), start, savedStart
        .minSelection(anchor));
      if (savedEnd.greaterThan(anchor)) {
        paintSelection(transcript.getGraphics(), anchor, savedEnd);
      }
    }
    else if (start.greaterThan(savedStart)) {
      paintSelection(transcript.getGraphics(), savedStart, start
        .minSelection(anchor));
      if (end.greaterThan(anchor)) {
        paintSelection(transcript.getGraphics(), anchor, end);
      }
    }
    else if (end.greaterThan(savedEnd)) {
      paintSelection(transcript.getGraphics(), savedEnd, end);
    }
    else {
      paintSelection(transcript.getGraphics(), end, savedEnd);
    }
    lastDragged.setSelection(dragSelection);
    // Scrolling happens after the painting, followed by a repaint of the whole transcript.
    if (shouldScroll) {
      Point curPos = transcript.getChatArea().getScrollPosition();
      transcript.getChatArea().setScrollPosition(curPos.x,
        curPos.y + scrollAmount);
      transcript.repaint();
    }
  }

  /**
   * Records hadSelection for mouseReleased. The right button opens the popup and tells it whether
   * text is selected. A left press over a link opens that link and leaves the selection alone.
   * Otherwise the old range is repainted while focused, and start and end collapse to the pressed
   * point.
   */
  public void mousePressed(MouseEvent e) {
    dragPending = false;
    pressSetPoint = false;
    if (transcript.getParagraphCount() == 0) return;
    hadSelection = !start.equal(end);
    int modifiers = e.getModifiers();
    boolean bKey = e.getID() == KeyEvent.KEY_PRESSED;
    if ((modifiers & InputEvent.BUTTON3_MASK) != 0) {
      transcript.showPopup(e.getX(), e.getY(), start.lessThan(end));
    }
    else if (((modifiers & InputEvent.BUTTON1_MASK) != 0) || bKey) {
      if (!bKey && transcript.isOverUrl(e.getPoint())) {
        transcript.openUrlAt(e.getPoint());
        return;
      }
      if (transcript.hasFocus()) {
        paintSelection(transcript.getGraphics(), start, end);
      }
      Point pt = e.getPoint();
      // start takes the object that selectionAt returns, while end gets a copy of its values.
      start = transcript.selectionAt(pt);
      end.setSelection(start);
      pressSetPoint = true;
    }
  }

  public void mouseClicked(MouseEvent e) {
  }

  protected void copyToClipboard() {
    if (!start.equal(end) && (clipboard != null)) {
      StringSelection transferable = new StringSelection(getSelectedText());
      clipboard.setContents(transferable, null);
    }
  }

  /**
   * A null altStart means the current selection, and altEnd is then ignored. Nothing is painted
   * for an empty range or one wholly outside the visible paragraphs. A range starting above the
   * view paints from offset 0 of the top paragraph, and end stays -1 for every paragraph except a
   * last one that is visible.
   */
  protected void paintSelection(Graphics g, ChatSelection altStart,
      ChatSelection altEnd) {
    if (altStart == null) {
      altStart = start;
      altEnd = end;
    }
    int topPara = transcript.getFirstVisibleIndex();
    int lastPara = transcript.getLastVisibleIndex(topPara);
    if (altStart.equal(altEnd) || (altEnd.m_paraIdx < topPara)
        || (altStart.m_paraIdx > lastPara)) { return; }
    int paraStart = altStart.m_paraIdx;
    int paraEnd = altEnd.m_paraIdx;
    ChatParagraph para = null;
    int start = altStart.m_offset;
    int end = -1;
    if (altStart.m_paraIdx < topPara) {
      paraStart = topPara;
      start = 0;
    }
    if (altEnd.m_paraIdx > lastPara) {
      paraEnd = lastPara;
    }
    for (int j = paraStart; j <= paraEnd; ++j) {
      if (j > paraStart) {
        start = 0;
      }
      if ((j == paraEnd) && (altEnd.m_paraIdx <= lastPara)) {
        end = altEnd.m_offset;
      }
      para = transcript.paragraphs[j];
      para.paintRange(g, start, end);
    }
    return;
  }

  /**
   * When selection is blocked nothing happens; otherwise a non-empty selection is repainted, reset
   * to (0, 0) and reported unavailable.
   */
  protected void clearSelection() {
    if (transcript.isSelectionBlocked()) return;
    boolean hadSelection = !start.equal(end);
    if (hadSelection) {
      paintSelection(transcript.getGraphics(), null, null);
      start.setSelection(0, 0);
      end.setSelection(0, 0);
      transcript.getChatArea().setSelectionAvailable(false);
    }
  }
}
