/*
 * Receives a UserResolver's outcome: either the resolved users or a failure reason.
 */
package com.pelrara.sametime.chatui;

import com.pelrara.sametime.core.types.STUser;

interface ResolveCallback
{
  void resolveFailed(UserResolver resolver, int reason);

  void resolved(UserResolver resolver, STUser[] users);
}
