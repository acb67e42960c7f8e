/*
 * Dialog that lets a CSR move a shopper to another queue. It lists every configured queue name,
 * and pressing Requeue maps the chosen name back to a queue id and sends it. The two constructors
 * choose the send route: one takes the live table and picks the shopper from its selected row, and
 * the other takes a shopper and an Im directly. changeQueue uses the table route whenever
 * _liveTable is set, and otherwise the Im route. Cancel and the close box dispose the dialog, and
 * Requeue does too unless the name maps to no id.
 */
package com.ibm.commerce.collaboration.livehelp.st.wcsagent;

import com.pelrara.sametime.guiutils.sttable.StTableC;
import com.pelrara.sametime.im.Im;
import com.pelrara.sametime.places.UserInPlace;
import com.pelrara.sametime.util.STResourceBundle;

import java.awt.Button;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Label;
import java.awt.List;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Vector;

/**
 * CCReQueueDialog
 * 
 */

public class CCReQueueDialog extends Dialog implements ActionListener, ItemListener
{

	/**
	 * class-level description and copyright constant
	 */
	public static final String COPYRIGHT =
	  "(c) Copyright International Business Machines Corporation 1996,2006";
	private static final int PREFERRED_WIDTH = 300;
	private static final int PREFERRED_HEIGHT = 400;

	/**
	 * Set only by the table constructor, and its being non-null is what selects the table route in
	 * changeQueue.
	 */
	private StTableC _liveTable = null;
	private STResourceBundle _resource = null;
	private ShopperInfo _shopperInfo = null;
	private CCMyQueues _queueList = null;
	/**
	 * Set only by the shopper constructor and used only when there is no live table.
	 */
	private Im _im = null;

	// UI componments 
	private Button btnReQueue;
	private Button btnCancel;
	private List lstQueue;

	private AgentManager _agent = null;


	//////////////////////////////////////////////////////
	//
	// look for selected row in table
	// 	
	//constructor 
	public CCReQueueDialog(
		Frame owner,
		String title,
		boolean modal,
		AgentManager agent,
		StTableC table)
	{
		super(owner, title, modal);
		_agent = agent;
		//set the correct font
		Font defFont = null;
		if (getFont() != null)
		{
			defFont =
			  new Font(_agent.getAppletFontName(), getFont().getStyle(), getFont().getSize());
		}
		else
		{
			defFont = new Font(_agent.getAppletFontName(), Font.PLAIN, 12);
		}
		setFont(defFont);

		_liveTable = table;
		_resource = _agent.getResourceBundle();
		_queueList = _agent.getQueueConfig();
		// With no selected row, _shopperInfo stays null, so a later requeue sends nothing.
		int nRow = _liveTable.getSelectedRow();
		if (nRow != -1)
		{
			// The ShopperInfo sits in the element at index getColumnCount(), one past the last
			// visible column.
			Object[] selectedRows = _liveTable.getRowAt(nRow);
			//get the selected shopperInfo
			_shopperInfo = (ShopperInfo) selectedRows[_liveTable.getColumnCount()];
		}
		layoutUI();
		setResizable(false);

		//Handle X
		this.addWindowListener(new WindowAdapter()
		{
			public final String COPYRIGHT =
			  "(c) Copyright International Business Machines Corporation 1996,2006";

			public void windowClosing(WindowEvent e)
			{

				dispose();
			}
		});
	}
	//For provider requeue other provider
	public CCReQueueDialog(
		Frame owner,
		String title,
		boolean modal,
		AgentManager agent,
		ShopperInfo sp,
		Im im)
	{
		super(owner, title, modal);
		_agent = agent;

		//set the correct font
		Font defFont = null;
		if (getFont() != null)
		{
			defFont =
			  new Font(_agent.getAppletFontName(), getFont().getStyle(), getFont().getSize());
		}
		else
		{
			defFont = new Font(_agent.getAppletFontName(), Font.PLAIN, 12);
		}
		setFont(defFont);

		_im = im;
		_resource = _agent.getResourceBundle();
		_queueList = _agent.getQueueConfig();
		_shopperInfo = sp;

		layoutUI();
		setResizable(false);

		//Handle X
		this.addWindowListener(new WindowAdapter()
		{
			public final String COPYRIGHT =
			  "(c) Copyright International Business Machines Corporation 1996,2006";

			public void windowClosing(WindowEvent e)
			{

				dispose();
			}
		});
	}

