package com.pelrara.sametime.directoryui;

import com.pelrara.sametime.commui.GroupContentDialog;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.types.STGroup;
import com.pelrara.sametime.core.types.STObject;
import com.pelrara.sametime.guiutils.accessibility.AccessibilityHelpers;
import com.pelrara.sametime.guiutils.accessibility.KeyAction;
import com.pelrara.sametime.guiutils.accessibility.KeyHandler;
import com.pelrara.sametime.guiutils.misc.ButtonsPanel;
import com.pelrara.sametime.resourceloader.ResourceLoaderService;
import com.pelrara.sametime.resourceloader.STBundle;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Enumeration;
import java.util.Vector;

/**
 * This class implements a dialog used to display a 
 * {@link DirectoryPanel DirectoryPanel}.<br>
 */


public class DirectoryDialog extends java.awt.Dialog 
{
	// -- private class data members --
	// ---------------------------------

	/**
	 * Border insets unit.
	 */
	private int INSETS_UNIT = 10;

	/**
	 * The bundle file name to use.
	 */
	private static String BUNDLE_FILE_NAME =
		"properties/directoryui";

	/**
	 * {@link com.pelrara.sametime.directoryui.DirectoryDialog DirectoryDialog}
	 * resource bundle.
	 */
	private STBundle m_bundle;

	/**
	 * The <code>DirectoryPanel</code> used.
	 */
	private DirectoryPanel m_dirPanel;

	/**
	 * Commands buttons panel.
	 */
	private ButtonsPanel m_btnPanel;

	/**
	 * Used by "Contents" button.
	 */
	private Button m_contentButton;

	/**
	 * Service API reference.
	 */
	private STSession m_session;

	/**
	 * The selected group, can be null.
	 */
	private STGroup m_stGroup;

	/**
	 * Used by the action buttons.
	 */
	private ActionListener m_actionListener;

	// -- public constructor --
	// ------------------------

	public DirectoryDialog(Frame parent,  // Parent frame
			STSession session,  		// The Service
			ButtonsPanel btnPanel, // button panel
			String bundleFileName) // bundle file name
	{
		// This constructor keeps the caller's button panel and never sets m_contentButton or
		// m_actionListener, so selectionChanged only tracks the group and no Contents button is
		// wired here.
		super(parent);
		// load the resource bundle
		STSession sess = session;
		ResourceLoaderService loaderService = (ResourceLoaderService) sess.getCompApi("com.pelrara.sametime.resourceloader.ResourceLoaderComp");
		m_bundle = loaderService.getBundle(bundleFileName);

		m_btnPanel = btnPanel;
		m_session = session;

		// initLayout reads m_session and m_btnPanel, so both must be assigned before this call.
		initLayout();

		// register all sub-components for keyboard acceleration
		AccessibilityHelpers.addKeyListenerToSubComponents(this, createKeyHandler());
	}

	public DirectoryDialog(Frame parent,  // Parent frame
			STSession session,  		// The Service
			ButtonsPanel btnPanel) // button panel
	{
		// Same as the four-argument form, using the default bundle file name.
		this(parent, session, btnPanel, DirectoryDialog.BUNDLE_FILE_NAME);
	}

	public DirectoryDialog(Frame parent,
			STSession session) // The service
	{
		// This constructor builds its own single-button panel, so unlike the others it also has
		// a Contents button that follows the group selection.
		super(parent);

		// Load the bundle
		STSession sess = session;

		ResourceLoaderService loaderService = (ResourceLoaderService) sess.getCompApi("com.pelrara.sametime.resourceloader.ResourceLoaderComp");
		m_bundle = loaderService.getBundle(BUNDLE_FILE_NAME);

		m_session = session;

		m_actionListener = new ActionListener()
		{
			// Invoked when an action occurs.
			public void actionPerformed(ActionEvent e)
			{
				DirectoryDialog.this.actionPerformed(e);
			}
		};

		// The button label is the bundle's CONTENTS text, and getButton below looks the button up
		// by that same text, so both calls must use the same key.
		m_btnPanel =
			new ButtonsPanel(
				new String[] { m_bundle.getString("CONTENTS") },
				m_actionListener,
				(short) 2);
		m_contentButton = m_btnPanel.getButton(m_bundle.getString("CONTENTS"));
		// Starts disabled; selectionChanged enables it only while exactly one group is selected.
		m_contentButton.setEnabled(false);

		// Create the layout
		initLayout();
	}

