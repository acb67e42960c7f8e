/*
 * Keeps three tables for the awareness context: WatchEntry items keyed by id, GroupWatchEntry
 * objects keyed by group, and WatchedEntry records keyed by the watched object or by user id.
 * Group entries and records track their users through the watch-list ids and groups they hold. The
 * remove methods drop one id or group and delete the entry from its table once it reports that it
 * is no longer in use. Several lookups return null rather than an empty result when nothing
 * matches.
 */
package com.pelrara.sametime.awareness;

import com.pelrara.sametime.core.types.STGroup;
import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.core.types.STObject;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/*
 * An object that manages watched object records and group items.
 */
class WatchRegistry
{

   /*
    * Adds an item to this watch registry.
    */
   public void addItem(WatchEntry watchEntry) {
      itemsById.put(watchEntry.getId(), watchEntry);
   }

   /*
    * Removes an item from this watch registry.
    */
   public void removeItem(Integer watchId) {
      itemsById.remove(watchId);
   }

   /*
    * Returns an item.
    */
   public WatchEntry getItem(Integer watchListId) {
      return (WatchEntry) itemsById.get(watchListId);
   }

   /*
    * Returns true if the item is in the watch registry.
    */
   public boolean hasItem(Integer watchListId) {
      return (getItem(watchListId) != null);
   }

   /**
    * Gets or creates the single entry for this group, then adds the list id to it.
    */
   public GroupWatchEntry addGroupItem(STGroup group, Integer watchListId) {
      GroupWatchEntry entry = (GroupWatchEntry) groupEntries.get(group);
      if (entry == null) {
         entry = new GroupWatchEntry(group);
         groupEntries.put(group, entry);
      }
      entry.addId(watchListId);
      return entry;
   }

   /**
    * The entry is returned even when it was just taken out of records, and the result is null only
    * when o had no record.
    */
   public WatchedEntry removeRecordId(STObject o, Integer id) {
      WatchedEntry entry = (WatchedEntry) records.get(o);
      if (entry != null) {
         entry.removeId(id);
         if (!entry.isInUse())
            records.remove(o);
      }
      return entry;
   }


   /**
    * Returns null, not an empty array, when no record belongs to the group. For example, two
    * matching records among five give a two-element array.
    */
   public WatchedEntry[] getRecordsForGroup(STGroup group) {
      WatchedEntry[] records = null;
      Vector entries = new Vector();
      Enumeration enumeration = this.records.elements();
      WatchedEntry currentWatchedEntry = null;
      while (enumeration.hasMoreElements()) {
         currentWatchedEntry = (WatchedEntry) enumeration.nextElement();
         if (currentWatchedEntry.containsGroup(group)) {
            entries.addElement(currentWatchedEntry);
         }
      }
      if ( entries.size() > 0 ) {
         records = new WatchedEntry[ entries.size() ];
         entries.copyInto( records );
      }
      return records;
   }

   /**
    * removeGroup must run before groupEntries.remove, because it looks the group up in
    * groupEntries and returns early when the group is absent.
    */
   public GroupWatchEntry removeGroupItem(STGroup group, Integer watchListId) {
      GroupWatchEntry entry = (GroupWatchEntry) groupEntries.get(group);
      if (entry != null) {
         entry.removeId(watchListId);
         if (!entry.isInUse()) {
            removeGroup(group);
            groupEntries.remove(group);
         }

      }
      return entry;
   }


   /**
    * Records made here are keyed by the user's STId, while addWatchedObject keys records by the
    * watched object itself. A missing record is created with watch type 2, and the status is
    * replaced on every call, whether the record is new or not.
    */
   public WatchedEntry addUserWatch (STId userId, STId groupId, String name, short statusCode, String statusText) {
         WatchedEntry record = (WatchedEntry) records.get(userId);
         if (record == null) {
            STWatchedObject ob = owner.watchRegistry.createWatchedObject(2, userId, name, statusText);
            record = new WatchedEntry (ob, (short) 2);
            records.put(userId, record);
         }
         // When the group id's string is not empty, the group found in groupEntries under that id
         // is added to the record, and the watched name is refreshed.
         if (!(groupId.getId().equals(""))) {
            record.addGroup(getGroupEntry(groupId).getGroup());
            record.renameWatched(name);
         }
         record.updateStatus(statusCode, statusText);
         return record;
   }



