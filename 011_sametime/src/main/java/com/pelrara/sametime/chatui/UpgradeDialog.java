/*
 * Modeless dialog where the user picks the tools to add when turning a chat into a meeting. Send
 * collects the checked tools as activity numbers and maps them to a meeting type through
 * ChatConstants.getMeetingType. It then calls upgradeToMeeting on the owning ChatFrame and closes.
 * Close, or closing the window, disposes the dialog without upgrading. Chat is forced on and
 * locked, video and audio are enabled only when the chat model allows them, and whiteboard and
 * screen share are always selectable.
 */
package com.pelrara.sametime.chatui;

import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.guiutils.misc.ButtonsPanel;
import com.pelrara.sametime.guiutils.misc.GroupPanel;
import com.pelrara.sametime.resourceloader.ResourceLoaderService;
import com.pelrara.sametime.resourceloader.STBundle;

import java.awt.BorderLayout;
import java.awt.Checkbox;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Panel;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

public class UpgradeDialog extends Dialog implements ActionListener{
	   private STBundle bundle;
	   
	    private Checkbox chatBox;
	    private Checkbox videoBox;
	    private Checkbox audioBox;
	    private Checkbox whiteboardBox;
	    private Checkbox screenShareBox;
	    private String sendCommand;
	    private String closeCommand;
	    private ChatFrame chatFrame;
	    /**
	     * Lower bounds in pixels, applied by getPreferredSize.
	     */
	    private static int minWidth = 280, minHeight = 160;

	 
	   /**
	    * Also assigns the five checkbox fields, so the constructor must call it before touching
	    * them. The 2 by 3 grid leaves its sixth cell empty.
	    */
	   protected Panel buildToolsPanel() {
	        Panel g = new Panel();
	        g.setLayout(new GridLayout(2,3));

	        g.add(chatBox =new Checkbox(bundle.getString("LBL_CHAT")));
	        g.add(videoBox=new Checkbox(bundle.getString("LBL_VIDEO")));
	        g.add(audioBox =new Checkbox(bundle.getString("LBL_AUDIO")));
	        g.add(whiteboardBox =new Checkbox(bundle.getString("LBL_WHITE_BOARD")));
	        g.add(screenShareBox =new Checkbox(bundle.getString("LBL_SCREEN_SHARE")));

	        GroupPanel result = new GroupPanel(bundle.getString("TOOLS_HEADER"));
	        result.setLayout(new BorderLayout());
	        result.add(g, BorderLayout.CENTER);

	        return result;
	    }
	
		   /**
		    * For example, a packed size of 200 by 300 becomes 280 by 300.
		    */
		   public Dimension getPreferredSize() {
		        Dimension d = super.getPreferredSize();

		        d.width = Math.max(d.width, minWidth);
		        d.height = Math.max(d.height, minHeight);

		        return d;
		    }
		   
		    public void actionPerformed(ActionEvent actionevent) {
		        if (actionevent.getActionCommand() == sendCommand) {
		        	Vector allowedActivities = collectSelectedTypes(); 
		        	chatFrame.upgradeToMeeting(ChatConstants.getMeetingType(allowedActivities));
		        	this.dispose();
		        } else if (actionevent.getActionCommand() == closeCommand) {
		            this.dispose();
		        }
		    }
		    
		    
		    public UpgradeDialog(ChatFrame chatFrame, STSession session ,String title ){
		    	super(chatFrame, title, false);
		    	this.chatFrame = chatFrame;
		    	 bundle = ((ResourceLoaderService)session.getCompApi( "Resource loader")).
		         getBundle(
		            "properties/chatui");
		  
		        ChatUI chatUI = (ChatUI)session.getCompApi( "CHAT Manager");
		        Panel toolsPanel = buildToolsPanel();
		        // Chat stays checked and disabled, so collectSelectedTypes always includes 37126.
		        chatBox.setState(true);
		        chatBox.setEnabled(false);
		        ChatModel chatModel = this.chatFrame.getChatModel();
		        videoBox.setEnabled(chatModel.isVideoEnabled());
		        audioBox.setEnabled(chatModel.isAudioEnabled());
		        

		        // These bundle labels are the values that actionPerformed compares the action
		        // command against.
		        sendCommand = bundle.getString("BTN_LBL_SEND");
		        closeCommand = bundle.getString("BTN_LBL_CLOSE");

		        String[] buttonStrs = {
		            sendCommand, closeCommand
		        };

		        ButtonsPanel buttonPanel = new ButtonsPanel(buttonStrs, this, (short) 2);

		        add(BorderLayout.CENTER, toolsPanel);
		        add(BorderLayout.SOUTH, buttonPanel);
		        addWindowListener(new UpgradeDialogWindowAdapter(this));
		      

		        // pack sizes the dialog to its panels before centering. For example, a dialog 280
		        // pixels wide on a screen 1024 pixels wide is placed at x 372.
		        pack();

		        Dimension d = getPreferredSize();
		        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		        setLocation((screenSize.width - d.width) / 2, (screenSize.height - d.height) / 2);
		          
		    }
			/**
			 * Adds an Integer for each checked box in the order chat, audio, video, screen share,
			 * whiteboard; unchecked boxes add nothing.
			 */
			private Vector collectSelectedTypes(){
				Vector result = new Vector();
		        if (chatBox.getState() == true) 
		        	result.addElement(new Integer(37126));
		        if (audioBox.getState() == true) {
		        	result.addElement(new Integer(37123));
		        }
		        if (videoBox.getState() == true) {
		        	result.addElement(new Integer(37124));
		        }
		        if (screenShareBox.getState() == true) { 
		        	result.addElement(new Integer(37122));
		        }
		        if (whiteboardBox.getState() == true) {
		        	result.addElement(new Integer(37121));
		        }
				return result;
			}
			public Insets getInsets(){
		        // Works on a clone, so the insets object from the superclass is not altered, and
		        // adds 5 pixels on each side.
		        Insets insets = (Insets)super.getInsets().clone();
		        insets.top += 5;
		        insets.bottom += 5;
		        insets.left += 5;
		        insets.right += 5;

		        return insets;
		    } 

}
