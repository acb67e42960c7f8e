package com.pelrara.sametime.whiteboard;

import com.pelrara.sametime.util.BaseImageResource;
import com.pelrara.sametime.whiteboard.event.WhiteboardPageListener;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * One page of a document: the objects drawn on it, the drawing tool and style the panel hands
 * down, and the mouse gestures that draw or select objects. An object drawn here is kept at once
 * and goes to the page listeners as a record (type, document id, page id, then the object); the
 * records of other participants are applied through applyRecord.
 */
public class PageModel implements WhiteboardPage {
	/** Record of an object added to a page: document id, page id, then the object. */
	public static final byte OBJECT_ADDED = 0;
	/** Record of an object taken off a page: document id, page id, object id. */
	public static final byte OBJECT_REMOVED = 1;
	/** Record of an object restyled on a page: document id, page id, then the object as it is now. */
	public static final byte OBJECT_CHANGED = 2;

	/**
	 * Page size used when there is no background image, or the image has no size yet. The view
	 * uses it too when no view size is set.
	 */
	private static final int PAGE_WIDTH = 640;
	private static final int PAGE_HEIGHT = 480;

	private String name;
	private int id;
	private BaseImageResource baseImage;
	private WhiteboardDocumentImpl document;
	private SequenceCounter sequenceCounter;
	private Vector objects = new Vector();
	private Vector listeners = new Vector();
	private Dimension viewSize = null;
	/**
	 * 0 is the select tool. Any other value is an object type for createObject; a type it does not
	 * know makes a press draw nothing.
	 */
	private byte tool = 0;
	private Color lineColor = Color.black;
	private Color fillColor = null;
	private int lineWidth = 1;
	private int fillStyle = 0;
	private Font labelFont = null;
	/**
	 * drawing is the object being drawn or the label being typed, and it is not yet in objects.
	 * selection is in objects, or is null.
	 */
	private WhiteboardObject drawing = null;
	private WhiteboardObject selection = null;

	/**
	 * The object a drawing tool makes, or that a record of the given type rebuilds; null for other
	 * types.
	 */
	protected static WhiteboardObject createObject(byte type, int objectId) {
		// The type byte of a record picks the class here. A new object class must be added for
		// both the drawing tools and applyRecord.
		switch (type) {
		case WhiteboardObject.POLYLINE:
			return new PolylineObject(type, objectId);
		case WhiteboardObject.TYPE_2:
			return new LineObject(type, objectId);
		case WhiteboardObject.ARROW:
			return new ArrowObject(type, objectId);
		case WhiteboardObject.TYPE_3:
			return new TextObject(type, objectId);
		case WhiteboardObject.TYPE_4:
			return new RectangleObject(type, objectId);
		default:
			return null;
		}
	}

	public String getName() {
		return name;
	}

	public int getId() {
		return id;
	}

	public WhiteboardDocument getDocument() {
		return document;
	}

	public int activateRequest() {
		int result = 0;
		try {
			// A SecurityException from the document is swallowed, and 0 is returned.
			result = document.requestPageActivation(this, 0);
		} catch (SecurityException ex) {
		}
		return result;
	}

	public boolean isFirstPage() {
		return document.getFirstPage() == this;
	}

	public boolean isLastPage() {
		return document.getLastPage() == this;
	}

	protected void setSequenceCounter(SequenceCounter sequenceCounter) {
		this.sequenceCounter = sequenceCounter;
	}

	public void addPageListener(WhiteboardPageListener listener) {
		listeners.addElement(listener);
	}

	public void removePageListener(WhiteboardPageListener listener) {
		listeners.removeElement(listener);
	}

	protected void fireRegionUpdated(Rectangle region) {
		// Listeners are told from a copy, so one may add or remove listeners while being called.
		Enumeration e = ((Vector) listeners.clone()).elements();
		while (e.hasMoreElements()) {
			((WhiteboardPageListener) e.nextElement()).regionUpdated(this, region);
		}
	}

	protected void fireRecord(byte[] record) {
		Enumeration e = ((Vector) listeners.clone()).elements();
		while (e.hasMoreElements()) {
			((WhiteboardPageListener) e.nextElement()).pageImageUpdated(this, record);
		}
	}

