/*
 * Holds a freehand stroke as a list of points and turns each pair of neighbouring points into a
 * rounded segment polygon. recompute rebuilds two polygon lists and the bounding box from the
 * points: outline polygons of the line width for filling, and wider hit polygons for
 * containsPoint. While the user draws, moveHook appends points and only grows the box, and
 * drawIncremental paints just the segments added since its last call. simplify, setLineWidth,
 * moveAnchor and readFrom all end by calling recompute, so the polygon lists match the points
 * again. In the stream, the point count and then the points as short pairs follow the base-class
 * fields.
 */
package com.pelrara.sametime.whiteboard;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

public class PolylineObject extends WhiteboardObject {
	private Vector points;
	private Vector outlinePolygons;
	private Vector hitPolygons;
	/**
	 * Index of the last point already painted by drawIncremental; segments before it are not drawn
	 * again.
	 */
	private int incrementalStart;

	public void readFrom(DataInputStream stream) throws IOException {
		super.readFrom(stream);
		points.removeAllElements();
		
		int numPoints = stream.readInt();
		// The count is checked before any point is read. A negative count reads no points, because
		// the loop test fails at once.
		if (numPoints > MAX_POINTS)
			throw new IOException("Point count " + numPoints + " exceeds " + MAX_POINTS);
		while (numPoints-- > 0) {
			short x = stream.readShort();
			short y = stream.readShort();
			points.addElement(new Point(x, y));
		}

		// Rebuilds the polygons and box for the points just read. The base readFrom also ran
		// recompute, but before the points were loaded.
		recompute();
	}

	public void writeTo(DataOutputStream stream) throws IOException {
		super.writeTo(stream);
		
		// writeShort keeps only the low 16 bits, so coordinates must fit in a short to read back
		// unchanged.
		stream.writeInt(points.size());

		if (!points.isEmpty()) {
			Enumeration enumeration = points.elements();
			Point aPoint = null;
			
			while (enumeration.hasMoreElements()) {
				aPoint = (Point)enumeration.nextElement();
				stream.writeShort(aPoint.x);
				stream.writeShort(aPoint.y);
			}
		}
	}

	/**
	 * Gives the direction, in radians from -π to π, of the vector from nextPoint to lastPoint.
	 */
	public double angleBetween(Point lastPoint, Point nextPoint) {
		return Math.atan2(lastPoint.y - nextPoint.y, lastPoint.x - nextPoint.x);
	}

	// keeps the points where the direction changes by more than maxAngleChange
	public Vector simplifyPoints(Vector p, double maxAngleChange) {
		// With two or fewer points the input Vector itself is returned. Otherwise a new Vector
		// gets the first point, each point where the direction differs from the last kept
		// direction by more than the tolerance, and the last point. For
		// (0,0),(10,0),(20,0),(20,10) the straight run gives π both times and is skipped, the turn
		// to -π/2 keeps (20,0), and the result is (0,0),(20,0),(20,10).
		Vector result = p;
		synchronized (p) {
			int numPoints = p.size();
			if (numPoints > 2) {
				Point lastPoint = null;
				Point nextPoint = null;
				double lastAngle = -1;
				double theAngle = 0;
				result = new Vector();
				for (int i = 0; i < numPoints; i++) {
					lastPoint = (Point) p.elementAt(i);
					if (nextPoint != null) {
						theAngle = angleBetween(nextPoint, lastPoint);
						if (lastAngle != -1) {
							if (Math.abs(lastAngle - theAngle) > maxAngleChange) {
								result.addElement(nextPoint);
								lastAngle = theAngle;
							}
						} else
							lastAngle = theAngle;
					} else
						result.addElement(lastPoint);
					nextPoint = lastPoint;
				}
				result.addElement(lastPoint);
			}
		}
		return result;
	}
	
	public void simplify() {
		// A lone point is doubled so the list has one zero-length segment, which recompute draws
		// as a round dot of the line width.
		if (points.size() == 1) {
			Point p = (Point) points.elementAt(0);
			points.addElement(new Point(p.x, p.y));
		}
		
		points = simplifyPoints(points, SMOOTHING_TOLERANCE);
		// Resetting to 0 makes the next drawIncremental paint the whole simplified stroke again.
		incrementalStart = 0;
		recompute();
	}
	
