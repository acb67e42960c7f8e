/*
 * A user in a watch list that also carries a group, a status and an attribute table. The protected
 * setters limit changes to the package and subclasses.
 */
package com.pelrara.sametime.awareness;

import com.pelrara.sametime.core.types.STGroup;
import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.core.types.STUser;
import com.pelrara.sametime.core.types.STUserStatus;

import java.util.Hashtable;

public class STWatchedUser extends STUser implements STWatchedObject {
   protected void setGroup(STGroup group) {
      this.group = group;
   }
   protected void setStatus(STUserStatus newStatus) {
      this.status = newStatus;
   }

   /**
    * The copy shares this user's attribute table and status object, but not its group, which stays
    * null.
    */
   protected STWatchedUser copyWithName(String newName) {
      STWatchedUser user = new STWatchedUser(this.getId(), newName, this.getDesc());
      user.attributes = this.attributes;
      user.status = this.status;
      return user;
   }
   /**
    * Cloning the attribute table lets the copy add or remove entries without touching the
    * original's table, though the values stay shared. If cloning fails, the trace is printed and
    * null is returned.
    */
   public Object clone() {
      STWatchedUser user = null;
      try {
         user = (STWatchedUser) super.clone();
         if (this.attributes != null)
            user.attributes = (Hashtable) attributes.clone();
      } catch (CloneNotSupportedException e) {
         e.printStackTrace();
      }
      return user;
   }
   public STGroup getGroup() {
      return group;
   }

   public STUserStatus getStatus() {
      return status;
   }

   public Hashtable getAttributes() {
      return attributes;
   }
   protected STWatchedUser(STId id, String name, String description) {
      super(id, name, description);
   }
   private STGroup group;
   private STUserStatus status;
   private Hashtable attributes = new Hashtable();
}