	/**
	 * Without a background image, or once the image has a size, the page can be drawn.
	 */
	public boolean isSized() {
		return baseImage == null || baseImage.getWidth() > 0;
	}

	public int getPageWidth() {
		// A background image that reports a width or height of 0 or less falls back to 640 by 480
		// for that side.
		return (baseImage != null && baseImage.getWidth() > 0) ? baseImage.getWidth() : PAGE_WIDTH;
	}

	public int getPageHeight() {
		return (baseImage != null && baseImage.getHeight() > 0) ? baseImage.getHeight() : PAGE_HEIGHT;
	}

	/**
	 * A null size shows the page at its own size.
	 */
	public void setViewSize(Dimension viewSize) {
		this.viewSize = viewSize;
	}

	public int getViewWidth() {
		return viewSize != null ? viewSize.width : getPageWidth();
	}

	public int getViewHeight() {
		return viewSize != null ? viewSize.height : getPageHeight();
	}

	public void setTool(byte tool) {
		this.tool = tool;
	}

	/**
	 * The style setters below apply to the objects drawn next; with generate set they also restyle
	 * the selected object, and the other participants get it as a changed-object record.
	 */
	public void setLineWidth(int lineWidth, boolean generate) {
		this.lineWidth = lineWidth;
		if (generate && selection != null) {
			selection.setLineWidth(lineWidth);
			restyled(selection);
		}
	}

	public void setFillColor(Color lineColor, boolean generate) {
		this.lineColor = lineColor;
		if (generate && selection != null) {
			selection.setLineColor(lineColor);
			restyled(selection);
		}
	}

	public void setStrokeColor(Color fillColor, boolean generate) {
		this.fillColor = fillColor;
		if (generate && selection != null) {
			// The selection gets the fill colour only when the fill style is not 0; otherwise its
			// fill is cleared.
			selection.setFillColor(shapeFill());
			restyled(selection);
		}
	}

	/**
	 * Style 0 draws shapes as outlines; any other style fills them with the fill colour.
	 */
	public void setFillStyle(int fillStyle, boolean generate) {
		this.fillStyle = fillStyle;
		if (generate && selection != null) {
			selection.setFillColor(shapeFill());
			restyled(selection);
		}
	}

	private Color shapeFill() {
		// null means outline only. A fill colour set while the style is 0 is kept for later.
		return fillStyle != 0 ? fillColor : null;
	}

	/**
	 * The font of the labels written next.
	 */
	public void setLabelFont(Font font) {
		labelFont = font;
	}

	/**
	 * Keys are taken from the panel while a label is being written.
	 */
	public boolean consumesKeys() {
		return drawing instanceof TextObject;
	}

	/**
	 * Typing goes to the label being written; Enter ends it.
	 */
	public void typeCharacter(char character) {
		if (drawing instanceof TextObject) {
			// Either line-end character ends the label.
			if (character == '\n' || character == '\r') {
				endLabel();
			} else {
				((TextObject) drawing).type(character);
				fireRegionUpdated(drawing.getBoundingBox());
			}
		}
	}

	/**
	 * The label being written is kept on the page, unless nothing was typed.
	 */
	private void endLabel() {
		TextObject label = (TextObject) drawing;
		// drawing is cleared before keep, so a repaint during keep does not draw the label twice:
		// once from objects and once as the label being written.
		drawing = null;
		// An empty label sends no record; only a repaint of the whole page is asked for.
		if (label.getText().length() > 0) {
			keep(label);
		} else {
			fireRegionUpdated(null);
		}
	}

	public void onMouseMove(int x, int y) {
	}

