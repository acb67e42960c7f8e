package com.pelrara.sametime.guiutils.chat;

import com.pelrara.sametime.core.util.Debug;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.util.Vector;

/**
 * One laid-out line of a paragraph, covering text offsets [start, end) and split into plain and
 * URL segments.
 */
public class ChatLine {
    protected Point origin;
    protected ChatParagraph paragraph;
    protected int start; // start and end offsets into the paragraph text
    protected int end;
    /**
     * Null when the line has no URL, in which case the whole line is painted plainly.
     */
    protected Vector selections = null;  //Vector<ChatSelection>


    /** Return the number of characters spanned by this line */
    protected int getLineLength() {
        return end - start;
    }

    /**
    Return true if the segment containing the indicated
    character index is a hyperlink.
    */
    protected boolean offsetIsURL(int characterIndex) {
        return segmentIsURL(getSegmentIdx(characterIndex));
    }

    /** Return true if the selection maps to a hyperlink. */
    protected boolean segmentIsURL(int index) {
        // A ChatSelection's start holds the segment type: 1 for a URL, 0 for plain text.
        int type = ((ChatSelection) selections.elementAt(index)).getParaIdx();
        if(type == 1) return true;
        return false;
    }

    /** Save the indicated segments */
    protected void setLineSegments(Vector selections) {
        this.selections = selections;
    }

    /** Save the line origin */
    protected void setLinePosition(Point p) {
        origin = p;
    }

    protected Point getLinePosition() {
        return origin;
    }

    protected Vector getLineSegments() {
        return selections;
    }

    /**
    Return the paragraph character index of the character
    occupying the indicated x coordinate on this line.
    */
    protected int getOffsetByPos(FontMetrics metrics, int x) {
        // Widths add up one character at a time until the cell holding x is found; past the last
        // character the result is end.
        String string = paragraph.getTextByOffsets(start, end);
        int i = 0;
        int width = metrics.charWidth(string.charAt(i));

        //Find cell containing x coordinate.
        while (x >= origin.x + width) {
            i++;
            if (i == string.length())
                break;
            width += metrics.charWidth(string.charAt(i));
        }
        return start + i;
    }

    /**
     * -1 for start or end means this line's own start or end.
     */
    protected void highlightLine(Graphics g, FontMetrics metrics, int start, int end) {
        if (start == -1)
            start = this.start;
        if (end == -1)
            end = this.end;

        //Compute origin,width
        int lx = origin.x;
        int y = origin.y;
        int height = paragraph.getTranscript().getLineHeight();
        int width;

        //Compute width left of start.
        if (start > this.start) {
            String sstring = paragraph.getTextByOffsets(this.start, start);
            lx += metrics.stringWidth(sstring);
        }

        String string = paragraph.getTextByOffsets(this.start, end);
        // The width runs from the highlight's left edge to end, so characters left of start are
        // left out.
        width = metrics.stringWidth(string) - lx + origin.x;


        //Draw the highlight in XOR mode
        g.setXORMode(Color.yellow);
        g.fillRect(lx, y, width, height);

        g.setPaintMode();
    }

    /** Return the point on this line where the character at the paragraph offset begins. */
    protected Point getPosInLineByOffset(FontMetrics metrics, int offset) {
        return new Point(origin.x + metrics.stringWidth(paragraph.getTextByOffsets(start, offset)), origin.y);
    }

    protected void adjustLinePositionY(int d) {
        origin.y -= d;
    }

    /**
     * Segment i covers getSegmentStart(i) up to getSegmentStart(i+1); past the last segment the
     * bound is the line length.
     */
    protected int getSegmentStart(int i) {
        Debug.assert_(selections != null &&
                i <= selections.size());
        if (i == selections.size())
            return getLineLength();
        else
            return ((ChatSelection) selections.elementAt(i)).getOffset();
    }

    protected int getStartOffset() {
        return start;
    }

    protected ChatLine(ChatParagraph p, Point origin, int start, int end) {
        this.paragraph = p;
        this.origin = origin;
        this.start = start;
        this.end = end;
        // Wrapped lines are given offsets relative to the body after the first line, so they are
        // shifted by its length. With prefix "Bob", line 0 covers "Bob " (4 chars), and a body
        // line (0,10) is stored as (4,14).
        if (p.getParaLines().size() > 0) {
            int len = ((ChatLine) p.getParaLines().elementAt(0)).getLineLength();
            this.start += len;
            this.end += len;
        }
        p.getParaLines().addElement(this);
    }

    protected int getEndOffset() {
        return end;
    }

    /**
     * Returns the first segment whose next boundary is at or after characterIndex, or the segment
     * count when none is.
     */
    protected int getSegmentIdx(int characterIndex) {
        Debug.assert_(selections != null);
        for (int i = 0; i < selections.size(); i++)
            if (characterIndex <= getSegmentStart(i + 1))
                return i;
        return selections.size();
    }
}
