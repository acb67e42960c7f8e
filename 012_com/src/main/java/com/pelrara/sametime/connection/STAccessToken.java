package com.pelrara.sametime.connection;

import com.pelrara.sametime.core.util.enc.DiffieHellman;
import com.pelrara.sametime.diagnostics.STDiagnostics;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.security.SecureRandom;

/**
 * Holds an access token string together with its type, converts it
 * into its byte form and encodes it for transmission.
 */
public class STAccessToken {

  // Debug stuff for this class
  private static STDiagnostics Diagnostics = null;
  
  /** When creating an access token, no particular type is set.
  */
  public static final byte ACCESS_ANY = 0;
  
  /** Access token is a token provide by the server.
  */
  public static final byte ACCESS_TOKEN = 1;
  
  /** Access token is a password to be sent to server.
  */
  public static final byte ACCESS_PASSWORD = 2;
  
  /** Access token is a token spawned off another access token.
  */
  public static final byte ACCESS_SPAWNED_TOKEN = 3;
  
  /** Access token is a T.120 password, sent as its UTF bytes.
  */
  public static final byte ACCESS_T120_PASSWORD = 4;
  
  /** Access token is an LTPA token.
  */
  public static final byte ACCESS_LTPA = 5;

  /** The encryption MD5 algorithm used to generate access token checksums.
  */
  public static final String ENCRYPTION_MD5 = new String("MD5");
  
  /** The encryption RC2 algorithm.
  */
  public static final String ENCRYPTION_RC2 = new String("RC2/CBC/PKCS5Padding");
  
  /**
   * The initial default empty access token to be used when none is assigned.
   */
   private static final String DEFAULT_ACCESS_TOKEN = new String("(00000000000000000000000000000000)");

  static {
    Diagnostics = STDiagnostics.createDiagnostics("STAccessToken");
  }

  /**
  * The access token string.
  */
  private String Access_Token_String = null;

  /**
  * The type of the access token.
  */
  private byte Access_Token_Type = 0;

  /**
  * The actual bytes of the access token.
  */
  private byte[] Access_Token_Bytes = null;
  
  /**
   * Creates an access token holding the default all-zero token.
   */
  public STAccessToken() {
    Access_Token_String = DEFAULT_ACCESS_TOKEN;
    Access_Token_Type = ACCESS_TOKEN;
  }

  /**
    * Creates a new access token object containing the supplied token string
    * value. A string of length 34 is taken as an access token, any other
    * string as an LTPA token, unless ACCESS_T120_PASSWORD is given as the type.
    * @param token The access token to be distributed, or the plain-text password.
    * @param type the encoding type of the token provided.
    */
  public STAccessToken(String token, byte type) {
    Access_Token_String = token;
    
    // A 34-character string parses to 16 bytes: one character on each side plus 32 hex digits.
    if (34 == token.length())
      Access_Token_Type = ACCESS_TOKEN;
    else
      Access_Token_Type = 5;
    
    // The type argument only matters for ACCESS_T120_PASSWORD; any other value is replaced by the
    // length-based choice.
    if (type == ACCESS_T120_PASSWORD)
      Access_Token_Type = type;
  }

  /**
    * Accessor function to retrieve the type of this access token.
    * @return the type of this access token.
    */
  public byte getAccessTokenType() {
    return Access_Token_Type;
  }

  /**
    * Accessor function to retrieve access token string.
    * @return the access token string for this access token object.
    */
  public String getString() {
    return Access_Token_String;
  }

  /**
    * Accessor function to get the length of the access token bytes.
    * @return the length of the token in bytes.
    */
  public int getLength() {
    return getBytes().length;
  }