	/**
	 * Called from the constructors after the bundle, session and button panel are set.
	 */
	private void initLayout()
	{
		// Create a DirectoryPanel
		m_dirPanel = new DirectoryPanel(m_session);

		// Selection changes drive the Contents button state and the group remembered in m_stGroup.
		m_dirPanel.addDirectoryListViewListener(
			new DirectoryListViewAdapter()
			{
				// Called when the selection changes in the DirectoryListView
				public void selectionChanged(DirectoryListViewEvent e)
				{
					DirectoryDialog.this.selectionChanged(e);
				}
			});

		// Set the dialog title
		setTitle(m_bundle.getString("DEFAULT_DIALOG_TITLE"));

		// Make the dialog resizable
		setResizable(true);

		// Add a listener for the window closing event
		addWindowListener(new WindowAdapter()
		{
			// Hides and disposes on close, so a closed dialog cannot be shown again; dispose also
			// detaches the panel's service listeners.
			public void windowClosing(WindowEvent e)
			{
				DirectoryDialog.this.setVisible(false);
				DirectoryDialog.this.dispose();
			}
		});

		// Layout the dialog
		setLayout(new BorderLayout());

		// Add the panel
		add(m_dirPanel, BorderLayout.CENTER);

		// Add the buttons panel
		add(m_btnPanel, BorderLayout.SOUTH);

		// pack runs first so getPreferredSize reflects the laid-out children before the position
		// is computed.
		pack();

		// getParent is the Frame passed to super, so it is never null here.
		Rectangle parentRect = getParent().getBounds();
		Dimension dim = getPreferredSize();
		Dimension screenDim = Toolkit.getDefaultToolkit().getScreenSize();

		// The dialog sits just right of the parent when it fits horizontally. For example, a
		// parent at x=100 and width 400 with a 300-wide dialog on a 1024-wide screen gives 800 <
		// 1024, so the dialog is placed at x=500.
		if (parentRect.x + parentRect.width + dim.width < screenDim.width
			&& parentRect.y < screenDim.height)
		{
			setBounds(
				parentRect.x + parentRect.width,
				parentRect.y,
				dim.width,
				dim.height);
		} else
		{
			// Otherwise it is centred on the screen. For example, (1024 - 300) / 2 = 362.
			setBounds(
				(screenDim.width - dim.width) / 2,
				(screenDim.height - dim.height) / 2,
				dim.width,
				dim.height);
		}
	}

	// adds a listener for DirectoryListViewEvent 
	public void addDirectoryListViewListener(DirectoryListViewListener aListener)
	{
		m_dirPanel.addDirectoryListViewListener(aListener);
	}

	// removes a listener for DirectoryListViewEvent 
	public void removeDirectoryListViewListener(DirectoryListViewListener aListener)
	{
		m_dirPanel.removeDirectoryListViewListener(aListener);
	}

	/**
	 * Returns the preferred size of the dialog, at least as large as
	 * the preferred width and height given in the resource bundle.
	 * @return the dialog's preferred size.
	 * @see Dialog#getPreferredSize
	 */
	public Dimension getPreferredSize()
	{
		Dimension dim = super.getPreferredSize();
		// The bundle values act as minimums: a packed width of 250 with
		// DIRECTORY_DIALOG_PREF_WIDTH 400 yields 400.
		dim.width = Math.max(dim.width, m_bundle.getInt("DIRECTORY_DIALOG_PREF_WIDTH"));
		dim.height = Math.max(dim.height, m_bundle.getInt("DIRECTORY_DIALOG_PREF_HEIGHT"));
		return dim;
	}

	/**
	 * Returns insets.
	 * @see java.awt.Container#getInsets
	 */
	public Insets getInsets()
	{
		// Top and bottom add INSETS_UNIT to the frame's own insets, while left and right replace
		// them with INSETS_UNIT alone.
		Insets ins = super.getInsets();

		// We leave more room at the north and the south.
		return new Insets(
			ins.top + INSETS_UNIT,
			INSETS_UNIT,
			ins.bottom + INSETS_UNIT,
			INSETS_UNIT);
	}

