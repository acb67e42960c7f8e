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
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

public class ChatSelector implements FocusListener, 
MouseMotionListener, MouseListener
{
	protected ChatSelection selectionStart;
	protected ChatSelection selectionEnd;
	protected ChatTranscript transcript;

	private Clipboard clipboard;
	private boolean clipboardAccess;
	private boolean hadSelectionOnPress;
	private boolean dragging;

	/**
	* The anchor selection, where the drag started
	*/
	private ChatSelection anchor;

	// scratch ChatSelection objects used by mouseDragged, to reduce
	// GC overhead.
	private ChatSelection previousStart;
	private ChatSelection lastDragPosition;
	private ChatSelection dragPosition;
	private ChatSelection dragging2;

	/**
	 * Does nothing on an empty transcript. Otherwise it selects from offset 0 of paragraph 0 to
	 * the end of the last paragraph.
	 */
	protected void selectAll() {
		if (transcript.isEmpty()) {
			return;
		}
		// A selection exists when the two ends differ. That existing highlight is painted once to
		// take it off before the range is widened, so the full range can then be painted in one
		// pass.
		boolean needToNotify = !selectionStart.sameRange(selectionEnd);
		if (needToNotify) {
			paintSelection(this.transcript.getGraphics(), selectionStart,
				selectionEnd);
		}
		selectionStart.setRange(0, 0);
		int lastParaIndex = transcript.getParagraphCount() - 1;
		ChatParagraph para = transcript.getParagraph(lastParaIndex);
		selectionEnd.setRange(lastParaIndex, para.getLength());
		paintSelection(this.transcript.getGraphics(), selectionStart,
			selectionEnd);
		// Listeners hear only of the change from no selection to some selection. An existing
		// selection that grows to everything stays "selected" and is not reported.
		if (!needToNotify) {
			transcript.getChatArea().selectionStatusChanged(true);
		}
	}

	/**
	 * Field start is a paragraph index and field end a character offset in it. Every paragraph
	 * gets a trailing "\n", the last one included. From (1,3) to (2,2) this gives paragraph 1 from
	 * offset 3 to its end, "\n", then the first 2 chars of paragraph 2 and "\n".
	 */
	protected String getSelectedText() {
		if (selectionStart.sameRange(selectionEnd)) {
			return "";
		}
		StringBuffer result = new StringBuffer();
		int start = selectionStart.end;
		for (int i = selectionStart.start; i <= selectionEnd.start; i++) {
			if (i > selectionStart.start) {
				start = 0;
			}

			ChatParagraph para = transcript.paragraphs[i];
			int end = (i == selectionEnd.start) ? selectionEnd.end 
				: para.getLength();
				
			result.ensureCapacity(result.length() + end - start);
			result.append(para.getSubstring(start, end) + "\n");
		}
		return result.toString();
	}

	public void focusGained(FocusEvent e) {
	}

	public void mouseExited(MouseEvent e) {
	}

	public void mouseEntered(MouseEvent e) {
	}

	public void focusLost(FocusEvent e) {
	}

	public boolean hasClipboardAccess() {
		return clipboardAccess;
	}

	public void mouseMoved(MouseEvent e) {
		if (transcript.isOverLink(e.getPoint())) {
			transcript.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		} else {
			transcript.setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
		}
	}

	public void mouseReleased(MouseEvent e) {
		dragging = false;

		// Notify if the selection status differs from the one at press time
        if( !selectionStart.sameRange(selectionEnd) != hadSelectionOnPress )
			transcript.getChatArea().selectionStatusChanged( !selectionStart.sameRange(selectionEnd) );
	}

	protected ChatSelector(ChatTranscript transcript) {
		selectionStart = new ChatSelection(0, 0);
		selectionEnd = new ChatSelection(0, 0);

		anchor = new ChatSelection(0, 0);

		dragging = false;
		hadSelectionOnPress = false;
		clipboardAccess = false;

		dragPosition = new ChatSelection(0, 0);
		lastDragPosition= new ChatSelection(0, 0);
		previousStart = new ChatSelection(0, 0);
		dragging2 = new ChatSelection(0, 0);

		this.transcript = transcript;
		
		this.transcript.addMouseListener(this);
		this.transcript.addMouseMotionListener(this);
		this.transcript.addFocusListener(this);

		// The privilege must be requested before getSystemClipboard below. Failure here is logged
		// and only leaves clipboardAccess false. The clipboard is still tried afterwards.
		try {
			Class pm = Class.forName("netscape.security.PrivilegeManager");
			Class[] parm = new Class[1];
			parm[0] = Class.forName("java.lang.String");
			pm.getMethod("enablePrivilege", parm).invoke(null,
			"UniversalSystemClipboardAccess");
		} catch (Exception e) {
			System.out.println("Permission is not granted to access"
			+ "System Clipboard for NS");
			System.out.println(e.toString());
			clipboardAccess = false;
		}

		try {
			clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
            // clipboardAccess ends true only when this call succeeds, whatever the privilege step
            // did.
            clipboardAccess = true;
		} catch (SecurityException e) {
			System.out.println("Security violation on getSystemClipboard");
			clipboardAccess = false;
		}
	}

	public void mouseDragged(MouseEvent e) {
		Point p;
		int scrollDelta = 0;

		// The first drag event reads no point. It fixes the anchor at the press position that
		// mousePressed put in selectionStart, so the range collapses to that point.
		if (!dragging) {
			dragPosition.copyFrom(selectionStart);
			anchor.copyFrom(selectionStart);
			dragging = true;
		} else {
			p = e.getPoint();
			Rectangle visible = transcript.visibleArea();

			if (!visible.contains(p)) {
				Point scrollPos = transcript.getChatArea().getScrollPosition();
				// A point below or above the view is pulled one pixel inside that edge, and the
				// view scrolls 15 pixels that way after painting. A point off only to the side is
				// ignored.
				if (p.y >= visible.height + scrollPos.y) {
					// Outside the bottom edge, auto scroll
					p.y = visible.height + scrollPos.y - 1;
					p.x = visible.width + scrollPos.x - 1;
					scrollDelta = 15;
				} else if (p.y <= scrollPos.y) {
					// Outside the top edge, auto scroll
					p.y = scrollPos.y + 1;
					p.x = scrollPos.x + 1;
					scrollDelta = -15;
				} else {
					// outside the horizontal edges of the
					// screen, but not the vertical.
					// Return, since we are not going to
					// scroll either way.
					return;
				}
			}

			dragPosition = transcript.selectionAt(p);

			// Repainting is skipped while the mouse stays within the same text position.
			if (dragPosition.sameRange(lastDragPosition)) {
				return;
			}
		}
		// These keep the old range, so only the difference between the old and new ranges is
		// repainted below.
		previousStart.copyFrom(selectionStart);
		dragging2.copyFrom(selectionEnd);

		// The anchor stays fixed, and the range is ordered so selectionStart is never after
		// selectionEnd.
		if (dragPosition.isBefore(anchor)) {
			selectionStart.copyFrom(dragPosition);
			selectionEnd.copyFrom(anchor);
		} else {
			selectionStart.copyFrom(anchor);
			selectionEnd.copyFrom(dragPosition);
		}

		/* Update the selection display.
		 */
		if (selectionStart.isBefore(previousStart)) {
			paintSelection(this.transcript.getGraphics(),
			selectionStart, previousStart.min(anchor));

			if (dragging2.isAfter(anchor)) {
				paintSelection(this.transcript.getGraphics(), 
					anchor, dragging2);
			}
		} else if (selectionStart.isAfter(previousStart)) {
			paintSelection(this.transcript.getGraphics(),
				previousStart, selectionStart.min(anchor));

			if (selectionEnd.isAfter(anchor)) {
				paintSelection(this.transcript.getGraphics(),
					anchor, selectionEnd);
			}
		} else if (selectionEnd.isAfter(dragging2)) {
			paintSelection(this.transcript.getGraphics(),
				dragging2, selectionEnd);
		} else {
			paintSelection(this.transcript.getGraphics(),
				selectionEnd, dragging2);
		}
		lastDragPosition.copyFrom(dragPosition);

		if (scrollDelta != 0) {
			Point oldPos = transcript.getChatArea().getScrollPosition();
			transcript.getChatArea().setScrollPosition(oldPos.x,
				oldPos.y + scrollDelta);

			transcript.repaint();
		}
	}

	public void mousePressed(MouseEvent e) {
		if (transcript.getParagraphCount() == 0) {
			return;
		}

		hadSelectionOnPress = !selectionStart.sameRange(selectionEnd);

		int mask = e.getModifiers();
		// If a right click, bring up context menu, and return
		if ((mask & InputEvent.BUTTON3_MASK) != 0) {
            // The flag tells the menu whether a non-empty selection exists.
            transcript.showContextMenu(e.getX(), e.getY(), selectionStart.isBefore(selectionEnd));
			return;
		}

		// If a left click over a link, let the transcript handle it,
		// otherwise start a new selection
		if ((mask & InputEvent.BUTTON1_MASK) != 0) {
			if (transcript.isOverLink(e.getPoint())) {
				transcript.selectWordAt(e.getPoint());
				return;
			}
			paintSelection(this.transcript.getGraphics(), 
				selectionStart, selectionEnd);

			Point p = e.getPoint();

			// selectionStart becomes the object returned here. The end is copied from it, so the
			// new selection starts empty at the pressed point.
			selectionStart = transcript.selectionAt(p);
			selectionEnd.copyFrom(selectionStart);
		}
	}

	public void mouseClicked(MouseEvent e) {
	}

	protected void copySelection() {
		if (selectionStart.sameRange(selectionEnd)) {
			return;
		}

		if (clipboard != null) {
			StringSelection selection = null;

			selection = new StringSelection(getSelectedText());

			clipboard.setContents(selection, null);
		}
	}

	protected void paintSelection(Graphics g,
	                           	ChatSelection start, ChatSelection end) {
	                           		
		// A null start means the current selection.
		if (start == null) {
			start = this.selectionStart;
			end = this.selectionEnd;
		}

		int firstVisible = this.transcript.firstVisibleIndex();
		int lastVisible = this.transcript.lastVisibleIndex(firstVisible);

		/* just give up if there's nothing to paint 
		 */
		if (start.sameRange(end) || (end.start < firstVisible)
			|| (start.start > lastVisible)) {
			return;
		}
		
		int start_line = start.start;
		int end_line = end.start;

		int start_offset = start.end;
		int end_offset = -1;

		if (start.start < firstVisible) {
			// the start of the selection is above the top of the viewport
			start_line = firstVisible;
			start_offset = 0;
		}
		if (end.start > lastVisible) {
			// the end of the selection is below the bottom of the viewport
			end_line = lastVisible;
		}

		/* Paint the lines which are part of the selection.
		 * Have to deal with 3 cases as we go through the
		 * loop here: first line, last line, and middle lines.
		 */
		for (int i = start_line; i <= end_line; i++) {
			if (i > start_line) {
				// If we have started painting, make
				// sure the start is at the beginning
				// of the line.
				start_offset = 0;
			}

			// An end below the view leaves end_offset at -1, so the last visible paragraph is
			// painted to its end.
			if (i == end_line && end.start <= lastVisible) {
				// If it is the last line, make sure
				// the end offset is set appropriately
				// (otherwise, default is -1, which means
				// draw to the end of the line).
				end_offset = end.end;
			}

			this.transcript.paragraphs[i].paintRange(g,
				start_offset, end_offset);
		}
	}

	protected void clearSelection() {
		if (transcript.isEmpty()) {
			return;
		}

		// An empty selection needs no repaint and no notification.
		boolean needToNotify = !selectionStart.sameRange(selectionEnd);
		if (needToNotify) {
			paintSelection(this.transcript.getGraphics(), 
				null, null);
			selectionStart.setRange(0, 0);
			selectionEnd.setRange(0, 0);
			transcript.getChatArea().selectionStatusChanged(false);
		}
	}
}
