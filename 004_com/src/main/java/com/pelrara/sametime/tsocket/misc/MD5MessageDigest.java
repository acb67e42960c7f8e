/*
 * Computes a 16-byte MD5 digest incrementally. update copies bytes into a 64-byte block buffer and
 * runs transform on each full block, while Bits_Processed counts message bits. digest pads the
 * message, appends the 64-bit bit count, runs the last transform and writes the four state words
 * out low byte first. It then calls reset, so the same instance can start a new message. Each
 * 32-bit word is held in a long and masked back to 32 bits after every addition.
 */
package com.pelrara.sametime.tsocket.misc;

class MD5MessageDigest extends MessageDigest{
   /**
    * The four chaining words, each kept in the range 0..0xFFFFFFFF by masking after every add.
    */
   private   long[] 	Scratch_Buffer;
	/**
	 * Holds the partial current block; its fill position is not stored but derived from
	 * Bits_Processed each time.
	 */
	private byte[]	Input_Buffer;
	/**
	 * A 0x80 byte followed by zeros; digest feeds a prefix of 1 to 64 of these bytes through
	 * update.
	 */
	private byte[]	Padding;
	/**
	 * Total bits fed through update, including the padding that digest itself feeds in.
	 */
	private long	Bits_Processed;

MD5MessageDigest(){
	super();
	Scratch_Buffer=new long[4];
	Input_Buffer=new byte[64];
	Padding=new byte[64];
	reset();
	Padding[0] = (byte) 0x80;
	for (int i = 1; i < 64; i++)
	 	Padding[i] = 0x00;
}

void update(byte[] input){
	// A null input array throws NullPointerException here.
	update(input,0,input.length);
}

void update(byte[] input,int offset,int length){

	// The fill position is (bits / 8) mod 64. For example, after 70 bytes the count is 560 bits,
	// 560 >> 3 = 70, and 70 & 0x3f = 6.
	int Resultant_Message_Bit_Length_Byte_Index =(int)( (Bits_Processed >> 3) & 0x3fL);

	// The counter is advanced for the whole length before copying, so a later call derives its
	// fill position from the updated total.
	Bits_Processed += ((long) length << 3);
	 for (int i = 0; i < length; i++){
		  Input_Buffer [Resultant_Message_Bit_Length_Byte_Index++] = input [offset + i];
		  if (Resultant_Message_Bit_Length_Byte_Index == 64){
		  	  long[] temp = new long[16];
			  // Bytes are packed low byte first: 01 02 03 04 becomes 0x04030201.
			  for (int a = 0, b = 0; a < 16; a++, b += 4)
			  	  temp [a] = (((long) (Input_Buffer[b + 3] & 0xff)) << 24) | (((long)(Input_Buffer[b + 2] & 0xff)) << 16) | (((long) (Input_Buffer[b + 1] & 0xff)) << 8) | ((long) (Input_Buffer[b] & 0xff));
  				  transform(temp);
  				  // After a full block is consumed, filling restarts at the front of Input_Buffer.
  				  Resultant_Message_Bit_Length_Byte_Index = 0;
		  }
	  }
}

byte[] digest(){

	long[] temp = new long[16];
	byte[] output = new byte[16];
	// The length is captured before padding, so it counts only message bits; the low and high
	// 32-bit halves become words 14 and 15.
	temp[14] = Bits_Processed & 0xFFFFFFFFL;
	temp[15] = Bits_Processed >> 32;
	int Resultant_Message_Bit_Length_Byte_Index =(int) ((Bits_Processed >> 3) & 0x3fL);
	// Padding brings the fill position to 56, leaving 8 bytes for the length. At position 60 it
	// feeds 64+56-60 = 60 bytes, which completes one block inside update and stops at 56; at
	// position 56 it feeds a full 64 bytes.
	if (Resultant_Message_Bit_Length_Byte_Index < 56)
		update(Padding, 0, 56 - Resultant_Message_Bit_Length_Byte_Index);
	else
		update(Padding, 0, 64 + 56 - Resultant_Message_Bit_Length_Byte_Index);
	// Only words 0..13 come from the buffer; words 14 and 15 already hold the length, so those
	// bytes are never written into Input_Buffer.
	for (int i = 0, j = 0; i < 14; i++, j += 4)
		temp[i] = (((long) (Input_Buffer[j + 3] & 0xff)) << 24) | (((long) (Input_Buffer[j + 2] & 0xff)) << 16) | (((long) (Input_Buffer[j + 1] & 0xff)) << 8) | ((long) (Input_Buffer[j] & 0xff));
	transform(temp);
	// Each state word is written low byte first, giving the 16-byte result.
	for (int a = 0; a < 4; a++)
	{
		output[a * 4] = (byte) (Scratch_Buffer[a] & 0xff);
		output[a * 4 + 1] = (byte) ((Scratch_Buffer[a] >> 8) & 0xff);
		output[a * 4 + 2] = (byte) ((Scratch_Buffer[a] >> 16) & 0xff);
		output[a * 4 + 3] = (byte) ((Scratch_Buffer[a] >> 24) & 0xff);
	}
	// The digest clears the running state; Input_Buffer is left as is because its position is
	// derived from the now-zero bit count.
	reset();
	return output;
}

void reset(){
	Bits_Processed = 0;
	Scratch_Buffer[0] = 0x67452301L;
	Scratch_Buffer[1] = 0xEFCDAB89L;
	Scratch_Buffer[2] = 0x98BADCFEL;
	Scratch_Buffer[3] = 0x10325476L;
}

/**
 * Runs 64 steps in four rounds of 16; each round has its own mixing function, word order, shifts
 * and constants, and the results are added into Scratch_Buffer modulo 2^32.
 */
private void transform(long tempData[]){
	long a = Scratch_Buffer[0];
	long b = Scratch_Buffer[1];
	long c = Scratch_Buffer[2];
	long d = Scratch_Buffer[3];
	a = functionF( a, b, c, d, tempData[0], 7, 0xd76aa478L);
	d = functionF( d, a, b, c, tempData[1], 12, 0xe8c7b756L);
	c = functionF( c, d, a, b, tempData[2], 17, 0x242070dbL);
	b = functionF( b, c, d, a, tempData[3], 22, 0xc1bdceeeL);
	a = functionF( a, b, c, d, tempData[4], 7, 0xf57c0fafL);
	d = functionF( d, a, b, c, tempData[5], 12, 0x4787c62aL);
	c = functionF( c, d, a, b, tempData[6], 17, 0xa8304613L);
	b = functionF( b, c, d, a, tempData[7], 22, 0xfd469501L);
	a = functionF( a, b, c, d, tempData[8], 7, 0x698098d8L);
	d = functionF( d, a, b, c, tempData[9], 12, 0x8b44f7afL);
	c = functionF( c, d, a, b, tempData[10], 17, 0xffff5bb1L);
	b = functionF( b, c, d, a, tempData[11], 22, 0x895cd7beL);
	a = functionF( a, b, c, d, tempData[12], 7, 0x6b901122L);
	d = functionF( d, a, b, c, tempData[13], 12, 0xfd987193L);
	c = functionF( c, d, a, b, tempData[14], 17, 0xa679438eL);
	b = functionF( b, c, d, a, tempData[15], 22, 0x49b40821L);
	a = functionG( a, b, c, d, tempData[1], 5, 0xf61e2562L);
	d = functionG( d, a, b, c, tempData[6], 9, 0xc040b340L);
	c = functionG( c, d, a, b, tempData[11], 14, 0x265e5a51L);
	b = functionG( b, c, d, a, tempData[0], 20, 0xe9b6c7aaL);
	a = functionG( a, b, c, d, tempData[5], 5, 0xd62f105dL);
	d = functionG( d, a, b, c, tempData[10], 9,  0x02441453L);
	c = functionG( c, d, a, b, tempData[15], 14, 0xd8a1e681L);
	b = functionG( b, c, d, a, tempData[4], 20, 0xe7d3fbc8L);
	a = functionG( a, b, c, d, tempData[9], 5, 0x21e1cde6L);
	d = functionG( d, a, b, c, tempData[14], 9, 0xc33707d6L);
	c = functionG( c, d, a, b, tempData[3], 14, 0xf4d50d87L);
	b = functionG( b, c, d, a, tempData[8], 20, 0x455a14edL);
	a = functionG( a, b, c, d, tempData[13], 5, 0xa9e3e905L);
	d = functionG( d, a, b, c, tempData[2], 9, 0xfcefa3f8L);
	c = functionG( c, d, a, b, tempData[7], 14, 0x676f02d9L);
	b = functionG( b, c, d, a, tempData[12], 20, 0x8d2a4c8aL);
	a = functionH( a, b, c, d, tempData[5], 4, 0xfffa3942L);
	d = functionH( d, a, b, c, tempData[8], 11, 0x8771f681L);
	c = functionH( c, d, a, b, tempData[11], 16, 0x6d9d6122L);
	b = functionH( b, c, d, a, tempData[14], 23, 0xfde5380cL);
	a = functionH( a, b, c, d, tempData[1], 4, 0xa4beea44L);
	d = functionH( d, a, b, c, tempData[4], 11, 0x4bdecfa9L);
	c = functionH( c, d, a, b, tempData[7], 16, 0xf6bb4b60L);
	b = functionH( b, c, d, a, tempData[10], 23, 0xbebfbc70L);
	a = functionH( a, b, c, d, tempData[13], 4, 0x289b7ec6L);
	d = functionH( d, a, b, c, tempData[0], 11, 0xeaa127faL);
	c = functionH( c, d, a, b, tempData[3], 16, 0xd4ef3085L);
	b = functionH( b, c, d, a, tempData[6], 23, 0x04881d05L);
	a = functionH( a, b, c, d, tempData[9], 4, 0xd9d4d039L);
	d = functionH( d, a, b, c, tempData[12], 11, 0xe6db99e5L);
	c = functionH( c, d, a, b, tempData[15], 16, 0x1fa27cf8L);
	b = functionH( b, c, d, a, tempData[2], 23, 0xc4ac5665L);
	a = functionI( a, b, c, d, tempData[0], 6, 0xf4292244L);
	d = functionI( d, a, b, c, tempData[7], 10,0x432aff97L);
	c = functionI( c, d, a, b, tempData[14], 15, 0xab9423a7L);
	b = functionI( b, c, d, a, tempData[5], 21, 0xfc93a039L);
	a = functionI( a, b, c, d, tempData[12], 6, 0x655b59c3L);
	d = functionI( d, a, b, c, tempData[3], 10, 0x8f0ccc92L);
	c = functionI( c, d, a, b, tempData[10], 15,0xffeff47dL);
	b = functionI( b, c, d, a, tempData[1], 21, 0x85845dd1L);
	a = functionI( a, b, c, d, tempData[8], 6, 0x6fa87e4fL);
	d = functionI( d, a, b, c, tempData[15], 10,0xfe2ce6e0L);
	c = functionI( c, d, a, b, tempData[6], 15, 0xa3014314L);
	b = functionI( b, c, d, a, tempData[13], 21, 0x4e0811a1L);
	a = functionI( a, b, c, d, tempData[4], 6, 0xf7537e82L);
	d = functionI( d, a, b, c, tempData[11], 10,0xbd3af235L);
	c = functionI( c, d, a, b, tempData[2], 15, 0x2ad7d2bbL);
	b = functionI( b, c, d, a, tempData[9], 21, 0xeb86d391L);
	Scratch_Buffer[0] += a;
    // Force the add to the 32bit boundary
	Scratch_Buffer[0] &= 0xffffffffL;
	Scratch_Buffer[1] += b;
	// Force the add to the 32bit boundary
	Scratch_Buffer[1] &= 0xffffffffL;
	Scratch_Buffer[2] += c;
	// Force the add to the 32bit boundary
	Scratch_Buffer[2] &= 0xffffffffL;
	Scratch_Buffer[3] += d;
	// Force the add to the 32bit boundary
	Scratch_Buffer[3] &= 0xffffffffL;
}

/**
 * One step: adds the mix of b, c and d plus the word and constant to a, masks to 32 bits, rotates
 * left by shift, then adds b. Masking before the rotate makes (a >> (32 - shift)) bring back
 * exactly the bits pushed past bit 31; the bits above 31 are cleared by the final mask. This step
 * takes bits of c where b is set and bits of d elsewhere.
 */
private long functionF(long a, long b, long c, long d, long word, int shift, long accum){
	a = a + ((b & c | (~b) & d) + word + accum);
	a = a & 0xffffffffL;
	a = (a << shift) | (a >> (32 - shift));
	a += b;
	a = a & 0xffffffffL;
	return a;
}

/**
 * Same step shape, mixing by taking bits of b where d is set and bits of c elsewhere.
 */
private long functionG(long a, long b, long c, long d, long word, int shift, long accum){
	a = a + ((b & d | c & (~d)) + word + accum);
	a = a & 0xffffffffL;
	a = (a << shift) | (a >> (32 - shift));
	a += b;
	a = a & 0xffffffffL;
	return a;
}

/**
 * Same step shape, mixing by the XOR of b, c and d.
 */
private long functionH(long a, long b, long c, long d, long word, int shift, long accum){
	a = a + ((b ^ c ^ d) + word + accum);
	a = a & 0xffffffffL;
	a = (a << shift) | (a >> (32 - shift));
	a += b;
	a = a & 0xffffffffL;
	return a;
}

/**
 * Same step shape; ~d sets the upper 32 bits of the long, and the mask on the following line
 * clears them.
 */
private long functionI(long a, long b, long c, long d, long word, int shift, long accum){
	a = a + ((c ^ (b | (~d))) + word + accum);
	a = a & 0xffffffffL;
	a = (a << shift) | (a >> (32 - shift));
	a += b;
	a = a & 0xffffffffL;
	return a;
}



}
