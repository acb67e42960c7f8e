/*
 * Abstract base for whiteboard shapes. It holds the type code, id, anchor and hook points,
 * bounding box, line width and colors, and selection and lock flags. Subclasses supply recompute
 * and the drawing methods; the base move methods shift points and then call recompute to refresh
 * the shape's derived geometry. writeTo writes the type code and id first, but readFrom starts at
 * the anchor, so the caller must read those two values to pick and construct the subclass before
 * calling readFrom. drawHandles marks the four corners of the bounding box at a given zoom and
 * view offset.
 */
package com.pelrara.sametime.whiteboard;

import com.pelrara.sametime.diagnostics.Diagnostic;
import com.pelrara.sametime.gdk.GdkDrawing;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

abstract class WhiteboardObject {
	protected byte typeCode;
	/**
	 * One rectangle, moved to each corner in turn, draws all four handles.
	 */
	protected Rectangle handleRect;
	protected int objectId;
	protected boolean selected, locked;
	protected Point anchorPoint = new Point(0, 0);
	protected Point hookPoint;
	protected Rectangle boundingBox;
	protected Color lineColor, fillColor;
	protected int lineWidth, handleIndex, dragIndex;

	/**
	 * accept passes this object to the visitor, so a visitor must be set first.
	 */
	private ObjectVisitor visitor = null;
	
	// diagnostic resource handles
	private static Diagnostic resource = null;

	static {
		resource = Diagnostic.getDiagnostic("WBObject1");
	}

	protected static final int HANDLE_SIZE = 6;
	public static final byte TYPE_10 = 10;
	public static final byte TYPE_9 = 9;
	public static final byte TYPE_8 = 8;
	public static final byte TYPE_7 = 7;
	public static final byte ARROW = 6;
	public static final byte TYPE_5 = 5;
	public static final byte TYPE_4 = 4;
	public static final byte TYPE_3 = 3;
	public static final byte TYPE_2 = 2;
	public static final byte POLYLINE = 1;
	public static final byte TYPE_0 = (byte) 0;

	public abstract void recompute();

	public abstract void drawZoomed(Graphics g, int xOffset, int yOffset, double zoomX, double zoomY);
	
	public abstract void drawFilled(Graphics g);
	
	public abstract void drawIncremental(Graphics g);
	
	/**
	 * The flag is ignored here; PolylineObject overrides this and uses it.
	 */
	public Rectangle getBoundingBox(boolean largeBox) {
		return boundingBox;
	}
	
	/**
	 * Moves the anchor to (x, y) and shifts the hook by the same delta, so the shape moves without
	 * changing size. From anchor (10,10) and hook (30,40), moving to (15,12) puts the hook at
	 * (35,42).
	 */
	public void moveAnchor(int x, int y) {
		int dx = x - anchorPoint.x;
		int dy = y - anchorPoint.y;
		anchorPoint.translate(dx, dy);
		hookPoint.translate(dx, dy);
		recompute();
	}

	/**
	 * Only the hook moves and the anchor stays put, so only the hook end of the shape changes.
	 */
	public void moveHook(int x, int y) {
		int dx = x - hookPoint.x;
		int dy = y - hookPoint.y;
		hookPoint.translate(dx, dy);
		recompute();
	}

	public String toString() {
		return "Anchor_Point " + anchorPoint + "\n" + "Hook_Point " + hookPoint + "\n" + "Line_Width " + lineWidth + "\n"
				+ "Bounding_Box " + boundingBox + "\n" + "Line_Color " + lineColor + "\n" + "Fill_Color " + fillColor;
	}

	/**
	 * Reads anchor x and y, then hook x and y, as shorts; the width as a signed byte, so only
	 * widths from 0 to 127 read back unchanged; the line color as an int; a flag byte; and, when
	 * the flag is 1, the fill color.
	 */
	public void readFrom(DataInputStream stream) throws IOException {
		anchorPoint.x = stream.readShort();
		anchorPoint.y = stream.readShort();
		
		hookPoint.x = stream.readShort();
		hookPoint.y = stream.readShort();
		
		lineWidth = stream.readByte();
		// Geometry is refreshed as soon as the points and width are known; subclasses that read
		// more data afterwards recompute again.
		recompute();
		
		lineColor = new Color(stream.readInt());
		if (stream.readByte() == 1)
			fillColor = new Color(stream.readInt());
	}

	/**
	 * Colors are written as getRGB ints, and new Color(int) on reading ignores the alpha byte, so
	 * colors read back as opaque.
	 */
	public void writeTo(DataOutputStream stream) throws IOException {
		stream.writeByte(typeCode);
		stream.writeInt(objectId);
		stream.writeShort((short) anchorPoint.x);
		stream.writeShort((short) anchorPoint.y);
		stream.writeShort((short) hookPoint.x);
		stream.writeShort((short) hookPoint.y);
		stream.writeByte(lineWidth);
		stream.writeInt(lineColor.getRGB());
		
		// The flag byte tells readFrom whether a fill-color int follows.
		if (fillColor != null) {
			stream.writeByte(1);
			stream.writeInt(fillColor.getRGB());
		} else
			stream.writeByte(0);
	}

	public void resize(int i, int j, int k, int l) {
	}

	public byte typeAt(int i, int j) {
		return TYPE_0;
	}

