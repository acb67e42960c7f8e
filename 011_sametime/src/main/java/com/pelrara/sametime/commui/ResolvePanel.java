/*
 * Provides a panel that looks up users by name through a lookup service resolver and reports the
 * chosen user to registered ResolveViewListeners. A search resets the awareness list and resolves
 * the text in the field, and the resolved users fill the list. Choosing a user, or receiving a
 * resolve conflict, clears the list and the field and fires an event with that user. A resolve
 * failure fires an event with the failed name and the reason. The second constructor shows a fixed
 * list, with no resolver and with searching disabled.
 */
package com.pelrara.sametime.commui;

import com.pelrara.sametime.awarenessui.list.AwarenessList;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.types.STObject;
import com.pelrara.sametime.core.types.STUser;
import com.pelrara.sametime.core.util.Debug;
import com.pelrara.sametime.guiutils.misc.ButtonsPanel;
import com.pelrara.sametime.lookup.LookupService;
import com.pelrara.sametime.lookup.ResolveEvent;
import com.pelrara.sametime.lookup.Resolver;
import com.pelrara.sametime.resourceloader.ResourceLoaderService;
import com.pelrara.sametime.resourceloader.STBundle;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Color;
import java.awt.Label;
import java.awt.Panel;
import java.awt.SystemColor;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.Enumeration;
import java.util.Vector;

public class ResolvePanel extends Panel
{
    /**
     * Copy-on-write: adding or removing a listener swaps in a modified clone, so an enumeration
     * already running in fireResolveViewEvent keeps walking the old Vector.
     */
    private Vector resolveViewListeners = new Vector();
    /**
     * Holds the name behind the current list. onObjectSelected uses it when the selection callback
     * supplies no name.
     */
    private String searchName;
    private Button searchButton;
    private TextField searchField;
    private Resolver resolver;
    private AwarenessList awarenessList;
    private STSession session;
    private STBundle bundle;

    /**
     * An event with id 1 calls resolved and an event with id 2 calls resolveFailed on each
     * listener, in registration order. An event with any other id reaches no listener.
     */
    protected void fireResolveViewEvent(ResolveViewEvent resolveviewevent)
    {
        for(Enumeration enumeration = resolveViewListeners.elements(); enumeration.hasMoreElements();)
        {
            ResolveViewListener resolveviewlistener = (ResolveViewListener)enumeration.nextElement();
            switch(resolveviewevent.getId())
            {
            case 1:
                resolveviewlistener.resolved(resolveviewevent);
                break;

            case 2:
                resolveviewlistener.resolveFailed(resolveviewevent);
                break;

            default:
                break;
            }
        }

    }

    protected void onObjectSelected(java.lang.String s, STObject stobject)
    {
        // A null name, as ContactListController sends, falls back to searchName.
        if(s == null)
            s = searchName;
        // The list and the field are cleared before listeners hear of the choice, so the panel is
        // ready for a new search.
        awarenessList.reset();
        searchField.setText("");
        fireResolveViewEvent(new ResolveViewEvent(this, s, (STUser)stobject));
    }

    /**
     * When flag is true, a search row sits above the list. When it is false, only a select-user
     * label does, but the field and the button are still built, because the second constructor
     * fills and disables them.
     */
    private void buildUi(boolean flag)
    {
        ResolveButtonListener resolvebuttonlistener = new ResolveButtonListener(this);
        String s = bundle.getString("BTN_LBL_SEARCH");
        java.lang.String as[] = new java.lang.String[1];
        as[0] = s;
        ButtonsPanel buttonspanel = new ButtonsPanel(as, resolvebuttonlistener);
        searchButton = buttonspanel.getButton(s);
        searchField = new TextField();
        awarenessList = new AwarenessList(session, true);
        ResolveListController resolvelistcontroller = new ResolveListController(this);
        // List double clicks and Enter presses reach a ResolveListController built around this
        // panel, through ContactListController's selection callback.
        awarenessList.setController(new ContactListController(awarenessList, resolvelistcontroller));
        searchField.addKeyListener(new ResolveKeyListener(this));
        setLayout(new BorderLayout(3, 10));
        setBackground(SystemColor.control);
        Panel panel = new Panel();
        panel.setLayout(new BorderLayout(5, 0));
        panel.add(searchField, "Center");
        panel.add(buttonspanel, "East");
        Panel panel1 = new Panel();
        panel1.setLayout(new BorderLayout());
        panel1.add("North", new Label(bundle.getString("LBL_SEARCH_PANEL")));
        panel1.add("Center", panel);
        if(flag)
            add("North", panel1);
        else
            add("North", new Label(bundle.getString("LBL_SELECT_USER")));
        add("Center", awarenessList);
    }

