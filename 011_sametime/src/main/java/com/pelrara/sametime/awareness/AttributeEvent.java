package com.pelrara.sametime.awareness;

import com.pelrara.sametime.core.comparch.STEvent;
import com.pelrara.sametime.core.types.STExtendedAttribute;
import com.pelrara.sametime.core.types.STObject;
import com.pelrara.sametime.core.util.Debug;

/**
 * An event about attributes. What it carries depends on what the
 * <code>getId()</code> method of the event returns:
 *
 * <UL>
 * <LI><code>QUERY_CONTENT_SUCCESS</code>: the content of a queried attribute
 * has arrived.
 * <UL>
 * <LI><code>getWatchedObject()</code> which object was queried.
 * <LI><code>getAttribute()</code> the queried attribute and its content.
 * <LI><code>getAttributeKey()</code> the key of the queried attribute.
 * </UL>
 *
 * <LI><code>QUERY_CONTENT_FAILED</code>: querying the content of an
 * attribute has failed.
 * <UL>
 * <LI><code>getWatchedObject()</code> which object was queried.
 * <LI><code>getAttributeKey()</code> which attribute was queried.
 * <LI><code>getReason()</code> returns a failure reason code.
 * </UL>
 *
 * <LI><code>REMOVE_FAILED</code>: Attempt to remove your own attribute
 * has failed.
 * <UL>
 * <LI><code>getAttributeKey()</code> to find out the key of the attribute
 *     you tried to remove.
 * <LI><code>getReason()</code> returns a failure reason code.
 * </UL>
 *
 * <LI><code>REMOVE_SUCCESS</code>: Attempt to remove your own attribute
 * has succeeded.
 * <UL>
 * <LI><code>getAttributeKey()</code> to find out the key of the attribute 
 *    you removed.
 * </UL>
 *
 * <LI><code>CHANGE_SUCCESS</code>: Your request to change one of your
 * own attributes has succeeded.
 * <UL>
 * <LI><code>getAttribute()</code> to determine which attribute has
 * changed and get the new attribute content.
 * </UL>
 *
 * <LI><code>CHANGE_FAILED</code>: Your request to change one of your
 * own attributes has failed.
 * <UL>
 * <LI><code>getAttribute()</code> to determine which attribute you tried
 * to change but was unsuccessful.
 * <li><code>getReason()</code> to find out why it failed.
 * </UL>
 *
 * <LI><code>ATTRIB_CHANGED</code>: Attributes 
 * of one of your watched objects have changed. 
 * <UL>
 * <LI><code>getWatchedObject()</code> to find out whose attributes have changed.
 * <LI><code>getAttributeList()</code> to find out which attributes changed
 *     and what the changes are.
 * </UL>
 *
 * <LI><code>ATTRIB_REMOVED</code>: The attribute 
 * of one of your watched objects has been removed.
 * <UL>
 * <LI><code>getWatchedObject()</code> to find out whose attribute has been removed.
 * <LI><code>getAttributeKey()</code> to find out which attribute has been removed.
 * </UL>
 *
 * </UL>
 *
 * @see AttributeListener
 * @see MyAttributeListener
 * @see #getId
 * @see STExtendedAttribute
 */
public class AttributeEvent extends STEvent
{
  /**
   * Package-private. WatchList calls this to make itself the source before it hands the event to
   * its own listeners.
   */
  void setSource(Object source) {
    super.source = source;
  }

/**
 * Returns the key of the attribute in question.
 *
 * <p>For instance, in the case of the <code>ATTRIB_REMOVED</code> event,
 * <code>getAttributeKey()</code> returns which attribute has been removed,
 * and for the <code>REMOVE_FAILED</code> event it returns the key of the
 * attribute you tried to remove.
 */
  public int getAttributeKey() {
    return attributeKey;
  }

/**
 * Returns the watched object that this event is about.
 */
  public STWatchedObject getWatchedObject() {
    // The cast requires the target to implement STWatchedObject; any other target throws
    // ClassCastException. getObjectId returns the same field without the cast.
    return (STWatchedObject)target;
  }

/**
 * Returns the target of this event.
 */
  protected STObject getObjectId() {
    return target;
  }

/**
 * Returns the list of attributes and their values that have changed.
 *
 * @see STExtendedAttribute
 * @see AttributeListener
 */
  public STExtendedAttribute[] getAttributeList() {
    // Only the ATTRIB_CHANGED constructor sets this; for every other event id it is null.
    return attributeList;
  }

/**
 * Returns a reason code for the failure reported by a
 * <code>CHANGE_FAILED</code>, <code>REMOVE_FAILED</code> or
 * <code>QUERY_CONTENT_FAILED</code> event.
 */
  public int getReason() {
    // Zero for events built by a constructor that takes no reason, because the field is never
    // assigned.
    return reason;
  }

/**
 * Return the filter key list that trigger this event.
 * 
 * @return the key list of the attribute filter that change
 */
  protected int[] getFilter() 
  {
     // Only event ids 203, 205 and 206 set this; it is null otherwise. The array is stored as
     // passed, so later changes by the caller show through.
     return filterKeys;
  } 

