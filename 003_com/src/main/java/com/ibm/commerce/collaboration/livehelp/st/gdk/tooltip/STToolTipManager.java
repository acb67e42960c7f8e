package com.ibm.commerce.collaboration.livehelp.st.gdk.tooltip;

import com.ibm.commerce.collaboration.livehelp.st.util.STTimer;
import com.ibm.commerce.collaboration.livehelp.st.util.STTimerManager;
import com.pelrara.sametime.gdk.tooltip.STToolTip;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Listens to every registered tooltip component and drives showing and hiding through timers. Only
 * one tooltip is tracked at a time, through Current_Component.
 */
public class STToolTipManager implements MouseListener, MouseMotionListener,
                                         ActionListener
{
  public static final String SERVICE_NAME =
                             new String("ToolTipManager");


  public static final int INTERNAL_TOOLTIP = 0;
  public static final int EXTERNAL_TOOLTIP = 1;


  /**
   * Timer intervals in milliseconds: delay before the first tooltip, faster re-show delay, grace
   * period after exit, and hover tick.
   */
  private static final int ENTRY_TIMER_INTERVAL          = 1000;
  private static final int SHOW_IMMEDIATELY_TIMER_INTERVAL =    100;
  private static final int EXIT_TIMER_INTERVAL           =    300;
  private static final int HOVER_TIMER_INTERVAL          =    500;

  /**
   * A hover tooltip appears after this many hover ticks with no movement, 2 x 500 = 1000 ms.
   */
  private static final int INITIAL_HOVER_COUNT           =      2;

  /**
   * Offset so the tooltip is drawn below and to the right of the pointer rather than under it.
   */
  private static final int CURSOR_WIDTH                  =     10;
  private static final int CURSOR_HEIGHT                 =     20;


  /**
   * Maps each registered component to its STToolTip; created lazily in getToolTipList.
   */
  private Hashtable   ToolTip_List;
  private PopupWindow Popup_Window;
  private STToolTipDisplayComponent ToolTip_Panel;
  private Component   Current_Component;
  private STToolTip   Current_ToolTip;
  private int         ToolTip_Type;
  private int         Hover_Count;
  private STTimer     Entry_Timer;
  private STTimer     Exit_Timer;
  private STTimer     Hover_Timer;
  private STTimer     Show_Immediately_Timer;
  private STTimerManager  Timer_Manager;
  private MouseEvent  Mouse_Event;
  private boolean     ToolTip_Visible;
  private boolean     Show_Immediately;
  private boolean     ToolTips_Enabled;

  /**
   * Top-level window used for EXTERNAL_TOOLTIP, owned by the frame that contains the component.
   */
  static class PopupWindow extends java.awt.Window
  {
    final STToolTipManager Tooltip_Manager;

    private Component     Popup_Component;
    private Frame         Popup_Parent_Frame;

    public PopupWindow(final STToolTipManager tooltip_manager,
                       final Frame parent_frame, final Component popup_component)
    {
      super(parent_frame);

      Tooltip_Manager = tooltip_manager;

      Popup_Component = null;
      Popup_Parent_Frame = null;

      Popup_Component = popup_component;
      Popup_Parent_Frame = parent_frame;

      setLayout( new BorderLayout() );
      add( Popup_Component, BorderLayout.CENTER );

      pack();
    }


    public void show(final Point location)
    {
      setLocation( location );

      setVisible( true );

      // Focus goes back to the owner frame so that showing the popup does not take keyboard focus
      // from it.
      Popup_Parent_Frame.requestFocus();
    }
  }

  public STToolTipManager()
  {
    this(null);
  }

  /**
   * When no timer manager is given, one is created here; shutdown stops whichever manager is in
   * use.
   */
  public STToolTipManager(final STTimerManager timer_manager)
  {
    super();

    ToolTip_List           = null;
    Popup_Window           = null;
    ToolTip_Panel          = null;
    Current_Component      = null;
    Current_ToolTip        = null;
    Entry_Timer            = null;
    Timer_Manager          = timer_manager;
    Mouse_Event            = null;
    ToolTip_Visible        = false;
    ToolTip_Type           = INTERNAL_TOOLTIP;
    Hover_Count            = INITIAL_HOVER_COUNT;
    Show_Immediately       = false;
    ToolTips_Enabled       = true;

    if( Timer_Manager == null )
    {
      Timer_Manager = new STTimerManager();
    }

    Entry_Timer = new STTimer( ENTRY_TIMER_INTERVAL, this, Timer_Manager );
    Exit_Timer  = new STTimer( EXIT_TIMER_INTERVAL,  this, Timer_Manager );
    Hover_Timer = new STTimer( HOVER_TIMER_INTERVAL, this, Timer_Manager );
    Show_Immediately_Timer = new STTimer( SHOW_IMMEDIATELY_TIMER_INTERVAL,
                                          this, Timer_Manager );
    // Only the hover timer repeats; mouse events reset Hover_Count so it keeps counting down while
    // the pointer stays still.
    Hover_Timer.setIsRecurring( true );
  }


  /**
   * All four timers report here, and the event source tells them apart.
   */
  public void actionPerformed(final ActionEvent action_event)
  {
    /*
     * If Tooltips have just been re-enabled, the callback may have
     * been setup previously, and we don't want it to take effect.
     */
    if( areToolTipsEnabled() )
    {
      if( (action_event.getSource() == Entry_Timer ) ||
	  (action_event.getSource() == Show_Immediately_Timer) )
      {
	/*
	 * Mouse is hovering over the component.
	 */
	displayToolTip( Current_Component );

        // Once a tooltip has been shown, re-entering a component uses the short delay until the
        // exit timer clears this flag.
        Show_Immediately = true;
      }
      else if( action_event.getSource() == Exit_Timer )
      {
        Show_Immediately = false;
      }
      else if( action_event.getSource() == Hover_Timer )
      {
	/*
	 * Mouse is hovering over a hover-based mouse component.
	 */
	Hover_Count--;

	// Hover_Count keeps falling below zero while the pointer stays still, so the tooltip is shown
	// only once per rest.
	if( Hover_Count == 0 )
	{
	  displayToolTip( Current_Component );
	}
      } // end if( (action_event.getSource() == Hover_Timer) )
    } // end if( areToolTipsEnabled() )
  }

  /**
   * A tooltip covering several components is stored once per component. Registering the same
   * component again replaces its entry; its listeners stay attached once.
   */
  public synchronized void addToolTip(final STToolTip tooltip)
  {
    Hashtable tooltip_list    = getToolTipList();
    Component mouse_component = null;
    Vector    components      = null;
    Enumeration e             = null;

    components = tooltip.getToolTipComponents();
    e          = components.elements();

    /*
     * For every Component in the STToolTip, add it to the Hashtable
     * and listen to the tooltip Component.
     */
    while(e.hasMoreElements())
    {
      mouse_component = (Component)e.nextElement();

      tooltip_list.put( mouse_component, tooltip );

      mouse_component.removeMouseMotionListener(this);
      mouse_component.removeMouseListener(this);
      mouse_component.addMouseMotionListener(this);
      mouse_component.addMouseListener(this);
    } // end while(e.hasMoreElements())
  }

  public boolean areToolTipsEnabled()
  {
    return( ToolTips_Enabled );
  }

  /**
   * Does nothing if the component has no tooltip or no STToolTipContainer ancestor, or is not on
   * screen. Mouse_Event must already be set, because its point is used.
   */
  private void displayToolTip(final Component tooltip_component)
  {
    STToolTip             tooltip           = null;
    STToolTipContainer    tooltip_container = null;
    Point                 location          = null;
    Point                 mouse_point       = null;
    String                tooltip_string    = null;

    tooltip = (STToolTip)(getToolTipList().get( tooltip_component ));

    tooltip_container = getToolTipContainer( tooltip_component );

    if( (tooltip != null) && (tooltip_container != null) &&
        tooltip_component.isVisible() && tooltip_component.isShowing() )
    {
      // The pointer position relative to the component is added to the component's screen origin.
      location = tooltip_component.getLocationOnScreen();
      mouse_point = Mouse_Event.getPoint();
      location.translate( mouse_point.x + CURSOR_WIDTH,
			  mouse_point.y + CURSOR_HEIGHT );
      // An external tooltip needs a Frame container to own its popup; otherwise nothing is shown
      // for that type.
      if( (ToolTip_Type == EXTERNAL_TOOLTIP) &&
	  (tooltip_container instanceof Frame) )
      {
	if( ToolTip_Panel == null )
	{
	  ToolTip_Panel = new STToolTipDisplayComponent();
	}

	// A null text means the tooltip has nothing to show at this point, and no popup is opened.
	tooltip_string = tooltip.getToolTipText( tooltip_component, mouse_point );

	/*
	 * If the STToolTip will actually be displayed,
	 * display it using a PopupWindow instance.
	 */
	if( tooltip_string != null )
	{
	  ToolTip_Panel.setToolTipString( tooltip_string );

	  // Any earlier popup is disposed of before a new window is created, so only one exists at a
	  // time.
	  if( Popup_Window != null )
	  {
	    Popup_Window.setVisible( false );
	    Popup_Window.dispose();
	  }

	  Popup_Window = new PopupWindow( this, (Frame)tooltip_container,
					  ToolTip_Panel );

	  Popup_Window.show( location );
	} // end if( tooltip_string != null )
      } // end if( (ToolTip_Type == EXTERNAL_TOOLTIP) && ...
      else if( ToolTip_Type == INTERNAL_TOOLTIP )
      {
	/*
	 * The container is responsible for displaying the STToolTip.
	 */
        tooltip_container.displayToolTip( tooltip, tooltip_component,
					  location, mouse_point );
      } // end if( ToolTip_Type == INTERNAL_TOOLTIP )

      // Marked visible even when the external text was null, so a later hide may run with nothing
      // shown.
      ToolTip_Visible = true;
    } // end if( tooltip_container != null )
  }


  /**
   * Returns null if no ancestor implements STToolTipContainer; the component itself is never
   * checked.
   */
  public static STToolTipContainer getToolTipContainer(final Component tooltip_component)
  {
    Container parent = null;

    parent = tooltip_component.getParent();

    /*
     * Traverse up the hierarchy until a STToolTipContainer
     * is found.
     */

    while( (parent != null) && (!(parent instanceof STToolTipContainer)) )
    {
      parent = parent.getParent();
    }

    return( ((STToolTipContainer)parent) );
  }


  protected synchronized Hashtable getToolTipList()
  {
    if( ToolTip_List == null )
    {
      ToolTip_List = new Hashtable();
    }

    return( ToolTip_List );
  }


  /**
   * Returns null when the component has no STToolTipContainer ancestor.
   */
  public static STToolTipManager getToolTipManager(final Component tooltip_component)
  {
    STToolTipContainer    tooltip_container = null;
    STToolTipManager      tooltip_manager = null;

    tooltip_container = getToolTipContainer( tooltip_component );

    if( tooltip_container != null )
    {
      tooltip_manager = tooltip_container.getToolTipManager();
    }

    return( tooltip_manager );
  }


  /**
   * Disposes of the popup but keeps the reference; the next display disposes of it again before
   * replacing it.
   */
  private void hideToolTip(final Component tooltip_component)
  {
    STToolTip             tooltip           = null;
    STToolTipContainer    tooltip_container = null;

    tooltip = (STToolTip)(getToolTipList().get(tooltip_component));

    tooltip_container = getToolTipContainer( tooltip_component );

    if( (tooltip != null) && (tooltip_container != null) )
    {
      if( ToolTip_Type == EXTERNAL_TOOLTIP )
      {
        if( Popup_Window != null )
        {
          Popup_Window.setVisible( false );
          Popup_Window.dispose();
        }
      }
      else if( ToolTip_Type == INTERNAL_TOOLTIP )
      {
        tooltip_container.hideToolTip();
      }

      ToolTip_Visible = false;
    }
  }


  public void mouseClicked(final MouseEvent evt) {}
  public void mouseDragged(final MouseEvent evt) {}

  /**
   * Assumes the component was registered. An unregistered source gives a null Current_ToolTip, and
   * the call to isHoverBased below then fails.
   */
  public void mouseEntered(final MouseEvent evt)
  {
    /*
     * If Tooltips have just been re-enabled, the callback may have
     * been setup previously, and we don't want it to take effect.
     */
    if( areToolTipsEnabled() )
    {
      Component     mouse_component = null;

      mouse_component = (Component)(evt.getSource());

      Current_Component = mouse_component;

      /*
       * Get the associated STToolTip, if any, for future reference.
       */

      Current_ToolTip = (STToolTip)(getToolTipList().get(Current_Component));

      /*
       * Save the MouseEvent in case it is needed.
       */
      Mouse_Event = evt;

      if( !(Current_ToolTip.isHoverBased()) )
      {
	// Stops the exit grace timer so that Show_Immediately stays true while the pointer is back
	// over a component.
	Exit_Timer.stop();

        /*
         * If mouse exited and re-entered without a pause, and tooltip should
         * be shown immediately.
         */
        if( Show_Immediately )
          Show_Immediately_Timer.start();
        else
          Entry_Timer.start();
      }
      else
      {
	// The hover countdown restarts on every entry.
	Hover_Count = INITIAL_HOVER_COUNT;

	Hover_Timer.start();
      }
    } // end if( areToolTipsEnabled() )
  }


  /**
   * Uses the tooltip saved on entry rather than the event source.
   */
  public void mouseExited(final MouseEvent evt)
  {
    if( areToolTipsEnabled() && (Current_ToolTip != null) )
    {
      if( !(Current_ToolTip.isHoverBased()) )
      {
	Entry_Timer.stop();

        Show_Immediately_Timer.stop();

	/*
	 * Mouse is now being moved off the tooltip Component,
	 * so it should disappear.
	 */
	if( ToolTip_Visible )
	{
	  hideToolTip( Current_Component );

	  // The exit timer clears Show_Immediately after 300 ms, so re-entering within that time shows
	  // the tooltip quickly.
	  Exit_Timer.start();
	}
      }
      else
      {
	Hover_Timer.stop();

	/*
	 * Mouse is now being moved off the tooltip Component,
	 * so it should disappear.
	 */
	if( ToolTip_Visible )
	{
	  hideToolTip( Current_Component );
	}
      } // end if( Current_ToolTip.isHoverBased() )
    } // end if( areToolTipsEnabled() )
  }


  /**
   * Each move stores the event so that a later display places the tooltip at the latest pointer
   * position.
   */
  public void mouseMoved(final MouseEvent evt)
  {
    if( areToolTipsEnabled() )
    {
      Mouse_Event = evt;

      if( Current_ToolTip == null )
      {
        mouseEntered( evt );
      }

      if( Current_ToolTip.isHoverBased() )
      {
	// Movement resets the countdown, so a hover tooltip needs two full still ticks.
	Hover_Count = INITIAL_HOVER_COUNT;

	/*
	 * Mouse has moved, so the hover-based tooltip
	 * should disappear until the mouse rests again.
	 */
	if( ToolTip_Visible )
	{
	  hideToolTip( Current_Component );
	}
      }
    }
  }


  public void mousePressed(final MouseEvent evt)
  {
    if( areToolTipsEnabled() && (Current_ToolTip != null) )
    {
      /*
       * Mouse button has been pressed over the tooltip component,
       * so it should disappear
       */
      if( ToolTip_Visible )
      {
        hideToolTip( Current_Component );
      }

      if( !(Current_ToolTip.isHoverBased()) )
      {
	Entry_Timer.stop();
      }
      else
      {
	Hover_Count = INITIAL_HOVER_COUNT;
      }
    }
  }

  public void mouseReleased(final MouseEvent evt) {}


  /**
   * Method to cause the Component to unsubscribe to any events that it
   * may be subscribed to if the Component is removed from the Component
   * hierarchy and the MouseListeners on the Component are garbage collected.
   * Note that this method must *only* be called if the associated Component
   * is removed from the container heirarchy of an STToolTipManager.
   */
  public synchronized void removeToolTip(final STToolTip tooltip)
  {
    Hashtable tooltip_list    = getToolTipList();
    Component mouse_component = null;
    Vector    components      = null;
    Enumeration e             = null;

    components = tooltip.getToolTipComponents();
    e          = components.elements();

    /*
     * For every Component in the STToolTip, remove it from the Hashtable
     * and remove the listeners.
     */
    while( e.hasMoreElements() )
    {
      mouse_component = (Component)e.nextElement();

      tooltip_list.remove( mouse_component );

      mouse_component.removeMouseListener(this);
      mouse_component.removeMouseMotionListener(this);
    }
  }

  /**
   * Disabling stops all timers and clears the current state, so that callbacks already queued have
   * no effect after re-enabling.
   */
  public synchronized void setToolTipsEnabled(final boolean tooltips_enabled)
  {
    ToolTips_Enabled = tooltips_enabled;

    if( !ToolTips_Enabled )
    {
      Entry_Timer.stop();
      Exit_Timer.stop();
      Hover_Timer.stop();
      Show_Immediately_Timer.stop();

      if( ToolTip_Visible )
      {
        hideToolTip( Current_Component );
      }

      Hover_Count            = INITIAL_HOVER_COUNT;
      Mouse_Event            = null;
      Current_Component      = null;
      Current_ToolTip        = null;
    }
  }


  /**
   * Values other than the two constants are ignored.
   */
  public void setToolTipType(final int tooltip_type)
  {
    switch( tooltip_type )
    {
      case EXTERNAL_TOOLTIP:   // intentional fall-through
      case INTERNAL_TOOLTIP:
        ToolTip_Type = tooltip_type;
        break;

      default:
        /*
         * Do nothing, and leave the existing value as is.
         */
        break;
    }
  }


  /**
   * Stops listening to all registered tooltip Components, disposes of any
   * popup window and stops the associated STTimerManager.
   */
  public synchronized void shutdown()
  {
    // Removing entries here is safe during the walk because Hashtable enumerations do not fail on
    // changes.
    Hashtable tooltip_list = getToolTipList();

    if( tooltip_list != null )
    {
      Enumeration e = null;

      e = tooltip_list.elements();

      while( e.hasMoreElements() )
      {
	STToolTip tooltip = null;
        Component mouse_component = null;
        Vector    components = null;
        Enumeration f = null;

        tooltip = (STToolTip)(e.nextElement());

        components = tooltip.getToolTipComponents();
        f          = components.elements();

        /*
         * For every Component in the STToolTip, remove it from the Hashtable
         * and remove the listeners.
         */
        while( f.hasMoreElements() )
        {
          mouse_component = (Component)(f.nextElement());

          tooltip_list.remove( mouse_component );

          /*
           * Stop listening to the Component that triggers the STToolTip tips.
           */
          mouse_component.removeMouseMotionListener(this);
          mouse_component.removeMouseListener(this);
        }
      }

      tooltip_list.clear();
      tooltip_list = null;
    }

    if( Popup_Window != null )
    {
      Popup_Window.setVisible( false );
      Popup_Window.dispose();
      Popup_Window = null;
    }

    ToolTip_Panel     = null;
    Current_Component = null;
    Current_ToolTip   = null;

    if( Entry_Timer != null )
    {
      Entry_Timer = null;
    }

    if( Exit_Timer != null )
    {
      Exit_Timer = null;
    }

    if( Hover_Timer != null )
    {
      Hover_Timer = null;
    }

    if(Show_Immediately_Timer != null)
    {
      Show_Immediately_Timer = null;
    }

    /*
     * Shutdown the associated STTimerManager
     */
    Timer_Manager.stop();

    Mouse_Event       = null;
    Show_Immediately  = false;
    ToolTips_Enabled  = false;
  }
}
