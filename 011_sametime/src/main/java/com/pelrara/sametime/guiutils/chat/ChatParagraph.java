/*
 * One colored entry of a chat transcript, held as a single text string that is split into ChatLine
 * rows. The constructor registers the paragraph in the transcript's paragraphs array and creates a
 * first line holding the prefix and its space. wrapLines then cuts the body into further lines at
 * the transcript's available width, and findLinks splits each body line into plain and URL
 * segments. Painting, hit testing and highlighting all walk the lines list in row order.
 */
package com.pelrara.sametime.guiutils.chat;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.text.BreakIterator;
import java.util.Vector;

public class ChatParagraph {
    protected Color color;
    protected int index; // Used to compute row number.
    protected String text; //the combined prefix and body.
    protected Vector lines;  //Vector<ChatLine>
    protected ChatTranscript transcript;
    protected boolean compact;
    /**
     * Width used by the last wrap. wrapLines returns early while the available width still equals
     * it, and reflow resets it to 0 to force a rewrap.
     */
    protected int lastWrapWidth = 0;

    /** Return the line containing the indicated point, or null. */
    protected ChatLine lineAt(Point p) {
        ChatLine line;
        int i = 0;

        //Handle case of multiple lines.
        if (lines.size() > 1) {
            //Use line 1 as a switch point.
            line = (ChatLine) lines.elementAt(1);
            if (line.getPosition().x <= p.x) {
                i = 1;
            } else
                line = (ChatLine) lines.elementAt(0);
        } else
            line = (ChatLine) lines.elementAt(0);

        //Search for possible lines.
        while (p.y > line.getPosition().y + transcript.getLineHeight()) {
            i++;
            if (i == lines.size()) {
                line = null;
                break;
            }
            line = (ChatLine) lines.elementAt(i);
        }
        return line;
    }

    protected Point getLinePosition(int index) {
        return getLine(index).getPosition();
    }

    protected int findLineFrom(int position, int startIndex) {
        int index = startIndex;
        ChatLine line;
        int lastLineIndex = lines.size() - 1;
        if (index < lastLineIndex) {
            line = (ChatLine) lines.elementAt(index);
            while (index < lastLineIndex &&
                    line.getEnd() < position) {
                index++;
                line = (ChatLine) lines.elementAt(index);
            }
        }
        return index;
    }

    protected ChatLine getLine(int index) {
        return (ChatLine) lines.elementAt(index);
    }

    protected void paintLines(Graphics g) {
        FontMetrics fm = transcript.getMetrics();
        int fontheight = fm.getAscent();
        int x;
        int y;

        for (int lineIndex = 0; lineIndex < lines.size(); lineIndex++) {
            String llineString = getLineText(lineIndex);
            Point lpt = getLinePosition(lineIndex);
            ChatLine clline = getLine(lineIndex);

            Vector lineSegments = clline.getSelections(); //Vector<ChatSelection>

            if (lineSegments != null) {
                y = lpt.y + fontheight;
                x = lpt.x;
                // Each segment runs from its own start to the next segment's start and is drawn
                // separately. x then moves by the segment's width so the segments sit side by
                // side. Highlighted segments get the URL color and a rule two pixels below the
                // baseline.
                for (int i = 0; i < lineSegments.size(); i++) {
                    int s = clline.getSegmentStart(i);
                    int e = clline.getSegmentStart(i + 1);

                    boolean dohilite = clline.isHighlightedSegment(i);

                    if (dohilite) {
                        transcript.getChatArea();
                        g.setColor(ChatArea.urlColor);
                    } else
                        g.setColor(color);

                    g.drawString(llineString.substring(s, e), x, y);
                    int xw = fm.stringWidth(llineString.substring(s, e));
                    if (dohilite) {
                        g.drawLine(x, y + 2, x + xw, y + 2);
                    }
                    x += xw;
                }
            } else {
                g.setColor(color);
                g.drawString(llineString, lpt.x, lpt.y + fontheight);
            }
        }
    }

    protected int getLineCount() {
        return lines.size();
    }

    protected int getIndex() {
        return index;
    }

    /**
     * The paragraph spans from its first line's y to row 0 of the next index. It overlaps when its
     * top lies in the range, its bottom lies in it, or it covers the whole range. For a range of
     * 100 to 200, a paragraph from 80 to 120 matches by its bottom.
     */
    protected boolean overlapsRange(int rangeTop, int rangeBottom) {
        int top = getLinePosition(0).y;
        int bottom = transcript.lineY(index + 1, 0);
        if ((top >= rangeTop && top < rangeBottom) ||
                (bottom <= rangeBottom && bottom > rangeTop) ||
                (top <= rangeTop && bottom >= rangeBottom))
            return true;
        else
            return false;
    }

    protected String getText() {
        return text;
    }

    protected int getLength() {
        return text.length();
    }

