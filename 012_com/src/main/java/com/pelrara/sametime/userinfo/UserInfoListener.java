package com.pelrara.sametime.userinfo;

import java.util.EventListener;

/**
 * Receives the results of user information queries.
 */
public interface UserInfoListener extends EventListener {
   void userInfoQueried(UserInfoEvent event);

   /**
    * Gets the id 2 event with its reason; the user is the one queried.
    */
   void userInfoQueryFailed(UserInfoEvent event);
}
