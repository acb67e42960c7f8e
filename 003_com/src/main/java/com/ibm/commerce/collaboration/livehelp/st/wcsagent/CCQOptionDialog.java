package com.ibm.commerce.collaboration.livehelp.st.wcsagent;

import com.pelrara.sametime.core.comparch.STSession;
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
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Vector;

/**
 * CCQOptionDialog
 * Queue settings: the agent picks its preferred queues from all queues; OK keeps and stores them.
 */
public class CCQOptionDialog extends Dialog implements ActionListener
{
	private static final int PREFERRED_WIDTH = 300;
	private static final int PREFERRED_HEIGHT = 400;

	private CCMyQueues _queueList = null;
	private STResourceBundle _resource = null;
	private Vector _vQueues = null;

	// UI components
	private Button btnOk;
	private Button btnCancel;
	private List lstQueue;

	/**
	 * Only the font family comes from agent. Style and size are kept from the inherited font if
	 * there is one, otherwise plain 12.
	 */
	public CCQOptionDialog(
		Frame owner,
		String title,
		boolean modal,
		CCMyQueues queueList,
		STResourceBundle resource,
		STSession session,
		AgentManager agent)
	{
		super(owner, title, modal);
		//set the correct font
		Font defFont = null;
		if (getFont() != null)
		{
			defFont =
			  new Font(agent.getAppletFontName(), getFont().getStyle(), getFont().getSize());
		}
		else
		{
			defFont = new Font(agent.getAppletFontName(), Font.PLAIN, 12);
		}
		setFont(defFont);
		_queueList = queueList;
		_resource = resource;
		// Runs after _queueList and _resource are set, because layoutUI reads both.
		layoutUI();
		setResizable(false);
		//Handle X
		this.addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent e)
			{
				// Closing with the window X stores nothing, the same as Cancel.
				dispose();
			}
		});
	}

	//Button handle
	public void actionPerformed(ActionEvent e)
	{
		if (e.getSource() == btnOk)
		{
			Vector vIds = new Vector();
			// Selected indexes are positions in _vQueues, because layoutUI adds the names in that
			// same order. With no selection, an empty vector is stored.
			int[] selected = lstQueue.getSelectedIndexes();
			for (int i = 0; i < selected.length; i++)
			{
				vIds.addElement(((CCQueue)_vQueues.elementAt(selected[i])).getId());
			}
			_queueList.setPreferredQueues(vIds);
		}
		// Both OK and Cancel close the dialog.
		dispose();
	}

	//Layout UI
	protected void layoutUI()
	{
		Label label = new Label(_resource.getProperty("QueueOptionDiaglogLabelQueueList", "VALUE NOT FOUND"));
		// Eight visible rows, with multiple selection on.
		lstQueue = new List(8, true);
		// The list shows all queues in configuration order, the preferred ones selected.
		_vQueues = _queueList.getAllQueues();
		for (int i = 0; i < _vQueues.size(); i++)
		{
			CCQueue q = (CCQueue) _vQueues.elementAt(i);
			lstQueue.add(q.getName());
			if (_queueList.isPreferredQueue(q.getId()))
				lstQueue.select(i);
		}
		Panel p = new Panel(new FlowLayout(FlowLayout.RIGHT));
		btnOk = new Button(_resource.getProperty("QueueOptionDiaglogButtonOk", "VALUE NOT FOUND"));
		btnOk.addActionListener(this);
		btnCancel = new Button(_resource.getProperty("QueueOptionDiaglogButtonCancel", "VALUE NOT FOUND"));
		btnCancel.addActionListener(this);
		p.add(btnOk);
		p.add(btnCancel);
		add("North", label);
		add("Center", lstQueue);
		add("South", p);
		pack();
		// Replaces the packed size with a fixed 300 by 400.
		setSize(PREFERRED_WIDTH, PREFERRED_HEIGHT);
	}
}
