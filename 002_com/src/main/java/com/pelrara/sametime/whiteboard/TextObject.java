package com.pelrara.sametime.whiteboard;

import java.awt.Font;
import java.awt.Graphics;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A label of the text tool: text written from the anchor point in its font and the line colour.
 * Its record holds, after the fields of every object, the font (name, style, size) and the text.
 */
public class TextObject extends WhiteboardObject {
	/**
	 * Identity transform, without antialiasing or fractional metrics, so measured bounds do not
	 * depend on any screen.
	 */
	private static final FontRenderContext CONTEXT = new FontRenderContext(null, false, false);

	private String text = "";
	private Font font = new Font("Dialog", Font.PLAIN, 14);

	public String getText() {
		return text;
	}

	public void setFont(Font font) {
		this.font = font;
		recompute();
	}

	/**
	 * Adds a typed character to the text; a backspace takes back the last one.
	 */
	public void type(char character) {
		if (character == '\b') {
			text = text.substring(0, Math.max(0, text.length() - 1));
		} else if (character >= ' ' && character != 127) {
			text = text + character;
		}
		recompute();
	}

	public void recompute() {
		Rectangle2D bounds = font.getStringBounds(text, CONTEXT);
		// The box starts at the anchor, because drawZoomed puts the baseline one ascent below it.
		boundingBox.setBounds(anchorPoint.x, anchorPoint.y, (int) Math.ceil(bounds.getWidth()),
				(int) Math.ceil(bounds.getHeight()));
	}

	public void drawZoomed(Graphics g, int xOffset, int yOffset, double zoomX, double zoomY) {
		// The font size follows zoomY only. zoomX moves the anchor but does not widen the text.
		Font zoomed = font.deriveFont((float) (font.getSize2D() * zoomY));
		g.setColor(lineColor);
		g.setFont(zoomed);
		g.drawString(text, (int) (anchorPoint.x * zoomX) - xOffset,
				(int) (anchorPoint.y * zoomY) - yOffset + (int) zoomed.getLineMetrics(text, CONTEXT).getAscent());
	}

	public void drawFilled(Graphics g) {
		drawZoomed(g, 0, 0, 1.0, 1.0);
	}

	public void drawIncremental(Graphics g) {
		g.setPaintMode();
		drawFilled(g);
	}

	public void readFrom(DataInputStream stream) throws IOException {
		super.readFrom(stream);
		// Must read in writeTo's order: font name, style byte, size short, then the text.
		font = new Font(stream.readUTF(), stream.readByte(), stream.readShort());
		text = stream.readUTF();
		recompute();
	}

	public void writeTo(DataOutputStream stream) throws IOException {
		super.writeTo(stream);
		stream.writeUTF(font.getName());
		stream.writeByte(font.getStyle());
		stream.writeShort(font.getSize());
		stream.writeUTF(text);
	}

	public WhiteboardObject copy() {
		return new TextObject(this);
	}

	public TextObject(TextObject anObject) {
		super(anObject);
		// AWT fonts are immutable, so the copy shares the same Font.
		font = anObject.font;
		text = anObject.text;
		recompute();
	}

	public TextObject(byte typeCode, int objectId) {
		super(typeCode, objectId);
	}
}
