/*
 * Custom-painted AWT button that shows a multi-line label, draws itself raised or sunken, and
 * sends an ActionEvent to registered listeners on a mouse press or on release of Space or Enter.
 * Painting is double-buffered into an off-screen image that is rebuilt when the size changes. The
 * isPressed and isTurn flags, set through setPressed and setTurn, choose the bevel, colors and the
 * second label line. That line comes from the resource bundle, so setSTResourceBundle must be
 * called before setTurn or before a pressed button paints. The class also acts as its own tooltip
 * source.
 */
package com.ibm.commerce.collaboration.livehelp.st.gui;

import com.ibm.commerce.collaboration.livehelp.st.guiutils.tooltip.DBToolTip;
import com.ibm.commerce.collaboration.livehelp.st.wcsagent.AgentResourceKeys;
import com.pelrara.sametime.util.STResourceBundle;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.util.Vector;

public class ControlButton extends Component
                           implements DBToolTip,AgentResourceKeys, FocusListener, KeyListener
{

    /**
     * Null until setSTResourceBundle; setTurn and painting in the pressed state read from it.
     */
    private STResourceBundle resourceBundle=null;
	/**
	 * One entry per text line. fireEvent uses entry 0 as the command, and paint and setTurn
	 * overwrite entry 1, so at least two entries are needed. getLabel returns this same array and
	 * setLabel stores the caller's array, so edits are shared.
	 */
	private String[] label = null;
	private boolean isPressed = false;
	/**
	 * Reused across paints; imageDimension records the size it was made for, and fitText measures
	 * against that width.
	 */
	private Image offScreenImage = null;
	private Graphics offScreenGraphics = null;
	private Dimension imageDimension = new Dimension(0, 0);
	private Color color = SystemColor.control;
	private Vector listeners = new Vector();
	//tool tip variable
	private String m_tip = "";
	/**
	 * Set at construction and refreshed only by setTime.
	 */
	private long m_lastTime = System.currentTimeMillis();
	private Color fontColor = SystemColor.controlText;
	boolean isTurn = false;    
	boolean onFocus = false;

	public ControlButton(String[] text) {
		label = text;
		// Enabling mouse events lets processMouseEvent receive presses without a registered
		// MouseListener.
		enableEvents(AWTEvent.MOUSE_EVENT_MASK);
		addFocusListener(this);
		addKeyListener(this);
	}

	public synchronized void addActionListener(ActionListener l) {
		listeners.addElement(l) ;
	}
	
	public void changeFontColor(Color newColor) {
		fontColor = newColor;
	}	

	/**
	 * Two rectangles offset by one pixel give the etched line; the optional fill sits 2 pixels
	 * inside and uses the control color when fillColor is null.
	 */
	private void drawEtchedRect(Graphics g, Rectangle rect, boolean fillRect, Color fillColor) {

		g.setColor(SystemColor.controlShadow);	
		g.drawRect(rect.x, rect.y, rect.width - 2, rect.height - 2);
		g.setColor(SystemColor.controlLtHighlight);
		g.drawRect(rect.x + 1, rect.y + 1, rect.width - 2, rect.height - 2);

		if (fillRect) {
    		if (fillColor == null)
        		g.setColor(SystemColor.control);
       		else
            	g.setColor(fillColor);
	    	g.fillRect(rect.x + 2, rect.y + 2, rect.width - 4, rect.height - 4);
		}
	}

	/**
	 * Lighter colors on the top and left edges and darker ones on the bottom and right make the
	 * face look raised; the fill stays 2 pixels inside the border.
	 */
	private void drawRaisedRect(Graphics g, Rectangle rect, boolean fillRect, Color fillColor) {

   		g.setColor(SystemColor.controlLtHighlight);	
    	g.drawLine(rect.x, rect.y, rect.x, rect.y + rect.height - 2);
    	g.drawLine(rect.x + 1, rect.y, rect.x + rect.width - 2, rect.y);
    	
    	g.setColor(SystemColor.controlHighlight);	
    	g.drawLine(rect.x + 1, rect.y + 1, rect.x + 1, rect.y + rect.height - 3);
    	g.drawLine(rect.x + 2, rect.y + 1, rect.x + rect.width - 3, rect.y + 1);
    	
    	g.setColor(SystemColor.controlShadow);	
    	g.drawLine(rect.x + rect.width - 2, rect.y + 1, rect.x + rect.width - 2, rect.y + rect.height - 2);
    	g.drawLine(rect.x + rect.width - 3, rect.y + rect.height - 2, rect.x + 1, rect.y + rect.height - 2);
    	
    	g.setColor(SystemColor.controlDkShadow);	
    	g.drawLine(rect.x + rect.width - 1, rect.y, rect.x + rect.width - 1, rect.y + rect.height - 1);
    	g.drawLine(rect.x + rect.width - 2, rect.y + rect.height - 1, rect.x, rect.y + rect.height - 1);

    	if (fillRect) {
    		if (fillColor == null)
        		g.setColor(SystemColor.control);
       		else
            	g.setColor(fillColor);
	    	g.fillRect(rect.x + 2, rect.y + 2, rect.width - 4, rect.height - 4);
	    }  			
    }

	/**
	 * The reverse of drawRaisedRect, with dark top and left edges and light bottom and right
	 * edges, so the face looks pushed in.
	 */
	private void drawSunkenRect(Graphics g, Rectangle rect, boolean fillRect, Color fillColor) {

		g.setColor(SystemColor.controlShadow);	
    	g.drawLine(rect.x, rect.y, rect.x, rect.y + rect.height - 1);
    	g.drawLine(rect.x + 1, rect.y, rect.x + rect.width - 1, rect.y);
    	
    	g.setColor(SystemColor.controlDkShadow);	
    	g.drawLine(rect.x + 1, rect.y + 1, rect.x + 1, rect.y + rect.height - 2);
    	g.drawLine(rect.x + 2, rect.y + 1, rect.x + rect.width - 2, rect.y + 1);
    	
    	g.setColor(SystemColor.controlHighlight);	
    	g.drawLine(rect.x + rect.width - 2, rect.y + 2, rect.x + rect.width - 2, rect.y + rect.height - 3);
    	g.drawLine(rect.x + rect.width - 2, rect.y + rect.height - 2, rect.x + 2, rect.y + rect.height - 2);
    	
    	g.setColor(SystemColor.controlLtHighlight);	
    	g.drawLine(rect.x + rect.width - 1, rect.y + 1, rect.x + rect.width - 1, rect.y + rect.height - 1);
    	g.drawLine(rect.x + rect.width - 2, rect.y + rect.height - 1, rect.x + 1, rect.y + rect.height - 1);
    
    	if (fillRect) {
    		if (fillColor == null)
        		g.setColor(SystemColor.control);
       		else
            	g.setColor(fillColor);
	    	g.fillRect(rect.x + 2, rect.y + 2, rect.width - 4, rect.height - 4);
	    }  			
    }
    
	/**
	 * Being synchronized like the add and remove methods keeps the listener list from changing
	 * during dispatch; the event uses id 0 and label[0] as its command.
	 */
	private synchronized void fireEvent() {
		ActionEvent ae = new ActionEvent(this, 0, label[0]);		
		for(int i= 0; i < listeners.size(); i++) {
			ActionListener l = (ActionListener)listeners.elementAt(i);
			l.actionPerformed(ae);
		}		
	}

	/**
	 * If the text is too wide, one character at a time is dropped until the text plus "..." fits
	 * in width minus 2. With a width of 50 the limit is 48, so 60-pixel text is cut back until,
	 * for example, "Cust..." measures 48 or less. If nothing fits, the result is "..." alone.
	 */
	private String fitText(String text, FontMetrics fm) {
		String tempText = text;
		if(fm.stringWidth(tempText) > imageDimension.width - 2) {
			while(tempText.length() > 0 && fm.stringWidth(tempText + "...") > imageDimension.width - 2) {
				tempText = tempText.substring(0, tempText.length()-1);
			}
			tempText = tempText + "...";
			return tempText;
		}
		return tempText;
	}
	
	public void focusGained(FocusEvent event)
	{
		onFocus = true;
		repaint();
	}
	
	public void focusLost(FocusEvent event)
	{
		onFocus = false;
		repaint();
	}
	
	public Color getColor() { return color; }

	/**
	* Tool tip method to return the component then it is displayed on
	*/
	public Component getComponent() {
		return this;
	}

	/**
	* Tool tip method to return component to calculate the location
	* of the popup
	*/
	public Component getDisplayComponent() {
		return this;
	}
	
	public String[] getLabel() { return label; }

	public long getLastTime() {
		return m_lastTime;
	}

	public java.awt.Dimension getMinimumSize() {
		return getPreferredSize();
	}

	/**
	 * Keeps the current width and asks for room for three text lines plus 3 pixels; a font height
	 * of 15 gives 48.
	 */
	public java.awt.Dimension getPreferredSize() {
		int width = 20;
		if(imageDimension.width >= 20)
			width = imageDimension.width;
		return new Dimension(this.getSize().width, getFontMetrics(getFont()).getHeight() * 3 + 3);
	}

	public String getToolTipText(Point point) {
		return m_tip;
	}

	public boolean isFocusTraversable() { return true; }
	
	public boolean isHoverBased() { return true; }
	
	public boolean isPressed() { return isPressed; }
	
	public boolean isTurn() { return isTurn; }
	
	public void keyPressed(KeyEvent event)
	{
	}
	
	public void keyReleased(KeyEvent event)
	{
		// Keyboard activation acts on release and behaves like a mouse press.
		if(event.getKeyCode() == KeyEvent.VK_SPACE || event.getKeyCode() == KeyEvent.VK_ENTER)
		{
			isPressed = true;
			fireEvent();
			repaint();
		}
		
	}
	
	public void keyTyped(KeyEvent event)
	{
		
	}
		
	public void paint(Graphics g) {
		Dimension size = getSize();
		int isPressedOffset = 0;
		// The buffer is created on the first paint and again whenever the component has been
		// resized.
		if(offScreenGraphics == null || imageDimension.width != size.width || imageDimension.height != size.height) {
			imageDimension = size;
			offScreenImage = createImage(size.width, size.height);
			offScreenGraphics = offScreenImage.getGraphics();
		}
		
		// Entry 1 is swapped for the pressed text only while drawing and restored at the end, so
		// the stored label keeps its normal text.
		String tmpLabel = label[1];
		
		if (isPressed) {
			label[1] = resourceBundle.getProperty("ControlButtonLabel3", "VALUE NOT FOUND");
			// Shifting the text and focus ring one pixel down and right adds to the pushed-in
			// look.
			isPressedOffset = 1;
		}
		paintBackground(offScreenGraphics, size);
		
		if(onFocus)
		{
			offScreenGraphics.setColor(SystemColor.controlShadow);
			offScreenGraphics.drawRect(2 + isPressedOffset, 2 + isPressedOffset, size.width - 5, size.height - 5);
		}
		offScreenGraphics.setColor(fontColor);
		FontMetrics fm = offScreenGraphics.getFontMetrics();
		for(int i = 0; i < label.length; i++) {
			String text = fitText(label[i], fm);
			// Each line is centered horizontally; line i sits at i times the font height plus the
			// ascent plus 1. With a height of 15 and an ascent of 12, the lines are at y 13, 28
			// and 43, each one pixel lower when pressed.
			offScreenGraphics.drawString(text, (size.width-fm.stringWidth(text))/2 + isPressedOffset, ((i)*fm.getHeight()) + fm.getAscent() + isPressedOffset + 1);
		}		
		
		g.drawImage(offScreenImage, 0, 0, size.width, size.height, null);
		label[1] = tmpLabel;
	}
	
	private void paintBackground(Graphics g, Dimension size) {
		if (isPressed)
        {
			drawSunkenRect(g, new Rectangle(0, 0, size.width, size.height), true, color);
		} else {
			drawRaisedRect(g, new Rectangle(0, 0, size.width, size.height), true, color);
		}		
	}

	/**
	 * Only MOUSE_PRESSED is handled. Nothing here clears isPressed; it stays set until
	 * setPressed(false) or setIsHoverBased(true).
	 */
	public void processMouseEvent(MouseEvent me) {
		if (me.getID() == MouseEvent.MOUSE_PRESSED) {
			isPressed = true;
			fireEvent();
			repaint();
			requestFocus();
		}
	}

	public synchronized void removeActionListener(ActionListener l) {
		listeners.removeElement(l);
	}

	public void setColor(Color color) {
		this.color = color;
		repaint();
	}	
	
	/**
	 * Only true has an effect, which is to release the pressed look; false does nothing.
	 */
	public void setIsHoverBased(boolean hoverBased) {
		if (hoverBased) {
			isPressed = false;
			repaint();
		}
	}
		
	public void setLabel(String[] label) { 
		this.label = label; 
		repaint();
	}		

	/**
	 * Pressed buttons always get the control background, with highlight text color when it is this
	 * button's turn. Unpressed buttons whose turn it is get the highlight background and highlight
	 * text; others get the plain control colors.
	 */
	public void setPressed(boolean pressed) {
		if(pressed) {
			if(isTurn())
			{
				changeFontColor(SystemColor.textHighlightText);

			}
			else
				changeFontColor(SystemColor.controlText);
			setColor(SystemColor.control);
			isPressed = true;
			repaint();
		} else {
			if(isTurn())
			{
				changeFontColor(SystemColor.textHighlightText);
				setColor(SystemColor.textHighlight);
			}
			else
			{
				changeFontColor(SystemColor.controlText);
				setColor(SystemColor.control);
			}
			isPressed = false;
			repaint();
		}
	}

	public void setSTResourceBundle(STResourceBundle bundle)
	{
		resourceBundle=bundle;
	}
	
	public void setTime() {
		m_lastTime = System.currentTimeMillis();
	}

	/**
	* Tool tip method to allow a component to set the text of the tool tip
	*/
	public void setToolTipText(String tip) {
		m_tip = tip;
	}
	    
	/**
	 * Rewrites entry 1 of the shared label array with the bundle's turn or no-turn text, so a
	 * bundle must be set and the label must have at least two entries.
	 */
	public void setTurn(boolean trun)
	{
		isTurn = trun;
	    if(isTurn)
    	{
    		String[] str = getLabel();
    		str[1] = resourceBundle.getProperty("ControlButtonLabel2", "VALUE NOT FOUND");
    		setLabel(str);
    	}
    	else
    	{
    		String[] str = getLabel();
			str[1]= resourceBundle.getProperty("ControlButtonLabel1", "VALUE NOT FOUND");
			setLabel(str);
    	}	
	}

}
