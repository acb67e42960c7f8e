package com.pelrara.sametime.whiteboard;

import com.pelrara.sametime.gdk.Toolbar;
import com.pelrara.sametime.util.STResourceBundle;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Builds the whiteboard's drawing toolbar: one item per tool (select, freehand, line, arrow,
 * rectangle, text), labelled from the resources bundle; choosing an item sets the whiteboard's tool.
 */
class WhiteboardToolbarBuilder implements ResourceKeys {
	/**
	 * Toolbar order, with 0 as the select tool. Each byte is also the item's key and the suffix of
	 * its label key.
	 */
	private static final byte[] TOOLS = { 0, WhiteboardObject.POLYLINE, WhiteboardObject.TYPE_2,
			WhiteboardObject.ARROW, WhiteboardObject.TYPE_4, WhiteboardObject.TYPE_3 };

	private final WhiteboardImpl whiteboard;
	private final STResourceBundle resources;

	public Component build() {
		Toolbar toolbar = new Toolbar(70, 25, 2);
		for (int i = 0; i < TOOLS.length; i++) {
			// An item whose label key is missing gets DEFAULT_VALUE.
			toolbar.addItem(new Byte(TOOLS[i]), resources.getProperty(TOOL_LABEL_PREFIX + TOOLS[i], DEFAULT_VALUE));
		}
		toolbar.addListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				// The toolbar must give the item's Byte key as the event source, as this cast
				// expects.
				whiteboard.setTool(((Byte) event.getSource()).byteValue());
			}
		});
		return toolbar;
	}

	WhiteboardToolbarBuilder(WhiteboardImpl whiteboard, STResourceBundle resources, String resourcePath,
			String resourceNamespace) {
		this.whiteboard = whiteboard;
		this.resources = resources;
	}
}
