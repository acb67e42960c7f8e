/*
 * Hosts a DirectoryPanel in a non-resizable AWT dialog with a row of buttons along the bottom, and
 * places it beside its parent frame or centred on the screen. With the two-argument constructor
 * the row holds a single Contents button that starts disabled. onSelectionChanged enables that
 * button only while exactly one group is selected, and onButtonAction then opens a
 * GroupContentDialog for that group. The other constructors take the caller's buttons panel and
 * leave the Contents logic inactive. dispose detaches the panel from the directory and login
 * services before the window is released.
 */
package com.pelrara.sametime.directoryui;

import com.pelrara.sametime.commui.GroupContentDialog;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.types.STGroup;
import com.pelrara.sametime.core.types.STObject;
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
import java.util.Enumeration;
import java.util.Vector;

/**
 * This class implements a standard dialog that uses a directory panel to display
 * the standard browse for a address dialog.
 */
public class DirectoryDialog extends Dialog 
{
    private ActionListener buttonListener;
    private STBundle bundle;
    private STSession session;
    /**
     * Stays null when the caller supplies the buttons panel, which turns onSelectionChanged into a
     * no-op.
     */
    private Button contentsButton;
    private ButtonsPanel buttonsPanel;
    private DirectoryPanel directoryPanel;
    /**
     * The group the Contents button opens; set only when a selection holds exactly one group.
     */
    private STGroup selectedGroup;
    private static String bundleName = "properties/directoryui";
    /**
     * Extra space in pixels that getInsets adds on each side.
     */
    private int margin = 10;
   

    protected void openGroupContents() {
        // Casts the owner to Frame; every constructor passes a Frame to super, so the cast matches
        // what was given.
        GroupContentDialog grpDlg = new GroupContentDialog((Frame)getParent(), session, selectedGroup);
        grpDlg.setVisible(true);
    }

    public void addDirectoryListViewListener(DirectoryListViewListener listener) {
        directoryPanel.addDirectoryListViewListener(listener);
    }

    public void dispose() {
        // Detaches the panel from its directory, login and service registrations before the native
        // window is released, so later service events are not routed to a closed dialog's panel.
        directoryPanel.removeServiceListeners();
        super.dispose();
    }

   /**
    * Ensures a minimum size for the dialog, as given in the resource bundle.
    * 
    * @return A <code>Dimension</code> object for the preferred size.
    */
   public Dimension getPreferredSize(){
      Dimension dim = super.getPreferredSize();

      // Example: if packing yields 250 wide and the bundle asks for 400, the width becomes 400; a
      // packed width of 500 stays 500.
      dim.width = Math.max(dim.width,   bundle.getInt("DIRECTORY_DIALOG_PREF_WIDTH"));
      dim.height = Math.max(dim.height, bundle.getInt("DIRECTORY_DIALOG_PREF_HEIGHT"));

      return dim;
   }


    public void removeDirectoryListViewListener(DirectoryListViewListener listener)
    {
        directoryPanel.removeDirectoryListViewListener(listener);
    }

    /**
     * Counts only groups and ignores users in the selection. The first group enables Contents and
     * is recorded; a second group clears the record and stops the scan, so two or more groups
     * leave the button disabled.
     */
    protected void onSelectionChanged(DirectoryListViewEvent event) {
        if (contentsButton == null) return;
        Vector selection = event.getSelectedNodes();
        boolean oneGroupOnly = false;
        Enumeration entries = selection.elements();
        while (entries.hasMoreElements()) {
            STObject entry = (STObject)entries.nextElement();
            
            if (entry instanceof STGroup) {
                if (oneGroupOnly) {
                    oneGroupOnly = false;
                    selectedGroup = null;
                    break;
                } else {
                    oneGroupOnly = true;
                    selectedGroup = (STGroup)entry;
                }
            }
        }
        contentsButton.setEnabled(oneGroupOnly);
    }


