/*
 * Builds the read-only profile table shown inside the shopper info panel. The constructor only
 * stores the resource bundle and customer ID. getProfileTable reads two localized column titles,
 * for name and value, and creates a table whose preferred size comes from its header height. It
 * widens each column to its title width, disables selection and grid lines, and adds three fixed
 * name and value rows.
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
  * Implements the profile table panel in the shopper info
  * panel.
  *
  */

public class StProfile extends Panel implements AgentResourceKeys
	{
		public static final String COPYRIGHT = "(c) Copyright International Business Machines Corporation 1996,2006";
		
		int customerID;
		
		String description;
		int skuNo;
		int quantity;
		double price;
		String status;
		
		
		/**
		 * Titles are measured in plain 12-point Dialog, so column widths follow this font rather
		 * than the table's own font.
		 */
		private FontMetrics fontMetrics = this.getFontMetrics(new Font("Dialog", Font.PLAIN, 12));
			
		private static STDiagnostics diagnostics = STDiagnostics.createDiagnostics("StProfile");
		
		StTableC profileTable = null;
		
		private STResourceBundle resourceBundle;
		
		public StProfile(STResourceBundle resourceBundle, int customerID) 
		{
			this.resourceBundle = resourceBundle;
			this.customerID = customerID;
		}
	
		
	public StTableC getProfileTable()
		{
					diagnostics.traceOutput("In getProfileTable");
			String[] VisitorDataTitles = 
			{
				resourceBundle.getProperty("IMSessionProfileTableName",		"VALUE NOT FOUND"),
				resourceBundle.getProperty("IMSessionProfileTableValue",		"VALUE NOT FOUND"),
			};

			// Each call creates a fresh table and stores it in profileTable. Its preferred size is
			// 100 wide and four header heights plus 3 tall; for example, an 18-pixel header gives
			// 75. The height is read through the field, so it tracks whichever table the latest
			// call stored.
			profileTable = new StTableC(VisitorDataTitles)
			{
				  public Dimension getPreferredSize() 
					{
						return new Dimension(100, (profileTable.getTableHeader().getPreferredSize().height * 4) + 3);
					} 	// get preferredSize
			};	// new StTableC

			profileTable.setShowHorizontalLines(false);
			profileTable.setShowVerticalLines(false);
				
			for (int i = 0; i < VisitorDataTitles.length; i++) 
				{
					// Columns are looked up by title, and each width is the title's pixel width
					// plus 3; for example, a 40-pixel title gives 43.
					profileTable.getColumn(VisitorDataTitles[i]).setPreferredWidth(fontMetrics.stringWidth(VisitorDataTitles[i]) + 3);
				} // for
						
				profileTable.setSelectionAllowed(false);
					
					try
						{
						// Each row gets its own array sized to the title count, so the label fills
						// column 0 and the value fills column 1. The inner blocks keep the three
						// arrays in separate scopes.
						Object [] visitorsData =  new Object[VisitorDataTitles.length];


							visitorsData[0] = "First Name";
							visitorsData[1] = "Alex";
							
							profileTable.addRow(visitorsData);
							
		                     {
		                    	 Object [] visitorsData2 =  new Object[VisitorDataTitles.length];


		         				visitorsData2[0] = "Last Name";
		         				visitorsData2[1] = "Sample";
		         				
		         				profileTable.addRow(visitorsData2);
		                     }
						
		                        {
		                       	 Object [] visitorsData3 =  new Object[VisitorDataTitles.length];

		                       	 
		            				visitorsData3[0] = "Phone Number";
									visitorsData3[1] = "555-010-0000";
									
									profileTable.addRow(visitorsData3);
								}
							
						} 
					catch(Exception e)
						{
							// An exception while adding any row is logged, and the table is still
							// returned with whatever rows were added before the failure.
							diagnostics.exceptionOutput("getProfileTable ", e);
						}	
				return profileTable;
		}
	
	}
