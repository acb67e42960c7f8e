package com.pelrara.sametime.userinfo;

/**
 * Makes the field object for the content of one field of a given type.
 */
public interface ContentHandler {
   /**
    * Handlers are registered under the lowercased type. The default one keeps the content as a
    * String.
    */
   UserInfoField createFieldObject(String type, String name, String content);
}
