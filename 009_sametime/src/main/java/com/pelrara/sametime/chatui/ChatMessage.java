/*
 * Immutable record of one chat line, holding the sending user, the text and whether the local user
 * wrote it; ChatModel passes arrays of these around as transcripts.
 */
package com.pelrara.sametime.chatui;

import com.pelrara.sametime.core.types.STUser;

public class ChatMessage
   {
   private final STUser m_user;
   private final String m_text;
   private final boolean m_isMyText; // true: wrote it, false: someone else wrote it. 
      
   public ChatMessage(STUser user, String text, boolean isMyText)
      {
      m_user = user;
      m_text = text;
      m_isMyText = isMyText;
      }

   public STUser getUser()
      {
      return m_user;
      }

   public String getText()
      {
      return m_text;
      }

   public boolean isMyText()
      {
         return m_isMyText;
      }

   public String getName()
      {
         return m_user.getDisplayName();
      }

   /**
    * Uses the user's plain name, whereas getName above returns the display name; the two parts are
    * joined by one space.
    */
   public String toString()
      {
         return m_user.getName() + " " + m_text;
      }
   }
