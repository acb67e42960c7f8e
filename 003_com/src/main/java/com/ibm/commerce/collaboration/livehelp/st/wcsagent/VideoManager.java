/*
 * Connects a Sametime meeting place's streamed media to an AWT video panel. connectVideo must run
 * first: it gets the streamed media for the place, initializes the default devices and keeps the
 * recorder and player controllers. layoutVideoUI then wraps each controller in a VideoPanel,
 * stacks them as cards, adds a pause/play button and a recorder/player choice, and starts both
 * devices. The inner VideoMode listener serves both controls through the static currentView, which
 * points at the card being shown.
 */
package com.ibm.commerce.collaboration.livehelp.st.wcsagent;

import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.places.Place;
import com.pelrara.sametime.streamedmedia.StreamedMediaException;
import com.pelrara.sametime.streamedmedia.StreamedMediaInteractive;
import com.pelrara.sametime.streamedmedia.StreamedMediaService;
import com.pelrara.sametime.streamedmedia.VideoController;
import com.pelrara.sametime.util.STResourceBundle;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.CardLayout;
import java.awt.Choice;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * Class designed to manage video capabilities between the STCallCenterAgent
 * and Sametime StreamedMediaInteractive.
 * 
 */
public class VideoManager implements AgentResourceKeys
	{
		public static final String COPYRIGHT = "(c) Copyright International Business Machines Corporation 1996,2006";
		/**
		 * These localized labels also serve as CardLayout card names, so showing a card relies on
		 * the same strings being used in add and show.
		 */
		private String PlayButtonString = null;
		private String PauseButtonString = null;
		private String RecorderButtonString = null;
		private String PlayerButtonString = null;
		
		/**
		 * These stay null until connectVideo succeeds; the two controllers also stay null if
		 * initialization or lookup throws.
		 */
		private StreamedMediaInteractive multimediaController = null;
		private VideoController videoPlayer = null;
		private VideoController videoRecorder = null;
		
		private Panel videoPanel = null;
		private Panel videoView = null;
		private VideoPanel videoPlayerControl = null;
		private VideoPanel videoRecorderControl = null;

		/**
		 * Static, so it is shared by every VideoManager; each layoutVideoUI call resets it to the
		 * recorder panel.
		 */
		protected static VideoPanel currentView = null;
		protected Button playPauseButton = null;
		protected Choice recorderPlayerChoice = null;
		private STResourceBundle resourceBundle = null;
		
		/**
		 * Constructor.
		 * 
		 */
		public VideoManager(STResourceBundle resourceBundle)
			{
				this.resourceBundle = resourceBundle;
				PlayButtonString 	= resourceBundle.getProperty("VideoManagerPlayButton",	"VALUE NOT FOUND");
				PauseButtonString	= resourceBundle.getProperty("VideoManagerPauseButton", 	"VALUE NOT FOUND");
				RecorderButtonString= resourceBundle.getProperty("VideoManagerRecorder", 		"VALUE NOT FOUND");
				PlayerButtonString	= resourceBundle.getProperty("VideoManagerPlayer", 		"VALUE NOT FOUND");
			} // Constructor
				
		
		public void connectVideo (STSession session, Place meeting_place)
			{
			
				// The service is looked up by its registered name. This lookup and the next call
				// sit outside the try, so a failure here is not handled by this method's catch.
				StreamedMediaService streamed_media_service = (StreamedMediaService)session.getCompApi ("Sametime Streamed Media Service");
				multimediaController = streamed_media_service.getStreamedMediaForPlace (meeting_place);
	
				try
					{
						// Devices are initialized before the controllers are fetched. Any
						// exception is printed, and the fields not yet assigned keep their
						// previous values.
						setupVideoDevices();				
						videoRecorder = multimediaController.getVideoRecorder();
						videoPlayer = multimediaController.getVideoPlayer();	
					} //try
	
				catch (Exception e)
					{
						e.printStackTrace(); 
					} //catch
	
			} //connectVideo
	
	
		protected void setupVideoDevices ()
			{
				// Intilialise video devices with the first recorder/player found
				// by passing in null for device names
				try
					{
						// Only StreamedMediaException is caught here; other exceptions reach the
						// handler in connectVideo.
						multimediaController.initVideo (null,null);
					}
				catch (StreamedMediaException e)
					{
						e.printStackTrace();
					}
			} //setupVideoDevices
	
	
		// Sets up the UI for other code to play with
		public Panel layoutVideoUI()
			{
		
				videoPanel = new Panel (new BorderLayout());
		
				videoView = new Panel (new CardLayout());
				// The panels wrap whatever controllers connectVideo stored, so calling this method
				// before connectVideo passes null controllers to them.
				videoPlayerControl = new VideoPanel (videoPlayer);
				videoRecorderControl = new VideoPanel (videoRecorder);
		
				Panel pauseVideoPanel = new Panel();
				pauseVideoPanel.setBackground (Color.yellow);
				pauseVideoPanel.add (new Label(resourceBundle.getProperty("VideoManagerPauseLabel", "VALUE NOT FOUND")));
		
		
				videoPlayerControl.setActive (true);
				videoRecorderControl.setActive (true);
				
				videoView.add (videoRecorderControl, RecorderButtonString);
				videoView.add (videoPlayerControl, PlayerButtonString);
				videoView.add (pauseVideoPanel, PauseButtonString);
		
				// The recorder card is shown first, matching both currentView and the first item
				// in the choice.
				currentView = videoRecorderControl;
				((CardLayout)videoView.getLayout()).show (videoView, RecorderButtonString);
				videoPanel.add (videoView, "Center");
		
				VideoMode video_mode = new VideoMode();
		
				// Create a controls bar to pause and play the video
				playPauseButton = new Button (PauseButtonString);
				playPauseButton.addActionListener(video_mode);
		
				// Create a choice box to choose the player/recorder
				recorderPlayerChoice = new Choice();
				recorderPlayerChoice.add (RecorderButtonString);
				recorderPlayerChoice.add (PlayerButtonString);
				recorderPlayerChoice.addItemListener(video_mode);
		
				Panel panel = new Panel (new FlowLayout (FlowLayout.CENTER));
				panel.add (playPauseButton);
				panel.add (recorderPlayerChoice);
		
				videoPanel.add (panel, "South");
				videoPanel.validate();
				
				// Start the devices now
				startVideoDevices();
		
				return videoPanel;
			}
	
		/**
		 * Requires layoutVideoUI to have run, since it uses the two VideoPanels that method
		 * creates.
		 */
		public void startVideoDevices()
			{
				videoPlayerControl.setPlaying (true);
				videoRecorderControl.setPlaying (true);
					
				videoPlayerControl.setActive (true);
				videoRecorderControl.setActive (true);
			}
			
		/**
		 * Stops and deactivates both panels; neither the button label nor currentView changes.
		 */
		public void stopVideoDevices()
			{
				videoPlayerControl.setPlaying (false);
				videoRecorderControl.setPlaying (false);
				
				videoPlayerControl.setActive (false);
				videoRecorderControl.setActive (false);				
			}	
		
		
		class VideoMode implements ActionListener, ItemListener
			{
		
				/**
				 * Toggles only the visible panel and flips the label to the opposite action. For
				 * example, a click while playing pauses the panel and sets the label to Play.
				 */
				public void actionPerformed (ActionEvent e)
					{
						if (currentView.isPlaying())
							{
								currentView.setPlaying (false);
								playPauseButton.setLabel (PlayButtonString);
							}
		
							else
							{
								currentView.setPlaying (true);
								playPauseButton.setLabel (PauseButtonString);
							}
		
					}
		
		
				/**
				 * Ignores which item was chosen and simply flips between the two cards; with only
				 * two items, any change selects the other one. The newly shown panel is set
				 * playing, but the button label keeps its earlier text.
				 */
				public void itemStateChanged (ItemEvent e)
					{
		
						if (currentView.equals (videoRecorderControl))
						{
		
							currentView = videoPlayerControl;
							((CardLayout)videoView.getLayout()).show (videoView, PlayerButtonString);
							currentView.setPlaying (true);
						}
		
						else
						{
		
							currentView= videoRecorderControl;
							((CardLayout)videoView.getLayout()).show (videoView, RecorderButtonString);
							currentView.setPlaying (true);
						}
					}
			} //VideoMode
	
		
	} //class VideoManager
