package com.pelrara.sametime.guiutils.chat;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.text.BreakIterator;
import java.util.Vector;
import java.util.logging.Logger;

/**
 * ChatParagraph represents a paragraph of text shown in the transcript
 *
 */
public class ChatParagraph {
        private final static boolean LEFT_TO_RIGHT = false;
	private final static boolean RIGHT_TO_LEFT = true;

	// Various Strings which are used in URL detection
	private static final String HTTP_STRING = "http";
	private static final String HTTPS_STRING = "https";
	private static final String FTP_STRING = "ftp";
	private static final String FILE_STRING = "file";
        
	private static final String URL_PREFIX = "://";
	private static final String WWW_STRING = "www.";

    protected ChatTranscript m_transcript;
    protected int m_transcriptWidth = 0;
    protected Color m_paraColor;
    protected boolean m_paraDirection;
    protected String m_paraText;
    protected Vector m_paraLines = new Vector();
    protected int m_paraIdx;
    private Logger m_logger = Logger.getLogger("com.pelrara.sametime.guiutils.chat");

    /**
     * Constructor
     *
     * @param transcript the Transcript into which the paragraph will be added
     * @param paraColor the color to use when rendering the paragraph
     * @param paraPrefix the prefix (eg. name, date, etc.) associated with the
     *                   paragraph
     * @param paraText the paragraph text
     * @param paraIdx the index into the Transcript's paragraph array that
     *                points to this paragraph
     * @param paraDirection the direction of the paragraph text
     */
    protected ChatParagraph(ChatTranscript transcript,
                            Color paraColor,
                            String paraPrefix,
                            String paraText,
                            int paraIdx,
                            boolean paraDirection) {
        m_transcript = transcript;
        m_paraColor = paraColor;
        m_paraDirection = paraDirection;
        m_paraIdx = paraIdx;

        // The paragraph registers itself in the transcript's array before any lines are laid out,
        // because line placement looks positions up by m_paraIdx.
        m_transcript.m_paraArray[paraIdx] = this;

        // With an empty prefix the first line covers the whole text. Otherwise the first line
        // spans the prefix plus the joining space, so prefix "Bob" gives a first line of offsets 0
        // to 4 and the body starts at offset 4.
        if (paraPrefix.equals("")) {               // we don't have a prefix
            m_paraText = paraText;
	       addLine(0, m_paraText.length());
        } else {                                   // we have a prefix
            m_paraText = paraPrefix + " " + paraText;
	       addLine(0, paraPrefix.length() + 1);
        }

        calcLines();
    }


    protected ChatParagraph(ChatTranscript transcript,
                            Color paraColor,
                            String paraPrefix,
                            String paraText,
                            int paraIdx) {
        this(transcript, paraColor, paraPrefix, paraText, paraIdx, LEFT_TO_RIGHT);                   // we default to LTR
    }

    /**
     * Recalculates the lines in the paragraph
     *
     */
    protected void recalcLines() {
        // The first (prefix) line is kept and only moved to its new position. Every later line is
        // rebuilt by calcLines.
        ChatLine firstLine = getParaLine(0);
        m_paraLines.removeAllElements();
        firstLine.setLinePosition(
            new Point(m_transcript.computeLineXPos(0),
                      m_transcript.computeLineYPos(m_paraIdx, 0)));

        m_paraLines.addElement(firstLine);
        calcLines();
        }

