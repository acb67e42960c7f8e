/*
 * Draws the agent applet's control bar, with session and coworker buttons on the left and a queue
 * counter, alert icon and get-next button on the right. Each added button registers this bar as
 * its ActionListener. A click highlights that button, releases the rest and tells every registered
 * ControlBarListener through buttonTypeChanged when the kind of tab changes, then through
 * buttonPressed. setQ attaches an AgentHandler to the agent queue so queue changes run
 * refreshCustomerCount. That method reads the queue size from the monitoring live table and
 * recolours the get-next button. As a TimerListener, timeElapsed rewrites each session button's
 * elapsed time, and button widths are recomputed on every add, remove and resize.
 */
package com.ibm.commerce.collaboration.livehelp.st.wcsagent;

import com.ibm.commerce.collaboration.cc.st.common.TimerListener;
import com.ibm.commerce.collaboration.livehelp.st.commerce.contactmanager.Agent;
import com.ibm.commerce.collaboration.livehelp.st.commerce.contactmanager.event.AgentAdapter;
import com.ibm.commerce.collaboration.livehelp.st.commerce.contactmanager.event.AgentEvent;
import com.ibm.commerce.collaboration.livehelp.st.commerce.contactmanager.event.AgentListener;
import com.ibm.commerce.collaboration.livehelp.st.diagnostics.STDiagnostics;
import com.ibm.commerce.collaboration.livehelp.st.gui.ControlBarEvents;
import com.ibm.commerce.collaboration.livehelp.st.gui.ControlBarListener;
import com.ibm.commerce.collaboration.livehelp.st.gui.ControlButton;
import com.ibm.commerce.collaboration.livehelp.st.gui.Icon;
import com.ibm.commerce.collaboration.livehelp.st.gui.TabListener;
import com.pelrara.sametime.util.STResourceBundle;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Vector;

/**
 * Panel which contains session buttons.
 */
public class ControlBar extends Panel implements ActionListener, TimerListener, TabListener, AgentResourceKeys
{
	public static final String COPYRIGHT = "(c) Copyright International Business Machines Corporation 1996,2006";

	private static STDiagnostics DIAGNOSTICS = STDiagnostics.createDiagnostics("ControlBar");	//$NON-NLS-1$

	/**
	 * Session limit used when the applet's value throws NumberFormatException.
	 */
	private static final int DEFAULT_MAX = 7;


	/**
	 * Number of session buttons currently shown.
	 */
	private int customerBeingServed = 0;


	/**
	 * Cleared when get-next is pressed or the queue is refreshed, and set again once a session
	 * button is added.
	 */
	private boolean actionFinished = true;

	private Object[] customerOnlines = { "0" }; //$NON-NLS-1$
	/**
	 * Session and coworker ControlButtons in the order they were added; both lists drive layout
	 * sizing and click handling.
	 */
	private Vector sessions = new Vector();
	private Vector coworkers = new Vector();
	private Vector listeners = new Vector();
	/**
	 * Holds the tab kind last reported to listeners; actionPerformed compares it by reference, not
	 * with equals.
	 */
	private String currentTab = new String("");

	private Panel sessionsPanel = new Panel();
	private Panel coworkersPanel = new Panel();
	private Panel buttonsPanel = new Panel();

	public Panel queuePanel = new Panel();
	public Panel upPanel = new Panel();
	public Panel downPanel = new Panel();
	private Panel labelsPanel = new Panel();


	private Label queueSizeLabel1 = null;
	private Label queueSizeLabel2 = null;
	private Button getNextButton = null;
	public AgentManager applet = null;
	private AgentListener agentListener = null;

	private Agent agentQueue = null;
	private FontMetrics fontMetrics = null;

	private STResourceBundle resourceBundle = null;

	private Dialog alertDialog = null;

        private int maximumCustomer = DEFAULT_MAX;
        /**
         * Queue size seen on the previous refresh, used to detect the change from empty to
         * non-empty.
         */
        private int lastNumberOnQueue = 0;
        private int numberOnQueue = 0;
	/**
	 * Cleared when the queue goes from empty to non-empty; while false, and the agent serves its
	 * own queue, the get-next button is highlighted.
	 */
	private boolean buttonPressed = false;
	private Icon icon = null;
 
