package com.pelrara.sametime.whiteboard;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Polygon;

/**
 * Straight stroke from the anchor point to the hook point, drawn as a filled outline of the line
 * width. The hit area is 8 pixels wider than the drawn line, as for freehand strokes.
 */
public class LineObject extends WhiteboardObject {
	private Polygon outline = new Polygon();
	private Polygon hitArea = new Polygon();

	/**
	 * The outline of the stroke from aPoint to aPoint1: a band aWidth wide along the line. A
	 * subclass that ends the stroke in a head returns the outline with the head.
	 */
	public Polygon buildArrowHead(Point aPoint, Point aPoint1, int aWidth) {
		// dx and dy are half the width along the normal to the line. Example: from (0,0) to (10,0)
		// with width 4, the angle is 0, giving dx 0, dy 2 and corners (0,2), (10,2), (10,-2),
		// (0,-2).
		double angle = Math.atan2(aPoint1.y - aPoint.y, aPoint1.x - aPoint.x);
		double dx = (aWidth / 2.0) * Math.sin(angle);
		double dy = (aWidth / 2.0) * Math.cos(angle);
		// The casts truncate toward zero, so a corner may be off by up to a pixel.
		int xPoints[] = { (int) (aPoint.x - dx), (int) (aPoint1.x - dx), (int) (aPoint1.x + dx), (int) (aPoint.x + dx) };
		int yPoints[] = { (int) (aPoint.y + dy), (int) (aPoint1.y + dy), (int) (aPoint1.y - dy), (int) (aPoint.y - dy) };
		return new Polygon(xPoints, yPoints, 4);
	}

	public void recompute() {
		// The width is at least 1, so a line of width 0 still fills a polygon. The hit area is 8
		// wider, 4 pixels on each side.
		outline = buildArrowHead(anchorPoint, hookPoint, Math.max(1, lineWidth));
		hitArea = buildArrowHead(anchorPoint, hookPoint, lineWidth + 8);
		// The box is rebuilt from both polygons rather than grown from its old value.
		boundingBox.setBounds(hitArea.getBounds());
		boundingBox.add(outline.getBounds());
	}

	public void drawZoomed(Graphics g, int xOffset, int yOffset, double zoomX, double zoomY) {
		Polygon zoomed = new Polygon();
		for (int i = 0; i < outline.npoints; i++) {
			// Scaling the corners scales the stroke's width along with its length.
			zoomed.addPoint((int) (outline.xpoints[i] * zoomX) - xOffset, (int) (outline.ypoints[i] * zoomY) - yOffset);
		}
		g.setColor(lineColor);
		g.fillPolygon(zoomed);
	}

	public void drawFilled(Graphics g) {
		g.setColor(lineColor);
		g.fillPolygon(outline);
	}

	public void drawIncremental(Graphics g) {
		// Paint mode replaces any XOR mode left on the Graphics, so the stroke is drawn solid.
		g.setPaintMode();
		drawFilled(g);
	}

	public boolean containsPoint(int aX, int aY) {
		return hitArea.contains(aX, aY);
	}

	/**
	 * recompute keeps both polygons in step with the new width.
	 */
	public void setLineWidth(int newLineWidth) {
		lineWidth = newLineWidth;
		recompute();
	}

	public WhiteboardObject copy() {
		return new LineObject(this);
	}

	public LineObject(LineObject anObject) {
		super(anObject);
		// lineWidth is set before recompute builds the copy's own polygons.
		lineWidth = anObject.lineWidth;
		recompute();
	}

	/**
	 * A stroke from (x1, y1) to (x2, y2).
	 */
	public LineObject(byte typeCode, int objectId, int x1, int y1, int x2, int y2, int lineWidth, Color lineColor, boolean locked) {
		super(typeCode, objectId, x1, y1, 0, 0, lineColor, locked);
		// super gets a zero size; the end point is held in hookPoint.
		hookPoint.move(x2, y2);
		this.lineWidth = lineWidth;
		recompute();
	}

	/**
	 * Both polygons stay empty until recompute runs.
	 */
	public LineObject(byte typeCode, int objectId) {
		super(typeCode, objectId);
	}
}
