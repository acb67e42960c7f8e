package com.pelrara.sametime.appshare;

import com.pelrara.sametime.appshare.event.ControlIndicatorEvent;
import com.pelrara.sametime.appshare.event.ControlIndicatorListener;
import com.pelrara.sametime.core.types.STExtendedAttribute;
import com.pelrara.sametime.places.MyselfInPlace;
import com.pelrara.sametime.places.PlaceMember;
import com.pelrara.sametime.places.PlaceMemberEvent;
import com.pelrara.sametime.places.Section;
import com.pelrara.sametime.places.SectionAdapter;
import com.pelrara.sametime.places.SectionEvent;
import com.pelrara.sametime.places.UserInPlace;
import com.pelrara.sametime.places.UserInPlaceAdapter;

import java.util.EmptyStackException;
import java.util.Enumeration;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * Tracks who holds remote control in a shared session. It runs itself as a timer task every 200
 * ms, and subclasses decide in processTimer when the local user takes or drops control.
 */
public class ControlIndicator extends TimerTask {
  /**
   * Key of the extended attribute every member publishes. Its value has the form "<state
   * digit>;<initials>".
   */
  protected static final int WHOS_CONTROLLING_ATTRIBUTE_ID = 15;

  private Timer timer = null;
  private static final /*final*/ int TIMER_FREQUENCY = 200;
  private MyselfInPlace localUser = null;
  protected boolean currentlyInControl = false;
  /**
   * controllerStack and initialsStack are kept parallel: every push, removal and index applies to
   * both, under controllerStack's lock. The top of initialsStack therefore names the current
   * controller.
   */
  private Stack controllerStack = new Stack();
  private Stack initialsStack = new Stack();
  private String currentUserInControl = "";
  private SectionEventHandler sectionEventHandler = new SectionEventHandler();
  private UserAttributeHandler userAttributeHandler = new UserAttributeHandler();
  private Vector listenerList = new Vector();
  /**
   * Built during construction and published by shutdown only if the local user is still in control
   * then.
   */
  private STExtendedAttribute CONTROL_INDICATOR_IDLE;
  private static final /*final*/ String CONTROL_INDICATOR_IDLE_PREFIX = "4;";

//-------------------------- Class Constructors --------------------------

  public ControlIndicator(MyselfInPlace user) {
    // Must come before initializeAttributes, because subclasses publish their first state through
    // getLocalUser() there.
    this.setLocalUser(user);
    this.initializeAttributes(getInitialsFromDisplayName(this.getLocalUser().getDisplayName()));
    // create a timer and schedule it to run repeatedly
    timer = new Timer("AppShareControlIndicatorTimer");
    // Runs once at once and then every 200 ms at a fixed rate, on the timer's own thread.
    timer.scheduleAtFixedRate(this, 0, TIMER_FREQUENCY);
  }

//--------------------- ControlIndicatorListener --------------------------

  /**
   *  Registers the specified <code>ControlIndicatorListener</code> to receive <code>ControlIndicatorEvents</code>
   *
   *  @param listener  <code>ControlIndicatorListener</code> to be registered for events
   *
   *  @see       ControlIndicatorListener
   *  @see       ControlIndicatorEvent
   */
  public synchronized void addControlIndicatorListener(ControlIndicatorListener listener) {
    // add the listener to the list of event listener objects
    listenerList.addElement(listener);
    // fire an initial ControlIndicatorEvent to the new listener to update it with the current user who is controlling
    ControlIndicatorEvent controlIndicatorEvent = new ControlIndicatorEvent(ControlIndicatorEvent.CONTROLLING_USER_CHANGED, currentUserInControl, this);
    // This first event is built without a state, so getState() returns -1 for it.
    controlIndicatorEvent.deliver(listener);
  }

  /**
   *  Removes the specified <code>ControlIndicatorListener</code> so that it no longer receives <code>ControlIndicatorEvents</code>
   *
   *  @param listener  <code>ControlIndicatorListener</code> to be removed
   *
   *  @see       ControlIndicatorListener
   *  @see       ControlIndicatorEvent
   */
  public synchronized void removeControlIndicatorListener(ControlIndicatorListener listener)
  {
    // removes the listener from the list of event listener objects
    listenerList.removeElement(listener);
  }

  /**
   *  @param controlIndicatorEvent <code>ControlIndicatorEvent</code> to be forwarded to subscribed listeners
   *
   *  @see       ControlIndicatorListener
   *  @see       ControlIndicatorEvent
   */
  protected void fireControlIndicatorEvent(ControlIndicatorEvent controlIndicatorEvent){
    // Delivers over a copy, so listeners added or removed during delivery take effect from the
    // next event.
    Vector list = (Vector) listenerList.clone();
    Enumeration listeners = list.elements();
    while (listeners.hasMoreElements())
    {
        ControlIndicatorListener each = (ControlIndicatorListener)listeners.nextElement();
        controlIndicatorEvent.deliver( each );
    }
  }

//-------------------------- Class Methods --------------------------

  public void setLocalUser(MyselfInPlace user) {
    this.localUser = user;
    this.localUser.getSection().addSectionListener(sectionEventHandler);
  }

  public MyselfInPlace getLocalUser() { return localUser; }

  /**
   * The task to run
   */
  public void run() {
    this.processTimer();
  }

//-------------------------- Class Methods (private) --------------------------