	/**
	 * With true, the box spans only the raw points from incrementalStart onward, with no allowance
	 * for stroke width; the list must hold at least incrementalStart + 1 points. With false, the
	 * stored box is returned.
	 */
	public Rectangle getBoundingBox(boolean large_box) {
		Rectangle result;
		if (large_box) {
			Point point = (Point)points.elementAt(incrementalStart);
			result = new Rectangle(point.x, point.y, 0, 0);
			
			for (int index = incrementalStart + 1; index < points.size(); index++)
				result.add((Point)points.elementAt(index));
		} else
			result = boundingBox;
		
		return result;
	}
	
	/**
	 * Builds a capsule of 12 vertices: six points on a half circle of radius width/2 around p1,
	 * then six on the opposite half circle around p2, stepping π/5 each time. For p1 (0,0), p2
	 * (20,0) and width 10 it runs from (0,5) through (0,-5), then from (20,-5) through (20,5).
	 * When p1 equals p2 it gives a dot.
	 */
	public Polygon buildSegmentPolygon(Point p1, Point p2, int width) {
		int numSides = 6;
		int xPoints[] = new int[2 * numSides];
		int yPoints[] = new int[2 * numSides];
		double rotation = Math.atan2(p2.y - p1.y, p2.x - p1.x);
		double rotAngle = 3.141592653589793D / (numSides - 1);
		double halfWidth = width / 2.0;

		for (int i = 0; i < numSides; i++) {
			xPoints[i] = (int) (p1.x - halfWidth * Math.sin(rotation + i * rotAngle));
			yPoints[i] = (int) (p1.y + halfWidth * Math.cos(rotation + i * rotAngle));
		}

		for (int i = 0; i < numSides; i++) {
			xPoints[i + numSides] = (int) (p2.x + halfWidth * Math.sin(rotation + i * rotAngle));
			yPoints[i + numSides] = (int) (p2.y - halfWidth * Math.cos(rotation + i * rotAngle));
		}

		return new Polygon(xPoints, yPoints, 2 * numSides);
	}

	public void drawZoomed(Graphics g, int xOffset, int yOffset, double zoomX, double zoomY) {
	}

	/**
	 * Fills the cached outline polygons, so nothing is painted until recompute has run on at least
	 * two points.
	 */
	public void drawFilled(Graphics g) {
		synchronized (outlinePolygons) {
			int numPolys = outlinePolygons.size();
			
			if (numPolys > 0) {
				Polygon poly;
				g.setColor(lineColor);
				
				for (int i = 0; i < numPolys; i++) {
					poly = (Polygon)outlinePolygons.elementAt(i);
					g.fillPolygon(poly);
				}
			}
		}
	}

	/**
	 * Builds segment polygons on the fly from incrementalStart to the end of the list, because
	 * moveHook does not add to outlinePolygons. With 5 points and a start of 0 it paints four
	 * segments and moves the start to 4; after one more moveHook it paints only the segment from
	 * point 4 to point 5.
	 */
	public void drawIncremental(Graphics g) {
		int npoints = points.size();
		g.setPaintMode();
		
		if (incrementalStart < npoints - 1) {
			g.setColor(lineColor);
			Polygon poly;
			Point p1 = (Point)points.elementAt(incrementalStart);
			Point p2 = null;

			for (int i = incrementalStart + 1; i < npoints; i++) {
				p2 = (Point)points.elementAt(i);
				poly = buildSegmentPolygon(p1, p2, lineWidth);
				g.fillPolygon(poly);
				p1 = p2;
			}

			incrementalStart = npoints - 1;
		}
	}

	public Vector getPoints() {
		return points;
	}
	
	public void setLineWidth(int newLineWidth) {
		lineWidth = newLineWidth;
		// The segment polygons depend on the width, so they are rebuilt.
		recompute();
	}	
	
