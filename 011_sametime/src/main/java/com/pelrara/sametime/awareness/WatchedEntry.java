/*
 * Holds one watched object together with the groups and watch-list ids that refer to it, each kept
 * in a Hashtable used as a set whose key and value are the same. The registry deletes the entry
 * once both sets are empty. The entry also carries a watch type for dumpToStream, and replaces its
 * watched object when renamed.
 */
package com.pelrara.sametime.awareness;

import com.pelrara.sametime.core.types.STGroup;
import com.pelrara.sametime.core.types.STUser;
import com.pelrara.sametime.core.types.STUserStatus;
import com.pelrara.sametime.core.util.Dumpable;
import com.pelrara.sametime.core.util.NdrOutputStream;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

public class WatchedEntry implements  Dumpable {
   public WatchedEntry(STWatchedObject watchedObject, short watchType) {
      this.groups = new Hashtable();
      this.watchedObject = watchedObject;
      this.watchType = watchType;
   }

   /**
    * This constructor leaves watchType at 0 and starts with the group already in the set.
    */
   public WatchedEntry(STWatchedObject watchedObject, STGroup group) {
      this.groups = new Hashtable();
      this.watchedObject = watchedObject;
      groups.put(group, group);
   }

   public STWatchedObject getWatchedObject() {
      return watchedObject;
   }

   public Enumeration getGroups() {
      return groups.elements();
   }

   public Enumeration getIds() {
      return watchedIds.elements();
   }

   public boolean containsId(Integer id) {
      return (watchedIds.get(id) != null);
   }

   // in use while any watch list id or group still refers to this entry
   public boolean isInUse() {
      return !(watchedIds.isEmpty() && groups.isEmpty());
   }

   /**
    * Does nothing when the name is unchanged or the object is not an STUser. Otherwise the object
    * is replaced by a renamed copy, so earlier references keep the old name.
    */
   void renameWatched(String watchedName) {
      if (watchedName.equals(watchedObject.getName()) || !(watchedObject instanceof STUser))
         return;
      watchedObject = ((STWatchedUser) watchedObject).copyWithName(watchedName);
   }

   /**
    * The timestamp is System.currentTimeMillis cast to int, which keeps only its low 32 bits.
    */
   public void updateStatus(short statusType, String description) {
      setStatus(new STUserStatus(statusType, (int) System.currentTimeMillis(), description));
   }

   /**
    * The cast requires the watched object to be an STWatchedUser.
    */
   void setStatus(STUserStatus status) {
       ((STWatchedUser)watchedObject).setStatus(status);
   }



   public void addGroup(STGroup group) {
      groups.put(group, group);
   }

   public void addId(Integer id) {
      watchedIds.put(id, id);
   }

   public boolean containsGroup(Object group) {
      return (groups.get(group) != null);
   }

   public boolean hasIds() {
      return (!watchedIds.isEmpty());
   }

   public void removeGroup(STGroup group) {
      groups.remove(group);
   }

   public void removeId(Integer id) {
      watchedIds.remove(id);
   }

   /**
    * Writes the watch type as a short, then the watched object's id.
    */
   public void dumpToStream(NdrOutputStream ndrOutputStream) throws IOException {
      ndrOutputStream.writeShort(watchType);
      watchedObject.getId().dump(ndrOutputStream);

   }
   private STWatchedObject watchedObject;
   private Hashtable groups;
   private Hashtable watchedIds = new Hashtable();
   private short watchType;
}