    /**
     * Calculates the lines to be displayed in the paragraph
     *
     */
    private void calcLines() {
        int transcriptWidth = m_transcript.getTranscriptWidth();

        // Before the transcript has a width there is nothing to wrap against. m_transcriptWidth is
        // left unchanged, so a later call still sees a width change and lays the lines out.
        if (transcriptWidth <= 0) {
            return;
        }

        // Layout only runs when the width differs from the one last used, so repeating a call at
        // the same width does nothing.
        if (m_transcriptWidth != transcriptWidth) {
            m_transcriptWidth = transcriptWidth;

            /*
             * We will use the LINE iterator to access the various possible breaks
             * for lines on the paragraph
             */
            BreakIterator lineBreak = getLineBreakIterator();
            // Wrapping works on the text after the first line, so the offsets handed to addLine
            // below are relative to paraSubText, not to m_paraText.
            int nextParaLineOffset = getParaLine(0).getLineLength();
            String paraSubText = m_paraText.substring(nextParaLineOffset,
                                                      m_paraText.length());
            lineBreak.setText(paraSubText);

            int prevOffset = 0;
  		    int curOffset = 0, tempOffset = 0;       
            int length = lineBreak.next();
            int lineLength = 0;

            int startLineOffset = 0;
            String substrL;
            FontMetrics fm = m_transcript.getFontMetrics();

            /*
             * Step through the list of possible line ending offsets
             * and add lines of maximum length possible
             */
            while (length != BreakIterator.DONE) {
                // This holds the text between the previous break opportunity and this one, usually
                // a word plus its trailing space.
                substrL = paraSubText.substring(prevOffset, length);
                curOffset = fm.stringWidth(substrL);

                /*
                 * If we have exceeded the length of a transcript line at this
                 * point then add a line to the paragraph
                 */
                boolean onSameLine =
                        (lineLength + curOffset) <= m_transcriptWidth;

                // A hard line end closes the current line even when there is room left on it.
                if (onSameLine &&
                    (substrL.endsWith("\n") || substrL.endsWith("\r"))) {
                    addLine(startLineOffset, length);
                    startLineOffset = length;
                    lineLength = 0;
                } else {
                    if (!onSameLine) {
                        tempOffset = length;

                        // A single word wider than a whole line cannot wait for the next break, so
                        // it is cut at character boundaries.
                        if (curOffset > m_transcriptWidth) {
                            // the word alone is wider than a line, so break it by characters
                            BreakIterator charBreak = getCharBreakIterator();
                            charBreak.setText(paraSubText.substring(startLineOffset, length));

                            int innerLen = tempOffset;
                            tempOffset = startLineOffset;
                            // The character iterator works on a substring, so its offsets are
                            // shifted by startLineOffset to become paraSubText offsets.
                            length = charBreak.next() + startLineOffset;
                            curOffset = fm.stringWidth(paraSubText.substring(tempOffset, length));

                            if (length < innerLen) {
                                int oldLength = length;
                                length = charBreak.next() + startLineOffset;
                                curOffset = fm.stringWidth(paraSubText.substring(tempOffset, length));

                                // The iterator advances one character at a time until the measured
                                // width reaches the line width. oldLength keeps the last end seen
                                // before the final step.
                                for (;curOffset < m_transcriptWidth;) {
                                    oldLength = length;
                                    length = charBreak.next() + startLineOffset;
                                    curOffset = fm.stringWidth(paraSubText.substring(tempOffset, length));
                                }

                                length = oldLength;
                                if (curOffset > m_transcriptWidth)
                                    length = oldLength - 1;
                            }

                            addLine(startLineOffset, length);
                            startLineOffset = length;
                            lineLength = 0;
                            prevOffset = length;
                            // The outer loop resumes with the rest of the same word. prevOffset
                            // marks the cut and length goes back to the word's end. continue skips
                            // lineBreak.next(), so the leftover piece is measured again on the
                            // next pass.
                            length = innerLen;
                            continue;
                        } else {
                            // The word does not fit, so the line closes at the previous break and
                            // this word opens the next line.
                            addLine(startLineOffset, prevOffset);
                            startLineOffset = prevOffset;
                            lineLength = 0;

                            // A word that ends in a newline also closes the fresh line it started,
                            // and it adds no width to what follows.
                            if (substrL.endsWith("\n") || substrL.endsWith("\r")) {
                                addLine(startLineOffset, length);
                                startLineOffset = length;
                                curOffset = 0;
                            }
                        }
                    }

                    // lineLength is the pixel width of the line built so far, added up word by
                    // word.
                    lineLength += curOffset;
                }

                prevOffset = length;
                length = lineBreak.next();
            }

            // This emits the last partial line, which has no newline or overflow to close it.
            if (lineLength > 0) {
                addLine(startLineOffset, prevOffset);
            }

            // The transcript is told about the new line count so it can update its total text
            // height.
            m_transcript.setTextHeight(this);
        }
    }

