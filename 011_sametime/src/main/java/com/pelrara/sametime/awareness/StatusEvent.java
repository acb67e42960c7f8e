package com.pelrara.sametime.awareness;

import com.pelrara.sametime.core.comparch.STEvent;
import com.pelrara.sametime.core.types.STGroup;
import com.pelrara.sametime.core.types.STObject;
import com.pelrara.sametime.core.util.Debug;

/**
 * An event that is posted when the status of watched users changes or when
 * the content of a watched group is cleared.
 *
 * @see StatusListener
 * @see WatchList
 * @see #getId
 */
public class StatusEvent extends STEvent
{
/**
 * Sets the source of your status event.
 *
 * @param source The current object that this event came from.
 */
   protected void setSource(Object source) {
      // WatchList sets itself as source before dispatch, so listeners see the list rather than the
      // component.
      super.source = source;
   }

/**
 * Returns which users' status changed, if any.
 *
 * <p>Set for <code>USERS_STATUS_CHANGED</code> events.
 *
 * @see WatchList
 * @see StatusListener
 */
   public STWatchedUser[] getWatchedUsers() {
      return watchedUsers;
   }

/**
 * Returns the group whose content was cleared.
 *
 * <p>Set for <code>CLEAR_GROUP_CONTENT</code> events.
 */
   public STGroup getGroup() {
      return group;
   }
   /**
    * Only ids 5 and 6 set this; it is null otherwise.
    */
   STObject[] getSTObjects() {return items;}

   protected StatusEvent (Object source, int eventId, Integer listId, STGroup group) {
      super(source, eventId);
      Debug.assert_(eventId == CLEAR_GROUP_CONTENT);
      this.listId = listId;
      this.group = group;
   }
   protected StatusEvent(Object source, int eventId, Integer listId, STWatchedUser[] toChange) {
      super(source, eventId);
      Debug.assert_(eventId == USERS_STATUS_CHANGED);
      this.listId = listId;
      this.watchedUsers = toChange;
   }

   /**
    * Ids 5 and 6 come from AwarenessComp.watchObjects and stopWatch.
    */
   protected StatusEvent(Object source, int i, Integer listId, STObject[] items) {
      super(source, i);
      Debug.assert_(i == 5 || i == 6);
      this.listId = listId;
      this.items = items;
   }

   /**
    * Ids 1, 2 and 3 come from createWatchList, destroyList and resetList.
    */
   protected StatusEvent(Object source, int eventId, Integer listId) {
      super(source, eventId);
      Debug.assert_(eventId == 1 || eventId == 2 || eventId == 3);
      this.listId = listId;
   }
   protected Integer getListId() {
      return listId;
   }
   private STWatchedUser[] watchedUsers;
   private STGroup group;
   private Integer listId;
   private STObject[] items;

   /**
    * The high bit is set, so as ints these are negative: 0x80000001 = -2147483647.
    */
   public static final int CLEAR_GROUP_CONTENT  = 0x80000006;
   public static final int USERS_STATUS_CHANGED = 0x80000001;
}
