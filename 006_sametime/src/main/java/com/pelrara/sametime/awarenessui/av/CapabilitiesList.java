/*
 * Shows the given users in an awareness list with three extra columns for mic, speaker and camera,
 * each cell drawn as a check or a cross image. The constructor loads the awarenessui bundle,
 * builds the columns, adds attribute keys 1 to 4 to the awareness filter and installs an
 * AVController, so the list's context menu offers the same meeting items as the main list.
 * getContent receives each user's attribute values for a column and decides which image to show.
 */
package com.pelrara.sametime.awarenessui.av;

import com.pelrara.sametime.awareness.AwarenessService;
import com.pelrara.sametime.awarenessui.list.AwarenessList;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.guiutils.tree.CellData;
import com.pelrara.sametime.guiutils.tree.ColumnAttributes;
import com.pelrara.sametime.guiutils.tree.ContentProvider;
import com.pelrara.sametime.resourceloader.ResourceLoaderService;
import com.pelrara.sametime.resourceloader.STBundle;

import java.awt.Image;
import java.util.Hashtable;

public class CapabilitiesList extends AwarenessList implements ContentProvider 
{
	private STBundle bundle;
	private ResourceLoaderService resourceLoader;
	
	private ColumnAttributes videoColumn;
	private ColumnAttributes speakerColumn;
	private ColumnAttributes micColumn;
	
	/**
	 * Returns a header image for the three capability columns and null for any other column.
	 */
	public CellData getColumnHeader(ColumnAttributes columnAttributes) 
	{
		CellData cell = null;
		
		if (columnAttributes == micColumn) {
			Image img = resourceLoader.getImage("images/mike.gif");
			cell = new CellData(img);
		} else if (columnAttributes == speakerColumn) {
		    Image img = resourceLoader.getImage("images/speaker.gif");
		    cell = new CellData(img);
		}
		else if (columnAttributes == videoColumn) {
			Image img = resourceLoader.getImage("images/video.gif");
			cell = new CellData(img);
		}

		return cell;
	}


  /**
   * Used for every column when a user's values lack key 1, which shows a question mark instead of
   * a check or a cross.
   */
  public CellData getEmptyContent(ColumnAttributes colAttrs)
  {
    return new CellData(resourceLoader.getImage("images/question.gif"), 1);
  }

	/**
	 * Each column asks for key 1 plus its own key (2 for mic, 3 for speaker, 4 for camera). The
	 * bundle must already be loaded, because the tooltips and the name column title come from it.
	 */
	private void createColumns()
	{
		int[] ask = {
				1, 
				2 
		};

		micColumn = new ColumnAttributes(ask, 1, this);
	    micColumn.setTooltipText(bundle.getString("TOOLTIP_MIC_COL"));
	    this.addColumn(micColumn);

		int[] ask2 = {
				1, 
				3 
		};

		speakerColumn = new ColumnAttributes(ask2, 2, this);
		speakerColumn.setTooltipText(bundle.getString("TOOLTIP_SPEAKER_COL"));
		this.addColumn(speakerColumn);

		int[] ask3 = {
				1, 
				4 
		};

		videoColumn = new ColumnAttributes(ask3, 3, this);
		videoColumn.setTooltipText(bundle.getString("TOOLTIP_CAMERA_COL"));
		this.addColumn(videoColumn);

		this.setTooltipForNameColumn(bundle.getString("TOOLTIP_NAME_COL"));
		this.setNameColData(new CellData(bundle.getString("TITLE_NAME_COL")));
	}

	public CapabilitiesList(STSession session, boolean useSTDirectory) {
	  super(session, useSTDirectory, null);
	  
	  resourceLoader = (ResourceLoaderService) session.getCompApi("com.pelrara.sametime.resourceloader.ResourceLoaderComp");
	  bundle = resourceLoader.getBundle("properties/awarenessui");
	    
	  createColumns();
	  AwarenessService awarenessService = (AwarenessService) session.getCompApi("com.pelrara.sametime.awareness.AwarenessComp");
	  awarenessService.addToAttrFilter(new int[] { 1,
	                                               2,
	                                               3,
                                                   4});
	  setController(new AVController(this.model));
	}
	
  /**
   * Key 1 must be present for a real answer; after that, the column's own key decides between
   * check and cross. For example, values holding keys 1 and 3 give a check for speaker and crosses
   * for mic and camera, while values without key 1 show the question image in every column.
   */
  public CellData getContent(ColumnAttributes colAttrs, Hashtable values)
  {
    Image grad = null;
    CellData cell = null;
    Object attr = values.get(new Integer(1));
    if(attr != null) {
      boolean capable = false;
      if(colAttrs == micColumn) {
        attr = values.get(new Integer(2));
        capable = attr != null;
      }
      else if(colAttrs == speakerColumn) {
        attr = values.get(new Integer(3));
        capable = attr != null;
      }
      else if(colAttrs == videoColumn) {
        attr = values.get(new Integer(4));
        capable = attr != null;
      }
      // A column other than the three capability columns leaves capable false and so shows a
      // cross.
      if(capable)
        grad = resourceLoader.getImage("images/check.gif");
      else
        grad = resourceLoader.getImage("images/x.gif");
      cell = new CellData(grad);
    }
    else
      cell = getEmptyContent(colAttrs);
    return cell;
  }
}