    /**
     * Adds a line element to the paragraph
     *
     * @param startOffset the offset into the paragraph where the line begins
     * @param endOffset the offset into the paragraph where the line ends
     */
    private void addLine(int startOffset, int endOffset) {
        int lineNo = m_paraLines.size();
        Point pos = new Point(m_transcript.computeLineXPos(lineNo),
                              m_transcript.computeLineYPos(m_paraIdx, lineNo));
        ChatLine aLine = new ChatLine(this, pos, startOffset, endOffset);
	
		// The first line, which holds the prefix, is never split into URL segments.
		if (lineNo > 0) {
            aLine.setLineSegments(buildLineSegments(lineNo));
        }
    }

    /**
     * Paints the paragraph's lines into the transcript
     *
     * @param g the graphics context in which to draw the paragraph
     */
    protected void paintParagraph(Graphics g) {
        FontMetrics fm = m_transcript.getFontMetrics();
        int fmYOffset = fm.getAscent();

        for (int lineNo = 0; lineNo < m_paraLines.size(); lineNo++) {
            String lineText = getLineTextByLineNo(lineNo);
            Point pos = getLinePosByLineNo(lineNo);
	    	ChatLine curLine = getParaLine(lineNo);
	    	Vector lineSegments = curLine.getLineSegments();

		if (lineSegments != null) {
	    	    int posY = pos.y + fmYOffset;
		    int lastPosX = pos.x;

	    	    for (int i = 0; i < lineSegments.size(); i++) {
		    	int segmentStart = curLine.getSegmentStart(i);
		    	// A segment ends where the next one starts, so the segment list is a run of start
		    	// offsets.
		    	int segmentEnd = curLine.getSegmentStart(i + 1);
    		    	boolean segmentIsURL = curLine.segmentIsURL(i);

		    	if (segmentIsURL) {
			    	ChatArea chatArea = m_transcript.getArea();
			    	g.setColor(chatArea.m_urlColor);
		    	} else {
			    	g.setColor(m_paraColor);
		    	}

		    	String segmentText = lineText.substring(segmentStart, segmentEnd);
		    	g.drawString(segmentText, lastPosX, posY);
			

                        int segWidth = fm.stringWidth(segmentText);
			
			if (segmentIsURL) {
                            // URL segments are underlined 2 pixels below the baseline across the
                            // drawn width.
                            g.drawLine(lastPosX, posY + 2, lastPosX + segWidth, posY + 2);
            	    	}
				
			// Segments are drawn left to right, each one starting where the previous one's width
			// ended.
			lastPosX += segWidth;
		    }
		} else {		
	    	    g.setColor(m_paraColor);
                
                    /* 
                     * trim the line text to remove surrounding whitespace
                     * such as a trailing newline
                     */
                    String trimmedLineText = lineText.trim();       
                    // Only the unsegmented path trims. Segmented lines are drawn untrimmed so
                    // their offsets still match lineText.
                    g.drawString(trimmedLineText, pos.x, pos.y + fmYOffset);
    		}
        }
    }

