/*
 * Declares what a document asks of its host: font metrics, images, thumbnails, and page or
 * document activation that may throw SecurityException.
 */
package com.pelrara.sametime.whiteboard;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Image;

public interface WhiteboardHost {

	FontMetrics getFontMetrics2(Font font);
	Image getImage(int flags, int dimensionkey);

	Image getThumbnail(int pagenum);
	int requestPageActivation(WhiteboardPage page, int flags) throws SecurityException;
	int requestDocumentActivation(WhiteboardDocument doc, int flags) throws SecurityException;
}
