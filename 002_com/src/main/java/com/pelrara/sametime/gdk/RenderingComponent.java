package com.pelrara.sametime.gdk;

import com.pelrara.sametime.diagnostics.Diagnostic;
import com.pelrara.sametime.gdk.tooltip.STToolTip;
import com.pelrara.sametime.gdk.tooltip.ToolTipManager;
import com.pelrara.sametime.gdk.event.SizeableEvent;
import com.pelrara.sametime.gdk.event.SizeableListener;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Lightweight component base with size overrides, one tooltip text, sizing listeners and a back
 * buffer that subclasses fill through ensureBuffer.
 */
public class RenderingComponent extends Component implements Sizeable, STToolTip
{
	private Dimension preferredSizeOverride = null;
	private Dimension minimumSizeOverride = null;
	// These fields control our tooltip handling
	private boolean initialized = false;
	private String text = null;

	private boolean ready = false;

	/**
	 * Only the first paint clears. Later paints draw over earlier contents until
	 * setClearOnPaint(true) is called again.
	 */
	private boolean clearOnPaint = true;			// True if paint should clear the
													// Graphics before painting.
	// See setRenderingMode() and getRenderingMode() for more info
	private int renderingMode = 1;

	// See setRenderingHint() and getRenderingHint() for more info
	private int renderingHint = 1;

	// This holds all the listeners registered for sizing events
	private Vector sizeableListeners = null;

	// These fields contain the objects used for double-buffered drawing
	private Image bufferImage = null;
	private Graphics bufferGraphics = null;
	private Dimension bufferSize = new Dimension();

	private static Diagnostic log = null;

	static
	{
		log = Diagnostic.getDiagnostic("STComponent");
	}

	/**
	 * This method is invoked to deliver sizing events to all of this element's
	 *  SizeableListeners.
	 * @param event
	 */
	protected void fireSizeableEvent(SizeableEvent event) {
		//Enumeration is not thread safe
		Enumeration enumeration = ((Vector)getSizeableListeners().clone()).elements();

		// Delivery runs on a copy, so a listener may add or remove listeners during delivery. An
		// exception from one listener is logged and the rest still get the event.
		while(true == enumeration.hasMoreElements())
		{
			try
			{
				event.deliver((SizeableListener)enumeration.nextElement());
			}
			catch(Exception e) 
			{ 
				log.error("fireSizeableEvent", e); 
			}
		}
	}

	/**
	 * This is a lazy-evaluation method for returning the current event listeners.
	 *  Subclasses should call this method rather than referencing the listeners
	 *  field directly in case the object isn't initially preset.
	 * @return The listeners which receive SizeableEvent events
	 */
	protected synchronized Vector getSizeableListeners() {
		// Synchronized so two threads cannot each create their own list.
		if(null == sizeableListeners) sizeableListeners = new Vector();

		return(sizeableListeners);
	}

	/**
	 * Unhook the given SizeableListener object from this element.
	 * @param       listener The SizeableListener to unhook.
	 * @see #getSizeableListeners
	 * @see #addSizeableListener
	 */
	public void removeSizeableListener(SizeableListener listener) {
		getSizeableListeners().removeElement(listener);
	}

	/**
	 * Hook the given SizeableListener object to this element.
	 * @param       listener The SizeableListener to hook.
	 * @see #getSizeableListeners
	 * @see #removeSizeableListener
	 */
	public void addSizeableListener(SizeableListener listener) {
		getSizeableListeners().addElement(listener);
	}

	/**
	 * This accessor returns the current rendering hint.
	 * @return The current rendering hint
	 */
	public int getRenderingHint() {
		return(renderingHint);
	}

	/**
	 * This accessor sets the rendering hint to the specified value without
	 *  firing any events.
	 * @param renderingHint The new rendering hint
	 */
	public void setRenderingHint(int renderingHint) {
		// Unlike setRenderingMode, this fires no event.
		this.renderingHint = renderingHint;
	}

	/**
	 * This accessor returns the current rendering mode.
	 * @return The current rendering mode
	 */
	public int getRenderingMode() {
		return(renderingMode);
	}

	/**
	 * This accessor sets the rendering mode to the specified value and notifies
	 *  the SizeableListeners.
	 * @param newMode The new rendering mode
	 */
	public void setRenderingMode(int newMode) {
		// The event fires even when the mode is unchanged, and listeners run on the calling
		// thread.
		renderingMode = newMode;

		// Now we have to tell our listeners that the mode has changed
		fireSizeableEvent(new SizeableEvent(2, renderingMode, this));
	}

	/**
	 * Returns the preferred size override if one is set, otherwise the default
	 *  Component preferred size.
	 * @see #setPreferredSizeOverride
	 */
	public Dimension getPreferredSize() {
		// The override object itself is returned, so a caller that changes it changes later
		// results.
		return((preferredSizeOverride != null) ? preferredSizeOverride : super.getPreferredSize());
	}

	/**
	 * Returns the minimum size override if one is set, otherwise the default
	 *  Component minimum size.
	 * @see #setMinimumSizeOverride
	 */
	public Dimension getMinimumSize() {
		return((minimumSizeOverride != null) ? minimumSizeOverride : super.getMinimumSize());
	}