	/**
	 * One constraints object is reused for every add. GridBagLayout copies the constraints when a
	 * component is added, so later changes do not affect components already placed.
	 */
	private GridBagConstraints gbc = new GridBagConstraints();
	/**
	 * Keeps the initial insets object, because later steps assign new Insets to gbc.insets rather
	 * than changing this one.
	 */
	private Insets OriginalInsets = gbc.insets;

	/**
	 * Two-pixel-wide etched divider whose height follows the bar's font.
	 */
	static class Separator extends Component {

		final ControlBar controlBar;


		Separator(ControlBar bar) {
			controlBar = bar;
		}

		public Dimension getPreferredSize() {
			return getMinimumSize();
		}

		public Dimension getMinimumSize() {
			// Same height rule as the bar, three text lines plus 11 pixels; a font height of 15
			// gives 56. It relies on fontMetrics, which the constructor sets before it creates the
			// separator.
			return new Dimension(2, controlBar.fontMetrics.getHeight()*3 + 11);
		}

		public void paint(Graphics graphics) {

			super.paint(graphics);
			graphics.setColor(SystemColor.controlShadow);
			// A shadow line at x=0 and a highlight line at x=1 from y=1 to height-2 give the
			// engraved look.
			graphics.drawLine(0,1,0,getSize().height -2);

			graphics.setColor(SystemColor.controlLtHighlight);
			graphics.drawLine(1,1,1,getSize().height -2);
		}
	}
	/**
	 * Only the queue-changed event is handled; it triggers a full recount.
	 */
	class AgentHandler extends AgentAdapter {


		public AgentHandler() {}

		public void customerQueueChanged(AgentEvent agentEvent) {
			refreshCustomerCount();
		}
	}
	
	/**
	 * Get-next asks the monitoring view to start a live chat and marks the action unfinished.
	 */
	class GetNextHandler implements ActionListener {
        public void actionPerformed(ActionEvent event) {
			applet.getMonitoringType();
			actionFinished = false;
			ViewsPanel viewspanel = applet.getviewsPanel();
			Monitoring monitoring = viewspanel.getMonitoring();
			
			monitoring.liveChat(true);
		}
	}
	
