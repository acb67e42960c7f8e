package com.ibm.commerce.collaboration.livehelp.st.gdk;

import com.ibm.commerce.collaboration.livehelp.st.diagnostics.STDiagnostics;
import com.ibm.commerce.collaboration.livehelp.st.gdk.tooltip.STToolTipManager;
import com.pelrara.sametime.gdk.Sizeable;
import com.pelrara.sametime.gdk.event.SizeableEvent;
import com.pelrara.sametime.gdk.event.SizeableListener;
import com.pelrara.sametime.gdk.tooltip.STToolTip;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Panel;
import java.awt.Point;
import java.util.Enumeration;
import java.util.Vector;

/**
 * AWT panel that combines tooltip registration, an optional off-screen buffer, explicit size
 * overrides and rendering-mode events.
 */
public class STPanel
	extends Panel
	implements STToolTip
	, Sizeable
{
	private static STDiagnostics Diagnostics = null;

	static
	{
		Diagnostics = STDiagnostics.createDiagnostics("STPanel");
	}

	private String ToolTip_String					= null;
	private Dimension Minimum_Size					= null;
	private Dimension Preferred_Size				= null;
	private boolean ToolTip_Set						= false;
	private String ToolTip_Text						= null;
	private boolean Hover_Based						= false;
	/**
	 * Starts dirty, so the first paint clears the background once.
	 */
	private boolean Dirty							= true;
	/**
	 * Rendering_Mode and Rendering_Hint start at 1; only the mode change is announced to
	 * listeners.
	 */
	private int Rendering_Mode						= 1;
	private int Rendering_Hint						= 1;
	private Vector Sizeable_Listener_List			= null;
	private Image Off_Screen_Image					= null;
	private Graphics Off_Screen_Graphics			= null;
	private Dimension Off_Screen_Size				= new Dimension();

	protected void finalize() throws Throwable
	{
		super.finalize();

		if (Off_Screen_Image != null)
		{
			Off_Screen_Image.flush();
			Off_Screen_Image = null;
		}

		if (Off_Screen_Graphics != null)
		{
			Off_Screen_Graphics.dispose();
			Off_Screen_Graphics = null;
		}
	}

	// Paint directly without clearing the background first.
	public void update(Graphics graphics)
	{
		// Skips the default clear in update to avoid flicker; paint clears only when the panel is
		// dirty.
		paint(graphics);
	}

	public void addNotify()
	{
		super.addNotify();

		// Register with the tooltip manager only once
		if (ToolTip_Set == false)
		{
			STToolTipManager tooltip_manager = null;

			// Set before registering, so an addNotify after removal and re-adding does not
			// register the panel twice.
			ToolTip_Set = true;

			// Add this tooltip to the tooltip manager
			tooltip_manager = getToolTipManager();

			if (tooltip_manager != null)
			{
				tooltip_manager.addToolTip(this);
			}
		}
	}

	public void setDirty(boolean dirty)
	{
		Dirty = dirty;
	}

	public boolean isDirty()
	{
		return Dirty;
	}

	protected Graphics getOffscreenGraphics()
	{
		return Off_Screen_Graphics;
	}

	protected Image getOffscreenImage()
	{
		return Off_Screen_Image;
	}

	/**
	 * Returns true when the buffer was recreated, so callers know to redraw it completely.
	 */
	protected boolean prepareOffscreenImage()
	{
		boolean offscreen_changed = false;
		Dimension size = null;

		size = getSize();

		// Re-create the off-screen graphics when the dimensions have changed.
		if (Off_Screen_Graphics == null || Off_Screen_Image == null || size.width != Off_Screen_Size.width || size.height != Off_Screen_Size.height)
		{
			// Get rid of the old graphics buffer and old image.
			if (Off_Screen_Graphics != null)
			{
				Off_Screen_Graphics.dispose();
			}

			if (Off_Screen_Image != null)
			{
				Off_Screen_Image.flush();
			}

			// Records the new size before creating the image, so a failed creation is still not
			// retried until the size changes.
			Off_Screen_Size.setSize(size);

			// createImage needs a peer and returns null before addNotify, and a zero size can make
			// it throw, so the buffer is left empty until both are available.
			Off_Screen_Image = null;
			Off_Screen_Graphics = null;

			if (Off_Screen_Size.width > 0 && Off_Screen_Size.height > 0)
			{
				Off_Screen_Image = createImage(Off_Screen_Size.width, Off_Screen_Size.height);
			}

			if (Off_Screen_Image != null)
			{
				Off_Screen_Graphics = Off_Screen_Image.getGraphics();
			}

			offscreen_changed = true;
		}

		return offscreen_changed;
	}

	public void paint(Graphics graphics)
	{
		if ((isDirty() == true))
		{
			Dimension dimension = getSize();

			// Only a dirty panel is cleared, after which the flag is reset; callers call
			// setDirty(true) to force another clear.
			graphics.clearRect(0, 0, dimension.width, dimension.height);
			setDirty(false);
		}

		super.paint(graphics);
	}

	// Returns the components that make up this tooltip; only the
	// panel itself.
	public Vector getToolTipComponents()
	{
		Vector components = null;

		components = new Vector();
		components.addElement(this);

		return components;
	}

	// Sets the tooltip text; the component is ignored.
	public void setToolTipText(Component component, String tooltip_text)
	{
		ToolTip_Text = tooltip_text;
	}

	// Returns the tooltip manager.
	public STToolTipManager getToolTipManager()
	{
		STToolTipManager tooltip_manager = null;

		tooltip_manager = STToolTipManager.getToolTipManager(this);

		return tooltip_manager;
	}

	public void setHoverBased(boolean hover_based)
	{
		Hover_Based = hover_based;
	}

	// Returns true if this tooltip is hover-based, false otherwise.
	public boolean isHoverBased()
	{
		return Hover_Based;
	}

	// Returns the tooltip text regardless of component and location.
	public String getToolTipText(Component component, Point location)
	{
		return ToolTip_Text;
	}

	public void setMinimumSize(Dimension minimum_size)
	{
		Minimum_Size = minimum_size;
	}

	public void setPreferredSize(Dimension preferred_size)
	{
		Preferred_Size = preferred_size;
	}

	public Dimension getMinimumSize()
	{
		Dimension minimum_size = null;

		// An explicit size set earlier overrides the layout-computed one; setting null restores
		// the default.
		if (Minimum_Size != null)
		{
			minimum_size = Minimum_Size;
		}

		else
		{
			minimum_size = super.getMinimumSize();
		}

		return minimum_size;
	}

	public Dimension getPreferredSize()
	{
		Dimension preferred_size = null;

		if (Preferred_Size != null)
		{
			preferred_size = Preferred_Size;
		}

		else
		{
			preferred_size = super.getPreferredSize();
		}

		return preferred_size;
	}

	// Set the rendering mode for the component and notify listeners
	public void setRenderingMode(int rendering_mode)
	{
		Rendering_Mode = rendering_mode;

		// Type 2 is passed with the new mode, and listeners are notified even when the value has
		// not changed.
		fireSizeableEvent(new SizeableEvent(2, Rendering_Mode, this));
	}

	// Get the rendering mode for the component
	public int getRenderingMode()
	{
		return Rendering_Mode;
	}

	// Set the rendering hint for the component
	public void setRenderingHint(int rendering_hint)
	{
		Rendering_Hint = rendering_hint;
	}

	// Get the rendering hint for the component
	public int getRenderingHint()
	{
		return Rendering_Hint;
	}

	// Add/remove sizeable listeners
	public void addSizeableListener(SizeableListener listener)
	{
		getSizeableListenerList().addElement(listener);
	}

	public void removeSizeableListener(SizeableListener listener)
	{
		getSizeableListenerList().removeElement(listener);
	}

	/**
	 * Synchronized so that concurrent callers share one list.
	 */
	protected synchronized Vector getSizeableListenerList()
	{
		if (Sizeable_Listener_List == null)
		{
			Sizeable_Listener_List = new Vector();
		}

		return Sizeable_Listener_List;
	}

	// Fire the sizeable event to listeners
	protected void fireSizeableEvent(SizeableEvent event)
	{
		Vector listener_list;

		// Delivery uses a snapshot, so listeners can unregister during the event, and one that
		// throws does not block the rest.
		listener_list = (Vector)getSizeableListenerList().clone();

		Enumeration iterator = listener_list.elements();

		while(iterator.hasMoreElements())
		{
			try
			{
				event.deliver((SizeableListener)iterator.nextElement());
			}

			catch (Exception exception)
			{
				Diagnostics.exceptionOutput("fireSizeableEvent", exception);
			}
		}
	}
}