	/**
	 * The select tool picks the topmost object under the point; a drawing tool starts its object
	 * there. A press ends the label being written.
	 */
	public void onMousePress(int x, int y) {
		// A label being written is kept or dropped before the press starts anything else.
		if (drawing instanceof TextObject) {
			endLabel();
		}
		if (tool == 0) {
			select(findObjectAt(x, y));
		} else {
			// Ids come from the shared sequence counter. Without one, every new object gets id 0.
			drawing = createObject(tool, sequenceCounter != null ? sequenceCounter.next() : 0);
			if (drawing != null) {
				drawing.setLineWidth(lineWidth);
				drawing.setLineColor(lineColor);
				drawing.setFillColor(shapeFill());
				if (drawing instanceof TextObject && labelFont != null) {
					((TextObject) drawing).setFont(labelFont);
				}
				// Anchor and hook both start at the press point; drags move only the hook.
				drawing.moveAnchor(x, y);
				drawing.moveHook(x, y);
			}
		}
	}

	public void onMouseDrag(int x, int y) {
		if (drawing != null) {
			drawing.moveHook(x, y);
			// The bounding box is refreshed before it is reported as the changed region.
			drawing.recompute();
			fireRegionUpdated(drawing.getBoundingBox());
		}
	}

	/**
	 * Ends the object being drawn, except a label, which is written first.
	 */
	public void onMouseRelease(int x, int y, int modifiers) {
		WhiteboardObject done = drawing;
		// A label stays as drawing after the release. It ends on Enter or on the next press.
		if (done != null && !(done instanceof TextObject)) {
			drawing = null;
			done.moveHook(x, y);
			if (done instanceof PolylineObject) {
				((PolylineObject) done).simplify();
			}
			keep(done);
		}
	}

	/**
	 * The object is kept on the page and sent as an added-object record.
	 */
	private void keep(WhiteboardObject done) {
		// The newest object goes on top: findObjectAt searches from the end, and paintTo draws in
		// order.
		objects.addElement(done);
		fireRegionUpdated(done.getBoundingBox());
		fireRecord(objectRecord(OBJECT_ADDED, done));
	}

	private void restyled(WhiteboardObject object) {
		fireRegionUpdated(object.getBoundingBox());
		fireRecord(objectRecord(OBJECT_CHANGED, object));
	}

	public void deleteSelection() {
		WhiteboardObject removed = selection;
		// With nothing selected there is nothing to remove, and no record is sent.
		if (removed != null) {
			selection = null;
			objects.removeElement(removed);
			fireRegionUpdated(removed.getBoundingBox());
			// The removed record carries only the object id.
			fireRecord(objectRecord(OBJECT_REMOVED, removed));
		}
	}

	public void cancelAction() {
		// The object being drawn was never kept, so no record is sent for it.
		if (drawing != null) {
			drawing = null;
			fireRegionUpdated(null);
		}
	}

	public void clearInteraction() {
		cancelAction();
		select(null);
	}

	public void release() {
		clearInteraction();
	}

	public void activate() {
		document.setActivePage(this);
	}

	protected void select(WhiteboardObject object) {
		// The old object is deselected first, so at most one object is marked selected. null just
		// clears the selection.
		if (selection != null) {
			selection.deselect();
		}
		selection = object;
		if (selection != null) {
			selection.select();
		}
		fireRegionUpdated(null);
	}

	protected WhiteboardObject findObjectAt(int x, int y) {
		// Locks the Vector, as paintTo does, so the list cannot change through Vector methods
		// during the scan.
		synchronized (objects) {
			// Searches from the last added object, so the topmost of overlapping objects wins.
			for (int i = objects.size() - 1; i >= 0; i--) {
				WhiteboardObject object = (WhiteboardObject) objects.elementAt(i);
				if (object.containsPoint(x, y)) {
					return object;
				}
			}
		}
		return null;
	}

	protected WhiteboardObject findObject(int objectId) {
		synchronized (objects) {
			for (int i = 0; i < objects.size(); i++) {
				WhiteboardObject object = (WhiteboardObject) objects.elementAt(i);
				if (object.getObjectId() == objectId) {
					return object;
				}
			}
		}
		return null;
	}

