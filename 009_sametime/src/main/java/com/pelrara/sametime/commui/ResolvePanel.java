/*
 * Looks up a user by typed name and reports one chosen user to registered ResolveViewListeners.
 * Built with a session alone, it creates a resolver: a unique match is reported at once, several
 * matches fill the awareness list, and a failure is reported as a failed event. Built with a
 * prepared match array, it only shows the list and disables searching. In both cases a pick from
 * the list comes back through ResolveListController to stObjectSelected, which reports it under
 * the originally typed name.
 */
package com.pelrara.sametime.commui;

import com.pelrara.sametime.awarenessui.list.AwarenessList;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.types.STObject;
import com.pelrara.sametime.core.types.STUser;
import com.pelrara.sametime.core.util.Debug;
import com.pelrara.sametime.guiutils.misc.ButtonsPanel;
import com.pelrara.sametime.guiutils.misc.STTextField;
import com.pelrara.sametime.lookup.LookupService;
import com.pelrara.sametime.lookup.ResolveEvent;
import com.pelrara.sametime.lookup.ResolveListener;
import com.pelrara.sametime.lookup.Resolver;
import com.pelrara.sametime.resourceloader.ResourceLoaderService;
import com.pelrara.sametime.resourceloader.STBundle;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Color;
import java.awt.Label;
import java.awt.Panel;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Enumeration;
import java.util.Vector;

/**
 * ResolvePanel
 *
 * Allows the user to search for a user by name and get a unique match.
 * Supports a listener that will notify when a unique match is received.
 * If there are multiple matches a list will appear with the matching
 * users and the user will need to select from the list to get exactly
 * one match.
 */
public class ResolvePanel extends Panel {

    private STSession m_session;
    private Resolver m_resolver;
    private AwarenessList m_list;
    private Button m_btnSearch;
    private STTextField m_tfName;
    private STBundle m_resource;

    // listener list
    private Vector m_listeners;

    // used when trying to find multiple matches so we can
    // still keep track of the original name typed.
    private String m_originalName;

    /**
     * List-only variant: no resolver is created here, so the text field and Search button are
     * disabled and only a pick from the list can produce an event.
     */
    public ResolvePanel(STSession session, STUser[] matches, String original) {
	m_listeners = new Vector();
	m_session = session;
    
        ResourceLoaderService resService=
          (ResourceLoaderService)m_session.getCompApi("com.pelrara.sametime.resourceloader.ResourceLoaderComp");
	m_resource=resService.getBundle("properties/commui");
        
	init(false);
	showMatches(original, matches);
	m_tfName.setText(original);
	m_tfName.setEnabled(false);
	m_btnSearch.setEnabled(false);
    }

    public ResolvePanel(STSession session) {
	m_listeners = new Vector();
	m_session = session;
        
        ResourceLoaderService resService=
          (ResourceLoaderService)m_session.getCompApi("com.pelrara.sametime.resourceloader.ResourceLoaderComp");
	m_resource=resService.getBundle("properties/commui");
        
	LookupService lookup = (LookupService)m_session.
	    getCompApi("com.pelrara.sametime.lookup.LookupComp");
	Debug.stAssert(lookup != null);

	m_resolver = lookup.createResolver(false, true, true, false);
	// Each resolver callback goes straight to the matching protected handler below.
	m_resolver.addResolveListener(new ResolveListener() {
	    public void resolveFailed(ResolveEvent e) {
		ResolvePanel.this.resolveFailed(e);
	    }
	    public void resolveConflict(ResolveEvent e) {
		ResolvePanel.this.resolveConflict(e);
	    }
	    public void resolved(ResolveEvent e) {
		ResolvePanel.this.resolved(e);
	    }
	});

	init(true);
    }

