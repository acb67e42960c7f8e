/*
 * Builds the read-only cart table shown inside the shopper info panel. The constructor only stores
 * the resource bundle and customer ID. getCartTable then reads five localized column titles and
 * creates a table sized from its header height. It widens each column to fit its title, turns off
 * selection and grid lines, and adds one fixed row of five string values.
 */
package com.ibm.commerce.collaboration.livehelp.st.wcsagent;

import com.ibm.commerce.collaboration.livehelp.st.diagnostics.STDiagnostics;
import com.pelrara.sametime.guiutils.sttable.StTableC;
import com.pelrara.sametime.util.STResourceBundle;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Panel;

/**
  * Implements the cart table panel in the shopper info
  * panel.
  *
  */

public class StCart extends Panel implements AgentResourceKeys
	{
		public static final String COPYRIGHT = "(c) Copyright International Business Machines Corporation 1996,2006";
		
		int customerID;
		
		String description;
		int skuNo;
		int quantity;
		double price;
		String status;
		
		
		/**
		 * Titles are measured in plain 12-point Dialog, so the column widths set in getCartTable
		 * follow this font rather than the table's own font.
		 */
		private FontMetrics fontMetrics = this.getFontMetrics(new Font("Dialog", Font.PLAIN, 12));
			
		private static STDiagnostics diagnostics = STDiagnostics.createDiagnostics("StCart");
		
		StTableC cartTable = null;
		
		private STResourceBundle resourceBundle;
		
		public StCart(STResourceBundle resourceBundle, int customerID) 
		{
			this.resourceBundle = resourceBundle;
			this.customerID = customerID;
		}
	
		
	public StTableC getCartTable()
		{
					diagnostics.traceOutput("In getCartTable");
			String[] VisitorDataTitles = 
			{
				resourceBundle.getProperty("IMSessionShoppingCartDescription",	"VALUE NOT FOUND"),
				resourceBundle.getProperty("IMSessionShoppingCartSKU",			"VALUE NOT FOUND"),
				resourceBundle.getProperty("IMSessionShoppingCartQuantity",		"VALUE NOT FOUND"),
				resourceBundle.getProperty("IMSessionShoppingCartPrice",			"VALUE NOT FOUND"),
				resourceBundle.getProperty("IMSessionShoppingCartStatus",			"VALUE NOT FOUND")
			};

			// Every call creates a new table and stores it in cartTable. The overridden size is
			// 100 wide and four header heights plus 3 tall; for example, a 20-pixel header gives
			// 83. Because it reads the cartTable field rather than this, the size follows the
			// table stored by the latest call.
			cartTable = new StTableC(VisitorDataTitles)
			{
				  public Dimension getPreferredSize() 
					{
						return new Dimension(100, (cartTable.getTableHeader().getPreferredSize().height * 4) + 3);
					} 	// get preferredSize
			};	// new StTableC

			cartTable.setShowHorizontalLines(false);
			cartTable.setShowVerticalLines(false);
				
			for (int i = 0; i < VisitorDataTitles.length; i++) 
				{
					// getColumn finds each column by its title, and the width is the title's pixel
					// width plus 3; for example, a 60-pixel title gives 63.
					cartTable.getColumn(VisitorDataTitles[i]).setPreferredWidth(fontMetrics.stringWidth(VisitorDataTitles[i]) + 3);
				} // for
						
				cartTable.setSelectionAllowed(false);
					
					try
						{
						// The row array has one slot per title, and all five values are strings.
						// Any exception while adding the row is logged, and the table is still
						// returned.
						Object [] visitorsData =  new Object[VisitorDataTitles.length];


							visitorsData[0] = "ThinkPad t20";
							visitorsData[1] = "12345";
							visitorsData[2] = "1";
							visitorsData[3] = "1399.99";
							visitorsData[4] = "Delivered";
							
							cartTable.addRow(visitorsData);


						} 
					catch(Exception e)
						{
							diagnostics.exceptionOutput("getCartTable ", e);
						}	
				return cartTable;
		}
	
	}
