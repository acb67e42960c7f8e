package com.pelrara.sametime.guiutils.helpers;

import java.awt.FontMetrics;
import java.util.Vector;

/**
 * Text layout helpers for the AWT components of the toolkit.
 */
public class TextHelpers {

	/**
	 * Shortens the text and appends ".." until it fits into the given width.
	 * Returns an empty string if it cannot be made to fit.
	 */
	public static final String truncateText(String text, FontMetrics fm, int width) {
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

	/**
	 * Breaks a paragraph into lines no wider than width, at spaces where it can and inside a
	 * word only when the word alone is wider. An empty paragraph gives one empty line.
	 */
	public static Vector alignParagraph(String text, int width, FontMetrics fm) {
		Vector lines = new Vector();
		String line = "";
		int i = 0;
		while (i < text.length()) {
			int next = text.indexOf(' ', i);
			String word = (next == -1) ? text.substring(i) : text.substring(i, next + 1);
			i += word.length();
			if (fm.stringWidth(line + word.trim()) <= width) {
				line += word;
				continue;
			}
			if (line.length() > 0) {
				lines.addElement(line.trim());
				line = "";
			}
			while (word.length() > 1 && fm.stringWidth(word.trim()) > width) {
				int n = 1;
				while (n < word.length() && fm.stringWidth(word.substring(0, n + 1)) <= width)
					n++;
				lines.addElement(word.substring(0, n));
				word = word.substring(n);
			}
			line = word;
		}
		lines.addElement(line.trim());
		return lines;
	}
}
