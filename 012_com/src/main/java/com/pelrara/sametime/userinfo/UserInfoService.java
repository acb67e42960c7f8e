package com.pelrara.sametime.userinfo;

import com.pelrara.sametime.core.types.STUser;

import java.net.URI;

/**
 * The user information service: asks for a user's details and reports them to its listeners.
 */
public interface UserInfoService {
   void addUserInfoListener(UserInfoListener l);

   void removeUserInfoListener(UserInfoListener l);

   void addContentHandler(String mimeType, ContentHandler contentHandler);

   void removeContentHandler(String mimeType);

   void setUserInfoProviderURI(URI serviceURI);

   /**
    * The fields or the failure reach the listeners, not the caller.
    */
   void queryUser(STUser user, String[] fieldNames);

   /**
    * Asks for the user's card instead of single fields.
    */
   void queryUser(STUser user);
}
