/*
 * Registers itself with CommUI, requests resolution of each name, then matches every resolved or
 * failed event against the names by string equality. pendingCount starts at the number of names
 * and drops by one for each matched success. When it reaches zero, the listener is removed and the
 * callback gets the filled users array.
 */
package com.pelrara.sametime.chatui;

import com.pelrara.sametime.commui.CommUI;
import com.pelrara.sametime.commui.CommUIEvent;
import com.pelrara.sametime.commui.CommUIListener;
import com.pelrara.sametime.core.types.STUser;

// Resolves a set of names and reports to the callback once all of them are resolved or one fails.
class UserResolver
  implements CommUIListener
{
  CommUI commUI;
  ResolveCallback callback;
  String[] names;
  STUser[] users;
  int pendingCount;

  public synchronized void resolveFailed(CommUIEvent event)
  {
    String name = event.getName();
    for (int i = 0; i < this.names.length; i++)
    {
      if (this.names[i].equals(name))
      {
        this.commUI.removeCommUIListener(this);
        this.callback.resolveFailed(this, event.getReason());
      }
    }
  }

  public void resolved(CommUIEvent event)
  {
    STUser user = event.getUser();
    String name = event.getName();
    synchronized (this)
    {
      int i = 0;
      for (i = 0; i < this.names.length; i++)
      {
        // users[i] pairs with names[i]; an event whose name is not in the set leaves the count
        // unchanged.
        if (name.equals(this.names[i]))
        {
          this.users[i] = user;
          this.pendingCount -= 1;
          break;
        }

      }

    }

    if (this.pendingCount == 0)
    {
      this.commUI.removeCommUIListener(this);
      this.callback.resolved(this, this.users);
    }
  }

  UserResolver(String[] names, CommUI commUI, ResolveCallback callback)
  {
    this.commUI = commUI;
    this.callback = callback;
    this.names = names;
    this.users = new STUser[names.length];
    this.pendingCount = names.length;
    this.commUI.addCommUIListener(this);
    // The lock is held while requests are issued, so the synchronized handlers running on other
    // threads wait until every request has gone out.
    synchronized (this)
    {
      for (int i = 0; i < names.length; i++)
        this.commUI.resolve(names[i]);
    }
  }
}
