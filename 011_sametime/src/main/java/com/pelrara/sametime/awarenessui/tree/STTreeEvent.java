package com.pelrara.sametime.awarenessui.tree;

import com.pelrara.sametime.awarenessui.AwarenessViewEvent;
import com.pelrara.sametime.core.types.STUser;
import com.pelrara.sametime.core.util.Debug;

/**
 *  An event distributed to {@link STTreeEventListener STTreeEventListeners}
 *  to report {@link STTree STTree} state changes.
 */
public class STTreeEvent extends AwarenessViewEvent {

   // ----------------- instance variables ------------------------------------

  /**
   * The group on which an action was attempted when
   * <code>groups.length</code> equals 1.
   */
  private STTreeGroup[] groups;

  /**
   * Set only by the GROUP_RENAMED constructor, so it stays null for every other type.
   */
  private String name;
  /**
   * Set only by the GROUPS_STATUS_CHANGED constructor, so it stays false for every other type.
   */
  private boolean open;

  // ----------------------- public fields ------------------------------------
  
  /**
   * A group's status has changed.
   */
  public static final int GROUPS_STATUS_CHANGED   = 25;
  
  /**
   * Renaming the group failed. This event has an associated reason.
   */
  public static final int RENAME_GROUP_FAILED     = 24;
 
  /*
   * Renaming the group succeeded.
   */
  public static final int GROUP_RENAMED           = 23;
  
  /**
  * The group(s) were removed.
   */
  public static final int GROUPS_REMOVED          = 22;
  
  /**
  * Adding the group(s) failed.
   */
  public static final int ADD_GROUP_FAILED         = 21;
  
  /**
  * The group(s) were added.
   */
  public static final int GROUPS_ADDED            = 20;

  // --------------------- constructors ---------------------------

  /**
   * @exclude
   */
  public STTreeEvent(int type, Object source, STTreeGroup[] groups) {
	  // Events that are not failures pass a reason of 0.
	  super(type, source, 0);
	  Debug.assert_(type == GROUPS_ADDED || type == GROUPS_REMOVED);
	  this.groups = groups;
  }
  
  /**
   * @exclude
   */
  public STTreeEvent(int type, Object source,
                          STTreeGroup[] groups, int reason) {
	  super(type, source, reason);
	  Debug.assert_(type == ADD_GROUP_FAILED ||  type == RENAME_GROUP_FAILED);
	  this.groups = groups;
  }
  
  /**
   * @exclude
   */
  public STTreeEvent(int type, Object source, STTreeGroup group, String name) {
	  super(type, source, 0);
	  Debug.assert_(type == GROUP_RENAMED);
	  // A single group goes into a one-element array so getGroups and getGroup work the same for
	  // every type.
	  this.groups  = new STTreeGroup[1];
	  this.groups[0] = group;
	  this.name     = name;
  }
  
  /**
   * @exclude
   */
  public STTreeEvent(int type, Object source, STTreeGroup group, boolean open) {
	  super(type, source, 0);
	  Debug.assert_(type == GROUPS_STATUS_CHANGED);
	  this.groups  = new STTreeGroup[1];
	  this.groups[0] = group;
	  this.open     = open;
  }
  
  /**
   * @exclude
   */
  public STTreeEvent(int type, Object source,
                          STUser[] users, int reason, STTreeGroup group) {
	  super(type, source, users, reason);
	  // Accepts only type 2, which lies outside the 20 to 25 range of the group constants above.
	  Debug.assert_(type == 2);
	  this.groups  = new STTreeGroup[1];
	  this.groups[0] = group;
  }
  
  /**
   * @exclude
   */
  public STTreeEvent(int type, Object source, STUser[] users, STTreeGroup group) {
	  super(type, source, users);
	  
	  Debug.assert_(type == 1 ||
                    type == 12 ||
                    type == 7 ||
                    type == 8);
	  
	  this.groups  = new STTreeGroup[1];
	  this.groups[0] = group;
  }
  
  // ---------------------- public methods ----------------

  /**
   * Groups on which an action succeeded or was attempted
   * (depending on the instance's type).
   */
  public STTreeGroup[] getGroups() {
	  // Returns the same array reference the constructor stored, not a copy.
	  return this.groups;
  }
  
  /**
   * The first group on which an action succeeded or was attempted
   * (depending on the instance's type).
   */
  public STTreeGroup getGroup() {
    STTreeGroup group = null;
    // Null groups yields null, but an empty array throws ArrayIndexOutOfBoundsException here, so
    // array constructors need at least one group.
    if (groups != null)
      group = groups[0];
	  return group;
  }

  /**
   * New group name        
   */
  public String getName() {
	  return name;
  }
 /**
  * @exclude
  */
  public boolean getOpen() {
	  return open;
  }

}