  /**
    * Accessor function to retrieve the access token bytes for byte-by-byte comparison.
    * @return the bytes that represent the access token, or null if the
    * token is invalid.
    */
  public byte[] getBytes() {
    // Return the access token bytes
    if (Access_Token_Bytes == null) {
      // LTPA bytes are cut or zero-padded to exactly 16. A 5-character string gives 5 bytes
      // followed by 11 zeros.
      if (ACCESS_LTPA == getAccessTokenType()) {
        Access_Token_Bytes = new byte[16];
        byte[] temp = parseAccessToken(Access_Token_String, Access_Token_Type);
        int length = temp.length;
        if (length > 16)
          length = 16;
        
        for (int i = 0; i < Access_Token_Bytes.length; i++)
          Access_Token_Bytes[i] = 0;
        
        for (int i = 0; i < length; i++)
          Access_Token_Bytes[i] = temp[i];
      }
      else if (ACCESS_T120_PASSWORD == getAccessTokenType()) {
        // writeUTF writes a 2-byte length and then the modified UTF-8 bytes; the length is
        // dropped. For "abc", 5 bytes are written and 3 kept. A null string or a failed write
        // leaves the bytes null.
        if (Access_Token_String != null) {
          try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeUTF(getString());
            dos.flush();
            byte[] temp = baos.toByteArray();
            
            // Clip prepended size of UTF string
            Access_Token_Bytes = new byte[temp.length - 2];
            
            System.arraycopy(temp, 2, Access_Token_Bytes, 0, temp.length - 2);
          } catch (Exception e) {
            Diagnostics.exceptionOutput("getBytes", e);
          }
        }
      } else
        Access_Token_Bytes = parseAccessToken(Access_Token_String, Access_Token_Type);
    }

