package com.pelrara.sametime.connection;

/**
 * Implementation of the RFC 1321 MD5 algorithm.
 */
class STMD5MessageDigest extends STMessageDigest {
    
    /**
     * Total bits hashed so far; (bits >> 3) & 63 gives the bytes waiting in Input_Buffer, e.g. 100
     * bytes leave 36.
     */
    private long Bits_Processed;                   // Holds # of processed bits...
    
    private long[] Scratch_Buffer = new long[4];   // Hold the buffer
    private byte[] Input_Buffer = new byte[64];    // Store the raw input bytes
    /**
     * A single 0x80 byte followed by zeros; digest feeds a prefix of it to reach 56 mod 64.
     */
    private byte[] Padding = new byte[64];         // Fill with MD5 right pads

    /**
     * Constructor.
     */
    STMD5MessageDigest() {
        
        // Fill Padding array with the correct pad values
        Padding[0] = (byte)128;
        for(int i = 1; i < 64; i++){
           Padding[i] = 0;
        }
        
        reset();

    }
    
    @Override
    void update(byte[] pSource) {
        update(pSource, 0, pSource.length);
    }
    
    @Override
    void update(byte[] pSource, int pOffset, int pSize) {
        
        // Read before the count is raised, so it reflects only bytes already buffered.
        int nBytes = (int)((Bits_Processed>>3) & 0x3fL);   // Get byte count mod 64 
        int i;
        Bits_Processed += ((long)pSize)<<3;            // Update bits processed
        
        for(i = 0; i < pSize; i++){   // Add bytes to Input_Buffer and check
           Input_Buffer[nBytes++] = pSource[pOffset+i];       // Input Buffer full...
           
           if(nBytes == 64){
              int j, k;
              long[] data = new long[16];  // Scratch space for transform call
              
              for(j = 0, k = 0; k < 16; j+=4, k++){
                 // Bytes are packed little-endian: the lowest-addressed byte becomes the lowest 8
                 // bits of the word.
                 data[k] = ((Input_Buffer[j+3]&0xffL)<<24)|((Input_Buffer[j+2]&0xffL)<<16)
                      | ((Input_Buffer[j+1]&0xffL)<<8)|(Input_Buffer[j]&0xffL);
              }
              transform(data);       // Run the transformation on the buffer
              nBytes = 0;            // Reset count mod 64
           }
        }
    }
    
    @Override
    byte[] digest() {
       byte[] data = new byte[16];  // data[] will hold the final digest
       long[] temp = new long[16];  // temp[] serves as scratch space
       int i, j, nBytes;

       // Store the number of processed bits into the last two
       // elements of temp (just in case we need a second run of transform())
       temp[14] = Bits_Processed&0xffffffffL;
       temp[15] = Bits_Processed>>32;

       nBytes = (int)((Bits_Processed>>3) & 0x3fL);   // mod 64 shows the number of bytes in buffer 
       
       // Pad the buffer to 56 mod 64 (data will go into temp[14] and temp[15]...)
       if(nBytes < 56){
          update(Padding, 0, 56 - nBytes);
       } else{
          update(Padding, 0, 120 - nBytes);
       }
       
       // Fill temp[] with the data bytes already in the appropriate formation
       for(i=0, j=0; j < 14; i+=4, j++){
          temp[j] = ((Input_Buffer[i+3]&0xffL)<<24)|((Input_Buffer[i+2]&0xffL)<<16)
              | ((Input_Buffer[i+1]&0xffL)<<8)|(Input_Buffer[i]&0xffL);
       }

       // Buffer bytes 56 to 63 are never read here, so their leftover contents do not matter.
       transform(temp);  // One last transform() to complete
       
       // Copy the final digest into data[]...
       for(i = 0; i < 4; i++){
          // The digest is written little-endian, lowest byte of each state word first.
          data[i*4] = (byte)(Scratch_Buffer[i]&0x000000ffL);                // Bits 0-7
          data[i*4+1] = (byte)((Scratch_Buffer[i]>>8) & 0x000000ffL);       // Bits 8-15
          data[i*4+2] = (byte)((Scratch_Buffer[i]>>16) & 0x000000ffL);      // Bits 16-23
          data[i*4+3] = (byte)((Scratch_Buffer[i]>>24) & 0x000000ffL);      // Bits 24-31
       }
       
       // Only the count and state are reset; stale Input_Buffer bytes are overwritten before they
       // are read again.
       reset();  // Reset the object so it can be recycled...
       
       return data;
    }
    
