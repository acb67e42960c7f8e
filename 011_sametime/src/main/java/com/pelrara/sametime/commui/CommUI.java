/*
 * Component API for resolving user names, with two optional flags, reporting results to registered
 * CommUIListeners, replacing the UI factory and switching login popups.
 */
package com.pelrara.sametime.commui;

import com.pelrara.sametime.core.comparch.STCompApi;

public interface CommUI extends STCompApi {
  public static final String COMP_NAME = "Community ui";
  public static final String COMP_VERSION = "2.0.0";
  public void resolve(String userName);
  public void setFactory(CommUIFactory factory);
  public void addCommUIListener(CommUIListener commUIListener);
  public void removeCommUIListener(CommUIListener commUIListener);
  public void resolve(String userName, boolean fPartialText, boolean fResolveGroups);
  public void enableLoginPopups(boolean enableLoginPopups);
}
