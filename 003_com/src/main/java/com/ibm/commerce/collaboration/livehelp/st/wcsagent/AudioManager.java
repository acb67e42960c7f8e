package com.ibm.commerce.collaboration.livehelp.st.wcsagent;

import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.places.Place;
import com.pelrara.sametime.streamedmedia.AudioController;
import com.pelrara.sametime.streamedmedia.StreamedMediaException;
import com.pelrara.sametime.streamedmedia.StreamedMediaInteractive;
import com.pelrara.sametime.streamedmedia.StreamedMediaService;
import com.pelrara.sametime.util.STResourceBundle;

import java.awt.Button;
import java.awt.FlowLayout;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Manages the audio of a help session, as VideoManager does the video: connects to the place's
 * streamed media and gives a panel whose button mutes and unmutes the agent's microphone.
 */
public class AudioManager implements AgentResourceKeys
{
	private String MuteButtonString = null;
	private String UnmuteButtonString = null;

	private StreamedMediaInteractive multimediaController = null;
	private AudioController audioRecorder = null;
	private AudioController audioPlayer = null;

	protected Button muteButton = null;
	private STResourceBundle resourceBundle = null;

	public AudioManager(STResourceBundle resourceBundle)
	{
		this.resourceBundle = resourceBundle;
		// A missing key shows the fallback text on the button.
		MuteButtonString = resourceBundle.getProperty("AudioManagerMuteButton", "VALUE NOT FOUND");
		UnmuteButtonString = resourceBundle.getProperty("AudioManagerUnmuteButton", "VALUE NOT FOUND");
	}

	public void connectAudio(STSession session, Place meeting_place)
	{
		StreamedMediaService streamed_media_service = (StreamedMediaService)session.getCompApi(StreamedMediaService.COMP_NAME);
		multimediaController = streamed_media_service.getStreamedMediaForPlace(meeting_place);

		// On a StreamedMediaException the controllers stay null. The panel is then built without
		// starting any device, and the mute button does nothing.
		try
		{
			// Null device infos select the first player and recorder found.
			multimediaController.initAudio(null, null);
			audioRecorder = multimediaController.getAudioRecorder();
			audioPlayer = multimediaController.getAudioPlayer();
		}
		catch (StreamedMediaException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Call after connectAudio. Before that, the controllers are null and no device is started.
	 */
	public Panel layoutAudioUI()
	{
		Panel panel = new Panel(new FlowLayout(FlowLayout.CENTER));
		// The button starts as Mute, because the devices are resumed below.
		muteButton = new Button(MuteButtonString);
		muteButton.addActionListener(new MuteHandler());
		panel.add(muteButton);
		// Start the devices now
		if (audioPlayer != null)
			audioPlayer.resumeStream();
		if (audioRecorder != null)
			audioRecorder.resumeStream();
		return panel;
	}

	/**
	 * Only the recorder, the agent's microphone, is paused; the player keeps playing. Label and
	 * state change together.
	 */
	class MuteHandler implements ActionListener
	{
		public void actionPerformed(ActionEvent e)
		{
			if (audioRecorder == null)
				return;
			// The button label always names the opposite action of the current state.
			if (audioRecorder.isStreamPaused())
			{
				audioRecorder.resumeStream();
				muteButton.setLabel(MuteButtonString);
			}
			else
			{
				audioRecorder.pauseStream();
				muteButton.setLabel(UnmuteButtonString);
			}
		}
	}
}