	public boolean containsPoint(int aX, int aY) {
		boolean result = false;
		
		// Tests against the hit polygons, which are 8 pixels wider than the stroke (4 each side).
		// With fewer than two points the list is empty and the result is false.
		synchronized (hitPolygons) {
			int numPolys = hitPolygons.size();
			
			if (numPolys > 0) {
				Polygon poly;
				
				for (int i = 0; i < numPolys; i++) {
					poly = (Polygon)hitPolygons.elementAt(i);
					
					if (poly.contains(aX, aY)) {
						result = true;
						break;
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * Shifts the anchor and every stroke point by the same delta, then rebuilds the polygons.
	 * Unlike the base version, hookPoint is left where it is.
	 */
	public void moveAnchor(int i, int j) {
		int k = i - anchorPoint.x;
		int l = j - anchorPoint.y;
		anchorPoint.translate(k, l);
		int points_count = points.size();
		for (int index = 0; index < points_count; index++)
			((Point)points.elementAt(index)).translate(k, l);
	
		recompute();
	}
	
	public void moveHook(int i, int j) {
		// Points past MAX_POINTS are dropped. The box grows by a dot-sized polygon at the new
		// point, but the outline and hit lists stay as they are until the next recompute.
		if (points.size() < MAX_POINTS) {
			points.addElement(new Point(i, j));
			Point p = new Point(i, j);
			Polygon segment = buildSegmentPolygon(p, p, lineWidth);
			
			for (int polyloc = 0; polyloc < segment.npoints; polyloc++)
				boundingBox.add(segment.xpoints[polyloc], segment.ypoints[polyloc]);
		}
	}
	
	/**
	 * The box restarts at the first point and grows by every hit-polygon vertex, so it includes
	 * the 4-pixel hit margin. With no points, the lists and box keep their old contents.
	 */
	public void recompute() {
		int npoints = points.size();
		
		if (npoints > 0) {
			Point point = (Point)points.elementAt(0);
			Point last_point = null;
			boundingBox.setBounds(point.x, point.y, 0, 0);
			outlinePolygons.removeAllElements();
			hitPolygons.removeAllElements();
			
			for (int index = 1; index < npoints; index++) {
				last_point = (Point)points.elementAt(index);
				Polygon outlinePolygon = buildSegmentPolygon(point, last_point, lineWidth);
				Polygon hitPolygon = buildSegmentPolygon(point, last_point, lineWidth + 8);
				outlinePolygons.addElement(outlinePolygon);
				hitPolygons.addElement(hitPolygon);
				
				for (int polyloc = 0; polyloc < hitPolygon.npoints; polyloc++)
					boundingBox.add(hitPolygon.xpoints[polyloc], hitPolygon.ypoints[polyloc]);
		
				point = last_point;
			}
		}
	}
	
	public WhiteboardObject copy() {
		return new PolylineObject(this);
	}
	
	/**
	 * Copies each point as a new Point, so moving the copy leaves the source unchanged, then
	 * rebuilds the polygons and box.
	 */
	public PolylineObject(PolylineObject anObject) {
		super(anObject);
		outlinePolygons = new Vector();
		hitPolygons = new Vector();
		incrementalStart = 0;
		points = new Vector();
		lineWidth = anObject.lineWidth;
		Point p;
		int pointCount = anObject.points.size();
	
		for (int i = 0; i < pointCount; i++) {
			p = (Point)anObject.points.elementAt(i);
			points.addElement(new Point(p.x, p.y));
		}
		
		recompute();
	}
	
	/**
	 * xEnd and yEnd reach the base constructor as the initial box width and height. The start
	 * point comes first, and each given point is then appended through moveHook, so the polygon
	 * lists stay empty until recompute runs.
	 */
	public PolylineObject(int objectId, int xStart, int yStart, int xEnd, int yEnd, int lineWidth, Color lineColor, boolean locked, Vector points) {
		super(POLYLINE, objectId, xStart, yStart, xEnd, yEnd, lineColor, locked);
		outlinePolygons = new Vector();
		hitPolygons = new Vector();
		incrementalStart = 0;
		this.points = new Vector();

		this.lineWidth = lineWidth;
		this.points.addElement(new Point(xStart, yStart));
			
		Point point = new Point(xStart, yStart);
		Polygon segment = buildSegmentPolygon(point, point, lineWidth);
		for (int polyloc = 0; polyloc < segment.npoints; polyloc++) {
			boundingBox.add(segment.xpoints[polyloc], segment.ypoints[polyloc]);
		}

		int pointCount = 0;
		if (points != null)
			pointCount = points.size();
		
		for (int i = 0; i < pointCount; i++) {
			Point p = (Point)points.elementAt(i);
			moveHook(p.x, p.y);
		}
	}
	
	/**
	 * Leaves the point list empty, ready to be filled by readFrom.
	 */
	public PolylineObject(byte typeCode, int objectId) {
		super(typeCode, objectId);
		outlinePolygons = new Vector();
		hitPolygons = new Vector();
		incrementalStart = 0;
		points = new Vector();
	}
	
	/**
	 * In radians, about 8.6 degrees; smaller turns are merged by simplify.
	 */
	private static final double SMOOTHING_TOLERANCE = 0.1500000000000000D;
	private static final byte DEFAULT_STEPS = 4;
	/**
	 * Caps both the count accepted by readFrom and the points that moveHook will append.
	 */
	private static final int MAX_POINTS = 1000;
}