  /**
   * Each constructor asserts the event id or ids it may build, so the fields it fills match what
   * the getters document for that id. A null attribute throws NullPointerException at getKey().
   * listId is boxed so AwarenessComp can match it against the Integer keys of its watch list
   * table.
   */
  AttributeEvent(Object source, int eventId, int listId, STObject target,
                                                        STExtendedAttribute    attribute) {
    super(source, eventId);
    Debug.assert_(eventId == QUERY_CONTENT_SUCCESS);
    this.listId = new Integer(listId);
    this.target = target;
    this.attribute = attribute;
    this.attributeKey = attribute.getKey();
  }

  AttributeEvent(Object source, int eventId, int listId, STObject target,
                                                   int attributeKey, int reason) {
    super(source, eventId);
    Debug.assert_(eventId == QUERY_CONTENT_FAILED);
    this.listId = new Integer(listId);
    this.target = target;
    this.attributeKey = attributeKey;
    this.reason = reason;
  }
  /**
   * Used for event id 204 from getAttributeContent. The watch list id travels in position, not
   * listId, so getListId returns null for this event.
   */
  AttributeEvent(Object source, int eventId, STObject target,
                                   int attributeKey, int position) {
    super(source, eventId);
    Debug.assert_(eventId == 204);
    this.target = target;
    this.attributeKey = attributeKey;
    this.position = position;
  }
  /**
   * attribute must be non-null, because its key is read here.
   */
  AttributeEvent(Object source, int eventId, 
                                STExtendedAttribute    attribute, int reason) {
    super(source, eventId);
    Debug.assert_(eventId == CHANGE_FAILED);
    this.attribute = attribute;
    this.reason = reason;
    this.attributeKey = attribute.getKey();
  }
  /**
   * Unlike its siblings this constructor is protected, so subclasses outside the package can build
   * REMOVE_FAILED events.
   */
  protected AttributeEvent(Object source, int eventId, int attributeKey, int reason) {
    super(source, eventId);
    Debug.assert_(eventId == REMOVE_FAILED);
    this.attributeKey = attributeKey;
    this.reason = reason;
  }
  /**
   * listId arrives already boxed and is stored as given.
   */
  AttributeEvent(Object source, int eventId, Integer listId, STWatchedObject target,
                        STExtendedAttribute[]    attributeList) {
    super(source, eventId);
    Debug.assert_(eventId == ATTRIB_CHANGED);
    this.target = target;
    this.listId = listId;
    this.attributeList = attributeList;
  }
  AttributeEvent(Object source, int eventId, Integer listId, STWatchedObject target,
                                                         int attributeKey) {
    super(source, eventId);
    Debug.assert_(eventId == ATTRIB_REMOVED);
    this.target = target;
    this.listId = listId;
    this.attributeKey = attributeKey;
  }
  /**
   * Covers id 202, issued by AwarenessComp.removeMyAttr, as well as REMOVE_SUCCESS.
   */
  AttributeEvent(Object source, int eventId, int attributeKey) {
    super(source, eventId);
    Debug.assert_(eventId == 202 || eventId == REMOVE_SUCCESS);
    this.attributeKey = attributeKey;
  }
  /**
   * Covers ids 203, 205 and 206, issued by setAttrFilter, addToAttrFilter and
   * removeFromAttrFilter.
   */
  AttributeEvent(Object source, int eventId, int[] filterKeys) {
    super(source, eventId);
    Debug.assert_(eventId == 203 || eventId == 205 || eventId == 206);
    this.filterKeys = filterKeys;
  }
 
  /**
   * Covers id 201, issued by changeMyAttr, as well as CHANGE_SUCCESS. attribute must be non-null.
   */
  AttributeEvent(Object source, int eventId, 
                                STExtendedAttribute attribute) {
    super(source, eventId);
    Debug.assert_(eventId == 201 || eventId == CHANGE_SUCCESS);
    this.attribute = attribute;
    this.attributeKey = attribute.getKey();
  }

  /**
   * Null for events built by a constructor that takes no attribute.
   */
  public STExtendedAttribute getAttribute() {
    return attribute;
  }
  /**
   * Holds the watch list id for event 204 and is 0 for every other event.
   */
  int getRequestId() {
    return position;
  }

  /**
   * Null unless the constructor took a list id; AwarenessComp routes events to a watch list by
   * this value.
   */
  Integer getListId() {
     return listId;
  }

  private int position;
  private int [] filterKeys;
  private int attributeKey;
  private STExtendedAttribute[] attributeList;
  private STExtendedAttribute   attribute;
  private int                 reason;
  private STObject             target;
  private Integer    listId;

  /**
   * These ids are shorts compared against getId() as ints, e.g. 0x0261 = 609. They span 0x0259 to
   * 0x0261 with no constant at 0x025C.
   */
  public static final short QUERY_CONTENT_SUCCESS    = 0x0261;
  public static final short QUERY_CONTENT_FAILED     = 0x0260;
  public static final short REMOVE_FAILED            = 0x025F;
  public static final short REMOVE_SUCCESS           = 0x025E;
  public static final short CHANGE_SUCCESS 		 = 0x025D;
  public static final short CHANGE_FAILED            = 0x025B;
  public static final short ATTRIB_REMOVED           = 0x025A;
  public static final short ATTRIB_CHANGED           = 0x0259;
}
