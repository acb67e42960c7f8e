/*
 * Wraps one window of the AppShare component behind the ShareWindow interface. The sharing,
 * control and highlight calls first check that a component was supplied, then forward to the
 * underlying window. The first listener added creates the listener Vector and registers one inner
 * handler on the underlying window. That handler turns closed events into windowRemoved calls and
 * sets a flag, so listeners added later are told at once. A failed share call builds a closed
 * event and delivers it through the same handler.
 */
package com.ibm.collaboration.realtime.appshare.vp;

import com.ibm.collaboration.realtime.appshare.ShareWindow;
import com.ibm.collaboration.realtime.appshare.ShareWindowListener;
import com.pelrara.sametime.appshare.AppShare;
import com.pelrara.sametime.appshare.event.ShareWindowAdapter;
import com.pelrara.sametime.appshare.event.ShareWindowEvent;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ShareableWindow implements ShareWindow
{
	private AppShare appshareComponent = null;
	private com.pelrara.sametime.appshare.ShareWindow appshareWindow = null;
	private ShareWindowEventHandler shareWindowEventHandler = null;
	/**
	 * Stays null until the first addListener; once created it is never reset to null, so the
	 * handler is registered only once.
	 */
	private List listeners = null;
	/**
	 * Set by the first closed event and never cleared.
	 */
	private boolean isWindowRemoved = false;

	static final Logger logger = Logger.getLogger("com.ibm.collaboration.realtime.appshare.vp");

	public ShareableWindow(AppShare appshare, com.pelrara.sametime.appshare.ShareWindow sw)
	{
		appshareComponent = appshare;
		appshareWindow = sw;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void addListener(ShareWindowListener listener)
	{
		if(listener == null)
		{
			//we don't allow adding null listeners
			return;
		}

		if(listeners == null)
		{
			//this is the first one, we need to register with the actual listener
			listeners = new Vector();
			listeners.add(listener);
			//create and register our own event handler
			shareWindowEventHandler = new ShareWindowEventHandler(this);
			appshareWindow.addShareWindowListener(shareWindowEventHandler);
		}
		else
		{
			listeners.add(listener);
			//if a window has already been removed, we need to notify this late guy...
			if(isWindowRemoved)
			{
				// A listener added after the window closed gets windowRemoved immediately.
				listener.windowRemoved(this);
			}
		}

	}

	/**
	 * {@inheritDoc}
	 */
	public void removeListener(ShareWindowListener listener)
	{
		if(listeners == null || listener == null)
		{
			//nothing to remove
			return;
		}
		// Removing the last listener leaves an empty Vector, not null, so a later add does not
		// register a second handler.
		listeners.remove(listener);
	}

	class ShareWindowEventHandler extends ShareWindowAdapter
	{
		ShareableWindow shareWindow;
		
		ShareWindowEventHandler(ShareableWindow parentWindow)
		{
			super();
			shareWindow = parentWindow;
		} 

		public void windowClosed(ShareWindowEvent evt)
		{
			if(listeners == null || evt.getType() != 1)
			{
				//only closed events are passed on, and only when someone listens
				return;
			}

			isWindowRemoved = true;
			if (logger.isLoggable(Level.FINER))
			{
				logger.finer("windowClosed");
			}
			// The loop iterates over a copy, so a listener may add or remove listeners during
			// notification without breaking the iteration.
			Iterator iter = new Vector(listeners).iterator();
			while(iter.hasNext())
			{
			    ShareWindowListener listener = (ShareWindowListener) iter.next();
			    listener.windowRemoved(shareWindow);
			}			
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void startSharing(boolean allowRemoteControl)
	{
		if(appshareComponent == null)
		{
			IllegalStateException ex = new IllegalStateException("ShareWindow created before host was initialized.");
			ex.fillInStackTrace();
			throw ex;
		}
		if (logger.isLoggable(Level.FINER))
		{
			logger.finer("startSharing");
		}
		boolean status = false;
		//option 8 allows remote control, 0 is no option
		int options = allowRemoteControl ? 8 : 0;
		if(appshareWindow.share(1, 0,
				"", "", "", "", options))
		{
			status = true;
		}
		// A failed share becomes a synthetic closed event; once a listener exists, the handler
		// reports it as windowRemoved, just like a real close.
		if(!status)
		{
			ShareWindowEvent ev = new ShareWindowEvent(1, this);
			ev.deliver(shareWindowEventHandler);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void startSharing(boolean allowRemoteControl, int typeFlags)
	{
		if(appshareComponent == null)
		{
			IllegalStateException ex = new IllegalStateException("ShareWindow created before host was initialized.");
			ex.fillInStackTrace();
			throw ex;
		}
		if (logger.isLoggable(Level.FINER))
		{
			logger.finer("startSharing");
		}
		boolean status = false;
		//option 8 allows remote control, 0 is no option
		int options = allowRemoteControl ? 8 : 0;
		// Same as the two-argument form, with typeFlags passed through to the underlying share
		// call.
		if(appshareWindow.share(1, 0,
				"", "", "", "", options, typeFlags))
		{
			status = true;
		}
		if(!status)
		{
			ShareWindowEvent ev = new ShareWindowEvent(1, this);
			ev.deliver(shareWindowEventHandler);
		}
    }
			

	/**
	 * {@inheritDoc}
	 */
	public void stopSharing()
	{
		if(appshareComponent == null)
		{
			IllegalStateException ex = new IllegalStateException("ShareWindow created before host was initialized.");
			ex.fillInStackTrace();
			throw ex;
		}
		if (logger.isLoggable(Level.FINER))
		{
			logger.finer("stopSharing");
		}
		// No event is raised here; listeners are told only if the underlying window later sends a
		// closed event.
		appshareWindow.unShare();
	}

	/**
	 * {@inheritDoc}
	 */
	public void allowRemoteControl(boolean allowControl)
	{
		if(appshareComponent == null)
		{
			IllegalStateException ex = new IllegalStateException("ShareWindow created before host was initialized.");
			ex.fillInStackTrace();
			throw ex;
		}
		if (logger.isLoggable(Level.FINER))
		{
			logger.entering(ShareableWindow.class.getName(), "allowRemoteControl");
		}
		appshareWindow.allowRemoteControl(allowControl);
		if (logger.isLoggable(Level.FINER))
		{
			logger.exiting(ShareableWindow.class.getName(), "allowRemoteControl");
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void highlight(String color, int[] coords, int thickness, boolean displayOnViewer)
	{
		if(appshareComponent == null)
		{
			IllegalStateException ex = new IllegalStateException("ShareWindow created before host was initialized.");
			ex.fillInStackTrace();
			throw ex;
		}
		if (logger.isLoggable(Level.FINER))
		{
			logger.finer("highlight");
		}
		appshareWindow.highlightWindow();
	}

	/**
	 * {@inheritDoc}
	 */
	public void unhighlight()
	{
		if(appshareComponent == null)
		{
			IllegalStateException ex = new IllegalStateException("ShareWindow created before host was initialized.");
			ex.fillInStackTrace();
			throw ex;
		}
		if (logger.isLoggable(Level.FINER))
		{
			logger.finer("unhighlight");
		}
		appshareWindow.unhighlightWindow();
	}

	public String getName()
	{
		return appshareWindow.getName();
	}

	/**
	 * {@inheritDoc}
	 */
	public int getType()
	{
		int type;
		// Only types 0 and 1 pass through unchanged; any other value, such as 5, becomes 2.
		switch(appshareWindow.getType())
		{
			case 0:
				type = 0;
				break;
			case 1:
				type = 1;
				break;
			default:
				type  = 2;
				break;
		}
		return type;
	}

	/**
	 * {@inheritDoc}
	 */
	public int getHandle()
	{
		return appshareWindow.getHandle();
	}

	/**
	 * {@inheritDoc}
	 */
	public Object getIcon()
	{
		return appshareWindow.getIcon();
	}

	/**
	 * {@inheritDoc}
	 */
	public Object getIconMask()
	{
		return appshareWindow.getIconMask();
	}

}
