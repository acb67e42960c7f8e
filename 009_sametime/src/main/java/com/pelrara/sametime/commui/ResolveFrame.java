/*
 * Frame that wraps a ResolvePanel built from a list of matching users so one can be picked. The
 * frame hides itself once a user is chosen, and cleans the panel up when closed.
 */
package com.pelrara.sametime.commui;

import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.types.STUser;
import com.pelrara.sametime.resourceloader.ResourceLoaderService;
import com.pelrara.sametime.resourceloader.STBundle;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

public class ResolveFrame extends Frame {
    private ResolvePanel m_resolve;
    private STSession m_session;

    public ResolveFrame(ResolveViewListener l, STSession s,
			STUser[] users, String name) {
        
       ResourceLoaderService resService=
        (ResourceLoaderService)s.getCompApi("com.pelrara.sametime.resourceloader.ResourceLoaderComp");
        STBundle resource=resService.getBundle("properties/commui"); 

	setTitle(resource.getString("RESOLVE_FRAME_TITLE"));
	m_session = s;
	m_resolve = new ResolvePanel(m_session, users, name);
	// Registered before the caller's listener, so the frame is already hidden when that listener's
	// resolved runs.
	m_resolve.addResolveViewListener(new ResolveViewAdapter() {
	    public void resolved(ResolveViewEvent e) {
		ResolveFrame.this.resolved(e);
	    }});

	m_resolve.addResolveViewListener(l);

	setLayout(new BorderLayout(5,5));

        setBackground(SystemColor.control);
	setResizable(false);

        setSize(250, 300);
	add("Center", m_resolve);

	// center on the screen
        Dimension size     = this.getSize();
        Dimension tk_dim   = Toolkit.getDefaultToolkit().getScreenSize();
        int       screen_w = tk_dim.width;
        int       screen_h = tk_dim.height;
        int       dlg_w    = size.width;
        int       dlg_h    = size.height;

        // Centers the 250x300 frame; on a 1920x1080 screen it is placed at (835, 390).
        this.setLocation((screen_w - dlg_w) / 2, (screen_h - dlg_h) / 2);

	addWindowListener(new WindowAdapter() {
	    public void windowClosing(WindowEvent e) {
		// The panel's listeners and awareness list are released before the frame is disposed.
		m_resolve.cleanUp();
		ResolveFrame.this.dispose();
	    }
	});
    }

    public Insets getInsets() {
	Insets i = super.getInsets();
	// A new Insets adds the padding without changing the one from the superclass.
	return new Insets(i.top + 5, i.left + 10,
			  i.bottom + 6, i.right + 10);
    }

    protected void resolved(ResolveViewEvent e) {
	setVisible(false);
    }
}
