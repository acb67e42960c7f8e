/*
 * Hosts the agent's monitoring, sessions and coworkers tabs, in that order, and coordinates them
 * with the session control bar and the session menu. The constructor builds the menu and the three
 * panels, adds the tabs, and registers this panel as a listener on both the session bar and the
 * tab view. Control bar events open sessions or switch tabs, and the changeTabCalled flag lets
 * tabChanged tell switches made by buttonTypeChanged apart from direct ones. Many of the other
 * methods simply forward calls to the menu, the panels or the applet.
 */
package com.ibm.commerce.collaboration.livehelp.st.wcsagent;

import com.ibm.commerce.collaboration.livehelp.st.diagnostics.STDiagnostics;
import com.ibm.commerce.collaboration.livehelp.st.gui.CardPanel;
import com.ibm.commerce.collaboration.livehelp.st.gui.ControlBarListener;
import com.ibm.commerce.collaboration.livehelp.st.gui.ControlButton;
import com.ibm.commerce.collaboration.livehelp.st.gui.TabListener;
import com.ibm.commerce.collaboration.livehelp.st.gui.TabsView;
import com.pelrara.sametime.util.STResourceBundle;

import java.awt.BorderLayout;
import java.awt.Panel;

/**
 * Panel that is displayed in the center panel and acts as a container
 * for each view within the STCallCenterAgent application.
 *
 */

public class ViewsPanel extends Panel implements ControlBarListener, TabListener, AgentResourceKeys {
    public static final String COPYRIGHT = "(c) Copyright International Business Machines Corporation 1996,2006";

    private static STDiagnostics DIAGNOSTICS = STDiagnostics.createDiagnostics("ViewsPanel");

    /**
     * Localized tab titles; incoming tab labels are compared against these strings to decide which
     * tab an event concerns.
     */
    public String monitoringTabString = null;
    public String sessionTabString = null;
    public String coworkersTabString = null;

    private TabsView tabsView = null;

    private Interactions sessionsPanel = null;
    private Monitoring monitoringPanel = null;
    private CoWorker coWorkerPanel = null;
    private AgentManager applet = null;
    /**
     * Static so that the static enableEndSession can reach it. Each new ViewsPanel replaces the
     * menu that all instances share.
     */
    private static SessionMenu sessionMenu = null;

    /**
     * Set by buttonTypeChanged so that the next tabChanged call only clears the flag instead of
     * calling setLastButtonPressed.
     */
    private boolean changeTabCalled = false;

    public ViewsPanel(AgentManager applet, STResourceBundle resourceBundle) {
        this.applet = applet;
        monitoringTabString = resourceBundle.getProperty("ViewsPanelMonitoringTab", "VALUE NOT FOUND");
        sessionTabString = resourceBundle.getProperty("ViewsPanelSessionTab", "VALUE NOT FOUND");
        coworkersTabString = resourceBundle.getProperty("ViewsPanelDiscussionTab", "VALUE NOT FOUND");
        tabsView = new TabsView();

        DIAGNOSTICS.traceOutput("add SessionMenu");
        sessionMenu = new SessionMenu(applet, applet, this, resourceBundle);
        DIAGNOSTICS.traceOutput("add Monitoring");
        monitoringPanel = new Monitoring(this, applet);
        DIAGNOSTICS.traceOutput("add Interaction");
        sessionsPanel = new Interactions(this, resourceBundle);
        DIAGNOSTICS.traceOutput("add CoWorker");
        coWorkerPanel = new CoWorker(this, resourceBundle);

        tabsView.addTab(monitoringTabString, monitoringPanel);
        tabsView.addTab(sessionTabString, sessionsPanel);
        tabsView.addTab(coworkersTabString, coWorkerPanel);

        // Registers for control bar events. Both this panel and the session bar are then added as
        // listeners for tab changes.
        applet.getSessionBar().addControlBarListener(this);
        tabsView.addTabListener(this);
        tabsView.addTabListener(applet.getSessionBar());
        setLayout(new BorderLayout());
        add("Center", tabsView);
    }

    public void buttonAdded(ControlButton button, int old_type) {
    }

    public void buttonPressed(ControlButton button, String tabLabel) {
        // Only presses reported for the sessions tab show a session panel and enable End Session;
        // all other presses are ignored.
        if (tabLabel.equals(sessionTabString)) {
            sessionsPanel.setPanel(button);
            enableEndSession(true);
        }
    }

    public void buttonRemoved(ControlButton button, int type) {
        // End Session is disabled only for type 1 removals that leave CardPanel with no current
        // panel.
        if (type == 1) {
            if (CardPanel.getCurrentPanel() == null)
                enableEndSession(false);
        }
    }

    public void buttonTypeChanged(ControlButton button, String tabLabel) {

        changeTabCalled = true;

        if (tabLabel.equals(monitoringTabString)) {

            // Switching to monitoring also resets every button on the session bar. A label that
            // matches neither tab leaves the flag set until the next tabChanged call.
            setTab(monitoringTabString);

            applet.getSessionBar().resetAllButtons();

        } else if (tabLabel.equals(sessionTabString)) {
            setTab(sessionTabString);
        }
    }

    public static void enableEndSession(boolean enable) {
        sessionMenu.enableEndSession(enable);
    }

    public void enableExit(boolean enable) {
        sessionMenu.enableExit(true);
    }

    public void enableGetNext(boolean enable) {
        sessionMenu.enableGetNext(enable);
    }

    public void enableRefreshTabels(boolean enable) {
        sessionMenu.enableRefreshTabels(enable);
    }

    public void enableViewPage(boolean view) {
    }

    public void endSession() {
        // Closes the visible session only when the sessions tab is current. The current CardPanel
        // panel must then be an IMSession or the cast throws, and a null tab name throws on
        // equals.
        String tab = getCurrentTab();

        if (tab.equals(sessionTabString)) {
            IMSession panel = (IMSession) CardPanel.getCurrentPanel();
            sessionsPanel.closeSession(panel.getButton());
        }
    }

    public void exit() {
        applet.exit();
    }

    public AgentManager getApplet() {
        return applet;
    }

    public String getCurrentTab() {
        return tabsView.getCurrentTab();
    }

    public Interactions getInteractionPanel() {
        return sessionsPanel;
    }

    public String getLocalUserName() {
        return applet.getLocalUserName();
    }

    public Monitoring getMonitoring() {
        return monitoringPanel;
    }

    public void getNext() {
        monitoringPanel.getNext();
    }

    public ShopperInfo getShopperInfo(Integer wcsId) {
        return monitoringPanel.getShopperInfo(wcsId);
    }

    public TabsView getTabsView() {
        return tabsView;
    }

    public void setTab(String tab) {
        tabsView.setTab(tab);
    }

    public void tabChanged(String name) {

        // Clears the flag once. Otherwise, a change to the sessions tab calls setLastButtonPressed
        // on the sessions panel.
        if (changeTabCalled)
            changeTabCalled = false;
        else if (name.equals(sessionTabString))
            sessionsPanel.setLastButtonPressed();
    }

    public void viewUrl() {
        sessionsPanel.viewUrl();
    }

}
