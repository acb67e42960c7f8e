/*
 * Predicate that decides whether a given UAContext is accepted.
 */
package com.pelrara.sametime.telephony.sipfocus;

public interface UAContextFilter {
  public boolean accept(UAContext context);
}
