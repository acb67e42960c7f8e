package com.pelrara.sametime.auth;

import com.pelrara.sametime.core.util.enc.DiffieHellman;
import com.pelrara.sametime.diagnostics.Diagnostic;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.security.SecureRandom;
import java.util.Random;

public class AccessToken 
{
  // The authorization token as received from the server.
  private String token = null;

  // Note: this is specific to the server
  private static final String EMPTY_TOKEN ="(00000000000000000000000000000000)";

  // algorithm to use for encoding of access token
  public static final String RC2_TRANSFORM = new String("RC2/CBC/PKCS5Padding"); 
  public static final String MD5_ALGORITHM  = new String("MD5");
  public static final byte TYPE_LTPA = 0x05;
  public static final byte TYPE_UTF = 0x04;
  public static final byte TYPE_RAW = 0x03;
  public static final byte TYPE_HEX = 0x02;
  public static final byte TYPE_BINARY = 0x01;
  public static final byte TYPE_NONE = 0x00;
  private byte tokenType = TYPE_NONE;
  private byte[] tokenBytes = null;

  private static Diagnostic log = null;
  
  static
  {
    log = Diagnostic.getDiagnostic("STAccessToken");
  }
  // generate access token bytes
  //   algorithm = RC2 or MD5
  //   client    = data supplied by the client (public key or challenge)
  //   server    = server access token whose bytes are the RC2 key
  public byte[] encode(String algorithm, byte[] client, AccessToken server)
  {
    
    
    byte[] tokenBytes = null;

    // For LTPA tokens encrypt the token with a key agreed via Diffie-Hellman
    if ( this.TYPE_LTPA == this.getType() )
    {
      log.detail("STAccessToken encode entry... LTPA! using 1/2K from server...");
      byte[] encTokenBytes = null;
      if ( null != token ) encTokenBytes = token.getBytes();

      DiffieHellman dhelman = new DiffieHellman(DiffieHellman.Default_Modulus, DiffieHellman.Default_Base);
      // Generate the private key from a secure random source
      Random rng = new SecureRandom();
      byte[] sharedKey1 = dhelman.generatePrivateKey(rng);

      // Generate the public key that is sent along with the encrypted token
      byte[] premillionKey = dhelman.generatePublicKey(sharedKey1);

      // Generate the agreed value using the client's public key value.
      byte[] secretKey = dhelman.generateAgreedValue(sharedKey1, client);

      // Now encrypt the token
      byte[] shardKey = new byte[16];
      int skipFirstBit = 0;
      // An odd-length agreed value has a leading sign byte. Shifting the start by one skips it, so
      // the 16 key bytes come from the magnitude.
      if ( 1 == (secretKey.length & 1 ) ) skipFirstBit = 1; 
      // If the agreed value is shorter than 16 bytes, the key is left unfilled.
      if ( secretKey.length >= 16 )
      { 
        int cs=0;
        for ( int x=0;x<16;x++ )
        {
          shardKey[x] = secretKey[cs + skipFirstBit];
          cs++;
        }
      }

      // Use the first 16 bytes of the client supplied public key as IV;
      // it stays zero if the key is shorter.
      byte[] iv = new byte[16];
      if ( client.length >= 16 )
      { 
        int cs=0;
        for ( int x=0;x<16;x++ )
        {
          iv[x] = client[cs];
          cs++;
        }
      }

  	  SymmetricCipher enEngine = SymmetricCipher.create(RC2_TRANSFORM);
  		
      enEngine.init(0, shardKey );
      enEngine.setIV(iv);

      byte[] output = enEngine.doFinal(encTokenBytes);

      // Public key as 64 bytes (sign byte dropped, short value zero padded) followed by the encrypted token
      int skip = Math.max( 0, premillionKey.length - 64 );
      int offset = 64 - premillionKey.length + skip;
      byte[] packet = new byte[ 64 + output.length];
      for ( int x=skip;x<premillionKey.length;x++ )
      {
        packet[offset] = premillionKey[x];
        offset++;
      }
      for ( int x=0;x<output.length;x++)
      {
        packet[offset] = output[x];
        offset++;
      }
      return packet;
    }

    // # Otherwise return, hash or encrypt the token bytes.
    else
    {
      // RAW tokens are sent as they are, whatever the algorithm.
      if ( this.TYPE_RAW == this.getType() ) 
        return this.getBytes();
  
  	  tokenBytes = null;
  
      // # MD5 is the hashing algorithm.
      if ( true == this.MD5_ALGORITHM.equals(algorithm) )
      {
        Digest digest = null;
  
        digest = Digest.create(algorithm);
        digest.update(client);
        digest.update(this.getBytes());
        tokenBytes = digest.finish();   
      }
  
      // # RC2 is the encryption algorithm.
      else if ( true == this.RC2_TRANSFORM.equals(algorithm) )
      {
  	    // # Turn the RC2 Encoding Key into a byte array for RC2 to consume
        SymmetricCipher cipher = null;
        // Only the first 16 bytes of the server token are used as the RC2 key, so the server token
        // must hold at least 16 bytes.
        byte[] encodeKey = new byte[16];
        byte[] serverId = server.getBytes();
        System.arraycopy(serverId, 0, encodeKey, 0, 16);
  
        cipher = SymmetricCipher.create(algorithm);
        cipher.init(0, encodeKey);
        // The client data is the IV for RC2 here.
        cipher.setIV(client);
        tokenBytes = cipher.doFinal(this.getBytes());
      }
    }

    // Returns null when the algorithm is neither MD5 nor RC2.
    return tokenBytes;
  }