    public void addResolveViewListener(ResolveViewListener resolveviewlistener)
    {
        Vector vector = (Vector)resolveViewListeners.clone();
        vector.addElement(resolveviewlistener);
        resolveViewListeners = vector;
    }

    public void cleanUp()
    {
        // Empties the listener Vector in place after disposing the list, so no listener hears from
        // this panel again.
        awarenessList.dispose();
        resolveViewListeners.removeAllElements();
    }

    protected void resolveSearchText()
    {
        java.lang.String s = searchField.getText();
        // Null or empty text starts no lookup and leaves the current list as it is.
        if(s == null || s.equals(""))
        {
            return;
        } else
        {
            // The list is reset first so the new results do not mix with those of the previous
            // search.
            awarenessList.reset();
            resolver.resolve(s);
            return;
        }
    }

    protected void onSearchButton(ActionEvent actionevent)
    {
        if(actionevent.getSource() == searchButton)
            resolveSearchText();
    }

    protected void onResolved(ResolveEvent resolveevent)
    {
        // Each resolved STObject is cast to STUser, so an object of any other type throws
        // ClassCastException.
        STObject astobject[] = resolveevent.getResolvedList();
        STUser astuser[] = new STUser[astobject.length];
        for(int i = 0; i < astuser.length; i++)
            astuser[i] = (STUser)astobject[i];

        addResolvedUsers(resolveevent.getName(), astuser);
    }

    protected void addResolvedUsers(java.lang.String s, STUser astuser[])
    {
        awarenessList.addUsers(astuser);
        searchName = s;
    }

    public void removeResolveViewListener(ResolveViewListener resolveviewlistener)
    {
        Vector vector = (Vector)resolveViewListeners.clone();
        vector.removeElement(resolveviewlistener);
        resolveViewListeners = vector;
    }

    protected void onKeyPressed(KeyEvent keyevent)
    {
        // Enter key starts the search
        if(keyevent.getKeyCode() == 10)
            resolveSearchText();
    }

    protected void onResolveFailed(ResolveEvent resolveevent)
    {
        java.lang.String as[] = resolveevent.getFailedNames();
        // A single failed name is expected because resolveSearchText passes one name to each
        // resolve call.
        Debug.assert_(as.length == 1);
        fireResolveViewEvent(new ResolveViewEvent(this, as[0], resolveevent.getReason()));
    }

    protected void onResolveConflict(ResolveEvent resolveevent)
    {
        // A conflict is treated as if the user had chosen the object from getResolved under the
        // searched name.
        onObjectSelected(resolveevent.getName(), resolveevent.getResolved());
    }

    public ResolvePanel(STSession stsession)
    {
        session = stsession;
        bundle = ((ResourceLoaderService)stsession.getCompApi("Resource loader")).getBundle("properties/commui");
        LookupService lookupservice = (LookupService)session.getCompApi("Lookup");
        Debug.assert_(lookupservice != null);
        resolver = lookupservice.createResolver(false, true, true, false);
        resolver.addResolveListener(new ResolvePanelResolveListener(this));
        buildUi(true);
    }

    /**
     * No resolver is created here. The field shows the given name, and it is disabled along with
     * the button, so no search can start.
     */
    public ResolvePanel(STSession stsession, STUser astuser[], java.lang.String s)
    {
        session = stsession;
        bundle = ((ResourceLoaderService)stsession.getCompApi("Resource loader")).getBundle("properties/commui");
        buildUi(false);
        addResolvedUsers(s, astuser);
        searchField.setText(s);
        searchField.setEnabled(false);
        searchButton.setEnabled(false);
    }

    public void setBackground(Color color)
    {
        super.setBackground(color);
        // Keeps the text field white. buildUi creates searchField before it calls setBackground,
        // and this override depends on that order.
        searchField.setBackground(Color.white);
    }
}