    /**
     * Splits a line into plain text and URL segments
     *
     * @param lineNo the number of the line to split
     * @return a Vector of segments, or null if the line has no URL
     */
    private Vector buildLineSegments(int lineNo) {
    	boolean internalHTTPs = false;
    	boolean internalFTP = false;
    	boolean internalFILE = false;
    	boolean internalWWW = false;
    	boolean isURL = false;
    	boolean continuingFromLastLine = false;
    	int paraIdx = 0;
        Vector segmentVector = null;

    	String lineText = getLineTextByLineNo(lineNo);
        int lineLength = getParaLine(lineNo).getLineLength();

	    lineText = lineText.toLowerCase();

	    	int httpIndex = lineText.indexOf(HTTP_STRING);
            int httpsIndex = lineText.indexOf(HTTPS_STRING);
	    	int ftpIndex = lineText.indexOf(FTP_STRING);
	    	int fileIndex = lineText.indexOf(FILE_STRING);
	    	int wwwIndex = lineText.indexOf(WWW_STRING);

	    	// A match on "http" also covers "https".
	    	if (httpIndex > -1 || ftpIndex > -1 || fileIndex > -1)
	            internalHTTPs = true;
	    	if (ftpIndex > -1)
	            internalFTP = true;
	    	if (fileIndex > -1)
	            internalFILE = true;
	    	if (wwwIndex > -1)
	            internalWWW = true;

	    	// See if URL is continued from last line
	    	if (lineNo > 0) {		
	            Vector lastLineSegs = getParaLine(lineNo - 1).getLineSegments();

	            if (lastLineSegs != null) {
		        	// The last segment of the previous line shows whether that line ended inside a
		        	// URL. Its getParaIdx value is greater than 0 for a URL segment.
		        	paraIdx =  ((ChatSelection)lastLineSegs.lastElement()).getParaIdx();

		            	// Check if last char in previous line was a whitespace
		            	char prevLineLastChar = 
                                    getLineTextByLineNo(lineNo - 1).charAt(getParaLine(lineNo - 1).getLineLength() - 1);
		            
		            	// Both conditions must hold: the previous line ended in a URL segment, and
		            	// its last character is not whitespace.
		            	continuingFromLastLine = (paraIdx > 0) && (!Character.isWhitespace(prevLineLastChar));
	            }
		    }

           	if ((internalHTTPs || internalFTP || internalFILE) ||  internalWWW || continuingFromLastLine) {
   	       	BreakIterator boundary = getWordBreakIterator();
   	       	boundary.setText(lineText);

           	int start = 0;
           	int end = boundary.next();
           	int lastEnd = 0;

           	while (end != BreakIterator.DONE) {
               		String word = lineText.substring(start, end);

                    boolean foundHTTP = (word.startsWith("http") || word.startsWith("https")
                                        || word.startsWith("ftp") 
                                        || word.startsWith("file")) ? true : false;

                    isURL = false;
	       			
					// There must be room for "://" right after the scheme word before it counts as
					// a URL.
					if (foundHTTP && lineText.length() > (end + 3)) {  // "start" length + "://"
                   		if (lineText.regionMatches(end, URL_PREFIX, 0, 3)) {
	   					isURL = true;
                                }
                        }
                   
			if (isURL || continuingFromLastLine || word.startsWith(WWW_STRING)) {
                    if (isURL) {
                        // skip over "://", URL is next word
                        boundary.next();
                        boundary.next();
                        end = boundary.next();
                    }
                    // now loop again until we find a white space
	                while (end < lineLength) {
                            char lastChar = lineText.charAt(end);
                            if (Character.isWhitespace(lastChar)) {
                                break;
                            }
                            end = boundary.next();
                    }

                    if (segmentVector == null) {
                        segmentVector = new Vector();
                    }

                    if (continuingFromLastLine) {
                        // A URL carried over from the previous line forms its own segment from
                        // lastEnd, marked with the previous marker plus one.
                        segmentVector.addElement(new ChatSelection(paraIdx + 1, lastEnd));
		        continuingFromLastLine = false;
		    } else {
                        if (start > lastEnd) {
                            // Any plain text between the last URL and this one becomes its own
                            // segment, marked 0.
                            segmentVector.addElement(new ChatSelection(0, lastEnd));
                        }
                        segmentVector.addElement(new ChatSelection(1, start));
                    }

                    lastEnd = end;
	        		} 				
			      		
	       			start = end;
	       			end = boundary.next();
	    		}

	   			// Plain text after the last URL gets a closing plain segment. This happens only
	   			// when a URL was found.
	   			if (start > lastEnd && segmentVector != null)
                segmentVector.addElement(new ChatSelection(0, lastEnd));
   	       	}
        
    return segmentVector;
    }