	/**
	 * Constructs a ControlBar instance.
	 *
	 * @param applet The
	 * {@link com.ibm.commerce.collaboration.livehelp.st.wcsagent.AgentManager agent manager} which loaded
	 * this panel.
	 * @param resBundle A string bundle of UI labels.
	 * @see com.ibm.commerce.collaboration.livehelp.st.wcsagent.AgentManager
	 */
	public ControlBar(AgentManager applet, STResourceBundle resBundle) {
		this.applet = applet;
		// The font must be set before fontMetrics is read, because sizing and the Separator depend
		// on it.
		setFont(applet.getFont());
		
		fontMetrics = getFontMetrics(getFont());
		
		URL iconURL = null;

		DIAGNOSTICS.traceOutput("Control Bar Constructor"); //$NON-NLS-1$

		resourceBundle	= resBundle;

		// If the applet's limit throws NumberFormatException, the default of 7 is restored.
		try {
			maximumCustomer = applet.getSessionLimit();
		} catch(NumberFormatException nfe) {
			nfe.printStackTrace();
			maximumCustomer = DEFAULT_MAX;
		}

		setLayout(new BorderLayout());
		setBackground(new Color(90,126,220));
	
		buttonsPanel.setLayout(new FlowLayout(FlowLayout.LEFT,3,0));
		
		buttonsPanel.add(sessionsPanel);
		buttonsPanel.add(coworkersPanel);
		
		buttonsPanel.setBackground(new Color(90,126,220));
		
		add("West", buttonsPanel);

		
		String aLabelString = resBundle.getProperty("ControlBarQueueSizeLabel", "VALUE NOT FOUND"); //$NON-NLS-1$

		queueSizeLabel1	= new Label(aLabelString);

		// The icon image is resolved against the applet code base; on a malformed URL, iconURL
		// stays null and Icon receives null.
		try{
			iconURL = new URL(applet.getCodeBase(), "images/person_icon.gif");
		}catch(MalformedURLException e){
			e.printStackTrace();
		}
		icon = new Icon(iconURL);
		// The count starts at 0, shown right-aligned as seven spaces and "0".
		queueSizeLabel2	= new Label(getNumberString());
		
		getNextButton = new Button(resBundle.getProperty("ControlBarGetNextButton", "VALUE NOT FOUND"));

		// Stays disabled until refreshCustomerCount finds customers in the agent's own queue.
		getNextButton.setEnabled(false);

		queuePanel.setLayout(new GridBagLayout());
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.gridwidth = 1;
		// The separator spans both rows of column 0 and stretches vertically.
		gbc.gridheight = 2;
		gbc.fill = GridBagConstraints.VERTICAL;
		gbc.anchor = GridBagConstraints.EAST;
		queuePanel.add(new Separator(this),gbc);

		upPanel.setLayout(new GridBagLayout());
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		gbc.fill = GridBagConstraints.NONE;
		gbc.anchor = GridBagConstraints.EAST;
		upPanel.add(queueSizeLabel1,gbc);

		gbc.gridx = 1;
		gbc.gridy = 0;
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.anchor = GridBagConstraints.WEST;
		upPanel.add(queueSizeLabel2,gbc);

		downPanel.setLayout(new GridBagLayout());
		gbc.gridx = 0;
		gbc.gridy = 1;
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		gbc.insets = new Insets(0,2,1,1);
		gbc.fill = GridBagConstraints.NONE;
		gbc.anchor = GridBagConstraints.NORTHEAST;
		// The icon stays hidden until the queue first becomes non-empty.
		icon.setVisible(false);
		downPanel.add(icon,gbc);

		gbc.gridx = 1;
		gbc.gridy = 1;
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		gbc.insets = new Insets(0,0,1,1);
		gbc.fill = GridBagConstraints.NONE;
		gbc.anchor = GridBagConstraints.NORTH;
		downPanel.add(getNextButton,gbc);

		gbc.gridx = 1;
		gbc.gridy = 0;
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		gbc.insets = new Insets(1,2,0,2);
		gbc.fill = GridBagConstraints.NONE;
		gbc.anchor = GridBagConstraints.NORTHEAST;
		// upPanel (label and count) sits at column 1 row 0 and downPanel (icon and button) at
		// column 1 row 1, both to the right of the separator.
		queuePanel.add(upPanel,gbc);

		gbc.gridx = 1;
		gbc.gridy = 1;
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		gbc.insets = new Insets(0,2,1,2);
		gbc.fill = GridBagConstraints.NONE;
		gbc.anchor = GridBagConstraints.NORTH;
		queuePanel.add(downPanel,gbc);

		getNextButton.addActionListener(new GetNextHandler());
		queuePanel.setBackground(new Color(94,219,94));
		add("East", queuePanel);
		
		// With no buttons yet this resizes nothing.
		recalculateButtonsSize();
		validate();
		
	}

	/**
	 * Called from an external class to handle whether a particular panel
	 * should be visible or not. Particular button's color will be changed
	 * also.
	 */
	public void actionPerformed(ActionEvent event) {
		
		DIAGNOSTICS.traceOutput("actionPerformed()"); //$NON-NLS-1$
		
		String tab = ""; //$NON-NLS-1$

		// The clicked session button gets black text on light grey and the others are released. If
		// the source is in neither list, tab stays "".
		for(int i = 0; i < sessions.size(); i++) {
			ControlButton button = (ControlButton) sessions.elementAt(i);
			if(button != event.getSource()) {
				button.setPressed(false);
			}
			else {
				tab = "Session"; //$NON-NLS-1$
				button.changeFontColor(Color.black);
				button.setColor(Color.lightGray);
			}
		}

		for(int i = 0; i < coworkers.size(); i++) {
			ControlButton button = (ControlButton) coworkers.elementAt(i);
			if (button != event.getSource()) {
				button.setPressed(false);
			}
			else {
				tab = "Coworkers"; //$NON-NLS-1$
				// Clicking a coworker button clears the second entry of its label array.
				String[] str = button.getLabel();
				str[1] = "";
				button.setLabel(str);
			}
		}
		// tab always holds one of the literals "", "Session" or "Coworkers", so reference
		// inequality detects a change. The first click always counts as a change because
		// currentTab starts as a distinct String object.
		if (tab != currentTab) {
			new ControlBarEvents(event.getSource(), 1, tab);
			for(int i = 0; i < listeners.size(); i++) {
				ControlBarListener listener = (ControlBarListener) listeners.elementAt(i);
				currentTab = tab;
				listener.buttonTypeChanged((ControlButton) event.getSource(),tab);
			}
		}
		// buttonPressed goes to every listener on every click, after any buttonTypeChanged calls.
		for(int i = 0; i < listeners.size(); i++) {
			ControlBarListener listener = (ControlBarListener) listeners.elementAt(i);
			currentTab = tab;
			listener.buttonPressed((ControlButton) event.getSource(),currentTab);
		}
	}