	/**
	 * Record layout: record type, document id, page id, then the object (added, changed) or its id
	 * (removed).
	 */
	protected byte[] objectRecord(byte recordType, WhiteboardObject object) {
		// A removed record is 13 bytes: 1 type byte, 4 for the document id, 4 for the page id and
		// 4 for the object id.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			out.writeByte(recordType);
			out.writeInt(document.getId());
			out.writeInt(id);
			// applyRecord reads a type byte and an int id before readFrom. The object's bytes must
			// begin with these.
			if (recordType != OBJECT_REMOVED) {
				object.writeTo(out);
			} else {
				out.writeInt(object.getObjectId());
			}
		} catch (IOException e) {
			// a byte array stream does not fail
		}
		return bytes.toByteArray();
	}

	/**
	 * Applies a record that follows its document and page id in the stream. A live record is this
	 * participant's own, already on the page, and is only read. A changed object takes the place of
	 * the object with its id.
	 */
	public void applyRecord(byte recordType, DataInputStream stream, boolean isLive) throws IOException {
		// The caller has already read the record type, the document id and the page id.
		switch (recordType) {
		case OBJECT_ADDED:
		case OBJECT_CHANGED: {
			WhiteboardObject object = createObject(stream.readByte(), stream.readInt());
			if (object != null) {
				object.readFrom(stream);
				// Only a changed record looks for the old object. A changed record whose id is not
				// on the page adds nothing.
				WhiteboardObject old = recordType == OBJECT_CHANGED ? findObject(object.getObjectId()) : null;
				// A live record is this participant's own and already on the page, so it is only
				// read past.
				if (!isLive && old != null) {
					// The selection moves to the new object, so the style setters act on the
					// object that is shown.
					if (old == selection) {
						selection = object;
						object.select();
					}
					// Replaced in place, so the object keeps its place in the stacking order.
					objects.setElementAt(object, objects.indexOf(old));
					// The whole page is repainted, since the old and new bounds may differ.
					fireRegionUpdated(null);
				} else if (!isLive && recordType == OBJECT_ADDED) {
					objects.addElement(object);
					fireRegionUpdated(object.getBoundingBox());
				}
			}
			break;
		}
		case OBJECT_REMOVED: {
			WhiteboardObject object = findObject(stream.readInt());
			if (!isLive && object != null) {
				// A removed selection is dropped, so deleteSelection and the setters do not act on
				// an object that is off the page.
				if (object == selection) {
					selection = null;
				}
				objects.removeElement(object);
				fireRegionUpdated(object.getBoundingBox());
			}
			break;
		}
		default:
			break;
		}
	}

	public void paintTo(Graphics graphics, int x, int y) {
		// Drawing goes to a copy, so the translation and colours do not reach the caller's
		// Graphics. The copy is disposed at the end.
		Graphics g = graphics.create();
		g.translate(x, y);
		g.setColor(Color.white);
		// The white ground covers the view size, which may be larger than the page.
		g.fillRect(0, 0, getViewWidth(), getViewHeight());
		Image image = baseImage != null ? baseImage.getImage() : null;
		if (image != null) {
			g.drawImage(image, 0, 0, null);
		}
		synchronized (objects) {
			for (int i = 0; i < objects.size(); i++) {
				WhiteboardObject object = (WhiteboardObject) objects.elementAt(i);
				object.drawFilled(g);
				if (object.isSelected()) {
					object.drawHandles(g, 0, 0, 1.0, 1.0);
				}
			}
		}
		// drawing is read once, so the check and the draw use the same object. It is drawn last,
		// above every kept object.
		WhiteboardObject current = drawing;
		if (current != null) {
			current.drawFilled(g);
		}
		g.dispose();
	}

	/**
	 * The page is going away: its listeners are told and let go, and its objects dropped.
	 */
	protected void dispose() {
		// Listeners are told from a copy, because one may remove itself in pageRemoved.
		Enumeration e = ((Vector) listeners.clone()).elements();
		while (e.hasMoreElements()) {
			((WhiteboardPageListener) e.nextElement()).pageRemoved(this);
		}
		// Listeners are dropped only after all have been told.
		listeners.removeAllElements();
		objects.removeAllElements();
		drawing = null;
		selection = null;
	}

	public PageModel(String name, int id, BaseImageResource baseImage, WhiteboardDocumentImpl document,
			SequenceCounter sequenceCounter) {
		this.name = name;
		this.id = id;
		this.baseImage = baseImage;
		this.document = document;
		this.sequenceCounter = sequenceCounter;
	}
}
