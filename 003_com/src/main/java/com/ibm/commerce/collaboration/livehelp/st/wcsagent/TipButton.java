/*
 * AWT button that supplies a fixed tooltip text through the DBToolTip interface and registers
 * itself with the shared tooltip manager when it is created.
 */
package com.ibm.commerce.collaboration.livehelp.st.wcsagent;

import com.ibm.commerce.collaboration.livehelp.st.guiutils.tooltip.DBToolTip;
import com.ibm.commerce.collaboration.livehelp.st.guiutils.tooltip.DBToolTipManager;

import java.awt.Button;
import java.awt.Component;
import java.awt.Point;

public class TipButton extends Button implements DBToolTip
	{
		public static final String COPYRIGHT = "(c) Copyright International Business Machines Corporation 1996,2006";
		
		//this is a Tip Button
		
		private String tip = new String ("");
		
		public TipButton(String text, String tip)
			{
				super (text);
				// Registration happens before the tip is stored, so until the next line runs the
				// field still holds the empty initial string.
				DBToolTipManager.getSharedInstance().addToolTip(this);
				this.tip = tip;
			}
	
	
		public void setTip(String tip)
			{
	
			}
	
		public Component getComponent()
			{
				return this;
			}
	
	
		public Component getDisplayComponent()
			{
				return this;
			}
	
	
		public void setIsHoverBased(boolean is_hover_based)
			{
	
			}
	
		public boolean isHoverBased()
			{
				// Always reports hover-based tooltips.
				return true;
			}
	
		public void setToolTipText(String tooltip)
			{
	
			}
	
		public String getToolTipText(Point location)
			{
				// Returns the tip given to the constructor, whatever the pointer location.
				return this.tip;
			}
	}