    // A non-null result is cached; a null result is recomputed on every call.
    return Access_Token_Bytes;
  }

  /**
    * Accessor function to retrieve the access token bytes directly into a supplied
    * caller-managed byte array.
    * @param buffer the array to copy access token bytes into.
    * @param offset offset into the array to begin writing.
    */
  public void getBytes(byte[] buffer, int offset) {
    byte[] t = getBytes();
    // buffer must hold at least offset plus getLength() bytes.
    System.arraycopy(t, 0, buffer, offset, t.length);
  }

  /**
    * Converts the specified access token string into the byte array representing
    * the token.
    * @param token the string containing the access token.
    * @param type the type of the access token.
    * @return the bytes that represent the access token,
    * <bold>or null if access token is invalid!</bold>
    */
  protected byte[] parseAccessToken(String token, int type) {
    byte[] bytes = (byte[])null;
    
    if (token != null) {
      // LTPA token: use the string bytes as-is
      if (ACCESS_LTPA == type) {
        bytes = Access_Token_String.getBytes();
      }
      else {
        int len = token.length();
        
        // An odd length is rejected and null is returned. "(0A1B)" has length 6 and gives (6-2)/2
        // = 2 bytes, 0x0A and 0x1B.
        if ((len & 0x01) == 0) {
          // Convert to byte[] from String
          int nibble = 0;
          int byt = 0;
          int i = 0;
          
          // The length includes the () pair
          len = (len - 2)/2;
          
          bytes = new byte[len];
          for (i = 0; i < len; i++) {
            nibble = getNibble(token.charAt(i * 2 + 1)); // Skip '('
            byt = getNibble(token.charAt(i * 2 + 2));
            
            // 255 can never be a nibble value, so any non-hex character stops the loop and the
            // whole token is rejected.
            if (nibble == 255 || byt == 255)
              break;
            
            // For example, the characters 'A' and '1' give 0xA1.
            bytes[i] = (byte)((nibble << 4) | byt);
          }
          
          if (i < len) {
            // Invalid access token format
            Diagnostics.errorOutput("Invalid access token: format");
            bytes = (byte[])null;
          }
        }
        else {
          // Invalid access token: not even length
          Diagnostics.errorOutput("parseAccessToken: Invalid access token: odd length");
        }
      }
    }
    else
      Diagnostics.errorOutput("No access token provided");
    
    return (bytes);
  }

  /**
    * Converts a hex character into its value.
    * @param c the character representing a hex nibble.
    * @return the integer value corresponding to the character, or 255 if
    * the character is not a hex digit.
    */
  protected int getNibble(char c) {
    int i = 0;
    
    // The low four bits of '0'..'9' equal the digit. 'a' (0x61) and 'A' (0x41) both give 1, plus 9
    // makes 10; 'f' and 'F' give 15.
    if (c >= '0' && c <= '9')
      i = (int)c & 0x000F;
    else if (c >= 'a' && c <= 'f')
      i = ((int)c & 0x000F) + 9;
    else if (c >= 'A' && c <= 'F')
      i = ((int)c & 0x000F) + 9;
    else {
      // Invalid character in access token
      Diagnostics.errorOutput("getNibble: invalid char = " + c);
      i = 255;
    }
    
    return (i);
  }

  /**
    * Encodes the access token for a password transmission or access token
    * distribution.
    * @param algorithm the encryption algorithm to use to perform encoding.
    * @param randomSeed the seed used by the encryption algorithm; for an LTPA
    * token, the peer's Diffie-Hellman public key.
    * @param token the token whose bytes form the RC2 key.
    * @return the byte array containing the encrypted data.
    */
  public byte[] encode(String algorithm, byte[] randomSeed, STAccessToken token) {
    byte[] bytes = (byte[])null;
    STMessageDigest md = null;
    
    // LTPA token: encrypt with a Diffie-Hellman agreed key
    if (ACCESS_LTPA == getAccessTokenType()) {
      // For LTPA the algorithm and token arguments are ignored. The output is this side's
      // Diffie-Hellman public key followed by the RC2 ciphertext, so the peer can derive the same
      // key.
      Diagnostics.notifyOutput("STAccessToken encode entry... LTPA! using 1/2K from server...");
      
      byte[] data = (byte[])null;
      if (Access_Token_String != null)
        data = Access_Token_String.getBytes();
      
      DiffieHellman dh = new DiffieHellman(DiffieHellman.Default_Modulus, DiffieHellman.Default_Base);
      
      // A new private key is made on every call, so repeated encodings of the same token differ.
      byte[] privateKey = dh.generatePrivateKey(new SecureRandom());
      byte[] publicKey = dh.generatePublicKey(privateKey);
      byte[] agreedValue = dh.generateAgreedValue(privateKey, randomSeed);
      
      bytes = (byte[])null;
      
      // Remove first byte if length is odd
      int j = 0;
      byte[] temp = new byte[16];
      // An odd-length agreed value loses its first byte; the next 16 bytes become the RC2 key.
      j = (agreedValue.length & 0x01) == 1 ? 1 : 0;
      if (agreedValue.length >= 16)
        for (int i = 0; i < 16; j++, i++)
          temp[i] = agreedValue[j];
      
      byte[] iv = new byte[16];
      // The IV is the first 16 bytes of the peer's public key.
      if (randomSeed.length >= 16)
        for (int i = 0; i < 16; i++)
          iv[i] = randomSeed[i];
      
      STCipher rc2Engine = STCipher.getInstance(ENCRYPTION_RC2);
      rc2Engine.init(0, temp);
      rc2Engine.setIV(iv);
      temp = rc2Engine.doFinal(data);
      
      // Remove first byte if length is odd
      j = 0;
      int i = 0;
      // An odd-length public key loses its first byte, so a 129-byte key contributes 128 bytes
      // ahead of the ciphertext.
      j = (publicKey.length & 0x01) == 1 ? 1 : 0;
      bytes = new byte[publicKey.length + temp.length - j];
      i = 0;
      for (; j < publicKey.length; j++, i++)
        bytes[i] = publicKey[j];
      
      for (j = 0; j < temp.length; j++, i++)
        bytes[i] = temp[j];
    }
    else if (ACCESS_SPAWNED_TOKEN == getAccessTokenType()) {
      // A spawned token is returned as its plain bytes.
      bytes = getBytes();
    }
    else if (ENCRYPTION_MD5.equals(algorithm)) {
      md = null;
      md = STMessageDigest.getInstance(algorithm);
      // The seed goes in before the token bytes, and the order changes the 16-byte digest.
      md.update(randomSeed);
      md.update(getBytes());
      bytes = md.digest();
    }
    else if (ENCRYPTION_RC2.equals(algorithm)) {
      md = null;
      byte[] tkn = new byte[16];
      // The key is the first 16 bytes of the other token, so that token must have at least 16
      // bytes.
      System.arraycopy(token.getBytes(), 0, tkn, 0, 16);

      STCipher engine = STCipher.getInstance(algorithm);
      engine.init(0, tkn);
      engine.setIV(randomSeed);
      bytes = engine.doFinal(getBytes());
    }
    
    // null when the type is neither LTPA nor spawned and the algorithm is neither MD5 nor RC2.
    return (bytes);
  }
  
}
