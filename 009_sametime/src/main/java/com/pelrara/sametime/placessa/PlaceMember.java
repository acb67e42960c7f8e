package com.pelrara.sametime.placessa;

import com.pelrara.sametime.core.types.STAttribute;

/**
 * A member of a place: the place itself, a section, an activity or a user in the place.
 */
public interface PlaceMember {

  /** The member's id in its place; the place itself is 0. */
  public Integer getMemberId();

  /**
   * Fixed at construction in PlaceMemberImpl; no method there changes it.
   */
  public Place getPlace();

  /** Sets an attribute of the member. */
  public void putAttribute(STAttribute attribute);
}
