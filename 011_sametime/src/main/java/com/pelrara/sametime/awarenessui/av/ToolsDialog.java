/*
 * Top-level window that shows the given users in a CapabilitiesList with their microphone, speaker
 * and video state. Two lines of text sit above the list and a single Close button below it. The
 * Close button and the window's close box both call setVisible(false), which disposes the list and
 * the window.
 */
package com.pelrara.sametime.awarenessui.av;

import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.types.STUser;
import com.pelrara.sametime.guiutils.misc.ButtonsPanel;
import com.pelrara.sametime.guiutils.misc.TextPanel;
import com.pelrara.sametime.resourceloader.ResourceLoaderService;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Panel;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

public class ToolsDialog extends java.awt.Frame {

	/**
	 * Each hide disposes both the list and the frame; AVController.showTools creates a fresh
	 * dialog every time instead of reusing one.
	 */
	public void setVisible(boolean yes) {
		super.setVisible(yes);
		if (!yes){
			capabilitiesList.dispose();
			dispose();
		}
	}

	/**
	 * buildUi must run first, because it creates the capabilitiesList that addUsers fills.
	 */
	public ToolsDialog(STSession session, STUser[] users){

		buildUi(session);
		addWindowListener(new ToolsWindowListener(this));
		capabilitiesList.addUsers(users);
	}

	protected void onClose(ActionEvent e) {
		setVisible(false);
	}

	protected void buildUi(STSession session) {


		ResourceLoaderService resourceLoaderService = (ResourceLoaderService) session.getCompApi("Resource loader");
		ResourceBundle bundleLoader = resourceLoaderService.getBundle("properties/awarenessui");

		setSize(350,300);
		setLayout(new BorderLayout(0, 0));
		Dimension scrDim=Toolkit.getDefaultToolkit().getScreenSize();
		// Centres the frame on screen: on a 1024 by 768 screen the 350 by 300 frame is placed at
		// 337, 234.
		setLocation((scrDim.width-getSize().width)/2,(scrDim.height-getSize().height)/2);
		setTitle(bundleLoader.getString("AVAILABLE_TOOLS_DLG_TITLE"));
		setBackground(SystemColor.control);


		//////////////////////////////////////
		Panel upperPanel = new Panel();
		upperPanel.setLayout(new BorderLayout());
		add(upperPanel, "North");

		TextPanel text = new TextPanel(new String[]{bundleLoader.getString("TOOLS_DLG_TEXT_1")});
		text.setVGap(2);
		text.setHGap(2);
		upperPanel.add(text, "North");

		TextPanel text2 = new TextPanel(new String[]{bundleLoader.getString("TOOLS_DLG_TEXT_2")});
		text2.setVGap(0);
		text2.setHGap(2);
		upperPanel.add(text2, "Center");


		//////////////////////////////////////
		Panel bottomPanel = new Panel();
		bottomPanel.setLayout(new BorderLayout(0, 5));
		add(bottomPanel, "Center");

		capabilitiesList = new CapabilitiesList(session, false);
		bottomPanel.add(capabilitiesList, "Center");

		String[] buttonNames = new String[1];
		buttonNames[0] = bundleLoader.getString("BTN_LBL_CLOSE");
		ButtonsPanel buttonPanel = new ButtonsPanel(buttonNames, new ToolsButtonListener(this), (short) 2);
		bottomPanel.add(buttonPanel, "South");

	}

/**
 * Adds 5 pixels to the bottom inset, leaving space below the button panel.
 */
public java.awt.Insets getInsets() {

		Insets myInsets = super.getInsets();

		myInsets = new Insets(myInsets.top, myInsets.left, myInsets.bottom+5, myInsets.right);
		return myInsets;
  }

private CapabilitiesList capabilitiesList;

}
