/*
 * Builds the outline of an arrow as a single polygon: a shaft as wide as the line width, ending in
 * a wider pointed head. The reversed flag decides which endpoint carries the head, and the copy
 * constructor carries the flag over.
 */
package com.pelrara.sametime.whiteboard;

import java.awt.Color;
import java.awt.Point;
import java.awt.Polygon;

public class ArrowObject extends LineObject {
	/**
	 * False puts the head at the second point passed to buildArrowHead; true puts it at the first.
	 */
	private boolean reversed = false;

	/**
	 * Returns seven vertices in order: the tip, one barb, the shaft corner at the head base, two
	 * tail corners, the other shaft corner and the other barb. For tail (0,0), head (20,0) and
	 * width 4 these are (20,0),(6,7),(6,2),(0,2),(0,-2),(6,-2),(6,-7).
	 */
	public Polygon buildArrowHead(Point aPoint, Point aPoint1, int aWidth) {
	    final double ARROW_HEIGHT = 10;
		
		// The head is 10 pixels plus the line width, both across and along the shaft, so width 4
		// gives a head 14 wide with barbs 7 each side.
		double height = ARROW_HEIGHT + aWidth;
		// head length, limited to the arrow's length below
		double headLength = height;
		double width = aWidth;
		
		Point headPoint, tailPoint;

		if (reversed) {
			headPoint = aPoint;
			tailPoint = aPoint1;
		} else {
			headPoint = aPoint1;
			tailPoint = aPoint;
		} 
		
		double angle = Math.atan2(headPoint.y - tailPoint.y, headPoint.x - tailPoint.x);
		int xPoints[] = new int[7];
		int yPoints[] = new int[7];
		double length = Math.sqrt((headPoint.x - tailPoint.x) * (headPoint.x - tailPoint.x) + (headPoint.y - tailPoint.y)
				* (headPoint.y - tailPoint.y));
		
		// A head longer than the arrow would reach past the tail, so it is cut to the arrow's
		// length. A 6-pixel arrow gets a 6-pixel head that starts at the tail.
		if (headLength > length)
			headLength = length;
		
		// (x, y) is the head's base on the shaft, headLength back from the tip.
		int x = (int)(headPoint.x - headLength * Math.cos(angle));
		int y = (int)(headPoint.y - headLength * Math.sin(angle));
		
		xPoints[0] = headPoint.x;
		yPoints[0] = headPoint.y;
		// (-sin, cos) is the unit perpendicular to the shaft, so adding or subtracting half a
		// width moves a point to either side of the centre line.
		xPoints[1] = (int)(x - (height / 2) * Math.sin(angle));
		yPoints[1] = (int)(y + (height / 2) * Math.cos(angle));
		xPoints[2] = (int)(x - (width / 2) * Math.sin(angle));
		yPoints[2] = (int)(y + (width / 2) * Math.cos(angle));
		xPoints[3] = (int)(tailPoint.x - (width / 2) * Math.sin(angle));
		yPoints[3] = (int)(tailPoint.y + (width / 2) * Math.cos(angle));
		xPoints[4] = (int)(tailPoint.x + (width / 2) * Math.sin(angle));
		yPoints[4] = (int)(tailPoint.y - (width / 2) * Math.cos(angle));
		xPoints[5] = (int)(x + (width / 2) * Math.sin(angle));
		yPoints[5] = (int)(y - (width / 2) * Math.cos(angle));
		xPoints[6] = (int)(x + (height / 2) * Math.sin(angle));
		yPoints[6] = (int)(y - (height / 2) * Math.cos(angle));
		return new Polygon(xPoints, yPoints, 7);
	}
	
	public boolean isReversed() {
		return reversed;
	}

	public void setReversed(boolean newReversed) {
		reversed = newReversed;
	}
	
	public WhiteboardObject copy() {
		return new ArrowObject(this);
	}
	
	public ArrowObject(ArrowObject anObject) {
		super(anObject);
		reversed = anObject.reversed;
	}

	public ArrowObject(int objectId, int x1, int y1, int x2, int y2, int lineWidth, Color lineColor, boolean locked) {
		super(ARROW, objectId, x1, y1, x2, y2, lineWidth, lineColor, locked);
	}
	
	public ArrowObject(byte typeCode, int objectId) {
		super(typeCode, objectId);
	}
}
