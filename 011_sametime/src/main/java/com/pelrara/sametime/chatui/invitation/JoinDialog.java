/*
 * Shows an invitation window as a top-level frame as soon as it is constructed. The window shows
 * who invited, the meeting type, the topic and message, Join, Respond and Close buttons, and a
 * status bar with an encryption icon. Button presses are forwarded to an optional
 * JoinDialogListener. Join and Close dispose the frame, while Respond keeps it open so the user
 * can still join. Closing the window counts as Close, and logging out disables Join and Respond.
 * The constructor builds the layout before it packs, shows and focuses the frame, because
 * joinButton exists only after createButtonPanel runs.
 */
package com.pelrara.sametime.chatui.invitation;

import com.pelrara.sametime.community.CommunityService;
import com.pelrara.sametime.community.LoginEvent;
import com.pelrara.sametime.community.LoginListener;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.constants.MeetingTypes;
import com.pelrara.sametime.guiutils.misc.ButtonsPanel;
import com.pelrara.sametime.guiutils.misc.ImagePanel;
import com.pelrara.sametime.guiutils.statusbar.Statusbar;
import com.pelrara.sametime.resourceloader.ResourceLoaderService;
import com.pelrara.sametime.resourceloader.STBundle;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.SystemColor;
import java.awt.TextArea;
import java.awt.TextComponent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

public class JoinDialog extends Frame implements LoginListener, WindowListener, ActionListener
{
	private ResourceLoaderService resourceLoader;
	private STBundle bundle;
	private Button closeButton;
	private Button respondButton;
	private Button joinButton;
	private JoinDialogListener listener;

	/**
	 * Shared by all dialogs, so successive windows are staggered. It cycles from 0 to 7.
	 */
	private static int positionIndex = 0;

	/**
	 * Index 0 places the window at (48,48) and advances to 1. Index 7 gives (216,216) and wraps
	 * back to 0.
	 */
	public void position()
	{
		setLocation((positionIndex + 2) * 24, (positionIndex + 2) * 24);
		positionIndex = ++positionIndex % 8;
	}

	protected Panel createButtonPanel(MeetingTypes meetingtypes)
	{
		String as[] = new String[3];
		as[0] = bundle.getString("BTN_LBL_JOIN");
		as[1] = bundle.getString("BTN_LBL_RESPOND");
		as[2] = bundle.getString("BTN_LBL_CLOSE");
		ButtonsPanel buttonspanel = new ButtonsPanel(as, this, (short)2);
		// Buttons are fetched back by the same bundle labels used to create them.
		joinButton = buttonspanel.getButton(bundle.getString("BTN_LBL_JOIN"));
		respondButton = buttonspanel.getButton(bundle.getString("BTN_LBL_RESPOND"));
		closeButton = buttonspanel.getButton(bundle.getString("BTN_LBL_CLOSE"));
		Panel panel = new Panel();
		panel.setLayout(new BorderLayout());
		Image image;
		// The icon is chosen by meeting type. Any unlisted type falls back to the chat icon.
		if(meetingtypes.equals(MeetingTypes.ST_AUDIO_MEETING))
			image = resourceLoader.getImage("images/audio.gif");
		else
		if(meetingtypes.equals(MeetingTypes.ST_CHAT_MEETING))
			image = resourceLoader.getImage("images/Message.gif");
		else
		if(meetingtypes.equals(MeetingTypes.ST_COLLABORATION_MEETING))
			image = resourceLoader.getImage("images/collaborate.gif");
		else
		if(meetingtypes.equals(MeetingTypes.ST_SHARE_MEETING))
			image = resourceLoader.getImage("images/share.gif");
		else
		if(meetingtypes.equals(MeetingTypes.ST_VIDEO_MEETING))
			image = resourceLoader.getImage("images/video.gif");
		else
			image = resourceLoader.getImage("images/Message.gif");
		panel.add(new ImagePanel(image, 0, 1), "West");
		panel.add(buttonspanel, "Center");
		return panel;
	}

	private Label createInvitedLabel(MeetingTypes meetingtypes, String s)
	{
		Object aobj[] = new Object[1];
		aobj[0] = s;
		// The prefix is formatted with the inviter's name, then the meeting-type label is
		// appended. An unlisted type leaves only the prefix and a trailing space.
		String s3 = bundle.formatString("LBL_INVITED_PREFIX", aobj);
		String s1 = s3 + " ";
		if(meetingtypes.equals(MeetingTypes.ST_AUDIO_MEETING))
			s1 = s1 + bundle.getString("LBL_AUDIO_MEETING");
		else
		if(meetingtypes.equals(MeetingTypes.ST_CHAT_MEETING))
			s1 = s1 + bundle.getString("LBL_CHAT_MEETING");
		else
		if(meetingtypes.equals(MeetingTypes.ST_COLLABORATION_MEETING))
			s1 = s1 + bundle.getString("LBL_COLLAB_MEETING");
		else
		if(meetingtypes.equals(MeetingTypes.ST_SHARE_MEETING))
			s1 = s1 + bundle.getString("LBL_SHARE_MEETING");
		else
		if(meetingtypes.equals(MeetingTypes.ST_VIDEO_MEETING))
			s1 = s1 + bundle.getString("LBL_VIDEO_MEETING");
		return new Label(s1);
	}