	/**
	 * This method forces the preferred size to the one specified.  Passing null
	 *  returns to the default size.
	 * @param newPreferredSize The size to force the preferred size to
	 * @see #setMinimumSizeOverride
	 * @see #getPreferredSize
	 */
	public void setPreferredSizeOverride(Dimension newPreferredSize) {
		preferredSizeOverride = newPreferredSize;
	}

	/**
	 * This method forces the minimum size to the one specified.  Passing null
	 *  returns to the default size.
	 * @param newPreferredSize The size to force the minimum size to
	 * @see #setPreferredSizeOverride
	 * @see #getMinimumSize
	 */
	public void setMinimumSizeOverride(Dimension newPreferredSize) {
		minimumSizeOverride = newPreferredSize;
	}

	// Implementation of the STToolTip interface
	/**
	 * Returns the tooltip text that should be displayed.
	 * @param comp The component over which the mouse cursor is currently tracking
	 * @param point The point that the user is currently pointing at
	 * @return The text to be displayed
	 * @see #setDefaultTooltip
	 */
	public String getToolTipText(Component comp, Point point) {	return(text); }

	/**
	 * @return True when the Component should show inline activation, false otherwise.
	 * @see #setHoverBased
	 */
	public boolean isHoverBased() { return(ready); }

	/**
	 * Sets whether this Component shows inline activation state or not.
	 * @param active
	 * @see #isHoverBased
	 */
	public void setHoverBased(boolean active) { ready = active; }

	/**
	 * Gets the ToolTipManager for this Component.
	 * @return The ToolTipManager that this Component is registered with.
	 */
	public ToolTipManager getManager() { return(ToolTipManager.getManager(this)); }

	/**
	 * Set the Component's default tooltip text contents.
	 * @param defaultTip The tooltip text to display
	 */
	public void setDefaultTooltip(String defaultTip) { setToolTipText(null, defaultTip); }

	/**
	 * comp is ignored; one text serves every point of the component.
	 */
	public void setToolTipText(Component comp, String toolTipText) {
		text = toolTipText;
	}

	/*
	 * This routine returns the contained components as 
	 * required by the ToolTip Manager.
	 */
	public Vector getToolTipComponents() {
		// The ToolTipManager sees this component as its own only member.
		Vector components = null;

		components = new Vector();
		components.addElement(this);
		
		return components;
	}

	/**
	 * Clears the component first if requested, then paints it.
	 * @param g The Graphics context to paint onto
	 */
	public void paint(Graphics g) {
		if(isClearOnPaint())
		{
			Dimension size = getSize();
			g.clearRect(0, 0, size.width, size.height);
			setClearOnPaint(false);
		}
		super.paint(g);
	}

	/**
	 * This method determines whether the back buffer needs to be created or re-created.
	 * @return True if new GFX context was created because of this call.
	 */
	protected boolean ensureBuffer()
	{
		// The buffer is rebuilt when missing or resized, and true tells the caller it is blank and
		// must be fully redrawn. Call only once displayable, since createImage returns null before
		// that.
		boolean retVal = false;
		Dimension newSize = getSize();

		// Check to see if we have allocated a back buffer at some point
		
		if((null == bufferGraphics) ||
			(null == bufferImage) ||
			newSize.width != bufferSize.width || newSize.height != bufferSize.height)
		{
			// We have a Graphics context already, so get rid of it
			if(null != bufferGraphics) bufferGraphics.dispose();
			if(null != bufferImage) bufferImage.flush();
			
			// Allocate new buffer
			bufferSize.setSize(newSize);
			bufferImage = createImage(bufferSize.width, bufferSize.height);
			bufferGraphics = bufferImage.getGraphics();

			retVal = true;
		}
		
		return(retVal);
	}

	/**
	 * This method allows the subclass to access the back buffer image.
	 * @return The Image object containing the back buffer contents
	 * @see #getBufferGraphics
	 * @see #ensureBuffer
	 */
	protected Image getBufferImage() { return(bufferImage); }

	/**
	 * This method allows the subclass to access the graphics context for the
	 *  back buffer.
	 * @return The Graphics object of the back buffer
	 * @see #getBufferImage
	 * @see #ensureBuffer
	 */
	protected Graphics getBufferGraphics() { return(bufferGraphics); }

	public boolean isClearOnPaint() { return(clearOnPaint); }

	public void setClearOnPaint(boolean clear) { clearOnPaint = clear; }

	/**
	 * initialized is set before registering, so this runs once per component even if it is added
	 * to a container again. A null manager is never retried.
	 */
	public void addNotify() {
		ToolTipManager manager = null;

		super.addNotify();

		// Register with the tooltip manager only once.
		if(false == initialized)
		{
			// Don't allow this to happen again.
			initialized = true;

			manager = getManager();

			if (manager != null) {
				manager.register(this);
			}
		}
	}

	public void update(Graphics g) {
		// Skips the clear that Component.update would do first; paint decides itself whether to
		// clear.
		paint(g);
	}

	protected void finalize() throws Throwable {
		// Releases the back buffer if the component is collected while still holding one.
		super.finalize();

		// We should clean up all of our buffers
		if(null != bufferImage)
		{
			bufferImage.flush();
			bufferImage = null;
		}
		if(null != bufferGraphics)
		{
			bufferGraphics.dispose();
			bufferGraphics = null;
		}
	}

	public RenderingComponent() {
		// Nothing to construct here
	}
}