	synchronized public void addControlBarListener(ControlBarListener listener) {
		DIAGNOSTICS.traceOutput("addControlBarListener()"); //$NON-NLS-1$
		listeners.addElement(listener);
	}

	public void addCoworkerButton(ControlButton button) {
		DIAGNOSTICS.traceOutput("addCoworkerButton()");	//$NON-NLS-1$
		
		// This bar becomes the button's click handler, so actionPerformed sees the button as the
		// event source.
		button.addActionListener(this);
		
		coworkers.addElement(button);
		
		coworkersPanel.add(button);
		
		// Widths are recomputed before the layout passes so they use the new button count.
		recalculateButtonsSize();
		doLayout();
		buttonsPanel.doLayout();
		coworkersPanel.doLayout();

		for(int i = 0; i < listeners.size(); i++) {
			ControlBarListener listener = (ControlBarListener) listeners.elementAt(i);
			// Type code 2 marks coworker buttons in listener calls; session buttons use 1.
			listener.buttonAdded(button, 2);
		}
	}

	public void addSessionButton(ControlButton button) {

		DIAGNOSTICS.traceOutput("addSessionButton()"); //$NON-NLS-1$

		// Counts served customers; removeSessionButton decrements it.
		customerBeingServed++;
		
		button.addActionListener(this);
		
		sessions.addElement(button);
		
		sessionsPanel.add(button);

		recalculateButtonsSize();
		doLayout();
		buttonsPanel.doLayout();
		sessionsPanel.doLayout();

		for(int i = 0; i < listeners.size(); i++) {
			ControlBarListener listener = (ControlBarListener) listeners.elementAt(i);
			listener.buttonAdded(button, 1);
		}
		// Marks the get-next or queue action complete once the new session's button exists.
		actionFinished = true;


	}

	public void drawLightRaisedRect(Graphics graphics, Dimension dimension, boolean fill, Color color) {
		drawLightRaisedRect(graphics, new Rectangle(dimension), fill, color);
	}

	/**
	 * Fills with the given colour, or SystemColor.control when the colour is null. It then draws a
	 * highlight outline and shadow lines on the right and bottom edges to give a raised look.
	 */
	public void drawLightRaisedRect(Graphics graphics, Rectangle rectangle, boolean fill, Color color) {
		if (fill) {
			if (color == null) {
				graphics.setColor(SystemColor.control);
			} else {
				graphics.setColor(color);
			}
			graphics.fillRect(rectangle.x, rectangle.y, rectangle.width, rectangle.height);
		}
		graphics.setColor(SystemColor.controlLtHighlight);
		graphics.drawRect(rectangle.x, rectangle.y, rectangle.width, rectangle.height);
		graphics.setColor(SystemColor.controlShadow);
		graphics.drawLine(rectangle.x + rectangle.width - 1, rectangle.y, rectangle.x + rectangle.width - 1, rectangle.y + rectangle.height - 1);
		graphics.drawLine(rectangle.x, rectangle.y + rectangle.height - 1, rectangle.x + rectangle.width - 1, rectangle.y + rectangle.height - 1);
	}

	public void exit() {
		DIAGNOSTICS.traceOutput("exit()");	//$NON-NLS-1$
	}

	public com.ibm.commerce.collaboration.livehelp.st.commerce.contactmanager.Agent getAgentQueue() {

		DIAGNOSTICS.traceOutput("getAgentQueue()");	//$NON-NLS-1$

		return this.agentQueue;
	}

	public int getCoworkersBtnCount() {

		DIAGNOSTICS.traceOutput("getCoworkersBtnCount()");	//$NON-NLS-1$

		return coworkers.size();
	}

	public Dimension getMinimumSize() {
		// Keeps the current width; the height fits three text lines plus 11 pixels, matching the
		// Separator.
		return new Dimension(getSize().width, fontMetrics.getHeight()*3 + 11);
		
	}
	public Button getNextButton() {
		return this.getNextButton;
	}

