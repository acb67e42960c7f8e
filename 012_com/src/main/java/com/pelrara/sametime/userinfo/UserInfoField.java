package com.pelrara.sametime.userinfo;

/**
 * One field of a user's details: its name, its content type and its value.
 */
public class UserInfoField {
   private String m_name;
   private String m_type;
   private Object m_value;

   /**
    * The value is whatever the content handler built; the default handler stores the raw content
    * String.
    */
   public UserInfoField(String name, String type, Object value) {
      this.m_name = name;
      this.m_type = type;
      this.m_value = value;
   }

   public String getName() {
      return this.m_name;
   }

   public Object getValue() {
      return this.m_value;
   }
}
