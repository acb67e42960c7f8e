package com.pelrara.sametime.guiutils.chat;

import com.pelrara.sametime.core.util.Debug;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.lang.reflect.Method;
import java.text.BreakIterator;
import java.util.Locale;
import java.util.Vector;

public class ChatParagraph {
  /**
   * Locale Class used for the reflective method lookup; it is loaded on first use and shared by
   * all paragraphs.
   */
  private static Class localeClass;

  /**
   * Wrap width of the last wrap pass; it stays 0 until a pass has run with a positive width.
   */
  protected int cachedWidth = 0;

  protected ChatTranscript transcript;

  protected int index;

  protected Color color;

  protected String text;

  protected Vector lines;

  protected boolean flagged;

  public BreakIterator getLineBreakIterator() {
    BreakIterator iterator = createBreakIterator("getLineInstance");
    if (iterator == null) {
      iterator = BreakIterator.getLineInstance();
    }
    return iterator;
  }
   
  public BreakIterator getCharBreakIterator() {
    BreakIterator iterator = createBreakIterator("getCharacterInstance");
    if (iterator == null) {
      iterator = BreakIterator.getCharacterInstance();
    }
    return iterator;
  }
   
  protected Point getLinePoint(int line) {

    return getLine(line).getOrigin();
  }
   
  protected ChatLine getLine(int line) {

    return (ChatLine)lines.elementAt(line);
  }
   
  /**
   * Each baseline sits at origin.y plus the font ascent. A line with segments is drawn piece by
   * piece, from each segment offset to the next, and x advances by each piece's measured width.
   * Link pieces use ChatArea.linkColor and are underlined two pixels below the baseline. A line
   * without segments is drawn trimmed in the paragraph color.
   */
  protected void paint(Graphics g) {

    FontMetrics fm = transcript.getTextMetrics();
    int fontAscent = fm.getAscent();
    for (int line = 0; line < lines.size(); line++) {
      String lineText = getLineText(line);
      Point origin = getLinePoint(line);
      ChatLine chatLine = getLine(line);
      int x = origin.x;
      int y = origin.y + fontAscent;
      Vector selections = chatLine.getSegments();
      if (selections != null) {
        for (int s = 0; s < selections.size(); ++s) {
          int start = chatLine.getSegmentOffset(s);
          int end = chatLine.getSegmentOffset(s+1);
          boolean selected = chatLine.isLinkSegment(s);
          if (selected) {
            transcript.getChatArea();
            g.setColor(ChatArea.linkColor);
          }
          else {
            g.setColor(color);
          }
          String str = lineText.substring(start, end);
          g.drawString(str, x, y);
          int w = fm.stringWidth(str);
          if (selected) {
            g.drawLine(x, y + 2, x + w, y + 2);
          }
          x += w;
        }
      }
      else {
        g.setColor(color);
        g.drawString(lineText.trim(), origin.x, origin.y + fontAscent);
      }
    }
  }
   
  protected int getLineCount() {

    return lines.size();
  }
   