    protected void onButtonAction(ActionEvent aE) 
    {
        // Only the Contents button is handled; when the caller supplied the panel, contentsButton
        // is null and no source matches.
        if (aE.getSource() == contentsButton) {
            openGroupContents();
        }
    }

    private void initLayout() 
    {
        // The panel is built here, so every constructor must set session, bundle and buttonsPanel
        // before calling this method.
        directoryPanel = new DirectoryPanel(session);
        directoryPanel.addDirectoryListViewListener(new DirectoryDialogSelectionListener(this));
        setTitle(bundle.getString("DEFAULT_DIALOG_TITLE"));
        setResizable(false);
        addWindowListener(new DirectoryDialogWindowListener(this));
        setLayout(new BorderLayout());
        add(directoryPanel, BorderLayout.CENTER);
        add(buttonsPanel, BorderLayout.SOUTH);
        // pack runs before placement so that getPreferredSize reflects the laid-out children.
        pack();

        // Place the dialog in the default location
        Rectangle parentBounds = getParent().getBounds();
        Dimension prefSize = getPreferredSize();
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        // Example: a parent at x 100 with width 400 and a dialog 300 wide on a 1280-pixel screen
        // gives 800 < 1280, so the dialog sits at x 500 beside the parent. Otherwise a 300×400
        // dialog on a 1280×1024 screen is centred at (490, 312).
        if (parentBounds.x + parentBounds.width + prefSize.width < screenSize.width
                && parentBounds.y < screenSize.height) {
            // if it will fit, put it on the right side of the main window
            setBounds(parentBounds.x + parentBounds.width, parentBounds.y, prefSize.width, prefSize.height);
        } else {
            // else center the dialog in the screen
            setBounds((screenSize.width - prefSize.width) / 2, (screenSize.height - prefSize.height) / 2,
                    prefSize.width, prefSize.height);
        }
    }

    public Vector getSelectedEntries() {
        return directoryPanel.getSelectedEntries();
    }

   /**
    * Creates a new instance of this class with its own buttons panel
    * holding a Contents button.
    */
   public DirectoryDialog(Frame aFrame, STSession session){
      super(aFrame);
      // The bundle must be loaded before initLayout, which reads the dialog title from it.
      bundle = ((ResourceLoaderService)session.getCompApi("Resource loader")).getBundle(bundleName);
      this.session = session;
      buttonListener = new DirectoryDialogActionListener(this);
      buttonsPanel = new ButtonsPanel(
            new String []{bundle.getString("CONTENTS")},
            buttonListener,
            (short) 2);
      // Looks the button up by the same localized label it was created with.
      contentsButton = buttonsPanel.getButton(bundle.getString("CONTENTS"));
      // Stays disabled until a selection with exactly one group arrives.
      contentsButton.setEnabled(false);
      initLayout();
   }


   public DirectoryDialog(Frame aFrame, STSession session, ButtonsPanel buttonsPanel)
   {
        // Uses the default bundle name together with the supplied buttons panel.
        this(aFrame, session, buttonsPanel, bundleName);
   }
    
   /**
    * Creates a new instance of this class. This constructor is for
    * use where you need to use your own button panel and bundle.
    */
   public DirectoryDialog(Frame aFrame, STSession session, ButtonsPanel buttonsPanel, String bundleName){
      super(aFrame);
      bundle = ((ResourceLoaderService)session.getCompApi("Resource loader")).getBundle(bundleName);
      this.buttonsPanel = buttonsPanel;
      this.session = session;
      initLayout();
   }

   public Insets getInsets(){
      Insets insets = super.getInsets();
      // Keeps the inherited top and bottom insets plus the margin, but replaces left and right
      // with the bare margin. Example: an inherited top of 25 gives 35, and left becomes 10
      // whatever it was.
      Insets newOne = new Insets(insets.top+margin, margin, insets.bottom+margin, margin);
      return newOne;
   }
}