	public void windowIconified(WindowEvent windowevent)
	{
	}

	/**
	 * s is the inviter's name, s1 the topic, s2 the message, and flag selects the encryption icon.
	 * The invited label, read-only text and launch prompt are stacked above the buttons, with the
	 * status bar at the frame's bottom.
	 */
	protected void layoutContents(MeetingTypes meetingtypes, String s, String s1, String s2, boolean flag)
	{
		setBackground(SystemColor.control);
		setLayout(new BorderLayout(10, 10));
		Container container = new Panel();
		container.setLayout(new BorderLayout(10, 10));
		Container container1 = new Panel();
		container1.setLayout(new BorderLayout(10, 10));
		container.add("North", createInvitedLabel(meetingtypes, s));
		String s4 = buildTopicText(s1, s2);
		// 2 rows by 42 columns. Scrollbar mode 1 is AWT's vertical-only setting.
		TextComponent textarea = new TextArea(s4, 2, 42, 1);
		textarea.setEditable(false);
		container.add("Center", textarea);
		container.add("South", new Label(bundle.getString("LBL_LAUNCH_MEETING")));
		container1.add("Center", container);
		container1.add("South", createButtonPanel(meetingtypes));
		add("Center", container1);
		add("South", createStatusbar(flag));
	}

	/**
	 * For example, topic "Plan" and message "Hi" give the topic prefix, " Plan", a blank line,
	 * then the message prefix and " Hi".
	 */
	private String buildTopicText(String s, String s1)
	{
		String s2 = bundle.getString("TOPIC_PREFIX") + " ";
		s2 = s2 + s;
		s2 = s2 + "\n";
		s2 = s2 + "\n";
		s2 = s2 + bundle.getString("MESSAGE_PREFIX") + " ";
		s2 = s2 + s1;
		return s2;
	}

	public void setListener(JoinDialogListener joindialoglistener)
	{
		listener = joindialoglistener;
	}

	public void windowActivated(WindowEvent windowevent)
	{
	}

	public void windowDeiconified(WindowEvent windowevent)
	{
	}

	public void windowClosed(WindowEvent windowevent)
	{
	}

	public void windowOpened(WindowEvent windowevent)
	{
	}

	/**
	 * Every listener call is null-checked, so the dialog also works with no listener. Only Join
	 * and Close dispose it.
	 */
	public void actionPerformed(ActionEvent actionevent)
	{
		if(actionevent.getSource() == joinButton)
		{
			if(listener != null)
				listener.joinDlgJoinButtonPressed(this);
			dispose();
		}
		else
		if(actionevent.getSource() == respondButton)
		{
			if(listener != null)
				listener.joinDlgRespondButtonPressed(this);
		}
		else
		if(actionevent.getSource() == closeButton)
		{
			if(listener != null)
				listener.joinDlgCloseButtonPressed(this);
			dispose();
		}
	}

	public void loggedIn(LoginEvent loginevent)
	{
	}

	/**
	 * Closing from the title bar reports Close, exactly like the Close button.
	 */
	public void windowClosing(WindowEvent windowevent)
	{
		if(listener != null)
			listener.joinDlgCloseButtonPressed(this);
		dispose();
	}

	public void windowDeactivated(WindowEvent windowevent)
	{
	}

	/**
	 * s is the frame title, s1 the inviter, s2 the topic, s3 the message, and flag selects the
	 * encrypted icon.
	 */
	public JoinDialog(String s, String s1, MeetingTypes meetingtypes, String s2, String s3, boolean flag, STSession stsession, JoinDialogListener joindialoglistener)
	{
		super(s);
		resourceLoader = (ResourceLoaderService)stsession.getCompApi("Resource loader");
		bundle = resourceLoader.getBundle("properties/chatui");
		listener = joindialoglistener;
		CommunityService communityservice = (CommunityService)stsession.getCompApi("STBase");
		communityservice.addLoginListener(this);
		layoutContents(meetingtypes, s1, s2, s3, flag);
		addWindowListener(this);
		// Positioned before pack, then fixed at its preferred size and made non-resizable.
		position();
		pack();
		setResizable(false);
		setSize(getPreferredSize());
		setVisible(true);
		toFront();
		joinButton.requestFocus();
	}

	public void loggedOut(LoginEvent loginevent)
	{
		// After logout only Close stays usable, so joining or responding is no longer offered.
		joinButton.setEnabled(false);
		respondButton.setEnabled(false);
	}

	public Insets getInsets()
	{
		// Adds 5 pixels at the top and 3 on the other sides to the frame's own insets.
		Insets insets1 = super.getInsets();
		Insets insets = new Insets(insets1.top + 5, insets1.left + 3, insets1.bottom + 3, insets1.right + 3);
		return insets;
	}

	protected Statusbar createStatusbar(boolean flag)
	{
		Object obj = null;
		Image image;
		// The status bar starts with no text, and its font and height come from the bundle.
		if(flag)
			image = resourceLoader.getImage("images/encrypt_key.gif");
		else
			image = resourceLoader.getImage("images/no_encrypt_key.gif");
		return new Statusbar("", bundle.getFont("FONT_PLAIN_NAME", "FONT_PLAIN_STYLE", "FONT_PLAIN_SIZE"), bundle.getInt("STATUSBAR_HEIGHT"), image);
	}
}