  /**
   * Rethrows a missing class as NoClassDefFoundError, an Error that the catch of Exception in
   * createBreakIterator does not absorb.
   */
  private static Class loadClass(String className)
  {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
   
  protected int getIndex() {

    return index;
  }
   
  protected String getText() {

    String result = text;

    return result;
  }
   
  protected int getLength() {

    return text.length();
  }
   
  // Uses the optional CBreakIterator through reflection; returns null when it cannot be loaded.
  private BreakIterator createBreakIterator(String methodName) {

    BreakIterator result = null;
    Class clazz = null;
    try {
        final String iteratorClassName = "lotus.fc.util.cbreak.CBreakIterator";
        clazz = Class.forName(iteratorClassName);
        Debug.println(5, "Class Loaded for generating Iterator: " + clazz.toString() );
        Method method = clazz.getMethod(methodName, new Class[] { (localeClass != null) ? localeClass : (localeClass = loadClass("java.util.Locale"))});
        Locale locale = Locale.getDefault();
        // invoke with a null receiver only succeeds for a static method; a failure here, or a
        // result that is not a BreakIterator, ends in the catch with result still null.
        result = (BreakIterator)method.invoke(null, new Object[] {locale});
        
        Debug.println(5, "Iterator class: " +  result.getClass().toString());
    } catch (Exception exception) { 
        Debug.println(5, "Exception in loading BreakIterator: "+exception);
    }
    return result;
  }
   
  protected String substring(int begin, int end) {

    return text.substring(begin, end);
  }
   
  private Vector findUrlSelections(int line) {

   Vector result = null;
    String lineText = getLineText(line);
    int lineEnd = getLine(line).getLength();
    String srcText = lineText.toLowerCase();
    int http = srcText.indexOf("http");
    int https = srcText.indexOf("https");
    int ftp = srcText.indexOf("ftp");
    int file = srcText.indexOf("file");
    int www = srcText.indexOf("www.");
    boolean scheme = (http > -1) || (ftp > -1) || (file > -1);
    // set when a link on the previous line runs on into this one
    boolean wrap_prev = false;
    int start_prev = 0;
    if (line > 0) {
      Vector l = getLine(line - 1).getSegments();
      if (l != null)
      {
        ChatSelection sel = (ChatSelection) l.lastElement();
        start_prev = sel.getStart();
        // The previous line ends inside a link when getStart of its last segment is positive and
        // its last character is not whitespace.
        wrap_prev = (start_prev > 0 &&
          !Character.isWhitespace(getLineText(line - 1).charAt(getLine(
          line - 1).getLength() - 1)));
      }
    }
    if (wrap_prev || scheme || www > -1)
    {
      BreakIterator breaker = getWordBreakIterator();
      breaker.setText(srcText);
      int start = 0;
      int max_end = 0;
      for (int end = breaker.next(); end != -1; end = breaker.next())
      {
        String word = srcText.substring(start, end);
        boolean word_scheme = (word.startsWith("http"))
            || (word.startsWith("https")) || (word.startsWith("ftp"))
            || (word.startsWith("file"));
        boolean seen_colon_slash = word_scheme && srcText.length() > (end + 3)
            && srcText.regionMatches(end, "://", 0, 3);
        if (seen_colon_slash || wrap_prev || word.startsWith("www."))
        {
          if (seen_colon_slash)
          {
            // Steps three more boundaries so that end moves past the separator after the scheme.
            breaker.next();
            breaker.next();
            end = breaker.next();
          }
          // Extends the link across breaks until whitespace or the line end, so punctuation inside
          // it stays in one segment.
          while ((end < lineEnd) && !Character.isWhitespace(srcText.charAt(end)))
            end = breaker.next();
          if (result == null)
            result = new Vector();
          if (wrap_prev)
          {
            // A continued link starts at offset 0; wrap_prev is cleared, so this happens at most
            // once.
            result.addElement(new ChatSelection(1 + start_prev, max_end));
            wrap_prev = false;
          }
          else
          {
            if (start > max_end)
              result.addElement(new ChatSelection(0, max_end));
            result.addElement(new ChatSelection(1, start));
          }
          max_end = end;
        }
        start = end;
      }
      if ((start > max_end) && (result != null))
        result.addElement(new ChatSelection(0, max_end));
    }
    return result;
  }
   
  /**
   * Wraps the text after line 0 to the transcript's wrap width. It does nothing when the width is
   * zero or less, or when it equals cachedWidth; relayout clears cachedWidth so that it rewraps.
   */
  private void wrapLines() {

    int pageWidth = transcript.getWrapWidth();
    if (pageWidth <= 0)
      return;
    if (cachedWidth == pageWidth)
      return;
    cachedWidth = pageWidth;
    BreakIterator breaker = getLineBreakIterator();
    int base = getLine(0).getLength();
    String s = text.substring(base, text.length());
    breaker.setText(s);
    int currentWidth = 0;
    int width = 0;
    int start = 0;
    int end = breaker.next();
    int currentBegin = 0;
    FontMetrics fm = transcript.getTextMetrics();
    // currentWidth is the pixel width of the open line, from currentBegin to start. Example with
    // cachedWidth 100 and segment widths 40, 50, 30: the first two fit at 90, the third overflows,
    // so a line closes before it and the open width restarts at 30 for the final emit.
    while (end != -1) {
      String segment = s.substring(start, end);
      width = fm.stringWidth(segment);
      boolean flag = currentWidth + width <= cachedWidth;
      if (flag && (segment.endsWith("\n") || segment.endsWith("\r"))) {
        addLine(currentBegin, end);
        currentWidth = 0;
        currentBegin = end;
      }
      else {
        if (!flag) {
          if (width > cachedWidth) {
            // a single segment wider than the page is broken by characters
            BreakIterator charBreaker = getCharBreakIterator();
            charBreaker.setText(s.substring(currentBegin, end));
            int lastEnd = end;
            int lineEnd = currentBegin;
            lineEnd = currentBegin + charBreaker.next();
            int lineWidth = fm.stringWidth(s.substring(currentBegin,
                lineEnd));
            if (lineEnd < lastEnd) {
              int nextLineEnd = currentBegin + charBreaker.next();
              lineWidth = fm.stringWidth(s.substring(currentBegin, nextLineEnd));
              // The loop leaves lineEnd one boundary before the first prefix whose width reaches
              // cachedWidth; if that width overshoots rather than equals it, one more character is
              // dropped.
              while (lineWidth < cachedWidth) {
                lineEnd = nextLineEnd;
                nextLineEnd = currentBegin + charBreaker.next();
                lineWidth = fm.stringWidth(s.substring(currentBegin,
                  nextLineEnd));
              }
              if (lineWidth > cachedWidth) {
                lineEnd -= 1;
              }
            }
            addLine(currentBegin, lineEnd);
            currentWidth = 0;
            currentBegin = lineEnd;
            // end is restored without advancing breaker, so the next pass measures the rest of the
            // same segment and may split it again.
            start = currentBegin;
            end = lastEnd;
            continue;
          }
          addLine(currentBegin, start);
          currentWidth = 0;
          currentBegin = start;
          // An overflowing segment that ends in a line break forms a line of its own, and width 0
          // leaves the next line empty.
          if (segment.endsWith("\n") || segment.endsWith("\r")) {
            addLine(currentBegin, end);
            currentWidth = 0;
            currentBegin = end;
            width = 0;
          }
        }
        currentWidth += width;
      }
      start = end;
      end = breaker.next();
    }
    if (currentWidth > 0) {
      addLine(currentBegin, start);
    }
    transcript.paragraphLaidOut(this);
  }
   
  protected void relayout() {

    ChatLine line = getLine(0);
    lines.removeAllElements();
    line.setOrigin(new Point(transcript.getLineX(0), transcript.getLineY(index,
        0)));
    lines.addElement(line);
    cachedWidth = 0;
    wrapLines();
  }
   
  protected ChatTranscript getTranscript() {

    return transcript;
  }
   
  protected void paintRange(Graphics g, int start, int end) {

    int findfrom = 0;
    int findto = lines.size() - 1;
    if (start > 0) {
      findfrom = findLineIdxByStartOffset(start);
    }
    if (end != -1) {
      findto = findLineIdxFrom(end, findfrom);
    }
    int altStart = start;
    int altEnd = -1;
    FontMetrics fm = transcript.getTextMetrics();
    for (int j = findfrom; j <= findto; ++j) {
      if (j > findfrom) {
        altStart = -1;
      }
      if (j == findto) {
        altEnd = end;
      }
      ChatLine line = (ChatLine)lines.elementAt(j);
      line.paintRange(g, fm, altStart, altEnd);
    }
  }
   
  protected void adjustOffsets(int startPos, int oldPos) {

    index -= startPos;
    for (int i = 0; i < lines.size(); ++i) {
      getLine(i).adjust(oldPos);
    }
  }
   
  protected ChatParagraph(ChatTranscript ta, Color color, String indexStr,
      String message, int index) {

    this(ta, color, indexStr, message, index, false);
  }
   
  protected ChatParagraph(ChatTranscript ta, Color color, String indexStr,
      String message, int index, boolean big) {

    lines = new Vector();
    transcript = ta;
    this.color = color;
    flagged = big;
    this.index = index;
    ta.paragraphs[index] = this;
    if (indexStr.equals("")) {
      text = message;
      addLine(0, message.length());
    }
    else {
      text = indexStr + " " + message;
      addLine(0, indexStr.length() + 1);
    }
    wrapLines();
  }
   
  protected String getLineText(int line) {

    ChatLine chatLine = getLine(line);
    return text.substring(chatLine.getStartOffset(), chatLine.getEndOffset()); 
  }
   
  public int findLineIdxByStartOffset(int offset) {

    int index;
    int last;
    ChatLine line;
    if (offset <= 0) return 0;

    last = lines.size() - 1;
    index = 0;
    line = (ChatLine)lines.elementAt(index);
    while ((index < last) && (line.getEndOffset() <= offset))
    {
      index++;
      line = (ChatLine)lines.elementAt(index);
    }
    return index;
  }
   
  /**
   * after decides which line owns a boundary offset: true picks the line starting at it, false the
   * line ending at it.
   */
  Point offsetToPoint(int offset, boolean after) {

    int lineIdx;

    if (after) {
      if (offset > 0)
        lineIdx = findLineIdxByStartOffset(offset);
      else
        lineIdx = 0;
    } else
      lineIdx = findLineIdxFrom(offset, 0);

    return ((ChatLine)lines.elementAt(lineIdx)).offsetToPoint(transcript.getTextMetrics(), offset);
  }
   
  protected ChatLine lineAt(Point p) {

    int start = 0;
    ChatLine line = null;
    if (lines.size() > 1) {
      line = (ChatLine)lines.elementAt(1);
      if (line.getOrigin().x <= p.x) {
        start = 1;
      }
      else {
        line = (ChatLine)lines.elementAt(0);
      }
    }
    else {
      line = (ChatLine)lines.elementAt(0);
    }
    while (p.y > line.getOrigin().y + transcript.getLineHeight()) {
      ++start;
      if (start == lines.size()) {
        line = null;
        break;
      }
      line = (ChatLine)lines.elementAt(start);
    }
    return line;
  }
   
  protected int findLineIdxFrom(int offset, int startat) {

    int found = startat;
    int last = lines.size() - 1;
    if (found < last) {
      ChatLine line = (ChatLine)lines.elementAt(found);
      while ((found < last) && (line.getEndOffset() < offset)) {
        found++;
        line = (ChatLine)lines.elementAt(found);
      }
    }
    return found;
  }
   
  protected boolean intersectsRange(int start, int end) {

    int parTop = getLinePoint(0).y;
    int parBot = transcript.getLineY(index + 1, 0);
    if (((parTop >= start) && (parTop < end)) || ((parBot <= end) &&
        (parBot > start)) || ((parTop <= start) && (parBot >= end)))
      return true;
    return false;
  }
   
  public BreakIterator getWordBreakIterator() {

    BreakIterator iterator = createBreakIterator("getWordInstance");
    if (iterator == null) {
      iterator = BreakIterator.getWordInstance();
    }
    return iterator;
  }
   
  private void addLine(int begin, int end) {

    int count = lines.size();
    int x = transcript.getLineX(count);
    int y = transcript.getLineY(index, count);
    Point point = new Point(x, y);
    ChatLine chatLine = new ChatLine(this, point, begin, end);
    if (count > 0) {
      Vector selections = findUrlSelections(count);
      chatLine.setSegments(selections);
    }
  }
}