	// Right-aligns the queue size in an eight character field.
	private String getNumberString() {
		// For 42, the padded string "        42" is cut to its last eight characters, "      42";
		// values of eight or more digits are returned unchanged.
		String sNumber = new StringBuffer(String.valueOf(numberOnQueue)).toString();
		if(sNumber.length()<8) {
			sNumber = new StringBuffer("        ").append(sNumber.trim()).toString();
			sNumber = sNumber.substring(sNumber.length()-8);
		}
		return sNumber;
	}
     
	public Dimension getPreferredSize() {
		return getMinimumSize();
	}

	public int getSessionsBtnCount() {

		DIAGNOSTICS.traceOutput("getSessionsBtnCount()"); //$NON-NLS-1$

		return sessions.size();
	}


	private void recalculateButtonsSize() {
		// Sessions and coworkers share the width left of the queue panel equally.
		int numButtons = sessions.size() + coworkers.size();
		
		if(numButtons != 0) {
			int panelSize = getSize().width - queuePanel.getSize().width;
			// Each button gets (bar width - queue width - 20) divided by the button count, capped
			// at 80. For example, 600, 200 and 3 buttons give 126, capped to 80, while 10 buttons
			// give 38. Before the bar has a size the result can be negative.
			int newWidth = (panelSize - 20)/ numButtons;
			if (newWidth > 80)
				newWidth = 80;
			Dimension newSize = new Dimension(newWidth, 30);
			for(int i = 0; i < sessions.size(); i++) {
				((ControlButton)sessions.elementAt(i)).setSize(newSize);
			}
			for(int i = 0; i < coworkers.size(); i++) {
				((ControlButton)coworkers.elementAt(i)).setSize(newSize);
			}
		}
	}

	/**
	 * Updates the queue size display and the get-next button; called when
	 * the customer queue changes.
	 */
	public void refreshCustomerCount(){
	    
		DIAGNOSTICS.traceOutput("refreshCustomerCount()");
		// The return value is not used.
		applet.getMonitoringType();
		
		boolean bMyQueue = applet.getQueueConfig().isInMyQueue();
		actionFinished = false;
		ViewsPanel viewspanel = applet.getviewsPanel();
		Monitoring monitoring = viewspanel.getMonitoring();
		// The count comes from the monitoring live table's row count, not from the queue event.
		numberOnQueue = monitoring.liveTable.getRowCount();
		queueSizeLabel2.setText(getNumberString());
	
		// Only the change from empty to non-empty beeps, shows the icon and re-arms the highlight.
		if(lastNumberOnQueue == 0 && numberOnQueue>0) {
			icon.setVisible(true);
			getToolkit().beep();
			buttonPressed = false;
		}

		// There are three states. An empty queue gives a grey, disabled button. A non-empty own
		// queue not yet pressed gives a blue, enabled button. In any other case the button is grey
		// and enabled only for the agent's own queue.
		if(numberOnQueue == 0) {
			
			getNextButton().setBackground(Color.lightGray);
			getNextButton().setForeground(Color.black);
			getNextButton().setEnabled(false);
			icon.setVisible(false);
			
		} else if(!buttonPressed && bMyQueue) {
			
			
			getNextButton().setBackground(new Color(63,63,157));
			getNextButton().setForeground(Color.white);
			getNextButton().setEnabled(bMyQueue);
			
			
		} else {
			
			getNextButton().setBackground(Color.lightGray);
			getNextButton().setForeground(Color.black);
			getNextButton().setEnabled(bMyQueue);
			
		}

		upPanel.validate();
		queuePanel.validate();
		validate();
		// Stored after the checks so the next call can detect the next change from empty.
		lastNumberOnQueue = numberOnQueue;
	}

	synchronized public void removeControlBarListener(ControlBarListener listener) {
		listeners.removeElement(listener);
	}

	public void removeCoworkerButton(ControlButton button)	{
		coworkers.removeElement(button);
		coworkersPanel.remove(button);
		recalculateButtonsSize();
		doLayout();
		buttonsPanel.doLayout();
		coworkersPanel.doLayout();

		for (int i = 0; i < listeners.size(); i++) {
			ControlBarListener listener = (ControlBarListener) listeners.elementAt(i);
			listener.buttonRemoved(button, 2);
		}
	}

	public void removeQ(com.ibm.commerce.collaboration.livehelp.st.commerce.contactmanager.Agent aQueue) {

		DIAGNOSTICS.traceOutput("removeQ()");	//$NON-NLS-1$

		// Detaches the handler that setQ created for the queue it is given; the queue labels are
		// then dropped.
		this.agentQueue = aQueue;
		this.agentQueue.removeAgentListener(agentListener);
		getNextButton.setEnabled(false);
		this.queueSizeLabel1 = null;
		this.queueSizeLabel2 = null;
		this.recalculateButtonsSize();
		invalidate();
		validate();
		repaint();
	}