    @Override
    void reset() {
       Bits_Processed  = 0L;   // Init the object with the magic values...
       Scratch_Buffer[0] = 0x67452301L;
       Scratch_Buffer[1] = 0xefcdab89L;
       Scratch_Buffer[2] = 0x98badcfeL;
       Scratch_Buffer[3] = 0x10325476L;
    }
    
    /**
     * Performs a transformation on Input_Buffer 
     * @param pBlock The input buffer
     */
    private void transform(long[] pBlock) {

       int i;
       long A, B, C, D;
       long a[] = new long[16];

       A = Scratch_Buffer[0];    // Copy the already finished scratch
       B = Scratch_Buffer[1];    // buffers to working buffers...
       C = Scratch_Buffer[2];
       D = Scratch_Buffer[3];

       for(i = 0; i < 16; i++){           // Copy the block contents into a
          a[i] = pBlock[i];               // temp buffer.
       }
       
       // Four rounds of operations: F, G, H, & I
       A = roundF(A, B, C, D, a[0], 7, 0xd76aa478);
       D = roundF(D, A, B, C, a[1], 12, 0xe8c7b756);
       C = roundF(C, D, A, B, a[2], 17, 0x242070db);
       B = roundF(B, C, D, A, a[3], 22, 0xc1bdceee);
       A = roundF(A, B, C, D, a[4], 7, 0xf57c0faf);
       D = roundF(D, A, B, C, a[5], 12, 0x4787c62a);
       C = roundF(C, D, A, B, a[6], 17, 0xa8304613);
       B = roundF(B, C, D, A, a[7], 22, 0xfd469501);
       A = roundF(A, B, C, D, a[8], 7, 0x698098d8);
       D = roundF(D, A, B, C, a[9], 12, 0x8b44f7af);
       C = roundF(C, D, A, B, a[10], 17, 0xffff5bb1);
       B = roundF(B, C, D, A, a[11], 22, 0x895cd7be);
       A = roundF(A, B, C, D, a[12], 7, 0x6b901122);
       D = roundF(D, A, B, C, a[13], 12, 0xfd987193);
       C = roundF(C, D, A, B, a[14], 17, 0xa679438e);
       B = roundF(B, C, D, A, a[15], 22, 0x49b40821);
       A = roundG(A, B, C, D, a[1], 5, 0xf61e2562);
       D = roundG(D, A, B, C, a[6], 9, 0xc040b340);
       C = roundG(C, D, A, B, a[11], 14, 0x265e5a51);
       B = roundG(B, C, D, A, a[0], 20, 0xe9b6c7aa);
       A = roundG(A, B, C, D, a[5], 5, 0xd62f105d);
       D = roundG(D, A, B, C, a[10], 9, 0x02441453);
       C = roundG(C, D, A, B, a[15], 14, 0xd8a1e681);
       B = roundG(B, C, D, A, a[4], 20, 0xe7d3fbc8);
       A = roundG(A, B, C, D, a[9], 5, 0x21e1cde6);
       D = roundG(D, A, B, C, a[14], 9, 0xc33707d6);
       C = roundG(C, D, A, B, a[3], 14, 0xf4d50d87);
       B = roundG(B, C, D, A, a[8], 20, 0x455a14ed);
       A = roundG(A, B, C, D, a[13], 5, 0xa9e3e905);
       D = roundG(D, A, B, C, a[2], 9, 0xfcefa3f8);
       C = roundG(C, D, A, B, a[7], 14, 0x676f02d9);
       B = roundG(B, C, D, A, a[12], 20, 0x8d2a4c8a);
       A = roundH(A, B, C, D, a[5], 4, 0xfffa3942);
       D = roundH(D, A, B, C, a[8], 11, 0x8771f681);
       C = roundH(C, D, A, B, a[11], 16, 0x6d9d6122);
       B = roundH(B, C, D, A, a[14], 23, 0xfde5380c);
       A = roundH(A, B, C, D, a[1], 4, 0xa4beea44);
       D = roundH(D, A, B, C, a[4], 11, 0x4bdecfa9);
       C = roundH(C, D, A, B, a[7], 16, 0xf6bb4b60);
       B = roundH(B, C, D, A, a[10], 23, 0xbebfbc70);
       A = roundH(A, B, C, D, a[13], 4, 0x289b7ec6);
       D = roundH(D, A, B, C, a[0], 11, 0xeaa127fa);
       C = roundH(C, D, A, B, a[3], 16, 0xd4ef3085);
       B = roundH(B, C, D, A, a[6], 23, 0x04881d05);
       A = roundH(A, B, C, D, a[9], 4, 0xd9d4d039);
       D = roundH(D, A, B, C, a[12], 11, 0xe6db99e5);
       C = roundH(C, D, A, B, a[15], 16, 0x1fa27cf8);
       B = roundH(B, C, D, A, a[2], 23, 0xc4ac5665);
       A = roundI(A, B, C, D, a[0], 6, 0xf4292244);
       D = roundI(D, A, B, C, a[7], 10, 0x432aff97);
       C = roundI(C, D, A, B, a[14], 15, 0xab9423a7);
       B = roundI(B, C, D, A, a[5], 21, 0xfc93a039);
       A = roundI(A, B, C, D, a[12], 6, 0x655b59c3);
       D = roundI(D, A, B, C, a[3], 10, 0x8f0ccc92);
       C = roundI(C, D, A, B, a[10], 15, 0xffeff47d);
       B = roundI(B, C, D, A, a[1], 21, 0x85845dd1);
       A = roundI(A, B, C, D, a[8], 6, 0x6fa87e4f);
       D = roundI(D, A, B, C, a[15], 10, 0xfe2ce6e0);
       C = roundI(C, D, A, B, a[6], 15, 0xa3014314);
       B = roundI(B, C, D, A, a[13], 21, 0x4e0811a1);
       A = roundI(A, B, C, D, a[4], 6, 0xf7537e82);
       D = roundI(D, A, B, C, a[11], 10, 0xbd3af235);
       C = roundI(C, D, A, B, a[2], 15, 0x2ad7d2bb);
       B = roundI(B, C, D, A, a[9], 21, 0xeb86d391);

       // The state is held as unsigned 32-bit values in longs, so each sum is masked back to 32
       // bits.
       Scratch_Buffer[0] += A;                            // Store the values back into
       Scratch_Buffer[0] &= 0xffffffffL;
       Scratch_Buffer[1] += B;                            // into the scratch buffer.
       Scratch_Buffer[1] &= 0xffffffffL;
       Scratch_Buffer[2] += C;
       Scratch_Buffer[2] &= 0xffffffffL;
       Scratch_Buffer[3] += D;
       Scratch_Buffer[3] &= 0xffffffffL;
    }

