/*
 * Awareness list that shows each user in three icon columns, microphone, speaker and video, filled
 * from awareness attributes 2, 3 and 4 whenever attribute 1 is present. It acts as ContentProvider
 * for its own columns, supplying their cells and headers, and installs an AVController so its
 * popup offers the meeting commands.
 */
package com.pelrara.sametime.awarenessui.av;

import com.pelrara.sametime.awareness.AwarenessService;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.guiutils.tree.CellData;
import com.pelrara.sametime.guiutils.tree.ColumnAttributes;
import com.pelrara.sametime.guiutils.tree.ContentProvider;
import com.pelrara.sametime.resourceloader.ResourceLoaderService;
import com.pelrara.sametime.resourceloader.STBundle;

import java.awt.Image;
import java.util.Hashtable;

public class CapabilitiesList extends com.pelrara.sametime.awarenessui.list.AwarenessList implements ContentProvider {

	/**
	 * Adds attributes 1 to 4 to the awareness filter for the columns, which are created before the
	 * controller is set.
	 */
	public CapabilitiesList(STSession session, boolean chatEnabled) {

		super(session, chatEnabled, null);
		resourceLoader = (ResourceLoaderService) session.getCompApi("Resource loader");
		bundle = resourceLoader.getBundle("properties/awarenessui");
		createColumns();
		AwarenessService awareness = (AwarenessService) session.getCompApi("Awareness");
		awareness.addToAttrFilter(new int[]{1, 2, 3, 4});
		setController(new AVController(model));

	}

	/**
	 * Three outcomes. If attribute 1 is missing, the question-mark cell from getEmptyContent is
	 * used. If it is present with the column's attribute, the cell gets a check image; if present
	 * without it, an empty text cell. Example: attributes 1 and 3 show a check only in the speaker
	 * column. Any other column also gets empty text.
	 */
	public CellData getContent(ColumnAttributes column, Hashtable attributes) {

		 CellData result = null;
		 int attributeID = 1;

		Object attr = attributes.get(new Integer(1));

		if (attr != null) {
			boolean hasAttribute = false;

			if (column == micColumn)
				hasAttribute = (attributes.get(new Integer(2)) != null);
			else if (column == speakerColumn)
				hasAttribute = (attributes.get(new Integer(3)) != null);
			else if (column == videoColumn)
				hasAttribute = (attributes.get(new Integer(4)) != null);

			if (hasAttribute) {
					Image content = resourceLoader.getImage("images/check.gif");
					result = new CellData(content);
				}
				else
					result = new CellData("");
			}

		 else

		  result = getEmptyContent(column);

	   return result;

		}

	/**
	 * The three columns get icon headers; any other column gets null.
	 */
	public CellData getColumnHeader(ColumnAttributes column) {

		CellData result = null;

		if (column == micColumn) {
			Image columnImage = resourceLoader.getImage("images/mike.gif");
			result = new CellData(columnImage);
		}
		else if (column == speakerColumn) {
			Image columnImage = resourceLoader.getImage("images/speaker.gif");
			result = new CellData(columnImage);

		}
		else if (column == videoColumn) {
			Image columnImage = resourceLoader.getImage("images/video.gif");
			result = new CellData(columnImage);
		}
		return result;
	 }

	/**
	 * Every column without attribute 1 shows the same question-mark image.
	 */
	public CellData getEmptyContent(ColumnAttributes column) {

		Image image = resourceLoader.getImage("images/question.gif");
		CellData empty = new CellData(image, 1);

		return empty;
	}

	/**
	 * Each column lists attribute 1 plus its own attribute, matching the lookups in getContent;
	 * the name column takes its title and tooltip from the bundle.
	 */
	private void createColumns() {

		int[] attributes = new int[] {1, 2};
		micColumn = new ColumnAttributes (attributes, 1, this);
		micColumn.setTooltipText(bundle.getString("TOOLTIP_MIC_COL"));
		 addColumn(micColumn);

		attributes = new int[] {1, 3};
		speakerColumn = new ColumnAttributes(attributes, 2, this);
		speakerColumn.setTooltipText(bundle.getString("TOOLTIP_SPEAKER_COL"));
		 addColumn(speakerColumn);

		attributes = new int[] {1, 4};
		videoColumn = new ColumnAttributes(attributes, 3, this);
		videoColumn.setTooltipText(bundle.getString("TOOLTIP_CAMERA_COL"));
		  addColumn(videoColumn);

		setTooltipForNameColumn(bundle.getString("TOOLTIP_NAME_COL"));
		setNameColData(new CellData(bundle.getString("TITLE_NAME_COL")));

	}

	private ResourceLoaderService resourceLoader;
	private STBundle bundle;

	private ColumnAttributes videoColumn, speakerColumn, micColumn;

}
