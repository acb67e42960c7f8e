package com.ibm.commerce.collaboration.livehelp.st.gdk;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Enumeration;
import java.util.Vector;

/**
 * A lightweight button that encapsulates a text label and an icon. It supports
 * normal, toggle and toggle-staypressed behavior and can be drawn with full 3D,
 * light 3D or no 3D borders.
 * <P>Call <CODE>shutdown()</CODE> to remove the listeners this button registers. */

public class STButton extends STPanel
	implements
		MouseListener,
		FocusListener,
		KeyListener,
		PropertyChangeListener,
		STButtonAppearance {
	/**
	 * Inset in pixels of the focus fence from each edge; with a 40x20 button the fence rectangle
	 * starts at (3,3) and is 33x13.
	 */
	private static final int FOCUS_FENCE_INSET		= 3;
	private static final int DEFAULT_WIDTH_PADDING	= 4;
	private static final int DEFAULT_TEXT_WIDTH_PADDING	= 12;
	private static final int DEFAULT_HEIGHT_PADDING	= 4;
	private static final int DEFAULT_TEXT_HEIGHT_PADDING	= 8;
	
	/** Type of button. */
	public static final int NORMAL					= 0;
	public static final int TOGGLE					= 1;
	public static final int TOGGLE_STAYPRESSED		= 2;
	
	/** Style of button. */
	public static final int FULL_3D  				= 0;
	public static final int LIGHT_3D 				= 1;
	public static final int NO_3D    				= 2;
	
	/** Position of the label relative to the button image. */
	public static final int OUT						= 0;
	public static final int IN						= 1;
	public static final int TOP						= 0;
	public static final int LEFT					= 1;
	public static final int BOTTOM					= 2;
	public static final int RIGHT					= 3;
	
	/**
	 * Guarded by its own monitor only while processActionEvent copies it, so listeners added or
	 * removed during dispatch do not disturb the loop in progress.
	 */
	private Vector		  			Action_Listeners 	 	= new Vector();
	private Dimension  				Image_Dimension			= new Dimension(0, 0);
	private String					Button_Label			= null;
	private STIcon					Button_Icon				= null;
	private STTextImageLabel		Text_Image_Label		= null;
	private Action					Button_Action			= null;
	private int						Label_Position			= BOTTOM;
	private String  	  			Action_Command  		= null;
	private boolean  				Has_Focus        		= false;
	private boolean  				Is_Visibly_Pressed		= false;
	private boolean  				Mouse_Entered    		= false;
	private boolean					Is_Label_Visible		= true;
	private boolean					Is_Icon_Visible			= true;
	private boolean  				Show_Focus        		= true;		
	private boolean					Enabled 				= true;
	private int						Button_Type      		= NORMAL;
	/**
	 * Button state is 0 (released) or 1 (pressed); setButtonState ignores any other value.
	 */
	private int						Button_State     		= 0;
	private int						Button_Depth     		= LIGHT_3D;
	/**
	 * Padding starts at the text values; the constructor drops it to the smaller icon-only values
	 * when no label is given.
	 */
	private int						Width_Padding     		= DEFAULT_TEXT_WIDTH_PADDING;
	private int						Height_Padding     		= DEFAULT_TEXT_HEIGHT_PADDING;
	
	private Color					Control_Color			= SystemColor.control;
	private Color					Control_Text_Color		= SystemColor.controlText;
	private Color					Control_Highlight_Color	= SystemColor.controlHighlight;
	private Color					Control_LtHighlight_Color	= SystemColor.controlLtHighlight;
	private Color					Control_Shadow_Color	= SystemColor.controlShadow;
	private Color					Control_DkShadow_Color	= SystemColor.controlDkShadow;

  /**
    * Creates an STButton with no icon or label.
    */
	public STButton()
		{
		this(null, NORMAL, null, null);
		}

  /**
    * Creates an STButton with no icon or label and the specified style.
    * @param button_type     The type of button to be constructed; i.e., normal, toggle, or
    	toggle-staypressed behavior.
    */
 	public STButton(
 		int button_type)
		{
		this(null, button_type, null, null);
		}

  /**
    * Creates an STButton whose properties are taken from the specified
    	<CODE>Action</CODE>.
    * @param button_action	The action describing the button. Its name, icon and short
    	description become the button's label, icon and tooltip text.
    */
 	public STButton(
 		Action button_action)
		{
		this(button_action, NORMAL);
		}

  /**
    * Creates an STButton whose properties are taken from the specified
    	<CODE>Action</CODE> and button type.
    * @param button_action	The action describing the button. Its name, icon and short
    	description become the button's label, icon and tooltip text.
    * @param button_type     The type of button to be constructed; i.e., normal, toggle, or
    	toggle-staypressed behavior.
    */
 	public STButton(
 		Action button_action,
 		int button_type)
		{
		// The action must be non-null, because its values are read here before setAction runs.
		this((String)button_action.getValue(Action.NAME),
			  button_type,
			  (STIcon)button_action.getValue(Action.ICON),
			  (String)button_action.getValue(Action.SHORT_DESCRIPTION));
		// setAction runs after the main constructor so the button registers as the action's
		// property listener and the action becomes one of its action listeners.
		setAction(button_action);
		}

  /**
    * Creates an STButton with the specified icon and no text.
    * @param button_icon	The image for the button.
    */
 	public STButton(
 		STIcon button_icon)
		{
		this(null, NORMAL, button_icon, null);
		}

  /**
    * Creates an STButton with the specified icon and type.
    * @param button_icon	The image for the button.
    * @param button_type     The type of button to be constructed; i.e., normal, toggle, or
    	toggle-staypressed behavior.
    */
 	public STButton(
 		STIcon button_icon,
 		int button_type)
		{
		this(null, button_type, button_icon, null);
		}

  /**
    * Creates an STButton with the specified text and no icon.
    * @param button_label	The button's text.
    */
 	public STButton(
 		String button_label)
		{
		this(button_label, NORMAL, null, null);
		}

  /**
    * Creates an STButton with the specified text and type.
    * @param button_label    The button's text.
    * @param button_type     The type of button to be constructed; i.e., normal, toggle, or
    	toggle-staypressed behavior.
    */
 	public STButton(
 		String button_label,
 		int button_type)
		{
		this(button_label, button_type, null, null);
		}

  /**
    * Creates an STButton with the specified text, type, icon and tooltip text.
    * @param button_label	The button's text.
    * @param button_type     The type of button to be constructed.
    * @param button_icon	The image for the button.
    * @param tooltip_text	The tooltip text to be displayed for the button.
    */
 	public STButton(
 		String button_label,
 		int button_type,
 		STIcon button_icon,
 		String tooltip_text)
		{
		STTextImageLabel text_image_label = null;
		
		// The button listens to its own events, and shutdown removes these same three
		// registrations.
		addFocusListener(this);
		addMouseListener(this);
		addKeyListener(this);
		setLabel(button_label);
		setIcon(button_icon);
		
		// A null label hides the text and selects the smaller icon-only padding, so the button is
		// not sized for empty text.
		if (Button_Label == null)
			{
			setLabelVisible(false);
			}
			
		if (Button_Icon == null)
			{
			setIconVisible(false);
			}
			
		text_image_label = getTextImageLabel();
		text_image_label.setLabel(Button_Label);
		text_image_label.setIcon(Button_Icon);
		// setButtonType turns an unknown type into NORMAL.
		setButtonType(button_type);
		
		if (tooltip_text != null)
			{
			setToolTipText(tooltip_text);
			}
		}

  /**
    * Registers the action listener for this button.
    * @param action_listener		The action listener for this button.
    */
	public void addActionListener(
		ActionListener action_listener)
		{
		if (Action_Listeners == null)
			{
			Action_Listeners = new Vector();
			}
			
		Action_Listeners.addElement(action_listener);
		}

  /**
    * Invoked when a component gains the keyboard focus. 
    * @param focus_event    The focus event.
    */
	public void focusGained(
		FocusEvent focus_event)
		{
		setHasFocus(true);
		// Asks for input focus again, so key events reach keyPressed and keyReleased.
		requestFocus();		// request the native input (e.g. keyboard) focus
		}

  /**
    * Invoked when a component loses the keyboard focus. 
    * @param focus_event    The focus event.
    */
	public void focusLost(
		FocusEvent focus_event)
		{
		setHasFocus(false);
		}
	
  /**
    * Returns the currently set action for this button. 
    * @return Action
    */
	public Action getAction()
		{
		return Button_Action;
		}

  /**
    * Returns the action command for this button.
    * @return String
    */
	public String getActionCommand()
		{
		return Action_Command;
		}

	/**
	 * Returns the depth of this raised button. 
	 * @return int.
	 */
	public int getButtonDepth()
		{
		return Button_Depth;
		}

  /**
    * Returns the state of the button: 1 if the button is pressed, 0 if it is not. 
    * @return int
    */
	public int getButtonState()
		{
		return Button_State;
		}

  /**
    * Returns the button's type, such as NORMAL. 
    * @return int    The button's type.
   	*/
	public int getButtonType()
		{
		return Button_Type;
		}

  /**
    * Returns the button's focus state. 
    * @return boolean
    */
	private boolean getHasFocus()
		{
		return Has_Focus;
		}

  /**
    * Returns the currently set icon for this button. 
    * @return STIcon
    */
	public STIcon getIcon()
		{
		return Button_Icon;
		}

  /**
    * Returns the button's icon visibility status. 
    * @return boolean
    */
	public boolean getIconVisible()
		{
		return Is_Icon_Visible;
		}

	/**
	 * Returns the label string associated with this button. 
	 * @return String
	 */
	public String getLabel()
		{
		return Button_Label;
		}

	/**
	 * Returns the button's label position. 
	 * @return int
	 */
	public int getLabelPosition()
		{
		return Label_Position;
		}

	/**
	 * Returns the button's text label visibility status.
	 * @return boolean	True if the text is visible.  False if the text is hidden.
	 */
	public boolean getLabelVisible()
		{
		return Is_Label_Visible;
		}

  /**
    * Overrides public <CODE>Dimension getMinimumSize()</CODE> in class <CODE>Component</CODE>
    	to return the minimum button size for which the button can display all of its contents.
    * @return Dimension
    * @see Dimension getPreferredSize()
    */
	public Dimension getMinimumSize()
		{
		Dimension dimension = null;
		STTextImageLabel text_image_label = null;
		
		text_image_label = getTextImageLabel();
		// The padding is added once for both sides. With a 50x16 label and text padding this gives
		// 62x24; with icon-only padding it gives 54x20.
		dimension = text_image_label.getPreferredSize();
		dimension.setSize(dimension.width + Width_Padding,
									dimension.height + Height_Padding);
		
		return dimension;		
		}

  /**
    * Overrides public <CODE>Dimension getPreferredSize()</CODE> in class <CODE>Component</CODE>
    	to return the minimum button size for which the button can display all of its contents.
    * @return Dimension
    * @see Dimension getMinimumSize()
    */
	public Dimension getPreferredSize()
		{
		return getMinimumSize();
		}

  /**
    * Returns the button's focus display status.  False if the button is not to be focusable.
    * @return boolean
    */
	public boolean getShowFocus()
		{
		return Show_Focus;
		}

  /**
    * Returns the text/image label for this button.
    * @return STTextImageLabel
    */
	private STTextImageLabel getTextImageLabel()
		{
		if (Text_Image_Label == null)
			{
			Text_Image_Label = new STTextImageLabel();
			}
			
		return(Text_Image_Label);			
		}

  /**
    * Returns the button's visibly pressed state.
    * @return boolean
    */
	private boolean getVisiblePressedState()
		{
		return Is_Visibly_Pressed;
		}

  /**
    * Returns the enabled state of this button.
    * @return boolean		True if enabled, otherwise false.
    */
	public boolean isButtonEnabled()
		{
		return Enabled;
		}

  /**
    * Overrides public <CODE>boolean isFocusTraversable()</CODE> in class
  	 <CODE>Component</CODE> to return the whether or not this button can
  	 gain the keyboard focus.
    * @return boolean
    */
	public boolean isFocusTraversable()
		{
		// A disabled button never takes focus, whatever Show_Focus says.
		if (isButtonEnabled())
			{
			return Show_Focus;
			}
			
		return false;
		}

  /**
    * Invoked when a key is pressed. 
    * @param key_event    The key event.
    */
	public void keyPressed(
		KeyEvent key_event)
		{
		// Only NORMAL buttons show the pressed look while the key is down; toggles change their
		// look in processMouseClicked.
		if ((key_event.getKeyCode() == KeyEvent.VK_ENTER ||
			 key_event.getKeyCode() == KeyEvent.VK_SPACE) && getButtonType() == NORMAL)
			{
			setVisiblePressedState(true);
			}
		}


  /**
    * Invoked when a key is released. 
    * @param key_event    The key event.
    */
	public void keyReleased(
		KeyEvent key_event)
		{
		if (key_event.getKeyCode() == KeyEvent.VK_ENTER ||
			 key_event.getKeyCode() == KeyEvent.VK_SPACE)
			{
			if (getButtonType() == NORMAL)
				{
				setVisiblePressedState(false);
				}
				
			// Enter or Space acts as a click for every button type; processMouseClicked itself
			// does nothing when the button is disabled.
			processMouseClicked();
			}
		}


  /**
    * Invoked when a key has been typed. 
    * @param key_event    The key event.
    */
	public void keyTyped(
		KeyEvent key_event)
		{
		}

  /**
    * Invoked when the mouse button has been clicked (pressed and released) on
    * a component. 
    * @param mouse_event    The mouse event.
    */
	public void mouseClicked(
		MouseEvent mouse_event)
		{
		}


  /**
    * Invoked when the mouse enters a component. 
    * @param mouse_event    The mouse event.
    */
	public void mouseEntered(
		MouseEvent mouse_event)
		{
		// Hover is only tracked while enabled, but the repaint runs either way.
		if (isButtonEnabled())
			{
			Mouse_Entered = true;
			}
			
		repaint();
		}


  /**
    * Invoked when the mouse exits a component. 
    * @param mouse_event    The mouse event.
    */
	public void mouseExited(
		MouseEvent mouse_event)
		{
		if (isButtonEnabled())
			{
			Mouse_Entered = false;
			
			if (getButtonType() == TOGGLE || getButtonType() == TOGGLE_STAYPRESSED)
				{
				// A pressed toggle stays drawn pressed when the pointer leaves; only the hover
				// look is removed by the repaint.
				if (getButtonState() == 0)
					{
					setVisiblePressedState(false);
					}
				else
					{
					repaint();
					}
				}
			else
				{
				setVisiblePressedState(false);
				}
			}
		}


  /**
    * Invoked when a mouse button has been pressed on a component. 
    * @param mouse_event    The mouse event.
    */
	public void mousePressed(
		MouseEvent mouse_event)
		{
		if (isButtonEnabled())
			{
			requestFocus();
			
			if (getButtonType() == TOGGLE || getButtonType() == TOGGLE_STAYPRESSED)
				{
				// A toggle that is already pressed keeps its look until release, where
				// processMouseClicked decides its new state.
				if (getButtonState() == 0)
					{
					setVisiblePressedState(true);
					}
				}
			else
				{
				setVisiblePressedState(true);
				}
			}
		}


  /**
    * Invoked when a mouse button has been released on a component. 
    * @param mouse_event    The mouse event.
    */
	public void mouseReleased(
		MouseEvent mouse_event)
		{
		if (isButtonEnabled())
			{
			// A release outside the bounds cancels the click, but the pressed look is still reset
			// below.
			if (contains(mouse_event.getPoint()))
				{
				processMouseClicked();
				}
				
			// Toggle types redraw to match the state that processMouseClicked may have just
			// changed.
			if (getButtonType() == TOGGLE || getButtonType() == TOGGLE_STAYPRESSED)
				{
				if (getButtonState() == 1)
					{
					setVisiblePressedState(true);
					}
				else
					{
					setVisiblePressedState(false);
					}
				}
			else
				{
				setVisiblePressedState(false);
				}
			}
		}
		

  /**
    * Paints the button. 
    * @param graphics The Graphics in which to paint.
    */
	public void paint(
		Graphics graphics)
		{
		Dimension dimension = getSize();
		STTextImageLabel text_image_label = null;
		int pressed_offset = 0;
		
		text_image_label = getTextImageLabel();

		// Pressed contents shift by one pixel to look sunken, except in NO_3D mode.
		if (getVisiblePressedState() && getButtonDepth() != NO_3D)
			{
			pressed_offset = 1;		// NO_3D contents are not shifted when pressed
			}

		paintBackground(graphics, dimension);
	
		// Draw the focus fence.
		if (getHasFocus() && getShowFocus() == true)
			{
			STGDKUtilities.drawFocusFence(graphics,
											new Rectangle(FOCUS_FENCE_INSET	 + pressed_offset,
														  FOCUS_FENCE_INSET  + pressed_offset,
														  dimension.width - ((2 * FOCUS_FENCE_INSET) + 1),
														  dimension.height - ((2 * FOCUS_FENCE_INSET) + 1)));
			}

		// Set icon representation.
		int image_representation;
		
		// Disabled wins over hover and pressed state. Hover and the pressed toggle state share
		// representation 2.
		if (isButtonEnabled() == false)
			{
			image_representation = 1;
			}
		else if (Mouse_Entered)
			{
			image_representation = 2;
			}
		else if (Button_State == 1)
			{
			image_representation = 2;
			}
		else
			{
			image_representation = 0;
			}
			
		text_image_label.setImageRepresentation(image_representation);
	
		// Draw the image and label.
		text_image_label.paint(graphics,
							   pressed_offset,
							   pressed_offset,
							   new Dimension(dimension.width, dimension.height));
		}

  /**
    * Paints the background. 
    * @param graphics The Graphics in which to paint.
    * @param dimension  The dimension of the component.
    */
	private void paintBackground(
		Graphics graphics,
		Dimension dimension)
		{
		if (getVisiblePressedState())
			{
			switch (getButtonDepth())
				{
				case FULL_3D :
					STGDKUtilities.drawSunkenRect(graphics,
												   new Rectangle(0, 0,
																 dimension.width, dimension.height),
												   true,
												   Control_Highlight_Color);	// background color when pressed
					break;
				
				case LIGHT_3D :
					STGDKUtilities.drawLightSunkenRect(graphics,
														new Rectangle(0, 0,
																	  dimension.width, dimension.height),
														true,
														Control_Highlight_Color);	// background color when pressed
					break;
				
				case NO_3D :
					graphics.setColor(Control_Highlight_Color);
					graphics.fillRect(0, 0, dimension.width, dimension.height);
					break;
				}
			}
		else
			{
			switch (getButtonDepth())
				{
				case FULL_3D :
					STGDKUtilities.drawRaisedRect(graphics,
												   new Rectangle(0, 0,
																 dimension.width, dimension.height),
												   true,
												   Control_Color);				// background color when not pressed
					break;
					

				case LIGHT_3D :
					// A LIGHT_3D button shows a raised border only while hovered; otherwise it is
					// a flat fill.
					if (Mouse_Entered)
						{
						STGDKUtilities.drawLightRaisedRect(graphics,
									   					    new Rectangle(0, 0,
																		  dimension.width, dimension.height),
															true,
															Control_Color);		// background color when not pressed
						}
					else
						{
						graphics.setColor(Control_Color);
						graphics.fillRect(0, 0, dimension.width, dimension.height);
						}
					break;
					
				case NO_3D :
					graphics.setColor(Control_Color);
					graphics.fillRect(0, 0, dimension.width, dimension.height);
					break;
				}
			}
		}

	/**
	 * Not supported by STButton; always returns null.
	 */
	public String paramString()
		{
		return null;
		}

  /**
    * Delivers the action event to all registered action listeners.
    * @param action_event		The action event.
    */
	public void processActionEvent(
		ActionEvent action_event)
		{
		Vector listeners = null;
		Enumeration iterator = null;
		ActionListener listener = null;

		if (Action_Listeners != null)
			{
			synchronized(Action_Listeners)
				{
				// The copy is iterated outside the lock, so a listener may add or remove listeners
				// while actionPerformed is being called.
				listeners = (Vector) Action_Listeners.clone();
				}
				
			iterator = listeners.elements();
			
			while (iterator.hasMoreElements())
				{
				listener = (ActionListener) iterator.nextElement();
				
				// A null added through addActionListener is skipped here.
				if (listener != null)
					{
					listener.actionPerformed(action_event);
					}
				}
			}
		}

  /**
    * Processes a mouse clicked event.
    */
	private void processMouseClicked()
		{
		boolean fire_event = true;
		
		if (isButtonEnabled())
			{
			// TOGGLE flips between 0 and 1 on each click. TOGGLE_STAYPRESSED only goes from 0 to
			// 1, and a later click neither releases it nor fires an event.
			if (getButtonType() == TOGGLE)
				{
				if (getButtonState() == 1)
					{
					// if pressed, release it
					setButtonState(0);
					}
				else
					{
					// if not pressed, press it
					setButtonState(1);
					}
				}
			else if (getButtonType() == TOGGLE_STAYPRESSED)
				{
				if (getButtonState() == 0)
					{
					// if not pressed, press it
					setButtonState(1);
					}
				else
					{
					fire_event = false;// if pressed, don't allow release through click
					}
				}
				
			if (fire_event)
				{
				// Every button fires with this fixed command string, not Action_Command.
				ActionEvent action_event =
					new ActionEvent(this,
									ActionEvent.ACTION_PERFORMED,
									new String("com.databeam.gdk.DBButton"));

				processActionEvent(action_event);
				}
			}
		}

  /**
    * Notifies the listener that the associated button property has changed.
    * @param property_change_event		The property change event.
    */
	public void propertyChange(
		PropertyChangeEvent property_change_event)
		{
		// Only the "Enabled" property is followed; other action property changes such as the name
		// or icon do not update the button.
		if (property_change_event.getPropertyName().equals("Enabled"))
			{
			// Cast and unbox; a null new value would throw here.
			setButtonEnabled((Boolean)property_change_event.getNewValue());
			}
		}


  /**
    * Unregisters the action listener from this button.
    * @param action_listener		The action listener.
    */
	public void removeActionListener(
		ActionListener action_listener)
		{
		if (Action_Listeners != null)
			{
			Action_Listeners.removeElement(action_listener);
			}
		}


  /**
    * Sets the properties associated with this button. The button is registered as a
    	property change listener on the action, and the action as an action listener on the button.
    * @param action    An action.
    */
	public void setAction(Action action)
		{
		String tooltip;

		// If this button is already registered as a listener, then remove it.
		if (Button_Action != null)
			{
			Button_Action.removePropertyChangeListener(this);
			removeActionListener(Button_Action);
			}
		
		Button_Action = action;
		// The action must be non-null, because it is used here without a check.
		Button_Action.addPropertyChangeListener(this);
		addActionListener(Button_Action);
		setLabel((String)action.getValue(Action.NAME));
		setIcon((STIcon)action.getValue(Action.ICON));
		tooltip = (String)action.getValue(Action.SHORT_DESCRIPTION);
		
		// When the action is disabled, the disabled description, if present, replaces the normal
		// one.
		if (!action.isEnabled() &&
			(String)action.getValue(Action.SHORT_DISABLED_DESCRIPTION) != null)
			{
			tooltip = (String)action.getValue(Action.SHORT_DISABLED_DESCRIPTION);
			}

		setToolTipText(tooltip);
		// setButtonEnabled resets the tooltip again using the same rule.
		setButtonEnabled(Button_Action.isEnabled());
		}

  /**
    * Sets the command name for this button.
    * @param action_command		The command description.
    * @see String getActionCommand()
    */
	public void setActionCommand(
		String action_command)
		{
		Action_Command = action_command;
		}
		
	/**
	 * Sets the depth of this button. Invalid values select FULL_3D.
	 * @param button_depth The button depth.
	 */
	public void setButtonDepth(
		int button_depth)
		{
		switch (button_depth)
			{
			case FULL_3D:
			case LIGHT_3D:
			case NO_3D:
				Button_Depth = button_depth;
				break;
			
			default:
				Button_Depth = FULL_3D;
				break;
			}

		repaint();
		}	

  /**
    * Sets the enabled state of this button.
    * @param enabled   True if the button is to be enabled, otherwise false.
    */
	public void setButtonEnabled(
		boolean enabled)
		{
		Enabled = enabled;
		getTextImageLabel().setEnabled(Enabled);
		// Clears hover so that a button disabled under the pointer does not stay drawn
		// highlighted.
		Mouse_Entered = false;
		
		if (Button_Action != null)
			{
			String tooltip = (String)Button_Action.getValue(Action.SHORT_DESCRIPTION);
			
			if (enabled == false &&
				 (String)Button_Action.getValue(Action.SHORT_DISABLED_DESCRIPTION) != null)
				{
				tooltip = (String)Button_Action.getValue(Action.SHORT_DISABLED_DESCRIPTION);
				}
				
			setToolTipText(tooltip);
			}
			
		repaint();
		}

	/**
	 * Sets the extra padding between the label/icon and the button's edges. 
	 * @param width_padding The extra padding on the button's left and right sides. 
	 * @param height_padding The extra padding on the button's top and bottom sides.  
	 */
	public void setButtonPadding(
		int width_padding,
		int height_padding)
		{
		// No revalidation happens here; the new sizes are used at the next layout.
		Width_Padding = width_padding;
		Height_Padding = height_padding;
		}


  /**
    * Sets the state of the button: 1 if the button is pressed, 0 if it is not.
    	Other values are ignored.
    * @param button_state    The state to be set.
    * @see int getButtonState()
    */
	public void setButtonState(
		int button_state)
		{
		switch (button_state)
			{
			case 0 :
				Button_State = button_state;
				setVisiblePressedState(false);
				break;
				
			case 1 :
				Button_State = button_state;
				setVisiblePressedState(true);
				break;
			}
		}

  /**
    * Sets the type of this button.
    * @param button_type    The button type.
    */
	private void setButtonType(
		int button_type)
		{
		switch (button_type)
			{
			case NORMAL:
			case TOGGLE:
			case TOGGLE_STAYPRESSED:
				Button_Type = button_type;
				break;
			
			default:
				Button_Type = NORMAL;
				break;
			}
		}
	
	/**
	 * Set the colors to be used by the button.
	 * @param system_color	The system color index to change, such as SystemColor.CONTROL.
	 * @param color			The new color.
	 */
	public void setColor(
		int system_color,
		Color color)
		{
		if (color != null)
			{
			switch (system_color)
				{
				// These cases are SystemColor index constants; other indexes and null colors are
				// ignored.
				case SystemColor.CONTROL:
					Control_Color = color;
					break;
					
				case SystemColor.CONTROL_TEXT:
					Control_Text_Color = color;
					break;
					
				case SystemColor.CONTROL_HIGHLIGHT:
					Control_Highlight_Color = color;
					break;
						
				case SystemColor.CONTROL_LT_HIGHLIGHT:
					Control_LtHighlight_Color = color;
					break;
						
				case SystemColor.CONTROL_SHADOW:
					Control_Shadow_Color = color;
					break;
					
				case SystemColor.CONTROL_DK_SHADOW:
					Control_DkShadow_Color = color;
					break;
				}
			}
		}

  /**
    * Sets the button's focus state. 
    * @param has_focus    The focus state to be set.
    */
	private void setHasFocus(
		boolean has_focus)
		{
		Has_Focus = has_focus;
		repaint();
		}

  /**
    * Sets the icon to use to display the button. 
    * @param button_icon    The icon to be set.
    */
	public void setIcon(
		STIcon button_icon)
		{
		STTextImageLabel text_image_label = null;

		text_image_label = getTextImageLabel();
		text_image_label.setIcon(button_icon);
		Button_Icon = button_icon;
		repaint();
		}

	/**
	 * Set the visibility of the icon for this button. 
	 * @param is_icon_visible	True indicates the icon will be displayed. False = the icon
	 	will <I>not</I> be displayed.
	 */
	public void setIconVisible(boolean is_icon_visible)
		{
		STTextImageLabel textImageLabel = null;

		textImageLabel = getTextImageLabel();
		textImageLabel.setIconVisible(is_icon_visible);
		Is_Icon_Visible = is_icon_visible;
		}
		
	/**
	 *  Sets the text to show on this button. 
	 * @param button_label The text to show on this button.
	 */
	public void setLabel(String button_label)
		{
		STTextImageLabel text_image_label = null;
		Container parent_container = null;
		
		Button_Label = button_label;
		text_image_label = getTextImageLabel();
		text_image_label.setLabel(Button_Label);

		// Mark component for resizing.
		invalidate();
		// The parent is validated right away so the changed label size gives a new layout at once.
		parent_container = this.getParent();
		
		if (parent_container != null)
			{
			parent_container.validate();
			}

		repaint();
		}
		
	/**
	 *  Set the label (and button contents) position. 
	 * @param label_position The position of the label (TOP, LEFT, BOTTOM or RIGHT).  Will
		 be set to RIGHT if the value is invalid.
	 */
	public void setLabelPosition(
		int label_position)
		{
		STTextImageLabel text_image_label = null;
		Container parent_container = null;
			
		text_image_label = getTextImageLabel();
		// The raw value goes to the label before it is checked, so an invalid value reaches the
		// label unchanged while this field becomes RIGHT.
		text_image_label.setLabelPosition(label_position);
		
		switch (label_position)
			{
			case TOP:
			case LEFT:
			case BOTTOM:
			case RIGHT:
				Label_Position = label_position;
				break;

			default:
				Label_Position = RIGHT;
				break;
			}
		
		// Mark component for resizing.
		invalidate();
		parent_container = this.getParent();
		
		if (parent_container != null)
			{
			parent_container.validate();
			}

		repaint();
		}
		
	/**
	 * Set the visibility of the label for this button. The padding around the button's
	 	contents is adjusted to account for the label.
	 * @param is_label_visible	True indicates the label will be displayed (the default).
	 	False = the label will <I>not</I> be displayed.
	 */
	public void setLabelVisible(boolean is_label_visible)
		{
		STTextImageLabel text_image_label = null;

		text_image_label = getTextImageLabel();
		text_image_label.setLabelVisible(is_label_visible);

		if (is_label_visible)
			{
			// Text needs wider padding, 12x8, than an icon alone, 4x4. This overwrites any padding
			// set earlier with setButtonPadding.
			setButtonPadding(DEFAULT_TEXT_WIDTH_PADDING, DEFAULT_TEXT_HEIGHT_PADDING);	// default values
			}
		else
			{
			setButtonPadding(DEFAULT_WIDTH_PADDING, DEFAULT_HEIGHT_PADDING);
			}
						
		Is_Label_Visible = is_label_visible;
		}
		
	/**
	 * Sets the properties of the button such that it will have the same display
	 	  requirements as a toolbar button.
     * @param toolbar_button   Not used.
	 */
	public void setToolbarButton(
		boolean toolbar_button)
		{
		// A toolbar button never takes focus and uses the light border.
		setShowFocus(false);
		setButtonDepth(LIGHT_3D);
		}

  /**
    * Specifies whether this button can receive keyboard focus. Default is true.
    * @param show_focus   The focus state to be displayed.
    */
	public void setShowFocus(boolean show_focus)
		{
		Show_Focus = show_focus;
		repaint();
		}

  /**
    * Sets the tooltip text of the button.
    * @param tooltip_text	The tooltip text of the button.
    */
	public void setToolTipText(
		String tooltip_text)
		{
		// Passes this button to the inherited two-argument setter.
		setToolTipText(this, tooltip_text);
		}

	/**
	 * Sets the visible pressed state of the button. 
	 * @param is_visibly_pressed  The state to be displayed.
	 */
	private void setVisiblePressedState(
		boolean is_visibly_pressed)
		{
		Is_Visibly_Pressed = is_visibly_pressed;
		repaint();
		}

  /**
    * Removes all listeners and releases the action so this component can be
    * garbage collected.
    */
	public void shutdown()
		{
		// Also removes listeners added by callers, not only the action.
		Action_Listeners.removeAllElements();
		
		if (Button_Action != null)
			{
			Button_Action.removePropertyChangeListener(this);
			removeActionListener(Button_Action);
			Button_Action = null;
			}
			
		removeFocusListener(this);
		removeMouseListener(this);
		removeKeyListener(this);
		}

	/**
	 * Return a string representation of this button. 
	 * @return java.lang.String
	 */
	public String toString()
		{
		return (new String("STButton[label="
			+ Button_Label
			+ ", width="
			+ Image_Dimension.width
			+ ", height="
			+ Image_Dimension.height
			+ "]"));
		}


	/**
	 * Overrides Component.update(Graphics) in order to avoid painting the
		 component's background.
	 * @param graphics Graphics context to use when drawing.
	 */
	public void update(Graphics graphics)
		{
		// Skips Component.update's clearing step; paintBackground fills the whole area, so nothing
		// old shows through.
		paint(graphics);
		}
}
