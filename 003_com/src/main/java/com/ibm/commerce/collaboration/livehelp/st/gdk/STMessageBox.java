/*
 * Builds a dialog with a message component, an optional icon to its left, a centered row of
 * buttons and an optional remember-choice checkbox. A button click, or Enter once
 * setEnterListener(true) has been called, hides the dialog and sends listeners an
 * STMessageBoxEvent with id 0 that carries the action text and the checkbox state. Closing the
 * window instead hides it and sends an event with id 1. The constructor stores its arguments and
 * sets the icon and remember text before layoutControls runs, because the layout reads those
 * fields only once.
 */
package com.ibm.commerce.collaboration.livehelp.st.gdk;

import com.ibm.commerce.collaboration.livehelp.st.gdk.event.STMessageBoxEvent;
import com.ibm.commerce.collaboration.livehelp.st.gdk.event.STMessageBoxListener;

import java.awt.Checkbox;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Enumeration;
import java.util.Vector;

public class STMessageBox
	extends STDialog
	implements ActionListener
	, ItemListener
{
	// Public attributes
	public static final int TITLEBAR_PADDING = 25;
	public static final int HEIGHT_PADDING 	= 100;
	public static final int WIDTH_PADDING 	= 50;
	public static final int MINIMUM_WIDTH 	= 250;
	/**
	 * Used as both padding arguments of the STTextLabel built when the message is given as a
	 * string.
	 */
	public static final int TEXT_PADDING	= 10;
	public static final int BUTTON_H_GAP	= 12;
	public static final int BUTTON_V_GAP	= 0;

	/**
	 * Applied by the constructor, and the fallback in getStatusFont when no font has been set.
	 */
	public static final Font DEFAULT_FONT	= new Font("Dialog", Font.PLAIN, 12);

	/**
	 * Elements are Strings, which become new label-only buttons, or ready-made STButtons; the
	 * first element also supplies the Enter key's action text.
	 */
	private Vector Button_Text_Vector										= null;
	private Font Status_Font												= null;
	/**
	 * Kept in step with Status_Font by setStatusFont and getStatusFont.
	 */
	private FontMetrics Font_Metrics										= null;
	private Component Message_Box_Component									= null;
	private Vector Messagebox_Listeners										= null;
	/**
	 * Read only by layoutControls, so it takes effect only when given to the constructor.
	 */
	private boolean Add_Remember_Choice_Control								= false;
	/**
	 * Mirrors the checkbox; stays false until the user toggles it, and is sent only with button or
	 * Enter dismissals.
	 */
	private boolean Remember_Choice_Value									= false;
	private String Remember_Choice_Text										= null;
	/**
	 * Null when no icon was given; a non-null label switches the layout to two columns.
	 */
	private STIconLabel Icon_Label											= null;
	/**
	 * Created lazily so that every component in the tree shares one handler instance.
	 */
	private KeyHandler Key_Handler											= null;


	/**
	 * Wraps the message string in an STTextLabel padded by TEXT_PADDING and wrapped to
	 * desired_width, with no icon.
	 */
	public STMessageBox(Frame parent_frame, String title, boolean is_modal, Vector button_text_vector, String message_text, int desired_width, boolean add_remember_control, String remember_text)
	{
		this(parent_frame, title, is_modal, button_text_vector, new STTextLabel(message_text, TEXT_PADDING, TEXT_PADDING, desired_width), add_remember_control, remember_text, null);
	}

	public STMessageBox(Frame parent_frame, String title, boolean is_modal, Vector button_text_vector, String message_text, int desired_width, boolean add_remember_control, String remember_text, STIcon icon)
	{
		this(parent_frame, title, is_modal, button_text_vector, new STTextLabel(message_text, TEXT_PADDING, TEXT_PADDING, desired_width), add_remember_control, remember_text, icon);
	}

	public STMessageBox(Frame parent_frame, String title, boolean is_modal, Vector button_text_vector, Component message_box_component, boolean add_remember_control, String remember_text)
	{
		this(parent_frame, title, is_modal, button_text_vector, message_box_component, add_remember_control, remember_text, null);
	}

	/**
	 * The other constructors all end here; message_box_component must not be null.
	 */
	public STMessageBox(Frame parent_frame, String title, boolean is_modal, Vector button_text_vector, Component message_box_component, boolean add_remember_control, String remember_text, STIcon icon)
	{
		super(parent_frame, title, is_modal);

		Button_Text_Vector = button_text_vector;
		Message_Box_Component = message_box_component;
		Add_Remember_Choice_Control = add_remember_control;

		// Throws NullPointerException when message_box_component is null.
		Message_Box_Component.requestFocus();

		setBackground(SystemColor.control);
		setStatusFont(DEFAULT_FONT); 
		setResizable(false);
		setRememberChoiceText(remember_text);
		setIcon(icon);

		// Handles the title-bar close, which produces an event with id 1 rather than a button's
		// text.
		addWindowListener(new WindowHandler(this));

		layoutControls();
		// Centered here for the initial size, and again in addNotify once the peer exists.
		center();
	}

	public STMessageBox getMessageBox()
	{
		return this;
	}

	/**
	 * Passing false does nothing; it never removes handlers. The walk covers only components
	 * present at call time, so this belongs after construction.
	 */
	public void setEnterListener(boolean is_enter_listener)
	{
		if (is_enter_listener == true)
		{
			if (Message_Box_Component != null)
			{
				// Starts at the dialog itself so that the recursion reaches the message component,
				// the icon, the button panel and every button.
				addEnterListener((Component)this);
			}
		}
	}

	private KeyHandler getKeyHandler()
	{
		if (Key_Handler == null)
		{
			Key_Handler = new KeyHandler(this);
		}

		return Key_Handler;
	}

	// Registers the key handler on the component and all of its children.
	private void addEnterListener(Component component)
	{
		component.addKeyListener(getKeyHandler());

		// Recurses into containers so that nested children, such as the buttons inside the button
		// panel, also get the handler.
		if (component instanceof Container)
		{
			Container container	= null;
			Component components[] = (Component[])null;

			container = (Container)component;

			components = container.getComponents();

			for (int count = 0; count <components.length; count++)
			{
				addEnterListener(components[count]);
			}
		}
	}
	                    
	/**
	 * A null icon leaves any existing label in place; only a label set before layoutControls is
	 * laid out.
	 */
	public void setIcon(STIcon icon)
	{
		if (icon != null)
		{
			Icon_Label = new STIconLabel(icon);
		}
	}

	public void setRememberChoiceText(String remember_choice_text)
	{
		Remember_Choice_Text = remember_choice_text;
	}

	public String getRememberChoiceText()
	{
		return Remember_Choice_Text;
	}

	/**
	 * Once the peer exists, font metrics are real, so the GridBagLayout preferred size is
	 * recomputed and the dialog is resized and re-centered to fit it.
	 */
	public void addNotify()
	{
		super.addNotify();

		setSize(getPreferredSize());
		center();
	}

	/**
	 * The list is created on first use; a listener added twice is notified twice.
	 */
	public void addMessageBoxListener(STMessageBoxListener messagebox_listener)
	{
		if (Messagebox_Listeners == null)
		{
			Messagebox_Listeners = new Vector();
		}

		Messagebox_Listeners.addElement(messagebox_listener);
	}

	/**
	 * Vector.removeElement removes only the first matching entry.
	 */
	public void removeMessageBoxListener(STMessageBoxListener messagebox_listener)
	{
		if (Messagebox_Listeners != null)
		{
			Messagebox_Listeners.removeElement(messagebox_listener);
		}
	}

	/**
	 * Copies the list under its lock so that listeners can add or remove themselves during
	 * delivery; null entries are skipped, and an exception from one listener is printed while the
	 * rest are still notified.
	 */
	public void fireMessageBoxEvent(STMessageBoxEvent event)
	{
		Vector listeners = null;
		Enumeration iterator = null;
		STMessageBoxListener listener = null;

		if (Messagebox_Listeners != null)
		{
			synchronized (Messagebox_Listeners)
			{
				listeners = (Vector)Messagebox_Listeners.clone();
			}

			iterator = listeners.elements();

			while (iterator.hasMoreElements() == true)
			{
				listener = (STMessageBoxListener)iterator.nextElement();

				if (listener != null)
				{
					try
					{
						listener.handleMessageBoxEvent(event);
					}

					catch (Exception exception)
					{
						exception.printStackTrace();
					}
				}
			}
		}
	}

	public Font getStatusFont()
	{
		if (Status_Font == null)
		{
			Status_Font = DEFAULT_FONT;
			Font_Metrics = getFontMetrics(DEFAULT_FONT);
		}

		return Status_Font;
	}

	/**
	 * A null font is ignored, and the previous font and metrics are kept.
	 */
	public void setStatusFont(Font status_font)
	{
		if (status_font != null)
		{
			Status_Font = status_font;
			Font_Metrics = getFontMetrics(Status_Font);
		}
	}
	
	/**
	 * Grid layout: row 0 holds the message, with the icon in column 0 and the message in column 1
	 * when there is an icon; row 1 holds the button panel; row 2 holds the optional checkbox. One
	 * constraints object is reused, and GridBagLayout.setConstraints copies it, so fields such as
	 * insets carry over to later components unless they are reset.
	 */
	private void layoutControls()
	{
		STEqualFlowLayout button_layout			= null;
		STPanel button_panel					= null;
		GridBagLayout layout					= null;
		GridBagConstraints layout_constraints	= null;
		Checkbox remember_checkbox				= null;
		Object element							= null;

		layout = new GridBagLayout();
		setLayout(layout);
		layout_constraints = new GridBagConstraints();

		button_panel = new STPanel();

		button_layout = new STEqualFlowLayout(FlowLayout.CENTER, 2, BUTTON_V_GAP, 0, 5, 0, 0, 0, 0);
		button_panel.setLayout(button_layout);

		if (Button_Text_Vector != null)
		{
			Enumeration button_iterator = null;

			button_iterator = Button_Text_Vector.elements();

			while (button_iterator.hasMoreElements() == true)
			{
				element = button_iterator.nextElement();

				STButton button = null;

				// Any element that is not a String is cast to STButton, so other types throw
				// ClassCastException.
				if (element instanceof String)
				{
					button = new STButton((String)element);
					button.setButtonDepth(0);
					button.setLabelVisible(true);
					button.setIconVisible(false);
				}

				else
				{
					button = (STButton)element;
				}

				// Every button reports to actionPerformed, which dismisses with that button's
				// label.
				button.addActionListener((ActionListener)this);
				button_panel.add(button, new Boolean(true));
			}
		}

		if (Icon_Label != null)
		{
			// add the icon
			layout_constraints.gridx = 0;
			layout_constraints.gridy = 0;
			layout_constraints.fill = GridBagConstraints.BOTH;
			layout_constraints.weightx = 1.0;
			layout_constraints.weighty = 1.0;
			// Offsets the icon 10 pixels from the top and left edges.
			layout_constraints.insets = new Insets(10, 10, 0, 0);
			Icon_Label.setBackground(getBackground());
			layout.setConstraints(Icon_Label, layout_constraints);

			// add the component next to the icon
			layout_constraints.gridx = 1;
			layout_constraints.gridy = 0;
			layout_constraints.fill = GridBagConstraints.BOTH;
			layout_constraints.weightx = 1.0;
			layout_constraints.weighty = 1.0;
			layout_constraints.insets = new Insets(0, 0, 0, 0);
			layout.setConstraints(Message_Box_Component, layout_constraints);
			// Set after the message's constraints were copied, so this affects only later
			// components; the button panel sets it again anyway.
			layout_constraints.gridwidth = 2;

			Icon_Label.setEnabled(false);

			add(Icon_Label);
			add(Message_Box_Component);
		}

		else
		{
			// add the message component alone
			layout_constraints.gridx = 0;
			layout_constraints.gridy = 0;
			layout_constraints.fill = GridBagConstraints.BOTH;
			layout_constraints.weightx = 1.0;
			layout_constraints.weighty = 1.0;
			// The message alone occupies column 0, yet the button row below still asks for a
			// two-column span.
			layout.setConstraints(Message_Box_Component, layout_constraints);
			add(Message_Box_Component);
		}

		// add the button panel at the bottom
		layout_constraints.gridx = 0;
		layout_constraints.gridy = 1;
		// Spans both columns so the buttons sit centered under the icon and message together.
		layout_constraints.gridwidth = 2;
		layout_constraints.fill = GridBagConstraints.BOTH;
		layout_constraints.weightx = 1.0;
		// A zero weighty leaves all extra vertical space to the message row.
		layout_constraints.weighty = 0.0;
		layout_constraints.insets = new Insets(0, 5, 5, 5);
		layout.setConstraints(button_panel, layout_constraints);
		add(button_panel);

		// add the checkbox, if any, below the button panel
		if (Add_Remember_Choice_Control == true)
		{
			remember_checkbox = new Checkbox(getRememberChoiceText());
			// Its state is copied into Remember_Choice_Value by itemStateChanged.
			remember_checkbox.addItemListener(this);

			layout_constraints.gridx = 0;
			layout_constraints.gridy = 2;
			layout_constraints.fill = GridBagConstraints.BOTH;
			layout_constraints.weightx = 1.0;
			layout_constraints.weighty = 0.0;
			layout_constraints.insets = new Insets(0, 5, 5, 5);
			layout.setConstraints(remember_checkbox, layout_constraints);
			add(remember_checkbox);
		}
	}

	/**
	 * The remember checkbox is the only component this class registers as an item source, so the
	 * source is cast to Checkbox.
	 */
	public void itemStateChanged(ItemEvent event)
	{
		Checkbox checkbox = null;

		checkbox = (Checkbox)event.getSource();

		Remember_Choice_Value = checkbox.getState();
	}

	/**
	 * Events from sources other than STButton are ignored.
	 */
	public void actionPerformed(ActionEvent event)
	{
		if (event.getSource() instanceof STButton)
		{
			STButton button = null;

			button = (STButton)event.getSource();

			dismissMessageBox(button.getLabel());
		}
	}

	/**
	 * Builds an event with id 0 that carries the action text and the remember state, then hides
	 * the dialog before notifying listeners. For a modal dialog, hiding releases the blocked show
	 * call, and listeners see the dialog already hidden.
	 */
	private void dismissMessageBox(String action_text)
	{
		STMessageBoxEvent messagebox_event = null;

		// create the messagebox event
		messagebox_event = new STMessageBoxEvent(0, this);

		// set the action text for the event
		messagebox_event.setActionText(action_text);

		// set the remember decision for the event
		messagebox_event.setRememberDecision(Remember_Choice_Value);

		// close the messagebox
		setVisible(false);

		// notify the messagebox listeners
		fireMessageBoxEvent(messagebox_event);
	}

	/**
	 * Static, so it reaches the dialog only through the reference passed in.
	 */
	private static class WindowHandler
		extends WindowAdapter
	{
		final STMessageBox Message_Box;

		private WindowHandler(STMessageBox messagebox)
		{
			Message_Box = messagebox;
		}

		/**
		 * The event has no action text or remember decision set; the dialog is hidden, not
		 * disposed.
		 */
		public void windowClosing(WindowEvent window_event)
		{
			STMessageBoxEvent messagebox_event = null;

			// create the messagebox event
			messagebox_event = new STMessageBoxEvent(1, Message_Box.getMessageBox());

			// close the messagebox
			Message_Box.setVisible(false);

			// notify the messagebox listeners
			Message_Box.fireMessageBoxEvent(messagebox_event);
		}
	}

	private static class KeyHandler
		extends KeyAdapter
	{
		final STMessageBox Message_Box;

		private KeyHandler(STMessageBox message_box)
		{
			Message_Box = message_box;
		}

		// Enter dismisses the box with the first button's text.
		public void keyReleased(KeyEvent event)
		{
			// 10 is the key code of KeyEvent.VK_ENTER.
			if (event.getKeyCode() == 10)
			{
				// Consumed so that the focused component does not also process the Enter.
				event.consume();
				// The first element may be a String or an STButton; with no buttons the action
				// text is null.
				Object first = null;
				if (Message_Box.Button_Text_Vector != null && Message_Box.Button_Text_Vector.isEmpty() == false)
				{
					first = Message_Box.Button_Text_Vector.firstElement();
				}
				Message_Box.dismissMessageBox((first instanceof STButton) ? ((STButton)first).getLabel() : (String)first);
			}
		}
	}
}
