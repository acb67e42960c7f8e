package com.pelrara.sametime.userinfo;

import com.pelrara.sametime.core.comparch.STEvent;
import com.pelrara.sametime.core.types.STUser;

/**
 * A user information event: 0 asks for a user's fields (null for the card), 1 carries the fields
 * got, 2 tells the query failed and why.
 */
public class UserInfoEvent extends STEvent {
   private STUser m_user;
   private String[] m_fieldNames;
   private UserInfoField[] m_fields;
   private int m_reason;

   /**
    * Query request (id 0); null fieldNames asks for the card.
    */
   public UserInfoEvent(Object source, int id, STUser user, String[] fieldNames) {
      super(source, id);
      this.m_user = user;
      this.m_fieldNames = fieldNames;
   }

   /**
    * Result (id 1) with the fields parsed from the reply.
    */
   public UserInfoEvent(Object source, int id, STUser user, UserInfoField[] fields) {
      super(source, id);
      this.m_user = user;
      this.m_fields = fields;
   }

   /**
    * Failure (id 2). The reason comes from the parser or from the failed query.
    */
   public UserInfoEvent(Object source, int id, STUser user, int reason) {
      super(source, id);
      this.m_user = user;
      this.m_reason = reason;
   }

   void setSource(Object source) {
      this.source = source;
   }

   public STUser getUser() {
      return this.m_user;
   }

   String[] getFieldNames() {
      return this.m_fieldNames;
   }

   public UserInfoField[] getUserInfoFields() {
      return this.m_fields;
   }

   public int getReason() {
      return this.m_reason;
   }
}
