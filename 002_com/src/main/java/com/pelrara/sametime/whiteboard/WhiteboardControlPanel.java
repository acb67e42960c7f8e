/*
 * Builds a panel of four cells in one grid-bag row: the page navigator (or a blank canvas when the
 * HIDE_NAVIGATOR property is true), a right-aligned label, a row holding the document toolbar, and
 * the side panel. The label text, the document name and the hide flag all come from the
 * STProperties passed to the constructor. The constructor stores the whiteboard before building,
 * so the navigator and side panel can receive it. removeSidePanel later takes the side panel out
 * and disposes it.
 */
package com.pelrara.sametime.whiteboard;

import com.pelrara.sametime.gdk.BaseCanvas;
import com.pelrara.sametime.gdk.ComponentRow;
import com.pelrara.sametime.gdk.Toolbar;
import com.pelrara.sametime.util.STProperties;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;

/*
 * Control panel holding the page navigator, the document toolbar and the side panel
 */
public class WhiteboardControlPanel extends BaseCanvas implements ResourceKeys {

   /**
    * Static accessor for the private whiteboard reference, for package code that holds a panel
    * instance.
    */
   static Whiteboard getWhiteboard(WhiteboardControlPanel whiteboardcontrolpanel) {
      return whiteboardcontrolpanel.whiteboard;
   }

   protected void buildLayout(STProperties stproperties) {
      String documentName = stproperties.getProperty(DEFAULT_DOCUMENT_NAME_KEY, DEFAULT_VALUE);
      String labelText = stproperties.getProperty(LABEL_TEXT, DEFAULT_VALUE);
      boolean hideNavigator = stproperties.getBooleanProperty(HIDE_NAVIGATOR, false);
      toolbar = new Toolbar(70, 33, 25);
      toolbar.addListener(new ToolbarActionListener(this));
      toolbar.addItem(toolbar, documentName);
      toolbar.setColumns(3);
      ComponentRow componentrow = new ComponentRow(5, 0, 0, new Insets(0, 0, 0, 0), new Insets(0, 0, 0, 0), null, toolbar);
      GridBagLayout gridbaglayout = new GridBagLayout();
      GridBagConstraints gridbagconstraints = new GridBagConstraints();
      setLayout(gridbaglayout);
      // fill 1 is GridBagConstraints.BOTH and both weights are 1.0, so the first cell stretches to
      // take all spare space. The later cells switch to NONE with weight 0 and keep their
      // preferred size.
      gridbagconstraints.fill = 1;
      gridbagconstraints.insets = new Insets(4, 2, 4, 2);
      gridbagconstraints.weightx = 1.0;
      gridbagconstraints.weighty = 1.0;
      canvas = new WhiteboardNavigator(whiteboard);
      // The navigator is built even when hidden. A blank canvas then takes the stretching cell, so
      // the other cells keep their places.
      if (false == hideNavigator) {
         gridbaglayout.setConstraints(canvas, gridbagconstraints);
         add(canvas);
      } else {
         BaseCanvas basecanvas = new BaseCanvas();
         gridbaglayout.setConstraints(basecanvas, gridbagconstraints);
         add(basecanvas);
      }
      gridbagconstraints.weightx = 0.0;
      gridbagconstraints.weighty = 0.0;
      gridbagconstraints.fill = 0;
      // Alignment 2 is Label.RIGHT.
      Label label = new Label(labelText, 2);
      gridbaglayout.setConstraints(label, gridbagconstraints);
      add(label);
      gridbaglayout.setConstraints(componentrow, gridbagconstraints);
      add(componentrow);
      sidePanel = new WhiteboardSidePanel(whiteboard, stproperties);
      gridbaglayout.setConstraints(sidePanel, gridbagconstraints);
      add(sidePanel);
   }

   /**
    * Once sidePanel is null, repeat calls do nothing. The method is synchronized, so two callers
    * cannot both dispose the same panel.
    */
   protected synchronized void removeSidePanel() {
      if (null != sidePanel) {
         remove(sidePanel);
         sidePanel.dispose();
         sidePanel = null;
      }
   }

   public WhiteboardControlPanel(Whiteboard whiteboard, STProperties stproperties) {
      toolbar = null;
      sidePanel = null;
      canvas = null;
      this.whiteboard = whiteboard;
      // whiteboard must be set before this call because buildLayout hands it to the navigator and
      // the side panel.
      buildLayout(stproperties);
   }

   private WhiteboardNavigator canvas;

   private WhiteboardSidePanel sidePanel;

   private Toolbar toolbar;

   private Whiteboard whiteboard = null;
};
