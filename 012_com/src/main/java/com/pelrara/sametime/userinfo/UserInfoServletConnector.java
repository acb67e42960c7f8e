package com.pelrara.sametime.userinfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;

/**
 * Asks the user information servlet over HTTP: the query (see ProtocolHelpers) is POSTed as XML
 * and the reply body is the userinfo document.
 */
class UserInfoServletConnector {
   private URI m_servletURI;

   URI getServletURI() {
      return this.m_servletURI;
   }

   void setServletURI(URI servletURI) {
      this.m_servletURI = servletURI;
   }

   String getUserInfoDocument(String userId, String[] fieldNames) throws IOException {
      // Null fieldNames means a card query.
      String query = fieldNames == null ? ProtocolHelpers.getCardQueryMessage(userId)
            : ProtocolHelpers.getUserQueryMessage(userId, fieldNames);
      // Throws NullPointerException if no URI has been set.
      HttpURLConnection conn = (HttpURLConnection) this.m_servletURI.toURL().openConnection();
      try {
         conn.setDoOutput(true);
         conn.setRequestMethod("POST");
         conn.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
         OutputStream out = conn.getOutputStream();
         out.write(query.getBytes("UTF-8"));
         out.close();
         // Any status but 200 becomes an IOException holding the code, and the body is not read.
         if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException("HTTP " + conn.getResponseCode());
         }
         InputStream in = conn.getInputStream();
         ByteArrayOutputStream body = new ByteArrayOutputStream();
         byte[] buf = new byte[4096];
         // read returns -1 at the end; the > 0 test also stops on a 0-byte read.
         for (int n; (n = in.read(buf)) > 0;) {
            body.write(buf, 0, n);
         }
         in.close();
         // Decoded as UTF-8 whatever charset the reply declares.
         return body.toString("UTF-8");
      } finally {
         // Runs on failure too, so the connection is always released.
         conn.disconnect();
      }
   }
}
