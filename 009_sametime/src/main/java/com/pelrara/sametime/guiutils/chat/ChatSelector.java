/*
 * Tracks and draws a text selection over a ChatTranscript's paragraphs, driven by mouse presses,
 * drags and releases, plus Left and Right arrow keys that are turned into synthetic press and drag
 * events. The selection is a pair of ChatSelection positions (paragraph index, character offset)
 * with a separate anchor that stays fixed while the other edge moves. Highlights are painted
 * straight onto the transcript's Graphics and are removed by painting the same range again, so the
 * code paints over the old range, or only the part that changed, as the bounds move. The selected
 * text can be read back as newline-terminated paragraphs and copied to the system clipboard.
 * selectAll, removeSelection and mouseReleased tell the transcript area through statusChanged when
 * the selection goes between empty and non-empty.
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
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

/**
 * The constructor registers the instance on the transcript, so creating one is enough to start
 * selection handling.
 */
public class ChatSelector implements MouseListener, MouseMotionListener,
                                     FocusListener {

    protected ChatTranscript  m_transcript;
    /**
     * Kept no later than m_endSelection; equal start and end means no selection, which is the
     * emptiness test used throughout.
     */
    protected ChatSelection   m_startSelection; //Left top of highlighted area
    protected ChatSelection   m_endSelection;   //Right bottom of highlighted area

    /**
     * Fixed end of a drag or keyboard extension; the moving position is ordered against it to
     * decide whether it becomes start or end.
     */
    private ChatSelection     m_anchor; //Anchor for simple selections
    /**
     * False until the first drag event after a press, which only seeds the anchor instead of
     * reading the pointer.
     */
    private boolean           m_dragging;
    /**
     * Whether a selection existed at the last press, compared at release so statusChanged fires
     * only on a change.
     */
    private boolean           m_hadSelection;
    /**
     * Set only when a main-button or keyboard press collapses the selection, so release can widen
     * it to one character.
     */
    private boolean           m_pressSetPoint; //Last press collapsed the selection to a point
    private boolean           m_hasClipboardAccess;
    private Clipboard         m_clipboard;    //System clipboard

    /*Work area*/
    private ChatSelection     m_charRelSel;
    /**
     * Last position handled by mouseDragged; repeated drag events on the same character return
     * early.
     */
    private ChatSelection     m_prevCharRelSel;
    /**
     * Bounds before the current drag step, used to repaint only the difference.
     */
    private ChatSelection     m_prevStartSelection;
    private ChatSelection     m_prevEndSelection;


    protected ChatSelector( ChatTranscript transcript ) {
        m_startSelection = new ChatSelection(0, 0);
        m_endSelection   = new ChatSelection(0, 0);
        m_anchor         = new ChatSelection(0, 0);
        m_dragging       = false;
        m_hadSelection   = false;
        m_transcript     = transcript;
        m_transcript.addMouseListener     (this);
        m_transcript.addMouseMotionListener(this);
        m_transcript.addFocusListener     (this);
        m_charRelSel         = new ChatSelection(0, 0);
        m_prevCharRelSel     = new ChatSelection(0, 0);
        m_prevStartSelection = new ChatSelection(0, 0);
        m_prevEndSelection   = new ChatSelection(0, 0);

        // getSystemClipboard can throw SecurityException; the flag records the outcome and
        // m_clipboard then stays null, which copySelectionToClip checks.
        try {
            m_clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
            m_hasClipboardAccess = true;
        }
        catch (SecurityException e) {
            System.out.println("Security violation on getSystemClipboard");
            m_hasClipboardAccess = false;
        }
        
        // The class does not implement KeyListener itself, so an adapter forwards presses and
        // releases to the public methods of the same name.
        KeyAdapter  keyListener = new KeyAdapter() {
            public void keyPressed( KeyEvent event ) { ChatSelector.this.keyPressed(event); }
            public void keyReleased( KeyEvent event ) { ChatSelector.this.keyReleased(event); }
        };
        m_transcript.addKeyListener(keyListener);
    }
    
    /**
     * Highlight the selection between start and end in the paragraphs
     */
    protected void highlightSelection( Graphics graphics,
                                       ChatSelection start,
                                       ChatSelection end )
    {
        // A null start means the current selection; end is then overwritten too.
        if (start==null) {
            start = m_startSelection;
            end   = m_endSelection;
        }

        int firstPara = m_transcript.getFirstVisibleParaIdx(); /*First paragraph in view pane*/
        int lastPara  = m_transcript.getLastVisibleParaIdx(firstPara); /*Last paragraph in view pane*/
        
        // Nothing to draw for an empty range or one lying wholly above or below the visible
        // paragraphs.
        if (start.equal(end) ||
            (end.m_paraIdx < firstPara) ||
            (start.m_paraIdx > lastPara)) {
            return;
        }

        int     startIdx    = start.m_paraIdx;
        int     endIdx      = end.m_paraIdx;
        int     startOffset = start.m_offset;
        int     endOffset   = -1; //Indicates end of paragraph
        ChatParagraph para;

        // Clip to the view: a range starting above the first visible paragraph is drawn from that
        // paragraph's beginning, and one ending below the last keeps endOffset at -1 so the last
        // visible paragraph is drawn to its end. E.g. start (2,5), end (7,3) with paragraphs 4 to
        // 6 visible draws 4, 5 and 6 whole.
        if (start.m_paraIdx < firstPara) {
            startIdx    = firstPara;
            startOffset = 0;
        }
        if (end.m_paraIdx > lastPara) {
            endIdx = lastPara;
        }
        for ( int i=startIdx; i<=endIdx; i++ ) {

            if ( i > startIdx ) { //Starting new paragraph
                startOffset = 0;
            }
            // Only the true last paragraph of the range gets the real end offset; earlier ones
            // keep -1.
            if ( i == endIdx &&
                 end.m_paraIdx <= lastPara ) { //Finish this paragraph
                endOffset = end.m_offset;
            }
            para = m_transcript.m_paraArray[i];

            para.highlightPara( graphics, startOffset, endOffset );
        }
    }

    /**
     * Adjust the highlighted pieces of text as necessary.
     */
    protected void selectAll() {
        if (m_transcript.empty()) {return;}
        // A non-empty selection must be painted over before the bounds move, and it also means the
        // status is already non-empty.
        boolean  unhighlightNeeded = !m_startSelection.equal(m_endSelection);

        /*Clear previous highlights*/
        if (m_transcript.m_hasFocus && unhighlightNeeded) {
            highlightSelection( m_transcript.getGraphics(), m_startSelection, m_endSelection );
        }
        // The new range runs from the first character of paragraph 0 to the length of the last
        // paragraph.
        m_startSelection.setSelection(0, 0);
        int paraIdx = m_transcript.getParaCount() - 1;
        ChatParagraph para = m_transcript.getParaByIdx(paraIdx);
        m_endSelection.setSelection(paraIdx, para.getParaLength());
        // Highlights are drawn only while the transcript has focus; focusGained draws them
        // otherwise.
        if (m_transcript.m_hasFocus) {
            highlightSelection( m_transcript.getGraphics(), m_startSelection, m_endSelection );
        }
        // statusChanged(true) is sent only on the change from empty to non-empty.
        if (!unhighlightNeeded) {
            m_transcript.getArea().statusChanged(true);
        }
    }

    /**
     * Return selected text, if any.
     */
    protected String getSelectedText() {
        // A collapsed selection yields an empty string, not null.
        if (m_startSelection.equal(m_endSelection)) { return ""; }
        ChatParagraph para;
        StringBuffer  buf = new StringBuffer();
        int           startOffset = m_startSelection.m_offset;

        // Every paragraph in the range, the last included, is followed by a newline. E.g. start
        // (1,3), end (2,4) gives paragraph 1 from offset 3 to its end, a newline, the first four
        // characters of paragraph 2 and a newline.
        for ( int i = m_startSelection.m_paraIdx;
              i <= m_endSelection.m_paraIdx;
              i++                                    ) {

            // Paragraphs after the first are taken from their beginning.
            if (i > m_startSelection.m_paraIdx) {
                startOffset = 0;
            }

            para = m_transcript.m_paraArray[i];
            int endOffset = (i == m_endSelection.m_paraIdx)
                ? m_endSelection.m_offset
                : para.getParaLength();
            // Capacity hint only; append would grow the buffer anyway.
            buf.ensureCapacity(buf.length()+endOffset-startOffset);
            buf.append(para.getTextByOffsets(startOffset, endOffset)+"\n");
        }

        return buf.toString();
    }

    /**
     * Copy all highlighted text to the system clipboard
     */
    protected void copySelectionToClip() {
        // Does nothing when the selection is empty or the clipboard was not obtained; the null
        // owner means no notification when the contents are later replaced.
        if (m_startSelection.equal(m_endSelection)) {return;}
        if (m_clipboard!=null) {
            StringSelection  text = new StringSelection(getSelectedText());
            m_clipboard.setContents(text, null);
        }
    }

    /**
     * Remove highlighted selection in transcript, if any.
     */
    protected void removeSelection() {
        if (m_transcript.empty()) {return;}
        boolean unhighlightNeeded = !m_startSelection.equal(m_endSelection);
        if (unhighlightNeeded) {
            // Painting the current range again removes it before the bounds are reset to (0,0).
            highlightSelection( m_transcript.getGraphics(), null, null );
            m_startSelection.setSelection(0, 0);
            m_endSelection  .setSelection(0, 0);
            // Reached only when a selection existed, so this is always a change from non-empty to
            // empty.
            m_transcript.getArea().statusChanged(false);
        }
    }

    /**
     * True when the constructor obtained the system clipboard.
     */
    public boolean hasClipboardAccess() {
        return m_hasClipboardAccess;
    }

    public void mouseClicked( MouseEvent event ) {}
    public void mouseEntered( MouseEvent event ) {}
    public void mouseExited ( MouseEvent event ) {}

    public void mousePressed( MouseEvent event ) {
        // Both flags are reset first so an early return leaves no stale drag or point state.
        m_dragging = false;
        m_pressSetPoint = false;
        if (m_transcript.getParaCount()==0) {return;}
        // Recorded for mouseReleased, which reports a status change only if emptiness differs from
        // this.
        m_hadSelection = !m_startSelection.equal(m_endSelection);
        int  modifiers = event.getModifiers();
        //Mouse events simulated by keyPressed carry the KEY_PRESSED id
        boolean fromKey = event.getID() == KeyEvent.KEY_PRESSED;

        // The popup is told whether a non-empty selection exists.
        if ((modifiers & InputEvent.BUTTON3_MASK) != 0) { //Context, pop-up menu

            m_transcript.showPopup( event.getX(),
                                    event.getY(),
                                    m_startSelection.lessThan(m_endSelection) );
        }
        else if ( (modifiers & InputEvent.BUTTON1_MASK) != 0 ||
                  (fromKey)        ) { //Main click.

            // Keyboard presses never follow links; they carry zero modifiers and pass only through
            // fromKey.
            if (!fromKey && m_transcript.mouseIsOverURL(event.getPoint())) { //Click on URL in display message
                m_transcript.requestURL(event.getPoint());
            }
            else {
                // Erase the old highlight before collapsing the selection to the pressed point.
                if (m_transcript.hasFocus()) {
                    highlightSelection( m_transcript.getGraphics(), m_startSelection, m_endSelection );
                }
                Point  p = event.getPoint();
                // start is replaced by the looked-up position while end is overwritten in place
                // with a copy of it, leaving a collapsed selection.
                m_startSelection = m_transcript.getSelectionByPoint(p);
                m_endSelection.setSelection(m_startSelection);
                m_pressSetPoint = true;
            }
        }
    }

    public void mouseReleased( MouseEvent event ) {
        m_dragging = false;
        // Only after a press that collapsed the selection and no drag widened it: widen to one
        // character. E.g. a press at (3,5) in a 10-character paragraph gives (3,5)-(3,6); at
        // offset 10 it gives (3,9)-(3,10).
        if (m_pressSetPoint && !m_transcript.empty() && m_startSelection.equal(m_endSelection)) {
            //Simulate one-character selection if selection collapsed
            ChatParagraph para = m_transcript.m_paraArray[m_startSelection.getParaIdx()];
            if (m_startSelection.getOffset()==para.getParaLength()) { //Highlight backwards
                m_startSelection.setOffset(para.getParaLength()-1);
            } else {
                m_endSelection.setOffset(m_startSelection.getOffset()+1);
            }
            highlightSelection(m_transcript.getGraphics(), m_startSelection, m_endSelection);
            // Anchoring at the start makes later arrow keys treat the end as the moving edge.
            m_anchor.setSelection(m_startSelection);
        }
        // Notify only when emptiness differs from what it was at press time.
        if (!m_startSelection.equal(m_endSelection) != m_hadSelection) {
            m_transcript.getArea().statusChanged(!m_startSelection.equal(m_endSelection));
        }
    }

    public void mouseDragged( MouseEvent event ) {
        if(m_transcript.getParaCount() == 0)
            return;
        int yShift = 0;   //Amount to scroll the panel
        Point  p;

        // The first drag after a press only seeds the anchor and current position from the pressed
        // point; the code below then orders start and end around it without reading the pointer.
        if (!m_dragging) {

            m_charRelSel.setSelection(m_startSelection);
            m_anchor.setSelection(m_startSelection);
            m_dragging = true;

        } else { //We're dragging

            p = event.getPoint();

            //Stop selections if off the screen
            //Will scroll the view panel in highlight
            Rectangle  viewRect = m_transcript.getViewPortRect();
            // Outside the viewport: below the bottom clamps to the last visible pixel and scrolls
            // down 15, above the top clamps just inside the top-left and scrolls up 15, and
            // outside only horizontally the event is ignored.
            if (!viewRect.contains(p)) {
                Point  scrPos = m_transcript.getArea().getScrollPosition();

                if (p.y >= viewRect.height+scrPos.y) { //off the bottom
                    p.y  = viewRect.height+scrPos.y-1;
                    p.x  = viewRect.width +scrPos.x-1;
                    yShift = 15;
                } else if (p.y > scrPos.y) { //Within vertical bounds
                    return;
                } else { // Above the top
                    p.y  = scrPos.y+1;
                    p.x  = scrPos.x+1;
                    yShift = -15;
                }
            }

            m_charRelSel = m_transcript.getSelectionByPoint(p);
            if (m_charRelSel.equal(m_prevCharRelSel)) {return;} //No movement -- exit

        }

        /*Setup bounds of start and end for this selection*/
        m_prevStartSelection.setSelection(m_startSelection);
        // Bounds before this step, kept so only the changed part is repainted.
        m_prevEndSelection.setSelection  (m_endSelection);

        // Whichever side of the anchor the pointer is on, start stays the lesser bound and end the
        // greater.
        if (m_charRelSel.lessThan(m_anchor)) {

            m_startSelection.setSelection(m_charRelSel);
            m_endSelection.setSelection  (m_anchor);

        } else {

            m_startSelection.setSelection(m_anchor);
            m_endSelection.setSelection  (m_charRelSel);

        }

        /*Repaint only the parts of the highlight that changed*/
        if (m_startSelection.lessThan(m_prevStartSelection)) {

            /*Start selection extended*/
            highlightSelection(m_transcript.getGraphics(),
                               m_startSelection,
                               m_prevStartSelection.minSelection(m_anchor));
            // If the old selection lay after the anchor it has flipped, so its old part from
            // anchor to old end is painted over. E.g. anchor (0,5), old range (0,5)-(0,9), pointer
            // to (0,2): (0,2)-(0,5) is drawn and (0,5)-(0,9) removed.
            if (m_prevEndSelection.greaterThan(m_anchor)) {
                /*End selection trimmed*/
                highlightSelection(m_transcript.getGraphics(),
                                   m_anchor,
                                   m_prevEndSelection);
            }
        } else if (m_startSelection.greaterThan(m_prevStartSelection)) {

            /*Start selection trimmed*/
            highlightSelection(m_transcript.getGraphics(),
                               m_prevStartSelection,
                               m_startSelection.minSelection(m_anchor));
            // Mirror case: if the selection flipped to after the anchor, anchor to new end is
            // drawn.
            if (m_endSelection.greaterThan(m_anchor)) {
                /*End selection extended*/
                highlightSelection(m_transcript.getGraphics(),
                                   m_anchor,
                                   m_endSelection);
            }

        } else {  /*Front selection bound is unchanged*/

            // Only the stretch between old and new end is painted, adding or removing it; an
            // unchanged end gives an empty range and draws nothing.
            if (m_endSelection.greaterThan(m_prevEndSelection)) {
                /*End selection extended*/
                highlightSelection(m_transcript.getGraphics(),
                                   m_prevEndSelection,
                                   m_endSelection );
            } else {
                /*End selection trimmed*/
                highlightSelection(m_transcript.getGraphics(),
                                   m_endSelection,
                                   m_prevEndSelection );
            }
        }

        // Remembered for the no-movement check on the next drag event.
        m_prevCharRelSel.setSelection(m_charRelSel);

        if (yShift!=0) {
            // Scroll the size in yShift.  If the user dragged it off the bottom,
            // it will be a positive number
            Point  scrPos = m_transcript.getArea().getScrollPosition();
            m_transcript.getArea().setScrollPosition(scrPos.x, scrPos.y+yShift);
            m_transcript.repaint();
        }
    }

    /**
     * Hand cursor over a link, text cursor elsewhere; mousePressed follows links on the same test.
     */
    public void mouseMoved( MouseEvent event ) {
            if (m_transcript.mouseIsOverURL(event.getPoint())) {
                m_transcript.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            } else {
                m_transcript.setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
            }
    }

    public void keyPressed( KeyEvent event ) {

        int keyCode = event.getKeyCode();
        // VK_LEFT through VK_DOWN covers all four arrow keys, but only Left and Right are handled;
        // Up and Down reach the default case.
        if (!(keyCode >= KeyEvent.VK_LEFT &&
              keyCode <= KeyEvent.VK_DOWN)) {return;}

        boolean  haveSelection = !m_startSelection.equal(m_endSelection);
        boolean  extending     = event.isShiftDown();
        ChatSelection sel;
        ChatParagraph para;
        int           idx;
        int      offset;

        switch (keyCode) {
          case KeyEvent.VK_LEFT:

            // The moving edge is the one not held by the anchor: start when the selection lies
            // before the anchor or is collapsed, otherwise end.
            sel = (m_startSelection.lessThan(m_anchor) ||
                   m_endSelection.equal(m_startSelection))
                ? m_startSelection
                : m_endSelection;

            idx  = sel.getParaIdx();
            para = m_transcript.m_paraArray[idx];
            // At a paragraph start the target becomes the last character of the previous
            // paragraph; at the first paragraph the key only beeps.
            if (sel.getOffset() == 0) { //At the beginning of the paragraph
                if (idx == 0) { // Can't back any further.
                    Toolkit.getDefaultToolkit().beep();
                    return;
                } else {
                    para   = m_transcript.m_paraArray[idx-1];
                    offset = para.getParaLength()-1;
                }
            } else { //Simulate mouse click to char-offset just to the left
                offset = sel.getOffset()-1;
            }

            // Without Shift, a simulated press just right of the target collapses the selection
            // there, the anchor is set to it and dragging is marked so the simulated drag below
            // reads its point. E.g. target offset 3 presses at 4 and drags to 3, selecting
            // (i,3)-(i,4).
            if (!extending) {

                /*Set initial anchor for drag*/
                Point  p = para.getPosInParaByOffset(offset+1, false);
                // The KEY_PRESSED id with zero modifiers makes mousePressed take its keyboard
                // path, skipping the link check.
                mousePressed( new MouseEvent( m_transcript,
                                              KeyEvent.KEY_PRESSED,
                                              0, //When
                                              0, //Modifier
                                              p.x,
                                              p.y+2,
                                              1,     //Click count
                                              false  //Not a popup trigger
                                              ) );

                m_charRelSel.setSelection(m_endSelection);
                m_anchor.setSelection    (m_endSelection);
                m_dragging = true;
            }

            // With Shift only this drag runs, so the result depends on the anchor and dragging
            // state left by earlier events.
            Point  p = para.getPosInParaByOffset(offset, false);
            mouseDragged( new MouseEvent( m_transcript,
                                          MouseEvent.MOUSE_DRAGGED,
                                          0,     //When
                                          0,     //Modifier
                                          p.x,
                                          p.y+2,
                                          1,     //Click count
                                          false  //Ignored
                                          ) );
            break;

          case KeyEvent.VK_RIGHT:

            // The moving edge is end when it lies past the anchor or the selection is collapsed,
            // otherwise start.
            sel = (m_endSelection.greaterThan(m_anchor) ||
                   m_endSelection.equal(m_startSelection))
                ? m_endSelection
                : m_startSelection;

            idx  = sel.getParaIdx();
            para = m_transcript.m_paraArray[idx];
            // At a paragraph end the target is offset 1 of the next paragraph, so the press at 0
            // and drag to 1 select its first character; at the last paragraph the key only beeps.
            if (sel.getOffset() == para.getParaLength()) { //At the end of the paragraph
                if (idx == m_transcript.getParaCount()-1) { // Can't forward any further.
                    Toolkit.getDefaultToolkit().beep();
                    return;
                } else {
                    para   = m_transcript.m_paraArray[idx+1];
                    offset = 1;
                }
            } else { //Simulate mouse click to char-offset just to the right
                offset = sel.getOffset()+1;
            }

            // Mirror of the Left case: press at offset minus one, drag to offset, selecting the
            // character just right of the old edge.
            if (!extending) {

                /*Set initial anchor for drag*/
                p = para.getPosInParaByOffset(offset-1, true);
                mousePressed( new MouseEvent( m_transcript,
                                              KeyEvent.KEY_PRESSED,
                                              0,     //When
                                              0,     //Modifier
                                              p.x,
                                              p.y+2,
                                              1,     //Click count
                                              false  //Not a popup trigger
                                              ) );
                m_charRelSel.setSelection(m_endSelection);
                m_anchor    .setSelection(m_endSelection);
                m_dragging = true;
            }

            p = para.getPosInParaByOffset(offset, true);
            mouseDragged( new MouseEvent( m_transcript,
                                          MouseEvent.MOUSE_DRAGGED,
                                          0,     //When
                                          0,     //Modifier
                                          p.x,
                                          p.y+2,
                                          1,     //Click count
                                          false  //Ignored
                                          ) );
            break;

          default:
            break;
        }
    }

    public void keyReleased( KeyEvent event ) {
    }

    /**
     * Painting the current range on each focus change makes it appear when focus arrives and
     * disappear when it leaves, matching selectAll drawing only while focused.
     */
    public void focusGained( FocusEvent event ) {
        highlightSelection(m_transcript.getGraphics(), null, null);
    }

    public void focusLost( FocusEvent event ) {
        highlightSelection(m_transcript.getGraphics(), null, null);
    }

}
