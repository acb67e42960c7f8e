package com.ibm.commerce.collaboration.livehelp.st.gui;

import java.awt.FontMetrics;

public class TextHelpers {

	/**
	 * Shortens the text and appends ".." until it fits into the given width.
	 * Returns an empty string if it cannot be made to fit.
	 */
	public static final String trancateText(String text, FontMetrics fm, int width) {
		if (fm.stringWidth(text) < width)
			return text;
		String s;
		// Each pass drops one character from the end and appends "..", and the loop ends once the
		// result fits within width.
		for (s = text; fm.stringWidth(s) >= width; s = text + "..") {
			// A text of one character or less that still does not fit gives back an empty string.
			if (text.length() <= 1)
				return "";
			text = text.substring(0, text.length() - 1);
		}
		return s;
	}
}
