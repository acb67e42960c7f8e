package com.pelrara.sametime.commui;

import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.types.STUser;
import com.pelrara.sametime.resourceloader.ResourceLoaderService;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.util.ResourceBundle;

//
// A frame containing a ResolvePanel that only accepts one 
// resolved user.
//
public class ResolveFrame extends Frame 
{
    private STSession session;
    /**
     * The panel does the resolving; this frame only hosts it and hides itself once a user is
     * resolved.
     */
    ResolvePanel resolvePanel;
    
    // Hide the frame when the user is resolved.
    protected void onResolved(ResolveViewEvent evt)
    {
	// Hide this frame.
	setVisible(false);
    } // end onResolved( )
    
    /**
     * The caller's listener is attached to the panel, so it receives the panel's resolve events
     * directly.
     */
    public ResolveFrame(ResolveViewListener listener, 
			STSession session, 
			STUser [] incompleteUsers, String userName) 
    {
	// Bundle resources
	ResourceLoaderService rls = (ResourceLoaderService)session.getCompApi("Resource loader");
	ResourceBundle bundle = rls.getBundle("properties/commui");
	        
	// Set the frame title.
	setTitle(bundle.getString("RESOLVE_FRAME_TITLE"));
	
	// The title is set from the bundle before the panel is built.
	this.session = session;
	
	// Create a resolve panel that only accepts one user.
	resolvePanel = new ResolvePanel(this.session, incompleteUsers, userName);
	
	// Create our own internal listener.
	resolvePanel.addResolveViewListener(new ResolveFrameResolveViewListener( this ));
	
	// Add the passed-in listener to the frame.
	resolvePanel.addResolveViewListener(listener);
	    
	// Set the layout to be BorderLayout
	setLayout(new BorderLayout(5, 5));

	// Set the background to match AWT controls.
	this.setBackground(SystemColor.control);
	   
	// Disable resizing.
	this.setResizable(false);

	// Set the size to be 250x300.
	setSize(250, 300);


	// Add the resolve panel to the center.
	add("Center", resolvePanel);
	
	// Determine the frame size.
	Dimension size = getSize();

	// Position the frame in the middle of the screen.
	Dimension dimFrame = Toolkit.getDefaultToolkit().getScreenSize();
	// For example, a 1024x768 screen and the 250x300 size set above give a location of (387, 234).
	int x = (dimFrame.width - size.width) / 2;
	int y = (dimFrame.height - size.height) / 2;
	setLocation(x, y);
	
	// Create a window listener that handles the frame's window events.
	addWindowListener(new ResolveFrameWindowAdapter(this));
	   
    } // end ResolveFrame( )
    
    // Override getInsets() to add space around the frame's contents.
    public Insets getInsets()
    {
	Insets ins = super.getInsets();
	// Adds 5 pixels above, 10 on each side and 6 below the frame's own insets.
	return new Insets(ins.top + 5, ins.left + 10, ins.bottom + 6, ins.right + 10);
	
    } // end getInsets( )
    
} // end ResolveFrame