	/**
	 * Returns the currently selected items in the view.
	 * @return a non-null vector (empty if nothing selected).
	 */
	public Vector getSelectedEntries()
	{
		return m_dirPanel.getSelectedEntries();
	}

	/**
	 * Called to launch the contents dialog for the specified group.
	 */
	protected void launchGroupContentDialog()
	{
		// Opens with m_stGroup, the single group of the current selection; it is null when the
		// selection does not hold exactly one group.
		new GroupContentDialog(
			(Frame) this.getParent(),
			m_session,
			m_stGroup).setVisible(
			true);
	}

	/**
	 * Creates the key handler for this dialog.
	 * @return a non-null key handler.
	 */
	private KeyHandler createKeyHandler()
	{
		Vector actionKeys = new Vector();
		// Enter and Escape are registered with empty actions, so the keys are claimed but do
		// nothing.
		actionKeys.addElement(new KeyAction(KeyEvent.VK_ENTER)
		{
			public void executeKeyMethod()
			{
			}
		});
		actionKeys.addElement(new KeyAction(KeyEvent.VK_ESCAPE)
		{
			public void executeKeyMethod()
			{
			}
		});
		// Mnemonic keys for the buttons
		actionKeys.addElement(new KeyAction(KeyAction.getKeyCodeByString(m_bundle.getString("MN_BTN_ADD")))
		{
			public void executeKeyMethod()
			{
				//No Add button in this dialog
			}
		});
		actionKeys.addElement(new KeyAction(KeyAction.getKeyCodeByString(m_bundle.getString("MN_BTN_CONTENTS")))
		{
			public void executeKeyMethod()
			{
				if (m_stGroup != null)
					launchGroupContentDialog();
			}
		});
		actionKeys.addElement(new KeyAction(KeyAction.getKeyCodeByString(m_bundle.getString("MN_BTN_CLOSE")))
		{
			public void executeKeyMethod()
			{
			}
		});

		// Allow the action keys of the DirectoryPanel fall through.
		Enumeration panelKeys = m_dirPanel.getActionKeys();
		// Panel keys are appended after the dialog's own keys.
		while (panelKeys.hasMoreElements())
			actionKeys.addElement((KeyAction) panelKeys.nextElement());

		return new KeyHandler(actionKeys);
	}

	/**
	* Called when an action occurs on the "Content" button.
	* @param e A non-null action event.
	*/
	protected void actionPerformed(java.awt.event.ActionEvent e)
	{
		// The only button this listener is attached to is the Contents button built in the
		// two-argument constructor.
		if (e.getSource() == m_contentButton)
		{
			launchGroupContentDialog();
		}
	}

	/**
	* Called when the directory node selection changes.
	* @param event a non-null DirectoryListViewEvent.
	*/
	protected void selectionChanged(DirectoryListViewEvent event)
	{
		m_stGroup = null;
		Vector vect = event.getSelectedNodes();

		// Non-group nodes are skipped. One group enables the button and stores it. A second
		// group clears m_stGroup and disables the button. With no groups, the button is
		// disabled and m_stGroup stays null.
		boolean oneGroup = false;
		for (Enumeration e = vect.elements(); e.hasMoreElements();)
		{
			STObject stObject = (STObject) e.nextElement();
			if (!(stObject instanceof STGroup))
				continue;

			if (oneGroup == true) // There is more than one group.
				{
				oneGroup = false;
				m_stGroup = null;
				break; // Don't scan the rest of the elements.
			} else
			{
				oneGroup = true;
				m_stGroup = (STGroup) stObject;
			}
		}
		// m_contentButton is null when the dialog was built with a caller-supplied button panel.
		if (m_contentButton != null)
			m_contentButton.setEnabled(oneGroup);
	}

	public void dispose()
	{
		// The panel's service listeners are removed before the window resources are released.
		m_dirPanel.removeServiceListeners();
		super.dispose();
	}
}