   public Vector  getGroupsContaining(Integer watchId) {
      Vector names = new Vector();
      Enumeration enumeration = getGroupEntries();
      GroupWatchEntry currentEntry = null;
      while (enumeration.hasMoreElements()) {
         currentEntry = (GroupWatchEntry) enumeration.nextElement();
         if (currentEntry.containsId(watchId)) {
            names.addElement(currentEntry.getGroup());
         }
      }
      return names;
   }

   public Enumeration getRecords() {
      return records.elements();
   }

   public Enumeration getRecordIds(Object o) {
      Enumeration ids = null;
      WatchedEntry record = (WatchedEntry) records.get(o);
      if (record != null) {
         ids = record.getIds();
      }
      return ids;
   }

   public Enumeration getGroupEntries() {
      return groupEntries.elements();
   }

   public Enumeration getGroupIds(Object o) {
      Enumeration ids = null;
      GroupWatchEntry groupWatch = (GroupWatchEntry) groupEntries.get(o);
      if (groupWatch == null)
         return ids;
      else
         return groupWatch.getIds();
   }

   /**
    * Group entries come first, then only the records that hold at least one watch-list id. A
    * record kept alive only by group membership is left out.
    */
   public Vector getAllEntries() {
      Vector allEntries = new Vector();
      Enumeration enumeration = groupEntries.elements();
      while (enumeration.hasMoreElements()) {
         allEntries.addElement(enumeration.nextElement());
      }
      enumeration = records.elements();
      WatchedEntry currentEntry = null;
      while (enumeration.hasMoreElements()) {
         currentEntry = (WatchedEntry) enumeration.nextElement();
         if (currentEntry.hasIds())
            allEntries.addElement(currentEntry);
      }
      return allEntries;
   }


   public void clear() {
      records.clear();
      groupEntries.clear();
      itemsById.clear();
   }

   /**
    * Iterates over a clone of records, so removing keys during the loop does not disturb the
    * enumeration. Every record loses the group and is deleted once it has neither ids nor groups.
    */
   public void removeGroup(STGroup group) {
      GroupWatchEntry entry = (GroupWatchEntry) groupEntries.get(group);
      if (entry == null)
         return;
      Hashtable snapshot = (Hashtable) records.clone();
      Enumeration enumeration = snapshot.keys();
      while (enumeration.hasMoreElements()) {
         Object key = enumeration.nextElement();
         WatchedEntry entryToDelete = (WatchedEntry) snapshot.get(key);
         entryToDelete.removeGroup(group);
         if (!entryToDelete.isInUse()) {
            // This removal uses the key the record was stored under in records.
            records.remove(key);
         }
      }
   }


   public Vector getWatchedObjectsById(Integer watchListId) {
      Vector watchedObjects = new Vector();
      Enumeration enumeration = getRecords();
      WatchedEntry currentWatchedEntry = null;
      while (enumeration.hasMoreElements()) {
         currentWatchedEntry = (WatchedEntry) enumeration.nextElement();
         if (currentWatchedEntry.containsId(watchListId)) {
            watchedObjects.addElement(currentWatchedEntry.getWatchedObject());
         }
      }
      return watchedObjects;
   }

   /**
    * itemsById is not considered.
    */
   boolean isEmpty() {
      if (records.isEmpty() && groupEntries.isEmpty())
         return true;
      else
         return false;
   }

   /**
    * addUserWatch looks up group entries here by STId, while addGroupItem stores them under the
    * STGroup, so a lookup finds an entry only if the two keys compare equal.
    */
   GroupWatchEntry getGroupEntry(Object o) {
      return (GroupWatchEntry) groupEntries.get(o);
   }


   WatchedEntry getRecord(Object o) {
      return (WatchedEntry) records.get(o);
   }

   /**
    * Get-or-create keyed by the object. watchType is used only when the entry is created, and
    * later calls only add the id.
    */
   public WatchedEntry addWatchedObject(STWatchedObject o, short watchType, Integer id) {
     WatchedEntry entry = (WatchedEntry) records.get(o);
     if (entry == null) {
        entry = new WatchedEntry(o, watchType);
        records.put(o, entry);
     }
     entry.addId(id);
     return entry;
  }
/*
 * Constructs a new watch registry.
 */
   protected WatchRegistry(AwarenessContext  awarenessContext) {
      this.owner = awarenessContext;
      groupEntries = new Hashtable();
      itemsById = new Hashtable();
   }

   private AwarenessContext owner;
   private Hashtable groupEntries;
   private Hashtable itemsById;
   private Hashtable records = new Hashtable();

}