    private void addLine(int start, int end) {
        int lineIndex = lines.size();

        // lineIndex is read before the ChatLine exists, so it is the new row and picks both the
        // indent and y. The ChatLine constructor appends the line and shifts body-relative offsets
        // by the first line's length.
        Point point = new Point(transcript.indent(lineIndex), transcript.lineY(index, lineIndex));
        ChatLine line = new ChatLine(this, point, start, end);
        // Only body lines are scanned for links; the prefix line never gets segments.
        if (lineIndex > 0) {
            Vector slinks = findLinks(lineIndex);
            line.setSelections(slinks);
        }
    }

    protected String getSubstring(int start, int end) {
        return text.substring(start, end);
    }


    /**
    Return the plain and URL selections of the indicated line,
    or null if it contains no URL.
    */

    private Vector findLinks(int lineIndex)    //Vector<ChatSelection>
    {
        Vector vector = null;
        final String ftp = "ftp";
        final String fail = "file";
        final String http = "http";
        final String www = "www.";
        final String req = "://";

        String line_string = getLineText(lineIndex);
        int line_length = getLine(lineIndex).getLength();

        String lowerCaseText = line_string.toLowerCase();

        int hyperLinkStart;
        int hyperLinkEnd;

        boolean pseudourl = false;

        int ind1 = lowerCaseText.indexOf(http);
        int ind2 = lowerCaseText.indexOf(ftp);
        int ind3 = lowerCaseText.indexOf(fail);
        int ind5 = lowerCaseText.indexOf(www);

        // As a quick test, if none of the four markers occurs in the line, no word scan runs and
        // null is returned.
        pseudourl = (ind1 > -1 || ind2 > -1 || ind3 > -1);

        if (pseudourl || ind5 > -1) {
            BreakIterator boundary = BreakIterator.getWordInstance();
            boundary.setText(lowerCaseText);
            int start = 0;
            int end = boundary.next();
            hyperLinkEnd = 0;
            hyperLinkStart = 0;
            while (end !=
                    BreakIterator.DONE) {
                String s2 = lowerCaseText.substring(start, end);
                pseudourl = s2.startsWith(http) || s2.startsWith(ftp) || s2.startsWith(fail);
                if (pseudourl && lowerCaseText.length() > end + 3) {
                    if (lowerCaseText.regionMatches(end, req, 0, 3)) {
                        //Skip the "://" and extend the URL up to the next whitespace.
                        boundary.next();
                        boundary.next();
                        end = boundary.next();
                        while (end < line_length &&
                                !Character.isWhitespace(lowerCaseText.charAt(end)))
                            end = boundary.next();
                    } else
                        pseudourl = false;
                }
                // In each ChatSelection, the first argument is 1 for a URL and 0 for plain text,
                // and the second is the line offset where the segment starts.
                if (pseudourl || s2.startsWith(www)) {
                    if (vector == null)
                        vector = new Vector();

                    //Create a selection for non-url text preceding the URL.
                    if (start > hyperLinkEnd)
                        vector.addElement(new ChatSelection(0, hyperLinkEnd));

                    //Create a selection for the URL
                    vector.addElement(new ChatSelection(1, start));

                    hyperLinkEnd = end;
                }
                start = end;
                end = boundary.next();
            }
            // Text after the last URL becomes a trailing plain selection. vector stays null when
            // no word qualified, and paintLines then draws the line in one piece.
            if (start > hyperLinkEnd && vector != null)
                vector.addElement(new ChatSelection(0, hyperLinkEnd));
        }
        return vector;
    }

