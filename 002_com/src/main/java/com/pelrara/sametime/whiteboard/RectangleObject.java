package com.pelrara.sametime.whiteboard;

import java.awt.Graphics;
import java.awt.Rectangle;

/**
 * Rectangle spanned by the anchor point and the hook point: its outline is drawn in the line colour
 * and width over its inside, which is filled when the rectangle has a fill colour.
 */
public class RectangleObject extends WhiteboardObject {
	private Rectangle frame = new Rectangle();

	public void recompute() {
		// Normalised, so width and height are never negative whichever way the drag went. Anchor
		// (50,40) and hook (10,10) give x 10, y 10, 40 by 30.
		frame.setBounds(Math.min(anchorPoint.x, hookPoint.x), Math.min(anchorPoint.y, hookPoint.y),
				Math.abs(hookPoint.x - anchorPoint.x), Math.abs(hookPoint.y - anchorPoint.y));
		boundingBox.setBounds(frame);
		// The box grows by half the line width plus one, because the outline is centred on the
		// frame edge. A width of 5 grows each side by 3.
		boundingBox.grow(lineWidth / 2 + 1, lineWidth / 2 + 1);
	}

	private void draw(Graphics g, Rectangle r) {
		// At least 1, so a line width of 0 or less still draws an outline.
		int w = Math.max(1, lineWidth);
		if (fillColor != null) {
			g.setColor(fillColor);
			g.fillRect(r.x, r.y, r.width, r.height);
		}
		g.setColor(lineColor);
		// Four bars centred on the edges. Each runs w/2 past both ends, so the corners are filled.
		g.fillRect(r.x - w / 2, r.y - w / 2, r.width + w, w);
		g.fillRect(r.x - w / 2, r.y + r.height - w / 2, r.width + w, w);
		g.fillRect(r.x - w / 2, r.y - w / 2, w, r.height + w);
		g.fillRect(r.x + r.width - w / 2, r.y - w / 2, w, r.height + w);
	}

	public void drawZoomed(Graphics g, int xOffset, int yOffset, double zoomX, double zoomY) {
		draw(g, new Rectangle((int) (frame.x * zoomX) - xOffset, (int) (frame.y * zoomY) - yOffset,
				(int) (frame.width * zoomX), (int) (frame.height * zoomY)));
	}

	public void drawFilled(Graphics g) {
		draw(g, frame);
	}

	public void drawIncremental(Graphics g) {
		g.setPaintMode();
		drawFilled(g);
	}

	public void setLineWidth(int newLineWidth) {
		lineWidth = newLineWidth;
		recompute();
	}

	public WhiteboardObject copy() {
		return new RectangleObject(this);
	}

	public RectangleObject(RectangleObject anObject) {
		super(anObject);
		lineWidth = anObject.lineWidth;
		fillColor = anObject.fillColor;
		recompute();
	}

	public RectangleObject(byte typeCode, int objectId) {
		super(typeCode, objectId);
	}
}
