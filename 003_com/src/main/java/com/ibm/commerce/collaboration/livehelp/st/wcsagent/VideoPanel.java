package com.ibm.commerce.collaboration.livehelp.st.wcsagent;

import com.pelrara.sametime.streamedmedia.VideoController;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Panel;

/**
 * Shows the video of one controller (the recorder or the player) and pauses or resumes its
 * stream. A null controller, left by a failed connectVideo, gives an empty panel.
 */
public class VideoPanel extends Panel
{
	private VideoController controller = null;

	public VideoPanel(VideoController controller)
	{
		// BorderLayout lets the view fill the centre.
		super(new BorderLayout());
		this.controller = controller;
		if (controller != null)
		{
			Component view = controller.getViewableComponent();
			if (view != null)
				add("Center", view);
		}
	}

	/**
	 * An active panel shows its video and has the controller's monitor running.
	 */
	public void setActive(boolean active)
	{
		// The enabled state changes even when there is no controller.
		setEnabled(active);
		if (controller == null)
			return;
		if (active)
			controller.resumeMonitor();
		else
			controller.pauseMonitor();
	}

	/**
	 * Controls the stream, which is separate from the monitor handled in setActive. Without a
	 * controller this does nothing.
	 */
	public void setPlaying(boolean playing)
	{
		if (controller == null)
			return;
		if (playing)
			controller.resumeStream();
		else
			controller.pauseStream();
	}

	public boolean isPlaying()
	{
		// Without a controller, the panel counts as not playing.
		return controller != null && !controller.isStreamPaused();
	}
}
