package com.pelrara.sametime.buddylist;

import com.pelrara.sametime.core.comparch.DuplicateObjectException;
import com.pelrara.sametime.core.comparch.STComp;
import com.pelrara.sametime.core.comparch.STSession;

/**
 * The classic buddy list component, loaded by class name. Its work is done by BLServiceImpl,
 * which answers the BLEvents sent through the session.
 */
public class BLComp extends STComp
{
  private BLServiceImpl m_impl;

  public BLComp(STSession session)
    throws DuplicateObjectException
  {
    // The class name is the component name that registerComponent uses below. The service is built
    // first, so it exists once the session can reach this component.
    super("com.pelrara.sametime.buddylist.BLComp", session);
    m_impl = new BLServiceImpl(session);
    session.registerComponent(getName(), this);
  }
}