    /**
     * Return a reference to the transcript containing the paragraph
     *
     * @return the ChatTranscript containing the paragraph
     */
    protected ChatTranscript getTranscript() {
        return m_transcript;
    }

    /**
     * Return a reference to the paragraph's text
     *
     * @return a String value
     */
    protected String getParaText() {
        return m_paraText;
    }

    /**
     * Return the length of the paragraph in characters
     *
     * @return the length of the paragraph in characters
     */
    protected int getParaLength() {
        return m_paraText.length();
    }

    /**
     * Return the paragraph's color
     *
     * @return a Color value with the paragraph's color
     */
    protected Color getParaColor() {
        return m_paraColor;
    }

    /**
     * Return the paragraph's text direction
     *
     * @return a boolean value with the paragraph's text direction
     */
    protected boolean getParaDirection() {
        return m_paraDirection;
    }

    /**
     * Return the lines associated with the paragraph
     *
     * @return a Vector containing the lines in the paragraph
     */
    protected Vector getParaLines() {
        return m_paraLines;
    }

    /**
     * Set the paragraph's color
     *
     * @param paraColor the new color to set the paragraph to
     */
    protected void setParaColor(Color paraColor) {
            m_paraColor = paraColor;

    }

    /**
     * Set the paragraph's direction
     *
     * @param direction the direction to set the paragraph to
     */
    protected void setParaDirection(boolean direction) {
        m_paraDirection = direction;
    }

    /**
     * Return the paragraph line by line number
     *
     * @param lineNo the line number to be returned
     * @return the paragraph line
     */
    protected ChatLine getParaLine(int lineNo) {
        return (ChatLine)m_paraLines.elementAt(lineNo);
    }

    /**
     * Return the position of the paragraph given the line number
     *
     * @param lineNo the line number
     * @return the position of the paragraph
     */
    protected Point getLinePosByLineNo(int lineNo) {
        return getParaLine(lineNo).getLinePosition();
    }

    /**
     * Gets the line that bounds a position we specify
     *
     * @param pos the position
     * @return the line bounding the position if one is found, null otherwise
     */
    protected ChatLine getLineByPos(Point pos) {
        int lineNo = 0;
        ChatLine myLine = (ChatLine)null;

        /*
         * Pick the line to start searching from, then loop through the
         * lines to find the line which matches the coordinate specified
         */
        if (m_paraLines.size() > 1) {
            /*
             * Get the second line and see if this position is past the start
             * of this line. If it is not then start from the first line
             */
            myLine = (ChatLine)m_paraLines.elementAt(1);

            // Later lines may start at a different x than the first. A point left of the second
            // line's start begins the search at the first line.
            if (myLine.getLinePosition().x <= pos.x)
              ++lineNo;
            else
              myLine = (ChatLine)m_paraLines.elementAt(0);
        } else
          myLine = (ChatLine)m_paraLines.elementAt(0);

        // The search walks down line by line until the point falls within a line's height. Running
        // past the last line returns null.
        while (pos.y > myLine.getLinePosition().y +
                       m_transcript.getLineHeight()) {
        	++lineNo;

        	if (lineNo == m_paraLines.size()) {
        	  myLine = null;
        	  break;
        	}

        	myLine = (ChatLine)m_paraLines.elementAt(lineNo);
        }

        return myLine;
    }

