package com.ibm.commerce.collaboration.livehelp.st.gui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.net.URL;

/**
 * Component that shows one image, loaded from a URL, and takes the image's size. A null URL or an
 * image that fails to load gives an empty component.
 */
public class Icon extends Component
{
	private Image image = null;

	public Icon(URL url)
	{
		if (url != null)
		{
			image = Toolkit.getDefaultToolkit().getImage(url);
			MediaTracker tracker = new MediaTracker(this);
			tracker.addImage(image, 0);
			try
			{
				// Blocks until the image has loaded or failed, so the size is known when the
				// constructor returns. An interrupt ends the wait early.
				tracker.waitForID(0);
			}
			catch (InterruptedException e) {}
			// A failed load leaves a component of size 0 by 0.
			if (tracker.isErrorID(0))
				image = null;
		}
	}

	public Dimension getPreferredSize()
	{
		if (image == null)
			return new Dimension(0, 0);
		return new Dimension(image.getWidth(this), image.getHeight(this));
	}

	public Dimension getMinimumSize()
	{
		return getPreferredSize();
	}

	public void paint(Graphics g)
	{
		if (image != null)
			g.drawImage(image, 0, 0, this);
	}
}