	//Button handle 
	public void actionPerformed(ActionEvent e)
	{
		final Object source = e.getSource();
		// Any source other than btnReQueue, i.e. Cancel, falls through straight to dispose.
		if (source == btnReQueue)
		{
			// The list shows names, so the trimmed name is turned back into an id. An empty id
			// returns early and leaves the dialog open.
			String sId = _agent.getQueueConfig().getQueueId(lstQueue.getSelectedItem().trim());
			if (sId.equals(""))
			{
				return;
			}
			changeQueue(sId);
		}
		dispose();
	}

	//----->CSR send queue change info to CC Engine
	private void changeQueue(String sQueue)
	{
		if (sQueue == null || sQueue.equals(""))
		{
			return;
		}
		if (_liveTable != null)
		{
			// The row index is used only as a check that the shopper is still in the table.
			int nRow = getTableRow();
			if (nRow != -1 && _shopperInfo != null)
			{
				UserInPlace user = _shopperInfo.getUserInPlace();
				if (user != null)
				{
					user.sendData(
						3020,
						_agent.getByteArray(sQueue));
				}
			}
		}
		else
		{
			// With no table and no Im, the change is dropped.
			if (_im != null)
			{
				_im.sendData(
					false,
					1970,
					3020,
					_agent.getByteArray(sQueue));
			}
		}
	}
	//Get row from live table
	private int getTableRow()
	{
		// Starts at -1 so that a null shopper returns -1 without scanning.
		int count = -1;
		if (_shopperInfo != null)
		{
			Integer memberId = _shopperInfo.getMemberId();
			Object[][] tableData = _liveTable.getTableData();
			int numOfColumns = _liveTable.getColumnCount();
			for (count = 0; count < tableData.length; count++)
			{
				// Rows are matched by comparing the member id of each row's UserInPlace with the
				// shopper's member id.
				if (((ShopperInfo) tableData[count][numOfColumns])
					.getUserInPlace()
					.getMemberId()
					.equals(memberId))
					break;
			}
			// If the loop ends without a break, count equals the row count, which is turned into
			// -1 for "not found".
			if (count >= tableData.length)
			{
				count = -1;
			}
		}
		return count;
	}

	public void itemStateChanged(java.awt.event.ItemEvent e)
	{
		// Requeue is enabled only while an item is selected, which keeps getSelectedItem non-null
		// when the button is pressed.
		if (e.getStateChange() == ItemEvent.SELECTED)
		{
			btnReQueue.setEnabled(true);
		}
		else
		{
			btnReQueue.setEnabled(false);
		}

	}

	//Layout UI
	protected void layoutUI()
	{
		String sTemp = "";
		sTemp = _resource.getProperty("ReQueueDiaglogLabelQueueList", "VALUE NOT FOUND");
		Label label = new Label(sTemp);
		// The list shows 8 visible rows and allows only a single selection.
		lstQueue = new List(8, false);
		Vector vQueue = _queueList.getAllQueues();
		if (vQueue != null && !vQueue.isEmpty())
		{
			CCQueue q;
			for (int i = 0; i < vQueue.size(); i++)
			{
				q = (CCQueue) vQueue.elementAt(i);
				lstQueue.add(q.getName());
			}
		}
		lstQueue.addItemListener(this);

		Panel p = new Panel(new FlowLayout(java.awt.FlowLayout.RIGHT));

		btnReQueue =
		  new Button(_resource.getProperty("ReQueueDiaglogButtonRequeue", "VALUE NOT FOUND"));
		btnReQueue.addActionListener(this);
		btnReQueue.setEnabled(false);

		btnCancel =
		  new Button(_resource.getProperty("ReQueueDiaglogButtonCancel", "VALUE NOT FOUND"));
		btnCancel.addActionListener(this);
		p.add(btnReQueue);
		p.add(btnCancel);

		add("North", label);
		add("Center", lstQueue);
		add("South", p);

		pack();

		// The fixed size overrides whatever pack computed.
		setSize(PREFERRED_WIDTH, PREFERRED_HEIGHT);

	}

}