    /**
     * Gets the text on a particular line specified by the line number
     *
     * @param lineNo the line number
     * @return the text for the line specified
     */
    protected String getLineTextByLineNo(int lineNo) {
        ChatLine line = getParaLine(lineNo);
        return m_paraText.substring(line.getStartOffset(), line.getEndOffset());
    }

    /**
     * Gets the text associated with a particular string offset range
     *
     * @param startOffset the start string offset
     * @param endOffset the end string offset
     * @return the text found at the specified offsets
     */
    protected String getTextByOffsets(int startOffset, int endOffset) {
        return m_paraText.substring(startOffset, endOffset);
    }

    /**
     * Get the number of lines in the paragraph
     *
     * @return the number of lines in the paragraph
     */
    protected int getNbOfLines() {
        return m_paraLines.size();
    }

    /**
     * Get the index of this paragraph in the transcript's paragraph array
     *
     * @return the index of this paragraph in the transcript's paragraph array
     */
    protected int getParaIdx() {
        return m_paraIdx;
    }

    /**
     * Update the paragraph's index to the new paragraph index
     *
     * @param newParaIdx the amount to subtract from the paragraph's index
     * @param yDeltaIdx the amount to move the lines vertically
     */
    protected void updatePara(int newParaIdx, int yDeltaIdx) {
        // The index is reduced by the given amount, so m_paraIdx 7 with newParaIdx 2 becomes 5.
        int tempParaIdx = m_paraIdx - newParaIdx;
        m_paraIdx = tempParaIdx;

        for (int i = 0; i < m_paraLines.size(); i++) {
            ChatLine curLine = getParaLine(i);
            curLine.adjustLinePositionY(yDeltaIdx);
        }
    }

    /**
     * Check to see if the paragraph is visible within the specified Y
     * coordinate range
     *
     * @param startY the starting Y coordinate of the range
     * @param endY the ending Y coordinate of the range
     * @return true if the paragraph is visible within this Y coordinate range,
     *         false otherwise
     */
    protected boolean IsVisible(int startY, int endY) {
        int paraTopY = getLinePosByLineNo(0).y;
        // The paragraph's bottom is taken as the top of the next paragraph's first line.
        int paraBottomY =
            m_transcript.computeLineYPos(m_paraIdx + 1, 0);

        // The paragraph is visible when its top lies in the range, its bottom lies in the range,
        // or it spans the whole range.
        return (
            ((paraTopY >= startY) && (paraTopY < endY)) ||
            ((paraBottomY <= endY) && (paraBottomY > startY)) ||
            ((paraTopY <= startY) && (paraBottomY >= endY))
        );
    }

    /**
     * Gets the position in the paragraph given a text string offset
     *
     * @param offset the text string offset
     * @param findStart true if the starting point of the offset is to be
     * 		found, false if the end point of the offset is to be found
     * @return the Point within the paragraph corresponding to an offset in the
     *		paragraph text
     */
    Point getPosInParaByOffset(int offset, boolean findStart) {
	  int lineNo;
    Point posInPara;
	  ChatLine line;

        if (findStart) {
            lineNo = 0;

		/*
		 * We need to search and find out what line has a start offset
		 * equal to the offset we passed in.
		 */
            if (offset > 0) {
                lineNo = findLineIdxByStartOffset(offset);
            }
        } else {
          lineNo = findLineIdxByEndOffset(offset, 0);
        }

	  line = (ChatLine)m_paraLines.elementAt(lineNo);

        posInPara =
            line.getPosInLineByOffset(m_transcript.getFontMetrics(),
				      	             offset);

        return posInPara;
    }