	protected void drawHandles(Graphics g, int xOffset, int yOffset, double zoomX, double zoomY) {
		int zoomedWidth = (int)(boundingBox.width * zoomX);
		int zoomedHeight = (int)(boundingBox.height * zoomY);
		
		// Handles are drawn only when the zoomed box is wider and taller than one handle. At zoom
		// 2.0 a 50x30 box gives zoomedWidth=100 and zoomedHeight=60, with handles at its four corners.
		if (zoomedWidth > HANDLE_SIZE && zoomedHeight > HANDLE_SIZE) {
			// The box origin is scaled and then the view offset is subtracted. A box x of 20 at
			// zoom 2 with xOffset 10 gives offsetX 30. Each later corner is moved in by
			// HANDLE_SIZE so the handle stays inside the box.
			int offsetX = (int)(boundingBox.x * zoomX) - xOffset;
			int offsetY = (int)(boundingBox.y * zoomY) - yOffset;
			handleRect.setLocation(offsetX, offsetY);
			
			GdkDrawing.drawRaisedBorder(g, handleRect, true, Color.darkGray);
			handleRect.setLocation(zoomedWidth + offsetX - HANDLE_SIZE, offsetY);
			
			GdkDrawing.drawRaisedBorder(g, handleRect, true, Color.darkGray);
			handleRect.setLocation(offsetX, zoomedHeight + offsetY - HANDLE_SIZE);
			
			GdkDrawing.drawRaisedBorder(g, handleRect, true, Color.darkGray);
			handleRect.setLocation(zoomedWidth + offsetX - HANDLE_SIZE, zoomedHeight + offsetY - HANDLE_SIZE);
			
			GdkDrawing.drawRaisedBorder(g, handleRect, true, Color.darkGray);
		}
	}

	public boolean isSelected() {
		return selected;
	}

	public void deselect() {
		selected = false;
	}

	public void select() {
		selected = true;
	}

	public boolean containsPoint(int x, int y) {
		// Rectangle.contains is false for a box with zero width or height, so the equality test
		// lets a zero-size box at (5,5) still be hit at (5,5).
		if (boundingBox.contains(x, y) || x == boundingBox.x && y == boundingBox.y)
			return true;
		return false;
	}
	
	public boolean isLocked() {
		return locked;
	}
	
	public void setLineWidth(int width) {
		lineWidth = width;
	}
	
	public int getLineWidth() {
		return lineWidth;
	}
	
	public void setFillColor(Color color) {
		fillColor = color;
	}
	
	public Color getFillColor() {
		return fillColor;
	}
	
	public void setLineColor(Color color) {
		lineColor = color;
	}
	
	public Color getLineColor() {
		return lineColor;
	}
	
	public Rectangle getBoundingBox() {
		return boundingBox;
	}
	
	public Point getHookPoint() {
		return hookPoint;
	}

	public Point getAnchorPoint() {
		return anchorPoint;
	}
	
	public byte getTypeCode() {
		return typeCode;
	}
	
	protected void setObjectId(int i) {
		objectId = i;
	}
	
	public int getObjectId() {
		return objectId;
	}
	
	abstract public WhiteboardObject copy();

	/**
	 * The box starts at the anchor with the given width and height, and the hook stays at (0,0).
	 * lineColor and locked get defaults first, then the passed values.
	 */
	public WhiteboardObject(byte typeCode, int objectId, int anchorX, int anchorY, int width, int height, Color lineColor, boolean locked) {
		hookPoint = new Point(0, 0);
		boundingBox = new Rectangle();
		handleIndex = 0;
		dragIndex = 0;
		this.lineColor = Color.black;
		fillColor = null;
		lineWidth = 1;
		this.locked = false;
		selected = false;
		handleRect = new Rectangle(0, 0, HANDLE_SIZE, HANDLE_SIZE);
		this.typeCode = typeCode;
		this.objectId = objectId;
		anchorPoint.x = anchorX;
		anchorPoint.y = anchorY;
		boundingBox.x = anchorX;
		boundingBox.y = anchorY;
		boundingBox.width = width;
		boundingBox.height = height;
		this.lineColor = lineColor;
		this.locked = locked;
	}

	/**
	 * Leaves geometry at defaults, for objects whose fields are then filled by readFrom.
	 */
	public WhiteboardObject(byte typeCode, int objectId) {
		hookPoint = new Point(0, 0);
		boundingBox = new Rectangle();
		handleIndex = 0;
		dragIndex = 0;
		lineColor = Color.black;
		fillColor = null;
		lineWidth = 1;
		locked = false;
		selected = false;
		handleRect = new Rectangle(0, 0, HANDLE_SIZE, HANDLE_SIZE);
		this.typeCode = typeCode;
		this.objectId = objectId;
	}
	
	public int accept() {
		return this.getVisitor().visit(this);
	}

	public ObjectVisitor getVisitor() {
		return visitor;
	}

	public void setVisitor(ObjectVisitor visitor) {
		this.visitor = visitor;
	}

	/**
	 * Copies the type code, anchor, hook, box, line color and lock flag into new Point and
	 * Rectangle objects. objectId, fillColor, lineWidth and selection start at 0, null, 1 and
	 * false; PolylineObject sets lineWidth itself after this.
	 */
	public WhiteboardObject(WhiteboardObject anObject) {
		hookPoint = new Point(0, 0);
		boundingBox = new Rectangle();
		handleIndex = 0;
		dragIndex = 0;
		lineColor = Color.black;
		fillColor = null;
		lineWidth = 1;
		locked = false;
		selected = false;
		handleRect = new Rectangle(0, 0, HANDLE_SIZE, HANDLE_SIZE);
		typeCode = anObject.typeCode;
		anchorPoint.move(anObject.anchorPoint.x, anObject.anchorPoint.y);
		hookPoint.move(anObject.hookPoint.x, anObject.hookPoint.y);
		boundingBox.setBounds(anObject.boundingBox.x, anObject.boundingBox.y, anObject.boundingBox.width, anObject.boundingBox.height);
		lineColor = anObject.lineColor;
		locked = anObject.locked;
	}
}
