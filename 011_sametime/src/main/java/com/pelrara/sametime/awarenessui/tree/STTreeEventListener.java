package com.pelrara.sametime.awarenessui.tree;

import com.pelrara.sametime.awarenessui.AwarenessViewListener;

/**
 * Listens and responds to {@link STTreeEvent STTreeEvents} sent
 * out by {@link STTree STTrees}.
 */
public interface STTreeEventListener extends AwarenessViewListener{
  /**
   * Each method matches one event type; the two failure callbacks receive events built with a
   * reason code.
   */
  void renameGroupFailed(STTreeEvent event);
  void addGroupFailed   (STTreeEvent event);
  void groupsAdded      (STTreeEvent event);
  void groupsStatusChanged (STTreeEvent event);
  void groupsRemoved     (STTreeEvent event);
}