    private long roundF(long A, long B, long C, long D, long X, int S, long T){
        
       // The mask keeps 32 bits, so ~B's high bits and carries cannot leak into the rotation.
       long s, Temp = (A + (B&C | ~B&D) + X + T)&0xffffffffL;
       // This is a 32-bit left rotate; bits shifted past bit 31 are cleared by the mask on the
       // next line.
       s = (Temp << S) | (Temp >> (32 - S));
       Temp = (s + B)&0xffffffffL;

       return Temp;
    } 

    private long roundG(long A, long B, long C, long D, long X, int S, long T){
       
       long s, Temp = (A + (B&D | C&~D) + X + T)&0xffffffffL;
       s = (Temp << S) | (Temp >> (32 - S));
       Temp = (s + B)&0xffffffffL;
       
       return Temp;
    } 

    private long roundH(long A, long B, long C, long D, long X, int S, long T){
        
       long s, Temp = (A + (B^C^D) + X + T)&0xffffffffL;
       s = (Temp << S) | (Temp >> (32 - S));
       Temp = (s + B)&0xffffffffL;

       return Temp;
    } 

    private long roundI(long A, long B, long C, long D, long X, int S, long T){
        
       long s, Temp = (A + (C^(B|~D)) + X + T)&0xffffffffL;
       s = (Temp << S) | (Temp >> (32 - S));
       Temp = (s + B)&0xffffffffL;

       return Temp;
    } 

}
