package com.pelrara.sametime.userinfo;

/**
 * Builds the query a user information server answers with a userinfo document:
 * {@code <userinfo><user id="..."><field name="..."/>...</user></userinfo>}, or a user element
 * with {@code card="true"} and no fields for the user's card.
 */
class ProtocolHelpers {
   static String getCardQueryMessage(String userId) {
      return "<userinfo><user id=\"" + escape(userId) + "\" card=\"true\"/></userinfo>";
   }

   /**
    * One field element per name. An empty array asks for no fields, which is not a card query; a
    * null array throws.
    */
   static String getUserQueryMessage(String userId, String[] fieldNames) {
      StringBuffer sb = new StringBuffer("<userinfo><user id=\"").append(escape(userId)).append("\">");
      for (int i = 0; i < fieldNames.length; i++) {
         sb.append("<field name=\"").append(escape(fieldNames[i])).append("\"/>");
      }
      return sb.append("</user></userinfo>").toString();
   }

   /**
    * Turns a&"b into a&amp;&quot;b, so the id cannot close the attribute or start markup. A null
    * string throws.
    */
   private static String escape(String s) {
      StringBuffer sb = new StringBuffer();
      for (int i = 0; i < s.length(); i++) {
         char c = s.charAt(i);
         switch (c) {
         case '<': sb.append("&lt;"); break;
         case '>': sb.append("&gt;"); break;
         // Without this, an input such as &lt; would reach the server as <.
         case '&': sb.append("&amp;"); break;
         case '"': sb.append("&quot;"); break;
         default: sb.append(c);
         }
      }
      return sb.toString();
   }
}