	public void removeSessionButton(ControlButton button) {

		// Mirrors addSessionButton; listeners are told with type code 1.
		customerBeingServed--;
		
		sessions.removeElement(button);
		
		sessionsPanel.remove(button);
		
		recalculateButtonsSize();
		doLayout();
		buttonsPanel.doLayout();
		sessionsPanel.doLayout();
		for(int i = 0; i < listeners.size(); i++) {
			ControlBarListener listener = (ControlBarListener) listeners.elementAt(i);
			listener.buttonRemoved(button, 1);
		}
	}
	
	public void resetAllButtons() {
		// Releases session buttons only; coworker buttons keep their state.
		for (int i = 0; i < sessions.size(); i++)
		{
			ControlButton button = (ControlButton) sessions.elementAt(i);
			
			DIAGNOSTICS.traceOutput("resetAllButtons:setPressed(false)");
			
			button.setPressed(false);
		}
	}

	public void setBounds(int x, int y, int width, int height) {
		super.setBounds(x, y, width, height);
		// Button widths depend on the bar width, so every resize recomputes them.
		recalculateButtonsSize();
	}

	/**
	 * Selects a button without notifying listeners. Other session buttons are recoloured white on
	 * navy if isTurn() is true, otherwise black on light grey.
	 */
	public void setButtonPressed(ControlButton buttonPressed) {
		for(int i = 0; i < sessions.size(); i++) {
			ControlButton button = (ControlButton) sessions.elementAt(i);
			if (button != buttonPressed) {
				
				DIAGNOSTICS.traceOutput("actionPerformed:setPressed(false)");
				
				button.setPressed(false);
				if(button.isTurn()) {
					button.changeFontColor(Color.white);
					button.setColor(new Color(0,0,128));
				}
				else {
					button.changeFontColor(Color.black);
					button.setColor(Color.lightGray);
				}
			}
			else {
				button.changeFontColor(Color.black);
				button.setColor(Color.lightGray);
				button.setPressed(true);
			}
		}
		for (int i = 0; i < coworkers.size(); i++) {
			ControlButton button = (ControlButton) coworkers.elementAt(i);
			if (button != buttonPressed) {
				button.setPressed(false);
			}
			else {
				// As with a click, selecting a coworker button clears the second entry of its
				// label.
				String[] str = button.getLabel();
				str[1] = "";
				button.setLabel(str);
				button.setPressed(true);
			}
		}
	}
	public void setQ(Agent q) {

		DIAGNOSTICS.traceOutput("setQ()");	//$NON-NLS-1$

		agentQueue = q;
		// The queue gets a fresh handler, which removeQ later detaches; the handler is registered
		// before ready() is called.
		agentListener = new AgentHandler();
		agentQueue.addAgentListener(agentListener);
		q.ready();

	}

	/**
    * Records the current tab and releases all buttons when the monitoring
    * tab is shown.
    */

	public void tabChanged(String tab) {
		currentTab = tab;
		// The match ignores case. Any other tab name is only recorded.
		if (tab.equalsIgnoreCase("Monitoring")) { //$NON-NLS-1$
			for(int i=0; i < sessions.size(); i++) {
				ControlButton button = (ControlButton) sessions.elementAt(i);
				button.setPressed(false);
			}
			for (int i = 0; i < coworkers.size(); i++) {
				ControlButton button = (ControlButton) coworkers.elementAt(i);
				button.setPressed(false);
			}
		}

	}

	public void timeElapsed() {
		if(this.sessions.size() > 0) {
			for(int i = 0; i < sessions.size(); i++) {
				ControlButton button = (ControlButton) sessions.elementAt(i);
				// Milliseconds since the button's last time become whole seconds; 125000 ms gives
				// 125.
				long timeStamp = (System.currentTimeMillis() - button.getLastTime())/1000;
				String[] label = button.getLabel();
				// The first two label entries are kept and the third is replaced with the
				// formatted timer, so each label needs at least two entries.
				button.setLabel(new String[] {label[0], label[1], applet.getFormatedTimer(timeStamp)});
				this.validate();
			}
		}
	}
}
