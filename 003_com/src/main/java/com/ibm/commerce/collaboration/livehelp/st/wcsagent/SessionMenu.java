package com.ibm.commerce.collaboration.livehelp.st.wcsagent;

import com.ibm.commerce.collaboration.livehelp.st.diagnostics.STDiagnostics;
import com.pelrara.sametime.util.STResourceBundle;

import java.applet.Applet;
import java.awt.Font;
import java.awt.Menu;
import java.awt.MenuComponent;
import java.awt.MenuItem;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * This class represents menu
 */

public class SessionMenu implements AgentResourceKeys {

	/**
	 * CopyRight information
	 */
	public static final String COPYRIGHT = "(c) Copyright International Business Machines Corporation 1996,2006";

	/**
	 * Static, so every SessionMenu instance shares one diagnostics channel named SessionMenu.
	 */
	private static STDiagnostics DIAGNOSTICS = STDiagnostics.createDiagnostics("SessionMenu");


	/**
	 * Views Panel.
	 */
	private ViewsPanel viewsPanel = null;
	/**
	 * Associated Applet
	 */
	private AgentManager applet = null;
	/**
	 * Associated Applet for Stub
	 */
	private Applet appletStub = null;
	/**
	 * Resource bundle
	 * @see com.pelrara.sametime.util.STResourceBundle
	 */
	private STResourceBundle resourceBundle = null;
	/**
	 * MenuItem for reflect Sessions line on menu bar
	 */
	private Menu seesion = null;
	/**
	 * MenuItem for reflect Get Next Customer line
	 */
	private MenuItem getNext = null;
	/**
	 * MenuItem for reflect Refresh Profile line
	 */
	private MenuItem rProfile = null;
	/**
	 * MenuItem for reflect refresh Cart line
	 */
	private MenuItem rCart = null;
	/**
	 * MenuItem for reflect view URL line 
	 */
	private MenuItem viewUrl = null;
	/**
	 * MenuItem for reflect End Session line
	 */
	private MenuItem endSession = null;
	/**
	 * MenuItem for reflect Exit line
	 */
	private MenuItem exit = null;
	/**
	 * MenuItem for reflect Get Help line
	 */
	private MenuItem getHelp = null;
	/**
	 * Menu for reflect View line on menu bar
	 */
	private Menu view = null;
	/**
	 * MenuItem for reflect Buddy List line
	 */
	private MenuItem buddyList = null;

	/**
	 * Opens the help page through the applet context of appletStub, which is cast to AgentManager,
	 * so appletStub must be an AgentManager or this throws a ClassCastException.
	 */
	class GetHelpHandler implements ActionListener {

		/**
		 * Method invoked when the component has been selected. 
		 * @param e Information about the action event.
		 */
		public void actionPerformed(ActionEvent e) {

			DIAGNOSTICS.traceOutput("Get Help Menu Item Pushed");
			String helpUrl = ((AgentManager) appletStub).getHelpURL();
			String helpUrlFrame = ((AgentManager) appletStub).getDisplayFrame();
			DIAGNOSTICS.traceOutput("Help URL =>" + helpUrl);
			// A malformed help URL is only logged; no message is shown to the user.
			try {
				appletStub.getAppletContext().showDocument(new URL(helpUrl), helpUrlFrame);
			} catch (MalformedURLException badUrl) {
				DIAGNOSTICS.exceptionOutput("bad help url =>", badUrl);
			}
		}
	}

	/**
	 * The SessionMenu constructor.  Creates a new SessionMenu with the specified applet, views panel and resource bundle.
	 * @param applet			the applet in which this SessionMenu is created.
	 * @param appletStub			the applet used to show documents.
	 * @param viewsPanel			the viewsPanel for this SessionMenu.
	 * @param resourceBundle			resource bundle.
	 */
	public SessionMenu(AgentManager applet, Applet appletStub, ViewsPanel viewsPanel, STResourceBundle resourceBundle) {
		// Every menu item is created here, but initMenuItems attaches only Get Help, so the other
		// items are never shown.
		this.resourceBundle = resourceBundle;
		seesion = new Menu(resourceBundle.getProperty("SessionMenuSessions", "VALUE NOT FOUND"));
		getNext = new MenuItem(resourceBundle.getProperty("SessionMenuGetNext", "VALUE NOT FOUND"));
		rProfile = new MenuItem(resourceBundle.getProperty("SessionMenuRefreshProfile", "VALUE NOT FOUND"));
		rCart = new MenuItem(resourceBundle.getProperty("SessionMenuRefreshCart", "VALUE NOT FOUND"));
		viewUrl = new MenuItem(resourceBundle.getProperty("SessionMenuViewURL", "VALUE NOT FOUND"));
		endSession = new MenuItem(resourceBundle.getProperty("SessionMenuEndSession", "VALUE NOT FOUND"));
		exit = new MenuItem(resourceBundle.getProperty("SessionMenuExit", "VALUE NOT FOUND"));
		getHelp = new MenuItem(resourceBundle.getProperty("SessionMenuGetHelp", "VALUE NOT FOUND"));
		view = new Menu(resourceBundle.getProperty("ViewMenu", "VALUE NOT FOUND"));
		buddyList = new MenuItem(resourceBundle.getProperty("ViewMenuBuddyList", "VALUE NOT FOUND"));
		this.viewsPanel = viewsPanel;
		this.applet = applet;
		this.appletStub = appletStub;
		initMenuItems();
	}

	/**
	 * Enables or disables the end session menu item.
	 * @param b			if the value is true, end Session menu item is enabled, otherwise - disabled.
	 */
	public void enableEndSession(boolean b) {
	}
	/**
	 * Enables or disables the exit menu item.
	 * @param b			if the value is true, exit menu item is enabled, otherwise - disabled.
	 */
	public void enableExit(boolean b) {
	}
	/**
	 * Enables or disables the get next menu item.
	 * @param b			if the value is true, get next menu item is enabled, otherwise - disabled.
	 */
	public void enableGetNext(boolean b) {
	}
	/**
	 * Enables or disables the refresh tabels menu item.
	 * @param b			if the value is true, refresh tabels menu item is enabled, otherwise - disabled.
	 */
	public void enableRefreshTabels(boolean b) {
	}
	/**
	 * Enables or disables the view page menu item.
	 * @param b			if the value is true, view page menu item is enabled, otherwise - disabled.
	 */
	public void enableViewPage(boolean b) {
	}

	/**
	 * This method initializes menu items.
	 */
	private void initMenuItems() {

		// The Sessions menu gets only the Get Help item, and the menu is added to the applet's
		// menu bar once for each SessionMenu constructed.
		seesion.add(getHelp);
		getHelp.addActionListener(new GetHelpHandler());

		applet.getMenu().add(seesion);

	}

	/**
	 * Sets the current menu font.
	 * @param f			the new menu font.
	 */
	public void setFont(Font f) {
		// Applies the font to the bar, to every menu on it and to each of their direct items.
		// Items inside submenus are not reached.
		applet.getMenu().setFont(f);

		for (int i = 0; i < applet.getMenu().getMenuCount(); i++) {
			Menu menu = applet.getMenu().getMenu(i);
			menu.setFont(f);
			for (int j = 0; j < menu.getItemCount(); j++) {
				MenuComponent mi = menu.getItem(j);
				mi.setFont(f);
			}
		}
	}
}