  private void processUserControlChange(String displayString, int _state)
  {
  	currentUserInControl = displayString;
  	fireControlIndicatorEvent(new ControlIndicatorEvent(ControlIndicatorEvent.CONTROLLING_USER_CHANGED, currentUserInControl, this, _state));
  }

  /**
   * Gives one initial plus ". " per whitespace-separated word, so "alpha beta" becomes "a. b. "
   * with a trailing space. Null, empty or blank names give "?".
   */
  private static String getInitialsFromDisplayName(String displayName) {
    StringBuffer sb = new StringBuffer("");

    if (displayName != null && !displayName.equals("")) {
      StringTokenizer st = new StringTokenizer(displayName);

      String word = null;

      while(st.hasMoreTokens()) {
        word = st.nextToken();

        sb.append(word.charAt(0));

        sb.append(". ");
      }
    }

    if (sb.length() == 0) {
      sb.append("?");
    }

    return sb.toString();
  }

  protected boolean currentlyInControl() {
    return this.currentlyInControl;
  }

  /**
   * Publishes idle if still in control, then detaches the handlers from the users now in the
   * section and from the section. A second call skips the timer step.
   */
  public void shutdown() {
    // reset attribute to CONTROL_INDICATOR_IDLE
    if (currentlyInControl()) {
    	currentlyInControl = false;
      this.getLocalUser().changeAttribute(CONTROL_INDICATOR_IDLE);
    }
    Section section = localUser.getSection();
    UserInPlace userinplace = null;
    for (Enumeration enumeration = section.getUsers(); enumeration.hasMoreElements(); ) {
      userinplace = (UserInPlace)enumeration.nextElement();
      userinplace.removeUserInPlaceListener(userAttributeHandler);
    }
    section.removeSectionListener(sectionEventHandler);
    if (timer != null) {
      timer.cancel();
      timer = null;
    }
  }

  /**
   * Does nothing here; subclasses override it with their control rules.
   */
  protected void processTimer() {}

  public void activityDetected() {}

  protected void initializeAttributes(String initials) {
    CONTROL_INDICATOR_IDLE = new STExtendedAttribute(WHOS_CONTROLLING_ATTRIBUTE_ID, CONTROL_INDICATOR_IDLE_PREFIX + initials);
  }

//-------------------------- Inner Classes --------------------------

  public final class SectionEventHandler extends SectionAdapter {
    public void userLeft(SectionEvent sectionEvent) {
      synchronized(controllerStack) {
        // Only members that pushed a controlling state are found here; anyone else leaving changes
        // nothing.
        int index = controllerStack.indexOf(sectionEvent.getUser());
        // the following line of code assumes that a PlaceMember.equals() comparison will use the actual object
        // instead of the the actual object contents to determine equality.

        if (index != -1) {
	        controllerStack.removeElementAt(index);
	        initialsStack.removeElementAt(index);
	        // State 0 is passed because the departing member sends no state of its own.
	        processUserControlChange(getUserInControl(), 0);
        }
      }
    }

    /**
     * Attribute changes are tracked only for users who enter after this handler is registered.
     */
    public void usersEntered(SectionEvent sectionEvent) {
      // listen for attribute changes of every user entering the section
      UserInPlace[] users = sectionEvent.getUsers();
      for(int i = 0; i < users.length; i++) {
        users[i].addUserInPlaceListener(userAttributeHandler);
      }
    }
  }

  public final class UserAttributeHandler extends UserInPlaceAdapter {
    public void attributeChanged(PlaceMemberEvent placeMemberEvent) {
      STExtendedAttribute attribute = placeMemberEvent.getAttribute();

      if (attribute.getKey() == WHOS_CONTROLLING_ATTRIBUTE_ID) {
        PlaceMember pm = placeMemberEvent.getPlaceMember();

        // The value must have at least two characters, starting with a single digit. For example,
        // "3;a. b. " gives state 3 and initials "a. b. ". Shorter or non-numeric values throw.
        int whoId = Integer.parseInt(attribute.getString().substring(0,1));
        String initials = attribute.getString().substring(2);
        synchronized(controllerStack) {
          switch(whoId) {
            case 0: // VIEWER_NOT_CONTROLLING
            case 2: // HOST_NOT_CONTROLLING
            {
              int index = controllerStack.indexOf(pm);
        			// the following line of code assumes that a PlaceMember.equals() comparison will use the actual object
        			// instead of the the actual object contents to determine equality.

              if (index != -1) {
        	      controllerStack.removeElementAt(index);
        	      initialsStack.removeElementAt(index);
              }
            } break;
            case 1: // VIEWER_CONTROLLING
            case 3: // HOST_CONTROLLING
            {
              // Pushed on top, so the latest member to claim control is the one reported.
              int index = controllerStack.indexOf(pm);
              if (index != -1) {
                controllerStack.removeElementAt(index);
                initialsStack.removeElementAt(index);
              }
              controllerStack.push(pm);
              initialsStack.push(initials);
            } break;
          }
          // Fires for every state, including 4 (idle), which changes neither stack.
          processUserControlChange(getUserInControl(), whoId);
        }

      }
    }
  }

  /**
   * Returns the initials of the latest controller still on the stack, or "" when nobody holds
   * control.
   */
  private String getUserInControl() {
  	String returnString = "";
  	try {
  		synchronized(controllerStack) {
				returnString = (String) initialsStack.peek();
			}
  	} catch(EmptyStackException ese) {}
  	return returnString;
  }
}