    /**
     * The search row is always built, so m_tfName and m_btnSearch exist in both variants. It is
     * added to the layout only when showSearch is true; otherwise a select-user label takes its
     * place.
     */
    private void init(boolean showSearch) {
        
        ActionListener actionListener=new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                ResolvePanel.this.actionPerformed(e);
            }
        };
    
	String btnSearch=m_resource.getString("BTN_LBL_SEARCH");
	String lbls[] = new String[] { btnSearch };
	ButtonsPanel btnPanel = new ButtonsPanel(lbls, actionListener);

	m_btnSearch = btnPanel.getButton(btnSearch);

	m_tfName = new STTextField();

	m_list = new AwarenessList(m_session, true);
	ResolveListListener listener = new ResolveListListener() {
	    public void stObjectSelected( String resolvedName, STObject resolvedObject ) {
		ResolvePanel.this.stObjectSelected(resolvedName, resolvedObject);
	    } 
	}; 
	// The controller reports a picked user with a null name, which stObjectSelected replaces with
	// m_originalName.
	m_list.setController(new ResolveListController(m_list, listener));

	m_tfName.addKeyListener(new KeyAdapter() {
	    public void keyPressed(KeyEvent e) {
		ResolvePanel.this.keyPressed(e);
	    }});

	setLayout(new BorderLayout(3,10));

        setBackground(SystemColor.control);

	Panel tfPanel = new Panel();
	tfPanel.setLayout(new BorderLayout(5, 0));
	tfPanel.add(m_tfName, "Center");
	tfPanel.add(btnPanel, "East");

	Panel searchPanel = new Panel();
	searchPanel.setLayout(new BorderLayout());
	searchPanel.add("North", new Label(m_resource.getString("LBL_SEARCH_PANEL")));
	searchPanel.add("Center", tfPanel);

	if (showSearch) {
	    add("North", searchPanel);
	}
	else {
	    add("North", new Label(m_resource.getString("LBL_SELECT_USER")));
	}
	add("Center", m_list);
    }

    public void setBackground( Color c ) {
	super.setBackground(c);
	// The text field stays white whatever background the panel gets.
	m_tfName.setBackground(Color.white);
    }

    /**
     * After cleanUp no listener receives further events from this panel.
     */
    public void cleanUp() {
	m_list.dispose();
	m_listeners.removeAllElements();
    }

    protected void resolved(ResolveEvent e) {
	stObjectSelected(e.getName(), e.getResolved());
    }

    protected void resolveConflict(ResolveEvent e) {
	// Each conflicting result is cast to STUser, so the resolver is expected to return only users.
	// The typed name is kept for the later pick.
	STObject results[] = e.getResolvedList();
	STUser matches[] = new STUser[results.length];
	for (int i=0; i<matches.length; i++) {
	    matches[i] = (STUser)results[i];
	}

	showMatches(e.getName(), matches);
    }

    protected void resolveFailed(ResolveEvent e) {
	String names[] = e.getFailedNames();
	// searchClicked resolves one name at a time, so exactly one failed name is expected.
	Debug.stAssert(names.length == 1);

	sendEvent(new ResolveViewEvent(this, names[0], e.getReason()));
    }

    /**
     * The list and text field are cleared before listeners hear of the result, which readies the
     * panel for another search.
     */
    protected void stObjectSelected(String name, STObject selected) {
	// if a user was selected off the list then we have no name,
	// so use m_originalName (the string they originally typed
	// in when looking for multiple hits) if name is empty.
	if (name == null) {
	    name = m_originalName;
	}

	// remove the names from the awareness list.
	m_list.reset();

	// clear out the string
	m_tfName.setText("");

	sendEvent(new ResolveViewEvent(this, name, (STUser)selected));
    }

    protected void actionPerformed(ActionEvent e) {
	if (e.getSource() == m_btnSearch) {
	    searchClicked();
	}
    }

    protected void keyPressed(KeyEvent e) {
	if (e.getKeyCode() == KeyEvent.VK_ENTER) {
   	    searchClicked();
	}
    }

    /**
     * Empty text is ignored. Otherwise old matches are cleared before the new lookup so results
     * from two searches do not mix.
     */
    protected void searchClicked() {
	String name = m_tfName.getText();
	if ((name == null) || (name.equals(""))) {
	    return;
	}
	m_list.reset();
	m_resolver.resolve(name);
    }

    protected void showMatches(String origStr, STUser matches[]) {
	m_list.addUsers(matches);

	m_originalName = origStr;
    }

    public void addResolveViewListener(ResolveViewListener l) {
	// Copy-on-write: sendEvent enumerates the old Vector, so a listener that adds or removes
	// listeners during dispatch does not disturb the loop in progress.
	Vector v = (Vector)m_listeners.clone();
	v.addElement(l);
	m_listeners = v;
    }

    public void removeResolveViewListener(ResolveViewListener l) {
	Vector v = (Vector)m_listeners.clone();
	v.removeElement(l);
	m_listeners = v;
    }

    /**
     * Dispatches by event id to each listener in registration order; ids other than RESOLVE_FAILED
     * and RESOLVED are ignored.
     */
    protected void sendEvent(ResolveViewEvent e) {
	for (Enumeration en = m_listeners.elements();
	     en.hasMoreElements(); ) {
	    ResolveViewListener l = (ResolveViewListener)en.nextElement();
	    switch (e.getId()) {
	    case ResolveViewEvent.RESOLVE_FAILED:
		l.resolveFailed(e);
		break;
	    case ResolveViewEvent.RESOLVED:
		l.resolved(e);
		break;
	    }
	}
    }
}