    /**
     * Highlights the paragraph text between two offsets
     *
     * @param g the graphics context in which to draw the highlight
     * @param startOffset start offset in the paragraph text
     * @param endOffset end offset in the paragraph text, -1 for the end of
     *                  the paragraph
     */
    protected void highlightPara(Graphics g,
    				 int startOffset,
				 int endOffset) {
    	int startLineNo = 0;
        int endLineNo = m_paraLines.size() - 1;
	
	/*
	 * Check if we are highlighting from the beginning of the paragraph
	 * If we are not then get the line number we are starting from
	 */
	if (startOffset > 0) {
    	    startLineNo =  findLineIdxByStartOffset(startOffset);
	}

	/*
	 * Check if we are highlighting to the end of the paragraph. If we
	 * are not, get the line number we are ending on
	 */
	if (endOffset != -1) {
    	    endLineNo = findLineIdxByEndOffset(endOffset, startLineNo);
	}

	int lineStartOffset = startOffset;
        int lineEndOffset = -1;

	FontMetrics fm = m_transcript.getFontMetrics();

	/*
	 *	We now have the lines we want to highlight and at which line offset
	 *      for each line. Loop through the lines and highlight based on the
	 *      start and end position for this particular line
	 */
	for (int i = startLineNo; i <= endLineNo; i++) {
            // Only the first highlighted line uses startOffset. Later lines get -1 and are
            // highlighted from their start.
            if (i > startLineNo)
    	    	lineStartOffset = -1;

            // Only the last line gets endOffset. Earlier lines keep -1 and are highlighted to
            // their end.
            if (i == endLineNo)
	        lineEndOffset = endOffset;
	  
	    ChatLine curLine = (ChatLine)m_paraLines.elementAt(i);
	    curLine.highlightLine(g, fm, lineStartOffset, lineEndOffset);
	}
    }

    /**
     * Find the line in a paragraph which starts at a particular text string 
     * offset within the paragraph text
     *
     * @param offSet the text string offset to find the line containing the
     *               offset
     * @return the int number of the line containing the starting offset
     */        
    public int findLineIdxByStartOffset(int offSet) {
        int startLineNo = 0;
        int endLineNo = m_paraLines.size() - 1;

        if (offSet > 0) {
            ChatLine aLine = (ChatLine)m_paraLines.elementAt(startLineNo);

            // The search stops at the last line, so an offset past the text returns the last
            // line's index.
            while (startLineNo < endLineNo && 
                   aLine.getEndOffset() <= offSet) {
                aLine = (ChatLine)m_paraLines.elementAt(++startLineNo);
            }
        }

        return startLineNo;
    }

    /**
     * Find the line in a paragraph which ends at a particular text string 
     * offset within the paragraph text
     *
     * @param offSet the text string offset to find the line containing the
     *               offset
     * @param be4Start the int representing the line to start from. This provides
     *           an optimal search by narrowing the number of lines to
     *           search
     * @return the int number of the line containing the ending offset
     */        
    protected int findLineIdxByEndOffset(int offSet, int be4Start) {
    int startLineNo = be4Start;
    int endLineNo = m_paraLines.size() - 1;

	if (startLineNo < endLineNo) {
            ChatLine aLine = (ChatLine)m_paraLines.elementAt(startLineNo);

		// The test is strict, so a line that ends exactly at the offset is the one returned.
		while (startLineNo < endLineNo &&
		             aLine.getEndOffset() < offSet) {
        	    aLine = (ChatLine)m_paraLines.elementAt(++startLineNo);
	        }
	}

   	return startLineNo;
    }

    private BreakIterator loadDynamic(String iter) {
        // This always returns null, so the getters below always fall back to the standard
        // BreakIterator instances.
        return null;
    }

    public BreakIterator getCharBreakIterator() {
        BreakIterator biter = loadDynamic("getCharacterInstance");

        if (null == biter)
            biter = BreakIterator.getCharacterInstance();

        return biter;
    }

    public BreakIterator getLineBreakIterator() {
        BreakIterator biter = loadDynamic("getLineInstance");

        if (null == biter)
            biter = BreakIterator.getLineInstance();

        return biter;
    }

    public BreakIterator getWordBreakIterator() {
        BreakIterator biter = loadDynamic("getWordInstance");

        if (null == biter)
            biter = BreakIterator.getWordInstance();

        return biter;
    }
}