    /** Break text into lines */
    private void wrapLines() {

        //Compute required parameters.

        int availableWidth = transcript.availableTextWidth();

        // A width of zero or less leaves the existing lines untouched.
        if (availableWidth <= 0)
            return;

        if (lastWrapWidth == availableWidth)
            return;

        lastWrapWidth = availableWidth;


        BreakIterator boundary = BreakIterator.getLineInstance();

        //Leave first line unchanged.
        int endFirstLine = getLine(0).getLength();

        // Only the text after the first line is wrapped, so the offsets below are relative to
        // body.
        String body = text.substring(endFirstLine, text.length());
        boundary.setText(body);

        int width = 0;
        int wordStart = 0;
        int wordEnd = 0;
        int start = 0;

        int end = boundary.next();

        FontMetrics metrics = transcript.getMetrics();

        while (end != BreakIterator.DONE) {

            String word = body.substring(wordStart, end);
            // A word ending in a line break closes the current line after it, whatever its width.
            if (word.endsWith("\n") ||
                    word.endsWith("\r")) {
                addLine(start, end);
                start = end;
                width = 0;
            } else {
                int wordwidth = metrics.stringWidth(word);
                // With words already on the line, an overflow breaks before this word. At a width
                // of 100 with words 40, 40 and 30 wide, the third word ends the first line at 80
                // and opens the next.
                if (width + wordwidth > availableWidth) {
                    if (width == 0) {
                        //The word alone is too wide: break it between characters.
                        BreakIterator cboundary = BreakIterator.getCharacterInstance();
                        cboundary.setText(word);
                        wordEnd = end;
                        int cstart = 0;
                        int cend = cboundary.next();
                        metrics.stringWidth(word.substring(cstart, cend));

                        // Characters are added while the piece stays narrower than availableWidth.
                        // cend is then shifted by start from a word-relative to a body-relative
                        // offset.
                        if (cend < wordEnd) {
                            int cnext = cboundary.next();
                            int cwidth = metrics.stringWidth(word.substring(cstart, cnext));
                            while (cwidth < availableWidth) {
                                cend = cnext;
                                cnext = cboundary.next();
                                cwidth = metrics.stringWidth(word.substring(cstart, cnext));
                            }
                            cend += start;
                        }

                        addLine(start, cend);

                        // The rest of the word is measured again on the next pass, because end
                        // returns to the word's end without advancing the line iterator.
                        start = cend;
                        width = 0;
                        wordStart = cend;
                        end = wordEnd;
                        continue;
                    } else {
                        addLine(start, wordStart);
                        start = wordStart;

                        width = 0;
                    }
                }
                width += wordwidth;
            }

            wordStart = end;
            end = boundary.next();
        }

        // A partly filled last line closes at wordStart, which after the loop equals the end of
        // the last word.
        if (width > 0) {
            addLine(start, wordStart);
        }

        transcript.updateHeight(this);
    }

    protected void reflow() {
        //Save first line.
        ChatLine l = getLine(0);
        // All lines except the first are dropped, and the first is placed back at row 0. Clearing
        // lastWrapWidth keeps wrapLines from skipping on an unchanged width.
        lines.removeAllElements();
        l.setPosition(new Point(transcript.indent(0), transcript.lineY(index, 0)));
        lines.addElement(l);
        lastWrapWidth = 0;
        wrapLines();
    }

    protected ChatTranscript getTranscript() {
        return transcript;
    }

    /** Paint the indicated character range in the paragraph */
    protected void paintRange(Graphics g, int start, int end) {

        //Compute first and last lines.
        int firstLine = 0;
        int lastLine = lines.size() - 1;

        //Find line containing character at start.
        if (start > 0)
            firstLine = findLineStart(start);

        //Find line containing end.
        if (end != -1)
            lastLine = findLineFrom(end, firstLine);

        //Paint the range of lines
        FontMetrics fm = transcript.getMetrics();
        // Only the first line receives start, and only the last receives end; the lines between
        // get -1 on both sides. An end of -1 keeps lastLine at the paragraph's last line.
        int effstart = start;
        int effend = -1;

        for (int i = firstLine; i <= lastLine; i++) {
            if (i > firstLine)
                effstart = -1;

            if (i == lastLine)
                effend = end;

            ChatLine cl = (ChatLine) lines.elementAt(i);

            cl.highlightRange(g, fm, effstart, effend);
        }
    }

    /**
     * Lowers this paragraph's index by paraIndex and moves each of its lines up by lines.
     */
    protected void adjustOffsets(int paraIndex, int lines) {
        this.index -= paraIndex;
        for (int i = 0; i < this.lines.size(); i++)
            getLine(i).moveUp(lines);
    }

    protected ChatParagraph(ChatTranscript tws, Color c, String prefix, String body, int paraIndex) {
        this(tws, c, prefix, body, paraIndex, false);
    }

    protected ChatParagraph(ChatTranscript tws, Color c, String prefix, String body, int paraIndex, boolean compact) {
        lines = new Vector();
        this.transcript = tws;
        this.color = c;
        this.compact = compact;
        this.index = paraIndex;

        // The paragraph stores itself in the transcript's array before any line exists, so
        // paraIndex must be a valid slot.
        this.transcript.paragraphs[paraIndex] = this;

        // With an empty prefix, the body becomes one line that is never wrapped or scanned for
        // links. Otherwise, prefix "abc" and body "hi" give the text "abc hi" with a first line
        // from 0 to 4.
        if (prefix.equals("")) {
            text = body;
            addLine(0, body.length());
        } else {
            text = prefix + " " + body;
            addLine(0, prefix.length() + 1);
            wrapLines();
        }
    }

    protected String getLineText(int index) {
        ChatLine cl = getLine(index);
        return text.substring(cl.getStart(), cl.getEnd());
    }

    /**
     * Returns the first line whose end exceeds position, 0 for a position of 0 or less, and the
     * last line when no line's end exceeds it.
     */
    protected int findLineStart(int position) {
        int index = 0;
        int lastLineIndex = lines.size() - 1;
        ChatLine cl;
        if (position > 0) {
            cl = (ChatLine) lines.elementAt(index);
            while (index < lastLineIndex && cl.getEnd() <= position) {
                index++;
                cl = (ChatLine) lines.elementAt(index);
            }
        }
        return index;
    }
}