  // Parse an access token into bytes. Bytes are derived according to the following rules:
  // 1. If the length of the token is not 0, then only ascii hex characters are valid.
  //    The characters are added to the array: 2 bytes of character data per byte of array.
  // 2. The parenthesis surrounding the token will be dropped from the array.
  // 3. An even number of characters is required.

  protected int hexDigitValue(char ch)
  {
    int nibble = 0xFF;

    if ( ch >= '0' && ch <= '9' )
    {
      nibble = (ch & 0x00F);
    }

    else if ( ch >= 'a' && ch <= 'f' )
    {
      nibble = (ch & 0x00F) + 9;
    }

    else if ( ch >= 'A' && ch <= 'F' )
    {
      nibble = (ch & 0x00F) + 9;
    }

    else
    {
      log.info("getNibble: invalid char = "+ch);
    }

    return nibble;
  }

  /**
   * An LTPA token is returned as its raw string bytes, with no hex parsing. Every other type must
   * be "(hex)" with an even total length.
   */
  protected byte[] parseToken(String stridebuf, int type)
  {
    byte[] ret = null;

    if ( null == stridebuf )
    {
      log.info("No access token provided");
      return ret;
    }

    // # If this is an LTPA token then we are finished
    if ( TYPE_LTPA == type )
    {
      ret = this.token.getBytes();
      return ret;
    }
    
    int strlen = 0;
    int offset = 0;

    strlen = stridebuf.length();

    if ( 1 == ( strlen & 1 ) )
    {
      log.info("parseAccessToken: Invalid access token: odd length");
      return ret;
    }

    offset = 0;
    // Skip parenthesis. Client is responsible for handle decimal (nnn) style
    // tokens BEFORE creating an AccessToken object.

    int eoffset = 0;
    // Adjust length to EXCLUDE the surrounding parenthesis
    eoffset = (strlen-2)/2;
    ret = new byte[eoffset];
    int index;

    index = 0;
    while ( index < eoffset )
    {
      int hiByteIndex = offset + (index*2)+1;
      int loByteIndex = offset + (index*2)+2;

      int hByte = hexDigitValue(stridebuf.charAt(hiByteIndex));
      int lByte = hexDigitValue(stridebuf.charAt(loByteIndex));
      if ( 0xFF == hByte || 0xFF ==lByte ) break; // ERROR
      ret[index] = (byte)((hByte << 4) | lByte);

      index++;
    }

    // A single bad digit makes the whole result null rather than returning a partial array.
    if ( index < eoffset )
    {
      log.info("Invalid access token: format");
      ret = null;
    }

    return ret;
  }

  // This method copies the byte representation of this access token into buffer at offset.
  public void copyTo(byte[] buffer, int offset )
  {
    byte[] parseResult ;

    parseResult = this.getBytes();
    System.arraycopy(parseResult, 0, buffer, offset, parseResult.length);
  }

  /**
   * The parsed bytes are cached, so changing how a token parses takes effect only for bytes that
   * have not been parsed yet.
   */
  public byte[] getBytes()
  {
    // If these bytes haven't been parsed yet do it now
    // ------------------------------------------------
    if ( null == this.tokenBytes )
    {
      if ( this.TYPE_LTPA == this.getType() )
      {
        this.tokenBytes = new byte[16];
        byte[] tb = this.parseToken(this.token, this.tokenType);
        int size = tb.length;
        if ( size > 16 ) size = 16;
        for ( int x = 0;x<16;x++ ) this.tokenBytes[x] = (byte)0x00;
        for ( int x = 0;x<size;x++ ) this.tokenBytes[x] = tb[x];
      }

      else if ( this.TYPE_UTF == this.getType() )
      {
        if ( null != this.token )
        {
          try
          {
            ByteArrayOutputStream baos =new ByteArrayOutputStream();
            DataOutputStream writerDays =new DataOutputStream(baos);
            writerDays.writeUTF(this.getToken());

            writerDays.flush();
            byte[] ret = baos.toByteArray();
            // writeUTF puts a 2-byte length before the modified UTF-8 data, so that prefix is
            // dropped here. If writeUTF throws, tokenBytes stays null and the next call tries
            // again.
            this.tokenBytes = new byte[ret.length - 2];  // strip off leading 2 bytes from data packing
            System.arraycopy(ret,2,this.tokenBytes,0,ret.length-2);
          }
          catch (Exception  ee )
          {
            log.error("getBytes",ee);
          }
        }
      }
      
      else
      {
        this.tokenBytes = this.parseToken(this.token, this.tokenType);
      }
    }
    return this.tokenBytes;
  }

  public int length()
  {
    return this.getBytes().length;
  }

  public String getToken()
  {
    return this.token;
  }

  public byte getType() { return this.tokenType; }

  // Create an access token from a token string; its type follows from the length
  // unless a UTF type is requested.
  public AccessToken(String atoken, byte ttype)
  {
    this.token = atoken;

    // A 34-character token is "(" plus 32 hex digits plus ")", which parseToken turns into 16
    // bytes. Any other length is treated as LTPA.
    if ( 34 == atoken.length() )
    {
      this.tokenType = TYPE_BINARY;
    }

    else
    {
      this.tokenType = TYPE_LTPA;
    }

    // an explicitly requested UTF type overrides the length based type
    if ( TYPE_UTF == (int)ttype )  
    {
      this.tokenType = TYPE_UTF;
    }
  }

  // create an empty access token
  public AccessToken()
  {
    this.token = this.EMPTY_TOKEN;
    this.tokenType = TYPE_BINARY;
  }
}
